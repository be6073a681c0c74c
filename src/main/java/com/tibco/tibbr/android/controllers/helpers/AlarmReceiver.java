/*
 * Handles the phone's badge alarm. If the user is signed in and the extras carry a url, it starts
 * a BadgeCountRequest with that url and the extras' clientKey and authToken, and hands over the
 * goAsync result so the request thread ends the broadcast. Of the four counts the callback
 * receives, only the notification count is used.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;

/**
 * Badge alarm of the phone (set while the app is in the background): polls the badges URL from
 * the alarm's extras and shows a status-bar notification for unread notifications.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final int NOTIFICATION_ID = 192837;

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// These checks return before goAsync is called, so the broadcast then ends as usual.
		if (!AppSettings.isAuthenticated() || extras == null || extras.getString("url") == null) {
			return;
		}
		new BadgeCountRequest(context, extras.getString("url"), extras.getString("clientKey"),
				extras.getString("authToken"), goAsync()) {
			@Override
			void onCounts(int notificationCount, int wallCount, int privateCount, int vipCount) {
				// A positive count posts a notification only while the notification setting is on.
				if (notificationCount > 0 && AppSettings.isShowNotification()) {
					Intent open = new Intent(context, MainActivity.class);
					open.putExtra("showNotification", true);
					open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// With the fixed request code and FLAG_UPDATE_CURRENT, each alarm reuses one
					// PendingIntent and refreshes its extras.
					PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					String text = context.getString(R.string.new_notifications_text, notificationCount);
					NotificationManager manager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// Posting under the fixed id replaces the earlier badge notification instead
					// of adding another.
					manager.notify(NOTIFICATION_ID, NotificationHelper.buildNotification(context,
							context.getString(R.string.app_name), text, text, contentIntent));
				}
			}
		}.start();
	}
}
