/*
 * Shows company profile pages in a web view. Pages are opened either from an incoming VIEW link or
 * from extras prepared by the static show, showProfile and showNow helpers. afterWebViewCreated
 * routes links: profile-page links are resolved through CompanyProfileManager, portal links fetch
 * profile JSON, listed hosts load straight into the web view, and the rest go to an external
 * browser. In the link cases, the parent's page setup runs later on the UI thread, after the
 * intent has been replaced by one carrying a "url" extra. The static helpers build the page URL
 * from the API host, start this activity, and report the outcome as ProfileEvents on the default
 * EventBus.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyPhone;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.rest.NetConnectionCallback;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Builds on NotificationActivity's hooks beforeWebViewCreated and afterWebViewCreated and on its
 * webView and application fields.
 */
public class ViewProfileActivity extends NotificationActivity {

    private static final String PROFILE_SUFFIX_ASSETS = "/assets";
    private static final String PROFILE_SUFFIX_WITHOUT_PROFILE = "/assets/lucy/standard.html?";
    private static final String PROFILE_SUFFIX = "/assets/lucy/standard.html?profile=";
    private static final String PROFILE_URI_MATCH = ".*://.*/assets/lucy/standard.html\\?profile=.*";

    private static final String PROFILE_STR_TO_INDEX = "?profile=";

    public static final String WERE_OPENED_EVER_LOG = "WERE_OPENED_EVER_LOG";

    public static String getProfilePrefixAndSuffix(Context context){
        return "https://" + RestClientConfiguration.getAPIServerHost(context) + PROFILE_SUFFIX;
    }

    /**
     * Ends in "?", so callers append a whole raw query string such as "profile=A%20B&shareId=7".
     */
    public static String getProfilePrefixAndSuffixWithoutProfile(Context context){
        return "https://" + RestClientConfiguration.getAPIServerHost(context) + PROFILE_SUFFIX_WITHOUT_PROFILE;
    }

    public static String getProfilePrefixOnly(Context context){
        return "https://" + RestClientConfiguration.getAPIServerHost(context) + PROFILE_SUFFIX_ASSETS;
    }

    /**
     * Works in two phases. VIEW intents are routed and the method returns, with the parent setup
     * deferred into callbacks. Any other intent gets the parent setup at once, and its "url" extra
     * is then used to look up the profile for the ad check.
     */
    @Override
    protected void afterWebViewCreated(){
        try{
            // Only ACTION_VIEW intents, which are incoming links, take the routing branch.
            if((getIntent() != null) && (getIntent().getAction() != null) && (getIntent().getAction().equals(Intent.ACTION_VIEW))){
                String url = getIntent().getDataString();

                if((url != null) && url.matches(PROFILE_URI_MATCH)){
                    int startIndex = url.lastIndexOf(PROFILE_STR_TO_INDEX);
                    Uri uri = Uri.parse(url);
                    // The profile name comes from the link's "profile" query parameter.
                    String query = uri.getQueryParameter("profile");
                    try {
                        query = URLDecoder.decode(query, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    CompanyProfileManager pmanager = InjectingRef.getManager(getApplicationContext()).get(CompanyProfileManager.class);
                    // The reload flag passed here is true. Both outcomes end in the parent setup,
                    // posted to the UI thread because it drives the web view.
                    pmanager.getProfile(query, true, new ITypedCallback<CompanyProfile>() {
                        @Override
                        public void onSucceed(CompanyProfile profile) {
                            if(profile != null){
                                storeProfileWasOpenedFlag(profile.getName());
                                // A new Intent replaces the link intent, so the parent setup reads
                                // a "url" extra that points at the profile's own view.
                                // "noOpenEvent" has to be copied over, since the old intent is
                                // dropped.
                                Intent intent = new Intent();
                                intent.putExtra("url", profile.getProfileView());
                                if(getIntent().getBooleanExtra("noOpenEvent",false)){
                                    intent.putExtra("noOpenEvent",true);
                                }
                                setIntent(intent);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewProfileActivity.super.afterWebViewCreated();
                                    }
                                });

                                // The ad is requested after the page load has been scheduled, not
                                // before.
                                if(profile.isShowAd()){
                                    showAd();
                                }
                            } else {
                                // No such profile here: the link's own page, if on an allowed host.
                                getIntent().putExtra("url", url);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewProfileActivity.super.afterWebViewCreated();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // Errors are treated like a missing profile, so the link's own URL is
                            // loaded instead.
                            onSucceed(null);
                        }
                    });
                }  else if(url != null &&
                        url.toLowerCase().matches("https://portal\\.example/profile?.*"))
                {
                    // This is a portal profile link. The URL is lowercased before matching, so the
                    // host's letter case does not matter. This branch comes before the host list
                    // below, so these links never reach the plain loadUrl branch.
                    final CompanyProfileManager pmanager = InjectingRef.getManager(getContext()).get(CompanyProfileManager.class);

                    BaseApplication.i("Url contains shareId:" + url.contains("shareId") + "  allowToOpenSharedProfile:" + application.getPreferences().getBoolean("allowToOpenSharedProfiles",false));
                    // A "shareId" anywhere in the URL, not only as a parameter name, marks the
                    // link as shared.
                    if (url.contains("shareId")) {
                        // shared profile link
                        if (application.getPreferences().getBoolean("allowToOpenSharedProfiles",false)) {
                            BaseApplication.i("Updated url to load profile: " + url);
                            Context context = getContext();

                            // The profile JSON is fetched from the link itself and saved as a
                            // temporary profile. The callback then receives the page URL built
                            // from the link's query, which becomes the "url" of a fresh intent.
                            loadFromUrlAndShowTemporarProfile(url, context, new ITypedCallback<String>() {
                                @Override
                                public void onSucceed(String profileUrl) {
                                    Intent intent = new Intent();
                                    intent.putExtra("url", profileUrl);
                                    setIntent(intent);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewProfileActivity.super.afterWebViewCreated();
                                        }
                                    });
                                }
                            });
                        } else {
                            // When shared profiles are not allowed, a fixed assistant profile is
                            // fetched instead. The original link is carried Uri-encoded in a
                            // redirectTo parameter, and because redirectTo is non-empty,
                            // showProfile builds the page URL from that query.
                            pmanager.getProfileFromJsonURL(
                                    "https://portal.example/profile?profile=DialMyApp%20Assistant&sharedProfilesAreNotAllowed",
                                    new ITypedCallback<CompanyProfile>() {
                                        @Override
                                        public void onSucceed(CompanyProfile profile) {
                                            showProfile(profile, pmanager, true, 0, null, null, null,
                                                    "profile=DialMyApp%20Assistant&sharedProfilesAreNotAllowed&redirectTo=" + Uri.encode(url));
                                        }
                                    });
                        }
                    } else {
                        // plain profile link
                        if (application.getPreferences().getBoolean("allowToOpenSharedProfiles",false)) {
                            // When shared profiles are allowed, the stored company named by the
                            // link's "profile" parameter is removed before the fetch below.
                            Uri uri = Uri.parse(url);
                            InjectingRef.getManager(application).get(CompanyProfileManager.class).removeCompany(uri.getQueryParameter("profile"));
                        }
                        // A closeAfter value of true makes showProfile use the standard page URL
                        // with the encoded name, not the profile's own view.
                        pmanager.getProfileFromJsonURL(url, new ITypedCallback<CompanyProfile>() {
                            @Override
                            public void onSucceed(CompanyProfile profile) {
                                showProfile(profile, pmanager, true);
                            }
                        });
                    }
                } else if(url != null && (url.toLowerCase().matches("https://m\\.portal\\.example/.*")
                        || url.toLowerCase().matches("https://m2\\.portal\\.example/.*")
                        || url.toLowerCase().matches("https://backend\\.example/.*")
                        || url.toLowerCase().matches("https://portal\\.example/.*")

                        || url.toLowerCase().matches("https://menu\\.carrier-a\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.carrier-b\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.utility-a\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.card-a\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.card-b\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.bank-a\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.bank-b\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.bank-c\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.vendor-a\\.example/.*")
                        || url.toLowerCase().matches("https://menu\\.vendor-b\\.example/.*")
                        || url.toLowerCase().matches("https://bank-d\\.example/centraldigital.*")
                        || url.toLowerCase().matches("https://centraldigital\\.bank-d\\.example([/?#].*)?")
                        || url.toLowerCase().matches("https://menu\\.carrier-c\\.example/.*")
                )){
                    webView.loadUrl(url);
                }  else {
                    // Any other URL, including non-https ones, is handed to an external browser,
                    // and this activity finishes.
                    openBrowser(url);
                }

                // This runs after every routing branch, including the browser branch, to pick up
                // the "pn" and "ph" parameters.
                updatePhoneNumberFromUrl(url);
                // The early return skips the second phase, which is only for intents that already
                // carry a "url" extra.
                return;
            } else {
                // For non-link intents, the parent sets up the page right away using the extras
                // already present.
                super.afterWebViewCreated();
            }
        } catch (Throwable ex){
            // A failure anywhere in routing is logged and ends the method, so the second phase
            // never runs for that intent.
            BaseApplication.i("Exception in afterWebViewCreated " + ex);
            return;
        }

        try {
            // The "url" extra is the one set by getShowProfileIntent or showNow. If it is missing,
            // the resulting exception is caught and logged below.
            String url = getIntent().getStringExtra("url");
            int startIndex = url.lastIndexOf(PROFILE_STR_TO_INDEX);
            Uri uri = Uri.parse(url);
            String query = uri.getQueryParameter("profile");
            try {
                query = URLDecoder.decode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            CompanyProfileManager pmanager = InjectingRef.getManager(getApplicationContext()).get(CompanyProfileManager.class);
            // Here the reload flag is false. The page is already loading, so this lookup only
            // feeds the opened flag and the ad check.
            pmanager.getProfile(query, false, new ITypedCallback<CompanyProfile>() {
                @Override
                public void onSucceed(CompanyProfile profile) {
                    if (profile != null) {
                        storeProfileWasOpenedFlag(profile.getName());
                        if (profile.isShowAd()) {
                            showAd();
                        }
                    }
                }
            });

            updatePhoneNumberFromUrl(url);
        } catch (Throwable ex) {
            BaseApplication.i("Exception in afterWebViewCreated " + ex);
        }
    }

    /**
     * Fetches profile JSON from a link and saves it as a local profile. It records the profile's
     * phones and name in preferences, then either shows the profile itself (null callback) or
     * passes the page URL to the callback. Failures only produce a toast, and the callback is not
     * called in that case.
     */
    public static void loadFromUrlAndShowTemporarProfile(String url, final Context context, final ITypedCallback<String> callback){
        final Uri uri = Uri.parse(url);
        final String query = uri.getEncodedQuery();
        NetRequestData requestData = new NetRequestData(RequestMethod.GET, url);

        requestData.setParser(new JsonResponseParser());

        NetConnectionCallback connectionCallback = new NetConnectionCallback() {
            @Override
            public void onSuccess(NetResponseData response) {
                // The body is expected to be a JSON object holding a "profile" object. Without it,
                // getJSONObject throws and the JSON toast below is shown.
                JSONObject body = (JSONObject) response.getBody();

                try{
                    JSONObject json = body.getJSONObject("profile");
                    // optLong returns 0 when "version" is absent, so a missing or zero version is
                    // stored as 1.
                    long version = json.optLong("version");
                    if(version == 0){
                        json.put("version", 1);
                    }
                    // The link's shareId is written into the saved JSON so the stored profile
                    // keeps it.
                    String shareId = uri.getQueryParameter("shareId");
                    if(!TextUtils.isEmpty(shareId)){
                        json.put("shareId", shareId);
                    }
                    CompanyProfileManager pmanager = InjectingRef.getManager(context).get(CompanyProfileManager.class);
                    // If the JSON has no "profile" name, the literal default is used as the name.
                    String profileName = json.optString("profile", "debug_profile_temporar");
                    // The assistant profile overwrites its regular file. Every other name is saved
                    // under name + "_temp", while reloadProfile is still given the plain name.
                    java.io.File profileFile = profileName.equals("DialMyApp Assistant") ? pmanager.getCompanyFileV1(profileName) : pmanager.getCompanyFileV1(profileName + "_temp");
                    pmanager.save(profileFile, json);
                    CompanyProfile profile = pmanager.reloadProfile(profileName);
                    // Collecting into a Set drops duplicate numbers across the profile's phones.
                    Set<String> phones = new HashSet<>();
                    Iterator<CompanyPhone> it = profile.getPhones().iterator();
                    CompanyPhone phone;
                    while (it.hasNext()) {
                        phone = it.next();
                        phones.add(phone.getPhone());
                    }

                    // These two preference entries record the temporary profile's phone numbers
                    // and its name.
                    InjectingRef.getManager(context).getApplicationInstance().getPreferences().putStringSet("debug_profile_temporar_phones", phones);
                    InjectingRef.getManager(context).getApplicationInstance().getPreferences().putString("temp_profile", profileName);

                    // With no callback, the profile is shown at once with the link's query as
                    // redirectTo, so the page URL is prefix + "?" + query.
                    if(callback == null) {
                        showProfile(profile, pmanager, true, 0, null, null, null, query);
                        return;
                    }
                    String profileUrl = getProfilePrefixAndSuffixWithoutProfile(context) + query;

                    callback.onSucceed(profileUrl);
                } catch (JSONException e) {
                    // The toast goes through the application's runOnUiThread because this network
                    // callback may not be on the UI thread.
                    InjectingRef.getManager(context).getApplicationInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Something wrong with the JSON format", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(final Exception e) {
                InjectingRef.getManager(context).getApplicationInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Network failures show the exception message, and the callback is never
                        // invoked.
                        Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        requestData.setCallback(connectionCallback);

        // The request is queued through NetConnection, so this method returns before either
        // callback runs.
        NetConnection.getInstance(context).runJSONTask(requestData);
    }

    /**
     * "pn" is Base64 text decoded as UTF-8 and trimmed, then passed to PhoneManager along with the
     * raw "ph" value. Nothing happens when "pn" is absent or empty. Invalid Base64 makes
     * Base64.decode throw, and that exception reaches the caller's catch block.
     */
    private void updatePhoneNumberFromUrl(String url) throws UnsupportedEncodingException {
        Uri uri = Uri.parse(url);
        String pn = uri.getQueryParameter("pn");
        String phone = uri.getQueryParameter("ph");
        BaseApplication.i("phone number from query string:"+pn);

        if(!TextUtils.isEmpty(pn)){
            byte[] data = Base64.decode(pn, Base64.DEFAULT);
            String text = new String(data, "UTF-8");

            if(!TextUtils.isEmpty(text)){
                text = text.trim();
            }

            InjectingRef.getManager(getActivity()).get(PhoneManager.class).setPhoneNumberFromUrl(text, phone);
        }
    }

    /**
     * The activity finishes after starting the browser, so no blank profile screen is left behind.
     */
    private void openBrowser(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
        finish();
    }

    /**
     * The defaults are reload false, FLAG_ACTIVITY_CLEAR_TOP, and no push data.
     */
    public static void show(CompanyProfileManager pmanager, String cprofile, final boolean closeAfter) {
        show(pmanager, cprofile, closeAfter, false);
    }

    public static void show(CompanyProfileManager pmanager, String cprofile, final boolean closeAfter, boolean reload) {
        show(pmanager, cprofile, closeAfter, reload, Intent.FLAG_ACTIVITY_CLEAR_TOP, null);
    }

    /**
     * The profile is loaded asynchronously using the reload flag, then passed to showProfile. A
     * null result there posts STATUS_FAILED_TO_SHOW.
     */
    public static void show(final CompanyProfileManager pmanager, String cprofile, final boolean closeAfter,
                            boolean reload, final int aditionalIntentFlags, final String pushData) {
        pmanager.getProfile(cprofile,reload, new ITypedCallback<CompanyProfile>() {
            @Override
            public void onSucceed(CompanyProfile profile) {
                showProfile(profile,pmanager, closeAfter, aditionalIntentFlags, pushData, null, null);
            }
        });
    }

    public static void show(CompanyProfileManager pmanager, String cprofile) {
        show(pmanager, cprofile, false);
    }

    /**
     * The overloads chain down to the eight-argument form, filling the remaining arguments with
     * CLEAR_TOP and nulls.
     */
    public static void showProfile(CompanyProfile profile, CompanyProfileManager  pmanager, final boolean closeAfter) {
        showProfile(profile,pmanager,closeAfter, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static void showProfile(CompanyProfile profile, CompanyProfileManager  pmanager,
                                   final boolean closeAfter, final int aditionalIntentFlags){
        showProfile(profile,pmanager,closeAfter, aditionalIntentFlags, null, null, null);
    }

    public static void showProfile(CompanyProfile profile, CompanyProfileManager  pmanager,
                                   final boolean closeAfter, final int aditionalIntentFlags, final String pushData, final String originalPhoneNumber, final String intentSetProps){
        showProfile(profile, pmanager, closeAfter, aditionalIntentFlags, pushData, originalPhoneNumber, intentSetProps, null);
    }

    /**
     * Chooses the page URL in this order. A non-empty redirectTo gives the page without a profile
     * plus redirectTo. Otherwise, when closeAfter is false and redirectTo is null, the profile's
     * own view is used, or failing that its app JSON, or failing that the standard URL. Every
     * other case uses the standard URL with the encoded name. An empty but non-null redirectTo
     * with closeAfter false therefore gets the standard URL.
     */
    public static void showProfile(CompanyProfile profile, CompanyProfileManager  pmanager,
                                   final boolean closeAfter, final int aditionalIntentFlags, final String pushData, final String originalPhoneNumber, final String intentSetProps, final String redirectTo)
    {
        // A null profile posts the failure event and starts nothing.
        if(profile == null) {
            EventBus.getDefault().post(new ProfileEvents(ProfileEvents.STATUS_FAILED_TO_SHOW));
            return;
        }
        String profileView = getProfilePrefixAndSuffix(pmanager.application.getApplicationContext()) + MessageManager.encodeURIComponent(profile.getName());
        if(!TextUtils.isEmpty(redirectTo)){
            profileView = getProfilePrefixAndSuffixWithoutProfile(pmanager.application.getApplicationContext()) + redirectTo;
        } else{
            if (!closeAfter && redirectTo == null){
                profileView = profile.getProfileView();
                if (profileView == null){
                    JSONObject app = profile.getProfileViewApp();
                    if (app != null){
                        // When the profile has no view but does describe an app, that app is
                        // launched instead, and no ProfileEvents is posted.
                        pmanager.startActivity(app);
                        return;
                    }
                    profileView = getProfilePrefixAndSuffix(pmanager.application.getApplicationContext()) + MessageManager.encodeURIComponent(profile.getName());
                }
            }
        }

        Intent intent = getShowProfileIntent(pmanager, profile, profileView, pushData, aditionalIntentFlags, originalPhoneNumber, intentSetProps);
        pmanager.startActivity(intent);
        // Success is posted as soon as startActivity has been called, without waiting for the page
        // to load.
        EventBus.getDefault().post(new ProfileEvents(ProfileEvents.STATUS_SUCCESSFULLY_SHOWN));
        return;
    }

    public static Intent getShowProfileIntent(CompanyProfileManager  pmanager, CompanyProfile profile, String url, String pushData){
        return getShowProfileIntent(pmanager, profile, url, pushData, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static Intent getShowProfileIntent(CompanyProfileManager  pmanager, CompanyProfile profile, String url, String pushData,
                                              int aditionalIntentFlags){
        // The short forms pass "" as originalPhoneNumber and null as intentSetProps.
        return getShowProfileIntent(pmanager, profile, url, pushData, aditionalIntentFlags, "", null);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is always set because the intent is started from the application
     * context. setFlags replaces any earlier flags. "no_title" reads the profile JSON's "no-title"
     * and defaults to false.
     */
    public static Intent getShowProfileIntent(CompanyProfileManager pmanager, CompanyProfile profile, String url, String pushData,
                                              int aditionalIntentFlags, String originalPhoneNumber, String intentSetProps){
        return new Intent(pmanager.application, ViewProfileActivity.class)
                .putExtra("icon", profile.getLogo())
                .putExtra("title", profile.getName())
                .putExtra("url", url)
                .putExtra("push_data", pushData)
                .putExtra("no_title", profile.getJSON().optBoolean("no-title"))
                .putExtra("originalPhoneNumber", originalPhoneNumber)
                .putExtra("intent_set_props", intentSetProps)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | aditionalIntentFlags)
                ;

    }

    /**
     * Capitalizes the first letter before a synchronous lookup, so "acme" is looked up as "Acme".
     * An empty name throws on charAt(0).
     */
    public static void showNow(CompanyProfileManager  manager, String cprofile){
        cprofile = Character.toUpperCase(cprofile.charAt(0)) + cprofile.substring(1);
        CompanyProfile profile = manager.getProfile(cprofile);
        // An unknown profile still opens the standard page for that name, with no title shown.
        if(profile == null){
            String profileView = getProfilePrefixAndSuffix(manager.application.getApplicationContext()) +
                MessageManager.encodeURIComponent(cprofile);

            manager.startActivity(new Intent(manager.application, ViewProfileActivity.class)
                    .putExtra("url", profileView)
                    .putExtra("no_title", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            // A known profile is shown with closeAfter false, which prefers its own view.
            showProfile(profile, manager, false);
        }
    }

    /**
     * This is the payload posted on the default EventBus by showProfile.
     */
    public static class ProfileEvents {

        private int status;

        /**
         * The status codes are public static fields, not final ones, and subscribers compare them
         * against getStatus.
         */
        public static int STATUS_SUCCESSFULLY_SHOWN = 1;
        public static int STATUS_FAILED_TO_SHOW = 2;

        public ProfileEvents(int status){
            this.status = status;
        }

        public int getStatus(){
            return  status;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void beforeWebViewCreated() {
        // The parent's preparation runs first, then props are applied before the web view exists.
        super.beforeWebViewCreated();

        checkIntentSetProps();
    }

    /**
     * The "intent_set_props" extra is JSON array text. It is wrapped as {"set_props": [...]} and
     * passed to PhoneUtils.parseConfig. Parse errors are logged and otherwise ignored.
     */
    private void checkIntentSetProps(){
        try {
            if (getIntent().hasExtra("intent_set_props")) {
                final String props = getIntent().getStringExtra("intent_set_props");
                if (!TextUtils.isEmpty(props)){
                    JSONObject json = new JSONObject().put("set_props", new JSONArray(props));
                    InjectingRef.getManager(application).get(PhoneUtils.class).parseConfig(json);
                }
            }
        } catch (Exception e){
            i("getIntentSetProps: " + e.getLocalizedMessage());
        }
    }

    private void storeProfileWasOpenedFlag(String profileName){
    }
}
