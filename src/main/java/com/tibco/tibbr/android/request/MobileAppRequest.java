/*
 * Asks the server for the list of mobile apps in the background and turns the JSON reply into
 * SubjectInfo objects. onPreExecute cancels the task when there is no active network.
 * doInBackground sends a GET through a UrlRequest that has this object as its callback, and the
 * UrlRequest then calls onRequestFinished or onRequestFailed. A good reply replaces the shared
 * static SubjectInfo.instances and this task's own list, and onPostExecute sends the
 * MOBILEAPPSREQUEST_BROADCAST broadcast when that list holds at least one item at that point.
 * Failures are kept in lastError and passed on to the delegate when one is set.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppLogger;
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

public class MobileAppRequest extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	
    /**
     * Set only on a 200 or 201 reply, and then points at the same list as SubjectInfo.instances;
     * it stays null after any failure.
     */
    private ArrayList<SubjectInfo> items;
    private Context context;
    public IRequestDelegate delegate;
    public String tag;
    public boolean cacheEnabled;
    private TibbrUtils session;
    private int requestMode;
    StatusInfo lastError = null;
	
    public MobileAppRequest(Context ctx) {
        context = ctx;
    }
    
    /**
     * Wraps each element of the "items" array in a SubjectInfo. A missing key or a bad element is
     * logged and ends the loop, so the caller gets the items read up to that point, which may be
     * an empty list, and never null.
     */
    private static ArrayList<SubjectInfo> parseItems(JSONObject pageObject) {
        ArrayList<SubjectInfo> arrayList = new ArrayList<SubjectInfo>();
        try {
            JSONArray jsonArray = pageObject.getJSONArray("items");
            for(int i=0; i<jsonArray.length();i++){
        	arrayList.add(new SubjectInfo(jsonArray.getJSONObject(i)));
            }
        }catch (JSONException e) { 
            e.printStackTrace();
            AppLogger.logError("MobileAppRequest:extractDataAndFillModel Exception", e);
        }
        
	return arrayList;
    }
    
    @Override
    protected final Object doInBackground(Object... params) {
    	try {
	    	lastError = null;
	    	ResponseParser resParser = new ResponseParser();
	    	// session is created here, so the failure paths that call session.sendDebugReport
	    	// depend on doInBackground having run first.
	    	session = new TibbrUtils(context);
	    	String requestUrl = TibbrUtils.buildFullUrl(ApiUrls.getMobileAppsUrl());
	    	
	    	UrlRequest urlRequest = new UrlRequest(requestUrl, this, context);
	    	// keepAlive follows cacheEnabled only while SSL certificates are validated; with
	    	// validation off it is always true.
	    	if(AppSettings.isValidateSslCert()){
	    		urlRequest.keepAlive = cacheEnabled;
	    	}else{
	    		urlRequest.keepAlive = true;
	    	}
	    	
	    	try {
	    		urlRequest.resultText = tag;
	    		urlRequest.headers = TibbrUtils.getDefaultHeaders();
	    		urlRequest.method = "GET";
	    		urlRequest.response = resParser;
	    		urlRequest.execute();
	    	}catch (Exception e) {
	    		Logger.getLogger(MobileAppRequest.class.getName()).log(
	    				Level.SEVERE, null, e);
	    		AppLogger.logError("MobileAppRequest:doInBackground Exception", e);
	    	}
    	}catch (Exception e) {
    		Logger.getLogger(MobileAppRequest.class.getName()).log(
    				Level.SEVERE, null, e);
    		AppLogger.logError("MobileAppRequest:doInBackground Exception", e);
    	}	
    	// The result always comes back through the callbacks, never through this return value.
    	return null;
    }
    
    @Override
    protected final void onPreExecute() {
    	super.onPreExecute();
    	final ConnectivityManager connMgr = (ConnectivityManager) context
			.getSystemService(context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo wifi = connMgr.getActiveNetworkInfo();

		// Only a missing active network matters here: any connected network type lets the task
		// run, not just wifi.
		if (wifi != null) {

		} else {
			// no active network
			cancel(true);
		}
    }
    
	@Override
	public final void setStatus(int requestMode) {
		this.requestMode = requestMode;
	}

    @Override
    protected final void onPostExecute(Object result) {
    	super.onPostExecute(result);
    	// With no items, including every failed request, nothing is broadcast.
    	if (this.items != null && this.items.size() > 0) {
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction("MOBILEAPPSREQUEST_BROADCAST");
    		context.sendBroadcast(broadcastIntent);
    	}
	}


	@Override
	public void onRequestFailed(Object response, IURLRequest request) {
		StatusInfo lastError = new StatusInfo();
		lastError.statusCode = -1;
		// Assumes the failure object is an Exception; the status code -1 marks a transport failure
		// rather than an HTTP status.
		lastError.message = ((Exception)response).getLocalizedMessage();
		this.lastError = lastError;
		
		if (delegate != null) {
			delegate.onRequestFailed(response, request);
		}
		session.sendDebugReport(response.toString());
		AppLogger.logError("MobileAppRequest:onRequestFailed Error ", (Exception)response);
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		Log.d("MyApps", "MobileAppRequestFinished");
		
		IResponse response = request.getResponse();
		
		JSONObject responseObject = (JSONObject) response.getBody();
		
		if (responseObject != null) {
		
			if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
		
				Log.d("MyApps", "MobileAppRequestFinished Status OK");
				try {
					
					// Replaces the list that all users of SubjectInfo.instances see, and does not
					// merge into it.
					SubjectInfo.instances = parseItems(responseObject);
					items = SubjectInfo.instances;
					
					Log.d("MyApps", "MobileAppRequestFinished appArrayList contains " + items.size() + " items");
					
					if (delegate != null){
						delegate.onRequestFinished(request);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Looks for the top-level "error" string first, then for "errors" holding an
				// "error" field. If neither is present, errorMsg stays null and the delegate is
				// not told, but lastError still records the status code.
				String errorMsg = null;
				try {
					if (responseObject.isNull("error")) {
						if (responseObject.isNull("errors")) {
							// Nothing to do here
						} else {
							// the error is inside "errors" key.
							errorMsg = responseObject.getJSONObject("errors").getString("error");
							if (delegate != null)
								delegate.onRequestFailed(errorMsg, request);
							session.sendDebugReport(errorMsg);
						}
					} else {
						// the error is at "error"
						errorMsg = responseObject.getString("error");
						if (delegate != null)
							delegate.onRequestFailed(errorMsg, request);
						session.sendDebugReport(errorMsg);
					}
				} catch (Exception e) {
					session.sendDebugReport(errorMsg);
					e.printStackTrace();
					AppLogger.logError("MobileAppRequest:onRequestFinished Exception", e);
				}

				StatusInfo lastError = new StatusInfo();
				lastError.statusCode = response.getStatusCode();
				lastError.message = errorMsg;
				this.lastError = lastError;
			}
		}
	}
}
