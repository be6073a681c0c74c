/*
 * Downloads the chat roster as a JSON array and adds its users to the local roster table, then
 * broadcasts that roster items were added. doInBackground marks AppConstants.currentSelection as
 * Running and starts a cacheable GET whose callbacks come back to onRequestFailed or
 * onRequestFinished. On a 200 or 201 with a body, onRequestFinished deletes the roster table and
 * inserts each listed user who has no row yet and is not the logged-in user. handler then sends
 * the ALLROSTER_ITEM_ADDED broadcast and sets currentSelection to Finish, while failures set
 * Finish directly. onPostExecute clears ConnectionService.isUsersUpdating.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.chat.ConnectionService;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.raweng.async.AsyncTaskBase;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RosterSyncTask extends AsyncTaskBase<Object, Integer, Object>
                            implements IRequestModel {

    Context context;
    public boolean useCache;
    String requestTag, url;
    public IRequestDelegate delegate;
    private ChatDatabaseAdapter database;
    /**
     * includeAll is false unless a caller sets it, which gives presenceStatus 0, and true gives 2.
     * isNewEntry is reset for every array entry.
     */
    boolean isNewEntry = true, includeAll;
    int presenceStatus = 0;
    private String toastMessage=null;
    /**
     * Message code that makes handler show toastMessage.
     */
    final int messageWhat = 11;
   
    private TibbrUtils logger;

    private int priority;

    public RosterSyncTask(Context context) {
        this.context = context;
        logger = new TibbrUtils(this.context);
        database = new ChatDatabaseAdapter(this.context);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        
        // params[0] is the URL and params[1] the tag passed as resultText. These casts run outside
        // any try, so a wrong type or a short array throws out of doInBackground.
        url = (String) params[0];
        requestTag = (String) params[1];
        
        // Stays Running until a failure or the success broadcast sets it to Finish.
        AppConstants.currentSelection = "Running";
        
        ResponseParser response = new ResponseParser();
        UrlRequest request = new UrlRequest(url,this,context);
        // With validation on, keepAlive follows useCache, which is false unless set. With
        // validation off, keepAlive is always true.
        if(AppSettings.isValidateSslCert()){
            request.keepAlive = useCache;
        }else{
            request.keepAlive = true;
        }
        
        try {
            request.headers = TibbrUtils.getDefaultHeaders();
            request.method = "GET";
            request.resultText = requestTag;
            request.response = response;
            request.cacheable = true;
            request.execute();
        } catch(Exception e) {
            Logger.getLogger(RosterSyncTask.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }
    
    @Override
    protected final void onPreExecute() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if ( ni == null ) {
            cancel(true);
        }
    }
    
    @Override
    public final void setStatus(int priority) {
        this.priority = priority;
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        
        // Clears the shared updating flag once the background step has returned.
        ConnectionService.isUsersUpdating = false;
        
    }

    @Override
    public void onRequestFailed(Object response, IURLRequest request) {
        
        if (this.delegate != null) {
            this.delegate.onRequestFailed(response, request);
        }      
        // A what of 0 matches neither handler branch, so a failure brings no broadcast or toast.
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);
        AppConstants.currentSelection = "Finish";
        logger.sendDebugReport(response.toString());
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        Message msg = new Message();
        IResponse response = request.getResponse();
        JSONArray jsonArray = (JSONArray) response.getBody();
        // A null body or a status other than 200 or 201 ends here with no delegate call, and
        // currentSelection stays Running.
        if (jsonArray == null || (!(response.getStatusCode() == HttpStatus.SC_OK || response.getStatusCode() == HttpStatus.SC_CREATED))) {
            
        } else {
            try {
                database.open(false);
                database.deleteRosterTable();
                for (int index = 0; index < jsonArray.length(); ++index) {
                    // getJSONObject sits outside the per-entry try. A non-object element throws
                    // JSONException to the outer catch, which skips database.close, the broadcast
                    // and the delegate.
                    JSONObject objItem = jsonArray.getJSONObject(index);
                    try {                     
                        // Missing or null fields stay as empty strings instead of failing the
                        // entry.
                        String loginId = "", name = "", status = "", modelUserImage = "";
                        if (!objItem.isNull("login")) {
                            loginId = objItem.getString("login");
                        }
                        if (!objItem.isNull("name")) {
                            name = objItem.getString("name");
                        }
                        if (!objItem.isNull("image")) {
                            modelUserImage = objItem.getString("image");
                        }
                        if (!objItem.isNull("status")) {
                            status = objItem.getString("status");
                        }
                        
                        // modelUserImage is never null here, so every entry goes through
                        // buildFullUrl, including entries without an image.
                        if (modelUserImage != null) {
                            modelUserImage = TibbrUtils.buildFullUrl(modelUserImage);                            
                        }
                        
                        Cursor cur = database.fetchARosterEntry(loginId);

                        isNewEntry = true;
                        // Any row returned for this login id marks the entry as existing, and the
                        // cursor is only drained, not read.
                        while (cur.moveToNext()) {                                                        
                            isNewEntry = false;                                                        
                        }
                        cur.close();  
                        if(!includeAll)
                            presenceStatus = 0;
                        else
                            presenceStatus = 2;
                        
                        if (isNewEntry) {
                            // The signed-in user is left out, using a comparison that ignores
                            // case. Every inserted row starts with presence unavailable and the
                            // presenceStatus chosen above.
                            if(!loginId.equalsIgnoreCase(AppSettings.getLoggedInUserLoginName())){
                                database.insertRosterEntries(name, loginId, "unavailable", status, presenceStatus, 0, modelUserImage);
                            }
                            
                        }

                    } catch (Exception e) {
                        // A bad entry is printed and skipped, and the rest of the array is still
                        // processed.
                        e.printStackTrace();
                    }
                }
                database.close();
                // A what of 1 makes handler broadcast ALLROSTER_ITEM_ADDED and set Finish.
                msg.what = 1;
                handler.sendMessage(msg);
                // delegate is optional on this path.
                if (delegate != null) {
                    delegate.onRequestFinished(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Built with the no-argument constructor, so messages run on the Looper of the thread that
     * created this task.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if(msg.what == 1){
                Intent intent = new Intent();
                intent.setAction("com.raweng.chat.ALLROSTER_ITEM_ADDED");
                context.sendBroadcast(intent);
                AppConstants.currentSelection = "Finish";
            } else if (msg.what == messageWhat) {
                if (toastMessage != null && toastMessage.toString().trim().length() > 0) {
                    Toast.makeText(context, toastMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
