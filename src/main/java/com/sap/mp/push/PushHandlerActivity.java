package com.sap.mp.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by a tapped push notification: hands the notification's payload to the Push plugin's
 * background queue, where the page's checkForNotification finds it, and brings up the app.
 */
public class PushHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the extra that the tapped notification's intent carries; without it
        // nothing is queued.
        String payload = getIntent().getStringExtra("c2dm_data");
        if (payload != null) {
            PushPlugin.storeBackgroundNotification(payload);
        }
        // Null when the package has no launcher activity; then only finish runs.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        // Finishes at once so this activity does not stay on the back stack.
        finish();
    }
}
