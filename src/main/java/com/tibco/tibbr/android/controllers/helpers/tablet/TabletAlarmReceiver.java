/*
 * Tablet badge alarm. After checking sign-in and the url extra, it keeps the broadcast alive with
 * goAsync and runs a GET on a worker thread with the url, clientKey and authToken from the extras.
 * The nested BadgeModel receives the request's result. On 200 or 201 it reads
 * notifications.total_unread, and when that is positive and notifications are enabled it posts a
 * notification that opens TabletMainActivity with showNotification set. The pending result is
 * finished in the thread's finally, whether or not the request throws.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONObject;

/**
 * Badge alarm of the tablet (set by TabletMainActivity while the app is in the background):
 * polls the badges URL from the alarm's extras (url, clientKey, authToken) and shows a
 * status-bar notification that opens TabletMainActivity when there are unread notifications.
 */
public class TabletAlarmReceiver extends BroadcastReceiver {

	/**
	 * This is the same value as AlarmReceiver's id, so a notification from either receiver
	 * replaces the other's.
	 */
	private static final int NOTIFICATION_ID = 192837;

	@Override
	public void onReceive(final Context context, Intent intent) {
		final Bundle extras = intent.getExtras();
		// These checks return before goAsync is called, so the broadcast then ends as usual.
		if (!AppSettings.isAuthenticated() || extras == null || extras.getString("url") == null) {
			return;
		}
		// goAsync may be called only once per broadcast; the thread below must finish this result.
		final PendingResult pendingResult = goAsync();
		new Thread() {
			@Override
			public void run() {
				try {
					// extras is final so the thread can read it; each header is added only when
					// its extra is present.
					UrlRequest request = new UrlRequest(extras.getString("url"), new BadgeModel(context), context);
					HeaderGroup headers = new HeaderGroup();
					headers.addHeader(new BasicHeader("Content-Type", "application/json"));
					if (extras.getString("clientKey") != null) {
						headers.addHeader(new BasicHeader("client_key", extras.getString("clientKey")));
					}
					headers.addHeader(new BasicHeader("User-Agent", AppSettings.getUserAgent()));
					if (extras.getString("authToken") != null) {
						headers.addHeader(new BasicHeader("auth_token", extras.getString("authToken")));
					}
					request.headers = headers.getAllHeaders();
					request.method = "GET";
					request.response = new ResponseParser();
					request.cacheable = false;
					request.execute();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, so the broadcast is always released even when execute
					// throws.
					pendingResult.finish();
				}
			}
		}.start();
	}

	/**
	 * Request model that holds the context used to build the notification; setStatus and
	 * onRequestFailed ignore progress and errors.
	 */
	private static final class BadgeModel implements IRequestModel {

		private final Context context;

		BadgeModel(Context context) {
			this.context = context;
		}

		@Override
		public void setStatus(int flag) {
		}

		@Override
		public void onRequestFailed(Object err, IURLRequest request) {
		}

		@Override
		public void onRequestFinished(IURLRequest request) {
			IResponse response = request.getResponse();
			// Any other status ends the callback without a notification.
			if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
				return;
			}
			JSONObject body = (JSONObject) response.getBody();
			// A null body or a missing notifications object counts as zero, so no notification is
			// posted.
			JSONObject notifications = body == null ? null : body.optJSONObject("notifications");
			int notificationCount = notifications == null ? 0 : notifications.optInt("total_unread", 0);
			if (notificationCount > 0 && AppSettings.isShowNotification()) {
				Intent open = new Intent(context, TabletMainActivity.class);
				open.putExtra("showNotification", true);
				open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With the fixed request code and FLAG_UPDATE_CURRENT, each poll reuses one
				// PendingIntent and refreshes its extras.
				PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// For example, total_unread 4 passes 4 into the new_notifications_text string,
				// which is used as both the ticker and the content text.
				String text = context.getString(R.string.new_notifications_text, notificationCount);
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(NOTIFICATION_ID, NotificationHelper.buildNotification(context,
						context.getString(R.string.app_name), text, text, contentIntent));
			}
		}
	}
}
