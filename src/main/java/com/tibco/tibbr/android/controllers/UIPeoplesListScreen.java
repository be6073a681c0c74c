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

/**
 * This screen shows the people screen inside the shared web view.
 */

public class UIPeoplesListScreen extends Fragment{


	/**
	 * Activity Context for communication with activity
	 */
	Context activityContext;
	/*
	 * Method is called when the Fragment should create its View object hierarchy
	 * via XML layout inflation.
	 * @param inflater This is the first param of {@link LayoutInflater} which uses to inflate any view that 
	 * is present in the XML it self.
	 * @param container This is the 2nd Param of instance of type {@link ViewGroup} which lets
	 * fragment to attach UI to the parent view.
	 * @param  savedInstanceState  This is the 3rd param of {@link Bundle} this usually
	 * provide by the framework those that may have been saved previously. 
	 * @return It returns a Fragment View to be added into the View hierarchy
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.view_main_webview, container, false);
		activityContext = getActivity();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		RelativeLayout webViewContainer = (RelativeLayout) getView().findViewById(R.id.webViewContainer);
		// Emptied first so that only the shared web view ends up in this container.
		webViewContainer.removeAllViews();
		
		if (activityContext instanceof MainActivity) {
			((MainActivity) activityContext).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity) activityContext).showNotificationBadge();
			((MainActivity) activityContext).screenTitle.setVisibility(View.GONE);
		} else if (activityContext instanceof TabletMainActivity) {
			((TabletMainActivity) activityContext).arcMenuContainer.setVisibility(View.GONE);
			((TabletMainActivity) activityContext).screenTitleText.setVisibility(View.GONE);
		}

		// The shared web view is detached from its previous parent before being added here
		WebView webView = AppSettings.getInstance().webView;
		// The previous parent is cast to RelativeLayout, so any other container type fails here.
		RelativeLayout parent = (RelativeLayout) webView.getParent();
		if (parent != null){
			// A view can have only one parent, so addView below would throw while the web view is
			// still attached. Every child of the old parent is removed, not only the web view.
			parent.removeAllViews();
		}
		// The route is triggered before the web view is attached here.
		webView.loadUrl("javascript:triggerRoute('#/people')");
		webViewContainer.addView(webView);


	}

}
