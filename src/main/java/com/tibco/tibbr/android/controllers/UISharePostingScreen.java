/*
 * Lets the user compose a post from content another app shares in, or from images, files and
 * videos picked or captured on this screen. onCreate wraps the layout in a gesture overlay,
 * registers two broadcast receivers and, without a session, sends the user to login first;
 * touchlessInit runs either right away or after login succeeds. touchlessInit reads the incoming
 * intent's extras into attachmentName and attachmentPath, then builds the post bar through
 * setupPostBar, which creates the MessagePostComponent that later results feed. onActivityResult
 * and onRequestPermissionsResult tell picker, camera, mention and permission answers apart by
 * request code and pass them to that component.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.AQuery;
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
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Listens for gestures so a recognised swipe closes the screen; the activity is passed as this to
 * MessagePostComponent's constructor and to initialize.
 */
public class UISharePostingScreen extends Activity implements
 GestureOverlayView.OnGesturePerformedListener, IListDelegate {
	
	private ImageView cancelMessageButton;
	
	
	
/**
 * Covers the screen while a shared link loads to get its page title; onBackPressed closes the
 * screen when it is showing.
 */
private RelativeLayout fullLoadingContainer;
	RelativeLayout loadingContainer;
	public TextView loadingText;
	private TextView screenTitle;
	private GestureOverlayView overlay;
	private GestureLibrary gestureLibrary;
	
	// region Post bar and picker component objects and UI elements
	// declared here 
	
    private RelativeLayout addCommentBar;
	private RelativeLayout postBarListRow;
	private Button newMessagePostButton;
	private MessagePostComponent messagePostComponent;
	private View postBarView, postBarContainer;
	private AQuery postBarHelper;
	private SlidingDrawer pickerSlidingDrawer;
	private RelativeLayout slidingContainer;
	//endregion

	private ExifInterface exifInterface;
	private Bitmap sourceBitmap;
	private Bitmap rotatedBitmap;
	
	private LinearLayout showActionContainer;
	private LinearLayout closeSearch;
	private LinearLayout listLayout;
	
	private File imageFile;
	private FileOutputStream outputStream;
	
	private TibbrUtils mediaResolver;
	
	/**
	 * Compared with file sizes in whole megabytes from integer division, so a 10.9 MB file (10
	 * after division) is accepted and an 11 MB file is refused.
	 */
	int maxAttachmentSizeMb = 10; //default 10 mb
	
	/**
	 * Hold the shared name and path that touchlessInit collects, and keep a gallery pick when no
	 * MessagePostComponent exists yet.
	 */
	private String attachmentName = null;
	private String attachmentPath = null;
	
	/**
	 * True from the moment a shared link is handed to the title-loading WebView until
	 * onPageFinished has built the post bar; while true, touchlessInit leaves the post bar setup
	 * to that callback.
	 */
	private boolean pendingUrlLoad = false;
	
	/**
	 * BroadcastReceiver for receiving selected videos and attaching them to the post.
	 */
	private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {
		// Each path in the "list" extra goes to the component in turn; the name is the substring
		// from the last slash and keeps that slash, e.g. "/sdcard/clip.mp4" gives "/clip.mp4".
		// Broadcasts that arrive before setupPostBar has created the component are ignored.
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			ArrayList<String> imageList = intent.getStringArrayListExtra("list");
			for (int r = 0; r < imageList.size(); r++) {
				
				if (messagePostComponent != null) {
					messagePostComponent.setAttachmentName(imageList.get(r).substring(imageList.get(r).lastIndexOf("/")));
					messagePostComponent.setAttachmentPath(imageList.get(r));
					messagePostComponent.offlineMode = false;
					messagePostComponent.showAttachment(false);
				}
			}
		}
	};
	
	/**
	 * BroadcastReceiver for receiving selected images, rotating them and
	 * attaching them to the post.
	 */
	private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {
		// Same as the video receiver, except each image is first passed through saveRotatedImage
		// and its list entry replaced by the returned path, so the component gets the rotated copy
		// when one was made.
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			ArrayList<String> imageList = intent.getStringArrayListExtra("list");
			for (int r = 0; r < imageList.size(); r++) {
				
				if (messagePostComponent != null) {
					imageList.set(r, saveRotatedImage(imageList.get(r)));
					messagePostComponent.setAttachmentName(imageList.get(r).substring(imageList.get(r).lastIndexOf("/")));
					messagePostComponent.setAttachmentPath(imageList.get(r));
					messagePostComponent.offlineMode = false;
					messagePostComponent.showAttachment(false);
				} 
			}
		}
	};
	
	/**
	 * The activity itself, kept as a field so inner classes and helpers share one Context.
	 */
	private Context context = this;

	/**
	 * Marks the share flow in AppSettings before starting login; the result returns under request
	 * code 666, where success runs touchlessInit and cancel closes this screen.
	 */
	private void openLogin() {
		// open login screen
		AppSettings.setShare(true);
		Intent loginIntent = new Intent(context, UILoginScreen.class);
		startActivityForResult(loginIntent, 666);
	}
		
	/**
	 * Handler for cancel button events. 
	 * Discards the post in MessagePostComponent and finishes the activity.
	 */
	public final void cancel() {
		if (this.messagePostComponent != null) {
			this.messagePostComponent.discardPost();
		}
		finish();
	}
	
	/**
	 * Rotates the image specified by path according to its EXIF orientation,
	 * writes it to a copy in the cache and adds it to the media store.
	 * @param path	The path of the to be rotated image.
	 * @return the path of the rotated copy, or the given path when nothing was rotated
	 */
	public final String saveRotatedImage(final String path) {
		// rotate starts at 90, so ORIENTATION_ROTATE_90 needs no assignment in the switch; any
		// other orientation, including a missing tag read as ORIENTATION_NORMAL, skips the block
		// and the original path is returned.
		try {
			int rotate = 90;
			exifInterface = new ExifInterface(path.toString());
			if (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) == ExifInterface.ORIENTATION_ROTATE_180
					|| exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) == ExifInterface.ORIENTATION_ROTATE_270
					|| exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) == ExifInterface.ORIENTATION_ROTATE_90) {
	
				switch (exifInterface
						.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;  
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					break;
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 8 keeps one pixel in eight each way, e.g. a 4000x3000 photo
				// decodes to 500x375, so the saved copy is a reduced version.
				options.inSampleSize = 8; // downsample to reduce memory consumption
				options.inScaled = true;
				sourceBitmap = BitmapFactory
						.decodeFile(path, options);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap
						.getWidth(), sourceBitmap.getHeight(), matrix, true);
	
				// The copy goes to the app cache under the original file name, so a later image
				// with the same name overwrites it, and the bitmap is written as PNG.
				imageFile = new File(getCacheDir(), new File(path).getName());
				outputStream = new FileOutputStream(imageFile);
				// The inner finally closes the stream even when compress or flush throws; that
				// IOException is caught below and the original path is returned.
				try {
					rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.flush();
				} finally {
					outputStream.close();
				}
	
				// The copy is also added to the media store as a gallery image, with the file name
				// as title and description.
				MediaStore.Images.Media.insertImage(context
						.getContentResolver(), imageFile.getAbsolutePath(),
						imageFile.getName(), imageFile.getName());
				return imageFile.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * Sets up and initializes the MessagePostComponent. 
	 */
	public final void setupPostBar() {
		
		// inflate the main container of post bar
		this.postBarContainer = ((Activity) context)
				.getLayoutInflater().inflate(
						R.layout.view_post_bar_container, null);
		
		listLayout = (LinearLayout) this.postBarContainer.findViewById(R.id.listlayout);
		this.postBarListRow = (RelativeLayout) this.postBarContainer.findViewById(R.id.listRowMessageList_post_bar);
		this.postBarListRow.findViewById(R.id.seperator).setVisibility(View.GONE); //hide separator
		this.addCommentBar = (RelativeLayout) this.postBarContainer.findViewById(R.id.addCommentBar);
		postBarListRow.setVisibility(View.VISIBLE);
		addCommentBar.setVisibility(View.GONE); //set visibilities to standard values
		
		// postView is in the activity's own layout; the component's inflated view is appended to
		// it.
		LinearLayout postLayout = (LinearLayout) findViewById(R.id.postView);

		// Replaces the postBarContainer and listLayout inflated in onCreate, and depends on
		// touchlessInit having looked up the drawer, buttons and containers passed here.
		this.messagePostComponent = new MessagePostComponent(
				context, this);
		this.postBarView = messagePostComponent.inflatePostComponentView(
				this.postBarContainer, this.postBarHelper,
				this.newMessagePostButton, null, this.slidingContainer,
				this.pickerSlidingDrawer, this.showActionContainer, this.closeSearch, "", "");
		messagePostComponent.initialize(null, 3,
				AppSettings.getUserFullName(), AppSettings.getUserName(),
				"u", "public", this);
		this.postBarView.setScrollContainer(true);
		this.postBarView.setClickable(true);
		postLayout.addView(this.postBarView);
		
		
	}
	
	@Override
	public final void clearRefreshing() {
		
	}
	
	/**
	 * Closes the mention list and its close control if open. When the full-screen loading overlay
	 * shows, it is hidden and the screen finishes without discarding the post; when neither
	 * overlay shows, cancel discards the post first. super.onBackPressed runs in every case.
	 */
	@Override
	public void onBackPressed() {
		if(this.listLayout.getVisibility() == View.VISIBLE){
			this.listLayout.setVisibility(View.GONE);
			this.closeSearch.setVisibility(View.GONE);
		}
		if(loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.VISIBLE);
		}else if(fullLoadingContainer.getVisibility() == View.VISIBLE) {
			fullLoadingContainer.setVisibility(View.GONE);
			finish();
		} else {
			this.cancel();
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// Each request code has its own if block with a distinct code, so at most one block acts
		// on a given result.
		super.onActivityResult(requestCode, resultCode, data);

		// A successful result for 616 leads to the login screen; cancelling it closes this screen.
		if (resultCode == RESULT_OK && requestCode == 616) {
			this.openLogin();
		} else if (resultCode == RESULT_CANCELED && requestCode == 616) {
			finish();
		}
		
		if (resultCode == RESULT_OK && requestCode == 666) {
			this.touchlessInit();
		} else if (resultCode == RESULT_CANCELED && requestCode == 666) {
			finish();
		}

		if (resultCode == RESULT_OK && requestCode == 3) {
			// File-picker result: the file is rotated only when its name contains one of these
			// extensions, a case-sensitive match, so "IMG.JPG" is left as is. The size check then
			// uses the file actually attached, and unlike the other results this one sets
			// offlineMode to true.
			if (data.hasExtra("fileName") && data.hasExtra("filePath")) {
				String fileName = data.getStringExtra("fileName");
				String filePath = data.getStringExtra("filePath");
				if (fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") || fileName.contains("gif")) {
					filePath = saveRotatedImage(filePath);
				}
				
				File file = new File(filePath);
				// Integer division floors the size: 1,572,864 bytes (1.5 MB) gives 1.
				int maxFileLengthMb = Integer.parseInt(String.valueOf(file.length() / (1024 * 1024)));
				
				if(maxFileLengthMb > maxAttachmentSizeMb) {
					Toast.makeText(context,						
							R.string.exception_raised_attaching_file_error_text,							
						Toast.LENGTH_SHORT).show();
				} else {
					messagePostComponent.setAttachmentName(fileName);
					messagePostComponent.setAttachmentPath(filePath);
					messagePostComponent.offlineMode = true;
					messagePostComponent.showAttachment(true);
				}
					
			}
		}
		if (resultCode == RESULT_OK && requestCode == 1) {
			// Gallery result: the DATA column of the returned Uri gives the file path. The name is
			// taken before rotation, so it stays the picked file's name while the path may point
			// at the cache copy.
			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				String picturePath;
				Cursor cursor = this.managedQuery(selectedImage,
						filePathColumn, null, null, null);
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(filePathColumn[0]);
					cursor.moveToNext();
					if (!cursor.isNull(column_index)) {
						picturePath = cursor.getString(column_index);
						String name = picturePath.substring(picturePath
								.lastIndexOf("/"), picturePath.length());
						picturePath = saveRotatedImage(picturePath);
						
						File file = new File(picturePath);
						int maxFileLengthMb = Integer.parseInt(String.valueOf(file.length() / (1024 * 1024)));
						
						if(maxFileLengthMb > maxAttachmentSizeMb) {
							Toast.makeText(context,						
									R.string.exception_raised_attaching_file_error_text,							
								Toast.LENGTH_SHORT).show();
						} else {
							if (messagePostComponent != null) {
								messagePostComponent.setAttachmentName(name);
								messagePostComponent.setAttachmentPath(picturePath);
								messagePostComponent.offlineMode = false;
								messagePostComponent.showAttachment(false);
							} else {
								// With no component yet, the pick is kept in the fields instead of
								// being dropped.
								this.attachmentName = name;
								this.attachmentPath = picturePath;
							}
						}
					}
				} else {
					Toast.makeText(this,
							context.getString(
							R.string.an_error_occurred_while_reading_a_file_error_text),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// Camera result: the capture target is the static
				// MessagePostComponent.attachmentUri. Here the size is checked on the original
				// file before rotation, and the name comes from the original path.
				if (MessagePostComponent.attachmentUri != null) {

					String picturePath = TibbrUtils.getPathFromUri(MessagePostComponent.attachmentUri, this);
					String fileName = picturePath.substring(picturePath
							.lastIndexOf("/"), picturePath.length());
					
					File file = new File(picturePath);
					int maxFileLengthMb = Integer.parseInt(String.valueOf(file.length() / (1024 * 1024)));
					if(maxFileLengthMb > maxAttachmentSizeMb) {
						Toast.makeText(context,						
								R.string.exception_raised_attaching_file_error_text,							
							Toast.LENGTH_SHORT).show();
					} else {
						picturePath = saveRotatedImage(picturePath);
						messagePostComponent.setAttachmentName(fileName);
						messagePostComponent.setAttachmentPath(picturePath);
						messagePostComponent.offlineMode = false;
						messagePostComponent.showAttachment(false);
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// delete the media entry from the media-store and notify the user
				if (MessagePostComponent.attachmentUri != null)
					this.getContentResolver().delete(MessagePostComponent.attachmentUri,
						null, null);
				Toast.makeText(
						this,
						getString(
						R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();

			} else {
				// otherwise delete the media entry from the media-store again
				this.getContentResolver().delete(MessagePostComponent.attachmentUri,
						null, null);
				Toast.makeText(
						this,
						getString(
						R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();

			}
			// Ends any activity still running for request code 2, whichever branch ran.
			this.finishActivity(2);

		}
		// video attachments
		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				// Video result: the path is resolved from the returned Uri and attached without
				// rotation after the same whole-megabyte size check.
				if (data.getData() != null) {
					String path = TibbrUtils.getRealPathFromUri(data.getData(), this);
					String fileName = path.substring(path.lastIndexOf("/"), path
							.length());
					
					File file = new File(path);
					int maxFileLengthMb = Integer.parseInt(String.valueOf(file.length() / (1024 * 1024)));
					
					if(maxFileLengthMb > maxAttachmentSizeMb) {
						Toast.makeText(context,						
								R.string.exception_raised_attaching_file_error_text,							
							Toast.LENGTH_SHORT).show();
					} else {
						messagePostComponent.setAttachmentName(fileName);
						messagePostComponent.setAttachmentPath(path);
						messagePostComponent.offlineMode = false;
						messagePostComponent.showAttachment(false);
					}
				} else {
					Toast.makeText(this, getString(
							R.string.video_path_error_error_text), Toast.LENGTH_SHORT)
							.show();

				}
			} else {
				Toast.makeText(
						this,
						getString(
						R.string.video_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}
			this.finishActivity(4);

		}
		
        // Mention picker: with isHashTag set, the returned username is inserted as a hashtag,
        // otherwise as a mention with its id, type and scope; both branches force the soft
        // keyboard open again.
        if (resultCode == RESULT_OK && requestCode == 64) {
            if (data != null) {
               if (data.getBooleanExtra("isHashTag", false) == true) {
                    this.messagePostComponent.insertHashTag(data.getStringExtra("username"));
                    // show the soft keyboard again
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
               } else {
                    this.messagePostComponent.insertMention(data.getIntExtra("id", 0), data.getStringExtra("username"), data.getStringExtra("type"), data.getBooleanExtra("isScopePrivate", false));
                    // show the soft keyboard again
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
               }
            }
         } else if (resultCode == RESULT_CANCELED 
            && requestCode == 64) {
            // A cancelled pick leaves the component marked as still in a mention.
            this.messagePostComponent.mentionInProgress = true;
        }
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each code calls the matching component action once granted. 126 needs every requested
		// permission, checked by PermissionHelper.allGranted; the others look only at the first
		// result, and an empty result array counts as denied. Codes 121, 129 and 130 show a toast
		// on denial, 126 and 127 list the denied permissions, and unknown codes go to the
		// superclass.
		switch (requestCode) {
			case 121: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.messagePostComponent.shareLocation();
				} else {
					Toast.makeText(this,
							R.string.activity_share_post_location_permission_denied,
							Toast.LENGTH_LONG).show();
				}
			} break;
			case 126: {
				if (PermissionHelper.allGranted(grantResults)) {
					this.messagePostComponent.openGallery();
				} else {
					PermissionHelper.showDeniedPermissions(this, permissions);
				}
			} break;
			case 127: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.messagePostComponent.openFilePicker();
				} else {
					PermissionHelper.showDeniedPermissions(this, permissions);
				}
			} break;
			case 129: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.messagePostComponent.capturePhoto();
				} else {
					Toast.makeText(this,
							R.string.activity_share_post_write_media_permission_denied,
							Toast.LENGTH_LONG).show();
				}
			} break;
			case 130: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.messagePostComponent.captureVideo();
				} else {
					Toast.makeText(this,
							R.string.activity_share_post_write_media_permission_denied,
							Toast.LENGTH_LONG).show();
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The share layout is wrapped in a GestureOverlayView so swipes anywhere reach
		// onGesturePerformed; transparent gesture colours keep the strokes from being drawn.
		this.overlay = new GestureOverlayView(this);
		View sharescreen = getLayoutInflater().inflate(R.layout.screen_share,null);
		this.overlay.addView(sharescreen);
		this.overlay.setGestureColor(Color.TRANSPARENT);
		this.overlay.setUncertainGestureColor(Color.TRANSPARENT);
		this.overlay.addOnGesturePerformedListener(this);

		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish only marks the activity to close, so the rest of onCreate still runs when the
		// gesture library fails to load.
		if (!this.gestureLibrary.load()) {
			finish();
		}

		setContentView(this.overlay);
		
		// Inflated here so listLayout exists for onBackPressed before setupPostBar runs;
		// setupPostBar later replaces both.
		postBarContainer = ((Activity) context).getLayoutInflater().inflate(
				R.layout.view_post_bar_container, null);
		
		listLayout = (LinearLayout) postBarContainer.findViewById(R.id.listlayout);
		
		loadingContainer = (RelativeLayout) this.findViewById(R.id.loadingContainer);
		loadingText = (TextView) this.findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);

		fullLoadingContainer = (RelativeLayout) this.findViewById(R.id.fullLoadingContainer);
		fullLoadingContainer.setVisibility(View.GONE);
		
		screenTitle = (TextView) findViewById(R.id.screenTitlePost);
		screenTitle.setText(context.getResources().getString(R.string.share_post_button));

		// Without a session, login opens first and touchlessInit waits for its result; with one,
		// the share flag is cleared and setup runs now.
		if (!AppSettings.isAuthenticated()) {
			this.openLogin();
		} else {
			AppSettings.setShare(false);
			this.touchlessInit();
		}
		
		// Both receivers accept only senders holding the app's broadcast permission, and both are
		// unregistered in onDestroy.
		IntentFilter intentFilterToImageFilter = new IntentFilter(
				"lNc_videoSelectedAction");
		registerReceiver(videoSelectedReceiver, intentFilterToImageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter intentFilterToMentionFilter = new IntentFilter(
				"lNc_imageSelectedAction");
		registerReceiver(imageSelectedReceiver, intentFilterToMentionFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
	}

	@Override
	public void onGesturePerformed(final GestureOverlayView overlay,
			final Gesture gesture) {
		final ArrayList<Prediction> predictions = this.gestureLibrary
				.recognize(gesture);

		// Every prediction is checked, so a "swipe" match scoring above 1.0 closes the screen even
		// when it is not the top prediction.
		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0
					&& prediction.name.toString().equalsIgnoreCase("swipe")) {
				this.finish();
			}
		}

	}

	/**
	 * Looks up the controls setupPostBar needs, then turns the incoming extras into an attachment
	 * and shows the post bar with it. It must run after setContentView, because each lookup
	 * searches the activity's layout.
	 */
	private void touchlessInit() {
		this.mediaResolver = new TibbrUtils(this.context);

		this.cancelMessageButton = (ImageView) this
				.findViewById(R.id.cancelMessageButton);

		// initialize picker UI elements
		this.slidingContainer = (RelativeLayout) this
				.findViewById(R.id.slidingContainer);
		this.pickerSlidingDrawer = (SlidingDrawer) this
				.findViewById(R.id.pickerslidingDrawerScreen);
		this.showActionContainer = (LinearLayout) this
				.findViewById(R.id.showactionContainer);
		this.showActionContainer.setVisibility(View.GONE);
		this.closeSearch = (LinearLayout) this
				.findViewById(R.id.closeSearch);
		
		
		this.newMessagePostButton = (Button) this
				.findViewById(R.id.newMessagePostButton);

		// initialize utility helpers
		this.postBarHelper = new AQuery(this);

		this.cancelMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		Intent intent = getIntent();
	    // b and bundle both hold the same intent extras.
	    if ((intent != null) && (intent.getExtras() != null)) {
	        Bundle b = intent.getExtras();
	        Bundle bundle = UISharePostingScreen.this.getIntent().getExtras();

	            Set<String> keys = bundle.keySet();

	            Iterator<String> it = keys.iterator();

	            // EXTRA_STREAM is checked on every pass whatever the current key, so a stream
	            // attachment beats text and subject and ends the loop at once. Any key other than
	            // text or subject also ends the loop, so text and subject count only if the key
	            // set yields them before such a key.
	            BOTH_LOOPS:
	            while (it.hasNext()) {
	            	
	            	
	                String key = it.next();

	                Parcelable attachment = b.getParcelable(Intent.EXTRA_STREAM);
	            	if (attachment != null) {
	            		// A content Uri is resolved to a file path through its DATA column;
	            		// loadInBackground runs the query on the calling thread. The name is the
	            		// last path segment, e.g. ".../DCIM/a.jpg" gives "a.jpg".
	            		if (((Uri)attachment).getScheme().toString().compareTo("content") == 0) {
	        				String[] projection = {MediaColumns.DATA};
	        				android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(this, (Uri)attachment,
	        				  projection, null, null, null);
	        				Cursor cursor= cursorLoader.loadInBackground();
	        				int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);

	        				if (cursor.moveToFirst()) {
	        					Uri realUri = Uri.parse(cursor.getString(column_index));
	        					attachmentName = realUri.getLastPathSegment().toString();
	        					attachmentPath = realUri.getPath();
	        				}
	        				cursor.close();

	        			} else if (((Uri)attachment).getScheme().compareTo("file") == 0) {
	        				attachmentName = ((Uri)attachment).getLastPathSegment().toString();
	        				attachmentPath = ((Uri)attachment).getPath();
	        			} else {
	        				// For other schemes the last segment is appended with "_" to any name
	        				// already collected, e.g. subject "Trip" and segment "x.png" give
	        				// "Trip_x.png".
	        				attachmentName = (attachmentName != null ? attachmentName + "_" : "") + ((Uri)attachment).getLastPathSegment().toString();
	        				attachmentPath = ((Uri)attachment).getPath();
	        			}
	            		break BOTH_LOOPS;
	        		} else if (key.equalsIgnoreCase(Intent.EXTRA_TEXT)) {
	        			attachmentPath = b.get(key).toString();
	        			if (!attachmentPath.startsWith("http") && attachmentPath.contains("http")) {
	        				attachmentPath = attachmentPath.substring(attachmentPath.indexOf("http"));
	        			} else if (!attachmentPath.startsWith("https") && attachmentPath.contains("https")) {
	        				attachmentPath = attachmentPath.substring(attachmentPath.indexOf("https"));
	        			}
	        		} else if (key.equalsIgnoreCase(Intent.EXTRA_SUBJECT)) {
	        			attachmentName = b.get(key).toString();
	        			continue;
	        		} else {
	        			// When a link was shared without a subject, it loads in an off-screen
	        			// WebView so the page title can become the name; pendingUrlLoad and the
	        			// full-screen overlay stay set until onPageFinished.
	        			if (attachmentName == null && attachmentPath != null && (attachmentPath.startsWith("http") || attachmentPath.startsWith("https"))) {
	        	    		final WebView contentView = new WebView(UISharePostingScreen.this);
	        	    		contentView.loadUrl(attachmentPath);
	        	    		pendingUrlLoad = true;
	        	    		fullLoadingContainer.setVisibility(View.VISIBLE); //shown until the page title is set by the callback
	        	    		contentView.setWebViewClient(new WebViewClient() {
	        	    		    @Override
	        	    		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	    		        // Redirects load in the same WebView, so onPageFinished is
	        	    		        // reached for the final page.
	        	    		        view.loadUrl(url);

	        	    		        // then it is not handled by default action
	        	    		        return true;
	        	    		    }
	        	    		    
	        	    		    /**
	        		    		 * Uses the page title as attachment name once the page is finished loading
	        		    		 * and sets up the post bar with it.
	        		    		 */
	        		    		public void onPageFinished(WebView view, String url)
	        		    		{
	        		    			
	        		    			
	        		    			// onPageFinished can fire more than once; pendingUrlLoad
	        		    			// limits the post bar setup to the first call with a title.
	        		    			// The attachment path becomes the title, a newline, the link
	        		    			// and a trailing space.
	        		    			if(pendingUrlLoad && view.getTitle() != null) {
	        			    			attachmentName = view.getTitle();
	        			    			
	        			    			showActionContainer.setVisibility(View.VISIBLE);
	        			    			showActionContainer.bringToFront();
	        			    			newMessagePostButton.setVisibility(View.VISIBLE);
	        			    			cancelMessageButton.setVisibility(View.VISIBLE);
	        			    					        			    			
	        			    			setupPostBar();
	        			    			if(attachmentName != null) {
	        			    				messagePostComponent.setAttachmentName(attachmentName);
	        			    			} else {
	        			    				messagePostComponent.setAttachmentName("");
	        			    			}
	        			    			
	        			    			messagePostComponent.setAttachmentPath(attachmentName + "\n" + attachmentPath + " ");
	        			    			messagePostComponent.showAttachment(true);
	        			    			fullLoadingContainer.setVisibility(View.GONE);
	        			    			pendingUrlLoad = false;
	        			    			
	        		    			}
	        		    		}
	        		    		
	        		    		 @Override
	        		    	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {       
	        		    	            TibbrUtils.showSslErrorDialog(UISharePostingScreen.this, handler);
	        		    	        }
	        	    		    
	        	    		});
	        			}
	        			
	        			break BOTH_LOOPS;
	        		}
	            }
	        
	        if(this.attachmentPath != null && !this.attachmentPath.equalsIgnoreCase("")) {
	        	try {
	        		
	        		attachmentPath = attachmentPath.replaceAll("%20", " ");
	        		if(attachmentPath.contains("file://")) {
	        			attachmentPath = attachmentPath.replaceFirst("file://", "");
	        		}
	        		
	        		 // An open picker drawer is closed so it does not cover the post bar.
	        		 if(pickerSlidingDrawer.isOpened())
	        		    {
	        		    	pickerSlidingDrawer.animateClose();
	        		    	pickerSlidingDrawer.clearAnimation();
	        		    	
	        		    }
	        		
	        		
	        		// While a page title is pending, setup is left to onPageFinished; otherwise it
	        		// happens here with the collected name, or an empty name when none was shared.
	        		if(!pendingUrlLoad) {
	        			showActionContainer.setVisibility(View.VISIBLE);
	        			showActionContainer.bringToFront();
	        			newMessagePostButton.setVisibility(View.VISIBLE);
	        			cancelMessageButton.setVisibility(View.VISIBLE);
	        					        			    			
	        			setupPostBar();
	        			if(attachmentName != null) {
		        			messagePostComponent.setAttachmentName(attachmentName);
	        			} else {
	        				messagePostComponent.setAttachmentName("");
	        			}
	        			messagePostComponent.setAttachmentPath(attachmentPath);
	        			messagePostComponent.showAttachment(true);
	        		}
	        	}catch (Exception e) {
	        		// Any exception during setup shows a read-error toast and leaves the screen
	        		// open.
	        		e.printStackTrace();
	        		Toast.makeText(this,
	        				getString(R.string.an_error_occurred_while_reading_a_file_error_text),
	        				Toast.LENGTH_SHORT).show();
				}
	        }
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Guarded because the container is looked up only in onCreate.
		if (this.loadingContainer != null) {
			this.loadingContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (this.loadingContainer != null) {
			this.loadingContainer.setVisibility(View.GONE);
		}
		
		// Match the two registrations made in onCreate.
		unregisterReceiver(imageSelectedReceiver);
		unregisterReceiver(videoSelectedReceiver);
	}

	/**
	 * This screen has no list, so these IListDelegate members return null or false and
	 * clearRefreshing does nothing.
	 */
	@Override
	public final Button getSeeMoreButton() {
		return null;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return null;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return null;
	}

	@Override
	public final boolean isRefreshing() {
		return false;
	}

	@Override
	public ListView getListView() {
		return null;
	}

}
