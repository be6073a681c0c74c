package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends one authenticated request (like, unlike, star, delete, vote...) with the method the
 * caller gives. Started with execute(url, httpMethod, tag) or execute(url, httpMethod, tag,
 * List&lt;NameValuePair&gt; form). The tag comes back as the request's tag. 200/201 go to
 * delegate.onRequestFinished; anything else to delegate.onRequestFailed with an Exception whose
 * message is the server's error text.
 */
public class RequestTask3 extends AsyncTaskBase<Object, Integer, Object>
        implements IRequestModel {

    private final Context context;
    public IRequestDelegate delegate;
    /**
     * With SSL certificate validation on, this becomes the request's keepAlive: callers set it
     * when they retry after the user accepted the server certificate.
     */
    public boolean useCache;
    /** The message the request acts on, kept for the delegate. */
    public Message2 message;
    /** The list the message belongs to, kept for the delegate. */
    public MessageDataSource dataSource;
    /** Last HTTP status reported by the request. */
    public int statusCode;

    public RequestTask3(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            cancel(true);
            if (delegate != null) {
                delegate.onRequestFailed(new Exception(context.getString(R.string.no_internet_connection_error_text)), null);
            }
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            buildRequest(params).execute();
        } catch (Exception e) {
            Logger.getLogger(RequestTask3.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    /**
     * Builds the request from the execute arguments: url, method, tag and an optional form list.
     */
    protected UrlRequest buildRequest(Object... params) {
        UrlRequest request = new UrlRequest((String) params[0], this, context);
        request.keepAlive = !AppSettings.isValidateSslCert() || useCache;
        request.method = (String) params[1];
        request.resultText = (String) params[2];
        if (params.length > 3) {
            request.params = (List<NameValuePair>) params[3];
        }
        request.headers = TibbrUtils.getDefaultHeaders();
        request.response = new ResponseParser();
        return request;
    }

    @Override
    public void setStatus(int code) {
        statusCode = code;
    }

    @Override
    public void onRequestFailed(Object err, IURLRequest request) {
        if (delegate != null) {
            delegate.onRequestFailed(err, request);
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        IResponse response = request.getResponse();
        int code = response.getStatusCode();
        if (code == 200 || code == 201) {
            if (delegate != null) {
                delegate.onRequestFinished(request);
            }
            return;
        }
        String text = context.getString(R.string.error_message_error_text);
        Object body = response.getBody();
        if (body instanceof JSONObject) {
            JSONObject json = (JSONObject) body;
            JSONObject errors = json.optJSONObject("errors");
            if (!json.isNull("error")) {
                text = json.optString("error");
            } else if (errors != null && !errors.isNull("error")) {
                text = errors.optString("error");
            }
        }
        onRequestFailed(new Exception(text), request);
    }
}
