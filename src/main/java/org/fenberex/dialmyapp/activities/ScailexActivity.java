/*
 * Opens a web page for the profile named "SUNY": its own view page when the profile has one,
 * otherwise a fixed Scailex loading page on the API server host.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Intent;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * Activity to show the Scailex loading page or, if available, the profile's own view page
 */
public class ScailexActivity extends LucyAwareActivity {

    private CompanyProfileManager profileManager;

    @Override
    protected void beforeWebViewCreated() {
        String url = "";
        CompanyProfile profile = profileManager.getProfile("SUNY");

        if (profile != null && profile.getProfileView() != null) {
            url = profile.getProfileView();
        } else {
            String endPoint = RestClientConfiguration.getAPIServerHost(getApplicationContext());
            url = "https://" + endPoint + "/assets/wellknown/scailex/main.html";
        }
        Intent intent = getIntent();
        // The icon extra is added only when a profile was found, and both extras go into the
        // launching intent before the superclass step runs.
        if (profile!=null) {
            intent.putExtra("icon", profile.getLogo());
        }
        intent.putExtra("url", url);
        super.beforeWebViewCreated();
    }
}
