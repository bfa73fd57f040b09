/*
 * Tests the Usage singleton against a local HTTP server at /usage. It covers logging records,
 * timers and user sessions, reading them back as JSON through getReports, uploading them with the
 * metering header, and changing the store's encryption key. The singleton outlives each test, so
 * destroy runs before and after every one. The server puts each request it receives into received
 * and answers with the next status queued in statuses, or 200 if none is queued. Uploads finish
 * off the test thread, so nextRequest and awaitNoReports wait with time limits.
 */
package com.sap.smp.client.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sap.mp.cordova.plugins.authProxy.MeteringRequestFilter;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {

    /** A request the local server received. */
    private static final class Received {
        /**
         * Value of the X-SMP-SDK-VERSION request header, compared with the metering filter's
         * value.
         */
        final String meteringHeader;
        final String body;

        Received(String meteringHeader, String body) {
            this.meteringHeader = meteringHeader;
            this.body = body;
        }
    }

    /**
     * Filled on the server's thread and drained by the test, hence blocking queues.
     */
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
    private HttpServer server;
    private URL url;
    private Application app;
    /**
     * The same instance in every test, reset by destroy rather than recreated.
     */
    private final Usage usage = Usage.getInstance();

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        usage.destroy(app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/usage", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads the request body in 4 KB chunks before answering.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            received.add(new Received(exchange.getRequestHeaders().getFirst("X-SMP-SDK-VERSION"),
                    body.toString("UTF-8")));
            // Takes the status the test queued for this request. With none queued, the answer is
            // 200, and -1 means no body.
            Integer status = statuses.poll();
            exchange.sendResponseHeaders(status == null ? 200 : status, -1);
            exchange.close();
        });
        server.start();
        url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/usage");
    }

    @After
    public void stopServer() {
        usage.destroy(app);
        server.stop(0);
    }

    /**
     * The conversation manager carries the metering filter, so uploads send the header checked in
     * the first test. Every test here passes null as the key.
     */
    private void init(String key, int uploadAgeThreshold) {
        usage.init(app, url, new HttpConversationManager().addFilter(new MeteringRequestFilter()), key,
                uploadAgeThreshold);
    }

    /**
     * Builds an info map holding only the screen entry, which reports show under info.screen.
     */
    private static Map<Usage.InfoKeys, String> info(String screen) {
        Map<Usage.InfoKeys, String> info = new EnumMap<Usage.InfoKeys, String>(Usage.InfoKeys.class);
        info.put(Usage.InfoKeys.i_screen, screen);
        return info;
    }

    private Received nextRequest() throws InterruptedException {
        // Waits up to 10 seconds for the server to receive a request.
        Received request = received.poll(10, TimeUnit.SECONDS);
        assertTrue("the server got no request", request != null);
        return request;
    }

    private void awaitNoReports() throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, until getReports shows an empty store after an
        // upload.
        for (int i = 0; i < 100 && !"[]".equals(usage.getReports()); i++) {
            Thread.sleep(100);
        }
        assertEquals("[]", usage.getReports());
    }

    @Test
    public void reportIsLoggedFetchedAndUploadedWithMeteringHeader() throws Exception {
        init(null, 0);
        usage.startUserSession();
        // The quotes in the screen value must come through the JSON report unchanged.
        usage.log("ButtonClick", info("Main \"1\""), "event");
        usage.closeUserSession();

        JSONArray reports = new JSONArray(usage.getReports());
        JSONObject report = reports.getJSONObject(0);
        assertEquals("Hybrid Client", report.getJSONObject("info").getString("Application"));
        JSONObject record = report.getJSONArray("records").getJSONObject(0);
        // Two records: the logged event and the closed user session.
        assertEquals(2, report.getJSONArray("records").length());
        assertEquals("ButtonClick", record.getString("key"));
        assertEquals("event", record.getString("type"));
        assertEquals("Main \"1\"", record.getJSONObject("info").getString("screen"));

        usage.uploadReport();

        Received request = nextRequest();
        assertEquals(MeteringRequestFilter.getMeteringHeaderValue(), request.meteringHeader);
        // The uploaded body equals the report array fetched before the upload.
        assertEquals(reports.toString(), new JSONArray(request.body).toString());
        // A successful upload empties the store, including the closed session's row in the
        // UserSession table.
        awaitNoReports();
        SQLiteDatabase store = SQLiteDatabase.openDatabase(
                app.getDatabasePath("usagedb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("the closed session went with its record", 0, DatabaseUtils.queryNumEntries(store, "UserSession"));
        store.close();
    }

    @Test
    public void failedUploadsKeepRowsUnlessBadRequest() throws Exception {
        init(null, 0);
        usage.log("Kept", null, null);

        // A 503 keeps the rows, so the next upload sends Kept again. The 400 that follows drops
        // them, leaving the store empty.
        statuses.add(503);
        usage.uploadReport();
        assertTrue(nextRequest().body.contains("\"Kept\""));
        statuses.add(400);
        usage.uploadReport();
        assertTrue("503 kept the rows", nextRequest().body.contains("\"Kept\""));
        awaitNoReports();
    }

    @Test
    public void offWifiOnlyRowsOlderThanThresholdAreUploaded() throws Exception {
        init(null, 0);
        // With a threshold of 1, the just-logged row is not uploaded off Wi-Fi. Once Wi-Fi is
        // reported connected, the same row is uploaded.
        usage.setTimeFor3GUpload(1);
        usage.log("Fresh", null, "event");

        usage.uploadReport();
        assertTrue(received.isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        usage.uploadReport();
        assertTrue(nextRequest().body.contains("\"Fresh\""));
    }

    @Test
    public void sessionsAndTimersAreReported() throws Exception {
        init(null, -1);
        usage.startUserSession();
        usage.timeStart("load");
        usage.timeEnd("load", info("Start"), null);
        // Starting and ending the same timer name twice gives two load records, told apart by
        // screen. The sort makes their order irrelevant.
        usage.timeStart("load");
        usage.timeEnd("load", info("Again"), null);
        Timer timer = usage.makeTimer("sync");
        // The last argument becomes the record's type. timeEnd with null gives type timer, and
        // timer records carry a duration.
        usage.stopTimer(timer, null, "busy");
        usage.closeUserSession();

        JSONArray records = new JSONArray(usage.getReports()).getJSONObject(0).getJSONArray("records");
        Map<String, JSONObject> byKey = new HashMap<String, JSONObject>();
        List<String> loadScreens = new ArrayList<String>();
        for (int i = 0; i < records.length(); i++) {
            byKey.put(records.getJSONObject(i).getString("key"), records.getJSONObject(i));
            if (records.getJSONObject(i).getString("key").equals("load")) {
                loadScreens.add(records.getJSONObject(i).getJSONObject("info").getString("screen"));
            }
        }
        Collections.sort(loadScreens);
        assertEquals("each start and stop has its record", "[Again, Start]", loadScreens.toString());
        assertEquals("timer", byKey.get("load").getString("type"));
        assertTrue(byKey.get("load").getJSONObject("info").has("duration"));
        assertEquals("busy", byKey.get("sync").getString("type"));
        assertTrue(byKey.get("User Session").getJSONObject("info").has("start"));
        // Records made while a session is open share that session's id.
        assertEquals(byKey.get("load").getString("userSessionId"), byKey.get("User Session").getString("userSessionId"));
    }

    @Test
    public void timerOfDestroyedStoreIsRefused() {
        init(null, -1);
        // A timer made before destroy is refused after the store is re-initialised, so stopping it
        // adds no record.
        Timer stale = usage.makeTimer("stale");
        usage.destroy(app);
        init(null, -1);

        usage.stopTimer(stale, null, "busy");

        assertEquals("[]", usage.getReports());
    }

    @Test
    public void encryptionKeyChanges() throws Exception {
        init(null, -1);
        usage.log("Secret", null, "event");
        String reports = usage.getReports();

        // Each call is checked against the current key. A wrong old key is logged as refused and
        // leaves the data as it was. Exactly three of these calls are expected to be refused, and
        // the reports must read the same afterwards.
        usage.changeEncryptionKey(null, "k1");
        usage.changeEncryptionKey("wrong", "k2");
        usage.changeEncryptionKey("k1", "k2");
        usage.changeEncryptionKey("k1", "k3");
        usage.changeEncryptionKey("k2", null);
        usage.changeEncryptionKey("k2", "k4");
        usage.changeEncryptionKey("", "k5");

        assertEquals(reports, usage.getReports());
        int refused = 0;
        // Counts the refusal messages logged under the tag com.sap.smp.usage.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.sap.smp.usage")) {
            refused += "Old encryption key is invalid.".equals(item.msg) ? 1 : 0;
        }
        assertEquals(3, refused);
        assertTrue(usage.checkExistence(app));
    }

    @Test
    public void callsBeforeInitDoNothing() {
        // Before init, every call is ignored. makeTimer and getReports return null, checkExistence
        // is false, and these calls leave four log entries under Usage's class name.
        usage.log("Early", null, "event");
        usage.timeStart("early");
        assertNull(usage.makeTimer("early"));
        assertNull(usage.getReports());
        assertFalse(usage.checkExistence(app));
        assertEquals(4, ShadowLog.getLogsForTag(Usage.class.getName()).size());
    }
}
