/*
 * Thread base class for the badge alarms. run builds a non-cacheable GET with JSON, gzip and
 * user-agent headers, plus client_key and auth_token when given, and executes it with this object
 * as the request model. onRequestFinished, on status 200 or 201, reads four counts from the JSON
 * body, using zero for each absent object or field, and passes them to the subclass's onCounts.
 * The pending broadcast result is finished once execute returns or throws.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONObject;

/**
 * Fetches the badge counts (notifications.total_unread, badges.unread, badges.private_unread,
 * badges.vip_unread) for the alarm receivers, off the main thread, with the client key and token
 * the alarm carries.
 */
abstract class BadgeCountRequest extends Thread implements IRequestModel {

	private final Context context;
	private final String url;
	private final String clientKey;
	private final String authToken;
	/**
	 * This may be null; run checks it before finishing.
	 */
	private final BroadcastReceiver.PendingResult pendingResult;

	BadgeCountRequest(Context context, String url, String clientKey, String authToken,
			BroadcastReceiver.PendingResult pendingResult) {
		this.context = context;
		this.url = url;
		this.clientKey = clientKey;
		this.authToken = authToken;
		this.pendingResult = pendingResult;
	}

	/** Called on the request thread with the counts read from the server. */
	abstract void onCounts(int notificationCount, int wallCount, int privateCount, int vipCount);

	@Override
	public void run() {
		try {
			UrlRequest request = new UrlRequest(url, this, context);
			HeaderGroup headers = new HeaderGroup();
			headers.addHeader(new BasicHeader("Content-Type", "application/json"));
			// A null key or token leaves its header out instead of sending it empty.
			if (clientKey != null) {
				headers.addHeader(new BasicHeader("client_key", clientKey));
			}
			headers.addHeader(new BasicHeader("Accept-Encoding", "gzip"));
			headers.addHeader(new BasicHeader("User-Agent", AppSettings.getUserAgent()));
			if (authToken != null) {
				headers.addHeader(new BasicHeader("auth_token", authToken));
			}
			request.headers = headers.getAllHeaders();
			request.method = "GET";
			request.response = new ResponseParser();
			request.cacheable = false;
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pendingResult != null) {
				pendingResult.finish();
			}
		}
	}

	/**
	 * setStatus and onRequestFailed do nothing, so a failed poll reaches no subclass and reports
	 * nothing.
	 */
	@Override
	public void setStatus(int flag) {
	}

	@Override
	public void onRequestFailed(Object err, IURLRequest request) {
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();
		// Any other status skips onCounts entirely.
		if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
			try {
				// A null or non-object body throws here; the catch below swallows it and onCounts
				// is not called.
				JSONObject body = (JSONObject) response.getBody();
				JSONObject notifications = body.optJSONObject("notifications");
				JSONObject badges = body.optJSONObject("badges");
				// For example, {"notifications":{"total_unread":3},"badges":{"unread":5}} gives
				// counts 3, 5, 0, 0.
				int notificationCount = notifications == null ? 0 : notifications.optInt("total_unread", 0);
				int wallCount = badges == null ? 0 : badges.optInt("unread", 0);
				int privateCount = badges == null ? 0 : badges.optInt("private_unread", 0);
				int vipCount = badges == null ? 0 : badges.optInt("vip_unread", 0);
				onCounts(notificationCount, wallCount, privateCount, vipCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
