/*
 * Tablet discovery panel page that lists recently created subjects in a ListView with
 * pull-to-refresh. newInstance keeps the title provider in a static field and puts the page
 * position in the arguments. onActivityCreated builds the list, the footer switcher and a
 * PopularSubjectAdapter, then starts a NetworkCheckTask whose result arrives in onNetworkChecked.
 * The adapter is attached to the list only by an online network result or by a successful
 * pull-to-refresh, and either path then loads the subjects. refreshing is raised before each load
 * and read or cleared through isRefreshing and clearRefreshing.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.PopularSubjectAdapter;
import com.tibco.tibbr.android.feed.SubjectDetail;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class RecentlyCreatedSubjectsFragment extends Fragment implements IListDelegate, INetChecker, IRequestDelegate{
    Context context;
    private RelativeLayout loadingContainer;
    private ListView listView;
    private PopularSubjectAdapter adapter;
    private Button seeMoreButton;
    private RelativeLayout emptyView;
    boolean refreshing = false;
    private ViewSwitcher footerSwitcher;
    private View loadingView;
    private NetworkCheckTask fetchTask;
    TibbrUtils contextHelper;
    private RelativeLayout messageContainer;
    /**
     * This field is static, so it is shared by every instance and the latest call to newInstance() wins. b()
     * dereferences it, so a() must run first.
     */
    static TextViewProvider discoveryListener;

    /**
     * Must stay public and take no arguments, because Fragment.instantiate and the system's
     * re-creation of the fragment build it through this constructor.
     */
    public RecentlyCreatedSubjectsFragment() {
    }

    public static Fragment newInstance(Context context, int pos, TextViewProvider discoveryPanelFragment) {

        Bundle data = new Bundle();
        data.putInt("pos", pos);
        discoveryListener = discoveryPanelFragment;
        // The arguments Bundle survives re-creation, but discoveryListener does not, since it
        // lives only in the static field.
        return Fragment.instantiate(context, RecentlyCreatedSubjectsFragment.class.getName(), data);
    }

    @Override
    public RelativeLayout getCustomMessageContainer() {
        return messageContainer;
    }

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
        emptyView = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
        loadingContainer.setVisibility(View.GONE);
        messageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
        messageContainer.setVisibility(View.GONE);
        messageContainer.bringToFront();
        ArrayList<SubjectDetail> subjects = new ArrayList<>();
        // The subject list starts empty, and the adapter receives this fragment as its list
        // delegate along with a fixed tag string.
        adapter = new PopularSubjectAdapter(context, subjects, this, "RECENTLY_CREATED_SUBJECT_FRAGMENT");
        listView.setDividerHeight(0);
        listView.setBackgroundColor(getActivity().getResources().getColor(R.color.snow_white));
        // Both footer views are inflated without a parent so that they can become children of the
        // ViewSwitcher; the see-more button, added first, is the one shown first.
        seeMoreButton = (Button) View.inflate(context, R.layout.view_see_more, null);
        seeMoreButton.setTag("seeMore");
        loadingView = View.inflate(context, R.layout.view_loading, null);
        loadingView.setTag("progress");
        footerSwitcher = new ViewSwitcher(context);
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);
        seeMoreButton.setVisibility(View.GONE);
        // The footer is added before any setAdapter call, as older ListView versions require; no
        // scroll listener is installed here, so nothing in this class pages or toggles the footer.
        listView.addFooterView(footerSwitcher, null, false);
        listView.setChoiceMode(listView.CHOICE_MODE_SINGLE);
        // The empty view shows while the list has no adapter or no rows, which covers the wait for
        // the network check and an offline start.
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
                    // Set before the load so that isRefreshing() reports true while it runs.
                    refreshing = true;
                    // After an offline start the list has no adapter yet, so the first successful
                    // refresh attaches it; later refreshes reuse the one already attached.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                    adapter.loadSubjects(false);
                }
            }
        });
        fetchTask = new NetworkCheckTask(this, context);
        fetchTask.execute(new Object[0]);
    }

    @Override
    public void onNetworkChecked(Object result) {
        // The online path and a refresh attach the adapter. Offline, the list has no adapter, so the
        // empty view stays visible.
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            // NetworkState.isConnected is a shared static, so this result also changes what other
            // screens read.
            NetworkState.isConnected = true;
            refreshing = true;
            // Attaching the adapter before loading means the rows appear in the list as soon as
            // the adapter fills.
            listView.setAdapter(adapter);
            adapter.loadSubjects(false);
        }else {
            NetworkState.isConnected = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // The header text changes only when this page becomes visible, and it goes to whichever
        // provider was passed to the latest newInstance call.
        if(isVisible && discoveryListener != null) {
            discoveryListener.getTextView().setText(R.string.recently_created_subjects_text);
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {

    }
}
