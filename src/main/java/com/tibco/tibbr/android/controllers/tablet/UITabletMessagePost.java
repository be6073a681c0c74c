package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UITabletMessagePost extends FragmentActivity implements
		GestureOverlayView.OnGesturePerformedListener {

	// UI
	private View postBarContainer;
	private LinearLayout listLayout;
	private RelativeLayout listRowPostBar;
	private View postComponentView;
	GestureOverlayView gestureOverlay;
	private TextView titleText;

	Button newPostButton;
	private ImageView cancelButton;
	RelativeLayout loadingContainer;
	public TextView loadingText;

	// Data
	private String scope;

	// Components
	private RelativeLayout showActionContainer;

	// Vars
	public boolean isReply;
	public String userLocation;
	public boolean isReplyReply;

	// Private Vars
	private String type;
	private int actionId;
	boolean isPrivate;

	// Reply in reply vars
	private int parentId;
	private String replyUserName;

	// Components
	private LinearLayout closeSearchLayout;
	private TabletMessagePostComponent postComponent;

	// Helpers
	private GestureLibrary gestureLibrary;

	// Screen Vars
	private String screenName;
	public Message2 message;
	private AQuery imageLoader;
	private RelativeLayout flowLayout;

	// User profile vars
	private String loginName;
	private String fullName;

	// Pending select
	private String pendingFilePath;
	private String pendingFileName;

	private Bitmap originalBitmap;
	private File file;
	private FileOutputStream outputStream;
	private Bitmap rotatedBitmap;
	private ExifInterface exif;
	
	// Media max file size
	int maxFileSizeMb=10;

	/**
	 * Register broadcast listener for geo location address response
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Null check
			if (bundle != null) {
				// Update user location
				userLocation = intent.getStringExtra("userLocation");
				postComponent.userLocationText.setVisibility(View.VISIBLE);
				postComponent.userLocationText.setText("" + userLocation);

				// Location data
				// Check and save user latitude && longitude
				postComponent.selectedLatitude = intent.getDoubleExtra("latitude", 0);
				postComponent.selectedLongitude = intent.getDoubleExtra("longitude", 0);

				// Set user location
				postComponent.locationEnabled = true;

				// UI
				postComponent.locationLayout.setVisibility(View.VISIBLE);
				postComponent.locationOffIcon.setVisibility(View.GONE);
				postComponent.locationOnIcon.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Attaches the videos selected in the media picker
	 */
	private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> fileArray = intent
					.getStringArrayListExtra("list");
			for (int i = 0; i < fileArray.size(); i++) {
				// Post
				if (postComponent != null) {
					// File selected
					postComponent.setFileName(fileArray.get(i).substring(
							fileArray.get(i).lastIndexOf("/")));
					postComponent.setFilePath(fileArray.get(i));
					postComponent.isFileAttachment = false;
					postComponent.addAttachment(false);
				}
			}
		}
	};

	/**
	 * Rotates and attaches the images selected in the media picker
	 */
	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> fileArray = intent
					.getStringArrayListExtra("list");
			for (int i = 0; i < fileArray.size(); i++) {
				// Post
				if (postComponent != null) {
					// File selected
					fileArray.set(i, rotateAndSaveImage(fileArray.get(i)));
					postComponent.setFileName(fileArray.get(i).substring(
							fileArray.get(i).lastIndexOf("/")));
					postComponent.setFilePath(fileArray.get(i));
					postComponent.isFileAttachment = false;
					postComponent.addAttachment(false);
				}
			}
		}
	};

	private Context context = this;

	// Helpers
	private TibbrUtils utils = new TibbrUtils(context);

	/**
	 * Rotates the image at the given path according to its EXIF orientation
	 * and saves it to a copy in the cache.
	 *
	 * @return the path of the rotated copy, or the given path when nothing was rotated
	 */
	public final String rotateAndSaveImage(String absolutePath) {
		try {
			exif = new ExifInterface(absolutePath.toString());
			boolean shouldRotate=false;
			int degree=90;
			if (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION))== ExifInterface.ORIENTATION_ROTATE_180){
				shouldRotate=true;
				degree=180;
			}else if (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION))== ExifInterface.ORIENTATION_ROTATE_270){
				shouldRotate=true;
				degree=270;
			}else if (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION))== ExifInterface.ORIENTATION_ROTATE_90){
				shouldRotate=true;
				degree=90;
			}
			if (shouldRotate){

				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize=8;
				options.inScaled=true;
				
				originalBitmap=BitmapFactory.decodeFile(absolutePath,options);
				Matrix matrix=new Matrix();
				matrix.postRotate(degree);
	
				rotatedBitmap=Bitmap.createBitmap(originalBitmap, 0, 0,originalBitmap.getWidth(),originalBitmap.getHeight(), matrix, true);
				file=new File(getCacheDir(), new File(absolutePath).getName());
				outputStream=new FileOutputStream(file);
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
				outputStream.close();
				MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath(), file.getName(), file.getName());
				return file.getAbsolutePath();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}catch (NumberFormatException e) {
			// No orientation information, keep the image as it is
		}
		return absolutePath;
	}
	
	/**
	 * Reply view init
	 */
	private void initReplyView() {
		// UI
		// Init wall post bar
		postBarContainer = ((Activity) context).getLayoutInflater().inflate(
				R.layout.tablet_view_post_bar_container, null);
		flowLayout = (RelativeLayout) postBarContainer
				.findViewById(R.id.flowlayout);
		flowLayout.setVisibility(View.GONE);

		// List Row
		listLayout = (LinearLayout) postBarContainer
				.findViewById(R.id.listlayout);
		listRowPostBar = (RelativeLayout) postBarContainer
				.findViewById(R.id.listRowMessageList_post_bar);
		// Message post
		View postBarContainerView = listRowPostBar
				.findViewById(R.id.seperator);
		postBarContainerView.setVisibility(View.GONE);
		listRowPostBar.setVisibility(View.VISIBLE);

		// Add subViews to the composite view.
		// Get reference to superview
		LinearLayout superView = (LinearLayout) findViewById(R.id.postView);

		// Set the delegate on the message post component to the current view.
		postComponent = new TabletMessagePostComponent(context);

		// Data if reply in reply screen
		if (isReplyReply) {
			postComponent.replyToName = replyUserName;
		}

		// Get reference to the post region
		postComponentView = postComponent.bindReplyView(postBarContainer,
				imageLoader, newPostButton, null, showActionContainer,
				closeSearchLayout, "UIUserWallScreen", type);

		// Load current messageObject data
		postComponent.parentMessage = message;

		// Setup post text message box with Message data
		postComponent.initForScreen(null, 3,
				AppSettings.getUserFullName(),
				AppSettings.getLoggedInUserLoginName(), "u", "public", this);

		// Save parent Id if reply in reply
		if (isReplyReply) {
			postComponent.setReplyTarget(parentId);
		}

		// List of Subjects
		for (int i = 0; i < message.subjects.size(); i++) {
			Subject2 subject = message.subjects.get(i);
			subject.getDisplayOrName();
			// Save
			postComponent.addSelectedValue(subject.displayName);
		}

		postComponentView.setClickable(true);

		// Add view to layout
		superView.addView(postComponentView);
	}

	/**
	 * Exits from the post view to the previous one. Gets called when back
	 * button is pressed or when cancel image button is pressed.
	 */
	public final void exitPost() {
		// Handle activity exit
		postComponent.resetPostState();
		// Mark result
		setResult(RESULT_OK);
		// Close activity
		finish();
	}

	/** The post was sent: close with success. */
	public final void finishPosting() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On file selection
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {
			// Check if file information exists
			if (data.hasExtra("fileName") && data.hasExtra("filePath")) {
				String fileName = data.getStringExtra("fileName");
				String filePath = data.getStringExtra("filePath");
				
				if (fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") || fileName.contains("gif")){
					filePath = rotateAndSaveImage(filePath);
				}
				
				// Check filesize 
				if (new File(filePath).length() > maxFileSizeMb * 1048576L){
					// Flag error
					Toast.makeText(context, R.string.exception_raised_attaching_file_error_text, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// File selected
				postComponent.setFileName(fileName);
				postComponent.setFilePath(filePath);

				postComponent.isFileAttachment = true;
				postComponent.addAttachment(false);
			}
		}

		// On photo selection from gallery
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			// Process photo selection
			// Get image from device
			if (data.getData() != null) {
				// Get picture based on picture path
				Uri image = data.getData();
				// Check URI
				if (image != null) {
					String[] columns = { MediaStore.Images.Media.DATA };
					Cursor imageCursor = managedQuery(image, columns, null,
							null, null);
					// Check null
					if (imageCursor != null) {
						int fileColumn = imageCursor
								.getColumnIndexOrThrow(columns[0]);
						// Move to first val
						// Check null
						imageCursor.moveToNext();
						if (!imageCursor.isNull(fileColumn)) {
							// Process picture
							String localPath = imageCursor
									.getString(fileColumn);
							String nameForFile = localPath
									.substring(localPath.lastIndexOf("/"),
											localPath.length());

							localPath = rotateAndSaveImage(localPath);
							// Check filesize 
							if (new File(localPath).length() > maxFileSizeMb * 1048576L){
								// Flag error
								Toast.makeText(context, R.string.exception_raised_attaching_file_error_text, Toast.LENGTH_SHORT).show();
								return;
							}
							// File selected
							if (postComponent != null) {
								postComponent.setFileName(nameForFile);
								postComponent.setFilePath(localPath);
								postComponent.isFileAttachment = false;
								postComponent.addAttachment(false);
							} else {
								// Pending
								pendingFileName = nameForFile;
								pendingFilePath = localPath;
							}
						}
					} else {
						// Error message
						Toast.makeText(
								this,
								context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// User takes picture
		if (requestCode == 2) {
			// Check action result
			if (resultCode == Activity.RESULT_OK) {
				// Check value
				if (TabletMessagePostComponent.captureUri != null) {

					// Get picture based on picture path
					String path = TibbrUtils
							.getPathFromUri(TabletMessagePostComponent.captureUri, this);
					String nameForFile = path.substring(path.lastIndexOf("/"),
							path.length());
					// Check filesize 
					if (new File(path).length() > maxFileSizeMb * 1048576L){
						// Flag error
						Toast.makeText(context, R.string.exception_raised_attaching_file_error_text, Toast.LENGTH_SHORT).show();
					}else{
						path = rotateAndSaveImage(path);
						// File selected
						postComponent.setFileName(nameForFile);
						postComponent.setFilePath(path);
						postComponent.isFileAttachment = false;
						postComponent.addAttachment(false);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Delete media
				if (TabletMessagePostComponent.captureUri != null) {
					getContentResolver().delete(
							TabletMessagePostComponent.captureUri, null, null);
				}
				// Error message
				Toast.makeText(this,
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				// Delete media
				getContentResolver().delete(
						TabletMessagePostComponent.captureUri, null, null);
				// Error message
				Toast.makeText(this,
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			// Finish activity
			this.finishActivity(2);
		}

		// User takes movie
		if (requestCode == 4) {
			// Check action result
			if (resultCode == Activity.RESULT_OK) {
				// Get video based on video path
				if (data != null && data.getData() != null) {
					final String path = TibbrUtils.getRealPathFromUri(
							data.getData(), this);
					String nameForFile = path.substring(path.lastIndexOf("/"),
							path.length());
					// Check filesize 
					if (new File(path).length() > maxFileSizeMb * 1048576L){
						// Flag error
						Toast.makeText(context, R.string.exception_raised_attaching_file_error_text, Toast.LENGTH_SHORT).show();
					} else {
						// File selected
						postComponent.setFileName(nameForFile);
						postComponent.setFilePath(path);
						postComponent.isFileAttachment = false;
						postComponent.addAttachment(false);
					}
				} else {
					// Error message
					Toast.makeText(this,
							getString(R.string.video_path_error_error_text),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Error message
				Toast.makeText(this,
						getString(R.string.video_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			// Finish activity
			this.finishActivity(4);
		}

		// Check selection from contact screen
		// Mention or celeb response
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 64) {
			// Null check, search
			if (data != null) {
				// Null check
				if (data.getBooleanExtra("isHashTag", false)) {
					// Update search
					postComponent.insertAtMention(data.getStringExtra("username"));
					// Set text
					postComponent.resetFocus(new EditText(context));
				} else {
					// Data fields
					postComponent.addMention(data.getIntExtra("id", 0),
							data.getStringExtra("username"),
							data.getStringExtra("type"),
							data.getBooleanExtra("isScopePrivate", false));
					// Set text
					postComponent.resetFocus(new EditText(context));
				}
			}

		} else if (resultCode == Activity.RESULT_CANCELED
				&& requestCode == 64) {
			// Reset search
			postComponent.isMentionActive = true;
			// Reset text
			postComponent.resetFocus(new EditText(context));
		}

		// Speech text to input box
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 5 && data != null) {
			// Get value
			ArrayList<String> thingsYouSaid = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Add to post text
			postComponent.messageInput.setText(thingsYouSaid.get(0));
		}
	}

	@Override
	public void onBackPressed() {
		// Check search visibility
		if (listLayout.getVisibility() == View.VISIBLE) {
			listLayout.setVisibility(View.GONE);
			closeSearchLayout.setVisibility(View.GONE);
		} else if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.VISIBLE);
		} else {
			exitPost();
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init gesture listener
		this.gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(
				R.layout.tablet_screen_message_post, null);
		this.gestureOverlay.addView(inflate);
		this.gestureOverlay.setGestureColor(Color.TRANSPARENT);
		this.gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		this.gestureOverlay.addOnGesturePerformedListener(this);
		this.gestureLibrary = GestureLibraries.fromRawResource(this,
				R.raw.gestures);

		if (!this.gestureLibrary.load()) {
			finish();
		}

		setContentView(this.gestureOverlay);
		// Set animations
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);

		// Init UI Components
		showActionContainer = (RelativeLayout) findViewById(R.id.showactionContainer);
		closeSearchLayout = (LinearLayout) findViewById(R.id.closeSearch);
		// Title text
		titleText = (TextView) findViewById(R.id.screenTitlePost);
		titleText.setText(context.getResources().getString(
				R.string.message_post_button));

		// New post button
		newPostButton = (Button) findViewById(R.id.newMessagePostButton);
		cancelButton = (ImageView) findViewById(R.id.cancelMessageButton);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		// Hide
		loadingContainer.setVisibility(View.GONE);

		// Flag visible
		showActionContainer.setVisibility(View.VISIBLE);
		showActionContainer.bringToFront();

		// Init register for location address response and register listener
		IntentFilter locationFilter = new IntentFilter();
		locationFilter.addAction("com.tibco.tibbr.android.GETLOCATIONADDRESS");
		registerReceiver(locationReceiver, locationFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Init video selected action filter
		IntentFilter filter2 = new IntentFilter(
				"lNc_videoSelectedAction");
		registerReceiver(videoReceiver, filter2, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Image selected action
		IntentFilter filter3 = new IntentFilter(
				"lNc_imageSelectedAction");
		registerReceiver(imageReceiver, filter3, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Image loader init
		this.imageLoader = new AQuery(this);

		// Init reply || new post
		isReply = getIntent().getBooleanExtra("isReply", false);
		// Reply in reply screen flag
		isReplyReply = getIntent().getBooleanExtra("isReplyReply", false);
		screenName = getIntent().getStringExtra("screen");

		// Check if in reply screen
		if (isReply) {
			// Title
			titleText.setText(context.getResources().getString(
					R.string.message_reply_text));
			if (screenName != null) {
				if (screenName
						.equals("com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN")) {
					message = (Message2) UITabletScreenSingleReply.sharedData
							.get("model");
				}
			} else {
				message = (Message2) UIMessageDetailScreen.screenRegistry
						.get("model");
			}
			// Check if is reply reply
			if (isReplyReply) {
				// Set parent id
				parentId = getIntent().getIntExtra("parentId", -1);
				// Set username
				replyUserName = message.user.fullName;
			}
			// Init reply view
			initReplyView();
		} else {
			loginName = getIntent().getStringExtra("loginName");
			fullName = getIntent().getStringExtra("fullName");

			// Init post screen
			scope = getIntent().getStringExtra("scope");
			// Type
			type = getIntent().getStringExtra("type");
			// Private flag
			isPrivate = getIntent().getBooleanExtra("isPrivate", false);
			// Action id
			actionId = getIntent().getIntExtra("actionId", -1);
			// Wall post bar
			postBarContainer = ((Activity) context).getLayoutInflater()
					.inflate(R.layout.tablet_view_post_bar_container, null);
			// List Row
			listLayout = (LinearLayout) postBarContainer
					.findViewById(R.id.listlayout);
			listRowPostBar = (RelativeLayout) postBarContainer
					.findViewById(R.id.listRowMessageList_post_bar);
			// Message post
			View postBarContainerView = listRowPostBar
					.findViewById(R.id.seperator);
			postBarContainerView.setVisibility(View.GONE);
			listRowPostBar.setVisibility(View.VISIBLE);

			// Add subViews to the composite view.
			// Get reference to superview
			LinearLayout superView = (LinearLayout) findViewById(R.id.postView);

			// Set the delegate on the message post component to the current
			// view.
			postComponent = new TabletMessagePostComponent(context);
			postComponent.isPrivate = isPrivate;
			// Get reference to the post region
			postComponentView = postComponent.bindReplyView(postBarContainer,
					imageLoader, newPostButton, null, showActionContainer,
					closeSearchLayout, "UIUserWallScreen", type);

			// Setup post text message box
			postComponent.initForScreen(null, actionId, fullName, loginName, type,
					scope, this);
			postComponentView.setClickable(true);

			// Add view to layout
			superView.addView(postComponentView);
		}

		// Click handler for close button
		cancelButton.setOnClickListener(new View.OnClickListener() {
			// On click navigate back to the messages screen
			@Override
			public void onClick(View paramView) {
				// Handle activity exit
				exitPost();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		postComponent.resetPostState();
		// Unregister location receiver
		unregisterReceiver(locationReceiver);
		// Unregister image receiver
		unregisterReceiver(imageReceiver);
		// Unregister video receiver
		unregisterReceiver(videoReceiver);
	}

	@Override
	public void onGesturePerformed(GestureOverlayView gestureOverlay, Gesture g) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(g);
		for (Prediction prediction : predictions) {
			if ((prediction.score > 1.0D)
					&& (prediction.name.toString()
							.equalsIgnoreCase("swipe")))
				finish();
		}
	}

	@Override
	protected void onPause() {
		// Override the transitions
		overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
		super.onPause();
	}

	/**
	 * Handles the results of permission requests
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			case 126: {
				if (!PermissionHelper.allGranted(grantResults)) {
					PermissionHelper.showDeniedPermissions(this, permissions);
					return;
				}

				this.postComponent.captureImage();
				return;
			}

			case 127: {
				if (!PermissionHelper.allGranted(grantResults)) {
					PermissionHelper.showDeniedPermissions(this, permissions);
					return;
				}

				this.postComponent.openVideoCapture();
				return;
			}

			case 139: {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_post_location_permission_denied, 0);
					return;
				}

				this.postComponent.showPostBarMode(0);
				return;
			}

			case 129: {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_post_write_media_permission_denied, 2);
					return;
				}

				this.postComponent.openFileExplorer();
				return;
			}

			case 130: {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_post_write_media_permission_denied, 2);
					return;
				}

				this.postComponent.openGallery();
				return;
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
