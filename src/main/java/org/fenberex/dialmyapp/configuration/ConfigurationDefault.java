package org.fenberex.dialmyapp.configuration;

import android.os.Build;
import android.webkit.WebSettings;

import java.io.File;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.StreamUtils;

/**
 * The configuration every BaseApplication uses. The host app supplies the predefined profiles as
 * dma.external.predefined.json: a file it writes into its files dir (checked first) or an asset it
 * ships.
 */
public class ConfigurationDefault implements IConfiguration {
    public static final String PREDEFINED_FILE_NAME = "dma.external.predefined.json";

    @Override
    public boolean shouldCreateShortcut() {
        return true;
    }

    /**
     * Off: no sound while the interception screen is being prepared.
     */
    @Override
    public boolean shouldPlayFirstSoundDuringInterception() {
        return false;
    }

    /**
     * On: the second sound is then governed by the SHOULD_PLAY_DEFAULT_SOUND flag and preference.
     */
    @Override
    public boolean shouldPlaySecondSoundDuringInterception() {
        return true;
    }

    /**
     * Only Huawei devices have the "protected apps" list that the dialog points to.
     */
    @Override
    public boolean shouldShowHuaweiDialog() {
        // Matched ignoring case, so "HUAWEI" and "Huawei" both count.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    public File getFilesDir(BaseApplication application) {
        return application.getFilesDir();
    }

    @Override
    public String getPredefinedJsonContent(BaseApplication application) {
        // The asset is tried only when reading the file gives null; a file that reads as any
        // non-null content is used as it is.
        String content = StreamUtils.getStreamContents(new File(getFilesDir(application), PREDEFINED_FILE_NAME));
        return content != null ? content
                : StreamUtils.getStreamContents(StreamUtils.openAsset(application, StreamUtils.ASSET_URL_PREFIX + PREDEFINED_FILE_NAME));
    }

    /**
     * The web view's own default user agent, so pages still see a regular browser.
     */
    @Override
    public String getUserAgentStringPrefix(BaseApplication application) {
        return WebSettings.getDefaultUserAgent(application);
    }
}
