/*
 * Fetches the users near the current user with a cacheable GET and broadcasts them as
 * "PEOPLE_NEAR_BY_ME". execute(url, extraParam) runs onPreExecute, which cancels when offline.
 * doInBackground then builds a UrlRequest with this object as its model. onRequestFinished parses
 * into the static nearbyPeople or records an error. onPostExecute either toasts the error or
 * broadcasts the list and calls completionListener. A "No peer certificate" failure goes through
 * certificateHandler, whose dialog re-runs the load through RetryListener or logs out through
 * CancelListener.
 */
package com.tibco.tibbr.android.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeopleNearbyLoader extends
		AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	Context context;
	/**
	 * Lets the handler's anonymous subclass hand this loader to the dialog listeners.
	 */
	final PeopleNearbyLoader self = this;
	private Retryable completionListener = null;
	private IRequestDelegate listener;
	/**
	 * Static, so it is shared by all instances and kept between runs. onPostExecute broadcasts
	 * whatever it holds, which can be an earlier run's list when this run parsed nothing.
	 */
	public static ArrayList<User> nearbyPeople = new ArrayList<User>();
	private StatusInfo error = null;
	TibbrUtils helper;
	Object failure = null;
	public boolean forceReload = false;
	String url = null;
	private int totalEntries = -1;
	private String pendingMessage = "";
	private IRequestDelegate secondaryListener = null;
	String extraParam = null;
	private int statusCode;
	
	// Asks the user whether to go on after a server certificate error
	private Handler certificateHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			// 101 is the code onRequestFailed posts for certificate errors; other messages are
			// ignored.
			if (msg.what == 101) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Not cancelable, so the dialog closes only through the retry or logout button.
				builder.setCancelable(false);
				builder
						.setTitle(context
								.getString(R.string.server_certificate_error_dialog_title));
				builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
				builder.setPositiveButton(context.getString(R.string.yes_button),
						new RetryListener(self));
				builder.setNegativeButton(context.getString(R.string.no_text_button),
						new CancelListener(self));
				builder.show();
			}
		}

	};

	public PeopleNearbyLoader(Context context) {
		this.context = context;
		completionListener = null;
		secondaryListener = null;
		helper = new TibbrUtils(this.context);
	}

	private ArrayList<?> parsePeople(JSONObject root) {
		ArrayList<User> users = new ArrayList<User>();
		try {
			// A missing "total_entries" throws before "items" is read, so the parse returns an
			// empty list.
			totalEntries = root.getInt("total_entries");
			JSONArray items = root.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				User user = new User(items.getJSONObject(i));
				users.add(user);
			}
		} catch (JSONException e) {
		
			e.printStackTrace();
		}
		return users;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		try {
			this.error = null;
			this.url = (String) params[0];
			// Both params must be Strings or null; RetryListener passes null for the second one.
			this.extraParam=(String)params[1];

			ResponseParser parser = new ResponseParser();
			UrlRequest request = new UrlRequest(this.url, this, context);

			if (AppSettings.isValidateSslCert()) {
				// With SSL validation on, keep-alive follows forceReload, which RetryListener sets
				// to true.
				request.keepAlive = forceReload;
			} else {
				request.keepAlive = true;
			}

			try {
				
				request.headers=TibbrUtils.getDefaultHeaders();

				request.method = "GET";
				request.response = parser;
				request.resultText=extraParam;
				request.cacheable = true;
				request.execute();
			
			} catch (Exception ex) {
				Logger.getLogger(PeopleListRequest.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		} catch (Exception ex) {
			Logger.getLogger(PeopleListRequest.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = conMgr.getActiveNetworkInfo();
		// With no active network, the task asks to cancel before any request is built.
		if (activeInfo == null) {
			cancel(true);
		}

	}

	@Override
	public final void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		if (error != null) {

			if (error.message != null) {
				// Certificate errors get no toast because the certificate dialog handles them.
				if(!error.message.contains("No peer certificate"))
				Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
						.show();

			}
		} else {
		

			if (nearbyPeople != null) {
				if (nearbyPeople.size() > 0) {
					Intent in = new Intent();
					in.setAction("PEOPLE_NEAR_BY_ME");
					in.putExtra("peopleList", nearbyPeople);
					context.sendBroadcast(in);

			
				}
			}
			if (completionListener != null) {
				completionListener.onRetry();
			}

		}

	}

	@Override
	public final void onRequestFailed(Object error, IURLRequest request) {
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		// error must be an Exception; the cast throws for anything else before any field is set.
		status.message = ((Exception) error).getLocalizedMessage();
		this.failure = error;
		this.error = status;
		if (error != null) {
			Exception e = (Exception) error;
			if (e != null) {
				if (e.getMessage() != null) {
					if (e.getMessage().contains("No peer certificate")) {
						// Posted through the handler so the dialog is built on the looper thread
						// that created this loader.
						certificateHandler.sendEmptyMessage(101);
					}
				}
			}

		}
		if (this.listener != null) {
			this.listener.onRequestFailed(error, request);
		}
		if (this.secondaryListener != null)
			secondaryListener.onRequestFailed(error, request);
		helper.sendDebugReport(error.toString());
	}

	@Override
	public final void onRequestFinished(IURLRequest request) {

		IResponse response = request.getResponse();
		JSONObject obj = (JSONObject) response.getBody();
		if (obj != null) {
			// Unlike onRequestFailed, here the listener gets the error text as a String, and the
			// stored status keeps the real HTTP code instead of -1.
			if (response.getStatusCode() != 200 && response.getStatusCode() !=201) {
				String errorText = null;
				try {
					if (!obj.isNull("error")) {
						errorText = obj.getString("error");
						if (this.listener != null)
							listener.onRequestFailed(errorText, request);
						helper.sendDebugReport(errorText);
					} else if (!obj.isNull("errors")) {
						JSONObject errorObj = obj.getJSONObject("errors");
						errorText = errorObj.getString("error");
						if (this.listener != null)
							listener.onRequestFailed(errorText, request);
						helper.sendDebugReport(errorText);
					}
				} catch (Exception e) {
					helper.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				StatusInfo status = new StatusInfo();
				status.statusCode = response.getStatusCode();
				status.message = errorText;
				this.error = status;
			} else {
		
				// A successful parse replaces the shared list for every instance, even when the
				// parse returned empty.
				nearbyPeople = (ArrayList<User>)parsePeople(obj);
				
			}
		}

	}
}
