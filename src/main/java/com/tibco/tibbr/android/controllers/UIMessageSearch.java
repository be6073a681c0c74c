/*
 * Runs a screen that lists messages matching a search term and opens a chosen message in a detail
 * screen. onCreate reads the term from the launch URI and builds the list with a see-more/progress
 * footer. It hands the term to a MessageDataSource and starts a NetworkCheckTask, whose
 * onNetworkChecked callback either starts the first load or shows a fallback container. Broadcast
 * receivers, swipe refresh, scrolling and the see-more button all trigger reloads through the same
 * adapter. The adapterReady flag records whether the pending load is a full reload (true) or an
 * append (false). The adapter reads that flag through isRefreshing and clearRefreshing.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.AQuery;
import android.app.AlertDialog;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIMessageSearch extends ListActivity
        implements GestureOverlayView.OnGesturePerformedListener,
        ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate {

    /**
     * Holds only the most recently opened message, keyed by its id; openMessage clears it before
     * each put, so it never has more than one entry after an open.
     */
    public static HashMap selectedMessageMap = new HashMap();
    /**
     * One-shot flag read in onResume: it is reset to false before the alert is shown, so each time
     * it is set, one alert appears.
     */
    public static Boolean showAutoCheckAlert = false;
    AQuery viewLoader;
    private Context context = null;
    private ExtendedListView listView;
    private Button seeMoreButton;
    private ViewSwitcher footerSwitcher;
    public GestureOverlayView gestureOverlay;
    private GestureLibrary gestureLibrary;
    public SlidingDrawer messageDrawer;
    private SlidingDrawer messageDrawerUnused = null;
    boolean adapterReady = false;
    /**
     * Handler code that rebuilds the list. The refresh receiver posts it and messageHandler
     * matches on it.
     */
    private int adapterReadyWhat = 3;
    private MessageDataSource messageAdapter;
    ArrayList<Message2> messages;
    AppSettings session = AppSettings.getInstance();
    private View progressView;
    private ImageView menuBackButton;
    private NetworkCheckTask headerInfoLoader;
    private TibbrUtils listClickHelper;
    private Message2 selectedMessage;
    RelativeLayout loadingContainer;
    private EmptyListHelper sessionHelper;
    private TextView screenTitle;
    private RelativeLayout loadingView;
    private FrameLayout arcMenu;
    /**
     * Stays null unless the launch URI contains "/messages". It is passed into the adapter's
     * constructor in onCreate, so it must be parsed before the adapter is built.
     */
    private String searchQuery;

    /**
     * Controls for custom messages
     */
    private RelativeLayout customMessageContainer;
    boolean refreshing = false;
    private SwipeRefreshLayout swipeRefresh;
    public TextView loadingTextView;

    /**
     * Public constructor
     */
    public UIMessageSearch() {
        // The activity is its own context, so the helper is built before onCreate runs.
        this.context = this;
        this.listClickHelper = new TibbrUtils(this.context);
    }

    /**
     * Sets the loading text and returns the loading container
     *
     * @return {@link RelativeLayout} view
     */
    public final RelativeLayout showLoadingContainer() {
        // Resets the text each time, so a caller that changed loadingTextView still gets the
        // default wait text when it shows the container again.
        loadingTextView.setText(getString(R.string.please_wait_text));
        return loadingContainer;
    }

    // Receiver that hides the loading container on the home screen broadcast
    private BroadcastReceiver homeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Null check needed because the receiver could fire before onCreate has looked the
            // view up.
            if (UIMessageSearch.this.loadingContainer != null) {
                UIMessageSearch.this.loadingContainer.setVisibility(View.GONE);
            }
        }
    };

    // Receiver to exit from the UIMessageSearch
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            UIMessageSearch.this.finish();
        }
    };

    // Opens the tapped message
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent,
                                View clickedView, int position, long id) {
            // False means the reply box is not opened on arrival; position is the raw list index,
            // which openMessage resolves through the list's adapter.
            UIMessageSearch.this.openMessage(position, false);
        }
    };

    /**
     * Loads more messages when see more is clicked
     */
    private OnClickListener seeMoreClickListener = new OnClickListener() {

        @Override
        public final void onClick(View v) {
            // Marks the next load as an append rather than a full reload; the adapter can read
            // this through isRefreshing.
            self.adapterReady = false;
            messageAdapter.loadMessages(true);
        }
    };

    /**
     * Alias used inside anonymous listeners; it is declared after seeMoreClickListener, but that
     * listener reads it only when clicked, after construction has finished.
     */
    UIMessageSearch self = this;

    /**
     * Handler that hides the loading container and reloads the message list
     */
    private Handler messageHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            // Code 2 only hides the loading overlay, and only if it is showing.
            if (msg.what == 2) {
                if (UIMessageSearch.this.loadingContainer != null &&
                        UIMessageSearch.this.loadingContainer.getVisibility() ==
                        View.VISIBLE) {
                    UIMessageSearch.this.loadingContainer
                            .setVisibility(View.GONE);
                }
            }
            // Code 3 re-attaches the adapter and reloads from the start, with adapterReady set to
            // true first so the load is treated as a full refresh.
            if (msg.what == UIMessageSearch.this.adapterReadyWhat) {
                self.adapterReady = true;
                setListAdapter(messageAdapter);
                messageAdapter.loadMessages(false);
            }
        }
    };

    /**
     * Receiver that reloads the message list
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Goes through messageHandler rather than reloading directly, so the reload runs on
            // the handler's thread.
            Message message = new Message();
            message.what = adapterReadyWhat;
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Receiver that stores the presence status sent with the roster broadcast
     */
    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                // Defaults to 0 when the broadcast carries no "online" extra.
                int presence = intent.getIntExtra("online", 0);
                AppSettings.setOnlineCount(presence);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receiver to remove a selected message.
     */
    private BroadcastReceiver messageDeleteReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Removes whichever message was last opened through openMessage, since the delete
            // broadcast carries no message id here.
            messageAdapter.remove(selectedMessage);
            listView.invalidate();
        }
    };

    @Override
    public final void onPositionChanged(ExtendedListView extendedScroller,
                  int position, View view) {
        // Every position change is passed to the shared TibbrUtils helper, which updates the
        // scroller for the given view.
        this.listClickHelper.updateScrollerItem(extendedScroller, position, view);
    }

    /**
     * Loads the messages when the network is available, otherwise shows the
     * custom message container
     */
    @Override
    public final void onNetworkChecked(Object connected) {
        // The title is set only once connectivity is confirmed. Before that, onCreate leaves it
        // blank.
        if (connected.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            screenTitle.setText("" + searchQuery);
            this.messageAdapter.loadMessages(false);
        } else {
            // With no network, both the loading view (the list's empty view) and the list are
            // hidden so only the fallback container shows.
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            customMessageContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ListView getListView() {
        // Returns the ExtendedListView found in onCreate; before onCreate assigns it, this is
        // null.
        return listView;
    }

    /*
     * (non-Javadoc)
     * @see android.app.ListActivity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Code 11 is the one every detail screen in openMessage is started with; a returned
            // replyCount below 0, including the -1 default when absent, leaves the row unchanged.
            if (requestCode == 11) {
                int replyCount = data.getIntExtra("replyCount", -1);
                if (this.selectedMessage != null && replyCount >= 0) {
                    this.selectedMessage.repliesCount = replyCount;
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Opens the detail screen of the message at the given position
     *
     * @param position           position of the message in the list
     * @param isOpenReplyMessage whether the reply container is opened
     */
    public final void openMessage(int position, boolean isOpenReplyMessage) {
        // Reads through the list's own adapter, which wraps the footer, so a position maps to the
        // same row the user tapped.
        this.selectedMessage = (Message2) this.listView.getAdapter()
                .getItem(position);
        selectedMessageMap.clear();
        selectedMessageMap.put(selectedMessage.id, selectedMessage);
        // A message whose parentId is not -1 is a reply and opens the single-reply screen.
        // Top-level messages go to the reply screen, or to the query detail screen when
        // messageType is "query" (case-insensitive).
        if (this.selectedMessage.parentId != -1) {
            Intent mainIntent = new Intent(this.context, UIScreenSingleReply.class).putExtra("screen", "HashScreen");
            mainIntent.putExtra("parentId", this.selectedMessage.parentId);
            mainIntent.putExtra("messageId", this.selectedMessage.id);
            startActivityForResult(mainIntent, 11);
        } else if (this.selectedMessage != null) {
            // Marks the message read and clears its flags locally before opening, so the row shows
            // as read once onResume refreshes the list.
            if (!this.selectedMessage.messageType.equalsIgnoreCase("query")) {
                this.selectedMessage.readState = "read";
                this.selectedMessage.flags = 0;
                selectedMessageMap.clear();
                selectedMessageMap.put(selectedMessage.id, selectedMessage);
                Intent mainIntent = new Intent(this.context, UIReplyScreen.class);
                Bundle bundleIntent = new Bundle();
                bundleIntent.putInt("position", position);
                bundleIntent.putBoolean("isOpenReplyContainer", isOpenReplyMessage);
                bundleIntent.putInt("messageId", this.selectedMessage.id);
                bundleIntent.putString("screen", "TIBBR_MESSAGES_SEARCH");
                mainIntent.putExtras(bundleIntent);
                startActivityForResult(mainIntent, 11);
            } else {
                this.selectedMessage.readState = "read";
                this.selectedMessage.flags = 0;
                selectedMessageMap.clear();
                selectedMessageMap.put(selectedMessage.id, selectedMessage);

                // Query messages get the same extras as other top-level messages, but go to the
                // query detail screen.
                Intent mainIntent = new Intent(this.context, UIQueryMessageDetailScreen.class);
                Bundle bundleIntent = new Bundle();
                bundleIntent.putInt("position", position);
                bundleIntent.putInt("messageId", this.selectedMessage.id);
                bundleIntent.putBoolean("isOpenReplyContainer", isOpenReplyMessage);
                bundleIntent.putString("screen", "TIBBR_MESSAGES_SEARCH");
                mainIntent.putExtras(bundleIntent);
                startActivityForResult(mainIntent, 11);
                Map<String, String> flurryMap = new HashMap<String, String>();
                flurryMap.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The first back press only dismisses the loading overlay; the screen closes on a press
        // made while it is hidden.
        if (this.loadingContainer.getVisibility() == View.VISIBLE) {
            this.loadingContainer.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the inflated layout in a gesture overlay so whole-screen swipes reach
        // onGesturePerformed. The transparent colours keep the stroke from being drawn.
        this.gestureOverlay = new GestureOverlayView(this);
        View gestureChild = getLayoutInflater().inflate(
                R.layout.view_list_messages, null);
        this.gestureOverlay.addView(gestureChild);
        this.gestureOverlay.setGestureColor(Color.TRANSPARENT);
        this.gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
        this.gestureOverlay.addOnGesturePerformedListener(this);
        gestureLibrary = GestureLibraries
                .fromRawResource(this, R.raw.gestures);
        // If the gesture set from R.raw.gestures cannot be loaded, finish() is requested, but the
        // rest of onCreate still runs.
        if (!gestureLibrary.load()) {
            finish();
        }
        setContentView(this.gestureOverlay);
        if (getIntent().getData() != null) {
            String deepLinkUrl = getIntent().getData().toString();
            if (deepLinkUrl.contains("/messages")) {
                String modifiedUrl = deepLinkUrl.replaceAll("\\s", "");
                // Whitespace is stripped first so the index search and offset work on a compact
                // URI.
                int startIndex = modifiedUrl
                        .indexOf("com.tibco.tibbr.android://tibbr/messages");
                this.searchQuery = modifiedUrl.substring(startIndex + 42,
                        modifiedUrl.length());
            }
        }

        this.viewLoader = new AQuery(this.context);

        this.screenTitle = (TextView) findViewById(R.id.screen_title_textView);

        this.screenTitle.setText("");

        this.arcMenu = (FrameLayout) findViewById(R.id.arcMenu);
        this.arcMenu.setVisibility(View.GONE);
        this.arcMenu.setEnabled(false);

        this.menuBackButton = (ImageView) this
                .findViewById(R.id.menuBackActionBar);
        this.messageDrawer = (SlidingDrawer) this
                .findViewById(R.id.messageActionSlidingDrawer);
        this.menuBackButton.setVisibility(View.VISIBLE);
        this.menuBackButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.titleBar)).bringToFront();

        this.listView = (ExtendedListView) findViewById(android.R.id.list);
        sessionHelper = new EmptyListHelper(this.context);
        this.seeMoreButton = (Button) View
                .inflate(this.context, R.layout.view_see_more, null);
        this.seeMoreButton.setTag("seeMore");
        this.progressView = View.inflate(this.context, R.layout.view_loading,
                null);
        this.progressView.setTag("progress");
        // The switcher's first child is the see-more button and its second is the progress view.
        // showPrevious in the scroll listener returns from progress to see-more.
        this.footerSwitcher = new ViewSwitcher(this.context);
        this.footerSwitcher.addView(this.seeMoreButton);
        this.footerSwitcher.addView(this.progressView);
        this.seeMoreButton.setOnClickListener(this.seeMoreClickListener);
        // Added as a non-selectable footer, so taps on it do not reach itemClickListener.
        this.listView.addFooterView(footerSwitcher, null, false);
        this.loadingView = (RelativeLayout) this
                .findViewById(R.id.loading_view_container);
        this.loadingContainer = (RelativeLayout) this
                .findViewById(R.id.loadingContainer);
        this.loadingTextView = (TextView) this
                .findViewById(R.id.loadingText);
        this.loadingContainer.setVisibility(View.GONE);
        // The loading view stands in while the adapter is empty, which is why onNetworkChecked
        // hides it explicitly on failure.
        this.listView.setEmptyView(this.loadingView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.green_event,
                R.color.blue_public, R.color.grey_black,
                R.color.orange_notification);

        swipeRefresh.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public final void onRefresh() {

                Handler handler = new Handler();

                // The spinner is stopped after 6 seconds whatever the load outcome, so it cannot
                // spin indefinitely.
                handler.postDelayed(new Runnable() {

                    @Override
                    public final void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 6 * 1000);
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // With no active network, only the list's own refresh-complete is signalled;
                // otherwise the list is reloaded in full, with the same steps as handler code 3.
                if (activeNetwork == null) {
                    listView.onRefreshComplete();
                } else {
                    adapterReady = true;
                    setListAdapter(messageAdapter);
                    messageAdapter.loadMessages(false);
                    screenTitle.setText("" + searchQuery);
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshmywall");
        // Each receiver is registered with the app broadcast permission. All three are
        // unregistered in onDestroy, so they stay active for the screen's whole life, including
        // while paused.
        this.context.registerReceiver(this.refreshReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
        filter = new IntentFilter();
        filter.addAction("refreshmywallaftermessagedelete");
        this.context.registerReceiver(this.messageDeleteReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
        filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        this.registerReceiver(this.logoutReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

        this.listView.setOnItemClickListener(this.itemClickListener);
        listView.setOnPositionChangedListener(this);
        this.messages = new ArrayList<Message2>();
        // The activity is passed as the list delegate and also set as the request delegate, so the
        // adapter can call back into both interfaces.
        this.messageAdapter = new MessageDataSource(this, this.messages, -1,
                this, searchQuery);
        this.messageAdapter.requestDelegate = this;

        setListAdapter(this.messageAdapter);

        this.customMessageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
        this.customMessageContainer.setVisibility(View.GONE);
        this.customMessageContainer.bringToFront();
        this.listView
                .setOnScrollListener(new OnScrollListener() {

                    @Override
                    public final void onScrollStateChanged(
                            AbsListView view, int scrollState) {
                    }

                    @Override
                    public final void onScroll(AbsListView view,
                                         int firstVisibleItem,
                                         int visibleItemCount,
                                         int totalItemCount) {
                        // Paging is considered only when the list reports more than 15 items.
                        // totalItemCount counts list rows including the footer.
                        if (totalItemCount > 15
                                && UIMessageSearch.this.messageAdapter != null) {
                            // When lastSortId equals totalItemCount - 2, the load is taken as
                            // finished; otherwise more may be fetched. For example, with 20 items
                            // a lastSortId of 18 means done.
                            if (UIMessageSearch.this.messageAdapter.lastSortId != totalItemCount - 2) {
                                // Loads more only when the last row, the footer, is visible,
                                // lastSortId is not just past the last visible row, and no load is
                                // already showing progress. This stops repeated scroll events from
                                // starting duplicate loads.
                                if ((UIMessageSearch.this.listView
                                        .getLastVisiblePosition() + 1 == totalItemCount)
                                        && (UIMessageSearch.this.listView
                                        .getLastVisiblePosition() + 2 != UIMessageSearch.this.messageAdapter.lastSortId)
                                        && (UIMessageSearch.this.footerSwitcher
                                        .getCurrentView() != UIMessageSearch.this.progressView)) {
                                    self.adapterReady = false;
                                    messageAdapter.loadMessages(true);
                                }
                            } else {
                                // Once loading is done, the footer is flipped back from progress
                                // to the see-more button.
                                if (UIMessageSearch.this.footerSwitcher
                                        .getCurrentView() == UIMessageSearch.this.progressView) {
                                    UIMessageSearch.this.footerSwitcher
                                            .showPrevious();
                                }
                            }
                        } else if (UIMessageSearch.this.messageAdapter.lastSortId <= 0) {
                            // For 15 items or fewer, the footer shows a no-messages text when
                            // lastSortId is 0 or below, and a no-more-messages text otherwise.
                            UIMessageSearch.this.seeMoreButton
                                    .setVisibility(View.VISIBLE);
                            UIMessageSearch.this.seeMoreButton
                                    .setText(UIMessageSearch.this
                                            .getString(R.string.no_messages_text));
                        } else {
                            UIMessageSearch.this.seeMoreButton
                                    .setVisibility(View.VISIBLE);
                            UIMessageSearch.this.seeMoreButton
                                    .setText(UIMessageSearch.this
                                            .getString(R.string.no_more_messages_text));
                        }
                    }
                });
        // Runs the connectivity check last, after every view and the adapter exist, because
        // onNetworkChecked uses them.
        this.headerInfoLoader = new NetworkCheckTask(this,
                this.context);
        this.headerInfoLoader.execute(new Object[0]);
    }


    /*
     * (non-Javadoc)
     * @see android.app.ListActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three unregistrations share one try block, so an exception from one skips the ones
        // after it.
        try {
            // Hides the overlay before teardown so it is not left visible while the screen closes.
            if (this.loadingContainer.getVisibility() == View.VISIBLE) {
                this.loadingContainer.setVisibility(View.GONE);
            }
            this.unregisterReceiver(this.messageDeleteReceiver);
            this.context.unregisterReceiver(this.refreshReceiver);
            this.unregisterReceiver(this.logoutReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.gesture.GestureOverlayView.OnGesturePerformedListener#onGesturePerformed
     * (android.gesture.GestureOverlayView, android.gesture.Gesture)
     */
    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Predictions are checked one by one. Any match named "swipe" (case-insensitive) with a
        // score above 1.0 closes the screen.
        ArrayList<Prediction> predictions = gestureLibrary
                .recognize(gesture);
        for (Prediction prediction : predictions) {
            if (prediction.score > 1.0) {
                if (prediction.name.toString().equalsIgnoreCase("swipe")) {
                    finish();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pairs with the registrations in onResume, so these receivers are active only while
            // the screen is in the foreground.
            this.unregisterReceiver(this.presenceReceiver);
            this.context.unregisterReceiver(this.homeBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.loadingContainer.getVisibility() == View.VISIBLE) {
            this.loadingContainer.setVisibility(View.GONE);
        }
        // Asks the runtime to run pending finalizers and collect garbage each time the screen
        // leaves the foreground; the runtime may treat both as hints.
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onRequestFailed(Object error,
                                IURLRequest request) {
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        // A request tagged "loadHeaderInfo" posts handler code 0 and any other request posts code
        // 1. A null request posts nothing.
        Message message = new Message();
        if (request != null) {
            if (request.getRequestTag() == "loadHeaderInfo") {
                message.what = 0;
                this.messageHandler.sendMessage(message);
            } else {
                message.what = 1;
                this.messageHandler.sendMessage(message);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
        registerReceiver(this.presenceReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
        // Cleared before the dialog is built so the alert shows once per setting of the flag.
        if (UIMessageSearch.showAutoCheckAlert) {
            UIMessageSearch.showAutoCheckAlert = false;
            AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
            alert.setMessage(this.context
                    .getString(R.string.auto_checking_message_text));
            alert.show();
        }
        IntentFilter filter2 = new IntentFilter();
        filter2
                .addAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
        // Registered here and unregistered in onPause, so the home broadcast hides the loading
        // overlay only while this screen is visible.
        this.context.registerReceiver(this.homeBroadcastReceiver, filter2, AppConstants.APP_BROADCAST_PERMISSION, null);
        if (messageAdapter != null) {
            // Redraws existing rows only when the adapter's self collection has items, so changes
            // such as the read state set in openMessage or a reply count show after returning.
            if (!messageAdapter.self.isEmpty()) {
                messageAdapter.notifyDataSetChanged();
            }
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
        // Reports the adapterReady flag: true after a full reload was started, false after a
        // see-more or scroll-triggered append.
        return adapterReady;
    }

    @Override
    public final void clearRefreshing() {
        // Lets the adapter reset the flag once a full reload no longer applies, so later loads
        // count as appends until a refresh sets it again.
        adapterReady = false;
    }

    @Override
    public final RelativeLayout getCustomMessageContainer() {
        return customMessageContainer;
    }
}
