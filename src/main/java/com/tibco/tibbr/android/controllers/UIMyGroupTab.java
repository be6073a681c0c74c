/*
 * Lists the user's groups with paging, pull-to-refresh and a group-count header. Every load first
 * runs a NetworkCheckTask, which calls back onNetworkChecked. On success the adapter loads the
 * first page and is attached to the list; on failure a message replaces the list, unless the check
 * came from a pull refresh. The adapter is handed this fragment as delegate and retry target, and
 * the refreshing and loadingMore flags are exposed through isRefreshing, clearRefreshing and
 * onRetry. More pages load from the see-more footer button or by scrolling to the end, and a
 * broadcast receiver fills the count header.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters.GroupListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIMyGroupTab extends Fragment implements IListDelegate,
        INetChecker, Retryable {

    private Context context;

    private ListView listView;

    private TextView countTitleView;

    private GroupListAdapter groupAdapter;

    private RelativeLayout countTitleLayout, customMessageContainer,
            loadingViewContainer,loadingContainer;

    private NetworkCheckTask loadTask;

    protected Subject selectedGroup;

    private Button seeMoreButton;

    private View loadingView;

    private ViewSwitcher footerSwitcher;

    /**
     * True after a pull-to-refresh and set false before page loads; read and cleared through
     * isRefreshing and clearRefreshing.
     */
    boolean refreshing = false;

    /**
     * Set only by pull-to-refresh, so that a failed network check then keeps the current list
     * instead of showing the message; cleared after every check.
     */
    private boolean reloadPending = false;

    /**
     * Public flag that makes onResume clear the adapter and reload; a successful network check
     * resets it.
     */
    public boolean needsReload = false;

    /**
     * Guards against scroll-triggered loads stacking up; set when a scroll load starts and cleared
     * only in onRetry.
     */
    boolean loadingMore;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retView = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_no_header,
                container, false);

        context = this.getActivity();

        return retView;
    }

    /**
     * result is compared with equals, so the task must never deliver null.
     */
    @Override
    public final void onNetworkChecked(Object result) {
        // called from network check task
        if (result
                .equals(NetworkCheckTask.ConnectionState.NETOK)) {
            // load list from server
            groupAdapter.loadPage(false);
            // The adapter is attached after loadPage starts; until rows arrive, the empty view
            // shows the loading container.
            listView.setAdapter(groupAdapter);
            needsReload = false;
        } else if (!reloadPending) {
            // set custom screen
            listView.setVisibility(View.GONE);
            customMessageContainer.setVisibility(View.VISIBLE);
        }
        // Cleared in both branches, so only the check started by that one refresh is treated as a
        // refresh.
        reloadPending = false;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        customMessageContainer = (RelativeLayout) this.getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        // Brought to front so that, when shown, the message covers the list area.
        customMessageContainer.bringToFront();

        listView = (ListView) this.getView().findViewById(android.R.id.list);
        countTitleLayout = (RelativeLayout) this.getView().findViewById(com.tibco.tibbr.android.R.id.listviewTitlelayout);
        countTitleView = (TextView) this.getView().findViewById(com.tibco.tibbr.android.R.id.countTitleTextView);
        countTitleLayout.bringToFront();
        // INVISIBLE rather than GONE keeps the header's space until a positive count arrives.
        countTitleLayout.setVisibility(View.INVISIBLE);

        loadingViewContainer = (RelativeLayout) this.getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);

        loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
        swipeLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event,
                com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black,
                com.tibco.tibbr.android.R.color.orange_notification);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public final void onRefresh() {
                // The spinner is forced off after 6000 ms whatever the outcome of the load.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        swipeLayout.setRefreshing(false);
                    }
                }, 6000); // Delay in millis

                refreshing = true;
                // Marks this check as a refresh so that a network failure keeps the existing rows
                // visible.
                reloadPending = true;

                loadTask = new NetworkCheckTask(
                        UIMyGroupTab.this, context);
                loadTask.execute(new Object[0]);
            }
        });

        listView.setOnItemClickListener(groupClickListener);
        // The loading container stands in for the list while the adapter has no rows.
        listView.setEmptyView(loadingViewContainer);

        ArrayList<Subject> subjectList = new ArrayList<Subject>();
        groupAdapter = new GroupListAdapter(context,
                subjectList, "GROUP_MYGROUP_TAB", AppSettings.getLoggedInUserId(),
                this, this);

        groupAdapter.setNotifyOnChange(true);
        // The list is already empty, and with notify-on-change on, clearing only triggers a
        // notify.
        groupAdapter.clear();

        seeMoreButton = (Button) View.inflate(getActivity(),
                com.tibco.tibbr.android.R.layout.view_see_more, null);

        // inflate loading view
        loadingView = View.inflate(this.getActivity(),
                com.tibco.tibbr.android.R.layout.view_loading, null);

        // The ViewSwitcher shows its first child, the see-more button, until it is switched to the
        // loading view.
        footerSwitcher = new ViewSwitcher(this.getActivity());
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);

        seeMoreButton.setOnClickListener(seeMoreClickListener);
        // The footer is added before any adapter is set, because the adapter is attached later in
        // onNetworkChecked; false makes the footer unselectable.
        listView.addFooterView(footerSwitcher, null, false);

        needsReload = false;

        // use network check task to ensure that device has network connectivity
        loadTask = new NetworkCheckTask(
                UIMyGroupTab.this, context);
        // Starts the first load; onNetworkChecked continues it once connectivity is known.
        loadTask.execute(new Object[0]);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // totalItemCount includes the footer, so with 25 rows it is 26 and the load fires
                // when the last visible position is 25, 24 is not pageNumber, and no load is
                // already running; lists of 10 items or fewer never page by scrolling.
                boolean loadMore = totalItemCount > 10 && groupAdapter != null
                        && listView.getLastVisiblePosition() + 1 == totalItemCount
                        && (listView.getLastVisiblePosition() - 1) != groupAdapter.pageNumber
                        && !loadingMore;

                if (loadMore) {

                    // This is set before loadPage so the repeated onScroll calls do not start a
                    // second load. It is cleared through onRetry().
                    loadingMore = true;
                    // Page loads are not refreshes, so the flag is cleared before loadPage starts.
                    refreshing = false;
                    groupAdapter.loadPage(true);

                }

            }
        });

        // Register a receiver for the following count
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("following_count");
        context.registerReceiver(countReceiver,
                intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    }

    // broadcast reciever, to receive the following count and update
    // text
    private BroadcastReceiver countReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {

                // -1 is the default when the extra is missing; a missing or zero count leaves the
                // header hidden.
                int count = intent.getIntExtra("count", -1);
                if (count > 0) {

                    countTitleLayout.setVisibility(View.VISIBLE);
                    // The count is formatted into the localized my_group_text string.
                    countTitleView.setText(UIMyGroupTab.this.context.getResources().getString(
                            com.tibco.tibbr.android.R.string.my_group_text, count));
                }

            }

        }
    };

    // group click listener
    private AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            selectedGroup = (Subject) parent.getAdapter().getItem(
                    position);
            if (selectedGroup != null) {

                // Tablets and phones open different group screens, but both receive the group id
                // under the "groupId" key.
                if (TibbrUtils.isTablet(context)) {

                    // tablet detected
                    Intent groupIntent = new Intent(UIMyGroupTab.this.context, UIGroupTabletScreen.class);
                    groupIntent.putExtra("groupId", selectedGroup.id);
                    UIMyGroupTab.this.startActivity(groupIntent);

                } else {

                    // phone detected
                    Intent groupIntent = new Intent(UIMyGroupTab.this.context, UIGroupScreen.class);
                    groupIntent.putExtra("groupId", selectedGroup.id);
                    UIMyGroupTab.this.startActivity(groupIntent);

                }

            }
        }
    };

    // see more click listener
    private Button.OnClickListener seeMoreClickListener = new Button.OnClickListener() {

        @Override
        public final void onClick(View v) {

            // Unlike the scroll path, a button tap does not check or set loadingMore.
            refreshing = false;
            groupAdapter.loadPage(true);
        }
    };

    @Override
    public final void onResume() {
        super.onResume();

        // The list is cleared before the network check, so the empty view shows while it reloads.
        if (needsReload) {

            if (groupAdapter != null) {

                groupAdapter.clear();
            }

            // reload current tab
            loadTask = new NetworkCheckTask(
                    UIMyGroupTab.this, context);
            loadTask.execute(new Object[0]);
        }

    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Balances the registerReceiver in onActivityCreated, which runs once per view.
        context.unregisterReceiver(countReceiver);
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public final RelativeLayout getCustomMessageContainer() {
        return customMessageContainer;
    }

    @Override
    public final void onRetry() {

        // Re-enables scroll paging after a page load has finished or failed.
        loadingMore = false;

    }

    @Override
    public final boolean isRefreshing() {

        // Tells the delegate caller whether the current load came from a pull-to-refresh.
        return refreshing;
    }

    @Override
    public final void clearRefreshing() {

        refreshing = false;
    }

    @Override
    public final ViewSwitcher getFooterSwitcher() {

        return footerSwitcher;
    }

    @Override
    public final Button getSeeMoreButton() {

        return seeMoreButton;
    }
}
