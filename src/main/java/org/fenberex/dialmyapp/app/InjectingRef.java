package org.fenberex.dialmyapp.app;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.api.DMAController;

/**
 * Entry point of every SDK component: the one application object of the process and the singletons
 * around it. No android.app.Application subclass exists; the first component that asks creates the
 * application here.
 */
public class InjectingRef {
    /**
     * volatile so the unlocked read in getManager sees a fully built Manager.
     */
    private static volatile Manager manager;

    private InjectingRef() {
    }

    public static Manager getManager(Context context) {
        Manager result = manager;
        if (result == null) {
            synchronized (InjectingRef.class) {
                if (manager == null) {
                    // The application context is kept so the first caller's activity is not held
                    // for the life of the process. The given context is used only when it has no
                    // application context.
                    Context applicationContext = context.getApplicationContext();
                    manager = new Manager(applicationContext != null ? applicationContext : context);
                }
                result = manager;
            }
        }
        return result;
    }

    /**
     * The process-wide application, created and configured on the first call. Null while the SDK
     * is stopped (DMAController) and no application exists yet.
     */
    public static BaseApplication getApplicationInstance(Context context) {
        return getManager(context).getApplicationInstance();
    }

    static boolean ifApplicationDefined(Context context) {
        Manager current = manager;
        // Never creates anything. True as soon as the application's constructor has registered it,
        // even while it is still being configured.
        return current != null && current.application != null;
    }

    /**
     * Creates and keeps singletons through their public (Context) constructor, injects their fields
     * and registers created subsystems with the application. One lock (the manager) guards every
     * creation; it is re-entrant, so constructors and configure() may ask for other singletons.
     */
    public static class Manager {
        /**
         * Phases only move forward and are compared with >= in register, so their order matters.
         * They are written only under the manager lock.
         */
        private static final int CREATING_SUBSYSTEMS = 0;
        private static final int CONFIGURING = 1;
        private static final int CONFIGURED = 2;

        private final Context context;
        /**
         * Holds only finished instances (injected and registered, or failed while doing so), so
         * get can read it without the lock.
         */
        private final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();
        /** Constructed but not yet injected and registered; seen only by the creating thread. */
        private final Map<Class<?>, Object> pending = new HashMap<Class<?>, Object>();
        /**
         * Guarded by the manager lock, so it lists only constructors running on the thread that
         * holds the lock.
         */
        private final Set<Class<?>> constructing = new HashSet<Class<?>>();
        private volatile BaseApplication application;
        /**
         * Set only after postConfigure, so the unlocked path returns nothing but a fully
         * configured application.
         */
        private volatile boolean ready;
        private int phase = CREATING_SUBSYSTEMS;

        Manager(Context context) {
            this.context = context;
        }

        public BaseApplication getApplicationInstance() {
            if (ready) {
                return application;
            }
            synchronized (this) {
                // Non-null here means ready, or being built by this thread (a lookup from a
                // subsystem constructor or configure()), which gets the instance being built.
                if (application != null) {
                    return application;
                }
                // Null is not remembered: once the key is cleared, the next call creates the
                // application.
                if (DMAController.getStoppedState(context)) {
                    return null;
                }
                // This constructor calls checkApplicationInstance, so application is set before
                // any configuring step runs.
                BaseApplication created = new DialMyAppApplication(context);
                BaseApplication.i("InjectingRef: application created, configuring");
                created.preConfigure();
                created.createSubsystems();
                // Set before configure. A subsystem first requested during configure is configured
                // when it registers; one requested during createSubsystems is only added.
                phase = CONFIGURING;
                created.configure();
                phase = CONFIGURED;
                created.postConfigure();
                // If an earlier step throws, ready stays false. Later calls then return the
                // instance the constructor registered, without repeating the configuration.
                ready = true;
                return created;
            }
        }

        /**
         * Called by the BaseApplication constructor, so lookups made while the application is built
         * find it. Only one application may exist per process.
         */
        synchronized void checkApplicationInstance(BaseApplication instance) {
            // Passing the same instance again is allowed.
            if (application != null && application != instance) {
                throw new IllegalStateException("a BaseApplication already exists in this process: " + application.getName());
            }
            application = instance;
        }

        @SuppressWarnings("unchecked")
        public <C> C get(Class<C> singleton) {
            Object instance = instances.get(singleton);
            if (instance != null) {
                return (C) instance;
            }
            synchronized (this) {
                // Example: if the first call is get(ReceivingManager.class), the application is
                // built first. Its createSubsystems may create ReceivingManager, and the re-check
                // below then returns that instance.
                if (application == null && AppAware.class.isAssignableFrom(singleton)) {
                    // a subsystem needs the application; building it may create this one too
                    getApplicationInstance();
                }
                instance = instances.get(singleton);
                if (instance == null) {
                    // A constructor or configure() on this thread that asks for an instance still
                    // being injected or registered gets that instance, not a second one.
                    instance = pending.get(singleton);
                }
                if (instance != null) {
                    return (C) instance;
                }
                // add returns false when this class's constructor is already running further up
                // this thread's stack.
                if (!constructing.add(singleton)) {
                    throw new IllegalStateException("circular construction of " + singleton.getName());
                }
                C created;
                try {
                    created = construct(singleton);
                } finally {
                    constructing.remove(singleton);
                }
                pending.put(singleton, created);
                try {
                    // Before the application exists, a singleton's fields stay as its constructor
                    // left them.
                    if (application != null) {
                        application.inject(created);
                    }
                    if (created instanceof Subsystem) {
                        register((Subsystem) created);
                    }
                } finally {
                    // kept even when injection or configuration failed: a second instance would
                    // be registered twice
                    pending.remove(singleton);
                    instances.put(singleton, created);
                }
                return created;
            }
        }

        /**
         * Created in order; the first one that throws stops the rest.
         */
        public void get(Class... singletons) {
            for (Class<?> singleton : singletons) {
                get(singleton);
            }
        }

        private <C> C construct(Class<C> singleton) {
            // Once the application exists, it is the Context every singleton receives, and
            // AppAware then uses it directly.
            Context argument = application != null ? application : context;
            try {
                return singleton.getConstructor(Context.class).newInstance(argument);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Unchecked exceptions and errors from the constructor pass through unwrapped;
                // checked ones are wrapped.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException("cannot create " + singleton.getName(), cause);
            } catch (ReflectiveOperationException e) {
                // No public (Context) constructor, an abstract class, or no access.
                throw new IllegalStateException(singleton.getName() + " needs a public (Context) constructor", e);
            }
        }

        /**
         * Adds the subsystem to the application and brings it to the application's stage: the
         * application's own configure/postConfigure loops only reach subsystems that existed when
         * the loop began, so later ones are configured (and started) here.
         */
        private void register(Subsystem subsystem) {
            if (phase == CONFIGURED) {
                // postConfigure made the list unmodifiable; publish a new list with this one added
                List<Subsystem> all = new ArrayList<Subsystem>(application.subsystems);
                all.add(subsystem);
                // A new list is assigned instead of changing the old one, so a loop already
                // iterating the old list is not affected.
                application.subsystems = Collections.unmodifiableList(new CopyOnWriteArrayList<Subsystem>(all));
                application.subsystemsByName.put(subsystem.name, subsystem);
            } else {
                application.addSubsystem(subsystem);
            }
            // Nothing is called during CREATING_SUBSYSTEMS: the application's own configure loop
            // reaches subsystems added then.
            if (phase >= CONFIGURING) {
                subsystem.configure();
            }
            if (phase == CONFIGURED) {
                subsystem.postConfigure();
            }
            // Started only once the application's onStartup has run and the SDK was not stopped at
            // that point.
            if (application instanceof DialMyAppApplication && ((DialMyAppApplication) application).isStarted()) {
                subsystem.onStartup();
            }
        }
    }
}
