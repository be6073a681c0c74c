/*
 * Shows the signed-in user's wall as a staggered grid of messages, with pull-to-refresh, load-more
 * on scroll, flip-over action cards and a slide-out discovery drawer holding two paged panels.
 * onCreateView captures the hosting activity as context. onActivityCreated then looks up the
 * views, builds the message adapter and registers broadcast receivers, and finally starts a
 * NetworkCheckTask whose onNetworkChecked callback performs the first load. Receivers and
 * request-failure callbacks post integer codes to messageHandler, and messageHandler changes the
 * adapter or shows the certificate dialog. onResume refreshes through a badge count or a direct
 * wall request unless replyPending is set, and onDestroyView unregisters the receivers.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.etsy.android.grid.StaggeredGridView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.DashboardPagerAdapter;
import com.tibco.tibbr.android.controllers.helpers.tablet.NetworkPagerAdapter;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MyWallBadgeRequest;
import com.tibco.tibbr.android.request.MyWallRequest;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tablet screen showing the user's wall together with the discovery drawer.
 */
public class UIMyWallTabletScreen extends Fragment implements INetChecker, IRequestDelegate, ItemClickHandler, LayoutHolder {

	/**
	 * Public so other code can reach the grid; reloadMessages and the refresh branch of
	 * messageHandler re-attach messageAdapter to it before each full load.
	 */
	public StaggeredGridView messageGrid;
	Context context;
	Message2 selectedModel;
	private CustomViewFlipper viewFlipper;
	/**
	 * Static, so one map is shared by every instance of this screen; updateSelectedModel clears it
	 * and then puts one entry, so after that call it holds only the selected model.
	 */
	public static HashMap<Integer, Message2> messageModelsById = new HashMap<Integer, Message2>();
	private MessageListAdapter messageAdapter;
	/**
	 * Guard for the load-more trigger in scrollListener.onScroll; only setBusy writes it, so a
	 * second page request is not started while one is still marked busy.
	 */
	boolean loadingMore = false;
	public RelativeLayout loadingLayout;
	/**
	 * The handler codes 4, 2, 150 and 3 and the literal codes 34, 40, 101, 102 and 499 must all
	 * differ, because messageHandler picks a branch by comparing msg.what against each of them.
	 */
	private int addMessageWhat = 4;
	private int shareMessageWhat = 2;
	final int editWhat = 150;
	/**
	 * True while every card shows its front. onItemAction flips a card only when this is true, and
	 * onDismiss flips back only when it is false, so at most one card is turned over at a time.
	 */
	private boolean firstTransition = true;
	private View flippedView = null;
	private ViewPager discoveryPager1;
	private ViewPager discoveryPager2;
	private DashboardPagerAdapter discoveryPage1Adapter;
	private NetworkPagerAdapter discoveryPage2Adapter;
	private RelativeLayout seeMoreLayout;
	/**
	 * When true, onResume skips its badge or refresh request. It is set in onActivityCreated and
	 * when a reply result arrives, and cleared in onPause.
	 */
	public boolean replyPending = false;
	private int refreshWhat = 3;
	/**
	 * Set in onActivityCreated from the first three characters of the API version string; it is
	 * compared against 5.2 to decide on header tabs and against 5.0 in onResume.
	 */
	private Float appVersion;
	public boolean hasLoaded;
	public ImageView page1Dot1;
	private ImageView page1Dot2;
	private ImageView page1Dot3;
	private ImageView page2Dot1;
	private ImageView page2Dot2;
	private ImageView page2Dot3;
	/**
	 * Either 3 or 2, depending on threePageMode; it serves as the modulus that maps a discovery
	 * pager 1 position to an indicator dot.
	 */
	private int pageCount;
	private RelativeLayout customMessageContainer;
	public Button showNewMessagesButton;
	private RelativeLayout rightViewLayout;
	private RelativeLayout leftViewLayout;
	private Button latestActivityButton;
	private Button latestPostButton;
	private ImageView slidingHandle;

	TextView headerRightText;
	TextView headerRightDynamicText;
	TextView headerLeftText;
	private SlidingDrawer discoveryDrawer;

	// Helpers
	TibbrUtils uiHelper;
	// App config
	private boolean threePageMode = true;

	/**
	 * Helper method for starting fade in animation.
	 * @param container
	 * @param context
	 */
	public static void startFadeIn(ViewGroup container, Context context) {
		// A fresh fade_in animation is loaded on each call, so the two drawer side panels each get
		// their own instance.
		Animation fadeInAnimation;
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		container.startAnimation(fadeInAnimation);
	}

    /**
     * Asks for a count of wall items using the badges-since URL built from the logged-in user id
     * and the wall id. The string "MYWALLCOUNT_BADGE" is the same tag that onRequestFailed
     * compares against to route a certificate failure to code 102, and the same action
     * countBadgeReceiver listens for. The certificate retry passes true here; onResume passes
     * false.
     */
    private void loadCountBadge(final boolean isCertificate) {

        String url = TibbrUtils.buildFullUrl(ApiUrls.buildBadgesSinceUrl(AppSettings.getLoggedInUserId(),
                AppSettings.getMywallId()));
        
        MyWallBadgeRequest loadMessagesRequest = new MyWallBadgeRequest(context);
        loadMessagesRequest.cacheEnabled = isCertificate;
		loadMessagesRequest.delegate = this;
		loadMessagesRequest.execute(url, "MYWALLCOUNT_BADGE");
    }
    
    /**
     * Sends a wall request tagged "refreshmywall", the tag onRequestFailed maps to code 101. The
     * static fields on MyWallRequest are reset before each request because they are shared rather
     * than held per request.
     */
    private void refreshMyWall(final boolean isCertificate) {
        MyWallRequest refreshRequest = new MyWallRequest(this.context, this);
        refreshRequest.useCache = isCertificate;
        MyWallRequest.newMyWallItems.clear();
        MyWallRequest.refreshCount = 1;
        MyWallRequest.hasNewItems = false;
        refreshRequest.requestTag = "refreshmywall";

        // When the stored wall id is -1 no request is sent, but the static MyWallRequest state
        // above has already been reset.
        if (AppSettings.getMywallId() != -1L) {
            String url = TibbrUtils.buildFullUrl(ApiUrls
                    .buildWallMessagesUrl(AppSettings.getLoggedInUserId(), 1, 5));
            refreshRequest.execute(url);
        }
    }

	/**
	 * Full reload. setBusy(true) shows the spinner and sets loadingMore, which stops
	 * scroll-triggered loads while this one runs. The call passes false to loadMessages, whereas
	 * the load-more path in onScroll passes true.
	 */
	private void reloadMessages() {
		hasLoaded = true;
		setBusy(true);
		messageGrid.setAdapter(messageAdapter);
		messageAdapter.loadMessages(false);	
	}

	/**
	 * Only inflates the layout and captures context; the view lookups wait for onActivityCreated,
	 * where getView() returns this root.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.tablet_show_messages_with_discoverysliding, container,
				false);
		context = this.getActivity();
		uiHelper = new TibbrUtils(context);
		return rootView;
	}

	@Override
	public final RelativeLayout getContainer() {
		return loadingLayout;
	}

	/**
	 * The dialog cannot be cancelled, so the user has to pick a button. "Yes" retries the failed
	 * request with true: code 101 re-sends the wall refresh and code 102 re-sends the badge count.
	 * Any other code just closes the dialog. "No" logs the user out through uiHelper.
	 */
	public final void showCertificateErrorDialog(final int certType) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(this.context.getResources().getString(R.string.server_certificate_error_dialog_title));
		dialogBuilder.setMessage(this.context.getResources().getString(R.string.server_certificate_error_dialog_message));
		dialogBuilder.setPositiveButton(this.context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (certType == 101) {
				    refreshMyWall(true);
				} else if ( certType == 102 ) {
					loadCountBadge(true);
				}

				dialog.dismiss();
			}
		});

		dialogBuilder.setNegativeButton(this.context.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				uiHelper.logout(context);
				dialog.dismiss();
			}
		});

		AlertDialog errorDialog = dialogBuilder.create();
		errorDialog.show();
	}
	
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 11 marks replyPending so the onResume that follows this result does not
		// start another refresh. A replyCount of -1, the default, means the extra was missing, so
		// only counts of 0 or more are written into the selected model.
		if (requestCode == 11) {
			replyPending = true;
			if (data != null) {
				int count = data.getIntExtra("replyCount", -1);
				if (selectedModel != null && count >= 0) {
					selectedModel.repliesCount = count;
					messageAdapter.notifyDataSetChanged();
				}
			} else if (selectedModel != null) {
				selectedModel.repliesCount = selectedModel.repliesCount;
				messageAdapter.notifyDataSetChanged();
				messageGrid.invalidate();
			}
		}
	}

	/**
	 * selectedModel must be non-null here because its id is read without a check; position and the
	 * click flag are passed through unchanged.
	 */
	final Bundle createReplyArguments(final int position,
			final boolean isPageClick) {
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putInt("messageId", selectedModel.id);
		args.putBoolean("isReplyClick", isPageClick);
		args.putString("screen", "UIMYWALLMESSAGES");
		return args;
	}

	/**
	 * Calling onDismiss first turns any previously flipped card back and resets firstTransition to
	 * true. Because of that, the flip below also runs when another card was already open.
	 */
	@Override
	public final void onItemAction(View view, final Message2 model,
			MessageListAdapter adaptr, TextCallback textCallback) {
		selectedModel = model;
		onDismiss();
		if (firstTransition) {
			flippedView = view;
			viewFlipper = (CustomViewFlipper) flippedView
					.findViewById(R.id.tibViewFlipper);
			RelativeLayout container = (RelativeLayout) flippedView
					.findViewById(R.id.backActionView);
			// Clears the back face so that only the AdjustableViews built for this model sits in
			// the container.
			container.removeAllViews();
			int position = AdjustableViews.selectedPosition;
			view.getHeight();
			AdjustableViews adjustView = new AdjustableViews(context,
					model, adaptr, textCallback, this,
					"UIMYWALLMESSAGES");
			container.addView(adjustView);
			viewFlipper.setInAnimation(context, R.anim.left_in);
			viewFlipper.setOutAnimation(context, R.anim.hold);
			// left_in slides the back face in while hold keeps the front in place; onDismiss uses
			// the reverse pair, hold and right_out.
			viewFlipper.showNext();
			firstTransition = false;
		}
	}

	/**
	 * Callback of the NetworkCheckTask started at the end of onActivityCreated, which makes it the
	 * point where the first load begins. When the network is not usable, the grid is hidden and
	 * the offline container is shown instead, and the shared NetworkState flag is updated in both
	 * cases.
	 */
	@Override
	public final void onNetworkChecked(final Object status) {
		if (status.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;
			reloadMessages();
		} else {
			NetworkState.isConnected = false;
			messageGrid.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows or hides the see-more spinner and mirrors the state into loadingMore, which is the
	 * flag that gates load-more in onScroll.
	 */
	@Override
	public final void setBusy(final boolean isBusy) {
		if (isBusy) {
			seeMoreLayout.setVisibility(View.VISIBLE);
		} else {
			seeMoreLayout.setVisibility(View.GONE);
		}
		loadingMore = isBusy;
	}

	@Override
	@SuppressLint("NewApi")
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			AppSettings.setCurrentUrl(context.getResources().getString(
					R.string.filter_my_wall_menu_title));

			// Adjusts the host activity's title bar and menus for this screen; newMessageButton is
			// hidden twice in this block.
			if (context instanceof TabletMainActivity) {
				TabletMainActivity mainActivity = (TabletMainActivity) context;
				mainActivity.arcMenuContainer.setVisibility(View.VISIBLE);
				mainActivity.titleBarLayout.setVisibility(View.VISIBLE);
				mainActivity.newMessageButton.setVisibility(View.GONE);
				mainActivity.screenTitleText.setText("");
				mainActivity.showNotificationBadge();
				mainActivity.newMessageButton.setVisibility(View.GONE);
				mainActivity.searchImage.setVisibility(View.GONE);
				mainActivity.menuBarContainer.setVisibility(View.VISIBLE);
				mainActivity.menuIndicator.setVisibility(View.GONE);
			}
			// Keeps the first three characters of the version, so "5.2.1" becomes "5.2" and then
			// 5.2f, while "5" stays "5" and becomes 5.0f. A string that does not parse throws, and
			// the outer catch handles it.
			String version = AppSettings.getApiVersion();
			String versionFloat = version;
			if (version.length() > 3) {
				versionFloat = version.substring(0, 3);
			}
			appVersion = Float.valueOf(versionFloat);

			// Starting as true makes the first onResume after creation skip its request, because
			// the initial load runs through onNetworkChecked.
			replyPending = true;
			messageGrid = (StaggeredGridView) getView().findViewById(
					R.id.staggeredGridView);
			loadingLayout = (RelativeLayout) getView().findViewById(
					R.id.wallLoading);

			slidingHandle = (ImageView) getView().findViewById(R.id.handle);
			getResources().getDimensionPixelSize(R.dimen.margin);

			showNewMessagesButton = (Button) getView().findViewById(
					R.id.showNewMessages);
			showNewMessagesButton.setVisibility(View.GONE);
			customMessageContainer = (RelativeLayout) getView().findViewById(
					R.id.customMessageContainer);
			customMessageContainer.setVisibility(View.GONE);
			// Raised above its siblings so the offline message draws over the grid.
			customMessageContainer.bringToFront();

			seeMoreLayout = (RelativeLayout) getView().findViewById(
					R.id.tabletSeeMoreInProgress);
			discoveryDrawer = (SlidingDrawer) getView().findViewById(
					R.id.discoverySlidingDrawer);

			rightViewLayout = (RelativeLayout) getView().findViewById(
					R.id.rightviewlayout);
			leftViewLayout = (RelativeLayout) getView().findViewById(
					R.id.leftviewlayout);
			// The drawer's side panels stay hidden until onDrawerOpened shows them and fades them
			// in.
			rightViewLayout.setVisibility(View.GONE);
			leftViewLayout.setVisibility(View.GONE);

			headerLeftText = (TextView) getView().findViewById(
					R.id.textViewHeaderLeftDynamicText);
			headerRightDynamicText = (TextView) getView().findViewById(
					R.id.textViewHeaderRightDynamicText);
			headerRightText = (TextView) getView().findViewById(
					R.id.textViewHeaderRight);
			headerRightText.setText("@" + AppSettings.getLoggedInUserLoginName());

			// Header tabs exist only from API 5.2 on; for example, "5.1" gives 5.1f and no header
			// is added. Each tab swaps the two button backgrounds, empties the adapter, sets the
			// adapter's filterType (-1 for latest activity, -913 for latest posts) and does a full
			// reload.
			if (appVersion >= 5.2f) {
				LayoutInflater inflater = getLayoutInflater(savedInstanceState);
				RelativeLayout postHeader = (RelativeLayout) inflater.inflate(
						R.layout.post_activity_tab, null);
				latestActivityButton = (Button) postHeader
						.findViewById(R.id.latestActivityButton);
				latestPostButton = (Button) postHeader
						.findViewById(R.id.latestPostButton);
				latestActivityButton.setPressed(true);

				latestActivityButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(final View v) {
						latestActivityButton
								.setBackgroundResource(R.drawable.background_rectangle_white_gray_outline);
						latestPostButton
								.setBackgroundResource(R.drawable.background_rectangle_gray_gray_outline);
						// The adapter is cleared before reloading so that items fetched under the
						// other filter do not stay in the grid.
						messageAdapter.clear();
						messageAdapter.filterType = -1;
						reloadMessages();
					}
				});
				latestPostButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(final View v) {
						latestActivityButton
								.setBackgroundResource(R.drawable.background_rectangle_gray_gray_outline);
						latestPostButton
								.setBackgroundResource(R.drawable.background_rectangle_white_gray_outline);
						messageAdapter.clear();
						messageAdapter.filterType = -913;
						reloadMessages();
					}
				});
				messageGrid.addHeaderView(postHeader);
				messageGrid.setAdapter(messageAdapter);
			}

			((TabletMainActivity) context).swipeRefreshLayout = (SwipeRefreshLayout) getView()
					.findViewById(R.id.swipe_container);
			((TabletMainActivity) context).swipeRefreshLayout.setColorSchemeResources(
					R.color.green_event, R.color.blue_public,
					R.color.grey_black, R.color.orange_notification);
			((TabletMainActivity) context).swipeRefreshLayout
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

						@Override
						public void onRefresh() {
							ConnectivityManager connMgr = (ConnectivityManager) UIMyWallTabletScreen.this.context
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkInfo = connMgr
									.getActiveNetworkInfo();
							if (networkInfo == null) {
								((TabletMainActivity) context).swipeRefreshLayout
										.setRefreshing(false);
								Toast.makeText(
										context,
										context.getString(R.string.no_internet_connection_error_text),
										Toast.LENGTH_SHORT).show();
							} else {
								if (showNewMessagesButton.getVisibility() == View.VISIBLE) {
									showNewMessagesButton
											.setVisibility(View.GONE);
								}
								hasLoaded = true;
								reloadMessages();
							}
						}
					});

			// Opening the drawer closes the arc menu if it is open, fades in both side panels,
			// shifts the grid down by 520dp and stretches the handle to full height with the close
			// image and a dark background.
			discoveryDrawer
					.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

						@Override
						public final void onDrawerOpened() {
							if (((TabletMainActivity) context).arcMenuContainer
									.getVisibility() == View.VISIBLE) {
								((TabletMainActivity) context)
										.toggleArcMenu();
							}
							rightViewLayout.setVisibility(View.VISIBLE);
							leftViewLayout.setVisibility(View.VISIBLE);
							startFadeIn(rightViewLayout, context);
							startFadeIn(leftViewLayout, context);
							// Move the grid down below the opened drawer

							messageGrid.animate().translationYBy(
									uiHelper.dpToPx(520));
							slidingHandle.setLayoutParams(new ViewGroup.LayoutParams(uiHelper.dpToPx(30), ViewGroup.LayoutParams.MATCH_PARENT));
							slidingHandle.setImageResource(R.drawable.tab_slider_close);
							slidingHandle.setBackgroundColor(getResources().getColor(R.color.black_text));
						}
					});

			// Closing mirrors the open listener: the grid moves back by the same 520dp and the
			// handle returns to its open image on a transparent background. The two offsets must
			// stay equal, or the grid drifts a little on each open and close.
			discoveryDrawer
					.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

						@Override
						public final void onDrawerClosed() {
							if (((TabletMainActivity) context).arcMenuContainer.getVisibility() == View.VISIBLE) {
							    ((TabletMainActivity) context).toggleArcMenu();
							}
							// Move the grid back up
							messageGrid.animate().translationYBy(
									-uiHelper.dpToPx(520));
							slidingHandle.setLayoutParams(new ViewGroup.LayoutParams(uiHelper.dpToPx(30), ViewGroup.LayoutParams.WRAP_CONTENT));
							slidingHandle.setImageResource(R.drawable.tab_slider_open);
							slidingHandle.setBackgroundColor(Color.TRANSPARENT);
							rightViewLayout.setVisibility(View.GONE);
							leftViewLayout.setVisibility(View.GONE);

						}
					});
			// The adapter starts with an empty list; it is filled by loadMessages in
			// reloadMessages, in the refresh branch and in onScroll.
			ArrayList<Message2> models = new ArrayList<Message2>();
			messageAdapter = new MessageListAdapter(context, models, -1,
					-1, this, this);
			messageAdapter.sourceTag = "MYWALLMESSAGES";

			// The network is assumed to be up until onNetworkChecked reports the real state.
			NetworkState.isConnected = true;

			messageGrid.setScrollbarFadingEnabled(true);

			messageGrid.setOnScrollListener(scrollListener);
			try {
				page1Dot1 = (ImageView) getView().findViewById(
						R.id.viewpager1radioButton1);
				page1Dot2 = (ImageView) getView().findViewById(
						R.id.viewpager1radioButton2);
				page1Dot3 = (ImageView) getView().findViewById(
						R.id.viewpager1radioButton3);
				page2Dot1 = (ImageView) getView().findViewById(
						R.id.viewpager2radioButton1);
				page2Dot2 = (ImageView) getView().findViewById(
						R.id.viewpager2radioButton2);
				page2Dot3 = (ImageView) getView().findViewById(
						R.id.viewpager2radioButton3);

				// In two-page mode the middle dot is hidden and onPageSelected uses only the first
				// and third dots.
				if (threePageMode) {
					pageCount = 3;
					page1Dot2.setVisibility(View.VISIBLE);
				} else {
					pageCount = 2;
					page1Dot2.setVisibility(View.INVISIBLE);
				}
				
				discoveryPage1Adapter = new DashboardPagerAdapter(context,
						getFragmentManager(), pageCount, threePageMode, headerLeftText);
				discoveryPager1 = (ViewPager) getView().findViewById(R.id.discoverySessionPage1);
				// The adapter is set in a Runnable posted to a new Handler, so it attaches on a
				// later pass of the looper rather than during this method.
				Runnable pageRun1 = new Runnable() {
					@Override
					public void run() {
						discoveryPager1.setAdapter(discoveryPage1Adapter);
					}
				};
				new Handler().post(pageRun1);

				discoveryPager1.setOffscreenPageLimit(2);
				discoveryPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public final void onPageScrolled(final int position, final float positionOffset,
							final int positionOffsetPixels) {
					}

					@Override
					public final void onPageSelected(final int position) {
						// Maps the pager position onto a dot; for example, position 4 with three
						// pages gives 4 % 3 = 1 and lights the middle dot. With two pages,
						// position 5 gives 1 and lights dot 3.
						int r = (position % pageCount);
						if (threePageMode) {
							if (r == 0) {
								page1Dot1.setImageResource(R.drawable.indicator_active);
								page1Dot2.setImageResource(R.drawable.indicator_normal);
								page1Dot3.setImageResource(R.drawable.indicator_normal);
							} else if (r == 1) {
								page1Dot1.setImageResource(R.drawable.indicator_normal);
								page1Dot2.setImageResource(R.drawable.indicator_active);
								page1Dot3.setImageResource(R.drawable.indicator_normal);
							} else if (r == 2) {
								page1Dot1.setImageResource(R.drawable.indicator_normal);
								page1Dot2.setImageResource(R.drawable.indicator_normal);
								page1Dot3.setImageResource(R.drawable.indicator_active);
							}
						} else {
							if (r == 0) {
								page1Dot1.setImageResource(R.drawable.indicator_active);
								page1Dot3.setImageResource(R.drawable.indicator_normal);
							} else if (r == 1) {
								page1Dot1.setImageResource(R.drawable.indicator_normal);
								page1Dot3.setImageResource(R.drawable.indicator_active);
							}
						}
					}

					@Override
					public final void onPageScrollStateChanged(final int state) {
					}
				});

				discoveryPage2Adapter = new NetworkPagerAdapter(context,
						getFragmentManager(),headerRightDynamicText);
				discoveryPager2 = (ViewPager) getView().findViewById(
						R.id.discoverySessionPage2);
				Runnable pageRun2 = new Runnable() {
					@Override
					public void run() {
						discoveryPager2.setAdapter(discoveryPage2Adapter);
					}
				};
				new Handler().post(pageRun2);

				// 1500 % 3 is 0, so this start position matches the first dot under the position %
				// 3 mapping below.
				discoveryPager2.setCurrentItem(1500);
				discoveryPager2.setOffscreenPageLimit(2);

				discoveryPager2.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public final void onPageScrolled(final int position, final float positionOffset,
							final int positionOffsetPixels) {
					}

					@Override
					public final void onPageSelected(final int position) {
						int r = (position % 3);
						if (r == 0) {
							page2Dot1.setImageResource(R.drawable.indicator_active);
							page2Dot2.setImageResource(R.drawable.indicator_normal);
							page2Dot3.setImageResource(R.drawable.indicator_normal);
						} else if (r == 1) {
							page2Dot1.setImageResource(R.drawable.indicator_normal);
							page2Dot2.setImageResource(R.drawable.indicator_active);
							page2Dot3.setImageResource(R.drawable.indicator_normal);
						} else if (r == 2) {
							page2Dot1.setImageResource(R.drawable.indicator_normal);
							page2Dot2.setImageResource(R.drawable.indicator_normal);
							page2Dot3.setImageResource(R.drawable.indicator_active);
						}
					}

					@Override
					public final void onPageScrollStateChanged(final int state) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Every receiver is registered on the activity context with the app's broadcast
			// permission, so only senders that hold that permission reach it. Each receiver has a
			// matching unregister call in onDestroyView.
			IntentFilter mywallFragmentFilter = new IntentFilter();
			mywallFragmentFilter
					.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
			context.registerReceiver(myWallFragmentReceiver,
					mywallFragmentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter addPostFilter = new IntentFilter();
			addPostFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
			context.registerReceiver(addPostReceiver, addPostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter sharePostFilter = new IntentFilter();
			sharePostFilter
					.addAction("com.tibco.tibbr.android.sharePostMessageModel");
			context.registerReceiver(sharePostReceiver, sharePostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter deleteSelectedFilter = new IntentFilter();
			deleteSelectedFilter
					.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
			context.registerReceiver(deleteSelectedReceiver,
					deleteSelectedFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter removeMessageFilter = new IntentFilter();
			removeMessageFilter.addAction(AppConstants.hideMessageKey);
			context.registerReceiver(removeMessageReceiver,
					removeMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter refreshMyWallFilter = new IntentFilter();
			refreshMyWallFilter
					.addAction("refreshmywall");
			context.registerReceiver(refreshReceiver, refreshMyWallFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter panel1ResetFilter = new IntentFilter();
			panel1ResetFilter
					.addAction("ACTION_ADJUST_DISCOVERY_PANEL1");
			context.registerReceiver(discoveryPanel1Receiver,
					panel1ResetFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter panel2ResetFilter = new IntentFilter();
			panel2ResetFilter
					.addAction("ACTION_ADJUST_DISCOVERY_PANEL2");
			context.registerReceiver(discoveryPanel2Receiver,
					panel2ResetFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter countBadgeFilter = new IntentFilter();
			countBadgeFilter
					.addAction("MYWALLCOUNT_BADGE");
			context.registerReceiver(countBadgeReceiver, countBadgeFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter editMessageFilter = new IntentFilter();
			editMessageFilter
					.addAction("NOTIFYEDITDATASETCHANGE");
			context.registerReceiver(notifyEditReceiver, editMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			// The locals shadow the fields. The adapter's own new-message receiver is registered
			// only when the host is TabletMainActivity.
			MessageListAdapter messageAdapter = this.messageAdapter;
			Context context = this.context;
			if (context instanceof TabletMainActivity) {
				IntentFilter countFilter = new IntentFilter(
						"com.tibco.tibbr.inAppMywallCount");
				context.registerReceiver(
						messageAdapter.newMessageReceiver,
						countFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			}
		} catch (Exception e) {
			Toast.makeText(this.context, String.valueOf(e),
					Toast.LENGTH_LONG).show();
			Log.v("Exception Caught:", String.valueOf(e));
		}

		page2Dot1.setOnClickListener(indicatorClickListener);
		page2Dot2.setOnClickListener(indicatorClickListener);
		page2Dot3.setOnClickListener(indicatorClickListener);
		page1Dot1.setOnClickListener(indicatorClickListener);
		page1Dot2.setOnClickListener(indicatorClickListener);
		page1Dot3.setOnClickListener(indicatorClickListener);
		// The result comes back through onNetworkChecked, which either performs the first load or
		// shows the offline view.
		new NetworkCheckTask(this, context)
				.execute(new Object[0]);
	}

	/**
	 * Unregisters the receivers registered in onActivityCreated, against the same context; any
	 * exception is printed and not rethrown.
	 */
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		try {
			context.unregisterReceiver(myWallFragmentReceiver);
			context.unregisterReceiver(addPostReceiver);
			context.unregisterReceiver(sharePostReceiver);
			context.unregisterReceiver(deleteSelectedReceiver);
			context.unregisterReceiver(refreshReceiver);
			context.unregisterReceiver(removeMessageReceiver);
			context.unregisterReceiver(discoveryPanel1Receiver);
			context.unregisterReceiver(discoveryPanel2Receiver);
			context.unregisterReceiver(countBadgeReceiver);
			context.unregisterReceiver(notifyEditReceiver);

		     if ( messageAdapter != null ) {
		            context.unregisterReceiver(messageAdapter.newMessageReceiver);
		     } 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onDismiss() {

        // Does nothing when no card is flipped; flippedView stays null until the first
        // onItemAction.
        if (firstTransition || flippedView == null) {
            return;
        }
        
		viewFlipper.setInAnimation(context, R.anim.hold);
		viewFlipper.setOutAnimation(context, R.anim.right_out);
		viewFlipper.showPrevious();
		firstTransition = true;
	}

	/**
	 * Each dot jumps its pager straight to item 0, 1 or 2.
	 */
	View.OnClickListener indicatorClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.viewpager2radioButton1:
				discoveryPager2.setCurrentItem(0);
				break;
			case R.id.viewpager2radioButton2:
				discoveryPager2.setCurrentItem(1);
				break;
			case R.id.viewpager2radioButton3:
				discoveryPager2.setCurrentItem(2);
				break;

			case R.id.viewpager1radioButton1:
				discoveryPager1.setCurrentItem(0);
				break;
			case R.id.viewpager1radioButton2:
				discoveryPager1.setCurrentItem(1);
				break;
			case R.id.viewpager1radioButton3:
				discoveryPager1.setCurrentItem(2);
				break;

			}
		}
	};

	/**
	 * Forwards the whole intent, and only when it has extras, because the edit branch of
	 * messageHandler reads oldMessageModelId from those extras.
	 */
	private BroadcastReceiver notifyEditReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message lMessage = new Message();
			lMessage.what = editWhat;
			if (intent.getExtras() != null) {
				lMessage.obj = intent;
				messageHandler.sendMessage(lMessage);
			}
		}
	};

	/**
	 * Missing extras or a model that is not a Message2 throws; the exception is caught, printed
	 * and logged through uiHelper.
	 */
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				Message message = new Message();
				message.what = addMessageWhat;
				message.obj = (Message2) intent.getExtras().get(
						"messageModel");
				messageHandler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				uiHelper.logExceptionReport(UIMyWallTabletScreen.class.getSimpleName(), e);
			}
		}
	};

	/**
	 * Looks up MessagePostRequest.sharedData with the boxed int messageId, which defaults to 0;
	 * whatever the lookup returns is what messageHandler inserts at the top of the grid.
	 */
	private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Message message = new Message();
			message.what = shareMessageWhat;
			int selectedMessageId = intent.getIntExtra("messageId", 0);
			message.obj = (Message2) MessagePostRequest.sharedData
					.get(selectedMessageId);
			messageHandler.sendMessage(message);
		}
	};

	/**
	 * Code 34 only redraws the grid from the adapter's current data.
	 */
	private BroadcastReceiver myWallFragmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Message msg = new Message();
			msg.what = 34;
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Code 40 removes the model last passed to onItemAction, so it relies on selectedModel being
	 * the message that was deleted.
	 */
	private BroadcastReceiver deleteSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Message msg = new Message();
			msg.what = 40;
			messageHandler.sendMessage(msg);
		}
	};
	/**
	 * Code 499 takes the same removal path as code 40, again using selectedModel.
	 */
	private BroadcastReceiver removeMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Message msg = new Message();
			msg.what = 499;
			messageHandler.sendMessage(msg);
		}
	};
	/**
	 * Unlike reloadMessages, the refresh code does not call setBusy, so no spinner is shown and
	 * loadingMore is left unchanged.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Message msg = new Message();
			msg.what = refreshWhat;
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Sets the adapter's fragmentType from the "whichFragmentEmpty" extra and redraws the pager.
	 * The broadcast is ignored when it has no extras or the adapter is not built yet.
	 */
	private BroadcastReceiver discoveryPanel1Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getExtras() != null && discoveryPage1Adapter != null) {
				discoveryPage1Adapter.fragmentType = intent.getExtras().getString("whichFragmentEmpty");
				discoveryPage1Adapter.notifyDataSetChanged();
			}
		}
	};

	private BroadcastReceiver discoveryPanel2Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getExtras() != null && discoveryPage2Adapter != null) {
				discoveryPage2Adapter.fragmentType = intent.getExtras().getString("whichFragmentEmpty");
				discoveryPage2Adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * receiver and request-failure work reaches the views on that thread. There are two if chains,
	 * but because every code is distinct each message runs only one branch.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (msg.what == addMessageWhat) {
				// A new post is inserted at index 0, and the grid selection then moves to position
				// 1.
				messageAdapter.setAt(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
				messageGrid.setSelection(1);
			} else if (msg.what == 34) {
				messageAdapter.notifyDataSetChanged();
			} else if (msg.what == shareMessageWhat) {
				messageAdapter.setAt(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
			} else if (msg.what == 40) {
				messageAdapter.remove(selectedModel);
				messageAdapter.notifyDataSetChanged();
			}
			if (msg.what == refreshWhat) {
				hasLoaded = true;
				messageGrid.setAdapter(messageAdapter);
				messageAdapter.loadMessages(false);
			} else if (msg.what == 101) {
				showCertificateErrorDialog(101);
			} else if ( msg.what == 102 ) {
				showCertificateErrorDialog(102);
			} else if (msg.what == 499) {
				messageAdapter.remove(selectedModel);
				messageAdapter.notifyDataSetChanged();
			} else if (msg.what == editWhat) {
				// Looks up the old model in AdjustableViews.editMessagesById and the edited one
				// under "model" in the shared data. The swap happens only when the old model is
				// found; for example, one at position 3 is removed and the new model is set at 3,
				// which keeps the grid order.
				Intent intent = (Intent) msg.obj;
				int oldMessageModelId = (Integer) intent.getExtras().get(
						"oldMessageModelId");

				Message2 newModel = (Message2) MessagePostRequest.sharedData
						.get("model");
				Message2 oldModel = AdjustableViews.editMessagesById
						.get(oldMessageModelId);
				int position = messageAdapter.getPosition(oldModel);
				if (position >= 0) {
					messageAdapter.remove(oldModel);
					messageAdapter.setAt(newModel, position);
					messageAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Unless replyPending is set, API 5.0 and later asks for the badge count, and
	 * countBadgeReceiver refreshes only when the count is positive. Older servers refresh
	 * directly; for example, "4.9" gives 4.9f and calls refreshMyWall. The grid then scrolls back
	 * to the top.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		AppSettings.setCurrentUrl(context.getResources().getString(
				R.string.filter_my_wall_menu_title));
		if (!replyPending) {
			if (appVersion >= 5.0f) {
				loadCountBadge(false);
			} else {
				refreshMyWall(false);
			}
		}
		messageGrid.smoothScrollToPosition(0);
	}

	/**
	 * data is cast to Exception. Only failures whose message contains "No peer certificate" are
	 * acted on, routed by request tag to code 101 for the wall refresh or 102 for the badge count;
	 * the dialog is shown from messageHandler. Every other failure is ignored.
	 */
	@Override
	public void onRequestFailed(Object data, IURLRequest urlRequest) {
		if (data != null && urlRequest != null
				&& urlRequest.getRequestTag() != null) {
			Exception e = (Exception) data;
			if (e.getMessage() != null) {
				if (e.getMessage().contains("No peer certificate")
						&& urlRequest.getRequestTag().equals(
								"refreshmywall")) {
					messageHandler
							.sendEmptyMessage(101);
				} else if ( e.getMessage().contains("No peer certificate")
						&& urlRequest.getRequestTag().equals(
								"MYWALLCOUNT_BADGE")) {
					messageHandler
							.sendEmptyMessage(102);
					
				}
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Clearing the flag lets the next onResume refresh. A reply result delivered before that
		// resume sets the flag again and suppresses the refresh.
		replyPending = false;
	}

	/**
	 * Marks the selected message as read with no flags, and leaves it as the only entry in the
	 * shared static map; selectedModel must be non-null.
	 */
	final void updateSelectedModel() {
		selectedModel.readState = "read";
		selectedModel.flags = 0;
		messageModelsById.clear();
		messageModelsById.put(selectedModel.id, selectedModel);
	}

	private BroadcastReceiver countBadgeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only a positive nCount triggers a refresh; a missing extra defaults to -1 and is
			// ignored. The count is stored on the adapter after the refresh request has started.
			if (intent.getExtras() != null
					&& intent.getIntExtra("nCount", -1) > 0) {
				refreshMyWall(false);
				messageAdapter.newMessageCount = intent.getIntExtra("nCount",
						-1);
			}
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView listView, int scrollState) {
		    
		    onDismiss();
            discoveryDrawer.close();
		    
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (((TabletMainActivity) context).arcMenuContainer.getVisibility() == View.VISIBLE) {
                    ((TabletMainActivity) context).toggleArcMenu();
                }
				break;

			case SCROLL_STATE_FLING:
				break;
			}
		}

		@Override
		public void onScroll(final AbsListView view,
				final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			// Load-more needs more than 5 items, the last item visible and no load marked busy.
			// For example, first 10, visible 6 and total 16 gives 10 + 6 = 16, so the next page is
			// requested, and loadingMore then blocks repeats until setBusy(false).
			if (totalItemCount > 5 && messageAdapter != null && totalItemCount == (firstVisibleItem + visibleItemCount)
					&& !loadingMore) {
				setBusy(true);
				hasLoaded = false;
				messageAdapter.loadMessages(true);
			}
		}
	};

	/**
	 * Returns hasLoaded, which is true after a full load or refresh starts and false while a
	 * load-more is running.
	 */
	@Override
	public final boolean isEmpty() {
		return hasLoaded;
	}
}
