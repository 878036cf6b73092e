package org.fenberex.dialmyapp.util;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyPhone;

public class RhinoHelper {

    /**
     * Decides whether a found phone may be intercepted now. Another DMA app on the device that
     * has just let a call continue (its continue-call event, kept by IntercommunicationHelper)
     * re-dials the number, and that call must not be intercepted again.
     */
    public static boolean shouldDoInterception(BaseApplication application, String phoneNumber, CompanyPhone phone) {
        if (IntercommunicationHelper.isInIgnoreInterceptionPeriodAfterCcEvent(application)) {
            BaseApplication.i("no interception of " + phoneNumber + ": another app continued a call just now");
            return false;
        }
        return true;
    }
}
