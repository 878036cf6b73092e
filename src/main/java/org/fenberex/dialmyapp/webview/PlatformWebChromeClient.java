/*
 * Supplies the chrome callbacks for a Cordova system web view. The constructor registers the
 * object as the engine view's chrome client, so creating it is enough to take effect. JavaScript
 * alert and confirm calls are answered with native dialogs built by one shared helper. Non-dialog
 * popup windows open in a fresh WebView, and web console output goes to the application log, with
 * error-level messages sent to the error log.
 */
package org.fenberex.dialmyapp.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.app.BaseApplication;

public class PlatformWebChromeClient extends SystemWebChromeClient {

	/**
	 * Engine whose view this client was attached to; replacing it through the setter does not
	 * register the client on the new engine's view.
	 */
	private SystemWebViewEngine viewEngine;

	private Context context;
	/**
	 * Title shown on every alert and confirm dialog built by getBuilder.
	 */
	private String title;

	/**
	 * The engine's view must be a SystemWebView, or the cast at the end of the constructor fails.
	 */
	public PlatformWebChromeClient(Context context, String title, CordovaPreferences preferences, SystemWebViewEngine parentEngine) {
		super(parentEngine);
		this.viewEngine = parentEngine;
		this.context = context;
		this.title = title;
		((SystemWebView) viewEngine.getView()).setWebChromeClient(this);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// Dialog windows are declined with false; other popups get a new WebView, which is handed
		// back through the transport carried in resultMsg.
		if (isDialog) {
			return false;
		} else {
			WebView newWebView = new WebView(context);

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			// Sending the message completes window creation, and returning true tells WebView a
			// window was supplied.
			resultMsg.sendToTarget();

			return true;
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Returning true makes the page wait until the dialog confirms or cancels the JsResult.
		getBuilder(message, result).create().show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		// Confirm adds a Cancel button to the shared OK and dismiss handling, so the page's
		// confirm() yields true only through OK.
		getBuilder(message, result).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		}).create().show();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// Prompts are passed unchanged to the base class.
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

	/**
	 * The cancel listener covers dismissal without a button, such as the back key, so the JsResult
	 * is still resolved and the page script is not left waiting.
	 */
	private AlertDialog.Builder getBuilder(CharSequence message, final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).
				setTitle(title).
				setMessage(message).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
		return builder;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		// Logged at info level as "WebConsole: source:line", a tab, then the message.
		BaseApplication.i("WebConsole: " + sourceID + ":" + lineNumber + "\t" + message);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			BaseApplication.e("WebConsole: " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "\t" + consoleMessage.message());
		} else {
			BaseApplication.i("WebConsole: " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + "\t" + consoleMessage.message());
		}
		// Returning true marks the message as handled by this client.
		return true;
	}

	public SystemWebViewEngine getViewEngine() {
		return viewEngine;
	}

	public void setViewEngine(SystemWebViewEngine viewEngine) {
		this.viewEngine = viewEngine;
	}

}
