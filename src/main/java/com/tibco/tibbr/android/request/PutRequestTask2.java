/*
 * Sends a PUT whose body is a raw string from a background thread, reports the result to an
 * IRequestDelegate, and can show a failure message as a toast. onPreExecute cancels the task when
 * no network is active. doInBackground reads the URL and the body from its arguments and builds a
 * UrlRequest that calls back onRequestFinished or onRequestFailed on this task. Those callbacks
 * set result, which onPostExecute reads to decide on the toast. useCache is set before execute.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.raweng.async.AsyncTaskBase;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PutRequestTask2 extends AsyncTaskBase<Object, Integer, Object>
    implements IRequestModel {

  private Context context;
  private StatusInfo result = null;
  final PutRequestTask2 self;
  private int requestCode;
  private String url = null;
  private String body;
  private TibbrUtils errorReporter;

  public IRequestDelegate delegate;

  public boolean useCache;

  public PutRequestTask2(Context context, IRequestDelegate delegate) {
    this.context = context;
    self = this;   // is this use needed?
    this.delegate = delegate;
    this.errorReporter = new TibbrUtils(this.context);
  }


  @Override
  protected final Object doInBackground(Object... params) {

    try {
      result = null;
      url = (String) params[0];
      // params[1] is the request body; it is passed to the request as resultText.
      body = (String) params[1];

      ResponseParser response = new ResponseParser();
      UrlRequest request = new UrlRequest(url, this, context);
      if (AppSettings.isValidateSslCert()) {
        // This will set KeepAlive to value useCache
        request.keepAlive = this.useCache;

      } else {
        // This will change the keepAlive to TRUE, a bypass to Valid Certificate check
        request.keepAlive = true;
      }

      try {
        request.headers = TibbrUtils.getDefaultHeaders();
        request.method = "PUT";
        request.resultText = body;
        request.response = response;
        request.cacheable = false;
        request.execute();

      } catch (Exception ex) {
        Logger.getLogger(PutRequestTask2.class.getName()).log(Level.SEVERE,
            null, ex);
      }
    } catch (Exception ex) {
      Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE, null,
          ex);
    }
    return null;
  }

  @Override
  protected final void onPreExecute() {
	// check for internet connection before executing request
	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	// No active network means a toast, a failure callback with an empty-string error and a null
	// request, and cancellation; delegate must be non-null here.
	if(networkInfo == null){
		Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
		delegate.onRequestFailed("", null);
		cancel(true);
	}
  }


  @Override
  public final void setStatus(int reqCode) {
    this.requestCode = reqCode;
  }

  @Override
  protected final void onPostExecute(Object result) {

    // result is assigned a StatusInfo only on the failure paths, so a toast appears only for a
    // failure that carries a message; failures containing "No peer certificate" stay silent.
    if (this.result != null) {
      if (this.result.message != null) {
        if (!this.result.message.contains("No peer certificate")) {
          Toast.makeText(context, this.result.message, Toast.LENGTH_SHORT).show();
        }
      }
    }

  }

  @Override
  public void onRequestFailed(Object _error, IURLRequest request) {
    StatusInfo status_info = new StatusInfo();
    status_info.statusCode = -1;
    // A null _error gives a null message and skips the delegate; a non-null one must be an
    // Exception for this cast.
    status_info.message = (_error != null) ? ((Exception) _error).getLocalizedMessage() : null;

    result = status_info;
    if (_error != null){
      delegate.onRequestFailed(_error, request);
    }
    // String.valueOf lets a null _error be reported as the text "null" instead of throwing.
    errorReporter.sendDebugReport(String.valueOf(_error));
  }

  @Override
  public void onRequestFinished(IURLRequest request) {

    IResponse response = request.getResponse();

    JSONObject jResponse = (JSONObject) response.getBody();
    String errorReason = null;

    // A null body ends handling with no callback and leaves result unchanged, even for a 200
    // status.
    if (jResponse != null) {

      if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {
        delegate.onRequestFinished(request);

      } else {
        try {

          // The reason comes from a top-level "error" string or from "error" inside an "errors"
          // object, and it reaches the delegate wrapped in a new Exception. With neither field
          // present, no failure callback is made, and only result records the status.
          if (! jResponse.isNull("error")) {
            errorReason = jResponse.getString("error");
            if(delegate != null){
                delegate.onRequestFailed(new Exception(errorReason), request);
            }
            errorReporter.sendDebugReport(errorReason);
          } else if (! jResponse.isNull("errors")) {
            JSONObject err = jResponse.getJSONObject("errors");
            errorReason = err.getString("error");
            if(delegate != null){
                delegate.onRequestFailed(new Exception(errorReason), request);
            }
            errorReporter.sendDebugReport(errorReason);
          }
        } catch (Exception e) {
          errorReporter.sendDebugReport(e.toString());
          e.printStackTrace();
        }
        // result carries the HTTP status to onPostExecute; a null reason means no toast is shown.
        StatusInfo status_info = new StatusInfo();
        status_info.statusCode = response.getStatusCode();
        status_info.message = errorReason;

        result = status_info;

      }

    }

  }
}
