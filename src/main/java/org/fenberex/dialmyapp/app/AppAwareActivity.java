package org.fenberex.dialmyapp.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.fenberex.dialmyapp.util.Injectable;

/**
 * Base of the SDK's activities. Before the activity's own onCreate code runs it has the application
 * (null only while the SDK is stopped), its subsystem and service fields filled, and the
 * application started.
 */
public class AppAwareActivity extends AppCompatActivity {
    protected BaseApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null while the SDK is stopped: injection and startup are skipped, and subclasses must
        // allow a null application.
        application = InjectingRef.getApplicationInstance(this);
        if (application != null) {
            injectFields();
            application.startup();
        }
        // Injection and startup come first, so a subclass's onCreate sees filled fields once
        // super.onCreate returns.
        super.onCreate(savedInstanceState);
    }

    /**
     * The rules of BaseApplication.inject (registered system services, the application, the
     * preferences; Injectable types from the manager), applied only to the fields the SDK's
     * activity classes declare. BaseApplication.inject(this) would also walk Activity and
     * ContextThemeWrapper and replace their window manager, search manager and themed layout
     * inflater with the application's.
     */
    private void injectFields() {
        // The walk goes up from the concrete class and stops at the first class outside
        // AppAwareActivity's hierarchy. AppCompatActivity and the framework classes are never
        // touched.
        for (Class<?> clazz = getClass(); AppAwareActivity.class.isAssignableFrom(clazz); clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                // Primitive, static and final fields are never injected.
                if (type.isPrimitive() || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                // System services are tried first. The manager is asked only for Injectable types,
                // so no other field type is ever constructed.
                Object value = application.lazyCreateSystemService(type);
                if (value == null && Injectable.class.isAssignableFrom(type)) {
                    value = InjectingRef.getManager(this).get(type);
                }
                // With no value, the field keeps whatever its initializer set.
                if (value != null) {
                    try {
                        field.setAccessible(true);
                        field.set(this, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("cannot inject " + field, e);
                    }
                }
            }
        }
    }

    public void i(String message) {
        BaseApplication.i(String.format("@%s %s", getClass().getSimpleName(), message));
    }

    public void e(String message) {
        BaseApplication.e(String.format("@%s %s", getClass().getSimpleName(), message));
    }
}
