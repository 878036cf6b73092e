package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads and caches icons (logos, map pins) under the "icons" subdirectory. A URL that cannot
 * be downloaded or decoded gives a null Bitmap.
 */
public class IconManager extends UrlCacheManager<Bitmap> {

    public static final String ICON_MANAGER_SUBDIR = "icons";

    public IconManager(Context context) {
        super(context, ICON_MANAGER_SUBDIR, "IconManager");
    }

    @Override
    protected Bitmap createFromInputStream(InputStream is) {
        // decodeStream returns null for data that is not an image, so such a URL gives null.
        return BitmapFactory.decodeStream(is);
    }

    @Override
    protected boolean requireFile() {
        return false;
    }

    @Override
    protected Bitmap createFromFile(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Override
    protected Bitmap createDefault() {
        // Failures give null rather than a placeholder, so callers must check for null.
        return null;
    }
}
