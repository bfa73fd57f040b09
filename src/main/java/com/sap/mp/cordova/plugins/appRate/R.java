package com.sap.mp.cordova.plugins.appRate;

public final class R {
	private R() {}
}
