/*
 * A Cordova plugin that takes captureAudio, captureImage and captureVideo calls from the web side,
 * requires both camera and record-audio permission, then launches a capture screen and answers the
 * stored callback when that screen returns. Image and video go to this package's own activities,
 * which write into a temp file created here and passed as EXTRA_OUTPUT; audio uses the system
 * sound-recorder intent. On RESULT_OK, onActivityResult rechecks permission and hands result
 * building to a runnable on Cordova's thread pool. Callback, options and pending action live in
 * fields, so each execute call replaces the state of the one before.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.util.PermissionUtils;

public class Capture extends CordovaPlugin {

    private static final double DEFAULT_DURATION_SEC = 0.0;
    /**
     * Action held while permissions are requested, so onRequestPermissionResult can run it; it is
     * reset to empty afterwards, which matches no action.
     */
    private String actionBeforePermissions = "";
    /**
     * Video length in seconds from the "duration" option; CaptureVideoActivity schedules an
     * automatic stop only when this is above zero, so the default means no limit.
     */
    private double durationSec = DEFAULT_DURATION_SEC;
    /**
     * Passed to the capture screens, which use it to choose camera sizes and video bit rates.
     */
    private String quality = "low";

    /**
     * Answers through the callback of the most recent execute call; the capture runnables also
     * report errors through this method.
     */
    public void fail(final JSONObject obj) {
        callbackContext.error(obj);
    }

    private static final String WEB_ACTION_CAPTURE_AUDIO = "captureAudio";
    private static final String WEB_ACTION_CAPTURE_IMAGE = "captureImage";
    private static final String WEB_ACTION_CAPTURE_VIDEO = "captureVideo";

    //Web camera options
    private static final String WEB_PARAM_DURATION = "duration";

    // Constants for record types
    private static final int CAPTURE_AUDIO = 0; // Constant for capture audio
    private static final int CAPTURE_IMAGE = 1; // Constant for capture image
    private static final int CAPTURE_VIDEO = 2; // Constant for capture video

    /**
     * Marks this plugin's permission request so onRequestPermissionResult ignores answers to other
     * requests.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AUDIO_AND_CAMERA = 125;

    /**
     * Recreated empty on every execute; onActivityResult sends it as a success only when it holds
     * entries, and otherwise reports CAPTURE_NO_MEDIA_FILES.
     */
    private JSONArray results;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(final String action,
            final JSONArray options,
            final CallbackContext callbackContext) throws JSONException {

        // Stored first because the permission callback, onActivityResult and the runnables answer
        // through this field, not through the parameter.
        this.callbackContext = callbackContext;
        this.results = new JSONArray();

        // Defaults are restored so that options from an earlier call don't carry over when this
        // call omits them.
        this.durationSec = DEFAULT_DURATION_SEC;
        this.quality = "low";

        // The options object is optional; optDouble and optString fall back to the defaults when a
        // key is missing or has the wrong type.
        JSONObject videoCaptureOptions = options.optJSONObject(0);
        if (videoCaptureOptions != null) {
            this.durationSec = videoCaptureOptions.optDouble(WEB_PARAM_DURATION, DEFAULT_DURATION_SEC);
            this.quality = videoCaptureOptions.optString("quality", "low");
        }

        // Both permissions are required for every action, including audio-only and image-only
        // captures.
        if (cordova.hasPermission(Manifest.permission.RECORD_AUDIO)
                && cordova.hasPermission(Manifest.permission.CAMERA)) {
            if (action.equals(WEB_ACTION_CAPTURE_AUDIO)) {
                captureAudio();
            } else if (action.equals(WEB_ACTION_CAPTURE_IMAGE)) {
                captureImage(quality);
            } else if (action.equals(WEB_ACTION_CAPTURE_VIDEO)) {
                captureVideo(quality, durationSec);
            } else {
                // Returning false lets Cordova report the action as invalid.
                return false;
            }
            // Reached only when the capture starts directly, not when it starts after a permission
            // prompt.
            MediaPluginsUtils.scheduleMediaFilesDelete(cordova.getActivity());
            return true;
        } else {
            // The answer arrives later in onRequestPermissionResult, which reads this field to
            // resume.
            actionBeforePermissions = action;
            this.cordova.requestPermissions(this, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AUDIO_AND_CAMERA, new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                    });

            // Answered later, once the permission request completes.
            return true;
        }
    }

    @Override
    public void onRequestPermissionResult(final int requestCode, final String[] permissions, final int[] grantResults) throws JSONException {
        // Answers to other request codes are ignored.
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AUDIO_AND_CAMERA) {
            // A single denied permission drops the pending action, and the callback gets the
            // error of the first denied permission.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Error, do not continue.
                    actionBeforePermissions = "";
                    // permissions and grantResults share indexes; any permission other than
                    // RECORD_AUDIO, here CAMERA, maps to the camera error code.
                    fail(CaptureHelper.createErrorObject(Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                            ? CaptureHelper.CAPTURE_NO_AUDIO_PERMISSIONS : CaptureHelper.CAPTURE_NO_CAMERA_PERMISSINS));
                    return;
                }
            }
            // Quality and duration come from the fields execute set before the request was made.
            if (actionBeforePermissions.equals(WEB_ACTION_CAPTURE_AUDIO)) {
                captureAudio();
            } else if (actionBeforePermissions.equals(WEB_ACTION_CAPTURE_IMAGE)) {
                captureImage(quality);
            } else if (actionBeforePermissions.equals(WEB_ACTION_CAPTURE_VIDEO)) {
                captureVideo(quality, durationSec);
            }
            // Cleared so that a later permission answer does not run this action again.
            actionBeforePermissions = "";
        }
    }

    /**
     * Sets up an intent to capture audio.  Result handled by onActivityResult()
     */
    private void captureAudio() {
        // The system recorder returns the recording in the result intent, which onActivityResult
        // passes to AudioCaptureRunnable.
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        this.cordova.startActivityForResult(this, intent, CAPTURE_AUDIO);
    }

    private void captureImage(final String quality) {
        Intent intent = new Intent(cordova.getActivity(), CaptureImageActivity.class);
        intent.putExtra(CaptureBaseActivity.EXTRA_QUALITY, quality);
        // The name is fixed, so every image capture reuses the same temp file.
        File file = MediaPluginsUtils.getMediaFile(cordova.getActivity(), CaptureHelper.FILE_TEMP_NAME + CaptureHelper.IMAGE_FILE_TEMP_EXT);

        try {
            // The file is created and opened for writing before the screen starts, so the screen
            // only has to write into it; failure answers with an internal error and launches
            // nothing.
            createWritableFile(file);
        } catch (IOException ex) {
            fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_INTERNAL_ERR));
            return;
        }

        Uri fileUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        try {
            // If the screen is not declared in the manifest, only a toast and a log entry follow.
            cordova.startActivityForResult(this, intent, CAPTURE_IMAGE);
        } catch (ActivityNotFoundException ex) {
            Toast t = Toast.makeText(cordova.getActivity(), "CaptureImageActivity is not declared. Cannot start it", Toast.LENGTH_SHORT);
            t.show();
            BaseApplication.i("CaptureImageActivity is not in Manifest, cannot start it");
        }
    }

    /**
     * createNewFile leaves an existing file in place; setWritable(true, false) grants write access
     * to every user, not only the owner. Both return values are ignored.
     */
    private static void createWritableFile(File file) throws IOException {
        file.createNewFile();
        file.setWritable(true, false);
    }

    /**
     * Unlike captureImage, an existing temp file is deleted first, so a file left by an earlier
     * recording is replaced by an empty one; VideoCaptureRunnable treats a zero-length file as no
     * recording.
     */
    private void captureVideo(final String quality, final double duration) {

        Intent intent = new Intent(cordova.getActivity(), CaptureVideoActivity.class);
        // Stored as a double and read back in CaptureVideoActivity with getDoubleExtra.
        intent.putExtra(CaptureBaseActivity.EXTRA_DURATION, duration);
        intent.putExtra(CaptureBaseActivity.EXTRA_QUALITY, quality);

        File file = MediaPluginsUtils.getMediaFile(cordova.getActivity(), CaptureHelper.FILE_TEMP_NAME + CaptureHelper.VIDEO_FILE_TEMP_EXT);
        try {
            if (file.exists()) {
                file.delete();
            }

            createWritableFile(file);
        } catch (IOException ex) {
            fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_INTERNAL_ERR));
            return;
        }
        Uri fileUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        try {
            cordova.startActivityForResult(this, intent, CAPTURE_VIDEO);
        } catch (ActivityNotFoundException ex) {
            Toast t = Toast.makeText(cordova.getActivity(), "CaptureVideoActivity is not declared. Cannot start it", Toast.LENGTH_SHORT);
            t.show();
            BaseApplication.i("CaptureVideoActivity is not in Manifest, cannot start it");
        }
    }

    /**
     * Called when the capture activity exits.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                       allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param intent      An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK builds a result; the runnable matching the request code then does that
        // work on Cordova's thread pool rather than on the UI thread.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_AUDIO:
                    // The permission is checked again here because it can be revoked while the
                    // capture screen is open.
                    if (PermissionUtils.checkPermissionGranted(this.webView.getContext(), Manifest.permission.RECORD_AUDIO)) {
                        AudioCaptureRunnable audioCaptureRunnable = new AudioCaptureRunnable(this, callbackContext, intent);
                        cordova.getThreadPool().execute(audioCaptureRunnable);
                    } else {
                        fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_NO_AUDIO_PERMISSIONS));
                    }
                    break;
                case CAPTURE_VIDEO:
                    if (PermissionUtils.checkPermissionGranted(this.webView.getContext(), Manifest.permission.CAMERA)) {
                        VideoCaptureRunnable videoCaptureRunnable = new VideoCaptureRunnable(this, callbackContext);
                        cordova.getThreadPool().execute(videoCaptureRunnable);
                    } else {
                        fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_NO_CAMERA_PERMISSINS));
                    }
                    break;
                case CAPTURE_IMAGE:
                    if (PermissionUtils.checkPermissionGranted(this.webView.getContext(), Manifest.permission.CAMERA)) {
                        ImageCaptureRunnable imageCaptureRunnable = new ImageCaptureRunnable(this, callbackContext);
                        cordova.getThreadPool().execute(imageCaptureRunnable);
                    } else {
                        fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_NO_CAMERA_PERMISSINS));
                    }
                    break;
                // An unknown request code gives no answer.
                default:
                    break;
            }
        } else if (resultCode == android.app.Activity.RESULT_CANCELED) {
            // If we have partial results send them back to the user
            if (results.length() > 0) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
            } else {
                // Reached when the user backs out of a capture screen, or when a screen finishes
                // without calling setResult, such as when the camera cannot be opened.
                fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_NO_MEDIA_FILES));
            }
        } else {
            // If we have partial results send them back to the user
            if (results.length() > 0) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
            } else {
                // Any other result code is handled the same way as a cancel.
                fail(CaptureHelper.createErrorObject(CaptureHelper.CAPTURE_NO_MEDIA_FILES));
            }
        }
    }
}
