/*
 * Receives Firebase push messages, turns each message's data map into a Bundle and either posts a
 * system notification or hands the message to PushPlugin. onMessageReceived copies the data into
 * Intent extras and calls onMessage, which picks onMessageNew or onMessageOld by the static
 * pluginVersion. Both paths record a foreground flag in the extras and derive a JSON payload
 * string. In the background they post a notification whose tap intent opens PushHandlerActivity
 * with that payload under c2dm_data. In the foreground they store the payload and forward the
 * extras to PushPlugin once it reports it is ready. The static notificationid is shared by all
 * messages and serves both as the notification id and as the PendingIntent request code.
 */
package com.sap.mp.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  PushIntentService receives the push messages and shows them as notifications.
*/
public class PushIntentService extends FirebaseMessagingService {
	public static final String TAG = "GCM";
	/**
	 * Used only by cancelNotification, together with the app label as the notification tag.
	 */
	public static final int NOTIFICATION_ID = 237;
	
	/**
	 * Extra keys that onMessageOld checks for a payload; C2DM_DATA is also the extra name under
	 * which every path hands the payload to PushHandlerActivity.
	 */
	private static final String CDATA = "cdata";
	private static final String DATA = "data";
	private static final String C2DM_DATA = "c2dm_data";
	private static final String DESCRIPTION = "Push channel for notification above android O";
	/**
	 * On Android O and above, the channel id and name are built from these values plus the
	 * suffixes below, one channel per combination of sound and badge settings.
	 */
	private static final String CHANNEL_ID = "smp_push_channel_id";
	private static final String SURFFIX_MUTE = "_muted";
	private static final String SURFFIX_BADGE = "_badge";
	private static final CharSequence CHANNEL_NAME = "smp_push_channel";
	private static final String ADDITIONAL_DATA ="additionalData" ;
	private static final String PAYLOAD ="payload" ;

	/**
	 * Static, so the value is shared by all messages. onMessageNew sets it from the clock, while
	 * onMessageOld uses the current value and then increments it after each notify.
	 */
	private static int notificationid;
	/**
	 * Single-slot array that getSenderIds overwrites on every call.
	 */
	private final String[] mSenderIds = {""};
	private static final String LOG_TAG = "GCMIntentService";
	/**
	 * Public and static: the value 1 routes messages to onMessageNew, and any other value routes
	 * them to onMessageOld.
	 */
	public static int pluginVersion = 1;
	
	public PushIntentService() {
		Log.i(LOG_TAG, "GCMIntentService constructor called");
		if (PushPlugin.isActive())
		PushPlugin.clientLogger.logDebug("GCMIntentService constructor called");
	}

	private static String LOGGERTAG = "SMP_PUSH_INTENT";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.d(TAG, "From: " + remoteMessage.getFrom());
		FirebaseInstanceId.getInstance().getToken();
		Map<String, String> data = remoteMessage.getData();
		// A JSONObject built from a Map<String, String> holds only string values, so jsonToBundle
		// can read every one with getString.
		JSONObject object = new JSONObject(data);
		try{
			Bundle bundle =  jsonToBundle(object);
			Context applicationContext = getApplicationContext();
			Intent intent = new Intent();
			intent.putExtras(bundle);
			onMessage(applicationContext,intent);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each top-level key into the Bundle as a String. The resulting Bundle mirrors the
	 * message data and becomes the Intent extras that onMessage reads.
	 */
	public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = jsonObject.getString(key);
				bundle.putString(key, value);
			}
		return bundle;
	}

	/**
	 * Called when the registration reports an error.
	 * 
	 * @param context
	 * @param errorId
	 */
	protected void onError(Context context, String errorId) {
		Log.i(LOG_TAG, "GCMIntentService onError called: " + errorId);
		if (PushPlugin.isActive())
		PushPlugin.clientLogger.logDebug("GCMIntentService onError called: " + errorId);
		// Logs locally, and to the plugin logger if active, then passes the error on to
		// PushPlugin.
		PushPlugin.handleRegistrationError(context, errorId);
	}

	/**
	 * Returns the sender ID string to use for registration.
	 * @return the String array containing the sender ids.
	 */
	protected String[] getSenderIds(Context context) {
		// Refreshes the shared slot from PushPlugin and returns a copy, so a caller that changes
		// the returned array does not change the field.
		mSenderIds[0] = PushPlugin.getSenderIdString();
		return mSenderIds.clone();
	}

	/**
	 * Called when a push message is received.
	 * 
	 * @param context
	 * @param intent
	 */
	protected void onMessage(Context context, Intent intent) {
		if (pluginVersion == 1)
			onMessageNew(context, intent);
		else
			onMessageOld(context, intent);
	}

	/**
	 * Builds the payload with convertBundleToJsonNew, then either notifies or forwards the message
	 * depending on whether the app is in the foreground.
	 */
	protected void onMessageNew(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
	
		// The flag becomes part of the payload under additionalData and is also what
		// PushPlugin.handleMessage receives in the extras.
		if (isInForeground()) {
			extras.putBoolean("foreground", true);
		} 
		else {
		    extras.putBoolean("foreground", false);
		}

		// Use the app name when no title is given.
		String title = extras.getString("title");
		if (title == null || title.length() == 0) {
			title = context.getString(context.getApplicationInfo().labelRes);
		}

		// Get the alert message from the well known value.
		String alert = extras.getString("alert");
	
		// The payload reshapes the extras: alert becomes title, badge becomes count, and extra
		// fields go under additionalData.
		JSONObject convertedJson = convertBundleToJsonNew(extras);
		String payload = convertedJson.toString();
	
		// Show a system notification only when the app is in the background.
		if (isInForeground()== false) {
			// Create a new Notification ID and Notification Manager
			notificationid = Math.abs((int) (System.currentTimeMillis() / 100L));
			// The id above is the clock in tenths of a second with the int cast keeping the low 32
			// bits; for example, 987654321 ms gives 9876543. Messages arriving within the same 100
			// ms get the same id. A missing or empty alert falls back to a fixed text.
			String message = alert;
			if (message == null || message.length() == 0) {
				message = "A Notification Arrived";
			}
		
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
			// mute is true when PushPlugin reports sound as enabled. On O and above this picks the
			// audible channel; below O it adds the default sound and vibration.
			boolean mute = PushPlugin.getSoundEnabled(getApplicationContext());
			boolean showBadge = PushPlugin.getBadgeEnabled(getApplicationContext());
				
			String package_name = context.getPackageName();			
			PackageManager pm = context.getPackageManager();
			ApplicationInfo app;
			int applicationIcon = context.getApplicationInfo().icon;
			try {
				// An icon declared in the manifest meta-data under the Firebase
				// default-notification-icon key replaces the app icon. If that key is absent, the
				// app icon is kept.
				app = pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
				Bundle bundle = app.metaData;
				if (bundle != null)
					applicationIcon = bundle.getInt("com.google.firebase.messaging.default_notification_icon", context.getApplicationInfo().icon);
			} 
			catch (PackageManager.NameNotFoundException e) {
				// On lookup failure, the app icon set above is used.
				PushPlugin.clientLogger.logError("Package name not found :"+e.getMessage());
			}
			NotificationCompat.Builder builder = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelId = CHANNEL_ID;
				CharSequence channelName = CHANNEL_NAME;
				boolean vibrate = true;
				int importance = NotificationManager.IMPORTANCE_HIGH;
				builder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(title).setContentText(message)
						.setSmallIcon(applicationIcon).setAutoCancel(true)
						.setWhen(System.currentTimeMillis());
				// When sound is off, the channel is low importance without vibration. Because an
				// app cannot change a channel's importance once it has been created, each setting
				// gets its own channel id.
				if (!mute) {
					vibrate = false;
					importance = NotificationManager.IMPORTANCE_LOW;
					channelId = channelId.concat(SURFFIX_MUTE);
					channelName = channelName.toString().concat(SURFFIX_MUTE);
				}
				if (showBadge) {
					// Example: sound off and badge on give the id smp_push_channel_id_muted_badge,
					// and the name smp_push_channel_muted_badge.
					channelId = channelId.concat(SURFFIX_BADGE);
					channelName = channelName.toString().concat(SURFFIX_BADGE);
				}
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
				notificationChannel.setDescription(DESCRIPTION);
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(vibrate);
				notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
				notificationChannel.setShowBadge(showBadge);
				// Creating a channel whose id already exists does not create a second one.
				notificationManager.createNotificationChannel(notificationChannel);
				Intent notificationIntent = new Intent(getApplicationContext(), PushHandlerActivity.class);
				notificationIntent.putExtra(C2DM_DATA, payload);
				notificationIntent.putExtra("NOTIFICATIONID", notificationid );
				PendingIntent pendingIntent;
				// The parent stack of PushHandlerActivity is added, so Back from that activity
				// leads to its declared parent rather than leaving the app.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
				stackBuilder.addParentStack(PushHandlerActivity.class);
				stackBuilder.addNextIntent(notificationIntent);
				// The request code is the notification id. Pending intents with different ids stay
				// separate, while with FLAG_UPDATE_CURRENT a repeated id replaces the earlier
				// extras.
				pendingIntent = stackBuilder.getPendingIntent(notificationid,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setChannelId(channelId);
				builder.setContentIntent(pendingIntent);
				if (showBadge)		
					builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
			}
			else {
				// Before O there are no channels, so sound and vibration are set on the
				// notification itself.
				builder = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(message)
						.setSmallIcon(applicationIcon).setAutoCancel(true)
						.setWhen(System.currentTimeMillis());
				if (mute) {
					builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				}
				Intent notificationIntent = new Intent(getApplicationContext(), PushHandlerActivity.class);
				notificationIntent.putExtra(C2DM_DATA, payload);
				notificationIntent.putExtra("NOTIFICATIONID", notificationid );
				PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationid, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);	
			}					
			// A random tag makes each tag-and-id pair distinct, so this notify adds a notification
			// rather than replacing one.
			String tag = UUID.randomUUID().toString();
			Log.d(TAG, "Notification guid is:" + tag);		
			notificationManager.notify(tag, notificationid, builder.build());
		}
		else {
			// Store the payloads into the local storage.
			PushPlugin.storeNotification(payload);
			// The payload is stored before the readiness check, so it is kept even when PushPlugin
			// is not yet ready to receive it.
			if (PushPlugin.isApplicationReadyForNotificaiton) {
				// Pass the received notification message to Cordova, so that it can be passed on to the JavaScript.
				PushPlugin.handleMessage(context, extras, this);
			}
		}		
	}
	
	/**
	 * Used when pluginVersion is not 1. The payload comes from a c2dm_data, data or cdata string,
	 * or is rebuilt from the whole bundle, and percent escapes are replaced along the way.
	 */
	protected void onMessageOld(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		if (isInForeground()) {
			extras.putBoolean("foreground", true);
		} else {
			extras.putBoolean("foreground", false);
		}
	
		Log.d(LOG_TAG, "GCMIntentService onMessage called");
		Log.d(LOG_TAG,"Message is: " + intent.getStringExtra("message"));
		if (PushPlugin.isActive())
		PushPlugin.clientLogger.logDebug("GCMIntentService onMessage called");
		if (PushPlugin.isActive())
		PushPlugin.clientLogger.logDebug(intent.getStringExtra("message"));
	
		String title = extras.getString("title");
		if (title != null)
			title = replaceEscapes(title);
	
		JSONObject obj = null;
	
		// The payload is taken from c2dm_data, else from data, else from cdata.
		boolean isCChanel = true;
		String notificationPayload = extras.getString(C2DM_DATA);
		if (notificationPayload == null || notificationPayload.length() == 0) {
			// isCChanel stays true only when c2dm_data is present and non-empty, and in that case
			// its string becomes the payload as is.
			isCChanel = false;
			notificationPayload = extras.getString(DATA);
			if (notificationPayload == null || notificationPayload.length() == 0) {
				notificationPayload = extras.getString(CDATA);
			}
		}
	
		// Get the alert message from the well known value.
		String alert = extras.getString("alert");
	
		// Parse the payload json; the escapes %22, %20 and %27 are replaced first.
		String payload = "";
		String message = alert;
		// Only a null alert gets the default text here; an empty alert is caught by the check
		// before the notification is built.
		if (message == null)
			message = "A Notification Arrived";
		if (notificationPayload != null && notificationPayload.length() != 0) {
			try {
				// Escapes are replaced before parsing. For example, {%22dispmsg%22:%22Hi%22}
				// becomes {"dispmsg":"Hi"}.
				notificationPayload = replaceEscapes(notificationPayload);
				obj = new JSONObject(notificationPayload);
				if (obj != null  ) {
					String messageC2DM = null;
					try {
						// If dispmsg is missing, data is tried instead. If both are missing, the
						// JSONException reaches the outer catch and the payload is rebuilt from
						// the bundle.
						messageC2DM = (String) obj.get("dispmsg");
					} catch (JSONException e) {
						messageC2DM = (String) obj.get("data");
					}
					if (messageC2DM != null && messageC2DM.length() > 0)
						message = messageC2DM;
					if (title == null || title.length() == 0) {
						// If the payload has no alert, getString throws and the outer catch takes
						// over. The title then stays empty and later falls back to the app label.
						title = obj.getString("alert");
					}
	
					// If it is not the c2dm channel, the payload is built from the whole bundle.
					if(!isCChanel)
					{
						// For data or cdata, the payload is the whole bundle wrapped under the
						// payload key, not the parsed section.
						obj = convertBundleToJsonOld(extras);
						if (obj != null)
							notificationPayload = obj.toString();
						else
							notificationPayload = "";
	
						payload = replaceEscapes(notificationPayload);
					}
					else
						payload = notificationPayload;
				} 
			} 
			catch (JSONException e) {
				// Reached when the section does not parse or lacks the keys read above. message
				// keeps any value already taken from dispmsg or data.
				obj = convertBundleToJsonOld(extras);
				if (obj != null)
					notificationPayload = obj.toString();
				else
					notificationPayload = "";
	
				payload = replaceEscapes(notificationPayload);
			}
		} 
		else {
			if (PushPlugin.isActive())
			PushPlugin.clientLogger.logDebug("Notification Format: c2dm/data/cdata section not present");
			// Without any section, the title and message come straight from the alert or dispmsg
			// extras.
			obj = convertBundleToJsonOld(extras);
			if (obj != null)
				notificationPayload = obj.toString();
			else
				notificationPayload = "";
	
			payload = replaceEscapes(notificationPayload);
	
			alert = extras.getString("alert");
			message = alert;
			if (message == null)
				message = extras.getString("dispmsg");
			if (message != null) 
				message = replaceEscapes(message);
		}
	
		// Use the app name when no title is given.
		if (title == null || title.length() == 0) {
			title = context.getString(context.getApplicationInfo().labelRes);
		}
	
		// Show a system notification only when the app is in the background.
		if (isInForeground()== false) {
			Notification.Builder notBuilder = null;
			Notification notification = null;
			if (message == null || message.length() == 0) {
				message = "A Notification Arrived";
			}
	
			// BigTextStyle lets a long message expand in the shade instead of being cut to one
			// line.
			notBuilder = new Notification.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setStyle(new Notification.BigTextStyle().bigText(message))
					.setSmallIcon(context.getApplicationInfo().icon)
					.setAutoCancel(true)
					.setWhen(System.currentTimeMillis());
	
			boolean mute = PushPlugin.getSoundEnabled(getApplicationContext());
			if (mute) {
				notBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			}
	
			notification = notBuilder.build();
			Intent notificationIntent = new Intent(getApplicationContext(), PushHandlerActivity.class);
			notificationIntent.putExtra(C2DM_DATA, payload);
			notificationIntent.putExtra("NOTIFICATIONID", notificationid );
			PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationid, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingIntent;
	
			NotificationManager nc = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Post-increment, so the next notification from this path gets the next id instead of
			// replacing this one.
			nc.notify(notificationid++, notification);
		}
		else {
			// Store the payloads into the local storage.
			PushPlugin.storeNotification(payload);
			if (PushPlugin.isApplicationReadyForNotificaiton) {
				// Pass the received notification message to Cordova, so that it can be passed on to the JavaScript.
				PushPlugin.handleMessage(context, extras, this);
			}
		}
	}
	
	/**
	 * For example, %22a%20b%22 becomes "a b". The patterns contain no regex metacharacters, so
	 * replaceAll matches them literally.
	 */
	private String replaceEscapes(String message) {
		if (message == null)
			return null;
		
	    message = message.replaceAll("%22", "\"");
	    message = message.replaceAll("%20", " ");
	    message = message.replaceAll("%27", "'");
	    return message;
	}

	/**
	 * Example: alert=Hi, badge=3, x={"a":1} and foreground=true give
	 * {"title":"Hi","count":"3","additionalData":{"x":{"a":1},"foreground":true}}. If the extras
	 * hold both title and alert, both write title, and whichever key comes later in iteration
	 * wins.
	 */
	private JSONObject convertBundleToJsonNew(Bundle extras)
	{
		try
		{
			JSONObject json = new JSONObject();
			JSONObject additionalData = new JSONObject();
			
			// Keys that go into additionalData unchanged
			HashSet<String> dontIncludeKeys = new HashSet<String>();
			String[] keys = { "from", "collapse_key"};
			Collections.addAll(dontIncludeKeys, keys);


			Iterator<String> it = extras.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				
				Object value = extras.get(key);
				
				if (dontIncludeKeys.contains(key)) {
					additionalData.put(key, value);
				}
				else if (key.equals("mobileservices.notificationId")) {
					// The key is renamed on the way into additionalData.
					additionalData.put("notificationId", value);
				}
				else if (key.equals("foreground")) {
					// Read with getBoolean because onMessageNew stores this extra as a boolean,
					// not a string.
					additionalData.put(key, extras.getBoolean("foreground"));
				}
				else if (key.equals("badge")) {
					json.put("count", value);
				}
				else if (key.equals("alert")) {
					json.put("title", value);
				}
				else
				{
					// Strings that start with { or [ are parsed into nested JSON under
					// additionalData; other strings stay at the top level.
					if ( value instanceof String )
					{
						String strValue = (String)value;
						try
						{
							// Try to figure out if the value is another JSON object
							if (strValue.startsWith("{"))
							{
								additionalData.put(key, new JSONObject(strValue));
							}
							// Try to figure out if the value is another JSON array
							else if (strValue.startsWith("["))
							{
								additionalData.put(key, new JSONArray(strValue));
							}
							else
							{
								json.put(key, value);
							}
						}
						catch (JSONException e)
						{
							// A string that starts like JSON but does not parse is kept as the raw
							// text under additionalData.
							additionalData.put(key, value);
						}
					}
					else
					{
						json.put(key, value);
					}
				}
			}
			
			json.put(ADDITIONAL_DATA, additionalData);
			return json;
		}
		catch (JSONException e)
		{
			if (PushPlugin.isActive())
			PushPlugin.clientLogger.logDebug("Error is parsing the payload");
			// Returns null when building the JSON fails.
			return null;
		}
	}
	

  /**
   * Only String extras are copied, so the boolean foreground flag is left out. Example: x=%22hi%22
   * gives {"payload":{"x":"\"hi\""}}.
   */
  private JSONObject convertBundleToJsonOld(Bundle extras)
  {
    try
    {
      JSONObject json = new JSONObject();
      JSONObject payload = new JSONObject();
      Iterator<String> it = extras.keySet().iterator();
      while (it.hasNext())
      {
        String key = it.next();
        Object value = extras.get(key);
        if ((value instanceof String))
        {
          // Escapes are replaced before the JSON check, so {%22a%22:1} parses as an object.
          String strValue = replaceEscapes( (String)value);
          try
          {
            if (strValue.startsWith("{"))
            {
              payload.put(key, new JSONObject(strValue));
            }
            else if (strValue.startsWith("["))
              payload.put(key, new JSONArray(strValue));
            else {
              payload.put(key, strValue);
            }
          }
          catch (Exception e) {
            // If parsing fails, the original value, with its escapes still in place, is stored.
            payload.put(key, value);
          }
        }
      }

      json.put(PAYLOAD, payload);

      return json;
    }
    catch (JSONException e)
    {
      if (PushPlugin.isActive())
      PushPlugin.clientLogger.logDebug("Error is parsing the payload");
    }return null;
  }

	/**
	 * Called when the device is successfully registered.
	 *
	 * @param context
	 * @param registrationId
	 */
	protected void onRegistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "GCMIntentService onRegistered called");
		PushPlugin.clientLogger.logDebug("GCMIntentService onRegistered called");
		Log.i(LOG_TAG, "Registration id is: " + registrationId);
		PushPlugin.clientLogger.logDebug("Registration id is: " + registrationId);
		// Registration success is reported to PushPlugin before the device is onboarded with the
		// same id.
		PushPlugin.handleRegistrationSuccess(context, registrationId);
		PushPlugin.onBoardDevice(registrationId, context);
	}

	/**
	 * Called when the device is unregistered.
	 *
	 * @param context
	 * @param registrationId
	 */
	protected void onUnregistered(Context context, String registrationId) {
		// Only logs; no state is changed.
		Log.i(LOG_TAG, "GCMIntentService onUnregistered called");
		PushPlugin.clientLogger.logDebug("GCMIntentService onUnregistered called");
		Log.i(LOG_TAG, "Registration id is: " + registrationId);
		PushPlugin.clientLogger.logDebug("Registration id is: " + registrationId);
	}

	public boolean isInForeground() {
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first task is read; the app counts as foreground when the top activity of that
		// task belongs to this package, compared ignoring case. With no running task it is not.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
		if (!tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equalsIgnoreCase
				(getApplicationContext().getPackageName())){
			return true;
		}
		return false;
	}
	
	/**
	 * Cancels only the notification posted with the app label as its tag and NOTIFICATION_ID as
	 * its id.
	 */
	public static void cancelNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(getAppName(context), NOTIFICATION_ID);
	}

	private static String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = context.getApplicationInfo();
		return (String) pm.getApplicationLabel(ai);
	}
	
	protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();

        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
        	String registrationId = null;
        	// The registration id is read only when PushPlugin's Play Services check passes;
        	// otherwise it stays null and the success path is not taken.
        	if (PushPlugin.checkPlayServices()) {
				registrationId = intent.getStringExtra("registration_id");
			}
        	String error = intent.getStringExtra("error");
        	String unregistered = intent.getStringExtra("unregistered");
            // A registration id takes precedence over an unregistered extra. RECEIVE intents go
            // through the same onMessage routing as Firebase messages.
            if (registrationId != null) {
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, registrationId);
            }
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            onMessage(context, intent);
        } 
	}
}
