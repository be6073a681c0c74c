/*
 * Tablet discovery panel page that lists recent activity notifications in a ListView with
 * pull-to-refresh and scroll paging. newInstance keeps the title provider in a static field and
 * puts the page position in the arguments. onActivityCreated builds the list, the footer switcher
 * and the adapter, then starts a NetworkCheckTask whose result comes back in onNetworkChecked.
 * Online, the adapter is attached and loads the first page. Offline, cached notification JSON is
 * added to the adapter, or the message container replaces the list when the cache read returns
 * null. refreshing marks a reload from the top and is exposed through isRefreshing and
 * clearRefreshing; loadingMore blocks a second page request until onRetry clears it.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.RecentActivityAdapter;
import com.tibco.tibbr.android.feed.NotificationSummary;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecentActivityInYourNetworkFragment extends Fragment implements IListDelegate, INetChecker, IRequestDelegate, Retryable {
    Context context;
    private RelativeLayout loadingContainer;
    private ListView listView;
    private RecentActivityAdapter adapter;
    private Button seeMoreButton;
    private RelativeLayout emptyView;
    boolean refreshing = false;
    boolean loadingMore;
    private ViewSwitcher footerSwitcher;
    private View loadingView;
    private EmptyListHelper loader;
    private NetworkCheckTask fetchTask;
    TibbrUtils contextHelper;
    private RelativeLayout messageContainer;
    private TextView messageText;
    /**
     * This field is static, so it is shared by every instance and the most recent call to newInstance()
     * wins. b() dereferences it, so a() must have run first.
     */
    static TextViewProvider discoveryListener;

    /**
     * Must stay public and take no arguments, because Fragment.instantiate and the system's
     * re-creation of the fragment build it through this constructor.
     */
    public RecentActivityInYourNetworkFragment() {
    }

    public static Fragment newInstance(Context context, int pos, TextViewProvider discoveryPanelFragment) {

        Bundle data = new Bundle();
        data.putInt("pos", pos);
        discoveryListener = discoveryPanelFragment;
        // The arguments Bundle survives re-creation, but discoveryListener does not, since it
        // lives only in the static field.
        return Fragment.instantiate(context, RecentActivityInYourNetworkFragment.class.getName(), data);
    }

    @Override
    public RelativeLayout getCustomMessageContainer() {
        return messageContainer;
    }

    /**
     * Tapping "see more" only clears refreshing and starts no load itself.
     */
    private View.OnClickListener seeMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshing = false;
        }
    };

    @Override
    public void clearRefreshing() {
        refreshing = false;
    }

    @Override
    public Button getSeeMoreButton() {
        return seeMoreButton;
    }

    @Override
    public ViewSwitcher getFooterSwitcher() {
        return footerSwitcher;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Clearing loadingMore lets the next scroll to the footer ask for the same page again.
     */
    @Override
    public void onRetry() {
        loadingMore = false;
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        contextHelper = new TibbrUtils(context);
        return inflater.inflate(R.layout.tablet_screen_discovery_panel, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout must contain a ListView with android.R.id.list, and the same goes for every
        // other id looked up below, or the next calls throw.
        listView = (ListView) getView().findViewById(android.R.id.list);
        loader = new EmptyListHelper(context);
        emptyView = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);
        messageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
        messageContainer.setVisibility(View.GONE);
        messageContainer.bringToFront();
        messageText = (TextView) getView().findViewById(R.id.customMessageTextView);
        ArrayList<NotificationSummary> messages = new ArrayList<>();
        // The adapter starts from an empty list and is given this fragment for its callbacks; it
        // is attached to the list only later, in onNetworkChecked.
        adapter = new RecentActivityAdapter(context, messages, this, this);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(getActivity().getResources().getColor(R.color.snow_white));
        // Both footer views are inflated without a parent so that they can become children of the
        // ViewSwitcher; the first child added, the see-more button, is the one shown first.
        seeMoreButton = (Button) View.inflate(context, R.layout.view_see_more, null);
        seeMoreButton.setTag("seeMore");
        loadingView = View.inflate(context, R.layout.view_loading, null);
        loadingView.setTag("progress");

        footerSwitcher = new ViewSwitcher(context);
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);
        seeMoreButton.setVisibility(View.GONE);
        seeMoreButton.setOnClickListener(seeMoreListener);
        // The footer is added before onNetworkChecked calls setAdapter, which older ListView
        // versions require; false keeps the footer from being selectable.
        listView.addFooterView(footerSwitcher, null, false);
        listView.setChoiceMode(listView.CHOICE_MODE_SINGLE);
        // The empty view shows while the list has no adapter or no rows, which covers the time the
        // network check takes.
        listView.setEmptyView(emptyView);

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black, R.color.orange_notification);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null active network means no connection, so the spinner is stopped at once and
                // a toast is shown instead of loading.
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo == null) {
                    swipeLayout.setRefreshing(false);
                    Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
                }else{
                    // The Handler is bound to the main thread and hides the spinner after 6000 ms,
                    // whether or not the reload has finished.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                        }
                    }, 6000);
                    // Set before the load so that isRefreshing() reports true while the reload
                    // runs.
                    refreshing = true;
                    adapter.loadActivities(false);
                }
            }
        });
        adapter.clear();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Paging only starts once the list has more than 10 rows, and the footer counts as
                // a row.
                if ((totalItemCount > 10) && (adapter != null)) {
                    if (((totalItemCount - 2) != 0)) {
                        // Load the next page once the footer is reached
                        if ((listView.getLastVisiblePosition() + 1) == totalItemCount) {
                            int start = listView.getLastVisiblePosition() + 2;
                            if ((start != 0) && !loadingMore) {

                                // Set before loadActivities so that scroll callbacks arriving
                                // during the request don't fire it again.
                                loadingMore = true;
                                refreshing = false;
                                adapter.loadActivities(true);
                            }
                        }
                    }else {
                        // Turns the footer back from the progress view to the see-more button.
                        if (footerSwitcher.getCurrentView() == loadingView) {

                            footerSwitcher.showPrevious();
                        }
                    }
                }else {
                    // With 10 rows or fewer, the footer button becomes an end-of-list label whose
                    // text depends on whether any activity has loaded; this runs on every scroll
                    // callback, including the first layout pass.
                    if (adapter.activities.size() <= 0) {

                        seeMoreButton.setVisibility(Button.VISIBLE);
                        seeMoreButton.setText(context.getResources().getString(R.string.no_notification_text));
                    } else {
                        seeMoreButton.setVisibility(Button.VISIBLE);
                        seeMoreButton.setText(context.getResources().getString(R.string.no_more_Notification_text));
                    }
                }
            }
        });
        fetchTask = new NetworkCheckTask(this, context);
        // The check runs asynchronously and reports back through onNetworkChecked, so the list
        // stays on its empty view until then.
        fetchTask.execute(new Object[0]);
    }

    @Override
    public void onNetworkChecked(Object result) {
            // result is compared with equals, so the task must never deliver null.
            if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
                // NetworkState.isConnected is a shared static, so this check also changes what
                // other screens read.
                NetworkState.isConnected = true;
                refreshing = true;
                adapter.loadActivities(false);
                listView.setAdapter(adapter);
            } else {
                NetworkState.isConnected = false;
                // Offline: show the cached notifications instead
                ArrayList<JSONObject> allCache = contextHelper.listCachedResponses(AppConstants.cacheDirectory + "/.notification");
                listView.setAdapter(adapter);
                if (allCache != null) {
                    NotificationSummary message = null;
                    // The entries are walked from last to first, so the adapter receives them in
                    // reverse of the order listCachedResponses returned them.
                    for (int index = allCache.size() - 1; index >= 0; index--) {
                        message = new NotificationSummary(allCache.get(index), context);
                        adapter.add(message);
                    }
                }else {
                    // With no cache, the whole list is hidden and the custom message container
                    // takes its place.
                    listView.setVisibility(View.GONE);
                    messageContainer.setVisibility(View.VISIBLE);
                }
            }
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // The header text changes only when this page becomes visible, and it goes to whichever
        // provider was passed to the latest newInstance call.
        if(isVisible && discoveryListener != null) {
            discoveryListener.getTextView().setText(R.string.recent_activity_in_your_network_text);
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {

    }
}
