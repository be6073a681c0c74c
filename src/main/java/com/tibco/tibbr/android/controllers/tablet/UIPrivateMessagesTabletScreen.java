/*
 * Shows a paged grid of messages under the private post menu title in a tablet fragment and keeps
 * it current from app-wide broadcasts. onCreateView inflates the layout and stores the activity as
 * context. onActivityCreated then finds the views, builds a MessageListAdapter over an empty list,
 * starts the first load and registers four receivers that onDestroy unregisters. The receivers
 * post Messages with separate what codes to one Handler, which adds, replaces or removes adapter
 * entries or schedules a delayed refresh. Reaching the end of the grid requests another page,
 * guarded by the flag setBusy keeps, and tapping an item flips its cell to a back panel until
 * onDismiss flips it back.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * The adapter receives this fragment as both of its callback arguments, so adapter events reach
 * onItemAction, onDismiss, setBusy, getContainer and isEmpty.
 */
public class UIPrivateMessagesTabletScreen extends Fragment implements ItemClickHandler, LayoutHolder{

	StaggeredGridView gridView;
	Context context;
	Message2 selectedMessage;
	/**
	 * Set while a next-page load runs; onScroll tests it so hitting the end again starts nothing
	 * until setBusy(false).
	 */
	boolean seeMoreVisible = false;
	private ViewFlipper viewFlipper;
	private RelativeLayout loadingView;
	private RelativeLayout seeMoreProgress;
	private boolean loadComplete;
	/**
	 * what codes read by handler: 4 for an added post and 2 for a shared one, beside the literals
	 * 34 for wall refresh and 40 for delete; they must not collide, since handleMessage compares
	 * them in sequence.
	 */
	private int addMessageWhat = 4;
	public MessageListAdapter adapter;	
	/**
	 * False while one cell shows its back panel; onDismiss uses it with backActionView and
	 * viewFlipper to flip that cell back.
	 */
	private boolean flipperAtFront = true;
	private View backActionView = null;
	protected int updateWhat = 2;
	private TibbrUtils helper;
	public static HashMap cache = new HashMap();
	

	private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener() {
				
		@Override
		public void onScroll(int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Example: total 30, first visible 24, visible 6 gives 24 + 6 = 30, the end is reached
			// and a load starts; lists of 5 or fewer items never load from here.
			if(totalItemCount > 5 && adapter!=null)
			{
				if(totalItemCount == firstVisibleItem + visibleItemCount)
				{

						if(!seeMoreVisible){
							setBusy(true);	
							adapter.loadMessages(true) ;	
						}

				}

			}
			
		}
		
		@Override
		public void onScrollStateChanged(int scrollState) {
			// Every scroll state change first closes an open back panel.
			onDismiss();
			
		     switch (scrollState){
	            case 1:
	            	    // The cast requires the host activity to be TabletMainActivity; in state
	            	    // 1, if the arc menu container is visible, its refreshLayout is called.
	            	    if(((TabletMainActivity)context).arcMenuContainer.getVisibility() == View.VISIBLE){
	    					((TabletMainActivity)context).refreshLayout();

	            	    }
	            	
	            	break;
	            default:
	                break;
	        }
		
		}
	};
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_show_messages, container, false);
		// Later callbacks, including onActivityCreated and the receivers, use this context, so
		// they depend on this method having run.
		context = getActivity();
		helper = new TibbrUtils(context);
		return v;
	}
	
	@Override
	public RelativeLayout getContainer() {
		return loadingView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	@Override
	public void onItemAction(View v, final Message2 item, MessageListAdapter listAdapter, final TextCallback replyView) {
		
		
        // An open back panel is closed first, so only one cell is flipped at any time.
        onDismiss();
    	if(flipperAtFront){
    		backActionView = v;
    		// Flipper and back panel come from inside the tapped cell, and the fragment keeps them
    		// until onDismiss flips it back.
    		viewFlipper = (ViewFlipper)backActionView.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
    		RelativeLayout relLayoutBack = (RelativeLayout)backActionView.findViewById(com.tibco.tibbr.android.R.id.backActionView);
			relLayoutBack.removeAllViews();  
			int pos = AdjustableViews.selectedPosition;
			v.getHeight();
		// Each tap clears the back panel and adds a fresh AdjustableViews for this item.
		relLayoutBack.addView(new AdjustableViews(context, item,listAdapter, replyView, this,null));
			viewFlipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.left_in);
			viewFlipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.hold);
			viewFlipper.showNext();
			flipperAtFront=false;
    	}
    
		
	}
	
	
	@Override
	public void setBusy(boolean busy) {
		if (busy) {
			seeMoreProgress.setVisibility(View.VISIBLE);
		} else {
			seeMoreProgress.setVisibility(View.GONE);
		}
		// Resetting this through setBusy(false) re-enables the next-page load in onScroll.
		seeMoreVisible = busy;
	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here because getView() returns the inflated layout only after onCreateView has
		// returned it.
		gridView = (StaggeredGridView) getView().findViewById(
				com.tibco.tibbr.android.R.id.staggeredGridView);
		loadingView = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.wallLoading);
		seeMoreProgress = (RelativeLayout) getView().findViewById(
				com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
		
		((TabletMainActivity)context).titleBarLayout.setVisibility(View.VISIBLE);
		
		
		int margin = getResources().getDimensionPixelSize(com.tibco.tibbr.android.R.dimen.margin);
		 
	        gridView.setItemMargin(margin); // set the GridView margin
	        
	        ArrayList<Message2> resultsList = new ArrayList<Message2>();
	        // Begins with an empty list; loadMessages(false) below starts the first load, and
	        // later pages come from the scroll path calling it with true.
	        adapter = new MessageListAdapter(context, resultsList,-1,-1,this,this);
	        adapter.messageKey =  "loadMessages";
		    adapter.setNotifyOnChange(true);
		    adapter.listType = "TIBBR_MESSAGES";
		    adapter.sourceTag = "PRIVATEMESSAGES";
		    // Among the adapter settings, sourceTag and filterType are the only ones that differ
		    // from the polls screen.
		    adapter.filterType = -999;
	       gridView.setAdapter(adapter);

	       adapter.loadMessages(false);
				
				NetworkState.isConnected = true;
				gridView.setScrollbarFadingEnabled(true);
				gridView.setOnScrollListener(scrollListener);


				
				AppSettings.setCurrentUrl(context.getResources().getString(com.tibco.tibbr.android.R.string.private_post_menu_title));
				
				  // Registering with the app broadcast permission limits delivery to broadcasters
				  // that hold it.
				  IntentFilter wallFilter = new IntentFilter();
			      wallFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
			      context.registerReceiver(wallReceiver, wallFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		    	    		
			      IntentFilter addPostFilter = new IntentFilter();
			      addPostFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
			      context.registerReceiver(addReceiver, addPostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		    	    		
			      
			      IntentFilter sharePostFilter = new IntentFilter();
			      sharePostFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
			      context.registerReceiver(shareReceiver, sharePostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			      
			      IntentFilter delFilter = new IntentFilter();
			      delFilter.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
			      context.registerReceiver(deleteReceiver, delFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			      
			       
		
		
	       
		
	}
	


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the receivers registered in onActivityCreated; an exception from one call is
		// printed and the calls after it are skipped.
		try{
			context.unregisterReceiver( wallReceiver );
			context.unregisterReceiver( addReceiver );
			context.unregisterReceiver( shareReceiver );
			context.unregisterReceiver( deleteReceiver );
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	
private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = new Message();
			
			message.what = updateWhat;
			// Without a messageId extra the key is 0; the Message2 found in
			// MessagePostRequest.sharedData is sent as an update.
			int Id = intent.getIntExtra("messageId", 0);
			message.obj = (Message2) MessagePostRequest.sharedData.get(Id);
			handler.sendMessage(message);
			
		}
	};
	
	

private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Message message = new Message();
		
		// No payload is sent: the handler acts on selectedMessage as it stands when the message is
		// handled.
		message.what = 40;
		
		handler.sendMessage(message);
		
		
	}
};


private BroadcastReceiver addReceiver = new BroadcastReceiver() {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Message message = new Message();
		
		message.what = addMessageWhat;
		// Requires extras holding a Message2 under messageModel, otherwise this throws.
		message.obj =  (Message2) intent.getExtras().get("messageModel");
		handler.sendMessage(message);
		
		
	}
};

private BroadcastReceiver wallReceiver = new BroadcastReceiver() {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Message message = new Message();
		
		message.what = 34;
		handler.sendMessage(message);
		
		
	}
};

	@Override
	public void onDismiss() {
		if (!flipperAtFront && backActionView != null) {
			viewFlipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.hold);
			viewFlipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.right_out);
			viewFlipper.showPrevious();
			flipperAtFront = true;
			
		}
		
	}

	@Override
	public boolean isEmpty() {
		
		return loadComplete;
	}
	
	/**
	 * The no-argument constructor binds it to the Looper of the thread creating the fragment; all
	 * broadcast-driven adapter changes run through it.
	 */
	private Handler handler = new Handler() {
	    	
			
			public void handleMessage(Message message) {
				if(message.what == 34){
					// A new timer per wall broadcast, so two quick broadcasts give two
					// notifications, each about 1.5 s after its own broadcast.
					RefreshTimer delay = new RefreshTimer();
					delay.start();
				}	
				else
					if(message.what == addMessageWhat){
						// Added and shared posts are both handed to adapter.setAt at index 0, then
						// the grid is notified.
						adapter.setAt(message.obj, 0);
						adapter.notifyDataSetChanged();
					}
					else if(message.what == updateWhat){
						adapter.setAt(message.obj, 0);
						adapter.notifyDataSetChanged();
					}
					else if(message.what == 40){
						
						// Acts only when selectedMessage is non-null and the adapter exists.
						if(selectedMessage != null && adapter != null){
							
							adapter.remove(selectedMessage);
							
							adapter.notifyDataSetChanged();
						}
							
						
					}

			}

			
		};
		
		// Refreshes the list once after a short delay
		private class RefreshTimer extends CountDownTimer
		{

			public RefreshTimer() {
				// Runs 1500 ms with a 1000 ms tick interval; onTick does nothing, so the one
				// notify in onFinish is the only effect.
				super(1500,1000);
				
			}

			@Override
			public void onFinish() {
				adapter.notifyDataSetChanged();
				
			}

			@Override
			public void onTick(long millisUntilFinished) {
				
				
			}
			
		}
	
}
