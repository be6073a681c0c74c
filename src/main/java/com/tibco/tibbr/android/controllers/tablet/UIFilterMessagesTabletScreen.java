/*
 * Shows the messages selected by filterId in a paged staggered tablet grid, where tapping an item
 * flips it to a detail card. onCreateView inflates the layout and stores the activity.
 * onActivityCreated then builds the adapter from filterId, starts the first load and registers
 * four broadcast receivers, which onDestroy unregisters. Each receiver turns its broadcast into a
 * Handler message: 4 and 2 hand a message to the adapter at index 0, 34 starts a delayed redraw,
 * and 40 removes selectedMessage. Reaching the end of the grid pages in more messages while
 * seeMoreInProgress is clear.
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

public class UIFilterMessagesTabletScreen extends Fragment implements
		ItemClickHandler, LayoutHolder {
	/**
	 * Static, so one map is shared by every instance of this fragment.
	 */
	public static HashMap messageCache = new HashMap();
	Context activityContext;
	StaggeredGridView gridView;

	private RelativeLayout loadingView;

	private boolean refreshing;

	private TibbrUtils contextHelper;

	/**
	 * Gates paging: while true, scrolling to the end starts no further load. In this class only
	 * setBusy writes it.
	 */
	boolean seeMoreInProgress = false;

	/**
	 * Handler what code for a new post. It must differ from filterWhat (2), 34 and 40.
	 */
	private int addPostWhat = 4;

	public MessageListAdapter adapter;

	/**
	 * True while the item shows its front face. It is false only between onItemAction flipping a
	 * card and onDismiss flipping it back.
	 */
	private boolean detailHidden = true;

	private ViewFlipper viewFlipper;

	private View detailAnchorView = null;

	private RelativeLayout seeMoreProgressView;

	/**
	 * Copied into adapter.filterType in onActivityCreated, so it must be set before that runs. If
	 * it is left unset, it is 0.
	 */
	int filterId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates here. The child views are found in onActivityCreated, which needs
		// activityContext set below.
		View rootView = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_show_messages,
				container, false);
		this.activityContext = this.getActivity();
		this.contextHelper = new TibbrUtils(this.activityContext);
		return rootView;
	};

	@Override
	public RelativeLayout getContainer() {
		return this.loadingView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	/**
	 * Flips the tapped item to a detail card for the message. onDismiss runs first, so any open
	 * card closes and detailHidden turns true before this item opens. The return is taken only
	 * when a card counts as shown with no anchor view.
	 */
	@Override
	public void onItemAction(View view, Message2 message,
			MessageListAdapter adapter, TextCallback textCallback) {
		this.onDismiss();
		if (this.detailHidden) {
			this.detailAnchorView = view;
		} else {
			return;
		}

		this.viewFlipper = (ViewFlipper) this.detailAnchorView
				.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
		RelativeLayout backView = (RelativeLayout) this.detailAnchorView
				.findViewById(com.tibco.tibbr.android.R.id.backActionView);
		// Clears a card left from an earlier action on this item before the new AdjustableViews
		// card is added.
		backView.removeAllViews();

		int keyLine = AdjustableViews.selectedPosition;
		view.getHeight();
		backView.addView(new AdjustableViews(this.activityContext, message,
				adapter, textCallback, this, null));

		// onDismiss reverses this flip with hold, right_out and showPrevious.
		this.viewFlipper
				.setInAnimation(this.activityContext, com.tibco.tibbr.android.R.anim.left_in);
		this.viewFlipper.setOutAnimation(this.activityContext, com.tibco.tibbr.android.R.anim.hold);
		this.viewFlipper.showNext();

		this.detailHidden = false;
	}

	@Override
	public void setBusy(boolean bool) {
		// Toggles the see-more spinner and the paging guard together. A true call blocks onScroll
		// paging until setBusy(false).
		if (bool) {
			this.seeMoreProgressView.setVisibility(View.VISIBLE);
		} else {
			this.seeMoreProgressView.setVisibility(View.GONE);
		}
		this.seeMoreInProgress = bool;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs onCreateView to have run first. The casts below throw ClassCastException unless
		// the host activity is a TabletMainActivity.
		this.gridView = (StaggeredGridView) getView()
				.findViewById(com.tibco.tibbr.android.R.id.staggeredGridView);
		this.loadingView = ((RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.wallLoading));
		this.seeMoreProgressView = ((RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress));

		((TabletMainActivity) activityContext).titleBarLayout
				.setVisibility(View.VISIBLE);
		int baseMargin = this.getResources().getDimensionPixelSize(
				com.tibco.tibbr.android.R.dimen.margin);

		gridView.setItemMargin(baseMargin);
		// The adapter starts empty. filterId and the other fields are set before setAdapter and
		// before the first load, so that load uses them.
		ArrayList messageListData = new ArrayList();
		adapter = new MessageListAdapter(activityContext, messageListData, -1,
				-1, this, this);
		adapter.messageKey = "loadMessages";
		adapter.setNotifyOnChange(true);
		adapter.filterType = filterId;
		adapter.sourceTag = "FILTERMESSAGES";
		gridView.setAdapter(adapter);
		// Initial load uses false. Scroll paging calls loadMessages(true).
		adapter.loadMessages(false);
		// Forces the shared static connectivity flag to true without checking the network.
		NetworkState.isConnected = true;
		gridView.setScrollbarFadingEnabled(true);
		gridView.setOnScrollListener(scrollListener);
		AppSettings.setCurrentUrl(activityContext.getResources().getString(com.tibco.tibbr.android.R.string.filters_menu));
		// Registered with the app broadcast permission and a null scheduler: only senders holding
		// the permission get through, and onReceive runs on the main thread.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		activityContext.registerReceiver(wallReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter addPostFilter = new IntentFilter();
		addPostFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
		activityContext.registerReceiver(addPostReceiver, addPostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter sharePostFilter = new IntentFilter();
		sharePostFilter
				.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		activityContext.registerReceiver(shareReceiver, sharePostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter deleteFilter = new IntentFilter();
		deleteFilter
				.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
		activityContext.registerReceiver(deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered. The catch logs it and skips the remaining calls.
		try {
			activityContext.unregisterReceiver(wallReceiver);
			activityContext.unregisterReceiver(addPostReceiver);
			activityContext.unregisterReceiver(shareReceiver);
			activityContext.unregisterReceiver(deleteReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the open card, and returns at once when none is shown or no anchor exists. This lets
	 * scroll changes and onItemAction call it every time.
	 */
	public void onDismiss() {
		if ((this.detailHidden) || (this.detailAnchorView == null)) {
			return;
		}
		this.viewFlipper.setInAnimation(this.activityContext, com.tibco.tibbr.android.R.anim.hold);
		this.viewFlipper.setOutAnimation(this.activityContext,
				com.tibco.tibbr.android.R.anim.right_out);
		this.viewFlipper.showPrevious();
		this.detailHidden = true;
	}

	@Override
	public boolean isEmpty() {
		return this.refreshing;
	}

	private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener() {
		@Override
		public void onScrollStateChanged(int scrollState) {
			// Every scroll state change closes an open card first.
			onDismiss();
			switch (scrollState) {
			case 1:
				// In state 1, the host's refreshLayout runs only while its arc menu container is
				// visible.
				if (((TabletMainActivity) activityContext).arcMenuContainer
						.getVisibility() == View.VISIBLE)
					((TabletMainActivity) activityContext).refreshLayout();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

			// Pages once more than five items exist and the last is visible. For example, 12 first
			// plus 4 visible equals a total of 16, so a load starts. The seeMoreInProgress check
			// keeps the end-of-list scroll events from starting repeat loads.
			if (totalItemCount > 5
					&& adapter != null
					&& totalItemCount == (firstVisibleItem + visibleItemCount)) {
				if (!seeMoreInProgress) {
					setBusy(true);
					adapter.loadMessages(true);
				}
			}
		}
	};

	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent paramAnonymousIntent) {
			android.os.Message message = new android.os.Message();
			message.what = UIFilterMessagesTabletScreen.this.addPostWhat;
			// getExtras() must be non-null and hold a Message2 under messageModel, otherwise this
			// throws.
			message.obj = (Message2) paramAnonymousIntent.getExtras().get("messageModel");
			handler.sendMessage(message);
		}
	};

	private BroadcastReceiver wallReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent paramAnonymousIntent) {
			android.os.Message message = new android.os.Message();
			// 34 asks the handler for a delayed redraw.
			message.what = 34;
			handler.sendMessage(message);
		}
	};

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent paramAnonymousIntent) {
			android.os.Message message = new android.os.Message();
			message.what = 40;
			handler.sendMessage(message);
		}
	};

	/**
	 * Handler what code for shared messages, used by shareReceiver. It must not equal 4, 34 or 40.
	 */
	private int filterWhat = 2;
	/**
	 * Read only by the what 40 branch, which skips removal while this is null.
	 */
	Message2 selectedMessage;

	// 34 schedules a delayed refresh, 40 removes the selected message
	private Handler handler = new Handler() {

		// Runs on the looper of the thread that built the fragment. Codes are tested in the order
		// 34, addPostWhat, filterWhat, 40, and any other code is ignored.
		@Override
		public void handleMessage(android.os.Message message) {

			if (message.what == 34) {
				new UIFilterMessagesTabletScreen.RefreshTimer().start();
			} else if (message.what == UIFilterMessagesTabletScreen.this.addPostWhat) {
				// Hands the message to the adapter at index 0, then redraws.
				UIFilterMessagesTabletScreen.this.adapter.setAt(message.obj, 0);
				UIFilterMessagesTabletScreen.this.adapter.notifyDataSetChanged();
			} else if (message.what == UIFilterMessagesTabletScreen.this.filterWhat) {
				UIFilterMessagesTabletScreen.this.adapter.setAt(message.obj, 0);
				UIFilterMessagesTabletScreen.this.adapter.notifyDataSetChanged();
			} else if (message.what == 40) {
				if (selectedMessage != null && adapter != null) {
					adapter.remove(selectedMessage);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent paramAnonymousIntent) {
			android.os.Message message = new android.os.Message();
			message.what = UIFilterMessagesTabletScreen.this.filterWhat;
			// Missing messageId defaults to 0. The message is fetched from
			// MessagePostRequest.sharedData by that id.
			int messageId = paramAnonymousIntent.getIntExtra("messageId", 0);
			message.obj = (Message2) MessagePostRequest.sharedData
					.get(messageId);
			handler.sendMessage(message);
		}
	};

	/**
	 * Redraws the grid once 1500 ms have passed. The 1000 ms tick is empty, and every what 34
	 * message starts its own timer.
	 */
	private final class RefreshTimer extends CountDownTimer {
		public RefreshTimer() {
			super(1500L, 1000L);
		}

		public void onFinish() {
			adapter.notifyDataSetChanged();
		}

		public void onTick(long arg0) {
		}
	}
}
