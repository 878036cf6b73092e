package org.fenberex.dialmyapp;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.activities.*;
import org.fenberex.dialmyapp.app.*;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.stubs.backend.RecordedRequest;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.webview.ProfilePlugin;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Debug log upload, encrypted files, home-screen shortcuts, vendor restrictions. */
public class DeviceServicesTest extends SdkTest {
    private static final String RINGER = "org.fenberex.dialmyapp.app.ringer_channel";
    private static final String BACKGROUND_START = "org.fenberex.dialmyapp.app.start_page_from_background_channel";

    @Test
    public void debugLogIsWrittenAndUploaded() throws Exception {
        BaseApplication app = sdk();
        BaseApplication.enableFileLogging(app, 100000);
        BaseApplication.i("a debug line");
        File log = new File(context.getFilesDir(), "dma_log.txt");
        assertTrue(FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("a debug line"));

        BaseApplication.sendLogsThroughHttp(app);
        RecordedRequest upload = backend.awaitRequest("/logs.upload", 10000);
        assertEquals(context.getPackageName(), upload.param("android"));
        assertEquals(DeviceIdUtil.getDeviceId(app), upload.param("pid"));
        assertTrue(upload.bodyText().contains("a debug line"));
    }

    @Test
    public void encryptedFileRoundTripAndOverwrite() throws Exception {
        File dir = context.getFilesDir();
        BaseApplication.writeEncryptedFile(context, dir, "secret.txt", "first secret");
        // The file is read as ISO-8859-1 so every byte maps to a character; the plaintext must not
        // show up in it.
        assertFalse(FileUtils.readFileToString(new File(dir, "secret.txt"), StandardCharsets.ISO_8859_1).contains("secret"));
        assertEquals("first secret", BaseApplication.readEncryptedFile(context, dir, "secret.txt"));
        // A second write replaces the content rather than appending to it.
        BaseApplication.writeEncryptedFile(context, dir, "secret.txt", "second secret");
        assertEquals("second secret", BaseApplication.readEncryptedFile(context, dir, "secret.txt"));
    }

    @Test
    public void shortcutsAreSentToTheLauncherOnlyWithItsPermission() throws Exception {
        BaseApplication app = sdk();
        Intent open = new Intent(context, ViewProfileActivity.class).putExtra("url", "https://api.dialmyapp.com/x.html");
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        app.createShortcut("Acme", icon, open);
        idleMain(0);
        // Without the launcher permission, nothing is broadcast.
        assertTrue(launcherBroadcasts().isEmpty());

        shadowOf((Application) context).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT",
                "com.android.launcher.permission.UNINSTALL_SHORTCUT");
        app.createShortcut("Acme", icon, open);
        app.createShortcut("Inbox", R.drawable.dma_transparent_icon, InboxActivity.class);
        app.removeShortcut("Acme", open);
        idleMain(0);
        List<Intent> sent = launcherBroadcasts();
        assertEquals(3, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("Acme", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The bitmap and the target intent go into the broadcast as the very objects passed in.
        assertSame(icon, sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertSame(open, sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));

        assertEquals("Inbox", sent.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // A drawable id is sent as a ShortcutIconResource naming that resource.
        Intent.ShortcutIconResource resource = sent.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(context.getResources().getResourceName(R.drawable.dma_transparent_icon), resource.resourceName);
        Intent inbox = sent.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());

        // Removal identifies the shortcut by the same target intent.
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(2).getAction());
        assertSame(open, sent.get(2).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
    }

    @Test
    public void blockedBackgroundStartOnXiaomiShowsTheRestrictionNotification() throws Exception {
        xiaomiDevice();
        sdk();
        XiaomiUtils.newInstance(context).allowDisplayRestrictionDetectedNotification(context); // the host app's choice
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // the page could not come up (MIUI blocks it: the test launches nothing)
        startPageAfterCall();
        idleMain(2500 + 4000);
        Notification shown = shadowOf(notifications).getNotification(XiaomiUtils.ID_XIAOMI_RESTRICTIONS_NOTIFICATION_CHANNEL);
        assertNotNull(shown);
        assertEquals(BACKGROUND_START, shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel(BACKGROUND_START));
        assertNotNull(notifications.getNotificationChannel(RINGER));

        // the blank test page comes up: no restriction
        notifications.cancelAll();
        startPageAfterCall();
        idleMain(2500);
        Intent probe;
        // Other activities may have started first and are skipped. If the probe never started, the
        // loop ends in a NullPointerException.
        do probe = shadowOf((Application) context).getNextStartedActivity();
        while (!probe.getComponent().getClassName().equals(LaunchTransparentActivity.class.getName()));
        // Running the probe activity is what shows the page could come up.
        Robolectric.buildActivity(LaunchTransparentActivity.class, probe).setup();
        idleMain(4000);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void autostartScreenIsOfferedOnceOnAVendorDevice() throws Exception {
        xiaomiDevice();
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        waitFor(() -> profiles.getProfile("Acme") != null, 5000);
        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class, new Intent(context, ViewProfileActivity.class)
                .putExtra("url", "https://api.dialmyapp.com/apps/acme/index.html?profile=Acme")).setup().get();
        ProfilePlugin plugin = (ProfilePlugin) activity.getWebView().getPluginManager().getPlugin("ProfilePlugin");

        // The autostart screen is offered on the first ask and not after it was shown once.
        assertEquals("true", call(plugin, ProfilePlugin.ACTION_NEED_TO_REQUEST_AUTOSTART).get(0).getStrMessage());
        List<PluginResult> asked = call(plugin, ProfilePlugin.ACTION_REQUEST_AUTOSTART);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", settings.getComponent().getClassName());
        // RESULT_OK from the settings screen answers the pending request with "ok".
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("ok", asked.get(0).getStrMessage());
        assertEquals("false", call(plugin, ProfilePlugin.ACTION_NEED_TO_REQUEST_AUTOSTART).get(0).getStrMessage());
    }

    @Test
    public void huaweiProtectedAppsDialogOpensTheirScreen() throws Exception {
        ShadowBuild.setManufacturer("huawei");
        ComponentName protect = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(protect);
        // The flag is static and survives between tests in one JVM, so it is reset here. getField
        // finds only a public field.
        Field once = WebViewActivity.class.getField("dontShowHuaweiDialogAgainInThisRun");
        once.set(null, false);
        sdk();
        Activity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(context.getString(R.string.huawei_dialog_title), shadowOf(dialog).getTitle().toString());
        // The positive button opens the protected-apps screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain(0);
        assertEquals(protect, shadowOf(inbox).getNextStartedActivity().getComponent());
    }

    /** A Xiaomi phone with MIUI's autostart and permission-editor screens, notifications allowed. */
    private void xiaomiDevice() {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        ComponentName editor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        pm.addActivityIfNotPresent(editor);
        IntentFilter filter = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An implicit activity start resolves only through a filter with CATEGORY_DEFAULT.
        pm.addIntentFilterForActivity(editor, filter);
        // Notifications are allowed so the restriction notification can be posted.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** OutgoingCallReceiver's request that starts the page of an intercepted call. */
    private void startPageAfterCall() {
        // NEW_TASK is required because the worker starts the activity from outside an activity.
        Intent page = new Intent(context, OutgoingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(StartActivityWorker.class)
                .setInputData(new Data.Builder().putString("activityIntentString", page.toUri(Intent.URI_INTENT_SCHEME)).build())
                .build());
    }

    private List<Intent> launcherBroadcasts() {
        return shadowOf((Application) context).getBroadcastIntents().stream().filter(i -> i.getAction() != null
                && i.getAction().startsWith("com.android.launcher.action.")).collect(Collectors.toList());
    }

    /** cordova.exec(ok, err, "ProfilePlugin", action, []) from the page. */
    private static List<PluginResult> call(ProfilePlugin plugin, String action) throws Exception {
        List<PluginResult> results = new ArrayList<>();
        // No web view is involved. sendPluginResult collects each result instead, and the calls
        // used here answer before execute returns.
        plugin.execute(action, new CordovaArgs(new JSONArray()), new CallbackContext("cb", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        return results;
    }
}
