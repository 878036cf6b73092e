package org.fenberex.dialmyapp;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.fenberex.dialmyapp.activities.HuaweiIsraelActivity;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.IncomingCallActivity;
import org.fenberex.dialmyapp.activities.ScailexActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.webview.PlatformConnector;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Cordova web view screens open their page with the SDK's user agent and the connector. */
public class ProfileScreensTest extends SdkTest {
    private String api() {
        // The stub backend's address: the real host name with the stub's HTTPS port.
        return "https://api.dialmyapp.com:" + backend.httpsPort();
    }

    private CompanyProfileManager profiles() throws Exception {
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        waitFor(() -> profiles.getProfile("Acme") != null, 5000);
        return profiles;
    }

    /** The next activity the SDK started (it may start it from a background callback). */
    private Intent started() throws Exception {
        Intent[] next = new Intent[1];
        // The array lets the lambda hand out what it found. The check polls because the SDK may
        // start the activity from a background callback.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        assertNotNull("an activity was started", next[0]);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        // The class comes from the intent. Callers must cast the result to the type they expect.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static ShadowWebView web(WebViewActivity activity) {
        return shadowOf((WebView) activity.getWebView().getView());
    }

    @Test
    public void profileAndChatScreensLoadTheProfilePageWithUserAgentAndConnector() throws Exception {
        CompanyProfileManager profiles = profiles();
        BaseApplication app = sdk();
        ViewProfileActivity.show(profiles, "Acme");
        Intent intent = started();
        assertEquals("Acme", intent.getStringExtra("title"));
        ViewProfileActivity activity = (ViewProfileActivity) open(intent).get();
        ShadowWebView web = web(activity);
        assertEquals("https://api.dialmyapp.com/apps/acme/index.html", web.getLastLoadedUrl());
        DiscoveryManager discovery = app.get(DiscoveryManager.class);
        String agent = ((WebView) activity.getWebView().getView()).getSettings().getUserAgentString();
        // The agent must contain "DMA/" with the app version and a colon, and also the device id.
        assertTrue(agent, agent.contains("DMA/" + discovery.getAppVersion() + ":") && agent.contains(app.getDmaDeviceId()));
        assertTrue(web.getJavascriptInterface(WebViewActivity.LUCY_CONNECTOR) instanceof PlatformConnector);

        // showNow for a profile the device does not have: the standard page for that name, no title.
        ViewProfileActivity.showNow(profiles, "globex");
        intent = started();
        assertTrue(intent.getBooleanExtra("no_title", false));
        activity = (ViewProfileActivity) open(intent).get();
        // The name is passed as "globex", but the page URL uses "Globex".
        String page = api() + "/assets/lucy/standard.html?profile=Globex";
        assertEquals(page, web(activity).getLastLoadedUrl());
        // The standard page tells the connector it has loaded: the delayed progress bar stays hidden.
        web(activity).getWebViewClient().onPageStarted((WebView) activity.getWebView().getView(), page, null);
        ((PlatformConnector) web(activity).getJavascriptInterface(WebViewActivity.LUCY_CONNECTOR)).pageLoaded();
        // Runs the main looper past the progress bar's delay, so a bar that was going to show
        // would be visible now.
        idleMain(4000);
        assertEquals(View.GONE, activity.findViewById(R.id.progress1).getVisibility());

        ViewChatActivity.show(profiles, "Acme");
        WebViewActivity chat = (WebViewActivity) open(started()).get();
        assertEquals("https://api.dialmyapp.com/apps/acme/index.html#/messages", web(chat).getLastLoadedUrl());
    }

    @Test
    public void deepLinkOpensTheLinkedProfileAndASharedLinkShowsATemporaryProfile() throws Exception {
        profiles();
        Intent link = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse(api() + "/assets/lucy/standard.html?profile=Globex"));
        // Resolved through the manifest's intent filters, the same way a link tapped elsewhere
        // would be.
        android.content.pm.ResolveInfo target = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(ViewProfileActivity.class.getName(), target.activityInfo.name);
        link.setClassName(context, target.activityInfo.name);
        ViewProfileActivity activity = (ViewProfileActivity) open(link).get();
        waitFor(() -> web(activity).getLastLoadedUrl() != null, 5000);
        // For a known profile, the link is replaced by that profile's own page.
        assertEquals("https://api.dialmyapp.com/apps/globex/index.html", web(activity).getLastLoadedUrl());
        // A profile the server does not have: the link's own page loads.
        String unknown = api() + "/assets/lucy/standard.html?profile=Nobody";
        ViewProfileActivity other = (ViewProfileActivity) open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(unknown)).setClass(context, ViewProfileActivity.class)).get();
        waitFor(() -> web(other).getLastLoadedUrl() != null, 5000);
        assertEquals(unknown, web(other).getLastLoadedUrl());

        // A shared link: the profile is fetched from it and kept as a temporary profile (the v2 Acme
        // with its logo over the device's v1), then shown with the link's query.
        sdk().getPreferences().putBoolean("allowToOpenSharedProfiles", true);
        ViewProfileActivity.loadFromUrlAndShowTemporarProfile(api() + "/profile?profile=Acme&shareId=s1", context, null);
        Intent intent = started();
        // The icon comes from the fetched profile, not from the one on the device.
        assertEquals("https://api.dialmyapp.com/files/acme.png", intent.getStringExtra("icon"));
        assertEquals("Acme", sdk().getPreferences().getString("temp_profile"));
        // The phones of the temporary profile, shown as the Set's string form.
        assertEquals("[+15550100]", sdk().getPreferences().getStringSet("debug_profile_temporar_phones", null).toString());
        assertEquals(api() + "/assets/lucy/standard.html?profile=Acme&shareId=s1",
                web((WebViewActivity) open(intent).get()).getLastLoadedUrl());
    }

    @Test
    public void homeScreensLoadTheirOwnPages() throws Exception {
        BaseApplication app = sdk();
        String standard = api() + "/assets/lucy/standard.html?profile=";
        assertTrue("a phone lets zip:// content load over http", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        // Each home screen loads the standard page for its fixed profile name, space included.
        assertEquals(standard + "GIGA FIBRA", web((WebViewActivity) open(InboxActivity.createIntent(app)).get()).getLastLoadedUrl());
        assertEquals(standard + "HUAWEI Israel", web((WebViewActivity) open(HuaweiIsraelActivity.createIntent(app)).get()).getLastLoadedUrl());
        WebViewActivity scailex = Robolectric.buildActivity(ScailexActivity.class).setup().get();
        assertEquals(api() + "/assets/wellknown/scailex/main.html", web(scailex).getLastLoadedUrl());
        assertTrue(web(scailex).getJavascriptInterface(WebViewActivity.LUCY_CONNECTOR) instanceof PlatformConnector);
    }

    @Test
    public void incomingCallScreenShowsOverTheLockScreenAwakeWithTheCallerNumber() throws Exception {
        sdk();
        Intent intent = new Intent(context, IncomingCallActivity.class)
                .putExtra("url", "https://api.dialmyapp.com/apps/acme/call.html?profile=Acme")
                .putExtra("contact_point", "+15550100");
        ActivityController<IncomingCallActivity> call = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        IncomingCallActivity activity = call.get();
        int flags = activity.getWindow().getAttributes().flags;
        // Both flags are needed: one shows the screen over the lock screen, the other turns the
        // display on.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0 && (flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        // The wake lock is held while the screen is shown and released once it stops.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("+15550100", activity.platformConnector.getSharedProp("incomingNumber"));
        assertEquals("https://api.dialmyapp.com/apps/acme/call.html?profile=Acme", web(activity).getLastLoadedUrl());
        call.pause().stop();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aPageOffTheDialMyAppHostsIsNotLoaded() throws Exception {
        sdk();
        // In turn: another host, a look-alike suffix, a host hidden behind user info, a local
        // file, and plain http. None of them may load.
        for (String url : new String[]{"https://evil.example/x?profile=Acme", "https://dialmyapp.com.evil.example/x?profile=Acme",
                "https://api.dialmyapp.com@evil.example/x?profile=Acme", "file:///sdcard/x.html?profile=Acme",
                "http://api.dialmyapp.com/x?profile=Acme"}) {
            Intent intent = new Intent(context, ViewProfileActivity.class).putExtra("url", url);
            assertNull(url, web((WebViewActivity) open(intent).get()).getLastLoadedUrl());
        }
        // A link to a partner page loads only on the partner's own host; a look-alike host goes to the browser.
        for (String url : new String[]{"https://menu.bank-a.example/x", "https://menu.bank-axexample/x",
                "https://m2xportal.example/x", "https://centraldigital.bank-d.example.evil.example/x"}) {
            Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).setClass(context, ViewProfileActivity.class);
            // Only the partner's exact host loads. A dot replaced by a letter, or the partner host
            // followed by another domain, does not.
            assertEquals(url, url.startsWith("https://menu.bank-a.example/") ? url : null,
                    web((WebViewActivity) open(link).get()).getLastLoadedUrl());
        }
    }

    @Test
    public void recreationWithTheSameUrlMarksNoOpenEvent() throws Exception {
        // With this pref set, recreating the screen marks the reload.
        sdk().getPreferences().putBoolean("dma_no_open_event_on_activity_removed", true);
        String url = "https://api.dialmyapp.com/apps/acme/index.html?profile=Acme";
        ActivityController<ViewProfileActivity> screen = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent(context, ViewProfileActivity.class).putExtra("url", url)).setup();
        assertEquals(url, web(screen.get()).getLastLoadedUrl());
        screen.recreate();
        // The URL already has a query, so the marker is appended with &.
        assertEquals(url + "&noOpenEvent=true", web(screen.get()).getLastLoadedUrl());
    }

    @Test
    public void rejectPanelFollowsTheCallStateAndBackGoesBackInThePageFirst() throws Exception {
        sdk();
        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class, new Intent(context, ViewProfileActivity.class)
                .putExtra("url", "https://api.dialmyapp.com/apps/acme/index.html?profile=Acme")).setup().get();
        View panel = activity.findViewById(R.id.button_panel);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        int[] states = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK};
        // The panel shows while the phone rings or is off the hook, and hides when it is idle.
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < states.length; i++) {
            telephony.setCallState(states[i], "+15550100");
            // Runs the call-state callbacks posted to the main looper.
            idleMain(0);
            assertEquals("state " + states[i], shown[i], panel.getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.endCallButton).getVisibility());

        ShadowWebView web = web(activity);
        web.pushEntryToHistory("https://api.dialmyapp.com/apps/acme/index.html?profile=Acme");
        web.pushEntryToHistory("https://api.dialmyapp.com/apps/acme/index.html?profile=Acme#/details");
        // With two history entries, the first back press goes back in the page and the second
        // finishes the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, web.getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
