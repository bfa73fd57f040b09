/*
 * Fetches an X.509 certificate over HTTP and saves it as the only entry of a new PKCS#12 file,
 * with the PIN as the store password. downloadCertificate reads the URL and the target directory
 * from the listener's activity. It does the network and file work on a new thread and logs the
 * outcome. It then posts onSuccess or onFailure back to that activity's UI thread. The file is
 * written fresh on every success, so an earlier store is replaced rather than extended.
 */
package com.sap.smp.client.android.federationprovider;

import android.app.Activity;

import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Downloads the SSO certificate and keeps it in the app's private storage, in a PKCS#12 key
 * store protected by the user's PIN.
 */
public class FederationProvider {

    /** The key store's file in the app's files directory. */
    public static final String KEY_STORE_FILE = "federation.p12";
    /**
     * Alias of the certificate's entry in the key store; code that reads the file back must look
     * the entry up under this name.
     */
    public static final String CERTIFICATE_ALIAS = "sso";

    /**
     * Used as the logger id, so every download shares the one logger that Supportability keeps for
     * this name.
     */
    private static final String LOGGER_ID = FederationProvider.class.getName();

    /**
     * Fetches the certificate from the URL that started the listener's activity, off the UI
     * thread, stores it under the PIN and answers the listener on the UI thread.
     */
    public void downloadCertificate(final String pin, boolean flag,
                                    final FederationProviderActivity.ResponseListener listener) {
        final Activity activity = listener.activity;
        final ClientLogger logger = Supportability.getInstance().getClientLogger(activity, LOGGER_ID);
        final String url = activity.getIntent().getStringExtra(FederationProviderActivity.EXTRA_CERTIFICATE_URL);
        final File keyStoreFile = new File(activity.getFilesDir(), KEY_STORE_FILE);
        // The download blocks on the network, so it runs on a thread of its own; each call starts
        // a new one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null on success; a non-null value is the message passed to onFailure.
                String failure = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        int status = connection.getResponseCode();
                        if (status != HttpURLConnection.HTTP_OK) {
                            failure = "The certificate could not be downloaded: HTTP status " + status;
                        } else {
                            Certificate certificate = CertificateFactory.getInstance("X.509")
                                    .generateCertificate(connection.getInputStream());
                            KeyStore keyStore = KeyStore.getInstance("PKCS12");
                            // An empty, initialised store is needed before an entry can be set;
                            // nothing is loaded from an existing file, so each download leaves
                            // exactly one entry.
                            keyStore.load(null, null);
                            keyStore.setCertificateEntry(CERTIFICATE_ALIAS, certificate);
                            OutputStream out = new FileOutputStream(keyStoreFile);
                            try {
                                keyStore.store(out, pin.toCharArray());
                            } finally {
                                out.close();
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | GeneralSecurityException e) {
                    failure = "The certificate could not be downloaded: " + e.getMessage();
                }
                final String reason = failure;
                if (reason == null) {
                    logger.logDebug("SSO certificate stored");
                } else {
                    logger.logError(reason);
                }
                // The listener dismisses dialogs and finishes the activity, which has to happen on
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == null) {
                            listener.onSuccess();
                        } else {
                            listener.onFailure(reason);
                        }
                    }
                });
            }
        }).start();
    }
}
