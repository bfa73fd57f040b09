package com.sap.fiori.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity started under Robolectric, and its page's side of the Cordova bridge: calls go in
 * through the web view's prompt, as cordova.js sends them, and what comes back is decoded to
 * lines such as {@code OK AppRate1: true}, {@code OK keep Push2: {...}} or {@code javascript: ...}.
 */
public final class Page {

    public final MainActivity activity;
    public final SystemWebView view;
    public final CordovaWebView cordovaWebView;
    /**
     * From the gap_init prompt; every gap: and gap_poll: prompt sends it back.
     */
    private final int secret;
    private int callbacks;

    private Page(MainActivity activity) {
        this.activity = activity;
        view = activity.findViewById(100);
        cordovaWebView = view.getCordovaWebView();
        // Load callbacks run first, so the secret fetched next belongs to this page load.
        finishLoading();
        secret = Integer.parseInt(prompt("", "gap_init:0"));
        // The list is static and shared by every web view; emptied here, it holds only URLs loaded
        // since.
        LoadedUrls.urls.clear();
    }

    public static Page start() {
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The web engine's callbacks for the page starting and finishing to load. */
    public void finishLoading() {
        WebViewClient client = shadowOf((WebView) view).getWebViewClient();
        client.onPageStarted(view, cordovaWebView.getUrl(), null);
        client.onPageFinished(view, cordovaWebView.getUrl());
    }

    /** Sends a bridge call; returns what comes back to the page at once. */
    public List<String> exec(String service, String action, String args) {
        // One counter per Page across services: the third call of any kind gives e.g.
        // SettingsExchange3.
        String callbackId = service + (++callbacks);
        // Args go as the prompt message, the default value as gap:[secret, service, action,
        // callbackId].
        return decode(prompt(args, "gap:" + new JSONArray().put(secret).put(service).put(action).put(callbackId)));
    }

    /** Runs what is due on the UI thread, then fetches what has come back to the page since. */
    public List<String> poll() {
        // Plugin results posted to the UI thread reach the queue only once the looper runs them.
        shadowOf(Looper.getMainLooper()).idle();
        return decode(prompt("", "gap_poll:" + secret));
    }

    /** The URLs the web view loaded since the page did: javascript: URLs run in the page. */
    public List<String> loadedUrls() {
        return LoadedUrls.urls;
    }

    /** Keeps every URL a web view loads (robolectric.properties applies it to all tests). */
    @Implements(WebView.class)
    public static class LoadedUrls extends ShadowWebView {

        static final List<String> urls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        shadowOf((WebView) view).getWebChromeClient()
                .onJsPrompt(view, "file:///android_asset/www/index.html", message, defaultValue, result);
        return result.getStringResult();
    }

    /**
     * Messages are packed as "<length> <message>" until the end or a '*': "14 S01 AppRate1 t"
     * decodes to "OK AppRate1: true".
     */
    private static List<String> decode(String packed) {
        List<String> lines = new ArrayList<String>();
        int at = 0;
        while (packed != null && at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            // For that example space is 2, so end is 2 + 1 + 14 = 17.
            int end = space + 1 + Integer.parseInt(packed.substring(at, space));
            lines.add(decodeMessage(packed.substring(space + 1, end)));
            at = end;
        }
        return lines;
    }

    private static String decodeMessage(String message) {
        if (message.charAt(0) == 'J') {
            return "javascript: " + message.substring(1);
        }
        int statusEnd = message.indexOf(' ');
        int idEnd = message.indexOf(' ', statusEnd + 1);
        // The status digits index PluginResult.Status, so 1 is OK.
        String status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, statusEnd))].name();
        String payload = message.substring(idEnd + 1);
        // t, f and N are whole values; n and s lose their type letter; JSON stays as it is.
        switch (payload.isEmpty() ? ' ' : payload.charAt(0)) {
            case 't': payload = "true"; break;
            case 'f': payload = "false"; break;
            case 'N': payload = "null"; break;
            case 'n':
            case 's': payload = payload.substring(1); break;
            default: break;
        }
        // A '1' as second character marks a kept callback.
        return status + (message.charAt(1) == '1' ? " keep " : " ")
                + message.substring(statusEnd + 1, idEnd) + ": " + payload;
    }
}
