/*
 * Handles OK on the session-timeout dialog by requesting the logged-in user's person record, with
 * the cache off and endpoint set to session. It then sets the timeout flag back to true and closes
 * the dialog.
 */
package com.tibco.tibbr.android;

import android.content.DialogInterface;

import com.tibco.tibbr.android.request.WallBannerRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

final class SessionExpiredListener implements DialogInterface.OnClickListener {

	final MainApplication application;

	SessionExpiredListener(MainApplication application) {
		this.application = application;
	}
	
	@Override
    public final void onClick(final DialogInterface dialog, final int which) {

		final String url = TibbrUtils.buildFullUrl(ApiUrls.buildPersonByIdUrl(AppSettings.getLoggedInUserId() + ""));
		final WallBannerRequest request = new WallBannerRequest(application.currentActivity, null);
		request.useCache = false;
		request.endpoint = "session";
		request.execute(url);
		// Setting the flag back to true makes the running SessionTimeoutCountdown skip logout when
		// it finishes.
		application.sessionTimeoutEnabled = true;
        dialog.cancel();
    }
}
