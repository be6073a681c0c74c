/*
 * Shows the signed-in user's wall as a paged message list and keeps it in step with the rest of
 * the app through broadcasts. onActivityCreated builds the adapter, tab header, footer and scroll
 * paging, registers every receiver, and starts a network check whose result, in onNetworkChecked,
 * loads messages live or from cached JSON responses. Most receivers post a Message with a what
 * code to messageHandler, which inserts, replaces or redraws adapter items; deleteReceiver and
 * badgeCountReceiver act on the adapter directly. Opening a message records it in selectedMessage
 * and the static selectedMessagesById map, then starts a detail screen with request code 11, whose
 * result updates reply and answer counts. needsReload, set on creation and on that result and
 * cleared in onPause, decides whether onResume fetches anything.
 */
package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request.MyWallBadgeRequest;
import com.tibco.tibbr.android.request.MyWallRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the adapter's list delegate, the network-check callback, the request callback and the
 * scroll-position listener, so the adapter, the network task and the requests all call back into
 * this fragment for views and outcomes.
 */
public class UIMyWallMessagesScreen extends Fragment
        implements
            ExtendedListView.OnPositionChangedListener,
            IListDelegate,
            INetChecker,
            IRequestDelegate  {

    // Messages marked read, by id
    public static HashMap selectedMessagesById = new HashMap<>();

    // No messages found container
    RelativeLayout emptyMessageContainer;

    // Dynamic components for message list and drawer
    ExtendedListView listView;
    public SlidingDrawer messageActionDrawer;

    // Handler message codes
    private int whatShowList = 3;
    /**
     * whatAddMessage comes from addPostReceiver and puts a new post at the top; whatShowList above
     * comes from refreshReceiver and triggers a full reload.
     */
    private int whatAddMessage = 4;

    // Default Message Handler Constants
    private final int whatUnused = 10;
    /**
     * whatReplaceMessage carries an edit broadcast's Intent, and whatUnused carries the
     * ctqReceiver Intent. These codes and the literal 34, 101 and 102 tested in messageHandler
     * must all stay distinct, because the handler checks them in one if-else chain and the first
     * match wins.
     */
    final int whatReplaceMessage = 150;
    /**
     * Posted by shareReceiver with the cached shared Message2 as obj; the handler inserts it at
     * index 0.
     */
    protected int whatAddSharedMessage = 2;

    // Button to fetch newer messages
    public Button showNewMessagesButton;

    // Message Data Container and Selected Message
    public MessageDataSource messageAdapter;
    /**
     * The message opened last through openMessage. onActivityResult updates its counts and
     * deleteReceiver removes it from the adapter, so both rely on it still being the message their
     * event refers to.
     */
    Message2 selectedMessage;

    // Loading views
    private View loadingView;
    /**
     * Holds seeMoreButton and loadingView as its two children, in that order; while loadingView is
     * showing a page is loading, and onScroll and the add-message branch check this before acting.
     */
    private ViewSwitcher footerSwitcher;
    /**
     * Also serves as the end-of-list and empty-list label: the code changes its text and
     * visibility instead of adding another view.
     */
    Button seeMoreButton;

    /**
     * The hosting activity, captured in onCreateView. Every view lookup, receiver registration and
     * MainActivity cast below goes through it, so it must be set before onActivityCreated runs.
     */
    Context context;

    /**
     * Started at the end of onActivityCreated with this fragment passed in; onNetworkChecked
     * handles the outcome.
     */
    private NetworkCheckTask wallLoader;

    /**
     * True once a full reload begins (showMessages, whatShowList) and false before each load-more
     * or when the badge check finds no new items; the adapter reads it through isRefreshing and
     * resets it through clearRefreshing.
     */
    boolean listReady;

    // Version Number
    private String versionPrefix;
    /**
     * The API version cut to its first three characters and parsed; compared against 5.2 for the
     * tab header and against 5 in onResume.
     */
    private Float serverVersion;

    //Need Reload
    public boolean needsReload = false;

    //Communication Tools
    private TibbrUtils messageHelper;

    /**
     * The activity's arc menu layout, assigned only when the context is a MainActivity; the
     * scroll, refresh and open handlers call adjustArcMenuLayout while it is visible.
     */
    private FrameLayout mainTopBar;

    // Tab
    private Button latestActivityButton;
    /**
     * These tab views are created only when serverVersion is at least 5.2; otherwise they stay
     * null and no tab listeners are attached.
     */
    private Button latestPostButton;
    private RelativeLayout tabHeaderView;

    // Loading
    private RelativeLayout loadingContainer;
    /**
     * loadingViewContainer is set as the list's empty view, so it shows while the adapter has no
     * rows; loadingContainer is hidden at setup.
     */
    private RelativeLayout loadingViewContainer;

    // Replaces an edited message
    private BroadcastReceiver editDataReceiver = new BroadcastReceiver() {
        // Forwards an edit notification to the handler as whatReplaceMessage with the whole Intent
        // attached. Broadcasts without extras are dropped, because the handler reads the old and
        // new message ids from them.
        @Override
        public final void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = whatReplaceMessage;
            if (intent.getExtras() != null) {
                message.obj = intent;
                messageHandler.sendMessage(message);
            }
        }
    };

    /**
     * Attaches the adapter and starts a non-appending load, setting listReady first so the adapter
     * sees a full refresh through isRefreshing. Shared by swipe refresh, both tab buttons and a
     * successful network check.
     */
    private void showMessages() {
        listReady = true;
        listView.setAdapter(messageAdapter);
        messageAdapter.loadMessages(false);
    }

    // Load Wall
    private void refreshWall(boolean override) {
        // Resets the static MyWallRequest state (collected items, refresh count, new-items flag)
        // before each refresh. override becomes useCache: the certificate dialog retries with
        // true, while onResume and the badge receiver pass false. The refreshmywall tag lets
        // onRequestFailed route a certificate failure to what code 101.
        MyWallRequest mwr = new MyWallRequest(context, this);
        mwr.useCache = override;
        MyWallRequest.allMyWallItems.clear();
        MyWallRequest.refreshCount = 1;
        MyWallRequest.hasNewItems = false;
        mwr.requestTag = "refreshmywall";
        // The fetch runs only when a wall id is set; when the id is -1 the static state is still
        // reset, but no request is sent.
        if (AppSettings.getMywallId() != -1) {
            String url = ApiUrls.buildWallMessagesUrl(
                    AppSettings.getLoggedInUserId(), 1, 5);
            mwr.execute(TibbrUtils.buildFullUrl(url));
        }

    }

    // Load Wall Count
    private void loadWallCount(boolean newCountCacheenabled) {
        // Builds the badges-since URL from the user and wall ids. The fragment is the delegate, so
        // failures reach onRequestFailed. The string passed to execute matches both the tag that
        // method maps to code 102 and the action badgeCountReceiver is registered for.
        String url = TibbrUtils.buildFullUrl(ApiUrls.buildBadgesSinceUrl(
                AppSettings.getLoggedInUserId(), AppSettings.getMywallId()));
        MyWallBadgeRequest mwbr = new MyWallBadgeRequest(context);
        mwbr.cacheEnabled = newCountCacheenabled;
        mwbr.delegate = this;
        mwbr.execute(url, "MYWALLCOUNT_BADGE");
    }

    /**
     * Only inflates the layout and captures the activity and helper; all view lookups wait for
     * onActivityCreated, where getView() returns this inflated root.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View rootView = layoutInflater.inflate(com.tibco.tibbr.android.R.layout.list_messages,
                viewGroup, false);
        context = getActivity();
        messageHelper = new TibbrUtils(context);
        return rootView;
    }

    /**
     * Handed to the adapter through its list delegate, so the adapter can reach the list and its
     * empty view.
     */
    @Override
    public ListView getListView() {
        return listView;
    }

    /**
     * Modal prompt shown after a missing-certificate failure. Yes retries the failed call with
     * caching enabled: code 101 re-runs refreshWall(true), code 102 re-runs loadWallCount(true),
     * and any other code just closes the dialog. No logs the user out through the helper.
     */
    public final void showCertificateErrorDialog(final int requestCode) {

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setCancelable(false);
            alert.setTitle(context
                    .getResources()
                    .getString(com.tibco.tibbr.android.R.string.server_certificate_error_dialog_title));
            alert.setMessage(context
                    .getResources()
                    .getString(
                            com.tibco.tibbr.android.R.string.server_certificate_error_dialog_message));

            alert.setPositiveButton(
                    context.getResources().getString(com.tibco.tibbr.android.R.string.yes_button),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Handle Ok
                            if (requestCode == 101) {
                                refreshWall(true);
                            } else if (requestCode == 102) {
                                loadWallCount(true);
                            }
                            dialog.dismiss();
                        }
                    });

            alert.setNegativeButton(
                    context.getResources().getString(com.tibco.tibbr.android.R.string.no_text_button),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            messageHelper.logout(context);
                            dialog.dismiss();
                        }
                    });

            alert.show();

        } catch (Exception ex) {

        }

    }

    // Reload List on Reply Action
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logVerbose("UIMyWallMessagesScreen:onActivityResult Request Code - " + String.valueOf(requestCode));
        // Request code 11 comes only from openMessage, for both the reply screen and the query
        // screen.
        if (requestCode == 11) {
            // onPause has already cleared this flag, and onActivityResult runs before onResume, so
            // setting it here makes the next onResume skip its fetch and keep the counts updated
            // locally below.
            needsReload = true;
            if (data != null) {
                // The replyCount extra is held in selectedMessageId and written to repliesCount;
                // -1, the default for a missing extra, leaves the count as it is. Example: a
                // result with replyCount 3 sets the open message's repliesCount to 3 and redraws
                // the rows.
                int selectedMessageId = data.getIntExtra("replyCount", -1);
                int answerCount = data.getIntExtra("answerCount", -1);
                if (selectedMessage != null && selectedMessageId >= 0) {
                    selectedMessage.repliesCount = selectedMessageId;
                    messageAdapter.notifyDataSetChanged();
                }
                // The answer count applies only to query messages, which carry a non-null query
                // object.
                if (selectedMessage != null && answerCount >= 0 && selectedMessage.query != null) {
                    selectedMessage.query.answersCount = answerCount;
                    messageAdapter.notifyDataSetChanged();
                }

            } else {
                // With no result data the count stays as it was, and the rows and the list are
                // redrawn.
                if (selectedMessage != null) {
                    selectedMessage.repliesCount = selectedMessage.repliesCount;
                    messageAdapter.notifyDataSetChanged();
                    listView.invalidate();
                }
            }
        }
    }

    // Responsive List Item Click
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // Every row tap opens the message as a plain open, not as a reply click.
        @Override
        public void onItemClick(AdapterView<?> parentAdapter, View childView, int chosenPosition, long chosenId) {

            openMessage(chosenPosition, false);
        }
    };

    // Responsive Interface Update
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // A refreshmywall broadcast reloads the whole list through the handler's whatShowList
        // branch, which does the same steps as showMessages.
        @Override
        public final void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = whatShowList;
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Reads the row from the list's own adapter, so chosenPosition is used exactly as the list
     * reports it. Query messages open the query detail screen and all other types open the reply
     * screen; both use request code 11 so onActivityResult can update counts afterwards. A null
     * item skips everything after the arc menu adjustment.
     */
    public final void openMessage(int chosenPosition, boolean isReplyClick) {
        // Selected Message
        selectedMessage = ((Message2) listView.getAdapter().getItem(chosenPosition));

        // Adjust ArcMenu Layout, if needed
        if (mainTopBar.getVisibility() == View.VISIBLE) {
            ((MainActivity) context).adjustArcMenuLayout();
        }
        if (selectedMessage != null) {
            // Marks the message read and remembers it before the screen starts; createOpenBundle
            // reads selectedMessage.id, so selectedMessage must be set first.
            saveSelectedMessage();
            if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
                Intent intent = new Intent(context, UIReplyScreen.class);
                intent.putExtras(createOpenBundle(chosenPosition, isReplyClick));
                startActivityForResult(intent, 11);
            } else {
                Intent intent = new Intent(context, UIQueryMessageDetailScreen.class);
                intent.putExtras(createOpenBundle(chosenPosition, isReplyClick));
                startActivityForResult(intent, 11);
            }
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
            AppSettings.getInstance();
        }
    }

    // Remove deleted message
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        // Removes the message opened last, not one named in the Intent, so the delete must follow
        // an openMessage of that same message.
        @Override
        public final void onReceive(Context context, Intent intent) {
            messageAdapter.remove(selectedMessage);
            listView.invalidate();

            if (messageAdapter != null) {
                // When the delete empties the list, the loading empty view is hidden and the
                // footer button shows the no-messages text, while the list itself stays visible.
                if (messageAdapter.self.isEmpty()) {
                    getListView().getEmptyView().setVisibility(View.GONE);
                    seeMoreButton.setVisibility(View.VISIBLE);
                    seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_messages_text));
                    seeMoreButton.setVisibility(View.VISIBLE);
                    seeMoreButton.setText(context.getString(com.tibco.tibbr.android.R.string.no_messages_text));
                    emptyMessageContainer.setVisibility(View.GONE);
                    getListView().setVisibility(View.VISIBLE);
                }
            }
        }
    };

    // Refresh List
    private BroadcastReceiver wallFragmentReceiver = new BroadcastReceiver() {
        // Both this receiver and answerChangeReceiver post what code 34, which only redraws the
        // existing rows.
        @Override
        public final void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = 34;
            messageHandler.sendMessage(message);
        }
    };

    // Refresh List
    private BroadcastReceiver answerChangeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = 34;
            messageHandler.sendMessage(message);
        }
    };

    // New Share
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        // Holds the shared message looked up last; the handler takes it from message.obj, not from
        // this field.
        private Message2 sharedMessage;

        // Received shared message
        @Override
        public final void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = whatAddSharedMessage;
            // The id is the key into MessagePostTask.messageCache; a missing extra reads as 0.
            int sharedMessageId = intent.getIntExtra("messageId", 0);
            sharedMessage = (Message2) MessagePostTask.messageCache.get(sharedMessageId);
            message.obj = sharedMessage;
            messageHandler.sendMessage(message);

        }
    };

    // BroadcastReceiver For MyWallCount
    private BroadcastReceiver badgeCountReceiver = new BroadcastReceiver() {
        // Received Badge Count; casts the fragment's activity, not the context the receiver is handed
        @Override
        public final void onReceive(Context ctx, Intent intent) {
            // Only a positive nCount counts as new items; a missing extra (-1) or 0 takes the else
            // branch. Example: with nCount 4 the wall is fetched again without cache, the menu
            // indicator shows, and the adapter's newMessageCount becomes 4.
            if (intent.getExtras() != null && intent.getIntExtra("nCount", -1) > 0) {
                refreshWall(false);
                ((MainActivity) context).menuIndicator.setVisibility(View.VISIBLE);
                messageAdapter.newMessageCount = intent.getIntExtra("nCount", -1);
            } else {
                // With no new items, the list's refresh is completed, listReady is cleared, the
                // indicator is hidden and the rows are redrawn.
                listView.onRefreshComplete();
                listReady = false;
                ((MainActivity) context).menuIndicator.setVisibility(View.GONE);
                messageAdapter.notifyDataSetChanged();
            }
        }
    };

    // AddPost Receiver
    private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = whatAddMessage;
            // The broadcast must carry extras with a messageModel entry; its value is passed to
            // the handler unchanged as obj.
            message.obj = intent.getExtras().get("messageModel");
            messageHandler.sendMessage(message);
        }
    };

    //CTQ Task Finish
    private BroadcastReceiver ctqReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.d("MyWall", "RECEIVER TRIGGERED");
            Message message = new Message();
            // The CTQ broadcast uses what code whatUnused, and the handler swaps the cached old
            // message for the model in the extras. Intents without extras are dropped.
            message.what = whatUnused;
            if (intent.getExtras() != null) {
                message.obj = intent;
                messageHandler.sendMessage(message);
            }
        }
    };

    /**
     * Passes the scrollbar panel update for the given position to the shared helper.
     */
    @Override
    public final void onPositionChanged(ExtendedListView listView, int position, View scrollBarPanel) {
        messageHelper.updateScrollerItem(listView, position, scrollBarPanel);
    }

    /**
     * Wires everything that needs the inflated view, in an order later steps depend on: views
     * first, then the adapter, footer and scroll listener, then every broadcast receiver, and last
     * the network check that triggers the first load. When performance logging is on, timing
     * starts here and stops in onRequestFinished.
     */
    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        AppLogger.logWarning("UIMyWallMessagesScreen:onActivityCreated");

        if (AppSettings.isPerformanceStatus())
        {
            PerformanceLogger.getInstance(context);
            PerformanceLogger.startTiming("Wall");
        }
        // Show New Messages button
        showNewMessagesButton = (Button) getView().findViewById(com.tibco.tibbr.android.R.id.showNewMessages);
        // Starts hidden; swipe refresh hides it again before reloading if it has become visible.
        showNewMessagesButton.setVisibility(View.GONE);

        // Instantiate Dynamic Views
        listView = (ExtendedListView) getView().findViewById(android.R.id.list);
        listView.setOnPositionChangedListener(this);
        // Makes the first onResume after creation skip its fetch, since the network check at the
        // end of this method already loads the list.
        needsReload = true;

        // Loading views
        loadingViewContainer = (RelativeLayout) getView()
                .findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView()
                .findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);

        // Set URL
        AppSettings.setCurrentUrl(context
                .getResources().getString(
                        com.tibco.tibbr.android.R.string.filter_my_wall_menu_title));

        // Set prefix
        versionPrefix = AppSettings.getApiVersion();
        // Keeps only the first three characters so that a longer version string can parse as a
        // float; Float.valueOf throws NumberFormatException if those characters are not a number.
        // Example: a version starting with 5.2 becomes 5.2F, which passes the tab check here and
        // the check against 5 in onResume.
        if (versionPrefix.length() > 3)
            versionPrefix = versionPrefix.substring(0, 3);
        serverVersion = Float.valueOf(versionPrefix);

        // Each tab clears the adapter, sets its filterType (-1 for activity, -913 for posts) and
        // reloads through showMessages, while the two backgrounds swap to mark the active tab.
        if ( serverVersion >= 5.2F) {
            // Add Tab Header
            tabHeaderView = (RelativeLayout) getLayoutInflater(bundle)
                    .inflate(com.tibco.tibbr.android.R.layout.post_activity_tab, null);
            latestActivityButton = (Button) tabHeaderView
                    .findViewById(com.tibco.tibbr.android.R.id.latestActivityButton);
            latestPostButton = (Button) tabHeaderView
                    .findViewById(com.tibco.tibbr.android.R.id.latestPostButton);

            // Shows the activity tab as selected at start.
            latestActivityButton.setPressed(true);

            latestActivityButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    latestActivityButton
                            .setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_white_gray_outline);
                    latestPostButton
                            .setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
                    messageAdapter.clearItems();
                    messageAdapter.filterType = -1;
                    showMessages();
                }
            });

            latestPostButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    latestActivityButton
                            .setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
                    latestPostButton
                            .setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_white_gray_outline);
                    messageAdapter.clearItems();
                    messageAdapter.filterType = -913;
                    showMessages();
                }
            });

            // Added with isSelectable false, so taps on the header never reach itemClickListener.
            listView.addHeaderView(tabHeaderView, messageAdapter, false);
        }

        ((MainActivity) context).refreshLayout = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
        ((MainActivity) context).refreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event,
                com.tibco.tibbr.android.R.color.blue_public,
                com.tibco.tibbr.android.R.color.grey_black,
                com.tibco.tibbr.android.R.color.orange_notification);
        ((MainActivity) context).refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Adjust ArcMenu Layout if needed
                if (mainTopBar.getVisibility() == View.VISIBLE) {
                    ((MainActivity) context).adjustArcMenuLayout();
                }
                // Pull-to-refresh checks connectivity itself. With no active, connected network
                // the spinner stops and a toast is shown; otherwise the new-messages button is
                // hidden and the list reloads in full.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    ((MainActivity) context).refreshLayout.setRefreshing(false);
                    Toast.makeText(context, context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
                } else {
                    if (showNewMessagesButton.getVisibility() == View.VISIBLE) {
                        showNewMessagesButton.setVisibility(View.GONE);
                    }
                    showMessages();
                }
            }
        });

        // Sliding Drawer
        messageActionDrawer = (SlidingDrawer) getView().findViewById(com.tibco.tibbr.android.R.id.messageActionSlidingDrawer);

        // The arc menu and title bar are set up only inside a MainActivity; mainTopBar is assigned
        // only here, and the scroll, refresh and open handlers read it.
        if (context instanceof MainActivity) {
            mainTopBar = ((MainActivity) context).arcMenuLayout;
            mainTopBar.setVisibility(View.VISIBLE);
            ((MainActivity) context).scheduleArcMenuRefresh();
            ((MainActivity) context).screenTitle.setText("");
            ((MainActivity) context).titleLayout.setVisibility(View.VISIBLE);
            ((MainActivity) context).newMessageButton.setVisibility(View.GONE);
            ((MainActivity) context).menuBackButton.setVisibility(View.GONE);
            ((MainActivity) context).menuButton.setVisibility(View.GONE);
            ((MainActivity) context).menuBarContainer.setVisibility(View.VISIBLE);
            ((MainActivity) context).menuIndicator.setVisibility(View.GONE);
        }

        // No Messages Text
        emptyMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
        emptyMessageContainer.setVisibility(View.GONE);
        // Brought to the front so the no-messages panel draws over the list when onNetworkChecked
        // shows it.
        emptyMessageContainer.bringToFront();

        // Message Adapter
        if (messageAdapter != null && context instanceof MainActivity) {
            // When this method runs again with an adapter already present, the old adapter's
            // receiver is unregistered before a new adapter replaces it; otherwise the
            // registration near the end would leave the old receiver registered as well.
            context.unregisterReceiver(messageAdapter.messageReceiver);
        }
        ArrayList<Message2> messages = new ArrayList<Message2>();
        // A new adapter over an empty list every time. This fragment is passed in as its list
        // delegate, and requestDelegate is set so request callbacks come back here.
        messageAdapter = new MessageDataSource(context, com.tibco.tibbr.android.R.layout.list_row_messages_new, messages, -1, -1, -1, this);
        messageAdapter.isRefreshing = false;
        messageAdapter.listKey = "loadMessages";
        messageAdapter.requestDelegate = this;
        messageAdapter.setNotifyOnChange(true);
        messageAdapter.senderFilter = "MYWALLMESSAGES";

        // See more button
        seeMoreButton = (Button) View.inflate(context, com.tibco.tibbr.android.R.layout.view_see_more, null);
        seeMoreButton.setTag("seeMore");

        // Loading View
        loadingView = View.inflate(context, com.tibco.tibbr.android.R.layout.view_loading, null);
        loadingView.setTag("progress");

        // Footer View
        footerSwitcher = new ViewSwitcher(context);
        // seeMoreButton is child 0 and loadingView is child 1, so showPrevious in onScroll moves
        // from the spinner back to the button.
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);

        seeMoreButton.setOnClickListener(loadMoreClickListener);
        // The footer is not selectable, so a tap on it reaches only the button's own listener.
        listView.addFooterView(footerSwitcher, null, false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The loading container stands in as the empty view and shows until the adapter has rows.
        listView.setEmptyView(loadingViewContainer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    if (mainTopBar.getVisibility() == View.VISIBLE) {
                        ((MainActivity) context).adjustArcMenuLayout();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts only past 15 rows. If lastSortId equals totalItemCount - 2, the
                // end has been reached: the footer shows a no-more text for announcements or
                // messages and leaves the spinner. Otherwise, when the last visible row is the
                // final row, that position + 2 is not lastSortId and no page is loading, the next
                // page is appended. Example: with 20 rows and last visible position 19, 19 + 1 ==
                // 20 starts a load unless lastSortId is 21 or 18.
                if (totalItemCount > 15 && messageAdapter != null) {
                    if (messageAdapter.lastSortId == totalItemCount - 2) {
                        seeMoreButton.setVisibility(View.VISIBLE);
                        if (messageAdapter.listType.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                            seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_annaouncements_text));
                        } else {
                            seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
                        }
                        if (footerSwitcher.getCurrentView() == loadingView) {
                            footerSwitcher.showPrevious();
                        }
                    } else if (listView.getLastVisiblePosition() + 1 == totalItemCount
                            && listView.getLastVisiblePosition() + 2 != messageAdapter.lastSortId && footerSwitcher.getCurrentView() != loadingView) {
                        // listReady is cleared before loadMessages(true), the same two steps the
                        // see-more button takes.
                        listReady = false;
                        messageAdapter.loadMessages(true);
                    }
                }
            }
        });

        // Register MyWall Receiver
        // New Refresh Wall Interface and List Update
        IntentFilter refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("refreshmywall");
        // Each receiver is registered with the app broadcast permission, so only broadcasts from
        // senders holding it are delivered; every receiver registered here is unregistered in
        // onDestroy.
        context.registerReceiver(refreshReceiver, refreshIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        // Delete Interface Update
        IntentFilter deleteIntentFilter = new IntentFilter();
        deleteIntentFilter.addAction("refreshmywallaftermessagedelete");
        context.registerReceiver(deleteReceiver, deleteIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        // Broadcast Receiver
        IntentFilter bFilter = new IntentFilter();
        bFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        context.registerReceiver(wallFragmentReceiver, bFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        // Add Post Receiver
        IntentFilter addPostFilter = new IntentFilter();
        addPostFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
        context.registerReceiver(addPostReceiver, addPostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        // CTQ Receiver
        IntentFilter ctqfFilter = new IntentFilter();
        ctqfFilter.addAction("com.tibco.tibbr.android.controllers.UIMyWallMessagesScreen.CTQ");
        context.registerReceiver(ctqReceiver, ctqfFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        // Share Post Receiver
        IntentFilter shareFilter = new IntentFilter();
        shareFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
        context.registerReceiver(shareReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        // MyWall Got Badge Filter
        IntentFilter bFilter1 = new IntentFilter();
        bFilter1.addAction("MYWALLCOUNT_BADGE");
        context.registerReceiver(badgeCountReceiver, bFilter1, AppConstants.APP_BROADCAST_PERMISSION, null);
        // Edit Post Receiver
        IntentFilter editDataFilter = new IntentFilter();
        editDataFilter.addAction("NOTIFYEDITDATASETCHANGE");
        context.registerReceiver(editDataReceiver, editDataFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter aFilter = new IntentFilter();
        aFilter.addAction("NOTIFYDATASETCHANGEANSWER");
        context.registerReceiver(answerChangeReceiver, aFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        if (context instanceof MainActivity) {
            IntentFilter intentFilter = new IntentFilter("com.tibco.tibbr.inAppMywallCount");
            // The adapter's own receiver is registered only inside a MainActivity, matching the
            // unregister near the top of this method.
            context.registerReceiver(messageAdapter.messageReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        }
        // Load Wall Data
        wallLoader = new NetworkCheckTask(this, context);
        // Started last, after the adapter and receivers exist, because onNetworkChecked attaches
        // and fills the adapter.
        wallLoader.execute(new Object[0]);

    }

    /**
     * Single place where receivers and onRequestFailed apply list changes and show the certificate
     * dialog. A Handler built this way runs handleMessage on the looper of the thread that created
     * the fragment.
     */
    private Handler messageHandler = new Handler() {
        public final void handleMessage(Message message) {
            AppLogger.logVerbose("UIMyWallMessagesScreen:handler Handle Message - " + String.valueOf(message.what));

            if (message.what == whatShowList) {

                listReady = true;
                listView.setAdapter(messageAdapter);
                messageAdapter.loadMessages(false);
            }
            else if (message.what == whatAddMessage) {
                // wasEmpty records whether this insert turns an empty list into one row. Only in
                // that case, and only while no page is loading, does the view switch from the
                // empty view to the visible list with an inert no-more footer.
                boolean wasEmpty = messageAdapter.isEmpty();
                messageAdapter.insertItem(message.obj, 0);
                messageAdapter.notifyDataSetChanged();

                if (wasEmpty && !messageAdapter.isEmpty())
                {
                    if (footerSwitcher.getCurrentView() != loadingView) {
                        messageAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
                        messageAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                        messageAdapter.listDelegate.getSeeMoreButton().setText(context.getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
                        messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                        messageAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
                        messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
                    }
                }

                listView.setSelection(1);
            }
            else if (message.what == 34) {
                messageAdapter.notifyDataSetChanged();
            } else if (message.what == whatAddSharedMessage) {
                messageAdapter.insertItem(message.obj, 0);
                messageAdapter.notifyDataSetChanged();
            } else if (message.what == 101) {
                // Certificate error while refreshing the wall
                showCertificateErrorDialog(101);
            } else if (message.what == 102) {
                // Certificate error while loading the badge count
                showCertificateErrorDialog(102);
            } else if (message.what == whatReplaceMessage) {
                // Replace edited message
                Intent intent = (Intent) message.obj;
                // Both ids are read as Integer from the extras, so the edit broadcast must carry
                // both keys. The new model comes from MessagePostTask.messageCache and the old one
                // from MessageViewHolder.editMessages.
                int editedMessageModelId = (Integer) intent.getExtras().get("oldMessageModelId");
                int newMessageModelId = (Integer) intent.getExtras().get("newMessageModelId");

                Message2 newMessage = (Message2) MessagePostTask.messageCache.get(newMessageModelId);
                Message2 editedMessage = MessageViewHolder.editMessages.get(editedMessageModelId);

                int editedIndex = messageAdapter.getPosition(editedMessage);

                // getPosition returns -1 when the edited message is not in this list, and then
                // nothing changes; otherwise the old item is swapped for the new one at the same
                // index.
                if (editedIndex >= 0) {

                    messageAdapter.remove(editedMessage);
                    messageAdapter.insertItem(newMessage, editedIndex);
                    messageAdapter.notifyDataSetChanged();
                }

            } else if (message.what == whatUnused) {
                // Replace edited message
                Intent intent = (Intent) message.obj;
                // The old message is looked up in the post cache by id and the replacement is
                // taken straight from the extras; it then replaces the old one in place, as in the
                // edit case.
                int messageModelId = (Integer) intent.getExtras().get("oldMessageModelId");

                Message2 oldMessage = (Message2) MessagePostTask.messageCache.get(messageModelId);
                Message2 newMessage = (Message2) intent.getExtras().get("messageModel");

                int editedIndex = messageAdapter.getPosition(oldMessage);
                if (editedIndex >= 0) {
                    messageAdapter.remove(oldMessage);
                    messageAdapter.insertItem(newMessage, editedIndex);
                    messageAdapter.notifyDataSetChanged();
                }
                // The whole post cache is cleared after this branch, whether or not the message
                // was found in this list.
                MessagePostTask.messageCache.clear();
            }
        }
    };

    @Override
    public void onNetworkChecked(Object obj) {

        // obj must be non-null. NETOK means a live load; any other value marks the app offline and
        // falls back to the cached wall responses.
        if (obj.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            NetworkState.isConnected = true;
            showMessages();
        } else {
            NetworkState.isConnected = false;
            ArrayList<JSONObject> cachedResponseArray = messageHelper.listCachedResponses(AppConstants.cacheDirectory
                    + "/.wall");
            if (cachedResponseArray != null) {
                listView.setAdapter(messageAdapter);
                // Cached responses are added from last to first, so a cached list [a, b, c]
                // appears as c, b, a. An empty list attaches the adapter with no rows; only a null
                // result shows the no-messages panel.
                for (int i = cachedResponseArray.size() - 1; i >= 0; i--) {
                    JSONObject cached = cachedResponseArray.get(i);
                    Message2 message = new Message2(cached, context);
                    messageAdapter.add(message);
                }
            } else {
                loadingViewContainer.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emptyMessageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregisters every receiver registered in onActivityCreated, including the adapter's own.
        context.unregisterReceiver(refreshReceiver);
        context.unregisterReceiver(wallFragmentReceiver);
        context.unregisterReceiver(deleteReceiver);
        context.unregisterReceiver(addPostReceiver);
        context.unregisterReceiver(ctqReceiver);
        context.unregisterReceiver(shareReceiver);
        context.unregisterReceiver(badgeCountReceiver);
        context.unregisterReceiver(editDataReceiver);
        context.unregisterReceiver(answerChangeReceiver);
        context.unregisterReceiver(messageAdapter.messageReceiver);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        AppSettings.setCurrentUrl(context.getResources().getString(
                com.tibco.tibbr.android.R.string.filter_my_wall_menu_title));
        // needsReload is false only after a pause with no reply result since. Servers at version 5
        // or above get a badge-count check, and its receiver decides whether to refresh; older
        // servers refresh the wall directly. Example: on return from an unrelated screen with
        // serverVersion 5.2, only the badge count is fetched.
        if (!needsReload) {
            if (serverVersion >= 5) {
                loadWallCount(false);
            } else {
                refreshWall(false);
            }
        }
    }
    @Override
    public final void onPause() {
        super.onPause();
        // Cleared so the next onResume fetches, unless a request-code-11 result sets it again
        // first.
        needsReload = false;
    }

    @Override
    public void onRequestFailed(Object responseCode, IURLRequest request) {

        // Only failures with a request tag are handled, and responseCode is cast to Exception, so
        // callers must pass one. A message containing No peer certificate maps to code 101 for the
        // wall refresh or 102 for the badge request; other failures are ignored.
        if (responseCode != null && request != null && request.getRequestTag() != null) {
            Exception e = (Exception) responseCode;
            if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals("refreshmywall")) {
                // Sent through the handler so the dialog is built on the handler's thread, not
                // inside the request callback.
                messageHandler.sendEmptyMessage(101);
            } else if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals("MYWALLCOUNT_BADGE")) {
                messageHandler.sendEmptyMessage(102);
            }
        }

    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        // Stops the timer started in onActivityCreated when performance logging is on.
        if (AppSettings.isPerformanceStatus())
        {
        	PerformanceLogger.getInstance(context).stopTiming();
        }
    }

    @Override
    public final Button getSeeMoreButton() {
        return seeMoreButton;
    }

    @Override
    public final ViewSwitcher getFooterSwitcher() {
        return footerSwitcher;
    }

    /**
     * Returns listReady: true once a full reload begins, false after a load-more starts or
     * clearRefreshing runs.
     */
    @Override
    public final boolean isRefreshing() {
        return listReady;
    }

    @Override
    public final void clearRefreshing() {
        listReady = false;
    }

    @Override
    public final RelativeLayout getCustomMessageContainer() {
        return emptyMessageContainer;
    }

    // Listener for See More Button
    private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {

        // The same two steps as the scroll-triggered load: clear listReady, then call
        // loadMessages(true).
        @Override
        public void onClick(View v) {
            listReady = false;
            messageAdapter.loadMessages(true);
        }
    };

    /**
     * Requires selectedMessage to be set. isReplyClick is stored under both isReplyClick and
     * isOpenReplyContainer, and the screen value identifies this list to the opened screen.
     */
    final Bundle createOpenBundle(int chosenPosition, boolean isReplyClick) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", chosenPosition);
        bundle.putInt("messageId", selectedMessage.id);
        bundle.putBoolean("isReplyClick", isReplyClick);
        bundle.putBoolean("isOpenReplyContainer", isReplyClick);
        bundle.putString("screen", "UIMYWALLMESSAGES");
        return bundle;
    }

    // Marks the selected message read and remembers it by id.
    final void saveSelectedMessage() {
        selectedMessage.readState = "read";
        selectedMessage.flags = 0;
        // The static map is cleared before each put, so it holds at most one entry: the message
        // opened last by any instance of this fragment.
        selectedMessagesById.clear();
        selectedMessagesById.put(selectedMessage.id, selectedMessage);
    }

}
