package org.fenberex.dialmyapp.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.ProfilePlugin;
import org.fenberex.dialmyapp.webview.R;

import java.util.List;

public class InboxActivity extends NotificationActivity {

    public static final String PREF_KEY_FIRST_START = "lucy.me.PREF_KEY_FIRST_START";
    /**
     * Must differ from REQUEST_CODE_INTRO so onActivityResult can tell the two results apart.
     */
    private static final int DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE = 1234;

    public static boolean shouldLoadOnResume = false;

    private CompanyProfileManager profileManager;
    private PhoneUtils phoneUtils;


    public static final int REQUEST_CODE_INTRO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final PreferencesHolder preference = new PreferencesHolder(this);
        boolean isFirstStart = preference.getBoolean(InboxActivity.PREF_KEY_FIRST_START, true);

        // hide title
        getIntent().putExtra("no_title", true);

        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the "DMA Start" preferences, sets the flag and writes them back. If the put throws,
     * the unchanged object is still saved.
     */
    private void activateDigitalAssistant(){
        //Active Digital assistant on profile plugin store
        JSONObject profilePreference = ProfilePlugin.getProfilePreferences(this, "DMA Start");
        try{
            profilePreference.put("isDigitalAssistantActivated",true);
        }
        catch(final JSONException ex){
            BaseApplication.e("Exception" + ex);
        }
        ProfilePlugin.setProfilePreferences(this,"DMA Start",profilePreference);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_INTRO) {
            if (resultCode == RESULT_OK) {
                // Only an OK result from the intro marks first start as done. Cancel or any other
                // result stores true again.
                new PreferencesHolder(this).putBoolean(PREF_KEY_FIRST_START, false);
            } else {
                new PreferencesHolder(this).putBoolean(PREF_KEY_FIRST_START, true);
            }
            // The overlay request is made only once every other permission is granted.
            if (super.checkAllPermissions()) {
                askForOverlaysPermission();
            }
        }else if(requestCode == DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE){
            // This runs on any return from the overlay settings screen, whether or not the user
            // granted the permission.
            activateDigitalAssistant();
        }
    }

    private void addAutoStartup() {

        try {
            Intent intent = new Intent();
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                Toast.makeText(getApplicationContext(), R.string.enable_autostart, Toast.LENGTH_LONG).show();
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("exc", String.valueOf(e));
        }
    }

    @Override
    public void closeAdvert(View view) {
        // Closing the advert goes through the web view teardown step.
        beforeWebViewDestroyed();
    }

    @Override
    protected boolean checkAllPermissions() {
        return super.checkAllPermissions();
    }

    public static void show(ContextWrapperEx context) {
        context.startActivity(createIntent(context));
    }

    public static Intent createIntent(ContextWrapperEx context) {
        Intent intent = new Intent(context, InboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    @Override
    protected void beforeWebViewCreated() {
        // In the stopped state nothing is loaded and no ad is shown.
        if(!DMAController.getStoppedState(getApplicationContext())) {
            String default_url = "https://" + RestClientConfiguration.getAPIServerHost(getApplicationContext())
                + "/assets/lucy/standard.html" + "?profile=" + "GIGA FIBRA";

            // With no profile manager the URL extra is never set and the base setup is skipped.
            if (profileManager != null) {
                String url = default_url;

                CompanyProfile profile = profileManager.getProfile("GIGA FIBRA");

                if (profile != null) {
                    String profileUrl = profile.getProfileView();
                    if (!TextUtils.isEmpty(profileUrl)) {
                        url = profileUrl;
                    }
                }
                getIntent().putExtra("url", url);
                super.beforeWebViewCreated();

                // The ad is shown only after the base setup has run, and only when the profile
                // asks for it.
                if (profile != null && profile.isShowAd())
                    showAd();
            }
        }
    }

    @Override
    protected void afterWebViewCreated() {
        super.afterWebViewCreated();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on every resume, including the first one after creation.
        new PreferencesHolder(this).putBoolean("lucy.me.START_DIGITAL_ASSISTANT",false);

        // The flag is cleared before the reload, so one request gives one reload.
        if(shouldLoadOnResume) {
            shouldLoadOnResume = false;
            super.afterWebViewCreated();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        i("onRequestPermissionsResult called");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void askForOverlaysPermission() {
        // Settings.canDrawOverlays exists from API 23. Below that, no check or prompt is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When overlays are already allowed, the settings screen is not opened, so
            // activateDigitalAssistant is not reached from here.
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE);
            }
        }
    }

}
