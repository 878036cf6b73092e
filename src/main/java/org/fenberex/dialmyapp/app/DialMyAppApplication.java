package org.fenberex.dialmyapp.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.webview.R;

/**
 * The application object InjectingRef creates once per process. Besides BaseApplication's default
 * subsystems it creates the two that must work from the start: CompanyProfileManager (its configure
 * loads the address book and, on first launch, the predefined profiles) and DiscoveryManager (it
 * registers the discovery and package broadcasts).
 */
public class DialMyAppApplication extends BaseApplication {
    public static final String NAME = "DialMyApp";

    /**
     * volatile because it is written in onStartup and read by InjectingRef.register, possibly on
     * another thread.
     */
    private volatile boolean started;

    public DialMyAppApplication(Context context) {
        super(context, NAME);
    }

    @Override
    protected void preConfigure() {
        super.preConfigure();
        // Channels are created before createSubsystems, so anything that posts while subsystems
        // are being built finds them.
        createNotificationChannels();
    }

    /**
     * The channels that StartActivityWorker (its foreground notification) and XiaomiUtils (the
     * background-start restriction) post on without creating them.
     */
    private void createNotificationChannels() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("org.fenberex.dialmyapp.app.ringer_channel",
                getString(R.string.app_name_notification), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("org.fenberex.dialmyapp.app.start_page_from_background_channel",
                getString(R.string.notification_backround_restriction_rationale_title), NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    protected void createSubsystems() {
        // Created in this order. The manager's phase is still CREATING_SUBSYSTEMS here, so both
        // are only added; the application's configure loop configures them later.
        super.createSubsystems();
        get(CompanyProfileManager.class, DiscoveryManager.class);
    }

    /**
     * Remembers that startup ran, so subsystems created later are started when they are created.
     */
    @Override
    protected void onStartup() {
        // Set before super.onStartup, so a subsystem created during startup is started when it is
        // registered. While the SDK is stopped this stays false, and later subsystems are never
        // started.
        started = !DMAController.getStoppedState(getApplicationContext());
        super.onStartup();
    }

    boolean isStarted() {
        return started;
    }
}
