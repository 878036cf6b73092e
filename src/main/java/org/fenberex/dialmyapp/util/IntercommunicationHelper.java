package org.fenberex.dialmyapp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.PhoneUpdateReceiver;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Processing remote commands from other DMA applications installed
 */

public class IntercommunicationHelper {
    public static final String PHONE_NUMBER_ = "phone_number";

    private static final String TAG = "IntercommunicationHelper";

    private static final String RECEIVER_PATH = "org.fenberex.dialmyapp.app.PhoneUpdateReceiver";

    private static final String IS_FIRST_APP_LAUNCH = "IS_FIRST_APP_LAUNCH";
    private static final String DMA_ATTACH_DATA_SIM = "DMA_ATTACH_DATA_SIM";
    private static final String DMA_ATTACH_APK_INFO = "DMA_ATTACH_APK_INFO";
    private static final String DMA_ATTACH_DEVICE_INFO = "DMA_ATTACH_DEVICE_INFO";
    private static final String DMA_ATTACH_PERMISSIONS_DATA = "DMA_ATTACH_PERMISSIONS_DATA";
    private static final String DMA_ATTACH_ME_DATA = "DMA_ATTACH_ME_DATA";

    private static final String DMA_INTERCOMMUNICATION_DATA_ACTIVE_THRESHOLD = "DMA_INTERCOMMUNICATION_DATA_ACTIVE_THRESHOLD";
    private static final String DMA_IGNORE_INTERCEPT_AFTER_CC_PERIOD = "DMA_IGNORE_INTERCEPT_AFTER_CC_PERIOD";
    private static final String DMA_IGNORE_PUSH_AFTER_INTERCEPT_PERIOD = "DMA_IGNORE_PUSH_AFTER_INTERCEPT_PERIOD";
    private static final String DMA_IGNORE_PUSH_AFTER_CONTINUE_CALL_PERIOD = "DMA_IGNORE_PUSH_AFTER_CONTINUE_CALL_PERIOD";
    private static final String DMA_INTERCOMMUNICATION_ENABLED = "DMA_INTERCOMMUNICATION_ENABLED";

    private static final String INTERCOMMUNICATION_DATA = "INTERCOMMUNICATION_DATA";
    public static final String SHARED_PHONE_UPDATE_DATA = "shared_phone_update_data";
    private static final String COMMAND_CALL_INTERCEPTION = "COMMAND_CALL_INTERCEPTION";
    private static final String COMMAND_CONTINUE_CALL = "COMMAND_CONTINUE_CALL";
    private static final String COMMAND_SHARE_PHONE_UPDATE = "COMMAND_SHARE_PHONE_UPDATE";
    private static final String COMMAND_NEW_APP_INSTALLED = "COMMAND_NEW_APP_INSTALLED";
    private static final String COMMAND_PING_APP = "COMMAND_PING_APP";
    private static final String COMMAND_PING_APP_RESPONSE = "COMMAND_PING_APP_RESPONSE";
    private static final String COMMAND_PROFILE_OPENED = "COMMAND_PROFILE_OPENED";
    private static final String ACTIVE = "active";
    private static final String SOURCE_OF_OPENING = "source_of_opening";
    private static final String EVENT_TIME = "event_time";

    private static final String VERSION = "version";
    private static final String COMMAND = "command";
    private static final String PACKAGENAME = "packagename";
    private static final String COMMAND_BODY = "commandBody";
    private static final String RECEIVED_TIMESTAMP = "received_timestamp";

    private static final String PHONE_ID = "phoneId";

    public static void processIntent(Context context, Intent intent) {
        try {
            if (!isEnabled(context)) {
                logI("processIntent: Intercommunication is disabled; return");
                return;
            } else if (intent.hasExtra(INTERCOMMUNICATION_DATA)) {
                JSONObject jsonData = new JSONObject(intent.getStringExtra(INTERCOMMUNICATION_DATA));
                String version = jsonData.optString(VERSION);
                String command = jsonData.optString(COMMAND);
                String packageName = jsonData.optString(PACKAGENAME);

                if (TextUtils.isEmpty(command)) {
                    logI("no command found");
                } else {
                    logI("start processing - " + command + ", from: " + packageName);

                    if ("1".equalsIgnoreCase(version)) {
                        if (COMMAND_SHARE_PHONE_UPDATE.equalsIgnoreCase(command)) {
                            onReceivedPhoneUpdate(context, jsonData);
                        } else if (COMMAND_NEW_APP_INSTALLED.equalsIgnoreCase(command)) {
                            onNewAppInstalledEvent(context, jsonData);
                        } else if (COMMAND_CALL_INTERCEPTION.equalsIgnoreCase(command)) {
                            onCallInterceptionEvent(context, jsonData);
                        } else if (COMMAND_CONTINUE_CALL.equalsIgnoreCase(command)) {
                            onContinueCallEvent(context, jsonData);
                        } else if (COMMAND_PING_APP.equalsIgnoreCase(command)) {
                            sendPingAppResponse(context, jsonData);
                        } else if (COMMAND_PING_APP_RESPONSE.equalsIgnoreCase(command)) {
                            onPingResponse(context, jsonData);
                        } else if (COMMAND_PROFILE_OPENED.equalsIgnoreCase(command)) {
                            onProfileOpenedEvent(context, jsonData);
                        } else {
                            // unknown command - do nothing
                        }
                    } else {
                        // unknown version logic
                        logI("unknown protocol version: " + version);
                    }// end version IF statement

                    logI("end processing - " + command + ", from: " + packageName);
                }// end command check
            } else {
                logI("no data found");
            }
        } catch (Exception e) {
            logI("processIntent err: " + e.getLocalizedMessage());
        }
    }// end method

    private static JSONObject toShareJsonData(String packageName, String command, JSONObject commandBody) {
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put(PACKAGENAME, packageName) //
                    .put(VERSION, "1") //
                    .put(COMMAND, command) //
                    .put(COMMAND_BODY, commandBody);
        } catch (JSONException e) {
            logI("toShareJsonData: " + e.getLocalizedMessage());
        }

        return jsonData;
    }// end method

    public static void sharePhoneUpdateToAll(Context context, JSONObject phoneData) {
        try {
            JSONObject payload = new JSONObject(phoneData.toString());
            // the "me" part of the phone update is not shared
            payload.remove("me");
            Intent toSend = prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_SHARE_PHONE_UPDATE, payload));
            sendBroadcastToDmaApps(context, toSend);
        } catch (Exception e) {
            logI("sharePhoneUpdateToAll: " + e.getLocalizedMessage());
        }
    }// end method

    private static void onReceivedPhoneUpdate(Context context, JSONObject jsonData) {
        try {
            String fPackageName = jsonData.optString(PACKAGENAME);

            if (TextUtils.isEmpty(fPackageName)) {
                logI("onReceivedPhoneUpdate: could not get \"packageName\" before saving data; skipping");
            } else {
                JSONObject fCommandBody = jsonData.optJSONObject(COMMAND_BODY);
                fCommandBody.put(RECEIVED_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
                PreferencesHolder prefsHolder = new PreferencesHolder(context.getSharedPreferences(INTERCOMMUNICATION_DATA, Context.MODE_PRIVATE));
                prefsHolder.putString(fPackageName, fCommandBody.toString());
            }// end package name validation
        } catch (Exception e) {
            logI("onReceivedPhoneUpdate: " + e.getLocalizedMessage());
        }
    }// end method

    public static JSONArray readSharedPhoneUpdateData(Context context, boolean defAttachDmaAdditionalData,
            boolean pingApps) {
        JSONArray resultData = new JSONArray();

        try {
            PreferencesHolder defPrefsHolder = new PreferencesHolder(context);
            SharedPreferences prefs = context.getSharedPreferences(INTERCOMMUNICATION_DATA, Context.MODE_PRIVATE);
            PreferencesHolder prefsHolder = new PreferencesHolder(prefs);

            Set<String> installedDmaApps = scanInstalledDmaApps(context);

            Iterator<? extends Map.Entry<String, ?>> iterator = prefsHolder.getNative().getAll().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ?> entry = iterator.next();
                try {
                    String value = (String) entry.getValue();
                    JSONObject item = new JSONObject(value);
                    JSONObject resultItem = new JSONObject();

                    resultItem.put(PHONE_ID, new StringBuilder().append(item.optString("imei")).append("_")
                            .append(item.optJSONObject("buildInfo").optString("serial")).toString());

                    resultItem.put("dmaPackage", entry.getKey());

                    String dmaPackageAltNetwork = BaseApplication.getPackageForNetwork(context);
                    if (!context.getPackageName().equals(dmaPackageAltNetwork)) {
                        resultItem.put("dmaPackageAlt", dmaPackageAltNetwork);
                    }

                    boolean fActive = isActive(context, item.optString(RECEIVED_TIMESTAMP));

                    if (fActive) {
                        if (installedDmaApps.contains(entry.getKey())) {
                            // do nothing, forward
                        } else {
                            fActive = false;
                        }// end check

                    }// end active check

                    resultItem.put(ACTIVE, fActive);

                    if (pingApps && !fActive) {
                        triggerPingAppProcess(context, entry.getKey());
                    }

                    try {
                        if (defPrefsHolder.getBoolean(DMA_ATTACH_DATA_SIM, defAttachDmaAdditionalData)) {
                            resultItem.put("dataSim", item.optJSONObject("dataSim"));
                        }// end attach switch

                        if (defPrefsHolder.getBoolean(DMA_ATTACH_APK_INFO, defAttachDmaAdditionalData)) {
                            resultItem.put("apkVerionNumber", item.optInt("apkVerionNumber"));
                            resultItem.put("targetSdkVersion", item.optInt("targetSdkVersion"));
                            resultItem.put("apkVerionName", item.optString("apkVerionName"));
                            resultItem.put("libraryVerionNumber", item.optLong("libraryVerionNumber"));
                            resultItem.put("androidId", item.optString("androidId"));
                            resultItem.put("referrerUrl", item.optString("referrerUrl"));
                        }// end attach switch

                        if (defPrefsHolder.getBoolean(DMA_ATTACH_DEVICE_INFO, defAttachDmaAdditionalData)) {
                            resultItem.put("buildInfo", item.optJSONObject("buildInfo"));
                        }// end attach switch

                        if (defPrefsHolder.getBoolean(DMA_ATTACH_PERMISSIONS_DATA, defAttachDmaAdditionalData)) {
                            resultItem.put("accepted_permissions", item.optJSONObject("accepted_permissions"));
                        }// end attach switch
                    } catch (Exception e) {
                        logI("readSharedData: error attaching data parts: " + e.getLocalizedMessage());
                    }// end try catch

                    resultData.put(resultItem);
                } catch (Exception e) {
                    logI("readSharedData: error attaching data: " + e.getLocalizedMessage());
                }// end try catch
            }// end iterating data
        } catch (Exception e) {
            logI("readSharedData: " + e.getLocalizedMessage());
        }

        return resultData;
    }// end method

    private static void sendAppInstalledEvent(Context context) {
        try {
            sendBroadcastToDmaApps(
                    context,
                    prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_NEW_APP_INSTALLED, new JSONObject())));
        } catch (Exception e) {
            logI("sendAppInstalledEvent: " + e.getLocalizedMessage());
        }
    }// end method

    private static void onNewAppInstalledEvent(Context context, JSONObject jsonData) {
        try {
            Intent shareData = prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_SHARE_PHONE_UPDATE, InjectingRef
                    .getManager(context).get(UserDataManager.class).getPhoneUpdateData()));
            shareData.setComponent(new ComponentName(jsonData.optString(PACKAGENAME), RECEIVER_PATH));
            context.sendBroadcast(shareData);
            clearPingAttempts(context, jsonData.optString(PACKAGENAME));
        } catch (Exception e) {
            logI("onNewAppInstalledEvent: " + e.getLocalizedMessage());
        }
    }// end method

    public static void sendCallInterceptionEvent(Context context, String fPhoneNumberToShow) {
        try {
            JSONObject fEventDataObject = new JSONObject();
            fEventDataObject.put(PHONE_NUMBER_, fPhoneNumberToShow);
            fEventDataObject.put(EVENT_TIME, String.valueOf(System.currentTimeMillis()));
            sendBroadcastToDmaApps(
                    context,
                    prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_CALL_INTERCEPTION, fEventDataObject)));
        } catch (Exception e) {
            logI("sendCallInterceptionEvent: " + e.getLocalizedMessage());
        }
    }// end method

    private static void onCallInterceptionEvent(Context context, JSONObject jsonData) {
        try {
            String fpackageName = jsonData.optString(PACKAGENAME);
            String fEventTime = jsonData.optJSONObject(COMMAND_BODY).optString(EVENT_TIME, "0");
            String fPhoneNumberToShow = jsonData.optJSONObject(COMMAND_BODY).optString(PHONE_NUMBER_);

            PreferencesHolder mPrefsHolder = new PreferencesHolder(context.getSharedPreferences(//
                    COMMAND_CALL_INTERCEPTION, Context.MODE_PRIVATE));

            mPrefsHolder.putString(EVENT_TIME, fEventTime);
            mPrefsHolder.putString(PACKAGENAME, fpackageName);
            mPrefsHolder.putString(PHONE_NUMBER_, fPhoneNumberToShow);
        } catch (Exception e) {
            logI("onCallInterceptionEvent: " + e.getLocalizedMessage());
        }
    }// end method

    public static void sendContinueCallEvent(Context context, String fPhoneNumberToShow) {
        try {
            JSONObject fEventDataObject = new JSONObject();
            fEventDataObject.put(PHONE_NUMBER_, fPhoneNumberToShow);
            fEventDataObject.put(EVENT_TIME, String.valueOf(System.currentTimeMillis()));
            sendBroadcastToDmaApps(
                    context,
                    prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_CONTINUE_CALL, fEventDataObject)));
        } catch (Exception e) {
            logI("sendContinueCallEvent: " + e.getLocalizedMessage());
        }
    }// end method

    private static void onContinueCallEvent(Context context, JSONObject jsonData) {
        try {
            String fpackageName = jsonData.optString(PACKAGENAME);
            String fEventTime = jsonData.optJSONObject(COMMAND_BODY).optString(EVENT_TIME, "0");
            String fPhoneNumberToShow = jsonData.optJSONObject(COMMAND_BODY).optString(PHONE_NUMBER_);

            PreferencesHolder mPrefsHolder = new PreferencesHolder(context.getSharedPreferences(//
                    COMMAND_CONTINUE_CALL, Context.MODE_PRIVATE));

            mPrefsHolder.putString(EVENT_TIME, fEventTime);
            mPrefsHolder.putString(PACKAGENAME, fpackageName);
            mPrefsHolder.putString(PHONE_NUMBER_, fPhoneNumberToShow);
        } catch (Exception e) {
            logI("onContinueCallEvent: " + e.getLocalizedMessage());
        }
    }// end method

    public static void checkFirstTimeLaunchLogic(Context context) {
        try {
            PreferencesHolder defPrefsHolder = new PreferencesHolder(context);

            if (defPrefsHolder.getBoolean(IS_FIRST_APP_LAUNCH, true)) {
                sendAppInstalledEvent(context);
                defPrefsHolder.putBoolean(IS_FIRST_APP_LAUNCH, false);
            }
        } catch (Exception e) {
            logI("checkFirstTimeLaunchLogic err: " + e.getLocalizedMessage());
        }
    }// end method

    private static void triggerPingAppProcess(Context context, String packageName) {
        try {
            PreferencesHolder mPrefsHolder = new PreferencesHolder(context.getSharedPreferences(//
                    COMMAND_PING_APP, Context.MODE_PRIVATE));

            // ping each app only once until its ping attempts are cleared

            boolean fPingedPreviouslyFound = !TextUtils.isEmpty(mPrefsHolder.getString(packageName, ""));
            logI("was it found previous ping attempt of " + packageName + ": " + fPingedPreviouslyFound);

            if (fPingedPreviouslyFound) {
                logI("skip PING process");
            } else {
                sendPingAppCommand(context, packageName);
                mPrefsHolder.putString(packageName, String.valueOf(System.currentTimeMillis()));
            }

        } catch (Exception e) {
            logI("triggerPingAppProcess: " + e.getLocalizedMessage());
        }
    }// end method

    private static void sendPingAppCommand(Context context, String packageName) {
        try {
            Intent shareData = prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_PING_APP, new JSONObject()));
            shareData.setComponent(new ComponentName(packageName, RECEIVER_PATH));
            context.sendBroadcast(shareData);
        } catch (Exception e) {
            logI("sendPingAppCommand: " + e.getLocalizedMessage());
        }
    }// end method

    private static void sendPingAppResponse(Context context, JSONObject jsonData) {
        try {
            Intent shareData = prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_PING_APP_RESPONSE, //
                    InjectingRef.getManager(context).get(UserDataManager.class).getPhoneUpdateData()));
            shareData.setComponent(new ComponentName(jsonData.optString(PACKAGENAME), RECEIVER_PATH));
            context.sendBroadcast(shareData);
        } catch (Exception e) {
            logI("sharePhoneUpdateToApp: " + e.getLocalizedMessage());
        }
    }// end method

    private static void onPingResponse(Context context, JSONObject jsonData) {
        try {
            onReceivedPhoneUpdate(context, jsonData);
            clearPingAttempts(context, jsonData.optString(PACKAGENAME));
        } catch (Exception e) {
            logI("sharePhoneUpdateToApp: " + e.getLocalizedMessage());
        }
    }// end method

    private static void clearPingAttempts(Context context, String packageName) {
        try {
            PreferencesHolder mPrefsHolder = new PreferencesHolder(context.getSharedPreferences(//
                    COMMAND_PING_APP, Context.MODE_PRIVATE));
            mPrefsHolder.remove(packageName);
        } catch (Exception e) {
            logI("clearPingAttempts: " + e.getLocalizedMessage());
        }
    }// end method

    public static boolean isInIgnorePushPeriodAfterInterceptEvent(Context context) {
        boolean isInPeriod = false;
        PreferencesHolder mPrefsHolder = new PreferencesHolder(context.getSharedPreferences(COMMAND_CALL_INTERCEPTION, Context.MODE_PRIVATE));
        long lastEventTime = Long.parseLong(mPrefsHolder.getString(EVENT_TIME, "0"));
        PreferencesHolder defPrefsHolder = new PreferencesHolder(context);

        long thresholdSeconds = defPrefsHolder.getLong(DMA_IGNORE_PUSH_AFTER_INTERCEPT_PERIOD, 60);
        long passedTime = System.currentTimeMillis() - lastEventTime;

        if (passedTime < (thresholdSeconds * 1000)) {
            isInPeriod = true;
        }// end check

        logI("isInForbidPeriodAfterInterceptionEvent: " + isInPeriod);
        return isInPeriod;
    }// end checking

    public static boolean isInIgnorePushPeriodAfterCcEvent(Context context) {
        boolean isInPeriod = false;
        PreferencesHolder mPrefsHolder = new PreferencesHolder(context.getSharedPreferences(COMMAND_CONTINUE_CALL,
                Context.MODE_PRIVATE));
        long lastEventTime = Long.parseLong(mPrefsHolder.getString(EVENT_TIME, "0"));
        PreferencesHolder defPrefsHolder = new PreferencesHolder(context);

        long thresholdSeconds = defPrefsHolder.getLong(DMA_IGNORE_PUSH_AFTER_CONTINUE_CALL_PERIOD, 60);
        long passedTime = System.currentTimeMillis() - lastEventTime;

        if (passedTime < (thresholdSeconds * 1000)) {
            isInPeriod = true;
        }// end check

        logI("isInForbidPeriodAfterContinueCallEvent: " + isInPeriod);
        return isInPeriod;
    }// end checking

    public static boolean isInIgnoreInterceptionPeriodAfterCcEvent(Context context) {
        boolean isInPeriod = false;
        PreferencesHolder mPrefsHolder = new PreferencesHolder(context.getSharedPreferences(COMMAND_CONTINUE_CALL,
                Context.MODE_PRIVATE));
        long lastEventTime = Long.parseLong(mPrefsHolder.getString(EVENT_TIME, "0"));
        PreferencesHolder defPrefsHolder = new PreferencesHolder(context);

        long thresholdSeconds = defPrefsHolder.getLong(DMA_IGNORE_INTERCEPT_AFTER_CC_PERIOD, 10);
        long passedTime = System.currentTimeMillis() - lastEventTime;

        if (passedTime < (thresholdSeconds * 1000)) {
            isInPeriod = true;
        }// end check

        logI("isInForbidPeriodAfterContinueCallEvent: " + isInPeriod);
        return isInPeriod;
    }// end checking

    private static boolean isActive(Context context, String fReceivedTimestamp) {
        boolean isActive = true;

        try {
            long receivedTimestamp = Long.parseLong(fReceivedTimestamp);

            PreferencesHolder prefsHolder = new PreferencesHolder(context);
            long thresholdMilisec = TimeUnit.HOURS.toMillis(prefsHolder
                    .getLong(DMA_INTERCOMMUNICATION_DATA_ACTIVE_THRESHOLD, 72));

            if ((System.currentTimeMillis() - receivedTimestamp) < thresholdMilisec) {
            } else {
                isActive = false;
            }
        } catch (Exception e) {
            logI("isActive: ");
        }

        return isActive;
    }// end checking

    private static Intent prepareIntent(JSONObject dataObject) {
        Intent shareData = new Intent(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION);
        shareData.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        shareData.putExtra(INTERCOMMUNICATION_DATA, dataObject.toString());
        return shareData;
    }// end method

    private static void sendBroadcastToDmaApps(Context context, Intent shareData) {
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(shareData, 0)) {
            if (info.activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                // skip sending to own app
            } else {
                shareData.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                context.sendBroadcast(shareData);
                logI("sent: " + shareData);
            }// end package check
        }// end iterating receivers
    }// end method

    private static void logI(String msg) {
        BaseApplication.i(TAG + ": " + msg);
    }// end method

    public static Bundle getWorkExtras(String phoneNumber) {
        Bundle arguments = new Bundle();
        arguments.putString(PHONE_NUMBER_, phoneNumber);
        return arguments;
    }// end

    public static boolean isEnabled(Context context, PreferencesHolder gPrefsHolder) {
        PreferencesHolder mPrefHolder = (gPrefsHolder == null) ? new PreferencesHolder(context) : gPrefsHolder;

        boolean isEnabled = mPrefHolder.getBoolean(DMA_INTERCOMMUNICATION_ENABLED, true);
        logI("isEnabled: " + isEnabled);
        return isEnabled;
    }// end method

    public static boolean isEnabled(Context context) {
        return isEnabled(context, null);
    }// end method

    private static Set<String> scanInstalledDmaApps(Context context) {
        Set<String> installedApps = new HashSet<String>();

        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(//
                prepareIntent(new JSONObject()), 0)) {
            if (info.activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                // skip own app
            } else {
                installedApps.add(info.activityInfo.packageName);
            }// end package check
        }// end scanning

        return installedApps;
    }// end method

    public static void sendProfileOpenedEvent(Context context, String fSourceOfOpening) {
        try {
            JSONObject fEventDataObject = new JSONObject();
            fEventDataObject.put(EVENT_TIME, String.valueOf(System.currentTimeMillis()));
            fEventDataObject.put(SOURCE_OF_OPENING, fSourceOfOpening);

            sendBroadcastToDmaApps(
                    context,
                    prepareIntent(toShareJsonData(context.getPackageName(), COMMAND_PROFILE_OPENED, fEventDataObject)));
        } catch (Exception e) {
            logI("sendProfileOpenedEvent: " + e.getLocalizedMessage());
        }
    }// end method

    private static void onProfileOpenedEvent(Context context, JSONObject jsonData) {
        try {
            String fpackageName = jsonData.optString(PACKAGENAME);
            String fEventTime = jsonData.optJSONObject(COMMAND_BODY).optString(EVENT_TIME);
            String fSourceOfOpening = jsonData.optJSONObject(COMMAND_BODY).optString(SOURCE_OF_OPENING);

            PreferencesHolder mPrefsHolder = new PreferencesHolder(
                    context.getSharedPreferences(COMMAND_PROFILE_OPENED, Context.MODE_PRIVATE));

            mPrefsHolder.putString(EVENT_TIME, fEventTime);
            mPrefsHolder.putString(PACKAGENAME, fpackageName);
            mPrefsHolder.putString(SOURCE_OF_OPENING, fSourceOfOpening);
        } catch (Exception e) {
            logI("onProfileOpenedEvent: " + e.getLocalizedMessage());
        }
    }// end method
}// end class
