package org.fenberex.dialmyapp;

import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DialMyAppWorker;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.phone.PhoneNumberItem;
import org.fenberex.dialmyapp.stubs.backend.RecordedRequest;
import org.fenberex.dialmyapp.stubs.backend.StubBackend;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduled wakeups run the named subsystem; the user-data report and the own number. */
public class BackgroundReportTest extends SdkTest {
    /**
     * Started lazily once and kept across tests; its data directory holds the config the startup
     * test checks.
     */
    private static StubBackend configBackend;

    @Test
    public void wakeupRunsTheNamedSubsystemAndTheWorkerEndsOnItsEvent() throws Exception {
        sdk();
        long start = System.currentTimeMillis();
        // Run by WorkManager at once; "_42" is cut from the name.
        WakeUpServiceJob.scheduleJobOnceWorkManager(UserDataManager.NAME + "_42", context);
        // The tag keeps the full name with its suffix; only the subsystem that is run drops it.
        WorkInfo work = WorkManager.getInstance(context)
                .getWorkInfosByTag(WakeUpServiceJob.TAG + "_" + UserDataManager.NAME + "_42").get().get(0);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        assertEquals("the worker ended after the report, not before", 1, backend.requests("/user.data").size());
        // The 30 s bound tells a worker that ended on the subsystem's event from one that waited
        // out its timeout.
        assertTrue("not on the 60 s timeout", System.currentTimeMillis() - start < 30000);
    }

    @Test
    public void pendingWakeupIsNotScheduledAgainWhenAFinishedOneIsListedAfterIt() throws Exception {
        sdk();
        String tag = WakeUpServiceJob.TAG + "_" + UserDataManager.NAME;
        WorkManager workManager = WorkManager.getInstance(context);
        // WorkManager lists a tag's work by id: the waiting run first, then an earlier cancelled one
        OneTimeWorkRequest cancelled = new OneTimeWorkRequest.Builder(DialMyAppWorker.class).addTag(tag)
                .setId(new UUID(-1, -1)).setInitialDelay(1, TimeUnit.HOURS).build();
        workManager.enqueue(cancelled).getResult().get();
        workManager.cancelWorkById(cancelled.getId()).getResult().get();
        workManager.enqueue(new OneTimeWorkRequest.Builder(DialMyAppWorker.class).addTag(tag)
                .setId(new UUID(0, 1)).setInitialDelay(1, TimeUnit.HOURS).build()).getResult().get();

        WakeUpServiceJob.scheduleJobOnceWorkManager(UserDataManager.NAME, context);
        // A scheduler that looked only at the last listed run would see a finished one and enqueue
        // a third.
        assertEquals("no second run enqueued", 2, workManager.getWorkInfosByTag(tag).get().size());
        assertTrue(backend.requests("/user.data").isEmpty());
    }

    @Test
    public void startupSchedulesPeriodicReportsThatTheServerConfigures() throws Exception {
        if (configBackend == null)
            configBackend = StubBackend.start(new File(getClass().getResource("/config-backend").toURI()));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DMA_API_SERVER_HOST", "api.dialmyapp.com:" + configBackend.httpsPort()).commit();
        configBackend.clearRequests();
        sdk().startup();
        // Startup sends one report and fetches the config once.
        idleMain(1000);
        assertEquals(1, configBackend.requests("/user.data").size());
        assertEquals(1, configBackend.requests("/config.get").size());
        WorkInfo periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork(UserDataManager.NAME).get().get(0);
        // The server config sets an hourly period and requires charging.
        assertEquals(3600000L, periodic.getPeriodicityInfo().getRepeatIntervalMillis());
        assertTrue(periodic.getConstraints().requiresCharging());
    }

    @Test
    public void unforcedReportSkipsUnchangedDataAndKeepsTheMinimumPeriod() throws Exception {
        UserDataManager userData = sdk().get(UserDataManager.class);
        // A forced report is always sent.
        userData.trySendUpdate(true);
        userData.trySendUpdate(false);   // same data
        sdk().get(CompanyProfileManager.class).getUserPrefs().putString("Acme", "{\"lang\":\"fr\"}");
        // This call is held back by the one-hour minimum period since the last try, even though
        // the data changed.
        userData.trySendUpdate(false);   // changed, but within an hour of the last try
        assertEquals(1, backend.requests("/user.data").size());

        // A zero minimum period lets the unforced report through, so the changed prefs go out as
        // the second report.
        sdk().getPreferences().putLong(UserDataManager.NAME + "_minUpdatePeriod", 0L);
        userData.trySendUpdate(false);
        List<RecordedRequest> sent = backend.requests("/user.data");
        assertEquals(2, sent.size());
        assertEquals("fr", new JSONObject(sent.get(1).bodyText()).getJSONObject("prefs").getJSONObject("Acme").getString("lang"));
    }

    @Test
    public void userDataReportCarriesTheSimAndTheOwnNumberOnlyWithConsent() throws Exception {
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("mx");
        BaseApplication app = sdk();
        app.get(PhoneManager.class).setPhoneNumberFromUrl(null, "+52 55 1234 5678");
        UserDataManager userData = app.get(UserDataManager.class);
        userData.trySendUpdate(true);
        // Consent is given only between the two reports, so each body shows one side.
        RequestSendPrivateInfoHelper.setSendPrivateInfoValue(context, true);
        userData.trySendUpdate(true);

        List<RecordedRequest> sent = backend.requests("/user.data");
        assertEquals(2, sent.size());
        JSONObject withoutConsent = new JSONObject(sent.get(0).bodyText());
        assertEquals(app.getDmaDeviceId(), withoutConsent.getString("me"));
        assertEquals("mx", withoutConsent.getJSONObject("dataSim").getString("simCountryIso"));
        assertTrue(withoutConsent.has("dma_apps"));
        // Without consent, "phone" is still present as an empty string.
        assertEquals("", withoutConsent.getString("phone"));
        // With consent, the number is sent in E.164, spaces removed.
        assertEquals("+525512345678", new JSONObject(sent.get(1).bodyText()).getString("phone"));
    }

    @Test
    public void ownNumberIsValidatedAndFormattedForTheSimCountry() throws Exception {
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("mx");
        RequestSendPrivateInfoHelper.setSendPrivateInfoValue(context, true);
        BaseApplication app = sdk();
        // Only digits count: "+1234 5678 9012 34" passes as 14 digits and "+1 (234) 5" fails as 5.
        // 15 digits fail until DMA_MAX_MSISDN_LENGTH_PNDM is raised to 16.
        assertEquals("123456", PhoneNumberDetectionManager.validateMSISDN(app, "123456"));
        assertEquals("12345678901234", PhoneNumberDetectionManager.validateMSISDN(app, "+1234 5678 9012 34"));
        assertNull("too short", PhoneNumberDetectionManager.validateMSISDN(app, "+1 (234) 5"));
        assertNull("too long", PhoneNumberDetectionManager.validateMSISDN(app, "123456789012345"));
        assertNull(PhoneNumberDetectionManager.validateMSISDN(app, ""));
        app.getPreferences().putInt("DMA_MAX_MSISDN_LENGTH_PNDM", 16);
        assertEquals("123456789012345", PhoneNumberDetectionManager.validateMSISDN(app, "123456789012345"));

        // No number stored: the referrer's national number, in E.164 for the SIM's country.
        app.getPreferences().putString("dma_referrer_phonenumber", "55 1234 5678");
        assertEquals("+525512345678", app.get(PhoneNumberDetectionManager.class).getOwnNumber());

        PhoneNumberItem item = new PhoneNumberItem();
        item.setRawNumber("+972 54-612-3456", "IL");
        assertEquals("tel:+972546123456", item.getRawURI());
        // Formatted for the US, the leading + becomes the 011 dialing prefix.
        assertEquals("011 972 54-612-3456", item.getFormattedNumber("US"));
        item.setRawNumber("+972 54-612-3456 ext. 12", "IL");
        // The extension follows the number after a comma in the tel URI.
        assertEquals("tel:+972546123456,12", item.getRawURI());
        // built from its parts, with no extension set
        PhoneNumberItem parts = new PhoneNumberItem();
        parts.setCountryCode("972");
        parts.setNumber("546123456");
        assertEquals("tel:+972546123456", parts.getRawURI());
    }
}
