/*
 * Fetches the server's feature list in the background and applies it to app settings and the login
 * flow. doInBackground picks one of two paths: in version-check mode it builds the URL from
 * urlScheme and domainName, first asking the server for its protocol when needsProtocol is set;
 * otherwise it uses the stored full URL with auth headers. The request reports back through
 * onRequestFinished or onRequestFailed. These store feature values in AppSettings and post
 * integer-coded Messages to messageHandler, which runs the matching login-screen action on its own
 * thread. The public fields must be set before the task is started.
 */
package com.tibco.tibbr.android.request;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.UIProceedSAML;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UISAMLLoginScreen;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.SslSocketFactory;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigModel extends AsyncTaskBase<Object, Object, Object>
		implements IRequestModel {

	/**
	 * Tag for the exception report and log line written when the version header cannot be handled.
	 */
	private final String logTag = ServerConfigModel.class
			.getSimpleName();

	Context context = null;

	StatusInfo error = null;

	TibbrUtils logger;

	/**
	 * Only matters outside version-check mode with SSL validation on, where it becomes the
	 * request's keepAlive flag.
	 */
	public boolean useCache;
	/**
	 * Selects the URL-building path in doInBackground, and is the only case in which the auth_type
	 * feature is parsed.
	 */
	public boolean isCheckingVersion = false;
	public String domainName = null;
	public boolean forceCache = false;
	public boolean needsProtocol = false;

	/**
	 * Filled through setStatus; onRequestFailed reads it to treat 500 and 503 as
	 * server-unavailable (message code 10) instead of inspecting the exception.
	 */
	private int statusCode;

	public IRequestDelegate delegate;

	private String requestUrl;

	/**
	 * Either set by the caller or resolved by resolveProtocolPrefix; read by onRequestFailed and
	 * by message codes 6 and 7.
	 */
	public String urlScheme = null;
	private String authType = null;

	String serverUrl = null;
	/**
	 * Set to true by parseAuthTypes when the auth_type list contains "default" or "ldap".
	 */
	private boolean hasDefaultAuth = false;
	private boolean hasLdapAuth = false;

	/**
	 * Passed as the request's resultText.
	 */
	public String requestTag = "a";

	/**
	 * Performs the UI actions selected by the message code on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			// The Handler is bound to the Looper of the thread that constructed this model, so
			// each branch below runs there and not on the background thread. Code 0 broadcasts
			// that chat is enabled.
			if (message.what == 0) {
				Intent intent = new Intent();
				intent.setAction("com.tibco.tibbr.android.chatFeatureEnabled");
				context.sendBroadcast(intent);
			} else if (message.what == 10) {
				if (context instanceof UILoginScreen) {
					((UILoginScreen) context).hideLoading();
					String serverNotAvailable = context
							.getResources()
							.getString(
									R.string.tibbr_server_service_unavailable_error_message);
					Toast.makeText(context, serverNotAvailable,
							Toast.LENGTH_SHORT).show();
				}
			} else if (message.what == 2) {
				if (context instanceof UILoginScreen) {
					// Code 2 re-checks the server, passing true only when SSL certificate
					// validation is off.
					if (!AppSettings.isValidateSslCert()) {
						((UILoginScreen) context).checkServer(true);
					} else {

						((UILoginScreen) context).checkServer(false);
					}
				}
			} else if (message.what == 3) {
				if (context instanceof UILoginScreen) {
					((UILoginScreen) context).showCertificateErrorDialog(true);
				}
			} else if (message.what == 4) {
				if (context instanceof UILoginScreen) {
					((UILoginScreen) context).requestFeaturesOverHttp(false);
				}
			} else if (message.what == 6) {
				if (context instanceof UILoginScreen) {
					UILoginScreen current = (UILoginScreen) context;
					String urlScheme = ServerConfigModel.this.urlScheme;
					String domainName = ServerConfigModel.this.domainName;
					String auth_type = ServerConfigModel.this.authType;
					Intent intentobject = current.getIntent();
					Bundle extrasObject = intentobject.getExtras();
					// Code 6 forwards the login screen's extras to the SAML step only when one of
					// the three open-link flags is true.
					boolean deepLink = false;
					if (extrasObject != null) {
						boolean isOpenLink = extrasObject.getBoolean(
								"isOpenLink", false);
						boolean isOpenSubjectLink = extrasObject.getBoolean(
								"isOpenSubjectLink", false);
						boolean isOpenContactLink = extrasObject.getBoolean(
								"isOpenContactLink", false);

						deepLink = isOpenLink || isOpenSubjectLink
								|| isOpenContactLink;
					}
					Intent intent = new Intent(current.context, UIProceedSAML.class);
					intent.putExtra("domainName", domainName);
					intent.putExtra("urlSchema", urlScheme);
					intent.putExtra("auth_type", auth_type);
					if (deepLink) {
						intent.putExtras(extrasObject);
					}
					current.startActivity(intent);
					current.finish();
				}
			} else if (message.what == 7) {
				if (context instanceof UILoginScreen) {
					((UILoginScreen) context).showLoginForm(urlScheme);
				}
			} else if (message.what == 5) {
				if (context instanceof UILoginScreen) {
					((UILoginScreen) context).checkServer(false);
				}
			} else if (message.what == 8) {
				// Code 8 is the only branch that does not require the context to be a
				// UILoginScreen, and it always passes the https scheme.
				Intent intent = new Intent(context,
						UISAMLLoginScreen.class);
				intent.putExtra("urlScheme", "https://");
				intent.putExtra("domainName", domainName);
				intent.putExtra("auth_type", authType);
				context.startActivity(intent);
			} else if (message.what == 102) {
				if (context instanceof UILoginScreen) {
					((UILoginScreen) context).hideLoading();
				}
			}
		}

	};

	@Override
	public final void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	public ServerConfigModel(Context context) {
		this.context = context;
		logger = new TibbrUtils(this.context);
	}

	@Override
	protected final Object doInBackground(Object... objects) {
		final ResponseParser responseParser;
		UrlRequest request;

		try {
			error = null;

			this.error = null;
			if (this.isCheckingVersion) {
				if (needsProtocol) {
					this.urlScheme = resolveProtocolPrefix();
				}
				this.requestUrl = this.urlScheme + this.domainName
						+ AppSettings.getRestPrefix() + ApiUrls.getFeaturesPath();
				if (this.urlScheme == null) {
					Message message = new Message();
					message.what = 2;
					messageHandler.sendMessage(message);
				} else {
					request = new UrlRequest(requestUrl, this, context);
					// forceCache can only turn keepAlive on; otherwise the request keeps its
					// default.
					if (this.forceCache) {
						request.keepAlive = true;
					}
					try {
						responseParser = new ResponseParser();
						request.headers = TibbrUtils.getDefaultHeaders();
						request.method = "GET";
						request.response = responseParser;
						request.resultText = this.requestTag;
						request.cacheable = false;
						request.execute();
					} catch (Exception ex) {
						Logger.getLogger(ServerConfigModel.class.getName())
								.log(Level.SEVERE, null, ex);
					}
				}
			} else {

				// Outside version checking, the URL comes from the stored server settings and the
				// request carries auth headers.
				this.requestUrl = TibbrUtils.buildFullUrl(ApiUrls
						.getFeaturesPath());
				request = new UrlRequest(requestUrl, this, context);
				// keepAlive follows useCache only when SSL validation is on; with validation off
				// it is always true.
				if (AppSettings.isValidateSslCert()) {
					request.keepAlive = this.useCache;
				} else {
					request.keepAlive = true;
				}
				try {
					responseParser = new ResponseParser();
					request.headers = TibbrUtils.getAuthHeaders();
					request.method = "GET";
					request.response = responseParser;
					request.resultText = this.requestTag;
					request.cacheable = false;
					request.execute();
				} catch (Exception ex) {
					Logger.getLogger(ServerConfigModel.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		} catch (Exception ex) {
			Logger.getLogger(ServerConfigModel.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		return null;
	}

	/**
	 * Asks the server which protocol it uses. Returns "" without a domain,
	 * "http://" for a plain http server and null otherwise.
	 */
	private String resolveProtocolPrefix() {
		String protocol = null;
		if (this.domainName == null) {
			return "";
		}
		try {
			// The call is synchronous and blocks. That is allowed here because this method is only
			// called from doInBackground.
			com.androidquery.AQuery loader = new com.androidquery.AQuery(context);
			com.androidquery.callback.AjaxCallback.setSSF(SslSocketFactory
					.getInstance());
			com.androidquery.callback.AjaxCallback<JSONObject> request = new com.androidquery.callback.AjaxCallback<JSONObject>();
			request.url(ApiUrls
					.buildProtocolUrl(domainName));
			request.type(JSONObject.class);
			loader.sync(request);
			// Any status other than 200 leaves protocol null, so the method returns null.
			if (request.getStatus().getCode() == 200) {
				JSONObject protocolDetails = request.getResult();
				if (protocolDetails.isNull("protocol")) {
					protocol = null;
				} else {
					protocol = protocolDetails.getString("protocol");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// This is always null: the try block only assigns a string as its last step, so an
			// exception always comes before that.
			return protocol;
		}
		if ((protocol != null) && (!protocol.contains("https"))
				&& ((protocol.contains("unknown")) || (protocol.contains("http")))) {
			protocol = "http://";
		} else {
			protocol = null;
		}
		return protocol;
	}

	@Override

	public void onRequestFailed(Object object, IURLRequest parameters) {
		try {
			Message message = new Message();
			// Server-side 500 and 503 skip the error record and go straight to code 10, which
			// shows the unavailable toast.
			if ((this.statusCode != 500) && (this.statusCode != 503)) {
				StatusInfo tempError = new StatusInfo();
				tempError.statusCode = -1;
				tempError.message = ((Exception) object).getLocalizedMessage();
				this.error = tempError;
				logger.sendDebugReport((object.toString()));

				Exception ee = (Exception) object;
				// Certificate failures post code 3, which shows the certificate error dialog.
				if ((ee.getMessage().contains("java.security.cert.CertPathValidatorException")) || (ee.getMessage().contains("No peer certificate"))) {
					message.what = 3;
				} else {
					// Dropped or aborted SSL connections post code 4, which calls
					// requestFeaturesOverHttp(false) on the login screen.
					if ((ee.getMessage().contains("Connection closed by peer")) || (ee.getMessage().contains("SSL handshake aborted"))) {
						message.what = 4;
					} else if (this.urlScheme.contains("http://")) {
						message.what = 2;
					} else if (this.urlScheme.contains("https://")) {
						message.what = 4;
					} else {
						// With any other scheme, the delegate is told directly and no message is
						// posted.
						delegate.onRequestFailed(object, parameters);
						return;
					}
				}
				messageHandler.sendMessage(message);
			} else {
				message.what = 10;
				messageHandler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.delegate.onRequestFailed(object, parameters);
		}
	}

	@Override
	public void onRequestFinished(IURLRequest apiRequest) {
		IResponse response = apiRequest.getResponse();
		if ((response.getStatusCode() != 200) && (response.getStatusCode() != 201)) {
			// 401 and 406 post code 5, which calls checkServer(false). Every other non-2xx status
			// posts code 2.
			if ((response.getStatusCode() == 401) || (response.getStatusCode() == 406)) {
				Message message = new Message();
				message.what = 5;
				messageHandler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 2;
				messageHandler.sendMessage(message);
			}
		} else {
			Object result = response.getBody();

			try {
				Map<String, List<String>> responseHeader = response.getHeaders();

				// A missing TIBBR_API_VERSION header throws here. The catch below then finishes
				// the context as an Activity, and feature parsing still continues.
				String tibbrVersion = responseHeader.get("TIBBR_API_VERSION")
						.get(0);
				// Example: "4.12.1" is cut to "4.1", which parses to 4.1, at least 4.0. The
				// broadcast fires only when this differs from the stored API version, ignoring
				// case.
				if (tibbrVersion.length() > 3) {
					tibbrVersion = tibbrVersion.substring(0, 3);
				}
				if (Float.valueOf(tibbrVersion).floatValue() >= 4.0) {
					if (!AppSettings.getApiVersion().equalsIgnoreCase(
							tibbrVersion.trim())) {
						Intent intent = new Intent();
						intent.setAction("com.tibco.tibbr.android.VERSIONCHANGETOGREATER");
						context.sendBroadcast(intent);
					}
				}
				TibbrUtils.storeVersionInfo(responseHeader);

				// These community defaults are written first, so a user_community_url entry later
				// in the array can overwrite them.
				AppSettings.setUserCommunityDomain(".hosted.example/app");
				AppSettings.setUserCommunityProtocol("https://");
				AppSettings.setHasCommunities(false);

				
			}

			catch (Exception e) {
				logger.logExceptionReport(logTag, e);
				Log.e(logTag, e.toString());
				((Activity) context).finish();
			}

			// Only an array body is read. Each element describes one feature by its "name", and a
			// body of any other type skips straight to the broadcast below.
			if ((result instanceof JSONArray)) {
				JSONArray jsonArray = (JSONArray) response.getBody();

				boolean authTypeReceived = false;
				for (int i = 0; i < jsonArray.length(); ++i) {
					// Each element has its own try, so a malformed element is skipped and the loop
					// goes on.
					try {
						JSONObject obj = jsonArray.getJSONObject(i);

						String name = (obj.isNull("name")) ? "" : obj
								.getString("name").trim();
						boolean enable = (obj.isNull("enable")) ? false : obj
								.getBoolean("enable");

						if ((name.equalsIgnoreCase("user_community_url"))
								&& (!obj.isNull("value"))) {
							String communityUrl = (obj.isNull("value")) ? null
									: obj.getString("value").trim();
							String urlScheme = communityUrl.substring(0,
									communityUrl.indexOf("://") + 3);
							String domainName = communityUrl.substring(
									communityUrl.indexOf("."),
									communityUrl.length());
							AppSettings.setUserCommunityDomain(domainName);
							AppSettings.setUserCommunityProtocol(urlScheme);
							AppSettings.setHasCommunities(true);

							
						}
						if (name.equalsIgnoreCase("chat")) {
							// Chat counts as enabled when "enable" is boolean true or its string
							// form contains "enabled".
							String enableFurther = (obj.isNull("enable")) ? ""
									: obj.getString("enable");
							if ((enable) || (enableFurther.contains("enabled"))) {
								AppSettings.markChatFeature();
								Message message = new Message();
								message.what = 0;
								messageHandler.sendMessage(message);
							}
						}

						if (name.equalsIgnoreCase("groups")) {
							boolean isInteractive = 	(obj.isNull("interactive_groups")) ? false
									: obj.getBoolean("interactive_groups");
							if (isInteractive) {
								AppSettings.markGroupFeature();
							}
						}

						if ((name.equalsIgnoreCase("branding")) && (enable)) {
							String logo_url = (obj.isNull("logo_url")) ? ""
									: obj.getString("logo_url").trim();
							if ((logo_url != null) && (logo_url.length() > 0)) {
								String url = TibbrUtils.buildFullUrl(logo_url);
								AppSettings.setLogoUrl(url);
							}
						}

						if (name.equalsIgnoreCase("maps")) {
							String apiKey = (obj.isNull("api_key")) ? ""
									: obj.getString("api_key").trim();
							AppSettings.setMapKey(apiKey);

							String enabledFurther = (obj.isNull("enable")) ? ""
									: obj.getString("enable");
							if ((enable) || (enabledFurther.contains("enabled"))) {
								AppSettings.markMapsFeature();
							}
						}

						if (name.equalsIgnoreCase("company_name")) {
							String value = (obj.isNull("value")) ? null : obj
									.getString("value").trim();
							AppSettings.setCompanyName(value);
						}

						if (name.equalsIgnoreCase("validate_ssl_certificate")) {
							boolean value = (obj.isNull("value")) ? false : obj
									.getBoolean("value");
							AppSettings.setShouldValidateSslCert(value);
						}
						// auth_type is acted on only in version-check mode, and receiving it stops
						// the code 2 fallback below.
						if ((name.equalsIgnoreCase("auth_type"))
								&& (this.isCheckingVersion)) {
							authTypeReceived = true;
							String value = (obj.isNull("value")) ? "" : obj
									.getString("value").trim();
							parseAuthTypes(value);
						}
						if (name.equalsIgnoreCase("accept_terms")) {
							boolean value = (obj.isNull("enable")) ? false : obj
									.getBoolean("enable");
							AppSettings.setTermsEnabled(value);
						}
						if (name.equalsIgnoreCase("session_timeout")) {
							boolean value = (obj.isNull("enable")) ? false : obj
									.getBoolean("enable");
							AppSettings.setTimeoutEnabled(value);
							if (value) {
								// When the timeout is enabled but "value" is missing, getInt
								// throws, so this element is skipped after the enabled flag has
								// already been stored.
								int timeoutdifference = obj.getInt("value");
								AppSettings.setTimeoutValue(timeoutdifference);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// In version-check mode, a feature list without auth_type posts code 2.
				if ((this.isCheckingVersion) && (!authTypeReceived)) {
					Message message = new Message();
					message.what = 2;
					messageHandler.sendMessage(message);
				}
			}
			// Sent after every 200 or 201 response, whatever the body type.
			Intent intent = new Intent();
			intent.setAction("com.raweng.showmenulistview");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Reads the comma separated authentication types and shows the matching
	 * login screen.
	 */
	private void parseAuthTypes(String value) {
		// Tokens are compared exactly. Between "saml" and "sso", the one that comes later in the
		// list decides authType. Example: "saml,ldap" sets authType to saml and hasLdapAuth to
		// true, which leads to code 6.
		String[] authTypes = value.split(",");
		for (String auth : authTypes) {
			if (auth.equals("saml")) {
				this.authType = "saml";
			} else if (auth.equals("sso")) {
				this.authType = "sso";
			} else if (auth.equals("default")) {
				this.hasDefaultAuth = true;
			} else if (auth.equals("ldap")) {
				this.hasLdapAuth = true;
			}
		}
		// With a form-based type present, SAML gets code 6 (the SAML step that keeps deep-link
		// extras) and anything else gets code 7 (the login form).
		if ((this.hasDefaultAuth) || (this.hasLdapAuth)) {
			if ((this.authType != null)
					&& (this.authType.equalsIgnoreCase("saml"))) {
				Message message = new Message();
				message.what = 6;
				messageHandler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 7;
				messageHandler.sendMessage(message);
			}
		} else {
			// Without default or ldap, SAML gets code 8 and SSO gets code 7. If neither is
			// present, no message is sent.
			if ((this.authType != null)
					&& (this.authType.equalsIgnoreCase("saml"))) {
				Message message = new Message();
				message.what = 8;
				messageHandler.sendMessage(message);
			} else if ((this.authType != null)
					&& (this.authType.equalsIgnoreCase("sso"))) {
				Message message = new Message();
				message.what = 7;
				messageHandler.sendMessage(message);
			}
		}
	}
}
