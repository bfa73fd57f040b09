/*
 * Bridges push notifications between Android and the Cordova JavaScript layer, keeping all state
 * in static fields that instance methods and static entry points share. execute captures the
 * activity, context and web view, then dispatches actions. registerForNotificationTypes stores
 * sound and badge preferences from a bitmask, fetches a Firebase token and reports it to
 * JavaScript through executeJavaScript. Incoming notifications are appended to one FIFO queue and
 * drained through the callback that initPush keeps open. execute must run before the static
 * helpers that use the activity or web view.
 */
package com.sap.mp.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPlugin extends SMPBasePlugin {
	private static final String PLUGIN_LOGGER_ID = "SMP_PUSH_PLUGIN";

	// Preference Keys
	private static final String KEY_BADGE_ENABLED = "key_badge_enabled";
	private static final String KEY_SOUND_ENABLED = "key_sound_enabled";

	/**
	 * Assigned in initialize; the static helpers that log through it, such as sendNotfication and
	 * handleMessage, need initialize to have run first.
	 */
	static ClientLogger clientLogger;
	private static Activity activity = null;
	private static Context context = null;
	/**
	 * Callback kept open by initPush; each notification is sent to it as a separate result with
	 * keep-callback set, so one JavaScript handler receives all of them.
	 */
	private static CallbackContext pushCallbackContext = null;
	/**
	 * Single FIFO queue used by both store methods and both read methods; getNotificationList
	 * creates it lazily.
	 */
	private static ArrayList<String> notificationList = null;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// Defaults used when no preference has been stored yet
	private static boolean badgeEnabled;
	private static boolean soundEnabled;

	public static boolean isApplicationReadyForNotificaiton = false;

	// Preferences Bits, This value is used to enable/disable sound/badge
	private static final int BADGE = 1;
	/**
	 * Bit values of the type mask passed to registerForNotificationTypes; for example type 3 (1|2)
	 * turns on both badge and sound, while type 4 turns both off.
	 */
	private static final int SOUND = 2;
	private static final int ALERT = 4;
	private static final int NONE = 0;
	private static String senderIdString = "";

	private static CordovaWebView cordovaWebView;

	/**
	 * Returns the stored preference; the static field is only the fallback when nothing has been
	 * stored, and it stays false until a setter runs in this process.
	 */
	public static boolean getBadgeEnabled(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(KEY_BADGE_ENABLED, badgeEnabled);
	}

	/**
	 * Updates the in-memory default and persists the flag with commit(), which writes
	 * synchronously before returning.
	 */
	public static void setBadgeEnabled(Context context, boolean isBadgeEnabled) {
		badgeEnabled = isBadgeEnabled;
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPref.edit().putBoolean(KEY_BADGE_ENABLED, badgeEnabled).commit();
	}

	public static boolean getSoundEnabled(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(KEY_SOUND_ENABLED, soundEnabled);
	}

	public static void setSoundEnabled(Context context, boolean isSoundEnabled) {
		soundEnabled = isSoundEnabled;
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		sharedPref.edit().putBoolean(KEY_SOUND_ENABLED, soundEnabled).commit();
	}

	public static Context getApplicationContext() {
		return context;
	}

	private static Activity getActivity() {
		return activity;
	}

	public static void setSenderIdString(String senderId) {
		senderIdString = senderId;
	}

	public static String getSenderIdString() {
		return senderIdString;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(PLUGIN_LOGGER_ID);

		// Clears the ready flag on each initialization; initPush or checkForNotification sets it
		// again.
		isApplicationReadyForNotificaiton = false;
	}

	private static ArrayList<String> getNotificationList() {
		if (notificationList == null) {
			notificationList = new ArrayList<String>();
		}
		return notificationList;
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Captures the web view, activity and application context on every call; executeJavaScript
		// and checkPlayServices read these fields, so they only work after some action has come
		// through here.
		cordovaWebView = webView;
		activity = this.cordova.getActivity();
		context = activity.getApplicationContext();
		if (action.equalsIgnoreCase("registerForNotificationTypes")) {
			// Expects args[0] as a numeric string holding the type bitmask and args[1] as the
			// sender id; a non-numeric type makes parseInt throw NumberFormatException.
			String type = args.getString(0);
			String senderId = args.getString(1);
			registerForNotificationTypes(Integer.parseInt(type), senderId,
					callbackContext);
			return true;
		} else if (action.equalsIgnoreCase("unregisterForNotification")) {
			unregisterForNotification(args.length() > 0 ? args.getString(0)
					: null, callbackContext);
			return true;
		} else if (action.equalsIgnoreCase("updateWithDeviceToken")) {
			updateWithDeviceToken(args.length() > 0 ? args.getString(0) : null);
			return true;
		} else if (action.equalsIgnoreCase("initPlugin")) {
			initPlugin(args.length() > 0 ? args.getString(0) : null);
			return true;
		} else if (action.equalsIgnoreCase("checkForNotification")) {
			checkForNotification(args.length() > 0 ? args.getString(0) : null,
					callbackContext);
			return true;
		} else if (action.equalsIgnoreCase("initPush")) {
			// Without arguments the type defaults to 1.
			int type = args.length() > 0 ? args.getInt(0) : 1;
			initPush(type, callbackContext);
			return true;
		}
		return super.execute(action, args, callbackContext);
	}

	public void initPlugin(String smpEndpoint) {
	}

	@Override
	public void onReset() {
		// Clears the ready flag and the kept callback; initPush has to run again before JSON
		// notifications are delivered.
		isApplicationReadyForNotificaiton = false;
		pushCallbackContext = null;
	}

	public void initPush(int type, CallbackContext callbackContext) {
		clientLogger.logDebug("PUSH: InitPush Called");
		PushIntentService.pluginVersion = type;
		isApplicationReadyForNotificaiton = true;
		pushCallbackContext = callbackContext;

		// Drains the whole queue: readBackgroundNotification takes the head of the same list as
		// readNotification, and the loop sends the rest in arrival order.
		sendNotfication(readBackgroundNotification());
		while (!getNotificationList().isEmpty()) {
			sendNotfication(readNotification());
		}
	}

	public static void sendNotfication(String notification) {
		// Null and empty strings are ignored, so the empty string the read methods return on an
		// empty queue sends nothing.
		if (notification != null && notification.length() > 0) {
			try {
				clientLogger.logDebug("PUSH: Sending Notification to Javascript");
				if(pushCallbackContext != null){
				// A notification that parses as a JSON object is sent as an object; text that does
				// not parse goes through the catch branch as a plain string. When no callback is
				// registered, the parsed notification is not sent.
				JSONObject jsonNotification = new JSONObject(notification);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonNotification);
				pluginResult.setKeepCallback(true);
				pushCallbackContext.sendPluginResult(pluginResult);
				}
			} catch (JSONException e) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
						notification);
				pluginResult.setKeepCallback(true);
				pushCallbackContext.sendPluginResult(pluginResult);
			}
		}
	}

	public void checkForNotification(String registrationId,
			CallbackContext callbackContext) {
		isApplicationReadyForNotificaiton = true;
		// The first queued notification, or an empty string when none is queued, becomes this
		// call's success result; the remaining entries go to the callback kept by initPush, not to
		// this one.
		callbackContext.success(readBackgroundNotification());

		while (!getNotificationList().isEmpty()) {
			sendNotfication(readNotification());
		}
	}

	public static void forceProcessNotification() {
		while (!getNotificationList().isEmpty()) {
			sendNotfication(readNotification());
		}
	}

	public void updateWithDeviceToken(String registrationId) {
		onBoardDevice(registrationId, context);
	}

	public void registerForNotificationTypes(final int type,
			final String gcmsenderId, final CallbackContext callbackContext) {
		// The preference writes, the Play services check and any error dialog run on the UI
		// thread; callbackContext receives no result here, and outcomes reach JavaScript through
		// executeJavaScript instead.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("Notification", "Processing Notification");
				clientLogger.logDebug("Processing Notification");
				// Each flag is set on or off from its bit, so every call overwrites both stored
				// preferences.
				if ((type & SOUND) != 0) {
					setSoundEnabled(context, true);
				} else {
					setSoundEnabled(context, false);
				}
				if ((type & BADGE) != 0) {
					setBadgeEnabled(context, true);
				} else {
					setBadgeEnabled(context, false);
				}
				try {
					if (gcmsenderId != null) {
						if (checkPlayServices()) {
							// A null or empty token triggers neither the success nor the error
							// callback.
							String registrationId = FirebaseInstanceId.getInstance().getToken();

							if (registrationId == null || registrationId.equals("")) {
								// Nothing to register
							} else {
								// SUCCESS - callback
								handleRegistrationSuccess(getApplicationContext(), registrationId);
								Log.v("Device", "Registered: " + registrationId);
								// The token reaches JavaScript twice: through
								// sap.Push.RegisterSuccess and through
								// sap.Settings.updateDeviceToken.
								onBoardDevice(registrationId, context);
							}
						}
					} else {

						handleRegistrationError(context,
								"GCM Sender id is null");
					}
				} catch (IllegalStateException ex) {

					handleRegistrationError(
							context,
							"Device doesn't contain all the required libraries");
				}
			}
		});
	}

	/**
	 * Returns true only when Play services report SUCCESS. makeGooglePlayServicesAvailable is
	 * started whatever the result; a user-resolvable error shows a dialog with request code 9000.
	 * A NullPointerException in these calls is reported as unavailable.
	 */
	public static boolean checkPlayServices() {
		try {
			int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(getActivity());

			if (resultCode != ConnectionResult.SUCCESS) {
				if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
					GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Log.i("PushPlugin", "This device is not supported.");
				}
				return false;
			}
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}

	public void unregisterForNotification(String pluginEntityConstant,
			CallbackContext callbackContext) {
		Log.d("Notification", "Unregister Notification");
		clientLogger.logDebug("Unregister Notification");
		// Reports success without contacting any service; the argument is not read.
		callbackContext.success("Successfully Unregistered from remote notification");
	}

	public static void handleRegistrationSuccess(Context context,
			String registrationId) {
		// The value is escaped before being placed inside the single-quoted argument, so a quote
		// in it cannot end the string literal.
		executeJavaScript("sap.Push.RegisterSuccess('" + escapeForJavaScript(registrationId) + "')");
	}

	public static void handleRegistrationError(Context context, String error) {
		executeJavaScript("sap.Push.RegisterFailed('" + escapeForJavaScript(error) + "')");
	}

	public static void onBoardDevice(String registrationId, Context context) {
		executeJavaScript("sap.Settings.updateDeviceToken('" + escapeForJavaScript(registrationId)
				+ "')");
	}

	// escapes a value for use inside a single-quoted javascript string literal
	private static String escapeForJavaScript(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added before each quote would itself be doubled. Example: a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public static void handleMessage(Context context, Bundle extras,
			PushIntentService intentService) {
		extras.getString("collapse_key");
		clientLogger.logDebug("PUSH: Notification Received");
		// Only in the foreground with an activity set is the head of the queue sent at once;
		// otherwise it waits for initPush, checkForNotification or forceProcessNotification to
		// drain it.
		if (intentService.isInForeground() == true) {
			if (getActivity() != null) {
				// app in foreground mode
				sendNotfication(readNotification());
			}
		}
	}

	/**
	 * Static synchronized methods share the class lock, so adds and removes on the queue do not
	 * interleave.
	 */
	public static synchronized void storeNotification(String notification) {
		getNotificationList().add(notification);
	}

	/**
	 * Removes and returns the oldest entry, or an empty string when the queue is empty.
	 */
	private static synchronized String readNotification() {
		if (getNotificationList().isEmpty()) {
			return "";
		}

		String notification = getNotificationList().get(0);
		getNotificationList().remove(0);
		return notification;
	}

	/**
	 * Appends to the same queue as storeNotification, so background and foreground notifications
	 * are not kept apart.
	 */
	public static synchronized void storeBackgroundNotification(String notification) {
		getNotificationList().add(notification);
	}

	public static synchronized String readBackgroundNotification() {
		if (getNotificationList().isEmpty()) {
			return "";
		}
		String notification = getNotificationList().get(0);
		getNotificationList().remove(0);
		return notification;
	}

	// helper function used to execute javascript commands on the UI thread
	private static void executeJavaScript(final String commandstr) {
		// Needs the activity and web view captured by execute; the command is loaded as a
		// javascript: URL on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cordovaWebView.loadUrl("javascript:" + commandstr);
			}
		});
	}

	public static boolean isActive() {
		// True from the first execute until onDestroy clears the web view.
		return cordovaWebView != null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cordovaWebView = null;
	}

}
