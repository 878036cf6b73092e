/*
 * The picture capture screen; CaptureBaseActivity shows the camera fragment for its TYPE_PICTURE
 * type. Its click handler takes a picture with the legacy camera, writes the JPEG bytes to the
 * output path and returns RESULT_OK, which makes Capture run ImageCaptureRunnable.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureImageActivity extends CaptureBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getCameraRotation() {
        // 90 degrees is the rotation written into pictures taken with the back camera held
        // upright.
        return 90;
    }

    @Override
    public void onClick(View view) {
        getCamera().takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                try {
                    // Capture built the output Uri with Uri.fromFile, so its path is the temp file
                    // on disk.
                    File outputFile = new File(getOutputUri().getPath());
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                    try {
                        bos.write(bytes);
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                    setResult(RESULT_OK);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected int getType() {
        return TYPE_PICTURE;
    }
}
