/*
 * Shows a scrolling list of messages in a MessageDataSource adapter. The first page loads once a
 * NetworkCheckTask reports a connection; when it doesn't, cached JSON responses are loaded
 * instead. onActivityCreated looks up the views, builds the adapter and list footer, and registers
 * broadcast receivers. Some receivers hand their work to messageHandler, which reloads the adapter
 * or inserts a message at the top; others change the adapter directly. The fragment is the
 * adapter's list delegate: it gives the adapter the list view, footer switcher, see-more button
 * and message container, and reports the adapterAttached flag through isRefreshing. Opening a row
 * puts it in the static messagesById map and starts a detail activity with request code 11; the
 * result of that activity updates the row's reply count.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.request.MessagePostTask;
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

import org.json.JSONObject;

/**
 * Fragment showing the company stream messages.
 * 
 */
public class UICompanyStream extends Fragment implements
        ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker,IRequestDelegate {

    /** The message last opened from this screen, keyed by its id. */
    public static HashMap messagesById = new HashMap<Integer, Message2>();

    /** The list view messages. */
    private ExtendedListView listView;

    /**
     * Shown instead of the list when there is no connection and nothing is cached. It is brought
     * to front so it draws over the list, and is hidden again whenever rows appear.
     */
    RelativeLayout customMessageContainer;
    private RelativeLayout loadingContainer;

    /** The network check started when the screen is created. */
    private NetworkCheckTask loadTask;

    private TextView loadingText;

    /** The loading view . */
    private RelativeLayout loadingViewContainer;

    /** The context. */
    Context hostContext;

    /**
     * Created in onActivityCreated with an empty backing list. The receivers, handler and scroll
     * listener below use it after that call has run.
     */
    private MessageDataSource messageAdapter;

    /**
     * Built in onCreateView from the host activity. It updates the scroll bar panel and reads
     * cached responses from the company stream cache directory when offline.
     */
    private TibbrUtils streamCache;
    

    private EmptyListHelper contextHelper;

    /** The see more button. */
    Button seeMoreButton;

    public Button newMessagesButton;

    /**
     * Holds seeMoreButton as its first child and loadingFooter as its second. While loadingFooter
     * is the current view a page load is taken to be in progress, and the scroll listener and
     * handler check for this.
     */
    private ViewSwitcher footerSwitcher;

    private View loadingFooter;

    private FrameLayout contentFrame;

    /**
     * The row last opened through openMessage. onActivityResult writes the returned reply count
     * into it, and deleteMessageReceiver removes it from the adapter.
     */
    private Message2 selectedMessage;
    
    /**
     * messageHandler tells its three cases apart by these what codes: 2 updates, 3 reloads, 4
     * adds. They must stay distinct.
     */
    protected int updateMessageWhat = 2;

    /**
     * What for handler.
     */
    private int setAdapterWhat = 3;

    private int addMessageWhat = 4;

    /**
     * Reload Company stream.
     */
    private void reloadAdapter() {
        // Sets the flag first so isRefreshing reports true to the adapter during this load. The
        // see-more and scroll paths clear it and pass true to loadMessages instead.
        adapterAttached = true;
        listView.setAdapter(messageAdapter);
        messageAdapter.loadMessages(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container. hostContext and streamCache
        // are set here because onActivityCreated, which runs later, depends on both.
        View view = inflater.inflate(R.layout.list_messages, container, false);
        hostContext = getActivity();
        streamCache = new TibbrUtils(hostContext);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the request code used when opening a message
        if (requestCode == 11) {
            if(data!= null){
            // A default of -1 marks a missing extra, so only counts of zero or more are applied.
            // For example, replyCount 3 sets selectedMessage.repliesCount to 3 and redraws the
            // rows.
            int messageReplyCount = data.getIntExtra("replyCount", -1);
            if (selectedMessage != null && messageReplyCount >= 0) {
                selectedMessage.repliesCount = messageReplyCount;
                messageAdapter.notifyDataSetChanged();
            }
            }else{
                // When the activity returns no data, the selected row is just redrawn.
                if(selectedMessage != null){
                    selectedMessage.repliesCount = selectedMessage.repliesCount;
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Open Message and Close Replies if open.
     * 
     * @param position
     *            the position
     * @param isOpenReplyContainer
     *            the is open reply container
     */
    public void openMessage(int position, boolean isOpenReplyContainer) {
        selectedMessage = (Message2) getListView().getAdapter().getItem(
                position);
        // If the arc menu container is showing, its layout is adjusted before the detail screen
        // opens.
        if(contentFrame.getVisibility() == View.VISIBLE){
            ((MainActivity)hostContext).adjustArcMenuLayout();
        }
        if (selectedMessage != null) {
            String messageType = selectedMessage.messageType;
            // Query messages open UIQueryMessageDetailScreen and all other types open
            // UIReplyScreen. Both branches mark the message read, clear its flags and pass the
            // same extras.
            if (!messageType.equalsIgnoreCase("query")) {

                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                // Clearing before the put leaves exactly one entry, the opened message, keyed by
                // the same id that is sent as messageId.
                messagesById.clear();
                messagesById.put(selectedMessage.id, selectedMessage);
                Intent intent = new Intent(hostContext, UIReplyScreen.class);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
                bundle.putInt("messageId", selectedMessage.id);
                bundle.putString("screen", "UICOMPANYSTREAM");
                intent.putExtras(bundle);
                // Request code 11 is what onActivityResult checks for to apply the returned reply
                // count.
                startActivityForResult(intent, 11);
                HashMap<String, String> kwargs = new HashMap<String, String>();
                kwargs.put("parent_id",
                        String.valueOf(AppSettings.getLoggedInUserId()));

            } else {
                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                messagesById.clear();
                messagesById.put(selectedMessage.id, selectedMessage);
                Intent intent = new Intent(hostContext, UIQueryMessageDetailScreen.class);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putInt("messageId", selectedMessage.id);
                bundle.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
                bundle.putString("screen", "UICOMPANYSTREAM");
                intent.putExtras(bundle);
                startActivityForResult(intent, 11);
                HashMap<String, String> kwargs = new HashMap<String, String>();
                kwargs.put("parent_id",
                        String.valueOf(AppSettings.getLoggedInUserId()));
            }
        }
    }

    /** Loads more messages when the see more button is tapped. */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            // Clearing the flag makes isRefreshing report false while the next page is requested.
            adapterAttached = false;
            messageAdapter.loadMessages(true);

        }
    };

    /** The item click listener. */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(final AdapterView<?> parent,
                final View view, final int position, final long id) {
            // A plain row tap opens the message with the reply container closed.
            openMessage(position, false);
        }
    };

    /**
     * The Broadcast Receiver.
     */
    private BroadcastReceiver refreshWallReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Sends what 3 so messageHandler rebuilds the adapter and reloads it from the start.
            Message msg = new Message();
            msg.what = setAdapterWhat;
            messageHandler.sendMessage(msg);

        }

    };

    /**
     * The Broadcast Receiver.
     */
    private BroadcastReceiver deleteMessageReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
                // The broadcast carries no id, so the row removed is selectedMessage, the one last
                // opened from this screen.
                messageAdapter.remove(selectedMessage);
            listView.invalidate();
            // Once the last row is gone, the loading empty view is hidden. The footer button then
            // shows the no-messages text and the list stays visible, so that text is what the user
            // sees.
            if(messageAdapter != null && messageAdapter.self.isEmpty()){
                getListView().getEmptyView().setVisibility(View.GONE);
                seeMoreButton.setVisibility(View.VISIBLE);
                seeMoreButton.setText(getString(R.string.no_messages_text));
                seeMoreButton.setVisibility(View.VISIBLE);
                seeMoreButton.setText(context.getString(R.string.no_messages_text));
                customMessageContainer.setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * The Broadcast Receiver.
     */
    private BroadcastReceiver wallNotifyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The adapter's data is left as it is and only the rows are redrawn.
            messageAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The Broadcast Receiver.
     */
    private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {

            // The new message travels in the "messageModel" extra and is sent as what 4, which
            // makes the handler insert it at the top.
            Message msg = new Message();
            msg.what = addMessageWhat;
            Bundle bundle = intent.getExtras();
            Message2 messageModel = (Message2) bundle.get("messageModel");
            msg.obj = messageModel;
            messageHandler.sendMessage(msg);
        }

    };

    /**
     * The Broadcast Receiver.
     */
    private BroadcastReceiver messageDetailReceiver = new BroadcastReceiver() {
        // The message is looked up by the "messageId" extra in MessagePostTask.messageCache,
        // defaulting to id 0. Whatever that lookup returns is sent as what 2.
        private Message2 messageModel;
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            Message msg = new Message();
            msg.what = updateMessageWhat;
            int messageId = intent.getIntExtra("messageId", 0);
            messageModel = (Message2) MessagePostTask.messageCache.get(messageId);
            msg.obj = messageModel;
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * The handler.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            // what 3 reattaches and reloads the adapter, what 4 inserts a new message at index 0,
            // and what 2 inserts an updated message at index 0.
            if (msg.what == setAdapterWhat) {
                adapterAttached = true;
                listView.setAdapter(messageAdapter);
                messageAdapter.loadMessages(false);
            } else if (msg.what == addMessageWhat) {
                // Emptiness is recorded before the insert, so the branch below runs only when this
                // message is the first row.
                boolean wasEmpty = messageAdapter.isEmpty();
                messageAdapter.insertItem(msg.obj, 0);
                messageAdapter.notifyDataSetChanged();
                // Runs only when the list goes from empty to one row and no page load is showing.
                // It swaps the empty view for the list and turns the footer into an unclickable
                // no-more-messages label.
                if (wasEmpty && !messageAdapter.isEmpty() && footerSwitcher.getCurrentView() != loadingFooter) {
                messageAdapter.listDelegate.getListView().getEmptyView()
                        .setVisibility(View.GONE);
                messageAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                messageAdapter.listDelegate.getSeeMoreButton().setText(
                        hostContext.getString(R.string.no_more_messages_text));
                messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(
                        View.GONE);
                messageAdapter.listDelegate.getListView().setVisibility(
                        View.VISIBLE);
                messageAdapter.listDelegate.getSeeMoreButton().setClickable(
                        false);
            }
            }
            else if(msg.what == updateMessageWhat){
                // The message from the cache lookup is inserted at the top like a new post. The
                // existing rows are left unchanged.
                messageAdapter.insertItem(msg.obj,0);
                messageAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks up views through getView, so it relies on onCreateView having returned the
        // inflated layout.
        newMessagesButton = (Button) getView().findViewById(R.id.showNewMessages);
        newMessagesButton.setVisibility(View.GONE);
        contextHelper = new EmptyListHelper(hostContext);
        listView = (ExtendedListView) getView().findViewById(
                android.R.id.list);
        // Hook-up scrolling listener
        listView.setOnPositionChangedListener(this);
        
        loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
        
        loadingContainer = (RelativeLayout) getView().findViewById(
                R.id.loadingContainer);
        loadingText = (TextView) getView().findViewById(
                R.id.loadingText);
        loadingContainer.setVisibility(View.GONE);
        listView.setFocusable(true);
        listView.setClickable(true);

        // Records this screen's menu title as the app's current URL setting.
        AppSettings.setCurrentUrl(hostContext.getResources().getString(
                R.string.company_stream_menu_title));

        ((MainActivity)hostContext).refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        ((MainActivity)hostContext).refreshLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black,
                R.color.orange_notification);
        
        ((MainActivity)hostContext).refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh first adjusts the arc menu if it is showing. With no active
                // network it stops both refresh indicators and shows a toast; otherwise it hides
                // the new-messages button and reloads the adapter.
                if(contentFrame.getVisibility() == View.VISIBLE){
                    ((MainActivity)hostContext).adjustArcMenuLayout();
                }
                    ConnectivityManager cm = 
                            (ConnectivityManager)hostContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if(cm.getActiveNetworkInfo() == null){
                        listView.onRefreshComplete();
                        ((MainActivity)hostContext).refreshLayout.setRefreshing(false);
                        Toast.makeText(hostContext, hostContext.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
                    }else{
                if(newMessagesButton.getVisibility() == View.VISIBLE){
                    newMessagesButton.setVisibility(View.GONE);
                }
                reloadAdapter();
            }
            }
        });

        // Registers four receivers with the app broadcast permission, so only senders holding that
        // permission reach them. onDestroy unregisters them.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("refreshmywall");
        hostContext.registerReceiver(refreshWallReceiver, iFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter deleteMessageiFilter = new IntentFilter();
        deleteMessageiFilter.addAction("refreshmywallaftermessagedelete");
        hostContext.registerReceiver(deleteMessageReceiver, deleteMessageiFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter notifyFilter = new IntentFilter();
        notifyFilter
                .addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        hostContext.registerReceiver(wallNotifyReceiver, notifyFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        
        IntentFilter addPostFilter = new IntentFilter();
        addPostFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
        hostContext.registerReceiver(addPostReceiver, addPostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        
        // Outside MainActivity contentFrame stays unset, yet the refresh, scroll and open paths
        // read its visibility.
        if (hostContext instanceof MainActivity) {
            contentFrame = ((MainActivity) hostContext).arcMenuLayout;
            contentFrame.setVisibility(View.VISIBLE);
            ((MainActivity) hostContext).titleLayout.setVisibility(View.VISIBLE);
            ((MainActivity) hostContext).showNotificationBadge();
            
            ((MainActivity) hostContext).screenTitle.setText("");
            ((MainActivity) hostContext).menuBackButton.setVisibility(View.GONE);
            ((MainActivity) hostContext).menuBarContainer.setVisibility(View.VISIBLE);
            ((MainActivity) hostContext).menuButton.setVisibility(View.GONE);
        }
        // Brought to front so the offline message draws above the list when it is shown.
        customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        customMessageContainer.bringToFront();

        ArrayList<Message2> streamList = new ArrayList<Message2>();
        messageAdapter = new MessageDataSource(
                hostContext, R.layout.list_row_messages_new, streamList, -1,
                -1, -1, this);
        messageAdapter.isRefreshing = false;
        messageAdapter.listKey = "loadMessages";
        messageAdapter.requestDelegate = this;
        messageAdapter.setNotifyOnChange(true);
        messageAdapter.listType = "TIBBR_MESSAGES";
        messageAdapter.filterType = -910;
        messageAdapter.senderFilter = "COMPANYSTREAMMESSAGE";
        // Builds the footer. The see-more button also serves as the end-of-list and no-messages
        // label, and loadingFooter is swapped in during page loads.
        seeMoreButton = (Button) View.inflate(hostContext, R.layout.view_see_more, null);
        seeMoreButton.setTag("seeMore");
        loadingFooter = View.inflate(hostContext, R.layout.view_loading, null);
        loadingFooter.setTag("progress");
       
        footerSwitcher = new ViewSwitcher(hostContext);
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingFooter);
        seeMoreButton.setOnClickListener(seeMoreClickListener);
        // The footer is added before any setAdapter call and is passed as not selectable, so
        // tapping it never reaches itemClickListener.
        listView.addFooterView(footerSwitcher, null, false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // loadingViewContainer shows while the adapter has no rows, which covers the first load.
        listView.setEmptyView(loadingViewContainer);
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                // State 1 is SCROLL_STATE_TOUCH_SCROLL. When the user starts dragging, the arc
                // menu refresh is scheduled if that menu is showing.
                case 1:
                    if(contentFrame.getVisibility() == View.VISIBLE){
                        ((MainActivity)hostContext).scheduleArcMenuRefresh();
                    }
                    break;
                default:
                    break;
                }
            }
            /**
             * Shows the end-of-list text once all messages are loaded, otherwise
             * loads the next page when the last row becomes visible.
             */
            @Override
            public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Paging is only considered past 15 rows. If lastSortId equals totalItemCount - 2
                // (for example 20 with 22 rows), the footer shows the end text. Otherwise, when
                // the last row is visible (position 21 of 22) and 23 differs from lastSortId, the
                // next page is loaded.
                if(totalItemCount > 15 && messageAdapter != null){
                    if(messageAdapter.lastSortId == totalItemCount - 2){
                        seeMoreButton.setVisibility(View.VISIBLE);
                        if(messageAdapter.listType.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")){
                            seeMoreButton.setText(UICompanyStream.this.getString(R.string.no_more_annaouncements_text));
                        }else{
                            seeMoreButton.setText(UICompanyStream.this.getString(R.string.no_more_messages_text));
                        }
                        // If a load was still showing the progress footer, the switcher goes back
                        // to the button so the end text can be seen.
                        if(footerSwitcher.getCurrentView() == loadingFooter){
                            footerSwitcher.showPrevious();
                                }
                    }
                    else if(listView.getLastVisiblePosition() + 1 == totalItemCount &&
                            ((listView.getLastVisiblePosition() + 2) != messageAdapter.lastSortId)){
                            // Skips the request while the progress footer is showing, so repeated
                            // scroll events don't start a second load.
                            if(footerSwitcher.getCurrentView() != loadingFooter){
                                adapterAttached = false;
                            messageAdapter.loadMessages(true);
                        }
                    }
                }
            }

        });
        // The check runs as a task and its result arrives in onNetworkChecked, which starts the
        // first load.
        loadTask = new NetworkCheckTask(this, hostContext);
        loadTask.execute();
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
        // The catch keeps this inside onDestroy, but any calls after the one that threw are
        // skipped.
        try {
            hostContext.unregisterReceiver(refreshWallReceiver);
            hostContext.unregisterReceiver(wallNotifyReceiver);
            hostContext.unregisterReceiver(deleteMessageReceiver);
            hostContext.unregisterReceiver(addPostReceiver);
            hostContext.unregisterReceiver(messageDetailReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** Updates the scroll bar panel for the given position. */
    @Override
    public final void onPositionChanged(final ExtendedListView listView,
            final int position, final View scrollBarPanel) {
        // Delegates to streamCache to refresh the scroll bar panel for the row at the given
        // position.
        streamCache.updateScrollerItem(listView, position, scrollBarPanel);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public void onNetworkChecked(final Object successful) {
        // On NETOK the shared connected flag is set and the adapter reloads. Otherwise cached
        // responses are read from the companystream cache directory.
        if (successful.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            NetworkState.isConnected = true;
            reloadAdapter();
        } else {
            NetworkState.isConnected = false;
            ArrayList<JSONObject> cachedResponses = streamCache.listCachedResponses(AppConstants.cacheDirectory + "/.companystream");
                if (cachedResponses != null) {
                    listView.setAdapter(messageAdapter);
                    // Cached responses are added from last to first, so [a, b, c] goes into the
                    // adapter as c, b, a.
                    for (int i = cachedResponses.size() - 1; i >= 0 ; i--) {
                        Message2 messageModel = new Message2(
                                cachedResponses.get(i), hostContext);
                        messageAdapter.add(messageModel);
                    }
                } else {
                    // With nothing cached, the loading view and list are hidden and the custom
                    // message container is shown.
                    loadingViewContainer.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    customMessageContainer.setVisibility(View.VISIBLE);
                }
        }
    }

    @Override
    public void onRequestFailed(Object response, IURLRequest request) {}

    @Override
    public void onRequestFinished(IURLRequest request) {}

    @Override
    public Button getSeeMoreButton() {
        return seeMoreButton;
    }

    @Override
    public ViewSwitcher getFooterSwitcher() {
        return footerSwitcher;
    }

    /**
     * Set by reloadAdapter and the what 3 handler case, and cleared by the see-more tap, the
     * scroll-triggered load and clearRefreshing. The adapter reads it through isRefreshing.
     */
    boolean adapterAttached;

    @Override
    public boolean isRefreshing() {
        return adapterAttached;
    }

    @Override
    public RelativeLayout getCustomMessageContainer() {
        return customMessageContainer;
    }
    
    @Override
    public void clearRefreshing() {
        adapterAttached = false;
    }

    @Override
    public ListView getListView() {
        return listView;
    }
}
