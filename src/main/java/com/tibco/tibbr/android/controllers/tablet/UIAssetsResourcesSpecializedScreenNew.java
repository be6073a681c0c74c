/*
 * Shows a subject's shared files in a grid inside a fragment, fetched from the server after a
 * network check. onActivityCreated binds the views, adds the scroll listener, registers a logout
 * receiver and starts a NetworkCheckTask. onNetworkChecked builds the search URL and runs an
 * ItemListTask. That task's delegate callbacks post 1 or 0 to refreshHandler, which then builds
 * the AssetListAdapter or shows the message container. Tapping a tile flips it to a
 * SpecializedMessageHelper back, and since each tap and scroll-state change first flips any open
 * tile back, at most one tile is open at a time; onDestroy releases the last helper, deletes the
 * temp directory and unregisters the receiver.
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

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ViewEventListener;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecializedMessageHelper;
import com.tibco.tibbr.android.request2.ItemListTask;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.ui.ViewAnimations;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.adapters2.AssetListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Controller for Tablet UI Assets specialized fragment.
 */
public class UIAssetsResourcesSpecializedScreenNew extends Fragment  implements GestureOverlayView.OnGesturePerformedListener, INetChecker, IRequestDelegate, ViewEventListener, LayoutHolder{
	/** adapter for grid view*/
	private AssetListAdapter adapter;
	
	public static HashMap entries = new HashMap();
	
	/** Gridview for tablet */
	GridView gridView;
	/** GestureLibrary used for detecting user gestures */
	private GestureLibrary gestureLibrary;
	/** Context for activity */
	Context hostContext;

	/**
	 * Bottom progress row; setBusy shows or hides it while a further page of assets is requested.
	 */
	private RelativeLayout seeMoreProgress;

	boolean isRefreshing = false;
	/**
	 * True while no tile is flipped: onItemClick flips a tile and clears it, and onCancel flips
	 * that tile back and sets it again.
	 */
	private boolean needsFlipperSetup = true;
	/**
	 * Set through setBusy; the scroll listener only asks for another page while it is false, so a
	 * second page request is not started on top of one already asked for.
	 */
	boolean isLoadingMore = false;
	private TibbrUtils fileHelper;
	
	
	private int subjectId;

	public RelativeLayout loadingView;

	/**
	 * Message last passed to openMessage; onActivityResult writes the new reply count into it.
	 */
	private Message2 selectedMessage;
	private ArrayList<FileResource> assets;
	
	private ArrayList<FileResource> items;
	
	private RelativeLayout messageContainer;

	/**
	 * Holds the full search URL built in onNetworkChecked, which execute receives as its first
	 * argument.
	 */
	private String requestJson;

	private ItemListTask assetRequest;

	private NetworkCheckTask loadTask;

	/**
	 * Flipper of the tile that is currently flipped, kept so onCancel can flip it back.
	 */
	private CustomViewFlipper viewFlipper;
	
	// Helper of the file whose back was shown last; released when the next one is made or at destroy.
	private SpecializedMessageHelper messageHelper;
	
	/**
	 * Finishes the host activity on the logout broadcast; registered in onActivityCreated and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			getActivity().finish();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.activity_uiassets_specialized_screen, container, false);
		// Arguments must be set before the view is created; getInt gives 0 when "subjectId" is
		// missing.
		subjectId = getArguments().getInt("subjectId");
		items = (ArrayList<FileResource>) getArguments().getSerializable("key");
	    hostContext = this.getActivity();
	    fileHelper = new TibbrUtils(hostContext);
		return rootView;
	}
	
	@Override
	public RelativeLayout getContainer()
	{
		return null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

	
		// Only results for request code 11 are handled; any other code is ignored.
		if (requestCode == 11) 
		{
			// If data (can be null, thus check) and containing indication that reply has been posted.
			if (data != null)
			{
				// The default of -1 tells a missing extra from zero replies: with no extra the
				// count is left as it was.
				int replyCount = data.getIntExtra("replyCount", -1);
				
				// If current message is still accessible and reply has been posted.
				if (selectedMessage != null && replyCount >= 0)
				{
					selectedMessage.repliesCount = replyCount;
					
					adapter.notifyDataSetChanged();
				}
			}
			// Without result data the reply count is kept and the grid is refreshed.
			else if (selectedMessage != null)
			{
				selectedMessage.repliesCount = selectedMessage.repliesCount;
				
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onItemClick(View view, FileResource file)
	{
		// Closing any open tile first resets needsFlipperSetup, so the check below normally passes
		// and the tapped tile flips.
		onCancel();
		if (needsFlipperSetup)
		{
			viewFlipper = (CustomViewFlipper) view.findViewById(R.id.assetSpecializedViewFlipper);
			
			if (messageHelper != null)
			{
				// The previous helper is released before a new one replaces it, so only the newest
				// is held.
				messageHelper.release();
			}
			// The helper fills the tile's back for the file's messageId; resourceAction lets it
			// call back into this fragment.
			SpecializedMessageHelper helper = messageHelper = new SpecializedMessageHelper(hostContext, view, file.messageId, "ASSETS_RESOURCES_SPECIALIZED");
			helper.resourceAction = this;
			helper.selectedResource = file;
			ViewAnimations.animate(viewFlipper, ViewAnimations.AnimationType.FLIP);
			needsFlipperSetup = false;
		}
	}
	
	public void openMessage(Message2 message)
	{
		// Stored before the null check, so a null message clears the selection and opens nothing.
		selectedMessage = message;
		
		if (message != null)
		{
		    Intent _LOC_VIEW_WALL_CLICK_INTENT = new Intent(hostContext, TabletUINotificationPostLoadingScreen.class);           
            _LOC_VIEW_WALL_CLICK_INTENT.putExtra("Id", message.id);
            
			// A positive parentId marks a reply: parentId 0 sends isReply false, parentId 42 sends
			// true.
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
	 * callback for Network Check
	 */
	@Override
	public void onNetworkChecked(Object status) 
	{
		// Only NETOK starts the request; any other state hides the grid and shows the message
		// container instead.
		if (status.equals(NetworkCheckTask.ConnectionState.NETOK)) 
		{
			// Searches the user's files of type og:file in this subject, sorted by og_share_date
			// descending, starting at page 1.
			requestJson = TibbrUtils.buildFullUrl(ApiUrls.buildResourceSearchUrl(AppSettings.getLoggedInUserId(), "og:file", "og_share_date", "desc", subjectId, 1, "og:share"));
			
            assetRequest = new ItemListTask(hostContext, this, null, null);
            assetRequest.cacheEnabled = false;
            assetRequest.delegate = this;
            assetRequest.execute(requestJson, "assets");
		} 
		else 
		{
			gridView.setVisibility(View.GONE);
			messageContainer.setVisibility(View.VISIBLE);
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
		
		isLoadingMore = busy;
	}
	
	/**
	 * Used for hiding flipper when other clicks occur on the list.
	 */
	@Override
	public void onCancel()
	{
		if (needsFlipperSetup == false && viewFlipper != null)
		{
			ViewAnimations.animate(viewFlipper, ViewAnimations.AnimationType.FLIP);
			needsFlipperSetup = true;
	
		}
	}
	
	/**
	 * Deletes depth first and returns whether dir itself was deleted, which fails if any child
	 * remained; when listFiles returns null, as for a plain file, it returns true and deletes
	 * nothing.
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		View closeBtn = getView().findViewById(R.id.closePeopleSpecialisedBtn);
		closeBtn.setVisibility(View.GONE);
		
		seeMoreProgress = (RelativeLayout) getView().findViewById(R.id.tabletSeeMoreInProgress);
		
		loadingView = (RelativeLayout) getView().findViewById(R.id.wallLoading);
		loadingView.setVisibility(View.VISIBLE);
		
		messageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
		messageContainer.setVisibility(View.GONE);
		messageContainer.bringToFront();
		
		gridView = (GridView) getView().findViewById(R.id.assetsSpecializedGridView);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView arg0, int arg1) 
            {
        	    // Any change of scroll state closes an open tile.
        	    onCancel();
            }
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
            	//check if we reached the end of the grid and load more items
            	if (totalItemCount >= 10 && adapter != null && totalItemCount != adapter.pageIndex)
            	{
            		if (totalItemCount == firstVisibleItem + visibleItemCount)
            		{
            			if (isLoadingMore == false)
         	            {
            				setBusy(true);
            				adapter.loadAssets(true);
         	            }
            		}
            	}
            }
       });

		IntentFilter logoutfilter = new IntentFilter();
		logoutfilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		// Registered with the app's broadcast permission, so only senders holding that permission
		// reach the receiver.
		getActivity().registerReceiver(logoutReceiver, logoutfilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		loadTask = new NetworkCheckTask(this, hostContext);
		loadTask.execute(new Object[0]);
		
	}
	
	/**
     * Enables users using gestures for canceling instead of just a button tap.
     */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	{
		for (Prediction prediction : gestureLibrary.recognize(gesture))
		{
			// Any prediction named "swipe" with a score above 1.0 finishes the host activity.
			if (prediction.score > 1.0 && prediction.name.toString().equalsIgnoreCase("swipe"))
			{
				getActivity().finish();
			}
		}
	}
	
	/**
	 * Updates the grid once the asset request has finished.
	 */
	private Handler refreshHandler = new Handler()
	{
		// Created on the thread that builds the fragment, so the view changes below run there
		// rather than on the task's thread.
		public void handleMessage(Message msg)
		{
			// 0: the request failed; shown as a failed network check is, in place of the grid.
			if (msg.what == 0)
			{
				gridView.setVisibility(View.GONE);
				messageContainer.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				return;
			}
			// Each success builds a new adapter over the task's items, replacing the previous one
			// on the grid.
			assets = assetRequest.items;
			adapter = new AssetListAdapter(hostContext, subjectId, assets, UIAssetsResourcesSpecializedScreenNew.this, UIAssetsResourcesSpecializedScreenNew.this);
		    gridView.setAdapter(adapter);
			
		    loadingView.setVisibility(View.GONE);
		}
	};
	
	@Override
	public void onRequestFinished(IURLRequest request) {
		// 1 is a finished request; 0 is sent by onRequestFailed.
		refreshHandler.sendEmptyMessage(1);
	}

	@Override
	public void onRequestFailed(Object reason, IURLRequest request) {
		refreshHandler.sendEmptyMessage(0);
	}
	
	/**
     * Cleanup when view is about to be deleted.
     */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (messageHelper != null)
		{
			messageHelper.release();
		}
		
		// Errors while cleaning external storage are printed and swallowed so the receiver is
		// still unregistered.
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
			// Unregistering throws IllegalArgumentException when the receiver is not registered,
			// as when onActivityCreated never ran; the catch lets destroy finish.
			getActivity().unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	


}
