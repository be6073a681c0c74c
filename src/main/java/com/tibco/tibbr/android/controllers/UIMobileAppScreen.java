package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessageSearch;
import com.tibco.tibbr.android.shared.views.WebViewNavigationBar;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * UI_Mobile_App View
 */
public class UIMobileAppScreen extends Fragment {
    /**
     * Read only when onActivityCreated builds the URL, so it must be set before the fragment
     * reaches that stage; if it is never assigned, the default 0 goes into the URL.
     */
    public int mobileAppId;
    /**
     * Decides three things: whether the navigation bar is hidden (a case-insensitive match with
     * the tasks or salesforce string), the fixed bar title, and, when null or empty, whether
     * onPageFinished shows the page's own title instead.
     */
    public String screenTitle;
    /**
     * Captured in onCreateView. It is used for the casts to MainActivity or TabletMainActivity,
     * for the isTablet checks, and as the Context for intents, dialogs and the clipboard.
     */
    Context activity;
    /**
     * Assigned in onActivityCreated; backClickListener dereferences it, so a back click before
     * then would fail.
     */
    WebView webView;
    /**
     * Assigned in both branches of the title check, so onPageFinished can always call setTitle on
     * it, even when the bar is hidden.
     */
    WebViewNavigationBar navigationBar;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.view_main_webview_mobileapp, container, false);
        
        // Kept for use by the WebView callbacks and the back listener, which run after this method
        // has returned.
        activity = getActivity();
        
        return view;
    }
    
    @SuppressLint({
            "SetJavaScriptEnabled", "NewApi"
    })
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /**
         * Build URL
         */
        final String url = AppSettings.getUrlScheme() + AppSettings.getDomainName() + ApiUrls.buildMobileAppUrl(mobileAppId)
                + "&device=android";
        /**
         * Hide the host activity's title bar, menu bar and related views
         */
        if(activity instanceof MainActivity){
            ((MainActivity)activity).arcMenuLayout.setVisibility(View.GONE);
            ((MainActivity)activity).screenTitle.setVisibility(View.GONE);
            ((MainActivity)activity).menuBackButton.setVisibility(View.GONE);
            ((MainActivity)activity).menuButton.setVisibility(View.GONE);
            ((MainActivity)activity).menuBarContainer.setVisibility(View.GONE);
            ((MainActivity)activity).titleLayout.setVisibility(View.GONE);            
        }else if(activity instanceof TabletMainActivity){
            ((TabletMainActivity)activity).arcMenuContainer.setVisibility(View.GONE);
            ((TabletMainActivity)activity).showNotificationBadge();
            ((TabletMainActivity)activity).screenTitleText.setVisibility(View.GONE);
            ((TabletMainActivity)activity).menuBackIcon.setVisibility(View.GONE);
            ((TabletMainActivity)activity).searchImage.setVisibility(View.GONE);
            ((TabletMainActivity)activity).menuBarContainer.setVisibility(View.GONE);
            ((TabletMainActivity)activity).titleBarLayout.setVisibility(View.GONE);            
        }

        /**
         * Hide the navigation bar for the Tasks and Salesforce screens (based on screen title).
         */
    	final String tasksTitle = getString(R.string.tasks);
    	// The titles are compared against localized resources, so the match follows the device
    	// language and not a fixed English word.
    	final String salesforceTitle = getString(R.string.salesforce);
		// A null screenTitle skips this branch and ends up in the visible-bar branch with the
		// loading placeholder.
		if(screenTitle != null && (screenTitle.equalsIgnoreCase(tasksTitle) || screenTitle.equalsIgnoreCase(salesforceTitle))){
		    navigationBar = (WebViewNavigationBar) getView().findViewById(R.id.navigationBar);
	        navigationBar.setVisibility(View.GONE);
		}else{
		    navigationBar = (WebViewNavigationBar) getView().findViewById(R.id.navigationBar);
	        // A click anywhere on the bar goes through backClickListener, which walks the WebView
	        // history first.
	        navigationBar.setOnClickListener(backClickListener);
	        if(screenTitle != null && !screenTitle.isEmpty()){
                navigationBar.setTitle(screenTitle);
	        }else{
	            // This is only a placeholder; when no title was given, onPageFinished replaces it
	            // with the loaded page's title.
	            navigationBar.setTitle(R.string.loading_text);
	        }
		}
		
		if (System.getProperty("os.name").equals("qnx")) {
		}		
		
		/**
		 * Load WebView
		 */
        webView = (WebView) getView().findViewById(R.id.webViewForMobileapp);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_DEFAULT follows the normal HTTP cache headers, and the separate application cache
        // is turned off.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setLightTouchEnabled(false);
        webView.getSettings().setUseWideViewPort(true);
       	
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		
        webView.getSettings().setUseWideViewPort(true);
        
        // Replaces WebView's default JS dialogs with native AlertDialogs built on the WebView's
        // own context.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The JsResult must be either confirmed or cancelled, or the page's script stays
                // blocked; OK confirms it, and Back or another cancel cancels it.
                new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).show();
                // Returning true tells WebView this dialog was handled here, so it shows none of
                // its own.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // In the page's confirm(), OK gives true, while Cancel or dismissing the dialog
                // gives false, through result.cancel().
                new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).show();

                return true;
            }
            
        });
        
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url); 
                // The page's title is used only when the caller gave none, so a supplied
                // screenTitle is never overwritten.
                if(screenTitle == null || screenTitle.isEmpty()){
    	            navigationBar.setTitle(view.getTitle());
                }
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The SslErrorHandler is passed on, so the shared dialog decides whether the load
                // goes on or is cancelled.
                TibbrUtils.showSslErrorDialog(activity, handler);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                /**
                 * Intercept the inapp:// actions triggered from the web page.
                 */
                boolean handled = false;
                try {
                    // Decoding turns escapes such as %2F into / and + into a space before the
                    // matching below. If decoding throws, url keeps its raw value, because the
                    // assignment never happens.
                    url = URLDecoder.decode(url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The branches are tried in order and the first match wins, so a toggleMenu link
                // never reaches the capture checks.
                if ((url != null) && (url.contains("inapp://toggleMenu"))) {
                    if(activity instanceof MainActivity){
                        ((MainActivity)activity).showMenu();
                    }else if(activity instanceof TabletMainActivity){
                        ((TabletMainActivity)activity).toggleMenu();
                    }
                    handled = true;
                } else if ((url != null) && (url.contains("inapp://capture?")) && (url.contains("scope=internal"))) { 
                	// The id is the last path segment before the first query parameter
                	String id = url.substring(url.lastIndexOf("/", url.indexOf("&"))+1, url.indexOf("&"));
                	// The substring checks run in the order users, subjects, groups, messages,
                	// hash, so a URL containing both "users" and "subjects" is sent to the user
                	// screen.
                	if(url.contains("users")){
                		if(url.contains("/profile")){
                			// Profile URLs put a suffix after the id; with
                			// ".../users/17/profile&scope=internal", the text between "users/" (6
                			// chars) and "/profile" gives "17".
                			id = url.substring(url.lastIndexOf("users/")+6, url.lastIndexOf("/profile"));
                		}
                		System.out.println("id"+id);
                		// Each type picks a tablet or phone activity but uses the same extra key,
                		// so both screens read the id the same way.
                		if(TibbrUtils.isTablet(activity)){
                            Intent userIntent = new Intent(activity, UIPeopleWallScreen.class);
                            // parseInt throws NumberFormatException for an id that is not numeric,
                            // and it is not caught here.
                            userIntent.putExtra("userId", Integer.parseInt(id));
                            startActivity(userIntent);
                		}else{
                            Intent userIntent = new Intent(activity, UIUserWallScreenPager.class);
                            userIntent.putExtra("userId", Integer.parseInt(id));
                            startActivity(userIntent);
                		}
                	}else if(url.contains("subjects")){
                		if(TibbrUtils.isTablet(activity)){
                            Intent subjectIntent	= new Intent(activity,SubjectWallActivity.class);
                            subjectIntent.putExtra("subjectId", Integer.parseInt(id));
                            startActivity(subjectIntent);
                		}else{
                            Intent subjectIntent	= new Intent(activity,UISubjectWallScreen.class);
                            subjectIntent.putExtra("subjectId", Integer.parseInt(id));
                            startActivity(subjectIntent);
                		}
                	}else if(url.contains("groups")){
                		if(TibbrUtils.isTablet(activity)){
                            Intent groupIntent = new Intent(activity,  UIGroupTabletScreen.class);
                            groupIntent.putExtra("groupId", Integer.parseInt(id));
                            startActivity(groupIntent);
                		}else{
                            Intent groupIntent = new Intent(activity,  UIGroupScreen.class);
                            groupIntent.putExtra("groupId", Integer.parseInt(id));
                            startActivity(groupIntent);
                		}
                	}else if(url.contains("messages")){
                		if(TibbrUtils.isTablet(activity)){
                            Intent messageIntent = new Intent(activity, TabletUINotificationPostLoadingScreen.class);
                            // Unlike the other types, a message id is passed as a String under
                            // "Id", together with isReply false.
                            messageIntent.putExtra("Id", id);
                            messageIntent.putExtra("isReply", false);
                            startActivity(messageIntent);
                		}else{
                            Intent messageIntent = new Intent(activity, UINotificationPostLoadingScreen.class);
                            messageIntent.putExtra("Id", id);
                            messageIntent.putExtra("isReply", false);
                            startActivity(messageIntent);
                		}
                	}else if(url.contains("hash")){
                		if(TibbrUtils.isTablet(activity)){
                			Intent messageSearchIntent = new Intent(activity, UITabletMessageSearch.class);
                			// The captured id is put after # in the data URI, and the hashtag
                			// search screen reads it from there.
                			messageSearchIntent.setData(Uri.parse("com.tibco.tibbr.android://tibbrtablet/messages/#"+id));
                			startActivity(messageSearchIntent);
                		}else{
                			Intent messageSearchIntent = new Intent(activity, UIMessageSearch.class);
                			messageSearchIntent.setData(Uri.parse("com.tibco.tibbr.android://tibbr/messages/#"+id));
                			startActivity(messageSearchIntent);
                		}
                	}else{
                		String link = url.substring(url.indexOf("inapp://capture?url=") + 20, url.lastIndexOf("&"));
                        Intent webLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        webLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector means the intent resolves only by
                        // action, category and data, not to a fixed component.
                        webLinkIntent.setComponent(null);
                        webLinkIntent.setSelector(null);
                        startActivity(webLinkIntent);
                	}
                	handled = true;
                } else if ((url != null) && (url.contains("inapp://capture?url=")) && (url.contains("scope=external"))) {
                	// External captures use the same cut as the internal fallback: the text after
                	// the 20-char prefix, up to the last "&".
                	String link = url.substring(url.indexOf("inapp://capture?url=") + 20, url.lastIndexOf("&"));
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    startActivity(i);
                	handled = true;
                } else if ((url != null) && (url.contains("inapp://copyLink"))) {
                	String link = url.substring(url.indexOf("inapp://copyLink?url=") + 21);
                	// This is the older text-only android.text.ClipboardManager, whose setText
                	// puts plain text on the clipboard.
                	ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                	clipboard.setText(link);
    				final Dialog dialog = new Dialog(activity, R.style.MyThemeDialogCustom);  
    				dialog.setContentView(R.layout.dialog_box_copied_link);  
    				// A tap outside does not close the dialog, so it closes through the OK button
    				// or Back.
    				dialog.setCanceledOnTouchOutside(false);
    				
    				final TextView headerTextView = (TextView)dialog.findViewById(R.id.dialogHeaderTextView);  
    				headerTextView.setText(activity.getResources().getString(R.string.you_have_copied_this_link_text));
    				
    				final TextView contentTextView = (TextView)dialog.findViewById(R.id.messagelinkText);  
    				contentTextView.setText(link);
    				
    				Button okeyButton = (Button)dialog.findViewById(R.id.okeyButton);
    				okeyButton.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View view) {
    						dialog.dismiss();
    					}
    				});
    				dialog.show();
                	handled = true;
                } else {
                    // Any other URL gets the default result, which lets WebView load it in place.
                    handled = super.shouldOverrideUrlLoading(view, url);
                }

                return handled;
            }
            
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        // Initial focus lets text fields in the page take input from the keyboard.
        webView.requestFocus(View.FOCUS_DOWN);
        // Focus is requested again on touch down and up, because the WebView can lose it to other
        // views; returning false leaves the scroll and click handling to WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        
        // These headers go only with this first request; later navigations inside the page are
        // sent without them.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("auth_token", AppSettings.getActiveAccessToken());
        map.put("app_client_key", AppSettings.getClientKey());
        // The same client key is sent under two header names.
        map.put("client_key", AppSettings.getClientKey());
        webView.loadUrl(url, map);
    }

    /**
     * Listener for back button in webview.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Back walks the page history first; only at the first page does it leave, by
            // restarting the main activity on tablets or passing Back to the host activity on
            // phones.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (TibbrUtils.isTablet(getContext())) {
                	TibbrUtils.startMainActivity(getActivity());
                } else {
                    getActivity().onBackPressed();
                }
            }
        }
    };
}
