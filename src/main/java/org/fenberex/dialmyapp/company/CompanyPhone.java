package org.fenberex.dialmyapp.company;

import org.json.JSONObject;

/**
 * One entry of a profile's "phones" array. Example:
 * {"phone":"+15551234567","outgoing-url":"main.html#/call","hangup":true,"open-after-delay":0}
 * Page URLs may be relative to the profile's "app-root"; a phone without its own URL for a case
 * uses the profile view.
 */
public class CompanyPhone {

    /**
     * Public and not final, so this reference can be replaced from outside.
     */
    public CompanyProfile companyProfile;
    private final JSONObject json;

    CompanyPhone(CompanyProfile companyProfile, JSONObject json) {
        this.companyProfile = companyProfile;
        this.json = json;
    }

    public JSONObject getJSON() {
        return json;
    }

    /**
     * The number as the directory keys it (the same string getPhone(number) is asked with).
     */
    public String getPhone() {
        // Null when the entry has no "phone" key.
        return json.optString("phone", null);
    }

    /**
     * Page shown for an incoming call from this number.
     */
    public String getIncomingUrl() {
        return getUrl("incoming-url");
    }

    /**
     * Page shown when this number is dialled.
     */
    public String getOutgoingUrl() {
        return getUrl("outgoing-url");
    }

    /**
     * Page shown after a call to this number ends (show-after-finish phones).
     */
    public String getOutgoingAfterFinishUrl() {
        return getUrl("outgoing-after-finish-url");
    }

    /**
     * True when the call is ended as the page is shown.
     */
    public boolean isHangup() {
        // A missing key reads as false; this holds for every flag here.
        return json.optBoolean("hangup");
    }

    public boolean isShowAfterFinish() {
        return json.optBoolean("show-after-finish");
    }

    /**
     * A silent phone is only reported, never intercepted.
     */
    public boolean isSilentMode() {
        return json.optBoolean("silent-mode");
    }

    /**
     * True when the number may also be matched through an operator DDD code.
     */
    public boolean nationalWideNumberDDD() {
        return json.optBoolean("national-wide-ddd");
    }

    /**
     * Seconds after which the profile opens; 0 opens it at once.
     */
    public long openAfterDelay() {
        // A missing key reads as 0, so an entry without it opens the profile at once.
        return json.optLong("open-after-delay");
    }

    /**
     * Milliseconds: longer calls show nothing after they end; 0 uses the app's default.
     */
    public long getMaxTimeShowProfileAfterFinish() {
        return json.optLong("max-time-show-profile-after-finish");
    }

    /**
     * Seconds the reported call duration of a silent phone is rounded up to; 0 does not round.
     */
    public long getSilentModeDurationRoundPeriod() {
        return json.optLong("silent-mode-duration-round-period");
    }

    private String getUrl(String key) {
        String url = json.optString(key, null);
        // Without its own key the phone falls back to the profile view, which itself may be null.
        // A given URL is resolved against "app-root".
        return url == null ? companyProfile.getProfileView() : companyProfile.getFullUrl(url);
    }
}
