package org.fenberex.dialmyapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.stubs.backend.StubBackend;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.webview.ProfilePlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The page's JavaScript calling ProfilePlugin, and the links PlatformWebViewClient handles. */
public class PageBridgeTest extends SdkTest {

    /** The page's callback: every result the native side sends, also a refused second one. */
    static class Page extends CallbackContext {
        /**
         * A thread-safe list, because results can arrive from the plugin's pool threads while the
         * test reads them.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();
        /**
         * What execute returned. False means the plugin does not know the action.
         */
        boolean known;

        Page(CordovaWebView webView) {
            super("cb", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Added before the super call, so a second result that Cordova drops after the
            // callback finished is still counted here.
            results.add(result);
            super.sendPluginResult(result);
        }

        String text() {
            // For results that carry a plain string, such as "true", "false" or "ok".
            return results.get(0).getStrMessage();
        }

        JSONObject json(int i) throws Exception {
            return new JSONObject(results.get(i).getMessage());
        }
    }

    private ViewProfileActivity activity;
    private CordovaWebView webView;
    private ProfilePlugin plugin;

    private void openPage() throws Exception {
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        // Exactly one company, Acme, must be loaded. The subscribe test reads it at index 0 and
        // then waits for a second one.
        waitFor(() -> profiles.getCompanies().size() == 1, 5000);
        Intent intent = new Intent(context, ViewProfileActivity.class)
                .putExtra("url", "https://api.dialmyapp.com/apps/acme/index.html?profile=Acme");
        activity = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup().get();
        webView = activity.getWebView();
        plugin = (ProfilePlugin) webView.getPluginManager().getPlugin("ProfilePlugin");
    }

    /** cordova.exec(ok, err, "ProfilePlugin", action, args): args arrive as the JSON text Cordova parses. */
    private Page call(String action, String args) throws Exception {
        Page page = new Page(webView);
        // The return value is kept before waiting; for an unknown action nothing would ever
        // arrive.
        page.known = plugin.execute(action, new CordovaArgs(new JSONArray(args)), page);
        // Waits only for the first result; later ones may still be on their way.
        waitFor(() -> !page.results.isEmpty(), 5000);
        return page;
    }

    @Test
    public void subscribedPageGetsUserAndProfilesThenDirectoryUpdates() throws Exception {
        openPage();
        Page page = call("subscribe", "[\"Acme\"]");
        JSONObject subscribed = page.json(0);
        assertEquals("onsubscribed", subscribed.getString("event"));
        assertEquals(context.getPackageName(), subscribed.getJSONObject("user").getString("package"));
        assertEquals("Acme", subscribed.getJSONObject("loaded").getString("profile"));
        JSONObject listed = subscribed.getJSONArray("profiles").getJSONObject(0);
        assertEquals("Acme Bank", listed.getString("search-title"));
        assertEquals(0, listed.getInt("unread"));
        // Keep-callback lets the same callback receive the later profilesupdated events.
        assertTrue(page.results.get(0).getKeepCallback());

        sdk().get(CompanyProfileManager.class).onMessage(new JSONObject("{\"cmd\":\"update\",\"profiles\":[\"Globex\"]}"));
        // The newly loaded profile is listed after Acme, at index 1.
        waitFor(() -> page.json(page.results.size() - 1).getJSONArray("profiles").length() == 2, 5000);
        JSONObject updated = page.json(page.results.size() - 1);
        assertEquals("profilesupdated", updated.getString("event"));
        assertEquals("Globex Telecom", updated.getJSONArray("profiles").getJSONObject(1).getString("search-title"));
    }

    @Test
    public void profileLookupsAnswerTheProfileOrAnEmptyObject() throws Exception {
        openPage();
        JSONObject byName = call("getByName", "[\"Acme\"]").json(0);
        assertEquals("Acme Bank", byName.getString("search-title"));
        assertEquals(0, byName.getJSONArray("messages").length());
        assertEquals("Acme", call("getByPhone", "[\"+15550100\"]").json(0).getString("profile"));
        // An unknown name or number answers an empty object, not an error.
        assertEquals(0, call("getByName", "[\"Nobody\"]").json(0).length());
        assertEquals(0, call("getByPhone", "[\"+15559999\"]").json(0).length());
    }

    @Test
    public void prefsAreKeptPerProfileAndDmaStartMergesAndSwitchesLanguage() throws Exception {
        openPage();
        call("setPrefs", "[\"Acme\",{\"a\":1}]");
        assertEquals(1, call("getPrefs", "[\"Acme\"]").json(0).getInt("a"));
        // "DMA Start" prefs are merged: setting lang later keeps x. The lang value also switches
        // the default Locale and is stored as dma_language.
        call("setPrefs", "[\"DMA Start\",{\"x\":true}]");
        call("setPrefs", "[\"DMA Start\",{\"lang\":\"fr\"}]");
        JSONObject start = call("getPrefs", "[\"DMA Start\"]").json(0);
        assertTrue(start.getBoolean("x"));
        assertEquals("fr", start.getString("lang"));
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", sdk().getPreferences().getString("dma_language"));

        // Each row gives a value as JSON text and its type name. The value is read back as text,
        // so the quotes around the string are removed before comparing.
        String[][] typed = {{"Boolean", "true"}, {"String", "\"s\""}, {"Int", "7"}, {"Float", "1.5"}, {"Long", "5"}};
        for (String[] t : typed) {
            Page set = call("setPrefsInFile", "[\"pagefile\",\"k" + t[0] + "\"," + t[1] + ",\"" + t[0] + "\"]");
            // getStatus returns an int, so it is compared with the ordinal.
            assertEquals(t[0], PluginResult.Status.OK.ordinal(), set.results.get(0).getStatus());
            String got = call("getPrefsInFile", "[\"pagefile\",\"k" + t[0] + "\",\"" + t[0] + "\"]").text();
            assertEquals(t[0], t[1].replace("\"", ""), got);
        }
    }

    @Test
    public void interceptionPermissionsAndCallCounters() throws Exception {
        openPage();
        assertEquals("true", call("hasAndroidPermissionInterception", "[]").text());
        // Requesting these two permissions turns the answer from true to false.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.ANSWER_PHONE_CALLS};
        assertEquals("false", call("hasAndroidPermissionInterception", "[]").text());

        // Counters are kept in this prefs file, keyed by number. Clearing them empties the whole
        // file.
        context.getSharedPreferences("DMA_OUTGOING_CALL_COUNTERS", Context.MODE_PRIVATE).edit().putInt("+15550100", 3).commit();
        Page cleared = call("clearOutgoingCallCounters", "[]");
        assertTrue(cleared.known);
        assertEquals(PluginResult.Status.OK.ordinal(), cleared.results.get(0).getStatus());
        assertTrue(context.getSharedPreferences("DMA_OUTGOING_CALL_COUNTERS", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void unknownActionIsInvalidOnceAndAnsweredActionsAreNotAnsweredTwice() throws Exception {
        openPage();
        Page unknown = new Page(webView); // false: Cordova's PluginManager then reports INVALID_ACTION, once
        assertFalse(plugin.execute("noSuchAction", new CordovaArgs(new JSONArray()), unknown));
        // The plugin itself sends nothing; the single INVALID_ACTION comes from Cordova.
        assertTrue(unknown.results.isEmpty());
        for (String action : new String[]{"getByName", "getPrefs", "hasAndroidPermissionInterception"}) {
            Page page = call(action, "[\"Acme\"]");
            // Gives a second result 200 ms to appear. None may arrive, so this wait is expected to
            // run out.
            waitFor(() -> page.results.size() > 1, 200);
            assertTrue(action, page.known);
            assertEquals(action, 1, page.results.size());
        }
    }

    @Test
    public void settingsRequestIsAnsweredWhenTheUserComesBack() throws Exception {
        openPage();
        Page page = new Page(webView);
        assertTrue(plugin.execute("askOverlayPermission", new CordovaArgs(new JSONArray()), page));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // No answer is sent until the settings screen returns.
        assertTrue(page.results.isEmpty());
        // A cancelled screen is still answered with "ok", so the page hears back whatever the user
        // chose.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("ok", page.text());
    }

    private WebViewClient client() {
        // The client that Cordova installed on this view.
        return shadowOf((WebView) webView.getView()).getWebViewClient();
    }

    @Test
    public void linksStartIntentsOrOpenTheProfile() throws Exception {
        openPage();
        WebView view = (WebView) webView.getView();
        // Without CALL_PHONE the link opens the dialer. Once that permission is granted, the same
        // link places the call.
        assertTrue(client().shouldOverrideUrlLoading(view, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        assertEquals("+15550100", sdk().get(PhoneManager.class).ignoreIntercept.get());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        client().shouldOverrideUrlLoading(view, "tel:+15550100");
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
        // A literal space and %20 both come out as the same number.
        for (String spaced : new String[]{"tel:+1 555 0100", "tel:+1%20555%200100"}) {
            client().shouldOverrideUrlLoading(view, spaced);
            assertEquals(spaced, "+1 555 0100", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        }
        // another site whose name only starts like the internal host is not an internal page
        client().shouldOverrideUrlLoading(view, "https://apps.platform-host.example.org/p?profile=Globex");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // market links are handed to the system with the URI unchanged.
        assertTrue(client().shouldOverrideUrlLoading(view, "market://details?id=com.acme"));
        assertEquals(Uri.parse("market://details?id=com.acme"), shadowOf(activity).getNextStartedActivity().getData());
        // The outapp: prefix is dropped and the rest opens with ACTION_VIEW outside the app.
        assertTrue(client().shouldOverrideUrlLoading(view, "outapp:https://acme.example/x"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://acme.example/x"), out.getData());

        assertTrue(client().shouldOverrideUrlLoading(view, "mailto:help@acme.example?subject=Hi"));
        Intent viewMail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewMail.getAction());
        assertEquals(Uri.parse("mailto:help@acme.example?subject=Hi"), viewMail.getData());

        // Only for this manufacturer, mailto becomes a send-multiple intent started for a result.
        // The recipient and subject are taken from the URI.
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(client().shouldOverrideUrlLoading(view, "mailto:help@acme.example?subject=Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"help@acme.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // False lets the WebView load another page on the page's own host by itself.
        assertFalse(client().shouldOverrideUrlLoading(view, "https://api.dialmyapp.com/apps/acme/other.html"));

        // An internal link opens LoadProfileActivity with the profile from the query, and this
        // screen finishes.
        assertTrue(client().shouldOverrideUrlLoading(view, "https://apps.platform-host.example/p?profile=Globex"));
        Intent internal = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadProfileActivity.class.getName(), internal.getComponent().getClassName());
        assertEquals("Globex", internal.getStringExtra("profile"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageOnTheAllowedHostsInitialisesTheBridge() throws Exception {
        openPage();
        WebView view = (WebView) webView.getView();
        // The result handler does nothing. Only the string the prompt answers is checked.
        JsPromptResult init = new JsPromptResult(result -> { });
        // From a URL on the allowed hosts, the init prompt is answered with a non-empty secret.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://api.dialmyapp.com/apps/acme/index.html", "", "gap_init:2", init);
        assertFalse("the bridge secret", init.getStringResult().isEmpty());
    }

    private static StubBackend zips;

    @Test
    public void zipAndWellKnownContentIsServedToThePage() throws Exception {
        // Kept in a static field so the server is started once for all tests in this class. It
        // serves the files under /zip-backend.
        if (zips == null)
            zips = StubBackend.start(new File(getClass().getResource("/zip-backend").toURI()));
        openPage();
        WebView view = (WebView) webView.getView();
        String zip = "zip://api.dialmyapp.com:" + zips.httpPort() + "/apps/acme.zip/";
        // The query is ignored when looking up the entry. The MIME type comes from the entry's
        // extension.
        WebResourceResponse page = client().shouldInterceptRequest(view, zip + "index.html?x=1");
        assertEquals("text/html", page.getMimeType());
        assertEquals("<html>Acme from zip</html>", IOUtils.toString(page.getData(), StandardCharsets.UTF_8));
        // The archive is downloaded once.
        assertEquals(1, zips.requests("/apps/acme.zip").size());
        // A missing entry still gets a response, with an empty stream rather than null.
        assertEquals(-1, client().shouldInterceptRequest(view, zip + "missing.js").getData().read());

        // pingResource answers every call: an entry's stream, null for a whole archive, a missing
        // archive or a well-known zip the app does not carry
        List<Boolean> pinged = new CopyOnWriteArrayList<>();
        ITypedCallback<InputStream> ping = new ITypedCallback<InputStream>() {
            @Override
            public void onSucceed(InputStream is) {
                pinged.add(is != null);
            }
        };
        ZipCacheManager cache = sdk().get(ZipCacheManager.class);
        String host = "zip://api.dialmyapp.com:" + zips.httpPort();
        for (String url : new String[]{zip + "index.html", host + "/apps/acme.zip", host + "/apps/none.zip/a.js", host + "/wellknown/w.zip/a.js"})
            cache.pingResource(url, ping);
        waitFor(() -> pinged.size() == 4, 5000);
        // Callbacks are compared in call order.
        assertEquals(Arrays.asList(true, false, false, false), pinged);

        // a host app carrying assets/wellknown/w/page.html and assets/wellknown/w.zip
        File apk = new File(context.getCacheDir(), "host.apk");
        // A zip laid out like an APK, so AssetManager can read its assets folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/wellknown/w/page.html"));
            out.write("<html>well known</html>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("assets/wellknown/w.zip"));
            // The inner zip writes through the outer stream.
            ZipOutputStream inner = new ZipOutputStream(out);
            inner.putNextEntry(new ZipEntry("app.js"));
            inner.write("known()".getBytes(StandardCharsets.UTF_8));
            // finish, not close: closing the inner stream would also close the outer one before
            // its own entries are finished.
            inner.finish();
        }
        // An AssetManager reading from that file, built through reflection because addAssetPath is
        // not public API.
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // The client's private wellknownManager is swapped for one backed by these assets. The
        // field name must match the client's field.
        Field field = client().getClass().getDeclaredField("wellknownManager");
        field.setAccessible(true);
        field.set(client(), new WellknownManager(new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }));
        // A request on any host whose path is under /assets/wellknown/ is served from the app's
        // assets.
        WebResourceResponse known = client().shouldInterceptRequest(view, "https://cdn.example/assets/wellknown/w/page.html");
        assertEquals("<html>well known</html>", IOUtils.toString(known.getData(), StandardCharsets.UTF_8));
        known = client().shouldInterceptRequest(view, "zip://cdn.example/wellknown/w.zip/app.js");
        assertEquals("text/javascript", known.getMimeType());
        assertEquals("known()", IOUtils.toString(known.getData(), StandardCharsets.UTF_8));
    }
}
