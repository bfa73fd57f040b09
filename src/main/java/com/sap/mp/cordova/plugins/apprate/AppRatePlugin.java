package com.sap.mp.cordova.plugins.apprate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that gates the in-app review prompt by elapsed time and reports the review flow
 * result back to JavaScript.
 */
public class AppRatePlugin extends SMPBasePlugin{
	
	private static final String LOGGER_TAG = "APP_RATE";
	private static final String FIRST_USER_TIPS = "showFirstUseTipsTime";
	private static final String LAST_REVIEW_DATE = "last_review_date";
	
	/**
	 * Wait after the first-use tips time before the first prompt: 3 * 86400000 = 259200000 ms,
	 * three days.
	 */
	private static final long FIRST_DELAY = 3 * DateUtils.DAY_IN_MILLIS;
	/**
	 * Wait after the last completed review flow before prompting again: five days, 432000000 ms.
	 */
	private static final long NEXT_DELAY = 5 * DateUtils.DAY_IN_MILLIS;
	
	private ClientLogger logger;
	
	private SharedPreferences mSharedPrefs;
	private ReviewManagerStub mReviewManager;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
         
        logger =  super.getLogger(LOGGER_TAG);
    }
    
    @Override
	public boolean execute(final String action, JSONArray args,
		final CallbackContext callbackContext) throws JSONException
    {
    	// Preferences are fetched on the first execute call rather than in initialize, and then
    	// reused for every later action.
    	if (mSharedPrefs == null) {
    		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
    	}
    	
    	switch (action) {
    		case "isRatingSupported":
    				// send ok result
				callbackContext.sendPluginResult(new PluginResult(Status.OK, true));
				return true;

			case "promptForRating":
				// Too early to prompt: the JavaScript side gets an ERROR result with no payload
				// and no review flow is started.
				if (!isReadyForNextRating()) {
					callbackContext.sendPluginResult(new PluginResult(Status.ERROR));
					return true;
				}
				
				logger.logDebug("IN_APP_RATING ready to start review");
				final CordovaInterface cordova = this.cordova;
				// The review manager is created and the review flow launched on the UI thread; the
				// callback is answered later from the listener.
				cordova.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// lazy initialization of review manager stub
						if (mReviewManager == null) {
							mReviewManager = ReviewManagerStub.create(cordova.getContext());
						}
						
						mReviewManager.requestReview(cordova.getActivity(), new ReviewRequestListener(){

							@Override
							public void onReviewRequestCallback(boolean success) {
								logger.logDebug("IN_APP_RATING review result received");
								Status status = success ? Status.OK : Status.ERROR;
								PluginResult result = new PluginResult(status);
			      	  					// send result
			      	  					callbackContext.sendPluginResult(result);
			      	  					// update shared prefs only when a review flow ran
			      	  					if (success) {
			      	  						mSharedPrefs.edit().putLong(LAST_REVIEW_DATE, new Date().getTime()).commit();
			      	  					}
								
							}
							
						});
					}
				});
				
				return true;
    		default:
    			// Actions not handled here fall through to the base plugin.
    			return super.execute(action, args, callbackContext);
    	}
	}
    
    /**
     * Returns true when the prompt may be shown: five days after the last review if one is
     * recorded, otherwise three days after the first-use tips time, or at once when neither is
     * stored.
     */
    private boolean isReadyForNextRating() {
    	// get last review date and first launch date
    	long lastRatingDate = mSharedPrefs.getLong(LAST_REVIEW_DATE, 0);
    	// This value is stored as a string of epoch milliseconds; Long.parseLong below throws
    	// NumberFormatException if it is not numeric.
    	String firstLaunchDate = mSharedPrefs.getString(FIRST_USER_TIPS, null); 

    	// last rating date is 0 -> first time of showing review dialog
    	Date now = new Date();
    	
    	// A stored review date takes precedence over the first-launch date.
    	if (lastRatingDate != 0) {
    		// do something only if metrics are ok to show dialog
    		Date afterDate = new Date(lastRatingDate + NEXT_DELAY);
    		// Example: last review at 1000000000000 ms becomes eligible once now passes
    		// 1000432000000 ms.
    		return now.after(afterDate);
    	}
    	
    	if (firstLaunchDate == null) 
    	{
    		// this is weird, this means user hasn't gone through first time experience
    		// let's just go ahead and show review dialog
        	return true;
    	} 
    	
    	// here we know we have first launch date
    	// compare with current date
    	long firstLaunch = Long.parseLong(firstLaunchDate);
    	Date afterDate = new Date(firstLaunch + FIRST_DELAY);

    	return now.after(afterDate);
    }
}
