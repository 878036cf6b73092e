package org.fenberex.dialmyapp;

import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.apache.commons.io.FileUtils;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.stubs.backend.RecordedRequest;
import org.fenberex.dialmyapp.stubs.backend.StubBackend;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The company profile directory, filled from the host app's predefined profiles and the backend. */
public class CompanyDirectoryTest extends SdkTest {
    /** The shared backend's profiles, with Globex flagged for preload in the CDN index. */
    private static StubBackend directory;
    private CompanyProfileManager profiles;

    @Before
    public void useDirectoryBackend() throws Exception {
        // The backend is started once. Its files are copied to a temp directory, so tests can
        // rewrite profiles and preload.txt without touching the test resources.
        if (directory == null) {
            File data = Files.createTempDirectory("directory").toFile();
            FileUtils.copyDirectory(new File(getClass().getResource("/backend/profiles").toURI()), new File(data, "profiles"));
            // preload.txt lists Globex, so a CDN refresh fetches Globex even though nothing asked
            // for it.
            FileUtils.writeStringToFile(new File(data, "preload.txt"), "Globex\n", StandardCharsets.UTF_8);
            directory = StubBackend.start(data);
        }
        // Requests from earlier tests would otherwise spoil the counts.
        directory.clearRequests();
        String host = "api.dialmyapp.com:" + directory.httpsPort();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DMA_API_SERVER_HOST", host).putString("DMA_STORAGE_SERVER_HOST", host).commit();
    }

    private void firstLaunch() throws Exception {
        profiles = sdk().get(CompanyProfileManager.class);
        // The first launch has Acme at version 1, and the backend serves version 2 for a refresh
        // to find.
        waitFor(() -> profiles.getProfile("Acme") != null, 5000);
        assertEquals(1, profiles.getProfile("Acme").getVersion());
    }

    /** A wakeup of the directory as WorkManager runs it (DialMyAppWorker, handleIntent, doSend): a CDN refresh. */
    private List<HashSet<String>> refresh() throws Exception {
        // The listener may be called while the test thread reads the list.
        List<HashSet<String>> told = new CopyOnWriteArrayList<>();
        profiles.addListener(told::add);
        WakeUpServiceJob.scheduleJobOnceWorkManager(CompanyProfileManager.NAME, context);
        // The wait ends only when every one-time run under the tag has finished, so the refresh is
        // complete before the checks.
        waitFor(() -> {
            for (WorkInfo work : WorkManager.getInstance(context).getWorkInfosByTag("one_time_start_" + CompanyProfileManager.NAME).get())
                if (!work.getState().isFinished())
                    return false;
            return true;
        }, 10000);
        return told;
    }

    @Test
    public void firstLaunchThenCdnRefreshUpdatesAcmeAddsGlobexAndSurvivesRestart() throws Exception {
        firstLaunch();
        assertEquals("Acme", profiles.getPhone("+15550100").companyProfile.getName());

        List<HashSet<String>> told = refresh();
        // The first listener call names both changed profiles together.
        assertEquals(new HashSet<>(Arrays.asList("Acme", "Globex")), told.get(0));
        assertEquals(2, profiles.getProfile("Acme").getVersion());
        // Acme's version 2 and Globex are each fetched once.
        assertEquals(2, directory.requests("/profile").size());

        // a new process reads the address book and the encoded profile files back, without the network
        startDevice();
        useDirectoryBackend();
        profiles = sdk().get(CompanyProfileManager.class);
        waitFor(() -> profiles.getCompanies().size() == 2, 5000);
        assertEquals(2, profiles.getProfile("Acme").getVersion());
        assertEquals("Acme Bank", profiles.getProfile("Acme").getSearchTitle());
        assertEquals("Globex Telecom", profiles.getProfile("Globex").getSearchTitle());
        CompanyPhone globex = profiles.getPhone("+15550200");
        assertEquals("Globex", globex.companyProfile.getName());
        assertEquals("https://api.dialmyapp.com/apps/globex/call.html", globex.getOutgoingUrl());
        // No request at all: the profiles and the number mapping all come from local storage.
        assertTrue(directory.requests().isEmpty());
    }

    @Test
    public void cdnRefreshGets304ForAnUnchangedIndexAndFetchesOnlyNewerProfiles() throws Exception {
        firstLaunch();
        assertEquals(1, refresh().size());
        String etag = etag();
        directory.clearRequests();

        // unchanged index: the stored ETag is sent, 304 changes nothing
        List<HashSet<String>> told = refresh();
        List<RecordedRequest> sent = directory.requests();
        // Only the index request goes out, and no profile is fetched.
        assertEquals(1, sent.size());
        assertEquals(etag, sent.get(0).headers.get("if-none-match"));
        assertEquals(etag, etag());
        // A 304 tells no listener.
        assertTrue(told.isEmpty());
        assertEquals(2, profiles.getCompanies().size());

        // Globex v2 on the server: only Globex is fetched, Acme (same version) is kept
        File globex = new File(directory.dataDir(), "profiles/Globex.json");
        String original = FileUtils.readFileToString(globex, StandardCharsets.UTF_8);
        try {
            // The version is bumped by text replacement, which relies on the file spelling
            // "version": 1 exactly like this.
            FileUtils.writeStringToFile(globex, original.replace("\"version\": 1", "\"version\": 2"), StandardCharsets.UTF_8);
            directory.clearRequests();
            told = refresh();
            assertEquals(Collections.singleton("Globex"), told.get(0));
            assertEquals(1, directory.requests("/profile").size());
            assertEquals(2, profiles.getProfile("Globex").getVersion());
            // The changed index comes with a new ETag, and that ETag is stored.
            assertNotEquals(etag, etag());
        } finally {
            // The file is restored because the backend is shared with later tests.
            FileUtils.writeStringToFile(globex, original, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void a304UsesTheStoredIndexToFetchAProfileAskedFor() throws Exception {
        File preload = new File(directory.dataDir(), "preload.txt");
        // With an empty preload list, Globex is only named in the index and is not loaded by the
        // refresh.
        FileUtils.writeStringToFile(preload, "", StandardCharsets.UTF_8);
        try {
            firstLaunch();
            refresh();
            assertNull(profiles.getProfile("Globex"));
            directory.clearRequests();

            List<CompanyProfile> answers = new CopyOnWriteArrayList<>();
            profiles.getProfile("Globex", new ITypedCallback<CompanyProfile>() {
                @Override
                public void onSucceed(CompanyProfile profile) {
                    answers.add(profile);
                }
            });
            waitFor(() -> !answers.isEmpty(), 5000);
            // the index is unchanged: the stored ETag is sent and the server answers 304
            assertEquals(etag(), directory.requests("/phone.address3").get(0).headers.get("if-none-match"));
            // Only Globex's profile is fetched; Acme is current.
            assertEquals(1, directory.requests("/profile").size());
            assertEquals("Globex", answers.get(0).getName());
            // The lookup also registers Globex's number.
            assertEquals("Globex", profiles.getPhone("+15550200").companyProfile.getName());
        } finally {
            FileUtils.writeStringToFile(preload, "Globex\n", StandardCharsets.UTF_8);
        }
    }

    private String etag() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("DMA_PROFILES_ETAG_KEY", null);
    }

    @Test
    public void pushUpdateQueuesExactlyTheOutdatedProfiles() throws Exception {
        firstLaunch();
        // With the CDN off, updates go through /phone.address2, which the check below reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DMA_USE_PROFILES_FROM_CDN", false).commit();
        GCMManager push = sdk().get(GCMManager.class);

        // Acme is already at version 1, so nothing is queued. The second message queues only
        // Globex, and force_update then queues only Acme, since Globex is at the version it names.
        push.onMessageReceived("{\"subsystem\":\"CompanyProfileManager\",\"cmd\":\"update\",\"profiles\":[{\"Acme\":1}]}");
        push.onMessageReceived("{\"subsystem\":\"CompanyProfileManager\",\"cmd\":\"update\",\"profiles\":[{\"Acme\":1},{\"Globex\":1}]}");
        waitFor(() -> profiles.getProfile("Globex") != null, 5000);
        push.onMessageReceived("{\"subsystem\":\"CompanyProfileManager\",\"cmd\":\"force_update\",\"profiles\":[{\"Acme\":2},{\"Globex\":1}]}");
        waitFor(() -> profiles.getProfile("Acme").getVersion() == 2, 5000);

        List<String> queried = new ArrayList<>();
        for (RecordedRequest r : directory.requests("/phone.address2")) {
            JSONArray query = new JSONObject(r.bodyText()).getJSONArray("query");
            for (int i = 0; i < query.length(); i++)
                queried.add(query.getJSONObject(i).getString("name"));
        }
        assertEquals(Arrays.asList("Globex", "Acme"), queried);
    }

    @Test
    public void unknownNumberIsAskedFromPhoneCheckByItsHash() throws Exception {
        firstLaunch();
        List<Object> answers = new CopyOnWriteArrayList<>();
        ITypedCallback<CompanyPhone> answer = new ITypedCallback<CompanyPhone>() {
            @Override
            public void onSucceed(CompanyPhone phone) {
                answers.add(phone == null ? "none" : phone);
            }
        };

        // a number no company lists: a few retries, then null
        assertNull(profiles.getPhone("+15559999", answer));
        waitFor(() -> answers.size() == 1, 5000);
        assertEquals("none", answers.get(0));
        // A number nobody lists costs 4 /phone.check requests before the callback gets null.
        assertEquals(4, directory.requests("/phone.check").size());

        // Globex's number, not in the directory yet: found by its hash and added
        directory.clearRequests();
        assertNull(profiles.getPhone("+15550200", answer));
        waitFor(() -> answers.size() == 2, 5000);
        assertEquals("Globex", ((CompanyPhone) answers.get(1)).companyProfile.getName());
        // A number that is found costs a single request.
        assertEquals(1, directory.requests("/phone.check").size());
        assertEquals("Globex", profiles.getPhone("+15550200").companyProfile.getName());
    }

    /** Records each answer of a lookup: the value, "none" for null, "error" for onError. */
    private static <T> ITypedCallback<T> recordTo(List<Object> answers) {
        return new ITypedCallback<T>() {
            @Override
            public void onSucceed(T result) {
                answers.add(result == null ? "none" : result);
            }

            @Override
            public void onError(int errorCode, String message) {
                answers.add("error");
            }
        };
    }

    @Test
    public void numberOfAnUnloadedOrDisabledCompanyIsAnswered() throws Throwable {
        firstLaunch();
        List<Object> answers = new CopyOnWriteArrayList<>();

        // the number still maps to Acme, whose profile is no longer loaded: asked anew and found
        profiles.clearCompanies();
        assertNull(profiles.getPhone("+15550100", recordTo(answers)));
        waitFor(() -> answers.size() == 1, 5000);
        assertEquals("Acme", ((CompanyPhone) answers.get(0)).companyProfile.getName());

        // the server answers Globex's number with Globex disabled: nothing is found
        whileDisabled("Globex", () -> {
            assertNull(profiles.getPhone("+15550200", recordTo(answers)));
            waitFor(() -> answers.size() == 2, 5000);
            assertEquals("none", answers.get(1));
            assertNull(profiles.getProfile("Globex"));
        });
    }

    /** Runs body while the backend serves the named profile as disabled. */
    private void whileDisabled(String name, ThrowingRunnable body) throws Throwable {
        File file = new File(directory.dataDir(), "profiles/" + name + ".json");
        String original = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            // The flag goes into the first "{", which is assumed to open the top-level object.
            FileUtils.writeStringToFile(file, original.replaceFirst("\\{", "{\"disabled\": true, "), StandardCharsets.UTF_8);
            body.run();
        } finally {
            FileUtils.writeStringToFile(file, original, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void cdnLookupIsAnsweredOnceWhenEveryPortionIsCommitted() throws Exception {
        firstLaunch();
        // With a portion size of 1, each profile is fetched and committed separately.
        sdk().getPreferences().putInt("DMA_CDN_UPDATE_PROFILE_PORTION_SIZE", 1);
        List<Object> answers = new CopyOnWriteArrayList<>();

        // Acme (newer) and Globex (asked for) in portions of one; the lookup runs on this thread
        profiles.getProfile("Globex", recordTo(answers));
        // No wait is needed because the lookup ran on this thread. Both portions were fetched, and
        // the callback fired once, after the last one.
        assertEquals(2, directory.requests("/profile").size());
        assertEquals(1, answers.size());
        assertEquals("Globex", ((CompanyProfile) answers.get(0)).getName());
        assertEquals(2, profiles.getProfile("Acme").getVersion());
    }

    @Test
    public void cdnLookupWaitsForTheProfilesCommittedWithADisabledOne() throws Throwable {
        whileDisabled("Acme", () -> {
            firstLaunch();
            List<Object> answers = new CopyOnWriteArrayList<>();
            profiles.getProfile("Globex", recordTo(answers));
            assertEquals(1, answers.size());
            assertEquals("Globex", ((CompanyProfile) answers.get(0)).getName());
            // The disabled Acme is committed in the same run and taken out, and Globex's answer
            // still comes exactly once.
            assertNull(profiles.getProfile("Acme"));
        });
    }

    @Test
    public void profileTheServerDoesNotHaveIsAnsweredWithAnError() throws Exception {
        firstLaunch();
        List<Object> answers = new CopyOnWriteArrayList<>();
        profiles.getProfile("Nobody", true, recordTo(answers));
        profiles.getProfileFromJsonURL("https://api.dialmyapp.com:" + directory.httpsPort() + "/profile?profile=Nobody", recordTo(answers));
        waitFor(() -> answers.size() == 2, 5000);
        // A missing profile ends in onError on both paths rather than in no answer.
        assertEquals(Arrays.asList("error", "error"), answers);
    }

    @Test
    public void failedAddressUpdateIsAnsweredWithAnError() throws Exception {
        firstLaunch();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DMA_USE_PROFILES_FROM_CDN", false)
                .putString("DMA_API_SERVER_HOST", "api.dialmyapp.com:1").commit();
        List<Object> answers = new CopyOnWriteArrayList<>();
        profiles.getProfile("Globex", recordTo(answers));
        waitFor(() -> answers.size() == 1, 5000);
        profiles.forceUpdateAllProfiles(recordTo(answers), false);
        waitFor(() -> answers.size() == 2, 5000);
        assertEquals(Arrays.asList("error", "error"), answers);
    }
}
