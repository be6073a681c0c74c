/*
 * Searches for subjects and lists them as UserProfile rows through a SearchAdapter, with paging
 * driven from a footer. Queries arrive as broadcasts carrying a "searchQuery" extra: each one
 * empties the adapter, sets its query and loads the first page, and a second broadcast empties the
 * list. The footer is a ViewSwitcher that holds a see-more button and a loading view. Scrolling to
 * the end of a list with more than 10 items, or tapping see more, calls loadPage(true). The
 * fragment passes itself to the adapter's constructor, and its interface methods return the footer
 * views and the see-more and loading flags. Both receivers are registered in onActivityCreated and
 * unregistered in onDestroy, and tapping a row opens the subject's wall screen.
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
import com.tibco.tibbr.android.adapters.SearchAdapter;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.UserProfile;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Controller for the subject search tab
 */
public class UISubjectSearchTab extends ListFragment implements
        IListDelegate, INetChecker, Retryable {

    /**
     * Search active flag
     */
    public static boolean searchActive = false;

    /**
     * See more indicator
     */
    boolean seeMoreRequested = false;

    /**
     * Seemore button for search
     */
    private Button seeMoreButton;

    /**
     * Custom message container
     */
    private RelativeLayout customMessageContainer;

    /**
     * Adapter for Search
     */
    private SearchAdapter adapter;

    /**
     * Initial Load flag
     */
    private boolean initialLoad = false;

    /**
     * Helper for the empty list
     */
    private EmptyListHelper searchHelper;

    /**
     * Context of the fragment
     */
    private Context context = null;

    /**
     * Listview
     */
    private ListView listView;

    /**
     * Loading Container
     */
    private RelativeLayout loadingContainer;

    /**
     * View Switcher for the loading view footer
     */
    private ViewSwitcher footerSwitcher;

    /**
     * Loading view at bottom
     */
    private View loadingView;

    /**
     * Loading more indicator
     */
    boolean loadingMore;

    /**
     * Empty view of the list
     */
    private RelativeLayout emptyView;

    /**
     * Handler that shows the empty view
     */
    private Handler handler = new Handler() {

        // Created on the thread that builds the fragment, so the empty view is shown from a queued
        // message on that thread.
        @Override
        public final void handleMessage(final Message msg) {

            // Shows the loading view while new results are fetched.
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Broadcast receiver that receives a search query and performs the search
     */
    BroadcastReceiver searchReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {

            // Intents without the extra are ignored, so the current results stay in place.
            String message = intent.getStringExtra("searchQuery");

            if (message != null) {

                // Display the empty view while the new results load
                handler.sendEmptyMessage(0);
                // Fire the query requested for searching
                adapter.clear();
                // The query is set before loadPage so the first page is fetched for the new text.
                adapter.query = message;
                adapter.loadPage(false);
            }
        }
    };

    /**
     * Broadcast receiver for clearing the list view data.
     */
    BroadcastReceiver clearReceiver = new BroadcastReceiver() {

        // Also registered in onActivityCreated.
        @Override
        public final void onReceive(final Context context, final Intent intent) {

            // This receiver is registered before the adapter is created in onActivityCreated, so
            // the adapter can still be null when a broadcast arrives.
            if (adapter != null) {

                adapter.clear();
                adapter.notifyDataSetChanged();
                // Hides the loading view, which leaves an empty list with no spinner.
                emptyView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View R = inflater.inflate(com.tibco.tibbr.android.R.layout.list_search, container, false);
        context = getActivity();
        return R;
    }


    /**
     * Called with the result of a network check. When the connection is OK it loads the first page
     * if no request has been made yet, or, during the initial load, if the earlier request has
     * finished. Otherwise it shows a toast. For example, on the first check after creation the
     * request is null, so page one loads and initialSubjects... initialLoad becomes false.
     */
    @Override
    public final void onNetworkChecked(final Object result) {

        // Checking for the network connection
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {

            emptyView.setVisibility(View.VISIBLE);

            // Reload only if no request is pending or running

            if (initialLoad) {

                // A request that is still PENDING or RUNNING is left alone, which avoids firing a
                // duplicate first-page load.
                if ((adapter.request != null)
                        && ((adapter.request.getStatus() != AsyncTaskBase.Status.PENDING) && (adapter.request.getStatus() != AsyncTaskBase.Status.RUNNING))) {

                    adapter.clear();
                    adapter.loadPage(false);
                    initialLoad = false;
                }
            }

            // With no request made yet, the first page is loaded whether or not this is the
            // initial load.
            if (adapter.request == null) {

                adapter.clear();
                adapter.loadPage(false);

                initialLoad = false;
            }

        } else {

            // Displaying the toast message that there is no internet connection
            Toast.makeText(context,
                    getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
                    Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Receivers for search queries and for clearing the list
        IntentFilter filter = new IntentFilter();
        // Both receivers require the app broadcast permission from the sender, so only broadcasts
        // from holders of that permission are delivered.
        filter.addAction("com.tibco.tibbr.android.controllers.notifySearchString");
        getActivity().registerReceiver(searchReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter clearFilter = new IntentFilter();
        clearFilter.addAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");
        getActivity().registerReceiver(clearReceiver, clearFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        searchHelper = new EmptyListHelper(context);

        customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        // Keeps the custom message container drawn above the list when it becomes visible.
        customMessageContainer.bringToFront();
        emptyView = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);
        listView = getListView();
        // Rows open the subject wall screen through itemClickListener.
        listView.setOnItemClickListener(itemClickListener);

        // Setting the empty view to be displayed intially
        listView.setEmptyView(emptyView);

        // The adapter starts with an empty list, and pages are added to it by loadPage.
        ArrayList<UserProfile> subjects = new ArrayList<UserProfile>();
        this.adapter = new SearchAdapter(context,
                subjects, this, this);
        this.adapter.setNotifyOnChange(true);

        seeMoreButton = (Button) View.inflate(getActivity(),
                com.tibco.tibbr.android.R.layout.view_see_more, null);
        loadingView = View.inflate(getActivity(),
                com.tibco.tibbr.android.R.layout.view_loading, null);

        // Child 0 is the see-more button and child 1 is the loading view, so showPrevious returns
        // from the loading view to the button.
        footerSwitcher = new ViewSwitcher(getActivity());
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);

        seeMoreButton.setVisibility(View.GONE);
        seeMoreButton.setOnClickListener(this.seeMoreListener);

        // Added as a non-selectable footer, so it counts in totalItemCount but cannot be clicked
        // as a row.
        listView.addFooterView(footerSwitcher, null, false);

        adapter.clear();
        // Marks the first load as pending, so that onNetworkChecked starts it once the network is
        // reported OK.
        initialLoad = true;
        this.setListAdapter(adapter);

        // On scroll Listener for the listview
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // With more than 10 items the next page is loaded once the last
                // item is visible, otherwise the no more results text is shown
                if ((totalItemCount > 10) && (adapter != null)) {

                    // Fires when the last visible position is the final item, which counts the
                    // footer. For example, 21 rows plus the footer give totalItemCount 22, and
                    // position 21 triggers a load unless it equals adapter.pageNumber.
                    if (((listView.getLastVisiblePosition() + 1) == totalItemCount)
                            && (listView.getLastVisiblePosition() != adapter.pageNumber)) {

                        // loadingMore stops repeated scroll callbacks from starting several loads.
                        // Within this class it is reset only by onRetry.
                        if (!loadingMore) {

                            loadingMore = true;
                            // A scroll-triggered load is not a see-more request, so isRefreshing
                            // reports false for it.
                            seeMoreRequested = false;
                            adapter.loadPage(true);
                        }
                    }
                } else {

                    // With 10 or fewer items, the footer is switched back from the loading view to
                    // the button and relabelled as no more results.
                    if (footerSwitcher.getCurrentView() == loadingView) {

                        // Switch back to the see more button
                        footerSwitcher.showPrevious();
                    }
                    seeMoreButton.setVisibility(View.VISIBLE);
                    seeMoreButton.setText(getString(
                            com.tibco.tibbr.android.R.string.no_more_result_text));
                }
            }
        });
        // Hidden until a network check or a search broadcast shows it again.
        emptyView.setVisibility(View.GONE);
    }


    /**
     * Listener for the see more button
     */
    private View.OnClickListener seeMoreListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Makes isRefreshing report true until clearRefreshing is called or a scroll-triggered
            // load resets it.
            seeMoreRequested = true;
            // Load next page
            adapter.loadPage(true);

        }
    };


    /**
     * Opens the wall of the clicked subject
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // Overwritten on every click, and read only within that click.
        private UserProfile subject;


        @Override
        public final void onItemClick(final AdapterView<?> adapter,
                                      final View view, final int position, final long id) {

            subject = (UserProfile) adapter.getAdapter()
                    .getItem(position);

            // A null item is skipped, so nothing opens.
            if (subject != null) {

                Intent intent = new Intent(context, UISubjectWallScreen.class);
                intent.putExtra("subjectId",
                        subject.id);
                intent.putExtra("subjectDisplayName",
                        subject.displayName);
                intent.putExtra("subjectName",
                        subject.login);

                // Started for a result with request code 31.
                startActivityForResult(intent, 31);
            }
        }
    };


    @Override
    public final void onDestroy() {

        super.onDestroy();
        // Balances the two registerReceiver calls in onActivityCreated.
        getActivity().unregisterReceiver(searchReceiver);
        getActivity().unregisterReceiver(clearReceiver);
    }


    @Override
    public void onLowMemory() {

        // Drops the bitmap cache kept by AQuery's BitmapAjaxCallback to free memory.
        BitmapAjaxCallback.clearCache();
        super.onLowMemory();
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

        // Reports whether the current load was started by the see-more button.
        return seeMoreRequested;
    }


    @Override
    public final void clearRefreshing() {

        seeMoreRequested = false;
    }


    @Override
    public final RelativeLayout getCustomMessageContainer() {

        return customMessageContainer;
    }


    @Override
    public final void onRetry() {

        // Re-enables scroll-triggered loading, so reaching the end again can retry the next page.
        loadingMore = false;
    }

}
