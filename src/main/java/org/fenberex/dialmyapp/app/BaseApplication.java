/*
 * Serves as the abstract application core that wires a list of subsystems, injects fields by type,
 * schedules wake-ups, and routes logs to a file, a callback and Logcat. Construction is skipped
 * almost entirely while the controller reports a stopped state. Otherwise the application binds to
 * a shared manager, derives a device id and an AES key from it, and takes a shared executor.
 * Subclasses are expected to run preConfigure, createSubsystems, configure and postConfigure, then
 * startup, which runs subsystem startup once. Logging state, the service table and TAG are static,
 * so every instance shares them.
 */
package org.fenberex.dialmyapp.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import com.levelupstudio.logutils.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.configuration.ConfigurationDefault;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.WakeupService;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AppUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.BuildConfig;

public abstract class BaseApplication extends ContextWrapperEx implements Thread.UncaughtExceptionHandler, Injectable {
	protected PreferencesHolder preferences;

    /**
     * Byte length of the key built by calculateSecretKeySpec; Arrays.copyOf cuts longer ids to
     * this size and pads shorter ones with zero bytes.
     */
    private static final int AES_KEY_LENGTH = 16;
	/**
	 * Maps a field type's class name either to a system service name (String) or to a Creator;
	 * inject, lazyCreateSystemService and findInjectableFields all branch on which of the two a
	 * value is.
	 */
	private static final Map<String, Object> services = new HashMap<String, Object>();

    /**
     * When set, debugBroadcast also sends its intent through the local broadcast manager instead
     * of only logging it.
     */
    public static boolean IS_TEST;
	public static final String LUCY_ME_DEBUG = "lucy.me.debug.events";

	/**
	 * Shared by all instances and set only by enableFileLogging; while null, the i, e and w
	 * methods skip the file sink.
	 */
	private static FileLogger logger = null;
	private static ITypedCallback<String> logsCallback = null;
	private static final long DEFAULT_MAX_LOG_FILE_SIZE = 1000000;//1MB

	private Context testContext;

    private String deviceId = null;

    /**
     * Reads the id from DeviceIdUtil on every call and rebuilds the key only when the cached id is
     * empty or differs, so a changed id always brings a new key before it is returned.
     */
    public String getDmaDeviceId() {
        String deviceId = DeviceIdUtil.getDeviceId(this);

        if(TextUtils.isEmpty(this.deviceId) || !this.deviceId.equals(deviceId)) { //update
            this.deviceId = deviceId;
            calculateSecretKeySpec();
        }

        return this.deviceId;
    }

    public Context getTestContext() {
        return testContext;
    }

    public void setTestContext(Context testContext) {
        this.testContext = testContext;
    }

    /**
     * Clears the existing log file only when the preference flag was off, so turning logging on
     * wipes old logs but a restart with logging already on keeps them; it then sets the flag and
     * installs this app as the default uncaught exception handler. An IOException is printed and
     * the flag is left as it was.
     */
    public static void enableFileLogging(BaseApplication app, long maxSize) {
		try {
			logger = new FileLogger(app.getFilesDir());
			logger.setMaxFileSize(maxSize);
            if(!app.getPreferences().getBoolean("debug_log_activated", false)) {
                logger.clear();
            }
            app.getPreferences().putBoolean("debug_log_activated", true);
            Thread.setDefaultUncaughtExceptionHandler(app);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The default handler is reset even when logging was never enabled, but the preference flag is
	 * cleared only if a logger existed.
	 */
	public static void disableFileLogging(BaseApplication app) {
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (logger != null) {
            app.getPreferences().putBoolean("debug_log_activated", false);
			logger = null;
		}
	}

	public static void sendLogsThroughHttp(BaseApplication app) {
		LogsSender.sendLogsThroughHttp(app, logger);
	}

    private SecretKeySpec secretKeySpec;
    private final String name;

    /**
     * Adds no subsystems, so its configure, postConfigure and startup passes iterate an empty
     * list.
     */
    public static class Empty extends BaseApplication {
		public Empty(Context context) {
			super(context, "Empty");
		}

		@Override
		protected void createSubsystems() {
		}
    }

	/**
	 * Null when the constructor saw the stopped state; both get overloads go through it.
	 */
	private final InjectingRef.Manager manager;
    public final SharedExecutor sharedExecutor;

    /**
     * Starts as a copy-on-write list so subsystems can be added during setup; postConfigure swaps
     * it for an unmodifiable view, after which addSubsystem fails.
     */
    public List<Subsystem> subsystems = new CopyOnWriteArrayList<Subsystem>();
    public Map<String, Subsystem> subsystemsByName = Collections.synchronizedMap(new HashMap<String, Subsystem>());

	/**
	 * Guards startup so onStartup runs at most once even under concurrent calls.
	 */
	private final AtomicBoolean startupFlag = new AtomicBoolean();

    public <C> C get(Class<C> singleting) {
        return manager.get(singleting);
    }

    /**
     * Builds the key by reversing the UTF-8 bytes of the id in place with three XOR steps per
     * pair, then fitting them to 16 bytes. Example: id "abcd" becomes "dcba" followed by 12 zero
     * bytes; a 20-byte id keeps the first 16 bytes of its reversed form. A null id leaves the
     * previous key in place.
     */
    private void calculateSecretKeySpec() {
        if(deviceId != null) {
            try {
                byte[] id = deviceId.getBytes("UTF-8");
                // The loop stops when the indices meet, so the middle byte of an odd-length id is
                // never XORed with itself.
                for (int a = 0, b = id.length - 1; a < b; a++, b--) { //reverse id array
                    id[a] ^= id[b];
                    id[b] ^= id[a];
                    id[a] ^= id[b];
                }
                id = Arrays.copyOf(id, AES_KEY_LENGTH);
                secretKeySpec = new SecretKeySpec(id, "AES");
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    public void get(Class... library) {
        manager.get(library);
    }

    public PreferencesHolder getPreferences() {
        return preferences;
    }

    /**
     * Exits the process with status 2 unless onUncaughtException reports the error as handled.
     */
    @Override
	public void uncaughtException(Thread th, Throwable ex) {
		e("uncaughtException: " + ex.getMessage(), ex);
		if (!onUncaughtException(th, ex)) {
			System.exit(2);
		}
	}

	/**
	 * Returns true only for ActivityNotFoundException, so a failed activity launch is logged and
	 * broadcast while the process keeps running.
	 */
	protected boolean onUncaughtException(Thread th, Throwable ex) {
		debugBroadcast("onUncaughtException", "message", ex.getMessage());
		if (ex instanceof ActivityNotFoundException)
			return true;
		return false;
	}

    private IConfiguration configuration = new ConfigurationDefault();

    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * compareAndSet lets exactly one caller through; later calls return without running subsystems
     * again.
     */
    public void startup() {
		if (startupFlag.compareAndSet(false, true)) {
			onStartup();
		}
	}

	protected void onStartup() {
        // Rechecks the stopped state here because the constructor may have run while not stopped.
        if(DMAController.getStoppedState(this.getApplicationContext())) return;

		for (Subsystem subsystem : subsystems) {
			subsystem.onStartup();
		}
	}

	/**
	 * After postConfigure the add throws UnsupportedOperationException, which is caught and
	 * logged; the name map is then not updated either, because the add fails first.
	 */
	protected void addSubsystem(Subsystem subsystem) {
		try {
			subsystems.add(subsystem);
			subsystemsByName.put(subsystem.name, subsystem);
		} catch (UnsupportedOperationException e) {
			e(subsystem.name + " created after startup()", e);
		}
	}

    public void localBroadcast(Intent intent) {
        getLocalBroadcastManager().sendBroadcast(intent);
    }

	/**
	 * Expects an event name followed by key/value pairs, so the array length must be odd. Example:
	 * ("onUncaughtException", "message", "boom") logs "ev: onUncaughtException, message: boom" and
	 * puts extras event and message on the intent.
	 */
	public void debugBroadcast(String... state) {
		StringBuilder sb = new StringBuilder("ev: ").append(state[0]);
		Intent i = new Intent(LUCY_ME_DEBUG).putExtra("event", state[0]);
		for (int a = 1; a < state.length; a+=2) {
			i.putExtra(state[a], state[a+1]);
			sb.append(", ").append(state[a]).append(": ").append(state[a+1]);
		}
		i(sb.toString());
        if(IS_TEST) {
			localBroadcast(i);
        }
	}

	public BaseApplication(Context context, String name) {
		super(context);


        // In the stopped state only the name is kept; manager and sharedExecutor stay null and TAG
        // is not changed.
        if(DMAController.getStoppedState(context)) {
            this.name = name;
            manager = null;
            deviceId = null;
            sharedExecutor = null;
            return;
        }

		final InjectingRef.Manager manager = InjectingRef.getManager(context);
		this.manager = manager;

		// Passes this instance to the shared manager before any lookups are made through it.
		manager.checkApplicationInstance(this);

        // getDmaDeviceId already stores the id and builds the key; the assignment repeats the
        // stored value.
        deviceId = getDmaDeviceId();

        this.name = name;
        // TAG is static, so the most recently constructed application sets the prefix used by
        // every logging call.
        TAG = "DMA:" + this.name;

		this.sharedExecutor = manager.get(SharedExecutor.class);


	}

	public String getName() {
        return name;
    }

	/**
	 * Must run before anything reads getPreferences, including the PreferencesHolder creator and
	 * enableFileLogging, since preferences stays null until here.
	 */
	protected void preConfigure() {
		i("preConfigure: app " + this.getClass().getSimpleName());
		preferences = createPreferences();
        // Re-enables file logging on each launch when the flag survived; because the flag is
        // already on, the existing log is not cleared.
        if(getPreferences().getBoolean("debug_log_activated", false)) {
            enableFileLogging(this, DEFAULT_MAX_LOG_FILE_SIZE);
        }
	}

	/**
	 * Freezing the list here means subsystems must be added before this call.
	 */
	protected void postConfigure() {
		subsystems = Collections.unmodifiableList(subsystems);
        for (Subsystem subsystem : subsystems) {
            subsystem.postConfigure();
        }
	}

	protected void configure() {
		i("configure: app " + this.getClass().getSimpleName());
		for (Subsystem subsystem : subsystems) {
			subsystem.configure();
		}
	}

	protected PreferencesHolder createPreferences() {
		return new PreferencesHolder(this);
	}

    public static String TAG = "DMA:";

	/**
	 * Hands all these classes to the manager in one call; what the manager does with them depends
	 * on its own code.
	 */
	protected void createSubsystems() {
		List<Class<?>> libraries = new ArrayList<Class<?>>();
		libraries.add(MessageManager.class);
        libraries.add(GCMManager.class);
		libraries.add(SIM.class);
		libraries.add(UserDataManager.class);
		libraries.add(PhoneManager.class);
		libraries.add(PositionManager.class);
        libraries.add(GAManager.class);
        libraries.add(ConfigurationDataManager.class);
        libraries.add(StartProfileIfCallInProgress.class);
        libraries.add(IntercommunicationWorkHelper.class);
        libraries.add(PushSubscribeWorkHelper.class);

        get(libraries.toArray(new Class[]{}));
	}

	public final void execute(final Runnable super_r) {
        sharedExecutor.doExecute(super_r);
	}

	/**
	 * When the delay ends, the runnable is passed to doExecute again, so it runs through the
	 * normal execute path rather than directly from the delay callback.
	 */
	public final void executeDelayed(final Runnable super_r, long delay, TimeUnit timeUnit) {
        sharedExecutor.doExecuteDelayed(new Runnable() {
			@Override
			public void run() {
				sharedExecutor.doExecute(super_r);
			}
		}, delay, timeUnit);
	}

	public void runOnUiThread(Runnable r) {
		sharedExecutor.runOnUiThread(r);
	}

	public void runOnUiThreadDelayed(Runnable r, long delay, TimeUnit timeUnit) {
		sharedExecutor.runOnUiThreadDelayed(r, delay, timeUnit);
	}

	public SharedExecutor getSharedExecutor() {
		return sharedExecutor;
	}

	/**
	 * Does nothing without the install-shortcut permission or when the configuration disables
	 * shortcuts; otherwise it broadcasts the install intent from the UI thread with duplicates
	 * turned off.
	 */
	public void createShortcut(final String name, final int iconResourceId, final Intent shortcutIntent) {
        if(!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.INSTALL_SHORTCUT")) return;

        if (!checkIfCreateShortcutSupported()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shortcut definition
				Intent shortcut = new Intent();
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(BaseApplication.this, iconResourceId));
				shortcut.putExtra("duplicate", false);
				shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

				sendBroadcast(shortcut);
			}
		});
	}

	public void createShortcut(final String name, final Bitmap icon, final Intent shortcutIntent) {
        if(!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.INSTALL_SHORTCUT")) return;

        if (!checkIfCreateShortcutSupported()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shortcut definition
				Intent shortcut = new Intent();
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
				shortcut.putExtra("duplicate", false);
				shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

				sendBroadcast(shortcut);
			}
		});
    }

	/**
	 * Checks only the uninstall permission, not the configuration flag, so shortcuts can be
	 * removed even when creating them is turned off.
	 */
	public void removeShortcut(final String name, final Intent shortcutIntent) {
        if(!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.UNINSTALL_SHORTCUT")) return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shortcut definition
				Intent shortcut = new Intent();
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				shortcut.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

				sendBroadcast(shortcut);
			}
		});
    }

	/**
	 * Builds an intent that opens the activity in a new task and clears the activities above it,
	 * then calls the resource-icon overload, which also checks the install permission.
	 */
	public void createShortcut(final String name, final int iconResourceId, final Class<? extends Activity> activityClass) {
        if (!checkIfCreateShortcutSupported()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent shortcutIntent = new Intent();
				shortcutIntent.setClassName(BaseApplication.this, activityClass.getName());
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				createShortcut(name, iconResourceId, shortcutIntent);
			}
		});
	}

    private boolean checkIfCreateShortcutSupported() {
        return getConfiguration().shouldCreateShortcut();
    }

    /**
     * Builds a value on demand for types that Context.getSystemService cannot return from a name.
     */
    private static abstract class Creator {
        abstract Object create(BaseApplication application);
    }

	static {
		services.put(WindowManager.class.getName(), Context.WINDOW_SERVICE);
		services.put(LayoutInflater.class.getName(), Context.LAYOUT_INFLATER_SERVICE);
		services.put(ActivityManager.class.getName(), Context.ACTIVITY_SERVICE);
		services.put(PowerManager.class.getName(), Context.POWER_SERVICE);
		services.put(AlarmManager.class.getName(), Context.ALARM_SERVICE);
		services.put(NotificationManager.class.getName(), Context.NOTIFICATION_SERVICE);
		services.put(KeyguardManager.class.getName(), Context.KEYGUARD_SERVICE);
		services.put(LocationManager.class.getName(), Context.LOCATION_SERVICE);
		services.put(SearchManager.class.getName(), Context.SEARCH_SERVICE);
		services.put(SensorManager.class.getName(), Context.SENSOR_SERVICE);
		services.put(StorageManager.class.getName(), Context.STORAGE_SERVICE);
		services.put(Vibrator.class.getName(), Context.VIBRATOR_SERVICE);
		services.put(ConnectivityManager.class.getName(), Context.CONNECTIVITY_SERVICE);
		services.put(WifiManager.class.getName(), Context.WIFI_SERVICE);
		services.put(AudioManager.class.getName(), Context.AUDIO_SERVICE);
		services.put(TelephonyManager.class.getName(), Context.TELEPHONY_SERVICE);
		services.put(InputMethodManager.class.getName(), Context.INPUT_METHOD_SERVICE);
		services.put(UiModeManager.class.getName(), Context.UI_MODE_SERVICE);


		services.put(BaseApplication.class.getName(), new Creator() {
			@Override
			Object create(BaseApplication application) {
				return application;
			}
		});

		services.put(ContentResolver.class.getName(), new Creator() {
			@Override
			Object create(BaseApplication application) {
				return application.getContentResolver();
			}
		});
		services.put(PackageManager.class.getName(), new Creator() {
			@Override
			Object create(BaseApplication application) {
				return application.getPackageManager();
			}
		});

		services.put(LocalBroadcastManager.class.getName(), new Creator() {
			@Override
			Object create(BaseApplication application) {
				return LocalBroadcastManager.getInstance(application);
			}
		});

		// Returns whatever preferences holds at injection time, so injecting before preConfigure
		// sets the field to null.
		services.put(PreferencesHolder.class.getName(), new Creator() {
			@Override
			Object create(BaseApplication application) {
				return application.getPreferences();
			}
		});

		services.put(Geocoder.class.getName(), new Creator() {
			@Override
			Object create(BaseApplication application) {
				return new Geocoder(application);
			}
		});
	}

    /**
     * Resolution order for each field: the services table (a named system service or a Creator),
     * then Subsystem types from the manager, and last a new instance built from a declared
     * constructor that takes one Context. Any failure, such as a missing constructor, is rethrown
     * as an unchecked exception, so injection stops at the first field that cannot be filled.
     */
    public void inject(Object instance) {
        for (Field field : findInjectableFields(instance.getClass())) {
            field.setAccessible(true);
            try {
                Class<?> fieldClazz = field.getType();
                Object lazyService = services.get(fieldClazz.getName());
                if (lazyService != null) {
                    if (lazyService instanceof String) {
                        field.set(instance, getSystemService((String)lazyService));
                    } else {
                        field.set(instance, ((Creator)lazyService).create(this));
                    }
                    continue;
                }
                if (Subsystem.class.isAssignableFrom(fieldClazz)) {
                    field.set(instance, get(fieldClazz));
                } else {
                    field.set(instance, fieldClazz.getDeclaredConstructor(Context.class).newInstance(this));
                }
            } catch (Exception e) {
                throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
            }
        }
    }

	/**
	 * Uses the same table as inject but returns null for types it does not list, instead of
	 * building one.
	 */
	public Object lazyCreateSystemService(Class<?> clazz) {
		Object lazyService = services.get(clazz.getName());
		if (lazyService != null) {
			if (lazyService instanceof String) {
				return getSystemService((String)lazyService);
			}

			return ((Creator)lazyService).create(this);
		}
		return null;
	}

	/**
	 * Recurses to the root class first, so inherited fields come before the subclass's own. It
	 * skips primitive, static and final fields, and keeps a field only if its type is Injectable
	 * or listed in the services table.
	 */
	private List<Field> findInjectableFields(Class<?> clazz) {
		List<Field> fields;
		Class<?> superClass = clazz.getSuperclass();
		if (superClass != null) {
			fields = findInjectableFields(superClass);
		} else {
			fields = new ArrayList<Field>(2);
		}
		for (Field field : clazz.getDeclaredFields()) {
			Class<?> fieldClazz = field.getType();
			if (fieldClazz.isPrimitive())
				continue;

			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers))
				continue;

			if (Modifier.isFinal(modifiers))
				continue;

			if (!Injectable.class.isAssignableFrom(fieldClazz) && services.get(fieldClazz.getName()) == null)
				continue;

			fields.add(field);
		}
		return fields;
	}

    public void scheduleRepeatingWakeup(String action, long startTime, long wakeUpFrequency, Bundle extras) {
        WakeUpServiceJob.scheduleRepeatingJobWorkManager(action, wakeUpFrequency, extras, this.getApplicationContext());
    }

    /**
     * Passes timeoutMs and timeoutMs plus 300000 ms, five minutes; for example 60000 gives 60000
     * and 360000.
     */
    public void scheduleWakeupOnce(final String action, final long timeoutMs, Bundle extras) {
        WakeUpServiceJob.scheduleJobOnceWorkManager(action, timeoutMs,
                timeoutMs + 5*60*1000,
                                extras, getApplicationContext());
    }

    /**
     * Sets a one-shot alarm on the wall clock (RTC), which fires when the device next wakes rather
     * than waking it. The pending intent is identified by component, action and request code 0, so
     * a new call with the same action reuses it and replaces the earlier alarm.
     */
    public void scheduleWakeup(final String action, long triggerAtTime, Bundle extras) {
        final Intent intent = new Intent(this, WakeupService.class);
        intent.setAction(action);
        if(extras != null) {
            intent.putExtras(extras);
        }
        PendingIntent pending = PendingIntent.getService(this, 0, intent, Utils.getPendingIntentFlag());

        AlarmManager am = getAlarmManager();
        am.set(AlarmManager.RTC, triggerAtTime, pending);
    }

    /**
     * Rebuilds an intent with the same component, action and request code as scheduleWakeup so the
     * pending intent matches; extras are not part of that match. The alarm and the pending intent
     * are both cancelled.
     */
    public static void cancelWakeup(String action, Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeupService.class);
        intent.setAction(action);
        PendingIntent pi = PendingIntent.getService(context, 0, intent, Utils.getPendingIntentFlag());
        am.cancel(pi);
        pi.cancel();
    }

	public void destroy() {
		//do nothing
	}

	/**
	 * The i, e and w families each write to up to three sinks: the file logger when enabled, the
	 * callback when set, and Logcat only in debug builds; a NullPointerException from either of
	 * the first two sinks is swallowed.
	 */
	public static void i(Throwable e){
		if(logger != null) {
			try {
				logger.i("", TAG, e);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + formatException(e));
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.i(TAG, e.getMessage(), e);
		}
	}

	public static void i(String msg){
		if(logger != null) {
			try {
				logger.i(msg, TAG);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + msg);
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void i(String msg, Throwable e){
		if(logger != null) {
			try {
				logger.i(msg, TAG, e);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + msg + formatException(e));
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.i(TAG, msg, e);
		}
	}

	public void e(Throwable e) {
		if(logger != null) {
			try {
				logger.e("", TAG, e);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + formatException(e));
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static void e(String msg){
		if(logger != null) {
			try {
				logger.e(msg, TAG);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + msg);
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.e(TAG, msg);
		}
	}

	public void e(String msg, Throwable e){
		if(logger != null) {
			try {
				logger.e(msg, TAG, e);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + msg + formatException(e));
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.e(TAG, msg, e);
		}
	}

	/**
	 * The d and v variants skip the file logger and callback and write only to Logcat in debug
	 * builds.
	 */
	public void d(Throwable e) {
		if(BuildConfig.DMA_DEBUG) {
			Log.d(TAG, e.getMessage(), e);
		}
	}

	public void d(String msg){
		if(BuildConfig.DMA_DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public void d(String msg, Throwable e){
		if(BuildConfig.DMA_DEBUG) {
			Log.d(TAG, msg, e);
		}
	}

	public void v(Throwable e) {
		if(BuildConfig.DMA_DEBUG) {
            Log.v(TAG, e.getMessage(), e);
        }
	}

	public void v(String msg){
		if(BuildConfig.DMA_DEBUG) {
            Log.v(TAG, msg);
        }
	}

	public void v(String msg, Throwable e){
		if(BuildConfig.DMA_DEBUG) {
            Log.v(TAG, msg, e);
        }
	}

	public static void w(Throwable e) {
		if(logger != null) {
			try {
				logger.w("", TAG, e);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + formatException(e));
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.w(TAG, e.getMessage(), e);
		}
	}

	public static void w(String msg){
		if(logger != null) {
			try {
				logger.w(msg, TAG);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + msg);
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.w(TAG, msg);
		}
	}

	public static void w(String msg, Throwable e){
		if(logger != null) {
			try {
				logger.w(msg, TAG, e);
			} catch(NullPointerException ignored){}
		}
		if(logsCallback != null) {
			try {
				logsCallback.onSucceed(TAG + msg + formatException(e));
			} catch(NullPointerException ignored){}
		}
		if(BuildConfig.DMA_DEBUG) {
			Log.w(TAG, msg, e);
		}
	}

	/**
	 * Only one callback is held; setting a new one replaces the previous.
	 */
	public static void setLogsCallback(ITypedCallback<String> callback) {
		BaseApplication.logsCallback = callback;
	}

	public static void removeLogsCallback() {
		BaseApplication.logsCallback = null;
	}

	/**
	 * Returns "" for null. Class.toString adds a "class " prefix, so an IllegalStateException with
	 * message boom thrown in a.B.run starts as "class java.lang.IllegalStateException: boom"
	 * followed by lines like " at a.B.run(B.java:12)".
	 */
	private static String formatException(Throwable e){
		if (e == null)
			return "";

		StringBuilder sb = new StringBuilder(256);
		sb.append(e.getClass()).append(": ").append(e.getMessage()).append('\n');
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		for (StackTraceElement el : stackTraceElements) {
			sb.append(" at ")
					.append(el.getClassName()).append('.').append(el.getMethodName())
					.append('(').append(el.getFileName()).append(':').append(el.getLineNumber())
					.append(")\n");
		}
		return sb.toString();
	}

    /**
     * Base64.DEFAULT wraps output at 76 characters and ends it with a newline, so encode("hi")
     * returns "aGk=\n"; decode accepts that form back.
     */
    public static String encode(String value) throws UnsupportedEncodingException {
        return Base64.encodeToString(value.getBytes("UTF-8"), Base64.DEFAULT);
    }

    public static String decode(String value) throws UnsupportedEncodingException {
        return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
    }

    /**
     * Uses the default master key alias with AES256_GCM and the AES256_GCM_HKDF_4KB stream scheme,
     * matching writeEncryptedFile, so only files written by that method read back correctly.
     */
    public static String readEncryptedFile(Context context, File dir, String fileName) throws GeneralSecurityException, IOException {
        MasterKey masterKeyAlias = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        File file = new File(dir, fileName);
        EncryptedFile encryptedFile = new EncryptedFile.Builder(context, file, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
        return StreamUtils.getStreamContents(encryptedFile.openFileInput());
    }

    public static void writeEncryptedFile(Context context, File dir, String fileName, String content) throws GeneralSecurityException, IOException {
        MasterKey masterKeyAlias = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        File file = new File(dir, fileName);

        // The existing file is deleted first because EncryptedFile refuses to open an output
        // stream over a file that already exists.
        if (file.exists()){
            file.delete();
        }

        EncryptedFile encryptedFile = new EncryptedFile.Builder(context, file, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
        // write to the encrypted file
        FileOutputStream fos = encryptedFile.openFileOutput();
        // Writes with the platform default charset, so reading it back must decode the same way.
        IOUtils.copy(new StringReader(content),fos, Charset.defaultCharset());
        fos.close();

    }

	/**
	 * Wraps the input as the device id, the Base64 text of the whole JSON and version 2; on any
	 * exception the original object is returned unchanged.
	 */
	public JSONObject encriptJson(JSONObject jsonObj) {
		try {
			JSONObject newObj = new JSONObject();
			newObj.put("imei", getDmaDeviceId());
			newObj.put("signature", encode(jsonObj.toString()));
			newObj.put("version", 2);

			return newObj;
		} catch (Exception e) {
			return jsonObj;
		}
    }
    public void startActivity(JSONObject data) {
        AppUtils.startActivity(this, data, null);

    }

    public void startActivity(JSONObject data, CallbackContext callbackContext) {
        AppUtils.startActivity(this, data, callbackContext);
    }

    /**
     * Returns the stored package override when non-empty; null or "" falls back to this app's own
     * package name.
     */
    public static String getPackageForNetwork(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String appPack = preferences.getString("DMA_appPackage", null);
        return TextUtils.isEmpty(appPack)?context.getPackageName(): appPack;
    }
}
