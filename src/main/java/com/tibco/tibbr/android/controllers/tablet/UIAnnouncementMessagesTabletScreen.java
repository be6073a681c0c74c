/*
 * Shows global announcement messages in a staggered grid on a tablet, fed by a MessageListAdapter
 * that fetches pages of messages. Scrolling to the last row asks for another page through
 * setBusy(true) and loadMessages(true), and any change in scroll state closes an open detail
 * panel. Four broadcast receivers are registered in onActivityCreated and unregistered in
 * onDestroy. Each one turns its intent into an android.os.Message for the handler, which either
 * puts a new or shared message at the top, removes selectedMessage, or redraws after a delay. The
 * flipped flag and flippedView track the one grid item showing its back side: onItemAction opens
 * it and onDismiss closes it.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIAnnouncementMessagesTabletScreen extends Fragment implements ItemClickHandler, LayoutHolder {

	Context context;
	public static HashMap messageModels = new HashMap();
	StaggeredGridView gridView;
	private RelativeLayout loadingView, seeMoreProgressView;
	private ViewFlipper viewFlipper;
	private TibbrUtils messageHelper;
	private MessageListAdapter adapter;
	/**
	 * True while a next-page load is running. It is set only through setBusy, and onScroll checks
	 * it so that reaching the bottom repeatedly does not start overlapping loads.
	 */
	boolean seeMoreInProgress = false;
	private boolean ready;
	Message2 selectedMessage;

	/**
	 * The what-code for added posts. The handler also uses 2 (share), 34 (refresh) and 40
	 * (delete), so these values must stay distinct or one branch would swallow another's messages.
	 */
	private int addMessageCode = 4;

	/**
	 * True when no item shows its back side; together with flippedView it lets at most one item be
	 * flipped at a time.
	 */
	private boolean flipped = true;
	private View flippedView = null;

	private StaggeredGridView.GridScrollListener onScrollListener = new StaggeredGridView.GridScrollListener() {

		@Override
		public void onScrollStateChanged(final int scrollState) {
			onDismiss();
		}

		@Override
		public void onScroll(final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
			// Paging starts only once more than 5 items are loaded. For example, with 20 items,
			// first visible 14 and 6 visible, 14 + 6 == 20, so the last row is on screen and the
			// next page is requested.
			if (totalItemCount > 5 && adapter != null) {
				if (totalItemCount == firstVisibleItem + visibleItemCount) {
					if (!seeMoreInProgress) {
						setBusy(true);
						adapter.loadMessages(true);
					}
				}
			}
		}
	};

	// Broadcast for add a message to the current message listing
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Forwards the event to the handler so that every adapter change happens in
			// handleMessage.
			final android.os.Message message = new android.os.Message();
			message.what = addMessageCode;
			// The intent must carry an extras bundle whose "messageModel" entry is a Message2.
			message.obj = (Message2) intent.getExtras().get("messageModel");
			handler.sendMessage(message);

		}
	};

	// Broadcast to refresh the wall
	private BroadcastReceiver wallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final android.os.Message message = new android.os.Message();
			message.what = 34;
			handler.sendMessage(message);


		}
	};

	protected int shareCode = 2;

	// Broadcast for share posts. This will add the shared message to the adapter and refresh
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final android.os.Message message = new android.os.Message();
			message.what = shareCode;
			// A missing "messageId" extra defaults to 0, and that int is then used as the key into
			// MessagePostRequest.sharedData.
			final int messageId = intent.getIntExtra("messageId", 0);
			message.obj = (Message2) MessagePostRequest.sharedData.get(messageId);
			handler.sendMessage(message);

		}
	};

	// Broadcast for a deleted message; removes the selected message from the listing
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final android.os.Message message = new android.os.Message();
			message.what = 40;
			handler.sendMessage(message);

		}
	};

	// Handles broadcast events on the main thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final android.os.Message msg) {
			// Refresh the wall after a short delay
			if (msg.what == 34) {
				// Redraws the grid 1500 ms from now, through RefreshTimer.onFinish.
				new RefreshTimer().start();
			} else if (msg.what == addMessageCode) {
				// Hands the new post to the adapter at position 0, the top of the grid, then
				// redraws.
				adapter.setAt(msg.obj, 0);
				adapter.notifyDataSetChanged();
			} else if (msg.what == shareCode) {
				adapter.setAt(msg.obj, 0);
				adapter.notifyDataSetChanged();
			} else if (msg.what == 40) {
				// Does nothing unless a message is selected and the adapter exists.
				if (selectedMessage != null && adapter != null) {
					adapter.remove(selectedMessage);
					adapter.notifyDataSetChanged();
				}

			}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Only inflates the layout here. The views inside are looked up in onActivityCreated,
		// where getView() returns this inflated view.
		View v = inflater.inflate(R.layout.tablet_show_messages, container, false);
		// The hosting activity, which is later used to register and unregister the receivers.
		context = getActivity();
		messageHelper = new TibbrUtils(context);

		return v;
	}

	@Override
	public RelativeLayout getContainer() {
		return loadingView;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

	}

	/***
	 * Slides the detail view over the clicked item
	 */
	@Override
	public void onItemAction(final View view, final Message2 model, final MessageListAdapter adapter, final TextCallback callback) {
		// Closes any item that is already open, so opening a new one never leaves two flipped.
		onDismiss();
		if (flipped) {
			flippedView = view;
			viewFlipper = (ViewFlipper) flippedView.findViewById(R.id.tibViewFlipper);
			RelativeLayout inflatedSpecializeLayout = (RelativeLayout) flippedView.findViewById(R.id.backActionView);
			// Clears the back panel so that reopening the same item does not stack a second
			// AdjustableViews on it.
			inflatedSpecializeLayout.removeAllViews();
			int desiredHeight = AdjustableViews.itemHeight;
			AdjustableViews adjustableView = new AdjustableViews(context, model, adapter, callback, this, null);
			int height = view.getHeight();
			inflatedSpecializeLayout.addView(adjustableView);

			viewFlipper.setInAnimation(context, R.anim.left_in);
			viewFlipper.setOutAnimation(context, R.anim.hold);
			// Brings the back child into view sliding in from the left while the front holds;
			// onDismiss reverses this with showPrevious.
			viewFlipper.showNext();
			flipped = false;
		}

	}
	

	@Override
	public void setBusy(final boolean busy) {
		if (busy) {
			seeMoreProgressView.setVisibility(View.VISIBLE);
		} else {
			seeMoreProgressView.setVisibility(View.GONE);
		}
		// The flag stays true until something calls setBusy(false), so onScroll starts no further
		// page load until then.
		seeMoreInProgress = busy;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		gridView = (StaggeredGridView) getView().findViewById(R.id.staggeredGridView);
		loadingView = (RelativeLayout) getView().findViewById(R.id.wallLoading);
		seeMoreProgressView = (RelativeLayout) getView().findViewById(R.id.tabletSeeMoreInProgress);

		int margin = getResources().getDimensionPixelSize(R.dimen.margin);

		gridView.setItemMargin(margin); // set the GridView margin

		seeMoreProgressView = (RelativeLayout) getView().findViewById(R.id.tabletSeeMoreInProgress);
		ArrayList<Message2> l = new ArrayList<Message2>();
		// The adapter starts with an empty list and receives this fragment as both item-click
		// handler and layout holder. Its key, tag and list type are set before loadMessages(false)
		// fetches the first page.
		adapter = new MessageListAdapter(context, l, -1, -1, this, this);
		adapter.messageKey = "loadMessages";
		adapter.setNotifyOnChange(true);
		adapter.sourceTag = "ANNOUNCEMENTMESSAGES";
		adapter.listType = "TIBBR_GLOBAL_ANNOUNCEMENT";
		gridView.setAdapter(adapter);
		adapter.loadMessages(false);
		NetworkState.isConnected = true;

		gridView.setScrollbarFadingEnabled(true);
		gridView.setOnScrollListener(onScrollListener);
		AppSettings.setCurrentUrl(context.getResources().getString(R.string.announcement_post_menu_title));

		// Show the announcement title in the tablet title bar
		if (context instanceof TabletMainActivity) {
			((TabletMainActivity) context).arcMenuContainer.setVisibility(View.GONE);
			((TabletMainActivity) context).titleBarLayout.setVisibility(View.VISIBLE);
			((TabletMainActivity) context).hideNotificationBadge();
			((TabletMainActivity) context).screenTitleText.setVisibility(View.VISIBLE);
			((TabletMainActivity) context).screenTitleText.setText(context.getResources().getString(R.string.announcement_title));
		}

		// Register broadcast to refresh the wall
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		// Each receiver is registered with AppConstants.APP_BROADCAST_PERMISSION, so only senders
		// that hold that permission reach it.
		context.registerReceiver(wallReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		// Register broadcast to listen to post messages completed
		IntentFilter addPostFilter = new IntentFilter();
		addPostFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
		context.registerReceiver(addPostReceiver, addPostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		// Register broadcast to listen to shared posts completed
		IntentFilter shareFilter = new IntentFilter();
		shareFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		context.registerReceiver(shareReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		// Register broadcast to listen for deleted messages
		IntentFilter deleteFilter = new IntentFilter();
		deleteFilter.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
		context.registerReceiver(deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the catch keeps that from crashing teardown.
		try {
			context.unregisterReceiver(wallReceiver);
			context.unregisterReceiver(addPostReceiver);
			context.unregisterReceiver(shareReceiver);
			context.unregisterReceiver(deleteReceiver);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts down 1500 ms with 1000 ms ticks that do nothing, then redraws the adapter once.
	 */
	private class RefreshTimer extends CountDownTimer {
		public RefreshTimer() {
			super(1500, 1000);
		}

		@Override
		public void onFinish() {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onTick(final long millisUntilFinished) {
		}
	};

	@Override
	public void onDismiss() {
		// Acts only when an item is open: it slides the back side out to the right, shows the
		// front again and marks nothing as flipped.
		if (!flipped) {
			if (flippedView != null) {
				viewFlipper.setInAnimation(context, R.anim.hold);
				viewFlipper.setOutAnimation(context, R.anim.right_out);
				viewFlipper.showPrevious();
				flipped = true;
			}
		}
	}

	@Override
	public boolean isEmpty() {
		return ready;
		
	}

}
