/*
 * Wraps the Play Core ReviewManagerFactory so callers get a ReviewManager for a Context through
 * one static method.
 */
package com.sap.mp.cordova.plugins.apprate;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ReviewManagerProxy {

	public static ReviewManager create(Context context) {
		return ReviewManagerFactory.create(context);
	}
}
