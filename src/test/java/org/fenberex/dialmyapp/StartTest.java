package org.fenberex.dialmyapp;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The SDK's application object is created once, configured, and loads the predefined profiles. */
public class StartTest extends SdkTest {
    @Test
    public void firstComponentStartsTheSdkOnceWithItsSubsystemsAndPredefinedProfiles() throws Exception {
        BaseApplication app = sdk();
        // A second lookup returns the same object, which shows the SDK is created only once.
        assertSame(app, InjectingRef.getApplicationInstance(context));
        for (Class<?> type : new Class<?>[]{MessageManager.class, PhoneManager.class, CompanyProfileManager.class}) {
            Object subsystem = app.get(type);
            assertTrue(type + " started with the SDK", app.subsystems.contains(subsystem));
        }
        CompanyProfileManager profiles = app.get(CompanyProfileManager.class);
        // If this times out with no profiles, next() below throws NoSuchElementException instead
        // of failing the assertion.
        waitFor(() -> profiles.getCompanies().size() == 1, 5000);
        assertEquals("Acme", profiles.getCompanies().iterator().next().getName());
    }
}
