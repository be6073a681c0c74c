package com.tibco.tibbr.android.controllers.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Repeating alarm while the main screen is up: polls the badge counts and broadcasts them as
 * com.tibco.tibbr.inAppNotification (nCount = unread notifications, wCount = new wall messages,
 * pCount = new private messages, vCount = new VIP messages).
 */
public class NotificationCountPolling extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!AppSettings.isAuthenticated()) {
			return;
		}
		Bundle extras = intent.getExtras();
		String clientKey = extras == null ? AppSettings.getClientKey() : extras.getString("clientKey");
		String authToken = extras == null ? AppSettings.getActiveAccessToken() : extras.getString("authToken");
		String url = TibbrUtils.buildFullUrl(ApiUrls.buildBadgesUrl(AppSettings.getLoggedInUserId()));
		new BadgeCountRequest(context, url, clientKey, authToken, goAsync()) {
			@Override
			void onCounts(int notificationCount, int wallCount, int privateCount, int vipCount) {
				Intent counts = new Intent("com.tibco.tibbr.inAppNotification");
				counts.putExtra("nCount", notificationCount);
				counts.putExtra("wCount", wallCount);
				counts.putExtra("pCount", privateCount);
				counts.putExtra("vCount", vipCount);
				context.sendBroadcast(counts);
			}
		}.start();
	}
}
