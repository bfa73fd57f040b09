/*
 * Shows a screen where the user chooses a PIN, then starts a certificate download protected by it.
 * onCreateView inflates the layout, wires the set button to validatePin, and fills the policy text
 * with one bulleted minimum-length rule. validatePin reads both entry fields and reports a
 * mismatch or a too-short PIN through the activity's error display. Otherwise it shows progress
 * and passes the PIN to a new FederationProvider, with a ResponseListener bound to the host
 * activity. The static logger is reassigned on every view creation.
 */
package com.sap.smp.client.android.federationprovider;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

/**
 * This fragment asks the user to set a PIN code to protect the SSO certificate.
 */
public class SetPinCodeFragment extends Fragment {

    /**
     * Tagged with FederationProvider's class name, so log entries from here share that provider's
     * tag.
     */
    private static final String LOGGER_ID = FederationProvider.class.getName();
    private static ClientLogger clientLogger;
    /**
     * Used both for the displayed rule and for the check in validatePin, so changing it keeps the
     * two aligned.
     */
    private static final int MIN_PASSCODE_LENGTH = 8;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance) {
        View view = layoutInflater.inflate(R.layout.fragment_set_pincode, container, false);
        // The click handler logs through this field, so it is set before the listener is attached.
        clientLogger = Supportability.getInstance().getClientLogger(view.getContext(), LOGGER_ID);

        Button setButton = view.findViewById(R.id.button_set_setbutton);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clientLogger.logDebug("setting federation PIN..");
                validatePin();
            }
        });

        TextView policyTextView = view.findViewById(R.id.text_set_description_passcode_policy);
        // Emptied first so the first addPasscodePolicyItem call adds no leading newline.
        policyTextView.setText("");

        String minLengthMsg = getResources().getString(
                R.string.txt_passcode_rules_01_minlength, MIN_PASSCODE_LENGTH);
        addPasscodePolicyItem(view, minLengthMsg);

        return view;
    }

    /**
     * Prefixes each rule with a bullet and adds a newline only when text already exists, so two
     * calls give "• A" and "• B" on separate lines.
     */
    private void addPasscodePolicyItem(View layout, String rule) {
        TextView policyTextView = layout.findViewById(R.id.text_set_description_passcode_policy);
        int currentLength = policyTextView.getText().length();
        if (currentLength > 0) {
            policyTextView.append("\n");
        }
        String bulletedRule = "\u2022 " + rule;
        policyTextView.append(bulletedRule);
    }

    private void validatePin() {
        String pinCode = ((EditText) (getView().findViewById(R.id.edittext_set_pin_input))).
                getText().toString();

        String repeatPinCode = ((EditText) (getView().findViewById(R.id.edittext_set_pin_confirm_input))).
                getText().toString();

        // The two entries must match and keep the minimum length shown in the policy text.
        if (!pinCode.equals(repeatPinCode)) {
            FederationProviderActivity.showErrorMessage(getActivity(), getResources().getString(
                    R.string.message_error_sso_pin_confirmation));
        } else if (pinCode.length() < MIN_PASSCODE_LENGTH) {
            FederationProviderActivity.showErrorMessage(getActivity(), getResources().getString(
                    R.string.txt_passcode_rules_01_minlength, MIN_PASSCODE_LENGTH));
        } else {
            FederationProviderActivity.showProgressBar(getActivity());
            FederationProvider federationProvider = new FederationProvider();
            federationProvider.downloadCertificate(pinCode, false, new FederationProviderActivity.ResponseListener(getActivity()));
        }
    }
}
