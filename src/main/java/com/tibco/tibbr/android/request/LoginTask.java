/*
 * Authenticates a user against the server off the main thread, using either a login and password
 * or a SAML response read from a stream. doInBackground builds a POST to the login path and hands
 * itself to UrlRequest as the IRequestModel, so the outcome comes back through onRequestFinished
 * or onRequestFailed. On success those callbacks copy the returned profile into AppSettings and
 * notify the delegate. On failure they store a text in errorMessage and post a message code to the
 * Handler, which shows a toast or a certificate dialog on the login screen.
 */
package com.tibco.tibbr.android.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.SslSocketFactory;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.HeaderGroup;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This AsyncTask is used to verify the user credentials.<br>
 * 
 * You can authenticate user against a basic login (username/password) or via SAML. 
 * This task extends AsyncTaskBase and provides methods to authenticate user.
 * 
 */
public class LoginTask extends AsyncTaskBase<Object, Object, Object> implements
		IRequestModel {
	/**
	 * Read only when AppSettings says SSL certificates are validated; it then becomes the
	 * request's keepAlive flag.
	 */
	public boolean trustCertificates;
	/**
	 * Told of the outcome after AppSettings and the UI message have been handled; the failure
	 * paths check it for null first.
	 */
	public IRequestDelegate delegate;
	private Context context = null;
	private String login;
	private String password;
	private boolean rememberLogin;
	/**
	 * Read in full and posted as the SAML response only when login is null.
	 */
	private InputStream samlStream;
	private int requestCode;
	private int port;
	private String baseUrl;
	private String domainName;
	private String errorMessage = null;
	private TibbrUtils utils;
	/**
	 * Literal default kept when the response's tenant object has no name.
	 */
	private String tenantName = "tibbr";

	/**
	 * The context serves system services, resources and toasts; screen-specific calls happen only
	 * when it is a UILoginScreen.
	 */
	public LoginTask(Context context) {
		this.context = context;
		utils = new TibbrUtils(this.context);
	}

	/**
	 * Called from the main thread before the task runs; cancels the task when there is no network.
	 */
	@Override
	protected final void onPreExecute() {
		// Only a null NetworkInfo counts as offline; the state of an existing network is not
		// inspected.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info == null) {
			Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text),
					Toast.LENGTH_SHORT).show();
			cancel(true);
			if (context instanceof UILoginScreen) {
				((UILoginScreen) context).hideLoading();
			}
		}
	}


	/**
	 * list of parameters param[0] base url param[1] domain name param[2] login
	 * id param[3] password param[4] port number
	 */
	@Override
	protected final Object doInBackground(Object... param) {
		try {
			// Seven positional arguments are cast in this order; a missing entry or wrong type
			// throws, and the outer catch logs it and returns null without sending a request.
			baseUrl = (String) param[0];
			domainName = (String) param[1];
			login = (String) param[2];
			password = (String) param[3];
			port = (Integer) param[4];
			rememberLogin = (Boolean) param[5];
			samlStream = (InputStream) param[6];

			String urlStr = this.baseUrl + domainName
					+ "/a"
					+ ApiUrls.getLoginPath();

			UrlRequest urlRequest = new UrlRequest(urlStr,this,context); 
			
			// With validation on, keepAlive mirrors trustCertificates; with validation off it is
			// always true.
			if (AppSettings.isValidateSslCert()) {
				urlRequest.keepAlive = this.trustCertificates;
			} else {
				urlRequest.keepAlive = true;
			}
			try { 
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				
				// A null login is what selects SAML, so SAML callers pass null as the third
				// argument and the stream as the seventh.
				if(this.login!=null){ //Login w/ username-password
					nameValuePairs.add(new BasicNameValuePair("params[login]", login));
					nameValuePairs.add( new BasicNameValuePair("params[password]",  password));
				} else { //Login w/ SAMLResponse stream
					String postData = TibbrUtils.readStream(this.samlStream);
					nameValuePairs.add(new BasicNameValuePair("params[SAMLHTMLResponse]",  postData));
				}
				
				// The parser is attached to the request so the parsed body and status are later
				// read back through request.getResponse() in onRequestFinished.
				ResponseParser response = new ResponseParser();
				HeaderGroup group = new HeaderGroup();
				group.addHeader(new BasicHeader("Content-Type","application/json"));
				group.addHeader(new BasicHeader("client_key",AppSettings.getClientKey()));
				group.addHeader(new BasicHeader("Accept-Encoding","gzip"));
				group.addHeader(new BasicHeader("User-Agent",AppSettings.getUserAgent()));
				urlRequest.headers = group.getAllHeaders();
				urlRequest.method = "POST";
				urlRequest.params = nameValuePairs;
				urlRequest.response = response;
				urlRequest.cacheable = false;
				// Results arrive through this object's onRequestFinished or onRequestFailed,
				// because this task was passed to the UrlRequest constructor.
				urlRequest.execute();
			}catch(Exception e){
				Logger.getLogger(LoginTask.class.getName()).log(Level.SEVERE, null, e);
			}
		}catch(Exception e){
			Logger.getLogger(LoginTask.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * Sets the request code for the request
	 * @param requestCode
	 */
	@Override
	public final void setStatus(int requestCode) {
		this.requestCode = requestCode;
	}
	/**
 	* Called from the main thread after the task has finished; hides the loading indicator.
 	*/
	@Override
	protected final void onPostExecute(final Object result) {
		// The loading indicator is hidden once the background step returns, whatever the login
		// outcome.
		if (context instanceof UILoginScreen) {
			((UILoginScreen) context).hideLoading();
		}
	}

	/**
	 * Created during construction, so it binds to the looper of the thread that builds the task;
	 * callbacks post here instead of touching the UI directly.
	 */
	private Handler handler = new Handler() { 
		@Override
		public final void handleMessage(Message msg) {
			// Code 0 shows errorMessage as a toast when it has non-blank text.
			if (msg.what == 0) {
				if (errorMessage != null && errorMessage.trim().length() > 0) {
					// Certificate failures produce no toast here; the same text normally arrives
					// with code 101 and its dialog instead.
					if (errorMessage.contains("No peer certificate")) { // ssl error
					} else {
						Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Code 101 hides the loading indicator and asks the user whether to continue despite
			// the certificate error.
			if (msg.what == certErrorCode ) {
				if (context instanceof UILoginScreen) {
					UILoginScreen loginScreen = (UILoginScreen) context;
					loginScreen.hideLoading();
					AlertDialog.Builder builder = new AlertDialog.Builder(loginScreen.context); 
					builder.setTitle(loginScreen.getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(loginScreen.getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(loginScreen.getString(R.string.yes_button),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The user's choice is passed back to the login screen,
										// which decides how to retry or stop.
										if (context instanceof UILoginScreen) {
											((UILoginScreen) context).proceedWithCertificateError();
										}
									}
								});
					builder.setNegativeButton(loginScreen.getString(R.string.no_text_button),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (context instanceof UILoginScreen) {
										((UILoginScreen) context).doNotProceedWithCertificate();
									}
								}
							});
					builder.show();
				}
			}
		}
	};


	/**
	 * Only the Handler and onRequestFailed use this code; it must differ from 0, which means a
	 * plain toast.
	 */
	private int certErrorCode  = 101;

	/**
	 *  Callback that will be triggered if the request fails
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

		// A debug report is sent for every failure before it is classified.
		this.utils.sendDebugReport(error.toString());

		if (error != null) { 

			Exception error2 = (Exception) error;
			if (error2 != null) {
				// Only an exception message containing the certificate text leads to the dialog;
				// every other failure shows the generic authentication-failed text.
				if (error2.getMessage() != null && error2.getMessage().contains("No peer certificate")) { // ssl error
					errorMessage = error2.getMessage();
					Message message = new Message();
					message.what = this.certErrorCode;
					handler.sendMessage(message);
				} else {
					errorMessage = context.getResources().getString(R.string.authentication_failed_error_text);
					handler.sendEmptyMessage(0);
				}
			} else {
				errorMessage = context.getResources().getString(R.string.authentication_failed_error_text);
				handler.sendEmptyMessage(0);
			}
		} else {
			errorMessage = context.getResources().getString(R.string.authentication_failed_error_text);
			handler.sendEmptyMessage(0);
		}
		
		// The delegate hears of the failure after the UI message has been queued.
		if (this.delegate != null) {
			this.delegate.onRequestFailed(error, request);
		}
	}

	/**
	 *  Callback that will be triggered if the request finishes successfully
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse(); 
		// With a null body none of the branches below run, so neither the UI nor the delegate is
		// notified.
		JSONObject jsonResponse = (JSONObject) response.getBody();
		
		if (jsonResponse != null) {
			// Only 200 and 201 count as success; any other status goes to the error branch.
			if (response.getStatusCode() == 200 || response.getStatusCode() == 201 ) {
				// Set once the delegate has been told of success, so a later parse error is not
				// also reported as a failure.
				boolean finished = false;
				try {  
					// Fields guarded by isNull fall back to an empty string, but id, first_name,
					// last_name, login and auth_token are read directly, so a missing one throws
					// JSONException and fails the login.
					AppSettings.setLoggedInUserTitle(jsonResponse.isNull("title") ? "" : jsonResponse.getString("title").trim()); 
					AppSettings.setLoggedInUserDept(jsonResponse.isNull("department") ? "" : jsonResponse.getString("department").trim());
					AppSettings.setLoggedInUserId(jsonResponse.getInt("id"));
					String displayName = jsonResponse.isNull("display_name") ? "" : jsonResponse.getString("display_name");
					// A blank display name falls back to the first and last names, so "Ann" and
					// "Lee" give "Ann Lee".
					if (displayName != null && displayName.trim().length() > 0) {
						AppSettings.setUserFullName(displayName);
					} else {
						AppSettings.setUserFullName(jsonResponse.getString("first_name") + " " + jsonResponse.getString("last_name"));
					} 
					AppSettings.setLoggedInUserProfileImage(jsonResponse.isNull("profile_image_url") ? "" : jsonResponse.getString("profile_image_url"));
					AppSettings.setLoggedInUserLoginName(jsonResponse.isNull("login") ? "" : jsonResponse.getString("login"));
					AppSettings.setUserFirstName(jsonResponse.getString("first_name"));
					// Stored with a leading space, for example " Lee".
					AppSettings.setUserLastName(" " + jsonResponse.getString("last_name"));
					AppSettings.setAuthToken(jsonResponse.getString("auth_token"));
					AppSettings.markAuthenticated();
					AppSettings.setTermsAccepted(jsonResponse.isNull("terms_accepted") ? false : jsonResponse.getBoolean("terms_accepted"));
					AppSettings.setHomeServerFlag(true);
					AppSettings.setHomeServer(this.domainName);
					AppSettings.setUserName(jsonResponse.getString("login"));
					AppSettings.setChatSubjectName(jsonResponse.isNull("chat_subject_name") ? "" : jsonResponse.getString("chat_subject_name").trim());
					// The scheme and domain are saved only for password logins; SAML logins keep
					// whatever was stored earlier.
					if (this.login != null) {
						AppSettings.setUserNameLoginSetting(this.login );
						AppSettings.setUrlScheme(baseUrl);
						AppSettings.setDomainName(domainName);
					}

					if(AppSettings.getUrlScheme().contentEquals("https://")) {
						com.androidquery.callback.AjaxCallback.setSSF(SslSocketFactory.getInstance());
					}
					AppSettings.setChatUserName(jsonResponse.getString("login")); 
					// The chat port is fixed at 5222, and the chat server is taken from the stored
					// domain name.
					AppSettings.setChatPort(5222);
					AppSettings.setConnectionServer(AppSettings.getDomainName());
					// The port argument is stored as the notification interval.
					AppSettings.setNotificationInterval(this.port);
					AppSettings.setNotificationActiveInactive(true);
					TibbrUtils.storeVersionInfo(response.getHeaders());
					
					// The delegate is told of success before the tenant is read, so a missing
					// tenant object throws after this point and is not reported as a failure.
					this.delegate.onRequestFinished(request);
					finished = true;
					
					JSONObject tenant = jsonResponse.getJSONObject("tenant");
					// A null tenant name keeps the default literal, which is then stored as the
					// chat domain.
					this.tenantName = tenant.isNull("name")?"tibbr":tenant.getString("name");
					AppSettings.setChatDomainName(this.tenantName);
					
				} catch (JSONException e) {
					e.printStackTrace();
					// Failure is reported only when the exception came before the delegate heard
					// of success.
					if (!finished) {
						errorMessage = context.getResources().getString(R.string.authentication_failed_error_text);
						handler.sendEmptyMessage(0);
						if (this.delegate != null) {
							this.delegate.onRequestFailed(e, request);
						}
					}
				} 
			} else {
				StatusInfo info = new StatusInfo();
				info.statusCode = response.getStatusCode();
				try {
					// A 400 status always shows the generic authentication-failed text, ignoring
					// any error text in the body.
					if (response.getStatusCode() == 400) { // not authorised
						errorMessage = context.getResources().getString(R.string.authentication_failed_error_text);
						utils.sendDebugReport(errorMessage);
						handler.sendEmptyMessage(0);
					} else if (!jsonResponse.isNull("error")) {
						errorMessage = jsonResponse.getString("error");
						utils.sendDebugReport(errorMessage);
						handler.sendEmptyMessage(0);
					} else if (!jsonResponse.isNull("errors")) {
						JSONObject errorObject = jsonResponse.getJSONObject("errors");
						errorMessage = errorObject.getString("error");
						if (this.delegate != null) {
							this.delegate.onRequestFailed(request, request);
						}
						utils.sendDebugReport(errorMessage);
					}
				} catch (Exception e) {
					// Parse errors in the error branch are reported but not shown to the user.
					utils.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				info.message = errorMessage;
			}
		}
	}
}
