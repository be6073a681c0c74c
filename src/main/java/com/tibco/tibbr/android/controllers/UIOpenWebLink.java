/*
 * Routes a link, taken from the intent's data URI or its "url" extra, to a native screen or to an
 * in-app web view. Links on the configured tibbr domain that point to messages, subjects, users or
 * groups open the matching tablet or phone activity, and this activity then finishes. Any other
 * link is given a scheme and sent to an outside viewer if it mentions vimeo or youtube; otherwise
 * it loads in the WebView. The WebView adds auth headers only when isTibbrUrl accepts a URL, and
 * the pageLoaded and redirecting flags decide when the loading overlay hides. A logout broadcast
 * finishes the screen.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIOpenWebLink extends Activity {

	private ImageView backButton;

	private TextView titleView;

	/**
	 * Target link. It stays null if neither the data URI nor the extras give one, and onCreate
	 * then finishes at once.
	 */
	private String linkUrl;

	/**
	 * Starts as "", so the page's own title is shown unless the "title" extra gives a non-blank
	 * one.
	 */
	private String customTitle = "";

	private WebView webView;

	private RelativeLayout loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Main Layout for the screen
		setContentView(R.layout.screen_open_web_link);
		// The entry animation slides in from the right; onBackPressed plays the mirror slide out.
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingContainer);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// Registered before any early finish() below, so every path that reaches onDestroy has a
		// receiver to unregister. The permission argument means only senders holding
		// AppConstants.APP_BROADCAST_PERMISSION are delivered.
		registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		if (getIntent().getData() != null) {
			String uri = getIntent().getData().toString();
			if (uri.contains("/url")) {
				linkUrl = uri.substring(uri
						.indexOf("com.tibco.tibbr.android://tibbr/url")
						+ 36, uri
						.length());
			}

		} else {
			// Without a data URI the link and an optional title come from the extras; an empty
			// "url" leaves linkUrl null.
			if (getIntent().getExtras().getString("url") != null
					&& !getIntent().getExtras().getString("url").equals("")) {
				linkUrl = getIntent().getExtras().getString("url");
			}
			if (getIntent().getExtras().getString("title") != null
					&& getIntent().getExtras().getString("title") != "") {
				customTitle = getIntent().getExtras().getString("title");
			}
		}
		if (linkUrl == null) {
			finish();
			return;
		}

		// The checks run in order and the first match wins. For messages the id is the last path
		// segment, e.g. ".../m/#/message-id/123" gives "123".
		if (linkUrl.contains(AppSettings.getDomainName() + "/tibbr/#!/messages/")
				|| linkUrl.contains(AppSettings.getDomainName() + "/m/#/message-id/")) {

			String messageId = "";
			messageId = linkUrl.substring(linkUrl.lastIndexOf("/") + 1,
					linkUrl.length());

			if (TibbrUtils.isTablet(appContext)) {
				Intent i = new Intent(UIOpenWebLink.this, TabletUINotificationPostLoadingScreen.class);
				i.putExtra("Id", messageId);
				i.putExtra("isReply", false);
				startActivity(i);
			} else {
				Intent i = new Intent(UIOpenWebLink.this, UINotificationPostLoadingScreen.class);
				i.putExtra("Id", messageId);
				i.putExtra("isReply", false);
				startActivity(i);
			}
			// The overlay is hidden before finishing because this path never shows the web page.
			loadingLayout.setVisibility(View.GONE);
			finish();

		}
		else if (linkUrl.contains(AppSettings.getDomainName() + "/m/#/subjects/")) {
			if (TibbrUtils.isTablet(appContext)) {
				String subjectId = linkUrl.substring(linkUrl.lastIndexOf("/") + 1, linkUrl.length());
				Intent i = new Intent(UIOpenWebLink.this, SubjectWallActivity.class);
				i.putExtra("subjectId", Integer.parseInt(subjectId));
				startActivity(i);
			} else {
				String subjectId = linkUrl.substring(linkUrl.lastIndexOf("/") + 1, linkUrl.length());
				Intent i = new Intent(UIOpenWebLink.this, UISubjectWallScreen.class);
				i.putExtra("subjectId", Integer.parseInt(subjectId));
				startActivity(i);
			}
			finish();

		} else if (linkUrl.contains(AppSettings.getDomainName() + "/tibbr/#!/subjects/")) {
			// Strips "<br>" and "</p>" that may trail the link, e.g. ".../subjects/55<br>" becomes
			// ".../subjects/55".
			String modifiedUrl = linkUrl
					.replaceAll("<br>", "")
					.replaceAll("</p>", "");

			Log.d("UIOpenWebLink - url", modifiedUrl);
			Log.d("UIOpenWebLink - url-id",
					modifiedUrl.substring(
							modifiedUrl.lastIndexOf("subjects/")
									+ "subjects/".length(),
							modifiedUrl.length()));

			if (TibbrUtils.isTablet(appContext)) {
				// Takes everything after the last "subjects/" and trims it before parsing, so
				// trailing whitespace is tolerated.
				String subjectId = modifiedUrl.substring(modifiedUrl.lastIndexOf("subjects/") + "subjects/".length(), modifiedUrl.length());
				Intent i = new Intent(UIOpenWebLink.this, SubjectWallActivity.class);
				i.putExtra("subjectId", Integer.parseInt(subjectId.trim()));
				startActivity(i);
			} else {
				String subjectId = modifiedUrl.substring(
						modifiedUrl.lastIndexOf("subjects/") + "subjects/".length(),
						modifiedUrl.length());
				Intent i = new Intent(UIOpenWebLink.this, UISubjectWallScreen.class);
				i.putExtra("subjectId",
						Integer.parseInt(subjectId.trim()));
				startActivity(i);
			}
			finish();

		} else if (linkUrl.contains(AppSettings.getDomainName() + "/m/#/users/")) {
			// A profile link such as ".../m/#/users/42/profile" yields the text between "/users/"
			// and the last "/", which is "42". Otherwise the last segment is used.
			String userID = "";

			if (linkUrl.contains("/profile")) {
				userID = linkUrl.substring(linkUrl.indexOf("/users/")
						+ "/users/".length(), linkUrl.lastIndexOf("/"));
			} else {
				userID = linkUrl.substring(linkUrl.lastIndexOf("/") + 1,
						linkUrl.length());
			}

			if (TibbrUtils.isTablet(appContext)) {
				Intent i = new Intent(UIOpenWebLink.this, UIPeopleWallScreen.class);
				i.putExtra("userId", Integer.parseInt(userID));
				startActivity(i);

			} else {
				Intent i = new Intent(UIOpenWebLink.this, UIUserWallScreenPager.class);
				i.putExtra("userId", Integer.parseInt(userID));
				startActivity(i);
			}

			finish();

		} else if (linkUrl.contains(AppSettings.getDomainName() + "/tibbr/#!/users/")) {
			String userID = "";

			if (linkUrl.contains("/profile")) {
				userID = linkUrl.substring(linkUrl.indexOf("/users/")
						+ "/users/".length(), linkUrl.lastIndexOf("/"));
			} else {
				userID = linkUrl.substring(linkUrl.lastIndexOf("/") + 1,
						linkUrl.length());
			}

			if (TibbrUtils.isTablet(appContext)) {
				Intent i = new Intent(UIOpenWebLink.this, UIPeopleWallScreen.class);
				i.putExtra("userId", Integer.parseInt(userID));
				startActivity(i);
			} else {
				Intent i = new Intent(UIOpenWebLink.this, UIUserWallScreenPager.class);
				i.putExtra("userId", Integer.parseInt(userID));
				startActivity(i);
			}
			finish();
		} else if (linkUrl.contains(AppSettings.getDomainName() + "/m/#/groups/")) {
			String groupId = linkUrl.substring(linkUrl.lastIndexOf("/") + 1,
					linkUrl.length());

			if (TibbrUtils.isTablet(appContext)) {
				Intent i = new Intent(UIOpenWebLink.this, UIGroupTabletScreen.class);
				i.putExtra("groupId", Integer.parseInt(groupId));
				startActivity(i);
			} else {
				Intent i = new Intent(UIOpenWebLink.this, UIGroupScreen.class);
				i.putExtra("groupId", Integer.parseInt(groupId));
				startActivity(i);
			}
			finish();

		} else if (linkUrl.contains(AppSettings.getDomainName() + "/tibbr/#!/groups/")) {
			String groupId = linkUrl.substring(linkUrl.lastIndexOf("/") + 1,
					linkUrl.length());

			if (TibbrUtils.isTablet(appContext)) {
				Intent i = new Intent(UIOpenWebLink.this, UIGroupTabletScreen.class);
				i.putExtra("groupId", Integer.parseInt(groupId));
				startActivity(i);
			} else {
				Intent i = new Intent(UIOpenWebLink.this, UIGroupScreen.class);
				i.putExtra("groupId", Integer.parseInt(groupId));
				startActivity(i);
			}
			finish();

		} else {

			// Fallback: show the link in the web view, with the loading overlay on top until
			// onPageFinished hides it.
			loadingLayout.bringToFront();
			loadingLayout.setVisibility(View.VISIBLE);

			titleView = (TextView) findViewById(R.id.webLinkTitle);

			backButton = (ImageView) findViewById(R.id.backButton);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			webView = (WebView) findViewById(R.id.openWebLinkWebView);

			if (!linkUrl.toLowerCase().startsWith("http://") && linkUrl.toLowerCase().startsWith("www")) {
				linkUrl = "http://" + linkUrl;

			} else if (!linkUrl.toLowerCase().startsWith("http")
					&& !linkUrl.toLowerCase().startsWith("https")) {
				linkUrl = AppSettings.getUrlScheme() + linkUrl;
			}

			// Any link containing "vimeo" or "youtube" is handed to ACTION_VIEW, and this screen
			// closes.
			if (linkUrl.contains("vimeo") || linkUrl.contains("youtube")) {
				Intent videoBrowserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(linkUrl));
				startActivity(videoBrowserIntent);
				finish();
			} else {

				// The access token and client key go out as headers only for URLs that isTibbrUrl
				// places on the configured domain.
				if (isTibbrUrl(linkUrl)) {
					HashMap<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("auth_token", AppSettings
							.getActiveAccessToken());
					extraHeaders.put("client_key", AppSettings
							.getClientKey());

					webView.loadUrl(linkUrl, extraHeaders);
				} else {
					webView.loadUrl(linkUrl);
				}
				// Default Settings
				webView.getSettings().setJavaScriptEnabled(true);

				// Set User-Agent for Web View
				webView.getSettings().setUserAgentString(
						AppSettings.getUserAgent());

				// enable zoom
				webView.getSettings().setBuiltInZoomControls(true);

				// High render priority, default cache mode without the app cache, overlay
				// scrollbars and a wide viewport.
				webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				webView.getSettings().setAppCacheEnabled(false);
				webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				webView.getSettings().setLightTouchEnabled(false);
				webView.getSettings().setUseWideViewPort(true);
			}

			// onJsAlert only defers to the default WebChromeClient handling.
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, JsResult result) {
					return super.onJsAlert(view, url, message, result);
				}
			});

			// Overlay logic: a navigation requested before the current page finished counts as a
			// redirect. The onPageFinished of that intermediate page clears redirecting without
			// hiding anything, and the next finish hides the overlay.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Trace for a redirect: pageLoaded is false and redirecting is true, so
					// pageLoaded stays false and the else branch resets redirecting. On the
					// following finish, pageLoaded becomes true and the overlay is hidden.
					if (!redirecting)
						pageLoaded = true;

					// A non-blank customTitle always takes precedence over the page title.
					if (view.getTitle() != null) {
						if (customTitle != null
								&& !customTitle.trim().equalsIgnoreCase(""))
							titleView.setText("" + customTitle);
						else
							titleView.setText("" + view.getTitle());
					}

					if (pageLoaded && !redirecting) {
						loadingLayout.setVisibility(View.GONE);
					} else
						redirecting = false;
				}


				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// The superclass is not called; the SslErrorHandler is passed to
					// TibbrUtils.showSslErrorDialog, which gets the decision on the error.
					TibbrUtils.showSslErrorDialog(appContext, handler);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// If the previous page had not finished (pageLoaded false), this navigation is
					// marked as a redirect.
					if (!pageLoaded)
						redirecting = true;
					pageLoaded = false;

					if (isTibbrUrl(url)) {
						HashMap<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("auth_token", AppSettings.getActiveAccessToken());
						extraHeaders.put("client_key", AppSettings.getClientKey());

						view.loadUrl(url, extraHeaders);
					} else {
						view.loadUrl(url);
					}
					// Returning true stops the WebView's own load, since the URL was already
					// loaded above with the right headers.
					return true;
				}
			});
		}
	}

	private static boolean isTibbrUrl(String url) {
		String domain = AppSettings.getDomainName();
		if (url == null || domain == null || domain.trim().length() == 0)
			return false;
		Uri uri = Uri.parse(url.trim());
		String scheme = uri.getScheme();
		if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
			return false;
		if (uri.getUserInfo() != null || uri.getAuthority() == null)
			return false;
		String d = domain.trim().toLowerCase();
		// The authority, not just the host, is compared, so a configured domain that includes a
		// port can match.
		String location = (uri.getAuthority() + (uri.getPath() == null ? "" : uri.getPath())).toLowerCase();
		return location.equals(d) || location.startsWith(d + "/")
				|| (uri.getHost() != null && uri.getHost().equalsIgnoreCase(d));
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is reported to a caller that started this screen for a result.
		setResult(Activity.RESULT_OK);
		finish();
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registerReceiver call in onCreate.
		unregisterReceiver(logoutReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// WebView.onPause is called by reflection, and any reflection failure is ignored so
			// the activity still pauses.
			Class
					.forName("android.webkit.WebView")
					.getMethod("onPause",
							(Class[]) null)
					.invoke(webView,
							(Object[]) null);

		} catch (ClassNotFoundException cnfe) {

		} catch (NoSuchMethodException nsme) {

		} catch (InvocationTargetException ite) {

		} catch (IllegalAccessException ie) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// This mirrors onPause and resumes the WebView after the activity resumes.
			Class
					.forName("android.webkit.WebView")
					.getMethod("onResume",
							(Class[]) null)
					.invoke(webView,
							(Object[]) null);

		} catch (ClassNotFoundException cnfe) {

		} catch (NoSuchMethodException nsme) {

		} catch (InvocationTargetException ite) {

		} catch (IllegalAccessException ie) {

		}
	}

	/**
	 * pageLoaded starts true so the first navigation is not counted as a redirect.
	 */
	boolean pageLoaded = true;
	boolean redirecting = false;

	/**
	 * Any LOGOUTACTION broadcast closes this screen.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	/**
	 * appContext is set to this activity when the object is created; it is used for the tablet
	 * checks and the SSL dialog.
	 */
	Context appContext = this;
}
