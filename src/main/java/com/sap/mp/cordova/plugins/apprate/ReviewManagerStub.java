package com.sap.mp.cordova.plugins.apprate;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

/**
 * Wraps the Play Core review API and reduces its two-step flow to a single boolean callback.
 */
public class ReviewManagerStub {
	/**
	 * Shared across callers; volatile so a manager assigned on one thread is seen by others.
	 */
	private volatile static ReviewManager sReviewManager;
	
	/** get singleton instance of review manager stub */
	public static ReviewManagerStub create(Context context) {
		// create real review manager on first call
		if (sReviewManager == null) {
			// Only the context passed on the first call is used; later contexts are ignored once
			// the manager exists.
			sReviewManager = ReviewManagerProxy.create(context);
		}
		
		return ReviewManagerHolder.mInstance;
	}
    /**
     * Holder idiom: the single stub instance is created when this class is first loaded.
     */
    private static class ReviewManagerHolder 
    { 
        private static final ReviewManagerStub mInstance = new ReviewManagerStub();
    }
    
    private ReviewManagerStub() { };
    
    
	/**
	 * Requires create() to have run first, otherwise sReviewManager is null here.
	 */
	public void requestReview(final Activity activity, final ReviewRequestListener listener) 
    {
    	Task<ReviewInfo> request = sReviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete( Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
					if (reviewInfo != null) {
						// Launching needs the activity that is in the foreground.
						Task<Void> flow = sReviewManager.launchReviewFlow(activity, reviewInfo);
						flow.addOnCompleteListener(new OnCompleteListener<Void>() 
						{

							@Override
							public void onComplete(Task<Void> task) {
								// The flow has finished. The API does not indicate whether the user
								// reviewed or not, or even whether the review dialog was shown.
								// Therefore, no matter the result, we consider this flow successfully finished
								listener.onReviewRequestCallback(true);
							}
							
						});
					} else {
						// A successful task carrying no ReviewInfo is reported as a failure.
						listener.onReviewRequestCallback(false);
					}
                } else {
                    listener.onReviewRequestCallback(false);
                }
            }

        });
    }
}
