/*
 * Shows the groups page inside one WebView shared through AppSettings. It moves that view into
 * this fragment's container and routes it to the groups view with a JavaScript call. It also hides
 * parts of the host activity's menu, on phone or tablet.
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

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

public class UIGroupsListScreen extends Fragment {

	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View webVieww = inflater.inflate(R.layout.view_main_webview,
				container, false);
		this.context = getActivity();
		return webVieww;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		RelativeLayout webViewContainer = (RelativeLayout)getView().findViewById(R.id.webViewContainer);
		// The container is emptied first so that it holds only the shared WebView.
		webViewContainer.removeAllViews();
		
		if (context instanceof MainActivity) {
			((MainActivity) context).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity) context).showNotificationBadge();
			((MainActivity) context).screenTitle.setVisibility(View.GONE);
		} 
		else if (context instanceof TabletMainActivity){
			((TabletMainActivity) context).arcMenuContainer.setVisibility(View.GONE);
			((TabletMainActivity) context).menuBackIcon.setVisibility(View.GONE);
		}
		
		WebView webView = AppSettings.getInstance().webView;
		
		// A view can have only one parent, and addView throws if the WebView is still attached
		// elsewhere. The cast assumes the earlier container was a RelativeLayout.
		RelativeLayout parentLayout = (RelativeLayout) webView.getParent();

		// detach the shared web view from its previous container
		if (parentLayout != null) {
			// This also removes any other views in the earlier container, not just the WebView.
			parentLayout.removeAllViews();
		}
		
		
		// A javascript: URL runs the script in the page already loaded and does not load a new
		// page, so triggerRoute must exist in that page.
		webView.loadUrl("javascript:triggerRoute('#/groups')");
		
		webViewContainer.addView(webView);
	}	
	
}
