package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;

public class HuaweiIsraelActivity extends NotificationActivity {

    /**
     * Shared by every instance because it is static. Whoever sets it gets one page reload on the
     * next resume, and onResume clears it again.
     */
    public static boolean shouldLoadOnResume = false;

    private CompanyProfileManager profileManager;
    private PhoneUtils phoneUtils;


    /**
     * The extra is written to the launching intent before super.onCreate, so the base class
     * already sees it during creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // hide title
        getIntent().putExtra("no_title", true);

        super.onCreate(savedInstanceState);
    }

    public static void show(ContextWrapperEx context) {
        context.startActivity(createIntent(context));
    }

    public static Intent createIntent(ContextWrapperEx context) {
        Intent intent = new Intent(context, HuaweiIsraelActivity.class);
        // NEW_TASK lets this start from a context that is not an Activity. CLEAR_TOP reuses an
        // instance already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    @Override
    protected void beforeWebViewCreated() {
        // In the stopped state no URL is set and the base setup is skipped.
        if (!DMAController.getStoppedState(getApplicationContext())) {
            String default_url = "https://" + RestClientConfiguration.getAPIServerHost(getApplicationContext())
                    + "/assets/lucy/standard.html" + "?profile=" + "HUAWEI Israel";

            String url = default_url;
            CompanyProfile profile = profileManager.getProfile("HUAWEI Israel");
            if(profile != null){
                String profileUrl = profile.getProfileView();
                // A null or empty profile view keeps the default URL.
                if(!TextUtils.isEmpty(profileUrl)){
                    url = profileUrl;
                }
            }
            getIntent().putExtra("url",url);
            super.beforeWebViewCreated();
        }
    }

    @Override
    protected void afterWebViewCreated() {
        super.afterWebViewCreated();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the reload, so one request gives one reload.
        if(shouldLoadOnResume) {
            shouldLoadOnResume = false;
            super.afterWebViewCreated();
        }
    }

}
