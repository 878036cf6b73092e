package org.fenberex.dialmyapp.plugins.mediacapture;

import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;

/**
 * Runs on Cordova's thread pool after CaptureImageActivity returns RESULT_OK. It reports the
 * single shared temp image file.
 */
public class ImageCaptureRunnable extends BaseCaptureRunnable {

    public ImageCaptureRunnable(final Capture capture, final CallbackContext callbackContext) {
        super(capture, callbackContext);
    }

    @Override
    public void run() {
        // This is the same path that Capture.captureImage passed to the activity as EXTRA_OUTPUT.
        Uri data = Uri.fromFile(MediaPluginsUtils.getMediaFile(capture.webView.getContext(), CaptureHelper.FILE_TEMP_NAME + CaptureHelper.IMAGE_FILE_TEMP_EXT));

        // The result is always a one-element array, because every capture reports the same temp
        // file, whose content is whatever the latest capture wrote there.
        final JSONArray res = new JSONArray();
        res.put(createMediaFile(data));
        sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
    }
}
