package org.fenberex.dialmyapp.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.R;

/**
 * Phone helpers: SIM country, server-driven preference setting, notification access.
 */
public class PhoneUtils implements Injectable {

    private final Context context;

    public PhoneUtils(Context context) {
        this.context = context;
    }

    /**
     * ISO country of the SIM ("" without a SIM); upper case, as libphonenumber expects a region,
     * unless lowerCase is asked for.
     */
    public String getSimCountryIsoCode(boolean lowerCase) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        if (iso == null) {
            iso = "";
        }
        return lowerCase ? iso.toLowerCase(Locale.US) : iso.toUpperCase(Locale.US);
    }

    /**
     * Applies {"set_props":[{"name":key,"value":v,"type":t}, ...]} to the SDK preferences.
     * type is one of string, boolean, int, long, float; without it the JSON type of the value
     * decides. A null or missing value removes the key. Entries that do not parse are skipped.
     */
    public void parseConfig(JSONObject config) {
        JSONArray props = config.optJSONArray("set_props");
        if (props == null) {
            return;
        }
        PreferencesHolder preferences = InjectingRef.getApplicationInstance(context).getPreferences();
        for (int i = 0; i < props.length(); i++) {
            JSONObject prop = props.optJSONObject(i);
            String name = prop != null ? prop.optString("name") : null;
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            try {
                setProp(preferences, name, prop.optString("type"), prop.opt("value"));
                BaseApplication.i("set_props: " + name + "=" + prop.opt("value"));
            } catch (NumberFormatException e) {
                BaseApplication.i("set_props: bad value for " + name + ": " + e.getMessage());
            }
        }
    }

    private static void setProp(PreferencesHolder preferences, String name, String type, Object value) {
        if (value == null || value == JSONObject.NULL) {
            preferences.remove(name);
        } else if ("boolean".equals(type) || (TextUtils.isEmpty(type) && value instanceof Boolean)) {
            preferences.putBoolean(name, value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString()));
        } else if ("int".equals(type) || (TextUtils.isEmpty(type) && value instanceof Integer)) {
            preferences.putInt(name, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString()));
        } else if ("long".equals(type) || (TextUtils.isEmpty(type) && value instanceof Long)) {
            preferences.putLong(name, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
        } else if ("float".equals(type) || (TextUtils.isEmpty(type) && value instanceof Number)) {
            preferences.setFloat(name, value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString()));
        } else {
            preferences.putString(name, value.toString());
        }
    }

    /**
     * Tells whether the app has notification-listener access; when it has not and showDialog is
     * set, asks the user to grant it in the system settings. Null texts take the SDK's defaults.
     */
    public static boolean checkIfNotificationPermissionNotGrantedAndShowDialog(PhoneManager phoneManager, final Activity activity,
            boolean showDialog, String title, String message, String okButton) {
        boolean granted = NotificationManagerCompat.getEnabledListenerPackages(activity).contains(activity.getPackageName());
        phoneManager.i("notification listener access granted: " + granted);
        if (granted || !showDialog || activity.isFinishing()) {
            return granted;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : activity.getString(R.string.dma_notification_access_title))
                .setMessage(message != null ? message : activity.getString(R.string.dma_notification_access_message))
                .setPositiveButton(okButton != null ? okButton : activity.getString(R.string.dma_notification_access_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return false;
    }
}
