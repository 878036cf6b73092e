/*
 * Serves and routes the content of a Cordova system web view. Construction builds a dedicated
 * engine around a MyWebView, injects the managers and registers the object as the view's client.
 * Resource requests are answered from well-known, zip-cache or prefetch stores when possible,
 * keyed by the URL without its query and fragment. Navigations to the app host and to tel:,
 * market:, outapp: and some mailto: links become intents instead of page loads. Starting a
 * standard profile page arms a delayed progress bar through a static flag, which stopShowProgress
 * clears for all instances.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.BuildConfig;
import org.fenberex.dialmyapp.R;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class PlatformWebViewClient extends SystemWebViewClient {
    /**
     * Keys include the leading dot and are matched case-sensitively, so ".PNG" finds no type.
     */
    private static final Map<String, String> assetMime = new HashMap<String, String>();

    static {
        assetMime.put(".js", "text/javascript");
        assetMime.put(".css", "text/css");
        assetMime.put(".html", "text/html");
        assetMime.put(".png", "image/png");
        assetMime.put(".jpg", "image/jpg");
        assetMime.put(".json", "application/json");
    }
    
    /**
     * Static, so one flag is shared by every instance and page; onPageStarted sets it and only
     * stopShowProgress clears it.
     */
    private static boolean showProgress;
    /**
     * Milliseconds to wait before the progress bar is shown, here 3000.
     */
    private static final int DEFAULT_DELAY_BEFORE_PROGRESS_BAR = 3 * 1000;

    private final Context context;
    /**
     * These managers are filled by the inject call in the constructor and are not assigned
     * anywhere else in this class.
     */
    private WellknownManager wellknownManager;
    private PhoneManager phoneManager;
    private ZipCacheManager zipCacheManager;
    private PrefetchManager prefetchManager;

    private SystemWebViewEngine viewEngine;

    public PlatformWebViewClient(Context context, CordovaPreferences preferences) {
        super(new SystemWebViewEngine(new MyWebView(context), preferences));
        // parentEngine is the inherited field the superclass set from the engine built in the
        // super call above.
        this.viewEngine = parentEngine;
        this.context = context;
        // Injection has to run before any request is handled, because shouldInterceptRequest and
        // the tel: branch use the injected managers.
        InjectingRef.getApplicationInstance(context).inject(this);
        ((SystemWebView) viewEngine.getView()).setWebViewClient(this);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Forwards to the string overload so both callback versions share one lookup.
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Removes the seven-character "unsafe:" prefix and handles the rest as a normal URL.
        if (url.startsWith("unsafe:")) {
            return shouldInterceptRequest(view, url.substring(7));
        }

        int qsPos = url.indexOf('?');
        String baseUrl = qsPos != -1 ? url.substring(0, qsPos) : url;

        int hashPos = baseUrl.indexOf('#');
        if (hashPos != -1)
            baseUrl = baseUrl.substring(0, hashPos);

        final String mime = guessMime(baseUrl);
        // Only text types declare UTF-8; images and "application/json" get a null encoding.
        final String encoding = (mime != null && mime.startsWith("text/")) ? "UTF-8" : null;

        BaseApplication.i("web: " + url);

        if (WellknownManager.isWellknownZipUrl(baseUrl) || WellknownManager.isWellknownHttpUrl(baseUrl)) {
            final byte[] bytes = wellknownManager.getStream(baseUrl);
            if (null != bytes) {
                final InputStream is = new ByteArrayInputStream(bytes);
                return prepareWebResourceResponse(mime, encoding, is);
            }
        } else if (baseUrl.startsWith("zip://")) {
            final InputStream is = zipCacheManager.openResource(baseUrl);
            return prepareWebResourceResponse(mime, encoding, is);
        } else {
            final InputStream is = prefetchManager.getIfCached(baseUrl);
            if (null != is) {
                return prepareWebResourceResponse(mime, encoding, is);
            }
        }

        // Anything not served locally is handled by Cordova.
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Every locally served response carries a wildcard access-control-allow-origin header, so
     * pages from any origin may read it.
     */
    private WebResourceResponse prepareWebResourceResponse(final String mime, final String encoding, final InputStream is) {
        WebResourceResponse webResourceResponse = new WebResourceResponse(mime, encoding, is);

        Map<String, String> mHeaders = new HashMap<String, String>();
        mHeaders.put("access-control-allow-origin", "*");
        webResourceResponse.setResponseHeaders(mHeaders);

        return webResourceResponse;
    }

    private String guessMime(final String baseUrl) {
        // Uses the text from the last dot, e.g. "a/b.min.js" gives ".js", while "a.b/c" gives
        // ".b/c", which has no entry and yields null.
        final int pos = baseUrl.lastIndexOf('.');
        return pos != -1 ? assetMime.get(baseUrl.substring(pos)) : null;
    }

    /**
     * "to" is trimmed only when non-empty, so null or "" reaches the phone manager unchanged. The
     * manager comes from the injector rather than the field.
     */
    private void updatePhoneNumberFromUrl(String url) {
        Uri uri = Uri.parse(url);
        final String to = uri.getQueryParameter("to");
        final String ph = uri.getQueryParameter("ph");
        BaseApplication.i("phone number from query string:" + to);
        PhoneManager phoneManager = InjectingRef.getManager(context).get(PhoneManager.class);
        phoneManager.setPhoneNumberFromUrl(!TextUtils.isEmpty(to) ? to.trim(): to, ph);
    }

    private String getProfileFromUrl(String url) {
        Uri uri = Uri.parse(url);
        // Null when the URL has no profile parameter.
        return uri.getQueryParameter("profile");
    }

    private void storeCallIdAndCallServiceNameFromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            final String name = uri.getQueryParameter("callServiceName");
            final String callId = uri.getQueryParameter("callId");
            BaseApplication.i("storeCallIdAndCallServiceNameFromUrl: " + name + " " + callId);
            // Both values are stored only when both are non-empty; otherwise the stored
            // preferences stay as they were.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(callId)) {
                PreferencesHolder holder = new PreferencesHolder(context);
                holder.putString("callservice.callId", callId);
                holder.putString("callservice.name", name);
            } else {
                BaseApplication.i("storeCallIdAndCallServiceNameFromUrl: callId or name is empty; break");
            }
        } catch (Exception e) {
            // Parsing or storage failures are logged and swallowed, so link handling continues.
            BaseApplication.i("storeCallIdAndCallServiceNameFromUrl: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("unsafe:")) {
            // The same "unsafe:" stripping as for intercepted requests.
            return shouldOverrideUrlLoading(view, url.substring(7));
        }

        // Share links on the app host are matched by "shareId" anywhere in the URL, and the
        // preference defaults to false.
        if (url.startsWith("https://apps.platform-host.example/") && url.contains("shareId")) {
            BaseApplication application = InjectingRef.getApplicationInstance(context);
            boolean allowToOpenSharedProfiles = application.getPreferences().getBoolean("allowToOpenSharedProfiles", false);
            if (allowToOpenSharedProfiles) {
                Uri uri = Uri.parse(url);
                String afterHost = uri.getEncodedQuery();
                // Moves the query onto the profile page URL and rewrites '+' to "%20" so spaces
                // survive, e.g. "shareId=1&n=a+b" ends in "profile?shareId=1&n=a%20b".
                final String updatedUrl = "https://platform-host.example/profile?" + afterHost.replaceAll("\\+", "%20");
                BaseApplication.i("Updated url to load profile: " + updatedUrl);
                ViewProfileActivity.loadFromUrlAndShowTemporarProfile(updatedUrl, context, null);
                return true;
            } else {
                // When sharing is not allowed, the assistant profile is shown with the original
                // link encoded as redirectTo; both branches consume the navigation.
                ViewProfileActivity.loadFromUrlAndShowTemporarProfile("https://platform-host.example/profile?profile=DialMyApp%20Assistant&sharedProfilesAreNotAllowed&redirectTo=" + Uri.encode(url), context, null);
                return true;
            }
        }
        if (url.startsWith("https://apps.platform-host.example/")) { // internal app page
            // Phone number and call-service data are taken from the query before the profile
            // check, so they are recorded even when no profile is named.
            updatePhoneNumberFromUrl(url);
            storeCallIdAndCallServiceNameFromUrl(url);
            final String profile = getProfileFromUrl(url);

            BaseApplication application = InjectingRef.getApplicationInstance(context);
            boolean allowToOpenSharedProfiles = application.getPreferences().getBoolean("allowToOpenSharedProfiles", false);
            if (allowToOpenSharedProfiles) {
                CompanyProfileManager profileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
                // When sharing is allowed, the named profile is removed from the company store
                // before it is loaded again.
                profileManager.removeCompany(profile);
            }

            // With a profile, LoadProfileActivity starts with CLEAR_TOP and NEW_TASK, and the
            // current Activity is finished if the context is one. Without a profile, the later
            // checks run.
            if (!TextUtils.isEmpty(profile)) {
                final Intent intent = new Intent();
                intent.setClass(context, LoadProfileActivity.class);
                intent.putExtra("profile", profile);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
                if (context instanceof Activity) {
                    ((Activity)context).finish();
                }
                return true;
            }
        }

        if (url.startsWith("tel:")) {
            String raw = url.substring(4);

            try {
                // The raw text after "tel:" is passed to the phone manager before the intent
                // starts.
                phoneManager.ignoreIntercept.set(raw);

                int pPos = raw.indexOf(':');
                // Only the part after the first colon is dialled, e.g. "tel:x:123" dials "123".
                String real = pPos != -1 ? raw.substring(pPos + 1) : raw;

                String action = PermissionUtils.checkPermissionGranted(context, Manifest.permission.CALL_PHONE) ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
                // The number is decoded, form-encoded, then each '+' is replaced with "%20", e.g.
                // "+1 555" becomes "%2B1+555" and then "%2B1%20555".
                Intent intent = new Intent(action, Uri.parse("tel:" + URLEncoder.encode(Uri.decode(real), "UTF-8").replace("+", "%20")));
                context.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                //can't be
            }

            // tel: links are always consumed, even if encoding throws.
            return true;
        }

        // Asset candidates load in the WebView itself; returning false means the navigation is not
        // overridden.
        if (StreamUtils.isAssetCandidate(context, url)) {
            return false;
        }

        if (url.startsWith("market:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        }

        if (url.startsWith("outapp:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(7)));
            context.startActivity(intent);
            return true;
        }

        // mailto links on Huawei devices are sent through an explicit send intent
        if (url.startsWith("mailto:") && "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
            MailTo mailTo = MailTo.parse(url);
            BaseApplication.i("mailto=" + mailTo);
            BaseApplication.i("url=" + url);
            // Subject, body and recipient are each added only when non-empty, with the recipient
            // wrapped in a one-element array.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            intent.setType("text/html");
            if (!TextUtils.isEmpty(mailTo.getSubject())) {
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            }
            if (!TextUtils.isEmpty(mailTo.getBody())) {
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            }
            if (!TextUtils.isEmpty(mailTo.getTo())) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starts with request code 22 only when the view's context is an Activity; otherwise
            // it only logs, and the link is still consumed.
            if(view.getContext() instanceof Activity){
                ((Activity)view.getContext()).startActivityForResult(intent, 22);
            } else {
                BaseApplication.e("mContext should be an instanceof Activity.");
            }
            return true;
        }

        // Every other URL goes to the Cordova default handling.
        return super.shouldOverrideUrlLoading(view, url);

    }
    
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	super.onPageStarted(view, url, favicon);
	    // Only URLs containing "standard.html?profile=" or "standard-modern.html?profile=" arm the
	    // progress check.
	    if (url.contains("standard.html?profile=") || url.contains("standard-modern.html?profile=")) {
		    showProgress = true;
		    BaseApplication.i("showProgress set to true");
		    // The Handler is bound to the calling thread's looper, and the check runs once after
		    // DEFAULT_DELAY_BEFORE_PROGRESS_BAR.
		    final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseApplication.i("check showProgress in handler");
                        if (showProgress) {
                            BaseApplication.i("check showProgress, result - still true");
                            // The view's grandparent must be a RelativeLayout holding progress1; a
                            // failed cast or a missing view is caught and logged below.
                            RelativeLayout darkenLayout = (RelativeLayout) view.getParent().getParent();
                            ProgressBar progress = (ProgressBar) darkenLayout.findViewById(R.id.progress1);
                            progress.setVisibility(View.VISIBLE);
                            // When the build flag is set, a second check 500 ms later reloads the
                            // current URL if the flag is still set.
                            if (BuildConfig.RELOAD_PAGE_IF_NOT_LOADED) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view != null) {
                                            if (showProgress) {
                                                try {
                                                    BaseApplication.i("reloading webview");
                                                    view.loadUrl(view.getUrl());
                                                } catch (Throwable t) {
                                                }
                                            }
                                        }
                                    }
                                }, 500);
                            }
                        }
                    } catch (Exception e) {
                        BaseApplication.i("exception in progressBar:" + e.getMessage());
                    }
                }
            }, DEFAULT_DELAY_BEFORE_PROGRESS_BAR);
	    }
    }
    
    /**
     * Pending checks that run after this call see false and do nothing.
     */
    public static void stopShowProgress() {
	    showProgress = false;
    }

    public SystemWebViewEngine getViewEngine() {
        return viewEngine;
    }

    public void setViewEngine(SystemWebViewEngine viewEngine) {
        this.viewEngine = viewEngine;
    }

    /**
     * Forwards network-availability changes only when its context is not a WebViewActivity, or
     * when that activity reports its web view is not destroyed. Any Throwable from the call is
     * swallowed.
     */
    public static class MyWebView extends SystemWebView {

        public MyWebView(Context context) {
            super(context);
        }

        /**
         * Constructor used when the view is created from a layout with attributes.
         */
        public MyWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setNetworkAvailable(boolean networkUp) {
            try {
                if (getContext() instanceof WebViewActivity) {
                    if (!((WebViewActivity) getContext()).isWebViewDestroyed()) {
                        super.setNetworkAvailable(networkUp);
                    }
                } else {
                    super.setNetworkAvailable(networkUp);
                }
            } catch (Throwable t) {

            }
        }


    }

    

}
