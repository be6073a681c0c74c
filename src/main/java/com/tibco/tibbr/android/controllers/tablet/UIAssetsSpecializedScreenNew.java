/*
 * Shows a subject's assets in a grid and lets the user flip one asset card to its back for
 * actions. onActivityCreated binds the views, registers a logout receiver and starts a network
 * check. When the network is up, onNetworkChecked starts an EntryListTask for the first page. The
 * task's delegate callbacks post to the handler, which builds the AssetListAdapter2 or shows the
 * message container in place of the grid. onButtonSelect and onClear share viewFlipper and
 * viewsReady to keep at most one card flipped. onStop deletes the temp folder and unregisters the
 * receiver, and onStart registers it again.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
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

import com.tibco.tibbr.android.adapters2.AssetListAdapter2;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewSelectListener;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecializedMessageHelper;
import com.tibco.tibbr.android.request2.EntryListTask;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.ui.ViewAnimations;
import com.tibco.tibbr.android.ui.ViewAnimations.AnimationType;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkCheckTask.ConnectionState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIAssetsSpecializedScreenNew extends Fragment implements GestureOverlayView.OnGesturePerformedListener,
		INetChecker, IRequestDelegate, ViewSelectListener, LayoutHolder {

	private RelativeLayout seeMoreProgress;

	private AssetListAdapter2 adapter;

	Context context;

	private TibbrUtils helper;

	private RelativeLayout customMessageContainer;

	private int subjectId;

	private GestureLibrary gestureLibrary;

	public RelativeLayout wallLoadingView;

	GridView gridView;

	private ArrayList<Attachment> assets;
	
	private CustomViewFlipper viewFlipper;
	
	// Helper of the file whose back was shown last; released when the next one is made or at destroy.
	private SpecializedMessageHelper messageHelper;
	
	/**
	 * True while no card shows its back; onButtonSelect only flips a card when this is true, and
	 * onClear sets it back.
	 */
	private boolean viewsReady = true;

	private EntryListTask assetsRequest;

	private ArrayList<Attachment> assetModels;
	
	private NetworkCheckTask task;

	private String assetsUrl;

	/**
	 * Gate for scroll paging: setBusy(true) sets it so that repeated bottom-of-list scroll
	 * callbacks start only one loadMore at a time.
	 */
	boolean isLoading = false;

	boolean loadingMore = false;

	private boolean receiverUnregistered = false;

	public static HashMap sCache = new HashMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Requires arguments carrying "subjectId" and "key"; if getArguments() returns null, the
		// next call throws.
		View rootView = inflater.inflate(
				com.tibco.tibbr.android.R.layout.activity_uiassets_specialized_screen, container, false);
		
		Bundle aux = getArguments();

		subjectId = aux.getInt("subjectId");
		assets = (ArrayList<Attachment>) aux.getSerializable("key");
		
		context = getActivity();

		helper = new TibbrUtils(context);

		return rootView;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public RelativeLayout getContainer() {
		return null;
	}

	@Override
	public void onButtonSelect(View view, final Attachment asset) {
		// Flipping back any open card first resets viewsReady, so tapping card B while card A is
		// open closes A and then opens B.
		onClear();
		if (viewsReady) {
			// viewFlipper is re-pointed at the tapped card, so onClear later flips this card back.
			viewFlipper = (CustomViewFlipper) view.findViewById(com.tibco.tibbr.android.R.id.assetSpecializedViewFlipper);
			if (messageHelper != null) {
				// Releases the earlier helper before replacing it, so only one
				// SpecializedMessageHelper is held at a time.
				messageHelper.release();
			}
			SpecializedMessageHelper helper = messageHelper = new SpecializedMessageHelper(
					context, view, asset.attachableId,
					"ASSETS_SPECIALIZED");
			// Passes this fragment as assetAction, so the helper can call back into it.
			helper.assetAction = this;
			helper.selectedAsset = asset;
			AnimationType type = AnimationType.DEFAULT;
			ViewAnimations.animate(viewFlipper, type);
			viewsReady = false;
		}
	}

	/**
	 * Deletes depth first, because File.delete cannot remove a directory that still has entries.
	 * The child results are ignored, and the return value comes only from deleting the top file.
	 */
	private static boolean deleteRecursively(File file) {
		String[] children;
		if (file.exists() == true) {

			children = file.list();

			if (children == null) {
				return true;
			}
			for (int i = 0; i < children.length; i++) {
				File current = new File(file, children[i]);
				if (current.isDirectory()) {
					deleteRecursively(current);
				} else {
					current.delete();
				}

			}

		}
		return file.delete();
	}

	public void openPostLoadingScreen(Message2 msgModel) {

		// A null message does nothing; otherwise the post-loading screen opens with the message
		// id.
		if (msgModel != null) {

			Intent intent = new Intent(
					context,
					TabletUINotificationPostLoadingScreen.class);
			intent.putExtra("Id", msgModel.id);
			// A positive parentId marks the message as a reply, e.g. parentId 42 sends isReply
			// true and parentId 0 sends false.
			if (msgModel.parentId > 0) {
				intent.putExtra("isReply", true);
			} else {
				intent.putExtra("isReply", false);
			}
			startActivity(intent);

			HashMap newHeaders = new HashMap();
			newHeaders.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
			AppSettings.getInstance();
		}
	}

	@Override
	public void onNetworkChecked(Object result) {
		if (result.equals(ConnectionState.NETOK)) {
			// Always asks for page 1 of the logged-in user's assets for subjectId; further pages
			// come from the adapter's loadMore.
			assetsUrl = TibbrUtils
					.buildFullUrl(ApiUrls.subjectAssetsUrl(AppSettings.getLoggedInUserId(),
							subjectId, 1));
			assetsRequest = new EntryListTask(context, this, null, null);
			// Caching is off, so each visit fetches fresh data.
			assetsRequest.cacheEnabled = false;
			assetsRequest.delegate = this;
			assetsRequest.execute(assetsUrl, "assets");
		}

		else {
			// When the network check fails, the message container replaces the grid.
			gridView.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setBusy(boolean isBusy) {
		if (isBusy) {
			seeMoreProgress.setVisibility(View.VISIBLE);
		} else {
			seeMoreProgress.setVisibility(View.GONE);
		}
		loadingMore = isBusy;
	}

	@Override
	public void onClear() {
		// Does nothing unless a card is flipped, so scroll callbacks can call it freely.
		if (!viewsReady && viewFlipper != null) {
			AnimationType type = AnimationType.DEFAULT;
			ViewAnimations.animate(viewFlipper, type);
			viewsReady = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The close button is hidden on this screen.
		View close = getView().findViewById(com.tibco.tibbr.android.R.id.closePeopleSpecialisedBtn);
		close.setVisibility(View.GONE);

		wallLoadingView = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.wallLoading);
		wallLoadingView.setVisibility(View.VISIBLE);
		seeMoreProgress = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
		customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		// Raised above its siblings so it is visible over the grid when shown.
		customMessageContainer.bringToFront();

		 gridView = (GridView)getView().findViewById(com.tibco.tibbr.android.R.id.assetsSpecializedGridView);
		 gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Any change in scroll state flips an open card back.
				onClear();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Paging starts only with at least 10 items, an adapter, and a count other than
				// adapter.requestType. Example: 20 items, first visible 14, 6 visible gives
				// 14+6=20, the bottom, so one load starts unless loadingMore is already set.
				if (totalItemCount >= 10 && adapter != null && totalItemCount != adapter.requestType) {
					if (totalItemCount == (firstVisibleItem + visibleItemCount))
						if (!loadingMore) {
							setBusy(true);
							adapter.loadMore(true);
						}
				}
				
			}
		});
			IntentFilter logoutFilter = new IntentFilter();
			logoutFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
			// Only broadcasters that hold APP_BROADCAST_PERMISSION can deliver the logout action.
			getActivity().registerReceiver(logoutReceiver,
					logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			// The result arrives in onNetworkChecked, which starts the asset request.
			task = new NetworkCheckTask(this, context);
			task.execute(new Object[0]);

		}

	@Override
	public void onGesturePerformed(GestureOverlayView arg0, Gesture gesture) {

		final ArrayList<Prediction> predictions = gestureLibrary
				.recognize(gesture);
		for (final Prediction prediction : predictions) {
			double score = prediction.score;
			CharSequence name = prediction.name;

			// Finishes the activity for each prediction named "swipe" (case ignored) whose score
			// is above 1.0.
			if (score > 1.0 && name.toString().equalsIgnoreCase("swipe")) {
				getActivity().finish();
			}
		}
	}

	@Override
	public void onRequestFailed(Object msg, IURLRequest request) {
		// Delegate callbacks only post a code and leave all view changes to the handler.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		handler.sendEmptyMessage(1);

	}

	// Fills the grid with the loaded assets once the request has finished, or shows the failure.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0: the request failed; shown as a failed network check is, in place of the grid.
			if (msg.what == 0) {
				gridView.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
				wallLoadingView.setVisibility(View.GONE);
				return;
			}
			// The finished request's items become the adapter's data, and the loading overlay is
			// hidden.
			assetModels = assetsRequest.items;
			adapter = new AssetListAdapter2(
					context, subjectId,
					assetModels, UIAssetsSpecializedScreenNew.this, UIAssetsSpecializedScreenNew.this);

			gridView.setAdapter(adapter);
			wallLoadingView.setVisibility(View.GONE);
		}
	};

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent bintent) {
			// On logout the hosting activity is finished.
			getActivity().finish();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Registers again only after onStop has unregistered, because onActivityCreated already
		// made the first registration.
		if (receiverUnregistered) {
			IntentFilter logoutFilter = new IntentFilter();
			logoutFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
			getActivity().registerReceiver(logoutReceiver,
					logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			receiverUnregistered = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Clears the "tibbrTemp" folder under external storage on every stop. Errors are
			// caught so that unregistering still runs.
			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath(), "tibbrTemp");
			if (dir.exists()) {
				deleteRecursively(dir);

			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		try {
			getActivity().unregisterReceiver(
					logoutReceiver);
			// Set only after a successful unregister, so onStart registers again only when needed.
			receiverUnregistered = true;
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the last card helper when the fragment is destroyed.
		if (messageHelper != null) {
			messageHelper.release();
		}
	}
}
