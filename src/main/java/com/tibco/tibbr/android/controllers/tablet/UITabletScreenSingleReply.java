/*
 * Shows one message in a single-row list, taking it from the notification cache or from the search
 * tab's map, depending on the "screen" extra. A MessageListAdapter renders the message and reports
 * requests back here as its request delegate. Two receivers registered in onCreate and removed in
 * onDestroy keep the screen current: a reply update appends the newly posted model and sets the
 * reply count, and a logout closes the screen. Replying to a reply and viewing the full message
 * hand off to other screens through intent extras and the static sharedData map.
 */
package com.tibco.tibbr.android.controllers.tablet;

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
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request2.MessageDetailLoadTask;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * UITabletScreenSingleReply is responsible to display a message and its reply when clicked in tablet message screen or same in notifications section.
 */
public class UITabletScreenSingleReply extends ListActivity implements
		GestureOverlayView.OnGesturePerformedListener, IRequestDelegate {

	private Context context = null;
	private Message2 message;
	private MessageListAdapter adapter;
	private ArrayList<Message2> messages;
	private ListView listView;
	String screen;
	private GestureLibrary gestureLibrary;
	/**
	 * Set to the shown message's id in onCreate and passed to the adapter as its view type.
	 */
	private int viewType = -1; // uninitialized
	private TextView closeButton;
	GestureOverlayView gestureOverlay;
	int messageId = -1;
	public RelativeLayout loadingContainer;
	public TextView loadingText;
	/**
	 * Static map that openReplyToReply clears and refills, so it holds only the model under
	 * "model".
	 */
	public static HashMap sharedData = new HashMap();
	/**
	 * Read from the "parentId" extra and passed on as "Id" when the full message screen is opened.
	 */
	private int parentId;

	public UITabletScreenSingleReply() {
		context = this;
	}

	// opens the reply to reply screen
	public final void openReplyToReply(Message2 model) {

		// Starts UITabletMessagePost as a reply to a reply with action id 3. The parentId comes
		// from the message shown here, not from model. sharedData is cleared before model is
		// stored, so it holds only that one entry.
		Intent intent = new Intent(UITabletScreenSingleReply.this,
				UITabletMessagePost.class);
		intent.putExtra("actionId", 3);
		intent.putExtra("isReply", true);
		intent.putExtra("isReplyReply", true);
		intent.putExtra("parentId", this.message.parentId);
		sharedData.clear();
		intent.putExtra("screen", "com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN");
		sharedData.put("model", model);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.VISIBLE);
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Same overlay setup as the post screen: transparent strokes, swipe recognition, and the
		// content view set before any views are looked up.
		this.gestureOverlay = new GestureOverlayView(this);
		View child = getLayoutInflater().inflate(
				R.layout.tablet_screen_single_reply, null);
		gestureOverlay.addView(child);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestureLibrary.load()) {
			finish();
		}
		setContentView(gestureOverlay);

		IntentFilter replyIntentFilter = new IntentFilter();
		replyIntentFilter.addAction("com.tibco.tibbr.android.UPDATEREPLY");
		// Both receivers require the app broadcast permission from senders.
		registerReceiver(updateReplyReceiver, replyIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Register logout
		IntentFilter logoutActionFilter = new IntentFilter();
		logoutActionFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, logoutActionFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);

		loadingContainer.setVisibility(View.GONE);

		this.listView = this.getListView();

		try {
			// The screen name chosen here decides below where the message is read from; messageId
			// and parentId come from the same extras.
			if (getIntent().getExtras() != null) {
				screen = getIntent().getStringExtra("screen").toString();
				messageId = getIntent().getExtras().getInt("messageId");
				parentId = getIntent().getExtras().getInt("parentId");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// "UINotificationScreen" reads from MessageDetailLoadTask.cache and "SearchScreen4" from
		// UITabletMessagesSearchTab.messageMap, both keyed by messageId.
		if (screen.contentEquals("UINotificationScreen")) {
			this.message = (Message2) MessageDetailLoadTask.cache.get(messageId);
		} else if (screen.contentEquals("SearchScreen4")) {
			this.message = UITabletMessagesSearchTab.messageMap.get(messageId);
		}

		closeButton = (TextView) findViewById(R.id.close);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		this.viewType = message.id;
		this.messages = new ArrayList<Message2>();
		this.adapter = new MessageListAdapter(context,
				R.layout.tablet_view_single_reply, this.messages,
				this.viewType, null);
		// The adapter starts with the single message marked as selected, and setNotifyOnChange
		// makes later adds refresh the list.
		this.adapter.requestDelegate = this;
		this.adapter.setNotifyOnChange(true);
		this.adapter.selectedMessage = this.message;
		this.adapter.add(this.message);
		listView.setAdapter(adapter);
		Button viewMessageButton = (Button) findViewById(R.id.viewMessageButton);
		viewMessageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only on tablets, this opens the loading screen for the parent id and closes this
				// screen.
				if (TibbrUtils.isTablet(context)) {
					Intent intent = new Intent(UITabletScreenSingleReply.this,
							TabletUINotificationPostLoadingScreen.class);
					intent.putExtra("Id", parentId);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.GONE);
		}

		unregisterReceiver(updateReplyReceiver);
		try {
			// Any exception from removing the logout receiver is ignored, so super.onDestroy still
			// runs.
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
		}
		System.runFinalization();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					finish();
				}
			}
		}

	}

	@Override
	public void onLowMemory() {
		// Frees the AQuery bitmap cache when the system reports low memory.
		com.androidquery.callback.BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.VISIBLE);
		}
		System.gc();
	}

	@Override
	public void onRequestFailed(Object data, IURLRequest request) {

	}

	@Override
	public void onRequestFinished(IURLRequest request) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// logout receiver
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// We received the logout message, close this screen
			finish();
		}
	};
	// broadcast receiver for updating the reply count of the shown message
	private BroadcastReceiver updateReplyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Takes the model that MessagePostRequest left under "model" in its sharedData and
			// sets the shown message's reply count from the "replycount" extra. The model is then
			// appended to the adapter and the list is refreshed.
			Message2 model = (Message2) MessagePostRequest.sharedData
					.get("model");
			UITabletScreenSingleReply.this.message.repliesCount = intent
					.getExtras().getInt("replycount");
			adapter.addMessage(model);
			adapter.notifyDataSetChanged();
		}
	};
}
