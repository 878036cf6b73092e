package org.fenberex.dialmyapp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Starts activities described in profile JSON (a profile's or phone's "outgoing-intent", a
 * profile's view app).
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * Builds the intent with toIntent, starts it in a new task and answers the callback, when one
     * is given, with success or with the error message.
     */
    public static void startActivity(Context context, JSONObject intentDescription, CallbackContext callbackContext) {
        try {
            // A missing description is raised as a JSON error, so the callback still gets an
            // error.
            if (intentDescription == null) {
                throw new JSONException("no intent description");
            }
            Intent intent = toIntent(intentDescription);
            // Starting an activity from a context that is not an activity, such as the
            // application, needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            BaseApplication.i("AppUtils: started " + intent);
            if (callbackContext != null) {
                callbackContext.success();
            }
        } catch (JSONException | URISyntaxException | ActivityNotFoundException | SecurityException e) {
            BaseApplication.e("AppUtils: cannot start activity " + intentDescription + ": " + e);
            if (callbackContext != null) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * The description is either {"uri": "intent:...#Intent;...;end"} (Intent.toUri form) or the
     * parts: "action", "data", "type", "package", "class" (a component class in "package"),
     * "categories" (array), "flags" (int) and "extras" (object of string, boolean, int, long or
     * double values). Parts given next to "uri" override it.
     */
    static Intent toIntent(JSONObject description) throws JSONException, URISyntaxException {
        // URI_INTENT_SCHEME parses the "intent:" form that Intent.toUri writes with the same flag.
        Intent intent = description.has("uri")
                ? Intent.parseUri(description.getString("uri"), Intent.URI_INTENT_SCHEME)
                : new Intent();
        if (description.has("action")) {
            intent.setAction(description.getString("action"));
        }
        // With a null fallback, a missing key gives null, so an absent part leaves the intent as
        // it is.
        String data = description.optString("data", null);
        String type = description.optString("type", null);
        // setData and setType each clear the other, so both together need setDataAndType.
        if (data != null && type != null) {
            intent.setDataAndType(Uri.parse(data), type);
        } else if (data != null) {
            intent.setData(Uri.parse(data));
        } else if (type != null) {
            intent.setType(type);
        }
        if (description.has("package")) {
            String packageName = description.getString("package");
            // A "class" without a "package" is ignored.
            if (description.has("class")) {
                intent.setClassName(packageName, description.getString("class"));
            } else {
                intent.setPackage(packageName);
            }
        }
        JSONArray categories = description.optJSONArray("categories");
        if (categories != null) {
            for (int a = 0; a < categories.length(); a++) {
                intent.addCategory(categories.getString(a));
            }
        }
        if (description.has("flags")) {
            // These flags are added to any flags from "uri"; they do not replace them.
            intent.addFlags(description.getInt("flags"));
        }
        JSONObject extras = description.optJSONObject("extras");
        if (extras != null) {
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = extras.get(key);
                // JSON numbers arrive as Integer, Long or Double, and this order keeps the
                // narrowest type: 5 goes in as an int, 5000000000 as a long and 1.5 as a double.
                if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Number) {
                    intent.putExtra(key, ((Number) value).doubleValue());
                } else if (value != JSONObject.NULL) {
                    intent.putExtra(key, value.toString());
                }
            }
        }
        return intent;
    }
}
