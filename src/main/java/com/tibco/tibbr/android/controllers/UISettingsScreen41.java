/*
 * Shows the app settings page inside this fragment by reusing the single WebView held by
 * AppSettings, after logging this app's sent and received byte counts. onCreateView must run first
 * because it stores the host activity in context. onActivityCreated uses that to hide the host's
 * menu and title, for either the phone or the tablet activity. It then moves the shared WebView
 * into this fragment's container and routes its page to the settings view.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.util.List;

public class UISettingsScreen41 extends Fragment  {
	
	Context context;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
			 
		 View view = inflater.inflate(com.tibco.tibbr.android.R.layout.view_main_webview, container, false);		 
		 context = getActivity();
		return view;
	}
	

	 
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
 
		// The loop keeps the uid of the package whose name matches; if none matches, uid stays -1
		// and that value is logged and queried.
		List<ApplicationInfo> apps = getActivity().getPackageManager().getInstalledApplications(128);
		int uid = -1;
		for (ApplicationInfo app : apps) {
			uid = app.packageName.equals("com.tibco.tibbr.android") ? app.uid : uid;
		}
		
		Log.i("Check UID", "UID is: " + uid);
		
		long t = TrafficStats.getUidTxBytes(uid);
		long r = TrafficStats.getUidRxBytes(uid);

		Log.i("Check TrafficStats tx", "tx is: " + t);
		Log.i("Check TrafficStats rx", "rx is: " + r);

		RelativeLayout container = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.webViewContainer);
		container.removeAllViews();

		if (context instanceof MainActivity) {
			((MainActivity) context).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity) context).showNotificationBadge();
			((MainActivity) context).screenTitle.setVisibility(View.GONE);
		} else if (context instanceof TabletMainActivity) {
			((TabletMainActivity) context).arcMenuContainer
					.setVisibility(View.GONE);
			((TabletMainActivity) context).screenTitleText
					.setVisibility(View.GONE);
		}

		WebView settingsWebView = AppSettings.getInstance().webView;
		settingsWebView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// A view can have only one parent, so the WebView is taken out of any earlier container
		// first; the cast requires that parent to be a RelativeLayout, and clearing it also
		// removes any other views it held.
		if ((RelativeLayout) settingsWebView.getParent() != null) {
			((RelativeLayout) settingsWebView.getParent()).removeAllViews();
		}
		// A javascript: URL runs triggerRoute in the page already loaded instead of navigating
		// away from it.
		settingsWebView.loadUrl("javascript:triggerRoute('#/app-settings')");
		container.addView(settingsWebView);		
	}
}
