/*
 * Decides which Cordova plugin features a loaded page may use, from state that JavaScript pushes
 * in: the Fiori URL, a host whitelist and a module list of disabled features. isFeatureEnabled
 * combines the checks: a mandatory plugin is always enabled, and any other needs an allowed URL
 * and a name absent from the module list. A URL passes with no scheme or a file scheme, when no
 * Fiori URL is set, when its host matches the Fiori host, or when it matches the whitelist. All
 * this state is static; whitelist updates and feature checks share one lock.
 */
package com.sap.mp.settingsexchange;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsExchange extends SMPBasePlugin {
	static String LOGGER_TAG = "SMP_SETTINGS";
	public static ClientLogger clientLogger;

	/**
	 * Filled by invalidateModuleList; any feature present as a key is reported disabled.
	 */
	private static JSONObject moduleList;
	private static ArrayList<String> whiteListUris;

	/**
	 * Plugin names that isFeatureEnabled always enables; getMandatoryPlugin fills it lazily, and
	 * lookups are case-sensitive.
	 */
	private static HashMap mandatoryPlugins;
	private static JSONArray connectionInformation = null;

	private static SharedPreferences sharedPrefs = null;
	private static final int MAX_TOAST_TIMES = 3;
	/**
	 * Set when the whitelist holds a "*" entry; it makes checkForWhitelist accept every URL.
	 */
	private static boolean isAllUrlAllowed = false;

	private static CordovaActivity cordovaActivity;

	private static String m_FioriURL;
	private static String m_fioriURLScheme;
	private static String m_fioriURLHost;
	private static int m_fioriURLPort;

	/**
	 * Guards setWhiteList and isFeatureEnabled so a check does not run against a half-built
	 * whitelist.
	 */
	private final static Object lockWhitelistUrs = new Object();
	/**
	 * True when the plugin manager returns a plugin named FioriClient; only then does
	 * onPageFinished show the toast.
	 */
	private static boolean isFioriClient;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		clientLogger = super.getLogger(LOGGER_TAG);
		cordovaActivity = (CordovaActivity) cordova.getActivity();
		isFioriClient = SettingsExchange.this.webView
				.getPluginManager().getPlugin("FioriClient") != null;
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// invalidateModuleList returns at once; every other action, matched or not, is also passed
		// to the base class, whose return value is returned.
		if (action.equalsIgnoreCase("invalidateModuleList")) {
			invalidateModuleList(args, callbackContext);
			return true;
		}
		if (action.equalsIgnoreCase("setFioriURL")) {
			setFioriURL(args, callbackContext);
		} else if (action.equalsIgnoreCase("setWhiteList")) {
			setWhiteList(args, callbackContext);
		} else if (action.equalsIgnoreCase("getScreenSize")) {
			getScreenSize(callbackContext);
		} else if (action.equalsIgnoreCase("getConnectionInfo")) {
			getConnectionInfo(args, callbackContext);
		} else if (action.equalsIgnoreCase("setConnectionInfo")) {
			setConnectionInfo(args, callbackContext);
		}

		return super.execute(action, args, callbackContext);
	}

	public void getConnectionInfo(JSONArray args,
			CallbackContext callbackContext) {
		// Returns the first object of the array stored by setConnectionInfo, or the error "{}"
		// when nothing has been stored; an empty array or a non-object first element ends in the
		// JSONException branch.
		if (connectionInformation != null) {
			try {
				callbackContext.success(connectionInformation.getJSONObject(0));
			} catch (JSONException e) {
				callbackContext.error(e.toString());
			}
		} else {
			callbackContext.error("{}");
		}
	}

	public void setConnectionInfo(JSONArray args,
			CallbackContext callbackContext) {
		// Keeps the whole argument array; only element 0 is read back.
		connectionInformation = args;
		callbackContext.success();
	}

	public void getScreenSize(CallbackContext callbackContext) {
		DisplayMetrics display = getActivity().getResources().getDisplayMetrics();
		float widthPx = display.widthPixels;
		float heightPx = display.heightPixels;
		float xdpi = display.xdpi;
		float ydpi = display.ydpi;
		double widthIn = widthPx / xdpi;
		double heightIn = heightPx / ydpi;
		// Diagonal in inches, rounded up. Example: 1080 by 1920 pixels at 440 dpi gives 2.45 by
		// 4.36 inches and a diagonal of about 5.007, reported as "6.0".
		double diagonalIn = Math.ceil(Math.sqrt(Math.pow(widthIn, 2)
				+ Math.pow(heightIn, 2)));

		callbackContext.success(Double.toString(diagonalIn));
	}

	public static boolean compareUrls(String url1, String url2) {
		final String HTTP = "http://";
		if (!url1.matches("^([a-zA-Z])+://(.+)")) {
			url1 = HTTP + url1;
		}
		if (!url2.matches("^([a-zA-Z])+://(.+)")) {
			url2 = HTTP + url2;
		}
		String URL1Host = null;
		String URL2Host = null;
		Uri fUrl = Uri.parse(url1);
		Uri fUrl2 = Uri.parse(url2);
		if (fUrl != null) {
			URL1Host = fUrl.getHost();
		}
		if (fUrl2 != null) {
			URL2Host = fUrl2.getHost();
		}
		if (fUrl == null || fUrl2 == null || URL1Host == null
				|| URL2Host == null) {
			return false;
		}
		// Only hosts are compared, case-insensitively; scheme, port and path do not matter.
		if (URL1Host.compareToIgnoreCase(URL2Host) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Object onMessage(String id, Object data) {

		// A data reset drops the whitelist entries and the wildcard; the Fiori URL is left as it
		// is.
		if (id.equals("smp-reset-data")) {
			isAllUrlAllowed = false;
			if (whiteListUris != null) {
				whiteListUris.clear();
			}
		} else if (id.equals("onPageFinished")) {
			// The empty feature name keeps isUrlAllowed from logging; the result is posted to
			// other plugins as updateNoBridge.
			boolean isUrlAllowed = isUrlAllowed(webView.getUrl(), "");
			webView.postMessage("updateNoBridge", isUrlAllowed);

			if (!isUrlAllowed && isFioriClient) {
				sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(cordova.getActivity());
				// The count persists in default shared preferences, so the toast appears at most
				// three times in total, across launches; apply() writes it asynchronously.
				int toastTimes = sharedPrefs.getInt("toastTimes", 0);

				if (toastTimes < MAX_TOAST_TIMES) {
					String toastMsg = cordova.getActivity().getString(
							R.string.toastMsg);
					Toast toast = Toast.makeText(getActivity(), toastMsg,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
					toastTimes++;
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putInt("toastTimes", toastTimes);
					editor.apply();
				}
			}
		}

		return super.onMessage(id, data);
	}

	public void setWhiteList(JSONArray args, CallbackContext callbackContext) {
		synchronized (lockWhitelistUrs) {
			List<String> lstTempUrls = new LinkedList<String>();
			try {
				for (int i = 0; i < args.length(); ++i) {
					lstTempUrls.add(args.getString(i));
				}
			} catch (JSONException e) {
				callbackContext
						.error("White list enforcment failed with exception");
			}

			if (whiteListUris == null) {
				whiteListUris = new ArrayList<String>();
			}
			// A new list replaces the earlier one, a "*" in it included.
			whiteListUris.clear();
			isAllUrlAllowed = false;
			// Success is reported before the new entries are copied, but the lock is still held,
			// so no feature check sees the list half built.
			callbackContext.success();

			int nCount = lstTempUrls.size();

			for (int j = 0; j < nCount; ++j) {
				String strTemp = lstTempUrls.get(j);

				// Entries after a "*" are not added: [a.com, *, b.com] leaves the list as [a.com]
				// with every URL allowed.
				if (strTemp.equalsIgnoreCase("*")) {
					isAllUrlAllowed = true;
					break;
				}
				whiteListUris.add(strTemp);
			}

		}
	}

	public void setFioriURL(JSONArray args, CallbackContext callbackContext) {
		try {
			m_FioriURL = args.getString(0);
			// Scheme, host and port are derived once here and read through the static getters.
			Uri fUrl = Uri.parse(m_FioriURL);

			m_fioriURLScheme = (fUrl != null) ? fUrl.getScheme() : null;
			m_fioriURLHost = (fUrl != null) ? fUrl.getHost() : null;

			int nPort = (fUrl != null) ? fUrl.getPort() : -1;
			if (nPort == -1 && m_fioriURLScheme != null) {
				if (m_fioriURLScheme.compareToIgnoreCase("http") == 0) {
					m_fioriURLPort = 80;
				} else if (m_fioriURLScheme.compareToIgnoreCase("https") == 0) {
					m_fioriURLPort = 443;
				}
			} else {
				m_fioriURLPort = nPort;
			}

		} catch (JSONException e) {
			clientLogger.logDebug("Invalid paramenter in seFioriURL");
		}
	}

	public static String getFioriURL() {
		return m_FioriURL;
	}

	public static String getFiroriURLScheme() {
		return m_fioriURLScheme;
	}

	public static String getFioriURLHost() {
		return m_fioriURLHost;
	}

	public static int getFioriURLPort() {
		return m_fioriURLPort;
	}

	public static CordovaActivity getActivity() {
		return cordovaActivity;
	}

	public static HashMap getMandatoryPlugin() {
		// Created once on first use; later calls return the same map.
		if (mandatoryPlugins == null) {
			mandatoryPlugins = new HashMap();
			mandatoryPlugins.put("Logging", "Logging");

			mandatoryPlugins.put("toolbar", "toolbar");
			mandatoryPlugins.put("CoreAndroid", "CoreAndroid");
			mandatoryPlugins.put("Whitelist", "Whitelist");
			mandatoryPlugins.put("Device", "Device");
			mandatoryPlugins.put("File", "File");

		}
		return mandatoryPlugins;
	}

	public static boolean compareUrlWithRegEx(String strNewUrl,
			String whitelistUrl) {
		Uri fUrl = Uri.parse(strNewUrl);
		String strTemp = whitelistUrl;

		// Trace for *.example.com: dots are escaped, the leading star-dot becomes an optional
		// single label ([^\.]*\.)?, giving ^(?:([^\.]*\.)?example\.com)$, which matches
		// example.com and a.example.com but not a.b.example.com.
		strTemp = strTemp.replaceAll("\\.", "\\\\.");
		strTemp = strTemp.replaceAll("\\*\\\\.", "([^\\\\.]*\\\\.)?");
		// Anchored at the end and at the start or a dot, so "x.com" also matches sub.x.com but not
		// ax.com; a "*." entry is anchored at the start.
		strTemp = (whitelistUrl.startsWith("*.") ? "^(?:" : "(?:^|\\.)(?:") + strTemp + ")$";

		// Only the host of the new URL is matched; a missing or empty host, or a pattern that
		// fails to compile, gives false.
		String host = (fUrl != null) ? fUrl.getHost() : null;
		int hostNameSize = (host != null) ? host.length() : 0;

		if (hostNameSize > 0) {
			Pattern urlMatchPatten;
			try {
				urlMatchPatten = Pattern.compile(strTemp, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException e) {
				return false;
			}
			Matcher matcher = urlMatchPatten.matcher(host);
			return matcher.find();
		} else {
			return false;
		}
	}

	private static boolean checkForWhitelist(String url) {
		// Checks run in order: wildcard, exact case-insensitive string match, same host through
		// compareUrls, then the pattern in compareUrlWithRegEx; the first hit accepts.
		if (isAllUrlAllowed) {
			return true;
		}
		if (whiteListUris != null) {
			int nSize = whiteListUris.size();

			for (int i = 0; i < nSize; ++i) {
				if (SettingsExchange.whiteListUris.get(i).equalsIgnoreCase(url)) {
					return true;
				}

				if (compareUrls(url,
						SettingsExchange.whiteListUris.get(i))) {
					return true;
				} else {
					if (compareUrlWithRegEx(url,
							SettingsExchange.whiteListUris.get(i))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isUrlAllowed(String url, String featureName) {
		boolean isAllowed = true;

		// A null URL, a URL without a scheme, a file URL, or any URL while no Fiori URL is set is
		// allowed; otherwise a host different from the Fiori host must pass the whitelist.
		if (url != null) {
			Uri fUrl = Uri.parse(url);
			String nNewScheme = (fUrl != null) ? fUrl.getScheme() : null;
			if (fUrl == null || nNewScheme == null
					|| nNewScheme.compareToIgnoreCase("file") == 0) {
				return true;
			}

			if (getFioriURL() != null && !compareUrls(url, getFioriURL())) {

				// The error is logged only for a named feature.
				if (!featureName.equals("")) {
					clientLogger.logError("plugin " + featureName
							+ " is disabled by fioriURL security policy");
				}

				isAllowed = checkForWhitelist(url);
			}
		}
		return isAllowed;
	}

	public static boolean isFeatureEnabled(String featureName, String url) {
		synchronized (lockWhitelistUrs) {
			// Mandatory plugins skip the URL check altogether.
			boolean isMandatoryPlugin = getMandatoryPlugin().containsKey(featureName);
			boolean isUrlAllowed = true;
			if (!isMandatoryPlugin) {
				isUrlAllowed = isUrlAllowed(url, featureName);
			}

			boolean featureFlag;
			try {
				// JSONObject.get throws JSONException for a missing key, and the catch treats that
				// as enabled, so only a feature present in the module list is disabled. Example:
				// after a module list of {"Camera":[...]}, Camera is disabled and Contacts stays
				// enabled.
				featureFlag = ((getMandatoryPlugin().containsKey(featureName)) || moduleList == null || (moduleList
						.get(featureName) == null));
			} catch (JSONException e) {
				featureFlag = true;
			}

			if (featureFlag) {
				clientLogger.logDebug("For plugin [" + featureName
						+ "] The feature is enabled");
			} else {
				clientLogger.logDebug("For plugin [" + featureName
						+ "] The feature is disabled");
			}

			if (isUrlAllowed) {
				clientLogger.logDebug("For plugin [" + featureName
						+ "] The Url is enabled");
			} else {
				clientLogger.logDebug("For plugin [" + featureName
						+ "] The Url is disabled");
			}

			return featureFlag && isUrlAllowed;
		}
	}

	public void invalidateModuleList(JSONArray args,
			CallbackContext callbackContext) {
		try {
			// args[0] is a JSON object string mapping feature names to arrays of comma-separated
			// method names; the stored object also drives isFeatureEnabled.
			String strModules = args.getString(0);
			moduleList = new JSONObject(strModules);
			if (moduleList != null) {
				Iterator<String> capList = moduleList.keys();
				while (capList.hasNext()) {
					String key = capList.next();
					JSONArray methodlist = moduleList.getJSONArray(key);
					String clearline = "";
					for (int i = 0, len = methodlist.length(); i < len; i++) {
						String temp = (String) methodlist.get(i);
						String[] separatedMethods = temp.split(",");
						for (String m : separatedMethods) {
							// Each name is prepended as an assignment to null: ["a.b,a.c"] builds
							// a.c=null;a.b=null;, sent as one script per feature.
							clearline = m + "=null;" + clearline;
						}
					}
					webView.sendJavascript(clearline);
				}
			}
			callbackContext.success("Feature vector enforcement completed");

		} catch (JSONException e) {
			callbackContext
					.error("Feature vector enforcment failed with exception");
		}

	}
}
