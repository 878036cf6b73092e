/*
 * Keeps an in-memory index of company profiles keyed by name and of phone numbers keyed to company
 * names, loads it from saved JSON, merges server updates into it and writes it back to the
 * address-book file. Updates arrive by three routes: a check request for one number or profile, a
 * POST of known versions, or a CDN listing fetched with ETag caching and downloaded in portions.
 * Each route parses its response into a separate scratch instance with loadUpdateFromJson, then
 * commitUpdate merges it into this one. commitUpdate waits for each profile's prefetch, rewires
 * the phone entries, saves, syncs contacts and notifies. A phones value may be a company name, a
 * LinkedList of callbacks waiting on a lookup, or the NONE marker, so readers check its type
 * first.
 */
package org.fenberex.dialmyapp.company;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;
import org.fenberex.dialmyapp.rest.NetConnectionCallback;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Holds its own state (profiles and phones)
 */
class CompanyProfileManagerState {
    /**
     * JSON key whose long value is handed to bloomerManager.requestBloomer at the end of every
     * load; when the key is missing, optLong supplies 0.
     */
    public static final String BLOOMER = "bloomer";
    private static final String NAME      = "CompanyProfileManagerState";
    /**
     * Sentinel compared by identity in phone lookups; getPhone and getPhoneWithoutServerCall both
     * return null when they meet it.
     */
    private static final Object NONE = new Object();
    public static final String VERSION = "version";
    /**
     * JSON key that picks the branch in loadFromJson: 0 (also the value when the key is missing)
     * is an incremental update, 2 the older full list, 3 the layout save writes; any other value
     * throws IllegalStateException.
     */
    public static final String FORMAT = "format";
    /**
     * Number of profiles downloaded together in one CDN portion; the
     * DMA_CDN_UPDATE_PROFILE_PORTION_SIZE preference overrides it.
     */
    private static final int DMA_CDN_UPDATE_PROFILE_PORTION_SIZE = 10;
    /**
     * Preference holding the ETag of the last CDN listing, sent back as If-None-Match.
     */
    private static final String ETAG_KEY = "DMA_PROFILES_ETAG_KEY";
    /**
     * Preference holding the raw listing body saved with that ETag; a 304 answer is parsed from
     * this copy.
     */
    private static final String ETAG_VALUE = "DMA_PROFILES_ETAG_VALUE";
    private static final int DEFAULT_DELAY_REQUEST_UPDATE = 20;
    private static final String KEY_DEFAULT_DELAY_REQUEST_UPDATE_CPMS = "KEY_DEFAULT_DELAY_REQUEST_UPDATE_CPMS";
    /**
     * Fraction of the update period that must pass before updatePeriodPassed is true; with the
     * default 23 h period that is 0.90 × 82,800,000 = 74,520,000 ms, about 20.7 h.
     */
    private static final float DEFAULT_PASSED_PERIOD_COEF = 0.90f;
    private static final String KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS = "KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS";
    /**
     * Mask that turns a signed digest byte into 0–255 before it is printed as hex; byte -1 becomes
     * 255 and prints as "ff".
     */
    private static final int FF_VALUE = 0xFF;

    /**
     * Version of the whole index. Load paths only raise it, while commitUpdate copies any positive
     * update version over it. It is sent as sync-since by createUpdateRequestJson and written by
     * save.
     */
    long version;
    private final CompanyProfileManager manager;
    /**
     * Profiles keyed by the name each profile reports; items whose name is null are dropped during
     * loading.
     */
    private final ConcurrentHashMap<String, CompanyProfile> companies = new ConcurrentHashMap<String, CompanyProfile>();
    /**
     * Phone number to company-name String, to a LinkedList of callbacks waiting for a lookup in
     * flight, or to NONE. Only the String values are written by save, so pending lookups are lost
     * on restart.
     */
    private final ConcurrentHashMap<String, Object> phones = new ConcurrentHashMap<String, Object>();
    /**
     * Debug broadcast tags sent before and after the update started by requestUpdate.
     */
    public static final String PROFILE_UPDATE_REQUEST = "profile update request";
    public static final String PROFILE_UPDATE_REQUEST_DONE = "profile update request done";

    /**
     * Instances built here start with version 0 and empty maps; the update paths use them as
     * scratch containers that commitUpdate merges into the long-lived instance.
     */
    CompanyProfileManagerState(CompanyProfileManager manager) {
        this.manager = manager;
    }

    /**
     * Malformed JSON clears the profile map (phones are kept) and returns false without calling
     * whenCommited. An unknown format value escapes as IllegalStateException, since only
     * JSONException is caught here.
     */
    boolean loadFromString(String content, ITypedCallback<String> whenCommited){
        try {
            return loadFromJson(new JSONObject(content), whenCommited);
        } catch (JSONException e) {
            companies.clear();
        }

        return false;
    }

    /**
     * Returns true unless it throws, even when nothing was loaded; a missing profiles array skips
     * the switch and only updates version and bloomer. Only format 0 goes through commitUpdate and
     * so reaches whenCommited; formats 2 and 3 fill this instance's maps directly and leave
     * whenCommited uncalled.
     */
    private boolean loadFromJson(JSONObject json, final ITypedCallback<String> whenCommited) throws JSONException {
        JSONArray profiles = json.optJSONArray("profiles");

        if ( null != profiles ){
            int capacity = profiles.length();

            switch ( json.optInt(FORMAT) ){
                default: throw new IllegalStateException();
                case 0: //incremental update
                    // The update goes into a separate instance so its profiles can be prefetched
                    // and checked before commitUpdate merges them into this one's maps.
                    CompanyProfileManagerState update = new CompanyProfileManagerState( manager );
                    if ( update.loadUpdateFromJson( json ) ) {
                        commitUpdate( update, false, false, false, whenCommited );
                        return true;
                    }
                    break;
                case 2: //old full format
                    for( int i = 0; i != capacity; ++i ){
                        JSONObject profilItem = profiles.optJSONObject( i );
                        // The item is reduced to the profile JSON that
                        // CompanyProfile.pickCompanyProfileJSONToUse chooses for this application;
                        // a null choice skips the item.
                        JSONObject profileJSONToUse = getProfileDataToUse( profilItem );
                        if ( null != profileJSONToUse ) {
                            String profileData = profileJSONToUse.optString( "profile" );
                            if ( null != profileData ){
                                // A profile without its own version takes the state's current
                                // version.
                                CompanyProfile dp = new CompanyProfile( manager, profileData, null, profileJSONToUse.optLong( "version", version ) );
                                String dp_name = dp.getName();
                                if ( dp_name != null )
                                    companies.put( dp_name, dp );
                            }
                        }
                    }
                    break;
                case 3: //internal format
                    // Reads the layout save writes: per item the profile name, logo URL, version
                    // and optional search title, followed by the top-level phones object.
                    for( int i = 0; i != capacity; ++i ) {
                        JSONObject profileObj = profiles.optJSONObject( i );
                        if ( profileObj != null ){
                            String profileStr = profileObj.optString("profile");
                            String logoUrl = profileObj.optString("logo");
                            // The null fallback keeps a missing search title null instead of an
                            // empty string.
                            String searchTitle = profileObj.optString("search-title", null);

                            if ( null != profileStr ){
                                final CompanyProfile dp = new CompanyProfile( manager, profileStr, logoUrl, profileObj.optLong( "version", version ) );
                                String dp_name = dp.getName();
                                dp.setSearchTitle( searchTitle );
                                if ( dp_name != null )
                                    companies.put( dp_name, dp );
                            }
                        }
                    }

                    // This local shadows the phones field, which is why the entries are stored
                    // through this.phones.
                    JSONObject phones = json.optJSONObject( "phones" );

                    if ( phones != null ){
                        Iterator<String> keys = phones.keys();
                        while( keys.hasNext() ){
                            final String phone_number = keys.next();

                            String companyName = phones.optString(phone_number);
                            // Numbers are stored with plain String company names, the same form
                            // save writes back.
                            this.phones.put( phone_number, companyName );
                        }
                    }
                    break;
            }
        }

        // The version is only raised: a state at 5 keeps 5 for a JSON version of 3 and moves to 8
        // for a JSON version of 8; without the key the fallback leaves it unchanged.
        if ( version < json.optLong("version", version) )
            version = json.optLong("version", version);

        manager.bloomerManager.requestBloomer( json.optLong(BLOOMER) );

        return true;
    }

    /**
     * Stores the profile under the given key, which need not match the name the profile reports.
     */
    public void addCompany(String key, CompanyProfile dp) {
        companies.put(key, dp);
    }

    /**
     * Merges the profiles of update into this state. Each profile first has its prefetch URLs
     * fetched, unless skipPrefetch, and its afterPrefetch callback then rewires phones and stores
     * or removes the profile, decrementing a shared counter. When the counter reaches zero,
     * updateCallback sets the version, saves, starts contact sync unless skipSync, runs the queued
     * phone listeners and the notification, and answers whenCommited with the committed names.
     * initialSimulation is not read here.
     */
    void commitUpdate(final CompanyProfileManagerState update, final boolean skipSync, final boolean initialSimulation, final boolean skipPrefetch, final ITypedCallback<String> whenCommited ) {
        // Profiles whose prefetch finishes on different threads add to it at the same time.
        final List<Runnable> executeAfterCommit = Collections.synchronizedList(new LinkedList<Runnable>());

        // Logs each incoming profile before any of them is processed.
        for ( Map.Entry<String, CompanyProfile> e : update.companies.entrySet() ) {
            CompanyProfile uc = e.getValue();
            manager.i("Got update: " + uc.getName() + " " + uc.getVersion() );
        }

        //commit changes
        ITypedCallback updateCallback = new ITypedCallback() {
            @Override
            public void onSucceed(Object result){
                // A version of 0 or less, as in a scratch state whose source JSON had none, leaves
                // the current version in place.
                manager.i("update.version=" + update.version);

                if (update.version > 0)
                    version = update.version;

                save();

                //let's sync
                String companies_synced = "";
                // The names are joined with a trailing newline each: profiles A and B give
                // "A\nB\n", and the same text goes to contact sync, the notification and
                // whenCommited. The order follows map iteration.
                for ( CompanyProfile cp : update.companies.values() )
                    companies_synced +=  cp.getName() + "\n";

                // Contact sync runs on the manager's executor, so it can still be running after
                // whenCommited returns; skipSync leaves it out.
                if ( !skipSync ){
                    final String finalCompanies_synced1 = companies_synced;
                    manager.execute( new Runnable() {
                        @Override
                        public void run() {
                            manager.syncContacts( finalCompanies_synced1, false);
                        }
                    } );
                }

                final String finalCompanies_synced = companies_synced;
                // The notification is queued last, so it runs after the phone listeners the
                // prefetch callbacks queued earlier.
                executeAfterCommit.add(new Runnable() {
                    @Override
                    public void run() {
                        manager.i( finalCompanies_synced );
                        manager.notifyUpdate( finalCompanies_synced );
                    }
                });

                // Runs the queued phone listeners, each with its CompanyPhone, in the order they
                // were queued, then the notification, all before whenCommited is answered.
                for( Runnable r: executeAfterCommit )
                    r.run();

                whenCommited.onSucceed( finalCompanies_synced );
            }
        };

        //hook callback only when all downloaded and prepared
        final AtomicInteger counter = new AtomicInteger(update.companies.entrySet().size());
        // An update without profiles has nothing to commit, so whenCommited is answered at once
        // (its version is not taken).
        if ( update.companies.isEmpty() )
            whenCommited.onSucceed( "" );

        // Prefetches for different profiles may finish on other threads and in any order, so the
        // counter, not this loop, decides when the commit completes.
        for ( Map.Entry<String, CompanyProfile> e : update.companies.entrySet() ) {
            final CompanyProfile uc = e.getValue();
            final String name = uc.getName();
            manager.i("processing company" + name);

            // The profile already loaded under the same name, or null for a new company; it
            // decides whether the old phone entries are cleared.
            final CompanyProfile cp = companies.get( name );

            // The full profile JSON, used for the prefetch list here and written to the company
            // file after prefetch.
            final JSONObject companyProfileJSON = uc.getJSON();
            HashSet<String> prefetchables = new HashSet<>();

            String rootUrl;

            if ( (rootUrl = uc.getAppRoot()) != null ) {
                rootUrl.startsWith("zip://");
            }

            //find all prefetchables and go
            JSONArray prefetch = companyProfileJSON.optJSONArray("prefetch");
            // Prefetch URLs go into a set, so a URL listed twice is fetched once.
            if ( null != prefetch ){
                final int len = prefetch.length();
                for( int i = 0; i != len; ++i )
                    prefetchables.add( prefetch.optString(i) );
            }

            uc.getProfileView();

            //special case: also prefetch the inbox view of this profile
            if ( "SUNY".equals(name) ){
                // For one profile name the inbox-view URL is resolved with getFullUrl and
                // prefetched as well; an empty or missing value adds nothing.
                String inboxViewUrl = companyProfileJSON.optString( "inbox-view", null );
                if ( !TextUtils.isEmpty( inboxViewUrl ) )
                    prefetchables.add( uc.getFullUrl( inboxViewUrl ) );
            }

            // Runs once per profile after its prefetch. For a company already loaded it first
            // drops every number whose value equals the company name, so numbers the new profile
            // no longer lists stop resolving. Pending lists are not String names and stay in
            // place.
            ITypedCallback<Void> afterPrefetch = new ITypedCallback<Void>() {
                @Override
                public void onSucceed(Void result) {
                    //clear all phones for this company from phone list (we will add actual ones later)
                    if ( cp != null )//if preloaded
                        for( Iterator<Map.Entry<String, Object>> it = phones.entrySet().iterator(); it.hasNext(); ){
                            Map.Entry<String, Object> e = it.next();
                            if ( name.equals( e.getValue() ) )
                                it.remove();
                        }

                    // A disabled profile removes the company and counts down like any other. It
                    // does not write the profile file.
                    if ( uc.getJSON().optBoolean("disabled", false) ){
                        companies.remove( name );
                        manager.i( "removed company " + name + " because of disabled" );

                        if ( 0 == counter.decrementAndGet() )
                            updateCallback.onSucceed( null );
                    }else{
                        //new phone data replaces old one if same
                        //and everything gets rewritten to new companyprofile object
                        for ( CompanyPhone pdd: uc.getPhones() ){
                            // Each listed number is mapped to the company name. If the number held
                            // a pending LinkedList, every waiting callback is queued to receive
                            // this CompanyPhone once the commit completes.
                            final String phone = pdd.getPhone();

                            if ( phone != null ) {
                                // put replaces whatever the number held, a pending list, NONE or
                                // another company's name.
                                Object previous = CompanyProfileManagerState.this.phones.put(phone, name);
                                if (previous instanceof LinkedList)
                                    for (final ITypedCallback listener : (LinkedList<ITypedCallback>) previous)
                                        executeAfterCommit.add(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onSucceed(pdd);
                                            }
                                        });
                            }
                        }

                        //store company profile to disk
                        File dest = manager.getCompanyFileV1(name);
                        // The profile JSON is written to the company file before the in-memory
                        // entry is replaced. The entry stored below is a new CompanyProfile built
                        // from name, logo and version, not the parsed update object.
                        manager.save(dest, companyProfileJSON);

                        //add/update company
                        companies.put( name, new CompanyProfile( manager, name, uc.getLogo(), uc.getVersion() ) );
                        manager.i( "added to companies =" + name);

                        // The final decrement fires the commit on whichever thread ran this
                        // callback; the caches are cleared afterwards, on that same thread.
                        if ( 0 == counter.decrementAndGet() ){
                            manager.i("Execute when all loaded");
                            //all downloaded, all processed, all committed
                            updateCallback.onSucceed( null );
                        }

                        manager.clearCaches();

                        System.gc();
                    }
                }
            };

            // With skipPrefetch the callback runs synchronously, so the whole commit, whenCommited
            // included, completes before commitUpdate returns.
            if ( skipPrefetch )
                afterPrefetch.onSucceed( null );
            else
                manager.prefetchManager.prefetchAll( prefetchables, afterPrefetch );
        }
    }

    /**
     * Fills this scratch state with UpdatedCompanyProfile entries, either from a profiles array or
     * from a single top-level profile object. It then raises version and passes the bloomer value
     * on. Returns true unless a JSONException escapes.
     */
    boolean loadUpdateFromJson(JSONObject json) throws JSONException {
        JSONArray profiles = json.optJSONArray("profiles");

        if ( null != profiles ){
            int capacity = profiles.length();

            for( int i = 0; i != capacity; ++i ) {
                JSONObject profilItem = profiles.optJSONObject( i );
                JSONObject profileJSONToUse = getProfileDataToUse( profilItem );

                if ( profileJSONToUse != null && profileJSONToUse.optString("profile") != null ){
                    // A profile without its own version takes this state's version, which is 0 in
                    // a fresh scratch instance.
                    final UpdatedCompanyProfile cp = new UpdatedCompanyProfile( manager, profileJSONToUse, version );
                    String cp_name = cp.getName();

                    if ( cp_name != null )
                        companies.put( cp_name, cp );
                }
            }
        } else if ( json.optString("profile") != null ) {
            // optString returns an empty string, not null, for a missing key, so a response
            // without a profiles array is read as one profile object.
            String profileStr = json.optString("profile");

            if ( null != profileStr ) {
                final UpdatedCompanyProfile cp = new UpdatedCompanyProfile( manager, json, version );
                String cp_name = cp.getName();

                if ( null != cp_name )
                    companies.put( cp_name, cp );
            }
        }

        if ( version < json.optLong( "version", version ) )
            version = json.optLong( "version", version );

        // A missing bloomer key requests 0.
        manager.bloomerManager.requestBloomer( json.optLong("bloomer") );

        return true;
    }

    /**
     * Loads with a no-op callback, for callers that do not wait for a commit.
     */
    boolean load(String input) {
        return load(input, ITypedCallback.NOOP);
    }

    boolean load(String input, ITypedCallback<String> whenLoaded) {
        return loadFromString(input, whenLoaded);
    }

    void getProfile(final String profile, final ITypedCallback<CompanyProfile> callback ){
        getProfile( profile, false, callback );
    }

    /**
     * Answers at once when the profile is loaded. Otherwise, without allow_download, it runs a
     * general update and then answers with whatever the map holds under that name, which may be
     * null. With allow_download it asks the check endpoint for this one profile.
     */
    void getProfile(final String profile, boolean allow_download, final ITypedCallback<CompanyProfile> callback ){
        CompanyProfile cp = companies.get(profile);
        if ( null != cp )
            callback.onSucceed(cp);
        else {
            if ( !allow_download ){
                // The CDN route names this profile as the only needed company, so the listing
                // downloads it even if it is not marked for preload; this route has no period
                // gate. The POST route goes through update with force off, so inside the update
                // period the caller gets the error "Period not passed".
                if (manager.application.getPreferences().getBoolean( "DMA_USE_PROFILES_FROM_CDN", BuildConfig.USE_PROFILES_FROM_CDN ) ) {
                    List<String> l = new ArrayList<>();
                    l.add(profile);
                    // updateFullCDN does its listing request synchronously, so this call blocks
                    // the calling thread.
                    updateFullCDN(new ITypedCallback<String>() {
                        @Override
                        public void onSucceed(String result) {
                            callback.onSucceed(companies.get(profile));
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            callback.onError(errorCode, message);
                        }
                    }, false, false, false, l);
                } else
                    update(new ITypedCallback<String>() {
                        @Override
                        public void onSucceed(String result) {
                            callback.onSucceed(companies.get(profile));
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            callback.onError(errorCode, message);
                        }
                    }, false, false, false);
            } else
                requestProfileFromServer(profile, new ITypedCallback<CompanyProfile>() {
                    @Override
                    public void onSucceed(CompanyProfile result) {
                        callback.onSucceed(result);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        callback.onError(errorCode, message);
                    }
                });
        }
    }

    /**
     * Plain lookup by name; null when the profile is not loaded.
     */
    CompanyProfile getProfile(String profile) {
        return companies.get(profile);
    }

    /**
     * Scans the company's phones for an exact string match and reports the result, possibly null,
     * to ifFoundLater synchronously before returning it. phone must not be null, since equals is
     * called on it.
     */
    public CompanyPhone getPhoneInner(String companyName, final String phone, ITypedCallback<CompanyPhone> ifFoundLater) {
        CompanyPhone result = null;

        CompanyProfile profile = getProfile(companyName);

        if (profile != null)
            for (CompanyPhone pd : profile.getPhones())
                if (phone.equals(pd.getPhone())) {
                    result = pd;
                    break;
                }

        if (ifFoundLater != null)
            ifFoundLater.onSucceed(result);

        return result;
    }

    /**
     * Without a callback, a number that cannot be resolved at once just yields null, though a
     * server lookup may still be started.
     */
    public CompanyPhone getPhone(String phone) {
        manager.i("getPhone phone=" + phone + " callback null");
        return getPhone(phone, null);
    }

    /**
     * A number mapped to a loaded company answers at once, through the return value and through
     * ifFoundLater. Otherwise null is returned, and ifFoundLater is called later if at all: with
     * the CompanyPhone when a commit maps the number, or with null when the lookup fails or its
     * response leaves the number unmapped. Numbers the bloomer check rules out answer null right
     * away, with no request.
     */
    public CompanyPhone getPhone(String phone, ITypedCallback<CompanyPhone> ifFoundLater) { //safe and asynchronous
        manager.i("getPhone=" + phone);

        //get company name from phone, else null
        //get company data by name, else null

        Object result;

        //guaranteed phone is taken only ONCE (even under parallel conditions, ensuring order
        // of LinkedList of waiting [if absent] listeners)
        manager.i("phones list START");
        // Drops every entry whose value text contains "LoadProfileActivity". A LinkedList's text
        // includes its elements' text, so pending lists holding such callbacks go too, and their
        // waiters are not called.
        for (Map.Entry<String, Object> entry : phones.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value.toString().contains("LoadProfileActivity")) {
                manager.i( "remove: key=" + key + " value=" + value.toString() );
                phones.remove(key);
            } else {
                manager.i( "key = " + key );
                manager.i( "value = " + value );
            }
        }
        manager.i("phones list END");

        // The loop rereads the entry whenever a concurrent change defeats an atomic putIfAbsent or
        // replace.
        while( true ){
            result = phones.get(phone);
            manager.i("phones.get(phone)-> result = " + result);

            if (result == null){
                manager.i("phones.get(phone)-> result == null START");

                // Checked only for unknown numbers: a number the bloomer rules out is answered
                // with null without creating an entry or sending a request.
                if (manager.bloomerManager.bloomerMightNotContain(phone)) {
                    manager.i("bloomerManager.bloomerMightNotContain(phone) == true, ifFoundLater = " + ifFoundLater);
                    if (ifFoundLater != null)
                        ifFoundLater.onSucceed( null );
                    return null;
                }

                LinkedList<ITypedCallback> ourOwnLinkedList = new LinkedList<ITypedCallback>();
                if (ifFoundLater != null)
                    ourOwnLinkedList.add(ifFoundLater);
                // putIfAbsent lets exactly one caller become the requester. When two threads ask
                // for the same new number, the first gets null and starts the lookup; the second
                // sees the first's list, loops, and adds itself in the LinkedList branch below.
                Object ifAbsent = phones.putIfAbsent(phone, ourOwnLinkedList);
                manager.i("ifAbsent = " + ifAbsent);
                if ( null == ifAbsent ){ //we are the actual phone information requester
                    requestPhoneFromServer(phone);

                    return null;
                } else { //someone is already requesting, so defer reporting a phone-data
                    manager.i("phones.get(phone)-> result == null END");
                    continue;
                }
            }

            manager.i("phones.get(phone)-> result != null START");

            if ( result == NONE ){
                manager.i("phones.get(phone)-> result == NONE");
                return null;
            }

            // A lookup for this number is already in flight; the caller gets null and waits on the
            // list.
            if ( result instanceof LinkedList ){
                manager.i("phones.get(phone)-> (result instanceof LinkedList)==true");
                LinkedList<ITypedCallback> linkedList = (LinkedList<ITypedCallback>) result;

                // The published list is never modified. A copy holding the old callbacks plus this
                // one is swapped in with replace(key, old, new), which fails and loops again if
                // another thread changed the entry first.
                if (ifFoundLater != null ){
                    //get all current listeners and current listener to a new LinkedList
                    LinkedList<ITypedCallback> newLL = new LinkedList<ITypedCallback>();

                    newLL.addAll( linkedList );
                    newLL.add( ifFoundLater );

                    manager.i("phones.get(phone)-> before phones.replace");
                    if (!phones.replace(phone, linkedList, newLL)) {
                        manager.i("phones.get(phone)-> before phones.replace -> continue");
                        continue; //try once again, something has changed
                    }
                }

                manager.i("phones.get(phone)-> return null");
                return null; //result will be reported later through ifFoundLater at some point in future (when phone-query returns)
            }

            manager.i("phones.get(phone)-> after (result instanceof LinkedList)");
            break;
        }

        // Only a String company name reaches this point.
        String companyName = (String) result;
        CompanyProfile cp = getProfile(companyName);
        // Here the number resolves to a company name whose profile is not loaded. The entry
        // becomes a pending list with the callback, a fresh phone lookup is started and null is
        // returned. If the entry changed in the meantime, the number is looked up anew.
        if ( null == cp ){ //company was removed from cache or never was there. Needs to be added before anything else
            manager.i("phones.get(phone)-> getProfile((String) result) == null");

            LinkedList<ITypedCallback> linkedList = new LinkedList<ITypedCallback>();
            if ( ifFoundLater != null )
                linkedList.add( ifFoundLater );

            // The entry is swapped only while it still holds the company name; if it changed, the
            // lookup starts over through a recursive call.
            if ( !phones.replace(phone, companyName, linkedList) )
                return getPhone(phone, ifFoundLater);
            requestPhoneFromServer(phone);

            return null;
        }else {
            manager.i("phones.get(phone)-> result != null END, before getPhoneInner()");
            return getPhoneInner(companyName, phone, ifFoundLater);
        }
    }

    /**
     * Read-only form of getPhone: only a number mapped to a company name is answered, from the
     * loaded profile. Missing, pending and NONE entries give null, and no request is started. The
     * loop body returns on its first pass.
     */
    public CompanyPhone getPhoneWithoutServerCall(String phone) {
        Object result;

        while( null != (result = phones.get(phone)) ){
            if ( result == null )
                return null;

            if ( result == NONE )
                return null;

            if ( result instanceof LinkedList )
                return null; //result will be reported later through ifFoundLater at some point in future (when phone-query returns)

            String companyName = (String) result;
            return getPhoneInner(companyName, phone, null);
        }

        return null;
    }

    /**
     * On the manager's executor, GETs the check endpoint with the URL-encoded profile name, parses
     * the JSON into a scratch state and commits it. After the commit the callback gets the profile
     * of that name or, if none is loaded, the profile of the phone the name resolves to. A missing
     * body or a JSONException answers onError(0, …); if the phone route finds nothing, the
     * callback is not called.
     */
    private void requestProfileFromServer(final String profile, final ITypedCallback<CompanyProfile> callback ) {
        manager.i("requesting profile" + profile);

        manager.execute(new Runnable() {
            @Override
            public void run() {
                String query = "/phone.check?profile=" + URLEncoder.encode(profile);
                manager.i("checking " + profile);

                manager.i( "start " + "downloadUrl" + " for profile " + profile );

                NetRequestData requestData = new NetRequestData(RequestMethod.GET, query);
                requestData.setReportErrorIfServiceUnavailable(false);
                requestData.setParser(new JsonResponseParser());

                // runSyncTask blocks this worker thread until the response is parsed into a
                // JSONObject.
                JSONObject profileUpdateJSON = (JSONObject) manager.netConnection.runSyncTask(requestData).getBody();

                manager.i( "end " + "downloadUrl" + " for profile " + profile );

                if  ( null != profileUpdateJSON ) {
                    final CompanyProfileManagerState update = new CompanyProfileManagerState( manager );

                    try {
                        boolean success = update.loadUpdateFromJson( profileUpdateJSON );

                        if ( success ) {
                            commitUpdate( update, false, false, false, new ITypedCallback() {
                                @Override
                                public void onSucceed(Object result) {
                                    // The profile text is looked up as a phone number here, which
                                    // may itself start a number lookup.
                                    if (getProfile(profile) == null) {
                                        CompanyPhone phone = getPhone(profile);
                                        if (phone != null)
                                            callback.onSucceed(phone.companyProfile);
                                    } else {
                                        callback.onSucceed(getProfile(profile));
                                    }

                                    //successully checked and loaded company
                                    manager.i("successfully processed " + profile);
                                    // The profileCacheLong entry is removed only after a
                                    // successful commit.
                                    manager.profileCacheLong.remove(profile);
                                }
                            } );
                        }else
                            manager.i( "failed to parse loaded " + profile );
                    } catch (JSONException e) {
                        manager.e( e );
                        callback.onError(0, e.getMessage());
                    }
                } else {
                    manager.e( "failed to load " + profile );
                    callback.onError(0, "no data");
                }

                manager.i("done with " + profile);
            }
        });

    }

    /**
     * Same flow as requestProfileFromServer, but the caller supplies the whole URL, the name is
     * taken from its profile query parameter, and the response carries the profile under a nested
     * profile object. A response without that object answers onError(0, "no data").
     */
    public void requestProfileFromJSON( final String url, final ITypedCallback<CompanyProfile> callback ) {
        manager.i("requesting profile from url:" + url);

        Uri uri = Uri.parse( url );
        // The name read here is used for logging and for the lookup that answers the callback
        // after the commit.
        final String profile = uri.getQueryParameter( "profile" );

        manager.execute(new Runnable() {
            @Override
            public void run() {

                manager.i("checking " + profile);

                manager.i( "start " + "downloadUrl" + " for profile " + profile );

                NetRequestData requestData = new NetRequestData(RequestMethod.GET, url);
                requestData.setReportErrorIfServiceUnavailable(false);
                requestData.setParser(new JsonResponseParser());

                JSONObject profileUpdateJSON = (JSONObject) manager.netConnection.runSyncTask(requestData).getBody();

                manager.i( "end " + "downloadUrl" + " for profile " + profile );

                if  ( null != profileUpdateJSON ) {
                    // Only the nested profile object is parsed; the rest of the response is
                    // ignored.
                    JSONObject updateResponse = profileUpdateJSON.optJSONObject("profile");

                    if ( updateResponse != null ) {
                        final CompanyProfileManagerState update = new CompanyProfileManagerState( manager );

                        try {
                            boolean success = update.loadUpdateFromJson( updateResponse );

                            if ( success ) {
                                commitUpdate( update, false, false, false, new ITypedCallback() {
                                    @Override
                                    public void onSucceed(Object result) {
                                        if (getProfile(profile) == null) {
                                            CompanyPhone phone = getPhone(profile);
                                            if (phone != null)
                                                callback.onSucceed(phone.companyProfile);
                                        } else {
                                            callback.onSucceed(getProfile(profile));
                                        }

                                        //successully checked and loaded company
                                        manager.i("successfully processed " + profile);
                                        manager.profileCacheLong.remove(profile);
                                    }
                                } );
                            }else
                                manager.i( "failed to parse loaded " + profile );
                        } catch (JSONException e) {
                            manager.e(e);
                            callback.onError(0, e.getMessage());
                        }
                    } else
                        callback.onError(0, "no data");
                } else {
                    manager.e( "failed to load " + profile );
                    callback.onError(0, "no data");
                }

                manager.i("done with " + profile);
            }
        });

    }


    private void requestPhoneFromServer(String phone) {
        // First attempt, run after a 1 ms delay.
        requestPhoneFromServer(phone, 0);
    }

    /**
     * Looks a number up by sending its SHA-256 hex digest to the check endpoint. Each attempt is
     * scheduled after recursionCounter*50+1 ms, so attempts 0 to 3 start after 1, 51, 101 and 151
     * ms. A missing body or a JSONException schedules the next attempt; after attempt 3 fails the
     * entry is removed and its waiters get null.
     */
    private void requestPhoneFromServer(final String phone, final int recursionCounter) {
        // The digest, not the number itself, goes into the query.
        final String checkPhone = sha256String(phone);
        manager.i("requesting " + phone);

        manager.executeDelayed(new Runnable() {
            @Override
            public void run() {
                String query = "/phone.check?profile=" + URLEncoder.encode(checkPhone);
                manager.i("checking " + phone);

                manager.i( "start " + "downloadUrl" + " for phone number " + phone );

                JSONObject profileUpdateJSON;

                NetRequestData requestData = new NetRequestData(RequestMethod.GET, query);
                requestData.setReportErrorIfServiceUnavailable(false);
                requestData.setParser(new JsonResponseParser());

                profileUpdateJSON = (JSONObject) manager.netConnection.runSyncTask(requestData).getBody();

                manager.i( "end " + "downloadUrl" + " for phone number " + phone );

                if  ( null != profileUpdateJSON ) {
                    final CompanyProfileManagerState update = new CompanyProfileManagerState( manager );

                    boolean success = false;
                    try {
                        // On success the waiters on this number are answered inside commitUpdate
                        // when the response lists the number.
                        success = update.loadUpdateFromJson( profileUpdateJSON );

                        if ( success )
                            commitUpdate( update, false, false, false, new ITypedCallback() {
                                @Override
                                public void onSucceed(Object result) {
                                    manager.i( "successfully processed " + phone );
                                    // A response that does not list this number leaves it
                                    // pending: its waiters are answered with null.
                                    if ( phones.get(phone) instanceof LinkedList )
                                        removeAndForgetPending(phone);
                                }
                            } );
                        else
                            manager.i( "failed to parse loaded " + phone );
                    } catch (JSONException e) {
                        manager.e(e);
                        // Retries go through the same delayed scheduling, each waiting 50 ms
                        // longer than the last.
                        if (recursionCounter < 3)
                            requestPhoneFromServer(phone, recursionCounter + 1);
                        else
                            removeAndForgetPending(phone);
                    }
                } else {
                    manager.e("failed to load " + phone);
                    if (recursionCounter < 3)
                        requestPhoneFromServer(phone, recursionCounter + 1);
                    else
                        removeAndForgetPending(phone);
                }

                manager.i("done with " + phone);
            }
        }, recursionCounter*50 + 1, TimeUnit.MILLISECONDS);
    }

    /**
     * Removes the entry whatever it holds. Only a LinkedList value has its callbacks answered,
     * each with null; a removed company name is simply forgotten.
     */
    private void removeAndForgetPending(String phone) {
        Object removed = phones.remove(phone);
        if ( removed instanceof LinkedList)
            for (ITypedCallback c : ((LinkedList<ITypedCallback>) removed))
                c.onSucceed( null );
    }

    /**
     * Hashes the text's bytes in the platform default charset and prints each masked byte with
     * Integer.toHexString. If SHA-256 is unavailable, the input is returned unchanged.
     */
    private String sha256String( String input ){
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return input;
        }

        digest.update(input.getBytes());
        byte[] bytes = digest.digest();

        StringBuilder sb = new StringBuilder();
        int len = bytes.length;
        for (int i=0; i< len; i++) {
            sb.append(Integer.toHexString(bytes[i] & FF_VALUE));
        }

        return  sb.toString();
    }

    /**
     * Writes the index, not the profile contents, which commitUpdate stores per company. The
     * output is format 3, the layout loadFromJson reads, with name, logo, version and search-title
     * per profile plus phones. IO and JSON errors are logged, not thrown.
     */
    protected void save() {
        //write data into file

        manager.i( "Saving configuration,version=" + version );

        try {
            JSONObject json = new JSONObject();
            JSONArray profiles = new JSONArray();

            for(CompanyProfile dp: companies.values()) {
                JSONObject profileData = new JSONObject();
                profileData.put("profile", dp.getName() );
                profileData.put("logo", dp.getLogo() );
                profileData.put("version", dp.getVersion() );
                profileData.put("search-title", dp.getSearchTitle() );

                //skip content here
                profiles.put(profileData);
            }

            json.put("profiles", profiles);

            JSONObject phoneData = new JSONObject();
            // Only String values are written, so pending lists and NONE entries are skipped.
            for( Map.Entry<String, Object> e: phones.entrySet() )
                if ( e.getValue() instanceof String )
                    phoneData.put(e.getKey(), e.getValue());

            json.put( "phones", phoneData );
            json.put( FORMAT, 3);
            json.put( "version", version );

            // Indented by two spaces before encoding.
            String address_book = json.toString(2);

            final File dest = CompanyProfileManager.getAddressBookFile(manager.application);
            try {
                FileOutputStream fos = new FileOutputStream(dest);

                PrintWriter pw = new PrintWriter(fos);
                // The file holds "v1_" followed by BaseApplication.encode of the JSON text; a
                // reader has to strip the prefix and decode.
                pw.print("v1_"+ BaseApplication.encode(address_book));
                pw.flush();
                pw.close();

                fos.flush();
                fos.close();

                manager.i("address_book stored " + json );
            }catch( IOException e ) {
                manager.e(e);
            }
        } catch (JSONException e) {
            manager.e(e);
        }
    }

    /**
     * Returns a live view: size and iteration follow later changes to the map. add is unsupported,
     * since AbstractCollection's add throws, but removing through the iterator removes from the
     * map.
     */
    public Collection<CompanyProfile> getCompanies() {
        return new AbstractCollection<CompanyProfile>(){
            @Override
            public Iterator<CompanyProfile> iterator() {
                return companies.values().iterator();
            }

            @Override
            public int size() {
                return companies.size();
            }
        };
    }

    /**
     * Returns the internal map itself, so changes by callers act directly on this state and must
     * keep the value types it expects.
     */
    public ConcurrentHashMap<String, Object> getPhones() {
        return phones;
    }

    //refreshes profiles
    public void requestUpdate( final boolean full ) {
        // Runs on the executor with force off, so inside the update period nothing is fetched and
        // the done broadcast, sent only from onSucceed, does not follow.
        manager.execute(new Runnable() {
            @Override
            public void run() {
                final BaseApplication app = manager.application;
                app.debugBroadcast(PROFILE_UPDATE_REQUEST);

                update(new ITypedCallback<String>() {
                    @Override
                    public void onSucceed(String result) {
                        app.debugBroadcast(PROFILE_UPDATE_REQUEST_DONE);
                    }
                }, false, false, full);
            }
        });
    }

    protected boolean updatePeriodPassed(){
        float coef = manager.application.getPreferences().getFloat(KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS, DEFAULT_PASSED_PERIOD_COEF);
        // Due time is the last update plus coef times the period. With the defaults, an update at
        // time T makes this true from T + 74,520,000 ms; with no stored time the base is 0, so it
        // is true.
        long now = System.currentTimeMillis(), lastUpdate = manager.application.getPreferences().getLong( "CompanyProfileManagerState_lastUpdate", 0L ) + (long)(coef * getConfiguredUpdatePeriod());

        return now - lastUpdate >= 0;
    }

    /**
     * Called before the request is sent, so a failed fetch still starts a new waiting period.
     */
    private void storeLastUpdate(){
        manager.application.getPreferences().putLong("CompanyProfileManagerState_lastUpdate", System.currentTimeMillis());
    }

    /**
     * Period in milliseconds from preferences, falling back to DEFAULT_UPDATE_PERIOD.
     */
    protected Long getConfiguredUpdatePeriod(){
        return manager.application.getPreferences().getLong("UPDATE_INTERVAL_FROM_SERVER_CompanyProfileManagerState", DEFAULT_UPDATE_PERIOD);
    }

    /**
     * 23 × 60 × 60 × 1000 = 82,800,000 ms.
     */
    public final static Long DEFAULT_UPDATE_PERIOD = 23L*60L*60L*1000L;

    /**
     * Short form: the flag given as fillAddressBook becomes skipSync, and force is off.
     */
    public synchronized void update(ITypedCallback<String> whenCommited, boolean fillAddressBook, boolean initialSimulation, boolean full, String... finds) {
        update(whenCommited, fillAddressBook, initialSimulation, false, full, finds);
    };

    /**
     * Unless force or initialSimulation is set, a call inside the period is answered with error 0
     * "Period not passed". Otherwise it records the time and takes the CDN listing or the POST
     * route, as the preference says. On the CDN route finds are companies fetched even if not
     * marked preload; on the POST route they are queried with sync 0. full only affects the CDN
     * URL.
     */
    public synchronized void update(ITypedCallback<String> whenCommited, boolean skipSync, boolean initialSimulation, boolean force, boolean full, String... finds) {
        if(!force && !initialSimulation && !updatePeriodPassed()) {
            whenCommited.onError(0, "Period not passed");
            return;
        }

        storeLastUpdate();
        // With the CDN route the listing request runs on the calling thread, which also holds this
        // object's lock meanwhile.
        if (manager.application.getPreferences().getBoolean( "DMA_USE_PROFILES_FROM_CDN", BuildConfig.USE_PROFILES_FROM_CDN ) ) {
            updateFullCDN(whenCommited, skipSync, initialSimulation, full, Arrays.asList(finds));
        } else {
            JSONObject jsonObject = createUpdateRequestJson(finds, initialSimulation);
            BaseApplication.i("jsonObject for update profiles: " + jsonObject);
            updateOld(whenCommited, skipSync, initialSimulation, force, jsonObject, finds);
        }
    }

    /**
     * Synchronously GETs the listing and hands it to processFullCDNResponse. Errors: -1 when no
     * response came, -2 for a 304 with no saved body (the ETag is then reset to an empty string),
     * 0 for a body that parses to nothing or fails to parse.
     */
    public synchronized void updateFullCDN(final ITypedCallback<String> resultCallback,
                                           final boolean addressBookRequest,
                                           final boolean initialSimulation,
                                           final boolean full,
                                           final List<String> neededCompanies) {
        final String phoneAddress3Endpoint = RestClientConfiguration
                .getAPIServerHost( manager.application.getPreferences(), "phone_address");

        // The query carries the OS release and the API host with a fixed domain suffix removed;
        // full=true is added only when asked.
        String full_url =
                "https://" +
                        RestClientConfiguration.getStorageServerHost( manager.application, "phone_address3") +
                        "/phone.address3?osVersion=" + Build.VERSION.RELEASE + "&host=" +
                        phoneAddress3Endpoint.replace(".vendor-api.example", "") +
                        (full ? "&full=true" : "");

        NetRequestData cdnRequestData = new NetRequestData(RequestMethod.GET, full_url);

        // The ETag is sent back so the server can answer 304 when the listing is unchanged.
        String etag = manager.application.getPreferences().getString(ETAG_KEY);
        BaseApplication.i("CompanyProfileManager: etag in preferences=" + etag);
        if (etag != null)
            cdnRequestData.addHeader("If-None-Match", etag);

        cdnRequestData.setParser(new StringResponseParser());

        NetResponseData netResponseData = manager.netConnection.getSyncResponse(cdnRequestData);
        if (netResponseData == null){
            resultCallback.onError(-1, "No response from server");
            return;
        }

        // The header is looked up under the lower-case name "etag".
        String newEtag = netResponseData.getHeaders().get("ETag".toLowerCase());

        BaseApplication.i("responsecode for GET phone.address3=" + netResponseData.getCode());
        JsonResponseParser parser = new JsonResponseParser();

        JSONObject responseObject;

        //get all profiles from server
        try {
            String parsedBody;

            // 304 means the listing is unchanged, so the body saved with the ETag is parsed
            // instead.
            if (netResponseData.getCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                parsedBody = manager.application.getPreferences().getString(ETAG_VALUE, null);
                if (parsedBody == null) {
                    resultCallback.onError(-2, "Response not change, but we don't have previous one, reset eTag");
                    manager.application.getPreferences().putString(ETAG_KEY, "");
                    return;
                }
            } else {
                // Any other answer stores its ETag and body, so the next 304 can reuse them.
                parsedBody = (String) netResponseData.getBody();
                manager.application.getPreferences().putString(ETAG_KEY, newEtag);
                manager.application.getPreferences().putString(ETAG_VALUE, parsedBody);
            }

            responseObject = parser.parseResponseText(parsedBody);

            if ( null == responseObject ){
                resultCallback.onError(0, "no data");
                return;
            }

            BaseApplication.i("response object for phone.address3:" + responseObject);
        } catch (JSONException e) {
            BaseApplication.i(e);
            resultCallback.onError(0, e.getMessage());
            return;
        }

        processFullCDNResponse(responseObject, resultCallback, addressBookRequest, initialSimulation, neededCompanies);
    }

    /**
     * Listing items carry n (name), v (version), u (download URL) and a (1 marks preload). An item
     * is requested when its company is unknown and either preloaded or in neededCompanies, or when
     * the local version is lower. A local A at v5 requests A v7, skips A v5, and an unknown B with
     * a=0 not needed is skipped. A missing or empty profiles array answers "" at once.
     */
    private void processFullCDNResponse(JSONObject jsonObject,
                                         final ITypedCallback<String> resultCallback,
                                         boolean addressBookRequest,
                                         boolean initialSimulation,
                                         List<String> neededCompanies) {

        try {
            String protocolVersion = jsonObject.optString("version");
            String bloomer = jsonObject.optString("bloomer");
            JSONArray jsonArray = jsonObject.optJSONArray("profiles");
            JSONArray profilesForPortion = new JSONArray();

            if (jsonArray != null && jsonArray.length() > 0) {
                int jsonLength = jsonArray.length();

                for (int i = 0; i < jsonLength; i++) {
                    JSONObject profileObject = jsonArray.getJSONObject(i);

                    String companyName = profileObject.optString("n");
                    Long companyVersion = profileObject.optLong("v");
                    String urlForGet = profileObject.optString("u");
                    int preloadAttr = profileObject.optInt("a", 0);
                    boolean preload = preloadAttr == 1;

                    // A null neededCompanies counts as needing nothing beyond the preloaded
                    // profiles.
                    boolean needCompany = neededCompanies != null && neededCompanies.contains(companyName);

                    CompanyProfile alreadyInsideProfile = companies.get(companyName);
                    // Equal versions are skipped before anything else, so a preloaded profile
                    // already at the listed version is not fetched again.
                    if (alreadyInsideProfile != null
                            && companyVersion.longValue() == alreadyInsideProfile.getVersion()) {
                        BaseApplication.i("skipping update profile " + companyName + " as versions are identical " + companyVersion);
                        continue;
                    }

                    // A local version higher than the listed one falls to the else branch and is
                    // skipped.
                    if ((alreadyInsideProfile == null && (preload || needCompany))
                            || (alreadyInsideProfile != null && alreadyInsideProfile.getVersion() < companyVersion)) {
                        BaseApplication.i("requesting "
                                + companyName
                                + " profile from cdn with url=" + urlForGet
                                + " version=" + companyVersion );
                        profilesForPortion.put(profileObject);
                    } else {
                        BaseApplication.i("skipping profile and it is not in preload: " + companyName);
                    }
                }
                int will_request = profilesForPortion.length();
                BaseApplication.i("will request " + will_request + " profiles from cdn");
                int defaultSize = manager.application.getPreferences().getInt("DMA_CDN_UPDATE_PROFILE_PORTION_SIZE", DMA_CDN_UPDATE_PROFILE_PORTION_SIZE);
                // The list is split into portions of defaultSize: 25 profiles with size 10 give
                // portions of 10, 10 and 5. The loop always runs at least once, so with nothing to
                // request one empty portion is still processed.
                // resultCallback is answered once, when every portion is committed, with the names
                // of all of them; the first failing portion answers it with its error instead.
                final AtomicInteger portionsLeft = new AtomicInteger(will_request/defaultSize + 1);
                final StringBuffer committed = new StringBuffer();
                // Portion commits may finish on other threads, hence StringBuffer and an atomic
                // counter; the committed names are appended in completion order.
                ITypedCallback<String> portionCallback = new ITypedCallback<String>() {
                    @Override
                    public void onSucceed(String result) {
                        committed.append(result);
                        if (0 == portionsLeft.decrementAndGet() && resultCallback != null)
                            resultCallback.onSucceed(committed.toString());
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // getAndSet(-1) lets only the first error reach resultCallback; afterwards
                        // the counter stays at -1 or below, so later successes cannot reach zero.
                        if (portionsLeft.getAndSet(-1) > 0 && resultCallback != null)
                            resultCallback.onError(errorCode, message);
                    }
                };
                // When the count divides evenly, the last portion is empty: 20 profiles with size
                // 10 give portions of 10, 10 and 0. The empty portion still commits an empty
                // update, which answers "" and counts down like the rest.
                for (int i = 0; i <= will_request/defaultSize; i++) {
                    JSONArray tempArray = new JSONArray();
                    for (int j=0; j < defaultSize; j++) {
                        int index = i * defaultSize + j;
                        if(index < will_request) {
                            BaseApplication.i("added profile to be downloaded: " + profilesForPortion.get(index));
                            tempArray.put(profilesForPortion.get(index));
                        }
                    }
                    downloadAndCommitPortion(tempArray, portionCallback, addressBookRequest,
                            initialSimulation, protocolVersion, bloomer);
                }
                BaseApplication.i("Requested " + will_request + " profiles from cdn");
            } else if (resultCallback != null)
                resultCallback.onSucceed("");
        } catch (JSONException e) {
            BaseApplication.i(e);
            resultCallback.onError(0, e.getMessage());
        }
    }

    /**
     * Fires one asynchronous download per profile, then blocks the calling thread until all have
     * answered or 45 s pass, and commits whatever arrived. A portion of size 0 has a latch of 0,
     * so it commits an empty update at once. version and bloomer come from the listing as strings
     * and are read back with optLong.
     */
    private void downloadAndCommitPortion(JSONArray profilesForPortion,
                                          ITypedCallback<String> resultCallback,
                                          boolean addressBookRequest,
                                          boolean initialSimulation,
                                          String version,
                                          String bloomer) {
        try {
            final int size = profilesForPortion.length();
            JSONArray profilesForUpdate = new JSONArray();
            final CompanyProfileManagerState commitUpdate = new CompanyProfileManagerState(manager);
            // Lowered by each response and only logged; the latch is what the wait depends on.
            final AtomicInteger counter = new AtomicInteger(size);
            JSONObject jsonForAllProfiles = new JSONObject();
            jsonForAllProfiles.put("version", version);
            jsonForAllProfiles.put("bloomer", bloomer);

            final CountDownLatch countDownLatch = new CountDownLatch(size);

            for (int i = 0; i != size; ++i) {
                JSONObject profileObject = profilesForPortion.getJSONObject(i);
                final String companyName = profileObject.optString("n");
                final Long companyVersion = profileObject.optLong("v");
                final String urlForGet = profileObject.optString("u");

                BaseApplication.i("requesting "
                        + companyName
                        + " profile from cdn with url=" + urlForGet
                        + " version=" + version );
                // Each response, success or failure, counts the latch down once.
                requestCDNHttpUrlConnectionUpdate(profilesForUpdate, counter, urlForGet,
                        companyVersion, new ITypedCallback<JSONObject>() {
                            @Override
                            public void onSucceed(JSONObject profJson) {
                                countDownLatch.countDown();
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                countDownLatch.countDown();
                            }
                        });
            }

            // The result of await is not checked; after 45 s the commit goes ahead with the
            // profiles received so far.
            countDownLatch.await(45, TimeUnit.SECONDS);

            BaseApplication.i("counter=" + counter);
            checkCounterAndCommit(jsonForAllProfiles, profilesForUpdate, commitUpdate, addressBookRequest, resultCallback );
        } catch (JSONException | InterruptedException e) {
            BaseApplication.i(e);
            resultCallback.onError(0, e.getMessage());
        }
    }

    /**
     * GETs one profile from the CDN with "&v=" and the version appended to its URL. On success the
     * response's profile object is added to the shared array under the array's lock, since
     * responses arrive on other threads, and the caller is signalled. A failure signals an error
     * instead.
     */
    private void requestCDNHttpUrlConnectionUpdate(final JSONArray profilesForUpdate,
                                         final AtomicInteger counter, final String urlForGet, final long companyVersion,
                                         final ITypedCallback<JSONObject> callFinishedCallback) {
        NetRequestData cdnRequestData = new NetRequestData(RequestMethod.GET,
                urlForGet + "&v=" + companyVersion);
        cdnRequestData.setParser(new JsonResponseParser());
        cdnRequestData.setCallback(new NetConnectionCallback() {
            @Override
            public void onSuccess(NetResponseData response) {
                // The lock keeps concurrent puts from different responses from interleaving in the
                // shared array.
                synchronized (profilesForUpdate) {
                    JSONObject profJson = (JSONObject) response.getBody();
                    try {
                        profilesForUpdate.put(profJson.optJSONObject("profile"));
                    } catch (Exception e) {
                        BaseApplication.i("profilesForUpdate.put err: " + e.getLocalizedMessage());
                    }

                    // The counter is lowered whether or not a body arrived, before the null check.
                    int currentCounter = counter.decrementAndGet();
                    if (response == null || profJson == null) {
                        callFinishedCallback.onError(0, "no data");
                        return;
                    }

                    BaseApplication.i("currentCounter=" + currentCounter);
                    callFinishedCallback.onSucceed(profJson);
                }
            }

            @Override
            public void onFailure(Exception e) {
                BaseApplication.i("Exception in request profile " + urlForGet + " " + e);
                int currentCounter = counter.decrementAndGet();
                BaseApplication.i("currentCounter=" + currentCounter);
                callFinishedCallback.onError(-1, e.getMessage());
            }
        });
        manager.netConnection.runJSONTask(cdnRequestData);
    }

    /**
     * Wraps the collected profiles in the listing's version and bloomer, parses them into the
     * scratch state and commits it, passing addressBookRequest as skipSync. A JSONException is
     * only printed, and resultCallback is then not called.
     */
    private void checkCounterAndCommit(JSONObject jsonForAllProfiles,
                                        final JSONArray profilesForUpdate,
                                        final CompanyProfileManagerState commitUpdate,
                                        final boolean addressBookRequest,
                                        final ITypedCallback<String> resultCallback) {

        try {
            jsonForAllProfiles.put("profiles", profilesForUpdate);
            // loadUpdateFromJson returns true unless it throws, so a parsed portion is always
            // committed, even with no profiles.
            if (commitUpdate.loadUpdateFromJson(jsonForAllProfiles)) {
                commitUpdate(commitUpdate, addressBookRequest, false, false,
                        new ITypedCallback<String>() {
                            @Override
                            public void onSucceed(String result) {
                                if (resultCallback != null)
                                    resultCallback.onSucceed(result);
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BaseApplication.i("finish requested profiles from cdn");
    }

    /**
     * POSTs the request JSON to /phone.address2 asynchronously with retries enabled, parses the
     * reply into a scratch state and commits it, answering resultCallback with the committed
     * names. A null body gives error 0 "no data", a failed request error -1. initialSimulation,
     * force and doNotFetch are not read here.
     */
    public synchronized void updateOld(final ITypedCallback<String> resultCallback, final boolean addressBookRequest, final boolean initialSimulation, final boolean force, JSONObject jsonObject, String... doNotFetch){
        NetRequestData requestData = new NetRequestData(RequestMethod.POST, "/phone.address2");
        requestData.setBody(jsonObject.toString());
        requestData.setMaxRetries(true);
        requestData.setParser(new JsonResponseParser());

        requestData.setCallback(new NetConnectionCallback() {
            @Override
            public void onSuccess(NetResponseData response) {
                JSONObject updateresponse = (JSONObject) response.getBody();

                if ( null == updateresponse ){
                    resultCallback.onError(0, "no data");
                } else {
                    //parse update into incremental
                    final CompanyProfileManagerState update = new CompanyProfileManagerState( manager );
                    try {
                        // A JSONException during parsing answers error 0 with its message, and
                        // nothing is committed.
                        if ( update.loadUpdateFromJson( updateresponse ) ) {
                            commitUpdate(update, addressBookRequest, false, false, new ITypedCallback<String>() {
                                @Override
                                public void onSucceed(String result) {
                                    resultCallback.onSucceed(result);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        resultCallback.onError(0, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Exception response) {
                resultCallback.onError(-1, response.getMessage());
            }
        });

        manager.netConnection.runJSONTask(requestData);
    }

    /**
     * Builds {sync-since, query, me}. With no names given, query lists each loaded company with
     * its version, or 0 under zeroSync; named companies are added with sync 0. Known A at v4 with
     * no names gives [{name:A,sync:4}]; naming X gives only [{name:X,sync:0}]. A JSONException is
     * swallowed and the object built so far returned.
     */
    public JSONObject createUpdateRequestJson(String[] doNotFetch, boolean zeroSync) {
        JSONObject json = new JSONObject();

        try {
            long oldVersion = version;

            JSONArray sync = new JSONArray();
            //if there are doNotFetch names, only they are queried
            if ( doNotFetch == null || doNotFetch.length == 0 )
                for (Map.Entry<String, CompanyProfile> companyPair : companies.entrySet()) {
                    JSONObject syncProfile = new JSONObject();
                    syncProfile.put("name", companyPair.getKey());

                    if(!zeroSync)
                        syncProfile.put("sync", companyPair.getValue().getVersion() ); //use top version
                    else syncProfile.put("sync", 0);

                    sync.put( syncProfile );
                    manager.i("Req update: " + companyPair.getKey() + " " + companyPair.getValue().getVersion() + " object.sync=" + syncProfile.get("sync"));
                }

            //and add all do-not-fetch to sync with ZERO timestamp (to get a full fresh copy and not do partial update)
            for( String override_name: doNotFetch ) {
                // Sync 0 asks for the full profile, not changes since a version.
                JSONObject syncProfile = new JSONObject();
                syncProfile.put("name", override_name);
                syncProfile.put("sync", 0L);
                sync.put(syncProfile);
                manager.i("Req update: " + override_name + " 0");
            }

            // The state version as it was when the request was built.
            json.put("sync-since", oldVersion );
            json.put("query", sync);

            //put information about me there!
            json.put("me", DeviceIdUtil.getDeviceId(manager.application));
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Removes the profile and every number whose company name matches case-insensitively, then
     * saves. Keys are collected first and removed in a second pass, and pending lists are left in
     * place.
     */
    public void removeCompany(String company) {
        //remove company from all indexes

        companies.remove( company );
        List<String> toRemove = new ArrayList();
        for( Map.Entry<String, Object> e: phones.entrySet() )
            if ( e.getValue() instanceof String && ((String) e.getValue()).equalsIgnoreCase(company) )
                toRemove.add( e.getKey() );

        for( String phone: toRemove )
            phones.remove(phone);

        save();
    }

    /**
     * Removes the entry whatever it holds; callbacks in a pending list are dropped without being
     * answered.
     */
    public void removePhone(String phoneNumber) {
        phones.remove( phoneNumber );
    }


    /**
     * Lets CompanyProfile choose which JSON in the item this application uses; a null result makes
     * the callers skip the item.
     */
    private JSONObject getProfileDataToUse(JSONObject profileItem) {
        return CompanyProfile.pickCompanyProfileJSONToUse( manager.application, profileItem );
    }
}
