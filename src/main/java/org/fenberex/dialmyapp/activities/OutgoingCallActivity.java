/*
 * Runs when an outgoing call is intercepted, extending the web-view screen so that, around the web
 * view's creation, it can end the call, hand call data to the page, play notification sounds and
 * fetch the company profile to decide on an ad. onCreate announces the start on the event bus. The
 * two web-view hooks both read the launching intent's extras. Call ending and sounds are scheduled
 * with delays taken from the application preferences, and each hook logs its exceptions instead of
 * rethrowing them.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.BuildConfig;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.webview.WebViewActivity;

public class OutgoingCallActivity extends WebViewActivity {

    public static final String DMA_SHOULD_PLAY_SECOND_SOUND = "DMA_SHOULD_PLAY_SECOND_SOUND";
    /**
     * Preference key for the delay, in milliseconds, of the last retry of ending the call; the
     * first retry runs at half of this value.
     */
    private static final String KEY_TIMEOUT_END_CALL = "DMA_KEY_TIMEOUT_END_CALL_OCA";
    private static final int DEFAULT_TIMEOUT_END_CALL = 2000;
    /**
     * Preference key for the delay, in milliseconds, before the first notification sound is
     * played.
     */
    private static final String KEY_TIMEOUT_PLAY_SOUND = "DMA_KEY_TIMEOUT_PLAY_SOUND_OCA";
    private static final int DEFAULT_TIMEOUT_PLAY_SOUND = 1500;
    public static final String OUTGOING_CALL_ACTIVITY_BEFORE_WEB_VIEW_CREATED = "OutgoingCallActivity.beforeWebViewCreated";
    public static final String OUTGOING_CALL_ACTIVITY_AFTER_WEB_VIEW_CREATED = "OutgoingCallActivity.afterWebViewCreated";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ActivityStarted is posted only after super.onCreate has returned, so subscribers are
        // told once the base setup has run.
        EventBus.getDefault().post(new ActivityStarted());
    }

    protected void beforeWebViewCreated()
    {
        try {
            application.debugBroadcast(OUTGOING_CALL_ACTIVITY_BEFORE_WEB_VIEW_CREATED);
            super.beforeWebViewCreated();
            Bundle extras = getIntent().getExtras();
            // The call is ended only when the boolean extra hangup_call is set; missing extras or
            // a missing key (read as false) skip it, and the endCall result is only logged.
            if (extras != null&&extras.getBoolean("hangup_call")) {
                i("phoneEnd="+phoneManager.endCall());
            }
        } catch (RuntimeException ex) {
            BaseApplication.i("Runtime exception in beforeWebViewCreated"+ex);
        }
    }

    protected void afterWebViewCreated()
    {
        Bundle extras;
        String contactPoint;
        String profileJsonString;
        String originalPhoneNumber;
        try {
            extras = getIntent().getExtras();
            contactPoint = extras != null ? extras.getString("contact_point") : null;
            profileJsonString = extras != null ? extras.getString("profile json") : null;
            originalPhoneNumber = extras != null ? extras.getString("originalPhoneNumber") : null;
            // The call is ended when the dialed contact point starts with "**" or hangup_call is
            // set; a null contact point or null extras count as neither.
            if ((contactPoint != null && contactPoint.startsWith("**")) || (extras != null && extras.getBoolean("hangup_call"))) {
                phoneManager.endCall();

                final int endCallDelay = application.getPreferences().getInt(KEY_TIMEOUT_END_CALL, DEFAULT_TIMEOUT_END_CALL);

                // retry ending the call in case the first attempt did not take effect
                application.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phoneManager.endCall();
                    }
                }, endCallDelay/2, TimeUnit.MILLISECONDS);
                // With the default 2000 ms, endCall runs at once, again at 1000 ms and a last time
                // at 2000 ms.
                application.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phoneManager.endCall();
                    }
                }, endCallDelay, TimeUnit.MILLISECONDS);
            }

            // contactPoint is stored even when null, while the profile and original number are
            // stored only when present; all three are set before the superclass
            // afterWebViewCreated runs.
            platformConnector.setSharedProp("outgoingNumber", contactPoint);

            if (profileJsonString != null)
                platformConnector.setSharedProp("profile", profileJsonString);
            BaseApplication.i("originalPhoneNumber inside the OutgoingCallActivity: " + originalPhoneNumber);
            if (originalPhoneNumber != null) {
                platformConnector.setSharedProp("originalPhoneNumber", originalPhoneNumber);
            }
            application.debugBroadcast(OUTGOING_CALL_ACTIVITY_AFTER_WEB_VIEW_CREATED);
            // In test builds finish() only marks the activity to close, so the rest of this method
            // still runs.
            if (BaseApplication.IS_TEST) {
                finish();
            }
            super.afterWebViewCreated();
            // This flag comes from the SHOULD_PLAY_DEFAULT_SOUND preference, and the one below
            // from SHOULD_PLAY_DEFAULT_SOUND_TWICE; both default to false.
            boolean shouldPlaySecondSound = application.getPreferences().getBoolean("SHOULD_PLAY_DEFAULT_SOUND", false);
            boolean shouldPlayDefaultSoundTwice = application.getPreferences().getBoolean("SHOULD_PLAY_DEFAULT_SOUND_TWICE", false);
            // Sound plays only if the configuration allows a second sound during interception and
            // either the build flag or the preference is on; either one alone is enough.
            if (application.getConfiguration().shouldPlaySecondSoundDuringInterception() && (BuildConfig.SHOULD_PLAY_DEFAULT_SOUND || shouldPlaySecondSound)) {
                final int playSoundDelay = application.getPreferences().getInt(KEY_TIMEOUT_PLAY_SOUND, DEFAULT_TIMEOUT_PLAY_SOUND);

                application.runOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AsyncPlayer notificationSoundPlayer = new AsyncPlayer(application.getString(R.string.dialmyapp_name));
                        // Each run makes its own AsyncPlayer tagged with the app name and plays
                        // the default notification sound once, not looping, on the notification
                        // stream.
                        notificationSoundPlayer.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
                    }
                }, playSoundDelay, TimeUnit.MILLISECONDS);

                if (BuildConfig.SHOULD_PLAY_DEFAULT_SOUND_TWICE || shouldPlayDefaultSoundTwice) {
                    // The repeat comes 2500 ms after the first sound; with the default 1500 ms it
                    // plays at 4000 ms.
                    application.runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AsyncPlayer notificationSoundPlayer = new AsyncPlayer(application.getString(R.string.dialmyapp_name));
                            notificationSoundPlayer.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
                        }
                    }, playSoundDelay + 2500, TimeUnit.MILLISECONDS);
                }
            }

            //get company profile
            InjectingRef.getManager(getApplicationContext())
                    .get(CompanyProfileManager.class)
                    .getProfile(
                            profileJsonString,
                            false,
                            new ITypedCallback<CompanyProfile>() {
                                @Override
                                public void onSucceed(CompanyProfile profile) {
                                    // A null profile from the lookup does nothing; otherwise the
                                    // ad is shown only when the profile's showAd flag is set.
                                    if (profile != null) {
                                        storeProfileWasOpenedFlag(profile.getName());
                                        if(profile.isShowAd())
                                        {
                                            showAd();
                                        }
                                    }
                                }
                            });

        } catch (Throwable th) {
            // Catching Throwable rather than only RuntimeException means errors from scheduling or
            // the profile lookup are logged instead of ending the activity.
            BaseApplication.i("Exception in afterWebViewCreated " + th);
        }
    }

    private void storeProfileWasOpenedFlag(String profileName) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
