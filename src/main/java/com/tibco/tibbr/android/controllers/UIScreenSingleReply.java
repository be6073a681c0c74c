/*
 * Shows one message, looked up in a static cache chosen by the calling screen, as the only row of
 * a list inside a gesture overlay. The launching intent supplies the screen name, message id and
 * parent id. The chosen message is kept in the static currentMessage and given to a
 * MessageDataSource adapter as both template and sole item. A recognised swipe, the back icon or a
 * logout broadcast closes the screen. The view-message button opens the phone or tablet post
 * loading screen for the parent id.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.callback.BitmapAjaxCallback;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.NotificationReplyTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Class Description : This Class is used to show details of a single message <br>
 * 
 * 1. To show details of a single message when user clicks on that message in any of the screens available in Tibbr<br>
 *             
 * @see Message2, MessageDataSource
 */
public class UIScreenSingleReply extends ListActivity implements  
GestureOverlayView.OnGesturePerformedListener, IRequestDelegate{

	private Context context = null; // Variable that holds reference to this class's context
	private ArrayList<Message2> replies; // stores all the replies for current thread 
	private MessageDataSource adapter; // adapter for the list
	private GestureLibrary gestureLibrary; // Stores gesture resource
	public static Message2 currentMessage; // holds data for a particular object
	private ImageView backButton; // back button in action bar
	private TextView titleTextView;
	public RelativeLayout loadingContainer;
	public TextView loadingText;	
	private ListView listView;
	/**
	 * Set from currentMessage.id in onCreate and passed to the adapter.
	 */
	private int viewType = -1;
	/**
	 * Read from the intent and forwarded as the "Id" extra when the full post is opened.
	 */
	public int parentId;
	/**
	 * Key into the message caches; stays -1 when the intent has no extras.
	 */
	int messageId = -1;
	private BroadcastReceiver logoutReceiver;
	public GestureOverlayView gestureOverlay;
	/**
	 * Chooses which static cache supplies currentMessage.
	 */
	String screenName;
	/**
	 * Constructor 
	 */
	public UIScreenSingleReply() {
		// storing the current context of the activity
		context = this;
		// Created in the constructor so it exists before onCreate registers it; any matching
		// broadcast closes this screen.
		logoutReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) { 
				finish();
			}};				
	}

	@Override
	public void onBackPressed() {
		// While the loading overlay is visible, back does not close the screen and the overlay
		// stays shown.
		if (loadingContainer.getVisibility() == RelativeLayout.VISIBLE)
		    loadingContainer.setVisibility(RelativeLayout.VISIBLE);
		else
			finish();
	}

	/**
	 * Initializes the current activity with defaults<br>
	 * @param - Bundle 
	 * @return void
	 * @throws - none
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The inflated layout is placed inside a GestureOverlayView so gestures over the content
		// reach onGesturePerformed. The transparent colours keep the strokes from being drawn.
		gestureOverlay = new GestureOverlayView(this);
		LayoutInflater inflater = getLayoutInflater();
		View child = inflater.inflate(R.layout.screen_single_reply,null);		
		gestureOverlay.addView(child);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestureLibrary.load()) {			
			// finish only schedules closing; onCreate carries on with the rest of the setup.
			finish();
		}
		setContentView(gestureOverlay);
		
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);
		listView = getListView();
		
		try {
			if (getIntent().getExtras() != null) {
				// The "screen" extra is required. Without it, the exception is caught here,
				// screenName stays null, and the comparison below throws.
				screenName = getIntent().getStringExtra("screen").toString();
				messageId = getIntent().getExtras().getInt("messageId");
				this.parentId = getIntent().getExtras().getInt("parentId");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each calling screen keeps its own map keyed by message id. An unrecognised name leaves
		// currentMessage at its previous static value.
		if(screenName.contentEquals("UINotificationScreen")){
			currentMessage = (Message2) NotificationReplyTask.messageCache.get(messageId);
		}else if(screenName.contentEquals("SearchScreen4")){
			currentMessage = (Message2) UIMessagesSearchTab.selectedMessages.get(messageId);
		}else if(screenName.contentEquals("HashScreen")){
			currentMessage = (Message2) UIMessageSearch.selectedMessageMap.get(messageId);
		}
		
		// creating action bar
		titleTextView = (TextView) findViewById(R.id.screen_title_textView_reply);
		titleTextView.setText(context.getResources().getString(R.string.message_detail_header_title));
		
		// creating back button in action bar of this view 
		backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// currentMessage must be non-null by this point.
		viewType = currentMessage.id;
		replies = new ArrayList<Message2>();
		// The adapter starts with an empty list. Because notifyOnChange is on, the add below
		// refreshes the list.
		adapter = new MessageDataSource(context, R.layout.view_single_reply,replies, viewType, -1, -1, null);
		adapter.requestDelegate = this;
		adapter.setNotifyOnChange(true);
		adapter.templateMessage = currentMessage;
		adapter.add(currentMessage);
		setListAdapter(adapter);
		Button viewMessageButton = (Button)findViewById(R.id.viewMessageButton);
		viewMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches open the post screen for parentId and close this one.
				if (TibbrUtils.isTablet(context)) {
					Intent intent = new Intent(UIScreenSingleReply.this, TabletUINotificationPostLoadingScreen.class);
					intent.putExtra("Id", parentId);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(UIScreenSingleReply.this, UINotificationPostLoadingScreen.class);
					intent.putExtra("Id", parentId);
					startActivity(intent);
					finish();
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// Registered with the app's broadcast permission, so only senders holding it reach the
		// receiver; it is unregistered in onDestroy.
		registerReceiver(logoutReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);	
	}

	@Override
	public void onDestroy() {
		if (loadingContainer.getVisibility() == RelativeLayout.VISIBLE)
		    loadingContainer.setVisibility(RelativeLayout.GONE);
				
		// These calls only request finalization and a collection from the VM.
		System.runFinalization();
		System.gc(); 
		unregisterReceiver(logoutReceiver);
		super.onDestroy();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions) {
			// Any prediction named "swipe" scoring above 1.0 closes the screen.
			if (prediction.score > 1.0  && prediction.name.toString().equalsIgnoreCase("swipe")) {
				finish();
			}
		}
	}

	@Override
	public void onLowMemory() {
		// Clears the bitmap cache of the image loading library to free memory.
		BitmapAjaxCallback.clearCache(); 
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loadingContainer.getVisibility() == RelativeLayout.VISIBLE)
			loadingContainer.setVisibility(RelativeLayout.VISIBLE);
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest useCase) {
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
	}
}
