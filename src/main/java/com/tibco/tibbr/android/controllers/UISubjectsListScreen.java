/*
 * Shows the subject list inside the one WebView held by AppSettings. When the host activity is
 * created, it hides the host's arc menu and title, moves the WebView into this layout and routes
 * it to the subjects page by script. Each subject-list refresh broadcast shows a toast at once and
 * restarts an 8-second timer, whose finish posts a reload that the Handler runs as script.
 * onDestroy unregisters the receiver and drops the timer and any queued reload.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 *  This screen displays the subject list by using webview
 */

public class UISubjectsListScreen extends Fragment {

	/**
	 * Set in onCreateView from getActivity(); onActivityCreated, the receiver and the Handler's
	 * toast all rely on it.
	 */
	Context context;

	/**
	 * Create the view for this fragment.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(com.tibco.tibbr.android.R.layout.view_main_webview, container, false);

		context = getActivity();
		return v;
	}


	/**
	 * Attaches the shared web view and listens for subject list refreshes.
	 */

	@Override
	public final void onActivityCreated(Bundle savedState) {

		super.onActivityCreated(savedState);
		RelativeLayout containerLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.webViewContainer);
		containerLayout.removeAllViews();

		if(context instanceof MainActivity) {
			((MainActivity)context).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity)context).showNotificationBadge();
			((MainActivity)context).screenTitle.setVisibility(View.GONE);
		} else if(context instanceof TabletMainActivity) {
			((TabletMainActivity)context).arcMenuContainer.setVisibility(View.GONE);
			((TabletMainActivity)context).screenTitleText.setVisibility(View.GONE);
		}

		// Get the WebView
		webView = AppSettings.getInstance().webView;
		// A view can have only one parent, so the shared WebView is removed from its old container
		// before addView, which would otherwise throw IllegalStateException.
		if((RelativeLayout)(webView).getParent() != null )
			((RelativeLayout)webView.getParent()).removeAllViews();

		webView.loadUrl("javascript:triggerRoute('#/subjects')");

		containerLayout.addView(webView);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.REFRESHSUBJECTSLIST");
		// The flag stops the receiver from being registered twice if onActivityCreated runs again
		// on this instance.
		if(!receiverRegistered) {
			context.registerReceiver(refreshReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
			receiverRegistered = true;
		}
	}

	// Stops listening for subject list refreshes
	@Override
	public final void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(refreshReceiver);
		if(refreshTimer != null)
			refreshTimer.cancel();
		// Removes any queued reload so the script does not run after the fragment is destroyed.
		messageHandler.removeMessages(MSG_RELOAD);
	}

	private Handler messageHandler;
	private boolean receiverRegistered;
	private RefreshTimer refreshTimer;
	private int MSG_RELOAD=1;
	private WebView webView;

	
	/**
	 * Each broadcast restarts the countdown: broadcasts at 0 s and 3 s show two toasts and one
	 * reload at about 11 s.
	 */
	final long REFRESH_TIMEOUT = 8000 ; // for 8 seconds
	final long REFRESH_INTERVAL = 1000 ; // for every 1 seconds
	
	public final class RefreshTimer extends CountDownTimer {

		public RefreshTimer() {
			super(REFRESH_TIMEOUT, REFRESH_INTERVAL);
		}

		@Override
		public final void onFinish() {
			Message msgLoadBrowser = new Message(); 
			msgLoadBrowser.what = MSG_RELOAD; 
			messageHandler.sendMessage(msgLoadBrowser);
		}

		@Override
		public final void onTick(long millisUntilFinished) {
		}
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Code 0 differs from MSG_RELOAD, so it shows the deleted toast at once. The reload
			// follows after the timer. Each broadcast replaces the running timer.
			messageHandler.sendEmptyMessage(0);
			if(refreshTimer != null)
				refreshTimer.cancel();
			refreshTimer = new RefreshTimer();
		    refreshTimer.start();
		}
	};

	public UISubjectsListScreen() {
		super();
		messageHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				// A reload calls the page's JavaScript bridge to refresh the active list tab; any
				// other code shows the subject-deleted toast.
				if(msg.what == MSG_RELOAD) {
					webView.loadUrl("javascript:JSBridge_resultForCallback(refreshActiveListTab,{})");
				} else {
					Toast.makeText(UISubjectsListScreen.this.context, UISubjectsListScreen.this.context.getResources().getString(com.tibco.tibbr.android.R.string.subject_deleted_text), Toast.LENGTH_LONG).show();
				}
			}
		};
	}
}
