package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Huawei's "protected apps" list: apps not on it are stopped in the background.
 */
public class UtilsHuawei {

    public static final String SKIP_PROTECTED_APPS_ALERT = "DMA_SKIP_HUAWEI_PROTECTED_APPS_ALERT";

    /**
     * On a Huawei device that has the protected-apps screen, and unless the user chose "don't show
     * again" before, asks the user to add this app: the ok button opens that screen.
     */
    public static void handleProtectedAppsAlert(final Activity activity, String title, String message, String okButton, String dontShowAgain) {
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        final PreferencesHolder preferences = new PreferencesHolder(activity);
        if (preferences.getBoolean(SKIP_PROTECTED_APPS_ALERT, false)) {
            return;
        }
        final Intent intent = new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(dontShowAgain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.putBoolean(SKIP_PROTECTED_APPS_ALERT, true);
                    }
                })
                .show();
    }
}
