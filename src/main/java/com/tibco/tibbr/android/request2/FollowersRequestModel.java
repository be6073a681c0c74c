/*
 * Fetches one page of followers with a GET request and appends the parsed users to a
 * SpecializedPeopleAdapter. onPreExecute cancels the task when no network is active, and
 * doInBackground builds a UrlRequest that calls back into this object. onRequestFinished or
 * onRequestFailed leave the outcome in the followers and error fields. onPostExecute reads those
 * fields on the UI thread: it toasts an error message, appends the users and clears the busy flag
 * of the LayoutHolder. Results travel through fields rather than the task's return value, so the
 * callbacks must have run before onPostExecute for anything to appear.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.SpecializedPeopleAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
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

public final class FollowersRequestModel extends AsyncTaskBase<Object, Integer, Object> implements
		IRequestModel {

	/**
	 * Reset to null at the start of each doInBackground. It is set by onRequestFailed with status
	 * -1, or by onRequestFinished for any status other than 200 and 201.
	 */
	private StatusInfo error;
	private String url;
	private int loadState;
	/**
	 * Public so a caller can set it before execute; doInBackground reads it only when certificate
	 * validation is on.
	 */
	public boolean useCache;

	private Context context;

	private TibbrUtils errorReporter;

	private IRequestDelegate delegate;

	private SpecializedPeopleAdapter followersAdapter;
	/**
	 * Stays null until a 200 or 201 response is parsed; onPostExecute treats null as nothing
	 * having arrived.
	 */
	private ArrayList<User> followers;
	private int totalEntries;
	private LayoutHolder loadingCallback;
	final FollowersRequestModel self;

	public FollowersRequestModel(Context paramContext, IRequestDelegate paramIRequestDelegate, SpecializedPeopleAdapter arrayAdapter, LayoutHolder callback) {
		this.error = null;
		this.url = null;
		this.context = paramContext;
		self = this;
		this.delegate = paramIRequestDelegate;
		this.errorReporter = new TibbrUtils(this.context);
		this.followersAdapter = arrayAdapter;
		this.loadingCallback = callback;
	}

	/**
	 * Reads total_entries and copies it into the adapter's index, then turns each element of items
	 * into a User. A JSONException stops parsing but still returns the users built so far; for
	 * example, if items is missing, the total is already stored and an empty list comes back.
	 */
	private ArrayList<User> parseFollowers(JSONObject paramJSONObject) {

		ArrayList<User> localArrayList = new ArrayList<User>();
		try {

			// If total_entries is absent, the exception fires here, before the adapter index
			// changes.
			totalEntries = paramJSONObject.getInt("total_entries");
			followersAdapter.index = totalEntries;
			JSONArray followersArray = paramJSONObject.getJSONArray("items");

			for (int i = 0; i < followersArray.length(); i++) {

				User follower = new User(followersArray.getJSONObject(i));
				localArrayList.add(follower);

			}

		} catch (JSONException localJSONException1) {

			localJSONException1.printStackTrace();
		}

		return localArrayList;
	}

	@Override
	protected final Object doInBackground(Object... paramArrayOfObject) {

		try {
			error = null;

			// The first argument must be the URL string; a missing or non-String argument is
			// caught below and no request is sent.
			this.url = (String) paramArrayOfObject[0];
			ResponseParser responseParser = new ResponseParser();
			UrlRequest httpRequest = new UrlRequest(this.url, this,
					this.context);

			// With certificate validation on, keepAlive follows useCache; with it off, keepAlive
			// is true.
			if (AppSettings.isValidateSslCert()) {
				httpRequest.keepAlive = Boolean.valueOf(useCache);
			} else {
				httpRequest.keepAlive = Boolean.valueOf(true);
			}

			try {
				httpRequest.headers = TibbrUtils.getDefaultHeaders();
				httpRequest.method = "GET";
				httpRequest.response = responseParser;
				httpRequest.resultText = "followers";
				// Marked not cacheable, unlike the specialities and subject requests.
				httpRequest.cacheable = false;

				httpRequest.execute();
			} catch (Exception e2) {
				Logger.getLogger(HeadersLoadTask.class.getName()).log(
						Level.SEVERE, null, e2);
			}

		} catch (Exception e3) {
			Logger.getLogger(HeadersLoadTask.class.getName()).log(Level.SEVERE,
					null, e3);
		} 
		// The task's result is always null; onPostExecute works only from fields set by the
		// callbacks.
		return null;
	}

	@Override
	protected final void onPreExecute() {

		// "connectivity" is the value of Context.CONNECTIVITY_SERVICE. A null active network means
		// no connection, so the user is told and the task is cancelled before any request is
		// built.
		if (((ConnectivityManager) context.getSystemService("connectivity"))
				.getActiveNetworkInfo() == null) {
			Toast.makeText(context,
					context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
			cancel(true);
		}

	}

	@Override
	public final void setStatus(int paramInt) {
		this.loadState = paramInt;

	}

	@Override
	protected final void onPostExecute(Object paramObject) {

		// Messages containing "No peer certificate" are not toasted; any other non-null message
		// is.
		if ((this.error != null) && (this.error.message != null)
				&& (!this.error.message.contains("No peer certificate"))) {

			Toast.makeText(this.context, this.error.message, Toast.LENGTH_SHORT).show();
		}

		// The busy flag is cleared in both branches, so the loading state ends whether or not
		// users arrived.
		if (this.followers != null) {
			int followerCount = this.followers.size();
			
			if (followerCount > 0){
				for (int i = 0; i < followerCount; i++) {
					this.followersAdapter.add(this.followers.get(i));
				}

				// One notification after all the adds, and none when the list is empty.
				followersAdapter.notifyDataSetChanged();
			}

			this.loadingCallback.setBusy(false);
		} else {
			this.loadingCallback.setBusy(false);
		}
	}

	@Override
	public final void onRequestFailed(Object paramObject,
			IURLRequest paramIURLRequest) {

		// The failure object is cast to Exception, so callers must pass one. Its localized message
		// becomes the error with status -1, and then the delegate and the debug reporter are told.
		StatusInfo localStatusInfo = new StatusInfo();
		localStatusInfo.statusCode = -1;
		localStatusInfo.message = ((Exception) paramObject)
				.getLocalizedMessage();
		this.error = localStatusInfo;
		if (this.delegate != null) {
			this.delegate.onRequestFailed(paramObject, paramIURLRequest);
		}
		this.errorReporter.sendDebugReport(paramObject.toString());

	}

	@Override
	public final void onRequestFinished(IURLRequest paramIURLRequest) {

		IResponse localIResponse = paramIURLRequest.getResponse();

		JSONObject responseObj = (JSONObject) localIResponse.getBody();

		// A null body leaves followers and error unchanged, so onPostExecute only clears the busy
		// flag.
		if (responseObj != null) {

			if ((localIResponse.getStatusCode() == 200) || (localIResponse.getStatusCode() == 201)) {

				this.followers = parseFollowers(responseObj);
				this.delegate.onRequestFinished(paramIURLRequest);
			} else {

				// The message comes from a top-level error string or from errors.error. When
				// neither exists it stays null, so the error is recorded but onPostExecute shows
				// no toast.
				String str2 = null;
				try {
					if (!responseObj.isNull("error")) {
						str2 = responseObj.getString("error");
						if (this.delegate != null)
							this.delegate.onRequestFailed(str2, paramIURLRequest);
						this.errorReporter.sendDebugReport(str2);
					} else if (!responseObj.isNull("errors")) {
						str2 = responseObj.getJSONObject("errors").getString("error");
						if (this.delegate != null)
							this.delegate.onRequestFailed(str2, paramIURLRequest);
						this.errorReporter.sendDebugReport(str2);
					} else {
						str2 = null;
					}
				} catch (Exception e) {
					e.printStackTrace();

				}

				StatusInfo error2 = new StatusInfo();
				error2.statusCode = localIResponse.getStatusCode();
				error2.message = str2;
				this.error = error2;
				
			}
		}
	}
}
