/*
 * Fetches the current user's unread notification count over HTTP in the background and broadcasts
 * it so the widget badge can update. doInBackground reads a request URL and a second string from
 * its params, builds a GET request with content, encoding, user-agent and optional credential
 * headers, and passes itself to UrlRequest. As the request's model it implements the
 * onRequestFinished and onRequestFailed callbacks, which store the parsed count in unreadTotal or
 * a failure in error. onPostExecute then reads those two fields and broadcasts UPDATE_WIDGET_BADGE
 * only when no error was recorded and the count is above zero.
 */
package com.tibco.tibbr.android.widget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.AlarmReceiver;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONException;
import org.json.JSONObject;

public class BadgeUpdateTask extends AsyncTask<Object, Integer, Object> implements IRequestModel {

	private Context context;
	private JSONObject response;
	/**
	 * Null means no failure was recorded. It is reset at the start of doInBackground so
	 * onPostExecute judges only the current run.
	 */
	private StatusInfo error = null;
	String authToken, clientKey;
	IRequestDelegate delegate;
	private String requestUrl = null;
	private int timeout;
	private String url;
	public boolean forceRefresh;
	/**
	 * Stays -1 until a successful response is parsed. Because onPostExecute broadcasts only for
	 * values above zero, both an unset count and a count of 0 send nothing.
	 */
	private int unreadTotal = -1;
	
	public BadgeUpdateTask(Context context) {
		this.context = context;
	}
	
	@Override
	public final void setStatus(int timeout) {
		this.timeout = timeout;
	}
	
	@Override
    protected Object doInBackground(Object... params) {
		try {
			error = null;
			// params[0] is the request URL and params[1] is handed to request.resultText. Passing
			// fewer than two params throws; the outer catch logs it and leaves error null and
			// unreadTotal at -1, so nothing is broadcast.
			requestUrl = (String)params[0];
			url = (String)params[1];
			
			ResponseParser response = new ResponseParser();

			UrlRequest request = new UrlRequest(requestUrl, this, context);
			request.keepAlive = forceRefresh;
			try {
    			HeaderGroup headerGrp = new HeaderGroup();
    			// content type
    			headerGrp.addHeader(new BasicHeader("Content-Type", "application/xml"));
    			// The client key and auth token headers are added only when they are set, so a
    			// null value is left out rather than sent empty.
    			if (clientKey != null) {
    				headerGrp.addHeader(new BasicHeader("client_key", clientKey));
    			}

    			headerGrp.addHeader(new BasicHeader("Accept-Encoding", "gzip"));
    			headerGrp.addHeader(new BasicHeader("User-Agent", AppSettings.getUserAgent()));
    			
    			if (authToken != null) {
    				headerGrp.addHeader(new BasicHeader("auth_token", authToken));
    			}

    			request.headers = headerGrp.getAllHeaders();
    			request.method = "GET";
    			// This is the local ResponseParser, not the JSONObject field of the same name that
    			// onRequestFinished fills.
    			request.response = response;
    			request.resultText = url;
    			request.cacheable = true;

    			request.execute();

			} catch (Exception ex) {
				Logger.getLogger(AlarmReceiver.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		catch (Exception ex) {
			Logger.getLogger(BadgeUpdateTask.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		return null;
	}
	
    @Override
    protected void onPostExecute(Object result) {
    	if (error == null) { // check for success
    		// Example: total_unread 3 broadcasts an extra "newNotification" of 3, while 0
    		// broadcasts nothing.
    		if (unreadTotal > 0) {
    			Intent intent = new Intent();
    	    	intent.setAction("com.tibco.tibbr.android.UPDATE_WIDGET_BADGE");
    	    	intent.putExtra("newNotification", unreadTotal);
    	    	context.sendBroadcast(intent);
    		}
    	}
    }
	
	@Override
	public void onRequestFailed(Object results, IURLRequest request) {
		StatusInfo ac = new StatusInfo();
		// -1 marks a request-level failure rather than an HTTP status. The results object is cast
		// to Exception to take its message.
		ac.statusCode = -1;
		ac.message = ((Exception)results).getLocalizedMessage();

		error = ac;

		if(delegate != null) {
			delegate.onRequestFailed(results, request);
		}
	}
	
	@Override
	public void onRequestFinished(IURLRequest request) {
		
		IResponse response = request.getResponse();
		
		// Only 200 and 201 are parsed. Any other status leaves error null and unreadTotal
		// unchanged.
		if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
			this.response = (JSONObject)response.getBody();
			try {
				// A missing "notifications" object or "total_unread" key throws JSONException. The
				// exception is printed and unreadTotal keeps its previous value.
				JSONObject notifications = this.response.getJSONObject("notifications");
	            unreadTotal = notifications.getInt("total_unread");
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	         
		}
	}
}
