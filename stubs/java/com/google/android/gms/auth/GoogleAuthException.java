/*
 * STAND-IN: plain replacement for Google Play services' account sign-in (play-services-auth: GoogleAuthException),
 * which no registry serves. google-api-client-android's GoogleAccountCredential calls it; here
 * it asks Android's AccountManager.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException() {
	}

	public GoogleAuthException(String message) {
		super(message);
	}

	public GoogleAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
