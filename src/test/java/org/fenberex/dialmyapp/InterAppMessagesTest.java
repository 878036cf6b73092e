package org.fenberex.dialmyapp;

import android.content.*;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import org.fenberex.dialmyapp.app.*;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Messages from other SDK apps on the device, and the discovery of their capabilities. */
public class InterAppMessagesTest extends SdkTest {
    /**
     * The other app's package name. It is used as the message sender, as the key of the stored
     * share, and as the key of its discovery answer.
     */
    private static final String OTHER = "com.other.app";
    /**
     * The same receiver class under the other package, so this app can address it as it would a
     * second SDK app.
     */
    private static final ComponentName OTHER_RECEIVER = new ComponentName(OTHER, PhoneUpdateReceiver.class.getName());

    /**
     * Resets the static flag that packageEventsReachTheSubsystems turns on, so it does not leak
     * into later tests in the same JVM.
     */
    @After
    public void notTesting() {
        BaseApplication.IS_TEST = false;
    }

    /** Another SDK app's build with the same manifest receiver. */
    private void installOtherSdkApp() {
        // Makes the other app findable as a receiver of the intercommunication action. The
        // disabled-case test installs it too, so its empty send list means messages were dropped,
        // not that no peer was found.
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(OTHER_RECEIVER);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(OTHER_RECEIVER,
                new IntentFilter(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION));
    }

    /** What the other app sends: its message, addressed to this app's PhoneUpdateReceiver. */
    private void receive(String version, String command, String body) {
        // Built by concatenation, so version, command and the package must contain no quotes, and
        // body must already be valid JSON text.
        String data = "{\"version\":\"" + version + "\",\"command\":\"" + command + "\",\"packagename\":\"" + OTHER
                + "\",\"commandBody\":" + body + "}";
        // Addressed explicitly to this app's receiver, as the other app's own send would be.
        context.sendBroadcast(new Intent(PhoneUpdateReceiver.ACTION_INTERCOMMUNICATION)
                .setComponent(new ComponentName(context, PhoneUpdateReceiver.class))
                .putExtra("INTERCOMMUNICATION_DATA", data));
        // Runs the main looper so the receiver has handled the message before the caller asserts.
        idleMain(0);
    }

    /** The messages this app sent to the other app. */
    private List<JSONObject> sentToOther() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        // Every broadcast the application sent, in send order. Callers rely on that order when
        // they pick get(0) and get(1).
        for (Intent intent : shadowOf((android.app.Application) context).getBroadcastIntents())
            if (OTHER_RECEIVER.equals(intent.getComponent()))
                sent.add(new JSONObject(intent.getStringExtra("INTERCOMMUNICATION_DATA")));
        return sent;
    }

    private String storedShare() {
        // Null until a share from OTHER has been stored.
        return context.getSharedPreferences("INTERCOMMUNICATION_DATA", Context.MODE_PRIVATE).getString(OTHER, null);
    }

    @Test
    public void sharedPhoneUpdateIsStoredReportedAndAnswered() throws Exception {
        installOtherSdkApp();
        UserDataManager userData = sdk().get(UserDataManager.class);
        receive("1", "COMMAND_SHARE_PHONE_UPDATE", "{\"imei\":\"3580\",\"buildInfo\":{\"serial\":\"S1\"}}");
        // The sent body has no received_timestamp, so its presence shows the receiver stored the
        // share and stamped it.
        assertTrue(storedShare().contains("\"received_timestamp\""));

        // the user-data report carries what the other app shared, and shares this app's data with it
        Thread report = new Thread(() -> userData.trySendUpdate(true));
        report.start();
        report.join(10000);
        JSONObject dmaApp = new JSONObject(backend.awaitRequest("/user.data", 5000).bodyText())
                .getJSONArray("dma_apps").getJSONObject(0);
        assertEquals(OTHER, dmaApp.getString("dmaPackage"));
        // Derived from the shared body: imei "3580" + "_" + buildInfo serial "S1" gives "3580_S1".
        assertEquals("3580_S1", dmaApp.getString("phoneId"));
        assertTrue(dmaApp.getBoolean("active"));
        JSONObject shared = sentToOther().get(0);
        assertEquals("COMMAND_SHARE_PHONE_UPDATE", shared.getString("command"));
        assertEquals(context.getPackageName(), shared.getString("packagename"));
        assertFalse(shared.getJSONObject("commandBody").has("me"));

        // a ping is answered with this app's phone data
        receive("1", "COMMAND_PING_APP", "{}");
        // Index 1, because the share sent during the report is index 0.
        JSONObject pong = sentToOther().get(1);
        assertEquals("COMMAND_PING_APP_RESPONSE", pong.getString("command"));
        assertTrue(pong.getJSONObject("commandBody").length() > 0);

        // the other app's call events start the periods in which this app stays quiet
        String event = "{\"phone_number\":\"+15550100\",\"event_time\":\"" + System.currentTimeMillis() + "\"}";
        // False first, so the true below can only come from the received event.
        assertFalse(IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(context));
        receive("1", "COMMAND_CALL_INTERCEPTION", event);
        assertTrue(IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(context));
        receive("1", "COMMAND_CONTINUE_CALL", event);
        assertTrue(IntercommunicationHelper.isInIgnoreInterceptionPeriodAfterCcEvent(context));
    }

    @Test
    public void disabledUnknownVersionAndEmptyCommandAreIgnored() throws Exception {
        installOtherSdkApp();
        sdk();
        String body = "{\"imei\":\"3580\",\"buildInfo\":{\"serial\":\"S1\"}}";
        // Unknown version "2" is dropped.
        receive("2", "COMMAND_SHARE_PHONE_UPDATE", body);
        // An empty command is dropped.
        receive("1", "", body);
        receive("2", "COMMAND_PING_APP", "{}");
        // commit, not apply, so the next receive already reads the switch as off. Version-1
        // messages handled in the first test must now be dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DMA_INTERCOMMUNICATION_ENABLED", false).commit();
        receive("1", "COMMAND_SHARE_PHONE_UPDATE", body);
        receive("1", "COMMAND_PING_APP", "{}");
        assertNull(storedShare());
        assertTrue(sentToOther().isEmpty());
    }

    @Test
    public void interceptedCallIsToldToTheOtherApps() throws Exception {
        // as on a device, work runs on WorkManager's threads, not on the main thread
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build());
        installOtherSdkApp();
        sdk();
        // as AbstractCallReceiver schedules it for an intercepted call
        String action = IntercommunicationWorkHelper.TAG + "_" + System.currentTimeMillis();
        WakeUpServiceJob.scheduleJobOnceWorkManager(action, IntercommunicationHelper.getWorkExtras("+15550100"), context);
        // get(0) assumes exactly one work item carries this tag.
        Callable<WorkInfo.State> state = () -> WorkManager.getInstance(context)
                .getWorkInfosByTag(WakeUpServiceJob.TAG + "_" + action).get().get(0).getState();
        // Waits up to 20 s. The worker must finish on its own well before a 60 s hold would end.
        waitFor(() -> state.call().isFinished(), 20000);
        assertEquals("the worker is released, not held for 60 s", WorkInfo.State.SUCCEEDED, state.call());
        JSONObject event = sentToOther().get(0);
        assertEquals("COMMAND_CALL_INTERCEPTION", event.getString("command"));
        assertEquals("+15550100", event.getJSONObject("commandBody").getString("phone_number"));
    }

    @Test
    public void discoveryIsAnsweredWithThisAppsCapabilities() throws Exception {
        sdk();
        Bundle other = new Bundle();
        other.putString(DiscoveryManager.PACKAGE, OTHER);
        other.putInt(DiscoveryManager.AUTO_VERSION, 5);
        AtomicReference<Bundle> answers = new AtomicReference<>();
        // The extra under PACKAGE is a Bundle describing the sender, with auto-version 5. The
        // final receiver gets the result extras after all receivers added to them.
        context.sendOrderedBroadcast(new Intent(DiscoveryManager.ORG_MBTE_DIALMYAPP_DISCOVERY).putExtra(DiscoveryManager.PACKAGE, other),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // true creates an empty bundle when no receiver set any result.
                        answers.set(getResultExtras(true));
                    }
                }, null, 0, null, null);
        idleMain(0);
        // Each app answers under its own package name.
        Bundle mine = answers.get().getBundle(context.getPackageName());
        assertEquals(context.getPackageName(), mine.getString(DiscoveryManager.PACKAGE));
    }

    @Test
    public void introductionReachesTheOtherAppsOncePerAutoVersion() throws Exception {
        BaseApplication app = sdk();
        // what the host app's native/config.json gives
        Field autoVersion = DiscoveryManager.class.getDeclaredField("autoVersion");
        autoVersion.setAccessible(true);
        autoVersion.setInt(app.get(DiscoveryManager.class), 3);
        List<Bundle> introductions = new ArrayList<>();
        // Stands in for the other SDK app: it records each introduction and adds its own bundle to
        // the result under OTHER.
        context.registerReceiver(new BroadcastReceiver() {   // the other SDK app answers with its capabilities
            @Override
            public void onReceive(Context c, Intent intent) {
                introductions.add(intent.getBundleExtra(DiscoveryManager.PACKAGE));
                Bundle theirs = new Bundle();
                theirs.putString(DiscoveryManager.PACKAGE, OTHER);
                getResultExtras(true).putBundle(OTHER, theirs);
            }
        }, new IntentFilter(DiscoveryManager.ORG_MBTE_DIALMYAPP_DISCOVERY), Context.RECEIVER_EXPORTED);
        // Two re-init rounds with the same auto-version must give one introduction.
        // LAST_INTRODUCTION holds 3 afterwards.
        for (int i = 0; i < 2; i++) {
            // the re-init request as DialMyAppIntentWorker replays it (Robolectric cannot nest an ordered
            // broadcast in the delivery of another to the same receiver)
            new AppReceiver().onReceiveProcessing(context, new Intent(DiscoveryManager.ORG_MBTE_DIALMYAPP_VERSION_RE_INIT));
            idleMain(0);
        }
        assertEquals("introduced once for auto-version 3", 1, introductions.size());
        assertEquals(context.getPackageName(), introductions.get(0).getString(DiscoveryManager.PACKAGE));
        assertEquals(3, introductions.get(0).getInt(DiscoveryManager.AUTO_VERSION));
        assertEquals(3, app.getPreferences().getInt(DiscoveryManager.LAST_INTRODUCTION, 0));
    }

    @Test
    public void packageEventsReachTheSubsystems() throws Exception {
        // Set before sdk() starts; notTesting clears it after the test.
        BaseApplication.IS_TEST = true;
        // The predefined profiles are moved aside before start, so Acme is absent until the
        // package update puts them back.
        File predefined = new File(context.getFilesDir(), "dma.external.predefined.json");
        File shipped = new File(context.getCacheDir(), "predefined.json");
        // renameTo returns false on failure, so the move is asserted.
        assertTrue(predefined.renameTo(shipped));
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        List<String> events = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getStringExtra("event"));
            }
        }, new IntentFilter(BaseApplication.LUCY_ME_DEBUG));
        idleMain(100);
        assertNull(profiles.getProfile("Acme"));

        // the update of the host app ships predefined profiles
        assertTrue(shipped.renameTo(predefined));
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idleMain(0);
        waitFor(() -> profiles.getProfile("Acme") != null, 5000);
        assertNotNull(profiles.getProfile("Acme"));

        Uri removed = Uri.parse("package:" + OTHER);
        // EXTRA_REPLACING marks an update, not a removal, so the removal handler must not report.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, removed).putExtra(Intent.EXTRA_REPLACING, true));
        idleMain(0);
        assertFalse(events.contains(DiscoveryManager.PACKAGE_REMOVED_TEST_HANDLED));
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, removed));
        // A bare broadcast of the re-init action, which must also reach its handler.
        context.sendBroadcast(new Intent(DiscoveryManager.ORG_MBTE_DIALMYAPP_VERSION_RE_INIT));
        idleMain(0);
        assertTrue(events.contains(DiscoveryManager.PACKAGE_REMOVED_TEST_HANDLED));
        assertTrue(events.contains(DiscoveryManager.ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED));
    }
}
