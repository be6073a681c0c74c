/*
 * Runs a POST through UrlRequest from doInBackground with this object as the request's delegate,
 * so results arrive through setStatus, onRequestFailed and onRequestFinished, not through the
 * task's return value. onRequestFinished maps each user's status to an availability pair, writes
 * it through ChatDatabaseAdapter, then broadcasts the online count it reads back. execute must get
 * the url, form list and tag in that order.
 */
package com.tibco.tibbr.android.chat;

import android.content.Context;
import android.content.Intent;

import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.raweng.async.AsyncTaskBase;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the presence of chat users (form users[] and tenant, POSTed), stores each
 * returned {login, status} in the roster table and broadcasts the new online count.
 */
public class UserPresenceStatusRequest extends AsyncTaskBase<Object, Integer, Object>
        implements IRequestModel {

    private final Context context;
    /** Use-cache flag: with SSL validation on it becomes the request's keepAlive. */
    public boolean enabled;
    /** Last HTTP status reported by the request. */
    public int statusCode;

    public UserPresenceStatusRequest(Context context) {
        this.context = context;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // params are the url, the form list and the request tag.
        try {
            UrlRequest request = new UrlRequest((String) params[0], this, context);
            // When SSL validation is off, keepAlive is true whatever enabled holds.
            request.keepAlive = !AppSettings.isValidateSslCert() || enabled;
            request.headers = TibbrUtils.getDefaultHeaders();
            request.method = "POST";
            request.params = (List<NameValuePair>) params[1];
            request.resultText = (String) params[2];
            request.response = new ResponseParser();
            request.execute();
        } catch (Exception e) {
            // Any exception, including a ClassCastException from wrongly typed params, is only
            // logged; the task still returns null.
            Logger.getLogger(UserPresenceStatusRequest.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    @Override
    public void setStatus(int code) {
        statusCode = code;
    }

    @Override
    public void onRequestFailed(Object err, IURLRequest request) {
        Logger.getLogger(UserPresenceStatusRequest.class.getName()).log(Level.WARNING, String.valueOf(err));
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        int code = request.getResponse().getStatusCode();
        Object body = request.getResponse().getBody();
        // A status other than 200 or 201, or a body that is not an array, leaves the database
        // untouched and sends no broadcast.
        if ((code != 200 && code != 201) || !(body instanceof JSONArray)) {
            return;
        }
        JSONArray users = (JSONArray) body;
        ChatDatabaseAdapter database = new ChatDatabaseAdapter(context);
        database.open(false);
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            // isNull is true for a missing login as well as a JSON null one.
            if (user == null || user.isNull("login")) {
                continue;
            }
            String status = user.optString("status", "offline");
            // For example, "away" is stored as available/away, while a missing status (defaulted
            // to "offline") or "unavailable" is stored as unavailable/offline.
            boolean offline = status.equals("offline") || status.equals("unavailable");
            database.updatePresence(user.optString("login"), offline ? "unavailable" : "available",
                    offline ? "offline" : status);
        }
        // The count is read after every update and before close, so it includes this response's
        // writes.
        int onlineCount = database.getOnlineChatCount();
        database.close();
        Intent intent = new Intent("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
        intent.putExtra("online", onlineCount);
        context.sendBroadcast(intent);
    }
}
