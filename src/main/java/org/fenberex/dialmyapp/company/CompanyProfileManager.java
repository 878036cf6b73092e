/*
 * Keeps the app's company profiles: a CompanyProfileManagerState holds the companies, phones and a
 * version, and two LRU caches load each profile's JSON lazily from files under profiles.dir.
 * configure() reads the address-book file into that state and, on a first launch, merges the
 * bundled predefined profiles; onPackageReplaced does the same merge. doSend, the
 * ValueReportingSubsystem hook, refreshes everything from the CDN when enabled. Server "update"
 * and "force_update" messages request only the listed profiles that are missing or newer than the
 * local copy. A single Sync and any number of Listeners receive contact and phone updates.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.OnAirManager;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.userdata.UserData;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.BuildConfig;

public class CompanyProfileManager extends ValueReportingSubsystem {

    /**
     * Passed to the superclass constructor as this subsystem's name.
     */
    public static final String NAME = "CompanyProfileManager";

    private static final String EXTERNALLY_SUPPLIED_PREDEFINED_FILE = "dma.external.predefined.json";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    public final static Long DEFAULT_UPDATE_PERIOD = 24 * 60 * 60 * 1000L;

    /**
     * Tags sent through application.debugBroadcast when the address book and the predefined
     * profiles finish loading.
     */
    public final static String  ADDRESS_BOOK_LOADED = "ADDRESS BOOK LOADED";
    public final static String  PREDEFINED_LOADED   = "PREDEFINED LOADED";
    public final static String  PREDEFINED_NOT_LOADED   = "PREDEFINED NOT LOADED";

    /**
     * Neither cache overrides sizeOf, so each entry counts as 1. These limits are entry counts:
     * 400 trimmed profiles and 40 full ones.
     */
    private static final int DEFAULT_LRU_CACHE_SIZE = 400;
    private static final int DEFAULT_LRU_CACHE_SIZE_LONG = 40;
    private static final int FIRST_LAUNCH_UPDATE_DELAY = 60;

    public final static String USE_DRAFT_PROFILES = "USE_DRAFT_PROFILES";

    public BloomerManager bloomerManager;
    protected NetConnection netConnection;
    /**
     * Set on the first lookup miss in getProfile(String) or getPhoneWithoutServerCall, so only
     * that first miss gets a second lookup.
     */
    private boolean predefinedAlreadyCalled = false;

    public static String getPredefined(final BaseApplication application){
        return application.getConfiguration().getPredefinedJsonContent(application);
    }

    public static File getAddressBookFile(final BaseApplication application){
        return new File(application.getConfiguration().getFilesDir(application), "address_book.json");
    }

    public static File getAddressBookFile2(final BaseApplication application){
        return new File(application.getConfiguration().getFilesDir(application), "address_book_2.json");
    }

    /**
     * Short cache. On a miss, create loads the profile from disk and keeps only profile, logo,
     * search-title and version, each stored as a string. If no file exists it still returns an
     * empty object, so get never yields null and the empty object stays cached until evicted.
     */
    LruCache<String, JSONObject> profileCache = new LruCache<String, JSONObject>(DEFAULT_LRU_CACHE_SIZE) {
        @Override
        protected JSONObject create(String s) {
            i("creating JSON object for key="+s);
            JSONObject object = loadProfile(s);
            JSONObject cut = new JSONObject();
            if (object != null) {
                try {
                    cut.put("profile", object.optString("profile"));
                    cut.put("logo", object.optString("logo"));
                    cut.put("search-title", object.optString("search-title"));
                    cut.put("version", object.optString("version"));
                } catch (JSONException ex) {
                    BaseApplication.i("exception while load profile " + s + "  ex=" + ex);
                }
            }
            return cut;
        }
    };

    /**
     * Full cache. create may return null, and then LruCache stores nothing and get returns null,
     * so a missing profile is looked up on disk again next time.
     */
    LruCache<String, JSONObject> profileCacheLong = new LruCache<String, JSONObject>(DEFAULT_LRU_CACHE_SIZE_LONG) {
        @Override
        protected JSONObject create(String s) {
            i("creating JSON object long for key="+s);
            return loadProfile(s);
        }
    };

    /**
     * Only the in-memory caches are emptied; the profile files stay and are reloaded on the next
     * get.
     */
    public void clearCaches(){
        profileCacheLong.evictAll();
        profileCache.evictAll();
    }

    /**
     * Clears the collection that state returns, in place; nothing is saved here.
     */
    public void clearCompanies(){
        getCompanies().clear();
    }

    /**
     * Prefers the "v1_" file, whose contents must go through BaseApplication.decode before
     * parsing. Only when that file is absent does it fall back to the unprefixed file, which holds
     * plain JSON and gives null silently if parsing fails.
     */
    private JSONObject loadProfile(String value){
        i("loading JSON object for key="+value);
        File companyFile = getCompanyFileV1(value);
        // A "_temp" file for the same id replaces the regular one only while
        // allowToOpenSharedProfiles is on and the temp file exists.
        if(application.getPreferences().getBoolean("allowToOpenSharedProfiles", false)) {
            File companyFileTemporary = getCompanyFileV1(value + "_temp");
            if(companyFileTemporary.exists()) {
                companyFile = companyFileTemporary;
            }
        }

        if(companyFile.exists()){
            String contents = StreamUtils.getStreamContents(companyFile);
            JSONObject result = null;
            try {
                contents = BaseApplication.decode(contents);
                result = new JSONObject(contents);
            } catch (JSONException e) {
                BaseApplication.e("exception in retrieving profile JSONException="+e);
            } catch (UnsupportedEncodingException e2) {
                BaseApplication.e("exception in retrieving profile decoding error="+e2);
            } catch (IllegalArgumentException e3) {
                BaseApplication.e("load profile; decoding error: " + e3.getLocalizedMessage() + "; toDecode: " + contents);
            }
            // Any caught decode or parse error leaves result null. The unprefixed file is not
            // tried in that case, because it sits in the else branch.
            return result;
        } else {
            File companyFileOld = getCompanyFile(value);
            if(companyFileOld.exists()){
                String contents = StreamUtils.getStreamContents(companyFileOld);
                try {
                    return new JSONObject(contents);
                } catch (JSONException e2) {
                }
            }
        }

        return null;
    }

    protected final CompanyProfileManagerState state;
    private final PreferencesHolder userPrefs;
    private OnAirManager onAirManager;
    protected PrefetchManager prefetchManager;

    /**
     * The state object is given this manager so it can reach the caches, the files and the
     * settings here.
     */
    public CompanyProfileManager (Context context){
        super(context, NAME, "<unused url>");
        this.netConnection = NetConnection.getInstance(application);
        this.state = new CompanyProfileManagerState(this);
        this.userPrefs = new PreferencesHolder(application.getSharedPreferences(UserData.PROFILE_PREFS_FILE, Context.MODE_PRIVATE));
    }

    @Override
    protected void configure() {
        super.configure();

        // A "v1_" prefix marks encoded contents: the prefix is removed and the rest decoded, and a
        // failed decode drops the address book. Contents without the prefix go to state.load
        // unchanged.
        String address_book = StreamUtils.getStreamContents(getAddressBookFile(application));
        i("address_book found="+address_book);
        if(address_book!=null && address_book.startsWith("v1_")){
            address_book = address_book.replaceFirst("v1_","");
            try {
                address_book = BaseApplication.decode(address_book);
            } catch (UnsupportedEncodingException e) {
                BaseApplication.i("failed to load address_book");
                address_book = null;
            }
        }

        if(address_book!=null){
            state.load(address_book);
        }
        // Broadcast even when no address book was found, so listeners can tell the configure step
        // has finished.
        application.debugBroadcast(ADDRESS_BOOK_LOADED);
        // With true passed, the predefined set is merged only when its bundled time is newer than
        // state.version.
        if (isFirstLaunch()) {
            updateFromPredefined(true);
        }
    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();
        // After an app update the bundled predefined set may be newer, so the same version-checked
        // merge runs.
        updateFromPredefined(true);
    }

    @Override
    protected boolean doSend(Object o) throws Exception {
        // The stored preference overrides the build-time default.
        if(application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", BuildConfig.USE_PROFILES_FROM_CDN)) {
            i("inside doSend before updateFullCDN");
            state.updateFullCDN(null, false, false, false, null);
            // The time is recorded after updateFullCDN returns. doSend reports true even when the
            // CDN path is off.
            updateLastUpdateValue(System.currentTimeMillis());
        }

        return true;
    }

    @Override
    protected Object wantToSend() {
        // A null return tells the base class there is nothing to send; any non-null value asks for
        // a send.
        if (!checkNetConnection()) {
            return null;
        }
        return true; //anything to indicate that we want an update
    }

    @Override
    protected Long getDefaultUpdatePeriod() {
        // 86,400,000 - 86,400,000/24 = 86,400,000 - 3,600,000 = 82,800,000 ms.
        return DEFAULT_UPDATE_PERIOD - DEFAULT_UPDATE_PERIOD/24; //23 hours
    }

    /**
     * For each entry in "profiles" that has shortcut_info, the name falls back to the profile id,
     * and the icon path is resolved inside cacheSubFolder. Entries with an empty icon get no
     * shortcut.
     */
    private void createProfileShortcuts(String cacheSubFolder, JSONObject jsonObject) {
        final JSONArray objects = jsonObject.optJSONArray("profiles");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject profile = objects.optJSONObject(i);
            if (profile.has("shortcut_info")) {
                final String profileId = profile.optString("profile");
                JSONObject shortcut_info = profile.optJSONObject("shortcut_info");
                final String name = shortcut_info.has("name") ? shortcut_info.optString("name") : profileId;
                final String icon = shortcut_info.optString("icon");
                if (!TextUtils.isEmpty(icon)) {
                    createProfileShortcut(profileId, name, new File(cacheSubFolder, icon));
                }
            }
        }
    }

    /**
     * If the icon cannot be read or decoded, the bitmap stays null and the shortcut is skipped,
     * with the error logged.
     */
    private void createProfileShortcut(String profileId, String name, File iconFile) {
        Bitmap icon = null;
        try (FileInputStream in = new FileInputStream(iconFile)) {
            icon = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e("createProfileShortcut : shortcut icon issue : " + e);
        }
        if (icon != null) {
            final Intent shortcutIntent = getShortcutIntent(profileId);
            if (shortcutIntent != null) {
                application.createShortcut(name, icon, shortcutIntent);
            }
        }
    }

    private Intent getShortcutIntent(String profile) {
        CompanyProfile source = getProfile(profile);
        if (source == null) {
            return null;
        }

        String cdnURL = "https://";

        cdnURL += RestClientConfiguration.getAPIServerHost(application.getPreferences());

        String fallbackURL = cdnURL + "/assets/lucy/standard.html?profile=" + MessageManager.encodeURIComponent(profile);
        String url = source.getProfileView();
        if (TextUtils.isEmpty(url))
            url = fallbackURL;

        // The new-task flag is needed because the activity is started from the application
        // context.
        return new Intent(application, ViewProfileActivity.class).
                putExtra("icon", source.getLogo()).
                putExtra("title", source.getName()).
                putExtra("url", url).
                putExtra("no_title", source.getJSON().optBoolean("no-title")).
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The bundled config's "time" becomes the version of the candidate update. With isFirstLaunch
     * true, the merge is skipped unless that time beats state.version: with state.version 1000,
     * time 900 is skipped and time 1200 is loaded. With false, it always merges. A null predefined
     * string does nothing and broadcasts nothing.
     */
    private void updateFromPredefined(final boolean isFirstLaunch)
    {
        String content = getPredefined(application);

        if(content!=null){

            final CompanyProfileManagerState update = new CompanyProfileManagerState(CompanyProfileManager.this);

            try {
                // optLong gives 0 when "time" is absent, so such an asset never passes the
                // first-launch check against a positive state.version.
                String cdnConfig = StreamUtils.getStreamContents(StreamUtils.openAsset(application, "asset:///local/config.json"));
                JSONObject json = new JSONObject(cdnConfig);
                update.version = json.optLong("time");

                if(isFirstLaunch && update.version <= state.version){
                    i("not loading update from predefined as update.verion="+ update.version + " and state.version="+state.version+" and loaded="+isFirstLaunch);
                } else {
                    i("loading update from predefined as update.verion=" + update.version + " and state.version=" + state.version + " and loaded=" + isFirstLaunch);

                    JSONObject fromJSON = new JSONObject(content);
                    update.loadUpdateFromJson(fromJSON);

                    // PREDEFINED_LOADED is broadcast from the commit callback, after the merged
                    // companies are in state.
                    state.commitUpdate(update, false, true, true, new ITypedCallback() {
                        @Override
                        public void onSucceed(Object result) {

                            for(CompanyProfile companyProfile : state.getCompanies()){
                                i("Predefined: "+companyProfile.getName());
                            }

                            application.debugBroadcast(PREDEFINED_LOADED);
                        }
                    });
                }
            } catch (JSONException ex){
                // A malformed config or predefined JSON broadcasts PREDEFINED_NOT_LOADED instead.
                e(ex);
                application.debugBroadcast(PREDEFINED_NOT_LOADED);
            }
        }
    }

    protected void onStartup() {
        super.onStartup();
        isFirstLaunch(); // check whether it's the first launch and remember
    }

    public void requestUpdate(){
        state.requestUpdate(false);
    }

    public PreferencesHolder getUserPrefs() {
        return userPrefs;
    }

    /**
     * Returns state's live map, not a copy.
     */
    public ConcurrentHashMap<String, Object> getPhones(){
        return state.getPhones();
    }

    public CompanyPhone getPhone (String user){
        return getPhone(user, null);
    }

    public CompanyPhone getPhone (String user, ITypedCallback<CompanyPhone> callback){
        return state.getPhone(user, callback);
    }

    public CompanyPhone getPhoneWithoutServerCall (String phone){

        CompanyPhone phoneObject = state.getPhoneWithoutServerCall(phone);
        // On the first miss the flag is set and the lookup is repeated once; every later miss
        // returns null straight away.
        if(phoneObject==null && !this.predefinedAlreadyCalled){
            this.predefinedAlreadyCalled = true;
            phoneObject = state.getPhoneWithoutServerCall(phone);
        }

        return phoneObject;
    }

    public CompanyPhone getPhoneInner (String profile, String number, final ITypedCallback<CompanyPhone> callback){
        return state.getPhoneInner(profile, number, callback);
    }

    /**
     * Legacy file name: the UTF-8 id in URL-safe Base64 with no padding or line breaks, for
     * example "abc" gives "YWJj" and "ab" gives "YWI". mkdirs makes sure profiles.dir exists
     * before the file is used.
     */
    public File getCompanyFile(String profile){
        File folder = new File(application.getConfiguration().getFilesDir(application), "profiles.dir");
        folder.mkdirs();
        String name = null;
        try {
            name = Base64.encodeToString(profile.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }
        return new File(folder, name);
    }

    /**
     * Same naming with a "v1_" prefix, for example "abc" gives "v1_YWJj". These files hold the
     * encoded form written by save.
     */
    public File getCompanyFileV1(String profile){
        File folder = new File(application.getConfiguration().getFilesDir(application), "profiles.dir");
        folder.mkdirs();
        String name = null;
        try {
            name = "v1_" + Base64.encodeToString(profile.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
        }
        return new File(folder, name);
    }

    public void getProfile (String profile, final ITypedCallback<CompanyProfile> callback){
        getProfile(profile, false, callback);
    }

    public void getProfile (String profile, boolean updateAnyway, final ITypedCallback<CompanyProfile> callback){
        state.getProfile(profile, updateAnyway, callback);
    }

    /**
     * Get company profile by JSON url
     */
    public void getProfileFromJsonURL (String jsonURL, final ITypedCallback<CompanyProfile> callback){
        state.requestProfileFromJSON(jsonURL, callback);
    }

    public Collection<CompanyProfile> getCompanies(){
        return state.getCompanies();
    }

    /**
     * Both cache entries are dropped so that profileCache.get runs create and reads the file
     * again. The version, stored there as a string such as "7", is read back as a long by optLong.
     * The rebuilt profile is added to state and the state is saved.
     */
    public CompanyProfile reloadProfile(String id) {
        profileCache.remove(id);
        profileCacheLong.remove(id);
        JSONObject json = profileCache.get(id);
        CompanyProfile profile = null;
        // The short cache gives an empty object for a profile without a file; that adds nothing.
        if (json != null && json.has("profile")) {
            profile = new CompanyProfile(this, id, json.optString("logo"), json.optLong("version"));
            state.addCompany(id, profile);
            state.save();
        }
        return profile;
    }

    /**
     * Same single retry as getPhoneWithoutServerCall, sharing the same flag.
     */
    public CompanyProfile getProfile(String profile){
        CompanyProfile profileObject = state.getProfile(profile);
        if(profileObject==null && !this.predefinedAlreadyCalled){
            this.predefinedAlreadyCalled = true;
            profileObject = state.getProfile(profile);
        }

        return profileObject;
    }

    public void updateProfiles(JSONArray jsonArray, final boolean forced){
        updateProfiles(jsonArray, forced, false, false);
    }

    /**
     * Each array item is either a plain id, which is always requested, or an object that maps ids
     * to server versions. An id from an object is requested only when it is unknown or its local
     * version is lower. For example, {"acme":6} with local version 5 is requested, while local
     * version 6 is skipped. The LinkedHashSet removes duplicate ids and keeps their order. When
     * the set is empty, state.update is not called.
     */
    public void updateProfiles(JSONArray jsonArray, final boolean forced, final boolean allowToSkipIfVersionProvided, final boolean isPriorityUpdate){

        final Set<String> result = new LinkedHashSet<String>();

        for(int i = 0; i != jsonArray.length(); ++i){
            JSONObject profileJson = jsonArray.optJSONObject(i);

            if(profileJson==null){
                // Items that are not objects are read as id strings.
                final String profile = jsonArray.optString(i);
                if (profile != null) {
                    result.add(profile);
                }
                continue;
            }

            Iterator<String> iter = profileJson.keys();

            while (iter.hasNext()) {
                String profile = iter.next();
                // optLong gives 0 when the value is missing or not numeric, so a known profile is
                // then skipped and an unknown one is still requested.
                final long version = profileJson.optLong(profile);
                CompanyProfile companyProfile = getProfile(profile);
                BaseApplication.i("companyProfile "+profile+" check for update required "+companyProfile);
                if(companyProfile!=null && companyProfile.getVersion() >= version){
                    continue;
                }

                if (companyProfile != null) {
                    BaseApplication.i("companyProfile  "+profile+"  version "+companyProfile.getVersion()+" less then current from server:"+version);
                } else {
                    BaseApplication.i("companyProfile "+profile+" is null, so try to update");
                }

                result.add(profile);
            }
        }

        if(!result.isEmpty()){
            state.update(ITypedCallback.NOOP, false, forced, allowToSkipIfVersionProvided, isPriorityUpdate, result.toArray(new String[result.size()]));
        }
    }

    public void update(final ITypedCallback<String> callback, final boolean uploadLogosAndProfilesFromResources, final boolean isPriorityUpdate, final String ... profile){
        // Always passes forced=false.
        state.update(callback, uploadLogosAndProfilesFromResources, false, isPriorityUpdate, profile);
    }

    public void forceUpdateAllProfiles(final ITypedCallback<String> callback, boolean isPriorityUpdate){
        // Passes forced=true and an empty id array.
        state.update(callback, false, true, false, isPriorityUpdate, new String[0]);
    }

    public static interface Sync {
        void syncContacts(String url, boolean force);
    }

    /**
     * Removes the profile from state and from both caches, then deletes its v1 file and, while
     * shared profiles are allowed, its "_temp" file. Errors are only logged. State is not saved
     * here; removeCompanyFromFS does that.
     */
    public void removeCompany(String profile){
        state.removeCompany(profile);

        profileCache.remove(profile);
        profileCacheLong.remove(profile);

        try {
            File file = getCompanyFileV1(profile);
            if(application.getPreferences().getBoolean("allowToOpenSharedProfiles", false)) {
                File fileTemp = getCompanyFileV1(profile + "_temp");
                if(fileTemp!=null && fileTemp.exists()){
                    BaseApplication.i("removing file: "+fileTemp.getName());
                    fileTemp.delete();
                }
            }
            if(file!=null){
                BaseApplication.i("removing file: "+file.getName());
                file.delete();
            }
        } catch (Throwable t){
            BaseApplication.i("Cannot remove profile file: " + t);
        }
    }

    public void removeCompanyFromFS(String profile) {
        removeCompany(profile);
        state.save();
    }

    public void removePhone(final String profile){
        state.removePhone(profile);
    }

    /**
     * Through the short cache's create, a profile with no file gives an empty object rather than
     * null.
     */
    JSONObject getShortJSON(String profile) {
        return profileCache.get(profile);
    }

    /**
     * Reads through the full cache and also stores a trimmed copy in the short cache, so the two
     * agree on the four summary fields. When the full object is null, the short cache is left
     * unchanged.
     */
    JSONObject getJSON(String profile) {

        JSONObject object = profileCacheLong.get(profile);

        {   //create cut JSON for the short cache
            JSONObject cut = new JSONObject();
            if(object!=null) {
                try{
                    cut.put("profile", object.optString("profile"));
                    cut.put("logo", object.optString("logo"));
                    cut.put("search-title", object.optString("search-title"));
                    cut.put("version", object.optString("version"));
                    profileCache.put(profile, cut);
                } catch (JSONException ex){
                    BaseApplication.i("exception while load profile "+profile+"  ex="+ex);
                }
            }
        }

        return object;
    }

    /**
     * The short cache is keyed by the JSON's own "profile" value, not by the file name. The whole
     * JSON is written to the file in encoded form. Write and JSON errors are logged, not thrown.
     */
    public void save(File file, JSONObject json) {
        try{
            String s = json.toString();

            {   //create cut JSON for the short cache
                JSONObject cut = new JSONObject();
                cut.put("profile", json.optString("profile"));
                cut.put("logo", json.optString("logo"));
                cut.put("search-title", json.optString("search-title"));
                cut.put("version", json.optString("version"));
                profileCache.put(json.optString("profile"), cut);
            }

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            {
                printWriter.print(BaseApplication.encode(s));
            }
            printWriter.flush();
            printWriter.close();
        } catch (IOException e) {
            BaseApplication.e("exception in storing profile="+e);
        } catch (JSONException e) {
            BaseApplication.e("exception in storing profile="+e);
        }
    }

    private Sync sync;

    void syncContacts(String reason, boolean sms) {
        if (sync != null) {
            sync.syncContacts(reason, sms);
        }
    }

    public Sync getSync() {
        return sync;
    }

    /**
     * Either value may be null. Setting a non-null Sync while another is set throws
     * IllegalStateException, so the old one must be cleared with null first.
     */
    public void setSync(Sync sync) {
        if(sync!=null && this.sync!=null) {
            throw new IllegalStateException();
        }
        this.sync = sync;
    }

    @Override
    public void onMessage(JSONObject json) {
        // "update" requests the profiles without forcing and "force_update" with forcing. A
        // command with no profiles array is ignored.
        final String cmd = json.optString("cmd");
        if("update".equals(cmd)) {
            final JSONArray profiles = json.optJSONArray("profiles");
            if(profiles!=null){
                i("updating profiles - "+profiles);
                updateProfiles(profiles, false);
            }
        }
        if("force_update".equals(cmd)) {
            final JSONArray profiles = json.optJSONArray("profiles");
            if(profiles!=null){
                i("updating profiles - "+profiles);
                updateProfiles(profiles, true);
            }
        }
    }

    public void resetSince() {
        // With the version at 0, the next first-launch predefined check passes for any bundled
        // time above 0.
        state.version = 0L;
    }

    public interface Listener {
        void onUpdate(HashSet<String> phones);
    }

    /**
     * add, remove and notify all lock this list, so they can be called from different threads.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();

    public void addListener(final Listener listenerCreate) {
        synchronized (listeners) {
            listeners.add(listenerCreate);
        }
    }

    public void removeListener(final Listener listenerRemove) {
        synchronized (listeners) {
            listeners.remove(listenerRemove);
        }
    }

    /**
     * The data is split on newlines into a set, so "a\nb\na" becomes {a, b}. Each listener
     * receives that same set instance. Null or empty data notifies no one. Listeners run while the
     * list lock is held.
     */
    public void notifyUpdate(String data) {

        if (TextUtils.isEmpty(data))
            return;

        HashSet<String> res = new HashSet<String>(Arrays.asList(data.split("\n")));


        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onUpdate(res);
            }
        }
    }
}
