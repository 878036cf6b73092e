package org.fenberex.dialmyapp.plugins.mediacapture;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on Cordova's thread pool after the system sound recorder returns RESULT_OK. The recorder
 * gives the recording's uri (usually a MediaStore content: uri) as the data of its result Intent.
 */
public class AudioCaptureRunnable extends BaseCaptureRunnable {
    private final Intent resultIntent;

    public AudioCaptureRunnable(final Capture capture, final CallbackContext callbackContext, final Intent resultIntent) {
        super(capture, callbackContext);
        this.resultIntent = resultIntent;
    }

    @Override
    public void run() {
        Uri data = resultIntent != null ? resultIntent.getData() : null;

        if (data == null) {
            getCapture().fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_NO_MEDIA_FILES));
            return;
        }
        JSONObject mediaFile = createMediaFile(data);
        if (mediaFile == null) {
            // the recording is not reachable as a local file
            getCapture().fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_INTERNAL_ERR));
            return;
        }
        final JSONArray res = new JSONArray();
        res.put(mediaFile);
        sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
    }
}
