/*
 * Shows question messages in a staggered grid inside a tablet fragment, fed by a
 * MessageListAdapter that loads more items as the user scrolls to the end. onActivityCreated wires
 * the views, the optional filter tabs and four broadcast receivers, then starts a
 * NetworkCheckTask. Its result, in onNetworkChecked, either loads the first page or swaps the grid
 * for an error view. The receivers never touch the adapter directly; they post Message objects to
 * the shared handler, which updates or removes items or schedules a delayed redraw. A ViewFlipper
 * inside a tapped item flips to an actions view and back, listShowing tracks which side is up, and
 * progressVisible keeps page loads from overlapping.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIQuestionTabletScreen extends Fragment implements
		INetChecker, ItemClickHandler, LayoutHolder {

	/**
	 * Used for storing the messages by their id.
	 */
	public static HashMap messagesById = new HashMap();
	
	/**
	 * Handler for Question Screen
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// Dispatches on m.what. updateWhat and notifyWhat take the same path: the Message2 in
			// m.obj goes to the adapter's setAt with position 0, and the grid is then redrawn.
			if (m.what == UPDATEFILTERAGAIN) {
				// A new timer is made for each message, and its onFinish redraws the adapter about
				// 1.5 seconds later.
				new RefreshTimer().start();
			} else if (m.what == updateWhat) {
				adapter.setAt(m.obj, 0);
				adapter.notifyDataSetChanged();
			} else if (m.what == notifyWhat) {
				adapter.setAt(m.obj, 0);
				adapter.notifyDataSetChanged();
			} else if (m.what == DELETESELECTEDMESSAGE) {
				// Guards against a delete broadcast that arrives when no message has been
				// selected.
				if (selectedMessage != null && adapter != null) {
					adapter.remove(selectedMessage);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * Constants
	 */
	private static final int UPDATEFILTERAGAIN = 34;
	/**
	 * Like UPDATEFILTERAGAIN above, this is a what code for the handler. All four codes (34, 40,
	 * updateWhat 4, notifyWhat 2) must stay distinct, because handleMessage takes the first branch
	 * whose value matches.
	 */
	private static final int DELETESELECTEDMESSAGE = 40;

	private boolean loading;

	/**
	 * True when the progressBar is visible.
	 */
	boolean progressVisible = false;

	/**
	 * Set in onCreateView from getActivity(). The scroll listener and onActivityCreated cast it to
	 * TabletMainActivity, so the fragment must be hosted by that activity.
	 */
	Context hostActivity;
	StaggeredGridView gridView;
	public MessageListAdapter adapter;
	private ViewFlipper flipper;
	private int updateWhat = 4;
	/**
	 * True while the tapped item shows its front face. onItemAction sets it false after flipping
	 * to the actions view, and onDismiss sets it true again after flipping back.
	 */
	private boolean listShowing = true;
	/**
	 * buildArguments and markMessageAsRead dereference this without a null check, so it must be
	 * set before either is called.
	 */
	Message2 selectedMessage;
	/**
	 * The item view whose flipper was last flipped; onDismiss only flips back when this is
	 * non-null.
	 */
	private View rootView = null;

	private Button latestButton;
	private Button popularButton;
	private Button unansweredButton;
	private RelativeLayout headerTabs;
	/**
	 * Needed for displaying the progress.
	 */
	private RelativeLayout seeMoreProgress;

	/**
	 * Needed when network errors occured.
	 */
	private RelativeLayout customMessageView;

	/**
	 * Parsed from at most the first three characters of the API version string; it decides whether
	 * the filter tabs are added.
	 */
	private Float androidVersion;
	private String versionText;
	private TibbrUtils helper;
	private NetworkCheckTask loader;

	/**
	 * Scroll Listener
	 */

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Requests the next page when the last item is visible. For example, 20 items with the
			// first visible at 14 and 6 visible gives 14+6 = 20, which triggers it. Lists of five
			// or fewer items never page, and progressVisible blocks a second request while the
			// spinner from the first is still up.
			if (totalItemCount > 5) {
				if (adapter != null) {
					if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
						if (!progressVisible) {
							setBusy(true);
							adapter.loadMessages(true);
						}
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollstate) {
			// Every scroll state change, including a return to idle, first flips any open actions
			// view back to its grid item.
			onDismiss();
			switch (scrollstate) {
			case SCROLL_STATE_TOUCH_SCROLL:
				// On a touch scroll, a visible arc menu on the host activity makes it call
				// refreshLayout.
				if (((TabletMainActivity) hostActivity).arcMenuContainer
						.getVisibility() == View.VISIBLE) {
					((TabletMainActivity) hostActivity).refreshLayout();
				}
				break;
			case SCROLL_STATE_FLING:
				break;

			}
		}
	};
	/**
	 * The receivers
	 */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Receivers hand the update to the handler instead of changing the adapter inline.
			Message m = new Message();
			m.what = notifyWhat;
			// The message id from the intent, which defaults to 0 when absent, is the key into
			// MessagePostRequest.sharedData for the shared message.
			int id = intent.getIntExtra("messageId", 0);
			m.obj = (Message2) MessagePostRequest.sharedData.get(id);
			handler.sendMessage(m);
		}
	};

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			Message m = new Message();
			m.what = DELETESELECTEDMESSAGE;
			handler.sendMessage(m);
		}
	};

	protected int notifyWhat = 2;

	private BroadcastReceiver addReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {

			Message m = new Message();
			m.what = updateWhat;
			// getExtras() must be non-null here, and the messageModel extra must be a Message2, or
			// the cast throws.
			m.obj = (Message2) intent.getExtras().get("messageModel");
			handler.sendMessage(m);
		}
	};

	private BroadcastReceiver filterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {

			Message m = new Message();
			// The filter broadcast carries no data; it only schedules the delayed redraw.
			m.what = UPDATEFILTERAGAIN;
			handler.sendMessage(m);
		}
	};

	/**
	 * Private class to reload the delayed update of the question list.
	 */
	private final class RefreshTimer extends CountDownTimer {

		public RefreshTimer() {
			// Runs 1500 ms in total with 1000 ms ticks. onTick does nothing, so only the final
			// redraw has any effect.
			super(1500, 1000);
		}

		@Override
		public void onFinish() {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onTick(long time) {

		}

	}

	/**
	 * Shows the progress and reloads the question list.
	 */

	private void reloadAdapter() {
		// The spinner goes up first so that onScroll won't start a second load. The adapter is
		// then re-attached to the grid, and a fresh, non-paging load (false) is requested.
		setBusy(true);
		gridView.setAdapter(adapter);
		adapter.loadMessages(false);
	}

	/**
	 * Helper method for displaying the message details.
	 */
	final Bundle buildArguments(int position, boolean isReplyClick) {
		// Requires selectedMessage to be set. The bundle packs the position, the message id, the
		// reply flag and a fixed screen tag.
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putInt("messageId", selectedMessage.id);
		bundle.putBoolean("isReplyClick", isReplyClick);
		bundle.putString("screen", "UIQUESTIONTABLETSCREEN");
		return bundle;
	}

	/**
	 * Handles the layout creation of this cnotroller
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout and captures the host. View lookups wait for onActivityCreated,
		// where getView() is available.
		View v = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_show_question_messages,
				container, false);

		hostActivity = getActivity();
		helper = new TibbrUtils(hostActivity);
		return v;
	}

	@Override
	public final RelativeLayout getContainer() {
		// Always returns null.
		return null;
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public final void onItemAction(View view, Message2 message, MessageListAdapter adapter, TextCallback callback) {
		// Closes any actions view that is already open, which sets listShowing back to true, so
		// the check below passes and the new item opens.
		onDismiss();
		if (listShowing) {
			rootView = view;
			// Each item view has its own flipper; the one opened last is kept for onDismiss.
			flipper = (ViewFlipper) rootView.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
			RelativeLayout actionsView = (RelativeLayout) rootView
					.findViewById(com.tibco.tibbr.android.R.id.backActionView);
			// Drops the previous AdjustableViews before adding a new one for this message.
			actionsView.removeAllViews();
			int contentHeight = AdjustableViews.selectedPosition;
			view.getHeight();
			AdjustableViews tempAdjustableViews = new AdjustableViews(
					hostActivity, message, adapter, callback, this, null);
			actionsView.addView(tempAdjustableViews);
			// The actions face slides in from the left while the old face holds; onDismiss uses
			// the reverse pair.
			flipper.setInAnimation(hostActivity, com.tibco.tibbr.android.R.anim.left_in);
			flipper.setOutAnimation(hostActivity, com.tibco.tibbr.android.R.anim.hold);
			flipper.showNext();
			listShowing = false;

		}
	}

	@Override
	public final void onNetworkChecked(Object result) {

		// NETOK marks the app connected and loads the first page. Any other result marks it
		// disconnected, hides the grid and shows the error view.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			reloadAdapter();
		} else {

			NetworkState.isConnected = false;
			gridView.setVisibility(View.GONE);
			customMessageView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Handles the Progress View
	 * 
	 */

	@Override
	public final void setBusy(boolean busy) {
		// progressVisible always mirrors the spinner's visibility, and onScroll reads it to block
		// repeated page loads.
		if (busy) {
			seeMoreProgress.setVisibility(View.VISIBLE);

		} else
			seeMoreProgress.setVisibility(View.GONE);

		progressVisible = busy;

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps at most three characters, so "6.1.2" becomes "6.1", which parses to 6.1 and passes
		// the 6.0 check. If the trimmed text is not a number, Float.valueOf throws.
		versionText = AppSettings.getApiVersion();
		if (versionText.length() > 3) {
			versionText = versionText.substring(0, 3);
		}
		androidVersion = Float.valueOf(versionText);
		gridView = (StaggeredGridView) getView().findViewById(
				com.tibco.tibbr.android.R.id.staggeredGridView);
		customMessageView = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.customMessageContainer);
		// The error view starts hidden and sits above the grid, so onNetworkChecked only has to
		// toggle visibility.
		customMessageView.setVisibility(View.GONE);
		customMessageView.bringToFront();

		if (androidVersion >= 6.0f) {
			headerTabs = (RelativeLayout) getLayoutInflater(savedInstanceState).inflate(
					com.tibco.tibbr.android.R.layout.activity_question_header_tabs, null);

			latestButton = (Button) headerTabs
					.findViewById(com.tibco.tibbr.android.R.id.latestQuestionsButton);
			popularButton = (Button) headerTabs
					.findViewById(com.tibco.tibbr.android.R.id.popularQuestionsButton);
			unansweredButton = (Button) headerTabs
					.findViewById(com.tibco.tibbr.android.R.id.unansweredQuestionsButton);
			// Latest is the default tab, matching the filterType of -668 set on the adapter below.
			latestButton.setPressed(true);
			latestButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					latestButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_white_gray_outline);
					popularButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
					unansweredButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
					// Each tab highlights itself, greys the other two, empties the adapter, sets
					// its own filterType (-668, -669 or -670) and reloads from scratch.
					adapter.clear();
					adapter.filterType = -668;
					reloadAdapter();

				}
			});
			popularButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					latestButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
					popularButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_white_gray_outline);
					unansweredButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
					adapter.clear();
					adapter.filterType = -669;
					reloadAdapter();

				}
			});
			unansweredButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					latestButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
					popularButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
					unansweredButton
							.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_white_gray_outline);
					adapter.clear();
					adapter.filterType = -670;
					reloadAdapter();

				}
			});
			gridView.addHeaderView(headerTabs);
			gridView.setAdapter(adapter);

		}
		seeMoreProgress = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
		((TabletMainActivity) hostActivity).titleBarLayout
				.setVisibility(View.VISIBLE);
		int dp3 = getResources().getDimensionPixelSize(com.tibco.tibbr.android.R.dimen.margin);

		ArrayList<Message2> tmpList = new ArrayList<Message2>();
		// Starts from an empty list; items only arrive after the network check calls
		// reloadAdapter. This fragment is passed for two of the adapter's callback parameters.
		adapter = new MessageListAdapter(hostActivity, tmpList, -1, -1, this, this);

		adapter.setNotifyOnChange(true);
		adapter.listType = "TIBBR_MESSAGES";
		adapter.sourceTag = "UIQUESTIONSCREEN";
		adapter.filterType = -668;
		// Assumed connected until the network check below reports otherwise.
		NetworkState.isConnected = true;

		gridView.setScrollbarFadingEnabled(true);
		gridView.setOnScrollListener(scrollListener);
		AppSettings.setCurrentUrl(this.hostActivity.getResources().getString(
				com.tibco.tibbr.android.R.string.question_menu_title));
		IntentFilter filter = new IntentFilter();
		// This is the action UIRemoveMessageTabletSubject broadcasts after a successful removal,
		// so that screen's success schedules the delayed redraw here.
		filter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		// Each receiver is registered with the app broadcast permission, so only senders holding
		// it are delivered. All four are unregistered in onDestroy.
		hostActivity.registerReceiver(this.filterReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter addFilter = new IntentFilter();
		addFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
		hostActivity.registerReceiver(this.addReceiver, addFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter shareFilter = new IntentFilter();
		shareFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		hostActivity.registerReceiver(this.shareReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter deleteFilter = new IntentFilter();
		deleteFilter.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
		hostActivity.registerReceiver(this.deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		

		// Runs last, after the adapter and receivers exist, because its callback onNetworkChecked
		// uses the grid and the adapter.
		loader = new NetworkCheckTask(this, hostActivity);
		loader.execute();

	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// All four unregistrations share one try block. An exception from one skips those after it
		// and is only printed.
		try {
			hostActivity.unregisterReceiver(this.filterReceiver);

			hostActivity.unregisterReceiver(this.addReceiver);
			
			hostActivity.unregisterReceiver(this.shareReceiver);
			
			hostActivity.unregisterReceiver(this.deleteReceiver);

		} catch (Exception fe) {
			fe.printStackTrace();
		}
	}

	@Override
	public final void onDismiss() {
		// Acts only when an actions view is showing and a flip was recorded. The reverse
		// animations slide the actions view out to the right.
		if (!listShowing) {
			if (rootView != null) {
				flipper.setInAnimation(hostActivity, com.tibco.tibbr.android.R.anim.hold);
				flipper.setOutAnimation(hostActivity, com.tibco.tibbr.android.R.anim.right_out);
				flipper.showPrevious();
				listShowing = true;
			}
		}

	}

	/**
	 * Marks the message as read.
	 */

	final void markMessageAsRead() {
		// Changes the selected Message2 object itself, so any list holding the same reference sees
		// it as read. The static messagesById map is then emptied and given just this message
		// under its id.
		selectedMessage.readState = "read";
		selectedMessage.flags = 0;
		messagesById.clear();
		messagesById.put(selectedMessage.id, selectedMessage);
	}

	@Override
	public final boolean isEmpty() {
		return loading;
	}

}
