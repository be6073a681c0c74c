/*
 * An activity on a transparent theme that shows one subject's file resources in a grid wrapped in
 * a gesture overlay. It closes on the close button, on a recognised "swipe" gesture or on the
 * logout broadcast. The extras subjectId and assetResourceModel feed an AssetListAdapter, and
 * scrolling to the end loads more through setBusy(true) and loadAssets(true). Clicking an item
 * flips it to a specialized view built by SpecializedMessageHelper; flipperReset tracks that
 * single flipped item and onCancel flips it back on scroll. openMessage opens a message's loading
 * screen, onActivityResult updates reply counts for request 11, and onDestroy removes the
 * tibbrTemp folder and unregisters the receiver.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.AssetListAdapter;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewEventListener;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecializedMessageHelper;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.ui.ViewAnimations;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIAssetsResourcesSpecializedScreen extends Activity implements
		GestureOverlayView.OnGesturePerformedListener, ViewEventListener, LayoutHolder {

	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;
	private CustomViewFlipper specializedFlipper;
	private AssetListAdapter adapter;
	private Message2 selectedModel;
	private int subjectId;
	private ArrayList<FileResource> assetResources;
	boolean initialized = false;
	/**
	 * True when no grid item is flipped. onItemClick flips only while this is true, and onCancel
	 * flips back only while it is false.
	 */
	private boolean flipperReset = true;
	private RelativeLayout seeMoreProgressView;
	Context context = this;
	/**
	 * True while a further page of assets is loading; it is set through setBusy and checked in
	 * onScroll to avoid duplicate loads.
	 */
	boolean loading = false;
	public static HashMap cache = new HashMap();
	public RelativeLayout loadingContainer;

	/***
	 * Delete the temporary files and unregister the logout receiver
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			 // The temporary folder lives on external storage. Its own try block means a storage
			 // error does not skip the receiver unregistration below.
			 File f = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
	            if (f.exists()) {
	                deleteRecursive(f);
	            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Deletes depth-first, removing children before their folder, because File.delete fails on a
	 * non-empty directory. The result reflects only the deletion of dir itself, since failures on
	 * children are ignored.
	 */
	private static boolean deleteRecursive(File dir) {
	    if (dir.exists()) {
	        File[] files = dir.listFiles();
	        // listFiles returns null when dir is not a directory or cannot be read, and the method
	        // then returns true without deleting anything.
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
	    return(dir.delete());
	}

	// app global logout broadcast closes this screen
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any view is inflated, so the transparent theme applies to this screen's
		// content.
		setTheme(R.style.Theme_Transparent);
		LayoutInflater inflater = this.getLayoutInflater();
		View contentView = inflater.inflate(R.layout.activity_uiassets_specialized_screen, null);
		Button closeBtn = (Button) contentView
				.findViewById(R.id.closePeopleSpecialisedBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		// The overlay wraps the whole content so gestures are caught anywhere on screen, and the
		// transparent colours keep the drawn strokes invisible.
		gestureOverlay = new GestureOverlayView(this);
		gestureOverlay.addView(contentView);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestureLibrary.load()) {
			// finish() does not return from onCreate, so the setup below still runs before the
			// activity closes.
			finish();
		}
		setContentView(gestureOverlay);
		seeMoreProgressView = (RelativeLayout) findViewById(R.id.tabletSeeMoreInProgress);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		Bundle extras = getIntent().getExtras();
		// Without extras, subjectId stays 0 and assetResources stays null when they are passed to
		// the adapter.
		if (extras != null) {
			subjectId = extras.getInt("subjectId");
			assetResources = (ArrayList<FileResource>) extras
					.get("assetResourceModel");
		}
		GridView gridView = (GridView) findViewById(R.id.assetsSpecializedGridView);
		adapter = new AssetListAdapter(context,
				subjectId, assetResources, this, this);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				onCancel();
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				// Pages only once at least 10 items are shown and the count differs from
				// adapter.pageIndex. For example, with 10 items, first visible 4 and 6 visible, 4
				// + 6 == 10, so a load starts unless one is running.
				if (totalItemCount >= 10 && adapter != null && totalItemCount != adapter.pageIndex ) {
						if (totalItemCount == firstVisibleItem + visibleItemCount) {
							if (!loading) {
								setBusy(true);
								adapter.loadAssets(true);
							}
						}
				} 
			}
		});
		IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        this.registerReceiver(logoutReceiver, logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.uiassets_specialized_screen, menu);
		return true;
	}

	@Override
	public RelativeLayout getContainer() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	// Process user gesture
	@Override
	public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
		// Any prediction named "swipe", in any letter case, with a score above 1.0 closes the
		// screen.
		ArrayList<Prediction> gestures = gestureLibrary.recognize(gesture);
		for (Prediction prediction : gestures) {
			if (prediction.score > 1.0) {
				String predictionName = prediction.name.toString();
				if (predictionName.equalsIgnoreCase("swipe")) {
					finish();
				}

			}
		}

	}

	// Flip the clicked item to its specialized layout
	@Override
	public void onItemClick(final View view, final FileResource model) {
		// Flips back any item that is already open before handling the new click.
		onCancel();
		if (flipperReset) {
			specializedFlipper = (CustomViewFlipper) view
					.findViewById(R.id.assetSpecializedViewFlipper);
			// The helper gets the clicked view and the resource's messageId, and is linked back to
			// this activity through resourceAction along with the selected resource.
			SpecializedMessageHelper helper = new SpecializedMessageHelper(
					context, view, model.messageId, "ASSETS_RESOURCES_SPECIALIZED");
			helper.resourceAction = this;
			helper.selectedResource = model;
			// The same FLIP animation opens the item here and closes it in onCancel.
			ViewAnimations.animate(
					specializedFlipper, ViewAnimations.AnimationType.FLIP);
			flipperReset = false;
		}

	}
	public void openMessage(final Message2 selectedMessageModel) {
		selectedModel = selectedMessageModel;
		if (selectedModel != null) {
			// Opens the post loading screen for this message id and marks it as a reply when
			// parentId is above 0; for example, parentId 0 gives isReply false.
			Intent newpost = new Intent(context,
					TabletUINotificationPostLoadingScreen.class);
			newpost.putExtra("Id", selectedModel.id);
			if (selectedModel.parentId > 0) {
				newpost.putExtra("isReply", true);
			} else {
				newpost.putExtra("isReply", false);
			}
			startActivity(newpost);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Only request code 11 is handled. A returned "replyCount" of 3 sets repliesCount to 3 and
		// redraws, while a missing extra defaults to -1 and leaves the count unchanged.
		if (requestCode == 11) {
			// Without a result, keep the reply count and refresh the list
			if (returnedIntent == null) {
				if (selectedModel != null) {
					selectedModel.repliesCount = selectedModel.repliesCount;
					adapter.notifyDataSetChanged();
					}

			} else {
				int commentCount = returnedIntent.getIntExtra("replyCount", -1);
				if (selectedModel != null) {
					if (commentCount >= 0) {
						selectedModel.repliesCount = commentCount;
						adapter.notifyDataSetChanged();
						}
				}
			}

		}
	}
	@Override
	public void setBusy(final boolean busy) {
		if (busy) {
			seeMoreProgressView.setVisibility(View.VISIBLE);
		} else {
			seeMoreProgressView.setVisibility(View.GONE);
		}
		// Stays true until setBusy(false) is called, which blocks further page loads from
		// onScroll.
		loading = busy;
	}
	@Override
	public void onCancel() {
		// Flips the open item back only when one is flipped and its flipper is known, then marks
		// the grid as reset.
		if (!flipperReset) {
			if (specializedFlipper != null) {
				ViewAnimations.animate(
						specializedFlipper, ViewAnimations.AnimationType.FLIP);
				flipperReset = true;
			}
		}
	}
}
