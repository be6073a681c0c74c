/*
 * Runs the tablet wall screen for one subject. It takes the subject id and names from the
 * launching intent or from a tibbrtablet/Subject/ link, hands header and tab loading to
 * SubjectHeaderController2, and hosts an arc menu sized from the screen's orientation and density.
 * Broadcast receivers turn app-wide events into Handler messages, so adapter and dialog work runs
 * on the main thread. Those events are new, shared and deleted posts, wall refreshes, certificate
 * errors and logout. A row action flips that row's ViewFlipper to a back panel until onDismiss
 * flips it back, so at most one row is expanded at a time.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.androidquery.util.AQUtility;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.helpers.SubjectHeaderController2;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.sync.SyncLauncher;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Serves as its own view binder, action, list, request and click delegate, so helpers handed this
 * activity call back into the methods below.
 */
public class SubjectWallActivity extends FragmentActivity implements ViewBinder, IActions,
 IListDelegate, IRequestDelegate, ItemClickHandler, LayoutHolder{

	/**
	 * Found under the same id as wallLoadingLayout, so both fields name one view; onCreate hides
	 * it.
	 */
	private RelativeLayout wallLoadingView;

	private RelativeLayout wallLoadingLayout;

	/**
	 * Shared by the bell icon and the count badge, so a tap on either opens the same dialog.
	 */
	private View.OnClickListener notificationClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
			// A dialog left from an earlier tap is removed in the same transaction, so only one
			// notification dialog is shown at a time.
			Fragment prev = getSupportFragmentManager().findFragmentByTag("notificationdialog");
	        if (prev != null) {
	        	fragTransaction.remove(prev);
	        }
	        // Putting the transaction on the back stack lets the back key close the dialog and
	        // undo the transaction.
	        fragTransaction.addToBackStack(null);

			TabletUINotificationScreen pickerDialog = new TabletUINotificationScreen();
			pickerDialog.show(fragTransaction, "notificationdialog");
			// Opening the dialog counts as reading the notifications: the badge is hidden and the
			// count reset until the next broadcast sets it again.
			notificationCountButton.setVisibility(View.GONE);
			notificationCount = 0;
		}
	};
	
	private ImageView notificationIcon;
	private Button notificationCountButton;
	/**
	 * Last count received from the in-app notification broadcast; the badge text shows it.
	 */
	private int notificationCount=0;
	
	
		@Override
		protected void onPause() {
	
			super.onPause();

			// Pairs with the registration in onResume, so certificate alerts reach this screen
			// only while it is in the foreground.
			unregisterReceiver(sslReceiver);

		}
		
		@Override
		public void onRequestFailed(Object inError, IURLRequest inRequest) {

			// Any failed request reported to this delegate closes the whole screen.
			finish();
		
		}
		
		@Override
		public void onRequestFinished(IURLRequest inRequest) {
		
		}
		
		@Override
		protected void onResume() { 
			
			super.onResume();
			
			// The menu is sized again only when it is showing, since the orientation or display
			// may have changed while the screen was paused.
			if (arcMenuContainer != null && arcMenuContainer.getVisibility() == View.VISIBLE) {
				updateMenuSize();
			}
			
			IntentFilter newFilter = new IntentFilter();
			newFilter.addAction("com.tibco.tibbr.android.SSLALERT");
			// The permission argument limits delivery to senders that hold the app's broadcast
			// permission.
			registerReceiver(sslReceiver, newFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			
			// Shown on every resume, not only when an alert broadcast arrives.
			new CertificateErrorDialog(appContext).show();

		}


	public GestureOverlayView gestureOverlay;
	
	public TextView loadingText;
	public RelativeLayout loadingContainer;
	public Button cancelActionButton;	
	public Button consumeClickButton;
	
	/**
	 * Static, so one map is shared by every instance of this activity and outlives any single one.
	 */
	public static HashMap cache = new HashMap();
	
	private RelativeLayout seeMoreProgress;
	private boolean busy;

    @Override
    public final RelativeLayout getContainer() 
    {
		// Returns the loading overlay, the same view that getLoadingContainer's sibling field
		// wallLoadingView points at.
		return this.wallLoadingLayout;
	}

	@Override
	public final void bindView(int position, View v) {

		// Slide the view in and make it interactive.
		v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_up));
		v.setClickable(true);
		v.setFocusable(true);
		
		// Opens the message post for the tapped position, passing the subject's names and the
		// scope that screenHelper loaded.
		TibbrUtils.openTabletMessagePost(appContext, position, subjectDisplayName, subjectName, screenHelper.subject.scope, "s", false);

	}
	
	public SubjectHeaderController2 screenHelper;
	/** No pull-to-refresh on this screen: stays null, and the row holders check for that. */
	public android.support.v4.widget.SwipeRefreshLayout refreshLayout;
	/**
	 * Set by setBusy, while the isEmpty/isRefreshing pair reads the separate busy field.
	 */
	private boolean seeMoreInProgress;
	/**
	 * True while no row is flipped to its back panel; onItemAction and onDismiss toggle it.
	 */
	private boolean mainVisible = true;
	private ViewFlipper viewFlipper;
	/**
	 * The row whose flipper is on its back panel; onDismiss needs it to flip back.
	 */
	private View expandedView = null;
	public SlidingDrawer actionDrawer;
	
	

	@Override
	public final void onItemAction(View itemView, Message2 item,
			MessageListAdapter adapter, TextCallback callback) {

		// Flips back any row that is already expanded before this one may open, which keeps at
		// most one back panel visible.
		onDismiss();
		
		if (mainVisible) {
			expandedView = itemView;
			viewFlipper = (CustomViewFlipper)expandedView.findViewById(R.id.tibViewFlipper);

			// The row's back panel is emptied and filled with a fresh AdjustableViews for this
			// message, so nothing from an earlier item stays behind.
			RelativeLayout lay = (RelativeLayout)expandedView.findViewById(R.id.backActionView);
			lay.removeAllViews();
			int height = AdjustableViews.itemHeight;
			itemView.getHeight();
			lay.addView(new AdjustableViews(appContext, item, adapter, callback, this, null));

			viewFlipper.setInAnimation(appContext, R.anim.left_in);
			viewFlipper.setOutAnimation(appContext, R.anim.hold);
			// The left_in animation slides the back panel over a held front face.
			viewFlipper.showNext();

			mainVisible = false;
		}
	}
	
	/**
	 * Runs only when the list contains "subscribe" and the subject's scope is protected or private
	 * (case ignored), for example scope "Private" with ["subscribe"]; a null or empty list leaves
	 * the screen as is.
	 */
	public final void handleSubscribeState(ArrayList users){

		if (users != null && users.size() > 0 && users.contains("subscribe")
				 && (screenHelper.subject.scope.equalsIgnoreCase("protected") || screenHelper.subject.scope.equalsIgnoreCase("private"))) {

			// The header tab strip: previous / next arrows, the scroller and the tabs in it.
			screenHelper.prevButton.setVisibility(View.GONE);
			screenHelper.nextButton.setVisibility(View.GONE);
			screenHelper.headerScroll.setVisibility(View.GONE);
			screenHelper.headerContainer.setVisibility(View.GONE);

			// Uses the helper's context as a FragmentActivity to reach its fragment manager.
			FragmentManager fragmentManager = ((FragmentActivity) screenHelper.context).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The fragment tagged "First" is removed only when it exists, and the transaction is
			// committed only in that case.
			Fragment prev = fragmentManager.findFragmentByTag("First");
			if (prev != null) {
				fragmentTransaction.remove(prev);
				fragmentTransaction.commit();
			}
			
			// With the tabs and their fragment gone, the container that held them is hidden as
			// well.
			findViewById(R.id.fragment_container).setVisibility(View.GONE);
		}
		
	}
	
	
	@Override
	public final void setBusy(boolean b) {
		
		// Set the busy flag.
		if (b) {
			seeMoreProgress.setVisibility(View.VISIBLE);
			// Bringing the overlay to the front draws it above its sibling views while loading
			// more.
			seeMoreProgress.bringToFront();
		} else {
			seeMoreProgress.setVisibility(View.GONE);
		}
		seeMoreInProgress = b;
	
	}

	@Override
	public final void onDismiss() {
		
		// Does nothing while the main face is already showing, so calling it twice is harmless.
		if (! mainVisible) {
			
			if (expandedView != null) {
				// Reverses the expand animation: the front face holds while the back panel leaves
				// to the right.
				viewFlipper.setInAnimation(appContext, R.anim.hold);
				viewFlipper.setOutAnimation(appContext, R.anim.right_out);
				viewFlipper.showPrevious();
				mainVisible = true;
			}

		}

	}

	public final RelativeLayout getLoadingContainer() {

		return loadingContainer;
	}

	public final UILinkSpecializedScreenNew getLinkScreen() {

		// Casts the helper's fragment; null passes through, and a fragment of another type throws
		// ClassCastException.
		return (UILinkSpecializedScreenNew) screenHelper.linkFragment;
	}

	public final UIAssetsResourcesSpecializedScreenNew getAssetsResourcesScreen() {

		return (UIAssetsResourcesSpecializedScreenNew) screenHelper.assetsResourcesFragment;
	}

	public final UIAssetsSpecializedScreenNew getAssetsScreen() {

		return (UIAssetsSpecializedScreenNew) screenHelper.assetsFragment;
	}

	private int subjectId;
	public String subjectName;
	public String subjectDisplayName;
	private MessageListAdapter adapter;

	/**
	 * Handler message codes: 4 for a new post and 2 for a shared post; both put the message at the
	 * top of the adapter.
	 */
	private int adapterMessage = 4;
	
	/**
	 * The handler compares against the literal 111, not this field, so both must keep the same
	 * value.
	 */
	private final int relayoutMessage = 111;
	
	/**
	 * Static, so the last computed width is shared by every instance and read after the activity
	 * is gone.
	 */
	public static int menuWidth = 0;

	private View horizontalBar;
	public Context appContext;

	private SubjectWallActivity activity;

	private SpecialMenu specialMenu;

	public FrameLayout arcMenuContainer;

	/**
	 * Picks a scale factor from orientation and display density, converts the raw pixel width
	 * through TibbrUtils.dipToPixels and scales it, then rebuilds the arc menu.
	 */
	private void updateMenuSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);


		switch (getResources().getConfiguration().orientation)
		{
        case Configuration.ORIENTATION_PORTRAIT: 
        	
        	// Density 2.0 in portrait takes this branch and uses 0.43 of the converted width.
        	if (getResources().getDisplayMetrics().density >= 1.6) {
        		menuWidth = outMetrics.widthPixels;
        		
        		menuWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.43).intValue(); 
	            
        		setupArcMenu();
	            
        	} else if (getResources().getDisplayMetrics().density > 1.0 && getResources().getDisplayMetrics().density <= 1.5) {
	        		menuWidth = outMetrics.widthPixels;
	            	
	        		menuWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.75).intValue(); 
	
	        		setupArcMenu();
	            
            } else if (getResources().getDisplayMetrics().density <= 1.0) {
        	
	        		menuWidth = outMetrics.widthPixels;
	                
	                // At density 1.0 or below, only widths of exactly 600 or 800 pixels get
	                // scaled; any other width keeps the raw pixel value, and the menu is still
	                // rebuilt.
	                switch (outMetrics.widthPixels) {
	                case 600:
	                	menuWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.98).intValue(); 
	              
	                	break;
	                case 800: 
	                	menuWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.88).intValue(); 
	                    
	                	break;
	                }   
	                
	                setupArcMenu();
            	
            }
        

        
            break;
        case Configuration.ORIENTATION_LANDSCAPE: 
            
        	// Landscape uses smaller factors than portrait for the same density, 0.27 against 0.43
        	// here, since the screen is wider.
        	if (getResources().getDisplayMetrics().density >= 1.6) {
        		menuWidth = outMetrics.widthPixels;
        		
        		menuWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.27).intValue(); 
	            
        		setupArcMenu();
	            
        	} else if (getResources().getDisplayMetrics().density > 1.0 && getResources().getDisplayMetrics().density <= 1.5) {
	        		menuWidth = outMetrics.widthPixels;
	            	
	        		menuWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.54).intValue(); 
	            
	        		setupArcMenu();
	            
            } else if (getResources().getDisplayMetrics().density <= 1.0) {
            
	        		menuWidth = outMetrics.widthPixels;
	                
	                // Exact widths of 1024 and 1280 get their own factors; the default case keeps
	                // the raw width and only rebuilds the menu.
	                switch (outMetrics.widthPixels) {
	                case 1024:
	                	menuWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), menuWidth) * 0.68).intValue(); 
	              
	                	setupArcMenu();
	                	
	                	break;
	                case 1280:
	                	
	                	menuWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), menuWidth) * (0.545)).intValue(); 
	                    
	                	setupArcMenu();
	                	
	                	break;
	                default:
	                	
	                	setupArcMenu();
	                	
	                	break;
	                }   
	                
	           
            
            }
        
            break;
       }
		
	}
	
	/**
	 * Both fields point at the activity itself, so later calls that take a Context get this
	 * activity.
	 */
	public SubjectWallActivity(){
		this.appContext = this;
		this.activity = this;

		sizeHelper = new TibbrUtils(this);
		
		
		
	}
	
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A broadcast thread never touches the adapter; the work is posted to messageHandler
			// instead.
			Message handlerMsg = new Message();
			handlerMsg.what = updateMessage;
			
			// Without a "messageId" extra, 0 is used as the key into
			// MessagePostRequest.sharedData.
			int msgID = intent.getIntExtra("messageId", 0);

			// Kept in a field because a later delete broadcast (code 40) removes this same message
			// from the adapter.
			sharedMessage = (Message2) MessagePostRequest.sharedData.get(msgID);
			
			handlerMsg.obj = sharedMessage;
			messageHandler.sendMessage(handlerMsg);
			
		}

	};
	
	
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A logout anywhere in the app closes this screen.
			finish();
			
			
		}

	};
	
	
	private BroadcastReceiver sslReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Message handlerMsg = new Message();
			// Code 35 makes the handler show the certificate error dialog.
			handlerMsg.what = 35;
			messageHandler.sendMessage(handlerMsg);
			
		}

	};
	
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Message handlerMsg = new Message();
			// Code 40 makes the handler remove the last shared message from the adapter.
			handlerMsg.what = 40;
			messageHandler.sendMessage(handlerMsg);
			
		}

	};
	
	
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Message handlerMsg = new Message();
			handlerMsg.what = adapterMessage;
			
			// The posted Message2 rides in the handler message, so the UI thread can insert it.
			handlerMsg.obj = (Message2) intent.getExtras().get("messageModel");
			messageHandler.sendMessage(handlerMsg);
		}

	};
	
	private BroadcastReceiver wallFragmentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Message handlerMsg = new Message();
			// Code 34 makes the handler start a RefreshTimer, which redraws the list once 1.5 s
			// have passed.
			handlerMsg.what = 34;
			messageHandler.sendMessage(handlerMsg);

		}

	};

	/**
	 * Code 2: a shared post replaces position 0 of the adapter, the same as code 4.
	 */
	protected int updateMessage = 2;
	
	private Message2 sharedMessage;
	
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// messageHandler registered on main thread; runs on main thread.

			if (msg.what == 34) {

				// Each broadcast starts a new timer, so several broadcasts in a row lead to
				// several redraws.
				new RefreshTimer().start();

			} else if (msg.what == adapterMessage) {
				
			
				// Until an adapter is set, new-post messages are dropped.
				if (adapter != null) {
				
					adapter.setAt(msg.obj, 0);
					adapter.notifyDataSetChanged();
				
				}
				
			} else if (msg.what == updateMessage) {
				
				if (adapter != null) {
				
					adapter.setAt(msg.obj, 0);
					adapter.notifyDataSetChanged();
				
				}
		
			} else if (msg.what == 35) {
				
				CertificateErrorDialog error = new CertificateErrorDialog(appContext);
				error.show();
		
			} else if (msg.what == 111) {
				
				updateMenuSize();
			
			} else if (msg.what == 40) {
				
				// Needs both a remembered shared message and an adapter; if either is missing, the
				// delete is ignored.
				if(sharedMessage != null && adapter != null){
					adapter.remove(sharedMessage);
					adapter.notifyDataSetChanged();
				}
			} 
		
			
		}

	};

	/**
	 * The handler and the SSL receiver use the literal 35, so this constant must match it.
	 */
	public final int sslAlertMessage = 35;

	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The badge turns visible only when the bell is shown and the count is above zero; for
			// example, nCount 3 shows "3". A count of 0 still updates the stored count and the
			// text but leaves the visibility as it was.
			if(notificationIcon.getVisibility() == View.VISIBLE && intent.getIntExtra("nCount",0) > 0 ){
				notificationCountButton.setVisibility(View.VISIBLE);
			}
			notificationCount = intent.getIntExtra("nCount",0);
			notificationCountButton.setText(notificationCount + "");
		}
	};


	// Workers

	private final class RefreshTimer extends CountDownTimer {

		public RefreshTimer() {
			// Runs 1500 ms in all with 1000 ms ticks; onTick does nothing, so only onFinish
			// matters.
			super(1500, 1000);
		}

		@Override
		public final void onFinish() {
			try {
				// Any exception is caught and printed, including a NullPointerException when no
				// adapter is set yet.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final void onTick(long millisUntilFinished) {
		}

	}

	/**
	 * Built in the constructor; setupArcMenu uses it to turn dp sizes into pixels.
	 */
	TibbrUtils sizeHelper;

	/**
	 * Rebuilds the arc menu's contents in arcMenuContainer, which must already be found; onCreate
	 * looks it up before calling updateMenuSize.
	 */
	private void setupArcMenu()
	{
		//menu list
        ArrayList<ListItem> array = new ArrayList<ListItem>();
        
        // Five entries, each with label "a" and the camera drawable.
        ListItem atfListObj_1 = new ListItem();
        atfListObj_1.label = "a";
        atfListObj_1.value = R.drawable.ic_tablet_arc_camera;
        array.add(atfListObj_1);
        
        ListItem atfListObj_2 = new ListItem();
        atfListObj_2.label = "a";
        atfListObj_2.value = R.drawable.ic_tablet_arc_camera;
        array.add(atfListObj_2);
        
        ListItem atfListObj_3 = new ListItem();
        atfListObj_3.label = "a";
        atfListObj_3.value = R.drawable.ic_tablet_arc_camera;
        array.add(atfListObj_3);
        
        ListItem atfListObj_4 = new ListItem();
        atfListObj_4.label = "a";
        atfListObj_4.value = R.drawable.ic_tablet_arc_camera;
        array.add(atfListObj_4);
        
        ListItem atfListObj_5 = new ListItem();
        atfListObj_5.label = "a";
        atfListObj_5.value = R.drawable.ic_tablet_arc_camera;
        array.add(atfListObj_5);

        // The click-catching button starts hidden and sits in a 200 by 200 dp frame behind the
        // menu.
        consumeClickButton = (Button)findViewById(R.id.buttonConsumeClickForArcMenu); 
        consumeClickButton.setVisibility(View.GONE);
        
        FrameLayout.LayoutParams lp0 = new FrameLayout.LayoutParams(sizeHelper.dpToPx(200), sizeHelper.dpToPx(200));
       
        specialMenu = new SpecialMenu(this, array);
        // Menu selections call back into this activity.
        specialMenu.setspecialmenuCallBack(this);
        arcMenuContainer.bringToFront();
        
		// The menu is 210 dp tall, with a 5 dp top margin.
		FrameLayout.LayoutParams lpT = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, sizeHelper.dpToPx(210));
		lpT.setMargins(0, sizeHelper.dpToPx(5), 0, 0);
     
        // Old children are cleared before adding, so repeated calls on resume or relayout do not
        // stack duplicate menus.
        if(arcMenuContainer.getChildCount() > 0){
        	arcMenuContainer.removeAllViews();
        }
        
        arcMenuContainer.addView(consumeClickButton, lp0);
        // Added last, so the FrameLayout draws the menu above the click-catching button.
        arcMenuContainer.addView(specialMenu, lpT);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById below, or those lookups return null.
		setContentView(getLayoutInflater().inflate(R.layout.view_subject_wall_new, null));
		
		findViewById(R.id.tabletScreenTitle);
		

		arcMenuContainer = (FrameLayout)findViewById(R.id.arcMenu);
		
		// Runs before the rest of setup, so the arc menu is sized for the current orientation at
		// once.
		updateMenuSize();
		
		
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);

		seeMoreProgress = (RelativeLayout) findViewById(R.id.tabletSubjectSeeMoreInProgress);
		
		wallLoadingView = (RelativeLayout)findViewById(R.id.wallLoading);
		loadingContainer = (RelativeLayout)findViewById(R.id.loadingContainer);
		
		loadingText = (TextView)loadingContainer.findViewById(R.id.loadingText);

		wallLoadingView.setVisibility(View.GONE);
		
		actionDrawer = (SlidingDrawer)findViewById(R.id.subjectActionSlidingDrawer);
		
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(outMetrics);
		
		switch (getResources().getConfiguration().orientation)
		{
        case Configuration.ORIENTATION_PORTRAIT: 
        
            break;
        case Configuration.ORIENTATION_LANDSCAPE: 
        	
        	// In landscape the action drawer is raised above sibling views; in portrait the layout
        	// order is kept.
        	actionDrawer.bringToFront();
            break;
       }
		
		
		
		
		
		cancelActionButton = (Button)findViewById(R.id.cancelSubjectActionButton);
		cancelActionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The cancel button opens the drawer instead of closing it.
				actionDrawer.animateOpen();
				
			}
		});

		actionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            public void onDrawerOpened() {
 
               // The drawer takes clicks only while open; once closed, touches pass to the views
               // below.
               actionDrawer.setClickable(true); 
               
            }

    
        });
		
		actionDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				
				actionDrawer.setClickable(false); 
				
			}
		});
		
		
		// In-app notifications
		notificationIcon = (ImageView) findViewById(R.id.notificationIcon);
		notificationCountButton = (Button) findViewById(R.id.notificationCountButton);
		// The in-app notification receiver is registered only when the setting is on, which is why
		// onDestroy unregisters it inside a try block.
		if(AppSettings.isShowNotification()){
			notificationIcon.setVisibility(View.VISIBLE);
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tibco.tibbr.inAppNotification");
			registerReceiver(notificationReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		}
		else{
			notificationIcon.setVisibility(View.GONE);
		}
		notificationIcon.setOnClickListener(notificationClickListener);
		notificationCountButton.setOnClickListener(notificationClickListener);
	

		
		// Register broadcast receivers.
	
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		// These receivers are registered before the login check below, so they stay registered
		// even when the screen closes early; onDestroy unregisters them.
		appContext.registerReceiver(wallFragmentReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		

		IntentFilter newFilter = new IntentFilter();
		newFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
		appContext.registerReceiver(addPostReceiver, newFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter sFilter = new IntentFilter();
		sFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		appContext.registerReceiver(shareReceiver, sFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	
		IntentFilter lFilter = new IntentFilter();
		lFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, lFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	
		
		IntentFilter deleteFilter = new IntentFilter();
		deleteFilter.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
		registerReceiver(deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		// Configure misc. UI.
		horizontalBar = findViewById(R.id.horizontalBar);
		
		wallLoadingLayout = ((RelativeLayout) findViewById(R.id.wallLoading));
		
		Bundle extras = getIntent().getExtras();

		
		if (extras != null) {
			// Without a "subjectId" extra, getInt gives 0.
			subjectId = extras.getInt("subjectId");
			
			// Not logged in: go to the login screen and reopen this subject afterwards.
			if(AppSettings.getLoggedInUserIdDefault() == 0){

					Intent intent = new Intent(SubjectWallActivity.this, UILoginScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("subjectId", subjectId);
					intent.putExtra("isOpenSubjectLink", true);
					startActivity(intent);
					finish();
					return;
			}
			
			
			subjectName = extras.getString("subjectName");
			subjectDisplayName = extras.getString("subjectDisplayName");
			
			
		}
		
		// A link overrides the extras. For example, ".../tibbrtablet/Subject/42/General" gives id
		// 42 and display name "General". The offset 20 is the length of "tibbrtablet/Subject/".
		if(getIntent().getData() != null && getIntent().getData().toString().contains("/Subject")){
			String data = getIntent().getData().toString();
			try {
			String id = data.substring(data.indexOf("tibbrtablet/Subject/")+20, data.lastIndexOf("/"));
			String name = data.substring(data.lastIndexOf("/")+1, data.length());
			
			subjectId = Integer.parseInt(id);
			subjectDisplayName = name;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		
		
		
		// Set up the helper controllers.
		screenHelper = new SubjectHeaderController2(appContext, mainLayout, actionDrawer, subjectId);
		screenHelper.loadHeaders(false);

		
		screenHelper.delegate = this;
		
	
		NetworkState.isConnected = true;
		
		// Start the subject sync on API version 7.0 and later.
		String version = AppSettings.getApiVersion();
		// Only the first three characters are parsed: "7.1.2" becomes 7.1 and starts the sync,
		// while "6.5" does not.
		if (Float.valueOf((version.length() > 3 ? version.substring(0, 3) : version)) >= 7.0f) {
			SyncLauncher.startSyncFor(appContext, subjectId);
		}
		
		ImageView menuBackView = (ImageView) findViewById(R.id.menuBackActionBar);
		menuBackView.setVisibility(View.VISIBLE);
		menuBackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When this screen is the only one in the task, the main activity is started
				// first, so back does not leave the app.
				if (isTaskRoot()) {
					TibbrUtils.startMainActivity(SubjectWallActivity.this);
				}
				finish();

			}
		});

	
	}
	

	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();

		// The AQuery cache is cleaned only when the last screen of the task goes away.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);
		}
		
		try{
			// unregisterReceiver throws IllegalArgumentException for a receiver that was never
			// registered, which happens here when notifications are off.
			unregisterReceiver(notificationReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// These four were registered on every pass through onCreate before any early return, so
		// they are unregistered without a guard.
		appContext.unregisterReceiver(wallFragmentReceiver);
		appContext.unregisterReceiver(addPostReceiver);
		appContext.unregisterReceiver(shareReceiver);
		unregisterReceiver(deleteReceiver);
		
		try{
			unregisterReceiver(logoutReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	

		
	}

	@Override
	public ListView getListView() {return null;}

	@Override
	public final ViewSwitcher getFooterSwitcher() {return null;}

	@Override
	public final Button getSeeMoreButton() {return null;}

	@Override
	public final boolean isEmpty() {return busy;}

	public static void noOp() {}

	@Override
	public final void clearRefreshing() {this.busy = false;}

	@Override
	public final RelativeLayout getCustomMessageContainer() {

		return null;
	}


	

    /** The list delegate's refresh flag is the same flag as isEmpty of the layout holder. */
    @Override
    public final boolean isRefreshing() {
        return isEmpty();
    }
}
