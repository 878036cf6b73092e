/*
 * Bridges a Cordova web page to the app's company profiles, messages, stored preferences and
 * several Android permission and settings screens. handle dispatches on the action string. Message
 * and preference actions return ASYNC_POOL when onPoolThread is false and do their work only on a
 * call where it is true, while most permission checks answer at once with the strings "true" or
 * "false". A subscribe call keeps its callback in subscribeCallback, and the two inner listeners
 * push change events to it through sendAsyncResult. Settings screens and permission dialogs park
 * their callback in a field until onActivityResult or a permission result resolves it with "ok".
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.AbstractCallReceiver;
import org.fenberex.dialmyapp.userdata.UserData;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.ProfileLauncher;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.SimUtil;
import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Plugin whose state is shared between the Cordova thread, the pool thread, the subscribe worker
 * thread and manager listener callbacks: subscribeCallback, toGet and the two parked callback
 * contexts are read and written from these without locking.
 */
public class ProfilePlugin extends SubscribePlugin {

    public static final String ACTION_SUBSCRIBE = "subscribe";
    public static final String ACTION_ON_SKIP_CLICK = "onSkipClick";
    public static final String ACTION_GET_BY_NAME = "getByName";
    public static final String ACTION_GET_BY_PHONE = "getByPhone";
    public static final String ACTION_READ_UNREAD_MESSAGE = "readUnreadMessage";
    public static final String ACTION_READ_ALL = "readAll";
    public static final String ACTION_POST_CHAT = "postChat";
    public static final String ACTION_REMOVE_MESSAGE = "removeMessage";
    public static final String ACTION_REMOVE_ALL_MESSAGES = "removeAllMessages";
    public static final String ACTION_PARAM_EVENT = "event";
    public static final String ACTION_PARAM_USER = "user";
    public static final String ACTION_PARAM_PROFILES = "profiles";
    public static final String ACTION_PARAM_LOADED = "loaded";
    public static final String ACTION_GET_PREFS = "getPrefs";
    public static final String ACTION_GET_PREFS_IN_FILE = "getPrefsInFile";
    public static final String ACTION_SET_PREFS = "setPrefs";
    public static final String ACTION_SET_PREFS_IN_FILE = "setPrefsInFile";
    public static final String ACTION_PARAM_PROFILE = "profile";
    public static final String ACTION_PARAM_PREFS = "prefs";
    public static final String ACTION_PARAM_VALUE_ON_SUBSCRIBED = "onsubscribed";
    public static final String ACTION_HAS_ANDROID_PERMISSIONS_INTERCEPTION = "hasAndroidPermissionInterception";
    public static final String ACTION_SET_DMA_SEND_PRIVATE_INFO = "setDMASendPrivateInfo";
    public static final String ACTION_NEED_TO_ASK_OVERLAY_PERMISSION = "needToAskOverlayPermission";
    public static final String ACTION_CHECK_IF_OVERLAY_PERMISSION_GRANTED = "checkIfOverlayPermissionGranted";
    public static final String ACTION_NEED_TO_REQUEST_AUTOSTART = "needToRequestAutoStart";
    public static final String ACTION_NEED_TO_REQUEST_XIAOMI_PERMISSION = "needToRequestXiaomiPermission";
    public static final String ACTION_REQUEST_XIAOMI_PERMISSION = "requestXiaomiPermission";
    public static final String ACTION_REQUEST_AUTOSTART = "requestAutoStart";
    public static final String ACTION_ASK_OVERLAY_PERMISSION = "askOverlayPermission";
    public static final String ACTION_REQUEST_INTERCEPTION_PERMISSION = "requestInterceptionPermissions";
    public static final String ACTION_START_SMS_RETRIEVER = "startSmsRetriever";
    public static final String ACTION_PARAM_LOGO = "logo";
    public static final String ACTION_PARAM_SEARCH_TITLE = "search-title";
    public static final String ACTION_CHECK_CAN_USE_FSI = "checkCanUseFsi";
    public static final String ACTION_ASK_USE_FSI = "askUseFsi";
    public static final String ACTION_GET_ICCID = "getIccId";
    public static final String ACTION_GET_MI_TELCEL_ID = "getMiTelcelId";
    public static final String ACTION_CLEAR_OUTGOING_CALL_COUNTERS = "clearOutgoingCallCounters";

    /**
     * Both CompanyProfileManager fields are used side by side: profileManager for profile and
     * phone lookups and the company list, companyProfileManager for listener registration and the
     * per-profile user preference store.
     */
    private MessageManager messageManager;
    private CompanyProfileManager profileManager;
    private CompanyProfileManager companyProfileManager;
    private UserDataManager userDataManager;

    /**
     * Created with the plugin so the same instances can be passed to addListener in initialize and
     * to removeListener in onDestroy; a fresh instance would not match on removal.
     */
    private MyMessageListener messageListener = new MyMessageListener();
    private CompanyProfileManager.Listener profileListener = new MyProfileListener();

    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 123;
    private static final int REQUEST_CODE_ASK_OVERLAY = 456;
    private static final int REQUEST_CODE_ASK_AUTOSTART = 789;
    /**
     * Pending callback for the full-screen-intent settings screen, resolved in onActivityResult
     * under request code 41.
     */
    private CallbackContext asyncCallbackContext;
    /**
     * Pending callback shared by the interception-permission, overlay and autostart flows. It
     * holds only the latest request, so starting a second of these flows before the first returns
     * replaces the earlier context, and that one is then never answered.
     */
    private CallbackContext permissionsCallbackContext;

    /**
     * Turns each message-manager event into a JSON object with an "event" field and forwards it to
     * the subscribed page. Nothing is sent until a subscribe call has stored subscribeCallback.
     */
    private class MyMessageListener extends MessageManager.Listener{
        @Override
        protected void onReadUnreadChanged(String name, int id, boolean unread) {
            // A JSONException while filling msg is swallowed and the possibly partial object is
            // still sent, the same pattern every event handler here follows.
            if(subscribeCallback != null){
                final JSONObject msg = new JSONObject();
                try {
                    msg.put(ACTION_PARAM_EVENT, "readunreadchanged");
                    msg.put("profile", name);
                    msg.put("id", id);
                    msg.put("unread", unread);

                }catch (JSONException ignored){
                }
                sendAsyncResult(msg);
            }
        }

        @Override
        protected void onMessageRemoved(String profile, int id) {
            if(subscribeCallback != null){
                final JSONObject msg = new JSONObject();
                try {
                    msg.put(ACTION_PARAM_EVENT, "onmessageremoved");
                    msg.put("profile", profile);
                    msg.put("id", id);

                }catch (JSONException ignored){
                }
                sendAsyncResult(msg);
            }
        }

        @Override
        public void onMessageReceived(JSONObject message) {
            if(subscribeCallback != null){
                final JSONObject msg = new JSONObject();
                try {
                    msg.put(ACTION_PARAM_EVENT, "onmessagereceived");
                    // The received message object is nested as is under "message" instead of being
                    // copied key by key.
                    msg.put("message", message);

                }catch (JSONException ignored){
                }
                sendAsyncResult(msg);
            }
        }

        @Override
        public void onAllRead(String profile) {
            if(subscribeCallback != null){
                final JSONObject msg = new JSONObject();
                try {
                    msg.put(ACTION_PARAM_EVENT, "onreadall");
                    msg.put("profile", profile);
                }catch (JSONException ignored){
                }
                sendAsyncResult(msg);
            }
        }

        @Override
        public void onRemoveAll(String profile) {
            if(subscribeCallback != null){
                final JSONObject msg = new JSONObject();
                try {
                    msg.put(ACTION_PARAM_EVENT, "onremoveall");
                    msg.put("profile", profile);
                }catch (JSONException ignored){
                }
                sendAsyncResult(msg);
            }
        }
    }

    /**
     * Any profile update, whatever names the update set holds, triggers a full "profilesupdated"
     * snapshot built by prepareNotify rather than a diff of the changed profiles.
     */
    private class MyProfileListener implements CompanyProfileManager.Listener{
        @Override
        public void onUpdate(HashSet<String> update) {
            if(subscribeCallback != null){
                final JSONObject msg = new JSONObject();
                try {
                    msg.put(ACTION_PARAM_EVENT, "profilesupdated");
                    prepareNotify(msg);
                }catch (JSONException ignored){
                }
                sendAsyncResult(msg);
            }
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // super.initialize runs first so the inherited cordova and application state exists before
        // listeners start calling back into this plugin.
        super.initialize(cordova, webView);

        messageManager.addListener(messageListener);
        companyProfileManager.addListener(profileListener);
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before super.onDestroy, the reverse of initialize, so no event
        // reaches a plugin that has been torn down.
        companyProfileManager.removeListener(profileListener);
        messageManager.removeListener(messageListener);
        super.onDestroy();
    }

    /**
     * Name of the profile the page asked for in its subscribe call. It is written on the subscribe
     * worker thread and read by prepareNotify, including from profile-update callbacks, to decide
     * whether to add the "loaded" entry.
     */
    private String toGet = null;

    @Override
    protected PlatformPlugin.ResType handle(String action, final CordovaArgs data, final CallbackContext callbackContext, boolean onPoolThread) throws JSONException {
        if(ACTION_SUBSCRIBE.equals(action)){
            // The callback is stored before the worker starts, so manager events arriving
            // meanwhile can already be sent to it. ASYNC keeps the Cordova call open for the
            // initial snapshot and for later events.
            subscribeCallback = callbackContext;
            // User data and the profile snapshot are built on a separate thread, which lets handle
            // return without waiting on them.
            new Thread(() -> {
                final JSONObject msg = new JSONObject();
                try {
                    toGet = data.optString(0);
                    msg.put(ACTION_PARAM_EVENT, ACTION_PARAM_VALUE_ON_SUBSCRIBED);
                    final UserData userData = new UserData(cordova.getActivity());
                    msg.put(ACTION_PARAM_USER, userData.toJson(true, true));
                    prepareNotify(msg);
                }catch (JSONException ignored){
                }
                sendAsyncResult(msg);
            }).start();

            return PlatformPlugin.ResType.ASYNC;
        }

        else if(ACTION_GET_BY_NAME.equals(action)){
            // An unknown name answers with an empty JSON object rather than an error. A found
            // profile is copied first, so what getMessages returns is built on the copy and not on
            // the object the profile holds.
            String name = data.optString(0);
            final CompanyProfile p = profileManager.getProfile(name);
            if(p != null){
                callbackContext.success(messageManager.getMessages(copyJson(p.getJSON()), p.getName()));
            }
            else{
                callbackContext.success(new JSONObject());
            }
        }
        else if(ACTION_GET_BY_PHONE.equals(action)){
            String name = data.optString(0);
            final CompanyPhone p = profileManager.getPhone(name);
            if(p != null){
                callbackContext.success(messageManager.getMessages(copyJson(p.companyProfile.getJSON()), p.companyProfile.getName()));
            }
            else{
                callbackContext.success(new JSONObject());
            }
        }
        else if(ACTION_REMOVE_MESSAGE.equals(action)){
            // Called off the pool thread, this returns ASYNC_POOL and does nothing, so the removal
            // and the success reply happen only on the call where onPoolThread is true.
            if(!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            String name = data.optString(0);
            int id = data.optInt(1);
            messageManager.doRemove(name, id);
            callbackContext.success();
        }
        else if(ACTION_REMOVE_ALL_MESSAGES.equals(action)){
            if(!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            String name = data.optString(0);
            messageManager.doRemoveAllMessages(name);
            callbackContext.success();
        }
        else if(ACTION_READ_UNREAD_MESSAGE.equals(action)){
            if(!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            String name = data.optString(0);
            int id = data.optInt(1);
            boolean unread = data.optBoolean(2);
            messageManager.doReadUnread(name, id, unread);
            callbackContext.success();
        }else if(ACTION_POST_CHAT.equals(action)){
            if(!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            String name = data.optString(0);
            String postLocation = data.optString(1);
            String body = data.optString(2);
            messageManager.postChat(name, postLocation, body);
            callbackContext.success();
        }else if(ACTION_READ_ALL.equals(action)){
            if(!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            String profile = data.optString(0);
            messageManager.readAll(profile);
            callbackContext.success();
        }
        else if (ACTION_GET_PREFS.equals(action)) {
            if (!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            // Stored text is parsed back into an object. A profile with no saved preferences
            // yields "{}", an empty object.
            callbackContext.success(new JSONObject(getProfilePrefs(data.optString(0))));
        }
        else if (ACTION_SET_PREFS.equals(action)) {
            if (!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            String profileName = data.optString(0);
            // The "DMA Start" profile, matched case-insensitively, is merged rather than replaced.
            // For example, stored {"a":1,"lang":"en"} and incoming {"lang":"fr"} give
            // {"a":1,"lang":"fr"}, and setLocale("fr") is then applied.
            if("DMA Start".equalsIgnoreCase(profileName)) {
                JSONObject jsonObject = data.optJSONObject(1);
                JSONObject prefJson = new JSONObject(getProfilePrefs("DMA Start"));
                // A null argument yields an empty key iterator, so the loop is skipped and the
                // stored preferences are written back unchanged.
                Iterator<String> it = jsonObject != null ? jsonObject.keys() : new JSONObject().keys();
                while (it.hasNext()) {
                    String key = it.next();
                    prefJson.putOpt(key, jsonObject.get(key));
                }
                companyProfileManager.getUserPrefs().putString(profileName, prefJson.toString());
                // success is sent before the locale change, so the page gets its reply even though
                // updating the configuration happens afterwards.
                callbackContext.success();
                if (jsonObject != null && !TextUtils.isEmpty(jsonObject.optString("lang"))) {
                  setLocale(jsonObject.optString("lang"));
                }
            }else{
                // Every other profile has its whole preference object overwritten by the argument,
                // and trySendUpdate(false) follows; the "DMA Start" branch does not call it.
                JSONObject jsonObject = data.optJSONObject(1);
                companyProfileManager.getUserPrefs().putString(profileName, jsonObject.toString());
                userDataManager.trySendUpdate(false);
                callbackContext.success();
            }
        }
        else if (ACTION_GET_PREFS_IN_FILE.equals(action)) {
            if (!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            // Arguments are file name, key and type name; the value comes back as a string
            // whatever its stored type.
            String result = getPreference(data.optString(0), data.optString(1), data.optString(2));
            callbackContext.success(result);
        }
        else if (ACTION_SET_PREFS_IN_FILE.equals(action)) {
            if (!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            // Arguments are file name, key, raw value and type name. The value keeps the JSON type
            // it was parsed with, which setPreference then casts.
            setPreference(data.optString(0), data.optString(1), data.opt(2), data.optString(3));
            callbackContext.success();
        }
        else if(ACTION_ON_SKIP_CLICK.equals(action)){
            if(!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            ProfileLauncher.saveSkipEventTime(application, data.optString(0));
            callbackContext.success();
        }
        else if(ACTION_HAS_ANDROID_PERMISSIONS_INTERCEPTION.equals(action)){
            // Only checks whether the permissions are declared in the manifest, not whether they
            // are granted. All three must be present for "true".
            List<String> list = PermissionUtils.permissionsFromManifest(application);
            if(list.contains(Manifest.permission.PROCESS_OUTGOING_CALLS) &&
                    list.contains(Manifest.permission.ANSWER_PHONE_CALLS) &&
                            list.contains(Manifest.permission.READ_CALL_LOG)){
                callbackContext.success("true");
            }else{
                callbackContext.success("false");
            }
            return PlatformPlugin.ResType.SYNC;
        }
        else if(ACTION_SET_DMA_SEND_PRIVATE_INFO.equals(action)){
            RequestSendPrivateInfoHelper.setSendPrivateInfoValue(application, true);
            return PlatformPlugin.ResType.SYNC;
        }
        else if(ACTION_REQUEST_INTERCEPTION_PERMISSION.equals(action)){
            permissionsCallbackContext = callbackContext;
            // The result arrives in one of the permission-result overrides under
            // REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS.
            PermissionUtils.checkAllPermissions(this, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return PlatformPlugin.ResType.ASYNC;
        }
        else if(ACTION_NEED_TO_ASK_OVERLAY_PERMISSION.equals(action)){
            // Answers "true" only on Android 10 (API 29) and later when the overlay permission is
            // missing. On 6.0 to 9 it answers "false" even without the permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(cordova.getActivity())) {
                callbackContext.success("true");
            }else{
                callbackContext.success("false");
            }
            return PlatformPlugin.ResType.SYNC;
        }
        else if(ACTION_CHECK_IF_OVERLAY_PERMISSION_GRANTED.equals(action)){
            // Below Android 6.0 (API 23) overlays need no runtime grant, so "true" is returned
            // without asking Settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(cordova.getActivity())) {
                callbackContext.success("true");
            }else{
                callbackContext.success("false");
            }
            return PlatformPlugin.ResType.SYNC;
        }
        else if(ACTION_ASK_OVERLAY_PERMISSION.equals(action)){
            permissionsCallbackContext = callbackContext;
            // Opens the system overlay settings for this package. The reply comes from
            // onActivityResult as "ok", whatever the user chose, so
            // checkIfOverlayPermissionGranted is what reports the outcome.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + cordova.getActivity().getPackageName()));
            cordova.startActivityForResult(this, intent, REQUEST_CODE_ASK_OVERLAY);
            return PlatformPlugin.ResType.ASYNC;
        }
        else if(ACTION_NEED_TO_REQUEST_AUTOSTART.equals(action)){
            // "true" only when an autostart setting is detected for this device and the app has
            // never asked for it before.
            if (AutoStartHelper.isAutoStartDetected(application) && !AutoStartHelper.hasEverRequested(application)) {
                callbackContext.success("true");
            }else{
                callbackContext.success("false");
            }
            return PlatformPlugin.ResType.SYNC;
        }
        else if(ACTION_REQUEST_AUTOSTART.equals(action)){
            permissionsCallbackContext = callbackContext;
            AutoStartHelper.requestAutoStartWithOnResult(this, REQUEST_CODE_ASK_AUTOSTART, false);
            return PlatformPlugin.ResType.ASYNC;
        }
        else if(ACTION_NEED_TO_REQUEST_XIAOMI_PERMISSION.equals(action)){
            // "true" only when the vendor helper returns an instance for this device and the
            // manual request has not been made before.
            if(XiaomiUtils.newInstance(application) != null && !XiaomiUtils.hasEverRequestedManually(application)) {
                callbackContext.success("true");
            }else{
                callbackContext.success("false");
            }
            return PlatformPlugin.ResType.SYNC;
        }
        else if(ACTION_REQUEST_XIAOMI_PERMISSION.equals(action)){
            // No callback is used. The request runs only if the vendor helper applies to this
            // device, and SYNC is returned either way.
            XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(application);
            if(xiaomiUtils != null)
                xiaomiUtils.queryXiaomiOtherPermissions(application, true);
            return PlatformPlugin.ResType.SYNC;
        }
        else if(ACTION_CHECK_CAN_USE_FSI.equals(action)){
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // canUseFullScreenIntent exists from Android 14 (API 34), so earlier versions always
            // answer "true".
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !notificationManager.canUseFullScreenIntent())
                callbackContext.success("false");
            else callbackContext.success("true");
            return PlatformPlugin.ResType.SYNC;
        }
        else if(ACTION_ASK_USE_FSI.equals(action)){
            // On Android 14 and later the settings screen opens under request code 41 and the
            // reply waits for onActivityResult. Earlier versions answer "ok" at once, though ASYNC
            // is still returned.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                asyncCallbackContext = callbackContext;
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + cordova.getActivity().getPackageName()));
                cordova.startActivityForResult(this, intent, 41);
            } else {
                callbackContext.success("ok");
            }
            return PlatformPlugin.ResType.ASYNC;
        }
        else if(ACTION_START_SMS_RETRIEVER.equals(action)){
            try {
                try {
                    // the SMS module is optional, so it is reached by reflection
                    Class<?> DMASMSBroadcastReceiver = Class.forName("org.fenberex.dialmyapp.sms.DMASMSBroadcastReceiver");

                    // The callback outlives handle. Success sends the retrieved message body to
                    // the page; an error sends only the numeric code, while the text goes to the
                    // log.
                    ITypedCallback<String> callback = new ITypedCallback<String>() {
                        @Override
                        public void onSucceed(String messageBody) {
                            try {
                                BaseApplication.i("Retrieve sms message:" + messageBody) ;
                                callbackContext.success(messageBody);
                            }catch (Throwable ignored){
                            }
                        }
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            BaseApplication.i("Error in SMSRetriever:" + errorMessage) ;
                            callbackContext.error(errorCode);
                        }
                    };

                    // The target must be a static method taking (Context, ITypedCallback), because
                    // invoke is given null as its receiver.
                    Method method = DMASMSBroadcastReceiver.getDeclaredMethod("startSMSRetriever", Context.class, ITypedCallback.class);

                    method.invoke(null, application, callback);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    callbackContext.error(e.toString());
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    callbackContext.error(e.toString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    callbackContext.error(e.toString());
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    callbackContext.error(e.toString());
                }
            }catch(Throwable t){
                t.printStackTrace();
                callbackContext.error(t.toString());
            }
            return PlatformPlugin.ResType.ASYNC;
        }
        else if(ACTION_GET_MI_TELCEL_ID.equals(action)){
            if (!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            // Runs on the pool thread like the other lookups but replies with a fixed empty result
            // and reads nothing.
            callbackContext.success("");
        }
        else if(ACTION_GET_ICCID.equals(action)){
            if (!onPoolThread) return PlatformPlugin.ResType.ASYNC_POOL;
            // The ICC ID lookup runs on the pool thread; whatever SimUtil returns is passed to
            // success unchanged.
            String iccId = SimUtil.getIccId(application);
            callbackContext.success(iccId);
        }
        else if(ACTION_CLEAR_OUTGOING_CALL_COUNTERS.equals(action)){
            // Clears the stored outgoing-call counters and answers synchronously without a
            // payload.
            AbstractCallReceiver.clearCounters(application);
            return PlatformPlugin.ResType.SYNC;
        }
        return PlatformPlugin.ResType.WRONG;
    }
    /**
     * Applies a language code to the default locale and the activity's resources, and remembers it
     * under "dma_language". Nothing happens when the new Locale equals the default; for example,
     * lang "es" against a default of es_ES still counts as a change, because the country part
     * differs.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        if(!Locale.getDefault().equals(myLocale)) {
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            // Uses the deprecated Configuration.locale field with Resources.updateConfiguration on
            // the base context, so only that context's resources are updated.
            cordova.getActivity().getBaseContext().getResources().updateConfiguration(config, cordova.getActivity().getBaseContext().getResources().getDisplayMetrics());
          application.getPreferences().putString("dma_language", lang);
        }
    }

    /**
     * Fills msg with the snapshot sent on subscribe and on every profile update. If toGet names an
     * existing profile, "loaded" holds its messages with logo and parsed prefs added. "profiles"
     * always holds one entry per company, each with name, logo and search title, passed through
     * getUnread for the unread data.
     */
    private void prepareNotify(JSONObject msg) throws JSONException{
        if(!TextUtils.isEmpty(toGet)){
            CompanyProfile p = profileManager.getProfile(toGet);
            if(p != null){

                JSONObject profileJson = messageManager.getMessages(copyJson(p.getJSON()), p.getName());

                profileJson.put(ACTION_PARAM_LOGO, p.getLogo());
                // getProfilePrefs returns stored text, so a malformed stored value makes this
                // constructor throw JSONException, which the callers swallow, leaving msg without
                // "profiles".
                profileJson.put(ACTION_PARAM_PREFS, new JSONObject(getProfilePrefs(p.getName())));
                msg.put(ACTION_PARAM_LOADED, profileJson);
            }
        }
        final JSONArray array = new JSONArray();
        for(CompanyProfile comp : profileManager.getCompanies()){
            JSONObject profileJson = new JSONObject();
            profileJson.put("profile", comp.getName());
            profileJson.put(ACTION_PARAM_LOGO, comp.getLogo());
            profileJson.put(ACTION_PARAM_SEARCH_TITLE, comp.getSearchTitle());
            array.put(messageManager.getUnread(profileJson, comp.getName()));
        }
        msg.put(ACTION_PARAM_PROFILES, array);
    }

    /**
     * Returns the raw JSON text saved for a profile, or "{}" when none has been saved.
     */
    private String getProfilePrefs(String profileName) {
        return companyProfileManager.getUserPrefs().getString(profileName,"{}");
    }

    private String getPreference(String fileName, String key, String type) {
        // When the build flag is set, the caller's file name is ignored and every read goes to the
        // fixed library file.
        if (BuildConfig.FORBID_USE_THE_DEFAULT_FILE_FOR_SHARED_PREFERENCES) {
            fileName = "DialMyAppLibrary_preferences";
        }
        PreferencesHolder preferencesHolder = new PreferencesHolder(application.getSharedPreferences(fileName, Context.MODE_PRIVATE));

        // The type name picks the getter and its default. An absent "Int" key gives "0" and an
        // absent "Boolean" key gives "false". A type not listed, including a different case such
        // as "int", falls back to the String getter.
        switch (type) {
            case "Boolean":
                return Boolean.toString(preferencesHolder.getBoolean(key, false));
            case "String":
                return preferencesHolder.getString(key);
            case "Int":
                return Integer.toString(preferencesHolder.getInt(key, 0));
            case "Float":
                return Float.toString(preferencesHolder.getFloat(key, 0.0f));
            case "Long":
                return Long.toString(preferencesHolder.getLong(key, 0));
            default:
                return preferencesHolder.getString(key);
        }
    }

    private void setPreference(String fileName, String key, Object value, String type) {
        if (BuildConfig.FORBID_USE_THE_DEFAULT_FILE_FOR_SHARED_PREFERENCES) {
            fileName = "DialMyAppLibrary_preferences";
        }
        PreferencesHolder preferencesHolder = new PreferencesHolder(application.getSharedPreferences(fileName, Context.MODE_PRIVATE));
        // The value is cast to the type named by the caller, so a mismatch throws
        // ClassCastException. "Int" needs an actual Integer, while "Float" and "Long" accept any
        // Number; 3.5 arrives as a Double, so it works under "Float" but fails under "Int".
        switch (type) {
            case "Boolean":
                preferencesHolder.putBoolean(key, (Boolean) value);
                break;
            case "String":
                preferencesHolder.putString(key, (String) value);
                break;
            case "Int":
                preferencesHolder.putInt(key, (Integer) value);
                break;
            case "Float":
                preferencesHolder.setFloat(key, ((Number) value).floatValue());
                break;
            case "Long":
                preferencesHolder.putLong(key, ((Number) value).longValue());
                break;
            default:
                preferencesHolder.putString(key, (String) value);
                break;
        }
    }

    /**
     * Shallow copy of the top-level keys. Nested objects and arrays are shared with the source,
     * and a null source gives an empty object.
     */
    private JSONObject copyJson(JSONObject source) throws JSONException{
        final JSONObject ret = new JSONObject();
        if(source != null){
            Iterator<String> iter = source.keys();
            while(iter.hasNext()){
                String key = iter.next();
                ret.put(key, source.opt(key));
            }
        }
        return ret;
    }

    @Deprecated
    public void addMessageListenerTest(MessageManager.Listener listener){
        messageManager.addListener(listener);
    }

    /**
     * URL-safe Base64 of the UTF-8 bytes with no line breaks and no padding; "ab" gives "YWI"
     * instead of "YWI=". If UTF-8 encoding is rejected, the input comes back unchanged.
     */
    private String getEncoded(String str){
        try {
            return Base64.encodeToString(str.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Both the plural and singular permission-result callbacks are overridden, so the pending
        // interception request is resolved with "ok" through whichever one is called, regardless
        // of which permissions were granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS){
            permissionsCallbackContext.success("ok");
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS){
            permissionsCallbackContext.success("ok");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not inspected. Each known request code only answers the parked callback
        // with "ok", so the page must use the check actions to learn what the user chose.
        if(requestCode == REQUEST_CODE_ASK_OVERLAY) {
            permissionsCallbackContext.success("ok");
        }else if(requestCode == REQUEST_CODE_ASK_AUTOSTART){
            permissionsCallbackContext.success("ok");
        }else if(requestCode == 41){
            asyncCallbackContext.success("ok");
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Static entry point for code without a plugin instance. It resolves the manager through the
     * application context and overwrites the profile's saved preferences with the given object.
     */
    public static void setProfilePreferences(Context context, String profileName, JSONObject jsonObject) {
        CompanyProfileManager companyProfileManager = InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class);
        companyProfileManager.getUserPrefs().putString(profileName, jsonObject.toString());
    }
    /**
     * Returns the saved preferences as an object. An unsaved profile gives an empty object, and
     * stored text that fails to parse is logged and also yields an empty object.
     */
    public static JSONObject getProfilePreferences(Context context, String profileName) {
        CompanyProfileManager companyProfileManager = InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class);
        JSONObject prefJson = new JSONObject();
        try {
            prefJson = new JSONObject(companyProfileManager.getUserPrefs().getString(profileName,"{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return prefJson;
    }
}
