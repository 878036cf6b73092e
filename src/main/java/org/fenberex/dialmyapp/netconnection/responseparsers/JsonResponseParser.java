package org.fenberex.dialmyapp.netconnection.responseparsers;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer as a JSONObject; null when there is no text.
 */
public class JsonResponseParser implements ResponseParser<JSONObject> {
    @Override
    public JSONObject parseResponseText(String text) throws JSONException {
        if (TextUtils.isEmpty(text))
            return null;
        return new JSONObject(text);
    }
}
