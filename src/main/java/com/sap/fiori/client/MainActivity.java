package com.sap.fiori.client;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: loads the launch page that config.xml names.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is filled in by super.onCreate from config.xml, so this call must come after
        // it.
        loadUrl(launchUrl);
    }
}
