/*
 * Checks the user's wall for messages newer than a stored id, gathers them into shared static
 * lists, and broadcasts how many there are. The caller runs the task with a URL string.
 * doInBackground sends a GET through UrlRequest, and onRequestFinished compares each item's
 * sort_id with AppSettings.getMywallId(). onPostExecute then either starts a follow-up request or
 * broadcasts the count. The static lists, hasNewItems and refreshCount are shared by every
 * instance, so chained requests add to the same lists. A "No peer certificate" failure with no
 * delegate shows a dialog offering a retry or a logout.
 */
package com.tibco.tibbr.android.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.AlarmReceiver;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.ApiUrls;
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

public final class MyWallRequest extends AsyncTask<Object, Integer, Object> implements IRequestModel {
	
    Context context;
    private IRequestDelegate delegate;
    private int requestMode;
    private JSONArray items;
    private StatusInfo lastError = null;
    public String requestTag;
    private String requestUrl = null;
    private int newCount=0;
    public boolean useCache;
    /**
     * Phones gather new messages here and tablets in newMyWallItems; nothing in this class clears
     * either list.
     */
    public static ArrayList<Message2> allMyWallItems = new ArrayList<Message2>();
    public static ArrayList<Message2> newMyWallItems = new ArrayList<Message2>();
    public static boolean hasNewItems;
    /**
     * Page counter for follow-up requests. It starts at 1 and refresh increments it before use, so
     * the first follow-up asks for 2.
     */
    public static int refreshCount = 1;
    TibbrUtils session;
    long lastSortId;
	public int serverCertErrorCode = 101;
    private int totalEntries;
	
    /**
     * Resets the static hasNewItems, so creating any instance clears the flag for every instance.
     */
    public MyWallRequest(Context ctx, IRequestDelegate requestDelegate) {
        this.context = ctx;
        session = new TibbrUtils(context);
        this.delegate = requestDelegate;
        hasNewItems = false;
    }
    
    /**
     * Builds the follow-up URL from the logged-in user id, the newly incremented refreshCount, 5
     * and maxId. A fresh instance with no delegate runs it, so its certificate failures go to its
     * own dialog.
     */
    final void refresh(boolean useCache, long maxId){
    	refreshCount++;
    	String refreshURL = ApiUrls.buildWallMessagesSinceUrl(AppSettings.getLoggedInUserId(), refreshCount, 5, maxId);
    	refreshURL = TibbrUtils.buildFullUrl(refreshURL);
    	
    	MyWallRequest mywall = new MyWallRequest(context, null);
    	mywall.useCache = useCache;
    	mywall.requestTag = "refreshmywall";
    	mywall.execute(refreshURL);
    }
	
    @Override
    public final void setStatus(int requestMode) {
        this.requestMode = requestMode;
    }

    @Override
    protected final Object doInBackground(Object... params) {
    	try {
    		this.lastError = null;
    		// The first execute argument must be the URL string; anything else throws here and is
    		// only logged.
    		this.requestUrl = (String) params[0];
    		ResponseParser resParser = new ResponseParser();   		
    		UrlRequest urlRequest = new UrlRequest(requestUrl, this, context);
    		if(AppSettings.isValidateSslCert()){
    			urlRequest.keepAlive = useCache;
    		}else{
    			urlRequest.keepAlive = true;
    		}
    		try {    			
    			urlRequest.headers = TibbrUtils.getDefaultHeaders();
    			urlRequest.method = "GET";
    			urlRequest.response = resParser;
    			urlRequest.cacheable = false;
    			if (requestTag != null) {
    				urlRequest.resultText = requestTag;
    			}
    			urlRequest.execute();
    		}catch (Exception e) {
    			Logger.getLogger(AlarmReceiver.class.getName()).log(Level.SEVERE, null, e);
    		}
    	}catch (Exception e) {
    		Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE, null, e);
    	}
    	
    	return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
    	// A request that recorded an error neither chains nor broadcasts.
    	if (lastError == null) {
	        // hasNewItems holds the result for the last item examined, because each loop pass
	        // overwrites it. A new request therefore follows only when that last item was newer
	        // than the stored id, using that item's sort_id as maxId.
	        if (hasNewItems) {
	            //refresh again
	        	refresh(false, lastSortId);
	        } else {
	            try {
	            	Bundle mywallParams = new Bundle();
		            Intent broadcastIntent = new Intent();
		            
                    // The count is the size of the list this device type fills, added up over the
                    // whole chain of requests.
                    if(TibbrUtils.isTablet(context)){
                    	broadcastIntent.putExtra("nCount", newMyWallItems.size());
                    }else{
                    	broadcastIntent.putExtra("nCount", allMyWallItems.size());
                    }
                    broadcastIntent.setAction("com.tibco.tibbr.inAppMywallCount");
		            broadcastIntent.putExtras(mywallParams);
		            context.sendBroadcast(broadcastIntent);
		            items = null;
	            }catch (Exception e) {
	            		e.printStackTrace();
	            }
			}
		}
    }

    @Override
    public final void onRequestFailed(Object response, IURLRequest request) {
        StatusInfo lastError = new StatusInfo();
        lastError.statusCode = -1;
        lastError.message = ((Exception)response).getLocalizedMessage();
        this.lastError = lastError;
        if (delegate != null) {
            delegate.onRequestFailed(response, request);
        } else if (response != null) {
			Exception e = (Exception) response;
			if (e != null && e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")) {

				// The handler was created during field initialisation, so the dialog is shown on
				// the looper of the thread that built this task.
				certErrorHandler.sendEmptyMessage(serverCertErrorCode);
			}
		}
		session.sendDebugReport(response.toString());
    }
    
    /**
     * Shows a non-cancelable dialog: yes sends the same page again through refresh, and no logs
     * the user out.
     */
    private Handler certErrorHandler = new Handler() {

    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);

    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setCancelable(false);
    		builder.setTitle(context
    				.getString(R.string.server_certificate_error_dialog_title));
    		builder.setMessage(context
    				.getString(R.string.server_certificate_error_dialog_message));
    		builder.setPositiveButton(context
    				.getString(R.string.yes_button),
    				new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int which) {

    						// retry with ssl cert verification switched off
    						MyWallRequest.refreshCount--;
    						refresh(true,lastSortId);
    						dialog.dismiss();
    					}
    				});
    		builder.setNegativeButton(
    				context.getString(R.string.no_text_button),
    				new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int which) {

    						TibbrUtils.logout(context);
    						dialog.dismiss();
    					}
    				});

    		builder.show();
    	};
    };

    @Override
    public final void onRequestFinished(IURLRequest request) {
        IResponse m_Response = request.getResponse();
        JSONObject response = (JSONObject) m_Response.getBody();
        if (m_Response.getStatusCode() == 200 || m_Response.getStatusCode() == 201) {
            try {
				JSONObject myWallEntries = response;
                    // A missing total_entries throws and is only printed, leaving lastError null,
                    // so onPostExecute still broadcasts.
                    totalEntries = myWallEntries.getInt("total_entries");
                    if (totalEntries > 0) {
                        items  = myWallEntries.getJSONArray("items");
                        long maxRequestId = AppSettings.getMywallId();
                        for( int i=0; i<items.length();i++){
                        	// A null sort_id becomes -1, which never counts as new when the stored
                        	// id is -1 or more.
                        	if(items.getJSONObject(i).isNull("sort_id")){
                        		lastSortId=-1;
                        	}else{
                        		lastSortId=items.getJSONObject(i).getLong("sort_id");
                        	}
                        	
                            // A stored id of -1 means nothing counts as new. Example: stored id
                            // 100 with sort_ids 105, 103, 99 adds two messages, and hasNewItems
                            // ends false because of 99, so no follow-up is sent.
                            if(maxRequestId != -1 && lastSortId > maxRequestId){
                                newCount++;
                                hasNewItems = true;
                                //store to static array
                                if(TibbrUtils.isTablet(context)){
	                                Message2 item = new Message2(items.getJSONObject(i), context);
	                                newMyWallItems.add(item);
                                }else{
	                                Message2 item = new Message2(items.getJSONObject(i), context);
	                                allMyWallItems.add(item);
                                }
                            }else{
                                hasNewItems = false;
                            }
                        }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
        	// Same error lookup order as the other requests, but here the error is only reported
        	// and recorded, never passed to the delegate.
        	String errorMessage = null;
            try {
                if (response.isNull("error")) {

                    if (response.isNull("errors")) {
                        // no error message in the response
                    } else {
                        // the error is inside "errors" key.
                        errorMessage = response.getJSONObject("errors").getString("error");
                        session.sendDebugReport(errorMessage);
                    }

                } else {
                    errorMessage = response.getString("error");
                    session.sendDebugReport(errorMessage);
                }
            } catch (Exception e) {
                session.sendDebugReport(errorMessage);
                e.printStackTrace();
            }

            StatusInfo lastError = new StatusInfo();
            lastError.statusCode = m_Response.getStatusCode();
            lastError.message = errorMessage;
            this.lastError = lastError;
        }
    }
}
