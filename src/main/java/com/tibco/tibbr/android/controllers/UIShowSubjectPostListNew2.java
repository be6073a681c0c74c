/*
 * Shows the message wall of one subject as a fragment. onCreateView reads the subject id, and
 * onActivityCreated builds the list, its see-more/loading footer and the MessageDataSource
 * adapter, then starts a NetworkCheckTask. Its onNetworkChecked callback either loads messages
 * from the server or fills the list from the subject's cached JSON responses. Broadcasts for
 * refresh, delete, new post, shared post and SSL alerts reach receivers that either change the
 * adapter directly or post a Message to uiHandler. The adapter reads the IListDelegate getters and
 * the isLoading flag, and the receivers registered in onStart/onResume must stay paired with the
 * unregister calls in onStop/onPause.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import com.androidquery.callback.BitmapAjaxCallback;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UIShowSubjectPostListNew2 extends Fragment implements
        ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate {
    /**
     * Static, so it is shared by every instance; openMessage clears it and puts only the tapped
     * message, keyed by its id.
     */
    public static HashMap selectedMessageMap = new HashMap();
    public Button showNewMessagesButton;
    Context hostContext;
    /**
     * Reported to the adapter through isRefreshing(): set true before a full reload (broadcast
     * refresh, pull-to-refresh) and false before a see-more page load; clearRefreshing resets it.
     */
    boolean isLoading;
    public SlidingDrawer messageActionDrawer;
    private TibbrUtils listHelper;
    private Button seeMoreButton;
    private ViewSwitcher footerSwitcher;
    private RelativeLayout customMessageContainer;
    private RelativeLayout loadingViewContainer;
    private RelativeLayout loadingContainer;
    private EmptyListHelper connectionHelper;
    private ExtendedListView messageList;
    private View loadingView;
    private NetworkCheckTask requestHelper;
    private MessageDataSource messageAdapter;
    private Message2 selectedMessage;
    private String apiVersion;
    private Float apiVersionValue;
    private User selectedUser;
    private int subjectId;
    /**
     * Becomes true once messageList has been found in onActivityCreated.
     */
    public boolean listReady = false;
    /**
     * Message.what codes that uiHandler dispatches on; the receivers post these so the adapter
     * changes run on the handler's thread.
     */
    private int addPostMessageWhat = 4;
    private int refreshWhat = 5;
    private int unusedWhat = 6;
    protected int sharePostWhat = 2;
    /**
     * uiHandler shows the certificate error dialog for this code.
     */
    public final int showAlertWhat = 35;
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(final View v) {
            // Cleared before loadMessages(true), the same order the scroll listener uses for its
            // automatic page load.
            isLoading = false;
            messageAdapter.loadMessages(true);
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> adapter,
                final View view, final int position, final long id) {
            openMessage(position, false);
        }
    };
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The reload is handed to uiHandler, which rebinds the adapter and calls
            // loadMessages(false).
            Message xwhat = new Message();
            xwhat.what = refreshWhat;
            uiHandler.sendMessage(xwhat);
        }
    };
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Removes selectedMessage, the last message opened through openMessage, not a message
            // named in the intent, so this depends on openMessage having run.
            messageAdapter.remove(selectedMessage);
            messageList.invalidate();
        }
    };
    private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            Message xwhat = new Message();
            xwhat.what = addPostMessageWhat;
            // If the intent carries no extras, getExtras() returns null and this line throws.
            Message2 the_message = (Message2) intent.getExtras().get("messageModel");

            xwhat.obj = the_message;
            uiHandler.sendMessage(xwhat);
        }
    };

    private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
        private Message2 the_message;

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            Message xwhat = new Message();
            xwhat.what = sharePostWhat;

            // Shared posts arrive by id only; the model is then looked up by that id in
            // MessagePostTask.messageCache rather than carried in the intent.
            final int messageId = intent.getIntExtra("messageId", 0);
            the_message = (Message2) MessagePostTask.messageCache.get(messageId);
            xwhat.obj = the_message;
            uiHandler.sendMessage(xwhat);
        }
    };

    private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            Message xwhat = new Message();

            xwhat.what = showAlertWhat;
            uiHandler.sendMessage(xwhat);
        }
    };
    private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> list,
                final View view, final int position, final long id) {
            selectedUser = (User) list.getAdapter().getItem(position);
            // Nothing happens when the adapter has no item at that position.
            if (selectedUser != null) {
                // On a tablet the people wall gets the user id, login and full name. On a phone the
                // pager gets the whole User model, with request code 31.
                if (TibbrUtils.isTablet(hostContext)) {
                    Intent netIntent = new Intent(hostContext,
                            UIPeopleWallScreen.class);
                    netIntent.putExtra("userId", selectedUser.id);
                    netIntent.putExtra("userName", selectedUser.login);
                    netIntent.putExtra("displayName", selectedUser.fullName);
                    netIntent.putExtra("isFromPeopleMenu", true);
                    startActivity(netIntent);
                } else {
                    Intent userWallIntent = new Intent(hostContext,
                            UIUserWallScreenPager.class);
                    userWallIntent.putExtra("userModel", selectedUser);
                    startActivityForResult(userWallIntent, 31);
                }
            }
        }
    };
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment, so the
     * updates below run there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            if (msg.what == refreshWhat) {
                // A full reload: isLoading is set and the adapter rebound before loading from the
                // start.
                isLoading = true;
                messageList.setAdapter(messageAdapter);
                messageAdapter.loadMessages(false);
            } else if (msg.what == addPostMessageWhat) {
                // Taken before the insert so the code can tell whether this post made the first
                // row; e.g. 0 rows, then one inserted, gives wasEmpty true and a non-empty
                // adapter.
                boolean wasEmpty = messageAdapter != null && messageAdapter.isEmpty();
                if (messageAdapter != null) {
                    messageAdapter.insertItem(msg.obj, 0);
                    messageAdapter.notifyDataSetChanged();
                }

                // wasEmpty is only true when messageAdapter is non-null, so this check cannot
                // dereference null; while the footer shows the loading view the layout changes are
                // skipped.
                if (wasEmpty && !messageAdapter.isEmpty()) {
                    if (footerSwitcher.getCurrentView() == loadingView) {
                        return;
                    }

                    // With this post the first one: hide the empty view and the custom message, show the
                    // list, and turn see-more into a non-clickable "no more messages" label.
                    messageAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
                    messageAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                    messageAdapter.listDelegate.getSeeMoreButton().setText(hostContext
                            .getString(R.string.no_more_messages_text));
                    messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                    messageAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
                    messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
                }

            } else if (msg.what == sharePostWhat) {
                // Shared posts go to the top like new posts, without the empty-list layout
                // changes; this branch expects messageAdapter to be set.
                messageAdapter.insertItem(
                        msg.obj, 0);
                messageAdapter.notifyDataSetChanged();

            } else if (msg.what == showAlertWhat) {
                new CertificateErrorDialog(hostContext)
                        .show();
            }
        }
    };

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_subject_list_messages, container, false);
        // The fragment must be created with arguments holding "subjectId"; with no arguments
        // getArguments() returns null and this throws. The id picks the cache folder and is passed
        // to the adapter.
        subjectId = getArguments().getInt("subjectId");

        hostContext = getActivity();
        // Used for the scroll-bar panel and for reading cached responses.
        listHelper = new TibbrUtils(this.hostContext);

        return view;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Query messages go to UIQueryMessageDetailScreen after being marked read with flags 0; other
     * types go to UIReplyScreen, whose path also publishes the map to
     * UISubjectWallScreen.sessionValues. Both start for result with request code 11 and pass
     * position, messageId, isOpenReplyContainer and screen.
     */
    public final void openMessage(final int position, final boolean isOpenReplyContainer) {
        selectedMessage = (Message2) messageList.getAdapter()
                .getItem(position);
        if (selectedMessage != null) {
            // Compared case-insensitively; a null messageType would throw here.
            if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
                Intent messageIntent = new Intent(hostContext,
                        UIReplyScreen.class);
                Bundle messageExtras = new Bundle();
                selectedMessageMap.clear();
                selectedMessageMap.put(selectedMessage.id, selectedMessage);
                UISubjectWallScreen.sessionValues = selectedMessageMap;
                messageExtras.putInt("position", position);
                messageExtras.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
                messageExtras.putInt("messageId", selectedMessage.id);
                messageExtras.putString("screen", "UISubjectWallScreen");
                messageIntent.putExtras(messageExtras);
                startActivityForResult(messageIntent, 11);
            } else {
                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                selectedMessageMap.clear();
                selectedMessageMap.put(selectedMessage.id, selectedMessage);
                Intent messageIntent = new Intent(hostContext,
                        UIQueryMessageDetailScreen.class);
                Bundle messageExtras = new Bundle();
                messageExtras.putInt("position", position);
                messageExtras.putInt("messageId", selectedMessage.id);
                messageExtras.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
                messageExtras.putString("screen", "UISubjectWallScreen");
                messageIntent.putExtras(messageExtras);
                startActivityForResult(messageIntent, 11);
                HashMap params = new HashMap();
                params.put("parent_id",
                        String.valueOf(AppSettings.getLoggedInUserId()));
            }
        }
    }

    @Override
    public final void onPositionChanged(final ExtendedListView listView, final int position,
            final View scrollBarPanel) {
        // The scroll-bar panel update is delegated to TibbrUtils.
        listHelper.updateScrollerItem(listView, position, scrollBarPanel);
    }

    @Override
    public final void onNetworkChecked(final Object obj) {
        // NetworkState.isChecking is cleared on both branches, so a later check can start.
        if (obj.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            NetworkState.isChecking = false;
            messageList.setAdapter(messageAdapter);
            messageAdapter.loadMessages(false);
        } else {

            NetworkState.isChecking = false;

            // Offline: fall back to the cached messages of this subject
            final ArrayList<JSONObject> cachedMessages = this.listHelper
                    .listCachedResponses(AppConstants.cacheDirectory + "/.subject/."
                            +
                            this.subjectId + "/.messages");

            if (cachedMessages != null) {
                this.messageList.setAdapter(this.messageAdapter);

                // Walks the cache backwards, so responses [A, B, C] are added as C, B, A.
                for (int index = cachedMessages.size() -
                        1; index >= 0; --index) {

                    final Message2 message = new Message2(
                            cachedMessages.get(index), this.hostContext);

                    this.messageAdapter.add(message);
                }
            } else {
                // No cache: the list is hidden and the custom message container shown in its
                // place.
                messageList.setVisibility(View.GONE);
                customMessageContainer.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        connectionHelper = new EmptyListHelper(hostContext);

        showNewMessagesButton = (Button) getView().findViewById(R.id.showNewMessages);

        showNewMessagesButton.setVisibility(View.GONE);

        messageList = (ExtendedListView) getView()
                .findViewById(android.R.id.list);
        messageList.setOnPositionChangedListener(this);
        listReady = true;

        loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);

        apiVersion = AppSettings.getApiVersion();

        // Only the first three characters are parsed, e.g. "4.1.2" becomes "4.1" and 4.1f; a
        // string that isn't a number there makes Float.valueOf throw NumberFormatException.
        if (apiVersion.length() > 3) {
            apiVersion = apiVersion.substring(0, 3);
        }

        apiVersionValue = Float.valueOf(apiVersion);

        messageActionDrawer = ((SlidingDrawer) getView().findViewById(R.id.messageActionSlidingDrawer));

        messageList.setOnRefreshListener(new ExtendedListView.OnRefreshListener() {

            @Override
            public final void onRefresh() {

                // Pull-to-refresh checks connectivity itself; when offline it ends the refresh
                // header with onRefreshComplete and shows a toast instead of loading.
                ConnectivityManager connectivityManager = (ConnectivityManager) hostContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                    messageList.onRefreshComplete();
                    Toast.makeText(hostContext,
                            hostContext
                            .getString(R.string.no_internet_connection_error_text),
                            Toast.LENGTH_SHORT).show();
                } else {
                    messageList.setAdapter(messageAdapter);
                    isLoading = true;
                    messageAdapter.loadMessages(false);
                }
            }
        });

        customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        // Raised above the list so the custom message draws on top when shown.
        customMessageContainer.bringToFront();

        ArrayList<Message2> messages = new ArrayList<Message2>();
        // This fragment is passed as the last argument and also set as requestDelegate, so adapter
        // callbacks come back here.
        messageAdapter = new MessageDataSource(
                hostContext, R.layout.list_row_messages_new,
                messages, -1, subjectId, -1, this);

        messageAdapter.listKey = "loadMessages";
        messageAdapter.requestDelegate = this;
        messageAdapter.setNotifyOnChange(true);
        messageAdapter.senderFilter = "SUBJECTWALLSCREEN";

        seeMoreButton = (Button) View.inflate(hostContext,
                R.layout.view_see_more, null);
        // The tags tell the two footer children apart: "seeMore" and "progress".
        seeMoreButton.setTag("seeMore");

        loadingView = View.inflate(hostContext, R.layout.view_loading,
                null);
        loadingView.setTag("progress");

        // Child 0 is the see-more button and child 1 the loading view; a ViewSwitcher starts on
        // its first child, and showPrevious returns to see-more.
        footerSwitcher = new ViewSwitcher(hostContext);
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);

        seeMoreButton.setOnClickListener(seeMoreClickListener);

        // Added as not selectable, so taps on the footer are not item clicks and only the button's
        // own listener reacts.
        messageList.addFooterView(footerSwitcher, null, false);
        messageList.setOnItemClickListener(itemClickListener);
        // 1 is ListView.CHOICE_MODE_SINGLE.
        messageList.setChoiceMode(1);

        // The loading container stands in while the adapter has no rows.
        messageList.setEmptyView(loadingViewContainer);

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public final void onScrollStateChanged(final AbsListView view,
                    final int scrollState) {
            }

            @Override
            public final void onScroll(final AbsListView view,
                    final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {
                // Paging starts only past 15 rows. When lastSortId equals totalItemCount - 2 the
                // end is reached: the label reads "no more messages" and the footer flips back.
                // Otherwise, e.g. with 22 items, last visible position 21 (21 + 1 == 22),
                // lastSortId not 23 and no loading view showing, the next page is requested; the
                // loading-view check stops repeated scroll events from starting a second load.
                if (totalItemCount > 15 && messageAdapter != null) {

                    if (messageAdapter.lastSortId != (totalItemCount - 2)) {
                        if ((messageList.getLastVisiblePosition() + 1) == totalItemCount
                                && (messageList.getLastVisiblePosition() + 2) != messageAdapter.lastSortId
                                && footerSwitcher.getCurrentView() != loadingView) {

                            isLoading = false;
                            messageAdapter.loadMessages(true);
                        }
                    } else {
                        seeMoreButton.setVisibility(View.VISIBLE);
                        seeMoreButton.setText(getString(R.string.no_more_messages_text));

                        if (footerSwitcher.getCurrentView() == loadingView) {
                            footerSwitcher.showPrevious();
                        }
                    }
                }
            }
        });

        // Started last because onNetworkChecked uses messageList and messageAdapter, which must
        // already be set above.
        requestHelper = new NetworkCheckTask(this, this.hostContext);
        requestHelper.execute(new Object[0]);
    }

    @Override
    public ListView getListView() {
        return messageList;
    }

    @Override
    public final void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshmywall");

        // Registered with the app broadcast permission, so only senders holding it reach the
        // receiver; each of these four is unregistered in onStop.
        hostContext.registerReceiver(refreshReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter deleteFilter = new IntentFilter();
        deleteFilter.addAction("refreshmywallaftermessagedelete");

        hostContext.registerReceiver(deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.addPostMessageModel");

        hostContext.registerReceiver(addPostReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

        filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.sharePostMessageModel");

        hostContext.registerReceiver(sharePostReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    public final void onResume() {
        IntentFilter filter;
        super.onResume();

        // An "isMessageDeleted" flag on the host activity's intent removes selectedMessage, which
        // is only set once openMessage has run in this instance.
        if (getActivity().getIntent().getExtras() != null &&
                getActivity().getIntent().getExtras()
                .getBoolean("isMessageDeleted")) {

            messageAdapter.remove(selectedMessage);
            messageAdapter.setNotifyOnChange(true);
        }

        // Redraws rows only when the adapter holds items.
        if (messageAdapter != null &&
                !messageAdapter.self.isEmpty()) {

            messageAdapter.notifyDataSetChanged();
        }

        filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.SSLALERT");

        // Registered on resume and unregistered in onPause, keeping the pair balanced.
        getActivity().registerReceiver(sslAlertReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

        new CertificateErrorDialog(hostContext)
                .show();
    }

    @Override
    public void onLowMemory() {
        // Drops AQuery's in-memory bitmap cache when the system is low on memory.
        BitmapAjaxCallback.clearCache();
        super.onLowMemory();
    }

    /**
     * Required by IRequestDelegate; request results need no action here.
     */
    @Override
    public void onRequestFinished(final IURLRequest urlRequest) {
    }

    @Override
    public void onRequestFailed(final Object obj, final IURLRequest urlRequest) {
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }

        System.runFinalization();
        System.gc();

        if (messageAdapter != null) {
            // Cancels the adapter's request still in flight so it doesn't finish after the screen
            // is paused.
            if (messageAdapter.messageRequest != null) {
                messageAdapter.messageRequest.cancel(true);
            }
        }

        getActivity().unregisterReceiver(sslAlertReceiver);
    }

    @Override
    public final void onStop() {
        // AQuery's file cache is cleaned only when this activity is the root of its task.
        if (getActivity().isTaskRoot()) {
            AQUtility.cleanCacheAsync(getActivity());
        }

        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(deleteReceiver);
        getActivity().unregisterReceiver(addPostReceiver);
        hostContext.unregisterReceiver(sharePostReceiver);

        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }

        System.runFinalization();
        System.gc();

        super.onStop();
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
    public final boolean isRefreshing() {
        // Read by the adapter to tell a full reload from a page load.
        return isLoading;
    }

    @Override
    public final void clearRefreshing() {
        isLoading = false;
    }

    @Override
    public final RelativeLayout getCustomMessageContainer() {
        return customMessageContainer;
    }

}
