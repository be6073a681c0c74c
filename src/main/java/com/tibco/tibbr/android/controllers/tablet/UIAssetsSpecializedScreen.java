/*
 * Shows a subject's attachments in a grid in an activity, taking the list from the launching
 * intent instead of fetching it. onCreate wraps the layout in a transparent gesture overlay, wires
 * the close button, binds an AssetListAdapter2 over the passed items and adds a scroll listener
 * that asks the adapter for more near the end. It also registers a logout receiver. Tapping a tile
 * flips it to a SpecializedMessageHelper back; onClear flips the open tile back first, with
 * needsFlipperSetup recording whether one is open. The close button, a recognised swipe and the
 * logout broadcast all finish the activity, and onDestroy deletes the temp directory and
 * unregisters the receiver.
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
import com.tibco.tibbr.android.contracts.ViewSelectListener;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecializedMessageHelper;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.ui.ViewAnimations;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.adapters2.AssetListAdapter2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Controller for Tablet UI Assets specialized activity.
 */

public class UIAssetsSpecializedScreen extends Activity implements GestureOverlayView.OnGesturePerformedListener, ViewSelectListener, LayoutHolder {
	/** adapter for grid view*/
	private AssetListAdapter2 adapter;
	
	public static HashMap entries = new HashMap();
	
	/** GestureLibrary used for detecting user gestures */
	private GestureLibrary gestureLibrary;
	/** Context for activity */
	Context hostContext = this;
	/** Parent gesture overlay for canceling */
    private GestureOverlayView gestureOverlay;
    
	private RelativeLayout seeMoreProgress;

	boolean isRefreshing = false;
	/**
	 * True while no tile is flipped; onButtonSelect clears it after a flip and onClear sets it
	 * back.
	 */
	private boolean needsFlipperSetup = true;
	/**
	 * Mirrors setBusy; the scroll listener asks for more only while it is false.
	 */
	boolean isLoadingMore = false;
	
	private int subjectId;

	public RelativeLayout loadingContainer;
	
	/**
	 * Attachments passed in the launching intent under "key"; the grid shows these instead of
	 * fetching them.
	 */
	private ArrayList<Attachment> items;
	/**
	 * Flipper of the tile currently flipped, kept so onClear can flip it back.
	 */
	private CustomViewFlipper viewFlipper;
	
	/**
	 * Closes this activity on the logout broadcast; unregistered in onDestroy.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before any view is inflated, since views read their theme when they are
		// created.
		setTheme(R.style.Theme_Transparent);
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent because it is added to the gesture overlay below.
		View rootView = inflater.inflate(R.layout.activity_uiassets_specialized_screen, null);
		
		Button closeBtn = (Button) rootView.findViewById(R.id.closePeopleSpecialisedBtn);
		closeBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) 
			{
				// Close the activity.
				finish();
			}
			
		});

        // The overlay wraps the whole layout so gestures over any part of it reach
        // onGesturePerformed; the transparent colors hide the drawn stroke.
        gestureOverlay = new GestureOverlayView(this);
        gestureOverlay.addView(rootView);
        gestureOverlay.setGestureColor(Color.TRANSPARENT);
        gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
        gestureOverlay.addOnGesturePerformedListener(this);
        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // The activity closes when the gesture resource cannot be loaded.
        if (!gestureLibrary.load()) {
            finish();
        }

        // Setting the content view of the Activity
        setContentView(gestureOverlay);
        
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		seeMoreProgress = (RelativeLayout) findViewById(R.id.tabletSeeMoreInProgress);
			
		Bundle objectDetails = this.getIntent().getExtras();
		// Without extras, items stays null and subjectId stays 0 when the adapter is built.
		if (objectDetails != null)
		{
			items = (ArrayList<Attachment>) objectDetails.get("key");
			subjectId = objectDetails.getInt("subjectId");
		}
		
		GridView gridView = (GridView) findViewById(R.id.assetsSpecializedGridView);
		
		adapter = new AssetListAdapter2(hostContext, subjectId, items, this, this);
		
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView arg0, int arg1) 
            {
        	    onClear();
            }
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
            	//check if we reached the end of the grid and load more items
            	if (totalItemCount >= 10 && adapter != null && totalItemCount != adapter.requestType)
            	{
            		if (totalItemCount == firstVisibleItem + visibleItemCount)
            		{
            			if (isLoadingMore == false)
         	            {
            				setBusy(true);
            				adapter.loadMore(true);
         	            }
            		}
            	}
            }
       });
		
        IntentFilter logoutfilter = new IntentFilter();
		logoutfilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// Only senders holding the app's broadcast permission reach the receiver.
		registerReceiver(logoutReceiver, logoutfilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}
	
	@Override
	public RelativeLayout getContainer()
	{
		return null;
	}
	
	/**
	 * Navigation between list and specializedView
	 */
	@Override
	public void onButtonSelect(View view, Attachment attachment)
	{
		onClear();
		// onClear() has just closed any open tile, so at most one tile is flipped at a time.
		if (needsFlipperSetup)
		{
			viewFlipper = (CustomViewFlipper) view.findViewById(R.id.assetSpecializedViewFlipper);
			
			// The helper fills the tile's back for the attachment's attachableId; assetAction lets
			// it call back into this activity.
			SpecializedMessageHelper helper = new SpecializedMessageHelper(hostContext, view, attachment.attachableId, "ASSETS_SPECIALIZED");
			helper.assetAction = this;
			helper.selectedAsset = attachment;
			ViewAnimations.animate(viewFlipper, ViewAnimations.AnimationType.FLIP);
			needsFlipperSetup = false;
		}
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.uiassets_specialized_screen, menu);
		return true;
	}
	
	/**
	 * Opens the post loading screen for a message; a null message does nothing.
	 */
	public void openPostLoadingScreen(Message2 message)
	{
		if (message != null)
		{
		    Intent _LOC_VIEW_WALL_CLICK_INTENT = new Intent(hostContext, TabletUINotificationPostLoadingScreen.class);           
            _LOC_VIEW_WALL_CLICK_INTENT.putExtra("Id", message.id);
            
			// A positive parentId marks the message as a reply; parentId 0 sends isReply false.
			if(message.parentId > 0)
			{
				_LOC_VIEW_WALL_CLICK_INTENT.putExtra("isReply", true);
			}
			else
			{
				_LOC_VIEW_WALL_CLICK_INTENT.putExtra("isReply", false);
			}

			startActivity(_LOC_VIEW_WALL_CLICK_INTENT);
			
			HashMap metrics = new HashMap();
			
			metrics.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
			AppSettings.getInstance();
		}
	}
	
	/**
     * Toggles a View on/off as if it has reached the bottom of the list
     * @param busy
     */
	@Override
	public void setBusy(boolean busy)
	{
		if (busy)
		{
			seeMoreProgress.setVisibility(View.VISIBLE);
		}
		else
		{
			seeMoreProgress.setVisibility(View.GONE);
		}
		
		// The scroll listener reads this flag before asking for another page.
		isLoadingMore = busy;
	}
	
	/**
	 * Used for hiding flipper when other clicks occur on the list.
	 */
	@Override
	public void onClear()
	{
		// Does nothing unless a tile is open and its flipper is known.
		if (needsFlipperSetup == false && viewFlipper != null)
		{
			ViewAnimations.animate(viewFlipper, ViewAnimations.AnimationType.FLIP);
			needsFlipperSetup = true;
	
		}
	}
	
	/**
	 * Deletes depth first and returns whether dir itself went; a null listFiles result returns
	 * true without deleting, and a missing dir returns false from dir.delete().
	 */
	private static boolean deleteRecursively(File dir)
	{
		if (dir.exists())
		{
			File[] children = dir.listFiles();
			if (children == null)
			{
				return true;
			}
			for (int i = 0; i < children.length; i++)
			{
				if (children[i].isDirectory())
				{
					deleteRecursively(children[i]);
				}
				else
				{
					children[i].delete();
				}
			}
		}
	
		return dir.delete();
	}
	
	/**
     * Enables users using gestures for canceling instead of just a button tap.
     */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	{
		for (Prediction prediction : gestureLibrary.recognize(gesture))
		{
			// Any prediction named "swipe" scoring above 1.0 closes the activity.
			if (prediction.score > 1.0 && prediction.name.toString().equalsIgnoreCase("swipe"))
			{
				finish();
			}
		}
	}
	
	/**
     * Cleanup when view is about to be deleted.
     */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Storage errors are printed and swallowed so the receiver is still unregistered.
		try 
		{
			File dir = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if (dir.exists())
			{
				deleteRecursively(dir);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		try {
			// Throws IllegalArgumentException if the receiver is not registered; the catch lets
			// destroy finish.
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

}
