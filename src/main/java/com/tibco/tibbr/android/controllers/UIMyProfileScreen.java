/*
 * Shows the logged-in user's own profile as a fragment: a header with the person's details sits
 * above a paged list of their messages, with a see-more footer and pull-to-refresh.
 * onActivityCreated builds the list, adapter, header and footer, registers six broadcast
 * receivers, and last starts a network check. Its result in onNetworkChecked either loads live
 * data or fills the list from cached JSON files. Receivers post codes to messageHandler, which
 * reloads, inserts at the top or updates the header. The adapter calls back through the
 * IListDelegate and IRequestDelegate methods, sharing the canLoadMore flag and the footer views.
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
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.helpers.PersonInfoContainerNew;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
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
 * Acts as the list delegate and request delegate handed to MessageDataSource and
 * PersonInfoContainerNew, and as the list's position listener.
 */
public class UIMyProfileScreen extends Fragment implements IListDelegate, INetChecker, IRequestDelegate, ExtendedListView.OnPositionChangedListener {

    public PersonInfoContainerNew personInfoContainer;
    private Message2 selectedMessage;
    /**
     * Static, so it outlives this fragment; openMessage clears it and stores only the message
     * being opened, keyed by its id, before starting a detail screen.
     */
    public static HashMap selectedMessages = new HashMap();
    protected MessageDataSource messageAdapter;
    private ExtendedListView listView;
    private TextView followingsTextView;

    private Button seeMoreButton;
    private View loadingView;
    private ViewSwitcher footerSwitcher;

    private int userId;
    private User personDetails;
    private String personName;
    private RelativeLayout customMessageContainer;
    private EmptyListHelper listHelper;
    /**
     * Set true before each reload from the start and false before each load-more request; the
     * adapter reads it through isRefreshing and clears it through clearRefreshing.
     */
    boolean canLoadMore;
    private View headerView;
    private FrameLayout mainFrame;
    private RelativeLayout loadingContainer;
    private RelativeLayout loadingViewContainer;
    private NetworkCheckTask loadTask;
    private TibbrUtils httpHelper;
    /**
     * Codes checked by messageHandler; refreshCode is also the request code passed to
     * startActivityForResult in openMessage, and 36 is used literally for the profile image
     * update.
     */
    private final int refreshCode = 11;
    private int addMessageCode = 4;

    protected int shareMessageCode = 2;

    Context context;

    public UIMyProfileScreen() {

    }

    /**
     * Loads the next page on a see-more tap, the same call the scroll listener makes at the end of
     * the list; canLoadMore is cleared first so the adapter sees a load-more, not a reload.
     */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            if (view == seeMoreButton) {
                canLoadMore = false;
                messageAdapter.loadMessages(true);
            }
        }
    };

    /**
     * Looks up the shared message in MessagePostTask.messageCache by the intent's messageId (0
     * when the extra is absent) and passes it to messageHandler, which inserts it at the top.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {

        private Message2 sharedMessage;

        public final void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = shareMessageCode;

            int shareId = intent.getIntExtra("messageId", 0);
            sharedMessage = (Message2) MessagePostTask.messageCache.get(shareId);

            message.obj = sharedMessage;
            messageHandler.sendMessage(message);
        }
    };

    /**
     * Opens the tapped row with the reply box closed.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            openMessage(position, false);
        }
    };
    /**
     * Asks messageHandler to reload the list from the start.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = refreshCode;
            messageHandler.sendMessage(message);

        }
    };
    /**
     * Every receiver and onRequestFinished route list and header changes through here, so they run
     * in order on the thread this handler is bound to.
     */
    private Handler messageHandler = new Handler() {
        public final void handleMessage(Message message) {

            // Re-attaches the adapter and reloads from the first page.
            if (message.what == refreshCode) {
                canLoadMore = true;

                listView.setAdapter(messageAdapter);
                messageAdapter.loadMessages(false);

            } else if (message.what == addMessageCode) {

                // New posts and shares both go in at index 0, so they show directly under the
                // header.
                messageAdapter.insertItem(message.obj, 0);
                messageAdapter.notifyDataSetChanged();
            } else if (message.what == shareMessageCode) {

                messageAdapter.insertItem(message.obj, 0);
                messageAdapter.notifyDataSetChanged();
            } else if (message.what == 36) {
                // Sent by myProfileReceiver.
                personInfoContainer.showLocalProfileImage(true);
            }
            else {
                // Any other code, such as the 0 sent from onRequestFinished after person details
                // arrive, refreshes the followings count; nothing happens until personDetails is
                // set.
                if (personDetails != null) {
                    followingsTextView.setText("" + personDetails.idolsCount);
                }
            }
        }
    };

    /**
     * Repopulates the header from the user's own data and redraws the rows.
     */
    BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {

            personInfoContainer.populateSelfView();
            messageAdapter.notifyDataSetChanged();
            listView.invalidate();
            listView.postInvalidate();
        }
    };


    /**
     * The broadcast carries no id, so this removes selectedMessage, the message last opened
     * through openMessage.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {

            messageAdapter.remove(selectedMessage);
            listView.invalidate();

        }
    };


    /**
     * Expects a Message2 in the "messageModel" extra; getExtras() must not be null here.
     */
    private BroadcastReceiver addReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {

            Message message = new Message();
            message.what = addMessageCode;
            message.obj = (Message2) intent.getExtras().get("messageModel");
            messageHandler.sendMessage(message);

        }
    };


    /**
     * Forwards code 36 so the header shows the local profile image.
     */
    private BroadcastReceiver myProfileReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {

            Message message = new Message();
            message.what = 36;
            messageHandler.sendMessage(message);

        }
    };

    /**
     * Only inflates the layout and keeps the activity as context; the views are wired in
     * onActivityCreated, because getView() returns the inflated view only after this method
     * returns.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.list_messages, container, false);
        context = getActivity();
        httpHelper = new TibbrUtils(context);

        return contentView;
    }


    /**
     * Marks the message read, makes it the only entry in selectedMessages and opens a detail
     * screen for a result with refreshCode. Query-type messages go to UIQueryMessageDetailScreen,
     * all others to UIReplyScreen, each with the same extras: position, messageId,
     * isOpenReplyContainer and the screen tag.
     */
    public final void openMessage(int position, boolean openReplyContainer) {

        // Once a header is added, listView.getAdapter() returns the header-wrapping adapter, so
        // the raw click position maps to the right message.
        selectedMessage = ((Message2) listView.getAdapter().getItem(position));
        if (mainFrame.getVisibility() == View.VISIBLE) {
            ((MainActivity) context).adjustArcMenuLayout();
        }

        // A null item opens nothing.
        if (selectedMessage != null) {

            // messageType must be non-null here.
            if (!selectedMessage.messageType.equalsIgnoreCase("query")) {

                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                Intent intent = new Intent(context, UIReplyScreen.class);
                Bundle bundle = new Bundle();
                selectedMessages.clear();
                selectedMessages.put(selectedMessage.id, selectedMessage);
                bundle.putInt("position", position);
                bundle.putBoolean("isOpenReplyContainer", openReplyContainer);
                bundle.putInt("messageId", selectedMessage.id);
                bundle.putString("screen", "UIMYPROFILESCREEN");
                intent.putExtras(bundle);
                startActivityForResult(intent, refreshCode);
            } else {

                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                selectedMessages.clear();
                selectedMessages.put(selectedMessage.id, selectedMessage);
                Intent intent = new Intent(context, UIQueryMessageDetailScreen.class);
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putInt("messageId", selectedMessage.id);
                bundle.putBoolean("isOpenReplyContainer", openReplyContainer);
                bundle.putString("screen", "UIMYPROFILESCREEN");
                intent.putExtras(bundle);

                startActivityForResult(intent, refreshCode);

                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();
            }

        }

    }

    @Override
    public final void onPositionChanged(ExtendedListView listView,
                        int position, View v) {
        // Passes the scroller position straight to TibbrUtils.
        httpHelper.updateScrollerItem(listView, position, v);

    }


    @Override
    public final void onNetworkChecked(Object resultObject) {
        // Online: fetches the profile header, attaches the adapter and loads the first page.
        // Offline: the list and header are built from the user's cache directory.
        if (resultObject.equals(NetworkCheckTask.ConnectionState.NETOK)) {

            // Online
            personInfoContainer.fetchPersonInfoByName(AppConstants.personInfoComponent);

            listView.setAdapter(messageAdapter);
            canLoadMore = true;
            messageAdapter.loadMessages(false);

        } else {

            // Offline

            NetworkState.isConnected = false;

            // For user id 7 this reads cacheDirectory + "/.user/.7/.messages"; the header banner
            // comes from the sibling ".wallbanner" file.
            ArrayList<JSONObject> filesList = httpHelper.listCachedResponses(AppConstants.cacheDirectory + "/.user/." + AppSettings.getLoggedInUserId() + "/.messages");

            JSONObject cachedPeopleJsonObject = TibbrUtils.readCachedResponse(AppConstants.cacheDirectory
                    + "/.user/." + AppSettings.getLoggedInUserId() + "/.wallbanner");

            // If either cache is missing, the loading view and list are hidden and the custom
            // message container is shown.
            if (filesList == null || cachedPeopleJsonObject == null) {

                loadingViewContainer.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                customMessageContainer.setVisibility(View.VISIBLE);

            } else {
                User user = new User(cachedPeopleJsonObject);
                personInfoContainer.person = user;
                personInfoContainer.populateView();
                listView.setAdapter(messageAdapter);
                // read all the files

                for (int i = filesList.size() - 1; i >= 0; i--) {


                    // The loop runs from the last file to the first, so files [a, b, c] are added
                    // as c, b, a.
                    Message2 message2 = new Message2(filesList.get(i), context);
                    messageAdapter.add(message2);

                }
            }
        }
    }

    /**
     * Wires everything in order: views, pull-to-refresh, adapter, footer, header, scroll listener
     * and receivers. The network check starts last because onNetworkChecked uses all of these.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        AppSettings.setCurrentUrl(context.getResources().getString(R.string.about_page_menu_title));

        // The list must carry the id android.R.id.list in list_messages.
        listView = (ExtendedListView) getView().findViewById(android.R.id.list);

        listHelper = new EmptyListHelper(context);
        customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        customMessageContainer.bringToFront();
        // Every profile request below uses the logged-in user's id.
        userId = AppSettings.getLoggedInUserId();

        // Shows the activity's arc menu and title bar and blanks the title.
        if (context instanceof MainActivity) {

            mainFrame = ((MainActivity) context).arcMenuLayout;
            mainFrame.setVisibility(View.VISIBLE);
            ((MainActivity) context).titleLayout.setVisibility(View.VISIBLE);
            ((MainActivity) context).showNotificationBadge();
            ((MainActivity) context).screenTitle.setText("");


        }

        loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);

        /*** Pull Down to Refresh Feature ***/
        ((MainActivity) context).refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        ((MainActivity) context).refreshLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black, R.color.orange_notification);
        ((MainActivity) context).refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (mainFrame.getVisibility() == View.VISIBLE) {
                    ((MainActivity) context).adjustArcMenuLayout();
                }

                boolean tabletOnlineConnected = false;
                // Only the presence of active network info is checked; if there is none, both
                // refresh indicators are stopped and nothing loads.
                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (conMgr.getActiveNetworkInfo() != null) {
                    tabletOnlineConnected = true;
                }
                if (!tabletOnlineConnected) {

                    listView.onRefreshComplete();
                    ((MainActivity) context).refreshLayout.setRefreshing(false);

                } else {

                    // Builds a fresh header helper over the same headerView, so the profile is
                    // fetched again along with the first page of messages.
                    personInfoContainer = new PersonInfoContainerNew(context, headerView, userId, UIMyProfileScreen.this, UIMyProfileScreen.this);
                    personInfoContainer.fetchPersonInfoByName(AppConstants.personInfoComponent);
                    // GET messages
                    canLoadMore = true;
                    messageAdapter.loadMessages(false);

                    messageAdapter.notifyDataSetChanged();
                }
            }
        });

        listView.setOnPositionChangedListener(this);
        listView.setOnItemClickListener(itemClickListener);
        // The loading container stands in for the list while the adapter is empty.
        listView.setEmptyView(loadingViewContainer);

        ArrayList<Message2> messages = new ArrayList<Message2>();

        // Starts with an empty list; this fragment is passed in as the list delegate and also set
        // as the request delegate.
        messageAdapter = new MessageDataSource(context, R.layout.list_row_messages_new, messages, -1, -1, userId, this);
        messageAdapter.listKey = "loadMessages";
        messageAdapter.requestDelegate = this;
        messageAdapter.setNotifyOnChange(true);
        messageAdapter.senderFilter = "MYPROFILESCREEN";

        seeMoreButton = (Button) View.inflate(context, R.layout.view_see_more, null);
        loadingView = View.inflate(context, R.layout.view_loading, null);

        // Child 0 is the see-more button and child 1 the loading view; the scroll listener calls
        // showPrevious to go from the loading view back to the button.
        footerSwitcher = new ViewSwitcher(context);
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);

        seeMoreButton.setOnClickListener(seeMoreClickListener);

        // Header and footer are added non-selectable, before any setAdapter call made later in
        // onNetworkChecked or messageHandler.
        listView.addFooterView(footerSwitcher, null, false);

        headerView = View.inflate(context, R.layout.view_header_for_userwall_mobile_new, null);
        followingsTextView = (TextView) headerView.findViewById(R.id.peopleFollowingsTextView);
        personInfoContainer = new PersonInfoContainerNew(context, headerView, userId, this, this);
        listView.addHeaderView(headerView, null, false);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                       int totalItemCount) {

                // Auto-paging starts only past 15 rows, counting the header and footer. When
                // lastSortId equals totalItemCount - 2 (say 18 of 20), no load is made and the
                // spinner is switched back to the button. Otherwise a load starts once the last
                // row is visible, lastSortId differs from the last visible position + 2 (19 + 2 =
                // 21 with 20 rows), and no load is already showing.
                if (totalItemCount > 15 && messageAdapter != null) {

                    if (messageAdapter.lastSortId != totalItemCount - 2) {
                        if ((listView.getLastVisiblePosition() + 1) == totalItemCount) {
                            if (((listView.getLastVisiblePosition() + 2) != messageAdapter.lastSortId) && (footerSwitcher.getCurrentView() != loadingView))
                            {
                                canLoadMore = false;
                                messageAdapter.loadMessages(true);
                            }
                        }
                    } else {
                        if (footerSwitcher.getCurrentView() == loadingView) {
                            footerSwitcher.showPrevious();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // A finger-driven scroll schedules an arc menu refresh, but only while the menu is
                // visible.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    if (mainFrame.getVisibility() == View.VISIBLE) {
                        ((MainActivity) context).scheduleArcMenuRefresh();
                    }
                }

            }
        });


        // Each receiver is registered with the app broadcast permission, so only senders holding
        // it reach them; all six are unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refreshmywall");
        context.registerReceiver(refreshReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("TIBBR_PROFILE_CHANGE");
        context.registerReceiver(profileChangeReceiver, filter2, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("refreshmywallaftermessagedelete");
        context.registerReceiver(deleteReceiver, intentFilter1, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.tibco.tibbr.android.sharePostMessageModel");
        context.registerReceiver(shareReceiver, intentFilter2, AppConstants.APP_BROADCAST_PERMISSION, null);


        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("com.tibco.tibbr.android.addPostMessageModel");
        context.registerReceiver(addReceiver, intentFilter3, AppConstants.APP_BROADCAST_PERMISSION, null);


        IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("com.tibco.tibbr.android.controllers.tablet.natives.four.MyProfile");
        context.registerReceiver(myProfileReceiver, intentFilter4, AppConstants.APP_BROADCAST_PERMISSION, null);

        // The check reports back through onNetworkChecked.
        loadTask = new NetworkCheckTask(this, context);
        loadTask.execute();
    }

    @Override
    public ListView getListView() {
        return listView;

    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rows are redrawn on return from a detail screen only if the adapter's self list already
        // has items.
        if ((messageAdapter != null)
                && (!messageAdapter.self.isEmpty())) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        // A "person_details" tag stores the fetched person and login, redraws the rows and sends
        // code 0 so the handler updates the followings count. A request with no tag hides the list
        // and shows the custom message; other tags are ignored.
        if (request != null) {

            String requestName = request.getRequestTag();

            if (requestName != null) {
                if (requestName.equalsIgnoreCase("person_details")) {
                    personDetails = personInfoContainer.person;
                    personName = personDetails.login;
                    messageAdapter.notifyDataSetChanged();
                    messageHandler.sendEmptyMessage(0);
                }
            } else {
                listView.setVisibility(View.GONE);
                customMessageContainer.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {


    }

    @Override
    public final void onPause() {
        // Hides a still-visible loading overlay, then runs finalization and garbage collection.
        super.onPause();

        if (loadingContainer.getVisibility() == View.VISIBLE) {

            loadingContainer.setVisibility(View.GONE);
        }

        System.runFinalization();
        System.gc();
    }

    @Override
    public final void onDestroy() {
        if (loadingContainer.getVisibility() == View.VISIBLE) {

            loadingContainer.setVisibility(View.GONE);
        }

        // Unregistering assumes onActivityCreated registered these receivers; unregistering one
        // that was never registered throws IllegalArgumentException.
        context.unregisterReceiver(refreshReceiver);
        context.unregisterReceiver(deleteReceiver);
        context.unregisterReceiver(profileChangeReceiver);
        context.unregisterReceiver(addReceiver);
        context.unregisterReceiver(shareReceiver);
        context.unregisterReceiver(myProfileReceiver);
        super.onDestroy();
    }

    /**
     * The adapter reads and clears canLoadMore through these two methods, and reaches the footer
     * and the empty-message view through the getters below.
     */
    @Override
    public final boolean isRefreshing() {
        return canLoadMore;
    }

    @Override
    public final void clearRefreshing() {
        canLoadMore = false;
    }

    @Override
    public final Button getSeeMoreButton() {
        return seeMoreButton;
    }

    @Override
    public final ViewSwitcher getFooterSwitcher() {
        return footerSwitcher;
    }

    @Override
    public final RelativeLayout getCustomMessageContainer() {
        return customMessageContainer;
    }


}
