/*
 * Drives XWalkInAppUIClient.onJavascriptModalDialog against a fresh Page in each test and checks
 * three things: which prompts it claims, what reaches the page through Page.poll, and how it
 * answers the dialog. startApp launches the app, wraps a new XWalkView around its activity and
 * builds the client over the page's Cordova web view. The shared result object records every
 * confirm or cancel in answers, so a test can read the order of replies after several prompts.
 */
package com.sap.kapsel.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sap.fiori.client.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient.JavascriptMessageType;
import org.xwalk.core.XWalkView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XWalkInAppUIClientTest {

    private Page page;
    private XWalkView view;
    private XWalkInAppUIClient client;
    private final List<String> answers = new ArrayList<String>();
    /**
     * Stands in for the engine's dialog handle: each answer is appended to answers instead of
     * closing a real dialog.
     */
    private final XWalkJavascriptResult result = new XWalkJavascriptResult() {
        @Override
        public void confirm() {
            answers.add("confirm");
        }

        @Override
        public void cancel() {
            answers.add("cancel");
        }
    };

    @Before
    public void startApp() {
        page = Page.start();
        view = new XWalkView(page.activity);
        client = new XWalkInAppUIClient(view, page.cordovaWebView);
    }

    private boolean prompt(String message, String defaultValue) {
        return client.onJavascriptModalDialog(view, JavascriptMessageType.JAVASCRIPT_PROMPT,
                "https://inapp.example.com/", message, defaultValue, result);
    }

    @Test
    public void inAppBrowserPromptsSendPluginResults() {
        assertTrue(prompt("[\"a\",1]", "gap-iab://InAppBrowser7"));
        assertTrue(prompt("", "gap-iab://InAppBrowser8"));
        assertTrue(prompt("{oops", "gap-iab://InAppBrowser9"));

        // Results come back in prompt order. A JSON array message is passed through unchanged, an
        // empty message is answered with [], and text that is not JSON yields a JSON_EXCEPTION
        // status, yet all three prompts are confirmed.
        List<String> back = page.poll();
        assertEquals("OK InAppBrowser7: [\"a\",1]", back.get(0));
        assertEquals("OK InAppBrowser8: []", back.get(1));
        assertTrue(back.get(2), back.get(2).startsWith("JSON_EXCEPTION InAppBrowser9: "));
        assertEquals("[confirm, confirm, confirm]", answers.toString());
    }

    @Test
    public void otherPrompts() {
        // A gap: prompt is claimed and cancelled, and it sends nothing to the page.
        assertTrue("other gap prompt", prompt("[]", "gap:[\"Push\",\"initPush\"]"));
        assertEquals("[cancel]", answers.toString());

        // An unknown gap-iab service and an ordinary prompt both return false, leaving them to the
        // engine. Neither touches result, so answers still holds only the earlier cancel.
        assertFalse(prompt("[]", "gap-iab://Other1"));
        assertFalse(prompt("Your name?", "Anne"));
        assertEquals("[cancel]", answers.toString());
        assertTrue(page.poll().isEmpty());
    }

    @Test
    public void otherDialogsGoToEngineDefault() {
        // A confirm dialog falls through to the engine's default handling, which here shows a
        // Robolectric AlertDialog carrying the message.
        assertTrue(client.onJavascriptModalDialog(view, JavascriptMessageType.JAVASCRIPT_CONFIRM,
                "https://inapp.example.com/", "Leave?", null, result));

        assertEquals("Leave?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
