package org.fenberex.dialmyapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.apache.cordova.CordovaPreferences;
import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.stubs.backend.RecordedRequest;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.PlatformWebViewClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoadProfileActivity looks a profile or number up and shows it, during or after a call. */
@Config(shadows = LoadProfileTest.EndCallCounter.class)
public class LoadProfileTest extends SdkTest {

    /** Counts the calls PhoneManager.endCall ends (Robolectric's TelecomManager records none). */
    @Implements(TelecomManager.class)
    public static class EndCallCounter extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow instances itself, so a test cannot reach
         * one. It is reset to 0 before each test, or one test's hang-ups would count in the next.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            // Counting here replaces the real hang-up. Returning true reports that the call was
            // ended.
            ended++;
            return true;
        }
    }

    private PreferencesHolder prefs;

    @Before
    public void loadProfiles() throws Exception {
        // Acme as the host app ships it, plus Initech: a hang-up number, an after-call number and a delayed one.
        FileUtils.copyURLToFile(getClass().getResource("/predefined-with-initech.json"),
                new File(context.getFilesDir(), "dma.external.predefined.json"));
        EndCallCounter.ended = 0;
        // TelecomManager.endCall requires ANSWER_PHONE_CALLS, so the tests that expect a hang-up
        // need it granted before any screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        // The copied file is read asynchronously. Waiting until Initech, the profile only that
        // file adds, is present means the file has been loaded. Waits up to 5000 ms.
        waitFor(() -> profiles.getProfile("Initech") != null, 5000);
        prefs = sdk().getPreferences();
    }

    @Test
    public void profileExtraOpensItsViewAndCloses() {
        // start idles the main looper, so the activity's hand-over is already recorded when next()
        // reads it.
        LoadProfileActivity screen = start(new Intent().putExtra("profile", "Acme"));
        Intent shown = next();
        assertEquals(ViewProfileActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("https://api.dialmyapp.com/apps/acme/index.html", shown.getStringExtra("url"));
        assertTrue(screen.isFinishing());

        // With queryParameters the URL changes to the standard page on the backend's https port,
        // with the string appended as given after '?'.
        start(new Intent().putExtra("profile", "Acme").putExtra("queryParameters", "profile=Acme&page=offers"));
        assertEquals("https://api.dialmyapp.com:" + backend.httpsPort() + "/assets/lucy/standard.html?profile=Acme&page=offers",
                next().getStringExtra("url"));
    }

    @Test
    public void unknownProfileOrNumberShowsNothingAndStillCloses() throws Exception {
        LoadProfileActivity byProfile = start(new Intent().putExtra("profile", "Nobody"));
        LoadProfileActivity byNumber = start(new Intent().putExtra("phoneNumber", "+15559999")
                .putExtra("state", TelephonyManager.CALL_STATE_RINGING));
        // The number lookup goes to /phone.check. Waiting for that request first means the null
        // below follows an answer, not a request still in flight.
        assertNotNull(backend.awaitRequest("/phone.check", 5000));
        // 2000 ms of main-looper time lets delayed follow-ups run, so a null next() means nothing
        // was started at all.
        idleMain(2000);
        assertTrue(byProfile.isFinishing());
        assertTrue(byNumber.isFinishing());
        assertNull(next());
        // A ringing call to an unknown number is not hung up.
        assertEquals(0, EndCallCounter.ended);
    }

    @Test
    public void sendEndCallPostsTheIvrRequestAndEndsTheCall() throws Exception {
        // These two preferences become the /integration/endCall body: name as serviceName, callId
        // as callerId.
        prefs.putString("callservice.name", "Svc");
        prefs.putString("callservice.callId", "42");
        start(new Intent().putExtra("profile", "Acme").putExtra("sendEndCall", true));
        RecordedRequest ivr = backend.awaitRequest("/integration/endCall", 5000);
        assertNotNull(ivr);
        JSONObject body = new JSONObject(ivr.bodyText());
        assertEquals("Svc", body.getString("serviceName"));
        assertEquals("42", body.getString("callerId"));
        assertEquals(1, EndCallCounter.ended);
    }

    @Test
    public void pageLinkToAnInternalPageShowsTheProfileAndKeepsADdCall() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformWebViewClient client = new PlatformWebViewClient(page, new CordovaPreferences());
        // callServiceName is the service name, ':' and the Base64 of the service URL. The dd=1 in
        // that URL is what keeps the call at the end. Uri.encode escapes the Base64 '+', '/' and
        // '=' for the query string.
        String service = "Svc:" + Base64.encodeToString("ivr://call?dd=1".getBytes(), Base64.NO_WRAP);
        // The client reads only the URL here, so the WebView can be null. True means the link was
        // handled rather than loaded.
        assertTrue(client.shouldOverrideUrlLoading(null, "https://apps.platform-host.example/app?profile=Acme&callId=42"
                + "&callServiceName=" + Uri.encode(service)));
        assertTrue(page.isFinishing());
        Intent load = next();
        assertEquals(LoadProfileActivity.class.getName(), load.getComponent().getClassName());

        start(load);
        Intent shown = next();
        assertEquals(ViewProfileActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("https://api.dialmyapp.com/apps/acme/index.html", shown.getStringExtra("url"));
        assertEquals("the dd flag keeps the call", 0, EndCallCounter.ended);
    }

    @Test
    public void numberDuringCallOpensItsPageEndsTheCallWithinTheDailyCap() {
        // Cap of 1 intercepted call per day. The first ringing call below uses it up.
        prefs.putBoolean("dma_do_not_intercept_after_x_calls_within_day", true);
        prefs.putInt("dma_x_calls_within_day", 1);
        Intent ringing = new Intent().putExtra("phoneNumber", "+15550300")
                .putExtra("state", TelephonyManager.CALL_STATE_RINGING);
        start(ringing);
        idleMain(500);
        Intent shown = next();
        assertEquals(OutgoingCallActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("https://api.dialmyapp.com/apps/initech/ring.html", shown.getStringExtra("url"));
        assertEquals("+15550300", shown.getStringExtra("contact_point"));
        assertEquals(1, EndCallCounter.ended);

        LoadProfileActivity second = start(ringing);
        // A longer wait than for the first call, so the null below is not just a lookup that has
        // not answered yet.
        idleMain(2500);
        assertNull("over the daily cap", next());
        assertEquals(1, EndCallCounter.ended);
        assertTrue(second.isFinishing());
    }

    @Test
    public void delayedProfileIsShownOnceAfterTheCallButNotForACallThatEnded() throws Exception {
        // Delayed during a call (RINGING): when the work runs the phone is idle, the call is over.
        start(new Intent().putExtra("phoneNumber", "+15550302").putExtra("state", TelephonyManager.CALL_STATE_RINGING));
        // The RINGING call schedules exactly one delayed StartProfileIfCallInProgress work item.
        List<WorkInfo> duringCall = delayedProfiles();
        assertEquals(1, duringCall.size());
        // setInitialDelayMet runs the work at once. The phone is idle by then, so nothing is
        // shown.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(duringCall.get(0).getId());
        assertNull(next());

        // Shown after the call: handed over to StartProfileIfCallInProgress, then shown, once.
        start(new Intent().putExtra("phoneNumber", "+15550301")
                .putExtra("state", TelephonyManager.CALL_STATE_OFFHOOK).putExtra("duration", 3000L));
        // An OFFHOOK call with a duration shows nothing at once. It only schedules the work.
        assertNull(next());
        List<WorkInfo> handOver = delayedProfiles();
        assertEquals(1, handOver.size());

        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(handOver.get(0).getId());
        // The work starts LoadProfileActivity again rather than the page itself.
        Intent again = next();
        assertEquals(LoadProfileActivity.class.getName(), again.getComponent().getClassName());
        start(again);
        idleMain(500);
        Intent shown = next();
        assertEquals(OutgoingCallActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("https://api.dialmyapp.com/apps/initech/after.html", shown.getStringExtra("url"));
        // Only ENQUEUED work is queried, so the item that just ran no longer counts. Empty means
        // the second start scheduled nothing new.
        assertTrue("not scheduled again", delayedProfiles().isEmpty());
    }

    private LoadProfileActivity start(Intent intent) {
        intent.setClass(context, LoadProfileActivity.class);
        LoadProfileActivity activity = Robolectric.buildActivity(LoadProfileActivity.class, intent).setup().get();
        // Runs what onCreate posted, so started activities are recorded before the caller checks
        // them.
        idleMain(0);
        return activity;
    }

    private static Intent next() {
        // Pops one intent from the application's queue on each call. Returns null once the queue
        // is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private List<WorkInfo> delayedProfiles() throws Exception {
        List<WorkInfo> found = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(context)
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            for (String tag : info.getTags()) {
                // Matched by tag prefix. An item is added once for each tag that matches.
                if (tag.startsWith("one_time_start_StartProfileIfCallInProgress_")) found.add(info);
            }
        }
        return found;
    }
}
