/*
 * Exercises SettingsExchange through Page.exec and its static accessors. It covers parsing the
 * Fiori URL, isFeatureEnabled deciding whether a plugin may serve a page URL, module lists that
 * null JavaScript methods, and stored connection info. The settings are read through static
 * methods and persist between exec calls. Posting smp-reset-data through the plugin manager clears
 * the white list, including a * entry. Result strings number the calls made to a service within a
 * test, so SettingsExchange3 is the third call.
 */
package com.sap.mp.settingsexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.fiori.client.Page;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsExchangeTest {

    private Page page;
    private PluginManager plugins;

    @Before
    public void startApp() {
        page = Page.start();
        plugins = page.cordovaWebView.getPluginManager();
    }

    /**
     * Returns the result list as a string, such as "[OK SettingsExchange1: OK]", so it can be
     * compared directly.
     */
    private String exec(String action, String args) {
        return page.exec("SettingsExchange", action, args).toString();
    }

    @Test
    public void fioriUrlKeepsSchemeHostAndPort() {
        // A missing port is filled in from the scheme, 443 for https and 80 for http; an explicit
        // port such as 8000 is kept.
        exec("setFioriURL", "[\"https://portal.example.com/ui/bc\"]");
        assertEquals("https", SettingsExchange.getFiroriURLScheme());
        assertEquals("portal.example.com", SettingsExchange.getFioriURLHost());
        assertEquals(443, SettingsExchange.getFioriURLPort());

        exec("setFioriURL", "[\"http://portal.example.com\"]");
        assertEquals(80, SettingsExchange.getFioriURLPort());

        exec("setFioriURL", "[\"http://portal.example.com:8000/x\"]");
        assertEquals(8000, SettingsExchange.getFioriURLPort());
    }

    @Test
    public void policyRules() {
        // Starts from a reset white list and an empty module list, so the rules below do not
        // depend on state set before this point.
        plugins.postMessage("smp-reset-data", null);
        exec("invalidateModuleList", "[\"{}\"]");
        exec("setFioriURL", "[\"https://portal.example.com:8443/ui\"]");
        String foreign = "https://partner.example.net/app";

        // Without a white list, a mandatory plugin such as File is allowed anywhere. Other plugins
        // are allowed only on file URLs or on the Fiori URL's host, whatever the port or path.
        assertTrue("mandatory plugin", SettingsExchange.isFeatureEnabled("File", foreign));
        assertTrue("file URL", SettingsExchange.isFeatureEnabled("Push", "file:///android_asset/www/index.html"));
        assertTrue("server URL's host", SettingsExchange.isFeatureEnabled("Push", "https://portal.example.com/other"));
        assertFalse("foreign host", SettingsExchange.isFeatureEnabled("Push", foreign));

        // Entries may be a full URL, a bare host, or *. followed by a domain. The wildcard matches
        // the domain itself and one label below it, but not two, and a host that only starts with
        // the domain does not match.
        assertEquals("[OK SettingsExchange3: OK]",
                exec("setWhiteList", "[\"" + foreign + "\", \"cdn.example.com\", \"*.wild.example.org\"]"));
        assertTrue("exact entry", SettingsExchange.isFeatureEnabled("Push", foreign));
        assertTrue("entry's host", SettingsExchange.isFeatureEnabled("Push", "https://cdn.example.com/lib.js"));
        assertTrue("wildcard", SettingsExchange.isFeatureEnabled("Push", "https://a.wild.example.org/"));
        assertTrue("wildcard's own host", SettingsExchange.isFeatureEnabled("Push", "http://wild.example.org"));
        assertFalse("wildcard, deeper host", SettingsExchange.isFeatureEnabled("Push", "https://a.b.wild.example.org/"));
        assertFalse("other host", SettingsExchange.isFeatureEnabled("Push", "https://wild.example.org.evil.com/"));

        plugins.postMessage("smp-reset-data", null);
        assertFalse("white list cleared", SettingsExchange.isFeatureEnabled("Push", foreign));

        // A module list naming Push disables it even on a file URL. Plugins not named stay
        // enabled, and File stays enabled because it is mandatory.
        exec("invalidateModuleList", "[\"{\\\"Push\\\":[\\\"sap.Push.a\\\"],\\\"File\\\":[\\\"f\\\"]}\"]");
        assertFalse("module list disables", SettingsExchange.isFeatureEnabled("Push", "file:///a.html"));
        assertTrue("not listed", SettingsExchange.isFeatureEnabled("AppRate", "file:///a.html"));
        assertTrue("mandatory despite list", SettingsExchange.isFeatureEnabled("File", "file:///a.html"));

        // Each setWhiteList replaces the previous list, so the * from the first call no longer
        // applies after the second.
        exec("setWhiteList", "[\"" + foreign + "\", \"*\"]");
        exec("setWhiteList", "[\"cdn.example.com\"]");
        assertFalse("a new list replaces the earlier one", SettingsExchange.isFeatureEnabled("AppRate", foreign));

        exec("setWhiteList", "[\"*\"]");
        assertTrue("* allows all", SettingsExchange.isFeatureEnabled("AppRate", "https://any.example.com/"));
        plugins.postMessage("smp-reset-data", null);
        assertFalse("reset revokes *", SettingsExchange.isFeatureEnabled("AppRate", foreign));
    }

    @Test
    public void moduleListNullsListedMethodsPerModule() {
        // The comma-separated names for a module become one javascript: URL assigning null to
        // each, in the order shown (b before a), followed by an OK result.
        List<String> back = page.exec("SettingsExchange", "invalidateModuleList",
                "[\"{\\\"Push\\\":[\\\"sap.Push.a,sap.Push.b\\\"]}\"]");
        assertEquals("[javascript: sap.Push.b=null;sap.Push.a=null;, "
                + "OK SettingsExchange1: Feature vector enforcement completed]", back.toString());

        // Input that is not JSON yields this error result, matched verbatim.
        assertEquals("[ERROR SettingsExchange2: Feature vector enforcment failed with exception]",
                exec("invalidateModuleList", "[\"not json\"]"));
    }

    @Test
    public void screenSizeIsRoundedUpDiagonal() {
        // Robolectric's default display: 320 x 470 px at 160 dpi, a 3.6 inch diagonal
        assertEquals("[OK SettingsExchange1: 4.0]", exec("getScreenSize", "[]"));
    }

    @Test
    public void connectionInfo() {
        // Before any setConnectionInfo, get answers ERROR with an empty object. After set, only
        // the first argument's object is returned.
        assertEquals("[ERROR SettingsExchange1: {}]", exec("getConnectionInfo", "[]"));
        assertEquals("[OK SettingsExchange2: OK]", exec("setConnectionInfo", "[{\"user\":\"u1\"},{\"other\":2}]"));
        assertEquals("[OK SettingsExchange3: {\"user\":\"u1\"}]", exec("getConnectionInfo", "[]"));
    }

    @Test
    public void pageFinishedPostsUpdateNoBridge() {
        final List<String> messages = new ArrayList<String>();
        // A probe plugin records every message the plugin manager broadcasts, as id=data.
        plugins.addService(new PluginEntry("Probe", new CordovaPlugin() {
            @Override
            public Object onMessage(String id, Object data) {
                messages.add(id + "=" + data);
                return null;
            }
        }));

        // Finishing the page load is expected to broadcast updateNoBridge with true, which the
        // probe captures.
        page.finishLoading();

        assertTrue(messages.toString(), messages.contains("updateNoBridge=true"));
        // The toast text shown for pages refused the app's features comes from R.string.toastMsg.
        assertEquals("This page is not allowed to use the app's features.",
                RuntimeEnvironment.getApplication().getString(R.string.toastMsg));
    }
}
