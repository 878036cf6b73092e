package org.fenberex.dialmyapp.webview;

/**
 * Build flags of the web view module (a Gradle build would generate this class); the README lists them.
 */
public final class BuildConfig {
    public static final boolean ALLOW_OFFHOOK_INTERCEPTION = false;
    public static final boolean CAN_USE_NOTIFICATION_LISTENER = false;
    public static final boolean CLOSE_WEBVIEW_IN_ON_STOP = false;
    public static final boolean DMA_DEBUG = true;
    public static final boolean DMA_USE_HTTPS = true;
    public static final boolean DMA_USE_HTTPS_ANDROID9 = true;
    public static final boolean DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_DAY = false;
    public static final boolean FORBID_USE_THE_DEFAULT_FILE_FOR_SHARED_PREFERENCES = false;
    public static final boolean NO_OPEN_EVENT_ON_ACTIVITY_REMOVED = false;
    public static final boolean SEND_PRIVATE_INFO = false;
    public static final boolean SHOULD_PLAY_DEFAULT_SOUND = false;
    public static final boolean SHOULD_PLAY_DEFAULT_SOUND_TWICE = false;
    public static final boolean SHOULD_SHOW_PROFILE_FIRST_LAUNCH = false;
    public static final boolean SHOW_REJECT_BUTTON = true;
    public static final boolean SIMPLE_BRAZIL_PHONE_FORMAT = false;
    public static final boolean SIMPLE_MEXICO_PHONE_FORMAT = false;
    public static final boolean USE_JOB_SCHEDULER_FOR_OUTGOING_CALL = false;
    public static final boolean USE_JOB_SCHEDULER_FOR_RECEIVER = false;
    public static final boolean USE_MODERN_PAGE = false;
    public static final boolean USE_PROFILES_FROM_CDN = true;
}
