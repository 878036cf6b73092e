package org.fenberex.dialmyapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.plugins.mediacapture.CaptureBaseActivity;
import org.fenberex.dialmyapp.plugins.mediacapture.CaptureHelper;
import org.fenberex.dialmyapp.plugins.mediacapture.CaptureImageActivity;
import org.fenberex.dialmyapp.plugins.mediacapture.CaptureVideoActivity;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media capture, from the page's Capture call to the media-file JSON in its callback. */
public class MediaCaptureTest extends SdkTest {
    /**
     * The grant-result arrays below are matched to this array by position: index 0 is the camera,
     * index 1 the microphone.
     */
    private static final String[] CAMERA_AND_MIC = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final List<PluginResult> answers = new ArrayList<>();
    private WebViewActivity page;

    @Test
    public void capturedImageReachesThePageAsAMediaFile() throws Exception {
        openPage(true);
        // The quality string is forwarded unchanged as EXTRA_QUALITY.
        capture("captureImage", "{\"quality\":\"high\"}");
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CaptureImageActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals("high", camera.intent.getStringExtra(CaptureBaseActivity.EXTRA_QUALITY));

        // The camera screen writes the picture into the Uri it was given and returns RESULT_OK.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Four bytes, so the reported size is 4.
        FileUtils.writeByteArrayToFile(new File(output.getPath()), new byte[]{(byte) 0xFF, (byte) 0xD8, 0, (byte) 0xD9});
        // The data is null because the picture is in the output Uri; the plugin reads the file
        // from there.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);

        JSONObject file = mediaFile();
        assertEquals("Capture.jpg", file.getString("name"));
        assertEquals(output.toString(), file.getString("fullPath"));
        assertEquals(4, file.getLong("size"));
        assertEquals("image/jpeg", file.getString("type"));
    }

    @Test
    public void videoAndAudioStartTheirRecordersAndReturnTheRecordedFiles() throws Exception {
        openPage(true);
        // The JSON duration 15 arrives as a double extra, 15.0.
        capture("captureVideo", "{\"duration\":15,\"quality\":\"medium\"}");
        Intent video = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CaptureVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(15.0, video.getDoubleExtra(CaptureBaseActivity.EXTRA_DURATION, 0), 0);
        assertEquals("medium", video.getStringExtra(CaptureBaseActivity.EXTRA_QUALITY));
        Uri videoFile = video.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the file's existence matters here. The name comes from the plugin: Capture.mp4.
        FileUtils.writeStringToFile(new File(videoFile.getPath()), "moov", "UTF-8");
        shadowOf(page).receiveResult(video, Activity.RESULT_OK, null);
        assertEquals("Capture.mp4", mediaFile().getString("name"));

        // The system sound recorder returns the recording's Uri as its result data.
        capture("captureAudio", null);
        Intent recorder = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());
        File recording = new File(context.getFilesDir(), "rec1.amr");
        // "#!AMR\n" is 6 bytes in UTF-8, hence size 6 below.
        FileUtils.writeStringToFile(recording, "#!AMR\n", "UTF-8");
        // The name comes from the returned file, rec1.amr, not from a Capture name.
        shadowOf(page).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recording)));
        JSONObject audio = mediaFile();
        assertEquals("rec1.amr", audio.getString("name"));
        assertEquals(6, audio.getLong("size"));
    }

    @Test
    public void withoutCameraAndMicrophoneThePluginAsksAndResumesWhenGrantedOrErrsWhenRefused() throws Exception {
        openPage(false);
        capture("captureImage", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(CAMERA_AND_MIC, asked.requestedPermissions);
        // Camera granted and microphone denied is enough for an error, and its code is the audio
        // one.
        page.onRequestPermissionsResult(asked.requestCode, CAMERA_AND_MIC,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(0).getStatus());
        assertEquals(CaptureHelper.CAPTURE_NO_AUDIO_PERMISSIONS, new JSONObject(answers.get(0).getMessage()).getInt("code"));
        // The last screen started is the permission dialog: no capture followed.
        assertEquals(asked.requestCode, shadowOf(page).getNextStartedActivityForResult().requestCode);
        // Only the permission dialog was started; no capture screen.
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        capture("captureVideo", "{\"duration\":10}");
        asked = shadowOf(page).getLastRequestedPermission();
        // The grant is made in the app too, so the permission state matches the result reported.
        shadowOf((Application) context).grantPermissions(CAMERA_AND_MIC);
        page.onRequestPermissionsResult(asked.requestCode, CAMERA_AND_MIC,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent video = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CaptureVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(10.0, video.getDoubleExtra(CaptureBaseActivity.EXTRA_DURATION, 0), 0);
    }

    @Test
    public void aCaptureThatBringsNothingBackIsTheNoMediaError() throws Exception {
        openPage(true);
        // The real camera screen: with no camera on this device it closes with RESULT_CANCELED.
        capture("captureImage", null);
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        // setup runs onCreate. With no camera on this device, the screen closes with
        // RESULT_CANCELED.
        Activity screen = Robolectric.buildActivity(CaptureImageActivity.class, camera).setup().get();
        // The screen's own result code is passed back to the page.
        shadowOf(page).receiveResult(camera, shadowOf(screen).getResultCode(), null);
        assertEquals(CaptureHelper.CAPTURE_NO_MEDIA_FILES, new JSONObject(answers.get(0).getMessage()).getInt("code"));

        // A sound recorder that reports success without a recording.
        capture("captureAudio", null);
        // RESULT_OK with null data: success reported, but no recording Uri.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The answer can arrive from another thread, so the test waits for it.
        waitFor(() -> answers.size() == 1, 5000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(0).getStatus());
        assertEquals(CaptureHelper.CAPTURE_NO_MEDIA_FILES, new JSONObject(answers.get(0).getMessage()).getInt("code"));
    }

    @Test
    public void aVideoCutOffInTheBackgroundIsNotReportedAndANewOneCanBeRecorded() throws Exception {
        openPage(true);
        capture("captureVideo", "{\"duration\":2}");
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        // The device's back camera and its recording profile.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A profile for camera 0: a 30 s duration, 12 Mbit/s H.264 video at 1920x1080 and 30 fps,
        // AAC audio at 96 kbit/s, 48 kHz, 2 channels.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        CaptureVideoActivity screen = Robolectric.buildActivity(CaptureVideoActivity.class, intent).setup().get();
        SurfaceHolder holder = ((SurfaceView) screen.findViewById(R.id.dma_capture_base_activity_surface_view)).getHolder();
        View button = screen.findViewById(R.id.dma_capture_base_activity_button);
        // No real surface exists, so the callback is called directly.
        screen.surfaceCreated(holder);
        // The first click starts recording, with the 2 s limit from the options.
        button.performClick();
        // The screen goes to the background while recording and comes back; the time limit passes.
        screen.surfaceDestroyed(holder);
        screen.surfaceCreated(holder);
        // 3000 ms passes the 2 s limit while the screen is still shown.
        idleMain(3000);
        assertFalse(screen.isFinishing());
        button.performClick();
        // After the cut-off, one click starts a new recording and the next stops it. The screen
        // then finishes with RESULT_OK.
        button.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private void openPage(boolean cameraAndMicGranted) {
        sdk();
        if (cameraAndMicGranted) {
            shadowOf((Application) context).grantPermissions(CAMERA_AND_MIC);
        }
        page = Robolectric.buildActivity(ViewChatActivity.class,
                new Intent(context, ViewChatActivity.class).putExtra("title", "Acme")).setup().get();
    }

    /** The page's cordova.exec(ok, err, "Capture", action, [options]); a new call starts a new answer list. */
    private void capture(String action, String options) throws Exception {
        // Cleared so each call's answers start at index 0.
        answers.clear();
        // A null options value sends an empty argument array.
        page.getWebView().getPluginManager().getPlugin("Capture").execute(action, options == null ? "[]" : "[" + options + "]",
                new CallbackContext("Capture" + System.nanoTime(), page.getWebView()) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        answers.add(result);
                        super.sendPluginResult(result);
                    }
                });
    }

    /** The one media file of the OK answer the capture's runnable sends from Cordova's thread pool. */
    private JSONObject mediaFile() throws Exception {
        waitFor(() -> answers.size() == 1, 5000);
        // Exactly one answer: a second, late result would fail here.
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
        org.json.JSONArray files = new org.json.JSONArray(answers.get(0).getMessage());
        assertEquals(1, files.length());
        return files.getJSONObject(0);
    }
}
