/*
 * Runs on Cordova's thread pool after the video screen returns RESULT_OK: checks the temp video
 * file Capture created and answers with one media entry, or with a no-media error when the file is
 * empty or missing.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;

public class VideoCaptureRunnable extends BaseCaptureRunnable {

    public VideoCaptureRunnable(final Capture capture, final CallbackContext callbackContext) {
        super(capture, callbackContext);
    }

    @Override
    public void run() {
        // Rebuilds the path from the same name and extension Capture used, so it reads the file
        // that was handed to the video screen.
        Uri data = Uri.fromFile(MediaPluginsUtils.getMediaFile(capture.webView.getContext(), CaptureHelper.FILE_TEMP_NAME + CaptureHelper.VIDEO_FILE_TEMP_EXT));

        // An empty or missing file means the recorder wrote nothing.
        if (new File(data.getPath()).length() == 0) {
            getCapture().fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_NO_MEDIA_FILES));
        } else {
            // create a media file entry from the uri
            final JSONArray res = new JSONArray();
            // The answer is a one-element array describing the recorded file.
            res.put(createMediaFile(data));
            sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
        }
    }
}
