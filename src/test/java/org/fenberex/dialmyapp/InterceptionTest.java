package org.fenberex.dialmyapp;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.app.DialMyAppIntentWorker;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An outgoing call to a company number opens its page (OutgoingCallActivity). */
@Config(shadows = InterceptionTest.CountingTelecomManager.class)
public class InterceptionTest extends SdkTest {
    /**
     * The number the stub backend's Acme profile lists. ACME_URL is the page that profile opens
     * for it.
     */
    private static final String ACME = "+15550100";
    private static final String ACME_URL = "https://api.dialmyapp.com/apps/acme/call.html";

    /** The platform's call API, counting the end-call requests. */
    @Implements(TelecomManager.class)
    public static class CountingTelecomManager extends ShadowTelecomManager {
        /**
         * Static, so it outlives each test; deviceLikeWorkManager resets it.
         */
        static int endCalls;

        @Implementation
        @Override
        public boolean endCall() {
            endCalls++;
            return true;
        }
    }

    @Before
    public void deviceLikeWorkManager() {
        CountingTelecomManager.endCalls = 0;
        // As on a device, work runs on WorkManager's threads, never on the (main) thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build());
    }

    @Test
    public void dialingAProfileNumberOpensItsOutgoingPage() throws Exception {
        startSdk();
        Intent opened = dial(ACME, 5000);
        assertNotNull("OutgoingCallActivity started", opened);
        assertEquals(ACME, opened.getStringExtra("contact_point"));
        assertEquals(ACME_URL, opened.getStringExtra("url"));
        // This extra carries the profile's name, "Acme".
        assertEquals("Acme", opened.getStringExtra("profile json"));
        // The default is true, so this fails both when the extra is missing and when it is true.
        assertFalse(opened.getBooleanExtra("hangup_call", true));

        OutgoingCallActivity activity = Robolectric.buildActivity(OutgoingCallActivity.class, opened).setup().get();
        assertEquals(ACME_URL, shadowOf((WebView) activity.getWebView().getView()).getLastLoadedUrl());
        assertEquals(ACME, activity.platformConnector.getSharedProp("outgoingNumber"));
        assertEquals("Acme", activity.platformConnector.getSharedProp("profile"));
        assertEquals(0, CountingTelecomManager.endCalls);
        // Lets a delayed second start fire, if one were scheduled.
        idleMain(3000);
        assertNull("ActivityStarted stops StartActivityWorker's second start", started(300));
        waitFor(() -> work(WorkInfo.State.RUNNING).isEmpty(), 3000);
        assertEquals("the interception's background work has ended", 0, work(WorkInfo.State.RUNNING).size());
    }

    @Test
    public void nothingOpensWhenLockedTurnedOffOrUnknown() throws Exception {
        startSdk();
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        // Restricted input mode is how the keyguard reports the device as locked.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        assertNull("keyguard up", dial(ACME, 1000));
        shadowOf(keyguard).setinRestrictedInputMode(false);

        // commit so the next dial already reads the new state.
        prefs().putBoolean("DMA_INTERCEPTING_STATE", false).commit();
        assertNull("interception turned off", dial(ACME, 1000));
        prefs().putBoolean("DMA_INTERCEPTING_STATE", true).commit();

        Intent call = outgoingCall("+15550999");
        context.sendOrderedBroadcast(call, null);
        idleMain(100);
        // An unknown number makes four /phone.check tries. waitFor gives them time, and the assert
        // reports the count if they fall short.
        waitFor(() -> backend.requests("/phone.check").size() == 4, 5000);
        assertEquals("the server was asked (4 tries)", 4, backend.requests("/phone.check").size());
        // Runs past the receiver's polling window before looking for a started page.
        idleMain(2500);
        assertNull("unknown number", started(1000));
    }

    @Test
    public void ussdCodeEndsTheCall() throws Exception {
        // The profile sets hangup false, yet the intent below must carry hangup_call true, so a
        // USSD code ends the call regardless. The url is app-root + outgoing-url:
        // ".../apps/telco/" + "balance.html".
        FileUtils.writeStringToFile(new File(context.getFilesDir(), "dma.external.predefined.json"),
                "{\"version\":1,\"profiles\":[{\"profile\":\"Telco\",\"version\":1,"
                        + "\"app-root\":\"https://api.dialmyapp.com/apps/telco/\",\"profile-view\":\"index.html\","
                        + "\"phones\":[{\"phone\":\"**100#\",\"outgoing-url\":\"balance.html\",\"hangup\":false}]}]}",
                StandardCharsets.UTF_8);
        // endCall is expected to reach the platform here, with this permission granted.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        waitFor(() -> profiles.getProfile("Telco") != null, 5000);

        Intent opened = dial("**100#", 5000);
        assertNotNull(opened);
        assertTrue("hangup_call", opened.getBooleanExtra("hangup_call", false));
        assertEquals("https://api.dialmyapp.com/apps/telco/balance.html", opened.getStringExtra("url"));
        Robolectric.buildActivity(OutgoingCallActivity.class, opened).setup();
        assertTrue("PhoneManager.endCall reached the platform", CountingTelecomManager.endCalls > 0);
    }

    @Test
    public void theNumberThePageDialsIsNotInterceptedAgain() throws Exception {
        startSdk();
        Intent page = new Intent(context, OutgoingCallActivity.class).putExtra("url", ACME_URL);
        OutgoingCallActivity activity = Robolectric.buildActivity(OutgoingCallActivity.class, page).setup().get();
        WebView webView = (WebView) activity.getWebView().getView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the page's tel: link is handled, so the page dials ACME itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:" + ACME));

        // Only the page's own call is exempt; the exemption does not outlast it.
        assertNull("the page's own call", dial(ACME, 1000));
        assertNotNull("the next call is intercepted again", dial(ACME, 5000));
    }

    @Test
    public void jobRoutingReplaysTheBroadcastThroughTheIntentWorker() throws Exception {
        // Both switches are needed for the call broadcast to go to WorkManager instead of being
        // handled in place.
        prefs().putBoolean("dma_use_job_for_receiver", true)
                .putBoolean("dma_use_job_for_new_outgoing_call", true).commit();
        startSdk();
        assertNull("deferred to WorkManager", dial(ACME, 300));
        List<WorkInfo> work = work(WorkInfo.State.ENQUEUED);
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(DialMyAppIntentWorker.class.getName()));

        // Marks the initial delay as met, so the deferred work runs now.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.get(0).getId());
        waitFor(() -> WorkManager.getInstance(context).getWorkInfoById(work.get(0).getId()).get().getState().isFinished(), 5000);
        // The replayed broadcast still polls the call state on the main looper.
        idleMain(2500);
        Intent opened = started(5000);
        assertNotNull(opened);
        assertEquals(ACME, opened.getStringExtra("contact_point"));
        assertEquals(ACME_URL, opened.getStringExtra("url"));
        assertEquals("Acme", opened.getStringExtra("profile json"));
    }

    private void startSdk() throws Exception {
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        waitFor(() -> profiles.getProfile("Acme") != null, 5000);
    }

    private List<WorkInfo> work(WorkInfo.State state) throws Exception {
        return WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(state)).get();
    }

    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    private static Intent outgoingCall(String number) {
        return new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    }

    /**
     * Delivers the call broadcast as Android does (ordered, to the manifest's AppReceiver), runs the
     * receiver's call-state polling (~1.6 s of main-looper time) and returns the OutgoingCallActivity
     * intent started within the wait, or null.
     */
    private Intent dial(String number, long waitMillis) throws Exception {
        context.sendOrderedBroadcast(outgoingCall(number), null);
        // 2500 ms covers the ~1.6 s of call-state polling.
        idleMain(2500);
        return started(waitMillis);
    }

    private Intent started(long waitMillis) throws Exception {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(() -> {
            Intent next;
            // Drains the started-activity queue and drops other activities, so a later started()
            // sees only newer starts.
            while ((next = shadowOf((Application) context).getNextStartedActivity()) != null) {
                if (next.getComponent() != null
                        && OutgoingCallActivity.class.getName().equals(next.getComponent().getClassName())) {
                    found.set(next);
                    return true;
                }
            }
            return false;
        }, waitMillis);
        return found.get();
    }
}
