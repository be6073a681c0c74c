/*
 * Handles single sign-on login. Depending on the stored server API version, it either sends the
 * login URL to an external browser or loads the server's login page in an embedded WebView, which
 * exposes this activity to page scripts under the name Android. A page script calls callNative,
 * which only posts a message. The handler then parses the JSON on the main thread and passes task,
 * argument and callback to callNativeFunctions. That method either runs a script callback in the
 * page or reflectively invokes a method of this class that takes a HashMap, such as initApp.
 * initApp stores the session and user profile in AppSettings, asks the handler to load server
 * features, and opens the phone or tablet main screen.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.callback.AjaxCallback;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.request.ServerConfigModel;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.SslSocketFactory;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Description: Acts as loading screen when SAML SSO login is implemented
 */
@SuppressLint("SetJavaScriptEnabled")
public class UISAMLLoginScreen extends Activity implements IRequestDelegate {
	/**
	 * Set to this activity in the constructor; used later as the context for the certificate error
	 * dialog.
	 */
	private Context context;
	private RelativeLayout loadingContainer;
	private WebView webView;
	private ImageView menuBackButton;
	private String urlScheme, domainName, authType;

	/**
	 * Message codes that handleMessage switches on; each must differ from the others so a message
	 * reaches only one branch.
	 */
	private final int callNativeMessage = 4;
	private final int loadFeaturesMessage = 1;
	private final int finishMessage = 5;
	private final int serverExceptionMessage = 101;

	public UISAMLLoginScreen() {
		context = this;
	}
	
	/**
	 * Description: This method starts the new loading view when request is sent for login 
	 * @param - None
	 * @return - None
	 * @throws - None
	 */
	private void showLoadingView() {
		loadingContainer.setVisibility(View.VISIBLE);
		// Raises the overlay above its siblings in the RelativeLayout, so it covers the WebView
		// while visible.
		loadingContainer.bringToFront();
	}
	
	/**
	 * Description: This method is called from the javascript of the login page 
	 * @param - String JSON with task, argument and callback
	 * @return - None
	 * @throws - None
	 */
	@JavascriptInterface
	public void callNative(String jsonString){
		Message m = new Message();
		m.obj = jsonString;
		m.what = callNativeMessage;
		handler.sendMessage(m);
	}
	
	/**
	 * Description: This method runs the task requested by the javascript, either by calling back
	 * into the page or by invoking the method of this class named by the task
	 * @param - String task, String arguments, String callback
	 * @return - None
	 * @throws - None
	 */
	public void callNativeFunctions(String task, String args, String callback){
		// Every call, including the delegator task and calls with a null task, first queues the
		// finishactivity broadcast.
		Message m = new Message();
		m.what = finishMessage;
		handler.sendMessage(m);
		
		String callbackText = "";
		String callbackArgument = "";
		// If args is null or empty these stay at their defaults. A null delegateTo then makes the
		// delegator branch throw inside its try, so that branch does nothing.
		String taskArgument = null, delegateTo = null;
		
		if (task != null) {
			if (args != null) {
				try {
					if(args.length() > 0){
						// args must be a JSON object. Each of the three keys, if missing or JSON
						// null, becomes "".
						JSONObject argJson = new JSONObject(args);
						delegateTo = (argJson.isNull("delegateTo")) ? "" : argJson.getString("delegateTo");
						taskArgument = (argJson.isNull("taskArgument")) ? "" : argJson.getString("taskArgument");
						callbackArgument = (argJson.isNull("callbackArgument")) ? "" : argJson.getString("callbackArgument");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Both recognised view tags produce the same script call; any other delegateTo value
			// sends nothing back to the page.
			if (task.equalsIgnoreCase("delegator")) {
				JSONObject resultJson = null;
				try {
					// With an empty callbackArgument, resultJson stays null and is concatenated as
					// the text null. For example, callback 7 with {"a":1} yields
					// javascript:JSBridge_resultForCallback(7, {"a":1}).
					if (callbackArgument != null && callbackArgument.length() > 0)
						resultJson = new JSONObject(callbackArgument);
					if (delegateTo.equalsIgnoreCase(AppConstants.mainViewTag)) {
						callbackText = "JSBridge_resultForCallback(" + callback + ", "
								+ resultJson + ")";
						webView.loadUrl("javascript:" + callbackText);
					} else if (delegateTo.equalsIgnoreCase(AppConstants.asideViewTag)) {
						callbackText = "JSBridge_resultForCallback(" + callback + ", "
								+ resultJson + ")";
						webView.loadUrl("javascript:" + callbackText);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The task must name a method declared in this class with exactly one HashMap
				// parameter, for example "initApp". If none matches, method stays null and the
				// invoke below throws inside its try.
				Method method = null;
				Class[] paramtypes = new Class[1];
				paramtypes[0] = HashMap.class;
				try {
					method = UISAMLLoginScreen.class.getDeclaredMethod(task, paramtypes);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The invoked method reads these four keys; any of the values may be null.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("taskArgument", taskArgument);
				params.put("callback", callback);
				params.put("callbackArgument", callbackArgument);
				params.put("delegateTo", delegateTo);
				Object[] arguments = new Object[1];
				arguments[0] = new HashMap<String, String>(params);
				try {
					// This runs on the handler's thread, because callNativeFunctions is called
					// from handleMessage.
					method.invoke(UISAMLLoginScreen.this, arguments);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Description: This method is hide view after loading data into screen 
	 * @param - None
	 * @return - None
	 * @throws - None
	 */
	public void hideLoadingView() {
		loadingContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Description: This method will initialize the application after SSO login is successful
	 * 1. It will read various json data sent in response and record them in preferences
	 * 2. It will launch main screen
	 * 
	 * @param - HashMap<String, String>
	 * @return - None
	 * @throws - None
	 */
	public void initApp(HashMap<String, String> params) {
		// Loading stays shown while the login response is stored; it is hidden again on both the
		// success path and the JSON error path.
		showLoadingView();

		String taskArgument = params.get("taskArgument");

		// A null taskArgument does nothing: no settings are stored and no screen is opened.
		if (taskArgument != null) {
			try {
				JSONObject temp = new JSONObject(taskArgument);
				// An empty JSON object skips all storing but still reaches the navigation below.
				if (temp != null && temp.length() > 0) {

					if (!temp.isNull("tibbr_client_key")) {
						String tibbrClientKey = temp.getString("tibbr_client_key").toString();
						AppSettings.setClientKey(tibbrClientKey);
					}

					// The user object is required, as are its id, first_name, last_name,
					// auth_token, login and tenant fields. Any missing one throws JSONException,
					// which lands in the catch and returns without navigating.
					JSONObject userInfo = temp.getJSONObject("user");

					AppSettings.setLoggedInUserTitle((userInfo.isNull("title")) ? "" : userInfo.getString("title").toString().trim());
					AppSettings.setLoggedInUserDept((userInfo.isNull("department")) ? "" : userInfo.getString("department").toString().trim());
					AppSettings.setLoggedInUserId(userInfo.getInt("id"));
					
					// The display name is preferred. If it is blank or null, the name is built as
					// first_name, a space, then last_name.
					String fullName = (userInfo.isNull("display_name")) ? "" : userInfo.getString("display_name");
					if (fullName != null && fullName.trim().length() > 0)
						AppSettings.setUserFullName(fullName);
					else 
						AppSettings.setUserFullName(userInfo.getString("first_name").toString() + " " + userInfo.getString("last_name").toString());
					
					AppSettings.setLoggedInUserProfileImage((userInfo.isNull("profile_image_url")) ? "" : userInfo.getString("profile_image_url"));
					AppSettings.setLoggedInUserLoginName((userInfo.isNull("login")) ? "" : userInfo.getString("login"));
					
					AppSettings.setUserFirstName(userInfo.getString("first_name").toString());
					AppSettings.setUserLastName(" " + userInfo.getString("last_name").toString());
					AppSettings.setAuthToken(userInfo.getString("auth_token").toString());
					AppSettings.markAuthenticated();
					// Setting the user's home server after the user has been
					// verified.
					AppSettings.setHomeServerFlag(true);
					AppSettings.setHomeServer(domainName);
					AppSettings.setUserName((userInfo.getString("login").toString()));
					AppSettings.setDomainName(domainName);
					AppSettings.setUrlScheme(urlScheme); // Storing the urlScheme
															// value in preference
															// files for future use.
					AppSettings.setChatSubjectName((userInfo.isNull("chat_subject_name")) ? "" : userInfo.getString("chat_subject_name").toString().trim());

					AppSettings.markSamlEnabled();
					
					if (AppSettings.getUrlScheme().contentEquals("https://")) {
						AjaxCallback.setSSF(SslSocketFactory.getInstance());
					}

					AppSettings.setChatUserName(userInfo.getString("login").toString());
					
					AppSettings.setChatPort(5222);
					AppSettings.setConnectionServer(AppSettings.getDomainName());
					
					// 900000 ms is a 15 minute notification interval.
					AppSettings.setNotificationInterval(900000);
					AppSettings.setNotificationActiveInactive(true);

					String tibbrApiVersion = (String) temp.get("tibbr_api_version");
					AppSettings.setApiVersion(tibbrApiVersion);					
									
					// Only the first three characters are parsed. For example, "4.2.1" becomes
					// "4.2", which is 4.2 and turns on both mentions and notifications. "3.5"
					// turns on notifications only, and "10.1" becomes "10.", which parses as 10.0.
					String tempString = tibbrApiVersion;
					if(tibbrApiVersion.length() > 3)
						tempString = tibbrApiVersion.substring(0, 3);
					
					float version = Float.valueOf(tempString);
					if(version >= 4){
						AppSettings.setMentions(true);
					}else{
						AppSettings.setMentions(false);
					}
					
					if (version >= 3.5){
						AppSettings.setShowNotification(true);
					}else{
						AppSettings.setShowNotification(false);
					}
					
					// Retrieve chat domain name from tenant
					JSONObject tenant = userInfo.getJSONObject("tenant");
					AppSettings.setChatDomainName((tenant.isNull("name")) ? "tibbr" : tenant.getString("name"));

					// The features request and the settings broadcast are queued or sent before
					// this activity finishes below. The handler processes the request only after
					// initApp returns to the main loop.
					hideLoadingView();

					Message m = new Message();
					m.what = loadFeaturesMessage;
					handler.sendMessage(m);
					Intent intent = new Intent();
					intent.setAction("com.tibco.tibbr.android.SETTING_CHANGE"); // preferences change					
					sendBroadcast(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				hideLoadingView();
				return;
			}
			
			// CLEAR_TOP plus finish keeps this login screen out of the back stack behind the main
			// screen.
			if (TibbrUtils.isTablet(this)) {
				// Switch to the tablet version
				Intent tabletIntent = new Intent(getApplicationContext(),TabletMainActivity.class);
				tabletIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(tabletIntent);
				this.finish();
			} else {
				Intent myIntent = new Intent(getApplicationContext(),MainActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				this.finish();
			}
		}
	}

	/**
	 * Description: This handler runs calls from JavaScript, loads the server features,
	 * broadcasts the finish action and shows the server certificate error
	 * @param - None
	 * @return - None
	 * @throws - None
	 */
	private Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			// The payload is a JSON object whose "task", "argument" and "callback" members are
			// objects holding a "value".
			if (msg.what == callNativeMessage) {
				String task = null, arg = null, callback = null;
				String jsonString = (String) msg.obj;
				try {
					JSONObject json = new JSONObject(jsonString);
					JSONObject taskJson = json.getJSONObject("task");
					JSONObject argJson = json.getJSONObject("argument");
					JSONObject callbackJson = json.getJSONObject("callback");
					task = (taskJson.isNull("value")) ? "" : taskJson.getString("value");
					callback = (callbackJson.isNull("value")) ? "" : callbackJson.getString("value");
					// The argument value is URL-decoded as ISO-8859-1, so "%7B%7D" becomes "{}".
					if (!argJson.isNull("value"))
						arg = URLDecoder.decode((argJson.isNull("value")) ? ""	: argJson.getString("value"), "ISO-8859-1");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even after a parse failure. In that case task may be null, and the only
				// effect is the finishactivity broadcast.
				callNativeFunctions(task, arg, callback);
			}
			
			if (msg.what == loadFeaturesMessage) {
				// Features are fetched without cache. Setting delegate to this activity routes
				// failures to onRequestFailed.
				ServerConfigModel config = new ServerConfigModel(
						UISAMLLoginScreen.this);
				config.requestTag = "com.tibco.tibbr.android.featuresRequest";
				config.useCache = false;
				config.delegate = UISAMLLoginScreen.this;
				config.execute(new Object[] {});				
			}
			if (msg.what == finishMessage) {
				Intent intent = new Intent();
				intent.setAction("finishactivity");
				sendBroadcast(intent);
			}
			if (msg.what == serverExceptionMessage) {
				showServerException();
			}
		}
	};
	
	
	/**
	 * Description: This method is initialization method for the class
	 * 1. It will initialize the webview
	 * 2. Load the SAML login page, or open it in an external browser for newer servers
	 * 
	 * @param - Bundle
	 * @return - None
	 * @throws - None
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_saml);
		Intent i = getIntent();
		// The launching intent must carry extras; a null Bundle makes the getString calls below
		// throw.
		Bundle extras = i.getExtras();

		webView = (WebView) findViewById(R.id.webView1);
		urlScheme = extras.getString("urlScheme");
		domainName = extras.getString("domainName");
		authType = extras.getString("auth_type");
		// The back icon is optional in the layout; any failure while wiring it is ignored.
		try{
			menuBackButton = (ImageView) findViewById(R.id.menuBackActionBar);
			menuBackButton.setVisibility(View.VISIBLE);
			menuBackButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();	
				}
			});
		}catch (Exception e){}

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		showLoadingView();
		
		String apiVersion = AppSettings.getApiVersion().replaceAll("\\.", "");
		
		// compare api version  if it is 5.1.1 or later then redirect and login to external browser
		if(isVersionAtLeast(AppSettings.getApiVersion(), new int[] {5, 1, 1})) {
			try {
                AppSettings.setExternalScheme(urlScheme);
                AppSettings.setExternalHost(domainName);
				// The login URL is scheme, host, REST prefix and redirect path joined with no
				// separators added.
				Intent gotoSAMLURLLoginIntent= new Intent(Intent.ACTION_VIEW,Uri.parse(urlScheme+domainName+AppSettings.getRestPrefix()+ApiUrls.getExternalAuthRedirectPath()));
				gotoSAMLURLLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(gotoSAMLURLLoginIntent);		
				// Closing the current activity after triggering the external browser.
				this.finish();
			} catch (ActivityNotFoundException anfe) {
					// If no app can open the URL, a toast appears, this activity stays open and
					// the loading overlay remains visible.
					Toast.makeText(UISAMLLoginScreen.this, 
						       "No application can handle this request, Please install a webbrowser", 
						       Toast.LENGTH_LONG).show();
					anfe.printStackTrace();
			}
		} else {
			// JavaScript must be on for the page to reach the Android bridge object.
			webView.getSettings().setJavaScriptEnabled(true);

			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.getSettings().setAppCacheEnabled(false);
			webView.getSettings().setUserAgentString(AppSettings.getUserAgent());

			// Exposes this activity's @JavascriptInterface methods to the page as window.Android;
			// in this class that is callNative.
			webView.addJavascriptInterface(this, "Android");
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.getSettings().setLightTouchEnabled(false);
			webView.getSettings().setBuiltInZoomControls(false);

			webView.loadUrl(urlScheme+ domainName+ "/m/saml.html?client=native&device=android&auth_type="+authType);

			webView.setWebChromeClient(new WebChromeClient() {

				public boolean onJsAlert(WebView view, String url,
						String message, JsResult result) {
					return super.onJsAlert(view, url, message,
							result);
				}

				public boolean onJsConfirm(WebView view, String url,
						String message, JsResult result) {
					return super.onJsConfirm(view, url, message,
							result);
				}
			});

			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The loading overlay, shown since onCreate, is hidden once any page finishes
					// loading.
					hideLoadingView();
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				{
				    // Whether to proceed or cancel is left to the dialog shown by the helper with
				    // this handler.
				    TibbrUtils.showSslErrorDialog(UISAMLLoginScreen.this,handler);
				}
			});

			webView.requestFocus(View.FOCUS_DOWN);
			// On press or release, the WebView takes back focus if it has lost it. Returning false
			// lets the WebView still handle the touch itself.
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Compares dot-separated numeric parts with min from left to right; missing parts count as 0,
	 * and the first unequal part decides. For example, "5.2" against {5,1,1} gives true because 2
	 * > 1, "5.0.9" gives false, and "5.1.1" gives true. A non-numeric part such as "1b" gives
	 * false.
	 */
	private static boolean isVersionAtLeast(String version, int[] min) {
		try {
			String[] parts = version.split("\\.");
			for (int i = 0; i < min.length; i++) {
				int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
				if (part != min[i])
					return part > min[i];
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public void onRequestFailed(Object response, IURLRequest request) {
		// The response is cast to Exception. Only a features request whose message contains "No
		// peer certificate" triggers the dialog; all other failures are ignored.
		if(response != null && request != null && request.getRequestTag() != null) {
			Exception ex = (Exception) response;
			if(ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") && request.getRequestTag().equals("com.tibco.tibbr.android.featuresRequest")) {
				// Posted to the handler so the dialog is built on the main thread.
				handler.sendEmptyMessage(serverExceptionMessage);	
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

	}
	
	/**
	 * Asks whether to continue after a server certificate error. Yes repeats the features request
	 * with useCache on; No closes the dialog without further action.
	 */
	public void showServerException() {
		try {
			final AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(context);
			alertDialog1.setTitle(getString(R.string.server_certificate_error_dialog_title));
			alertDialog1.setMessage(getString(R.string.server_certificate_error_dialog_message));
			
			alertDialog1.setPositiveButton(
					getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ServerConfigModel config = new ServerConfigModel(
									UISAMLLoginScreen.this);
							config.requestTag = "com.tibco.tibbr.android.featuresRequest";
							config.useCache = true;
							config.delegate = UISAMLLoginScreen.this;
							config.execute(new Object[] {});							
						}
					});
			
			// Setting Cancel Button
			alertDialog1.setNegativeButton(
					getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});

			alertDialog1.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
