/*
 * Shows one person's message wall, with a header of that person's details, a paged message list,
 * an arc menu and a sliding action drawer. onCreate works out the user id and names from the
 * launch URI, the intent extras or a serialized User, then builds the list, header, footer and
 * adapter, registers broadcast receivers and starts a network check. onNetworkChecked either loads
 * live data through showMessageList or fills the list from cached JSON files. Receivers and
 * request callbacks post Message codes to messageHandler, which updates the adapter and dialogs. A
 * picked or captured photo flows through onActivityResult, fixImageOrientation and
 * setUploadParams, and a later retry re-sends it as a profile image upload.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.helpers.PersonInfoContainerNew;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.TabletFollowHelper;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The screen to display someone's public wall
 */
public class UIUserWallScreen extends ListActivity implements GestureOverlayView.OnGesturePerformedListener, ExtendedListView.OnPositionChangedListener, ViewBinder, IActions, IListDelegate, INetChecker, IRequestDelegate {

	/*start of implementation of ViewBinder interface*/
	private Animation slideInAnimation;
	
	  /**
	   * Single-shot 300 ms timer: with the tick interval equal to the total, the work happens in
	   * onFinish once the row's slide-in animation has had time to play.
	   */
	  public final class DrawerCloseTimer extends CountDownTimer {
	     public DrawerCloseTimer() {
		super(300, 300);
	}
	  public void onFinish() {
	        
	        // Closing sliding drawer
	       if(actionDrawer.isOpened()) {
	           actionDrawer.animateClose();
	       } 
	       // Opens the post screen with the row position stored by bindView plus this wall's
	       // display name and login, so bindView must run before the timer finishes.
	       TibbrUtils.openMessagePost(context, clickedPosition, displayName, userName, "public", "u", false);
	    }
	  
		public void onTick(long millisUntilFinished) {
		}
	}
	 
	 /**
	  * Row position from the last bindView call, read later by DrawerCloseTimer.
	  */
	 private int clickedPosition;
	
		@Override
		public void bindView(int position,final View cv) {
			// Stores the position first because the timer started below reads it 300 ms later, not
			// the argument.
			clickedPosition = position;
			slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
			cv.startAnimation(slideInAnimation);
			cv.setClickable(true);
			cv.setFocusable(true);
			// Each call starts a new timer, so two quick binds open the post screen twice, each
			// time with the latest stored position.
			new DrawerCloseTimer().start();
		}

	/**
	 * Reference to this activity
	 */
	Context context = null;

	/** Gesture detector. */
	private GestureLibrary gestureLibrary;

	/** ExtendedListView displays the wall for a user's items */
	ExtendedListView messageListView;

	/**
	 * Helper for the empty-list state, built in onCreate from this activity's context.
	 */
	public EmptyListHelper profileHelper;
	
	/**
	 * Full text view container that acts as a loading indicator for when items are loading via the network
	 */
	public RelativeLayout loadingContainer;
	
	/**
	 * Text view for loading screen
	 */
	public TextView loadingText;
	/**
	 * The adapter that hosts the user's message wall
	 */
	private MessageDataSource messageAdapter;
	
	/** Track if list is loaded successfully. */
	boolean listLoaded = false;
	
	/**
	 * The tag for refreshing user wall
	 */
	private int refreshMessageCode = 5;
	
	/**
	 * The tag for adding a new post to the wall
	 */
	private int addPostMessageCode = 4;
	
	/**
	 * Handler code for a shared message; it is compared only against msg.what, so its value
	 * matching CAMERA_PICKED has no effect.
	 */
	private int sharedMessageCode = 2;
	
	/**
	 * The tag for displaying a dialog error message
	 */
	public final int dialogMessageCode = 35;
	
	/** Details of the displayed person, set once they have been loaded. */
	private User personModel;
	
	/** Name of the user. */
	public String userName;
	
	/**
	 * A reusable counter to assign unique ids to each request
	 */
	private AtomicInteger requestIdCounter;
	
	/**
	 * A helper object for capturing a picture with the camera
	 */
	private MediaPicker cameraCapture;
	
	/**
	 * Helper for ui
	 **/
	TibbrUtils uiUtils;

	/*arc_popup_menu*/
	private ImageView menuImage;
	/**
	 * Shown in place of the list when there is no network and no cached wall to display.
	 */
	private RelativeLayout customMessageContainer;
	public FrameLayout arcMenuContainer;
	/**
	 * A reference to the arc menu
	 */
	private SpecialMenu arcMenu;
	
	/** Model of the user passed in by the caller. */
	private User userModel;

	/**
	 * Helper class for managing and updating the person info container
	 */
	private PersonInfoContainerNew personInfoContainer;
	
	/** Temporarily holds last file name. */
	private String lastFileName;

	/** Temporarily holds last file path. */
	private String lastFilePath;

	/**
	 * Keeps track of the user id
	 */
	private int userId;
	
	/** Full name (displayName) of the user. */
	public String displayName;
	
	/** Width of the menu. */
	private int menuWidth;
	
	/** The header view that displays additional info */
	private View headerView;
	/**
	 * Title view that onCreate hides.
	 */
	public TextView titleTextView;
	private TextView followingsTextView;

	/**
	 * Wraps the whole inflated layout so swipes anywhere on the screen reach onGesturePerformed.
	 */
	public GestureOverlayView gestureOverlay;
	
	public SlidingDrawer actionDrawer;
	/**
	 * Task runner for checking for network connected
	 */
	private NetworkCheckTask networkTaskRunner;
	
	/**
	 * Footer button that loads the next page; it sits inside footerSwitcher with loadingView.
	 */
	private Button seeMoreButton;
	
	/**
	 * Footer that flips between seeMoreButton (first child) and loadingView (second child); the
	 * scroll listener compares getCurrentView() to loadingView to avoid starting a second page
	 * load.
	 */
	private ViewSwitcher footerSwitcher;
	
	private View loadingView;
	
	/**
	 * Network state copied from networkTaskRunner when a request finishes without a tag.
	 */
	private Object lastResult;

	/**
	 * Activity request codes for picking from the gallery, for the MediaPicker camera flow, and
	 * for a capture screen that returns fileName and filePath extras.
	 */
	private static final int PHOTO_PICKED = 1;
	private static final int CAMERA_PICKED = 2;
	private static final int CAMERA_CAPTURE_REQUEST = 3;
	ArrayList<String> selectedFiles = new ArrayList<String>();
	/**
	 * Static, so it is shared by every instance; the item click handler clears it and puts only
	 * the clicked message, keyed by its id, for the reply or query screen to read.
	 */
	public static HashMap selectedMessages = new HashMap<Integer, Message2>();
	/**
	 * Maps each onActivityResult request id to the fileName and filePath of the file picked for
	 * it.
	 */
	HashMap<Integer, HashMap<String, String>> attachments = new HashMap<Integer, HashMap<String, String>>();
	
	/**
	 * The tag for showing a certificate error dialog
	 */
	int certificateErrorCode = 101;
	
	/**
	 * Stores params for uploading
	 */
	public HashMap<String, Object> uploadParams;
	
	/**
	 * Flag which is set to true, if there is an uploading pending
	 */
	public boolean uploadPending;
	
	/**
	 * The request code for reply
	 */
	public final int replyRequestCode = 11;
	
	/**
	 * The tag to refresh the list
	 */
	public final int refreshListCode = 111;
	
	/***
	 * Load more messages when the see more button is clicked
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing listLoaded before loadMessages(true) tells the adapter, through
			// isRefreshing, that this is a next-page load and not a full refresh.
			if (v==seeMoreButton){	
				listLoaded = false;
				messageAdapter.loadMessages(true);
			}
		}};

	/**
	 * Open the details of a message when it is clicked
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A visible arc menu is rebuilt before the row is opened.
			if(arcMenuContainer.getVisibility()==View.VISIBLE){
				updateArcMenuLayout();
			}
			// getItem goes through the list's own adapter, which also counts the header and
			// footer, so the raw position maps to the right message; rows that carry no Message2
			// give null and are skipped.
			selectedMessage = (Message2) messageListView.getAdapter().getItem(position);
			if(selectedMessage!=null){
				// Query messages open the query detail screen and are marked read locally first;
				// every other type opens the reply screen. Both use replyRequestCode so
				// onActivityResult can update the reply count.
				if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
					Intent intent = new Intent(UIUserWallScreen.this, UIReplyScreen.class);
					Bundle bundle = new Bundle();
					selectedMessages.clear();
					selectedMessages.put(selectedMessage.id, selectedMessage);
					bundle.putInt("position", position);	
					bundle.putBoolean("isOpenReplyContainer", false);
					bundle.putInt("messageId", selectedMessage.id);
					bundle.putString("screen", "UIUserWallScreenNew");
					intent.putExtras(bundle);
					startActivityForResult(intent, replyRequestCode);
				} else {
					// Marks the row read and clears its flags in memory before leaving, so the
					// list shows it as read on return.
					selectedMessage.readState = "read";
					selectedMessage.flags = 0;
					selectedMessages.clear();
					selectedMessages.put(selectedMessage.id, selectedMessage);
					Intent intent = new Intent(context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					bundle.putInt("messageId", selectedMessage.id);
					bundle.putBoolean("isOpenReplyContainer", false);
					bundle.putString("screen", "UIUserWallScreenNew");
					intent.putExtras(bundle);
					startActivityForResult(intent, replyRequestCode);
					String key = "";
					String value = "";
					HashMap<String, String> headers = new HashMap<String, String>();
					value = String.valueOf(AppSettings.getLoggedInUserId());
					key = "parent_id";
					headers.put(key, value);
					AppSettings.getInstance();
				}
			}
		}
	};
	
	/**
	 * Listen for the refresh user wall broadcast
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Routes the refresh through messageHandler so every list update goes through one
			// dispatch point.
			Message msg = new Message();
			msg.what = refreshMessageCode;
			messageHandler.sendMessage(msg);
		}
	};


	/**
	 * Dispatches on msg.what: 5 reloads the wall, 4 and 2 insert a message at the top, 35 shows
	 * the certificate dialog, 11 applies an uploaded profile image, 101 asks whether to retry the
	 * upload, 111 rebuilds the arc menu, and any other code (0 from onRequestFinished) refreshes
	 * the followings count.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A full reload: setting listLoaded to true and calling loadMessages(false) asks for
			// the first page again instead of the next one.
			if (msg.what == refreshMessageCode) { 			
				listLoaded = true;
				setListAdapter(messageAdapter);
				messageAdapter.loadMessages(false);
			}
			else if (msg.what == addPostMessageCode) {
				if (messageAdapter != null) {
					// Records emptiness before the insert so the code below can tell whether this
					// post is the first item on a wall that was empty.
					boolean wasEmpty = messageAdapter.isEmpty();
					messageAdapter.insertItem(msg.obj, 0);
					messageAdapter.notifyDataSetChanged();

					// Only when the list goes from empty to non-empty and no page is loading does
					// it swap the empty view for the list. The footer then reads "no more
					// messages" and cannot be clicked, because this single post is all there is.
					if (!wasEmpty || messageAdapter.isEmpty()) return;
					if (footerSwitcher.getCurrentView() == loadingView) return;
		            
					messageAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
					messageAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
					messageAdapter.listDelegate.getSeeMoreButton().setText(context.getString(R.string.no_more_messages_text));
					messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
					messageAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
					messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
				}
			}else if (msg.what == sharedMessageCode) {
				messageAdapter.insertItem(msg.obj, 0);
				messageAdapter.notifyDataSetChanged();
			} 
			else if(msg.what==dialogMessageCode){
				new CertificateErrorDialog(context).show();
			}
			else if(msg.what ==11){/**The profile picture upload has finished*/
				// what 11 carries the JSON body of a finished profile image upload, sent by
				// onRequestFinished.
				try {
					loadingContainer.setVisibility(View.GONE);
					/**Extract the JSON object sent back to the handler */
					if(msg.obj!=null){
						JSONObject userDetails = (JSONObject) msg.obj;
						/**Check if the user details has a profile picture. If it does, store its URL. */
						if(userDetails.has("profile_image_url")){
							
							String urlToSet = userDetails.get("profile_image_url").toString();
							// Saves the new image URL for the logged-in user and shows it in the
							// header at once.
							AppSettings.setLoggedInUserProfileImage(urlToSet);
							
							personInfoContainer.setProfileImage(userDetails.get("profile_image_url").toString());
						}
						// The first broadcast reaches profileChangeReceiver, which redraws the
						// header; the second reaches refreshReceiver, so this wall reloads too.
						Intent tabletApp = new Intent("TIBBR_PROFILE_CHANGE");
		                sendBroadcast(tabletApp);
		                Intent dashboardApp = new Intent("refreshmywall");
						sendBroadcast(dashboardApp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (msg.what == certificateErrorCode) {
				/** Ask whether the profile picture upload should be retried */
				final int whatMessageYouWant = certificateErrorCode;
				// The dialog cannot be cancelled, so the user must choose between retrying the
				// upload and logging out.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
				builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
				
				builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (whatMessageYouWant == certificateErrorCode) {
							
							// The loading overlay covers the screen while the retry runs;
							// onBackPressed keeps the screen open while it is visible.
							loadingContainer.setVisibility(View.VISIBLE);
							loadingContainer.bringToFront();
							
							// The retry always updates the logged-in user's profile, whichever
							// wall is being shown.
							String profileUrl = ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId());							
							String urlToPost = TibbrUtils.buildFullUrl(profileUrl);
							final ProfileUpdateRequest profileUpdateReq = new ProfileUpdateRequest(context);
							profileUpdateReq.useCache = true;
							// With this activity as delegate, the tag "TABLETPROFILEPIC" brings
							// the result back to onRequestFinished, or to onRequestFailed on a
							// certificate error.
							profileUpdateReq.delegate = self;
							  
							// Each getUploadParams call also clears uploadPending. With no stored
							// params nothing is sent, and the overlay is hidden again.
							if(getUploadParams() != null){
								if(getUploadParams().get("filename").toString() != null && getUploadParams().get("filePath") != null){
									profileUpdateReq.setCredentials("user[profile_image]", getUploadParams().get("filePath").toString(), getUploadParams().get("filename").toString());
								}
								profileUpdateReq.execute(urlToPost, new ArrayList(), "TABLETPROFILEPIC");
							}
							else
								loadingContainer.setVisibility(View.GONE);
						}
						dialog.dismiss();
					}});
				builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining the retry logs the user out of the app.
						TibbrUtils.logout(context);
						dialog.dismiss();
					}
				});
				builder.show();
			}else if(msg.what==refreshListCode){
				updateArcMenuLayout();
			}else{
				if(personModel != null){
					// Reached through sendEmptyMessage(0) once person_details has loaded, so
					// personModel is set by then.
					followingsTextView.setText(""+personModel.idolsCount);
				}
			}
		}
	};
	
	/**
	 * Method that sets a delayed recalculation of the arc menu positions
	 */
	protected void scheduleLayoutRefresh(){
		// Posts code 111 so the arc menu is rebuilt on a later turn of the main looper, not inside
		// the scroll or refresh callback.
		messageHandler.sendEmptyMessage(refreshListCode);
	}
	
	BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Refills the header from the logged-in user's data and redraws the rows so they pick
			// up the changed profile.
			personInfoContainer.populateSelfView();
			messageAdapter.notifyDataSetChanged();
			messageListView.invalidate();
			messageListView.postInvalidate();
		}
	};

	/**
	 * Listen for newly posted messages
	 */
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = addPostMessageCode;
			// The new post arrives as a serialized Message2 extra and goes to the handler with
			// code 4.
			msg.obj = (Message2) intent.getExtras().get("messageModel");
			messageHandler.sendMessage(msg);
		}
	};
	
	private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
		private Message2 sharedMessage;

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = sharedMessageCode;
			
			// Only the id travels in the intent. The message itself comes from
			// MessagePostTask.messageCache, and a missing id defaults to 0.
			int messageId = intent.getIntExtra("messageId", 0);
			sharedMessage = (Message2) MessagePostTask.messageCache.get(messageId);
			msg.obj = sharedMessage;
			messageHandler.sendMessage(msg);
		}
	};
	
	/** The logout broadcast */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			UIUserWallScreen.this.finish();
		}

	};
	
	private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = dialogMessageCode;
			messageHandler.sendMessage(msg);
		}
	};
	
	private BroadcastReceiver messageDeletedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removes the message opened last through the item click handler, since the broadcast
			// does not say which message was deleted.
			messageAdapter.remove(selectedMessage);
			messageListView.invalidate();
		}
	};

	/** Reference to this activity for use in inner classes */
	final UIUserWallScreen self;

	/**
	 * context and self point at this activity and are used by inner classes and helpers.
	 */
	public UIUserWallScreen() {
		this.context = this;
		self = this;
		uiUtils = new TibbrUtils(context);
	}
	
	/**
	 * Sets up the message list, the header with the person's info and the receivers, then checks the network.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The overlay is created in code and the inflated layout placed inside it. Transparent
		// stroke colours mean a swipe leaves no visible trail.
		gestureOverlay = new GestureOverlayView(this);

		View inflate = getLayoutInflater().inflate(R.layout.view_list_messages, null);
		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() only schedules closing, so the rest of onCreate still runs when the gesture
		// file fails to load.
		if (!gestureLibrary.load()) {
			finish();
		}
		setContentView(gestureOverlay);
		requestIdCounter = new AtomicInteger();
		cameraCapture = new MediaPicker(context, this);
		


		messageListView = (ExtendedListView) findViewById(android.R.id.list);
		profileHelper = new EmptyListHelper(context);
		customMessageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		/** Check if the intent contains a URI for getting userId. */
		if (getIntent().getData() != null) {
			String uri = getIntent().getData().toString();
			if (uri.contains("/User")) {				
				String parsedUserId = uri.substring(uri.indexOf("com.tibco.tibbr.android://tibbr/User/") + 37, uri.lastIndexOf("/"));
				String parsedDisplayName = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
				userId = Integer.parseInt(parsedUserId);
				displayName = parsedDisplayName;
			}
		}
		/** Check if the user is opened by selecting one of his/her followed users */
		if (getIntent().getBooleanExtra("isFromPeopleMenu", false)) {
			userId = (Integer) getIntent().getExtras().get("userId");
			displayName = (String) getIntent().getExtras().get("displayName");
			userName = (String) getIntent().getExtras().get("userName");
		} 
		// Read again without the people-menu check; when there are no extras or no Integer userId,
		// the exception is ignored and the earlier value stays.
		try {
			userId = (Integer) getIntent().getExtras().get("userId");
		} catch (Exception e) {
			// do nothing
		}
		/**
		 * Get the user model passed in by the caller and take the user's id, login and name from it.
		 */
		userModel = (User) getIntent().getSerializableExtra("userModel");
		// A passed User overrides all earlier sources. A non-blank fullName wins over "first
		// last", and "first last" is used only when both parts are non-empty.
		if (userModel != null) {
			userId = userModel.id;
			userName = userModel.login;
			if (userModel.firstName != null && userModel.lastName != null && !userModel.firstName.equalsIgnoreCase("") && !userModel.lastName.equalsIgnoreCase("")) {
			displayName = userModel.firstName + " " + userModel.lastName;
			}
			if (userModel.fullName != null && userModel.fullName.trim().length() > 0) {
				displayName = userModel.fullName;
			}
		}
		/**Initializes the arc menu*/
		ImageView menuBack = null;
		menuBack = (ImageView)findViewById(R.id.menuBackActionBar);	
		menuBack.setVisibility(View.VISIBLE);
		menuBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {				
				self.finish();
			}

		});    
		menuImage = (ImageView)findViewById(R.id.menu);
		arcMenuContainer = (FrameLayout)findViewById(R.id.arcMenu);
		arcMenuContainer.setVisibility(View.GONE);
		menuImage.setVisibility(View.GONE);
		actionDrawer = (SlidingDrawer) findViewById(R.id.messageActionSlidingDrawer);
		arcMenuContainer.setEnabled(false);

		// The loading view container doubles as the list's empty view (set below), so it shows
		// until rows arrive.
		loadingViewContainer = (RelativeLayout)findViewById(R.id.loading_view_container);
		loadingContainer = (RelativeLayout)findViewById(R.id.loadingContainer);		
		loadingText = (TextView)findViewById(R.id.loadingText);		
		loadingContainer.setVisibility(View.GONE);
		
		/** Recognize pull to refresh gesture and refresh screen when user performs it. */
		messageListView.setOnRefreshListener(new ExtendedListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh without an active network just ends the refresh animation. With
				// a network it rebuilds the header helper, fetches the person again and reloads
				// the first page.
				if(arcMenuContainer.getVisibility()==View.VISIBLE){
					scheduleLayoutRefresh();
				}
				ConnectivityManager connManager = (ConnectivityManager) self.context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connManager.getActiveNetworkInfo() == null) {
					self.messageListView.onRefreshComplete();
				} else {
					personInfoContainer = new PersonInfoContainerNew(context, headerView, userId, self, self);							
					personInfoContainer.fetchPersonInfoByName(AppConstants.personInfoComponent);
					setListAdapter(messageAdapter);
					listLoaded = true;
					self.messageAdapter.loadMessages(false);
				}
			}
		});
		messageListView.setOnPositionChangedListener(this);

		messageListView.setOnItemClickListener(itemClickListener);
		messageListView.setEmptyView(loadingViewContainer);
		ArrayList<Message2> items = new ArrayList<Message2>();
		// The adapter is built with the userId resolved above, so the id parsing must come before
		// this line. The -1, -1 arguments are passed through as they stand.
		messageAdapter = new MessageDataSource(context, R.layout.list_row_messages_new, items, -1, -1, userId, this);
		messageAdapter.listKey="loadMessages";
		messageAdapter.requestDelegate = this;
		messageAdapter.setNotifyOnChange(true);
		titleTextView = (TextView)findViewById(R.id.screen_title_textView);
		titleTextView.setVisibility(View.GONE);
		LinearLayout titleBar = (LinearLayout)findViewById(R.id.titleBar);
		titleBar.bringToFront();
		
		/*set up the seemore footer to handle refresh*/
		seeMoreButton = (Button)View.inflate(this, R.layout.view_see_more, null);
		loadingView = View.inflate(this, R.layout.view_loading, null);
		footerSwitcher = new ViewSwitcher(this);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingView);
		seeMoreButton.setOnClickListener(seeMoreClickListener);
		// The header and footer are added before any adapter is set (setListAdapter runs later in
		// showMessageList), which ListView requires on older platform versions.
		messageListView.addFooterView(footerSwitcher, null, false);
		
		/** Initialize the header view */
		headerView = View.inflate(context, R.layout.view_header_for_userwall_mobile_new, null);	
		followingsTextView = (TextView)headerView.findViewById(R.id.peopleFollowingsTextView);	
		personInfoContainer = new PersonInfoContainerNew(context, headerView, userId, this, self);							
		messageListView.addHeaderView(headerView, null, false);
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount){
					// Only acts once the list has more than 15 rows, counting header and footer.
					// When the last row is visible and no page is loading, it fetches the next
					// page. When lastSortId equals totalItemCount - 2 (for example 20 with 22
					// rows: header, 20 messages, footer), it stops and flips the footer back from
					// loading to see-more.
					if(totalItemCount>15){
						if(messageAdapter==null) return;
						if(messageAdapter.lastSortId != totalItemCount -(2)){
							if((messageListView.getLastVisiblePosition() + 1 == totalItemCount) && (messageListView.getLastVisiblePosition() + 1 +1 != messageAdapter.lastSortId) && (footerSwitcher.getCurrentView() != loadingView)){
								listLoaded = false;
								messageAdapter.loadMessages(true);
							}
						}
						else {
							if(footerSwitcher.getCurrentView() == loadingView)
								footerSwitcher.showPrevious();
						}
					}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A touch scroll with the arc menu showing schedules a rebuild through
				// messageHandler.
				if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					if(arcMenuContainer.getVisibility()==View.VISIBLE){
						scheduleLayoutRefresh();
					}
				}
			}
		});

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float logicalDensity = getResources().getDisplayMetrics().density;
		int screenHeight = metrics.heightPixels;
		int screenWidth = metrics.widthPixels;
		// Starts as the raw pixel width; updateArcMenuLayout then replaces it with a scaled value.
		menuWidth = metrics.widthPixels;

		updateArcMenuLayout();
		
		// Each receiver is registered with APP_BROADCAST_PERMISSION, so only senders holding that
		// permission reach it. All of these are unregistered in onDestroy; the SSL receiver is
		// handled in onResume and onPause instead.
		IntentFilter filter = new IntentFilter();
		filter.addAction("refreshmywall");
		context.registerReceiver(refreshReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter profileChangeFilter = new IntentFilter();
		profileChangeFilter.addAction("TIBBR_PROFILE_CHANGE");
		registerReceiver(profileChangeReceiver, profileChangeFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter msgDeleteFilter = new IntentFilter();
		msgDeleteFilter.addAction("refreshmywallaftermessagedelete");
		context.registerReceiver(messageDeletedReceiver, msgDeleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter postMessageFilter = new IntentFilter();
		postMessageFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
		context.registerReceiver(addPostReceiver, postMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter shareMessageFilter = new IntentFilter();
		shareMessageFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		context.registerReceiver(sharePostReceiver, shareMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter filterLogoutReceiver = new IntentFilter();
		filterLogoutReceiver.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, filterLogoutReceiver, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Call the task runner to see if the network is available		
		networkTaskRunner = new NetworkCheckTask(this, this.context);
		// The result arrives in onNetworkChecked, which decides between live loading and the
		// cached wall.
		networkTaskRunner.execute(new Object[]{});
	}
	
	/**
	 * Update the arc menu positions
	 */
	public void updateArcMenuLayout() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// menuWidth is the screen width in pixels, passed through TibbrUtils.dipToPixels and then
		// multiplied by a factor chosen by orientation and density. In landscape at density 2.0, a
		// dipToPixels result of 1000 becomes 270.
		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			double arcDistance = 0;
		 	// Densities above 1.5 and below 1.6 match no branch and return without rebuilding the
		 	// menu.
		 	if(this.getResources().getDisplayMetrics().density>=1.6){
				menuWidth = metrics.widthPixels;
				arcDistance = TibbrUtils.dipToPixels(getResources(),menuWidth);
				arcDistance = arcDistance * .27;
				menuWidth = Double.valueOf(arcDistance).intValue();
			} else if(this.getResources().getDisplayMetrics().density>1.0 && this.getResources().getDisplayMetrics().density<=1.5){
				menuWidth = metrics.widthPixels;
				arcDistance = TibbrUtils.dipToPixels(getResources(),menuWidth);
				arcDistance = arcDistance * 0.54;
				menuWidth = Double.valueOf(arcDistance).intValue();
			} else if(this.getResources().getDisplayMetrics().density<=1.0){
				menuWidth = metrics.widthPixels;
				// At density 1.0 or lower, only these exact widths are scaled. Any other width
				// leaves menuWidth at the raw pixel width, and the menu is still rebuilt.
				switch(metrics.widthPixels){
				case 1024:
					arcDistance = TibbrUtils.dipToPixels(getResources(),menuWidth);
					arcDistance = arcDistance * 0.68;
					menuWidth = Double.valueOf(arcDistance).intValue();
					break;
				case 1280:
					arcDistance = TibbrUtils.dipToPixels(getResources(),menuWidth);
					arcDistance = arcDistance * 0.545;
					menuWidth = Double.valueOf(arcDistance).intValue();
					break;
				}		    	
			} else {
				return;
			}
			// Orientations other than landscape and portrait skip the rebuild entirely.
			setupArcMenu();
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			double arcDistancePortrait = 0;
		 	if(this.getResources().getDisplayMetrics().density>=1.6){
				menuWidth = metrics.widthPixels;
				arcDistancePortrait = TibbrUtils.dipToPixels(getResources(),menuWidth);
				arcDistancePortrait = arcDistancePortrait * 0.43;
				menuWidth = Double.valueOf(arcDistancePortrait).intValue();
			} else if(this.getResources().getDisplayMetrics().density>1.0 && this.getResources().getDisplayMetrics().density<=1.5){
				menuWidth = metrics.widthPixels;
				arcDistancePortrait = TibbrUtils.dipToPixels(getResources(),menuWidth);
				arcDistancePortrait = arcDistancePortrait * 0.75;
				menuWidth = Double.valueOf(arcDistancePortrait).intValue();
			} else if(this.getResources().getDisplayMetrics().density<=1.0){
				menuWidth = metrics.widthPixels;
				switch(metrics.widthPixels){
				case 800:
					arcDistancePortrait = TibbrUtils.dipToPixels(getResources(),menuWidth);
					arcDistancePortrait = arcDistancePortrait * 0.88;
					menuWidth = Double.valueOf(arcDistancePortrait).intValue();
					break;
				case 600:
					arcDistancePortrait = TibbrUtils.dipToPixels(getResources(),menuWidth);
					arcDistancePortrait = arcDistancePortrait * 0.98;
					menuWidth = Double.valueOf(arcDistancePortrait).intValue();
					break;
				}
			} else {
				return;
			}
			setupArcMenu();
			break;
		}
	}
	
	/**
	 * Initializes the arc menu control
	 */
	private void setupArcMenu(){
		// Builds five items, all with label "a" and the same camera drawable.
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		ListItem item = new ListItem();
		item.label = "a";
    	item.value = R.drawable.ic_tablet_arc_camera;
		items.add(item);
		
		ListItem item5 =  new ListItem();
		item5.label = "a";
    	item5.value = R.drawable.ic_tablet_arc_camera;
		items.add(item5);
		
		ListItem item2 =  new ListItem();
		item2.label = "a";
    	item2.value = R.drawable.ic_tablet_arc_camera;
		items.add(item2);
		
		ListItem item4 =  new ListItem();
		item4.label = "a";
    	item4.value = R.drawable.ic_tablet_arc_camera;
		items.add(item4);

		ListItem item3 =  new ListItem();
		item3.label = "a";
    	item3.value = R.drawable.ic_tablet_arc_camera;
		items.add(item3);
		
		
		consumeClickButton = (Button)findViewById(R.id.buttonConsumeClickForArcMenu);
		consumeClickButton.setVisibility(View.GONE);
    	// The click-consuming button is 150 dp square, and the menu is full width, 210 dp tall,
    	// with a 5 dp top margin.
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(uiUtils.dpToPx(150),uiUtils.dpToPx(150));
		arcMenu = new SpecialMenu(this, items);		
		arcMenu.setspecialmenuCallBack(this);
		arcMenuContainer.bringToFront();
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,uiUtils.dpToPx(210));
		params2.setMargins(0,uiUtils.dpToPx(5), 0, 0);
		
		// Clearing the container first lets repeated rebuilds add the button and a fresh menu
		// again instead of stacking copies.
		if(arcMenuContainer.getChildCount()>0)
			arcMenuContainer.removeAllViews();
		arcMenuContainer.addView(consumeClickButton, params);
		arcMenuContainer.addView(arcMenu,params2);		
	}
	
	/**
	 * Shows the list of the messages after having retrieved the header info about the user.
	 */
	private void showMessageList(){
		// Starts the header fetch, attaches the adapter and loads the first page. Setting
		// listLoaded to true marks this as a full load for isRefreshing.
		personInfoContainer.fetchPersonInfoByName(AppConstants.personInfoComponent);
		setListAdapter(messageAdapter);
		listLoaded = true;
		messageAdapter.loadMessages(false);
	}
	
	/**
	 * Override the configuration change method to rotate the arc menu
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Only a visible arc menu is recomputed for the new orientation.
		if(arcMenuContainer.getVisibility()==View.VISIBLE){
			updateArcMenuLayout();
		}
	}
	
	/**
	 * Callback when the network check has finished
	 */
	@Override
	public void onNetworkChecked(Object result) {

		// Offline, the wall is rebuilt from files under the cache directory; for userId 42 the
		// paths end in "/.user/.42/.messages" and "/.user/.42/.wallbanner".
		if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) { /** The network is available. */
			NetworkState.isConnected = true;
			showMessageList();
		} else { /** The network is not available. */
			NetworkState.isConnected = false;
			/**
			 * Get messages from the cache and display them on the list view.
			 */
			ArrayList<JSONObject> messages = uiUtils.listCachedResponses(AppConstants.cacheDirectory + "/.user/." + userId + "/.messages");
			JSONObject userModel = TibbrUtils.readCachedResponse(AppConstants.cacheDirectory + "/.user/." + userId + "/.wallbanner");
			// Both the message list and the banner must be cached. If either is missing, the list
			// and its empty view are hidden and the custom message shows instead.
			if (messages != null && userModel != null) {
				User user = new User(userModel);
				personInfoContainer.person = user;
				personInfoContainer.populateView();
				messageListView.setAdapter(messageAdapter);
				// Cached responses are added from the last index to the first, so the list shows
				// them in reverse of the order listCachedResponses returns.
				for (int i = messages.size() - 1; i >= 0; i--) {
					Message2 message = new Message2(messages.get(i),context);
					messageAdapter.add(message);
				}
			} else {
				this.loadingViewContainer.setVisibility(View.GONE);
				this.messageListView.setVisibility(View.GONE);
				this.customMessageContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Set the selected file.
	 * 
	 * @param files
	 */
	public void setSelectedFiles(ArrayList<String> files) {
		// The files are kept only when the screen was opened with a User model.
		if (userModel != null) {
			userModel.actions = files;
		}
	}
	
	/**
	 * @return the loadingContainer
	 */
	public RelativeLayout getLoadingContainer() {
		return loadingContainer;
	}

	/**
	 * Closes the screen when a swipe gesture is recognized.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions) {
			// Closes the screen when any prediction named "swipe" (any case) scores above 1.0;
			// weaker matches are ignored.
			if (prediction.score > 1.0) {
				String cmp = "swipe";
				if (prediction.name.toString().equalsIgnoreCase(cmp))
					finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		/**Generate a request ID for keeping track of where files are attached*/
		int requestId = requestIdCounter.incrementAndGet();
		HashMap<String, String> pathInfo = new HashMap<String, String>();
		
		if(resultCode == RESULT_OK && requestCode == replyRequestCode)
		{
			// -1 is the default when the reply screen sends no count. Only a positive count
			// replaces the repliesCount of the last opened message.
			int replyCount = data.getIntExtra("replyCount" , -1);
			if(selectedMessage != null && selectedMessage != null && replyCount > 0)
			{
				selectedMessage.repliesCount = replyCount;
				messageAdapter.notifyDataSetChanged();
			}	
		}
		else if(requestCode == 3064 && personInfoContainer != null){
			// Show the follow actions of the person again
			PersonInfoContainerNew container = personInfoContainer;
			TabletFollowHelper followHelper = new TabletFollowHelper(container.context);
			if (container.context instanceof UIUserWallScreen) {
				followHelper.bindPeopleWall(container.person.actions, container.containerView, ((UIUserWallScreen) container.context).arcMenuContainer, container.person.id, container.person.privateProfile);
			} else if (container.context instanceof MainActivity) {
				followHelper.bindPeopleWall(container.person.actions, container.containerView, ((MainActivity) container.context).arcMenuLayout, container.person.id, container.person.privateProfile);
			}
		}
		

		/** Case when a picture file was returned with its name and path */
		if (resultCode == RESULT_OK && requestCode == CAMERA_CAPTURE_REQUEST && data.hasExtra("fileName") && data.hasExtra("filePath")) {

			String fileName = data.getStringExtra("fileName");
			String filePath = data.getStringExtra("filePath");
			
			// Images are detected by substring, so any name containing "jpg", "png", "jpeg" or
			// "gif" goes through the orientation fix.
			if(fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") || fileName.contains("gif")){
				
				filePath = fixImageOrientation(filePath);
			}
			
			// Drops everything up to and including the first "/mnt", so "/mnt/sdcard/a.jpg"
			// becomes "/sdcard/a.jpg".
			if (filePath.contains("/mnt"))
				filePath = filePath.substring(filePath.indexOf("/mnt") + ("/mnt").length(), filePath.length());

			lastFileName = fileName;
			lastFilePath = filePath;
			pathInfo.put("fileName", fileName);
			pathInfo.put("filePath", filePath);
			attachments.put(requestId, pathInfo);
			setUploadParams(fileName, filePath, requestId);
		
		}

		/** The case when we generate a request by selecting photo from gallery */
		if (resultCode == RESULT_OK && requestCode == PHOTO_PICKED) {

			final Uri attachMediaURi = data.getData();

			if (attachMediaURi != null) {

				// Reads the file path of the chosen image from the MediaStore DATA column of its
				// content URI.
				String[] dataToRetrieve = { MediaStore.Images.Media.DATA};
				Cursor cursor = managedQuery(attachMediaURi, dataToRetrieve, null, null, null);

				if (cursor != null) {
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToNext();
					if (!cursor.isNull(columnIndex)) {
						String filePath = cursor.getString(columnIndex);
						// The name is everything after the last slash, taken before the
						// orientation fix may move the file into the cache directory.
						String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
						
						filePath = fixImageOrientation(filePath);
						
						if (filePath.contains("/mnt"))
							filePath = filePath.substring(filePath.indexOf("/mnt") + ("/mnt").length(), filePath.length());
						/** Temporarily hold last file name. */
						lastFileName = fileName;

						/** Temporarily hold last file path. */
						lastFilePath = filePath;

						pathInfo.put("fileName", fileName);
						pathInfo.put("filePath", filePath);
						attachments.put(requestId, pathInfo);

						setUploadParams(fileName, filePath, requestId);
					}
				} else {
					// A null cursor means the picked item could not be read, and the user gets a
					// toast.
					Toast.makeText(context, context.getString(R.string.an_error_occurred_while_reading_a_file_error_text), Toast.LENGTH_SHORT).show();
				}
			}
		}
		/** The case when we generate a request by snapping a new photo. */
		if (requestCode == CAMERA_PICKED) {
			
			if (resultCode == RESULT_OK) {
				// The camera result comes through the static MediaPicker.capturedImageUri, not
				// through the intent data.
				if(MediaPicker.capturedImageUri !=null){
					String filePath = TibbrUtils.getPathFromUri(MediaPicker.capturedImageUri, this);
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
					
					filePath = fixImageOrientation(filePath);
					
					if (filePath.contains("/mnt"))
						filePath = filePath.substring(filePath.indexOf("/mnt") + ("/mnt").length(), filePath.length());
					/** Temporarily hold last file name. */
					lastFileName = fileName;

					/** Temporarily hold last file path. */
					lastFilePath = filePath;
					pathInfo.put("fileName", fileName);
					pathInfo.put("filePath", filePath);
					attachments.put(requestId, pathInfo);
					setUploadParams(fileName, filePath, requestId);
				}

			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled or failed capture deletes the placeholder entry at capturedImageUri
				// and tells the user no picture was taken.
				if (MediaPicker.capturedImageUri != null)
					getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
				Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			} else {
				getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
				Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}
			
			finishActivity(CAMERA_PICKED);
		}
	}

	/**
	 * Rotates the image at the given path when its EXIF orientation says it is rotated, and writes it to a copy in the cache.
	 * @param filePath path of the image file
	 * @return the path of the rotated copy, or filePath when nothing was rotated
	 */
	private String fixImageOrientation(String filePath){
		
		// Rotates only for EXIF 90, 180 or 270 orientations; normal or other values return the
		// original path. A missing tag makes Integer.parseInt(null) throw NumberFormatException,
		// which is caught, and the original path is returned.
		try {
			
			exifInterface = new ExifInterface(filePath.toString());
			if(Integer.parseInt(exifInterface.getAttribute(exifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_90 || 
					Integer.parseInt(exifInterface.getAttribute(exifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_270 || 
					Integer.parseInt(exifInterface.getAttribute(exifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_180){
					
				
			//Use BitmapFactory to decode the image
			BitmapFactory.Options options=new BitmapFactory.Options();
			//subsampling to reduce image size to 1/8th first
			options.inSampleSize=8;
			// inSampleSize 8 decodes at one eighth of each side, so a 4000x3000 photo becomes
			// 500x375 before rotating.
			options.inScaled=true;
			sourceBitmap=BitmapFactory.decodeFile(filePath,options);

			Matrix matrix=new Matrix();
			int orientation = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
			matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : (orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 90));

			rotatedBitmap=Bitmap.createBitmap(sourceBitmap,0,0,sourceBitmap.getWidth(),sourceBitmap.getHeight(), matrix,true);

			// The rotated copy keeps the source file's name but lives in the app cache directory,
			// and that path is returned in place of the original.
			File imageFile=new File(getCacheDir(), new File(filePath).getName());
				
			FileOutputStream fos=new FileOutputStream(imageFile);

			//Write the file to the disk as png
			rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				
			fos.flush();
			fos.close();
				
			//Add the written image to the media store
			MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), imageFile.getName());
			return imageFile.getAbsolutePath();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}catch (NumberFormatException e) {
			// The image has no orientation tag
			e.printStackTrace();
		}
		return filePath;
	}

	/**
	 * Sets the params required for uploading an attachment
	 * @param filename
	 * @param filePath
	 * @param requestId
	 */
	private void setUploadParams(String filename, String filePath, int requestId) {
		
		/**
		 * Flag which is set to true, if there is an uploading pending
		 */
		uploadPending = true;
		
		/**
		 * Stores params for uploading
		 */
		uploadParams = new HashMap<String, Object>();
		// The keys "filename" and "filePath" are the ones the certificate retry in messageHandler
		// reads back.
		uploadParams.put("filename", filename);
		uploadParams.put("filePath", filePath);
		uploadParams.put("id", requestId);
		personInfoContainer.showLocalProfileImage(uploadPending );
	}
	
	/**
	 * Get upload params
	 */
	public HashMap<String,Object> getUploadParams(){
		// Reading the params clears the pending flag, so every call, not just the upload, marks
		// the upload as taken. Returns null if nothing was ever picked.
		uploadPending = false;
		return uploadParams;
	}
	
	ExifInterface exifInterface;
	Bitmap sourceBitmap;
	Bitmap rotatedBitmap;
	
	@Override
	public void onBackPressed() {
		// While the loading overlay is visible, back does not close the screen, so an upload in
		// progress keeps its screen.
		if(loadingContainer.getVisibility()==View.VISIBLE){
			loadingContainer.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
			this.finish();
		}
	}
	
	@Override
	public void onDestroy() {
		/**Run garbage collection*/
		System.runFinalization();
		System.gc();


		// The AQuery file cache is cleaned only when this activity is the root of its task.
		if(isTaskRoot()){
			com.androidquery.util.AQUtility.cleanCacheAsync(this);
		}
		if(loadingContainer.getVisibility() == View.VISIBLE){
			/** Set the loading container to be not visible*/
			loadingContainer.setVisibility(View.GONE);
		}
		/** unregister receivers  */
		unregisterReceiver(refreshReceiver);
		unregisterReceiver(messageDeletedReceiver);
		unregisterReceiver(profileChangeReceiver);
		unregisterReceiver(addPostReceiver);
		context.unregisterReceiver(sharePostReceiver);
		// Unregistering the logout receiver is wrapped in try, so a failure there still lets
		// super.onDestroy run.
		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		if(loadingContainer.getVisibility()==View.VISIBLE){
			loadingContainer.setVisibility(View.GONE);
		}
		
		/** Collect unreferenced objects. */
		System.runFinalization();
		System.gc();
		// Pairs with the registration in onResume, so the SSL receiver is active only while the
		// screen is in the foreground.
		unregisterReceiver(sslAlertReceiver);
	}
	

	@Override
	public void onResume(){
		super.onResume();
		if(getIntent()!=null) {
			// A launch intent flagged isMessageDeleted removes the last opened message from the
			// list.
			if(getIntent().getBooleanExtra("isMessageDeleted", false)) {
				messageAdapter.remove(selectedMessage);
				messageAdapter.setNotifyOnChange(true);
			}	
		}
		
		if(arcMenuContainer!=null && arcMenuContainer.getVisibility()==View.VISIBLE){
			updateArcMenuLayout();
		}

		// Redraws existing rows on return, for example after a reply count or read state changed
		// on another screen.
		if(messageAdapter != null && !messageAdapter.self.isEmpty()) {
			messageAdapter.notifyDataSetChanged();
		}
		
		/** Register the SSL error receiver. */
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.SSLALERT");

		registerReceiver(sslAlertReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		// A CertificateErrorDialog is shown every time the screen resumes.
		new CertificateErrorDialog(context).show();
		
	}

	// One message item from which you can navigate to the item details
	Message2 selectedMessage;

	private RelativeLayout loadingViewContainer;
	public Button consumeClickButton;
	
	@Override
	public void onRequestFailed(Object result, IURLRequest requestType) {
		// Returns early unless the request, its tag and an exception message are all present. The
		// result is treated as an Exception.
		if(result==null || requestType == null || requestType.getRequestTag() == null) return;
		Exception e = (Exception)result;
		if(e==null || e.getMessage() == null) return;
		
		// Only a "No peer certificate" failure of the profile image upload triggers the retry
		// dialog (code 101); all other failures are ignored here.
		if(e.getMessage().contains("No peer certificate") && requestType.getRequestTag().equals("TABLETPROFILEPIC")){
			messageHandler.sendEmptyMessage(certificateErrorCode);
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		/**See which request has been completed*/
		if(request != null){
			String completedRequestType  = request.getRequestTag();
			if(completedRequestType != null){
				if(completedRequestType.equalsIgnoreCase("person_details")){
					// Once person_details loads, the person's login becomes userName, and code 0
					// sends the handler to its default branch to show the followings count.
					personModel = personInfoContainer.person;
					userName = personModel.login;
					messageAdapter.notifyDataSetChanged();
	                messageHandler.sendEmptyMessage(0);
				} else if(completedRequestType.equalsIgnoreCase("TABLETPROFILEPIC")){
					AppSettings.getInstance();
					int loggedInUserId = Integer.valueOf(AppSettings.getLoggedInUserId());
					
					HashMap<String, String> userMap = new HashMap<String, String>();
					
					IResponse result = request.getResponse();	/**get the response of the request*/
					/**Send this result back to the handler*/
					Message message = new Message();
					// Code 11 hands the upload response body to the handler, which saves the new
					// image URL.
					message.what = 11;
					message.obj = result.getBody();
					messageHandler.sendMessage(message);
				}
			} else {				
				// A request without a tag falls back to the stored network check result to choose
				// between loading the list and showing the offline message.
				lastResult = networkTaskRunner.result;
				if (lastResult.equals(NetworkCheckTask.ConnectionState.NETOK)) { /** The network is available. */
					showMessageList();
				} else { /** The network is not available. */
					messageListView.setVisibility(View.GONE);
					customMessageContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}
	/** Return if list is loaded. */
	@Override
	public boolean isRefreshing() {
		// True after a full load started and false after a next-page load, so the adapter can tell
		// the two apart.
		return listLoaded;
	}

	/**
	 * Set seeMore as not clicked.
	 */
	@Override
	public void clearRefreshing() {
		listLoaded = false;
	}
	/** Return which relative layout is displayed if no items are retrieved from newtork. */
	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	/**
	 * On list items' position changed.
	 * 
	 * @param lView
	 *            is the list view
	 * @param firstVisibleItem
	 * @param convertView
	 */
	@Override
	public void onPositionChanged(com.dafruits.android.library.widgets.ExtendedListView lView, int firstVisibleItem, View convertView) {
		// Passes the scroll position to uiUtils.updateScrollerItem.
		uiUtils.updateScrollerItem(lView, firstVisibleItem, convertView);
	}

	/**
	 * Captures a picture once the camera permission request has been granted, otherwise shows the denied permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			// 128 is the request code whose grant starts a camera capture through MediaPicker; a
			// refusal lists the denied permissions.
			case 128:
				if (PermissionHelper.allGranted(grantResults))
					cameraCapture.captureImage();
				else PermissionHelper.showDeniedPermissions(this, permissions);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
