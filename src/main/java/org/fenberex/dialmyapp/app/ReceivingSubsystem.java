package org.fenberex.dialmyapp.app;

import android.content.Context;

import java.util.List;

/**
 * A subsystem that receives broadcasts: subclasses register their Receivers in
 * configureReceivers, which runs as part of configure.
 */
public class ReceivingSubsystem extends Subsystem {

    public ReceivingSubsystem(Context context, String name) {
        super(context, name);
    }

    @Override
    protected void configure() {
        super.configure();
        // Receivers are registered only after the base configure has finished.
        configureReceivers();
    }

    /**
     * Hook for subclasses; the base registers nothing.
     */
    protected void configureReceivers() {
    }

    protected void registerReceiver(List<String> actions, Receiver receiver) {
        // Gets the shared ReceivingManager, creating it on first use.
        application.get(ReceivingManager.class).register(actions, receiver);
    }
}
