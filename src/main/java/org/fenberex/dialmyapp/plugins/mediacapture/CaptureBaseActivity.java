/*
 * Base for the image and video capture screens: reads the output Uri and quality from the
 * launching intent and picks a layout by the subclass's getType. The picture type hosts
 * Camera2BasicFragment and hands it the uri and quality as arguments. The video type shows a
 * SurfaceView whose callbacks open the legacy Camera, set preview and picture sizes, start the
 * preview and release the camera when the surface goes away. Subclasses supply getType and the
 * click handler and reach the camera, surface, button and sizes through protected getters.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

import org.fenberex.dialmyapp.webview.R;

public abstract class CaptureBaseActivity
        extends Activity
        implements SurfaceHolder.Callback, View.OnClickListener {

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_PICTURE = 1;

    public static final String EXTRA_DURATION = "EXTRA_DURATION";
    public static final String EXTRA_QUALITY = "EXTRA_QUALITY";
    private Uri outputUri;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private List<Size> supportedPreviewSizes;
    private List<Size> supportedVideoSizes;
    private ImageButton button;
    private String quality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        quality = getIntent().getStringExtra(EXTRA_QUALITY);

        if (getType() == TYPE_PICTURE) {
            setContentView(R.layout.activity_camera);
            // The fragment is added only on first creation; after recreation the fragment manager
            // restores it, so adding it again would stack a second copy.
            if (null == savedInstanceState) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("uri", outputUri);
                bundle.putString("quality", quality);
                Camera2BasicFragment fragment = Camera2BasicFragment.newInstance();
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction()
                        .replace(R.id.camera_container, fragment)
                        .commit();
            }
        }
        else {
            setContentView(R.layout.dma_capture_base_activity);
            button = (ImageButton) findViewById(R.id.dma_capture_base_activity_button);
            button.setOnClickListener(this);
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.dma_capture_base_activity_surface_view);
            surfaceHolder = surfaceView.getHolder();
            // Surface callbacks are registered only for the video type, so the camera below is
            // opened only on this path and only once the surface exists.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    protected abstract int getType();

    protected String getQuality() {
        return quality;
    }

    protected Uri getOutputUri() {
        return outputUri;
    }

    protected Camera getCamera() {
        return camera;
    }

    protected SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    protected Size getImagePreviewSizeToUse() {
        return getCameraSizeBasedOnQuality(supportedPreviewSizes);
    }

    /**
     * getSupportedVideoSizes returns null when the camera has no separate video sizes, so preview
     * sizes are used instead.
     */
    protected Size getVideoSizeToUse() {
        if (null != supportedVideoSizes) {
            return getCameraSizeBasedOnQuality(supportedVideoSizes);
        }
        return getImagePreviewSizeToUse();
    }

    protected Size getImageSizeToUse(List<Size> supportedPictureSizes) {
        return getCameraSizeBasedOnQuality(supportedPictureSizes);
    }

    protected ImageButton getButton() {
        return button;
    }

    /**
     * Picks by position in the camera's list: "high" takes the first entry, "medium" the middle
     * one, and anything else the last. Example: with 5 sizes the indexes are 0, 5/2 = 2 and 4. An
     * empty list throws.
     */
    private Camera.Size getCameraSizeBasedOnQuality(List<Camera.Size> sizes) {
        if (quality.equals("high")) {
            return sizes.get(0);
        }
        else if (quality.equals("medium")) {
            return sizes.get(sizes.size() / 2);
        }
        else {
            return sizes.get(sizes.size() - 1);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Throws RuntimeException when the camera is busy or not permitted. The screen then
            // closes with no result, which Capture reports as no media.
            camera = Camera.open();

            // for back camera
            camera.setDisplayOrientation(90);

        } catch (RuntimeException ex) {
            finish();
            return;
        }

        Camera.Parameters parameters;
        parameters = camera.getParameters();

        // Kept in fields so getVideoSizeToUse can choose a recording size later, when the recorder
        // is set up.
        supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        List<Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        supportedVideoSizes = parameters.getSupportedVideoSizes();

        Size previewSizeToUse = getImagePreviewSizeToUse();
        Size imageSizeToUse = getImageSizeToUse(supportedPictureSizes);

        parameters.setPreviewSize(previewSizeToUse.width, previewSizeToUse.height);
        parameters.setPictureSize(imageSizeToUse.width, imageSizeToUse.height);

        // Sets the rotation recorded for captured pictures; CaptureImageActivity overrides
        // getCameraRotation to return 90.
        parameters.setRotation(getCameraRotation());
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    /**
     * Hook for subclasses; the default of 0 leaves pictures unrotated.
     */
    protected int getCameraRotation() {
        return 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        if (camera == null) {
            // the camera could not be opened
            return;
        }
        // Releasing lets the camera be opened again later; setting null marks it as released.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

}
