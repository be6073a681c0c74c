/*
 * Shows a scrollable list of messages in a Fragment, backed by a MessageDataSource adapter that
 * does the loading. onCreateView inflates the layout, and onActivityCreated wires the views,
 * pull-to-refresh, five broadcast receivers and a footer. It ends by starting a NetworkCheckTask,
 * whose answer in onNetworkChecked either loads from the adapter or fills the list from cached
 * JSON. Receivers hand their work to uiHandler as Message codes, which then reloads the list or
 * inserts a row at the top. Opening a row starts a detail activity with request code 11, and
 * onActivityResult writes the returned reply count back. The fragment also serves as the adapter's
 * IListDelegate, exposing its views and the initialLoadDone flag.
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
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.ActionMarker;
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
 * Acts as list delegate, network checker and request delegate for the adapter it creates, so the
 * adapter calls back into the accessors at the bottom of this class.
 */
public class UIPollsMessagesScreen extends Fragment implements ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker,IRequestDelegate {

    /**
     * Static map that openMessage clears and then fills with just the opened message, keyed by its
     * id, so it holds at most one entry after any open.
     */
    public static HashMap selectedMessages = new HashMap();
    Button seeMoreButton;
    RelativeLayout customMessageContainer;
    /**
     * True after a full reload (showMessageList or a refresh broadcast), false after a paging
     * request or clearRefreshing; isRefreshing reports this value to the adapter.
     */
    boolean initialLoadDone;
    private Button showNewMessagesButton;
    private ExtendedListView messageList;
    public MessageDataSource messageAdapter;
    private RelativeLayout loadingContainer;
    private Context activityContext;
    private RelativeLayout loadingViewContainer;
    private TibbrUtils jsonListStore;
    private FrameLayout overlayContainer;
    private Message2 selectedMessage;
    private EmptyListHelper messageHelper;
    private NetworkCheckTask loadMessagesTask;
    /**
     * The three what-codes (loadedWhat 3, newMessageWhat 4, sharedMessageWhat 2) select a branch
     * in uiHandler, so they must stay distinct from each other.
     */
    private int loadedWhat = 3;

    private ActionMarker callbacks;
    private ViewSwitcher footerSwitcher;
    private View loadingView;
    private int newMessageWhat = 4;

    protected int sharedMessageWhat = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment returns the view and the framework attaches
        // it.
        View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_messages, container, false);
        activityContext = getActivity(); // host activity
        // The store made here serves both the scroll panel updates and the offline cache reading
        // in onNetworkChecked.
        jsonListStore = new TibbrUtils(activityContext);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 11 is handled, the request code that openMessage passes to
        // startActivityForResult.
        if (requestCode == 11) {
            switch (requestCode) {
                case 11:
                    if (data != null) {
                        // The -1 default marks a missing extra, so only a count of zero or more
                        // replaces the stored value.
                        int replyCount = data.getIntExtra("replyCount", -1);
                        if (selectedMessage != null && replyCount >= 0) {
                            selectedMessage.repliesCount = replyCount;
                            messageAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // With no result data the row is still redrawn, which makes the read state
                        // and cleared flags set in openMessage visible.
                        if (selectedMessage != null) {
                            selectedMessage.repliesCount = selectedMessage.repliesCount;
                            messageAdapter.notifyDataSetChanged();
                        }
                    }

                    break;
            }
        }

    }

    /**
     * A tap opens the message with the reply container closed.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openMessage(position, false);
        }
    };

    /**
     * Opens a message with the reply container open or not depending on the isOpenReplyContainer parameter.
     */

    public void openMessage(int position, boolean isOpenReplyContainer) {
        
    	 // Reads through the list's own adapter, which wraps messageAdapter once the footer is
    	 // added, so position counts rows as they appear on screen.
    	 selectedMessage = (Message2) messageList.getAdapter().getItem(position);
    	 
    	 // When the arc menu overlay is showing, the activity adjusts it before another screen
    	 // opens.
    	 if(overlayContainer.getVisibility() == View.VISIBLE) {
    	       ((MainActivity)activityContext).adjustArcMenuLayout();
    	 }
        
        if (selectedMessage != null) {
            // A messageType of "query", in any letter case, opens UIQueryMessageDetailScreen;
            // every other type opens UIReplyScreen, and both branches pass the same extras.
            if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
                // Marked read and flags cleared locally, so the row looks read when the list is
                // redrawn after returning.
                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                selectedMessages.clear();
                selectedMessages.put(selectedMessage.id, selectedMessage);

                Intent intent = new Intent(activityContext, UIReplyScreen.class);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
                bundle.putInt("messageId", selectedMessage.id);
                bundle.putString("screen", "UIPOLLSMESSAGES");
                intent.putExtras(bundle);
                // The result comes back to onActivityResult under code 11.
                startActivityForResult(intent, 11);
                HashMap args = new HashMap();
                args.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();
            }
            else {
                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                selectedMessages.clear();
                selectedMessages.put(selectedMessage.id, selectedMessage);

                // Query messages use their own detail screen, but they get the same bookkeeping as
                // the reply path above.
                Intent intent = new Intent(activityContext, UIQueryMessageDetailScreen.class);

                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putInt("messageId", selectedMessage.id);
                bundle.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
                bundle.putString("screen", "UIPOLLSMESSAGES");
                intent.putExtras(bundle);
                // Same request code as the reply path, so onActivityResult treats both screens
                // alike.
                startActivityForResult(intent, 11);
                HashMap args = new HashMap();
                args.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();
            }


        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActionMarker, or this cast throws ClassCastException
        // during attach.
        callbacks = (ActionMarker) activity;
    }

    @Override
    public void onPositionChanged(ExtendedListView view, int position, View scrollBarPanel) {
        // Updates the scroll bar panel for the given position through the shared store.
        jsonListStore.updateScrollerItem(view, position, scrollBarPanel);
    }

    /**
     * This method is invoked when the net status has changed
     *
     * @param notification The new network changed status
     */
    @Override
    public void onNetworkChecked(Object notification) {
        // NETOK triggers a live load; any other state sets the global flag to offline and falls
        // back to the cache.
        if (notification.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            NetworkState.isConnected = true;
            showMessageList();
        } else {
            NetworkState.isConnected = false;
            // Reads cached JSON responses from the ".vip" folder under the app cache directory.
            ArrayList<JSONObject> cachedMessages = jsonListStore
                    .listCachedResponses(AppConstants.cacheDirectory + "/.vip");
            if (cachedMessages != null) {

                messageList.setAdapter(messageAdapter);
                // Walks the cache backwards while add appends, so cached [a, b, c] become rows c,
                // b, a.
                for (int i = cachedMessages.size() - 1; i >= 0; i--) {
                    Message2 message = new Message2(cachedMessages.get(i), activityContext);
                    messageAdapter.add(message);
                }
            } else {
                // With no cache, the loading view and list are hidden and the custom message
                // container is shown instead.
                loadingViewContainer.setVisibility(View.GONE);
                messageList.setVisibility(View.GONE);
                customMessageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView because getView is only available
        // once that method has returned.
        showNewMessagesButton = (Button) getView().findViewById(com.tibco.tibbr.android.R.id.showNewMessages);
        showNewMessagesButton.setVisibility(View.GONE);
        messageHelper = new EmptyListHelper(activityContext);
        messageList = (ExtendedListView) getView().findViewById(android.R.id.list);
        messageList.setOnPositionChangedListener(this);
        loadingViewContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
        // The inline loading container starts hidden; loading state is shown through the empty
        // view and the footer.
        loadingContainer.setVisibility(View.GONE);
        messageList.setFocusable(true);
        messageList.setClickable(true);
        
        String polls = activityContext.getResources().getString(com.tibco.tibbr.android.R.string.polls_menu_title);
        // Records the polls menu title string as the app's current URL.
        AppSettings.setCurrentUrl(polls);
        
        ((MainActivity) activityContext).refreshLayout = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);

        /** Set the colors of the SwipeRefreshLayout */
        ((MainActivity) activityContext).refreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public,
                com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);

        ((MainActivity) activityContext).refreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                      
                    	 // A pull first lets the activity adjust the arc menu overlay when it is
                    	 // visible.
                    	 if(overlayContainer.getVisibility() == View.VISIBLE) {
  	   	    	       ((MainActivity)activityContext).adjustArcMenuLayout();
  	   	            }
                    	
                        // With no active network, both refresh indicators are stopped and a toast
                        // is shown; otherwise the new-messages button is hidden and the list
                        // reloads fully.
                        final ConnectivityManager cm = (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        final NetworkInfo nw = cm.getActiveNetworkInfo();
                        if (nw == null) {
                            messageList.onRefreshComplete();
                            ((MainActivity) activityContext).refreshLayout.setRefreshing(false);
                            Toast.makeText(activityContext,activityContext.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
                        } else {
                            if(showNewMessagesButton.getVisibility() == View.VISIBLE) {
                                showNewMessagesButton.setVisibility(View.GONE);
                            }
                            showMessageList();
                        }
                    }
                });

        // Each receiver is registered with APP_BROADCAST_PERMISSION, so only senders holding that
        // permission reach it; all five are unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshmywall");
        activityContext.registerReceiver(refreshReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter delete_filter = new IntentFilter();
        delete_filter.addAction("refreshmywallaftermessagedelete");
        activityContext.registerReceiver(deleteReceiver, delete_filter, AppConstants.APP_BROADCAST_PERMISSION, null);
        

        IntentFilter notifyfilter = new IntentFilter();
        // This action string triggers only a redraw of the current rows, through notifyReceiver.
        notifyfilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        activityContext.registerReceiver(notifyReceiver, notifyfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter sharePostMessageModelfilter = new IntentFilter();
        sharePostMessageModelfilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
        activityContext.registerReceiver(shareMessageReceiver, sharePostMessageModelfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter addPostMessageModelrfilter = new IntentFilter();
        addPostMessageModelrfilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
        activityContext.registerReceiver(addMessageReceiver, addPostMessageModelrfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    	
        // overlayContainer is assigned only for a MainActivity host, and the later visibility
        // checks on it depend on this assignment.
        if (activityContext instanceof MainActivity) {        	
        	overlayContainer = ((MainActivity) activityContext).arcMenuLayout;          				        
            overlayContainer.setVisibility(View.VISIBLE);
            ((MainActivity) activityContext).titleLayout.setVisibility(View.VISIBLE);
            ((MainActivity) activityContext).menuBackButton.setVisibility(View.GONE);
            ((MainActivity) activityContext).menuButton.setVisibility(View.GONE);
            ((MainActivity) activityContext).menuBarContainer.setVisibility(View.VISIBLE);
            
            
            ((MainActivity) activityContext).showNotificationBadge();
            ((MainActivity) activityContext).screenTitle.setText("");
        }

        customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
        // Hidden at first, and brought to the front so it draws over the list when shown.
        customMessageContainer.setVisibility(View.GONE);
        customMessageContainer.bringToFront();

        // The adapter starts empty; rows arrive through loadMessages, the cache or the receivers.
        final ArrayList<Message2> messages = new ArrayList<Message2>();

         // Passes this as the delegate, which uiHandler later reaches through
         // messageAdapter.listDelegate.
         messageAdapter = new MessageDataSource(activityContext,
         com.tibco.tibbr.android.R.layout.list_row_messages_new, messages, -1, -1, -1, this);
         messageAdapter.isRefreshing = false;
         // These fields configure what the adapter loads and how it labels the list;
         // requestDelegate points back here as well.
         messageAdapter.listKey = "loadMessages";
         messageAdapter.requestDelegate = this;
        messageAdapter.setNotifyOnChange(true);
        messageAdapter.listType = "TIBBR_MESSAGES";
	        messageAdapter.filterType = -918;
        messageAdapter.senderFilter =  "UIPOLLSSCREEN";
        
      // The footer is a ViewSwitcher with the see-more button first and the loading view second;
      // showPrevious returns to the button.
      seeMoreButton = (Button) View.inflate(activityContext, com.tibco.tibbr.android.R.layout.view_see_more, null);
      seeMoreButton.setTag("seeMore");
      loadingView = View.inflate(activityContext, com.tibco.tibbr.android.R.layout.view_loading, null);
      loadingView.setTag("progress");
      footerSwitcher = new ViewSwitcher(activityContext);
      footerSwitcher.addView(seeMoreButton);
      footerSwitcher.addView(loadingView);
      seeMoreButton.setOnClickListener(seeMoreListener);
      // The footer is added as not selectable, so taps on it never reach itemClickListener.
      messageList.addFooterView(footerSwitcher, null, false);
      messageList.setOnItemClickListener(itemClickListener);
      messageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      // The loading view doubles as the empty view, shown whenever the adapter has no rows.
      messageList.setEmptyView(loadingViewContainer);
      

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Paging only starts past 15 items; totalItemCount includes the footer row.
                if (totalItemCount > 15 && messageAdapter != null) {
                    // Example: with 22 items (21 rows plus footer) and lastSortId 20, 20 equals 22
                    // - 2, so the else branch shows the end-of-list text instead of loading.
                    if (messageAdapter.lastSortId != totalItemCount - 2) {
                        // Example: total 22, last visible position 21, lastSortId 10; 21 + 1
                        // equals 22 and 23 differs from 10, so more rows load unless the footer
                        // already shows the loading view.
                        if ((messageList.getLastVisiblePosition() + 1 == totalItemCount)
                                && (messageList.getLastVisiblePosition() + 2 != messageAdapter.lastSortId)) {
                            if (footerSwitcher.getCurrentView() != loadingView) {
                                // Cleared before paging so isRefreshing reports false while the
                                // extra rows load.
                                initialLoadDone = false;
                                messageAdapter.loadMessages(true);
                            }
                        }
                    } else {
                        seeMoreButton.setVisibility(View.VISIBLE);
                        // Global announcement lists get their own end-of-list wording; every other
                        // list type gets the messages text.
                        if (messageAdapter.listType
                                .equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                            seeMoreButton
                                    .setText(getString(com.tibco.tibbr.android.R.string.no_more_annaouncements_text));
                        } else {
                            seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
                        }
                        // Switches the footer from the loading view back to the button.
                        if (footerSwitcher.getCurrentView() == loadingView) {
                            footerSwitcher.showPrevious();
                        }
                    }
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the start of a finger-driven scroll schedules an arc menu refresh, and only
                // while the overlay is visible.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                	
                	 if(overlayContainer.getVisibility() == View.VISIBLE) {
 	    	       	   ((MainActivity)activityContext).scheduleArcMenuRefresh();
 	   		        }
                	
                }     
                
                
                
            }
        });

         // The task reports back through onNetworkChecked, since this fragment is its INetChecker;
         // it runs with no arguments.
         loadMessagesTask = new NetworkCheckTask(this,activityContext);
         loadMessagesTask.execute(new Object[0]);

    }

    /**
     * A full reload sets the flag, reattaches the adapter and calls loadMessages(false), the
     * argument used for full loads; true is used when more rows are requested.
     */
    private void showMessageList() {
        initialLoadDone = true;
        messageList.setAdapter(messageAdapter);
        messageAdapter.loadMessages(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering, such as for a receiver that was never registered, is
        // caught and printed.
        try {
            activityContext.unregisterReceiver(this.refreshReceiver);
            activityContext.unregisterReceiver(this.notifyReceiver);
            activityContext.unregisterReceiver(this.deleteReceiver);
            activityContext.unregisterReceiver(this.addMessageReceiver);
            activityContext.unregisterReceiver(this.shareMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defers a full reload to uiHandler under loadedWhat.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Message msg = new Message();
            msg.what = loadedWhat;
            uiHandler.sendMessage(msg);
        }
    };

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Removes the message last opened through openMessage, on the assumption that this is
            // the one just deleted.
            messageAdapter.remove(selectedMessage);
            messageList.invalidate();
            // When the last row is gone, the empty view is hidden and the see-more button shows
            // the no-messages text with the list still visible.
            if (messageAdapter != null && messageAdapter.self.isEmpty()) {
                getListView().getEmptyView().setVisibility(View.GONE);
                seeMoreButton.setVisibility(View.VISIBLE);
                seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_messages_text));
                seeMoreButton.setVisibility(View.VISIBLE);
                seeMoreButton.setText(context
                        .getString(com.tibco.tibbr.android.R.string.no_messages_text));
                customMessageContainer.setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);
            }
        }
    };




    /**
     * Only redraws the current rows, with no reload.
     */
    private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            messageAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Takes the "messageModel" extra as a Message2 and passes it to uiHandler under
     * newMessageWhat.
     */
    private BroadcastReceiver addMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Message msg = new Message();
            msg.what = newMessageWhat;
            Bundle bundle = intent.getExtras();
            msg.obj = (Message2) bundle.get("messageModel");
            uiHandler.sendMessage(msg);

        }
    };

    /**
     * Finds the shared message in MessagePostTask.messageCache by the "messageId" extra, which
     * defaults to 0 when missing.
     */
    private BroadcastReceiver shareMessageReceiver = new BroadcastReceiver() {

        // Holds the most recent cache lookup; it is replaced on each broadcast.
        private Message2 cachedMessage;

        public void onReceive(Context context, Intent intent) {
            Message msg = new Message();

            msg.what = sharedMessageWhat;
            int messageId = intent.getIntExtra("messageId", 0);
            cachedMessage = (Message2) MessagePostTask.messageCache.get(messageId);
            msg.obj = cachedMessage;
            uiHandler.sendMessage(msg);
        }
    };

    // Applies the list updates posted by the broadcast receivers
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Full reload, the same steps as showMessageList.
            if (msg.what == loadedWhat) {

                initialLoadDone = true;
                messageList.setAdapter(messageAdapter);
                messageAdapter.loadMessages(false);

            } else if (msg.what == newMessageWhat) {
                // Emptiness is captured before the insert so the branch below runs only when this
                // new message is the first row.
                boolean wasEmpty = messageAdapter.isEmpty();
                // Index 0 puts the new message at the top.
                messageAdapter.insertItem(msg.obj, 0);
                messageAdapter.notifyDataSetChanged();
                // If the list was empty and no load is shown in the footer, the empty view gives
                // way to the list, and the button shows a non-clickable end-of-list text.
                if (wasEmpty && !messageAdapter.isEmpty() && footerSwitcher.getCurrentView() != loadingView) {
                    messageAdapter.listDelegate.getListView().getEmptyView()
                            .setVisibility(View.GONE);
                    messageAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                    messageAdapter.listDelegate
                            .getSeeMoreButton()
                            .setText(activityContext.getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
                    messageAdapter.listDelegate.getCustomMessageContainer()
                            .setVisibility(View.GONE);
                    messageAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
                    messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
                }
            } else if (msg.what == sharedMessageWhat) {
                // Shared messages go to the top with no empty-state handling.
                messageAdapter.insertItem(msg.obj, 0);
                messageAdapter.notifyDataSetChanged();
            }
        }
    };

    private View.OnClickListener seeMoreListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cleared before requesting more rows, the same as the scroll-triggered path.
            initialLoadDone = false;
            messageAdapter.loadMessages(true);

        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This method is called when a request has failed
     *
     * @param responseData The response data from this request
     * @param request      The request that this is a response to
     */
    @Override
    public void onRequestFailed(Object responseData, IURLRequest request) {
    }

    /**
     * This method is called when a request has succeeded
     *
     * @param request The request that has completed
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public ListView getListView() {
        // The adapter reaches the list and its empty view through this accessor.
        return messageList;
    }

    @Override
    public Button getSeeMoreButton() {
        // The adapter sets the end-of-list text and clickability through this button.
        return seeMoreButton;
    }

    @Override
    public ViewSwitcher getFooterSwitcher() {
        // The adapter can switch the footer between the button and the loading view through this
        // switcher.
        return footerSwitcher;
    }

    @Override
    public boolean isRefreshing() {
        // Returns initialLoadDone, which is true after a full reload and false after a paging
        // request.
        return initialLoadDone;
    }

    @Override
    public void clearRefreshing() {
        // Lets the adapter reset the flag that isRefreshing reports.
        initialLoadDone = false;

    }

    @Override
    public RelativeLayout getCustomMessageContainer() {
        // The container shown when nothing can be displayed, such as offline with no cache.
        return customMessageContainer;
    }

}
