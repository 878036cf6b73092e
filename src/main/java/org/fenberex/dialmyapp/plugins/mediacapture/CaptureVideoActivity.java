/*
 * The video capture screen, which records from the legacy camera through MediaRecorder into the
 * output file. The button toggles through videoState between starting and stopping; a positive
 * duration also posts a delayed stop message to InnerHandler. Stopping finishes with RESULT_OK,
 * which leads Capture to VideoCaptureRunnable; a back press or a destroyed surface tears down the
 * recording without setting a result.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.fenberex.dialmyapp.webview.R;

public class CaptureVideoActivity extends CaptureBaseActivity {

    private static final int VIDEO_ROTATION = 90;// for back camera
    /**
     * Divisors applied to the QUALITY_HIGH profile's video bit rate, so a larger value gives a
     * lower rate. Example: a 12,000,000 bps profile gives 6,000,000 for high, 800,000 for medium
     * and 400,000 for low.
     */
    public static final int HIGH_QUALITY_BIT_RATE_PARAM = 2;
    public static final int MEDIUM_QUALITY_BIT_RATE_PARAM = 15;
    public static final int LOW_QUALITY_BIT_RATE_PARAM = 30;
    private static final int AUDIO_ENCODING_BIT_RATE_LOW_QUALITY = 64000; // 64k
    private static final int STATE_VIDEO_STARTED = 1;
    private static final int STATE_VIDEO_FINISHED = 2;
    private MediaRecorder mediaRecorder;
    private double duration;
    /**
     * Starts as finished, so the first click starts recording.
     */
    private int videoState = STATE_VIDEO_FINISHED;
    private InnerHandler innerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getButton().setImageResource(R.drawable.dma_btn_shutter_video);
        // Capture always puts this extra; the default is used only when it is missing, and being
        // positive it would schedule the stop with a delay of (int)(Double.MIN_VALUE*1000) = 0 ms.
        duration = getIntent().getDoubleExtra(EXTRA_DURATION, Double.MIN_VALUE);
        innerHandler = new InnerHandler(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);
        // The superclass has already released the camera; the recorder is released here, the
        // pending stop is cancelled, and state and icon are reset.
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            // A recording cut off here is dropped; the next start builds a new recorder.
            mediaRecorder = null;
            innerHandler.removeMessages(InnerHandler.MESSAGE_STOP_VIDEO);
            videoState = STATE_VIDEO_FINISHED;
            getButton().setImageResource(R.drawable.dma_btn_shutter_video);
        }
    }

    @Override
    public void onClick(View v) {
        switch (videoState) {
            case STATE_VIDEO_FINISHED:
                try {
                    // The preview is stopped and the camera unlocked so that
                    // MediaRecorder.setCamera can take it over.
                    getCamera().stopPreview();
                    getCamera().unlock();

                    initRecorder(getSurfaceHolder().getSurface());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Nothing started, so the automatic stop is cancelled too.
                    innerHandler.removeMessages(InnerHandler.MESSAGE_STOP_VIDEO);
                    return;
                }
                mediaRecorder.start();
                videoState = STATE_VIDEO_STARTED;
                getButton().setImageResource(R.drawable.dma_btn_shutter_video_recording);
                break;
            case STATE_VIDEO_STARTED:
                // The timed stop is cancelled so that it doesn't call stopVideo a second time.
                innerHandler.removeMessages(InnerHandler.MESSAGE_STOP_VIDEO);
                stopVideo();
                break;
            default:
                throw new IllegalStateException("Unsupported state");
        }
    }

    /**
     * Shared by the manual stop and the timed stop; RESULT_OK makes Capture read the recorded
     * file.
     */
    private void stopVideo() {
        videoState = STATE_VIDEO_FINISHED;
        releaseRecorder();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * stop finishes the file and reset returns the recorder to its idle state; the recorder object
     * is released in surfaceDestroyed.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.reset();
        }
    }

    /**
     * MediaRecorder needs this order: sources before setProfile, then sizes and output file, then
     * prepare. An existing recorder is reused after releaseRecorder has reset it.
     */
    private void initRecorder(Surface surface) throws IOException {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        // Step 1: Set preview and camera to MediaRecorder
        mediaRecorder.setPreviewDisplay(surface);
        mediaRecorder.setCamera(getCamera());

        mediaRecorder.setOrientationHint(VIDEO_ROTATION);

        // Step 2: Set sources
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // Step 3: Set a CamcorderProfile
        CamcorderProfile targetProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        // Step 4: Set audio/video encoder
        mediaRecorder.setProfile(targetProfile);
        // "low" also caps audio at 64 kbps; any value other than "low" or "medium" gets the high
        // divisor.
        if (getQuality().equals("low")) {
            mediaRecorder.setVideoEncodingBitRate(targetProfile.videoBitRate / LOW_QUALITY_BIT_RATE_PARAM);
            mediaRecorder.setAudioEncodingBitRate(AUDIO_ENCODING_BIT_RATE_LOW_QUALITY);
        }
        else if (getQuality().equals("medium")) {
            mediaRecorder.setVideoEncodingBitRate(targetProfile.videoBitRate / MEDIUM_QUALITY_BIT_RATE_PARAM);
        }
        else {
            mediaRecorder.setVideoEncodingBitRate(targetProfile.videoBitRate / HIGH_QUALITY_BIT_RATE_PARAM);
        }

        // Called after setProfile, so it replaces the profile's frame size with the one chosen by
        // quality.
        Camera.Size videoSizeToUse = getVideoSizeToUse();
        mediaRecorder.setVideoSize(videoSizeToUse.width, videoSizeToUse.height);

        // Step 5: Set output file
        mediaRecorder.setOutputFile(getOutputUri().getPath());

        // The timer starts here, before prepare and start. Example: a duration of 10.5 seconds
        // gives a delay of 10500 ms.
        if (duration > 0) {
            innerHandler.sendEmptyMessageDelayed(InnerHandler.MESSAGE_STOP_VIDEO, (int) (duration * 1000));
        }

        // Step 6: Prepare configured MediaRecorder
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the timed stop and finishes any running recording; super.onBackPressed then
        // finishes with no result set, which Capture receives as RESULT_CANCELED.
        innerHandler.removeMessages(InnerHandler.MESSAGE_STOP_VIDEO);
        if (videoState == STATE_VIDEO_STARTED) {
            releaseRecorder();
        }
        super.onBackPressed();
    }

    @Override
    protected int getType() {
        return TYPE_VIDEO;
    }

    /**
     * A static handler holding only a weak reference, so a pending delayed stop doesn't keep a
     * finished activity in memory; if the activity is gone, the message is ignored.
     */
    private static final class InnerHandler extends Handler {

        public static final int MESSAGE_STOP_VIDEO = 1;
        private final WeakReference<CaptureVideoActivity> weakReferenceAct;

        InnerHandler(CaptureVideoActivity activity) {
            this.weakReferenceAct = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_STOP_VIDEO) {
                CaptureVideoActivity activity = weakReferenceAct.get();
                if (activity != null) {
                    activity.stopVideo();
                }
            }
        }
    }
}
