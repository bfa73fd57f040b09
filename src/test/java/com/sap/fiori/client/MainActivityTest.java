/*
 * Starts MainActivity through Page under Robolectric and checks the page it loads and the plugin
 * classes Cordova registers for three service names.
 */
package com.sap.fiori.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.mp.cordova.plugins.apprate.AppRatePlugin;
import com.sap.mp.push.PushPlugin;
import com.sap.mp.settingsexchange.SettingsExchange;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithLaunchPageAndConfiguredPlugins() {
        Page page = Page.start();

        // The asset page that MainActivity's launchUrl loads.
        assertEquals("file:///android_asset/www/index.html", page.cordovaWebView.getUrl());
        PluginManager plugins = page.cordovaWebView.getPluginManager();
        // Each service name must resolve to the given plugin class.
        assertTrue(plugins.getPlugin("AppRate") instanceof AppRatePlugin);
        assertTrue(plugins.getPlugin("Push") instanceof PushPlugin);
        assertTrue(plugins.getPlugin("SettingsExchange") instanceof SettingsExchange);
    }
}
