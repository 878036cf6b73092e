/*
 * Runs a call-interception hand-off as a subsystem task: the phone number from the incoming intent
 * is passed to IntercommunicationHelper on the main thread. A SubsystemFinishedEvent with this
 * subsystem's name is posted after the attempt, whether it worked or threw, so whatever waits on
 * it is released either way.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;

public class IntercommunicationWorkHelper extends Subsystem {
    public static final String TAG = "IntercommunicationWorkHelper";

    public IntercommunicationWorkHelper(Context app) {
        super(app, TAG);
    }

    /**
     * Lets a subclass run under its own name, which is also the name carried by the finished
     * event.
     */
    public IntercommunicationWorkHelper(Context app, String name) {
        super(app, name);
    }

    @Override
    protected void handleIntent(final Intent intent) {
        BaseApplication.i("IntercommunicationWorkHelper in handleIntent");
        // The work is posted to the main looper, so handleIntent returns before the event is sent.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    IntercommunicationHelper.sendCallInterceptionEvent(application, intent.getStringExtra("phone_number"));
                    BaseApplication.i("IntercommunicationWorkHelper finish");
                } catch (Exception e){
                    BaseApplication.i("IntercommunicationWorkHelper: " + e.getLocalizedMessage());
                }
                // DialMyAppWorker holds its worker thread until this event (or 60 s)
                EventBus.getDefault().post(new SubsystemFinishedEvent(name));
            }
        });

    }
}
