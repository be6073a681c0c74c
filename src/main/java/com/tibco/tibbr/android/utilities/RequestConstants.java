package com.tibco.tibbr.android.utilities;

/**
 * Constants shared by the request calls.
 */
public final class RequestConstants {

	/** The tag of a plain request whose response needs no special handling. */
	public static final String DEFAULT_TYPE = "default";

	private RequestConstants() {
	}
}
