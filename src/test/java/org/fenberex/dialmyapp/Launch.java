package org.fenberex.dialmyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK on Robolectric the way a phone runs it: {@code mvn test -Dtest=Launch -Dnumber=+15550100}.
 * It plays only the device's and the host app's part (SdkTest: the stub backend with the profile data of
 * src/test/resources/backend, the host app's predefined profiles), opens InboxActivity, dials the number by
 * delivering NEW_OUTGOING_CALL to the manifest's receivers, runs the queued work and prints each screen
 * that opened with its URL and extras.
 */
public class Launch extends SdkTest {
    @Test
    public void launch() throws Exception {
        // As on a device, work runs on WorkManager's own threads.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build());
        // The inbox opens first, as when the user starts the host app.
        show(Robolectric.buildActivity(InboxActivity.class).setup().get());
        CompanyProfileManager profiles = sdk().get(CompanyProfileManager.class);
        waitFor(() -> !profiles.getCompanies().isEmpty(), 5000);

        // Set with -Dnumber; defaults to the Acme number.
        String number = System.getProperty("number", "+15550100");
        System.out.println("dialling " + number);
        context.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        // As on a phone, device time runs while the SDK looks the number up and polls the call state.
        waitFor(() -> {
            idleMain(50);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        }, 5000);

        Intent started;
        // Shows each started screen in turn. Screens started while one is set up are queued and
        // shown too.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // asSubclass throws if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            show(Robolectric.buildActivity(type, started).setup().get());
        }
    }

    private static void show(Activity activity) {
        // Lets the screen load its page before its URL is read.
        idleMain(100);
        StringBuilder line = new StringBuilder("opened ").append(activity.getClass().getSimpleName());
        if (activity instanceof WebViewActivity) {
            WebView view = (WebView) ((WebViewActivity) activity).getWebView().getView();
            line.append(" url=").append(shadowOf(view).getLastLoadedUrl());
        }
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
        }
        System.out.println(line);
    }
}
