package org.fenberex.dialmyapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.activities.MapsActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.fragments.DialogFragmentNoLocationAccess;
import org.fenberex.dialmyapp.fragments.FragmentEditAddress;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's map location picker, from its UIPlugin call to the position in its callback. */
public class MapPickerTest extends SdkTest {

    @Test
    public void openMapAnswersThePageOnceWithThePositionSentFromTheEditScreen() throws Exception {
        WebViewActivity page = openPage();
        List<PluginResult> answers = new ArrayList<>();
        // The options become intent extras with their JSON types kept: map-type as an int, the
        // border width as a float.
        openMap(page, answers, "{\"locale\":\"en\",\"map-lat\":32.1,\"map-long\":34.8,\"map-type\":2,"
                + "\"map-button-border-width\":1.5,\"map-profile\":\"Acme\"}");
        // NO_RESULT with keepCallback keeps the page's callback open, so the later OK answer can
        // still reach it.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), answers.get(0).getStatus());
        assertTrue(answers.get(0).getKeepCallback());
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(32.1, opened.getDoubleExtra("map-lat", 0), 0);
        assertEquals(2, opened.getIntExtra("map-type", 0));
        assertEquals(1.5f, opened.getFloatExtra("map-button-border-width", 0), 0);
        assertEquals("en", opened.getStringExtra("locale"));

        // No Play services here: the map stays hidden behind Play services' error dialog.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, opened).setup().get();
        assertEquals(View.GONE, maps.findViewById(R.id.activity_maps_stuff).getVisibility());
        // Robolectric has no Play services, so the latest dialog is the one that replaced the map.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The user pans to a point (what the map's camera listener records) and taps the address.
        panTo(maps, 32.08, 34.78);
        ((View.OnClickListener) maps.createEditButtonListener()).onClick(null);
        // Runs the fragment transaction the edit button queued.
        idleMain(0);
        Fragment edit = maps.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(edit instanceof FragmentEditAddress);
        assertTrue("edit screen visible", edit.getView().isShown());
        ((EditText) edit.getView().findViewById(R.id.dma_fragment_edit_address_street)).setText(" Main St, Springfield ");
        ((EditText) edit.getView().findViewById(R.id.dma_fragment_edit_address_number)).setText("5");
        // The street is trimmed and the number put first: "5" and " Main St, Springfield " become
        // "5, Main St, Springfield".
        edit.getView().findViewById(R.id.dma_fragment_edit_address_send).performClick();
        idleMain(0);

        // Two answers: the opening NO_RESULT and one OK with the position.
        assertEquals(2, answers.size());
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(1).getStatus());
        JSONObject position = new JSONObject(answers.get(1).getMessage());
        assertEquals(32.08, position.getDouble("lat"), 0);
        assertEquals(34.78, position.getDouble("long"), 0);
        assertEquals("5, Main St, Springfield", position.getString("address"));
        // The position carries this device's id.
        assertEquals(DeviceIdUtil.getDeviceId(context), position.getString("id"));
        assertNull("edit screen closed", maps.getSupportFragmentManager().findFragmentById(R.id.content));

        // The receiver unregistered itself: a later position does not reach the answered call.
        maps.sendPosition(null, null, new LatLng(32.08, 34.78));
        idleMain(0);
        // Still two answers: the second position did not reach the answered call.
        assertEquals(2, answers.size());
    }

    @Test
    public void aMapLeftWithoutSendingLeavesItsCallUnansweredAndTheNextCallGetsThePosition() throws Exception {
        WebViewActivity page = openPage();
        List<PluginResult> left = new ArrayList<>();
        openMap(page, left, "{}");
        // Back press leaves the map without sending a position.
        Robolectric.buildActivity(MapsActivity.class, shadowOf(page).getNextStartedActivity()).setup().get().onBackPressed();
        List<PluginResult> next = new ArrayList<>();
        openMap(page, next, "{}");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        panTo(maps, 1.5, 2.5);
        maps.sendPosition(null, null, new LatLng(1.5, 2.5));
        idleMain(0);
        // The call that was left keeps only its NO_RESULT and is never answered.
        assertEquals(1, left.size());
        assertEquals(2, next.size());
        // A position sent straight from the map, without the edit screen, has no address key.
        assertFalse(new JSONObject(next.get(1).getMessage()).has("address"));
    }

    @Test
    public void gpsOffDisablesSendAndTheDialogsSettingsBringTheMapBackWhenGpsComesOn() throws Exception {
        sdk();
        LocationManager locations = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // GPS is turned off before the map screen starts, so its first check sees it disabled.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Every panel colour extra is given, in #RRGGBB or #AARRGGBB form, so the panel is built
        // from given colours rather than defaults.
        Intent intent = new Intent(context, MapsActivity.class).putExtra("map-address-panel-color", "#4DFFFFFF")
                .putExtra("map-address-color", "#000000").putExtra("map-address-city-color", "#FFFFFF")
                .putExtra("map-button-start-color", "#FF0000").putExtra("map-button-end-color", "#00FF00")
                .putExtra("map-button-border-color", "#0000FF").putExtra("map-button-text-color", "#FFFFFF");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // The map fragment, as onCreate adds it where Play services is present; it builds the bottom panel.
        maps.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new MapsActivity.SupportMapFragmentMapsActivity()).commitNow();
        idleMain(0);
        View send = maps.findViewById(R.id.send);
        // Send stays disabled while GPS is off.
        assertFalse(send.isEnabled());
        DialogFragment noAccess = null;
        for (Fragment f : maps.getSupportFragmentManager().getFragments()) {
            // Keeps the last no-location-access dialog found. If there is none it stays null and
            // the click below fails.
            noAccess = f instanceof DialogFragmentNoLocationAccess ? (DialogFragment) f : noAccess;
        }
        shadowOf(maps).clearNextStartedActivities(); // its location permission request
        ((AlertDialog) noAccess.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain(0);
        // The dialog's positive button opens the system location settings.
        Intent settings = shadowOf(maps).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on re-enables send and brings the map screen back.
        idleMain(0);
        assertTrue(send.isEnabled());
        Intent back = shadowOf(maps).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), back.getComponent().getClassName());
        // REORDER_TO_FRONT brings the existing map screen forward instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Test
    public void aMapWithoutExtrasBuildsItsPanelAndASpotWithoutAddressShowsNoEarlierOne() throws Exception {
        sdk();
        // With no extras the panel has to be built from defaults.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, new Intent(context, MapsActivity.class)).setup().get();
        // Play services' location client can deliver a fix before the map is ready.
        Method update = MapsActivity.class.getDeclaredMethod("updateLocation", Location.class);
        update.setAccessible(true);
        // A Location with no coordinates set, delivered before the map fragment exists; building
        // the panel afterwards must still work.
        update.invoke(maps, new Location("fused"));
        maps.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new MapsActivity.SupportMapFragmentMapsActivity()).commitNow();
        idleMain(0);
        TextView address = maps.findViewById(R.id.maps_view_bottom_panel_textview);
        assertTrue("panel with its send button", address != null && maps.findViewById(R.id.send) != null);

        // An earlier spot resolved to "Main St, 5"; the camera then stops where the geocoder finds nothing.
        String[][] earlier = {{"address", "Main St"}, {"addressNumber", "5"}, {"city", "Springfield"}};
        for (String[] value : earlier) {
            Field field = MapsActivity.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            // Sets the private address fields as an earlier resolved spot would have left them.
            field.set(maps, value[1]);
        }
        Method resolve = MapsActivity.class.getDeclaredMethod("resolveAddress", LatLng.class);
        resolve.setAccessible(true);
        resolve.invoke(maps, new LatLng(1.5, 2.5));
        String resolving = context.getString(R.string.activity_maps_resolving_address);
        // The text shows the resolving string until the lookup finishes. Waits up to 5000 ms for
        // it to change.
        waitFor(() -> !resolving.contentEquals(address.getText()), 5000);
        // The not-resolved text replaces the earlier "Main St, 5"; it is not kept.
        assertEquals(context.getString(R.string.activity_maps_not_resolved_address), address.getText().toString());
    }

    private WebViewActivity openPage() {
        sdk();
        return Robolectric.buildActivity(ViewChatActivity.class,
                new Intent(context, ViewChatActivity.class).putExtra("title", "Acme")).setup().get();
    }

    /** The page's cordova.exec(ok, err, "UIPlugin", "openMap", [options]). */
    private static void openMap(WebViewActivity page, final List<PluginResult> answers, String options) throws Exception {
        // The options are wrapped in [] as Cordova's argument array.
        page.getWebView().getPluginManager().getPlugin("UIPlugin").execute("openMap", "[" + options + "]",
                new CallbackContext("UIPlugin" + answers.hashCode(), page.getWebView()) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        // Records every result, NO_RESULT included, before passing it on.
                        answers.add(result);
                        super.sendPluginResult(result);
                    }
                });
    }

    /** What the map's camera listener stores when the camera stops at a point (no map runs here). */
    private static void panTo(MapsActivity maps, double lat, double lng) throws Exception {
        Field center = MapsActivity.class.getDeclaredField("centerCoordinates");
        center.setAccessible(true);
        center.set(maps, new LatLng(lat, lng));
    }
}
