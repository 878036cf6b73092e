package org.fenberex.dialmyapp.plugins.mediacapture;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.webview.R;

/**
 * The picture screen of CaptureImageActivity: a camera2 preview in an AutoFitTextureView and a
 * button that takes one still picture into the file of the "uri" argument, then finishes the
 * activity with RESULT_OK. The JPEG size follows the "quality" argument as in CaptureBaseActivity:
 * "high" the largest size, "medium" the middle one, anything else the smallest. Without a usable
 * camera (none, no CAMERA permission, an access error) the activity finishes with RESULT_CANCELED,
 * which Capture reports as no media files.
 */
public class Camera2BasicFragment extends Fragment {
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    private static final long CAMERA_LOCK_TIMEOUT_MS = 2500;

    private AutoFitTextureView textureView;
    private View captureButton;
    private Uri outputUri;
    private String quality;

    private String cameraId;
    private CameraCharacteristics characteristics;
    private Size pictureSize;
    private Size previewSize;
    private volatile CameraDevice cameraDevice;
    private volatile CameraCaptureSession captureSession;
    private ImageReader imageReader;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Held from openCamera until the camera reports opened or failed, so closeCamera cannot run in
     * between and leave an opened camera behind.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputUri = getArguments().getParcelable("uri");
        quality = getArguments().getString("quality");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dma_fragment_camera, container, false);
        textureView = (AutoFitTextureView) view.findViewById(R.id.dma_fragment_camera_texture);
        captureButton = view.findViewById(R.id.dma_fragment_camera_button);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraId == null && !setUpCamera()) {
            finishActivity(Activity.RESULT_CANCELED);
            return;
        }
        startBackgroundThread();
        // The preview can only start once the texture exists; after a pause it usually still does.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * Chooses the back camera (else the first one) and the picture and preview sizes. False when
     * there is no camera to use.
     */
    private boolean setUpCamera() {
        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
                if (candidate.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) == null) {
                    continue;
                }
                boolean back = Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(candidate.get(CameraCharacteristics.LENS_FACING));
                if (cameraId == null || back) {
                    cameraId = id;
                    characteristics = candidate;
                }
                if (back) {
                    break;
                }
            }
        } catch (CameraAccessException e) {
            BaseApplication.e("Camera2BasicFragment: " + e.getMessage());
            cameraId = null;
            return false;
        }
        if (cameraId == null) {
            return false;
        }

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] pictureSizes = sortByAreaDescending(map.getOutputSizes(ImageFormat.JPEG));
        if ("high".equals(quality)) {
            pictureSize = pictureSizes[0];
        } else if ("medium".equals(quality)) {
            pictureSize = pictureSizes[pictureSizes.length / 2];
        } else {
            pictureSize = pictureSizes[pictureSizes.length - 1];
        }
        previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), pictureSize);

        // Sensor sizes are landscape; in portrait the view is fitted to the swapped ratio.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }
        return true;
    }

    /**
     * The largest size within MAX_PREVIEW_WIDTH x MAX_PREVIEW_HEIGHT with the picture's proportion,
     * else the largest within those bounds, else the smallest.
     */
    private static Size choosePreviewSize(Size[] choices, Size aspect) {
        Size[] sorted = sortByAreaDescending(choices);
        Size fitting = null;
        for (Size size : sorted) {
            if (size.getWidth() <= MAX_PREVIEW_WIDTH && size.getHeight() <= MAX_PREVIEW_HEIGHT) {
                if (size.getWidth() * aspect.getHeight() == size.getHeight() * aspect.getWidth()) {
                    return size;
                }
                if (fitting == null) {
                    fitting = size;
                }
            }
        }
        return fitting != null ? fitting : sorted[sorted.length - 1];
    }

    private static Size[] sortByAreaDescending(Size[] sizes) {
        Size[] sorted = sizes.clone();
        Arrays.sort(sorted, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                return Long.signum((long) b.getWidth() * b.getHeight() - (long) a.getWidth() * a.getHeight());
            }
        });
        return sorted;
    }

    private void openCamera() {
        configureTransform(textureView.getWidth(), textureView.getHeight());
        imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!cameraOpenCloseLock.tryAcquire(CAMERA_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Time out waiting to lock camera opening.");
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            cameraOpenCloseLock.release();
            BaseApplication.e("Camera2BasicFragment: " + e.getMessage());
            finishActivity(Activity.RESULT_CANCELED);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    private void closeCamera() {
        try {
            cameraOpenCloseLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("Camera2BasicFragment");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            cameraOpenCloseLock.release();
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
            BaseApplication.e("Camera2BasicFragment: camera error " + error);
            finishActivity(Activity.RESULT_CANCELED);
        }
    };

    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (cameraDevice == null) {
                        // closed in the meantime
                        return;
                    }
                    captureSession = session;
                    previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    try {
                        session.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        BaseApplication.e("Camera2BasicFragment: " + e.getMessage());
                        finishActivity(Activity.RESULT_CANCELED);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    BaseApplication.e("Camera2BasicFragment: preview session configuration failed");
                    finishActivity(Activity.RESULT_CANCELED);
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            BaseApplication.e("Camera2BasicFragment: " + e.getMessage());
            finishActivity(Activity.RESULT_CANCELED);
        }
    }

    /**
     * A click before the preview runs is ignored. The button stays disabled after a capture, since
     * the activity finishes once the picture is saved.
     */
    private void takePicture() {
        if (captureSession == null) {
            return;
        }
        captureButton.setEnabled(false);
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            BaseApplication.e("Camera2BasicFragment: " + e.getMessage());
            finishActivity(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Rotation that makes the JPEG upright for the current display rotation.
     */
    private int getJpegOrientation() {
        int displayDegrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        boolean front = Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(characteristics.get(CameraCharacteristics.LENS_FACING));
        if (front) {
            return (sensorOrientation + displayDegrees) % 360;
        }
        return (sensorOrientation - displayDegrees + 360) % 360;
    }

    /**
     * Turns the sensor-oriented preview buffer to the display rotation and fills the view with it.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Writes the JPEG into the output file, then finishes the activity: RESULT_OK when written,
     * RESULT_CANCELED when the file could not be written.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            try {
                FileOutputStream out = new FileOutputStream(outputUri.getPath());
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                finishActivity(Activity.RESULT_OK);
            } catch (IOException e) {
                BaseApplication.e("Camera2BasicFragment: " + e.getMessage());
                finishActivity(Activity.RESULT_CANCELED);
            }
        }
    };

    /**
     * May be called from the camera thread; the result is set once, on the UI thread.
     */
    private void finishActivity(final int resultCode) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    activity.setResult(resultCode);
                    activity.finish();
                }
            }
        });
    }
}
