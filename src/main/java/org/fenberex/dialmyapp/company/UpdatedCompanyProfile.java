package org.fenberex.dialmyapp.company;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile just received (server, CDN or predefined content) and not committed yet: it answers
 * from its own JSON, since its file is written only by the commit.
 */
class UpdatedCompanyProfile extends CompanyProfile {

    private final JSONObject json;

    /**
     * The version is the JSON's "version", else fallbackVersion. A JSON without a "profile" name
     * is not a profile and throws.
     */
    UpdatedCompanyProfile(CompanyProfileManager manager, JSONObject json, long fallbackVersion) throws JSONException {
        // requireName runs before the object exists, so a JSON without a name throws and no
        // profile is created. getString throws when "profile" is missing.
        super(manager, requireName(json), json.optString("logo", null), json.optLong("version", fallbackVersion));
        this.json = json;
    }

    private static String requireName(JSONObject json) throws JSONException {
        String name = json.getString("profile");
        if (name.isEmpty())
            throw new JSONException("profile without a name");
        return name;
    }

    @Override
    public JSONObject getJSON() {
        // The full received JSON serves both getJSON and getShortJSON, so the manager's caches are
        // never consulted.
        return json;
    }

    @Override
    protected JSONObject getShortJSON() {
        return json;
    }
}
