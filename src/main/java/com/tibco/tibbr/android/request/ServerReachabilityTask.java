/*
 * Checks whether the entered server can be reached and which login route it offers. doInBackground
 * may first ask a fixed lookup URL for the protocol, then GETs the login-redirect path with this
 * task as the request model. onRequestFinished and onRequestFailed turn the outcome into one of
 * five message codes posted to the Handler. The Handler shows the login form, opens the SAML
 * screen, shows a certificate dialog, shows an error toast, or starts a new task that retries with
 * protocol detection. baseUrl, domainName and errorMessage are shared between the background step,
 * the callbacks and the Handler.
 */
package com.tibco.tibbr.android.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.tibco.tibbr.android.controllers.UISAMLLoginScreen;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.SslSocketFactory;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 *  This AsyncTask is used to verify server reachability.
 * 
 */
@SuppressLint("HandlerLeak")
public class ServerReachabilityTask extends AsyncTaskBase <Object,Object,Object> implements IRequestModel{
	public IRequestDelegate delegate;
	private Context context = null;
	private TibbrUtils utils;

	/**
	 * Read by the Handler for error text and for the SAML screen's extras.
	 */
	String domainName;
	String errorMessage = null;
	private String redirectUrl;
	private int statusCode;
	/**
	 * Message codes for the Handler: error toast, password login form, SAML screen, certificate
	 * dialog, and retry with protocol detection.
	 */
	private final int MSG_ERROR = 0, MSG_NO_URL = 1, MSG_SAML_LOGIN = 2, MSG_CERT_ERROR = 3,MSG_RETRY_HTTPS = 4;
	/**
	 * When true the request's keepAlive is forced on; when false it is left as UrlRequest sets it.
	 */
	public boolean skipCertCheck = false; //by default false
	/**
	 * When true the protocol argument is replaced by the prefix detectProtocolPrefix returns.
	 */
	public boolean detectProtocol = false;
	/**
	 * Also read by onRequestFailed to decide whether a failed attempt used plain http.
	 */
	public String baseUrl = null;

	public ServerReachabilityTask(Context context) {
		this.context = context;
		utils = new TibbrUtils(this.context);
	}
	/*
	 * Called before doInBackground() , from the main thread.
	 */
	@Override
	protected final void onPreExecute() {

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// Only a null NetworkInfo counts as offline.
		if (info == null) {
			Toast.makeText(context,
					context.getString(R.string.no_internet_connection_error_text),
					Toast.LENGTH_SHORT).show();
			cancel(true);
			if (context instanceof UILoginScreen) {
				((UILoginScreen) context).hideLoading();
			}
		}
	}

	/**
	 * param param[0] domain name
	 * param param[1] protocol
	 */

	@Override
	protected final Object doInBackground(Object... param) {

		//to check the server reachability 
		try {
			domainName = (String) param[0];
			baseUrl = (String) param[1];
			
			//if http or https not received from the user
			if(this.detectProtocol){
				baseUrl = detectProtocolPrefix();
			}
				
			// A null prefix posts MSG_ERROR with errorMessage still null, so the Handler shows the
			// cannot-connect text naming the domain.
			if(baseUrl==null){
				
				Message message = new Message();
				message.what = MSG_ERROR;
				handler.sendMessage(message);
				
			} else {
				
				String urlStr = this.baseUrl + domainName
						+ AppSettings.getRestPrefix()
						+ ApiUrls.getLoginRedirectPath();
				
				UrlRequest urlRequest = new UrlRequest(urlStr,this,context);
				
				if(this.skipCertCheck){
					urlRequest.keepAlive = true;
				}
				try { 
					ResponseParser response = new ResponseParser();
					urlRequest.headers = TibbrUtils.getUserAgentHeaders();
					urlRequest.method = "GET";
					urlRequest.response = response;
					urlRequest.cacheable = false;
					// The result comes back through this task's onRequestFinished or
					// onRequestFailed.
					urlRequest.execute();
				}catch(Exception e){
					Logger.getLogger(ServerReachabilityTask.class.getName()).log(Level.SEVERE, null, e);
				}
			
			}
		}catch(Exception e){
			Logger.getLogger(ServerReachabilityTask.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}
	/**
	 * Detect the protocol prefix to be used when there is no prefix specified
	 * @return
	 */
	private String detectProtocolPrefix(){
		
		String protocol = null;
		try{
			com.androidquery.AQuery loader = new com.androidquery.AQuery(this.context);
			// The socket factory is set on AjaxCallback as a whole, so it also applies to later
			// AQuery requests in the app.
			com.androidquery.callback.AjaxCallback.setSSF(SslSocketFactory.getInstance());
			com.androidquery.callback.AjaxCallback<JSONObject> request = new com.androidquery.callback.AjaxCallback<JSONObject>();
			request.url(ApiUrls.buildProtocolUrl(this.domainName));
			request.type(JSONObject.class);

			// The synchronous AQuery call blocks until the lookup completes, which is acceptable
			// only because this runs inside doInBackground.
			loader.sync(request); 
			
			if(request.getStatus().getCode() == 200){
				JSONObject o = request.getResult();
				protocol = (o.isNull("protocol")?null:o.getString("protocol"));
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		String prefix = null;
		if(protocol!=null && !protocol.contains("https")){ 
			if(protocol.contains("unknown") || protocol.contains("http")){
				prefix = "http://";
			} 
		}
		return prefix;
	}
 
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == MSG_ERROR) {
				// A stored error text is shown as a toast unless it is the certificate text; with
				// no text the cannot-connect message naming the domain is shown instead.
				if (errorMessage != null && errorMessage.toString().trim().length() > 0) {
					if (context instanceof UILoginScreen) {
						((UILoginScreen) context).hideLoading();
					}
					if (errorMessage.contains("No peer certificate")) {
						
					} else {
						Toast.makeText(context, errorMessage,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (context instanceof UILoginScreen) {
						((UILoginScreen) context).hideLoading();
					}
					String message = context.getResources().getString(R.string.tibbr_cannot_connect_to_server_error_message, domainName);
					Toast.makeText(context,
							message,
							Toast.LENGTH_SHORT).show();
				}
			} else if(msg.what == MSG_NO_URL){
				// The plain login form is shown with the scheme stored in AppSettings, which
				// onRequestFinished sets just before posting this code.
				if (context instanceof UILoginScreen) {
					((UILoginScreen) context).showLoginForm(AppSettings.getUrlScheme());
				}
			} else if (msg.what == MSG_SAML_LOGIN) {
				Intent i  = new Intent(context,UISAMLLoginScreen.class);
				i.putExtra("urlScheme", "https://");
				i.putExtra("domainName", domainName);
				i.putExtra("auth_type", "saml");
				context.startActivity(i);
				
				if (context instanceof UILoginScreen) {
					((UILoginScreen) context).hideLoading();
				}
			} else if (msg.what == MSG_CERT_ERROR) {
				
				// The certificate dialog is shown only on the login screen; any other context
				// ignores this code.
				if (context instanceof UILoginScreen) {
					((UILoginScreen)context).showCertificateErrorDialog(false);
				} 
			} else if (msg.what == MSG_RETRY_HTTPS && context instanceof UILoginScreen) {
				// The retry is a new task bound to the login screen as delegate, with protocol
				// detection on.
				UILoginScreen loginScreen = (UILoginScreen)context;
				ServerReachabilityTask check = new ServerReachabilityTask(loginScreen.context);
				check.delegate = loginScreen;
				check.skipCertCheck = false;
				check.detectProtocol = true;
				
				// Scheme prefixes are stripped from the entered text so only the host goes to the
				// new task.
				String serverUrl = loginScreen.serverUrlField.getText().toString().trim();
				serverUrl = serverUrl.replace("http://", "");
				serverUrl = serverUrl.replace("https://", "");
				
				// A host with no dot gets a fixed domain suffix appended, and the field is updated
				// so the user sees the full name.
				if(!serverUrl.contains(".")){
					//build server url
					serverUrl = serverUrl.concat(".tibbr.com");
					loginScreen.serverUrlField.setText(serverUrl);
				}
				
				check.execute(serverUrl, "http://");
			}
		}
	};


	/**
	 * Sets status code for the request
	 * @param statusCode
	 */
	@Override
	public final void setStatus(int statusCode) {
		this.statusCode = statusCode; 
	}

	/*
	 * Called when the request is executed successfully.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) { 
		
		
		Message message = new Message();
		IResponse response = request.getResponse();
		JSONObject jsonResponse = (JSONObject) response.getBody();
		// Any status other than 200 or 201 becomes MSG_ERROR, with different error texts.
		if (response.getStatusCode() == 200 || response.getStatusCode() == 201) { 
			if (jsonResponse != null) {
				try {  
					
					//save the final url the detected protocol to appsetting
					AppSettings.setUrlScheme(this.baseUrl);
					// A non-empty "url" field means the server uses SAML; a missing or empty one
					// means password login.
					redirectUrl = jsonResponse.isNull("url")?"":jsonResponse.getString("url");
					
					if (redirectUrl != null && redirectUrl.length() > 0) {
						message.what = MSG_SAML_LOGIN;
						handler.sendMessage(message);	
					} else {
						//Normal tibbr login
						message.what = MSG_NO_URL;
						handler.sendMessage(message);	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A success status with no parsed body is treated as password login.
				message.what = MSG_NO_URL;
				handler.sendMessage(message);
			}
		} else {
			if (jsonResponse != null) {
				// For 422 an "error" key is replaced by the cannot-connect text instead of the
				// server's text.
				if (response.getStatusCode() == 422) {
					try {
						if (!jsonResponse.isNull("error"))
							errorMessage = context.getResources().getString(R.string.tibbr_cannot_connect_to_server_error_message, domainName);
					} catch (Exception e) {
						
					}
					message.what = MSG_ERROR;
					handler.sendMessage(message);
				} else {
					// Other statuses show the server's "error" text; without that key errorMessage
					// stays null and the Handler shows the cannot-connect text.
					try {
						if (!jsonResponse.isNull("error"))
							errorMessage = jsonResponse.getString("error");
					} catch (Exception e) {
						
					}
					message.what = MSG_ERROR;
					handler.sendMessage(message);
				}
			} else {
				message.what = MSG_ERROR;
				handler.sendMessage(message);
			}
		}

	}

	/*
	 * Called when an error occurred while request is executed.
	 * parameters object the error object
	 */

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		// A null exception message counts as empty text, so it falls through to the protocol check
		// below.
		Exception error2 = (Exception) error;
		Message message = new Message();
		String errMsg = error2.getMessage() == null ? "" : error2.getMessage();
		// Certificate path or missing peer certificate messages lead to the certificate dialog
		// instead of a retry.
		if (errMsg.contains("java.security.cert.CertPathValidatorException") || errMsg.contains("No peer certificate")) { 
			message.what = MSG_CERT_ERROR;
			
		} else if (errMsg.contains("Connection closed by peer") || errMsg.contains("SSL handshake aborted")) {
				
			// Closed connections and aborted handshakes always trigger a retry with protocol
			// detection.
			message.what = MSG_RETRY_HTTPS;
					
		} else {
			//report the error if plain http already failed, otherwise retry with protocol detection
			if (this.baseUrl.contains("http://")) {
				message.what = MSG_ERROR;
			} else {
				message.what = MSG_RETRY_HTTPS;
			} 
		} 
		handler.sendMessage(message);
	}
}
