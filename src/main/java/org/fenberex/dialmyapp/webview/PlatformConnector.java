package org.fenberex.dialmyapp.webview;

import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * The object pages reach as WebViewActivity.LUCY_CONNECTOR. It hands them the props the activity
 * shared (call numbers, profile) and the push data the activity was opened with, and learns from
 * them when the page has loaded.
 */
public class PlatformConnector {
    public static final String EVENT_PAGE_LOADED = "PlatformConnector.pageLoaded";

    private final BaseApplication application;
    private final JSONObject pushData;
    // JavaScript calls arrive on the web view's bridge thread; values may be null.
    private final Map<String, Object> sharedProps = Collections.synchronizedMap(new HashMap<String, Object>());

    public PlatformConnector(BaseApplication application, JSONObject pushData) {
        this.application = application;
        this.pushData = pushData;
    }

    public void setSharedProp(String key, Object value) {
        sharedProps.put(key, value);
    }

    /**
     * Returns the prop as text, or null when it was not shared or shared as null.
     */
    @JavascriptInterface
    public String getSharedProp(String key) {
        Object value = sharedProps.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Returns the push data JSON, or null when the activity was not opened from a push.
     */
    @JavascriptInterface
    public String getPushData() {
        return pushData != null ? pushData.toString() : null;
    }

    /**
     * Called by the page once it is shown, so the delayed progress bar of PlatformWebViewClient
     * does not appear and no reload is attempted.
     */
    @JavascriptInterface
    public void pageLoaded() {
        PlatformWebViewClient.stopShowProgress();
        application.debugBroadcast(EVENT_PAGE_LOADED);
    }
}
