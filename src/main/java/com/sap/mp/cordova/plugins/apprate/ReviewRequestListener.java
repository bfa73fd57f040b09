package com.sap.mp.cordova.plugins.apprate;

/**
 * Receives a single result per review request from ReviewManagerStub.
 */
public interface ReviewRequestListener {
	/** callback for native code result */
	void onReviewRequestCallback(boolean success);
}
