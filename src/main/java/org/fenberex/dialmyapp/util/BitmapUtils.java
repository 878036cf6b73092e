package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * Downloaded icons are drawn for the baseline density (mdpi); this scales them by the screen
     * density so they keep their intended size on the screen.
     */
    public static Bitmap getScaledBitmap(Context context, Bitmap bitmap) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, a 24x24 icon at density 1.5 becomes 36x36, and a 25 px side gives 37.5,
        // which rounds to 38. The last argument, true, filters the scaled pixels.
        int width = Math.round(bitmap.getWidth() * density);
        int height = Math.round(bitmap.getHeight() * density);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
