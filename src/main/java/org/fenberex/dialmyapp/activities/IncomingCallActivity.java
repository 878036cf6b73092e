package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.PowerUtils;

public class IncomingCallActivity extends LucyAwareActivity {

    private PowerUtils powerUtils = PowerUtils.getInstance();
    private PowerManager.WakeLock unlockScreenLock;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // These window flags let the screen show over the lock screen and turn the display on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The lock is only created here. It is acquired in onStart and released in onStop, so it
        // is held while the activity is visible.
        unlockScreenLock = powerUtils.acquireWakeLock(this, PowerManager.FULL_WAKE_LOCK, "Lucy.me iterception screen lock");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        unlockScreenLock.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing a lock that is not held throws, so release only when held.
        if(unlockScreenLock.isHeld()) {
            unlockScreenLock.release();
        }
    }

    @Override
    protected void afterWebViewCreated() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // If there are no extras, or a shared prop fails, the error is logged and the base setup
        // is skipped.
        try {
            String incomingNumber = extras.getString("contact_point");
            // The number is passed on even when it is null. The profile is passed only when
            // present.
            platformConnector.setSharedProp("incomingNumber", incomingNumber);
            String profile = extras.getString("profile json");

            if(profile != null) {
                platformConnector.setSharedProp("profile", profile);
            }

            super.afterWebViewCreated();
        } catch (Exception e) {
            BaseApplication.e("exception " + e);
        }
    }
}
