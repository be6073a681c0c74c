/*
 * On each alarm broadcast, deletes the offline cache directory on a worker thread, keeping the
 * broadcast open until the delete ends.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;

/**
 * Alarm receiver that deletes the cached responses kept for offline reading.
 */
public class AlarmClearOfflineCache extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// goAsync keeps the broadcast alive after onReceive returns; the finally releases it even
		// when the delete throws.
		final PendingResult result = goAsync();
		new Thread() {
			@Override
			public void run() {
				try {
					File cacheDir = new File(AppConstants.cacheDirectory);
					if (cacheDir.exists()) {
						TibbrUtils.deleteRecursive(cacheDir);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (result != null) {
						result.finish();
					}
				}
			}
		}.start();
	}
}
