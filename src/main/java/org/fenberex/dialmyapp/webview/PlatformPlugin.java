package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;

/**
 * Base of the SDK's Cordova plugins. Fields are injected when Cordova initializes the plugin, and
 * every call of execute goes to handle, whose ResType tells how the call was dealt with.
 */
public abstract class PlatformPlugin extends CordovaPlugin {

    public enum ResType {
        /** Done before handle returned; a call left unanswered is answered with OK. */
        SYNC,
        /** The answer is sent later through the callback. */
        ASYNC,
        /** handle must run again on the thread pool, with onPoolThread set. */
        ASYNC_POOL,
        /** Not an action of the plugin, unless the callback was already answered. */
        WRONG
    }

    protected BaseApplication application;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        application = InjectingRef.getApplicationInstance(cordova.getActivity());
        application.inject(this);
    }

    /**
     * Returning false makes Cordova report INVALID_ACTION; on the pool thread that report is sent
     * here. Failures on the pool thread are answered the way Cordova answers them in execute.
     */
    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        ResType type = handle(action, args, callbackContext, false);
        if (type != ResType.ASYNC_POOL) {
            return complete(type, callbackContext);
        }
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!complete(handle(action, args, callbackContext, true), callbackContext)) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                    }
                } catch (JSONException e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                } catch (RuntimeException e) {
                    BaseApplication.e("exception in " + action + ": " + e);
                    callbackContext.error(e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * A callback is never answered twice: WRONG after an answer counts as handled, and SYNC adds
     * OK only when handle sent nothing. Returns false only for an unknown action.
     */
    private boolean complete(ResType type, CallbackContext callbackContext) {
        if (type == ResType.WRONG) {
            return callbackContext.isFinished();
        }
        if (type == ResType.SYNC && !callbackContext.isFinished()) {
            callbackContext.success();
        }
        return true;
    }

    protected abstract ResType handle(String action, CordovaArgs args, CallbackContext callbackContext, boolean onPoolThread) throws JSONException;
}
