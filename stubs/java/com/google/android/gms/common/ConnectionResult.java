package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services client's result codes (see GooglePlayServicesUtil).
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
