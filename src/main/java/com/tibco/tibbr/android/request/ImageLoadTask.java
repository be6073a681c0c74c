/*
 * Fetches a thumbnail's metadata with a GET in the background, then loads the image into an
 * ImageView. doInBackground takes a URL and the target view and builds a UrlRequest that calls
 * back onRequestFinished or onRequestFailed on this task. onRequestFinished builds a Thumbnail
 * from the first element of a JSON array body, and onPostExecute hands its URL to AQuery. When a
 * failure message mentions a missing peer certificate, a Handler message raises a dialog whose
 * buttons either retry the load with useCache set or log out.
 */
package com.tibco.tibbr.android.request;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Thumbnail;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.raweng.async.AsyncTaskBase;
import com.androidquery.AQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoadTask extends AsyncTaskBase<Object, Integer, Object>
    implements IRequestModel {

  private Thumbnail mediaInfo;
  /**
   * These fields are package-visible: RetryClickListener reads context, url and imageView, and
   * CancelClickListener reads context and errorReporter.
   */
  ImageView imageView;
  Context context;
  private StatusInfo result = null;
  private int requestCode;
  public boolean useCache;
  AppSettings preferences = AppSettings.getInstance();
  /**
   * The what code of the Handler message that opens the certificate dialog; onRequestFailed sends
   * it and handleMessage checks for it.
   */
  private int certErrorMessageId = 101;
  String url = null;
  TibbrUtils errorReporter;


  public ImageLoadTask(Context context) {
    this.context = context;
    this.errorReporter = new TibbrUtils(this.context);
  }


  @Override
  protected final Object doInBackground(Object... params) {

    try {
      result = null;
      url = (String) params[0];
      // params[1] must be the ImageView that onPostExecute later loads the image into.
      imageView = (ImageView) params[1];

      ResponseParser response = new ResponseParser();
      UrlRequest request = new UrlRequest(url, this, context);
      if(AppSettings.isValidateSslCert()) {
        // This will set keepAlive to value useCache.
        request.keepAlive = useCache;

      } else {
        // This will change the keepAlive to TRUE, a bypass to Valid Certificate check
        request.keepAlive = true;
      }

      try {
        request.headers = TibbrUtils.getDefaultHeaders();
        request.method = "GET";
        request.response = response;
        request.cacheable = false;
        request.execute();

      } catch (Exception ex) {
        Logger.getLogger(MessageRequest.class.getName()).log(Level.SEVERE,
            null, ex);
      }
    } catch (Exception ex) {
      Logger.getLogger(ImageLoadTask.class.getName()).log(Level.SEVERE, null,
          ex);
    }
    return null;
  }

  @Override
  public final void setStatus(int reqCode) {
    this.requestCode = reqCode;
  }

  @Override
  protected final void onPostExecute(Object result) {

    try {
      // mediaInfo is set only for a 200 or 201 response whose body is a JSON array, so any other
      // outcome leaves the view untouched.
      if (this.mediaInfo != null) {

        int loader = R.drawable.ic_missing_video;

        AQuery imgLoader = new AQuery(context);

        // AQuery loads the full thumbnail URL into imageView, with both of its caches off and
        // ic_missing_video as the fallback drawable.
        imgLoader.id(imageView)
            .image(TibbrUtils.buildFullUrl(mediaInfo.thumbnailUrl), false, false, 0,
                loader);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }
  
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs the task, and
   * handleMessage runs there, so the dialog is built on that thread whichever thread calls
   * onRequestFailed.
   */
  private Handler handler = new Handler() {
    public void handleMessage(android.os.Message msg) 
    {
       super.handleMessage(msg);
       if (msg.what == certErrorMessageId) {
         AlertDialog.Builder adb = new AlertDialog.Builder(context);
         // Not cancelable, so the user must pick retry or logout to close it.
         adb.setCancelable(false);
         adb.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
         adb.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
         adb.setPositiveButton(context.getString(R.string.yes_button), new RetryClickListener(ImageLoadTask.this));
         adb.setNegativeButton(context.getString(R.string.no_text_button), new CancelClickListener(ImageLoadTask.this));
         adb.show();
       }
    }
 };

  @Override
  public void onRequestFailed(Object _error, IURLRequest request) {
    StatusInfo status_info = new StatusInfo();
    status_info.statusCode = -1;
    // _error is either an Exception from the transport or the StatusInfo passed in by
    // onRequestFinished; a StatusInfo is stored as-is, so its HTTP status survives.
    status_info.message = (_error instanceof Exception) ? ((Exception) _error).getLocalizedMessage() : null;

    result = (_error instanceof StatusInfo) ? (StatusInfo) _error : status_info;
    if (_error instanceof Exception) {
      Exception exception = (Exception)_error;
      // Only a message containing "No peer certificate" raises the dialog; all other failures are
      // only reported.
      if(exception != null && exception.getMessage() != null && exception.getMessage().contains("No peer certificate")){
      handler.sendEmptyMessage(certErrorMessageId);
      }
    }
    errorReporter.sendDebugReport(_error.toString());
  }

  @Override
  public void onRequestFinished(IURLRequest request) {

    IResponse response = request.getResponse();
    JSONObject jResponse = null;
    // The body is either a JSON array, of which only the first object is read, or a single object.
    // An empty array makes getJSONObject(0) throw, which leaves jResponse null, so nothing more
    // happens.
    if (response.getBody() instanceof JSONArray) {

      JSONArray listOfObjects = (JSONArray) response.getBody();

      try {
        jResponse = listOfObjects.getJSONObject(0);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      jResponse = (JSONObject) response.getBody();

    }
    String errorReason = null;

    if (jResponse != null) {

      if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {

        // A Thumbnail is built only when the body was an array; a 200 with a plain object body
        // leaves mediaInfo null.
        if ((response.getBody() != null)
            && (response.getBody() instanceof JSONArray)) {
          mediaInfo = new Thumbnail(jResponse);
        }

      } else {

        try {

          if (!jResponse.isNull("error")) {
            errorReason = jResponse.getString("error");
            errorReporter.sendDebugReport(errorReason);
          } else if (!jResponse.isNull("errors")) {
            JSONObject err = jResponse.getJSONObject("errors");
            errorReason = err.getString("error");
            errorReporter.sendDebugReport(errorReason);
          }
        } catch (Exception e) {
          errorReporter.sendDebugReport(e.toString());
          e.printStackTrace();
        }
        StatusInfo status_info = new StatusInfo();
        status_info.statusCode = response.getStatusCode();
        status_info.message = errorReason;

        result = status_info;

        // The HTTP error is passed through onRequestFailed, so it is reported and stored the same
        // way as a transport failure, and it is kept there as result.
        if (result != null) {
          onRequestFailed(result, request);

        }
      }

    }

  }
}
