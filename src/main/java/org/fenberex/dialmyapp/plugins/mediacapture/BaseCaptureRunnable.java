package org.fenberex.dialmyapp.plugins.mediacapture;

import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work done on Cordova's thread pool once a capture activity returned RESULT_OK: describe the
 * captured file and answer the plugin call.
 */
public abstract class BaseCaptureRunnable implements Runnable {
    protected final Capture capture;
    private final CallbackContext callbackContext;

    BaseCaptureRunnable(Capture capture, CallbackContext callbackContext) {
        this.capture = capture;
        this.callbackContext = callbackContext;
    }

    Capture getCapture() {
        return capture;
    }

    /**
     * The MediaFile object of the Cordova media-capture API:
     * {"name", "fullPath" (file: URI), "type" (MIME type), "lastModifiedDate" (ms), "size" (bytes)}.
     * Returns null when the uri does not lead to a local file.
     */
    JSONObject createMediaFile(Uri data) {
        CordovaResourceApi resourceApi = capture.webView.getResourceApi();
        File file = resourceApi.mapUriToFile(data);
        if (file == null) {
            return null;
        }
        JSONObject mediaFile = new JSONObject();
        try {
            mediaFile.put("name", file.getName());
            mediaFile.put("fullPath", Uri.fromFile(file).toString());
            mediaFile.put("type", resourceApi.getMimeType(data));
            mediaFile.put("lastModifiedDate", file.lastModified());
            mediaFile.put("size", file.length());
        } catch (JSONException e) {
            // not thrown: the keys are non-null and no value is a non-finite double
        }
        return mediaFile;
    }

    void sendPluginResult(PluginResult result) {
        callbackContext.sendPluginResult(result);
    }
}
