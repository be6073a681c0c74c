package com.tibco.tibbr.android.utilities;

/**
 * The connectivity state the app keeps between screens. Screens and request models write it
 * after a NetworkCheckTask result (true on NETOK, false otherwise) or after a list has loaded
 * from the server, and read it to choose between the server and the cached responses.
 */
public final class NetworkState {

	/** True once the last network check passed or a list has loaded from the server. */
	public static boolean isConnected;

	/** True while a network check of a subject wall is pending. */
	public static boolean isChecking;

	/** One-shot flag: the next subject list is added item by item instead of appended. */
	public static boolean appendMode;

	private NetworkState() {
	}
}
