/*
 * STAND-IN: plain replacement for Google Play services (common: GooglePlayServicesClient), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/** A client of a Play service (LocationClient): connect, then hear back through the callbacks. */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	void connect();

	void disconnect();

	boolean isConnected();

	boolean isConnecting();
}
