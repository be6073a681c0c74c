/*
 * STAND-IN: plain replacement for Google Play services' account sign-in (play-services-auth: UserRecoverableAuthException),
 * which no registry serves. google-api-client-android's GoogleAccountCredential calls it; here
 * it asks Android's AccountManager.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** Sign-in needs the user: start getIntent() for result, then try again. */
public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
