package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Stream and asset helpers. None of them throws: an unreadable source gives null.
 * Asset URLs are "asset:///path" (the SDK's own form) or "file:///android_asset/path" (the form a
 * WebView loads by itself); both name the APK asset "path".
 */
public class StreamUtils {

    public static final String ASSET_URL_PREFIX = "asset:///";
    public static final String ANDROID_ASSET_URL_PREFIX = "file:///android_asset/";

    /**
     * Reads the whole stream as UTF-8 and closes it. Null for a null stream or a read error.
     */
    public static String getStreamContents(InputStream is) {
        if (is == null)
            return null;
        try (InputStream in = is) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null when the file does not exist or cannot be read.
     */
    public static String getStreamContents(File file) {
        try {
            return getStreamContents(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens the asset named by an asset URL; null for another URL or a missing asset.
     */
    public static InputStream openAsset(Context context, String url) {
        String path = getAssetPath(url);
        if (path == null)
            return null;
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True for a "file:///android_asset/" URL whose asset exists: the WebView loads it from the APK
     * itself, so it is not handled as an outside link.
     */
    public static boolean isAssetCandidate(Context context, String url) {
        if (url == null || !url.startsWith(ANDROID_ASSET_URL_PREFIX))
            return false;
        InputStream is = openAsset(context, url);
        if (is == null)
            return false;
        try {
            is.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * "asset:///local/config.json?x#y" gives "local/config.json"; null for a non-asset URL.
     */
    static String getAssetPath(String url) {
        String path;
        if (url == null)
            return null;
        else if (url.startsWith(ASSET_URL_PREFIX))
            path = url.substring(ASSET_URL_PREFIX.length());
        else if (url.startsWith(ANDROID_ASSET_URL_PREFIX))
            path = url.substring(ANDROID_ASSET_URL_PREFIX.length());
        else
            return null;

        int end = path.indexOf('?');
        if (end != -1)
            path = path.substring(0, end);
        end = path.indexOf('#');
        if (end != -1)
            path = path.substring(0, end);
        return path;
    }
}
