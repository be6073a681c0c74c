package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.adapters2.PeopleListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.contracts.TitleViewProvider;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Class is responsible to hold and implement the UI logic necessary to populate the discovery panel with 
 * newly added members.
 * 
 * The class implements {@link IListDelegate} for handling the list see more button and footer.
 * 
 * The class also extends {@link android.support.v4.app.Fragment} for the ability to be rendered on the 
 * discovery panel.
 */
public class NewMemberFragment extends Fragment implements IListDelegate, INetChecker, IRequestDelegate, TitleViewProvider {
    
    private TextView headerText;
    
    Context         context; 

    /** The list view holding all of the new members. */
    private ListView listView;

    /** The adapter instance to handle populating the list. */
    private PeopleListAdapter adapter;

    /** Flag tracking whether a load of the list has been started. */
    boolean loading = false;

    /** The views shown while the list is still empty and while loading. */
    private RelativeLayout          loadingViewContainer,loadingContainer;
    
    private RelativeLayout          customMessageContainer;
    private TextView                customMessageText;
    
    TibbrUtils       viewHelper; 
    
    private Button seeMoreButton;

    private View loadingView;

    private ViewSwitcher footerSwitcher;

    /**
     * Static, so it is shared by every instance and the last newInstance call wins.
     * onLoadingChanged dereferences it, so newInstance must have run before any load starts.
     */
    static TextViewProvider memberSource;
    
    /** The network state monitoring agent. */
    private NetworkCheckTask memberLoader;

    /** Clears the loading flag when clicked. */
    private View.OnClickListener resetLoadingListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loading = false;
        }
    };

    /**
     * Factory method to create an instance of this fragment.
     * 
     * @param context context of the activity
     * @param section the current section
     * @param txtProvider view provider to be updated with the section label
     * 
     * @return the newly instantiated fragment
     */
    public static Fragment newInstance(Context context, int section, TextViewProvider txtProvider) {
        Bundle args = new Bundle();
        
        // The section is stored under "pos" in the arguments bundle, which Fragment.instantiate
        // attaches to the new fragment.
        args.putInt("pos", section);
        memberSource = txtProvider;

        return Fragment.instantiate(
          context, NewMemberFragment.class.getName(), args);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View V = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_screen_discovery_panel, container, false);

        // The adapter, the footer views and the refresh handler set up later all use this context.
        context = getActivity();
        viewHelper = new TibbrUtils(context);
        
        return V;
    }

    /**
     * Callback from the network state agent.
     * 
     * @param state the current network state
     */
    @Override
    public void onNetworkChecked(Object state) {
        // The list gets its adapter once the network check reports NETOK or on refresh. Until then it has
        // no adapter, so its empty view (the loading container) stays visible. When offline,
        // nothing is loaded and that view remains.
        if (state.equals(NetworkCheckTask.ConnectionState.NETOK)) {
          NetworkState.isConnected = true;
          // Set before loadData so isLoading reports true while the request runs; resetLoading
          // clears it.
          loading = true;
          listView.setAdapter(adapter);
          adapter.loadData(false);
        } else {
          NetworkState.isConnected = false;
        }
    }

    /**
     * Shows the section title on the shared text view when the flag is set.
     * 
     * @param isLoading when true, the section title is shown
     */
    @Override
    public void setUserVisibleHint(boolean isLoading) {
        super.setUserVisibleHint(isLoading);

        // A false value leaves whatever text the shared view already shows.
        if(isLoading && memberSource != null) {
          memberSource.getTextView().setText(com.tibco.tibbr.android.R.string.new_members_text);
        }
    }
    
    /**
     * Builds the header, the list with its footer and the pull-to-refresh handling, then starts the network check.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        headerText = new TextView(getActivity());
        headerText.setText(com.tibco.tibbr.android.R.string.new_members_text);
        headerText.setTextColor(Color.BLACK);
        headerText.setTextSize(24);
        headerText.setPadding(10, 10, 10, 10);
        headerText.setBackgroundColor(getActivity().getResources().getColor(com.tibco.tibbr.android.R.color.lightest_gray));
        
        listView = (ListView)getView().findViewById(android.R.id.list);
            
        loadingViewContainer = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
        loadingContainer = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
        // Hidden at first; only shown when there is a message or a load to display.
        loadingContainer.setVisibility(View.GONE);
        
        customMessageContainer = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        // Draws the message container above its siblings in the same parent.
        customMessageContainer.bringToFront();
        customMessageText = (TextView)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageTextView);

        // The adapter starts empty; rows arrive through loadData.
        ArrayList<User> members = new ArrayList<User>();
        
        adapter = new PeopleListAdapter(context, members, this, this, "NEW_MEMBER_FRAGMENT");
        listView.setDividerHeight(0);
        listView.setBackgroundColor(getActivity().getResources().getColor(com.tibco.tibbr.android.R.color.snow_white));

        seeMoreButton = (Button) View.inflate(context,
          com.tibco.tibbr.android.R.layout.view_see_more, null);
        seeMoreButton.setTag("seeMore");

        loadingView = View.inflate(context,
          com.tibco.tibbr.android.R.layout.view_loading, null);
        loadingView.setTag("progress");

        // Child order matters: index 0 is the see-more button, shown first; index 1 is the loading
        // view.
        footerSwitcher = new ViewSwitcher(context);
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);

        // The footer is added before any adapter is set, which older ListView versions require.
        // Passing false makes the footer unselectable.
        listView.addFooterView(footerSwitcher, null, false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Shown while the list has no adapter or the adapter is empty.
        listView.setEmptyView(loadingViewContainer);
        
        
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
        
        
        swipeContainer.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);
        
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo        ni = cm.getActiveNetworkInfo();
                // A null active network means no connection, so the spinner is stopped and no load
                // is attempted. A non-null value does not by itself prove connectivity.
                if(ni == null) {
                    swipeContainer.setRefreshing(false);
                    Toast.makeText(context,context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The spinner is stopped after 6 * 1000 = 6000 ms whether or not the load has
                // finished.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                }, 6 * 1000);
                
                // Same order as onNetworkState: the flag is set first, then the load starts.
                loading = true;
                if (listView.getAdapter() == null) {
                    listView.setAdapter(adapter);
                }
                adapter.loadData(false);
                
            }
        });
        
        
        // The result of the check arrives in onNetworkState, which starts the first load.
        memberLoader = new NetworkCheckTask(this, context);
        memberLoader.execute(new Object[0]);
        
        
    }

    @Override
    public void onRequestFinished(IURLRequest request) { }

    @Override
    public void onRequestFailed(Object userState, IURLRequest request) { }

    @Override
    public ListView getListView() {
        return listView;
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
        return loading;
    }

    @Override
    public void clearRefreshing() {
        loading = false;
        
    }

    @Override
    public RelativeLayout getCustomMessageContainer() {
        return customMessageContainer;
    }

    @Override
    public TextView getHeaderView() {
        return headerText;
    }
}
