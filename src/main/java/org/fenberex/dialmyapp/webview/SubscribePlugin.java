package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * A plugin whose page subscribes once and then receives events through the kept callback.
 */
public abstract class SubscribePlugin extends PlatformPlugin {

    protected volatile CallbackContext subscribeCallback;

    /**
     * Sends the event to the subscribed page, keeping the callback for later events. Without a
     * subscription the event is dropped.
     */
    protected void sendAsyncResult(JSONObject event) {
        CallbackContext callback = subscribeCallback;
        if (callback == null) {
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
    }

    /**
     * A new page load drops the subscription of the previous page.
     */
    @Override
    public void onReset() {
        subscribeCallback = null;
        super.onReset();
    }
}
