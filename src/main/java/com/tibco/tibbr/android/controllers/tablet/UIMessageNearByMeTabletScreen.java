/*
 * Shows messages in a staggered grid on a tablet, loading the first page when the activity is
 * created and fetching more when the user scrolls to the end. Tapping an item flips that cell's
 * ViewFlipper to a detail panel. onItemAction and onDismiss share canFlip, detailView and
 * viewFlipper, so only one item is flipped at a time. Four broadcast receivers are registered in
 * onActivityCreated and unregistered in onDestroy. Each turns its intent into a Handler message,
 * and the handler applies the change to the adapter.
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
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIMessageNearByMeTabletScreen extends Fragment implements ItemClickHandler, LayoutHolder{

	public static HashMap modelMap = new HashMap();
	/**
	 * Mirrors the last value given to setBusy; onScroll checks it so that no further page request
	 * starts while one is already showing progress.
	 */
	boolean seeMoreShowing = false;
	Context context;
	StaggeredGridView gridView;
	
	private TibbrUtils tibbrUtils;
	private RelativeLayout loadingLayout;
	private boolean loading;
	private MessageListAdapter adapter;
	private ViewFlipper viewFlipper;
	Message2 selectedMessage;
	/**
	 * The what code the handler matches for a newly posted message; addReceiver uses the same
	 * field.
	 */
	private int addMessageWhat = 4;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Child views are looked up in onActivityCreated instead of here, so getContainer returns
		// null until that has run.
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_show_messages, container, false);
		this.context = getActivity();
		this.tibbrUtils = new TibbrUtils(context);
		return view;
		
	}

	@Override
	public RelativeLayout getContainer() {
		return this.loadingLayout;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * False while an item shows its detail side; onDismiss sets it back to true after flipping
	 * back.
	 */
	private boolean canFlip = true;
	private View detailView = null;
	@Override
	public void onItemAction(View view, Message2 message,
			MessageListAdapter adapter, TextCallback imageUpdateHandler) {
		
		
		// Any item already flipped is turned back first, so a new tap never leaves two cells
		// showing their detail sides.
		onDismiss();
		
		if(!canFlip)
			return;
		
			detailView = view;
			selectedMessage = message;
			viewFlipper = (ViewFlipper) detailView.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
		
			//First Remove previous Views
			RelativeLayout relativeLayout = (RelativeLayout) detailView.findViewById(com.tibco.tibbr.android.R.id.backActionView);
			// Clears the back panel before adding a fresh AdjustableViews, so panels from earlier
			// taps do not pile up in the same cell.
			relativeLayout.removeAllViews();
				
			int selectedPositoin = AdjustableViews.selectedPosition;
			AdjustableViews adjustableViews = new AdjustableViews(context, message, adapter,imageUpdateHandler,this,null);
			detailView.getHeight();
			relativeLayout.addView(adjustableViews);
				
			viewFlipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.left_in);
			viewFlipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.hold); 
				
			// Flips to the detail side: the new child slides in from the left while the current
			// one holds.
			viewFlipper.showNext();
			canFlip=false;
		
	}


	private RelativeLayout seeMoreProgress;
	@Override
	public void setBusy(boolean busy) {
		if(busy)
			this.seeMoreProgress.setVisibility(View.VISIBLE);
		else
			this.seeMoreProgress.setVisibility(View.GONE);
		// seeMoreProgress is only found in onActivityCreated, so this method relies on that having
		// run first.
		this.seeMoreShowing = busy;
		
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		gridView = (StaggeredGridView) getView().findViewById(com.tibco.tibbr.android.R.id.staggeredGridView);
		loadingLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.wallLoading);
		seeMoreProgress = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
		
		
		int margin = getResources().getDimensionPixelSize(com.tibco.tibbr.android.R.dimen.margin);
		
		gridView.setItemMargin(margin);
		ArrayList<Message2> models = new ArrayList<Message2>();		
		
		// The adapter starts with an empty list, and loadMessages(false) below fills it. The
		// adapter receives this fragment both as click handler and as layout holder.
		adapter = new MessageListAdapter(context, models, -1,-1, this,this);
		adapter.messageKey = "loadMessages";
		adapter.setNotifyOnChange(true);
		adapter.sourceTag = "UIMESSAGENEARMESCREEN";
		adapter.filterType = -444;
		gridView.setAdapter(adapter);
		
		adapter.loadMessages(false);
		
		NetworkState.isConnected=true;
		
		gridView.setScrollbarFadingEnabled(true);
		gridView.setOnScrollListener(scrollListener);
		
		
		IntentFilter filterOne = new IntentFilter();
		filterOne.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		// The permission restricts delivery to senders that hold it. Each action feeds one what
		// code in the handler: the wall action 34, add 4, share 2 and delete 40.
		this.context.registerReceiver(this.wallReceiver, filterOne, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter filterTwo = new IntentFilter();
		filterTwo.addAction("com.tibco.tibbr.android.addPostMessageModel");
		this.context.registerReceiver(this.addReceiver, filterTwo, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter filterThree = new IntentFilter();
		filterThree.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		this.context.registerReceiver(this.shareReceiver,filterThree, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter filterFour = new IntentFilter();
		filterFour.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
		this.context.registerReceiver(this.deleteReceiver,filterFour, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		((TabletMainActivity) context).arcMenuContainer.setVisibility(View.GONE);
		((TabletMainActivity) context).menuBackIcon.setVisibility(View.VISIBLE);;
		((TabletMainActivity) context).searchImage.setVisibility(View.GONE);
		((TabletMainActivity) context).menuBarContainer.setVisibility(View.GONE);
		
		((TabletMainActivity) context).menuBackIcon.setOnClickListener(new View.OnClickListener() {
			
			// The back icon leaves this screen for the activity's location screen.
			@Override
			public void onClick(View arg0) {
				((TabletMainActivity) context).showLocationScreen();
				
			}
		});
		
	}

	private StaggeredGridView.GridScrollListener scrollListener=new StaggeredGridView.GridScrollListener(){

		@Override
		public void onScroll(int index, int visibleItemCount,
				int totalItemCount) {
			// Load the next page once the end of the list is visible
			if((totalItemCount>5)){
				// The next page loads when the last item is visible. For example, with 20 items,
				// index 15 and 5 visible, 15+5=20 triggers a load. Lists of 5 or fewer items never
				// page.
				if( adapter!=null && (totalItemCount==index+visibleItemCount)){
					// Scroll events keep arriving while a page loads; this flag stops each one
					// from starting another request.
					if(!seeMoreShowing){
						setBusy(true);
						adapter.loadMessages(true);
					}
				}
				
		}
		}

	
		

	

		@Override
		public void onScrollStateChanged(int arg1) {
			// Any scroll closes the open detail panel.
			onDismiss();
			
		}
		
	};

	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			// A wall broadcast does not reload data; it starts a timer that redraws the grid after
			// 1.5 seconds.
			if(msg.what==34)
			{
				new RefreshTimer().start();
			}
			else if(msg.what == addMessageWhat){
				// New and shared messages both go through adapter.setAt at position 0, then the
				// grid is redrawn.
				adapter.setAt(msg.obj, 0);
				
				adapter.notifyDataSetChanged();
			}
			else if((msg.what == sharedMessageWhat)){	
				
				adapter.setAt(msg.obj, 0);
				
				adapter.notifyDataSetChanged();
			}
			else if (msg.what == 40) {
				
				// The delete broadcast carries no id, so the message removed is the one last
				// tapped in onItemAction. Nothing happens if no message was tapped yet.
				if (selectedMessage != null && adapter != null) {
					adapter.remove(selectedMessage);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	
	private final class RefreshTimer extends CountDownTimer { 
		public RefreshTimer() { 
			// Runs for 1500 ms with 1000 ms ticks; onTick is empty, so only onFinish matters.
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
	
	/**
	 * The what code for shared messages; shareReceiver and the handler both read it.
	 */
	protected int sharedMessageWhat = 2;
	
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = sharedMessageWhat;
			// A missing extra gives id 0. The message model is fetched from
			// MessagePostRequest.sharedData rather than carried in the intent.
			int messageId = intent.getIntExtra("messageId", 0);
			Message2 sharedMessage = (Message2) MessagePostRequest.sharedData.get(messageId);
			
			message.obj = sharedMessage;
			handler.sendMessage(message);
		}
		
	};
	
	
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Message message = new Message();
			// Only the what code is sent; the handler decides which message to remove.
			message.what = 40;
			handler.sendMessage(message);
		}
	};
	
		
		private BroadcastReceiver addReceiver = new BroadcastReceiver() {
			  
			  public void onReceive(Context context, Intent intent) {
			    Message message = new Message();
			    message.what = addMessageWhat;
			    // The posted model travels inside the intent's extras under "messageModel" and is
			    // passed on as the handler message's obj.
			    message.obj = (Message2) intent.getExtras().get("messageModel");
			    handler.sendMessage(message);
			  }
			 };
			 private BroadcastReceiver wallReceiver = new BroadcastReceiver() {	  
				  public void onReceive(Context context, Intent intent) {
				    Message message = new Message();
				    message.what = 34;
				    handler.sendMessage(message);
				  }
			 };
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The four calls share one try block, so an exception is printed and the calls after the
		// failing one do not run.
		try {
			this.context.unregisterReceiver(this.wallReceiver);
			this.context.unregisterReceiver(this.addReceiver);
			this.context.unregisterReceiver(this.shareReceiver);
			this.context.unregisterReceiver(this.deleteReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	@Override
	public void onDismiss() {
		// Acts only when an item is flipped. It reverses the animations (hold in, slide out to the
		// right) and shows the front side again.
		if(!canFlip && detailView!=null){
			this.viewFlipper.setInAnimation(context, com.tibco.tibbr.android.R.anim.hold);
			this.viewFlipper.setOutAnimation(context, com.tibco.tibbr.android.R.anim.right_out);
			this.viewFlipper.showPrevious();
			canFlip=true;
		}
		
	}

	@Override
	public boolean isEmpty() {
		// Reports the loading field rather than the adapter's item count.
		return this.loading;
	}

	
}
