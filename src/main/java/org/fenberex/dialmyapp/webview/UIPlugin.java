package org.fenberex.dialmyapp.webview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.MapsActivity;

/**
 * Cordova plugin behind "openMap": opens MapsActivity and answers the call with the position the
 * user sends from it, {"lat":..,"long":..,"id":..,"address":..}.
 * args[0] is an optional object whose keys are MapsActivity's extras ("locale" and the "map-*"
 * keys); each is copied with the type the activity reads.
 */
public class UIPlugin extends PlatformPlugin {
    public static final String ACTION_OPEN_MAP = "openMap";

    /**
     * The four lists decide each extra's type. A key in none of them is never copied, so a new
     * MapsActivity extra must go in the list matching the getter the activity uses.
     */
    private static final String[] DOUBLE_EXTRAS = {"map-lat", "map-long"};
    private static final String[] INT_EXTRAS = {"map-type", "map-address-text-size", "map-address-city-text-size"};
    private static final String[] FLOAT_EXTRAS = {"map-button-border-width"};
    private static final String[] STRING_EXTRAS = {"locale", "map-button-text-send", "map-pin-url", "map-my-loc-url",
            "map-address-resolving-text", "map-address-not-resolved-text", "map-button-start-color",
            "map-button-end-color", "map-button-border-color", "map-button-text-color", "map-address-panel-color",
            "map-address-color", "map-address-city-color", "map-profile", "map-action-bar-title-edit-address"};

    // The receiver of the call still waiting for a position; it unregisters itself when one comes.
    private UIPluginBroadcastReceiver pendingReceiver;

    @Override
    protected ResType handle(String action, CordovaArgs args, CallbackContext callbackContext, boolean onPoolThread) throws JSONException {
        if (!ACTION_OPEN_MAP.equals(action)) {
            return ResType.WRONG;
        }
        Intent intent = new Intent(cordova.getActivity(), MapsActivity.class);
        // A missing or non-object args[0] gives null here, and the activity then starts with no
        // extras.
        JSONObject options = args.optJSONObject(0);
        if (options != null) {
            putExtras(intent, options);
        }

        // A call whose map was left without sending a position is not answered any more.
        unregisterPendingReceiver();
        // Each receiver holds its own call's callbackContext, so a position can only answer the
        // latest call.
        pendingReceiver = new UIPluginBroadcastReceiver(application, callbackContext);
        IntentFilter filter = new IntentFilter(UIPluginBroadcastReceiver.ACTION_COORDINATES_SELECTED);
        // MapsActivity broadcasts to its own package only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(pendingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(pendingReceiver, filter);
        }

        // NO_RESULT with keepCallback leaves the page's callback open, so the receiver can still
        // answer it after this method returns.
        PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
        pending.setKeepCallback(true);
        callbackContext.sendPluginResult(pending);

        // The receiver is registered before the activity starts, so no broadcast from the map can
        // come before it.
        cordova.getActivity().startActivity(intent);
        return ResType.ASYNC;
    }

    private static void putExtras(Intent intent, JSONObject options) {
        for (String key : DOUBLE_EXTRAS) {
            // isNull is true both for a missing key and for JSON null; either leaves the extra
            // unset.
            if (!options.isNull(key)) {
                intent.putExtra(key, options.optDouble(key));
            }
        }
        for (String key : INT_EXTRAS) {
            if (!options.isNull(key)) {
                // optInt truncates, so 14.7 becomes 14, and a non-numeric string becomes 0.
                intent.putExtra(key, options.optInt(key));
            }
        }
        for (String key : FLOAT_EXTRAS) {
            if (!options.isNull(key)) {
                // The value is put as a float, because a float getter does not find a double
                // stored under the key.
                intent.putExtra(key, (float) options.optDouble(key));
            }
        }
        for (String key : STRING_EXTRAS) {
            if (!options.isNull(key)) {
                // optString turns numbers and booleans into their text, so 12 becomes "12".
                intent.putExtra(key, options.optString(key));
            }
        }
    }

    /**
     * The receiver may already have unregistered itself after answering, which the application
     * reports with IllegalArgumentException.
     */
    private void unregisterPendingReceiver() {
        if (pendingReceiver == null) {
            return;
        }
        try {
            application.unregisterReceiver(pendingReceiver);
        } catch (IllegalArgumentException alreadyUnregistered) {
            // answered before
        }
        // The field is cleared even when unregistering threw, so the next call never tries the
        // same receiver again.
        pendingReceiver = null;
    }

    @Override
    public void onDestroy() {
        // The application outlives the plugin, and a receiver left registered would stay with it
        // after the plugin is gone.
        unregisterPendingReceiver();
        super.onDestroy();
    }
}
