package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import org.apache.cordova.CordovaPlugin;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.R;

/**
 * The vendors' autostart settings screens (the same list as InboxActivity.addAutoStartup).
 */
public class AutoStartHelper {

    /**
     * Preference key that is true once the autostart screen has been opened.
     */
    private static final String AUTO_START_HAS_EVER_REQUESTED = "AUTO_START_HAS_EVER_REQUESTED";

    /**
     * The autostart screen of this device's vendor, or null when the vendor has none or the
     * screen is not installed.
     */
    private static Intent getAutoStartIntent(Context context) {
        // Matched without regard to case, so "Xiaomi" and "XIAOMI" both take the first branch.
        String manufacturer = Build.MANUFACTURER;
        ComponentName component = null;
        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            component = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            component = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            component = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        } else if ("Letv".equalsIgnoreCase(manufacturer)) {
            component = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        } else if ("Honor".equalsIgnoreCase(manufacturer)) {
            component = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        }
        if (component == null) {
            return null;
        }
        Intent intent = new Intent().setComponent(component);
        // A component that no installed app provides gives null here, so callers never try to
        // start a screen that is not there.
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return null;
        }
        return intent;
    }

    /**
     * True only when this vendor has a listed screen and that screen is installed.
     */
    public static boolean isAutoStartDetected(Context context) {
        return getAutoStartIntent(context) != null;
    }

    public static boolean hasEverRequested(Context context) {
        return new PreferencesHolder(context).getBoolean(AUTO_START_HAS_EVER_REQUESTED, false);
    }

    /**
     * Opens the autostart screen for the plugin's result under requestCode (with a hint toast when
     * showToast is set) and remembers that it was asked. Without such a screen the plugin gets
     * RESULT_CANCELED at once, so its caller is still answered.
     */
    public static void requestAutoStartWithOnResult(CordovaPlugin plugin, int requestCode, boolean showToast) {
        Context context = plugin.cordova.getActivity();
        Intent intent = getAutoStartIntent(context);
        if (intent == null) {
            // Answered synchronously, before this call returns.
            plugin.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        if (showToast) {
            Toast.makeText(context, R.string.enable_autostart, Toast.LENGTH_LONG).show();
        }
        // Stored before the screen opens, so leaving the screen without changing anything still
        // counts as requested.
        new PreferencesHolder(context).putBoolean(AUTO_START_HAS_EVER_REQUESTED, true);
        plugin.cordova.startActivityForResult(plugin, intent, requestCode);
    }
}
