/*
 * STAND-IN: plain replacement for Google Play services' account sign-in (play-services-auth: GooglePlayServicesAvailabilityException),
 * which no registry serves. google-api-client-android's GoogleAccountCredential calls it; here
 * it asks Android's AccountManager.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** The account service is missing or unusable; getConnectionStatusCode says why. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
