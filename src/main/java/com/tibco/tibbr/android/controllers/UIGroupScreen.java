package com.tibco.tibbr.android.controllers;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.helpers.GroupInfoHelper;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * <p>
 * Tablet screen that shows a group's wall: the group header and the messages
 * posted to the group. When offline, the wall is filled from the cached
 * responses.
 * </p>
 * 
 * @see MessageDataSource
 * @see GroupInfoHelper
 */
public class UIGroupScreen extends ListActivity implements
		OnGesturePerformedListener, ExtendedListView.OnPositionChangedListener, ViewBinder, IActions,
		IListDelegate, INetChecker {
	private Context context = null;
	boolean loadingMore = false;
	private int groupId = -1;
	int counter = 0;
	private Message2 selectedMessage;
	// Views
	public GestureOverlayView gestureOverlay;
	private ExtendedListView listView;
	public RelativeLayout loadingContainer;
	private RelativeLayout customMessageContainer;
	public TextView titleView;
	public TextView loadingText;
	private View headerView;
	private View loadingView;
	public RelativeLayout loadingViewContainer;
	private int menuWidth;
	private ImageView menuButton;
	private ViewSwitcher footerSwitcher;
	private Button seeMoreButton;
	public EmptyListHelper loader;
	// models
	private MessageDataSource messageAdapter;

	private GroupInfoHelper wallHelper;
	private Subject groupModel;
	// network
	private NetworkCheckTask netChecker;

	// gestures
	private GestureLibrary gestureLibrary;
	public String subjectTitle;
	public String subjectName;
	/**
	 * The message codes 2, 4, 5, 35 and 111 must stay distinct, because handleMessage dispatches
	 * on msg.what alone.
	 */
	private int refreshWhat = 5;
	private int messageLoadedWhat = 4;
	public final int sslAlertWhat = 35;

	public boolean isSubjectSet;
	private SpecialMenu arcMenu;
	public FrameLayout arcMenuContainer;
	private int position = 3;
	public Button consumeClickButton;
	public SlidingDrawer actionDrawer;
	private Animation slideInAnimation;
	private int subjectId = -1;

	protected int shareMessageWhat = 2;
	
	public final int refreshMenuWhat = 111;

	public UIGroupScreen() {
		// context and self both refer to this activity. They are set in the constructor, before
		// onCreate runs.
		context = this;
		self = this;
		this.appUtils = new TibbrUtils(this.context);
	}

	/**
	 * Upon receiving notification that a post was shared, this receiver
	 * hands the shared message to the handler, which inserts it at the top of the wall.
	 */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		private Message2 messageModel;

		@Override
		public final void onReceive(Context context, Intent intent) {
			// The shared message is looked up by id in MessagePostTask.messageCache. The id
			// defaults to 0 when the intent carries no "messageId" extra.
			Message message = new Message();
			message.what = shareMessageWhat;
			int messageId = intent.getIntExtra("messageId", 0);
			this.messageModel = (Message2) MessagePostTask.messageCache.get(messageId);
			message.obj = this.messageModel;
			// Receivers post to uiHandler instead of changing the adapter themselves, so every
			// list change goes through handleMessage.
			UIGroupScreen.this.uiHandler.sendMessage(message);
		}

	};
	
	/**
	 * Closes this screen when the user logs out.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			UIGroupScreen.this.finish();
		}
	};

	/**
	 * The Activity.onConfigurationChanged callback of the Group class is invoked when
	 * the device configuration changes while the Activity is running. On tablets the
	 * layout is re-applied for the new orientation.
	 * 
	 * @param Configuration newConfig
	 *            The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (AppSettings.isAuthenticated()) {
			applyLayoutForOrientation();
		}
	};
	
	/**
	 * The BroadcastReceiver.onReceive callback of the Group class is invoked when
	 * the sslReceiver block receives an intent broadcast
	 * 
	 */
	private BroadcastReceiver sslReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = sslAlertWhat;
			UIGroupScreen.this.uiHandler.sendMessage(message);
		}
	};

	// Click Listeners
	private OnClickListener seeMoreListener = new OnClickListener() {
		@Override
		public final void onClick(View arg0) {
			UIGroupScreen.this.loadingMore = false;
			UIGroupScreen.this.messageAdapter.loadMessages(true);
		}
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			UIGroupScreen.this.openMessage(position, false);
		}
	};

	/**
	 * The BroadcastReceiver.onReceive callback of the Group class is invoked when
	 * the listReceiver block receives an intent broadcast.
	 * 
	 */
	BroadcastReceiver listReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			
			// While offline, this broadcast is ignored entirely.
			if (NetworkState.isConnected) {
				if (intent.getExtras() != null) {
					Bundle bndl = intent.getExtras();

					ArrayList<Message2> subjectMessageModelList = new ArrayList<Message2>();
					// A new adapter for the group id in the "id" extra replaces the current one,
					// and its messages are loaded from the start.
					UIGroupScreen.this.messageAdapter = new MessageDataSource(context,
							R.layout.list_row_messages_new, subjectMessageModelList,
							-1, Integer.valueOf(bndl.getInt("id")), -1,
							UIGroupScreen.this);
					UIGroupScreen.this.messageAdapter.listType = "TIBBR_GROUPS";
					UIGroupScreen.this.setListAdapter(UIGroupScreen.this.messageAdapter);
					UIGroupScreen.this.messageAdapter.loadMessages(false);
					UIGroupScreen.this.messageAdapter.setNotifyOnChange(true);

				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.group_does_not_exists_error_summary),
							Toast.LENGTH_SHORT).show();
					UIGroupScreen.this.finish();
				}
			}
		}
	};

	// Handlers and Broadcast Receivers

	/**
	 * The BroadcastReceiver.onReceive callback of the Group class is invoked when
	 * the refreshReceiver block receives an intent broadcast.
	 * 
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = refreshWhat;
			UIGroupScreen.this.uiHandler.sendMessage(message);
		}
	};

	private Handler uiHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == refreshWhat) {
				// Refreshing sets loadingMore to true before loadMessages(false), while "see more"
				// and scroll paging set it to false before loadMessages(true). The adapter reads
				// the flag back through isLoadingMore.
				UIGroupScreen.this.loadingMore = true;
				UIGroupScreen.this.setListAdapter(UIGroupScreen.this.messageAdapter);
				UIGroupScreen.this.messageAdapter.loadMessages(false);

			} else if (msg.what == messageLoadedWhat) {
				if (UIGroupScreen.this.messageAdapter != null) {
					// New posts are inserted at index 0, so they appear at the top of the wall.
					boolean wasEmpty = UIGroupScreen.this.messageAdapter.isEmpty();
					UIGroupScreen.this.messageAdapter.insertItem(msg.obj, 0);
					UIGroupScreen.this.messageAdapter.notifyDataSetChanged();
					// The end-of-list state is applied only when this post is the first item and
					// the footer is not currently showing the loading view.
					if (wasEmpty && !UIGroupScreen.this.messageAdapter.isEmpty()
							&& UIGroupScreen.this.footerSwitcher.getCurrentView() != UIGroupScreen.this.loadingView) {
						UIGroupScreen.this.messageAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
						UIGroupScreen.this.messageAdapter.listDelegate.getSeeMoreButton().setVisibility(
								View.VISIBLE);
						UIGroupScreen.this.messageAdapter.listDelegate.getSeeMoreButton().setText(
								UIGroupScreen.this.context.getString(R.string.no_more_messages_text));
						UIGroupScreen.this.messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
						UIGroupScreen.this.messageAdapter.listDelegate.getListView()
								.setVisibility(View.VISIBLE);
						UIGroupScreen.this.messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
					}
				}
			} else if (msg.what == shareMessageWhat) {
				UIGroupScreen.this.messageAdapter.insertItem(msg.obj, 0);
				UIGroupScreen.this.messageAdapter.notifyDataSetChanged();
			} else if (msg.what == refreshMenuWhat) {
				UIGroupScreen.this.applyLayoutForOrientation();
			} else if (msg.what == sslAlertWhat) {
				CertificateErrorDialog errorDialog = new CertificateErrorDialog(
						UIGroupScreen.this.context);
				errorDialog.show();
			}

		}
	};

	/**
	 *  
	 * The BroadcastReceiver.onReceive callback is invoked when the deleteReceiver block receives an intent broadcast. This method makes
	 * a notification about a message delete event by using the refreshmywallaftermessagedelete action string
	 * 
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The removed message is selectedMessage, the message most recently opened through
			// openMessage.
			UIGroupScreen.this.messageAdapter.remove(UIGroupScreen.this.selectedMessage);
			UIGroupScreen.this.listView.invalidate();
		}
	};

	/**
	 * The BroadcastReceiver.onReceive callback is invoked when the addPostReceiver block receives an intent broadcast. The addPostReceiver
	 * notifies the application when a post is added
	 */
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = messageLoadedWhat;

			message.obj = (Message2) intent.getExtras().get("messageModel");
			UIGroupScreen.this.uiHandler.sendMessage(message);
		}
	};

	/**
	 *  
	 * Creates the arc menu for use in the application.
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void setupArcMenu() {
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		ListItem listItem = new ListItem();
		listItem.label = "a";
		listItem.value = R.drawable.ic_tablet_arc_camera;
		listItems.add(listItem);
		ListItem listItem1 = new ListItem();
		listItem1.label = "a";
		listItem1.value = R.drawable.ic_tablet_arc_camera;
		listItems.add(listItem1);

		ListItem listItem2 = new ListItem();
		listItem2.label = "a";
		listItem2.value = R.drawable.ic_tablet_arc_camera;
		listItems.add(listItem2);

		ListItem listItem3 = new ListItem();
		listItem3.label = "a";
		listItem3.value = R.drawable.ic_tablet_arc_camera;
		listItems.add(listItem3);
		ListItem listItem4 = new ListItem();
		listItem4.label = "a";
		listItem4.value = R.drawable.ic_tablet_arc_camera;
		listItems.add(listItem4);

		this.consumeClickButton = (Button) findViewById(R.id.buttonConsumeClickForArcMenu);
		this.consumeClickButton.setVisibility(View.GONE);

		// The click-consuming button is a 150 by 150 dp square. The arc menu is 210 dp high with a
		// 5 dp top margin.
		int buttonHeight = appUtils.dpToPx(150);
		int buttonWidth = appUtils.dpToPx(150);
		FrameLayout.LayoutParams mPopUpParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
		this.arcMenu = new SpecialMenu(this, listItems);
		this.arcMenu.setspecialmenuCallBack(this);

		// Re-arrange the views so that arc menu will be clicked before the views of the
		// main_content_layout.
		arcMenuContainer.bringToFront();
		FrameLayout.LayoutParams mPopUpParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				appUtils.dpToPx(210));
		mPopUpParams1.setMargins(0, appUtils.dpToPx(5), 0, 0);
		// Any old views are removed first, because this method runs on every layout pass and would
		// otherwise stack duplicate menus. consumeClickButton is added before the arc menu, so the
		// menu is drawn on top.
		if (arcMenuContainer.getChildCount() > 0) {
			arcMenuContainer.removeAllViews();
		}
		arcMenuContainer.addView(consumeClickButton, mPopUpParams);
		arcMenuContainer.addView(arcMenu, mPopUpParams1);
	}

	/**
	 * Asks the handler to re-apply the layout for the current orientation.
	 */
	private void postRefresh() {
		uiHandler.sendEmptyMessage(refreshMenuWhat);
	}

	/**
	 * Registers a receiver for broadcasts sent by this application.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of these
		// receivers. Older releases have no such flag; there the app's signature permission does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		}
	}

	/**
	 *  
	 * The getLoadingContainer method provides the layout for the loading progress bar to
	 * display when the data from the service is being retrieved. 
	 * 
	 * @return RelativeLayout The layout for the loading bar.
	 */
	public final RelativeLayout getLoadingContainer() {
		return this.loadingContainer;
	}

	/**
	 *  
	 * This method stores the arc menu position, starts the slide-in animation, and opens the "post message" view
	 * after a short delay.
	 * 
	 * @param View view – the view to animate
	 * @param Int position – the position of the selected arc menu item
	 */
	@Override
	public final void bindView(int position, View view) {
		// The position is stored for ShareDelayTimer, which passes it on to openMessagePost.
		this.position = position;

		this.slideInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_up);
		view.startAnimation(this.slideInAnimation);
		view.setClickable(true);
		view.setFocusable(true);
		if (this.actionDrawer.isOpened()) {
			this.actionDrawer.animateClose();
		}

		// Show post view after the animation has ended.
		new ShareDelayTimer().start();
	}
	

	/**
	 *  
	 * Opens the detail screen of the message at the given position: the reply screen for ordinary messages,
	 * the query detail screen for query messages. The message is cached so the detail screen can look it up.
	 * 
	 * @param position
	 * @param shouldOpenTextbox
	 */
	public final void openMessage(int position, boolean shouldOpenTextbox) {
		// The position counts the header row, because listView.getAdapter() includes the header.
		// The header was added with null data, so its item is null and nothing is opened for it.
		self.selectedMessage = (Message2) listView.getAdapter().getItem(position);
		if (arcMenuContainer.getVisibility() == View.VISIBLE) {
			postRefresh();
		}
		if (self.selectedMessage != null) {
			if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
				Intent messageDetailIntent = new Intent(self.context, UIReplyScreen.class);
				Bundle dataBundle = new Bundle();
				// The static cache is cleared first, so it holds only the message being opened.
				// The detail screen looks that message up by the "messageId" extra.
				messageCache.clear();
				messageCache.put(selectedMessage.id, selectedMessage);
				dataBundle.putInt("position", position);
				dataBundle.putBoolean("isOpenReplyContainer", shouldOpenTextbox);
				dataBundle.putInt("messageId", selectedMessage.id);
				dataBundle.putString("screen", "UIGroupWallScreen");
				messageDetailIntent.putExtras(dataBundle);
				// Request code 11 must match the check in onActivityResult, or the returned reply
				// count is ignored.
				startActivityForResult(messageDetailIntent, 11);
			} else {
				// Query messages are marked read and their flags cleared before they are cached
				// and opened.
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				messageCache.clear();
				messageCache.put(selectedMessage.id, selectedMessage);
				Intent queryMessageIntent = new Intent(context, UIQueryMessageDetailScreen.class);
				Bundle dataBundle = new Bundle();
				dataBundle.putInt("position", position);
				dataBundle.putInt("messageId", selectedMessage.id);
				dataBundle.putBoolean("isOpenReplyContainer", shouldOpenTextbox);
				dataBundle.putString("screen", "UIGroupWallScreen");
				queryMessageIntent.putExtras(dataBundle);
				startActivityForResult(queryMessageIntent, 11);

				HashMap<String, String> urlParams = new HashMap<String, String>();
				urlParams.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
				String baseUrl = AppSettings.getServerUrl();

			}
		}
	}

	/**
	 *  
	 * This onPositionChanged callback is invoked when the scroll position of the ExtendedListView changes. 
	 * 
	 * @param @ExtendedListView l – provides the ListView attributes. 
	 * @param firstVisibleItem
	 * @param lastVisibleItem
	 * 
	 */
	@Override
	public final void onPositionChanged(ExtendedListView l, int firstVisibleItem, View lastVisibleItem) {
		this.appUtils.updateScrollerItem(l, firstVisibleItem, lastVisibleItem);
	}

	/**
	 *  
	 * This callback receives the result of the network check. When online, the group information is loaded
	 * from the service; otherwise the wall is filled from the cached responses. 
	 * 
	 * @param object data – an Object which is displayed from network check task 
	 * 
	 */
	@Override
	public final void onNetworkChecked(Object o) {
		JSONObject wallBanner = null;
		// Any status other than NETOK is treated as offline, and the wall is then filled only from
		// the cache.
		if (o.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			registerAppReceiver(this.listReceiver, this.groupInfoFilter);
			// When wallHelper.position is -1, the subject details URL built from subjectId is used
			// instead of the group details URL.
			if (wallHelper.position != -1) {
				wallHelper.wallUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupDetailsUrl(wallHelper.position));
			} else {
				wallHelper.wallUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectDetailsUrl(subjectId));
			}
			wallHelper.loadGroupInfo(false);
			setListAdapter(this.messageAdapter);
		} else {
			NetworkState.isConnected = false;
			ArrayList<JSONObject> messageArray = null;
			if (groupId != -1) {
				// groupId takes precedence over subjectId. For example, groupId 7 reads
				// cacheDirectory + "/.group/.7/.messages" and "/.group/.7/.wallbanner".
				messageArray = appUtils.listCachedResponses(AppConstants.cacheDirectory + "/.group/." + groupId + "/.messages");
				wallBanner = TibbrUtils.readCachedResponse(AppConstants.cacheDirectory + "/.group/." + groupId
						+ "/.wallbanner");
			} else if (subjectId != -1) {
				messageArray = appUtils.listCachedResponses(AppConstants.cacheDirectory + "/.group/." + subjectId
						+ "/.messages");
				wallBanner = TibbrUtils.readCachedResponse(AppConstants.cacheDirectory + "/.group/." + subjectId
						+ "/.wallbanner");
			}
			// Both the message list and the wall banner must be cached. If either is missing, the
			// list is hidden and the custom message container is shown.
			if (messageArray != null && wallBanner != null) {
				Subject group = new Subject(wallBanner);
				wallHelper.groupInfo = group;
				wallHelper.populateGroupInfo();
				listView.setAdapter(this.messageAdapter);
				// Cached responses are added last to first, so the adapter holds them in the
				// reverse of the order that listCachedResponses returns them.
				for (int i = messageArray.size() - 1; i >= 0; i--) {
					Message2 aMessage = new Message2(messageArray.get(i), this.context);
					this.messageAdapter.add(aMessage);
				}
			} else {
				listView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 *  
	 * This sets the subject of the context we are working in and shows the arc menu, or hides it
	 * when no subject is given. 
	 * 
	 * @param String subjectName – the subject name which we are using. 
	 * 
	 */
	public final void setSubject(String subjectName) {
		this.subjectName = "";
		this.isSubjectSet = false;
		this.subjectName = subjectName;
		arcMenuContainer.setVisibility(View.VISIBLE);
		// A null subject name hides the arc menu. Any other value, including an empty one, leaves
		// it visible.
		if (subjectName == null) {
			arcMenuContainer.setVisibility(View.GONE);
		}
	}

	/**
	 *  
	 * This update follow list allow is used to update the users subject which we are following.
	 * 
	 * @param followActions – this takes an array list of actions for the specified group.
	 */
	public final void updateFollowList(final ArrayList<String> followActions) {
		if (followActions != null && followActions.size() > 0) {
			if (groupModel != null) {
				groupModel.actions = followActions;
			}
			User followerModel = new User();
			followerModel.id = AppSettings.getLoggedInUserId();
			followerModel.firstName = AppSettings.getUserFirstName();
			followerModel.lastName = AppSettings.getUserLastName();
			followerModel.login = AppSettings.getUserName();
			followerModel.profileImageUrl = AppSettings.getLoggedInUserProfileImage();
			// An "unfollow" action means the user now follows the group, so the user is added to
			// the followers. Otherwise, entries with the user's id are removed.
			if (followActions.contains("unfollow")) {
				wallHelper.groupInfo.followers.add(followerModel);
			} else {
				for (int i = 0; i < wallHelper.groupInfo.followers.size(); i++) {
					if (wallHelper.groupInfo.followers.get(i).id == AppSettings.getLoggedInUserId()) {
						wallHelper.groupInfo.followers.remove(i);
					}
				}
			}
		}
	}

	/**
	 * This applies the layout for the orientation of the view. The menu width is computed for portrait
	 * and landscape orientations depending on the display density, and the arc menu is rebuilt.
	 * 
	 */
	@SuppressWarnings("deprecation")
	public final void applyLayoutForOrientation() {
		Display oDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		oDisplay.getMetrics(metrics);

		int curOrientation = getResources().getConfiguration().orientation;

		switch (curOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				// The factor depends on density. Densities of 1.6 and above use 0.27 of the
				// converted width, and densities above 1.0 up to 1.5 use 0.54. Densities above 1.5
				// and below 1.6 match no branch, so menuWidth and the arc menu stay unchanged.
				if (getResources().getDisplayMetrics().density >= 1.6) {
					this.menuWidth = metrics.widthPixels;

					this.menuWidth = Double.valueOf((TibbrUtils.dipToPixels(getResources(), this.menuWidth) * 0.27))
							.intValue();
					setupArcMenu();
				} else if (getResources().getDisplayMetrics().density > 1.0
						&& getResources().getDisplayMetrics().density <= 1.5) {
					this.menuWidth = metrics.widthPixels;
					this.menuWidth = Double.valueOf((TibbrUtils.dipToPixels(getResources(), this.menuWidth) * 0.54))
							.intValue();
					setupArcMenu();
				} else if (getResources().getDisplayMetrics().density <= 1.0) {
					this.menuWidth = metrics.widthPixels;
					// At density 1.0 or below, only widths of exactly 1024 or 1280 pixels are
					// scaled. Any other width keeps the raw pixel width.
					switch (metrics.widthPixels) {
						case 1024:
							this.menuWidth = Double.valueOf((TibbrUtils.dipToPixels(getResources(), this.menuWidth) * 0.68))
									.intValue();
							break;
						case 1280:
							this.menuWidth = Double.valueOf((TibbrUtils.dipToPixels(getResources(), this.menuWidth) * 0.545))
									.intValue();
							break;
						default:
							break;
					}
					setupArcMenu();
				}
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if (getResources().getDisplayMetrics().density >= 1.6) {
					this.menuWidth = metrics.widthPixels;
					this.menuWidth = Double.valueOf((TibbrUtils.dipToPixels(getResources(), this.menuWidth) * 0.43))
							.intValue();
					setupArcMenu();
				} else if (getResources().getDisplayMetrics().density > 1.0
						&& getResources().getDisplayMetrics().density <= 1.5) {
					this.menuWidth = metrics.widthPixels;
					this.menuWidth = Double.valueOf((TibbrUtils.dipToPixels(getResources(), this.menuWidth) * 0.75))
							.intValue();
					setupArcMenu();
				} else if (getResources().getDisplayMetrics().density <= 1.0) {
					this.menuWidth = metrics.widthPixels;
					// In portrait at density 1.0 or below, only widths of exactly 600 or 800
					// pixels are scaled. Any other width keeps the raw pixel width.
					switch (metrics.widthPixels) {
						case 600:
							this.menuWidth = Double.valueOf((TibbrUtils.dipToPixels(getResources(), this.menuWidth) * 0.98))
									.intValue();
							break;
						case 800:
							this.menuWidth = Double.valueOf((TibbrUtils.dipToPixels(getResources(), this.menuWidth) * 0.88))
									.intValue();
							break;

						default:
							break;
					}
					setupArcMenu();
				}
		}
	}

	/**
	 * The onActivityResult callback of the Group class is invoked when
	 * the Activity has been started with the startactivityforresult method. 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK && requestCode == 11) {
			int replyCount = intent.getIntExtra("replyCount", -1);
			// The reply count is only updated when the result carries a count above zero. A
			// missing extra reads as -1.
			if (selectedMessage != null && selectedMessage != null && replyCount > 0) {
				selectedMessage.repliesCount = replyCount;
				messageAdapter.notifyDataSetChanged();
			}
		}
	}

	/** 
	 * On tablets, a back press is ignored while the loading container is shown; otherwise the screen is finished. 
	 */
	@Override
	public void onBackPressed() {
		if (AppSettings.isAuthenticated()) {
			// On tablets, a back press is consumed while the loading container is visible.
			// Otherwise the screen is finished.
			if (this.loadingContainer.getVisibility() == View.VISIBLE) {
				this.loadingContainer.setVisibility(View.VISIBLE);
				return;
			}
			this.finish();
		}
		super.onBackPressed();
	}

	/** 
	 * Sets up the wall: the gesture overlay, the list with its header and footer, the message adapter and
	 * the broadcast receivers for refreshing the wall, deleted, added and shared posts and logout.
	 * Finally the network check is started.  
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppSettings.isAuthenticated()) {
			
			// Initialize the gesture library
			this.gestureOverlay = new GestureOverlayView(this);
			View deckOfCardsView = getLayoutInflater().inflate(R.layout.view_list_messages, null);
			this.gestureOverlay.addView(deckOfCardsView);
			// Transparent colours keep the gesture strokes from being drawn over the wall.
			this.gestureOverlay.setGestureColor(Color.TRANSPARENT);
			this.gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
			this.gestureOverlay.addOnGesturePerformedListener(this);
			this.gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
			// finish() does not return early, so the rest of onCreate still runs when the gesture
			// library fails to load.
			if (!this.gestureLibrary.load()) {
				finish();
			}
			setContentView(this.gestureOverlay);
			if (getIntent().getData() != null) {
				String listUrl = getIntent().getData().toString();
				if (listUrl.contains("/Group")) {
					subjectId = Integer.parseInt(listUrl.substring(listUrl
							.indexOf("com.tibco.tibbr.android://tibbr/Group/")
							+ 38,
							listUrl.lastIndexOf("/")));
					subjectName = listUrl.substring(
							listUrl.lastIndexOf("/") + 1, listUrl.length());
					this.subjectTitle = subjectName;
				}
			} else {
				if (getIntent().getExtras() != null) {
					// This path requires the extras to carry an Integer under "groupId".
					// "subjectId" is optional: if reading it fails, the exception is swallowed and
					// subjectId keeps its default of -1.
					groupId = (Integer) getIntent().getExtras().get("groupId");
					try {
						subjectId = (Integer) getIntent().getExtras().get("subjectId");
					} catch (Exception e) {
					}
				}
			}
			// Without a group id or a subject id, none of the views, the adapter or the receivers
			// are set up, and only the gesture overlay is shown.
			if (groupId != -1 || subjectId != -1) {
				this.groupModel = new Subject();
				this.groupModel.title = subjectName;
				this.groupModel.id = groupId;
				this.groupModel.name = subjectName;

				this.loader = new EmptyListHelper(context);

				arcMenuContainer = (FrameLayout) findViewById(R.id.arcMenu);
				ImageView backButton = (ImageView) findViewById(R.id.menuBackActionBar);
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						UIGroupScreen.this.finish();
					}
				});

				menuButton = (ImageView) findViewById(R.id.menu);
				menuButton.setVisibility(View.GONE);

				actionDrawer = (SlidingDrawer) findViewById(R.id.messageActionSlidingDrawer);

				// initialize the loading container and its widgets
				this.loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
				this.loadingText = (TextView) findViewById(R.id.loadingText);
				this.loadingContainer.setVisibility(View.GONE);

				// initialize reference to the no-subject layout
				customMessageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
				customMessageContainer.setVisibility(View.GONE);
				customMessageContainer.bringToFront();
				// find the custom empty view (custom messages list view)
				this.loadingViewContainer = (RelativeLayout) findViewById(R.id.loading_view_container);

				// initialize wall listview and set item click and empty view
				this.listView = (ExtendedListView) getListView();
				this.listView.setOnPositionChangedListener(this);
				this.listView.setOnItemClickListener(this.itemClickListener);

				// Set the pull-to-refresh-contract listener
				this.listView.setEmptyView(this.loadingViewContainer);
				this.listView.setOnRefreshListener(new ExtendedListView.OnRefreshListener() {
					@Override
					public final void onRefresh() {
						if (arcMenuContainer.getVisibility() == View.VISIBLE) {
							postRefresh();
						}
						ConnectivityManager connManager = (ConnectivityManager) self.context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
						// Without an active network, only self.listView.onRefreshComplete() is called and nothing
						// is loaded.
						if (networkInfo == null) {
							self.listView.onRefreshComplete();
						} else {
							UIGroupScreen.this.setListAdapter(UIGroupScreen.this.messageAdapter);
							self.loadingMore = true;
							UIGroupScreen.this.messageAdapter.loadMessages(false);
						}

					};
				});

				// initialize the message adapter
				ArrayList<Message2> groupMessageList = new ArrayList<Message2>();
				this.messageAdapter = new MessageDataSource(context, R.layout.list_row_messages_new, groupMessageList,
						-1, subjectId, -1, this);
				this.messageAdapter.listType = "TIBBR_GROUPS";

				this.messageAdapter.setNotifyOnChange(true);
				// The filter must exist before onResume and onNetStatus use it to register
				// listReceiver.
				this.groupInfoFilter = new IntentFilter("com.tibco.tibbr.android.controllers.natives.four.GroupInfoComponent4");

				this.titleView = (TextView) findViewById(R.id.screen_title_textView);
				this.titleView.setVisibility(View.GONE);

				LinearLayout headerBar = (LinearLayout) findViewById(R.id.titleBar);
				headerBar.bringToFront();

				seeMoreButton = (Button) View.inflate(context, R.layout.view_see_more, null);
				seeMoreButton.setTag("seeMore");

				loadingView = View.inflate(context, R.layout.view_loading, null);
				loadingView.setTag("progress");

				footerSwitcher = new ViewSwitcher(context);
				footerSwitcher.addView(seeMoreButton);
				footerSwitcher.addView(loadingView);
				seeMoreButton.setOnClickListener(seeMoreListener);

				// The footer and the header are added here, before any adapter is set on the list.
				// The adapter is attached later, in onNetStatus or on refresh. Passing false makes
				// both rows unselectable, so they never reach itemClickListener.
				this.listView.addFooterView(footerSwitcher, null, false);
				this.headerView = View.inflate(context, R.layout.view_header_for_group_wall, null);
				this.wallHelper = new GroupInfoHelper(context, headerView, this.groupId, self, subjectId);

				// Clearing the click listener leaves header taps unhandled. The header is also
				// added as unselectable, so taps on it do not open a message.
				headerView.setOnClickListener(null);
				this.listView.addHeaderView(headerView, null, false);

				this.listView.setOnScrollListener(new OnScrollListener() {
					/*
					 * (non-Javadoc)
					 * 
					 * @see android.widget.AbsListView.OnScrollListener#
					 * onScroll
					 * (android.widget.AbsListView, int, int, int)
					 */
					@Override
					public final void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// totalItemCount includes the header and the footer, so totalItemCount - 2
						// is the number of messages. For example, 20 messages give 22. Paging is
						// only considered once the list holds more than 15 rows.
						if (totalItemCount > 15) {
							if (messageAdapter != null) {
								if (messageAdapter.lastSortId != totalItemCount - 2) {
									// The last visible position plus one equals the total only
									// when the footer row is on screen.
									if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
										if ((listView.getLastVisiblePosition() + 2) != messageAdapter.lastSortId
												&& footerSwitcher.getCurrentView() != loadingView) {
											self.loadingMore = false;
											messageAdapter.loadMessages(true);
										}
									}
								} else {
									seeMoreButton.setVisibility(View.VISIBLE);
									if (totalItemCount > 2) {
										seeMoreButton.setText(getString(R.string.no_more_messages_text));
									} else {
										seeMoreButton.setText(getString(R.string.no_messages_text));
									}
									// Child 0 of the footer switcher is the see-more button and
									// child 1 is the loading view, so showPrevious switches back
									// to the button.
									if (footerSwitcher.getCurrentView() == loadingView) {
										footerSwitcher.showPrevious();
									}
								}
							}
						}
					}

					/*
					 * (non-Javadoc)
					 * 
					 * @see android.widget.AbsListView.OnScrollListener#
					 * onScrollStateChanged
					 * (android.widget.AbsListView, int)
					 */
					@Override
					public final void onScrollStateChanged(AbsListView arg0, int scrollState) {
						if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
							if (arcMenuContainer.getVisibility() == View.VISIBLE) {
								postRefresh();
							}
						}
					}
				});

				Display oDisplay = getWindowManager().getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				oDisplay.getMetrics(metrics);
				float densityIndex = getResources().getDisplayMetrics().density;
				int height = metrics.heightPixels;
				int width = metrics.widthPixels;
				this.menuWidth = metrics.widthPixels;

				this.applyLayoutForOrientation();
				// Register broadCastReceivers
				IntentFilter filter = new IntentFilter();
				filter.addAction("refreshmywall");
				registerAppReceiver(refreshReceiver, filter);

				IntentFilter deleteFilter = new IntentFilter();
				deleteFilter.addAction("refreshmywallaftermessagedelete");
				registerAppReceiver(deleteReceiver, deleteFilter);

				IntentFilter addPostFilter = new IntentFilter();
				addPostFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
				registerAppReceiver(addPostReceiver, addPostFilter);

				IntentFilter shareFilter = new IntentFilter();
				shareFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
				registerAppReceiver(shareReceiver, shareFilter);

				IntentFilter logoutFilter = new IntentFilter();
				logoutFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
				registerAppReceiver(logoutReceiver, logoutFilter);
		
				this.netChecker = new NetworkCheckTask(this, this.context);

				// The network check runs last, because onNetStatus uses the adapter, wallHelper
				// and groupInfoFilter created above.
				this.netChecker.execute(new Object[0]);
			}
		} else {
			finish();
		}
	}

	/** 
	 * The Group Activity onDestroy is called when the activity is finishing or being destroyed by the system.
	 * When this is the task root the session is ended. All receivers are unregistered and
	 * finalization and garbage collection are requested. 
	 */
	@Override
	public void onDestroy() {
		if (AppSettings.isAuthenticated() && this.loadingContainer != null) {
			// The session ends only when this activity is the root of its task.
			if (isTaskRoot()) {
				AQUtility.cleanCacheAsync(this);
			}
			if (this.loadingContainer.getVisibility() == View.VISIBLE) {
				this.loadingContainer.setVisibility(View.GONE);
			}
			unregisterReceiver(this.refreshReceiver);
			unregisterReceiver(this.deleteReceiver);
			unregisterReceiver(this.addPostReceiver);
			unregisterReceiver(this.listReceiver);
			this.context.unregisterReceiver(this.shareReceiver);
			try {
				unregisterReceiver(this.logoutReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.runFinalization();
			System.gc();
		}
		super.onDestroy();
	}

	/**
	 * 
	 * A recognized "swipe" gesture closes the screen.
	 * 
	 * @param GestureOverlayView overlay – the touch overlay
	 * @param Gesture gesture – the gesture type which is initiating the event
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = this.gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions) {
			// Any prediction named "swipe" with a score above 1.0 closes the screen. Lower scores
			// are ignored.
			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					finish();
				}
			}
		}
	}
		

	/**
	 * The onLowMemory callback releases image memory and then calls the onLowMemory method of the base class.
	 * 
	 */
	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	/**
	 * 
	 * onPause is called when the user is leaving the activity. This method hides the loading container,
	 * requests garbage collection and unregisters the SSL receiver, which is registered in onResume.
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (AppSettings.isAuthenticated() && this.loadingContainer != null) {
			if (this.loadingContainer.getVisibility() == View.VISIBLE) {
				this.loadingContainer.setVisibility(View.GONE);
			}
			System.runFinalization();
			System.gc();
			// The SSL receiver is registered in every onResume, so this unregistration must stay
			// paired with it. Unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(this.sslReceiver);
		}
	}

	/**
	 * 
	 * This callback method is invoked for the user to begin interacting. The list receiver and the
	 * SSL receiver are registered, a deleted message is removed from the wall and the layout is re-applied. 
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AppSettings.isAuthenticated() && this.loadingContainer != null) {
			registerAppReceiver(this.listReceiver, this.groupInfoFilter);
			Intent messageDetailIntent = getIntent();
			if (messageDetailIntent != null) {
				boolean isMessageDeleted = messageDetailIntent.getExtras() != null
						&& messageDetailIntent.getExtras().getBoolean("isMessageDeleted");
				// The "isMessageDeleted" flag is read from the intent that started this screen,
				// and the removed item is selectedMessage.
				if (isMessageDeleted) {
					this.messageAdapter.remove(this.selectedMessage);
					this.messageAdapter.setNotifyOnChange(true);
					this.messageAdapter.notifyDataSetChanged();
				}
				if (this.messageAdapter != null) {
					if (!this.messageAdapter.self.isEmpty()) {
						this.messageAdapter.notifyDataSetChanged();
					}
				}
			}
			this.applyLayoutForOrientation();
			IntentFilter sslfilter = new IntentFilter();
			sslfilter.addAction("com.tibco.tibbr.android.SSLALERT");
			registerAppReceiver(this.sslReceiver, sslfilter);
			CertificateErrorDialog errorDialog = new CertificateErrorDialog(this.context);
			errorDialog.show();
		}
	}

	@Override
	public final Button getSeeMoreButton() {
		return this.seeMoreButton;
	}
	
	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return this.footerSwitcher;
	}

	@Override
	public final boolean isRefreshing() {
		return this.loadingMore;
	}

	@Override
	public final void clearRefreshing() {
		this.loadingMore = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return this.customMessageContainer;
	}

	private IntentFilter groupInfoFilter;
	/**
	 * This cache is static, so it is shared by every instance of this screen, and openMessage
	 * clears it on each call.
	 */
	public static HashMap<Integer, Message2> messageCache = new HashMap<Integer, Message2>();
	private final UIGroupScreen self;
	private TibbrUtils appUtils;

	/**
	 *  
	 * Waits 300 ms for the slide-in animation and then opens the "post message" view.
	 * 
	 */
	public final class ShareDelayTimer extends CountDownTimer {

		public ShareDelayTimer() {
			// The interval equals the total duration, so the timer acts as a single 300 ms delay.
			// onTick has nothing to do.
			super(300L, 300L);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.CountDownTimer#onFinish()
		 */
		@Override
		public final void onFinish() {
			TibbrUtils.openMessagePost(UIGroupScreen.this.context, position, subjectTitle, subjectName, "public",
					"g", isSubjectSet);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.os.CountDownTimer#onTick(long)
		 */
		@Override
		public final void onTick(long arg0) {
		}
	}
}
