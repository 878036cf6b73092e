package org.fenberex.dialmyapp.userdata;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;

/**
 * What the SDK knows about the user and the device: handed to the profile pages on subscribe and
 * reported to the backend (and to the other SDK apps) by UserDataManager.
 */
public class UserData {

    /**
     * The file of the per-profile user preferences the pages set (shared with CompanyProfileManager).
     */
    public static final String PROFILE_PREFS_FILE = "UserDataManager";

    private final BaseApplication application;

    public UserData(Context context) {
        this.application = InjectingRef.getApplicationInstance(context);
    }

    /**
     * Always: "me" (device id), "package" and "locale". withDeviceInfo adds the device, SIM, app and
     * permission data; withUserData adds "phone" (the own number, empty without the user's
     * consent) and "prefs" (the preferences of every profile), which are not shared with other
     * apps.
     */
    public JSONObject toJson(boolean withDeviceInfo, boolean withUserData) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("me", application.getDmaDeviceId());
        json.put("package", application.getPackageName());
        json.put("locale", Locale.getDefault().toString());
        if (withDeviceInfo) {
            json.put("imei", getImei());
            // When the system returns null, JSONObject.put removes the key, so "androidId" is then
            // absent.
            json.put("androidId", Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("buildInfo", getBuildInfo());
            json.put("dataSim", application.get(SIM.class).toJson());
            putApkInfo(json);
            json.put("accepted_permissions", getAcceptedPermissions());
        }
        if (withUserData) {
            json.put("phone", application.get(PhoneNumberDetectionManager.class).getOwnNumber());
            json.put("prefs", getProfilePrefs());
        }
        return json;
    }

    /**
     * Empty without the user's consent or when the system does not hand it out.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getImei() {
        // Consent is checked before the permission, and every refusal returns "" rather than null,
        // so the "imei" key is always present.
        if (!RequestSendPrivateInfoHelper.isSendPrivateInfoAllowed(application)
                || !PermissionUtils.checkPermissionGranted(application, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getImei();
            return imei != null ? imei : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    private JSONObject getBuildInfo() throws JSONException {
        JSONObject buildInfo = new JSONObject();
        buildInfo.put("serial", Build.SERIAL);
        buildInfo.put("manufacturer", Build.MANUFACTURER);
        buildInfo.put("brand", Build.BRAND);
        buildInfo.put("model", Build.MODEL);
        buildInfo.put("device", Build.DEVICE);
        buildInfo.put("sdk", Build.VERSION.SDK_INT);
        buildInfo.put("release", Build.VERSION.RELEASE);
        return buildInfo;
    }

    @SuppressWarnings("deprecation")
    private void putApkInfo(JSONObject json) throws JSONException {
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            json.put("apkVerionNumber", info.versionCode);
            json.put("apkVerionName", info.versionName);
            json.put("targetSdkVersion", info.applicationInfo.targetSdkVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package only leaves out the three apk keys instead of failing the whole
            // report.
            BaseApplication.i("UserData: no package info " + e.getMessage());
        }
    }

    private JSONObject getAcceptedPermissions() throws JSONException {
        JSONObject permissions = new JSONObject();
        for (String permission : PermissionUtils.permissionsFromManifest(application)) {
            // Keys lose the "android.permission." prefix, e.g. android.permission.CAMERA becomes
            // CAMERA; other permissions keep their full name.
            permissions.put(permission.replace("android.permission.", ""),
                    PermissionUtils.checkPermissionGranted(application, permission));
        }
        return permissions;
    }

    private JSONObject getProfilePrefs() {
        SharedPreferences prefs = application.getSharedPreferences(PROFILE_PREFS_FILE, Context.MODE_PRIVATE);
        JSONObject result = new JSONObject();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                // Each stored value must be a JSON object string; a number, boolean or malformed
                // text is logged and left out.
                result.put(entry.getKey(), new JSONObject(String.valueOf(entry.getValue())));
            } catch (JSONException e) {
                BaseApplication.i("UserData: skipping prefs of " + entry.getKey());
            }
        }
        return result;
    }
}
