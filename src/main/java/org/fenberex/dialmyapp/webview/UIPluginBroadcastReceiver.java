/*
 * Delivers selected coordinates to a Cordova callback, acting once. When an
 * ACTION_COORDINATES_SELECTED broadcast arrives, the receiver unregisters itself from the
 * application, parses the BUNDLE_COORDINATES extra as a JSON object and passes it to
 * callbackContext.success. Null intents and other actions are ignored.
 */
package org.fenberex.dialmyapp.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class UIPluginBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_COORDINATES_SELECTED = "ACTION_COORDINATES_SELECTED";
    public static final String BUNDLE_COORDINATES = "BUNDLE_COORDINATES";

    private final CallbackContext callbackContext;
    private final BaseApplication application;

    UIPluginBroadcastReceiver(BaseApplication application, CallbackContext callbackContext) {
        this.application = application;
        this.callbackContext = callbackContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (ACTION_COORDINATES_SELECTED.equals(intent.getAction())) {
                // Unregistering comes before parsing, so a malformed payload still removes the
                // receiver. The receiver must have been registered on this application object,
                // since unregisterReceiver throws for a receiver it does not hold.
                application.unregisterReceiver(this);

                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra(BUNDLE_COORDINATES));
                    callbackContext.success(jsonObject);
                } catch (JSONException e) {
                    // On a JSON error the message is only logged and the callback is not
                    // completed.
                    BaseApplication.e(e.getMessage());
                }
            }
        }
    }
}
