package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps intent actions to the Receivers registered for them and hands every broadcast that reaches
 * AppReceiver to those Receivers. A subsystem, so injected fields of this type get the one
 * registry.
 */
public class ReceivingManager extends Subsystem {
    public static final String NAME = "ReceivingManager";

    private final Context context;
    /**
     * A concurrent map with copy-on-write lists, because onReceive reads them without the lock
     * while register adds to them.
     */
    private final Map<String, List<Receiver>> receivers = new ConcurrentHashMap<String, List<Receiver>>();
    /**
     * Guarded by register's lock; each action gets at most one runtime registration for the
     * process.
     */
    private final Set<String> runtimeActions = new HashSet<String>();

    public ReceivingManager(Context context) {
        super(context, NAME);
        // The application context is used so that runtime registrations are tied to no activity.
        this.context = application.getApplicationContext();
    }

    /**
     * Registers the receiver for the actions. An action the manifest does not route to AppReceiver
     * is also registered at run time with an AppReceiver, so it arrives the same way. Registering
     * the same receiver for an action again changes nothing.
     */
    public synchronized void register(List<String> actions, Receiver receiver) {
        IntentFilter plain = new IntentFilter();
        IntentFilter withPackage = new IntentFilter();
        // Package broadcasts (e.g. PACKAGE_REMOVED) carry a package: data URI, which a filter
        // without a data scheme does not match.
        withPackage.addDataScheme("package");
        for (String action : actions) {
            List<Receiver> list = receivers.get(action);
            if (list == null) {
                list = new CopyOnWriteArrayList<Receiver>();
                receivers.put(action, list);
            }
            // The same receiver object is never listed twice for one action.
            if (!list.contains(receiver))
                list.add(receiver);
            // An action the manifest routes to AppReceiver is never also registered at run time,
            // so it is not delivered twice.
            if (!declaredInManifest(action) && runtimeActions.add(action)) {
                plain.addAction(action);
                withPackage.addAction(action);
            }
        }
        // Both filters hold the same actions, so checking one is enough. If the call has no new
        // runtime actions, no receiver is registered.
        if (plain.countActions() > 0) {
            // One AppReceiver serves both filters of this call; a later call with new actions
            // registers another one.
            AppReceiver appReceiver = new AppReceiver();
            registerAtRunTime(appReceiver, plain);
            registerAtRunTime(appReceiver, withPackage);
        }
    }

    /**
     * Called by AppReceiver for every broadcast it processes; receivers run on the caller's thread.
     */
    public void onReceive(AppReceiver appReceiver, Intent intent) {
        // A broadcast with no action, or one nobody registered for, is only logged.
        List<Receiver> list = intent.getAction() == null ? null : receivers.get(intent.getAction());
        if (list == null) {
            i("no receiver for " + intent.getAction());
            return;
        }
        // Copy-on-write iteration: a receiver added during delivery is not called for this
        // broadcast.
        for (Receiver receiver : list) {
            receiver.onReceive(this, appReceiver, intent);
        }
    }

    private boolean declaredInManifest(String action) {
        // The two probes match the two runtime filters: one without data, and one with a package:
        // URI.
        Intent plain = new Intent(action).setPackage(context.getPackageName());
        Intent withPackage = new Intent(action, Uri.parse("package:" + context.getPackageName())).setPackage(context.getPackageName());
        for (Intent probe : new Intent[]{plain, withPackage}) {
            for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(probe, 0)) {
                // Only an entry naming AppReceiver counts; other receivers in the package do not.
                if (AppReceiver.class.getName().equals(info.activityInfo.name))
                    return true;
            }
        }
        return false;
    }

    private void registerAtRunTime(AppReceiver appReceiver, IntentFilter filter) {
        // Other SDK apps send the discovery broadcasts, so the receiver is exported; API 33+
        // requires the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(appReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(appReceiver, filter);
        }
    }
}
