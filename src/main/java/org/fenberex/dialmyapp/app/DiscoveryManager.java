/*
 * Lets this app and its peer apps discover one another over an ordered broadcast and tells in-app
 * subsystems about peers, package replacement and re-init requests. The constructor schedules a
 * task that loads this package's PackageInfo and the auto-version number from the bundled
 * native/config.json. When receivers are configured, the app introduces itself: it broadcasts its
 * capability bundle, and each peer answers by adding its own bundle to the result extras. Every
 * DiscoverableSubsystem in application.subsystems both adds its keys to the outgoing bundle and is
 * handed each peer bundle, so this class is the hub between the broadcast and those subsystems.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.StreamUtils;

public class DiscoveryManager extends ReceivingSubsystem implements Receiver {
    public static final String PACKAGE = "package";
    public static final String AUTO_VERSION = "auto-version";
    public static final String ORG_MBTE_DIALMYAPP_DISCOVERY = "org.fenberex.dialmyapp.DISCOVERY";
    public static final String PACKAGE_REMOVED_TEST_HANDLED = "PACKAGE_REMOVED_TEST_HANDLED";
    public static final String ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED = "ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED";
    public static final String LAST_INTRODUCTION = "last-introduction";
    public static final String ORG_MBTE_DIALMYAPP_VERSION_RE_INIT = "org.fenberex.dialmyapp.VERSION_RE_INIT";
    private static final String VERSION_FILE_NAME = ".version.ver";

    private static final String LUCY_ME_PACKAGE_NAME = "lucy.me";
    private static final int VERSION_CODE_LUCY_ME_NO_VERSIONING = 1195;
    protected final String myPackage;
    private PackageManager packageManager;
    private PackageInfo packageInfo;
    /**
     * Read from the "auto-version" key of native/config.json; it stays 0 until the delayed task
     * has run, or for good if the asset is missing or is not valid JSON.
     */
    private int autoVersion;

    public DiscoveryManager(Context application) {
        super(application, DiscoveryManager.class.getName());

        packageManager = null;
        packageInfo = null;
        packageManager = application.getPackageManager();
        myPackage = this.application.getPackageName();
        // Package lookup and asset reading run off the constructor, 1 ms later, so until then
        // packageInfo is null and the version getters return their fallbacks.
        executeDelayed(new Runnable() {
            public void run() {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = packageManager.getPackageInfo(myPackage, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                DiscoveryManager.this.packageInfo = packageInfo;
                String str;
                JSONObject config;

                try {
                    InputStream stream = DiscoveryManager.this.application.getAssets().open("native/config.json");
                    str = StreamUtils.getStreamContents(stream);
                    try {
                        config = new JSONObject(str);
                        // optInt gives 0 when the key is absent or not a number.
                        autoVersion = config.optInt("auto-version");
                    } catch (JSONException e) {
                    }

                    stream.close();
                } catch (IOException e) {
                }
            }
        }, 1, TimeUnit.MILLISECONDS);
    }

    protected void configure() {
        super.configure();

    }

    public boolean isVersionLatest() {
        application.d("@DiscoveryManager isVersionLatest");
        return true;
    }

    public String getAppPackage() {
        return application.getPackageName();
    }

    public String getAppVersion() {
        // Gives "unknown" while packageInfo is null, either before the delayed lookup has run or
        // when the lookup failed.
        return packageInfo != null ? packageInfo.versionName : "unknown";
    }

    public int getAppVersionNumber() {
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public int getTargetSdkVersion() {
        int targetSdkVersion = 0;
        try {
            targetSdkVersion = packageInfo != null ? packageInfo.applicationInfo.targetSdkVersion : 0;
        } catch (Exception e) {
            // do nothing
        }
        return targetSdkVersion;
    }

    public String getMyPackage() {
        return myPackage;
    }

    protected void configureReceivers() {
        super.configureReceivers();
        // Registers this object for the discovery action, for our own package being replaced, for
        // any package removal, and for the re-init action, all handled in onReceive below.
        registerReceiver(Arrays.asList(ORG_MBTE_DIALMYAPP_DISCOVERY,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_PACKAGE_REMOVED,
                ORG_MBTE_DIALMYAPP_VERSION_RE_INIT), this);
        introduceYourself();
    }

    /**
     * Broadcasts only when the stored last-introduction number is below autoVersion, so each
     * auto-version is introduced once; for example a stored 3 and an autoVersion of 4 sends, after
     * which 4 is stored and later calls send nothing. While autoVersion is still 0 the default
     * stored 0 is not below it, so nothing is sent.
     */
    private void introduceYourself() {
        if (preferences.getInt(LAST_INTRODUCTION, 0) < autoVersion) {
            Intent intent = new Intent(ORG_MBTE_DIALMYAPP_DISCOVERY);
            intent.putExtra(PACKAGE, fillCapabilities());
            // The final result receiver runs after every peer has seen the ordered broadcast; the
            // result extras then hold one bundle per peer, keyed by its package name, as added in
            // onReceive.
            application.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    Bundle data = getResultExtras(false);
                    if (data != null) {
                        for (String packageName : data.keySet()) {
                            Bundle bundle = data.getBundle(packageName);
                            onReceivedOtherData(bundle);
                        }
                    }
                    // Stored even when no peer answered, so the introduction is not repeated for
                    // this autoVersion.
                    preferences.putInt(LAST_INTRODUCTION, autoVersion);
                }
            }, null, 0, null, null);
        }
    }

    protected void onReceivedOtherData(Bundle bundle) {
        i("Other: " + bundle.getString(PACKAGE) + ":" + bundle.getInt(AUTO_VERSION));
        for (Subsystem subsystem : application.subsystems)
            if (subsystem instanceof DiscoverableSubsystem)
                ((DiscoverableSubsystem) subsystem).onReceivedOtherData(bundle);
    }

    /**
     * Holds this package's name and autoVersion, then lets each DiscoverableSubsystem add its own
     * entries to the same bundle.
     */
    protected Bundle fillCapabilities() {
        Bundle bundle = new Bundle();
        bundle.putString(PACKAGE, myPackage);
        bundle.putInt(AUTO_VERSION, autoVersion);
        for (Subsystem subsystem : application.subsystems)
            if (subsystem instanceof DiscoverableSubsystem)
                ((DiscoverableSubsystem) subsystem).fillCapabilities(bundle);
        return bundle;
    }

    /**
     * True only when our autoVersion is above the peer's (a missing value counts as -1) and our
     * package name sorts before the peer's; for example ours 5 with "a.app" against theirs 3 with
     * "b.app" gives true, while equal versions give false.
     */
    protected boolean isYoungerThan(Bundle bundle) {
        if ((autoVersion > bundle.getInt(AUTO_VERSION, -1)) && myPackage.compareTo(bundle.getString(PACKAGE)) < 0)
            return true;
        return false;
    }

    public void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent) {
        String action = intent.getAction();
        if (ORG_MBTE_DIALMYAPP_DISCOVERY.equals(action)) {
            Bundle bundle = intent.getBundleExtra(PACKAGE);
            String packageName = bundle.getString(PACKAGE);
            // Our own introduction also reaches this receiver; it is ignored so we neither process
            // nor answer ourselves.
            if (myPackage.equals(packageName))
                return;
            onReceivedOtherData(bundle);
            // Putting our bundle into the ordered broadcast's result extras under our package name
            // is how the introducing app collects answers.
            receiver.getResultExtras(true).putBundle(myPackage, fillCapabilities());
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            for (Subsystem subsystem : application.subsystems)
                if (subsystem instanceof DiscoverableSubsystem)
                    ((DiscoverableSubsystem) subsystem).onPackageReplaced();
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            application.debugBroadcast(PACKAGE_REMOVED_TEST_HANDLED);
            Uri data = intent.getData();
            // The data URI has the form package:<name>, so the scheme-specific part is the removed
            // package's name.
            String packageNameRemoved = data.getSchemeSpecificPart();
            application.d("@DiscoveryManager packageNameRemoved: " + packageNameRemoved);
        } else if (ORG_MBTE_DIALMYAPP_VERSION_RE_INIT.equals(action)) {
            application.d("@DiscoveryManager ORG_MBTE_DIALMYAPP_VERSION_RE_INIT");
            application.debugBroadcast(ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED);
            // Re-runs configuration on request.
            configure();
        }
    }
}
