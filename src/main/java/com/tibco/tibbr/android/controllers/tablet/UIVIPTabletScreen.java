/*
 * Shows VIP messages in a staggered grid on tablets and loads more as the user scrolls to the end.
 * It keeps the grid in step with broadcasts for added, shared, deleted and refreshed messages.
 * Each receiver turns its intent into a Message for messageHandler, which inserts the item at
 * position 0, removes the selected message, or starts a short RefreshTimer that redraws the grid
 * when it ends. Choosing an action on a message flips that item's ViewFlipper to an
 * AdjustableViews panel, and onDismiss flips it back. setBusy drives the see-more spinner and the
 * loadingMore flag that gates scroll paging.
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
import android.widget.AbsListView.OnScrollListener;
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

public class UIVIPTabletScreen extends Fragment implements ItemClickHandler,
		LayoutHolder {

	StaggeredGridView gridView;

	Context context;

	/**
	 * Set by onItemAction. A delete broadcast (code 40) removes exactly this message from the
	 * adapter.
	 */
	Message2 selectedMessage;

	private boolean isLoadingMessages;

	private RelativeLayout wallLoadingView;

	public MessageListAdapter messageAdapter;

	private RelativeLayout seeMoreProgress;

	public static HashMap messageCache = new HashMap();

	private TibbrUtils progressHelper;

	/**
	 * The loading more.
	 */
	boolean loadingMore = false;

	private ViewFlipper viewFlipper;

	/**
	 * messageHandler routes by comparing what against 2 (share), this value 4 (add), 34 (refresh)
	 * and 40 (delete). Any other code is ignored.
	 */
	private int addMessageWhat = 4;

	/**
	 * True while the item's front face shows and false while the action panel is flipped in.
	 * onItemAction and onDismiss each toggle it, so neither flips twice in a row.
	 */
	private boolean isInitialState = true;

	/**
	 * The item layout from the last onItemAction, kept so onDismiss can flip the same item back.
	 */
	private View flipperRootView = null;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View v = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_show_messages, container,
				false);
		context = getActivity();
		this.progressHelper = new TibbrUtils(this.context);
		return v;
	}

	@Override
	public RelativeLayout getContainer() {
		// Serves LayoutHolder with the wall loading overlay found in onActivityCreated.
		return this.wallLoadingView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onItemAction(final View flipperLayout,
			final Message2 message, final MessageListAdapter adapter,
			final TextCallback callback) {
		// onDismiss first closes any open panel and leaves isInitialState true. isInitialState is
		// only set false after flipperRootView holds a non-null layout, so the block below runs on
		// every call.
		onDismiss();
		selectedMessage = message;
		if( isInitialState ) {
			flipperRootView = flipperLayout;
			this.viewFlipper = (ViewFlipper) flipperRootView.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
			RelativeLayout backActionLayout = (RelativeLayout)flipperRootView.findViewById(com.tibco.tibbr.android.R.id.backActionView);
			// Drops any earlier panel so the back face holds only the new AdjustableViews.
			backActionLayout.removeAllViews();
			int dir = AdjustableViews.selectedPosition ;
			flipperLayout.getHeight();

				AdjustableViews	backActionView = new AdjustableViews(this.context, message, adapter, callback, this, null);

				backActionLayout.addView(backActionView);
				// left_in slides the panel in while hold keeps the front face still.
				this.viewFlipper.setInAnimation(this.context, com.tibco.tibbr.android.R.anim.left_in);
				this.viewFlipper.setOutAnimation(this.context,com.tibco.tibbr.android.R.anim.hold);
				this.viewFlipper.showNext();
				isInitialState = false;
			}
	}

	@Override
	public boolean isEmpty() {
		return this.isLoadingMessages;
	}

	@Override
	public void setBusy(boolean loading) {

		// Shows or hides the see-more spinner and records the state in loadingMore, which
		// gridScrollListener checks before paging.
		if (loading) {
			this.seeMoreProgress.setVisibility(View.VISIBLE);
		} else {
			this.seeMoreProgress.setVisibility(View.GONE);
		}
		loadingMore = loading;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.gridView = (StaggeredGridView) getView().findViewById(
				com.tibco.tibbr.android.R.id.staggeredGridView);
		this.wallLoadingView = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.wallLoading);
		this.seeMoreProgress = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
		((TabletMainActivity)context).titleBarLayout.setVisibility(View.VISIBLE);
		int margin = getResources()
				.getDimensionPixelSize(com.tibco.tibbr.android.R.dimen.margin);

		this.gridView.setItemMargin(margin);

		ArrayList<Message2> messageData = new ArrayList<Message2>();


		// This fragment is passed as both the item click handler and the layout holder. The
		// adapter's key, list type, source tag and filter are set before the grid binds it and
		// before the first loadMessages(false).
		this.messageAdapter = new MessageListAdapter(this.context, messageData, -1,
				-1, this, this);
		this.messageAdapter.messageKey = "loadMessages";
		this.messageAdapter.setNotifyOnChange(true);
		this.messageAdapter.listType = "TIBBR_MESSAGES";
		this.messageAdapter.sourceTag = "VIPMESSAGES";
		this.messageAdapter.filterType = -666;
		this.gridView.setAdapter(this.messageAdapter);
		this.messageAdapter.loadMessages(false);
		NetworkState.isConnected = true;
		this.gridView.setScrollbarFadingEnabled(true);
		this.gridView.setOnScrollListener(this.gridScrollListener);

		AppSettings.setSelectedScreenName(this.context.getResources().getString(com.tibco.tibbr.android.R.string.vip_post_menu_title));
		AppSettings.setCurrentUrl(this.context.getResources().getString(com.tibco.tibbr.android.R.string.vip_post_menu_title));

		IntentFilter inRefreshFilter = new IntentFilter();

		inRefreshFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");

		// Each receiver is registered with APP_BROADCAST_PERMISSION. onDestroy unregisters all
		// four.
		this.context.registerReceiver(this.refreshReceiver, inRefreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);



		IntentFilter addPostMessageFilter = new IntentFilter();
		addPostMessageFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");

		this.context.registerReceiver(this.addReceiver, addPostMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter sharePostMessageFilter = new IntentFilter();
		sharePostMessageFilter
				.addAction("com.tibco.tibbr.android.sharePostMessageModel");

		this.context.registerReceiver(this.shareReceiver,
				sharePostMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter deleteReplyMessageFilter = new IntentFilter();
		deleteReplyMessageFilter
				.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");

		this.context.registerReceiver(this.deleteReceiver,
				deleteReplyMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

	}

	private final class RefreshTimer extends CountDownTimer {

		public RefreshTimer() {
			// The timer runs for 1500 ms with ticks every 1000 ms. onTick is empty, so the only
			// effect is a redraw about 1.5 s after the refresh broadcast.
			super(1500L,
					1000L);

		}

		@Override
		public void onFinish() {
			messageAdapter.notifyDataSetChanged();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}

	private StaggeredGridView.GridScrollListener gridScrollListener = new StaggeredGridView.GridScrollListener() {

		@Override
		public void onScroll(int firstVisible, int visibleCount, int totalCount) {
			// Pages only when there are more than 5 items and the last one is visible. For
			// example, firstVisible 12 plus visibleCount 8 equals totalCount 20, so setBusy(true)
			// runs and then loadMessages(true). loadingMore then blocks repeats until
			// setBusy(false).
			if (totalCount > 5 && messageAdapter != null) {
				if (totalCount == (firstVisible + visibleCount)) {
					if (!loadingMore) {
						setBusy(true);
						messageAdapter.loadMessages(true);
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(int scrollState) {
			// Any change in scroll state closes an open action panel. A touch scroll also calls
			// the activity's refreshLayout while its arc menu is visible.
			onDismiss();
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				TabletMainActivity mainActivity = ((TabletMainActivity) context);
				if (mainActivity.arcMenuContainer.getVisibility() == View.VISIBLE) {
					mainActivity.refreshLayout();
				}
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				break;
			}
		}
	};

	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent received) {
			Message message = new Message();
			message.what = shareMessageWhat;
			// Looks the message up in MessagePostRequest.sharedData by the messageId extra, which
			// defaults to 0.
			int key = received.getIntExtra("messageId", 0);
			message.obj = (Message2) MessagePostRequest.sharedData
					.get(key);
			messageHandler.sendMessage(message);
		}
	};

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent received) {
			Message deleteMessage = new Message();
			// Carries no payload, because the handler removes the remembered selectedMessage.
			deleteMessage.what = 40;
			messageHandler.sendMessage(deleteMessage);

		}
	};

	private BroadcastReceiver addReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent received) {
			Message message = new Message();
			message.what = addMessageWhat;
			// The Message2 is read from the messageModel extra and handed to the handler for
			// insertion at the top.
			message.obj = (Message2) received.getExtras().get(
					"messageModel");
			messageHandler.sendMessage(message);
		}
	};

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent received) {
			Message message = new Message();
			message.what = 34;
			messageHandler.sendMessage(message);

		}
	};

	/**
	 * shared message what
	 */
	protected int shareMessageWhat = 2;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			// Code 34 starts a new RefreshTimer for every refresh broadcast. Add and share both
			// place msg.obj at index 0 and notify the grid.
			if (msg.what == 34) {
				new RefreshTimer().start();
			} else if (msg.what == addMessageWhat) {
				UIVIPTabletScreen.this.messageAdapter.setAt(msg.obj, 0);

				UIVIPTabletScreen.this.messageAdapter.notifyDataSetChanged();
			} else if (msg.what == shareMessageWhat) {
				UIVIPTabletScreen.this.messageAdapter.setAt(msg.obj, 0);

				UIVIPTabletScreen.this.messageAdapter.notifyDataSetChanged();
			}

			else if (msg.what == 40) {
				// Skips removal when no message was selected or the adapter is not built yet.
				if (UIVIPTabletScreen.this.selectedMessage != null
						&& UIVIPTabletScreen.this.messageAdapter != null) {
					UIVIPTabletScreen.this.messageAdapter
							.remove(UIVIPTabletScreen.this.selectedMessage);
					UIVIPTabletScreen.this.messageAdapter
							.notifyDataSetChanged();

				}
			}

		}
	};

	@Override
	public void onDismiss() {
		// Acts only while a panel is showing, using hold for the incoming face and right_out for
		// the outgoing one.
		if( flipperRootView != null && !isInitialState) {
			this.viewFlipper.setInAnimation(this.context, com.tibco.tibbr.android.R.anim.hold);
			this.viewFlipper.setOutAnimation(this.context,com.tibco.tibbr.android.R.anim.right_out);
			this.viewFlipper.showPrevious();
			isInitialState = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered. Catching it lets onDestroy finish.
		try {
			this.context.unregisterReceiver(this.refreshReceiver);
			this.context.unregisterReceiver(this.addReceiver);
			this.context.unregisterReceiver(this.shareReceiver);
			this.context.unregisterReceiver(this.deleteReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
