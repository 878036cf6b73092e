package org.fenberex.dialmyapp.app;

import android.content.Context;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.company.CompanyProfileManager;

/**
 * The application object InjectingRef creates once per process. Besides BaseApplication's default
 * subsystems it creates the two that must work from the start: CompanyProfileManager (its configure
 * loads the address book and, on first launch, the predefined profiles) and DiscoveryManager (it
 * registers the discovery and package broadcasts).
 */
public class DialMyAppApplication extends BaseApplication {
    public static final String NAME = "DialMyApp";

    private volatile boolean started;

    public DialMyAppApplication(Context context) {
        super(context, NAME);
    }

    @Override
    protected void createSubsystems() {
        super.createSubsystems();
        get(CompanyProfileManager.class, DiscoveryManager.class);
    }

    /**
     * Remembers that startup ran, so subsystems created later are started when they are created.
     */
    @Override
    protected void onStartup() {
        started = !DMAController.getStoppedState(getApplicationContext());
        super.onStartup();
    }

    boolean isStarted() {
        return started;
    }
}
