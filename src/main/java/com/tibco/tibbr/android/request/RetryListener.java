/*
 * Dialog "yes" handler that starts a fresh PeopleNearbyLoader on the same context and URL with
 * forceReload set, then dismisses the dialog.
 */
package com.tibco.tibbr.android.request;

import android.content.DialogInterface;

final class RetryListener implements DialogInterface.OnClickListener {
	final PeopleNearbyLoader loader;

	RetryListener(PeopleNearbyLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		PeopleNearbyLoader nearbyPeople = new PeopleNearbyLoader(loader.context);
		nearbyPeople.forceReload = true;
		nearbyPeople.execute(loader.url, null);
		dialog.dismiss();
	}
}
