/*
 * Runs FederationProviderActivity with a certificate URL that points at a local HTTP server, and
 * checks the set-PIN screen. It covers the passcode policy line, rejection of mismatched or short
 * PINs, and, on success, downloading the certificate and storing it in a PKCS12 key store
 * protected by the PIN. The server counts requests, so a test can tell whether validation stopped
 * before any download happened. awaitAnswer pumps the main looper while the download runs off it,
 * until the activity finishes or the progress dialog is replaced.
 */
package com.sap.smp.client.android.federationprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SetPinCodeFragmentTest {

    /**
     * Incremented on the server's handler thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private byte[] certificate;

    @Before
    public void startServer() throws IOException {
        // The served PEM is also the reference against which the stored certificate is compared.
        InputStream in = getClass().getResourceAsStream("/federation/sso.pem");
        certificate = in.readAllBytes();
        in.close();
        // Port 0 lets the system choose a free port, which start reads back through
        // server.getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/sso.pem");
            // Only /sso.pem is found. Any other path gets 404, and -1 means no response body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? certificate.length : -1);
            if (found) {
                exchange.getResponseBody().write(certificate);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * setup takes the activity through create, start and resume, so its PIN fields exist when this
     * returns.
     */
    private ActivityController<FederationProviderActivity> start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FederationProviderActivity.class)
                .putExtra(FederationProviderActivity.EXTRA_CERTIFICATE_URL,
                        "http://127.0.0.1:" + server.getAddress().getPort() + path);
        return Robolectric.buildActivity(FederationProviderActivity.class, intent).setup();
    }

    private static void enterPins(Activity activity, String pin, String confirmation) {
        ((EditText) activity.findViewById(R.id.edittext_set_pin_input)).setText(pin);
        ((EditText) activity.findViewById(R.id.edittext_set_pin_confirm_input)).setText(confirmation);
        // The click runs validation and, only if it passes, starts the download.
        activity.findViewById(R.id.button_set_setbutton).performClick();
    }

    /** Waits for the download's answer to reach the UI thread. */
    private static void awaitAnswer(Activity activity) throws InterruptedException {
        // the progress shown meanwhile is an AlertDialog too
        for (int i = 0; i < 200 && !activity.isFinishing()
                && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            // Sleeping gives the download thread time, and idle runs whatever it posted to the
            // main thread. At most 200 rounds of 50 ms gives roughly 10 seconds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void policyLineOnceAndMismatchedOrShortPinsShowError() {
        ActivityController<FederationProviderActivity> controller = start("/sso.pem");
        // The policy is shown as one bullet line. recreate checks that rebuilding the activity
        // does not add it a second time.
        String policy = "\u2022 At least 8 characters";
        assertEquals(policy, ((TextView) controller.get().findViewById(R.id.text_set_description_passcode_policy)).getText().toString());
        controller.recreate();
        Activity activity = controller.get();
        assertEquals(policy, ((TextView) activity.findViewById(R.id.text_set_description_passcode_policy)).getText().toString());

        // The two PINs differ only in the last digit.
        enterPins(activity, "12345678", "12345679");

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_error_sso_pin_confirmation),
                shadowOf(error).getMessage().toString());

        // A four-digit PIN fails the eight-character policy, and the policy text is shown as the
        // error. Neither attempt reached the server.
        enterPins(activity, "1234", "1234");
        assertEquals("At least 8 characters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, requests.get());
    }

    @Test
    public void matchingPinsStoreCertificateUnderPin() throws Exception {
        Activity activity = start("/sso.pem").get();

        enterPins(activity, "24681357", "24681357");
        awaitAnswer(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, requests.get());
        // The store is loaded with the PIN as its password, and its entry must equal the
        // certificate parsed from the same resource.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), FederationProvider.KEY_STORE_FILE));
        keyStore.load(in, "24681357".toCharArray());
        in.close();
        assertNotNull(keyStore.getCertificate(FederationProvider.CERTIFICATE_ALIAS));
        assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/federation/sso.pem")),
                keyStore.getCertificate(FederationProvider.CERTIFICATE_ALIAS));
    }

    @Test
    public void failedDownloadShowsReason() throws Exception {
        Activity activity = start("/missing.pem").get();

        enterPins(activity, "11112222", "11112222");
        awaitAnswer(activity);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error message ends with the HTTP status, and the activity stays open.
        assertTrue(shadowOf(error).getMessage().toString().endsWith("HTTP status 404"));
        assertTrue(!activity.isFinishing());
    }
}
