/*
 * Shows a message list narrowed by `filterId`, with swipe-to-refresh, scroll-driven paging and
 * live updates from app broadcasts. `onActivityCreated` wires the views, builds a
 * `MessageDataSource` that copies the filter, registers five broadcast receivers and starts a
 * `NetworkCheckTask`. That task's callback, `onNetworkChecked`, either loads from the server
 * through `refreshMessages` or fills the list from cached JSON files. Three receivers post
 * `Message` objects to `uiHandler`, which dispatches on `msgAdapterReady`, `msgNewMessage` and
 * `msgRefresh`; the other two change the adapter directly. The `adapterReady` flag is shared with
 * the adapter through `isRefreshing` and `clearRefreshing`, and every receiver registered in
 * `onActivityCreated` must be removed in `onDestroyView`.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fragment Class used for managing filtered Wall view.
 * 
 */
public class UIFilterMessagesScreen extends Fragment implements ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate
{
    //Currently opened message, keyed by its id
    public static HashMap selectedMessages = new HashMap<Integer, Message2>();
    private EmptyListHelper messageHelper;
    /**
     * Hidden when the view is built and hidden again when a swipe refresh starts while it is
     * showing.
     */
    public Button newMessagesButton;
    /**
     * Host activity, set in `onCreateView`; several handlers cast it to `MainActivity`, so this
     * fragment assumes it is hosted there.
     */
    Context context;
    private ExtendedListView messageList;
    private FrameLayout mainOverlay;
    /**
     * Represents the filter type applied to messagelist.
     */
    int filterId;
    /**
     * Set true by `refreshMessages` and by the `msgAdapterReady` handler, and set false before
     * each page load; the adapter reads it through `isRefreshing()` and resets it through
     * `clearRefreshing()`.
     */
    boolean adapterReady;
    private TibbrUtils dataLoader;
    public MessageDataSource messageAdapter;
    private Message2 selectedMessage;
    private RelativeLayout loadingViewContainer;
    private View progressView;
    private RelativeLayout loadingContainer;
    private TextView loadingText;
    /**
     * Started once at the end of `onActivityCreated`; its result arrives in `onNetworkChecked`.
     */
    private NetworkCheckTask dataTask;
    Button seeMoreButton;
    private ViewSwitcher footerSwitcher;
    /**
     * `what` codes that `uiHandler` tests with `==`, so the three values must stay distinct.
     */
    private int msgAdapterReady = 3;
    private int msgNewMessage = 4;
    protected int msgRefresh = 2;
    private boolean refreshing = false;
    RelativeLayout customMessageContainer;
    /**
     * Receives a message id and looks up its model in `MessagePostTask.messageCache`, then hands
     * it to `uiHandler` to be inserted at the top.
     */
    private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
        private Message2 messageModel;

        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = new Message();
            msg.what = msgRefresh;
            // A missing extra yields id 0, which is still used for the cache lookup.
            int messageId = intent.getIntExtra("messageId", 0);
            messageModel = (Message2) MessagePostTask.messageCache.get(messageId);
            msg.obj = messageModel;
            // Posting to the handler moves the adapter change onto the thread whose looper the
            // handler was created on, not the receiver's call.
            uiHandler.sendMessage(msg);
        }


    };
    /**
     * See more button click listener. Loads next set of messages for current
     * filter.
     */
    private View.OnClickListener seeMoreListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clearing the flag before `loadMessages(true)` matches the scroll paging path below;
            // full reloads instead set the flag and pass false.
            adapterReady = false;
            messageAdapter.loadMessages(true);
        }
    };
    /**
     * Responsible for handling click events on messages in listview. Launches
     * Reply/Detail content of the item being clicked
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Opening by position lets `openMessage` read the row straight from the list's
            // adapter.
            openMessage(position, false);
        }
    };

    /**
     * Invalidates the Wall view.
     * */
    private BroadcastReceiver refreshWallReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            Message msg = new Message();
            // Asks `uiHandler` to reattach the adapter and reload from the first page.
            msg.what = msgAdapterReady;
            uiHandler.sendMessage(msg);

        }
    };

    /**
     * Deleting the selected from the listview
     * */
    private BroadcastReceiver messageDeletedReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // `selectedMessage` is the row last opened by `openMessage`, so the deletion broadcast
            // is taken to refer to that row.
            messageAdapter.remove(selectedMessage);
            messageList.invalidate();
            if (messageAdapter != null)
            {
                // When the last row is gone, the loading empty view is hidden and the footer
                // button is reused to show the "no messages" text instead.
                if (messageAdapter.self.isEmpty())
                {
                    getListView().getEmptyView().setVisibility(View.GONE);
                    seeMoreButton.setVisibility(View.VISIBLE);
                    seeMoreButton.setText(getString(R.string.no_messages_text));
                    seeMoreButton.setVisibility(View.VISIBLE);
                    seeMoreButton.setText(context.getString(R.string.no_messages_text));
                    customMessageContainer.setVisibility(View.GONE);
                    getListView().setVisibility(View.VISIBLE);

                }
            }
        }
    };
    /**
     * Invalidates the Wall view.
     * */
    private BroadcastReceiver wallFragmentReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Only redraws existing rows; no data is reloaded.
            messageAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Inserts a newly posted message at the top of the list.
     * */
    private BroadcastReceiver addPostReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            Message msg = new Message();
            msg.what = msgNewMessage;
            Bundle b = intent.getExtras();
            // The new post arrives whole in the "messageModel" extra and is inserted at position 0
            // by the handler.
            msg.obj = (Message2) b.get("messageModel");
            uiHandler.sendMessage(msg);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.list_messages, container, false);
        // Cached for the fragment's lifetime; `onActivityCreated` and the receivers all rely on it
        // being set here first.
        context = (Context) getActivity();
        dataLoader = new TibbrUtils(context);
        return rootView;
    }

    /**
     * Marks the adapter ready, reattaches it so the list rebinds, and loads from the start (false)
     * rather than the next page.
     */
    private void refreshMessages()
    {
        adapterReady = true;
        messageList.setAdapter(messageAdapter);
        messageAdapter.loadMessages(false);
        refreshing = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is the one `openMessage` uses for both detail screens.
        if (requestCode == 11)
        {
            if (data != null)
            {
                // -1 marks an absent count, so only values of 0 or more overwrite the row's reply
                // count.
                int commentCount = data.getIntExtra("replyCount", -1);
                if (selectedMessage != null)
                {
                    if (commentCount >= 0)
                    {
                        selectedMessage.repliesCount = commentCount;
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            }
            else
            {
                // With no result data, the row is still redrawn using its current count.
                if (selectedMessage != null)
                {
                    int count = selectedMessage.repliesCount;
                    selectedMessage.repliesCount = count;
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void openMessage(int position, boolean openReplyContainer)
    {
        // Reads through the list's own adapter, so `position` is the clicked row index as the list
        // reports it.
        selectedMessage = (Message2) messageList.getAdapter().getItem(position);
        // Collapses the arc menu overlay first if it is open.
        if (mainOverlay.getVisibility() == View.VISIBLE)
            ((MainActivity) context).adjustArcMenuLayout();

        if (selectedMessage != null)
        {
            // Messages of type "query" open `UIQueryMessageDetailScreen`; every other type opens
            // `UIReplyScreen`. Both branches mark the row read and reset its flags.
            if (!selectedMessage.messageType.equalsIgnoreCase("query"))
            {
                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                // Clearing first keeps the shared static map holding exactly one entry: the
                // message just opened.
                selectedMessages.clear();
                selectedMessages.put(selectedMessage.id, selectedMessage);
                Intent in = new Intent(context, UIReplyScreen.class);
                Bundle b = new Bundle();
                b.putInt("position", position);
                b.putBoolean("isOpenReplyContainer", openReplyContainer);
                b.putInt("messageId", selectedMessage.id);
                b.putString("screen", "UIFILTERMESSAGESCREEN");
                in.putExtras(b);
                // The detail screen reports back through `onActivityResult` with request code 11.
                startActivityForResult(in, 11);
                HashMap<String, String> trackPayLoad = new HashMap<String, String>();
                trackPayLoad.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();
            }
            else
            {
                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                selectedMessages.clear();
                selectedMessages.put(selectedMessage.id, selectedMessage);
                Intent in = new Intent(context, UIQueryMessageDetailScreen.class);
                Bundle b = new Bundle();
                b.putInt("position", position);
                b.putInt("messageId", selectedMessage.id);
                b.putBoolean("isOpenReplyContainer", openReplyContainer);
                b.putString("screen", "UIFILTERMESSAGESCREEN");
                in.putExtras(b);
                startActivityForResult(in, 11);
                HashMap<String, String> trackPayLoad = new HashMap<String, String>();
                trackPayLoad.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();

            }

        }

    }

    @Override
    public void onPositionChanged(ExtendedListView identifier, int first, View firstView)
    {
        // Scroll position tracking is delegated to the `TibbrUtils` helper.
        dataLoader.updateScrollerItem(identifier, first, firstView);
    }

    @Override
    public void onNetworkChecked(Object data)
    {
        // Either branch resets `NetworkState.isChecking` before acting on the result.
        if (data.equals(NetworkCheckTask.ConnectionState.NETOK))
        {
            NetworkState.isChecking = false;
            refreshMessages();
        }
        else
        {
            NetworkState.isChecking = false;
            // The cache path is built from the filter, e.g. `filterId` 5 gives cacheDirectory +
            // "/.filter/.5/.messages".
            String key = filterId + "/.messages";
            ArrayList<JSONObject> listMessages = dataLoader.listCachedResponses(AppConstants.cacheDirectory + "/.filter/." + key);
            if (listMessages != null)
            {
                messageList.setAdapter(messageAdapter);
                // Walks the cached list from its last entry down to index 0, so the last cached
                // object is added to the adapter first.
                for (int i = listMessages.size() - 1; i >= 0; i--)
                {
                    Message2 messageModel = new Message2(listMessages.get(i), context);
                    messageAdapter.add(messageModel);
                }
            }
            else
            {
                // No cache and no network: the loading view and list are hidden and the custom
                // message container is shown.
                loadingViewContainer.setVisibility(View.GONE);
                messageList.setVisibility(View.GONE);
                customMessageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Starts hidden; nothing in this class makes it visible.
        newMessagesButton = (Button) getView().findViewById(R.id.showNewMessages);
        newMessagesButton.setVisibility(View.GONE);

        messageHelper = new EmptyListHelper(context);
        // The list uses the framework list id, and `getListView()` exposes it to the adapter and
        // handler.
        messageList = (ExtendedListView) getView().findViewById(android.R.id.list);
        messageList.setOnPositionChangedListener(this);
        loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
        loadingText = (TextView) getView().findViewById(R.id.loadingText);
        // The inline loading bar is hidden; the empty view covers the initial load instead.
        loadingContainer.setVisibility(View.GONE);
        messageList.setFocusable(true);
        messageList.setClickable(true);
        ((MainActivity) context).refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        ((MainActivity) context).refreshLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black,
                R.color.orange_notification);
        ((MainActivity) context).refreshLayout.setOnRefreshListener(new OnRefreshListener()
        {
            // Swipe refresh closes the arc menu if open, then reloads only when an active network
            // exists.
            public void onRefresh()
            {
                if (mainOverlay.getVisibility() == View.VISIBLE)
                    ((MainActivity) context).adjustArcMenuLayout();

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo == null)
                {
                    // Without a network, only the refresh indicator is stopped; the list keeps its
                    // rows.
                    messageList.onRefreshComplete();
                }
                else
                {
                    if (newMessagesButton.getVisibility() == View.VISIBLE)
                        newMessagesButton.setVisibility(View.GONE);
                    // Hides the new-messages button, since a full reload will already include
                    // those messages.
                    refreshMessages();
                }
            }
        });
        IntentFilter refresh = new IntentFilter();
        refresh.addAction("refreshmywall");
        // Each receiver is registered with the app's broadcast permission, so only senders holding
        // that permission are delivered to it.
        context.registerReceiver(refreshWallReceiver, refresh, AppConstants.APP_BROADCAST_PERMISSION, null);

        refresh = new IntentFilter();
        refresh.addAction("refreshmywallaftermessagedelete");
        context.registerReceiver(messageDeletedReceiver, refresh, AppConstants.APP_BROADCAST_PERMISSION, null);

        refresh = new IntentFilter();
        refresh.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        context.registerReceiver(wallFragmentReceiver, refresh, AppConstants.APP_BROADCAST_PERMISSION, null);

        refresh = new IntentFilter();
        refresh.addAction("com.tibco.tibbr.android.addPostMessageModel");
        context.registerReceiver(addPostReceiver, refresh, AppConstants.APP_BROADCAST_PERMISSION, null);

        refresh = new IntentFilter();
        refresh.addAction("com.tibco.tibbr.android.sharePostMessageModel");
        context.registerReceiver(sharePostReceiver, refresh, AppConstants.APP_BROADCAST_PERMISSION, null);
        // `mainOverlay` is assigned only here, and the click, refresh and scroll handlers read it
        // later.
        if (context instanceof MainActivity)
        {
            mainOverlay = ((MainActivity) context).arcMenuLayout;
            mainOverlay.setVisibility(View.VISIBLE);
            ((MainActivity) context).titleLayout.setVisibility(View.VISIBLE);
            ((MainActivity) context).showNotificationBadge();
            ((MainActivity) context).screenTitle.setText("");
            ((MainActivity) context).menuBackButton.setVisibility(View.GONE);
            ((MainActivity) context).menuBarContainer.setVisibility(View.VISIBLE);
            ((MainActivity) context).menuButton.setVisibility(View.GONE);
        }
        customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        customMessageContainer.bringToFront();
        ArrayList<Message2> messages = new ArrayList<Message2>();
        // The list starts with an empty backing `ArrayList`, so the empty view shows until a load
        // or the cache fills it.
        messageAdapter = new MessageDataSource(context, R.layout.list_row_messages_new, messages, -1, -1, -1, this);
        messageAdapter.isRefreshing = false;
        messageAdapter.listKey = "loadMessages";
        messageAdapter.requestDelegate = this;
        messageAdapter.setNotifyOnChange(true);
        // The filter is copied into the adapter at creation, so `filterId` must be set before
        // `onActivityCreated` runs.
        messageAdapter.filterType = filterId;
        messageAdapter.senderFilter = "FILTERMESSAGES";
        // Inflated standalone because it becomes a child of the footer switcher, not of the
        // layout.
        seeMoreButton = (Button) View.inflate(context, R.layout.view_see_more, null);
        seeMoreButton.setTag("seeMore");

        // progress bar for showing "see more" progress
        progressView = View.inflate(context, R.layout.view_loading, null);
        progressView.setTag("progress");

        // container for showing see more button or progress bar
        footerSwitcher = new ViewSwitcher(context);
        // Child order matters: index 0 is the button and index 1 is the progress view, so
        // `showPrevious()` returns from progress to the button.
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(progressView);

        // register on click listener
        seeMoreButton.setOnClickListener(seeMoreListener);

        // Added as a non-selectable footer, so tapping it does not reach `itemClickListener`.
        messageList.addFooterView(footerSwitcher, null, false);
        messageList.setOnItemClickListener(this.itemClickListener);
        messageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The loading container shows whenever the adapter has no rows.
        messageList.setEmptyView(loadingViewContainer);
        messageList.setOnScrollListener(new OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView listView, int scrollState)
            {
                // Only a finger-driven scroll schedules an arc menu refresh; flings and idle
                // states do not.
                if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)
                {
                    if (mainOverlay.getVisibility() == View.VISIBLE)
                        ((MainActivity) context).scheduleArcMenuRefresh();
                }
            }

            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Paging logic runs only when the list reports more than 15 items, footer
                // included.
                if (totalItemCount > 15)
                {
                    if (messageAdapter != null)
                    {

                        // Equality with `totalItemCount - 2` is treated as the end of data: with
                        // 20 items and `lastSortId` 18, the footer shows "no more" text and
                        // switches back from progress if needed.
                        if (messageAdapter.lastSortId == (totalItemCount - 2))
                        {
                            seeMoreButton.setVisibility(View.VISIBLE);
                            // Global announcement lists get their own end-of-list wording.
                            if (messageAdapter.listType.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT"))
                            {
                                seeMoreButton.setText(getString(R.string.no_more_annaouncements_text));
                            }
                            else
                            {
                                seeMoreButton.setText(getString(R.string.no_more_messages_text));
                            }
                            if (footerSwitcher.getCurrentView() == progressView)
                            {
                                footerSwitcher.showPrevious();
                            }
                        }
                        else
                        {
                            // load more
                            if (messageList.getLastVisiblePosition() + 1 == totalItemCount
                                    && messageList.getLastVisiblePosition() + 2 != messageAdapter.lastSortId
                                    && footerSwitcher.getCurrentView() != progressView)
                            {
                                adapterReady = false;
                                messageAdapter.loadMessages(true);
                            }

                        }
                    }
                }
            }
        });

        // The check runs asynchronously; until `onNetworkChecked` fires, the list shows only its
        // loading empty view.
        dataTask = new NetworkCheckTask(this, context);
        dataTask.execute(new Object[0]);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes each of the five receivers registered in `onActivityCreated`;
        // `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
        // registered, so both lists must stay in step.
        context.unregisterReceiver(refreshWallReceiver);
        context.unregisterReceiver(wallFragmentReceiver);
        context.unregisterReceiver(messageDeletedReceiver);
        context.unregisterReceiver(addPostReceiver);
        context.unregisterReceiver(sharePostReceiver);
    }

    @Override
    public ListView getListView()
    {
        // Lets the adapter and handler reach the list, footer and empty view through the
        // `IListDelegate` contract.
        return messageList;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRequestFinished(IURLRequest request)
    {

    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request)
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Button getSeeMoreButton()
    {
        return seeMoreButton;
    }

    @Override
    public ViewSwitcher getFooterSwitcher()
    {
        return footerSwitcher;
    }

    @Override
    public boolean isRefreshing()
    {
        // Reports `adapterReady`, so the adapter sees true after a full reload and false during
        // paging.
        return adapterReady;
    }

    @Override
    public void clearRefreshing()
    {
        adapterReady = false;
    }

    @Override
    public RelativeLayout getCustomMessageContainer()
    {
        return customMessageContainer;
    }

    // Applies list updates posted by the broadcast receivers on the UI thread
    private Handler uiHandler = new Handler()
    {
        // Runs the list changes posted by the receivers, dispatching on `msg.what`.
        public void handleMessage(Message msg)
        {
            if (msg.what == msgAdapterReady)
            {
                adapterReady = true;
                messageList.setAdapter(messageAdapter);
                messageAdapter.loadMessages(false);
            }
            else if (msg.what == msgNewMessage)

            {
                // Emptiness is captured before the insert, so the code can tell when the first row
                // arrives and swap the empty state for the list.
                boolean wasEmpty = messageAdapter.isEmpty();
                messageAdapter.insertItem(msg.obj, 0);
                messageAdapter.notifyDataSetChanged();
                if (wasEmpty && !messageAdapter.isEmpty())
                {
                    // Skipped while the footer shows progress, so a running load keeps its
                    // indicator.
                    if (footerSwitcher.getCurrentView() != progressView)
                    {
                        messageAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
                        messageAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                        messageAdapter.listDelegate.getSeeMoreButton().setText(context.getString(R.string.no_more_messages_text));
                        messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                        messageAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
                        // The footer button now only carries the end-of-list text, so it is made
                        // non-clickable to stop it triggering a load.
                        messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
                    }
                }
            }
            else if (msg.what == msgRefresh)
            {
                // Shared posts go to the top without the empty-list handling that new posts get.
                messageAdapter.insertItem(msg.obj, 0);
                messageAdapter.notifyDataSetChanged();
            }
        }
    };
}
