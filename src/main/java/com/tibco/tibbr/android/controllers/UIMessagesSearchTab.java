/*
 * Shows search results in a list that is filled page by page through SearchAdapter2.
 * onActivityCreated registers two broadcast receivers, builds a footer that switches between a
 * see-more button and a loading view, and sets an empty adapter with initialLoadPending set.
 * onNetworkChecked then loads the first page once the network reports NETOK. A search broadcast
 * stores the query on the adapter and reloads from the first page, a clear broadcast empties the
 * list, and scrolling to the end of a list longer than ten rows asks for the next page. Tapping a
 * result opens a reply screen with request code 31, and onDestroy unregisters the two receivers.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.callback.BitmapAjaxCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.adapters.SearchAdapter2;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * 
 * This class represent ListFragment for Search functionality.
 * It will show the search results in list format.
 *
 */
public class UIMessagesSearchTab extends ListFragment implements
        IListDelegate, INetChecker, IRequestDelegate, Retryable {

    /** The search active. */
    public static boolean searchActive = false;
    /**
     * Set from getActivity() in onCreateView and used later for toasts, intents, the adapter and
     * EmptyListHelper, so onCreateView must run before onActivityCreated uses it.
     */
    private Context context = null;
    /**
     * Set true in onActivityCreated and cleared once onNetworkChecked has started the first page,
     * so the first page loads only once.
     */
    private boolean initialLoadPending = false;
    private Message2 selectedMessage;
    private ListView listView;
    private SearchAdapter2 searchAdapter;
    private EmptyListHelper messageHelper;
    private RelativeLayout customMessageContainer;
    private RelativeLayout loadingContainer;
    private RelativeLayout loadingView;
    /**
     * Set true when scrolling starts a next-page load and reset only in onRetry, so repeated
     * scroll callbacks at the bottom do not call loadPage(true) again meanwhile.
     */
    boolean loadingMore;
    private Button seeMoreButton;
    /**
     * Returned by isRefreshing; every assignment in this class sets it to false.
     */
    boolean seeMoreFlag = false;
    private ViewSwitcher footerSwitcher;
    private View loadingFooter;
    /** The selected messages. */
    public static HashMap selectedMessages = new HashMap();

    /**
     * Inflates view on the given layout container.
     *
     * @param inflater
     *            The layout inflater.
     * @param container
     *            The view group container.
     * @param savedInstanceStae
     *            The saved instance state.
     * @return The custom view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceStae) {
        // The inflated layout must contain the customMessageContainer, loadingContainer and
        // loading_view_container views that onActivityCreated looks up.
        View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_search, container, false);
        context = getActivity();
        return view;
    }

    /*
     * (non-Javadoc)
     * @see com.tibco.tibbr.android.contracts.INetChecker#onNetworkChecked(java.lang.Object)
     */
    @Override
    public void onNetworkChecked(Object result) {
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            // Two cases start the first page: an earlier request that is neither pending nor
            // running while the initial load is still pending, or no request at all; both clear
            // the list first so that old rows are not kept.
            if (initialLoadPending && searchAdapter.searchRequest != null
                    && searchAdapter.searchRequest.getStatus() != AsyncTaskBase.Status.PENDING
                    && searchAdapter.searchRequest.getStatus() != AsyncTaskBase.Status.RUNNING) {
                searchAdapter.clear();
                searchAdapter.loadPage(false);
                initialLoadPending = false;
            }
            // With no request created yet, the first page is fetched and initialLoadPending is
            // cleared, so a later NETOK does not repeat the load.
            if (searchAdapter.searchRequest == null) {
                searchAdapter.clear();
                searchAdapter.loadPage(false);
                initialLoadPending = false;
            }
        } else {
            // Any other state only shows a short toast and leaves initialLoadPending as it was, so
            // a later NETOK can still trigger the first load.
            Toast.makeText(
                    this.context,
                    this.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Listener for item click.
     */
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The footer is added as not selectable, so taps reach this listener only for result
            // rows.
            selectedMessage = (Message2) parent.getAdapter().getItem(position);
            if (selectedMessage != null) {
                // The static map is cleared before the put, so it holds at most the one tapped
                // message, keyed by its id.
                selectedMessages.clear();
                selectedMessages.put(selectedMessage.id, selectedMessage);
                // A parentId of -1 marks a top-level message that opens UIReplyScreen with only
                // its id; any other value opens UIScreenSingleReply with both the parent id and
                // the message id.
                if (selectedMessage.parentId != -1) {
                    Intent intent = new Intent(context,
                            UIScreenSingleReply.class);
                    intent
                            .putExtra("screen", "SearchScreen4");
                    intent.putExtra("parentId", selectedMessage.parentId);
                    intent.putExtra("messageId", selectedMessage.id);
                    startActivityForResult(intent, 31);
                } else {
                    Intent intent = new Intent(context, UIReplyScreen.class);
                    intent
                            .putExtra("screen", "SearchScreen4");
                    intent.putExtra("messageId", selectedMessage.id);
                    startActivityForResult(intent, 31);
                }
            }
        }
    };

    /*
     * Registers the broadcast receivers and sets up the list, its footer
     * and the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tibco.tibbr.android.controllers.notifySearchString");
        // The receiver gets only broadcasts from senders holding the app broadcast permission;
        // both receivers must be unregistered in onDestroy.
        getActivity().registerReceiver(searchReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");
        getActivity().registerReceiver(clearListReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        messageHelper = new EmptyListHelper(context);

        customMessageContainer = (RelativeLayout) this.getView().findViewById(
                com.tibco.tibbr.android.R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        customMessageContainer.bringToFront();

        loadingContainer = (RelativeLayout) this.getView().findViewById(
                com.tibco.tibbr.android.R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);
        loadingView = (RelativeLayout) this.getView().findViewById(
                com.tibco.tibbr.android.R.id.loading_view_container);
        listView = getListView();
        // The loading view is the list's empty view; it is hidden at the end of this method and
        // shown again by loadingHandler when a new search starts.
        listView.setEmptyView(loadingView);

        seeMoreButton = (Button) View.inflate(getActivity(),
                com.tibco.tibbr.android.R.layout.view_see_more, null);
        loadingFooter = View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_loading, null);
        // The button is child 0 and the loading footer child 1, so showPrevious in the scroll
        // listener returns to the button.
        footerSwitcher = new ViewSwitcher(getActivity());
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingFooter);
        seeMoreButton.setVisibility(View.GONE);
        seeMoreButton.setOnClickListener(seeMoreClickListener);
        // Added before setListAdapter and marked not selectable so the footer never counts as a
        // result for clicks.
        listView.addFooterView(footerSwitcher, null, false);
        ArrayList arraylist = new ArrayList();
        searchAdapter = new SearchAdapter2(context, arraylist, this, this);
        searchAdapter.callback = this;
        searchAdapter.setNotifyOnChange(true);
        searchAdapter.clear();
        // Marks the first page as still to load; onNetworkChecked performs it when the network is
        // available.
        initialLoadPending = true;
        setListAdapter(searchAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer. For example, with 11 rows and last visible
                // position 10, 10 + 1 equals 11, so loadPage(true) runs unless row 10 is the
                // adapter's selectedIndex or a load is already running.
                if (totalItemCount > 10 && searchAdapter != null) {
                    if ((listView.getLastVisiblePosition() + 1) == totalItemCount) {
                        if (listView.getLastVisiblePosition() != searchAdapter.selectedIndex) {
                            if (!loadingMore) {
                                loadingMore = true;
                                seeMoreFlag = false;
                                searchAdapter.loadPage(true);
                            }
                        }
                    }
                } else {
                    // With ten rows or fewer, each scroll callback switches the footer back to the
                    // button and shows the no-more-results text.
                    if (footerSwitcher.getCurrentView() == loadingFooter)
                        footerSwitcher.showPrevious();
                    seeMoreButton.setVisibility(View.VISIBLE);
                    seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_result_text));
                }
            }
        });
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Listener for see more button click.
     */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the scroll path, a click does not check or set loadingMore, so each click
            // calls loadPage(true).
            seeMoreFlag = false;
            searchAdapter.loadPage(true);
        }
    };

    /** The search receiver. */
    BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String query = intent.getStringExtra("searchQuery");
            if (query != null) {
                // Shows the loading view through the handler; the list is then cleared and the new
                // query set on the adapter before the first page is requested, so that page uses
                // the new query.
                loadingHandler.sendEmptyMessage(0);
                searchAdapter.clear();
                searchAdapter.query = query;
                // Broadcasts without a searchQuery extra are ignored and the current results stay.
                searchAdapter.loadPage(false);

            }
        }
    };

    /** The clear list receiver. */
    BroadcastReceiver clearListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (searchAdapter != null) {
                // Besides clearing, the adapter is told of the change explicitly and the loading
                // view is hidden, so the list shows neither old rows nor a spinner.
                searchAdapter.clear();
                searchAdapter.notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
            }
        }
    };

    /** The loading handler. */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            loadingView.setVisibility(View.VISIBLE);
        }
    };

    /*
     * Unregisters the broadcast receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered on the activity in onActivityCreated and are unregistered
        // from the same activity here.
        getActivity().unregisterReceiver(searchReceiver);
        getActivity().unregisterReceiver(clearListReceiver);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        // Clears the shared bitmap cache of the AQuery callback before passing the low-memory
        // event on.
        BitmapAjaxCallback.clearCache();
        super.onLowMemory();
    }

    /**
     * Get the see more button.
     *
     * @return the see more button.
     */
    @Override
    public Button getSeeMoreButton() {
        // Returns the button built in onActivityCreated, null before that method has run.
        return seeMoreButton;
    }

    /**
     * Get the footer switcher.
     *
     * @return the footer switcher.
     */
    @Override
    public ViewSwitcher getFooterSwitcher() {
        // Returns the footer switcher built in onActivityCreated, null before that method has run.
        return footerSwitcher;
    }

    /**
     * Get the seemore button flag.
     *
     * @return the seemore flag.
     */
    @Override
    public boolean isRefreshing() {
        // Since this class only assigns false to seeMoreFlag, this returns true only if code
        // outside this class sets the flag.
        return seeMoreFlag;
    }

    /**
     * Reset the seemore button flag.
     *
     */
    @Override
    public void clearRefreshing() {
        seeMoreFlag = false;
    }

    /**
     * Get the custom message container.
     *
     * @return the custom message container.
     */
    @Override
    public RelativeLayout getCustomMessageContainer() {
        // Returns the container that onActivityCreated hides and brings to the front of the
        // layout.
        return customMessageContainer;
    }

    /*
     * Resets the loading flag so that scrolling can load the next page again.
     */
    @Override
    public void onRetry() {
        // Only clears loadingMore, so the next scroll to the bottom of a long enough list can call
        // loadPage(true) again.
        loadingMore = false;
    }

    /*
     * (non-Javadoc)
     * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished
     * (com.tibco.tibbr.android.contracts.IURLRequest)
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed(java
     * .lang.Object, com.tibco.tibbr.android.contracts.IURLRequest)
     */
    @Override
    public void onRequestFailed(Object response, IURLRequest request) {
    }
}
