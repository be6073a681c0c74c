/*
 * STAND-IN: plain replacement for Google Play services (common: GooglePlayServicesNotAvailableException), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available, code " + errorCode);
		this.errorCode = errorCode;
	}
}
