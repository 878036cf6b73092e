/*
 * Checks whether the app can start its own activity from the background on devices that pass
 * isXiaomi and isMiuiDetected, and sends the user to the vendor permission editor when it cannot.
 * Each check stores a JSON flag with a timestamp and an attempt count in PreferencesHolder, starts
 * LaunchTransparentActivity, and reads the flag back after a fixed delay on a Handler.
 * clearLaunchFromBackgroundFlag removes the flag. Repeated checks raise the attempt count until
 * isLimitationDetected reports a limit, and then showNotificationXiaomiRestriction or
 * queryXiaomiOtherPermissions can open the editor. Separate boolean preferences record whether the
 * restriction notification is allowed and whether the editor was ever opened.
 */
package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.LaunchTransparentActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.R;

public class XiaomiUtils {

    private String TAG = "XiaomiUtils";
    private String KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION = "KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION";
    /**
     * Delays in milliseconds before the posted checks read the flag: 2000 for startChecking, 3000
     * for startCheckingWithAttempts and 4000 for startCheckingLong.
     */
    private static long CHECKING_TIME = 2000;
    private static long CHECKING_TIME_2 = 3000;

    private static long CHECKING_TIME_LONG = 4000;
    /**
     * isLimitationDetected compares against this with >=, so the third stored attempt is the first
     * that counts as a detected limitation.
     */
    private static final long ATTEMPTS_BEFORE_SHOW_XIAOMI_NOTIFICATION = 3;

    private static final String XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY = "XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY";

    /**
     * Used as the notification id, so a new restriction notification replaces the previous one
     * rather than adding another.
     */
    public static int ID_XIAOMI_RESTRICTIONS_NOTIFICATION_CHANNEL = 62;


    private XiaomiUtils() {
    }

    /**
     * Returns null unless the manufacturer check, the autostart activity lookup and API level 26
     * or higher all pass, so callers must null-check before using any instance method.
     */
    public static XiaomiUtils newInstance(Context ctx) {
        if (isXiaomi() && isMiuiDetected(ctx) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new XiaomiUtils();
        } else {
            return null;
        }
    }

    /**
     * Writes the incremented attempt count before starting LaunchTransparentActivity, so the flag
     * is already stored when the activity runs; FLAG_ACTIVITY_NEW_TASK allows the start from a
     * non-activity context.
     */
    private void setPreLaunchPageFlag(final Context context) {
        PreferencesHolder pref = new PreferencesHolder(context);

        // A missing or malformed flag yields 0 attempts, so the first write stores attempts 1.
        int attempts = getCurrentAttemptsCount(pref.getString(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG, ""));

        pref.putString(
                LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG,
                prepareCheckFlagBody(attempts)
        );
        log_i(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG + " was stored");

        Intent intent = new Intent(context, LaunchTransparentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Removing the key also resets the attempt counter, because getCurrentAttemptsCount treats a
     * missing flag as 0.
     */
    public void clearLaunchFromBackgroundFlag(Context context) {
        PreferencesHolder pref = new PreferencesHolder(context);
        pref.remove(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG);
        log_i(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG + " was cleared");
    }

    /**
     * Any non-empty stored value counts as present; the JSON is not parsed here.
     */
    public boolean hasLaunchFromBackgroundFlag(Context context) {
        PreferencesHolder prefsHolder = new PreferencesHolder(context);
        boolean hasFlag = !prefsHolder.getString(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG, "").isEmpty();
        log_i("hasLaunchFromBackgroundFlag -> " + hasFlag);

        return hasFlag;
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Returns without posting on API 33 and above when POST_NOTIFICATIONS is not granted, or when
     * no activity resolves the editor intent; any exception is logged and swallowed, so callers
     * get no failure signal.
     */
    @SuppressLint("InlinedApi")
    public void showNotificationXiaomiRestriction(final Context context, boolean isFullScreenNotificationRequested) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !PermissionUtils.checkPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                BaseApplication.i("showNotificationXiaomiRestriction error: POST_NOTIFICATION is not granted");
                return;
            }

            log_i(TAG + ": showNotificationXiaomiRestriction");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    context,
                    "org.fenberex.dialmyapp.app.start_page_from_background_channel");

            notificationBuilder.setSmallIcon(R.drawable.xiaomi_restriction_notification_small_icon);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.xiaomi_restriction_notification_large_icon));
            notificationBuilder.setContentTitle(context.getString(R.string.notification_backround_restriction_rationale_title));
            notificationBuilder.setContentText(context.getString(R.string.notification_backround_restriction_rationale));
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE); // Add Sound and Vibrate default
            notificationBuilder.setVibrate(new long[0]);

            // NEW_TASK together with CLEAR_TASK lets the editor start in a fresh task from the
            // notification.
            Intent launchIntent = prepareLaunchIntent(context);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (activities.size() == 0) {
                log_i(TAG + ": " + "NOT FOUND: miui.intent.action.APP_PERM_EDITOR");
                return;
            } // Do not try to launch if we are sure the activity is not exists

            PendingIntent notificationIntent = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    Utils.getPendingIntentFlag());

            boolean canShowFullScreenIntent = true;

            // Below API 34 full-screen intents are treated as usable; from API 34
            // canUseFullScreenIntent decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                canShowFullScreenIntent = notificationManager.canUseFullScreenIntent();
                log_i("canUseFullScreenIntent: " + canShowFullScreenIntent);
            }

            // The full-screen intent is used only when the caller requests it and it is permitted;
            // otherwise tapping the notification opens the editor.
            if (isFullScreenNotificationRequested && canShowFullScreenIntent) {
                notificationBuilder.setFullScreenIntent(notificationIntent, true);
            } else {
                notificationBuilder.setContentIntent(notificationIntent);
            }

            notificationManager.notify(
                    ID_XIAOMI_RESTRICTIONS_NOTIFICATION_CHANNEL,
                    notificationBuilder.build());

        } catch (Exception e) {
            log_i(TAG + ": " + "showNotificationXiaomiRestriction: " + e.getLocalizedMessage());
        }
    }

    /**
     * After CHECKING_TIME the callback receives true if the flag is still stored at that moment;
     * with a null callback the flag is still written and the activity still started.
     */
    public void startChecking(final Context context, final OnCheckPreLaunchFlagListener callback) {
        log_i("Xiaomi restriction: Start checking");
        setPreLaunchPageFlag(context);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(hasLaunchFromBackgroundFlag(context));
                }
            }
        }, CHECKING_TIME);
    }

    /**
     * Same as startChecking, but the flag is read after CHECKING_TIME_LONG.
     */
    public void startCheckingLong(final Context context, final OnCheckPreLaunchFlagListener callback) {
        log_i("Xiaomi restriction: Start checking");
        setPreLaunchPageFlag(context);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(hasLaunchFromBackgroundFlag(context));
                }
            }
        }, CHECKING_TIME_LONG);
    }

    /**
     * Starts the editor only if some activity resolves the intent, shows a toast first when called
     * from settings, and then records that it was requested; when nothing resolves, nothing is
     * shown and the flag is left unchanged.
     */
    @SuppressLint("ApplySharedPref")
    public void queryXiaomiOtherPermissions(Context context, boolean isLaunchedFromSettings) {
        log_i("start queryXiaomiOtherPermissions");
        try {
            Intent intent = prepareLaunchIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (activities.size() > 0) {
                if (isLaunchedFromSettings) {
                    Toast.makeText(context, R.string.xiaomi_other_perms_toast, Toast.LENGTH_LONG).show();
                }
                context.startActivity(intent);
                saveEverRequestedFlag(context);
            }

        } catch (Exception e) {
            log_i("QueryXiaomiOtherPermissions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds the vendor permission editor action with this app's package name as extra_pkgname;
     * both the notification and the direct launch use it.
     */
    private Intent prepareLaunchIntent(Context context) {
        Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i.putExtra("extra_pkgname", context.getPackageName());
        return i;
    }

    private void log_i(String message) {
        BaseApplication.i(TAG + ": " + message);
    }

    public void allowDisplayRestrictionDetectedNotification(Context context) {
        new PreferencesHolder(context).putBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, true);
        log_i("allowDisplayRestrictionDetectedNotification");
    }

    /**
     * Defaults to false, so the notification stays disallowed until
     * allowDisplayRestrictionDetectedNotification stores true.
     */
    public boolean isAllowedDisplayRestrictionDetectedNotification(Context context) {
        PreferencesHolder pref = new PreferencesHolder(context);

        boolean isAllowed = pref.getBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, false);

        log_i("isAllowedDisplayRestrictionDetectedNotification == " + isAllowed + ", flavour == alloha");

        return isAllowed;
    }

    public void forbidDisplayRestrictionDetectedNotification(Context context) {
        log_i("forbidDisplayRestrictionDetectedNotification()");
        new PreferencesHolder(context).putBoolean(KEY_ALLOW_SHOW_RESTRICTIONS_DETECTED_NOTIFICATION, false);
    }

    /**
     * Treats the vendor skin as present only when an activity resolves the explicit autostart
     * management component; a lookup exception counts as not detected.
     */
    private static boolean isMiuiDetected(Context context) {
        try {
            if (isXiaomi()) {
                final Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (activities.size() > 0) {
                    BaseApplication.i("isMiuiDetected");
                    return true;
                }
            }
        } catch (Exception e) {
            BaseApplication.i("isMiuiDetected: " + e.getLocalizedMessage());
        }

        BaseApplication.i("isMiui NOT Detected");
        return false;
    }

    /**
     * An empty string, invalid JSON, or a missing or non-numeric attempts field all give 0.
     */
    private int getCurrentAttemptsCount(String flagBodyJson) {
        if (flagBodyJson.isEmpty()) {
            return 0;
        } else {
            int attempts = 0;
            try {
                JSONObject jsonObject = new JSONObject(flagBodyJson);
                attempts = jsonObject.optInt("attempts", 0);
            } catch (JSONException e) {
                log_i("getCurrentAttemptsCount " + e.getLocalizedMessage());
            }

            return attempts;
        }
    }

    /**
     * Stores the current epoch milliseconds as a string and attempts plus one, so attempts 2 gives
     * a body with attempts 3.
     */
    private String prepareCheckFlagBody(int attempts) {
        JSONObject obj = new JSONObject();

        try {

            obj.put("time", String.valueOf(new Date().getTime()));
            obj.put("attempts", ++attempts);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * A stored body with attempts 3 returns true, since 3 >= 3; a body with attempts 2 returns
     * false.
     */
    public boolean isLimitationDetected(Context context) {
        PreferencesHolder prefsHolder = new PreferencesHolder(context);

        int attempts = getCurrentAttemptsCount(prefsHolder.getString(LaunchTransparentActivity.XIAOMI_LAUNCH_FROM_BG_FLAG, ""));
        log_i("checkRunFromBgFlag -> attempts to run from bg == " + attempts);
        return attempts >= ATTEMPTS_BEFORE_SHOW_XIAOMI_NOTIFICATION;
    }

    /**
     * Stores one more attempt, then after CHECKING_TIME_2 calls onLimitationDetected only if the
     * stored count has reached the threshold; otherwise the callback is never called.
     */
    public void startCheckingWithAttempts(final Context context, final OnCheckRunFromBgListener callback) {
        log_i("Xiaomi restriction, with attempts: Start checking");
        setPreLaunchPageFlag(context);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null && isLimitationDetected(context)) {
                                        callback.onLimitationDetected();
                                    }
                                }
                            },
                CHECKING_TIME_2);
    }

    /**
     * Receives whether the launch flag was still stored when the delayed check ran.
     */
    public interface OnCheckPreLaunchFlagListener {
        void onResult(boolean exists);
    }

    public interface OnCheckRunFromBgListener {
        void onLimitationDetected();
    }

    /**
     * Any exception while reading preferences is reported as false.
     */
    public static boolean hasEverRequestedManually(Context context) {
        try {
            PreferencesHolder pref = new PreferencesHolder(context);
            return pref.getBoolean(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY, false);
        } catch (Exception e) {
            BaseApplication.i("hasEverRequested: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Called only from queryXiaomiOtherPermissions after the editor has been started; failures are
     * logged and ignored.
     */
    @SuppressLint("ApplySharedPref")
    private static void saveEverRequestedFlag(Context context) {
        try {
            PreferencesHolder pref = new PreferencesHolder(context);
            pref.putBoolean(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY, true);
        } catch (Exception e) {
            BaseApplication.i("saveEverRequestedFlag: " + e.getLocalizedMessage());
        }
    }

    /**
     * Removes the key, so hasEverRequestedManually returns false afterwards.
     */
    public static void clearHasEverRequestedManually(Context context) {
        try {
            final PreferencesHolder pref = new PreferencesHolder(context);
            pref.remove(XIAOMI_PERMS_HAS_EVER_REQUESTED_MANUALLY);
        } catch (Exception e) {
            BaseApplication.i("clearHasEverRequested: " + e.getLocalizedMessage());
        }
    }
}
