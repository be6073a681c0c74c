/*
 * Shows one subject's links in a grid. Links are loaded only after a network check passes, and
 * tapping a cell flips it to show details on its back. onCreateView reads the subject id and any
 * initial links from the fragment arguments. onActivityCreated wires the views, registers a logout
 * receiver and starts NetworkCheckTask, which calls onNetworkChecked. That callback either starts
 * LinksLoadTask or shows the message container. The request callbacks post to updateHandler, which
 * builds the SubjectAdapter or shows the failure state. onImageChange and onHide share viewFlipper
 * and isShowingList, so only one cell shows its back at a time.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.SubjectAdapter;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewChangeListener;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecializedMessageHelper;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request2.LinksLoadTask;
import com.tibco.tibbr.android.ui.ViewAnimations;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * 
 * Goes to respective details screen on item click of links screen
 * 
 */
public class UILinkSpecializedScreenNew extends Fragment implements
		INetChecker, IRequestDelegate,ViewChangeListener,LayoutHolder {
	/**
	 * Set from the hosting activity in onCreateView and used for the tasks, helper, adapter and
	 * intents.
	 */
	Context context;
	private RelativeLayout messageContainer;
	GridView gridView;

	private TibbrUtils textHelper;

	/**
	 * Read from the arguments and used both in the page-1 links URL and by the adapter.
	 */
	private int subjectId;
	/**
	 * Guards paging so that a second loadMore is not started while one is running; it changes only
	 * through setBusy.
	 */
	boolean loadingMore;
	/**
	 * Starts as the list passed in the arguments and is replaced by the request's items when a
	 * load succeeds.
	 */
	ArrayList<Link> links;
	private SubjectAdapter linksAdapter;
	
	
	private CustomViewFlipper viewFlipper;
	// Helper of the link whose back was shown last; released when the next one is made or at destroy.
	private SpecializedMessageHelper messageHelper;
	/**
	 * True while the grid shows front faces. onImageChange sets it to false after flipping a cell,
	 * and onHide sets it back after flipping that cell again.
	 */
	private boolean isShowingList = true;
	private NetworkCheckTask loadTask;

	private RelativeLayout seeMoreProgress;

	public RelativeLayout wallLoadingView;
    public static HashMap screenCache = new HashMap();
	/**
	 * Reported by isEmpty; this class leaves it at its initial false.
	 */
	boolean hasPendingRefresh = false;
	private LinksLoadTask linksRequest;

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.activity_uilink_assets_specialized_screen, container,
				false);

		Bundle args = getArguments();

		// getArguments must be non-null here, or this throws; a missing key yields 0.
		subjectId = args.getInt("subjectId");
		// An unchecked cast, so the arguments must store an ArrayList of Link under "key".
		links = (ArrayList<Link>) args.getSerializable("key");

		this.context = getActivity();
		textHelper = new TibbrUtils(context);

		return contentView;
	}

	/** {@inheritDoc} */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View contentView = getView();

		View closePeopleSpecialisedBtn = contentView
		    .findViewById(R.id.closePeopleSpecialisedBtn);
		closePeopleSpecialisedBtn.setVisibility(View.GONE);

		this.seeMoreProgress = (RelativeLayout) contentView
		    .findViewById(R.id.tabletSeeMoreInProgress);

		gridView = (GridView) contentView
		    .findViewById(R.id.linkSpecializedGridView);

		wallLoadingView = (RelativeLayout)contentView
		    .findViewById(R.id.wallLoading);
		// The loading overlay stays up until updateHandler hides it, on either success or failure.
		wallLoadingView.setVisibility(View.VISIBLE);

		messageContainer = (RelativeLayout)contentView
		    .findViewById(R.id.customMessageContainer);

		// The message container stays hidden until the network check or the request fails;
		// bringToFront makes it draw above the grid.
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change in scroll state flips an open cell back to its front.
				onHide();
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Load the next page once the last item becomes visible
				if (totalItemCount >= 10 && linksAdapter != null) {
					// Paging is skipped when the item count equals the adapter's requestType
					// value. For example, with 12 items, first 4 and 8 visible, 4+8=12 means the
					// last item is on screen, so the next page loads unless loadingMore is set.
					if (totalItemCount != (linksAdapter.requestType)) {
						if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
							if (loadingMore == false) {
								// The busy flag is set before loadMore so that the scroll
								// callbacks that fire while loading don't start another page.
								setBusy(true);
								linksAdapter.loadMore(true);

							}
						}
					}
				}
			}
		});

		final IntentFilter logoutFilter = new IntentFilter();
		// Because the receiver is registered with a broadcast permission, only senders holding
		// AppConstants.APP_BROADCAST_PERMISSION can trigger it. It is unregistered in onDestroy.
		logoutFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");

		// Register for LOGOUTACTION
		getActivity().registerReceiver(logoutReceiver,
				logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// NetworkCheckTask reports back through onNetworkChecked, since this fragment is the
		// INetChecker.
		loadTask = new NetworkCheckTask(this, context);
		loadTask.execute(new Object[0]);

	}

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Finish the hosting activity on logout
			getActivity().finish();
		}
	};

	@Override
	public void onNetworkChecked(Object state) {
		// Only NETOK starts the load; any other state shows the message container instead. state
		// must be non-null.
		if (state.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			String url = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectLinksUrl(AppSettings
					.getLoggedInUserId(), subjectId, 1));

			linksRequest = new LinksLoadTask(context, this, null,
					null);
			linksRequest.cacheEnabled = false;
			linksRequest.delegate = (this);
			// The outcome arrives through onRequestFinished or onRequestFailed, both of which go
			// through updateHandler.
			linksRequest.execute(url, "links");

		} else {

			gridView.setVisibility(View.GONE);
			messageContainer.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Set by openReplyScreen; onActivityResult later updates its reply count.
	 */
	private Message2 selectedItem;

	/**
	 * A null item does nothing. Otherwise it opens the post loading screen with the item's id, and
	 * isReply is true only when parentId > 0 (parentId 0 gives false).
	 */
	public void openReplyScreen(Message2 item) {
		this.selectedItem = item;
		if (this.selectedItem != null) {
			Intent startPostLoadingIntent = new Intent(context,
					TabletUINotificationPostLoadingScreen.class);

			startPostLoadingIntent.putExtra("Id",
					this.selectedItem.id);

			if (this.selectedItem.parentId > 0) {
				startPostLoadingIntent.putExtra("isReply", true);
			} else {
				startPostLoadingIntent.putExtra("isReply", false);
			}

			startActivity(startPostLoadingIntent);

			HashMap<String, String> requestParam = new HashMap<String, String>();

			requestParam
			    .put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));

			AppSettings instance = AppSettings.getInstance();

		}
	}

	/**
	 * onHide runs first, so an already flipped cell is turned back before this one flips. The
	 * viewFlipper field then points at the new cell, which is the one onHide will use next.
	 */
	public void onImageChange(View scrollComponentView, Link model) {

		onHide();

		if (isShowingList == true) {

			viewFlipper = (CustomViewFlipper) scrollComponentView
			    .findViewById(R.id.specializedViewFlipper);

			// Only one helper is kept; the previous one is released before it is replaced.
			if (messageHelper != null) {
				messageHelper.release();
			}
			SpecializedMessageHelper helper = messageHelper = new SpecializedMessageHelper(
					context, scrollComponentView,
					model.linkableId, "LINK_SPECIALIZED");
			helper.linkAction = (this);
			helper.linkUrl = (model.url);

			// The same FLIP animation is used in both directions; each call toggles the cell's
			// face.
			ViewAnimations.animate(viewFlipper,
					ViewAnimations.AnimationType.FLIP);

			isShowingList = false;
		}
	}

	public void onHide() {

		// This does nothing while the list is showing or before any cell has been flipped.
		if (isShowingList == false) {
			if (viewFlipper == null)
				return;
			ViewAnimations.animate(viewFlipper,
					ViewAnimations.AnimationType.FLIP);

			isShowingList = true;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11) {

			if (data != null) {
				// -1 marks a missing extra; only counts of 0 or more are applied. For example,
				// replyCount 3 sets repliesCount to 3 and redraws the grid.
				int replyCount = data.getIntExtra("replyCount", -1);
				if (selectedItem != null && replyCount >= 0) {
					selectedItem.repliesCount = replyCount;
					linksAdapter
					    .notifyDataSetChanged();
				}
			} else {
				if(selectedItem != null){
					selectedItem.repliesCount = selectedItem.repliesCount;
					linksAdapter
				    .notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Deletes depth-first: child files, then subdirectories, then the path itself. It returns
	 * whether the final delete succeeded and ignores the results for children. A null listing
	 * returns true without deleting anything, and a missing path returns false.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {

			File[] files = fileOrDirectory.listFiles();
			if (files == null) {
				return true;
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteRecursive(files[i]);
				} else {
					files[i].delete();
				}
			}
		}

		return (fileOrDirectory.delete());

	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		super.onStop();
		try {
			// Each time the fragment stops, it clears "tibbrTemp" under external storage. Any
			// exception, such as from missing storage access, is printed and swallowed.
			final File cacheDir = new File(Environment
			    .getExternalStorageDirectory()
			    .getPath(), "tibbrTemp");
			if (cacheDir.exists()) {
				deleteRecursive(cacheDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the helper of the last flipped cell, if any.
		if (messageHelper != null) {
			messageHelper.release();
		}
		// Unregister the logout receiver, registered once in onActivityCreated
		try {
			// If the receiver is not registered, unregisterReceiver throws; the catch keeps
			// onDestroy from failing.
			getActivity().unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows or hides the load-more progress indicator.
	 */
	public void setBusy(boolean isBusy) {
		if (isBusy) {
			seeMoreProgress.setVisibility(View.VISIBLE);
		} else {
			seeMoreProgress.setVisibility(View.GONE);
		}
		// This is the flag the grid's onScroll checks before paging.
		this.loadingMore = isBusy;
	}

	@Override
    public boolean isEmpty() {
		return hasPendingRefresh;
	}

	@Override
    public void onRequestFinished(IURLRequest request2) {
		// The Handler belongs to the thread that built this fragment, so UI updates run there and
		// not on the request's thread. 1 means success.
		updateHandler.sendEmptyMessage(1);
	}
	@Override
    public void onRequestFailed(Object data, IURLRequest request2) {
		updateHandler.sendEmptyMessage(0);
	}

	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0: the request failed; shown as a failed network check is, in place of the grid.
			if (msg.what == 0) {
				gridView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
				wallLoadingView.setVisibility(View.GONE);
				return;
			}
			// Each successful load builds a new adapter from the request's items. The fragment is
			// passed for both callback roles.
			links = linksRequest.items;
			linksAdapter = new SubjectAdapter(
					context, links, subjectId,
					UILinkSpecializedScreenNew.this, UILinkSpecializedScreenNew.this);

			gridView.setAdapter(linksAdapter);

			wallLoadingView.setVisibility(View.GONE);
		};
	};
	public RelativeLayout getContainer() {
		return null;
	}
}
