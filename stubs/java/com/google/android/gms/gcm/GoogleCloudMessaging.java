package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the GCM client (Google's servers are not part of this build): register hands out
 * a new registration id for the sender and the app, or fails as the real client does when Play
 * services are missing. Pushed messages are handed on by the host as intents with the action
 * com.google.android.c2dm.intent.RECEIVE to the app's GCMIntentService.
 */
public final class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0
				|| GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		// Built locally from senders, package and a random UUID, unlike the real client, which
		// gets it from Google's servers.
		return String.join(",", senderIds) + ":" + mContext.getPackageName() + ":" + UUID.randomUUID();
	}
}
