/*
 * Shared constants and helpers for capture: the temp file name and extensions that Capture and the
 * runnables join into the same file path, and the numeric error codes sent to the web side as
 * objects holding only a "code" field.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureHelper {

    public static final String VIDEO_FILE_TEMP_EXT = ".mp4";
    public static final String IMAGE_FILE_TEMP_EXT = ".jpg";
    public static final String FILE_TEMP_NAME = "Capture";

    // Capture error codes
    public static final int CAPTURE_INTERNAL_ERR = 0;
    public static final int CAPTURE_NO_CAMERA_PERMISSINS = 1;
    public static final int CAPTURE_NO_AUDIO_PERMISSIONS = 2;
    public static final int CAPTURE_NO_MEDIA_FILES = 3;

    /**
     * Example: createErrorObject(3) returns {"code":3}, the CAPTURE_NO_MEDIA_FILES error.
     */
    public static JSONObject createErrorObject(final int code) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
        } catch (JSONException e) {
            // This will never happen
        }
        return obj;
    }
}
