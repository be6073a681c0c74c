/*
 * Shows subject search results as a list in a tablet tab and reloads them when other components
 * broadcast a search string or a clear request. onActivityCreated wires up the views, both
 * receivers, the adapter, and a footer ViewSwitcher that holds a see-more button and a loading
 * view. After that, the receivers and the scroll listener drive SearchAdapter.loadPage: false
 * after a clear starts a fresh query, and true asks for more rows. The adapter receives this
 * fragment as both callback arguments, so the interface getters below and onNetworkChecked are its
 * view of the screen.
 */
package com.tibco.tibbr.android.controllers.tablet;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.androidquery.callback.BitmapAjaxCallback;
import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.adapters.SearchAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.UserProfile;
import com.tibco.tibbr.android.utilities.NetworkCheckTask.ConnectionState;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * This class represents the search subject screen in tabs mode. It is a plain
 * list screen with a see more footer.
 */
public class UITabletSubjectSearchTab extends ListFragment implements
		IListDelegate, INetChecker, Retryable {

	/**
	 * Captured from the hosting activity in onCreateView, so it is ready when onActivityCreated
	 * builds the adapter and helper.
	 */
	private Context context = null;

	private EmptyListHelper contextHelper;

	/**
	 * Set when a scroll reaches the end and starts a page load. Only onRetry clears it, so until
	 * then later scroll-triggered loads are skipped.
	 */
	boolean isLoadingMore;

	private ListView listView;

	private SearchAdapter searchAdapter;

	public static boolean isSearchActive = false;

	/**
	 * Set once setup finishes or a first load starts. onNetworkChecked checks it before reloading.
	 */
	private boolean initialized = false;

	private Button seeMoreButton;

	/**
	 * Child 0 is seeMoreButton and child 1 is loadingFooter, so showPrevious from the loading view
	 * goes back to the button.
	 */
	private ViewSwitcher footerSwitcher;

	private RelativeLayout loadingLayout, customMessageContainer;

	private RelativeLayout loadingView;

	/**
	 * isRefreshing reports this value. Every load started here sets it to false first.
	 */
	boolean forceReload = false;

	private View loadingFooter;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Passing false for attachToRoot lets the fragment manager attach the view itself.
		View v = inflater.inflate(com.tibco.tibbr.android.R.layout.list_search, container, false);
		context = this.getActivity();

		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IntentFilter inGardnerSearchFilter = new IntentFilter();
		inGardnerSearchFilter
				.addAction("com.tibco.tibbr.android.controllers.notifySearchString");
		// Only senders holding APP_BROADCAST_PERMISSION reach this receiver. onDestroy unregisters
		// it.
		this.getActivity().registerReceiver(this.searchReceiver,
				inGardnerSearchFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter clearFilter = new IntentFilter();
		clearFilter.addAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");
		this.getActivity().registerReceiver(this.clearReceiver, clearFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		this.contextHelper = new EmptyListHelper(context);
		this.customMessageContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		this.customMessageContainer.setVisibility(View.GONE);
		// Kept hidden but raised above the list, so it overlays the list once it is made visible.
		this.customMessageContainer.bringToFront();
		this.loadingView = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loading_view_container);
		this.loadingLayout = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.loadingContainer);
		this.loadingLayout.setVisibility(View.GONE);
		this.listView = this.getListView();
		this.listView.setOnItemClickListener(this.itemClickListener);
		// While the adapter has no rows, the list shows loadingView in its place.
		this.listView.setEmptyView(loadingView);

		ArrayList<UserProfile> arrayList = new ArrayList<UserProfile>();

		this.searchAdapter = new SearchAdapter(this.context, arrayList, this,
				this);
		this.searchAdapter.setNotifyOnChange(true);
		this.seeMoreButton = (Button) View.inflate(this.getActivity(),
				com.tibco.tibbr.android.R.layout.view_see_more, null);
		this.loadingFooter = View.inflate(this.getActivity(),
				com.tibco.tibbr.android.R.layout.view_loading, null);
		this.footerSwitcher = new ViewSwitcher(this.getActivity());
		this.footerSwitcher.addView(this.seeMoreButton);
		this.footerSwitcher.addView(this.loadingFooter);
		this.seeMoreButton.setVisibility(View.GONE);
		this.seeMoreButton.setOnClickListener(this.seeMoreListener);
		// The footer is not selectable, so taps on it never reach itemClickListener. It is added
		// before setListAdapter, which older ListView versions require.
		this.listView.addFooterView(this.footerSwitcher, null, false);
		this.searchAdapter.clear();
		this.initialized = true;
		this.setListAdapter(searchAdapter);

		// load the next page when the last item becomes visible
		this.listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer. With 20 results it is 21, and a last visible
				// position of 20 gives 20 + 1 == 21, which triggers a load. With 10 items or
				// fewer, the else branch restores the button and labels it as having no more
				// results.
				if (totalItemCount > 10 && searchAdapter != null) {
					if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
						// A load is skipped when the last visible position equals the adapter's
						// pageNumber.
						if (listView.getLastVisiblePosition() != searchAdapter.pageNumber) {
							if (isLoadingMore == false) {
								isLoadingMore = true;
								// Keeps isRefreshing false during this paging load.
								forceReload = false;
								searchAdapter.loadPage(true);
							}
						}
					}
				} else {
					if (footerSwitcher.getCurrentView() == loadingFooter) {
						footerSwitcher.showPrevious();
					}
					seeMoreButton.setVisibility(View.VISIBLE);
					seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_result_text));
				}
			}
		});
		// Starts hidden; loadingHandler shows it again when a search arrives.
		this.loadingView.setVisibility(View.GONE);
	}

	// BroadCastReceiver for filtering the result on search event
	BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a searchQuery extra are ignored. Otherwise the loading view is
			// requested through the handler, the old rows are cleared, and the first page of the
			// new query is loaded.
			String searchText = intent.getStringExtra("searchQuery");
			if (searchText != null) {
				loadingHandler.sendEmptyMessage(0);
				searchAdapter.clear();
				searchAdapter.query = searchText;
				searchAdapter.loadPage(false);
			}
		}
	};

	// BroadCastReceiver for clearing the list
	BroadcastReceiver clearReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// searchAdapter stays null until onActivityCreated, so a clear broadcast that arrives
			// earlier does nothing.
			if (searchAdapter != null) {
				searchAdapter.clear();
				searchAdapter.notifyDataSetChanged();
				loadingView.setVisibility(View.GONE);
			}
		}
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		private UserProfile profile;

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Each click overwrites the stored profile. The chosen subject's id, display name and
			// login are passed to SubjectWallActivity with request code 31.
			this.profile = (UserProfile) parent.getAdapter().getItem(position);
			if (profile != null) {
				Intent toPreview = new Intent(context,
						SubjectWallActivity.class);
				toPreview.putExtra("subjectId", profile.id);
				toPreview.putExtra("subjectDisplayName",
						profile.displayName);
				toPreview.putExtra("subjectName",
						profile.login);
				startActivityForResult(toPreview,
						31);
			}
		}

	};

	// SeeMoreButtonListener
	private OnClickListener seeMoreListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			forceReload = false;
			searchAdapter.loadPage(true);
		}
	};

	/**
	 * Every message shows the loading view whatever its what value, on the thread that created the
	 * fragment.
	 */
	private Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingView.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the two registerReceiver calls in onActivityCreated.
		this.getActivity().unregisterReceiver(this.searchReceiver);
		this.getActivity().unregisterReceiver(this.clearReceiver);
	}

	@Override
	public void onNetworkChecked(Object object) {
		// When the connection is fine, the list reloads from page one if an earlier request is
		// neither pending nor running (for example, finished). It also loads if no request exists
		// yet. Any other state shows a short toast.
		if (object.equals(ConnectionState.NETOK))
		{
			this.loadingView.setVisibility(View.VISIBLE);
			/**
			 * if the list view is initialized
			 */
			if (this.initialized
					&& this.searchAdapter.request != null
					&& this.searchAdapter.request.getStatus() != AsyncTaskBase.Status.PENDING
					&& this.searchAdapter.request.getStatus() != AsyncTaskBase.Status.RUNNING) {
				this.searchAdapter.clear();
				this.searchAdapter.loadPage(false);
			}

			/*
			 * if no request has been made yet
			 */
			if (this.searchAdapter.request == null) {
				this.searchAdapter.clear();
				this.searchAdapter.loadPage(false);
				this.initialized = true;
			}
		} else {
			Toast.makeText(this.context,
					getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * onLowMemory, free memory cache
	 */
	@Override
	public void onLowMemory() {
		// Drops cached bitmaps before the default low-memory handling.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	/**
	 * The getters below serve IListDelegate for the adapter this fragment was handed to.
	 */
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
		return this.forceReload;
	}

	@Override
	public void clearRefreshing() {
		this.forceReload = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return this.customMessageContainer;
	}

	@Override
	public void onRetry() {
		// Clears the paging guard, so the next scroll to the end can call loadPage again.
		this.isLoadingMore = false;
	}

}
