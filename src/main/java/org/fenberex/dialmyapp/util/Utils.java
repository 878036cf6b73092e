package org.fenberex.dialmyapp.util;

import android.app.PendingIntent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyPhone;

public class Utils {

    /**
     * Flags for the SDK's PendingIntents: extras are updated, and the intent is immutable where
     * the platform knows the flag (API 31+ requires a mutability flag).
     */
    public static int getPendingIntentFlag() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * A phone may limit interception to a daily window: "intercept-from" and "intercept-to"
     * ("HH:mm") in its JSON, read in the profile's time zone (the device's when none). The window
     * may span midnight. Without a window every time is eligible.
     */
    public static boolean isDayTimeEligibleForInterception(CompanyPhone phone, String timezone) {
        JSONObject json;
        try {
            json = phone.getJSON();
        } catch (Exception e) {
            return true;
        }
        int from = minutesOfDay(json != null ? json.optString("intercept-from") : null);
        int to = minutesOfDay(json != null ? json.optString("intercept-to") : null);
        if (from < 0 || to < 0) {
            return true;
        }
        Calendar now = Calendar.getInstance(TextUtils.isEmpty(timezone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean eligible = from <= to ? (minutes >= from && minutes < to) : (minutes >= from || minutes < to);
        BaseApplication.i("interception window " + from + "-" + to + " now " + minutes + " eligible=" + eligible);
        return eligible;
    }

    /**
     * "HH:mm" to minutes after midnight, -1 when absent or malformed.
     */
    private static int minutesOfDay(String time) {
        if (TextUtils.isEmpty(time)) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (hours < 0 || hours > 24 || minutes < 0 || minutes > 59) {
                return -1;
            }
            return hours * 60 + minutes;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
