/*
 * Shows the message wall for one subject in a staggered grid on tablets, loading more messages as
 * the user scrolls to the end, and closes the host activity when a logout broadcast arrives.
 * onCreateView reads the subject id from the fragment arguments and captures the activity context.
 * onActivityCreated then builds the adapter, wires scroll paging and registers the logout
 * receiver. The receiver is registered there or in onStart and unregistered in onStop, and
 * receiverRegistered records which so a stop/start cycle registers it again. The loading flag, set
 * through setBusy, stops scroll events from starting a second page request until setBusy(false)
 * clears it.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.ui.ViewAnimations;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

public class PostSpecializedScreenNew extends Fragment implements
		IRequestDelegate, ItemClickHandler, LayoutHolder {

	private int subjectId;
	Context context;

	private RelativeLayout loadingContainer;
	private View rootView;
	private CustomViewFlipper viewFlipper;
	private MessageListAdapter adapter;
	private StaggeredGridView gridView;
	private boolean loaded = true;
	private TibbrUtils contextHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_subjectspecialized_staggered,
				container, false);
		Bundle args = getArguments();
		// getArguments() must return a Bundle or this throws; a missing "subjectId" key reads as
		// 0, which makes onActivityCreated skip building the adapter.
		subjectId = args.getInt("subjectId");
		context = getActivity();
		contextHelper = new TibbrUtils(context);
		return view;
	}

	@Override
	public RelativeLayout getContainer() {
		return null;
	}

	@Override
	public void onItemAction(View view, Message2 message,
			MessageListAdapter messageListAdapter, TextCallback callback) {
	}

	/**
	 * Finishes the whole host activity, not just this fragment, when the logout action is
	 * broadcast.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PostSpecializedScreenNew.this.getActivity().finish();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gridView = (StaggeredGridView) getView().findViewById(
				R.id.subjectStaggeredGridView);
		// A subject id of 0 leaves the grid with no adapter, and the adapter null check in
		// onScroll then keeps paging off.
		if (subjectId != 0) {
			ArrayList<Message2> messages = new ArrayList<Message2>();
			adapter = new MessageListAdapter(context, messages, subjectId, -1,
					this, this);
			adapter.sourceTag = "SUBJECTWALLSCREEN";
			gridView.setAdapter(adapter);
			// The first page is requested with false; onScroll requests later pages with true once
			// the end is reached.
			adapter.loadMessages(false);
		}
		gridView.setScrollbarFadingEnabled(true);
		int margin = getResources().getDimensionPixelSize(
				R.dimen.margin);
		gridView.setItemMargin(margin);
		gridView.setOnScrollListener(new StaggeredGridView.GridScrollListener() {

			@Override
			public void onScrollStateChanged(int scrollState) {
				// Any change in scroll state calls onDismiss, which restores the flipper only
				// while loaded is false.
				onDismiss();
			}

			@Override
			public void onScroll(int currentFirstVisibleItem,
									   int currentVisibleItemCount, int totalItemCount) {
				// Load the next page once the last item becomes visible
				if (totalItemCount >= 10 && adapter != null) {
					// Example: 10 items, first visible 6 and 4 visible gives 6 + 4 = 10, which
					// equals the total, so with loading false it marks busy and asks for the next
					// page. Grids with fewer than 10 items never page.
					if (totalItemCount != 0
							&& totalItemCount == (currentFirstVisibleItem + currentVisibleItemCount)
							&& !loading) {
						setBusy(true);
						adapter.loadMessages(true);
					}
				}
			}
		});
		IntentFilter logoutFilter = new IntentFilter();
		logoutFilter
				.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// Only broadcasters holding AppConstants.APP_BROADCAST_PERMISSION can reach the receiver;
		// the null handler runs onReceive on the main thread.
		getActivity().registerReceiver(logoutReceiver, logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		receiverRegistered = true;
	}

	private boolean receiverRegistered = false;

	@Override
	public void onStart() {
		super.onStart();
		// onActivityCreated runs before the first onStart and has already registered, so this
		// branch only fires after onStop has cleared the flag.
		if (!receiverRegistered && getActivity() != null) {
			IntentFilter logoutFilter = new IntentFilter();
			logoutFilter
					.addAction("com.tibco.tibbr.android.LOGOUTACTION");
			getActivity().registerReceiver(logoutReceiver, logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			receiverRegistered = true;
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
	}

	@Override
	public void setBusy(boolean isProgress) {
		if (loadingContainer != null) {
			if (isProgress) {
				loadingContainer.setVisibility(View.VISIBLE);
			} else {
				loadingContainer.setVisibility(View.GONE);
			}
		}
		// loading mirrors the progress state and is cleared only by setBusy(false).
		loading = isProgress;
	}

	boolean loading = false;

	@Override
	public void onDismiss() {
		// Once the restore animation runs, loaded is set so that later scroll events don't replay
		// it.
		if (!loaded) {
			if (rootView != null) {
				ViewAnimations.animate(viewFlipper,
						ViewAnimations.AnimationType.RESTORE);
				loaded = true;
			}
		}
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// The flag is cleared before unregistering, so even if unregisterReceiver throws, the
			// next onStart still registers again.
			receiverRegistered = false;
			getActivity().unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
