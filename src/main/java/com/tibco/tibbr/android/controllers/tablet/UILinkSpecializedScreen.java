/*
 * Transparent tablet screen showing a grid of Link items, passed in the launching intent under
 * "key" with a subjectId, through a SubjectAdapter. An overlay matches gestures against the raw
 * gesture library and closes the screen on a confident "swipe". Tapping a link flips a
 * CustomViewFlipper to a detail view built by SpecializedMessageHelper, and onHide flips it back.
 * Scrolling hides the open detail and, at the end of a list of ten or more items, asks the adapter
 * for more while setBusy shows progress. On destroy it deletes a tibbrTemp folder on external
 * storage and unregisters the logout receiver.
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
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.SubjectAdapter;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewChangeListener;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecializedMessageHelper;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.ui.ViewAnimations;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UILinkSpecializedScreen extends Activity implements GestureOverlayView.OnGesturePerformedListener, ViewChangeListener, LayoutHolder{

	ArrayList<Link> items;

	public static HashMap cache = new HashMap();


	private SubjectAdapter adapter;
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;
	/**
	 * True while no detail flipper is shown; onImageChange flips only when idle and onHide flips
	 * back only when not idle, so flips alternate.
	 */
	private boolean flipperIdle = true;
	private CustomViewFlipper viewFlipper;
	boolean loadingMore;
	private int subjectId;
	private RelativeLayout seeMoreProgress;
	public RelativeLayout loadingContainer;
	private Message2 selectedMessage;
	boolean closeOnSwipe = false;

	/**
	 * Deletes children depth-first and returns only whether the directory itself was removed. A
	 * missing directory returns false, and a null listing returns true without deleting anything.
	 */
	private static boolean deleteRecursively(File dir) {
		if (dir.exists()) {    	
			File[] files = dir.listFiles();
			if (files == null) {
				return true;
			}
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteRecursively(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}

		return dir.delete();
	}


	@Override
	public RelativeLayout getContainer() {
		return null;
	}

	@Override
	public void onImageChange(View view, Link link){
		// Closing any open detail first sets flipperIdle back to true, so the tapped link can open
		// its own.
		onHide();
		if (this.flipperIdle) {
			this.viewFlipper = (CustomViewFlipper)view.findViewById(R.id.specializedViewFlipper);
			SpecializedMessageHelper helper = new SpecializedMessageHelper(context,view, link.linkableId,"LINK_SPECIALIZED");
			helper.linkAction = this;
			helper.linkUrl = link.url;
			ViewAnimations.animate(this.viewFlipper, ViewAnimations.AnimationType.DEFAULT);
			this.flipperIdle = false;
		}	
	}

	/**
	 * Opens the post screen for the message with its id; isReply is true only when parentId is
	 * above zero, and a null message does nothing.
	 */
	public void openReplyScreen(final Message2 message){
		selectedMessage = message;
		if(selectedMessage != null) {


			Intent intent = new Intent(context, TabletUINotificationPostLoadingScreen.class);
			intent.putExtra("Id", selectedMessage.id);
			if (selectedMessage.parentId > 0) {
				intent.putExtra("isReply", true);
			} else {
				intent.putExtra("isReply", false);
			}
			startActivity(intent);

			HashMap<String,String> replyParameters = new HashMap<String,String>();
			replyParameters.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
			AppSettings.getInstance();

		}
	}


	@Override
	public void setBusy(boolean busy) {
		if (busy)
			seeMoreProgress.setVisibility(View.VISIBLE);
		else
			seeMoreProgress.setVisibility(View.GONE);

		// onScroll requests more items only while this is false, so only one load-more request is
		// in flight until setBusy(false) is called.
		loadingMore = busy;
	}

	@Override
	public void onHide() {
		if (!flipperIdle) {
			if (viewFlipper != null) {
				ViewAnimations.animate(viewFlipper, ViewAnimations.AnimationType.DEFAULT);
				flipperIdle = true;
			}
		}
	}


	//handling the result for reply count change
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 11:

			if (data != null) {
				// A missing extra gives -1 and leaves the count alone; 0 or more overwrites the
				// selected message's count and redraws the grid.
				int replyCount = data.getIntExtra("replyCount",-1);
				if (selectedMessage != null && replyCount >= 0) {
					{
						selectedMessage.repliesCount = replyCount;
						adapter.notifyDataSetChanged();
					}

				}

			}    else {
				if (selectedMessage != null) {

					// With no result data the count is written back unchanged, so this only
					// redraws the grid.
					int visibilityList = selectedMessage.repliesCount;
					selectedMessage.repliesCount = visibilityList;
					adapter.notifyDataSetChanged();
				}
			}

			break;


		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Transparent);
		this.gestureOverlay = new GestureOverlayView(this);
		View view = this.getLayoutInflater().inflate(R.layout.activity_uilink_assets_specialized_screen, null);
		Button closeBtn = (Button) view.findViewById(R.id.closePeopleSpecialisedBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.gestureOverlay.addView(view);
		// Colour 0 is fully transparent, so gesture strokes are recognised but never drawn.
		this.gestureOverlay.setGestureColor(0);
		this.gestureOverlay.setUncertainGestureColor(0);
		this.gestureOverlay.addOnGesturePerformedListener(this);
		this.gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!this.gestureLibrary.load()) {
			// finish only schedules closing, so the rest of onCreate still runs after a failed
			// library load.
			this.finish();
		}

		setContentView(gestureOverlay);

		this.seeMoreProgress = (RelativeLayout) findViewById(R.id.tabletSeeMoreInProgress);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			// If the launching intent had no extras, items stays null and is passed to the adapter
			// as it is.
			items = (ArrayList) extras.get("key");

			subjectId = extras.getInt("subjectId");

		}


		GridView lv = (GridView) findViewById(R.id.linkSpecializedGridView);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		adapter = new SubjectAdapter(context, items, subjectId,this,this);



		lv.setAdapter(adapter);

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				onHide();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// For example, with 20 items, the first visible at 14 and 6 visible, 14+6 equals
				// 20, so more are loaded unless 20 equals adapter.requestType or a load is
				// running.
				if (totalItemCount < 10)
					return;

				if (adapter!= null && totalItemCount != adapter.requestType && 
						totalItemCount==firstVisibleItem+visibleItemCount && !loadingMore) {

					setBusy(true);
					adapter.loadMore(true);
				}
			}
		});

		//registering a broadcast listener to finish the screen on logout
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

	}

	//adding a broadcast receiver to finish the screen on logout
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			finish();	
		}
	};

	Context context = this;

	@Override
	public boolean isEmpty() {

		return this.closeOnSwipe;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The tibbrTemp folder on external storage is removed every time this screen is
			// destroyed.
			File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath(),
					"tibbrTemp");
			if (mediaStorageDir.exists())
				UILinkSpecializedScreen.deleteRecursively(mediaStorageDir);

		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}

		try{
			unregisterReceiver(logoutReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void onGesturePerformed(final GestureOverlayView overlay, final Gesture gesture) {
		final ArrayList<Prediction> predictions = this.gestureLibrary.recognize(gesture);

		for (final Prediction prediction : predictions) {
			// Only predictions scoring above 1 count; any whose name matches "swipe" in any case
			// closes the screen.
			if (prediction.score > 1) {
				final String event = prediction.name.toString();

				if (event.equalsIgnoreCase("swipe")) {
					finish();
				}

			}
		}
	}



}
