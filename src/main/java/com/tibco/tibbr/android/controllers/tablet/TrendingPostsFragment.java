/*
 * Shows a tablet list of trending posts and opens a post when its row is tapped. onActivityCreated
 * finds the views, builds an empty TrendingPostListAdapter with this fragment as its delegate,
 * wires swipe-to-refresh and starts a NetworkCheckTask. Its result comes back in onNetworkChecked,
 * which attaches the adapter and loads posts only on NETOK. refreshRequested is set before every
 * loadPosts call and is reset only through clearRefreshing; the IListDelegate getters expose the
 * list view and the custom message container.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.TrendingPostListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.feed.FeedItem;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TrendingPostsFragment extends Fragment implements IListDelegate,INetChecker,IRequestDelegate{
	
	public static HashMap cache = new HashMap();
	private TrendingPostListAdapter adapter;
	private ListView listView;
	private RelativeLayout loadingViewContainer;
	private NetworkCheckTask dataLoader;
	Context context;
	TibbrUtils utils;
	private RelativeLayout loadingContainer;
	private RelativeLayout customMessageContainer;
	private TextView customMessageTextView;
	boolean refreshRequested = false;
	/**
	 * Static and shared by every instance, so each fragment uses the provider from the latest
	 * newInstance call.
	 */
	static TextViewProvider host;
	
	/**
	 * Only the position goes into the arguments bundle; the provider is kept in the static field
	 * instead.
	 */
	public static Fragment newInstance(Context context, int pos, TextViewProvider textViewProvider) {
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		host =textViewProvider;
		return Fragment.instantiate(context, TrendingPostsFragment.class.getName(),
		args);
	}
	
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tablet_screen_discovery_panel,
				container, false);
		// Captured here because the click listener and the refresh handler both use context to
		// start activities and read strings.
		context = getActivity();
		utils = new TibbrUtils(context);
		return view;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> adapter, View view,
				int pos, long id) {
			boolean flag = false;
			// Rows are FeedItem objects; a parentId above zero marks a reply, so parentId 0 sends
			// isReply false and parentId 42 sends true.
			FeedItem feed = (FeedItem)adapter.getAdapter().getItem(pos);
			Message2 user = feed.user;
			Intent intent1 = new Intent(
					context,
					TabletUINotificationPostLoadingScreen.class);
			intent1.putExtra("Id", user.id);
			if (user.parentId > 0)
			{
				intent1.putExtra("isReply",true);
				flag = true;
			}
			
			if(!flag)
			{
				intent1.putExtra("isReply",false);	
			}
			context.startActivity(intent1);
		}
	};
	
	@Override
	public final void onNetworkChecked(Object obj) {
		// The adapter is attached after the network check reports NETOK or on refresh. On any other result
		// only the online flag changes and the list stays without an adapter.
		if(obj.equals(NetworkCheckTask.ConnectionState.NETOK))
		{
			NetworkState.isConnected = true;
			// Set before loading so that isRefreshing reports true while the adapter loads.
			refreshRequested = true;
			listView.setAdapter(adapter);
			adapter.loadPosts(false);
		}
		else
		{
			NetworkState.isConnected = false;
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		
	}
	@Override
	public final void setUserVisibleHint(boolean flag) {
		super.setUserVisibleHint(flag);
		// The header title is only set when the page becomes visible and a provider has been
		// registered.
		if (flag && host != null) {
			host.getTextView().setText(R.string.trending_posts_text);
		}
	}
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here rather than in onCreateView, once getView returns the inflated
		// layout.
		listView = (ListView) getView().findViewById(android.R.id.list);
		loadingViewContainer = (RelativeLayout) getView()
				.findViewById(R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		customMessageContainer = (RelativeLayout) getView()
				.findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		customMessageTextView = (TextView) getView().findViewById(R.id.customMessageTextView);
		ArrayList<FeedItem> arrayList = new ArrayList();
		adapter = new TrendingPostListAdapter(context,arrayList, this);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(itemClickListener);
		listView.setBackgroundColor(getActivity().getResources().getColor(
				R.color.snow_white));
		// 1 is ListView.CHOICE_MODE_SINGLE.
		listView.setChoiceMode(1);
		// The loading container is shown whenever the list has no adapter or no rows, including
		// after a failed network check.
		listView.setEmptyView(loadingViewContainer);
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView()
				.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				ConnectivityManager mgrCon = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active network the spinner stops at once, a toast is shown and nothing
				// is loaded.
				if (mgrCon.getActiveNetworkInfo() == null) {
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(
							context,
							context.getString(R.string.no_internet_connection_error_text),
							Toast.LENGTH_SHORT).show();
				} else {
					// The spinner is hidden after a fixed 6 seconds, whether or not loading has
					// finished.
					new Handler().postDelayed(new Runnable() {
						@Override
						public final void run() {
							// dismiss the refresh
							swipeRefreshLayout.setRefreshing(false);
						}
					}, 6000);
					refreshRequested = true;
					// The adapter may still be detached if the first network check did not report
					// NETOK, so a refresh attaches it.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
					adapter.loadPosts(false);
				}
			}
		});
		// Runs asynchronously; its result arrives in onNetworkChecked.
		dataLoader = new NetworkCheckTask(this,context);
		dataLoader.execute(new Object[0]);
	}
	
	@Override
	public ListView getListView(){
		return listView;
	}


	@Override
	public final boolean isRefreshing() {
		return refreshRequested;
	}
	

	@Override
	public final void clearRefreshing() {
		refreshRequested = false;
		
	}


	/**
	 * This list has no see-more button or footer switcher, so both getters return null.
	 */
	@Override
	public final Button getSeeMoreButton() {
		return null;
	}


	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return null;
	}


	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

}
