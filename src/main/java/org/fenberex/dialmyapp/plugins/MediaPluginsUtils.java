package org.fenberex.dialmyapp.plugins;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.InjectingRef;

/**
 * The temp files of the media capture plugin live in one cache sub-directory, so the same name
 * always gives the same file and old captures can be cleaned up together.
 */
public class MediaPluginsUtils {
    private static final String MEDIA_DIR = "dma_media";
    /**
     * A captured file stays at least this long, so the page has time to read or upload it.
     */
    private static final long MEDIA_FILE_LIFETIME_MS = TimeUnit.HOURS.toMillis(1);

    public static File getMediaFile(Context context, String fileName) {
        return new File(getMediaDir(context), fileName);
    }

    /**
     * Deletes, one lifetime from now, the media files that are older than the lifetime by then. A
     * newer capture reusing a temp name is left alone.
     */
    public static void scheduleMediaFilesDelete(Context context) {
        final File mediaDir = getMediaDir(context);
        InjectingRef.getApplicationInstance(context).executeDelayed(new Runnable() {
            @Override
            public void run() {
                File[] files = mediaDir.listFiles();
                if (files == null) {
                    return;
                }
                long oldest = System.currentTimeMillis() - MEDIA_FILE_LIFETIME_MS;
                for (File file : files) {
                    if (file.lastModified() <= oldest) {
                        file.delete();
                    }
                }
            }
        }, MEDIA_FILE_LIFETIME_MS, TimeUnit.MILLISECONDS);
    }

    private static File getMediaDir(Context context) {
        File dir = new File(context.getCacheDir(), MEDIA_DIR);
        dir.mkdirs();
        return dir;
    }
}
