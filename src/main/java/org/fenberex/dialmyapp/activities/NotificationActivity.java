package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;

import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.webview.WebViewActivity;

/**
 * Web view screen with a title bar taken from its intent: "title" (a profile name), "icon" (the
 * profile's logo URL), or no bar at all when "no_title" is true.
 */
public class NotificationActivity extends WebViewActivity {

    private IconManager iconManager;

    /**
     * Runs after the layout is set, so the extras a subclass writes before calling
     * super.beforeWebViewCreated() are seen.
     */
    @Override
    protected void beforeWebViewCreated() {
        super.beforeWebViewCreated();
        final ActionBar actionBar = getSupportActionBar();
        // Without an action bar there is nothing to set, so title and icon are ignored.
        if (actionBar == null) {
            return;
        }
        Intent intent = getIntent();
        // no_title wins: the bar is hidden and neither "title" nor "icon" is read.
        if (intent.getBooleanExtra("no_title", false)) {
            actionBar.hide();
            return;
        }
        String title = intent.getStringExtra("title");
        // A missing or empty title keeps the activity's default title.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        String icon = intent.getStringExtra("icon");
        if (!TextUtils.isEmpty(icon)) {
            // The logo may arrive on a background thread, after the screen was closed.
            iconManager.getData(icon, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(final Bitmap logo) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null logo, such as from a failed load, leaves the bar without an
                            // icon.
                            if (logo != null && !isFinishing()) {
                                // The action bar shows an icon only while the home display option
                                // is on.
                                actionBar.setDisplayShowHomeEnabled(true);
                                actionBar.setIcon(new BitmapDrawable(getResources(), logo));
                            }
                        }
                    });
                }
            });
        }
    }
}
