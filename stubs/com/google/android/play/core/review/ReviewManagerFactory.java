/*
 * STAND-IN for Play Core's in-app review (an app store is not rebuilt). A review flow can be had
 * only when the store app is installed on the device; launching it completes at once, as the real
 * flow tells nothing of what the user did.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {

    static final String STORE_PACKAGE = "com.android.vending";

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        final Context appContext = context.getApplicationContext();
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                try {
                    appContext.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
                    return new Task<ReviewInfo>(true, new ReviewInfo());
                } catch (PackageManager.NameNotFoundException e) {
                    return new Task<ReviewInfo>(false, null);
                }
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return new Task<Void>(true, null);
            }
        };
    }
}
