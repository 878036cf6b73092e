/*
 * Opens a company's chat pane in a web view: show looks up the profile asynchronously and starts
 * the screen, and createIntent builds the intent carrying the chat URL, logo and name.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.text.TextUtils;

import org.fenberex.dialmyapp.company.CompanyProfile;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * Activity to show the company chat pane
 */
public class ViewChatActivity extends NotificationActivity {
    public static void show(final CompanyProfileManager profileManager, String toVa) {
        profileManager.getProfile(
                toVa,
                new ITypedCallback<CompanyProfile>() {
                    @Override
                    public void onSucceed(CompanyProfile profile) {
                        // A lookup that yields no profile starts nothing.
                        if (profile != null) {
                            Intent intent = createIntent(profileManager, profile);
                            profileManager.startActivity(intent);
                        }
                    }
                });
    }

    public static Intent createIntent(CompanyProfileManager profileManager, CompanyProfile profile) {
        String name = profile.getName();
        // The profile JSON's chat-url wins; if it is empty or missing, the profile view page is
        // used, and failing that the profile prefix and suffix plus the URL-encoded name.
        String url = profile.getJSON().optString("chat-url");
        if (TextUtils.isEmpty(url)) {
            url = ViewProfileActivity.getProfilePrefixAndSuffix(profileManager.application.getApplicationContext()) + MessageManager.encodeURIComponent(profile.getName());
            String profileView = profile.getProfileView();
            if (profileView != null) {
                url = profileView;
            }
        }
        if (url.indexOf('#') == -1) {
            url += "#/messages";
        }

        Intent intent = new Intent(profileManager.application, ViewChatActivity.class)
                .putExtra("icon", profile.getLogo())
                .putExtra("title", name)
                .putExtra("url", url);
        // The intent is built on the application context, and Android requires NEW_TASK to start
        // an activity from outside an activity; CLEAR_TOP reuses an open chat screen by clearing
        // the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
