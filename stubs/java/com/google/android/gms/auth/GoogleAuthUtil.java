/*
 * STAND-IN: plain replacement for Google Play services' account sign-in (play-services-auth: GoogleAuthUtil),
 * which no registry serves. google-api-client-android's GoogleAccountCredential calls it; here
 * it asks Android's AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	/**
	 * A token of the named Google account for the scope (e.g. "oauth2: https://..."), from the
	 * device's AccountManager. Must not run on the main thread (it blocks).
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		AccountManager manager = AccountManager.get(context);
		if (manager == null) {
			throw new GooglePlayServicesAvailabilityException(ConnectionResult.SERVICE_MISSING,
					"no account service", null);
		}
		Account account = null;
		for (Account a : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (a.name.equals(accountName)) {
				account = a;
			}
		}
		if (account == null) {
			throw new GoogleAuthException("BadUsername: no account " + accountName);
		}
		try {
			String token = manager.blockingGetAuthToken(account, scope, true);
			if (token == null) {
				// The authenticator wants the user to confirm: let the caller start the picker.
				throw new UserRecoverableAuthException("NeedPermission",
						AccountManager.newChooseAccountIntent(account, null, new String[] { GOOGLE_ACCOUNT_TYPE },
								true, null, scope, null, null));
			}
			return token;
		} catch (OperationCanceledException e) {
			throw new GoogleAuthException("Canceled", e);
		} catch (AuthenticatorException e) {
			throw new GoogleAuthException("AuthenticatorException", e);
		}
	}

	/** Forgets a token so that the next getToken fetches a fresh one. */
	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}

}
