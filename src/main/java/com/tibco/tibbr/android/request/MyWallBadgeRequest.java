package com.tibco.tibbr.android.request;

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
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyWallBadgeRequest extends AsyncTask<Object, Integer, Object> implements IRequestModel {

    private JSONObject response;
    private Context context;
    public IRequestDelegate delegate;
    private int requestMode;
    private StatusInfo lastError = null;
    private String tag;
    private String requestUrl = null;
    private int unreadCount;

    public boolean cacheEnabled;
    private TibbrUtils session;

    public MyWallBadgeRequest(Context ctx) {
        context = ctx;
        session = new TibbrUtils(ctx);
    }

    @Override
    public void setStatus(int requestMode) {
        this.requestMode = requestMode;
    }

    @Override
    protected Object doInBackground(Object... params) {
    	try {
    		this.lastError = null;
    		this.requestUrl = (String) params[0];
    		this.tag = (String) params[1];
    		ResponseParser resParser = new ResponseParser();   		
    		UrlRequest urlRequest = new UrlRequest(requestUrl, this, context);
    		if(AppSettings.isValidateSslCert()){
    			urlRequest.keepAlive = cacheEnabled;
    		}else{
    			urlRequest.keepAlive = true;
    		}
    		try {    		
    			urlRequest.headers = TibbrUtils.getDefaultHeaders();
    			urlRequest.method = "GET";
    			urlRequest.response = resParser;
    			urlRequest.resultText = tag;
    			urlRequest.cacheable = true;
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
    protected void onPostExecute(Object result) {
        if (lastError == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("nCount", unreadCount);
            broadcastIntent.setAction("MYWALLCOUNT_BADGE");
            context.sendBroadcast(broadcastIntent);
	    }
    }

    @Override
    public void onRequestFailed(Object response, IURLRequest request) {
        StatusInfo lastError = new StatusInfo();
        lastError.statusCode = -1;
        lastError.message = ((Exception)response).getLocalizedMessage();
        this.lastError = lastError;
        if (delegate != null) {
            delegate.onRequestFailed(response, request);
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        IResponse m_Response = request.getResponse();
        if (m_Response.getStatusCode() == 200 || m_Response.getStatusCode() == 201) {
            response = (JSONObject) m_Response.getBody();

            try {
                JSONObject badges = response.getJSONObject("badges");
                int unread = 0;
                if (badges.isNull("unread")) {
                    unread = 0;
                } else {
                    unread = badges.getInt("unread");
                }
                if (unread > 0) {
                    unreadCount = unread;
                } else {
                    unreadCount = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
