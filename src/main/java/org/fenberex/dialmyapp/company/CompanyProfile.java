package org.fenberex.dialmyapp.company;

import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * A company of the directory. The object keeps only name, logo, version and search title (what the
 * address book holds); everything else is read from the full profile JSON in the profile's file,
 * through the manager's caches (getJSON / getShortJSON).
 *
 * Profile JSON keys read here: "profile" (name), "logo", "version", "search-title", "app-root"
 * (base URL of the profile's pages, may be zip://), "profile-view" (page URL, relative to
 * "app-root" or absolute), "profile-view-app" (an intent JSON started when there is no view),
 * "show-ad", "timezone", "phones" (array of CompanyPhone JSON), "draft" (see
 * pickCompanyProfileJSONToUse).
 */
public class CompanyProfile {

    protected final CompanyProfileManager manager;
    private final String name;
    private final String logo;
    private final long version;
    /**
     * Not final: the manager may set it after construction, and it then overrides the JSON's title
     * until it is set back to null.
     */
    private String searchTitle;

    CompanyProfile(CompanyProfileManager manager, String name, String logo, long version) {
        this.manager = manager;
        this.name = name;
        this.logo = logo;
        this.version = version;
    }

    /**
     * The profile item to load from an update: its "draft" profile when it has one and
     * CompanyProfileManager.USE_DRAFT_PROFILES is set, else the item. Null for an item without a
     * "profile" name.
     */
    static JSONObject pickCompanyProfileJSONToUse(BaseApplication application, JSONObject profileItem) {
        if (profileItem == null)
            return null;

        JSONObject draft = profileItem.optJSONObject("draft");
        // The preference is read on every call, so turning it on affects the next update picked.
        JSONObject picked = draft != null && application.getPreferences().getBoolean(CompanyProfileManager.USE_DRAFT_PROFILES, false)
                ? draft : profileItem;
        // The name is checked on the picked object, so a draft without "profile" gives null even
        // when the item itself is named.
        return TextUtils.isEmpty(picked.optString("profile")) ? null : picked;
    }

    public String getName() {
        return name;
    }

    /**
     * Logo URL, or null when the profile has none.
     */
    public String getLogo() {
        // The logo given at construction wins. An empty one falls back to the short JSON, and an
        // empty value there gives null.
        return !TextUtils.isEmpty(logo) ? logo : emptyToNull(getShortJSON().optString("logo"));
    }

    public long getVersion() {
        return version;
    }

    public String getSearchTitle() {
        return searchTitle != null ? searchTitle : emptyToNull(getShortJSON().optString("search-title"));
    }

    void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    /**
     * The full profile JSON (shared with the cache: copy before changing it); empty when the
     * profile's file is missing.
     */
    public JSONObject getJSON() {
        JSONObject json = manager.getJSON(name);
        // A new empty object is returned on each call, so nothing written into it is kept.
        return json != null ? json : new JSONObject();
    }

    /**
     * Only "profile", "logo", "search-title" and "version".
     */
    protected JSONObject getShortJSON() {
        return manager.getShortJSON(name);
    }

    public String getTimezone() {
        return getJSON().optString("timezone", null);
    }

    public boolean isShowAd() {
        return getJSON().optBoolean("show-ad");
    }

    String getAppRoot() {
        return getJSON().optString("app-root", null);
    }

    /**
     * Resolves a URL relative to the app root ("zip://h/a.zip/" + "x.html" gives
     * "zip://h/a.zip/x.html"). Absolute URLs, and any URL when there is no app root, are kept.
     */
    String getFullUrl(String url) {
        String root = getAppRoot();
        if (TextUtils.isEmpty(root))
            return url;
        try {
            return URI.create(root).resolve(url).toString();
        } catch (IllegalArgumentException e) {
            // A root or URL that is not a valid URI is joined as plain text instead.
            return root + url;
        }
    }

    /**
     * The page of the profile, or null when it has none.
     */
    public String getProfileView() {
        String view = getJSON().optString("profile-view", null);
        return view == null ? null : getFullUrl(view);
    }

    public JSONObject getProfileViewApp() {
        return getJSON().optJSONObject("profile-view-app");
    }

    public List<CompanyPhone> getPhones() {
        List<CompanyPhone> result = new ArrayList<CompanyPhone>();
        JSONArray phones = getJSON().optJSONArray("phones");
        if (phones != null) {
            // Entries that are not objects are skipped. Each call builds new CompanyPhone objects
            // over the same JSON.
            for (int i = 0; i != phones.length(); ++i) {
                JSONObject phone = phones.optJSONObject(i);
                if (phone != null)
                    result.add(new CompanyPhone(this, phone));
            }
        }
        return result;
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }
}
