package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

import org.json.JSONArray;

/**
 * This fragment to load the events and files app
 */
public class UIEventApp extends Fragment {
	
	public static ValueCallback<Uri> fileUploadCallback; 
	
	public String appTitle;

	private WebView webView;

	private LocationHelper locationHelper;

	Context context;

	private String pageUrl;
	private String callbackId;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view =  inflater.inflate(R.layout.view_main_webview, container, false);
		
	    context=getActivity();
		return view;
	}

	/*
	 * Sets up the web view and loads the events or files app page.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		locationHelper = LocationHelper.getInstance(context);

		boolean isQNX = false;
		String dName = System.getProperty("os.name");
		if(dName.equals("qnx")){
			isQNX = true;
		}

		webView = (WebView)getView().findViewById(R.id.appwebview);
		webView.setVisibility(View.VISIBLE);

		webView.getSettings().setUserAgentString(AppSettings.getUserAgent());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setAppCacheEnabled(false);
		// Set the horizontal and vertical scrollbar styles and become more close to ios
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Turn off animation on keyboard events
		webView.getSettings().setLightTouchEnabled(false);
		// disabling the zoom controls
		webView.getSettings().setBuiltInZoomControls(false);

		// the bundled page asks the server by XHR from its file origin; it reads no local file or content
		if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowContentAccess(false);

		webView.getSettings().setUseWideViewPort(true);

		webView.setWebChromeClient(new WebChromeClient() {
			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
			 * Description :Tell the client to display a javascript alert dialog
			 * @param view The WebView that initiated the callback
			 * @param url The url of the page requesting the dialog
			 * @param message The message of the dialog
			 * @param result A JsResult used to give the Clients response
			 * 
			 */
			@Override  
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {    
				new AlertDialog.Builder(view.getContext())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				})
				.show();
				return true;
			};

			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebChromeClient#onJsConfirm(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
			 * Description : Tell the client to display a confirm dialog to the user.
			 * @param view The WebView that initiated the callback.
			 * @param url The url of the page requesting the dialog.
			 * @param message Message to be displayed in the window.
			 * @param result A JsResult used to send the user's response to javascript.
			 * @return boolean of success or not 
			 *   
			 */

			@Override  
			public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {    

				new AlertDialog.Builder(view.getContext())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						result.cancel();
					}
				})
				.show();

				return true;
			};

		});

		webView.setWebViewClient(new WebViewClient() {

			private InputStream openAssetStream(String url) {
				if (url.startsWith("file:///android_asset/")) {
					InputStream localInputStream = null;
					url = url.replaceFirst("file:///android_asset/", "");
					try {
						localInputStream = context.getAssets().open(
								Uri.parse(url).getPath(),
								AssetManager.ACCESS_STREAMING);
						return localInputStream;
					} catch (IOException localIOException) {
						localIOException.printStackTrace();
					}
				}
				return null;
			}

			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView paramWebView, String url) {
				InputStream localInputStream = openAssetStream(url);
				if (localInputStream != null)
					return new WebResourceResponse("text/html", null, localInputStream);
				return super.shouldInterceptRequest(paramWebView, url);
			}

			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 * Description: Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
			 * @param view of WebView - The WebView that is initiating the callback.
			 * @param url of String - The url to be loaded.
			 * @return true to cause the current WebView to abort loading the url, false otherwise. 
			 * 
			 */
            
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				// Toggles the side menu
				if( url!= null && url.contains("inapp://toggleMenu")){
					if(context instanceof MainActivity){
						((MainActivity)context).closeMenuAndReset();
					}
					else if(context instanceof TabletMainActivity){
						((TabletMainActivity)context).toggleMenu();
					}
					result=true;
				}
				// Opens the matching in-app screen
				else if( url!= null && url.contains("inapp://capture?")&& url.contains("scope=internal")){
					String id = url.substring(url.lastIndexOf("/", url.indexOf("&"))+1, url.indexOf("&"));
					if(url.contains("users")){
						System.out.println("id"+id);
						if(com.tibco.tibbr.android.utilities.TibbrUtils.isTablet(context)){
							Intent intentPeopleWallScreen =	new Intent(context, UIPeopleWallScreen.class);
							intentPeopleWallScreen.putExtra("userId", Integer.parseInt(id));	
							startActivity(intentPeopleWallScreen);

						}
						else{
							Intent intentUserWall = new Intent(context, UIUserWallScreenPager.class);
							intentUserWall.putExtra("userId", Integer.parseInt(id));	
							startActivity(intentUserWall);	
						}
					}
					else if(url.contains("subjects")){
						if(com.tibco.tibbr.android.utilities.TibbrUtils.isTablet(context)){
							Intent intentSubjectWall = new Intent(context, SubjectWallActivity.class);
							intentSubjectWall.putExtra("subjectId", Integer.parseInt(id));	
							startActivity(intentSubjectWall);
						}
						else {
							Intent intentSubjectWall = new Intent(context, UISubjectWallScreen.class);
							intentSubjectWall.putExtra("subjectId", Integer.parseInt(id));	
							startActivity(intentSubjectWall);
						}
					}
					else if(url.contains("groups")){

						if(com.tibco.tibbr.android.utilities.TibbrUtils.isTablet(context)){
							Intent intentGroupWall = new Intent(context, UIGroupTabletScreen.class);
							intentGroupWall.putExtra("groupId", Integer.parseInt(id));	
							startActivity(intentGroupWall);
						}
						else{
							Intent intentGroupWall = new Intent(context, UIGroupScreen.class);
							intentGroupWall.putExtra("groupId", Integer.parseInt(id));	
							startActivity(intentGroupWall);
						}

					}
					else if(url.contains("messages")) {
						if(com.tibco.tibbr.android.utilities.TibbrUtils.isTablet(context)){
							Intent intentMessageDetail = new Intent(context, TabletUINotificationPostLoadingScreen.class);
							intentMessageDetail.putExtra("Id", id);	
							intentMessageDetail.putExtra("isReply", false);	
							startActivity(intentMessageDetail);
						}
						else{
							Intent intentMessageDetail = new Intent(context, UINotificationPostLoadingScreen.class);
							intentMessageDetail.putExtra("Id", id);	
							intentMessageDetail.putExtra("isReply", false);	
							startActivity(intentMessageDetail);
						}
					}
					else{
						String uri = url.substring(url.indexOf("inapp://capture?url=")+20, url.lastIndexOf("&"));

						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						startActivity(i);
					}


					result=true;
				}
				// For opening in device's default browser
				else if( url!= null && url.contains("inapp://capture?url=")&& url.contains("scope=external")){
					String uri = url.substring(url.indexOf("inapp://capture?url=")+20, url.lastIndexOf("&"));

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(i);	

					result=true;
				}
				else if( url!= null && url.contains("inapp://copyLink")){
					//url = inapp://copyLink?url=message_link
					String copyLinkUrl = url.substring(url.indexOf("inapp://copyLink?url=")+21);
					ClipboardManager clipboard = (ClipboardManager)
					        context.getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setText(copyLinkUrl);

					final Dialog dialog;
					dialog = new Dialog(context , R.style.MyThemeDialogCustom);  // Dialog without title bar , it  defined in styles.xml
					dialog.setContentView(R.layout.dialog_box_copied_link); //set contexxt view for dialog
					dialog.setCanceledOnTouchOutside(false);
					// dialog header will be used as dialog tittle bar
					TextView dialogheaderTextView = (TextView) dialog
							.findViewById(R.id.dialogHeaderTextView);
					dialogheaderTextView.setText(context.getResources().getString(
							R.string.you_have_copied_this_link_text));
					TextView messagelinkTextView = (TextView) dialog.findViewById(R.id.messagelinkText);
					messagelinkTextView.setText(copyLinkUrl);

					Button okeyButton = (Button) dialog.findViewById(R.id.okeyButton);  // Button ok declaration & click event
					okeyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();  // For showing dialog and handle ok button event
					result=true;
				}

				if(result)
					return result;
				else
					return super.shouldOverrideUrlLoading(view, url);
			}


			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#onScaleChanged(android.webkit.WebView, float, float)
			 */

			public void onScaleChanged(WebView view, float oldScale,
					float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
				view.invalidate();
			}

			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
			 */
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.requestFocus();
				view.invalidate();
			}

			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
			 */
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
				TibbrUtils.showSslErrorDialog(context, handler);
			}

			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				
			}


		});

		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_DOWN:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		AppSettings.getInstance().webView = webView;

		HashMap<String, String> additionalHttpParams = new HashMap<String, String> ();
		additionalHttpParams.put("auth_token", AppSettings.getActiveAccessToken());
		additionalHttpParams.put("client_key", AppSettings.getClientKey());

		String url = "";


		String location = "&geo_lat="+locationHelper.latitude+"&geo_lng="+locationHelper.longitude;

		if(appTitle!=null && appTitle.equalsIgnoreCase(context.getResources().getString(R.string.event_app_title)) )
		{
			AppSettings.setCurrentUrl(context.getResources().getString(R.string.event_app_title));
			url = "file:///android_asset/apps/"+"index.html?auth_token="+URLEncoder.encode(AppSettings.getActiveAccessToken())+"&client_id="+13+"&client_key="+URLEncoder.encode(AppSettings.getClientKey())+"&user_id="+AppSettings.getLoggedInUserId()+"&tenant_name=tibbr&display_name="+URLEncoder.encode(AppSettings.getUserFullName())+"&tibbr_server_url="+URLEncoder.encode(AppSettings.getUrlScheme()+AppSettings.getDomainName())+"&ssl="+0+"&tibbr_version="+AppSettings.getApiVersion()+"&locale=en-US&time_zone&profile_image_url="+URLEncoder.encode(AppSettings.getLoggedInUserProfileImage())+"&device=android&app_name=events"+location;
			pageUrl = url;
		}
		else if(appTitle!=null && appTitle.equalsIgnoreCase(context.getResources().getString(R.string.files_app_title)) )
		{
			AppSettings.setCurrentUrl(context.getResources().getString(R.string.files_app_title));
			url = "file:///android_asset/apps/"+"index.html?auth_token="+URLEncoder.encode(AppSettings.getActiveAccessToken())+"&client_id="+13+"&client_key="+URLEncoder.encode(AppSettings.getClientKey())+"&user_id="+AppSettings.getLoggedInUserId()+"&tenant_name=tibbr&display_name="+URLEncoder.encode(AppSettings.getUserFullName())+"&tibbr_server_url="+URLEncoder.encode(AppSettings.getUrlScheme()+AppSettings.getDomainName())+"&ssl="+0+"&tibbr_version="+AppSettings.getApiVersion()+"&locale=en-US&time_zone&profile_image_url="+URLEncoder.encode(AppSettings.getLoggedInUserProfileImage())+"&device=android&app_name=files"+location;
			pageUrl = url;
		}
		else
		{
			url = "file:///android_asset/events/"+"index.html?auth_token="+URLEncoder.encode(AppSettings.getActiveAccessToken())+"&client_id="+13+"&client_key="+URLEncoder.encode(AppSettings.getClientKey())+"&user_id="+AppSettings.getLoggedInUserId()+"&tenant_name=tibbr&display_name="+URLEncoder.encode(AppSettings.getUserFullName())+"&tibbr_server_url="+URLEncoder.encode(AppSettings.getUrlScheme()+AppSettings.getDomainName())+"&ssl="+0+"&tibbr_version="+AppSettings.getApiVersion()+"&locale=en-US&time_zone&profile_image_url="+URLEncoder.encode(AppSettings.getLoggedInUserProfileImage())+"&device=android&app_name=events"+location;
			pageUrl = url;
			
		}
		webView.loadUrl(url);
		if(context instanceof MainActivity)
		{
			((MainActivity)context).titleLayout.setVisibility(View.GONE);
			((MainActivity)context).menuBackButton.setVisibility(View.GONE);
			((MainActivity)context).menuBarContainer.setVisibility(View.VISIBLE);
			((MainActivity)context).menuButton.setVisibility(View.GONE);
			((MainActivity)context).arcMenuLayout.setVisibility(View.GONE);

		}
		else if(context instanceof TabletMainActivity)
		{
			((TabletMainActivity)context).titleBarLayout.setVisibility(View.GONE);
			((TabletMainActivity)context).arcMenuContainer.setVisibility(View.GONE);
		
			((TabletMainActivity)context).menuBarContainer.setVisibility(View.VISIBLE);
			((TabletMainActivity)context).searchImage.setVisibility(View.GONE);
			((TabletMainActivity)context).menuBackIcon.setVisibility(View.GONE);
		}
		IntentFilter videoFilter = new IntentFilter("lNc_videoSelectedAction");
		context.registerReceiver(videoSelectedReceiver, videoFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter imageFilter = new IntentFilter("lNc_imageSelectedAction");
		context.registerReceiver(imageSelectedReceiver, imageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try{
		context.unregisterReceiver(imageSelectedReceiver);
		context.unregisterReceiver(videoSelectedReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/* (non-Javadoc)
	 * Broadcast receivers to pass the selected files path to tibbr event and file apps, as a JSON array of
	 * strings; "%" is escaped because the javascript: URL is percent-decoded before it runs
	 */
	private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			ArrayList<String> files = intent.getStringArrayListExtra("list");
			ArrayList<File> videpList = new ArrayList<File>();

			for(int i = 0 ; i < files.size() ; i++)
			{	
				videpList.add(new File(files.get(i)));
			}

			webView.loadUrl("javascript:MTBR.Native.getSelectedFiles("+new JSONArray(videpList).toString().replace("%", "%25")+","+callbackId+")");

		}
	};

	/* (non-Javadoc)
	 * Broadcast receivers to pass the selected files path to tibbr event and file apps 
	 */

	private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			ArrayList<String> files = intent.getStringArrayListExtra("list");
			ArrayList<File> imageList = new ArrayList<File>();

			for(int i = 0 ; i < files.size() ; i++)
			{		
				imageList.add(new File(files.get(i)));
			}
			webView.loadUrl("javascript:MTBR.Native.getSelectedFiles("+new JSONArray(imageList).toString().replace("%", "%25")+","+callbackId+")");
		}
	};
}
