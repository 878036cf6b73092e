package org.fenberex.dialmyapp.api;

import java.io.File;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * What the embedding app decides about the SDK: where its files live, the bundled predefined
 * profiles, the web view user agent and a few behaviour switches.
 */
public interface IConfiguration {
    boolean shouldCreateShortcut();

    /**
     * A separate switch for each of the two sounds, so either one can be turned off alone.
     */
    boolean shouldPlayFirstSoundDuringInterception();

    boolean shouldPlaySecondSoundDuringInterception();

    boolean shouldShowHuaweiDialog();

    /**
     * Decided by the host app; the SDK does not pick its own directory.
     */
    File getFilesDir(BaseApplication application);

    /**
     * The predefined profiles JSON ({"profiles":[...],"version":...,"bloomer":...}), or null when
     * the host app supplies none.
     */
    String getPredefinedJsonContent(BaseApplication application);

    /**
     * Put before "DMA/&lt;version&gt;" in the web view's user agent (a dot joins them).
     */
    String getUserAgentStringPrefix(BaseApplication application);
}
