package com.sap.fiori.client;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The README's start command, not a test (surefire runs it only when named): starts MainActivity
 * under Robolectric, prints the plugins Cordova loads from config.xml and the page it loaded, then
 * sends the bridge call {@code -Dcall=Service.action} with {@code -Dargs='[...]'} as the page's
 * JavaScript would and prints what comes back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Page page = Page.start();
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(page.activity);
        for (PluginEntry entry : config.getPluginEntries()) {
            CordovaPlugin plugin = page.cordovaWebView.getPluginManager().getPlugin(entry.service);
            System.out.println("plugin " + entry.service + ": "
                    + (plugin == null ? "not loaded" : plugin.getClass().getName()));
        }
        String url = page.cordovaWebView.getUrl();
        System.out.println("page: " + url);
        String call = System.getProperty("call");
        // Without a dot in -Dcall only the plugins and the page are printed.
        if (call != null && call.contains(".")) {
            String args = System.getProperty("args", "[]");
            System.out.println("> " + call + " " + args);
            // Split at the first dot: AppRate.isRatingSupported gives service AppRate, action
            // isRatingSupported.
            List<String> back = page.exec(call.substring(0, call.indexOf('.')),
                    call.substring(call.indexOf('.') + 1), args);
            // Answers posted later to the UI thread arrive only through poll.
            back.addAll(page.poll());
            for (String line : back) {
                System.out.println("< " + line);
            }
            // Plugins that answer by loading javascript: URLs show up here instead.
            for (String loaded : page.loadedUrls()) {
                System.out.println("< " + loaded);
            }
        }
    }
}
