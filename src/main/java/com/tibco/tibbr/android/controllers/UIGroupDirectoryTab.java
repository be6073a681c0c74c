/*
 * Shows a searchable, paged list of groups inside a tab fragment and opens a group screen when an
 * item is tapped. Initial loads, swipe refreshes and reloads on resume each start a
 * NetworkCheckTask whose result arrives in onNetworkChecked. On a good connection the first page
 * is loaded into GroupListAdapter; otherwise a message panel replaces the list. Later pages come
 * from the see-more footer or from scrolling to the end. A search replaces the adapter's contents
 * with results for a term, started by a 3 s countdown after typing or at once by the search key.
 * The flags refreshing, refreshRequested, loadingMore and needsReload carry state between these
 * callbacks and the adapter.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.GroupListAdapter;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * This class is used to display the group directory tab page
 */
public class UIGroupDirectoryTab extends Fragment implements IListDelegate, INetChecker, Retryable {
    /**
     * Most recent network check; each new load replaces it.
     */
    private NetworkCheckTask loader;
    /**
     * Built in onActivityCreated and null before that, which searchGroups and the text watcher
     * check.
     */
    GroupListAdapter adapter;
    private ListView listView;    
    private RelativeLayout loadingViewContainer;    
    private ViewSwitcher footerSwitcher;
    private EditText searchEditText;
    private Button seeMoreButton;
    private RelativeLayout loadingContainer;
    private RelativeLayout messageContainer;
    /**
     * Item last tapped in the list.
     */
    protected Subject selectedGroup;
    private Context context;
    private View loadingView;
    /**
     * Set when scrolling to the end requests a page. It stays set, blocking further scroll loads,
     * until onRetry clears it.
     */
    boolean loadingMore;
    /**
     * True only for loads started by swipe refresh; reported by isRefreshing and cleared by
     * clearRefreshing, see-more and scroll loads.
     */
    boolean refreshing = false;
    /**
     * Marks a network check started by swipe refresh, so a failed check keeps the current list
     * instead of showing the message panel; reset after every result.
     */
    private boolean refreshRequested = false;
    /**
     * When set, onResume empties the list and runs a new network check; cleared on creation and
     * after each successful check.
     */
    public boolean needsReload = false;
    // Set until the first search; while set, an empty query does not reload the list
    private boolean skipSearch;

    // Vars for search
    GroupSearchTimer searchTimer = null;
    /**
     * A search fires 3000 ms after the last qualifying edit; onTick is empty, so the interval has
     * no effect.
     */
    long timeoutMillis = 3000;
    long intervalMillis = 1000;

    /**
     * Opens the group screen for the tapped item, choosing the tablet or phone screen with
     * TibbrUtils.isTablet and passing the id as "groupId"; a null item opens nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
            selectedGroup = (Subject) parent.getAdapter().getItem(position);

            if (selectedGroup != null) {

                if (TibbrUtils.isTablet(context)) {
                    Intent groupIntent = new Intent(context, UIGroupTabletScreen.class);
                    groupIntent.putExtra("groupId", selectedGroup.id);
                    startActivity(groupIntent);
                } else {
                    Intent groupIntent = new Intent(context, UIGroupScreen.class);
                    groupIntent.putExtra("groupId", selectedGroup.id);
                    startActivity(groupIntent);
                }

            }

        }
    };

    /**
     * Requests the next page; refreshing is cleared so this load is not reported as a swipe
     * refresh.
     */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            refreshing = false;
            adapter.loadPage(true);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates the layout and stores the context; views are looked up in
        // onActivityCreated, where getView() is non-null.
        View v = inflater.inflate(R.layout.list_custom_with_search, container, false);

        context = this.getActivity();

        return v;
    }

    /**
     * Receives the result of a NetworkCheckTask; the adapter is attached to the list only here,
     * after the first page has been requested.
     */
    @Override
    public void onNetworkChecked(Object result) {
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            adapter.loadPage(false);
            listView.setAdapter(adapter);
            needsReload = false;
        } else {
            // After a failed swipe-refresh check the shown list stays; after any other failed
            // check the list is hidden and the message panel shown.
            if (!refreshRequested) {
                listView.setVisibility(View.GONE);
                messageContainer.setVisibility(View.VISIBLE);
            }
        }
        refreshRequested = false;
    }

    /**
     * Does nothing before the adapter exists or for a null or blank keyword; otherwise it empties
     * the list and loads the first page for the new term.
     */
    public void searchGroups(String keyword) {

        if (adapter != null && keyword != null && keyword.trim().length() > 0) {
            adapter.clear();
            adapter.searchTerm = keyword;
            adapter.loadPage(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        skipSearch = true;
        messageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
        messageContainer.setVisibility(View.GONE);
        // bringToFront keeps the message panel, and below it the search bar, drawn above the list.
        messageContainer.bringToFront();

        final RelativeLayout searchContainer = (RelativeLayout) getView().findViewById(R.id.searchContainer);
        searchContainer.bringToFront();
        searchContainer.setVisibility(View.VISIBLE);

        searchEditText = (EditText) getView().findViewById(R.id.searchEditText);
        searchEditText.setText("");

        listView = (ListView) getView().findViewById(android.R.id.list);
        loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);

        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);

        //Setting the colors as per scheme
        swipeRefresh.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black,
                R.color.orange_notification);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the spinner after 6 s, whatever the check's outcome.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 6000);
                // Marks the load as a swipe refresh; onNetworkChecked reads refreshRequested and
                // isRefreshing reports refreshing.
                refreshing = true;
                refreshRequested = true;
                loader = new NetworkCheckTask(UIGroupDirectoryTab.this, context);
                loader.execute(new Object[] {});

            }
        });

        listView.setOnItemClickListener(itemClickListener);

        // While the adapter is empty, the loading view stands in for the list.
        listView.setEmptyView(loadingViewContainer);

        ArrayList<Subject> groups = new ArrayList<Subject>();
        adapter = new GroupListAdapter(context, groups, "GROUP_DIRECTORY", AppSettings
                .getLoggedInUserId(), this, this);
        adapter.setNotifyOnChange(true);
        adapter.clear();

        seeMoreButton = (Button) View.inflate(this.getActivity(), R.layout.view_see_more, null);
        loadingView = View.inflate(this.getActivity(), R.layout.view_loading, null);
        // The footer switches between a see-more button and a loading view, both exposed through
        // getSeeMoreButton and getFooterSwitcher.
        footerSwitcher = new ViewSwitcher(this.getActivity());
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);
        seeMoreButton.setOnClickListener(seeMoreClickListener);

        // Added before the adapter is set in onNetworkChecked; the footer cannot be selected.
        listView.addFooterView(footerSwitcher, null, false);
        needsReload = false;
        // First load: the network check's result triggers loading the first page.
        loader = new NetworkCheckTask(UIGroupDirectoryTab.this, context);
        loader.execute(new Object[] {});

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Needs more than 10 items (footer included), the last item visible, no scroll
                // load pending, and last visible position minus one unequal to adapter.pageNumber.
                // E.g. 20 rows plus footer give 21 items; with position 20 last visible, 20 + 1 ==
                // 21, so a load starts unless pageNumber is 19.
                if (totalItemCount > 10 && adapter != null && listView.getLastVisiblePosition() + 1 == totalItemCount
                        && listView.getLastVisiblePosition() - 1 != adapter.pageNumber && !loadingMore) {
                    loadingMore = true;
                    refreshing = false;
                    adapter.loadPage(true);
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                while (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }

                // An emptied field drops the search term and reloads the unfiltered first page,
                // but only after a search has been started.
                if (s.length() == 0 && !skipSearch) {
                    // clear search query
                    if (adapter != null) {
                        adapter.clear();
                        adapter.searchTerm = null;
                        adapter.loadPage(false);
                    }
                } else if (s.length() > 2) {
                    skipSearch = false;
                    searchTimer = new GroupSearchTimer(timeoutMillis, intervalMillis);
                    searchTimer.start();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key cancels any countdown and searches at once; blank text searches
                // nothing. Every editor action is consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchTerm;
                    while (searchTimer != null) {
                        searchTimer.cancel();
                        searchTimer = null;
                    }

                    if (searchEditText.getText().toString().trim().length() > 0) {
                        searchTerm = searchEditText.getText().toString().trim();
                        searchGroups(searchTerm);
                    }
                }
                return true;
            }
        });

    }

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Empties the list, then reloads through a network check, so the first page is requested
        // only on a good connection.
        if (this.needsReload) {
            if (adapter != null) {
                adapter.clear();
            }
            loader = new NetworkCheckTask(UIGroupDirectoryTab.this, context);
            loader.execute(new Object[] {});

        }
    }

    @Override
    public Button getSeeMoreButton() {
        return this.seeMoreButton;
    }

    @Override
    public ViewSwitcher getFooterSwitcher() {
        return this.footerSwitcher;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public void clearRefreshing() {
        refreshing = false;
    }

    @Override
    public RelativeLayout getCustomMessageContainer() {
        return this.messageContainer;
    }

    /**
     * Clears loadingMore so that scrolling to the end can request a page again.
     */
    @Override
    public void onRetry() {
        loadingMore = false;
    }

    final class GroupSearchTimer extends CountDownTimer {

        public GroupSearchTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        /**
         * Nulls searchTimer before searching, so later edits find no pending timer; the term is
         * read when the timer ends.
         */
        @Override
        public void onFinish() {

            try {
                while (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }
            } catch (Exception e) {

            }

            searchGroups(searchEditText.getText().toString().trim());

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

}
