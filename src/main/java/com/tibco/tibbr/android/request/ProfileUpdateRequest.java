/*
 * Sends a profile update as a background PUT with form parameters and optional credentials. It
 * reports the outcome to a delegate and, when the context is a UIEditProfile, to that screen.
 * onPreExecute shows the screen's saving overlay, or cancels when there is no active network. The
 * request calls back onRequestFinished or onRequestFailed on this object; failures fill
 * errorMessage and post to messageHandler, which signals the screen's own handler. onPostExecute
 * then shows errorMessage in an alert and passes it to the delegate.
 */
package com.tibco.tibbr.android.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIEditProfile;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents requests used to update profile details.
 */
public class ProfileUpdateRequest extends AsyncTaskBase<Object, Integer, Object> 
		implements IRequestModel {

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public ProfileUpdateRequest(Context context) {
		this.context = context;
		fileStore = new TibbrUtils(this.context);
	}
	
	private Context context = null;
	/**
	 * Form parameters taken from params[1]; they are attached to the request only when the list is
	 * non-empty.
	 */
	private List<NameValuePair> params;
	private String  url = null,endpoint;
	/**
	 * Set through setCredentials and used only when all three are non-null.
	 */
	private String authUser,authPassword,authRealm;

	public IRequestDelegate delegate;
	public boolean useCache;
	
	StatusInfo error = null; 
	
	final int savingState = 1;
	final int doneState = 2;
	
	String errorMessage = null;
	private JSONObject responseJson;
	private JSONObject errorsJson;
	private TibbrUtils fileStore;

	/**
	 * A Handler made without a Looper argument binds to the thread that builds this request, so
	 * construction must happen on a thread with a Looper. Every message, whatever its content,
	 * sends empty message 0 to UIEditProfile's handler; for any other context it does nothing.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(ProfileUpdateRequest.this.context instanceof UIEditProfile)
			{
				final UIEditProfile uiEditProfile = (UIEditProfile)ProfileUpdateRequest.this.context;	
				uiEditProfile.handler.sendEmptyMessage(0);
			}
		}
	};

	private int statusCode;

	/**
	 * Set http status code.
	 * 
	 * @param statusCode
	 */
	@Override
	public void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
protected Object doInBackground(Object... params) {
    
    try{
    	
			error = null;
			// params must hold the URL, a List of NameValuePair and the endpoint string, in that
			// order.
			url = (String)params[0];
			this.params = (List<NameValuePair>)params[1];
			endpoint = (String)params[2];
			
			final ResponseParser parser = new ResponseParser();
			
			final UrlRequest request = new UrlRequest(url, this, this.context);
			if( AppSettings.isValidateSslCert() ) {
				request.keepAlive = this.useCache;
			} else {
				request.keepAlive = true;
			}
			
			try {
					request.resultText = endpoint;
					request.headers = TibbrUtils.getDefaultHeaders();
										
					request.method = "PUT";
					request.response = parser;
					
					if(this.params.size() > 0){
					request.params = this.params;
					}
										
					request.cacheable = false;
					if(authUser != null && authPassword != null && authRealm != null){
						request.addFile(authUser, authPassword, authRealm);
					}
					
					request.execute();
				
			} catch (Exception e) {
				Logger.getLogger(ProfileUpdateRequest.class.getName()).log(Level.SEVERE, null, e);

			}
		
		
    }catch(Exception e){
        Logger.getLogger(ProfileUpdateRequest.class.getName()).log(Level.SEVERE, null, e);
    }
    return null;
}

@Override
protected void onPreExecute() { 
	  ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	  if(activeNetInfo == null) {
		  	 cancel(true);
	       return;
	  }
	  else
	  {
		  if(this.context instanceof UIEditProfile)
		  {
			  UIEditProfile uiEditProfile = (UIEditProfile) this.context;
			  uiEditProfile.loadingText.setText(uiEditProfile.context.getResources().getString(R.string.saving_text));
			  uiEditProfile.loadingContainer.setVisibility(View.VISIBLE);
			  uiEditProfile.loadingContainer.bringToFront();
		  }
	  }

}

@Override
protected void onPostExecute( Object result){
	super.onPostExecute(result);

	// Nothing is shown when errorMessage is null or blank, which includes a successful response,
	// since that clears it.
	if(this.errorMessage != null && this.errorMessage.trim().length() > 0){
		try {
			
			final String errorMessage = this.errorMessage;
			if(!errorMessage.contains("No peer certificate"))
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(errorMessage)
				       .setCancelable(true)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				           }
				       });
				final AlertDialog alert = builder.create();
				alert.show();
			}
			
			// Transport failures (status -1) already reached the delegate in onRequestFailed, so
			// only other failures are passed on here, as the message string rather than an
			// exception. Server errors parsed in the else branch leave error null, so they are
			// passed on here.
			if(this.error == null || this.error.statusCode != -1)
				this.delegate.onRequestFailed(this.errorMessage,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/**
 * Must be called before execute, because doInBackground reads these fields.
 */
public void setCredentials(String authUser, String authPassword, String authRealm){
	this.authUser = authUser;
	this.authPassword = authPassword;
	this.authRealm = authRealm;
}

@Override
public void onRequestFailed(Object error,IURLRequest aRequest) {
	
	final StatusInfo statusInfo = new StatusInfo();
	statusInfo.statusCode = -1;
	// error must be an Exception, as the cast requires. Its localized message becomes both the
	// status message and the dialog text.
	statusInfo.message = ((Exception)error).getLocalizedMessage();
	this.error = statusInfo;
	this.errorMessage = ((Exception)error).getLocalizedMessage();
	messageHandler.sendEmptyMessage(0);
	
	
	if(this.delegate!=null)
		this.delegate.onRequestFailed(error,aRequest);
	
	//Sending debug report
	fileStore.sendDebugReport(error.toString());
}

@Override
public void onRequestFinished(IURLRequest aRequest) {
	final IResponse response = aRequest.getResponse();

			// Cleared first, so a successful response leaves nothing for onPostExecute to display.
			this.errorMessage = null;
	
			if(response.getStatusCode() == 200 || response.getStatusCode() == 201 ) 
			{
				
				// Success calls the delegate without a null check, so a delegate must be set
				// before execute.
				this.delegate.onRequestFinished(aRequest);
			}
			else
			{
				// Check that the response is a JSONObject before casting it to one
				if (response.getBody() instanceof JSONObject) {
					try {
						this.responseJson = (JSONObject)response.getBody();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Non-JSON error bodies end here with errorMessage null, so no dialog appears
					// and the screen is not signalled.
					return;
				}
				
				if(response.getStatusCode() == 200 || response.getStatusCode() == 201){
					String errorsMessage = null;
					try 
					{
						if(!responseJson.isNull("error"))
						{			    	
					    	errorsMessage=responseJson.getString("error");
					    	if(this.delegate!=null)
								this.delegate.onRequestFailed(errorsMessage,aRequest);
					    	
					    	//Sending debug report
					    	fileStore.sendDebugReport(errorsMessage);
						}
						else if(!responseJson.isNull("errors"))
						{
					    	JSONObject errors =responseJson.getJSONObject("errors");
					    	errorsMessage=errors.getString("error");
					    	if(this.delegate!=null)
								this.delegate.onRequestFailed(errorsMessage,aRequest);
					    	
					    	//Sending debug report
					    	fileStore.sendDebugReport(errorsMessage);
						}
					} 
					catch (Exception e) {
						//Send debug report
				    	fileStore.sendDebugReport(e.toString());
						e.printStackTrace();
					}
					
					final StatusInfo statusInfo = new StatusInfo();
					statusInfo.statusCode = response.getStatusCode();
					statusInfo.message = errorsMessage;
					this.error = statusInfo;
				}
				else{
					
					try 
					{
						// A missing errors object is ignored, leaving errorsJson null so the
						// top-level error key is tried instead.
						this.errorsJson = responseJson.getJSONObject("errors");
					} 
					catch (Exception e) {
					}
					
					try {
						
						// The generic error string is the default when nothing more specific is
						// found. If errors.error is an array of several strings they are joined
						// with newlines, so ["a","b"] puts a and b on separate lines. A single
						// element is used as it is, an empty array keeps the default, and any
						// other value is read with getString.
						this.errorMessage = this.context.getString(R.string.error_message_error_text);
						
						if(this.errorsJson != null && !this.errorsJson.isNull("error")){
							if(this.errorsJson.get("error") instanceof JSONArray)
							{
								int length = this.errorsJson.getJSONArray("error").length();
								if(length > 1){
									for(int i = 0; i < length; i++){
										this.errorMessage = (i == 0 ? "" : this.errorMessage + "\n") + (String) this.errorsJson.getJSONArray("error").get(i);
									}								
								}else{
									if(length > 0)
									this.errorMessage = (String) this.errorsJson.getJSONArray("error").get(0);									
								}
							}else{
								if(this.errorsJson.get("error") instanceof JSONObject){
									this.errorMessage = this.errorsJson.getString("error");
								}else{
									this.errorMessage = this.errorsJson.getString("error");
								}
							}
						}else{
							// With no errors.error, a non-blank top-level error is used. If that
							// key is absent, get throws, the exception is caught, and the default
							// message stays.
							if(responseJson.get("error") != null && responseJson.getString("error").trim().length() > 0){
								this.errorMessage = responseJson.getString("error");
							} 
						}
							
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The screen is signalled for every non-2xx JSON error response, after
					// errorMessage has been set for onPostExecute.
					this.messageHandler.sendEmptyMessage(0);
				}
			}
	
}
}
