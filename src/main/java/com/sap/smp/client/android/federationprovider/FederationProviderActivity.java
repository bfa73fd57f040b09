package com.sap.smp.client.android.federationprovider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Hosts the set-PIN screen. It is started with the certificate's URL in
 * {@link #EXTRA_CERTIFICATE_URL} and finishes with RESULT_OK once the certificate is stored
 * under the PIN.
 */
public class FederationProviderActivity extends Activity {

    public static final String EXTRA_CERTIFICATE_URL = "certificateUrl";

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; adding it again would
        // put a second one on screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SetPinCodeFragment())
                    .commit();
        }
    }

    public static void showErrorMessage(Activity activity, String message) {
        // Dismisses any progress dialog first so it does not stay up under the error dialog.
        hideProgressBar(activity);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The cast requires a FederationProviderActivity; any other activity throws
     * ClassCastException. The same holds for hideProgressBar.
     */
    public static void showProgressBar(Activity activity) {
        ((FederationProviderActivity) activity).progressDialog = ProgressDialog.show(activity, null, null, true);
    }

    private static void hideProgressBar(Activity activity) {
        FederationProviderActivity host = (FederationProviderActivity) activity;
        if (host.progressDialog != null) {
            host.progressDialog.dismiss();
            // Cleared so a later hide does nothing.
            host.progressDialog = null;
        }
    }

    /**
     * Answers a certificate download on the UI thread: success ends the screen with RESULT_OK,
     * failure shows its reason.
     */
    public static class ResponseListener {

        /**
         * FederationProvider also reads the certificate URL from this activity's intent.
         */
        final Activity activity;

        public ResponseListener(Activity activity) {
            this.activity = activity;
        }

        public void onSuccess() {
            hideProgressBar(activity);
            activity.setResult(RESULT_OK);
            activity.finish();
        }

        public void onFailure(String reason) {
            showErrorMessage(activity, reason);
        }
    }
}
