/*
 * Hosts a tablet post bar on its own screen. onCreate reads the reply, scope and edit settings
 * from the launching intent, wraps the inflated layout in a gesture overlay, and gives a
 * TabletMessagePostComponent the post bar views to work with. Attachments arrive two ways: through
 * onActivityResult for file picker, gallery, camera, video, mention and speech requests, and
 * through three broadcast receivers registered in onCreate and removed in onDestroy. Each
 * attachment path may check file size or fix orientation, then sets the file name and path on the
 * component before calling addAttachment. Permission results resume the component action that
 * asked for them, and both closeScreen and finishPosting end the screen with RESULT_OK.
 */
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

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/*
 * 
 * This activity is used for posting from queries tab in tablet. This screen minics only the post bar section
 * providing only that functionality.
 */
public class UITabletQueryMessagePost extends FragmentActivity implements
		GestureOverlayView.OnGesturePerformedListener {

	private Context context;
	private GestureLibrary gestureLibrary;
	private TibbrUtils utils;
	/**
	 * Attachment size cap in megabytes. Each check multiplies it by 1048576L, so the limit is 10 *
	 * 1048576 = 10485760 bytes, computed as a long.
	 */
	int maxFileSizeMb = 10;
	/**
	 * Read from the "messageId" extra and used as the key into messageModels; it stays -1 when the
	 * extra is absent.
	 */
	int messageId = -1;
	private LinearLayout listLayout;
	private RelativeLayout listRowPostBar;
	private View postBarContainer;
	private RelativeLayout showActionContainer;
	private Button newMessageButton;
	private ImageView cancelButton;
	private LinearLayout closeSearchLayout;
	private String screen;
	private View postComponentView;
	private com.androidquery.AQuery helper;
	private TextView screenTitle;
	public String userLocation;
	private String fullName;
	private String loginName;
	/**
	 * Set from the "convertToQuery" extra. Only together with a found messageModel does it switch
	 * the component into query edit mode.
	 */
	private boolean convertToQuery = false;
	private TabletMessagePostComponent postComponent;
	private String scope;
	private String messageType;
	private boolean isPrivate;
	private int actionId;
	public Message2 messageModel;
	/**
	 * When postComponent is still null, a gallery selection is parked in these two fields instead
	 * of being attached.
	 */
	private String pendingFileName;
	private String pendingFilePath;
	RelativeLayout loadingContainer;
	public TextView loadingText;
	public boolean isReply;
	public boolean isReplyReply;

	/**
	 * Scratch state for fixImageOrientation; each call overwrites these fields with the last image
	 * it processed.
	 */
	private FileOutputStream imageOutputStream;
	private File imageFile;
	private Bitmap decodedBitmap;
	private Bitmap rotatedBitmap;
	private ExifInterface exifInterface;

	private GestureOverlayView gestureOverlay;
	/**
	 * Static map shared by all instances. onCreate reads the Message2 for the current messageId
	 * from it, and a missing key leaves messageModel null.
	 */
	public static HashMap messageModels = new HashMap();

	// Receiver for receiving the location address , latitude, longitude
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A location result carries a "userLocation" text plus latitude and longitude doubles,
			// which default to 0 when missing. They are copied onto the component, and the
			// location row switches to its on icon.
			if (intent.getExtras() != null) {
				userLocation = intent.getStringExtra("userLocation");

				postComponent.userLocationText.setVisibility(View.VISIBLE);
				postComponent.userLocationText.setText("" + userLocation);

				postComponent.selectedLatitude = intent.getDoubleExtra("latitude", 0);

				postComponent.selectedLongitude = intent.getDoubleExtra("longitude", 0);

				postComponent.locationEnabled = true;
				postComponent.locationLayout.setVisibility(View.VISIBLE);
				postComponent.locationOffIcon.setVisibility(View.GONE);
				postComponent.locationOnIcon.setVisibility(View.VISIBLE);

			}
		}
	};

	/**
	 * Attaches each path from the "list" extra as a media attachment. The file name is the part
	 * from the last slash on, so "/sdcard/v/clip.mp4" gives "/clip.mp4" with the slash kept. While
	 * postComponent is null, entries are skipped.
	 */
	private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			ArrayList<String> list = intent.getStringArrayListExtra("list");
			for (int i = 0; i < list.size(); i++) {
				if (postComponent != null) {
					String fileName = list.get(i).substring(
							list.get(i).lastIndexOf("/"));
					postComponent.setFileName(fileName);
					postComponent.setFilePath(list.get(i));
					postComponent.isFileAttachment = false;
					postComponent.addAttachment(false);
				}
			}

		}
	};

	/**
	 * Same flow as the video receiver, except that each path first goes through
	 * fixImageOrientation and replaces its list entry. What gets attached is therefore the rotated
	 * copy in the cache directory when one was made.
	 */
	private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			ArrayList<String> list = intent.getStringArrayListExtra("list");
			for (int i = 0; i < list.size(); i++) {
				if (postComponent != null) {

					list.set(i, fixImageOrientation(list.get(i)));

					String fileName = list.get(i).substring(
							list.get(i).lastIndexOf("/"));
					postComponent.setFileName(fileName);
					postComponent.setFilePath(list.get(i));
					postComponent.isFileAttachment = false;
					postComponent.addAttachment(false);

				}
			}
		}
	};

	/**
	 * Returns the path of an upright copy of the image, or fileURL itself when no rotation applies
	 * or reading fails. Only EXIF orientations 3, 6 and 8 are handled, mapped to 180, 90 and 270
	 * degrees; any other value returns early. A missing orientation tag makes parseInt throw
	 * NumberFormatException, which is caught and also yields fileURL.
	 */
	public final String fixImageOrientation(String fileURL) {

		int orientation = -1;
		Matrix matrix = null;
		try {
			exifInterface = new ExifInterface(fileURL.toString());
			if (Integer.parseInt(exifInterface
					.getAttribute(ExifInterface.TAG_ORIENTATION)) == 3
					|| Integer.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_ORIENTATION)) == 8
					|| Integer.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_ORIENTATION)) == 6) {
				switch (Integer.parseInt(exifInterface
						.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				case 3:
					orientation = 180;
					break;

				case 8:
					orientation = 270;
					break;

				case 6:
					orientation = 90;
					break;

				default:
					break;
				}
			} else {
				return fileURL;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of each side to limit memory. A 4000x3000 photo becomes about
			// 500x375, and a 90 degree rotation then gives 375x500.
			options.inSampleSize = 8;
			options.inScaled = true;

			decodedBitmap = BitmapFactory.decodeFile(fileURL, options);
			matrix = new Matrix();
			matrix.postRotate(orientation);
			rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0,
					decodedBitmap.getWidth(), decodedBitmap.getHeight(),
					matrix, true);
			// The copy is written as PNG at quality 100 into the cache directory under the
			// source's own file name. A later image with the same name overwrites it.
			imageFile = new File(getCacheDir(), new File(fileURL).getName());
			imageOutputStream = new FileOutputStream(imageFile);
			rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
					imageOutputStream);

			imageOutputStream.flush();
			imageOutputStream.close();
			// The rotated copy is also registered with the media store, and its cache path is
			// returned.
			MediaStore.Images.Media.insertImage(getContentResolver(),
					imageFile.getAbsolutePath(), imageFile.getName(),
					imageFile.getName());
			return imageFile.getAbsolutePath();
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		return fileURL;
	}

	/**
	 * context is the activity itself, and utils is built from it at construction time, before
	 * onCreate runs.
	 */
	public UITabletQueryMessagePost() {
		context = this;
		utils = new TibbrUtils(context);
	}

	/**
	 * Clears the component's draft before finishing, whereas finishPosting leaves the draft as is;
	 * both report RESULT_OK.
	 */
	public final void closeScreen() {
		postComponent.resetPostState();
		setResult(RESULT_OK);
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

		// File picker was captured
		if (resultCode == Activity.RESULT_OK && requestCode == 3
				&& data.hasExtra("fileName") && data.hasExtra("filePath")) {
			// Request 3 needs both extras. The name test uses contains, so any name holding "jpg",
			// "png", "jpeg" or "gif" goes through orientation fixing, and the size test then runs
			// on the possibly rotated copy.
			String fileName = data.getStringExtra("fileName");
			String filePath = data.getStringExtra("filePath");

			// Try to fix the image orientation
			if (fileName.contains("jpg") || fileName.contains("png")
					|| fileName.contains("jpeg") || fileName.contains("gif")) {
				filePath = fixImageOrientation(filePath);
			}

			File file = new File(filePath);
			if (file.length() > maxFileSizeMb * 1048576L) {
				Toast.makeText(context,
						R.string.exception_raised_attaching_file_error_text,
						Toast.LENGTH_SHORT).show();
			} else {
				postComponent.setFileName(fileName);
				postComponent.setFilePath(filePath);
				// Only the file picker path marks the attachment as a file attachment; the
				// gallery, camera and video paths set false.
				postComponent.isFileAttachment = true;
				postComponent.addAttachment(false);
			}
		}

		// Gallery browse was captured
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {

			// Request 1 resolves the returned URI through the media store DATA column to a file
			// path. A null URI returns from onActivityResult at once, so the later request checks
			// are skipped too.
			Uri selectedImageUri = data.getData();

			if (selectedImageUri == null) {
				return;
			}

			// Obtain image info
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(selectedImageUri, projection, null,
					null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// moveToNext places the new cursor on its first row before the column is read.
				cursor.moveToNext();

				// Obtain image
				if (!cursor.isNull(column_index)) {

					// Attach image
					String filePath = cursor.getString(column_index);
					// The name is cut from the original path before rotation, keeping its leading
					// slash, while filePath below may change to the cache copy.
					String fileName = filePath.substring(
							filePath.lastIndexOf("/"), filePath.length());

					// Try to fix the image orientation
					filePath = fixImageOrientation(filePath);

					// Check for allowed maximum size
					File file = new File(filePath);
					if (file.length() > maxFileSizeMb * 1048576L) {
						Toast.makeText(
								context,
								R.string.exception_raised_attaching_file_error_text,
								Toast.LENGTH_SHORT).show();
					} else {

						if (postComponent != null) {
							postComponent.setFileName(fileName);
							postComponent.setFilePath(filePath);
							postComponent.isFileAttachment = false;
							postComponent.addAttachment(false);
						} else {
							// Kept aside because there is no component yet to attach to.
							pendingFileName = fileName;
							pendingFilePath = filePath;
						}
					}
				}
			} else {
				Toast.makeText(
						this,
						context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
						Toast.LENGTH_SHORT).show();
			}
		}

		// Image was captured
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// Request 2 reads the camera output location from the component's static
				// captureUri, not from data. Here the size limit is checked on the original photo
				// before the rotated copy is made.
				if (TabletMessagePostComponent.captureUri != null) {
					
					// Try to fetch image
					String path = TibbrUtils.getPathFromUri(TabletMessagePostComponent.captureUri, this);
					
					// Obtain file name of image
					final String filename = path.substring(path.lastIndexOf("/"),
							path.length());
					// Check for allowed maximum size
					File file = new File(path);
					if (file.length() > maxFileSizeMb * 1048576L) {
						Toast.makeText(
								context,
								R.string.exception_raised_attaching_file_error_text,
								Toast.LENGTH_SHORT).show();
					} else {

						// Attach image
						path = fixImageOrientation(path);
						postComponent.setFileName(filename);
						postComponent.setFilePath(path);
						postComponent.isFileAttachment = false;
						postComponent.addAttachment(false);
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (TabletMessagePostComponent.captureUri != null) {
					// On cancel, the entry at captureUri is removed through the content resolver
					// and a toast reports that no picture was taken.
					getContentResolver().delete(TabletMessagePostComponent.captureUri, null, null);
				}
				Toast.makeText(this, getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				getContentResolver().delete(TabletMessagePostComponent.captureUri, null, null);
				Toast.makeText(this, getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			// Closes any activity still running under request 2 once its result has been handled;
			// request 4 does the same below.
			finishActivity(2);
		}

		// Video was captured
		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				// Request 4 takes the video URI from data and resolves it to a file path. Videos
				// are attached without orientation handling.
				if (data != null && data.getData() != null) {

					// Obtain file path
					String filePath = TibbrUtils.getRealPathFromUri(data.getData(), this);
					String fileName = filePath.substring(filePath.lastIndexOf("/"),
							filePath.length());

					// Check for allowed maximum size
					File file = new File(filePath);
					if (file.length() > maxFileSizeMb * 1048576L) {
						Toast.makeText(
								context,
								R.string.exception_raised_attaching_file_error_text,
								Toast.LENGTH_SHORT).show();
					} else {

						// Attach video
						postComponent.setFileName(fileName);
						postComponent.setFilePath(filePath);
						postComponent.isFileAttachment = false;
						postComponent.addAttachment(false);
					}
				} else {
					Toast.makeText(this,
							getString(R.string.video_path_error_error_text),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,
						getString(R.string.video_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			finishActivity(4);
		}

		// Mention window closed
		if (resultCode == RESULT_OK && requestCode == 64) {
			// Request 64 is the mention picker. When "isHashTag" is true, the returned name is
			// inserted as text; otherwise a mention is added with its id, username, type and
			// private-scope flag. In both cases a new EditText is passed to resetFocus.
			if (data != null) {
				if (data.getBooleanExtra("isHashTag", false)) {
					postComponent.insertAtMention(data
							.getStringExtra("username"));
					postComponent.resetFocus(new EditText(context));
				} else {
					postComponent.addMention(data.getIntExtra("id", 0),
							data.getStringExtra("username"),
							data.getStringExtra("type"),
							data.getBooleanExtra("isScopePrivate", false));
					postComponent.resetFocus(new EditText(context));
				}
			}
		} else if (resultCode == RESULT_CANCELED && requestCode == 64) {
			// A cancelled mention picker switches mention detection back on in the component.
			postComponent.isMentionActive = true;
			postComponent.resetFocus(new EditText(context));
		}

		// Speech recognition
		if (resultCode == RESULT_OK && requestCode == 5 && data != null) {
			// Request 5 replaces the whole input text with the first recognizer result, which is
			// the one the speech recognizer ranks highest.
			ArrayList<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			postComponent.messageInput.setText(results.get(0));
		}
	}

	@Override
	public void onBackPressed() {
		// Back first hides an open list layout and its close-search control. Otherwise it closes
		// the screen through closeScreen.
		if (listLayout.getVisibility() == View.VISIBLE) {
			listLayout.setVisibility(View.GONE);
			closeSearchLayout.setVisibility(View.GONE);
		} else if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.VISIBLE);
		} else {
			closeScreen();
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Add a gesture overlay to the view
		gestureOverlay = new GestureOverlayView(this);
		View child = getLayoutInflater().inflate(
				R.layout.tablet_screen_query_message_post, null);
		gestureOverlay.addView(child);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		
		// If the gesture set cannot load, finish is requested, but onCreate still runs to its end.
		if (!gestureLibrary.load()) {
			finish();
		}
		
		setContentView(gestureOverlay);

		// The screen slides up from the bottom on entry; onPause plays the reverse animation.
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);

		showActionContainer = (RelativeLayout) findViewById(R.id.showactionContainer);
		closeSearchLayout = (LinearLayout) findViewById(R.id.closeSearch);
		screenTitle = (TextView) findViewById(R.id.screenTitlePost);
		screenTitle.setText(context.getResources().getString(
				R.string.message_post_button));
		newMessageButton = (Button) findViewById(R.id.newMessagePostButton);
		cancelButton = (ImageView) findViewById(R.id.cancelMessageButton);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);

		loadingContainer.setVisibility(View.GONE);
		showActionContainer.setVisibility(View.VISIBLE);
		showActionContainer.bringToFront();

		// Receiver is listening for getlocationaddress
		IntentFilter locationIntentFilter = new IntentFilter();
		locationIntentFilter.addAction("com.tibco.tibbr.android.GETLOCATIONADDRESS");
		// All three receivers require senders to hold AppConstants.APP_BROADCAST_PERMISSION, and
		// they stay registered until onDestroy.
		registerReceiver(locationReceiver, locationIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		// Registering the video selected broadcast receiver
		IntentFilter videoFilter = new IntentFilter(
				"lNc_videoSelectedAction");
		registerReceiver(videoSelectedReceiver, videoFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Registering the image selected broadcast receiver
		IntentFilter imageFilter = new IntentFilter(
				"lNc_imageSelectedAction");
		registerReceiver(imageSelectedReceiver, imageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		helper = new com.androidquery.AQuery(this);
		isReply = getIntent().getBooleanExtra("isReply", false);
		isReplyReply = getIntent().getBooleanExtra("isReplyReply", false);
		screen = getIntent().getStringExtra("screen");
		messageId = getIntent().getIntExtra("messageId", -1);
		this.messageModel = (Message2) UITabletQueryMessagePost.messageModels
				.get(messageId);
		convertToQuery = getIntent().getBooleanExtra("convertToQuery", false);
		loginName = getIntent().getStringExtra("loginName");
		fullName = getIntent().getStringExtra("fullName");
		scope = getIntent().getStringExtra("scope");
		messageType = getIntent().getStringExtra("type");
		isPrivate = getIntent().getBooleanExtra("isPrivate", false);
		actionId = getIntent().getIntExtra("actionId", -1);
		
		// Attach the listing layout
		postBarContainer = ((Activity) context).getLayoutInflater().inflate(
				R.layout.tablet_view_post_bar_container, null);
		listLayout = (LinearLayout) postBarContainer
				.findViewById(R.id.listlayout);
		listRowPostBar = (RelativeLayout) postBarContainer
				.findViewById(R.id.listRowMessageList_post_bar);
		listRowPostBar.findViewById(R.id.seperator).setVisibility(View.GONE);
		listRowPostBar.setVisibility(View.VISIBLE);
		
		// Attach the posting component
		LinearLayout postView = (LinearLayout) findViewById(R.id.postView);
		postComponent = new TabletMessagePostComponent(context);
		postComponent.isPrivate = isPrivate;
		// Query editing is turned on only when convertToQuery is set and a model was found. The
		// same model then serves as both the parent and the edited message.
		if (convertToQuery && messageModel != null) {
			postComponent.isQueryEdit = convertToQuery;
			postComponent.parentMessage = messageModel;
			postComponent.editMessage = (Message2) UITabletQueryMessagePost.messageModels
					.get(messageId);
		}
		// bindReplyView returns the view that is added to postView. initForScreen must follow on
		// the same component so it receives the API client, action id, names, type and scope.
		postComponentView = postComponent.bindReplyView(postBarContainer,
				helper, newMessageButton, null, showActionContainer,
				closeSearchLayout, "UIUserWallScreen",messageType);
		postComponent.initForScreen((TabletMessageViewHolder.apiClient), actionId, fullName, loginName,
				messageType, scope, this);
		postComponentView.setClickable(true);
		postView.addView(postComponentView);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeScreen();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// resetPostState runs here as well as in closeScreen, and the three receivers registered
		// in onCreate are removed.
		postComponent.resetPostState();
		unregisterReceiver(locationReceiver);
		unregisterReceiver(imageSelectedReceiver);
		unregisterReceiver(videoSelectedReceiver);
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Finishes when any prediction named "swipe" (case ignored) scores above 1.0.
		ArrayList<Prediction> predictions = gestureLibrary
				.recognize(gesture);
		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					finish();
				}
			}
		}

	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
		super.onPause();
	}

	// ********** New Permission Model **********

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each request code resumes the component action that asked for permission. Codes 126
		// (image capture) and 127 (video capture) need every permission granted, while 129 (file
		// explorer), 130 (gallery) and 139 (location mode 0) check only the first result. A denial
		// shows a message: 129 and 130 share the media text, and 139 uses the location text.
		switch (requestCode) {
			case 126: {
				if (PermissionHelper.allGranted(grantResults)) {
					postComponent.captureImage();
				} else {
					PermissionHelper.showDeniedPermissions(this, permissions);
				}
				break;
			}

			case 127: {
				if (PermissionHelper.allGranted(grantResults)) {
					postComponent.openVideoCapture();
				} else {
					PermissionHelper.showDeniedPermissions(this, permissions);
				}
				break;
			}

			case 129: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					postComponent.openFileExplorer();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(
							this,
							permissions[0],
							R.string.activity_query_post_write_media_permission_denied,
							2);
				}
				break;
			}

			case 130: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					postComponent.openGallery();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(
							this,
							permissions[0],
							R.string.activity_query_post_write_media_permission_denied,
							2);
				}
				break;
			}

			case 139: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					postComponent.showPostBarMode(0);
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(
							this,
							permissions[0],
							R.string.activity_message_post_location_permission_denied,
							0);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}
}
