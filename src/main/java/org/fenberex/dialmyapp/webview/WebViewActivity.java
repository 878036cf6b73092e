/*
 * Hosts a Cordova web view that shows one page whose URL comes from the launching intent, and
 * serves as the CordovaInterface through which plugins start activities and request permissions.
 * onCreate inflates the layout, builds and attaches the web view, registers the JavaScript
 * connector and then loads the URL. The steps run in that order because each one uses what the
 * step before it created. While the activity is resumed, a call-state listener shows or hides an
 * end-call panel over the page. Permission results go either to first-launch handling or to the
 * plugin that asked, looked up by request code, and onDestroy tears the web view down step by
 * step.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.UtilsHuawei;

public class WebViewActivity extends AppAwareActivity implements CordovaInterface {
	/**
	 * Name under which platformConnector is exposed to page JavaScript; onDestroy removes the
	 * interface under the same name, so both places must use this one constant.
	 */
	public static final String LUCY_CONNECTOR = "__LucyConnector__";
	/**
	 * Static, so it lasts for the whole process: the protected-apps alert in onCreate is shown at
	 * most once per process even if the activity is created many times.
	 */
	public static boolean dontShowHuaweiDialogAgainInThisRun = false;
	/**
	 * Request code reserved for the app's own bulk permission request; onRequestPermissionsResult
	 * checks it before looking in pluginsAskedPermissions, so a plugin that uses 124 never gets
	 * its result.
	 */
	protected final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	protected static final String EXTRA_URL = "url";
	protected static final String EXTRA_PUSH_DATA = "push_data";
	private CordovaPlugin activityResultCallback;
	private boolean activityResultKeepRunning;
	private boolean keepRunning;
	private DiscoveryManager discoveryManager;
	private GCMManager gcmManager;
	private TelephonyManager telephonyManager;
	protected CordovaWebView webView;
	protected PhoneManager phoneManager;
	public PlatformConnector platformConnector;
	/**
	 * Maps a request code to the plugin waiting for that permission result; a second request with
	 * the same code replaces the earlier plugin. It is set to null at the start of onDestroy.
	 */
	Map<Integer, CordovaPlugin> pluginsAskedPermissions = new HashMap<>();
	private LinearLayout panel;
	private Button reject;
	private static final int DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE = 1234;
	private static final String INTENT_KEY = "intent_key";
	private static final int SCHEDULE_WAKEUP_USERDATA_DELAY = 30;
	/**
	 * Set to true by afterWebViewDestroyed and back to false by initiateWebView, so callers can
	 * tell whether the engine has been torn down.
	 */
	private boolean isWebViewDestroyed = false;
    public boolean isWebViewDestroyed() {
        return isWebViewDestroyed;
    }

    public CordovaWebView getWebView() {
        return webView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the URL extra so onCreate can tell, after the system recreates the activity, that
        // it came back with the same URL.
        if(getIntent() != null) {
            outState.putString("urlFromIntent", getIntent().getStringExtra(EXTRA_URL));
        }
        super.onSaveInstanceState(outState);
        if (webView != null)
            ((WebView) webView.getView()).saveState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (webView != null)
            ((WebView) webView.getView()).restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// checkReCreateLogic may replace the intent with a stored one, so it must run before any
		// getIntent() read below.
		super.onCreate(savedInstanceState);
		checkReCreateLogic();

		if (DMAController.getStoppedState(getApplicationContext())) {
			return;
		}

		// Example: the activity was opened with url "…?id=5" and is recreated with the same url.
		// The saved and current values match case-insensitively, so noOpenEvent is set, and
		// afterWebViewCreated later appends "&noOpenEvent=true".
		if (PreferenceManager.getDefaultSharedPreferences(application).getBoolean("dma_no_open_event_on_activity_removed", BuildConfig.NO_OPEN_EVENT_ON_ACTIVITY_REMOVED)) {
			if (savedInstanceState != null
					&& getIntent() != null
					&& getIntent().getStringExtra(EXTRA_URL) != null
					&& (getIntent().getStringExtra(EXTRA_URL)).equalsIgnoreCase(
							savedInstanceState.getString("urlFromIntent"))) {
				BaseApplication.i("Setting up the noOpenEvent, as activity returned with same url=" + savedInstanceState.getString("urlFromIntent"));
				getIntent().putExtra("noOpenEvent", true);
			}
		}

        // The order matters: beforeWebViewCreated inflates the layout that holds R.id.webview,
        // initiateWebView adds the web view to that layout, and initializedOnPermissionsGranted
        // needs webView to register the connector and load the URL.
        beforeWebViewCreated();

        initiateWebView();

        initializedOnPermissionsGranted();

        // The static flag is set before the alert is shown, so a second onCreate in the same
        // process skips the alert whatever the user chooses.
        if (application.getConfiguration().shouldShowHuaweiDialog() && !dontShowHuaweiDialogAgainInThisRun) {
            dontShowHuaweiDialogAgainInThisRun = true;
            UtilsHuawei.handleProtectedAppsAlert(this,
                    getString(R.string.huawei_dialog_title),
                    getString(R.string.huawei_dialog_message),
                    getString(R.string.huawei_dialog_ok_button),
                    getString(R.string.huawei_dialog_dont_show_again));
        }
	}

	@Override
	protected void onResume() {
		BaseApplication.i("handleResume");
		super.onResume();

		if (DMAController.getStoppedState(getApplicationContext())) {
			return;
		}
		// Starts call-state updates only while resumed; onPause switches them off with
		// LISTEN_NONE. Any exception here is only logged, so resuming continues.
		try {
			telephonyManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		}
		catch (Exception e) {
			BaseApplication.i("Exception in TelephonyManager listener: " + e);
		}
		if (webView != null) {
			BaseApplication.i("handleResume for webview");
			webView.handleResume(true);
		}
	}

	@Override
	protected void onPause() {
		// In the stopped state onResume never registered the listener, so pause only calls through
		// to the superclass.
		if (DMAController.getStoppedState(getApplicationContext())) {
			super.onPause();
			return;
		}

		try {
			telephonyManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e) {
			BaseApplication.i("Exception in TelephonyManager listener: " + e);
		}

		if (DMAController.getStoppedState(getApplicationContext()))
			return;

		super.onPause();

		if (webView != null) {
			BaseApplication.i("handlePause for webview");
			webView.handlePause(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When the preference (default from the build config) is true, the activity finishes as
		// soon as it is no longer visible, which leads to the teardown in onDestroy.
		if(PreferenceManager.getDefaultSharedPreferences(application).getBoolean("dma_stop_webview_in_on_stop", BuildConfig.CLOSE_WEBVIEW_IN_ON_STOP)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Any Throwable during teardown is logged and swallowed, so super.onDestroy below always
		// runs.
		try {
			pluginsAskedPermissions = null;
			if (DMAController.getStoppedState(getApplicationContext())) {
				super.onDestroy();
				return;
			}
			// The ad hook runs first, while the web view is still in the layout. Then the
			// connector is removed, the view is detached, and the engine is destroyed last in
			// afterWebViewDestroyed.
			beforeWebViewDestroyed();
			((WebView) webView.getView()).removeJavascriptInterface(LUCY_CONNECTOR);
			((LinearLayout) findViewById(R.id.webview)).removeView(webView.getView());
			((WebView) webView.getView()).removeAllViews();
			afterWebViewDestroyed();
			webView = null;
		} catch (Throwable ex) {
			i("exception in onDestroy:" + ex.getMessage());
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows the end-call panel while a call is ringing or active, but only if both the build flag
	 * and the "DMA_show_reject_button" preference (default true) allow it. When the line goes idle
	 * the panel is hidden whatever those settings are.
	 */
	private PhoneStateListener callStateReceiver = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			i("onCallStateChanged, state=" + state + " , incomingNumber=" + incomingNumber);
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					panel.setVisibility(View.GONE);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (BuildConfig.SHOW_REJECT_BUTTON
							&& application.getPreferences().getBoolean("DMA_show_reject_button", true)) {
						panel.setVisibility(View.VISIBLE);
						reject.setVisibility(View.VISIBLE);
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (BuildConfig.SHOW_REJECT_BUTTON
							&& application.getPreferences().getBoolean("DMA_show_reject_button", true)) {
						panel.setVisibility(View.VISIBLE);
						reject.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		}
	};

	private View mAdView = null;

    /**
     * Acts only when mAdView is set. It looks up a static beforeWebViewDestroyed(Activity, View,
     * View) by class name through reflection and passes it the ad view and the web view container.
     * If the class or method is not present, the error is printed and nothing else happens.
     */
    protected void beforeWebViewDestroyed() {
        if (mAdView != null) {
            Class<?> c;
            try {
                c = Class.forName("org.fenberex.dialmyapp.util.ProdFlavorBehavior");
                Method method = c.getDeclaredMethod("beforeWebViewDestroyed", Activity.class, View.class, View.class);
                method.invoke(null, this, mAdView, findViewById(R.id.webview));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Click handler for the advert close button wired in beforeWebViewCreated; it runs the same ad
     * teardown used before the web view is destroyed.
     */
    public void closeAdvert(View closeBnt) {
        beforeWebViewDestroyed();
    }

    protected void afterWebViewDestroyed() {
        // Stops loading, notifies plugins and destroys the engine only if init ran.
        // isWebViewDestroyed is set either way. webView must still be non-null here.
        if(webView.isInitialized()) {
			webView.stopLoading();
			webView.getPluginManager().onDestroy();
			webView.getEngine().destroy();
			webView.hideCustomView();
		}
        isWebViewDestroyed = true;
    }

    protected void beforeWebViewCreated() {
        // Must run before initiateWebView and before the call listener can fire, because panel,
        // reject and the R.id.webview container all come from this layout.
        setContentView(R.layout.dma_webview);

		findViewById(R.id.button_close_advert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAdvert(v);
			}
		});

		panel = (LinearLayout) findViewById(R.id.button_panel);
		reject = (Button) findViewById(R.id.endCallButton);
		reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If endCall reports failure and notification-listener use is allowed (by build
				// flag or preference) and READ_PHONE_STATE is granted, it offers the
				// notification-permission dialog. The panel is hidden in every case.
				if (!phoneManager.endCall()) {
					if ((BuildConfig.CAN_USE_NOTIFICATION_LISTENER
						|| phoneManager.application.getPreferences().getBoolean("can_use_notification_listener", false))
						&& ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
						PhoneUtils.checkIfNotificationPermissionNotGrantedAndShowDialog(phoneManager, WebViewActivity.this, true, null,
								null, null);
					}
				}
				panel.setVisibility(View.GONE);
			}
		});
	}

    protected void afterWebViewCreated() {
		// Settings are applied again here before loading. A URL that fails isDialMyAppUrl is
		// logged and never loaded.
		if (getIntent() == null)
			return;
		String url = getIntent().getStringExtra(EXTRA_URL);
		setWebViewSettings();
		if (url != null) {
			if (!isDialMyAppUrl(url)) {
				BaseApplication.i("url mismatch; skip loading");
				return;
			}

			if (BuildConfig.USE_MODERN_PAGE) {
				url = url.replace("standard.html", "standard-modern.html");
			}
			if (getIntent().getBooleanExtra("noOpenEvent", false)) {
				url = url + "&noOpenEvent=true";
				BaseApplication.i("Url noOpenEvent=" + url);
			}
			webView.loadUrl(url);
		}
	}

	private static boolean isDialMyAppUrl(String url) {
		Uri uri = Uri.parse(url.trim());
		String scheme = uri.getScheme();
		String authority = uri.getEncodedAuthority();
		String host = uri.getHost();
		// A relative or unparsable URL leaves scheme, authority or host null and is rejected.
		if (scheme == null || authority == null || host == null) {
			return false;
		}
		if (!"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		// Rejecting '@' and '\\' stops user-info or backslash tricks where the parsed host differs
		// from the host another parser would use.
		if (authority.indexOf('\\') >= 0 || authority.indexOf('@') >= 0) {
			return false;
		}
		return host.toLowerCase().matches("[a-z0-9-]*\\.dialmyapp\\.com");
	}

    protected void initiateWebView() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.webview);
		// Plugin entries and preferences come from the app's config parser. The intent extras are
		// then layered on as the preferences bundle, so launch extras can override config values.
		ConfigXmlParser parser = new DMAConfigXmlParser();
		parser.parse(this);
		CordovaPreferences prefs = parser.getPreferences();
		prefs.setPreferencesBundle(getIntent().getExtras());
		ArrayList<PluginEntry> pluginEntries = parser.getPluginEntries();
		// The chrome client and CordovaWebViewImpl share the engine that the web view client owns,
		// so all three work on the same WebView.
		PlatformWebViewClient webViewClient = createWebViewClient(this, prefs);
		PlatformWebChromeClient chromeClient = createWebChromeClient(this, prefs, webViewClient.getViewEngine());
		webView = new CordovaWebViewImpl(webViewClient.getViewEngine());
		webView.init(this, pluginEntries, prefs);
		((WebView)webView.getView()).setWebChromeClient(chromeClient);
		webView.getView().setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(webView.getView());
		// Cookie handling is set up before any page loads, so the first request can already store
		// cookies.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		setWebViewSettings();
        isWebViewDestroyed = false;
	}

    protected PlatformWebViewClient createWebViewClient(WebViewActivity activity, CordovaPreferences prefs) {
        return new PlatformWebViewClient(activity, prefs);
    }

	private PlatformWebChromeClient createWebChromeClient(Context context, CordovaPreferences prefs, SystemWebViewEngine viewEngine) {
		return new PlatformWebChromeClient(context, getString(R.string.dialmyapp_name), prefs, viewEngine);
	}

	protected void setWebViewSettings() {
		WebSettings webSettings = ((WebView) webView.getView()).getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		// A fixed 100 percent zoom keeps the page layout independent of the system font-size
		// setting.
		webSettings.setTextZoom(100);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Example: with prefix "P" the result reads "P.DMA/<version>:<number> (Linux; U; Android
		// <release>; <model> Build/<id>) <deviceId>; dmaPackage <package>". Without a
		// configuration the "P." part is left out.
		String userAgent = "";
		IConfiguration config = application.getConfiguration();
		if (config != null) {
			userAgent += config.getUserAgentStringPrefix(application) + ".";
		}
		userAgent += "DMA/" + discoveryManager.getAppVersion() + ":" + discoveryManager.getAppVersionNumber() + " (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ") " + application.getDmaDeviceId();
		userAgent += "; dmaPackage " + BaseApplication.getPackageForNetwork(application);
		webSettings.setUserAgentString(userAgent);
		// The cache mode can be overridden through the "DMA_CACHE_MODE" preference; otherwise
		// cached content is used before the network.
		int cacheMode = PreferenceManager.getDefaultSharedPreferences(application).getInt("DMA_CACHE_MODE", WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setCacheMode(cacheMode);
    }

	@Override
	public void onBackPressed() {
		if (DMAController.getStoppedState(getApplicationContext())) {
			onFinalBack();
			return;
		}
		// Back first walks the page history, and only leaves the activity when there is none or
		// the app is in the stopped state.
		if (webView != null && webView.canGoBack()) {
			((WebView) webView.getView()).goBack();
		} else {
			onFinalBack();
		}
	}

	protected void onFinalBack() {
		super.onBackPressed();
	}

	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	@Override
	public Context getContext() {
		// Returns the base context, not the activity itself; callers that need the activity use
		// getActivity.
		return this.getBaseContext();
	}

	/**
	 * Remembers the plugin so onActivityResult can forward the result to it; the current
	 * keepRunning value is saved before it is cleared for a non-null plugin.
	 */
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;
		if (command != null) {
			this.keepRunning = false;
		}

		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the most recently registered plugin gets the result, whatever the request code; a
		// RuntimeException it throws is logged and does not reach the system.
		CordovaPlugin callback = this.activityResultCallback;
		if (callback != null) {
			try {
				callback.onActivityResult(requestCode, resultCode, data);
			} catch (RuntimeException e) {
				BaseApplication.i("exception in callback" + e);
			}
		}
	}

	public ExecutorService getThreadPool() {
		return application.getSharedExecutor().getExecutor();
	}

	/**
	 * The plugin is stored before the request is made, so the result can be routed back in
	 * onRequestPermissionsResult.
	 */
	public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
		pluginsAskedPermissions.put(requestCode, plugin);
		ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	}

	public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
		pluginsAskedPermissions.put(requestCode, plugin);
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	public boolean hasPermission(String permission) {
		return PermissionUtils.checkPermissionGranted(application.getApplicationContext(), permission);
	}

	private void initializedOnPermissionsGranted() {
		JSONObject pushData = null;
		// Invalid push JSON is logged and the connector gets null push data instead of failing
		// onCreate.
		String push_data = getIntent().getStringExtra(EXTRA_PUSH_DATA);
		if (push_data != null) {
			try {
				pushData = new JSONObject(push_data);
			} catch (JSONException e) {
				BaseApplication.e(e.getMessage());
			}
		}
		this.platformConnector = new PlatformConnector(application, pushData);
		Bundle sharedProps = getIntent().getBundleExtra("sharedProps");
		if (sharedProps != null) {
			// Each entry of the optional "sharedProps" bundle becomes a shared property on the
			// connector before the page loads, so the page can read them on its first access.
			for (String k : sharedProps.keySet()) {
				platformConnector.setSharedProp(k, sharedProps.get(k));
			}
		}
		((WebView) webView.getView()).addJavascriptInterface(platformConnector, LUCY_CONNECTOR);
		afterWebViewCreated();
	}
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		i("onRequestPermissionsResult called");
		if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
			i("requestCode=REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS. permissions=" + permissions + " grantResults=" + grantResults);
			int ind = 0;
			for (String permission : permissions) {
				// grantResults is read in step with permissions through ind. Example: a granted
				// android.permission.READ_PHONE_STATE is reported as "READ_PHONE_STATE:0" and a
				// denied one ends with ":-1".
				GAManager.sendPermissionsStatic(application, "permissions_result", permission.replace("android.permission.", "") + ":" + grantResults[ind]);
				if (Manifest.permission.READ_PHONE_STATE.equalsIgnoreCase(permission)) {
					final UserDataManager udm = InjectingRef.getManager(getApplicationContext()).get(UserDataManager.class);
					// Once phone-state permission has been answered, a user-data update is
					// scheduled 30 seconds later and the messaging report is requested again.
					udm.executeDelayed(new Runnable() {
						@Override
						public void run() {
							udm.trySendUpdate(false);
						}
					}, SCHEDULE_WAKEUP_USERDATA_DELAY, TimeUnit.SECONDS);
					gcmManager.forceReportLater(2);
				}
				ind++;
			}

			// First-launch handling runs only after the bulk permission request has returned,
			// whatever the user granted.
			runFirstTimeStart();
			return;
		}
		if (pluginsAskedPermissions.containsKey(requestCode)) {
			CordovaPlugin plugin = pluginsAskedPermissions.get(requestCode);
			try {
				// The entry is removed before dispatch, so each request is answered once; a
				// JSONException from the plugin is only printed.
				pluginsAskedPermissions.remove(requestCode);
				plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void runFirstTimeStart() {
		final CompanyProfileManager profileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
		// The flag is cleared right away, so a later call does nothing even if the bloomer update
		// never arrives.
		boolean firstLaunch = profileManager.isFirstLaunch();
		BaseApplication.i("firstLaunch=" + firstLaunch);
		if (firstLaunch) {
			profileManager.setFirstLaunch(false);
			InboxActivity.shouldLoadOnResume = true;
			BaseApplication.i("firstLaunch inside");
			final BloomerManager bloomerManager = InjectingRef.getManager(application).get(BloomerManager.class);
			// One-shot listener: it removes itself on the first update. A non-empty profile other
			// than the default name stops the web view on the UI thread and, if the build allows,
			// opens that profile. Every exception is ignored.
			bloomerManager.addListener(new BloomerManager.BloomerUpdateListener() {
				@Override
				public void onBloomerUpdate() {
					BaseApplication.i("bloomer updated");
					bloomerManager.removeListener(this);
					try {
						final String profileToShow = getMostRecentProfileFromSmsCallLogs();
						BaseApplication.i("profileToShow=" + profileToShow);
						if (!TextUtils.isEmpty(profileToShow) && !"DialMyApp".equals(profileToShow)) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (webView!=null) {
										webView.stopLoading();
									}
								}
							});
							if (BuildConfig.SHOULD_SHOW_PROFILE_FIRST_LAUNCH) {
								ViewProfileActivity.show(profileManager, profileToShow);
							}
						}
					}
					catch (Exception e) {
						// Ignore all
					}
				}
			});
		}
	}

	protected boolean checkAllPermissions() {
		// Uses the same request code that onRequestPermissionsResult handles in its first branch.
		return PermissionUtils.checkAllPermissions(this, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
	}

	/**
	 * Restores the last stored intent when the activity is launched from history;
	 * otherwise stores the current intent.
	 */
	private void checkReCreateLogic() {
		// Any failure while restoring or storing is only logged, so onCreate continues with the
		// intent it has.
		try {
			if (getIntent() != null && (getIntent().getFlags() &
					Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				try {
					BaseApplication.i("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY detected");
					String uriS  = application.getPreferences().getString(INTENT_KEY);
					// The intent stored by an earlier normal launch is parsed back; if parsing
					// throws, the history intent is kept.
					Intent orInt = Intent.parseUri(uriS, Intent.URI_INTENT_SCHEME);
					if (orInt != null) {
						if (!uriS.contains("action=")) {
							// the stored intent had no action
							orInt.setAction(null);
						}
						setIntent(orInt);
						BaseApplication.i("ReCreate: intent restored: " +
								orInt.toUri(Intent.URI_INTENT_SCHEME));
					}
				} catch (Exception ex) {
					BaseApplication.i("ReCreate: restore intent exception: " +
							ex.getLocalizedMessage());
				}
			} else {
				//store every new intent in the preferences
				if (getIntent() != null) {
					// Each normal launch overwrites the stored intent, so only the latest one can
					// be restored.
					String intentToSave = getIntent().toUri(Intent.URI_INTENT_SCHEME);
					application.getPreferences().putString(INTENT_KEY, intentToSave);
					BaseApplication.i("ReCreate: intent stored: " + intentToSave);
				}
			}
		} catch (Exception ex) {
			BaseApplication.i("checkReCreateLogic ex: " + ex.getLocalizedMessage());
		}
	}

	private String getMostRecentProfileFromSmsCallLogs() {
		return null;
	}

	@Override
	public AppCompatActivity getActivity() {
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	protected void showAd() {
	}
}
