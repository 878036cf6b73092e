/*
 * Reads a phone number or profile name from its start intent, decides whether to act on the
 * current call, and then does one of four things: schedules a delayed job, starts the
 * outgoing-call or intent screen through a handler message, shows a company profile, or does
 * nothing. onCreate resolves dependencies, registers a call-state listener and starts asynchronous
 * lookups; their callbacks, plus a fixed timeout, finish the activity. A found phone passes
 * through the chain of checks in onPhoneFound before doIntercept posts a WHAT_DELAY message to
 * callReceiverHandleMessage. The listener, the handler path and the profile path share
 * offhookHappend and dontDropCallFlag, and most delays and limits are read from preferences, with
 * the constants below as defaults.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.AbstractCallReceiver;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.RhinoHelper;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.webview.BuildConfig;
import org.fenberex.dialmyapp.webview.R;

public class LoadProfileActivity extends AppAwareActivity {

    // Handler message codes
    protected static final int WHAT_ANALIZE = 0;
    /**
     * WHAT_ANALIZE (0) makes the handler poll the call state again; WHAT_DELAY (1) makes it end
     * the call if needed and start the target screen.
     */
    protected static final int WHAT_DELAY = WHAT_ANALIZE + 1;

    // The interval of checking if ringing is finished
    private static final int    SEND_MESSAGE_DELAYED_LAG = 50;
    /**
     * Each default here pairs with a preference key that is read at the moment of use, so a stored
     * value replaces the constant without a rebuild.
     */
    private static final String KEY_SEND_MESSAGE_DELAYED_LAG = "DMA_KEY_SEND_MESSAGE_DELAYED_LAG_LPA";

    // The interval of polling the audio mode after starting call
    private static final int    SPEAKER_ON_DELAYED_LAG = 50;
    private static final String KEY_SPEAKER_ON_DELAYED_LAG = "DMA_KEY_SPEAKER_ON_DELAYED_LAG_LPA";

    // The delay before showing the profile view
    private static final int    SHOW_PROFILE_DELAY = 0;
    private static final String KEY_SHOW_PROFILE_DELAY_LPA = "DMA_KEY_SHOW_PROFILE_DELAY_LPA";

    // The max tries to wait ringing to stop
    private static final int    MAX_TRIES = 30;
    private static final String KEY_MAX_TRIES_LPA = "DMA_KEY_MAX_TRIES_LPA";
    /**
     * Bundle key under which the WHAT_ANALIZE loop keeps its poll count; an absent key reads as 0,
     * so the first poll counts as 1.
     */
    private static final String TRIES_COUNT = "TriesCount";

    // By default we don't add delay to the final check for ringing
    private static final int    SEND_FINAL_MESSAGE_DELAYED_LAG = 0;
    private static final String KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA = "DMA_KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA";

    /**
     * Set to true by CallStateListener on OFFHOOK and never reset while this instance lives; it is
     * volatile because the listener callback writes it and the handler loop reads it.
     */
    public volatile boolean offhookHappend = false;
    /**
     * Call state passed in the start intent; it is -1 when the "state" extra is missing, and
     * shouldProcessThisState rejects that value in both of its branches.
     */
    private int callState;
    private CallStateListener listener = null;
    protected NetConnection netConnection;
    private CompanyProfileManager profileManager;
    private NetworkManager networkManager;
    protected ZipCacheManager zipCacheManager;
    protected TelephonyManager telephonyManager;
    protected PhoneManager phoneManager;
    /**
     * When true, neither the profile path nor the WHAT_DELAY path calls phoneManager.endCall.
     */
    private boolean dontDropCallFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        i("LoadProfileActivity.onCreate");
        EventBus.getDefault().post(new ActivityStarted());

        // Must run before checkDontDropCallFlag and the lookups below, because they use
        // application, profileManager and networkManager.
        checkInitFields();
        checkDontDropCallFlag();

        // Listens only for call-state changes, so that offhookHappend can cut short the idle
        // polling in callReceiverHandleMessage; onDestroy unregisters it.
        if (listener == null) {
            listener = new CallStateListener();
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                telManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                BaseApplication.i("Exception in TelephonyManager listener: " + e);
            }
        }

        final String phoneNumber = getIntent().getStringExtra("phoneNumber");
        final String profileName = getIntent().getStringExtra("profile");
        final String originalPhoneNumber = getIntent().getStringExtra("originalPhoneNumber");
        final String queryParameters = getIntent().getStringExtra("queryParameters");

        i("phoneNumber=" + phoneNumber + " originalPhoneNumber=" + originalPhoneNumber);

        // Stored in a field because shouldProcessThisState, onPhoneFound and getWorkingUrl all
        // branch on it later.
        callState = getIntent().getIntExtra("state", -1);

        if(phoneNumber != null) {
            profileManager.getPhone(phoneNumber, new ITypedCallback<CompanyPhone>() {
                @Override
                public void onSucceed(final CompanyPhone result) {
                    if (result != null) {
                        // A number matched through the DDD operator-code route is processed only
                        // when the phone allows nationwide DDD use; this early return skips
                        // closeScreen, which leaves the fallback timeout below to close the
                        // screen.
                        if (getIntent().getBooleanExtra("matchedWithOperatorCodeDDD", false) && !result.nationalWideNumberDDD()) {
                            i("phone number is not eligible for processing with DDD");
                            return;
                        }
                        application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                i("result received, will process");
                                onPhoneFound(application, networkManager.ifCallInterceptionIsEnabled(),
                                    phoneNumber, result, getIntent(), originalPhoneNumber);
                            };
                        });
                    }
                    // Runs whether or not a phone was found, so a null lookup result still closes
                    // the screen at once.
                    closeScreen();
                }
            });
        }

        // Fallback close in case no lookup callback closes the screen, for example after the
        // DDD check returns early or for a profile the server does not know. The timeout is
        // 2000 ms on Android 12 and later, and 700 ms before that.
        long timeOut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 2000 : 700;

        // Scheduled through the application, so the timer runs even if a lookup never answers;
        // calling finish again after a callback has already closed the screen only repeats the
        // close.
        application.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {

                i("delay is over, close screen");
                closeScreen();

            }
        }, timeOut, TimeUnit.MILLISECONDS);

        if(profileName != null) {
            i("Profile=" + profileName);
            // The profile path shows the profile view instead of the interception flow, and it
            // runs independently of the phone lookup above.
            profileManager.getProfile(profileName, true, new ITypedCallback<CompanyProfile>() {
                @Override
                public void onSucceed(final CompanyProfile companyProfile) {
                    i("Profile=" + companyProfile + " loaded, showing activity");
                    if(application.getConfiguration().shouldPlayFirstSoundDuringInterception())
                    {
                        AsyncPlayer player = new AsyncPlayer(application.getString(R.string.dialmyapp_name));
                        player.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
                    }

                    // Defaults to 0 ms, so the profile is shown on the next UI turn unless the
                    // preference sets a delay.
                    int showProfileDelay = application.getPreferences().getInt(KEY_SHOW_PROFILE_DELAY_LPA, SHOW_PROFILE_DELAY);

                    application.runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewProfileActivity.showProfile(companyProfile,
                                    profileManager, false,
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
                                    null, originalPhoneNumber,
                                    getIntentSetProps(), queryParameters);
                            // The optional IVR end-call request goes out before the local call is
                            // dropped; both run after the profile view has been asked to show.
                            tryEndCallIvr();
                            if (!dontDropCallFlag)
                                phoneManager.endCall();

                        }
                    }, showProfileDelay, TimeUnit.MILLISECONDS);
                    // The activity finishes straight after scheduling; the delayed step uses only
                    // final locals and the intent, not any view of this screen.
                    closeScreen();
                }
            });
        }
        checkSourceOfOpening();

    }

    /**
     * Reads the "callservice.name" preference, decodes the text after its last colon with
     * BaseApplication.decode, and parses it as a URI. The flag is true only if that URI has a
     * non-empty "dd" query parameter; a name with no colon, or any decode or parse error, leaves
     * it false.
     */
    private void checkDontDropCallFlag() {
        boolean flag = false;
        String name = application.getPreferences().getString("callservice.name", "");
        try {
            int reservedCharIndex = name.lastIndexOf(":");
            if (reservedCharIndex != -1) {
                String encodedData = name.substring(reservedCharIndex + 1);
                String decoded = BaseApplication.decode(encodedData);
                Uri uri = Uri.parse(decoded);
                String ddQueryParam = uri.getQueryParameter("dd");
                if (!TextUtils.isEmpty(ddQueryParam)) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            BaseApplication.e("Check DontDropCallFlag err: " + e.getLocalizedMessage());
        }
        dontDropCallFlag = flag;
    }

    /**
     * Posts finish to this activity's UI thread, so callbacks on any thread can call it.
     */
    private void closeScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Runs only when the intent carries sendEndCall=true. It POSTs a JSON body with serviceName
     * and callerId, read from the callservice preferences, to a URL taken from preferences, or
     * else to the default integration endCall path on the IVR host. Failures are logged and do not
     * stop the call being dropped.
     */
    private void tryEndCallIvr() {
        if ( getIntent().getBooleanExtra("sendEndCall", false)) {

            try {

                String callId = application.getPreferences().getString("callservice.callId");
                String name = application.getPreferences().getString("callservice.name");
                String urlString = application.getPreferences().getString("dma_end_call_ivr_url", "https://" + RestClientConfiguration.getIVREndCallServerHost(application) + "/integration/endCall");

                JSONObject obj = new JSONObject();
                obj.put("serviceName", name);
                obj.put("callerId", callId);

                NetRequestData data = new NetRequestData(RequestMethod.POST, urlString);
                data.setBody(obj.toString());
                netConnection.runJSONTask(data);
            } catch (Exception e) {
                BaseApplication.e("exception in sendEndCall request" + e);
            }
        }
    }


    /**
     * Phones that show after finish are handled only on OFFHOOK; every other phone is handled only
     * on RINGING or IDLE. For example, a show-after-finish phone in the RINGING state returns
     * false.
     */
    private static boolean shouldProcessThisState(CompanyPhone phone, int state) {
        if (phone.isShowAfterFinish() && state == TelephonyManager.CALL_STATE_OFFHOOK)
            return true;
        else if (phone.isShowAfterFinish())
            return false;
        else
            return state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Applies the eligibility checks in order: state, script rule, time of day, after-finish
     * limits, silent mode, open-after-delay, and the daily call limit. It then intercepts either
     * with the outgoing-intent JSON or with the working URL. Any failed check returns without
     * intercepting.
     */
    private void onPhoneFound(ContextWrapperEx context, boolean interceptionEnabled, String phoneNumber, CompanyPhone phone, Intent intent, String originalPhoneNumber) {
        if (phone != null) {
            if ( !shouldProcessThisState(phone, callState)) {
                i("should not process this state, returning from onPhoneFound");
                return;
            }
            if (!RhinoHelper.shouldDoInterception(application, phoneNumber, phone)) {
                return;
            }
            if (!Utils.isDayTimeEligibleForInterception(phone, phone.companyProfile.getTimezone())) {
                BaseApplication.i("date time is not eligible for interception");
                return;
            }
            if(phone.isShowAfterFinish() && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                // The ignoreOpenAfterDelay extra stops a relaunch from scheduling itself again;
                // ignorePhoneState marks the scheduled run as one that is not tied to a live call
                // state.
                if(phone.openAfterDelay() > 0 && !intent.getBooleanExtra("ignoreOpenAfterDelay", false)) {
                    BaseApplication.i("Show after finish and open after delay after call stopped.");
                    String workingUrl = getWorkingUrl(phone);
                    Bundle data = new Bundle();
                    data.putString("phoneNumber", phoneNumber);
                    data.putString("contact_point", phoneNumber);
                    data.putBoolean("hangup_call", phone.isHangup());
                    data.putString("url", workingUrl);
                    data.putString("profile", phone.companyProfile.getName());
                    data.putString("profile json", phone.companyProfile.getName());
                    data.putString("originalPhoneNumber", originalPhoneNumber);
                    data.putBoolean("ignorePhoneState", true);
                    // The job delay is openAfterDelay in seconds converted to milliseconds, so 5
                    // gives 5000 ms; the time-based name keeps each scheduled job distinct.
                    WakeUpServiceJob.scheduleJobOnceWorkManager("StartProfileIfCallInProgress_" + System.currentTimeMillis(), phone.openAfterDelay() * 1000, 10 * 1000L, data, application);

                    return;
                }

                // A phone value of 0 or less falls back to the preference, which defaults to 15000
                // ms; a call whose duration extra is longer than this is not followed by the
                // profile.
                long maxTime = phone.getMaxTimeShowProfileAfterFinish();
                if(maxTime <= 0)
                    maxTime = application.getPreferences().getLong("DMA_MAX_TIME_SHOW_PROFILE_AFTER_FINISH", 15000L);

                if(intent.getLongExtra("duration", 0) > maxTime) {
                    return;
                }

            }

            if(phone.isSilentMode() && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                long callDuration = intent.getLongExtra("duration", 0);
                long silentModeDurationRoundPeriod = phone.getSilentModeDurationRoundPeriod();

                // Rounds the duration up to the next whole period. For example, duration 25000
                // with period 10 gives 25000/10=2500, 2500/1000=2, then (1+2)*10=30; a duration of
                // 0 gives 10.
                if(silentModeDurationRoundPeriod != 0)
                    callDuration = (1 + callDuration / silentModeDurationRoundPeriod / 1000) * silentModeDurationRoundPeriod;

                String silentCategory = phone.companyProfile.getName();
                GAManager.sendEventStatic(application, silentCategory, "called " + phoneNumber, callDuration + "", "", "");
            }

            // Silent-mode phones only report analytics on OFFHOOK and are never intercepted in any
            // state.
            if(phone.isSilentMode())
                return;

            if (phone.openAfterDelay() > 0 && !intent.getBooleanExtra("ignoreOpenAfterDelay", false)) {
                String workingUrl = getWorkingUrl(phone);
                Bundle data = new Bundle();
                data.putString("phoneNumber", phoneNumber);
                data.putString("contact_point", phoneNumber);
                data.putBoolean("hangup_call", phone.isHangup());
                data.putString("url", workingUrl);
                data.putString("profile", phone.companyProfile.getName());
                data.putString("profile json", phone.companyProfile.getName());
                data.putString("originalPhoneNumber", originalPhoneNumber);
                // The same delayed job as the after-finish branch, but without ignorePhoneState.
                WakeUpServiceJob.scheduleJobOnceWorkManager("StartProfileIfCallInProgress_" + System.currentTimeMillis(), phone.openAfterDelay() * 1000, 10 * 1000L, data, application);
                return;
            }

            JSONObject intentJson = null;
            try {
                // A JSON error is treated the same as having no outgoing intent, so the
                // working-URL route is used instead.
                intentJson = getIntent(phone);
            } catch (JSONException e1) {
                intentJson = null;
            }

            //check for more than x calls rule
            if ( application.getPreferences().getBoolean("dma_do_not_intercept_after_x_calls_within_day", BuildConfig.DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_DAY)) {
                i("onPhoneFound checking for ignore intercept after X calls");
                // Numbers that start with "**" are exempt from the daily limit.
                if ( AbstractCallReceiver.ignoreInterceptAfterXCalls(phoneNumber, application) && !phoneNumber.startsWith("**")) {
                    i("Ignore intercept because of the rules to not intercep more than X calls a day");
                    return;
                }
            }

            if(intentJson != null) {
                i("Intent: " + intentJson);
                Bundle data = new Bundle();
                data.putBoolean("hangup_call", phone.isHangup());
                data.putString("intent", intentJson.toString());
                data.putString("originalPhoneNumber", originalPhoneNumber);
                // The intent route carries only the serialized JSON, and startActivity later hands
                // it to application.startActivity.
                doIntercept(application, data, phone);
            }
            else {
                String workingUrl = getWorkingUrl(phone);
                // An empty URL for this call state means nothing is launched.
                if(!TextUtils.isEmpty(workingUrl)) {

                    i("WorkingUrl: " + workingUrl);

                    boolean skipCallInterception =
                            workingUrl.startsWith("zip://") && (workingUrl.indexOf(".zip/") != -1) &&
                                    !WellknownManager.isWellknownZipUrl(workingUrl) &&
                                    !isZipAvailable(workingUrl);

                    if(!skipCallInterception) {
                        Bundle data = new Bundle();
                        data.putString("contact_point", phoneNumber);
                        data.putBoolean("hangup_call", phone.isHangup());
                        data.putString("url", workingUrl);
                        // Both "profile json" here and in the scheduled bundles hold the profile
                        // name, not JSON.
                        data.putString("profile json", phone.companyProfile.getName());
                        data.putString("originalPhoneNumber", originalPhoneNumber);
                        doIntercept(application, data, phone);
                    }
                    else {
                        i("Skipping call interception as the zip with the profile view is not available on the device yet - " + workingUrl);
                    }
                }
            }

        }
        else {
            i("Phone not found: " + phoneNumber);
        }
    }

    /**
     * Prefers the phone's own "outgoing-intent" object and falls back to the one on its company
     * profile; it returns null when neither has one.
     */
    private JSONObject getIntent(CompanyPhone phone) throws JSONException {

        JSONObject intentJson = phone.getJSON().optJSONObject("outgoing-intent");

        // Fall back to the outgoing intent of the profile
        if(intentJson == null)
            intentJson = phone.companyProfile.getJSON().optJSONObject("outgoing-intent");

        return intentJson;
    }

    private void doIntercept(final ContextWrapperEx context, Bundle data, CompanyPhone phone) {

        // For phones that do not hang up, this first starts polling the audio mode.
        checkBeforeSendingHandlerMessage(phone, application);

        // Delivers the interception message to callReceiverHandleMessage after a short lag
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                callReceiverHandleMessage(msg, this);
            }
        };

        // The application is put in obj so that callReceiverHandleMessage and startActivity get a
        // context that outlives this activity.
        Message ok = handler.obtainMessage(WHAT_DELAY, 0, 0, application);
        ok.setData(data);

        if(BaseApplication.IS_TEST) {
            ok = handler.obtainMessage(WHAT_DELAY, 0, 0, application);
            ok.setData(data);
            handler.handleMessage(ok);
        }
        // The lag defaults to 50 ms; sending WHAT_DELAY directly skips the WHAT_ANALIZE
        // idle-polling loop.
        handler.sendMessageDelayed(ok, application.getPreferences().getInt(KEY_SEND_MESSAGE_DELAYED_LAG, SEND_MESSAGE_DELAYED_LAG));
        if(application.getConfiguration().shouldPlayFirstSoundDuringInterception())
        {
            AsyncPlayer player = new AsyncPlayer(application.getString(R.string.dialmyapp_name));
            player.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
        }
    }

    protected String getPhoneNumber(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    }


    /**
     * Picks the URL for the call state: RINGING gives the incoming URL, OFFHOOK gives the
     * after-finish URL, and IDLE or any other value gives the outgoing URL.
     */
    protected String getWorkingUrl(CompanyPhone phone) {
        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
                return phone.getIncomingUrl();

            case TelephonyManager.CALL_STATE_OFFHOOK:
                return phone.getOutgoingAfterFinishUrl();

            case TelephonyManager.CALL_STATE_IDLE:
            default:
                return phone.getOutgoingUrl();
        }
    }

    protected void checkBeforeSendingHandlerMessage(CompanyPhone phone, Context context) {
        if (!phone.isHangup()) {
            speakerOn(context);
        }
    }

    /**
     * Checks the audio mode every speakerOnDelayedLag ms (default 50) and reposts itself until the
     * mode becomes MODE_IN_CALL; polling never stops if that mode never comes.
     */
    private void speakerOn(final Context context) {
        final int speakerOnDelayedLag = application.getPreferences().getInt(KEY_SPEAKER_ON_DELAYED_LAG, SPEAKER_ON_DELAYED_LAG);

        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                callReceiverHandleMessage(msg, this);
            }
        };

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(ContextWrapperEx.getAudioManager(context).getMode() != AudioManager.MODE_IN_CALL) {
                    handler.postDelayed(this, speakerOnDelayedLag);
                }
            }
        }, speakerOnDelayedLag);
    }

    /**
     * Acts as a small state machine. WHAT_ANALIZE polls while the call is idle, and WHAT_DELAY
     * ends the call when allowed and then starts the target screen. The data Bundle is carried
     * from message to message, so the poll count and the launch data stay together.
     */
    protected void callReceiverHandleMessage(Message msg, Handler handler) {
        Context context = (Context)msg.obj;

        if(msg.what == WHAT_ANALIZE) {

            boolean idle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;

            i("Idle: " + idle);
            // Still idle: the handler polls again after the lag. With the defaults it checks about
            // every 50 ms, and it gives up once the count passes 30, which is roughly 1.5 s.
            if (idle) {
                Message ok = handler.obtainMessage(WHAT_ANALIZE, 0, 0, context);
                int sendMessageDelayedLag = application.getPreferences().getInt(KEY_SEND_MESSAGE_DELAYED_LAG, SEND_MESSAGE_DELAYED_LAG);

                if (msg.getData() != null) {
                    int triesCount = msg.getData().getInt(TRIES_COUNT) + 1;

                    // An OFFHOOK seen by the listener also ends the polling at once, and the flow
                    // moves on to the launch step.
                    if (triesCount > application.getPreferences().getInt(KEY_MAX_TRIES_LPA, MAX_TRIES) || offhookHappend) {
                        Message message = handler.obtainMessage(WHAT_DELAY, 0, 0, context);
                        message.setData(msg.getData());
                        handler.sendMessageDelayed(message, sendMessageDelayedLag);
                        return;
                    } else {
                        msg.getData().putInt(TRIES_COUNT, triesCount);
                    }
                }

                ok.setData(msg.getData());
                handler.sendMessageDelayed(ok, sendMessageDelayedLag);
            } else {
                // The call has left IDLE, so the launch goes out after the final lag, which
                // defaults to 0 ms.
                Message message = handler.obtainMessage(WHAT_DELAY, 0, 0, context);
                message.setData(msg.getData());
                handler.sendMessageDelayed(message, application.getPreferences().getInt(KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA, SEND_FINAL_MESSAGE_DELAYED_LAG));
            }
        }
        else if(msg.what == WHAT_DELAY) {
            if (!dontDropCallFlag) {
                tryEndCall(msg);
            }
            startActivity(msg.getData(), (Context) msg.obj);
        }
    }

    /**
     * Ends the call when the contact point starts with "**" or the bundle asks for a hang-up; by
     * Java precedence the null check guards only the prefix test.
     */
    private void tryEndCall(Message msg) {
        Bundle data = msg.getData();
        String phoneNumber = data.getString("contact_point");
        if ( phoneNumber != null && phoneNumber.startsWith("**") || data.getBoolean("hangup_call")) {
            application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    phoneManager.endCall();
                }
            });
        }
    }

    /**
     * With an "intent" JSON it delegates to the application, which gets null if parsing fails.
     * Otherwise it opens OutgoingCallActivity with the bundle's extras copied over.
     */
    protected void startActivity(Bundle data, Context context) {
        String intentJson = data.getString("intent");
        if(intentJson != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(intentJson);
            } catch (JSONException e) {
                jsonObject = null;
            }

            application.startActivity(jsonObject);
        }
        else {
            Intent intent = new Intent(context, OutgoingCallActivity.class);
            intent.putExtra("contact_point", data.getString("contact_point"));
            intent.putExtra("hangup_call", data.getBoolean("hangup_call"));
            intent.putExtra("url", data.getString("url"));
            intent.putExtra("profile json", data.getString("profile json"));
            intent.putExtra("originalPhoneNumber", data.getString("originalPhoneNumber"));
            // FLAG_ACTIVITY_NEW_TASK is needed because the context here is the application, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    private boolean isZipAvailable(String url) {
        String httpUrl = "http://" + url.substring("zip://".length());
        String zipurl = httpUrl.substring(0, httpUrl.indexOf(".zip/") + ".zip".length());
        return zipCacheManager.getIfCached(zipurl) != null;
    }

    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK){
                offhookHappend = true;
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters with LISTEN_NONE so that the listener, which refers to this activity, stops
        // getting callbacks after destroy.
        if (listener != null) {
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                telManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                BaseApplication.i("Exception in TelephonyManager listener: " + e);
            }
        }
        super.onDestroy();
    }

    /**
     * Stores a non-empty "source" extra in the "lpa_opened_source" preference; an empty or missing
     * source leaves the stored value unchanged.
     */
    private void checkSourceOfOpening() {
        try {
            String source = getIntent().getStringExtra("source");
            if(!TextUtils.isEmpty(source)) {

                application.getPreferences().putString("lpa_opened_source", source);
            }
        } catch (Exception e) {
            i("Source of opening: " + e.getLocalizedMessage());
        }
    }


    /**
     * Returns the "intent_set_props" extra, or null if it is missing or cannot be read; the
     * profile view gets it as is.
     */
    private String getIntentSetProps() {
        String intentProps = null;
        try {
            if (getIntent().hasExtra("intent_set_props")) {
                intentProps = getIntent().getStringExtra("intent_set_props");
            }
        } catch (Exception e) {
            i("getIntentSetProps: " + e.getLocalizedMessage());
        }
        return intentProps;
    }

    /**
     * Fills each dependency only if it is still null, so values already set on the instance are
     * kept; the application must be resolved first because the managers are looked up through it.
     */
    private void checkInitFields() {
        if (application == null) {
            application = InjectingRef.getApplicationInstance(this);
        }
        if (netConnection == null) {
            netConnection = NetConnection.getInstance(application);
        }
        if (profileManager == null) {
            profileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
        }
        if (networkManager == null) {
            networkManager = InjectingRef.getManager(application).get(NetworkManager.class);
        }
        if (zipCacheManager == null) {
            zipCacheManager = InjectingRef.getManager(application).get(ZipCacheManager.class);
        }
        if (phoneManager == null) {
            phoneManager = InjectingRef.getManager(application).get(PhoneManager.class);
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

}
