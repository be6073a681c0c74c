/*
 * Shows subjects near the user in a paged list whose rows and loading come from SubjectAdapter.
 * Every full load is gated by a NetworkCheckTask: onNetworkChecked either starts the first batch
 * and attaches the adapter, or swaps the list for a message container. Further batches are
 * requested by the See more footer or by scrolling to the end, with isLoadingMore blocking repeats
 * until onRetry resets it. The adapter receives this fragment as its delegates, and the getters
 * and refresh-flag methods expose the footer, the message container and the refresh state to it.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.Intent;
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

import com.tibco.tibbr.android.adapters.SubjectAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class UISubjectNearByMeListTab extends Fragment implements
IListDelegate, INetChecker, Retryable {

	private ListView list;
	private ListView listView;
	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private View loadingFooter;

	private RelativeLayout titleLayout;
	private TextView countTitle;

	private SubjectAdapter adapter;

	protected Subject2 selectedSubject;
	private RelativeLayout loadingView;
	private RelativeLayout loadingContainer;
	/**
	 * Exposed through isRefreshing; true only after a pull-to-refresh, and reset by
	 * clearRefreshing and by both load-more paths.
	 */
	boolean refreshing = false;

	private RelativeLayout customMessageContainer;
	boolean isLoadingMore;
	private Context context;
	private NetworkCheckTask loadTask;
	/**
	 * Set by pull-to-refresh so that a failed network check during a refresh leaves the current
	 * list on screen instead of showing the message container; onNetworkChecked clears it after
	 * one use.
	 */
	private boolean skipNextUpdate = false;

	/**
	 * onResume reloads only while this is true; a successful network check sets it back to false.
	 */
	public boolean needsReload = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.list_custom_no_header, container, false);
		context = getActivity();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();

		listView =  (ListView) getView().findViewById(android.R.id.list);
		titleLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.listviewTitlelayout);
		countTitle = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.countTitleTextView);
		titleLayout.bringToFront();
		titleLayout.setVisibility(View.GONE);
		loadingView = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		// list and listView end up as the same ListView, since getListView returns listView.
		list = getListView();

		final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
		// Setting the colors for swipe animation
		swipeContainer.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);

		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Stop the animation after a delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeContainer.setRefreshing(false);
					}
				}, 6000);

				// Unlike the spinner-only refresh in the AR tab, a refresh here reloads by
				// rerunning the network check.
				refreshing = true;
				skipNextUpdate = true;
				loadTask = new NetworkCheckTask(UISubjectNearByMeListTab.this, context);
				loadTask.execute();
			}
		});

		list.setOnItemClickListener(itemClickListener);
		// The loading view stands in whenever the list has no subject rows, including before
		// onNetworkChecked attaches the adapter.
		list.setEmptyView(loadingView);

		ArrayList<Subject2> subjects = new ArrayList<Subject2>();
		adapter = new SubjectAdapter(context, subjects, "SUBJECT_NEAR_BY_ME", AppSettings.getLoggedInUserId(), this, this);
		adapter.setNotifyOnChange(true);
		adapter.clear();

		// The footer switches between the See more button and a loading row; the adapter reaches
		// both through getSeeMoreButton and getFooterSwitcher.
		seeMoreButton = (Button) View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_see_more, null);
		loadingFooter = View.inflate(getActivity(), com.tibco.tibbr.android.R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(getActivity());
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooter);

		seeMoreButton.setOnClickListener(seeMoreListener);
		// Added before setAdapter runs in onNetworkChecked, because older Android versions reject
		// footers added after the adapter is set; passing false makes the footer unselectable.
		list.addFooterView(footerSwitcher, null, false);
		needsReload = false;
		loadTask = new NetworkCheckTask(this, context);
		loadTask.execute();

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// totalItemCount counts the footer. With 12 rows and a last visible position of
				// 11, lastItem + 1 equals 12 and lastItemSaved is 10, so the next batch loads
				// unless adapter.selectedPosition is 10; lists of 10 or fewer rows never trigger
				// it.
				if (totalItemCount > 10 && adapter != null) {
					int lastItem = list.getLastVisiblePosition();
					int lastItemSaved = list.getLastVisiblePosition() - 1;
					if ((lastItem + 1) == totalItemCount && lastItemSaved != adapter.selectedPosition) {
						// onScroll fires repeatedly while the list sits at its end, so this flag
						// lets only one load start until onRetry clears it.
						if (!isLoadingMore) {
							isLoadingMore = true;
							refreshing = false;
							adapter.loadSubjects(true);
						}
					}
				}
			}
		});
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			selectedSubject = (Subject2) parent.getAdapter().getItem(position);
			// The footer never reaches this listener because it was added unselectable; the null
			// check skips any row without a subject.
			if (selectedSubject != null) {
				// Tablets open SubjectWallActivity with the id alone; phones open
				// UISubjectWallScreen with the id, name and display name.
				if (TibbrUtils.isTablet(context)) {
					Intent intent = new Intent(context, SubjectWallActivity.class);
					intent.putExtra("subjectId", selectedSubject.id);
					startActivity(intent);
				} else {
					Intent intent = new Intent(context, UISubjectWallScreen.class);
					intent.putExtra("subjectId", selectedSubject.id);
					intent.putExtra("subjectName", selectedSubject.name);
					intent.putExtra("subjectDisplayName",	selectedSubject.getDisplayOrName());

					startActivity(intent);
				}
			}
		}
	};

	private View.OnClickListener seeMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Makes the same adapter call as the scroll trigger, but leaves isLoadingMore
			// untouched.
			refreshing = false;
			adapter.loadSubjects(true);
		}
	};

	@Override
	public ListView getListView() {
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is emptied first, so the reload starts from an empty list.
		if (needsReload) {
			if (this.adapter != null) {
				this.adapter.clear();
			}
			loadTask = new NetworkCheckTask(this, context);
			loadTask.execute();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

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
	public void clearRefreshing() {
		refreshing = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	@Override
	public void onNetworkChecked(Object result) {
		// On success the first batch is requested with false and the adapter is attached; on
		// failure the list is hidden behind the message, unless a pull-to-refresh asked to skip
		// this one update.
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			this.adapter.loadSubjects(false);
			listView.setAdapter(adapter);
			needsReload = false;
		} else if (!skipNextUpdate) {
			list.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);
		}
		skipNextUpdate = false;
	}

	@Override
	public void onRetry() {
		// Clears isLoadingMore so that reaching the end of the list can start another load.
		isLoadingMore = false;
	}
}
