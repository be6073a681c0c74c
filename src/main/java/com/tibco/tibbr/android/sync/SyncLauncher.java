package com.tibco.tibbr.android.sync;

import android.content.Context;

import com.tibco.tibbr.android.d.request.ServerRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Helper that sends uncached server requests built from the API paths.
 */
public final class SyncLauncher {
	/**
	 * Sends an uncached request to the usage login path.
	 */
	public static void startSync(Context context) {

		TibbrUtils utils = new TibbrUtils(context);
		String url = utils.buildFullUrl(ApiUrls.getUsageLoginPath());

		ServerRequestTask getMessages = new ServerRequestTask(context);
		// Caching is off so every sync call goes to the server instead of reusing an earlier
		// response.
		getMessages.cacheEnabled = false;
		getMessages.execute(url);
	}
	
	/**
	 * Sends an uncached usage-tracking request for a visit of the given subject.
	 */
	public static void startSyncFor(Context context, int personId) {

		TibbrUtils utils = new TibbrUtils(context);
		String url = utils.buildFullUrl(ApiUrls.getSubjectVisitUrl(personId));

		ServerRequestTask getMessages = new ServerRequestTask(context);
		// Uncached for the same reason as startSync, so each visit reaches the server.
		getMessages.cacheEnabled = false;
		getMessages.execute(url);
	}

}
