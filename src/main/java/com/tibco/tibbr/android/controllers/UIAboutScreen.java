/*
 * Shows an about page by reusing one WebView kept in AppSettings instead of owning a view of its
 * own. onCreateView inflates an empty container and keeps the host activity. onActivityCreated
 * then adjusts the host's title and menu bars for phone or tablet, moves the shared WebView into
 * this fragment's container, and either loads the bundled page with session parameters or tells
 * the page that is already loaded to switch route.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.net.URLEncoder;

public class UIAboutScreen extends Fragment {

	Context activity;

	@Override
	public final View onCreateView(LayoutInflater arg0, ViewGroup arg1,
			Bundle arg2) {
		View v = arg0.inflate(com.tibco.tibbr.android.R.layout.view_main_webview, arg1, false);

		// The fragment lifecycle calls onCreateView before onActivityCreated, so this field is set
		// by the time the code below reads it.
		activity = getActivity();

		return v;
	}

	@Override
	public final void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);

		RelativeLayout contentLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.webViewContainer);
		contentLayout.removeAllViews();

		// Hosts of any other type keep their bars as they are.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity) activity).titleLayout.setVisibility(View.VISIBLE);
			((MainActivity) activity).showNotificationBadge();
			((MainActivity) activity).screenTitle.setVisibility(View.GONE);
		} else if (activity instanceof TabletMainActivity) {
			((TabletMainActivity) activity).arcMenuContainer
					.setVisibility(View.GONE);
			((TabletMainActivity) activity).titleBarLayout
					.setVisibility(View.VISIBLE);
			((TabletMainActivity) activity).menuBackIcon.setVisibility(View.GONE);
		
		}

		AppSettings settings = AppSettings.getInstance();
		// the shared web view is made by the first HTML app opened (UIEventApp); About may come first:
		// then it loads the bundled page with the session, as UIEventApp does, at the about route
		boolean noPage = settings.webView == null;
		if (noPage) {
			settings.webView = new WebView(activity);
			settings.webView.getSettings().setJavaScriptEnabled(true);
			settings.webView.getSettings().setUserAgentString(AppSettings.getUserAgent());
			// Access token, client key, full name and server URL go through URLEncoder.encode;
			// user id and API version are appended as they are.
			settings.webView.loadUrl("file:///android_asset/apps/index.html?auth_token=" + URLEncoder.encode(AppSettings.getActiveAccessToken())
					+ "&client_id=13&client_key=" + URLEncoder.encode(AppSettings.getClientKey()) + "&user_id=" + AppSettings.getLoggedInUserId()
					+ "&tenant_name=tibbr&display_name=" + URLEncoder.encode(AppSettings.getUserFullName())
					+ "&tibbr_server_url=" + URLEncoder.encode(AppSettings.getUrlScheme() + AppSettings.getDomainName())
					+ "&ssl=0&tibbr_version=" + AppSettings.getApiVersion() + "&locale=en-US&device=android&app_name=events#/about");
		}
		WebView wv = settings.webView;
		wv.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// A view can have only one parent, and addView throws if wv is still attached elsewhere.
		// Note that removeAllViews empties the whole old container, not just wv.
		RelativeLayout parent = (RelativeLayout) wv.getParent();
		if (parent != null) {
			parent.removeAllViews();
		}
		contentLayout.addView(wv);

		// A newly created view already loads the #/about route, so only a reused view needs the
		// route switch, and its page must define triggerRoute.
		if (!noPage) {
			wv.loadUrl("javascript:triggerRoute('#/about')");
		}

	}
}
