/*
 * STAND-IN: plain replacement for Google Play services (maps: RuntimeRemoteException), which no registry serves.
 * Written from the app's calls.
 */
package com.google.android.gms.maps.model;

import android.os.RemoteException;

/** An unchecked wrapper of a RemoteException from the map service. */
public final class RuntimeRemoteException extends RuntimeException {
	public RuntimeRemoteException(RemoteException e) {
		super(e);
	}
}
