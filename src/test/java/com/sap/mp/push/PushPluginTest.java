/*
 * Tests the Push plugin and its message service under Robolectric. It covers registration through
 * Firebase, the page-side actions registerForNotificationTypes, initPush and checkForNotification,
 * and messages handed to PushIntentService while the app is in front or behind. Foreground
 * messages are held in static plugin state until initPush supplies a callback; after that, new
 * ones go straight to the page. Background messages are posted as notifications, and their tap
 * intent runs PushHandlerActivity, which leaves the message for checkForNotification.
 * setForeground fakes the top running task, and deliver builds the intent as Firebase messaging
 * would.
 */
package com.sap.mp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sap.fiori.client.MainActivity;
import com.sap.fiori.client.Page;
import com.sap.fiori.client.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {

    private Application app;
    private Page page;

    @Before
    public void startApp() {
        // the plugin's queue and payload layout are static: each test starts with none queued
        while (!PushPlugin.readBackgroundNotification().isEmpty()) {
        }
        // pluginVersion is static, so it is set back to 1 before each test rather than keeping a
        // value from an earlier one; the payload assertions in most tests assume this layout.
        PushIntentService.pluginVersion = 1;
        app = RuntimeEnvironment.getApplication();
        page = Page.start();
    }

    private void installPlayServices() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
    }

    /**
     * Replaces Robolectric's task list with one task whose top activity belongs to this app's
     * package (foreground) or to a launcher package (background).
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(foreground ? app.getPackageName() : "com.android.launcher", "Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Hands a push message to the service as the system delivers it. */
    private void deliver(String... data) {
        // The sender id 4711 is the one the registration tests pass. The data varargs are key,
        // value pairs, so each even index is a key.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "4711");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // create and startCommand call the service's lifecycle methods directly on this thread, so
        // the message has been handled by the time deliver returns.
        Robolectric.buildService(PushIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Result lines look like "OK keep Push1: {...}". Everything after the first ": " is parsed as
     * JSON.
     */
    private static JSONObject payload(String line) throws JSONException {
        return new JSONObject(line.substring(line.indexOf(": ") + 2));
    }

    @Test
    public void registrationSendsTokenAndStoresBits() {
        installPlayServices();
        // The test-side Firebase token, which the plugin must pass unchanged to both javascript:
        // URLs.
        String token = FirebaseInstanceId.getInstance().getToken();

        // Registration answers through loaded javascript: URLs rather than a plugin result, so
        // exec returns nothing. Type "2" turns sound on and badge off, while "1" in the next test
        // turns badge on.
        assertTrue(page.exec("Push", "registerForNotificationTypes", "[\"2\",\"4711\"]").isEmpty());

        assertEquals("[javascript:sap.Push.RegisterSuccess('" + token + "'), "
                + "javascript:sap.Settings.updateDeviceToken('" + token + "')]", page.loadedUrls().toString());
        assertTrue(PushPlugin.getSoundEnabled(app));
        assertFalse(PushPlugin.getBadgeEnabled(app));
    }

    @Test
    public void registrationFailures() {
        // Without the Play services package, a dialog is shown and no URL is loaded, yet the type
        // bits are already stored: badge is on.
        page.exec("Push", "registerForNotificationTypes", "[\"1\",\"4711\"]");
        assertTrue("Play services missing: their dialog", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(page.loadedUrls().isEmpty());
        assertTrue(PushPlugin.getBadgeEnabled(app));

        PushPlugin push = (PushPlugin) page.cordovaWebView.getPluginManager().getPlugin("Push");
        // Calling the method directly with a null sender id reports RegisterFailed to the page.
        push.registerForNotificationTypes(1, null, null);
        assertEquals("[javascript:sap.Push.RegisterFailed('GCM Sender id is null')]", page.loadedUrls().toString());
    }

    @Test
    public void otherActionsAnswer() {
        // The token is quoted into a JavaScript string, so quote and backslash are escaped: a'b\c
        // becomes a\'b\\c.
        assertTrue(page.exec("Push", "updateWithDeviceToken", "[\"a'b\\\\c\"]").isEmpty());
        assertEquals("[javascript:sap.Settings.updateDeviceToken('a\\'b\\\\c')]", page.loadedUrls().toString());
        assertEquals("[OK Push2: Successfully Unregistered from remote notification]",
                page.exec("Push", "unregisterForNotification", "[]").toString());
        // initPlugin gives no result at all.
        assertEquals("[]", page.exec("Push", "initPlugin", "[\"https://smp.example.com\"]").toString());
    }

    @Test
    public void foregroundMessagesReachPageInOrderOnceReady() throws JSONException {
        setForeground(true);
        // alert becomes title and badge becomes count. An extra holding JSON lands parsed under
        // additionalData, while note stays a plain top-level field.
        deliver("alert", "first", "badge", "3", "extra", "{\"id\":7}", "note", "plain");
        deliver("alert", "second");

        // Both messages arrived before any callback existed. initPush hands them over in arrival
        // order with keep status, so the same callback can receive later messages.
        List<String> back = page.exec("Push", "initPush", "[1]");

        assertEquals(2, back.size());
        assertTrue(back.get(0).startsWith("OK keep Push1: "));
        JSONObject first = payload(back.get(0));
        assertEquals("first", first.getString("title"));
        assertEquals("3", first.getString("count"));
        assertEquals("plain", first.getString("note"));
        assertEquals(7, first.getJSONObject("additionalData").getJSONObject("extra").getInt("id"));
        assertTrue(first.getJSONObject("additionalData").getBoolean("foreground"));
        assertEquals("second", payload(back.get(1)).getString("title"));

        // With the callback in place, a new foreground message reaches the page immediately and
        // shows up in poll.
        deliver("alert", "third");
        back = page.poll();
        assertEquals(1, back.size());
        assertEquals("third", payload(back.get(0)).getString("title"));
    }

    @Test
    public void resetDropsCallbackAndCheckForNotificationReturnsQueued() throws JSONException {
        setForeground(true);
        page.exec("Push", "initPush", "[1]");
        // onReset drops the stored callback. The next message therefore stays queued until
        // checkForNotification returns it as a one-off result.
        page.cordovaWebView.getPluginManager().onReset();

        deliver("alert", "queued");
        assertTrue(page.poll().isEmpty());

        List<String> back = page.exec("Push", "checkForNotification", "[]");
        assertTrue(back.get(0).startsWith("OK Push2: "));
        assertEquals("queued", payload(back.get(0)).getString("title"));
    }

    @Test
    public void oldLayoutKeepsC2dmDataAndFallsBackOnUnparsablePayload() throws JSONException {
        setForeground(true);
        page.exec("Push", "initPush", "[2]");

        // With layout 2, c2dm_data is passed through as is, and a data value that is not JSON is
        // kept as a string under payload.
        deliver("c2dm_data", "{\"alert\":\"t\",\"data\":\"m\"}");
        deliver("data", "not json", "alert", "x");

        List<String> back = page.poll();
        assertEquals("{\"alert\":\"t\",\"data\":\"m\"}", payload(back.get(0)).toString());
        assertEquals("not json", payload(back.get(1)).getJSONObject("payload").getString("data"));
    }

    @Test
    public void messageWithNoRunningTaskNorMetaDataIsNotified() {
        // With no running task and no application meta-data, the service still posts a
        // notification, using the app icon as its small icon.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;

        deliver("alert", "Hello");

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(R.drawable.icon, posted.get(0).getSmallIcon().getResId());
    }

    @Test
    public void backgroundMessageIsNotifiedAndTapHandsItToPage() throws JSONException {
        // Sound off with badge on selects the muted badge channel: low importance with badges
        // allowed, as the channel assertions below check.
        PushPlugin.setSoundEnabled(app, false);
        PushPlugin.setBadgeEnabled(app, true);
        setForeground(false);

        deliver("alert", "Hello");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("smp_push_channel_id_muted_badge", notification.getChannelId());
        NotificationChannel channel = notifications.getNotificationChannel(notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertTrue(channel.canShowBadge());
        assertEquals("Hybrid Client", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());

        // The last saved intent in the content intent targets PushHandlerActivity and carries the
        // payload in c2dm_data, marked foreground false.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        Intent handler = tap[tap.length - 1];
        assertEquals(PushHandlerActivity.class.getName(), handler.getComponent().getClassName());
        // The "x: " prefix lets payload strip a label the way it does for result lines.
        assertFalse(payload("x: " + handler.getStringExtra("c2dm_data")).getJSONObject("additionalData").getBoolean("foreground"));

        // The handler activity finishes at once and starts MainActivity; the message is then
        // waiting for checkForNotification.
        Activity tapped = Robolectric.buildActivity(PushHandlerActivity.class, handler).setup().get();
        assertTrue(tapped.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        List<String> back = page.exec("Push", "checkForNotification", "[]");
        assertEquals("Hello", payload(back.get(0)).getString("title"));
    }
}
