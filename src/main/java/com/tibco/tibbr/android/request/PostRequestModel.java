/*
 * Sends one POST on a background task and reports the outcome to `delegate` and the user.
 * `doInBackground` takes a URL, a form-parameter list and a raw body, and builds a `UrlRequest`
 * that is given this model. When all three header fields are set, it also attaches a file. The
 * model's `onRequestFailed` and `onRequestFinished` callbacks record failures as a `StatusInfo` in
 * `result`, which `onPostExecute` shows as a toast. Callers set `delegate`, `useCache` and the
 * header fields before execution.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public final class PostRequestModel extends AsyncTaskBase<Object, Integer, Object>
    implements IRequestModel {

  private int progress;

  /**
   * The context.
   */
  private Context context = null;

  /**
   * The url.
   */
  private String url = null;

  /**
   * The request body.
   */
  private List<NameValuePair> params;

  /**
   * The body.
   */
  private String body;

  /**
   * The result.
   */
  StatusInfo result = null;

  /**
   * Request Delegates.
   */
  public IRequestDelegate delegate;
  
  final int TYPE_SINGLE = 1, TYPE_MULTI = 2;

  /**
   * Holds the localized message of the last exception passed to `onRequestFailed`.
   */
  String lastError = null;

  private String detail = "";
 
  /**
   * The use cache.
   */
  public boolean useCache;
  
  /**
   * `headerKey`, `headerValue` and `headerSuffix` must all be non-null for `doInBackground` to
   * call `addFile`; if any is null, no file is attached.
   */
  public String headerKey = null;
  
  
  public String headerValue = null;
  
  
  public String headerSuffix = null;
  // Error Object
  private JSONObject errorsObject = null;
  
  /**
   * The tibbr utils.
   */
  private TibbrUtils errorReporter;

  /**
   * Instantiates a new post request.
   * 
   * @param context
   *          the context
   */
  public PostRequestModel(Context context) {
    this.context = context;
    errorReporter = new TibbrUtils(this.context);
  }
  
  

  /**
   * Run an asynchronous http request.
   * 
   * @param Objects
   *          the objects
   */
  @Override
  protected final Object doInBackground(Object... Objects) {

    // `Objects` must hold the URL at index 0, a `List<NameValuePair>` at 1 and the body string at
    // 2. A short array or a wrong type throws, is logged here, and no request is sent.
    try {
      // Cleared so a `StatusInfo` left by an earlier run cannot trigger another toast in
      // `onPostExecute`.
      result = null;
      this.url = (String) Objects[0];
      this.params = (List<NameValuePair>) Objects[1];
      this.body = (String) Objects[2];

      ResponseParser parser = new ResponseParser();

      UrlRequest request = new UrlRequest(this.url, this, this.context);
      // `keepAlive` follows `useCache` only while SSL certificate validation is on; otherwise it
      // is forced to true.
      if (AppSettings.isValidateSslCert()) {
        request.keepAlive = this.useCache;
      } else {
        request.keepAlive = true;
      }
      try {
        request.resultText = this.body;
        request.headers = TibbrUtils.getDefaultHeaders();
        request.method = "POST";
        request.response = parser;
        request.params = this.params;
        request.cacheable = false;
        if (headerKey!=null && headerValue!=null && headerSuffix!=null){
        	request.addFile(headerKey, headerValue, headerSuffix);
        }
        request.execute();
      } catch (Exception e) {
        Logger.getLogger(PostRequestModel.class.getName()).log(
            Level.SEVERE, null, e);
      }

    } catch (Exception e) {
      Logger.getLogger(PostRequestModel.class.getName()).log(Level.SEVERE,
          null, e);
    }

    // The return value is always null; the outcome travels through `result` and the delegate
    // callbacks instead.
    return null;
  }

  /**
   * Called when the request is about to execute.
   */
  @Override
  protected final void onPreExecute() {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

  
    // With no active network the task cancels itself, so no request is attempted.
    if (activeNetwork == null) {
      cancel(true);
    }

  }

  @Override
  public final void setStatus(int requestCode) {
    progress = requestCode;
  }

  /**
   * Called when UI logic is to be executed this method can perform operations
   * like notifying the user based on the result.
   * 
   * @param object
   *          the result
   */
  @Override
  protected final void onPostExecute(Object object) {

    // A toast appears only for a non-blank message that does not contain "No peer certificate";
    // those certificate failures stay silent.
    if (result != null && result.message != null
        && result.message.trim().toString().length() > 0
        && !result.message.contains("No peer certificate")) {
      Toast.makeText(this.context, result.message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Called when the request fails.
   * 
   * @param error
   *          The error.
   * @param urlRequest
   *          The UrlRequest
   */
  @Override
  public final void onRequestFailed(Object error, IURLRequest urlRequest) {
    // `error` is assumed to be an `Exception`. Status -1 marks a transport failure, as opposed to
    // an HTTP status code.
    StatusInfo status = new StatusInfo();
    status.statusCode = -1;
    status.message = ((Exception) error).getLocalizedMessage();
    this.result = status;
    this.lastError = ((Exception) error).getLocalizedMessage();

    if (delegate != null) {
      delegate.onRequestFailed(error, urlRequest);
    }
    errorReporter.sendDebugReport(error.toString());
  }

  /**
   * Called when the request completes.
   * 
   * @param urlRequest
   *          The UrlRequest
   */
  @Override
  public final void onRequestFinished(IURLRequest urlRequest) {

    IResponse response = urlRequest.getResponse();
    // Only 200 and 201 count as success; any other status goes down the failure path below.
    if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
      JSONObject errorObject = (JSONObject) response.getBody();
      String errorMessage = null;
      // A blank top-level "error" leaves `errorMessage` null, but the debug report is still sent
      // with that null.
      try {
        if (!errorObject.isNull("error")) {
          if (errorObject.getString("error").toString().trim().length() > 0) {
            errorMessage = errorObject.getString("error");
          }
          errorReporter.sendDebugReport(errorMessage);
        } 
      } catch (Exception e) {
        errorReporter.sendDebugReport(e.toString());
        e.printStackTrace();
      }
      // A non-null "errors.error" replaces the top-level message. For example,
      // {"error":"A","errors":{"error":"B"}} yields "B". When "errors" is absent, the exception is
      // swallowed and the earlier message stands.
      try {
        errorsObject = errorObject.getJSONObject("errors");

        if(errorsObject != null){
            if(!errorsObject.isNull("error")){
                errorMessage = errorsObject.getString("error");
                errorReporter.sendDebugReport(errorMessage);
            }
        }
      } catch (Exception e) {
      }

      // The delegate receives this `StatusInfo` as its error object, not an `Exception`.
      StatusInfo status = new StatusInfo();
      status.statusCode = response.getStatusCode();
      status.message = errorMessage;
      result = status;
      if (this.delegate != null) {
        delegate.onRequestFailed(result, urlRequest);
      }

    } else {
  	  // Success path: the delegate reads the parsed body from `urlRequest` itself.
  	  delegate.onRequestFinished(urlRequest);
    }

  }

}
