package org.fenberex.dialmyapp;

/**
 * Build flags of the SDK module (a Gradle build would generate this class); the README lists them.
 */
public final class BuildConfig {
    public static final boolean RELOAD_PAGE_IF_NOT_LOADED = false;
}
