/*
 * Loads a page of followers in the background and keeps them as User objects for one request
 * delegate. doInBackground sends a non-cacheable GET to the URL in params[0], with this object as
 * the callback. onRequestFinished parses total_entries and items into totalEntries and followers,
 * then calls delegate.onRequestFinished, so the delegate can read them from this instance.
 * Failures are recorded as a StatusInfo, which onPostExecute shows as a toast.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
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

public final class FollowersRequestModel2 extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	
	/**
	 * Assigned only on a 200 or 201 reply; otherwise it stays null.
	 */
	public  ArrayList<User> followers;
	
	private StatusInfo error						 = null;
	private TibbrUtils utils;
	private int page;
	public  int totalEntries;
	public  IRequestDelegate delegate;
	private String requestUrl						 = null;
	public boolean useCache;
	private Context context 						 = null;
	final FollowersRequestModel2 self;

	public FollowersRequestModel2(Context mContext,IRequestDelegate callback) {
		this.context = mContext;
		self         = this;
		delegate     = callback;
		this.utils = new TibbrUtils(this.context);
	}

	/**
	 * Reads total_entries first, then each element of items as a User. A JSONException stops
	 * parsing, but the users built so far are returned. For example, items of [obj, obj, 5] yields
	 * two users, and a missing total_entries yields an empty list.
	 */
	private ArrayList<User> parseFollowers(JSONObject jsonResponse) {
		ArrayList<User> users = new ArrayList<User>();
		try {
			totalEntries = jsonResponse.getInt("total_entries");
			JSONArray jsonItems = jsonResponse.getJSONArray("items");
			for( int i=0; i < jsonItems.length(); i++) {
				User user = new User(jsonItems.getJSONObject(i));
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
			requestUrl = (String) params[0];
			
			ResponseParser response = new ResponseParser();
			UrlRequest request = new UrlRequest(requestUrl, this, context);
			// keepAlive follows useCache only when SSL certificate validation is on; otherwise it
			// is true.
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = useCache;
			} else {
				request.keepAlive = true;
			}
			try {
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = response;
      			request.resultText = "followers";
      			request.cacheable = false;
      			request.execute();
    		} catch (Exception e) {
      			Logger.getLogger(FollowersRequestModel.class.getName()).log(Level.SEVERE, null, e);
    		}
		} catch (Exception e) {
      		Logger.getLogger(FollowersRequestModel.class.getName()).log(Level.SEVERE, null, e);
    	}
		
		return null;
	}

	@Override
	public final void setStatus(int aPage) {
		this.page = aPage;
	}

	@Override
	protected final void  onPostExecute(Object result) {
		// A toast appears only when a failure left a message that does not contain No peer
		// certificate. An error reply without error or errors keys has a null message, so it shows
		// nothing.
		if(this.error != null && this.error.message!=null && !this.error.message.contains("No peer certificate")) {
            Toast.makeText(this.context, this.error.message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final void onRequestFailed(Object error, IURLRequest request) {
		StatusInfo status = new StatusInfo();
		status.statusCode = -1;
		// error is cast to Exception before the null check below, so it must be an Exception. -1
		// marks a transport failure rather than an HTTP status.
		status.message = ((Exception)error).getLocalizedMessage();
		this.error = status;
		
		if(error != null && delegate!=null) {
			delegate.onRequestFailed(error, request);
		}
		utils.sendDebugReport(error.toString());
	}

	@Override
	public final void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();
		
		JSONObject jsonResponse = (JSONObject) response.getBody();
		
		if(jsonResponse != null) {
			if(response.getStatusCode()==200
			|| response.getStatusCode()==201)  {
        		// Save and notify delegate
        		this.followers = parseFollowers(jsonResponse);
        		
            	delegate.onRequestFinished(request);
			} else {
				String errorString = null;
				try {
      				if(!jsonResponse.isNull("error")) {
      					errorString = jsonResponse.getString("error");
      					if(delegate!=null) {
                            // The delegate receives the raw error string here. The debug report
                            // for a top-level error is sent only when a delegate is set, while the
                            // errors.error path always reports.
                            delegate.onRequestFailed(errorString, request);
                            utils.sendDebugReport(errorString);
      					}
      				} else if(!jsonResponse.isNull("errors")) {
      					errorString = jsonResponse.getJSONObject("errors").getString("error");
      					if(delegate!=null) {
      						delegate.onRequestFailed(errorString, request);
      					}
                        utils.sendDebugReport(errorString);
      				}
      			} catch (JSONException e) {
  					e.printStackTrace();
      			}
				
				// Stored for onPostExecute even when no message was found.
				StatusInfo status = new StatusInfo();
				status.statusCode = response.getStatusCode();
				status.message = errorString;
				
				this.error = status;
			}
		}
	}
}
