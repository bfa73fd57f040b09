/*
 * STAND-IN for Google Play services' result codes (see GoogleApiAvailability in this folder).
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
