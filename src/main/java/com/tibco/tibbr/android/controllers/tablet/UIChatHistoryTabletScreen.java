/*
 * Lists chat-history messages in a StaggeredGridView backed by a MessageListAdapter. The first
 * page loads in onActivityCreated, and more pages load when the grid is scrolled to its end. Four
 * broadcast receivers each post a what-code to one handler, which updates the adapter on the
 * thread that created it. Tapping a message flips its card to show AdjustableViews actions, and
 * onDismiss or any scroll flips it back. Receivers are registered in onActivityCreated and
 * unregistered in onDestroy.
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

import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.ui.StaggeredGridView.GridScrollListener;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIChatHistoryTabletScreen extends Fragment implements ItemClickHandler, LayoutHolder {

	private RelativeLayout seeMoreProgress;
	
	private ViewFlipper viewFlipper;

	StaggeredGridView gridView;

	/**
	 * Gate for paging: set by setBusy, so a load starts only when none is marked running.
	 */
	boolean seeMoreActive = false;

	private RelativeLayout loadingView;

	private TibbrUtils helper;

	Context context;

	/**
	 * A static map shared by every instance of this class.
	 */
	public static HashMap messageRegistry = new HashMap();

	Message2 selectedMessage;

	private boolean hasNextPage;
	
	private MessageListAdapter messageAdapter;

	/**
	 * The handler's codes are 2, 4, 34 and 40; these two fields must stay distinct from each other
	 * and from 34 and 40.
	 */
	private int addMessageWhat = 4;
	
	/**
	 * False while a card shows its back. currentView is that card, and onDismiss flips it back.
	 */
	private boolean showingMain = true;
	
	private View currentView = null;
	
	protected int shareWhat = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_show_messages,
				container, false);

		context = getActivity();

		helper = new TibbrUtils(context);

		return rootView;
	}

	@Override
	public boolean isEmpty() {

		return hasNextPage;
	}

	@Override
	public RelativeLayout getContainer() {
		// The loading overlay is exposed as this holder's container.
		return loadingView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onItemAction(final View view, Message2 message, final MessageListAdapter messageAdapter,
			TextCallback helper) {
		// Dismissing first means tapping a second card closes the first one before opening the new
		// one.
		onDismiss();
		if (showingMain) {
			currentView = view;
			viewFlipper = (ViewFlipper) this.currentView
					.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
			RelativeLayout container = (RelativeLayout) this.currentView
					.findViewById(com.tibco.tibbr.android.R.id.backActionView);
			// Clears earlier action views from this card's back before the new AdjustableViews is
			// added.
			container.removeAllViews();
			int position = AdjustableViews.selectedPosition;
			view.getHeight();
			AdjustableViews actionViews = new AdjustableViews(this.context,
					message, messageAdapter, helper, this,
					null);
			container.addView(actionViews);
			// The back slides in from the left while the front holds, and onDismiss reverses this
			// with hold and right_out.
			viewFlipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.left_in);
			viewFlipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.hold);
			viewFlipper.showNext();
			showingMain = false;

		}
	}

	@Override
	public void setBusy(boolean isBusy) {
		if (isBusy)
			seeMoreProgress.setVisibility(View.VISIBLE);
		else
			seeMoreProgress.setVisibility(View.GONE);

		seeMoreActive = isBusy;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gridView = (StaggeredGridView) getView().findViewById(com.tibco.tibbr.android.R.id.staggeredGridView);
		loadingView = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.wallLoading);
		seeMoreProgress = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
		// Requires the host activity to be a TabletMainActivity; any other host makes this cast
		// throw.
		TabletMainActivity flow = (TabletMainActivity) context;
		flow.titleBarLayout.setVisibility(View.VISIBLE);

		int margin = getResources().getDimensionPixelSize(
				com.tibco.tibbr.android.R.dimen.margin);

		gridView.setItemMargin(margin);


		ArrayList<Message2> messageModels = new ArrayList<Message2>();
		// Starts with an empty list. loadMessages(false) fetches the first page, and later calls
		// with true come from scrolling.
		messageAdapter = new MessageListAdapter(
				context, messageModels, -1, -1, this, this);
		messageAdapter.messageKey = "loadMessages";
		messageAdapter.setNotifyOnChange(true);
		messageAdapter.listType = "TIBBR_MESSAGES";
		messageAdapter.filterType = -909;
		messageAdapter.sourceTag = "CHATHISTORYMESSAGE";
		gridView.setAdapter(messageAdapter);
		messageAdapter.loadMessages(false);
		NetworkState.isConnected = true;
		gridView.setScrollbarFadingEnabled(true);
		gridView.setOnScrollListener(scrollListener);
		AppSettings.setCurrentUrl(context.getResources().getString(
				com.tibco.tibbr.android.R.string.chat_history_menu_title));

		// Each of the four receivers accepts only broadcasts from senders holding
		// APP_BROADCAST_PERMISSION.
		IntentFilter wallFilter = new IntentFilter();
		wallFilter
				.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		context.registerReceiver(wallReceiver, wallFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter addFilter = new IntentFilter();
		addFilter
				.addAction("com.tibco.tibbr.android.addPostMessageModel");
		context.registerReceiver(
				addMessageReceiver, addFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter shareFilter = new IntentFilter();
		shareFilter
				.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		context.registerReceiver(
				shareMessageReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter deleteFilter = new IntentFilter();
		deleteFilter
				.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
		context.registerReceiver(
				deleteMessageReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	private GridScrollListener scrollListener = new GridScrollListener() {
		
		@Override
		public void onScrollStateChanged(int scrollState) {
			
			onDismiss();

			// detect scroll type
			switch (scrollState) {
			// On scroll state 1, the host's layout is refreshed only while its arc menu container
			// is visible.
			case 1:
				TabletMainActivity flow = ((TabletMainActivity) context);
				int layoutVisibility = flow.arcMenuContainer.getVisibility();
				if (layoutVisibility == View.VISIBLE) {
					flow.refreshLayout();
				}
				break;
			default:
				break;
			}

		}

		@Override
		public void onScroll(int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Paging needs more than 5 items and the last item in view. Example: 12 items, first
			// visible 7, 5 visible gives 7+5=12, so it loads unless seeMoreActive is set.
			if (totalItemCount > 5 && messageAdapter != null) {
				if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
					if (!seeMoreActive) {
						setBusy(true);
						messageAdapter.loadMessages(true);
					}
				}
			}

		}
	};

	private BroadcastReceiver addMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// The broadcast must carry a "messageModel" extra; the model goes to the handler under
			// addMessageWhat.
			Message2 model = (Message2) b.get("messageModel");
			Message handlerMsg = new Message();
			handlerMsg.what = addMessageWhat;
			handlerMsg.obj = model;
			handler.sendMessage(handlerMsg);
		}

	};

	private BroadcastReceiver shareMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message handlerMessage = new Message();
			handlerMessage.what = shareWhat;
			// Looks up the shared model in MessagePostRequest.sharedData by "messageId", using 0
			// when the extra is missing.
			int messageId = intent.getIntExtra("messageId", 0);
			handlerMessage.obj = (Message2) MessagePostRequest.sharedData
					.get(messageId);
			handler.sendMessage(handlerMessage);
		}

	};

	private BroadcastReceiver wallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message handlerMessage = new Message();
			handlerMessage.what = 34;
			handler.sendMessage(handlerMessage);
		}

	};

	private BroadcastReceiver deleteMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message handlerMessage = new Message();
			handlerMessage.what = 40;
			handler.sendMessage(handlerMessage);
		}

	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Code 34 waits for RefreshTimer, then redraws the list.
			if (msg.what == 34) {
				RefreshTimer t = new RefreshTimer();
				t.start();
			}

			else if (msg.what == addMessageWhat) {
				// New and shared messages go through the same step: setAt with index 0 and then a
				// redraw.
				messageAdapter.setAt(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
			}

			else if (msg.what == shareWhat) {
				messageAdapter.setAt(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
			}

			else if (msg.what == 40) {
				// Removes selectedMessage only when both it and the adapter are set.
				if (selectedMessage != null && messageAdapter != null) {
					messageAdapter.remove(selectedMessage);
					messageAdapter.notifyDataSetChanged();
				}
			}

		}

	};

	private final class RefreshTimer extends CountDownTimer {

		public RefreshTimer() {
			// 1500 ms in total with ticks every 1000 ms. Ticks are ignored, so the only effect is
			// the redraw in onFinish.
			super(1500, 1000);

		}

		@Override
		public void onFinish() {
			messageAdapter.notifyDataSetChanged();
		}

		@Override
		public void onTick(long arg0) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// All four unregisters share one try block, so an exception from one skips those after it.
		try {

			context.unregisterReceiver(
					wallReceiver);
			context.unregisterReceiver(
					addMessageReceiver);
			context.unregisterReceiver(
					shareMessageReceiver);
			context.unregisterReceiver(
					deleteMessageReceiver);

		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDismiss() {
		// Flips back only when a card is open and known, then marks the main side as showing.
		if (!showingMain && currentView != null){
			viewFlipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.hold);
			viewFlipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.right_out);
			viewFlipper.showPrevious();
			showingMain = true;
			}
		
	}
	
}
