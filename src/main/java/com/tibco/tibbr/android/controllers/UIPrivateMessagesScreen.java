/*
 * Shows a list of Message2 rows, loaded by a MessageDataSource set to list type "TIBBR_MESSAGES"
 * with sender filter "PRIVATEMESSAGES". onCreateView inflates the layout and captures the activity
 * as context. onActivityCreated then wires the views, builds the adapter and the see-more/progress
 * footer, and registers five broadcast receivers. Last, it starts a NetworkCheckTask, whose result
 * in onNetworkChecked either reloads from the server or fills the list from cached JSON.
 * Broadcasts are routed through messageHandler, which reloads the list or inserts rows at the top.
 * The ready flag is shared with the adapter through isRefreshing and clearRefreshing.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.contracts.ActionMarker;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Besides showing the list, it serves as the adapter's IListDelegate, supplying the footer views,
 * the refresh flag and the empty-state container. It is also the INetChecker callback for the
 * connectivity check and an IRequestDelegate whose callbacks do nothing.
 */
public class UIPrivateMessagesScreen extends Fragment implements ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate {

    // Static collection of "open" messages
    public static HashMap openMessages = new HashMap();

    /**
     * Assigned in onActivityCreated with an empty list, so it is null until then. Every receiver
     * and listener that uses it is registered in that same method.
     */
    public MessageDataSource adapter;

    /**
     * The row last opened through openMessage. onActivityResult updates its reply count, and
     * deleteReceiver removes it from the adapter.
     */
    private Message2 selectedMessage;

    /**
     * First child of footerSwitcher. Its text changes to an end-of-list or no-messages string
     * depending on the list state.
     */
    Button seeMoreButton;

    private NetworkCheckTask loadTask;

    /**
     * Used for two things: updating the scroll thumb and reading cached JSON responses when
     * offline.
     */
    private TibbrUtils messageFileHelper;

    /**
     * The host activity cast to ActionMarker; the cast throws ClassCastException if the host does
     * not implement it.
     */
    private ActionMarker screenCallbacks;

    /**
     * The hosting activity, set in onCreateView. Much of the code casts it to MainActivity.
     */
    Context context;

    /**
     * Installed as the list's empty view, so it shows whenever the adapter has no rows.
     */
    private RelativeLayout loadingViewContainer;

    private RelativeLayout loadingContainer;

    private EmptyListHelper viewHelper;

    private ExtendedListView listView;

    /**
     * Child 0 is seeMoreButton and child 1 is progressView. The scroll logic checks which child is
     * current so it does not start a second page load.
     */
    private ViewSwitcher footerSwitcher;

    /**
     * Set true before a full reload and false before a page load or in clearRefreshing. The
     * adapter reads it through isRefreshing.
     */
    boolean ready;

    /**
     * MainActivity's arc menu layout, assigned only when the context is a MainActivity. It is then
     * checked on item open, pull-to-refresh and touch scroll.
     */
    private FrameLayout overlayContainer;

    /**
     * Message codes for the handler below.
     */
    private int MSG_SHOW_LIST = 3;

    /**
     * The three codes must stay distinct, because handleMessage chooses its branch by comparing
     * message.what against them.
     */
    private int MSG_ADD_MESSAGE = 4;

    protected int MSG_SHARE_MESSAGE = 2;


    /**
     * Second child of footerSwitcher, shown while a page is loading.
     */
    private View progressView;

    /**
     * Custom message area, shown when there is no network and no cached data.
     */
    RelativeLayout emptyMessageContainer;

    private Button showNewMessagesButton;

    /**
     *  Reset messages and reload from the start
     */
    private void reloadMessages() {
        // A full reload marks ready true and reattaches the adapter. It passes false to
        // loadMessages, while the see-more and scroll-end paths pass true.
        ready = true;
        listView.setAdapter(adapter);
        adapter.loadMessages(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.list_messages, container, false);
        context = getActivity();
        // Needs the context captured on the line above.
        messageFileHelper = new TibbrUtils(context);
        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Code 11 is the request code both branches of openMessage use when starting a detail
        // screen.
        if (requestCode == 11)
        {
            if(data!=null) {
                // The -1 default marks a missing extra. Only counts of zero or more are copied
                // onto the selected message.
                int repliesCount= data.getIntExtra("replyCount", -1);
                if(selectedMessage != null && repliesCount >=0){
                    selectedMessage.repliesCount=repliesCount;
                    adapter.notifyDataSetChanged();
                }
            }

            else{
                // With no result data the rows are still redrawn, so read-state changes made in
                // openMessage appear.
                if(selectedMessage != null){
                    selectedMessage.repliesCount = selectedMessage.repliesCount;
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }

    // Open the message
    public void openMessage(int position, boolean isOpenReplyContainer) {
        // Read through the ListView's own adapter, which may wrap MessageDataSource because a
        // footer is added. This keeps positions from onItemClick aligned.
        selectedMessage = (Message2)this.getListView().getAdapter().getItem(position);

        // Collapses the arc menu before leaving the screen.
        if(overlayContainer.getVisibility() == View.VISIBLE) {
            ((MainActivity)context).adjustArcMenuLayout();

        }

        if(selectedMessage != null) {


            // A "query" type opens UIQueryMessageDetailScreen; any other type opens UIReplyScreen.
            // Both branches mark the message read, zero its flags and pass the same position, id,
            // reply-container and screen extras.
            if(!selectedMessage.messageType.equalsIgnoreCase("query")) {
                selectedMessage.readState = "read";

                /**
                 *  Update the flags
                 */
                selectedMessage.flags = 0;

                // add selected model to open model
                openMessages.clear();
                // Cleared first, so the static map holds only this message, keyed by its id.
                openMessages.put(selectedMessage.id,selectedMessage);

                Intent intent = new Intent(this.context, UIReplyScreen.class);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putBoolean("isOpenReplyContainer", isOpenReplyContainer);

                bundle.putInt("messageId", selectedMessage.id);

                bundle.putString("screen", "UIPRIVATEMESSAGESSCREEN");
                intent.putExtras(bundle);
                // The result returns to onActivityResult under code 11.
                startActivityForResult(intent, 11);

                Map<String, String> params = new HashMap<String, String>();
                params.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();
            }
            else{
                selectedMessage.readState = "read";

                /**
                 *  Update the flags
                 */
                selectedMessage.flags = 0;

                // add selected model to open model
                openMessages.clear();
                openMessages.put(selectedMessage.id,selectedMessage);

                Intent    mIntent = new Intent(context,UIQueryMessageDetailScreen.class);

                Bundle bundle = new Bundle();

                bundle.putInt("position", position);
                bundle.putInt("messageId", selectedMessage.id);
                bundle.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
                bundle.putString("screen", "UIPRIVATEMESSAGESSCREEN");
                mIntent.putExtras(bundle);

                startActivityForResult(mIntent, 11);
                Map<String, String> params = new HashMap<String, String>();
                params.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();
            }


        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView, so the callbacks are set before any view exists.
        screenCallbacks = (ActionMarker)activity;
    }


    @Override
    public void onPositionChanged(ExtendedListView view, int position, View scrollbar) {
        // Hands the fast-scroll thumb update for the current position to TibbrUtils.
        messageFileHelper.updateScrollerItem(view, position, scrollbar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hidden at start; pull-to-refresh hides it again when it is visible.
        showNewMessagesButton = (Button) this.getView().findViewById(R.id.showNewMessages);
        showNewMessagesButton.setVisibility(View.GONE);
        viewHelper = new EmptyListHelper(context);
        // The list uses android.R.id.list, the id expected for a list with an empty view.
        listView = (ExtendedListView) this.getView().findViewById(android.R.id.list);
        listView.setOnPositionChangedListener(this);
        loadingViewContainer = (RelativeLayout)this.getView().findViewById(R.id.loading_view_container);
        loadingContainer = (RelativeLayout)this.getView().findViewById(R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);

        listView.setFocusable(true);
        listView.setClickable(true);
        // Records this screen's title string as the current location in AppSettings.
        AppSettings.setCurrentUrl(context.getResources().getString(R.string.private_post_menu_title));


        // Configures the MainActivity title bar and menu chrome. overlayContainer is set only in
        // this branch.
        if(context instanceof MainActivity) {
            overlayContainer = ((MainActivity) context).arcMenuLayout;
            overlayContainer.setVisibility(View.VISIBLE);
            ((MainActivity) context).titleLayout.setVisibility(View.VISIBLE);
            ((MainActivity) context).menuBackButton.setVisibility(View.GONE);
            ((MainActivity) context).menuButton.setVisibility(View.GONE);
            ((MainActivity) context).menuBarContainer.setVisibility(View.VISIBLE);
            ((MainActivity) context).showNotificationBadge();;
            ((MainActivity)context).screenTitle.setText("");

        }

        ((MainActivity) context).refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        ((MainActivity) context).refreshLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public,
                R.color.grey_black, R.color.orange_notification);
        ((MainActivity) context).refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Collapses the arc menu before refreshing.
                if(overlayContainer.getVisibility() == View.VISIBLE) {
                    ((MainActivity)context).adjustArcMenuLayout();

                }


                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network means no connection. Both refresh indicators are stopped
                // and a toast is shown instead of reloading.
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

                if (activeNetInfo == null) {

                    listView.onRefreshComplete();
                    ((MainActivity) context).refreshLayout.setRefreshing(false);
                    Toast.makeText(context,
                            context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();

                }

                else{
                    // The new-messages prompt is dropped because the full reload below brings
                    // those messages in.
                    if (showNewMessagesButton.getVisibility() == View.VISIBLE)
                        showNewMessagesButton.setVisibility(View.GONE);


                    reloadMessages();

                }

            }
        });


        // Every receiver is registered with APP_BROADCAST_PERMISSION, so only senders holding that
        // permission reach it. The null scheduler makes onReceive run on the main thread. All five
        // are unregistered in onDestroy.
        final IntentFilter refreshfilter = new IntentFilter();
        refreshfilter.addAction("refreshmywall");
        // refreshmywall leads to a full reload through messageHandler.
        this.context.registerReceiver(refreshReceiver, refreshfilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        IntentFilter refreshfilter1 = new IntentFilter();
        refreshfilter1.addAction("refreshmywallaftermessagedelete");
        // The delete broadcast removes the selected row.
        this.context.registerReceiver(deleteReceiver, refreshfilter1, AppConstants.APP_BROADCAST_PERMISSION, null);


        IntentFilter myWallFragmentfilter = new IntentFilter();
        myWallFragmentfilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        // The wall broadcast only redraws the current rows.
        this.context.registerReceiver(myWallReceiver, myWallFragmentfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter shareModelfilter = new IntentFilter();
        shareModelfilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
        // Share broadcasts insert a cached message at the top.
        this.context.registerReceiver(shareMessageReceiver, shareModelfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter addMessageModelfilter = new IntentFilter();
        addMessageModelfilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
        // Add broadcasts insert the message carried in the intent at the top.
        this.context.registerReceiver(addMessageReceiver, addMessageModelfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        emptyMessageContainer = (RelativeLayout)getView().findViewById(R.id.customMessageContainer);
        emptyMessageContainer.setVisibility(View.GONE);
        // Raised so it draws over the list when shown.
        emptyMessageContainer.bringToFront();

        ArrayList<Message2> messageModelArray = new ArrayList<Message2>();

        // Starts empty. The fragment is passed in, and below it is also set as requestDelegate, so
        // the adapter can call back for footer and refresh state.
        adapter = new MessageDataSource(context, R.layout.list_row_messages_new, messageModelArray, -1, -1, -1, this);

        adapter.isRefreshing = false;
        adapter.listKey = "loadMessages";

        adapter.requestDelegate = (IRequestDelegate)this;
        adapter.setNotifyOnChange(true);
        adapter.listType = "TIBBR_MESSAGES";
        adapter.filterType = -999;
        adapter.senderFilter = "PRIVATEMESSAGES";

        // Both footer views are inflated without a parent and then placed in the ViewSwitcher,
        // which shows the first added child.
        seeMoreButton = (Button)View.inflate(context,R.layout.view_see_more, null);
        seeMoreButton.setTag("seeMore");
        progressView = View.inflate(context, R.layout.view_loading, null);
        progressView.setTag("progress");
        footerSwitcher = new ViewSwitcher(context);
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(progressView);

        seeMoreButton.setOnClickListener(seeMoreClickListener);

        // Footer switches between the 'see more' button and the progress view
        listView.addFooterView(footerSwitcher, null, false);

        listView.setOnItemClickListener(itemClickListener);
        // Single-choice mode lets one row stay selected.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // Allow selection
        // While the adapter is empty, the loading container stands in for the list.
        listView.setEmptyView(loadingViewContainer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {


                // Paging logic runs only once more than 15 items, footer included, are counted.
                if (totalItemCount > 15 && adapter != null) {


                    // This treats adapter.lastSortId equal to totalItemCount - 2 as the end of the
                    // list. For example, 30 items with lastSortId 28 shows the end text and loads
                    // nothing.
                    if (adapter.lastSortId == totalItemCount - 2) {

                        seeMoreButton.setVisibility(View.VISIBLE);

                        if (adapter.listType.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                            seeMoreButton.setText(getString(R.string.no_more_annaouncements_text));
                        } else {
                            seeMoreButton.setText(getString(R.string.no_more_messages_text));
                        }


                        // showPrevious moves back from the progress view to the see-more button.
                        if (footerSwitcher.getCurrentView() == progressView) {
                            footerSwitcher.showPrevious();
                        }

                    } else {

                        // Load once when we hit the end of the list and the end of the list was not the end we've loaded so far
                        if ((listView.getLastVisiblePosition() + 1 == totalItemCount) &&
                                (listView.getLastVisiblePosition() + 2 != adapter.lastSortId)) {

                            // For example, with 30 items the last visible position 29 gives 29 + 1
                            // == 30. If lastSortId is not 31, the next page loads. The load is
                            // skipped while the progress view is showing.
                            if (footerSwitcher.getCurrentView() != progressView) {
                                // Marks this as a page load, not a full refresh.
                                ready = false;
                                adapter.loadMessages(true);
                            }

                        }
                    }
                }
            }


            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only a finger-driven scroll asks MainActivity to refresh the arc menu; flings
                // and idle states do not.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {

                    if(overlayContainer.getVisibility() == View.VISIBLE) {

                        ((MainActivity)context).scheduleArcMenuRefresh();
                    }


                }
            }

        });


        // Runs asynchronously; the result comes back in onNetworkChecked.
        loadTask = new NetworkCheckTask(this, this.context);
        loadTask.execute(new Object[0]);

    }

    @Override
    public void onNetworkChecked(Object result) {
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            // Records connectivity in a static flag other code can read.
            NetworkState.isConnected = true;
            reloadMessages();
        }
        else {
            NetworkState.isConnected = false;
            // No connection, check to see if we have any cached data for this screen in the private archive

            // Try to load items from the JSON cache
            ArrayList<JSONObject> cache = messageFileHelper.listCachedResponses(AppConstants.cacheDirectory + "/.private");
            // A null result means nothing is cached under the ".private" folder of the cache
            // directory.
            if (cache != null) {
                listView.setAdapter(adapter);


                // Read the cache back in reverse order
                for (int i = cache.size()-1; i >= 0; i --) {
                    Message2 messageModel = new Message2(cache.get(i), context);

                    adapter.add(messageModel);
                }
            }
            else {
                // With no network and no cache, the loading view and list are hidden and the
                // custom message shows.
                loadingViewContainer.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emptyMessageContainer.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public void onDestroy(){
        super.onDestroy();


        // unregisterReceiver throws for a receiver that is not registered. The exception is caught
        // and printed so onDestroy still completes.
        try {
            this.context.unregisterReceiver(this.refreshReceiver);
            this.context.unregisterReceiver(this.myWallReceiver);
            this.context.unregisterReceiver(this.deleteReceiver);
            this.context.unregisterReceiver(this.addMessageReceiver);
            this.context.unregisterReceiver(this.shareMessageReceiver);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Also returned to the adapter as part of the IListDelegate contract.
     */
    public ListView getListView() {
        return listView;
    }

    /**
     * Refreshes the list rows when the wall broadcasts a change.
     */
    private BroadcastReceiver myWallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // No data is reloaded; visible rows are only redrawn.
            adapter.notifyDataSetChanged();

        }};

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Refresh the list of messages if one of the items was deleted
     */

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Removes the row last opened, not a row named in the intent.
            adapter.remove(selectedMessage);
            listView.invalidate();
            if (adapter != null) {
                // When the last row is gone, the empty view is hidden and the footer button shows
                // the no-messages text. The list stays visible instead of the custom message
                // container.
                if(adapter.self.isEmpty()==true){
                    getListView().getEmptyView().setVisibility(View.GONE);
                    seeMoreButton.setVisibility(View.VISIBLE);
                    seeMoreButton.setText(getString(R.string.no_messages_text));
                    seeMoreButton.setVisibility(View.VISIBLE);

                    seeMoreButton.setText(context.getString(R.string.no_messages_text));

                    emptyMessageContainer.setVisibility(View.GONE);
                    getListView().setVisibility(View.VISIBLE);
                }
            }
        }};



    /**
     * Reloads the list when a wall refresh is broadcast.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The reload is posted to messageHandler instead of run here, so it shares the
            // handler's queue with add and share updates.
            Message message = new Message();
            message.what = MSG_SHOW_LIST;
            messageHandler.sendMessage(message);


        }
    };

    @Override
    public void onRequestFinished(IURLRequest request) {

    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {

    }


    /**
     * Listener for when the user taps a message to open it
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int whichItem, long id) {

            // Taps open the detail screen with the reply box closed.
            openMessage(whichItem, false);

        }


    };


    /**
     * Listener for 'see more' button at the end of the list
     */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Same page-load path as reaching the end of the list while scrolling.
            ready = false;
            adapter.loadMessages(true);

        }
    };


    /**
     * Receiver for newly added messages
     */
    private BroadcastReceiver addMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Message message = new Message();
            message.what = MSG_ADD_MESSAGE;
            // Expects a Message2 stored under the "messageModel" extra.
            message.obj = (Message2) intent.getExtras().get("messageModel");
            messageHandler.sendMessage(message);
        }
    };


    /**
     * Receiver for message sharing
     */
    private BroadcastReceiver shareMessageReceiver = new BroadcastReceiver() {

        // Holds the model from the latest share broadcast.
        private Message2 selectedModel;

        @Override
        public void onReceive(Context context, Intent intent) {

            Message message = new Message();
            message.what = MSG_SHARE_MESSAGE;

            // The id defaults to 0 when absent. A cache miss passes a null obj to the handler.
            int messageId = intent.getIntExtra("messageId", 0);
            selectedModel = (Message2) MessagePostTask.messageCache.get(messageId);
            message.obj = selectedModel;
            messageHandler.sendMessage(message);
        }
    };


    /**
     * Main message queue for processing requests
     */
    private Handler messageHandler = new Handler() {

        // Created with no looper argument, so it runs on the thread that constructs the fragment.
        @Override
        public void handleMessage(Message message) {

            // Same steps as reloadMessages.
            if (message.what == MSG_SHOW_LIST) {
                ready = true;
                listView.setAdapter(adapter);
                adapter.loadMessages(false);
            } else if (message.what == MSG_ADD_MESSAGE) {

                // The empty state is checked before the insert so the empty-list views are cleared
                // only on the move from zero rows to some.
                boolean wasEmpty = adapter.isEmpty();
                adapter.insertItem(message.obj, 0);
                adapter.notifyDataSetChanged();

                // Clear any potential empty content views
                if (wasEmpty && !adapter.isEmpty()){
                    // Skipped while a page is loading, so the footer is left to the load in
                    // progress.
                    if ( footerSwitcher.getCurrentView() != progressView) {

                        adapter.listDelegate.getListView() .getEmptyView().setVisibility(View.GONE);

                        adapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                        adapter.listDelegate.getSeeMoreButton().setText(context.getString(R.string.no_more_messages_text));
                        adapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                        adapter.listDelegate.getListView().setVisibility(View.VISIBLE);
                        // With the text set to the end-of-list message, the button no longer
                        // responds to taps.
                        adapter.listDelegate.getSeeMoreButton().setClickable(false);
                    }

                }

            } else if (message.what == MSG_SHARE_MESSAGE) {

                // Unlike an add, sharing never touches the empty-state views.
                adapter.insertItem(message.obj, 0);
                adapter.notifyDataSetChanged();
            }

        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public Button getSeeMoreButton() {
        return seeMoreButton;
    }

    @Override
    public ViewSwitcher getFooterSwitcher() {
        return  footerSwitcher;
    }

    @Override
    public boolean isRefreshing() {
        // Returns the ready flag the adapter uses to tell a full reload from a page load.
        return ready;
    }

    @Override
    public void clearRefreshing() {
        // Lets the adapter reset the flag once a load is done.
        ready = false;

    }

    @Override
    public RelativeLayout getCustomMessageContainer() {
        // Gives the adapter the custom message container so it can show or hide it.
        return   emptyMessageContainer;
    }



}
