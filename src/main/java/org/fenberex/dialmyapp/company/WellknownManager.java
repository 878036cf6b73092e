package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.util.Injectable;

/**
 * Well-known content: pages and zips that the app carries in its APK assets, under "wellknown/",
 * and serves instead of the network. A URL is well-known when its path has a "/wellknown/"
 * segment; the asset is the path from that segment on:
 * - "https://host/assets/wellknown/scailex/main.html" is the asset "wellknown/scailex/main.html";
 * - "zip://host/assets/wellknown/lucy.zip/index.html" is the entry "index.html" of the asset
 *   "wellknown/lucy.zip" (a URL ending in ".zip" is the whole archive).
 * getStream gives null when the app does not carry the asset, and callers then use the network.
 */
public class WellknownManager implements Injectable {

    private static final String WELLKNOWN = "/wellknown/";

    private final Context context;

    public WellknownManager(Context context) {
        this.context = context;
    }

    public static boolean isWellknownZipUrl(String url) {
        return url != null && url.startsWith("zip://") && getAssetPath(url) != null;
    }

    public static boolean isWellknownHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://")) && getAssetPath(url) != null;
    }

    /**
     * The bytes of a well-known URL, or null when it is not well-known or not carried by the app.
     */
    public byte[] getStream(String url) {
        if (!isWellknownZipUrl(url) && !isWellknownHttpUrl(url))
            return null;

        final String path = getAssetPath(url);
        // Only zip URLs are split at ".zip/"; an http path containing ".zip/" names a single
        // asset. For "wellknown/lucy.zip/index.html" the split is at 14, giving the asset
        // "wellknown/lucy.zip" and the entry "index.html".
        final int zipEnd = url.startsWith("zip://") ? path.indexOf(".zip/") : -1;
        final String assetName = zipEnd == -1 ? path : path.substring(0, zipEnd + ".zip".length());

        try (InputStream is = context.getAssets().open(assetName)) {
            if (zipEnd == -1)
                return IOUtils.toByteArray(is);

            final String entryName = path.substring(zipEnd + ".zip/".length());
            ZipInputStream zip = new ZipInputStream(is);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Names must match exactly, and the first match wins. An archive without the entry
                // gives null.
                if (entry.getName().equals(entryName))
                    return IOUtils.toByteArray(zip);
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * "https://host/assets/wellknown/a/b.html?x" gives "wellknown/a/b.html"; null when the URL
     * has no "/wellknown/" segment in its path.
     */
    private static String getAssetPath(String url) {
        String path = Uri.parse(url).getPath();
        int start = path == null ? -1 : path.indexOf(WELLKNOWN);
        // start + 1 drops the leading "/". The first "/wellknown/" in the path is used. getPath
        // leaves out the query and fragment.
        return start == -1 ? null : path.substring(start + 1);
    }
}
