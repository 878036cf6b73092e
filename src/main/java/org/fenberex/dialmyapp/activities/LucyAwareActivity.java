package org.fenberex.dialmyapp.activities;

/**
 * Base of the screens the SDK opens by itself for a call or a well-known page (IncomingCallActivity,
 * ScailexActivity). They hand their data to the page through the connector and, like the profile
 * screens, show the title bar NotificationActivity builds from the intent.
 */
public class LucyAwareActivity extends NotificationActivity {
}
