package org.fenberex.dialmyapp;

import android.preference.PreferenceManager;

import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.stubs.backend.RecordedRequest;
import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Analytics hits are queued, then sent by the scheduled work to /collect or /batch. */
public class AnalyticsTest extends SdkTest {

    /**
     * logTIME is the queue's own field and is stripped before sending; qt is the hit's age when it
     * is sent.
     */
    @Test
    public void eventIsSentAloneToCollectWithItsAgeAsQt() throws Exception {
        GAManager ga = sdk().get(GAManager.class);
        ga.sendEvent("Calls", "called 123", "Acme", "5", "cd1=x");
        RecordedRequest hit = backend.awaitRequest("/collect", 5000);
        assertNotNull("the hit reaches /collect", hit);
        List<String> pairs = Arrays.asList(hit.bodyText().split("&"));
        assertTrue(pairs.toString(), pairs.containsAll(Arrays.asList(
                "v=1", "t=event", "ec=Calls", "ea=called+123", "el=Acme", "ev=5", "cd1=x", "tid=UA-XXXXXXXX-X")));
        assertFalse("logTIME is not sent", hit.bodyText().contains("logTIME"));
        long qt = Long.parseLong(value(pairs, "qt"));
        // qt is in milliseconds, and a hit sent right after being queued is well under a minute
        // old.
        assertTrue("qt is the hit's age: " + qt, qt >= 0 && qt < 60000);

        // An empty tracking id and an error without a native tracking id are dropped, not queued.
        ga.sendEvent("Calls", "dropped", "", "", "", "");
        ga.sendError(GAManager.PARSE_ERROR_TYPE, "bad json");
        idleMain(100);
        // The count is taken after idling, so a late send of either dropped hit would show up.
        assertEquals(1, backend.requests().size());
    }

    @Test
    public void failedSendKeepsTheQueueAndTheRetrySendsItAsOneBatch() throws Exception {
        setGaHost("api.dialmyapp.com:1");   // nothing listens there
        GAManager ga = sdk().get(GAManager.class);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DMA_GA_NATIVE_TRACKING_ID", "UA-1-1").commit();
        ga.sendPageView("home");
        ga.sendError(GAManager.PARSE_ERROR_TYPE, "bad json");
        assertTrue(backend.requests().isEmpty());

        setGaHost("api.dialmyapp.com:" + backend.httpsPort());
        // Neither hit was lost. The retry sends both in one request.
        idleMain(1000);   // the retry the failed sends scheduled
        List<RecordedRequest> batches = backend.requests("/batch");
        // One request for the whole queue: the hits go on separate lines, in the order they were
        // queued.
        assertEquals(1, batches.size());
        assertTrue(backend.requests("/collect").isEmpty());
        String[] lines = batches.get(0).bodyText().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains("t=pageview") && lines[0].contains("dp=home")
                && lines[0].contains("qt=") && !lines[0].contains("logTIME"));
        // The error is kept only because DMA_GA_NATIVE_TRACKING_ID was set above; the first test
        // shows it dropped without it.
        assertTrue(lines[1], lines[1].contains("tid=UA-1-1") && lines[1].contains("ea=parse_error")
                && lines[1].contains("el=bad+json"));
    }

    @Test
    public void queuedHitsOlderThanFourHoursLoseTheirQt() throws Exception {
        long now = System.currentTimeMillis();
        // Hits a previous run queued and could not send.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("GAManager_queue", new JSONArray()
                .put("logTIME=" + (now - 5 * 3600000L) + "&v=1&t=event&ea=old")
                .put("logTIME=" + (now - 90000L) + "&v=1&t=event&ea=recent").toString()).commit();
        sdk();
        WakeUpServiceJob.scheduleJobOnceWorkManager(GAManager.NAME, context);
        RecordedRequest batch = backend.awaitRequest("/batch", 5000);
        assertNotNull(batch);
        String[] lines = batch.bodyText().split("\n");
        assertEquals(2, lines.length);
        // The hit over four hours old goes out with no qt at all.
        assertTrue(lines[0], lines[0].contains("ea=old") && !lines[0].contains("qt=") && !lines[0].contains("logTIME"));
        long qt = Long.parseLong(value(Arrays.asList(lines[1].split("&")), "qt"));
        // Its qt is at least its 90000 ms age, and the upper bound leaves room for the time the
        // test takes.
        assertTrue("qt " + qt, qt >= 90000 && qt < 150000);
    }

    private void setGaHost(String host) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DMA_GA_SERVER_HOST", host).commit();
    }

    /**
     * This returns null when the key is absent, and Long.parseLong(null) then throws, which fails
     * the test.
     */
    private static String value(List<String> pairs, String key) {
        for (String pair : pairs)
            if (pair.startsWith(key + "="))
                return pair.substring(key.length() + 1);
        return null;
    }
}
