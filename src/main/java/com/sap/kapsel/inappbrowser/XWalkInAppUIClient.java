package com.sap.kapsel.inappbrowser;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * UIClient used by the xWalk InAppBrowser instance. It handles the gap
 * prompts invoked from pages loading in the InAppBrowser context.
 */

public class XWalkInAppUIClient extends XWalkUIClient {

	private CordovaWebView webView;
	private String LOG_TAG = "InAppChromeClient";

	/** Default quota of 100MB. */
	private long MAX_QUOTA = 100 * 1024 * 1024;
	
	
	/**
	 * Convenience constructor.
	 * 
	 * @param webView
	 *            the xWalk view
	 * @param cwebview
	 *            the Cordova web view that receives plugin results
	 */
	public XWalkInAppUIClient(XWalkView webView, CordovaWebView cwebview) {
		super(webView);
		this.webView = cwebview;
	
	}

	// Handle the gap: URL
	@Override
	public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message,
			String defaultValue, XWalkJavascriptResult result) {
		if (type == JavascriptMessageType.JAVASCRIPT_PROMPT) {
			if (defaultValue != null && defaultValue.startsWith("gap")) {
				if (defaultValue.startsWith("gap-iab://")) {
					String scriptCallbackId = defaultValue.substring(10);
					if (scriptCallbackId.startsWith("InAppBrowser")) {
						PluginResult scriptResult;
						// A missing or empty message is answered with OK and an empty array
						// instead of being parsed.
						if (message == null || message.length() == 0) {
							scriptResult = new PluginResult(PluginResult.Status.OK, new JSONArray());
						} else {
							try {
								scriptResult = new PluginResult(PluginResult.Status.OK, new JSONArray(message));
							} catch (JSONException e) {
								// Malformed JSON still answers the callback, but with
								// JSON_EXCEPTION status and the parser's message.
								scriptResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
							}
						}
						this.webView.sendPluginResult(scriptResult, scriptCallbackId);
						// Confirming closes the prompt; returning true marks the dialog as handled
						// here.
						result.confirm();
						return true;
					}
				} else {
					// Anything else with a gap: prefix should get this message
					LOG.w(LOG_TAG, "InAppBrowser does not support Cordova API calls: " + url + " " + defaultValue);
					result.cancel();
					return true;
				}
			}

		} else {
			return super.onJavascriptModalDialog(view, type, url, message, defaultValue, result);
		}
		return false;
	}
	
}
