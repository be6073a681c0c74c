/*
 * Shows the current user's mentions in a staggered grid through a MessageListAdapter, which loads
 * pages itself and loads more as the user scrolls. Four broadcast receivers (refresh, new post,
 * share, delete) each post a coded Message to messageHandler, which changes the adapter on the
 * handler's thread. onItemAction flips a cell to an AdjustableViews panel, and onDismiss flips it
 * back, sharing viewFlipper, containerView and isListShowing. Receivers are registered in
 * onActivityCreated and unregistered in onDestroy. The hosting activity must be a
 * TabletMainActivity, since it is cast to one.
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
import android.os.Message;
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

public class UIMentionsMessagesTabletScreen extends Fragment implements ItemClickHandler, LayoutHolder {

	/**
	 * A Message code for messageHandler. Together with addMessageWhat, 34 and 40, the codes must
	 * stay distinct.
	 */
	protected int shareMessageWhat = 2;

	Context context;
	StaggeredGridView gridView;
	private RelativeLayout loadingMoreLayer;

	/**
	 * Stops the scroll listener from starting another page while one is loading; it changes only
	 * through setBusy.
	 */
	boolean isLoadingMore = false;
	private RelativeLayout wallLoadingView;
	private MessageListAdapter adapter;

	/**
	 * The item from the last onItemAction. The delete broadcast removes it, and it is cleared
	 * after removal.
	 */
	Message2 selectedMessage;
	public static HashMap messageCache = new HashMap();
	private ViewFlipper viewFlipper;
	private boolean isListShowing = true;
	private View containerView = null;
	private TibbrUtils helper;
	private int addMessageWhat = 4;
	/**
	 * Reported by isEmpty; this class leaves it at its initial false.
	 */
	private boolean isRefreshing;

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.tablet_show_messages,
				container, false);

		this.context = getActivity();
		this.helper = new TibbrUtils(context);
		return contentView;
	}

	/** {@inheritDoc} */
	public RelativeLayout getContainer() {
		// Returns the loading overlay, which is null until onActivityCreated has run.
		return wallLoadingView;
	}

	/** {@inheritDoc} */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/** {@inheritDoc} */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View contentView = getView();

		gridView = (StaggeredGridView) contentView
		    .findViewById(R.id.staggeredGridView);

		wallLoadingView = (RelativeLayout) contentView
		    .findViewById(R.id.wallLoading);

		loadingMoreLayer = (RelativeLayout) contentView
		    .findViewById(R.id.tabletSeeMoreInProgress);

		((TabletMainActivity) context).titleBarLayout.setVisibility(View.VISIBLE);

		int margin = getResources().getDimensionPixelSize(R.dimen.margin);
		gridView.setItemMargin(margin);

		ArrayList<Message2> messages = new ArrayList<Message2>();

		// Starts empty; the adapter fills the list through loadMessages. The fragment serves as
		// both the item-click handler and the layout holder.
		adapter = new MessageListAdapter(context, messages, -1, -1, this, this);
		adapter.messageKey = "loadMessages";
		adapter.setNotifyOnChange(true);
		adapter.filterType = -63;
		adapter.sourceTag = "MENSTIONMESSAGES";
		adapter.listType = "TIBBR_MENTIONS";

		gridView.setAdapter(adapter);

		// false is used here for the first load; the scroll listener passes true for later pages.
		adapter.loadMessages(false);

		NetworkState.isConnected = true;
		gridView.setScrollbarFadingEnabled(true);

		gridView.setOnScrollListener(scrollListener);

		AppSettings.setCurrentUrl(AppSettings.getUserFullName());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		// Each of the four receivers accepts only senders holding
		// AppConstants.APP_BROADCAST_PERMISSION.
		this.context
				.registerReceiver(refreshReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Register receiver for posting messages and refresh view
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("com.tibco.tibbr.android.addPostMessageModel");

		this.context.registerReceiver(addMessageReceiver,
		    intentFilter1, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Register receiver for post sharing
		IntentFilter shareFilter = new IntentFilter();
		shareFilter
		    .addAction("com.tibco.tibbr.android.sharePostMessageModel");

		this.context.registerReceiver(shareReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		// Register for delete action
		IntentFilter deleteFilter = new IntentFilter();
		deleteFilter
		    .addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");

		this.context.registerReceiver(deleteReceiver,
		    deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

	}

	private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener() {

		// Paging needs more than 5 items and the last one on screen. For example, total 20 with
		// first 14 and visible 6 gives 14+6=20, so it loads unless a load is already running.
		public void onScroll(int first, int visible, int total) {
			// Load the next page once the last item becomes visible
			if (total > 5 && adapter != null) {
				if (total == (first + visible)) {
					if (isLoadingMore == false) {
						setBusy(true);
						adapter.loadMessages(true);
					}
				}
			}
		}

		public void onScrollStateChanged(int scrollState) {
			// Any scroll state change closes an open cell; state 1 also refreshes the main
			// activity's layout when its arc menu is showing.
			onDismiss();
			if (scrollState == 1) {

				if (((TabletMainActivity) context).arcMenuContainer.getVisibility() == View.VISIBLE) {
					((TabletMainActivity) context)
					    .refreshLayout();
				}

			}
		}
	};

	@Override
    public void onItemAction(View view, Message2 item,
			MessageListAdapter messageAdapter, TextCallback textCallback) {

		// Closing the previous cell first resets isListShowing, so the flip below runs for each
		// action.
		onDismiss();

		selectedMessage = item;

		if (isListShowing) {

			containerView = view;

			viewFlipper = (ViewFlipper) containerView
			    .findViewById(R.id.tibViewFlipper);

			RelativeLayout infoView = (RelativeLayout) containerView
			    .findViewById(R.id.backActionView);

			// Clears the previous back panel so that each flip shows only the newly built
			// AdjustableViews.
			infoView.removeAllViews();

			int position = AdjustableViews.selectedPosition;

			view.getHeight();

			AdjustableViews scaleView = new AdjustableViews(context, item,
					messageAdapter, textCallback, this,
					null);

			infoView.addView(scaleView);

			// Slides the back in from the left while the front holds; onDismiss uses the reverse
			// pair.
			viewFlipper.setInAnimation(context, R.anim.left_in);
			viewFlipper.setOutAnimation(context, R.anim.hold);
			viewFlipper.showNext();

			isListShowing = false;
		}
	}

	public void onDismiss() {
		// containerView is null until the first flip, so an early call does nothing.
		if (isListShowing == false && containerView != null) {
			viewFlipper.setInAnimation(context, R.anim.hold);
			viewFlipper.setOutAnimation(context, R.anim.right_out);
			viewFlipper.showPrevious();
			isListShowing = true;
		}
	}

	public void setBusy(boolean isBusy) {
		if (isBusy) {
			loadingMoreLayer.setVisibility(View.VISIBLE);
		} else {
			loadingMoreLayer.setVisibility(View.GONE);
		}
		isLoadingMore = isBusy;
	}

	/**
	 * Reads "messageModel" from the extras; an intent without extras would throw here. The model
	 * goes to the handler to be placed at position 0.
	 */
	private BroadcastReceiver addMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			Message msg = new Message();
			msg.what = addMessageWhat;
			Bundle bundle = intent.getExtras();
			msg.obj = (Message2) bundle.get("messageModel");
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Carries no payload; the handler removes whatever selectedMessage holds.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 40;
			messageHandler.sendMessage(msg);

		}
	};

	/**
	 * Looks up the shared model in MessagePostRequest.sharedData by "messageId", which defaults to
	 * 0 when missing.
	 */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = shareMessageWhat;
			int messageId = intent.getIntExtra("messageId", 0);

			msg.obj = (Message2) MessagePostRequest.sharedData
			    .get(messageId);
			messageHandler.sendMessage(msg);
		}
	};

	// 34: delayed refresh, 40: delete the selected message
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 34) {
				// Each refresh broadcast starts its own timer, so several broadcasts produce
				// several delayed redraws.
				new RefreshTimer().start();
			} else if (msg.what == addMessageWhat) {
				adapter.setAt(msg.obj, 0);
				adapter.notifyDataSetChanged();
			} else if (msg.what == shareMessageWhat) {
				adapter.setAt(msg.obj, 0);
				adapter.notifyDataSetChanged();
			} else if (msg.what == 40) {
				// Does nothing without a selection. Clearing the selection makes a repeated delete
				// broadcast do nothing.
				if (selectedMessage != null) {
					if (adapter != null) {
						adapter.remove(selectedMessage);
						adapter.notifyDataSetChanged();
						selectedMessage = null;
					}
				}
			}
		}
	};

	/**
	 * Receives the wall refresh broadcast and schedules a delayed redraw of
	 * the list.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			Message msg = new Message();
			msg.what = 34;
			messageHandler.sendMessage(msg);

		}
	};

	@Override
    public boolean isEmpty() {
		return isRefreshing;
	}

	/**
	 * Waits 1500 ms with 1000 ms ticks; onTick does nothing, and only onFinish redraws the grid.
	 */
	private final class RefreshTimer extends CountDownTimer {
		public RefreshTimer() {
			super(1500, 1000);
		}

		@Override
        public void onTick(long millisUntilFinished) {
		}

		@Override
        public void onFinish() {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
    public void onDestroy() {
		super.onDestroy();

		// All four calls share one try block, so an exception from one skips the calls after it.
		try {
			context.unregisterReceiver(refreshReceiver);
			context.unregisterReceiver(addMessageReceiver);
			context.unregisterReceiver(shareReceiver);
			context.unregisterReceiver(deleteReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
