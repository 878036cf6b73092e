package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;

public class PermissionUtils {

    public static boolean checkPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permissions the app's manifest requests (uses-permission), empty when unknown.
     */
    public static List<String> permissionsFromManifest(Context context) {
        List<String> permissions = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions.
            if (info.requestedPermissions != null) {
                permissions.addAll(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            BaseApplication.i("permissionsFromManifest: " + e.getMessage());
        }
        return permissions;
    }

    /**
     * Requests the manifest's runtime permissions that are not granted yet; the result goes to the
     * activity's onRequestPermissionsResult with requestCode. Returns true when all are granted
     * already (nothing is requested then).
     */
    public static boolean checkAllPermissions(Activity activity, int requestCode) {
        String[] missing = missingRuntimePermissions(activity);
        if (missing.length == 0) {
            return true;
        }
        // Returns false while the request is open; the answer arrives later.
        ActivityCompat.requestPermissions(activity, missing, requestCode);
        return false;
    }

    /**
     * The same for a Cordova plugin: the result goes to the plugin's onRequestPermissionResult,
     * at once when everything is granted already.
     */
    public static boolean checkAllPermissions(CordovaPlugin plugin, int requestCode) throws JSONException {
        String[] missing = missingRuntimePermissions(plugin.cordova.getActivity());
        if (missing.length == 0) {
            // Called with empty arrays so the plugin can answer its caller at once, even though
            // nothing was requested.
            plugin.onRequestPermissionResult(requestCode, new String[0], new int[0]);
            return true;
        }
        plugin.cordova.requestPermissions(plugin, requestCode, missing);
        return false;
    }

    private static String[] missingRuntimePermissions(Context context) {
        List<String> missing = new ArrayList<String>();
        // Before Android 6.0 all permissions are granted at install, so none is ever missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[0];
        }
        PackageManager packageManager = context.getPackageManager();
        for (String permission : permissionsFromManifest(context)) {
            try {
                PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
                // The mask drops the flag bits, so a dangerous permission that carries extra flags
                // still counts. Normal and signature permissions are never requested.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                        && !checkPermissionGranted(context, permission)) {
                    missing.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not a permission of this platform version
            }
        }
        return missing.toArray(new String[0]);
    }
}
