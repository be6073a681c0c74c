/*
 * Runs the message-compose screen. onCreate wraps the share layout in an invisible gesture
 * overlay, builds a MessagePostComponent around a separately inflated post bar, and registers two
 * app-local receivers for picked videos and images. Files arrive through onActivityResult or those
 * receivers. Each path works out a file path and name, may rotate images by their EXIF
 * orientation, and may check size against maxFileSizeMb. It then hands the file to the post
 * component by calling setFileName, setMessageNote, setting offlineMode and calling attachFile, in
 * that order. Permission results resume the component action that asked for them, and onDestroy
 * undoes the registrations made in onCreate.
 */
package com.tibco.tibbr.android.controllers;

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
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.androidquery.AQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Listens for gestures drawn on the overlay built in onCreate, so a recognised swipe can close the
 * screen.
 */
public class UIMessagePost extends Activity implements GestureOverlayView.OnGesturePerformedListener {

    public TextView loadingText;
    RelativeLayout loadingContainer;
    /**
     * Limit in whole megabytes, compared against a size truncated by integer division. A 10.9 MB
     * file (10) is accepted, and an 11 MB file (11) is rejected.
     */
    int maxFileSizeMb = 10;
    GestureOverlayView gestureOverlay;
    private AQuery attachmentLoader;
    private View postBarContainer;
    private LinearLayout listLayout;
    private RelativeLayout slidingContainer;
    private SlidingDrawer pickerDrawer;
    private LinearLayout actionContainer;
    private LinearLayout closeSearchBar;
    private Button newPostButton;
    /**
     * Created once in onCreate and used by nearly every callback below. Only the two receivers and
     * the attach-file branch check it for null first.
     */
    private MessagePostComponent postComponent;
    private String userLoginName;
    private String userFullName;
    private String postScope;
    private String postType;
    private boolean isPrivatePost;
    private MessageDataSource sessionInfo;
    private GestureLibrary gestureLibrary;
    /**
     * Comes from the "actionId" extra, or -1 when the caller sent none, and is passed to
     * postComponent.initialize.
     */
    private int actionId;
    /**
     * Handles the "lNc_videoSelectedAction" broadcast. Each path in the "list" extra is attached
     * as it is, with no rotation and no size check.
     */
    private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {

                                                        @Override
                                                        public final void onReceive(
                                                            Context context,
                                                            final Intent intent) {
                                                            // Precondition: the broadcast carries a "list" extra
                                                            // of file paths.
                                                            final ArrayList<String> fileURI = intent.getStringArrayListExtra("list");
                                                            for (int i = 0; i < fileURI.size(); i++){
                                                                if(postComponent!=null){
                                                                    // The name is the substring from the last slash, so
                                                                    // the slash is kept: "/movies/clip.mp4" gives
                                                                    // "/clip.mp4".
                                                                    postComponent
                                                                    .setFileName(fileURI
                                                                                 .get(i)
                                                                                 .substring(
                                                                                            fileURI
                                                                                            .get(i)
                                                                                            .lastIndexOf("/")));
                                                                    postComponent
                                                                    .setMessageNote(fileURI
                                                                                    .get(i));
                                                                    postComponent.offlineMode = false;
                                                                    postComponent
                                                                    .attachFile(false);
                                                                }
                                                            }
                                                            
                                                        }

                                                    };
    /**
     * Handles the "lNc_imageSelectedAction" broadcast. It works like the video receiver, except
     * that each entry is first replaced by the path rotateAndInsertImage returns.
     */
    private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {

                                                        @Override
                                                        public final void onReceive(
                                                            Context context,
                                                            final Intent intent) {
                                                            final ArrayList<String> fileURI = intent.getStringArrayListExtra("list");
                                                            for (int i = 0; i < fileURI.size(); i++){

                                                                if(postComponent!=null){
                                                                    // Writes the result back into the list so the name
                                                                    // and note below both refer to the rotated cache
                                                                    // copy when a rotation happened.
                                                                    fileURI.set(i, rotateAndInsertImage(fileURI.get(i)));
                                                                    postComponent
                                                                    .setFileName(fileURI
                                                                                 .get(i)
                                                                                 .substring(
                                                                                            fileURI
                                                                                            .get(i)
                                                                                            .lastIndexOf("/")));
                                                                    postComponent
                                                                    .setMessageNote(fileURI
                                                                                    .get(i));
                                                                    postComponent.offlineMode = false;
                                                                    postComponent
                                                                    .attachFile(false);
                                                                }
                                                            }
                                                            
                                                        }

                                                    };
    /**
     * Assigned during field initialisation, when this already refers to the activity, so fileUtils
     * on the next line is built with it before onCreate runs.
     */
    private Context activityContext = this;
    private TibbrUtils fileUtils = new TibbrUtils(activityContext);

	/**
	 * Used by both the cancel button and the back button. The keyboard is hidden before finishing,
	 * and the caller receives RESULT_OK in either case.
	 */
	public final void finishWithResult() {
		postComponent.hideKeyboard();
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Returns a path to attach. When EXIF orientation is 3, 6 or 8, it is a new upright PNG in the
	 * cache directory, also added to the media store. Otherwise, or when reading or writing
	 * throws, it is the path that was passed in.
	 */
	public final String rotateAndInsertImage(String fileUri){
		//reset orientation from captured image if needed
		try {
			ExifInterface imageExif = new ExifInterface(fileUri);
			if(Integer.parseInt(imageExif.getAttribute(ExifInterface.TAG_ORIENTATION))==3 || 
					Integer.parseInt(imageExif.getAttribute(ExifInterface.TAG_ORIENTATION))==8 ||
					Integer.parseInt(imageExif.getAttribute(ExifInterface.TAG_ORIENTATION))==6){

				int photoAngle = 90;

				// Maps the EXIF orientation to a clockwise angle: 6 gives 90, 3 gives 180 and 8
				// gives 270.
				switch (Integer.parseInt(imageExif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				case 6:
					photoAngle = 90;
					break;
				case 3:
					photoAngle = 180;
					break;
				case 8:
					photoAngle = 270;
					break;
				default:
					photoAngle = 90;
					break;
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
			    // Decoding keeps one pixel in eight along each side, so a 4000×3000 photo becomes
			    // 500×375. The rotated copy is much smaller than the source.
			    options.inSampleSize = 8;
			    options.inScaled = true;
				Bitmap myimage = BitmapFactory.decodeFile(fileUri, options);
				Matrix m = new Matrix();
				m.postRotate(photoAngle);
				// Applies the rotation matrix. For 90 or 270 degrees the sides swap, so 500×375
				// becomes 375×500.
				myimage = Bitmap.createBitmap(myimage, 0, 0,  
						myimage.getWidth(), myimage.getHeight(), m, true );
				// The copy keeps the source file's name inside the cache directory, so a later
				// image with the same name replaces it.
				File fileOut = new File(getCacheDir(), new File(fileUri).getName());
				FileOutputStream fos = new FileOutputStream(fileOut);
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				myimage.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				
				// Adds the rotated copy to the device's image collection, using the file name as
				// both title and description.
				MediaStore.Images.Media.insertImage(getContentResolver(), fileOut.getAbsolutePath(), fileOut.getName(), fileOut.getName());
				return fileOut.getAbsolutePath();
			}
		} catch (IOException | NumberFormatException e) {
			// a missing orientation tag (e.g. for non-JPEG files) means there is nothing to rotate
			e.printStackTrace();
		}    					
		// Reached for any other orientation value or after a caught exception. The caller then
		// continues with its original file.
		return fileUri;
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
        final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        // This branch handles a result that names the file directly. Both the "fileName" and
        // "filePath" extras are required.
        if (resultCode == RESULT_OK && requestCode == 3
            && intent.hasExtra("fileName") && intent.hasExtra("filePath")) {
            final String fileName = intent.getStringExtra("fileName");
            String filePath = intent.getStringExtra("filePath");
            // A case-sensitive substring test on the name decides whether to attempt rotation.
            if (fileName.contains("jpg") || fileName.contains("png")
                || fileName.contains("jpeg") || fileName.contains("gif")) {
            	filePath = rotateAndInsertImage(filePath);
            }
            final File file = new File(filePath);
            // Divides the length in bytes by 1,048,576 and truncates. For example, 15,728,640
            // bytes gives 15, which exceeds 10, so the file is refused with a toast.
            final int fileSize = Integer
            .parseInt(String.valueOf(file.length() / (1024 * 1024)));
            if (fileSize > maxFileSizeMb) {
            	Toast.makeText(activityContext,
            			R.string.exception_raised_attaching_file_error_text,
            			Toast.LENGTH_SHORT).show();

            } else {
            	this.postComponent.setFileName(fileName);
            	this.postComponent.setMessageNote(filePath);
            	// This is the only path that sets offlineMode to true before attaching.
            	this.postComponent.offlineMode = true;
            	this.postComponent.attachFile(false);
            }

        }

        // LOAD FILE FROM ATTACH FILE INTENT
    	if (resultCode == RESULT_OK && requestCode == 1) {
    		// The returned content URI is resolved to a filesystem path by querying its MediaStore
    		// DATA column.
    		final android.net.Uri dataPosition = intent.getData();
    		if (dataPosition != null) {
    			final String[] projection = new String[] { MediaStore.MediaColumns.DATA };
    			final Cursor myCursor = this.managedQuery(dataPosition, projection, null,
    					null, null);
    			if (myCursor != null) { // Cursor to data
    				final int columnIndex = myCursor
    						.getColumnIndexOrThrow(projection[0]);
    				// The cursor starts before the first row, so this moves it onto the first
    				// result.
    				myCursor.moveToNext();
    				if (!myCursor.isNull(columnIndex)) {
    					String filePath = myCursor.getString(columnIndex);
    					// The name is taken before rotation. It keeps the source name, while the
    					// note may point to the cache copy.
    					String fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());
    					
    					// Rotation is attempted for every picked file. Files without an
    					// orientation tag come back unchanged.
    					filePath = rotateAndInsertImage(filePath);
    					
    					//check file size
    					final File file = new File(filePath);
    					// The size is measured after rotation, so a rotated image is judged by its
    					// smaller PNG copy.
    					final int fileSize = Integer
    							.parseInt(String.valueOf(file.length() / (1024 * 1024)));
    					if (fileSize > maxFileSizeMb) {
    						Toast.makeText(
    								activityContext,
    								R.string.exception_raised_attaching_file_error_text,
    								Toast.LENGTH_SHORT).show();
    					} else {
    						if(postComponent!=null){
    							this.postComponent.setFileName(fileName);
    							this.postComponent.setMessageNote(filePath);
    							this.postComponent.offlineMode = false;
    							this.postComponent.attachFile(false);
    						}
    					}					
       					}
    			} else {
    				// Shown only when the query returns no cursor.
    				Toast.makeText(
    						this,
    						activityContext
    								.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
    								Toast.LENGTH_SHORT).show();
    			}
    		}
    	}

    		// CAPTURE PHOTO INTENT
    		if (requestCode == 2) {
    			// RESULT_OK is -1 and RESULT_CANCELED is 0. The first test alone covers every
    			// non-OK code, and the other two conditions fall inside it.
    			if (resultCode != RESULT_OK || resultCode == RESULT_CANCELED || resultCode == 0) {
    				if (resultCode == RESULT_CANCELED) {
    					// photo capture was cancelled
    					if (MessagePostComponent.attachmentUri != null)
    						this.getContentResolver().delete(
    							MessagePostComponent.attachmentUri, null, null);
    					Toast.makeText(this, this.getString(R.string.picture_not_taken_error_text),
    							Toast.LENGTH_SHORT).show();
    				} else {
    					// got an error while taking photo
    					this.getContentResolver().delete(
    							MessagePostComponent.attachmentUri, null, null);
    					Toast.makeText(this, this.getString(R.string.picture_not_taken_error_text),
    							Toast.LENGTH_SHORT).show();
    				}
    			} else {
    				// The captured file is located through the shared static attachmentUri on
    				// MessagePostComponent, not through the returned intent.
    				if (MessagePostComponent.attachmentUri != null) {

    					String filePath = TibbrUtils.getPathFromUri(MessagePostComponent.attachmentUri, this);
    					String fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());
    					
    					final File file = new File(filePath);
    					// Unlike the attach-file branch, the size is checked on the original
    					// capture, before rotation.
    					final int fileSize = Integer
    							.parseInt(String.valueOf(file.length() / (1024 * 1024)));
    					if (fileSize > maxFileSizeMb) {
    						Toast.makeText(
    								activityContext,
    								R.string.exception_raised_attaching_file_error_text,
    								Toast.LENGTH_SHORT).show();

    					} else {
    						//reset orientation from captured image if needed
    						filePath = rotateAndInsertImage(filePath);
    						
    						this.postComponent.setFileName(fileName);
    						this.postComponent.setMessageNote(filePath);
    						this.postComponent.offlineMode = false;
    						this.postComponent.attachFile(false);
    					}
    				}
    			}
    			// Closes any activity started from here with request code 2, after either outcome
    			// has been handled.
    			this.finishActivity(2);
    		}

    		// RECORD VIDEO INTENT
    		if (requestCode == 4) {
    			// Any non-OK result gives the same toast. Video files are never rotated.
    			if (resultCode != RESULT_OK) { // got an error while recording a
    				// video

    				Toast.makeText(this, this.getString(R.string.video_not_taken_error_text),
    						Toast.LENGTH_SHORT).show();
    			} else {

    				if (intent.getData() != null) {
    					String filePath = 
    							TibbrUtils.getRealPathFromUri(intent.getData(), this);
    					String fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());
    					final File file = new File(filePath);
    					final int fileSize = Integer
    							.parseInt(String.valueOf(file.length() / (1024 * 1024)));
    					if (fileSize > maxFileSizeMb) {
    						Toast.makeText(
    								activityContext,
    								R.string.exception_raised_attaching_file_error_text,
    								Toast.LENGTH_SHORT).show();

    					} else {
    						this.postComponent.setFileName(fileName);
    						this.postComponent.setMessageNote(filePath);
    						this.postComponent.offlineMode = false;
    						this.postComponent.attachFile(false);
    					}
    					
    				} else {
    					Toast.makeText(this, this.getString(R.string.video_path_error_error_text),
    							Toast.LENGTH_SHORT).show();

    				}

    			}
    			// Closes any activity started with request code 4, whatever the outcome.
    			this.finishActivity(4);

    		}

    		// MENTIONS / HASHTAGS INTENT
    		if (resultCode == RESULT_OK && requestCode == 64) { // close mention
    			// list and add
    			// a new
    			// mention
    			if (intent != null) {
    				// The "isHashTag" extra selects between inserting a hashtag and inserting a
    				// mention. A mention uses id (default 0), username, type and isScopePrivate
    				// (default false).
    				if (intent.getBooleanExtra("isHashTag", false) == true) {
    					this.postComponent.insertHashTag(intent
    							.getStringExtra("username"));
    					new EditText(activityContext);
    					this.postComponent.collapseInput();
    				} else {
    					this.postComponent.insertMention(intent.getIntExtra("id", 0),
    							intent.getStringExtra("username"),
    							intent.getStringExtra("type"),
    							intent.getBooleanExtra("isScopePrivate", false));
    					new EditText(activityContext);
    					this.postComponent.collapseInput();
    				}
    			}
    		} else if (resultCode == RESULT_CANCELED && requestCode == 64) {
    			// On cancel, the component is told a mention is still in progress before its input
    			// collapses.
    			this.postComponent.mentionInProgress = true;
    			new EditText(activityContext);
    			this.postComponent.collapseInput();
    		}


    		//STT speech intent result

    		if (resultCode == RESULT_OK && requestCode == 5) {
    			if (intent != null) {
    				final ArrayList<String> list = intent
    						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    				// Replaces the whole editor text with the first entry of the recognizer's
    				// result list, rather than appending to it.
    				this.postComponent.messageEditor.setText(list.get(0));
    			}
    		}

    }

    /* 
     * Handle the device back button.
     */
    @Override
    public void onBackPressed() {
        // Back first closes the open list and its search bar. While loading is shown, back leaves
        // the screen as it is. Only otherwise does it finish.
        if (listLayout.getVisibility() == View.VISIBLE) {
            listLayout.setVisibility(View.GONE);
            closeSearchBar.setVisibility(View.GONE);
        } else if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            finishWithResult();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the whole inflated layout, so gestures are detected anywhere on screen. The
        // transparent colours keep the drawn stroke invisible.
        gestureOverlay = new GestureOverlayView(this);
        
        final View gestureView = getLayoutInflater().inflate(
                R.layout.screen_share, null);
        gestureOverlay.addView(gestureView);
        gestureOverlay.setGestureColor(Color.TRANSPARENT);
        gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
        gestureOverlay.addOnGesturePerformedListener(this);
        gestureLibrary = GestureLibraries.fromRawResource(this,R.raw.gestures);
        // finish() only schedules closing, so the rest of onCreate still runs when the gesture
        // file fails to load.
        if (!gestureLibrary.load()) {
          finish();
        }
        // Must come before the findViewById calls below, which search the overlay's view tree.
        setContentView(gestureOverlay);
        overridePendingTransition(R.anim.up_from_bottom,R.anim.hold);
        attachmentLoader = new AQuery(this);
        // Missing string extras leave these fields null. isPrivate defaults to false.
        userLoginName = this.getIntent().getStringExtra("loginName");
        userFullName = this.getIntent().getStringExtra("fullName");
        postScope = this.getIntent().getStringExtra("scope");
        postType = this.getIntent().getStringExtra("type");
        isPrivatePost = this.getIntent().getBooleanExtra("isPrivate", false);
        actionId = this.getIntent().getIntExtra("actionId", -1);
        // Inflated with no parent, so its children must be found through
        // postBarContainer.findViewById, not the activity's.
        postBarContainer = ((Activity) activityContext).getLayoutInflater().inflate(
                R.layout.view_post_bar_container, null);
        listLayout = (LinearLayout) postBarContainer.findViewById(R.id.listlayout);
        loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
        loadingText = (TextView) findViewById(R.id.loadingText);
        loadingContainer.setVisibility(View.GONE);
        final ImageView cancelMessage = (ImageView) findViewById(R.id.cancelMessageButton);
        this.slidingContainer = (RelativeLayout) findViewById(R.id.slidingContainer);
        this.pickerDrawer = (SlidingDrawer) findViewById(R.id.pickerslidingDrawerScreen);
        this.actionContainer = (LinearLayout) findViewById(R.id.showactionContainer);
        this.closeSearchBar = (LinearLayout) findViewById(R.id.closeSearch);
        final TextView screenTitle = (TextView) findViewById(R.id.screenTitlePost);
        screenTitle.setText(activityContext.getResources().getString(
                R.string.message_post_button));
        this.newPostButton = (Button) findViewById(R.id.newMessagePostButton);
        // Brought to the front so it draws above its siblings in the shared parent.
        this.actionContainer.setVisibility(View.VISIBLE);
        this.actionContainer.bringToFront();


        // Inflate a special post bar container. Need to pass it to post component to set correct values for subviews.
        postBarContainer = ((Activity) activityContext).getLayoutInflater().inflate(
                R.layout.view_post_bar_container, null);
        listLayout = (LinearLayout) postBarContainer.findViewById(R.id.listlayout);
        final RelativeLayout listRowBar = (RelativeLayout) postBarContainer
        .findViewById(R.id.listRowMessageList_post_bar);
        listRowBar.findViewById(R.id.seperator).setVisibility(View.GONE);
        final RelativeLayout addCommentBar = (RelativeLayout) postBarContainer
        .findViewById(R.id.addCommentBar);
        listRowBar.setVisibility(View.VISIBLE);
        addCommentBar.setVisibility(View.GONE);
        final LinearLayout postView = (LinearLayout) findViewById(R.id.postView);
       // The cast on null selects the constructor overload that takes an IListDelegate.
       postComponent = new MessagePostComponent(activityContext, (IListDelegate) null);
        // Set before the view is inflated and initialised, so both steps see the privacy flag.
        postComponent.isPrivate = isPrivatePost;
        // Inflate post view.
        final View postComponentView = postComponent.inflatePostComponentView(
                postBarContainer, attachmentLoader, newPostButton, null, slidingContainer,
                pickerDrawer, actionContainer, closeSearchBar,
                "UIUserWallScreen4", postType);
        // Set initial post component settings.
        postComponent.initialize(sessionInfo, actionId, userFullName,
                userLoginName, postType, postScope, this);
        // Makes the post view take touches itself instead of letting them reach views underneath
        // it.
        postComponentView.setClickable(true);
        // Add post component to activity view.
        postView.addView(postComponentView);

        cancelMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	finishWithResult();
            }
        });

        // Registered after postComponent exists. onDestroy unregisters both receivers, and each
        // unregister needs this matching registration.
        IntentFilter filter = new IntentFilter("lNc_videoSelectedAction");
	    this.registerAppReceiver(videoSelectedReceiver, filter);
	    
	    filter = new IntentFilter("lNc_imageSelectedAction");
	    this.registerAppReceiver(imageSelectedReceiver, filter);

    }

    /**
     * On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     * Earlier versions require the sender to hold AppConstants.APP_BROADCAST_PERMISSION. A null
     * handler runs onReceive on the main thread.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the component, then clears the location view. This stops the shared
        // LocationHelper instance from holding a TextView of this destroyed activity.
        postComponent.reset();
        // remove location view reference
        LocationHelper.getInstance(activityContext).setLocationView((TextView) null);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these calls depend on onCreate having reached its registrations.
        unregisterReceiver(imageSelectedReceiver);
        unregisterReceiver(videoSelectedReceiver);
        super.onDestroy();
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
      // Any prediction named "swipe" with a score above 1.0 finishes the activity without
      // setResult, so the caller sees RESULT_CANCELED.
      final ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

      for (Prediction prediction : predictions) {
        if (prediction.score > 1.0) {
          if ("swipe".equalsIgnoreCase(prediction.name)) {
            finish();
          }
        }
      }
    }
    
    @Override
    protected void onPause() {
        // Sets the reverse slide-down animation used as the screen leaves, matching the slide-up
        // set in onCreate.
        overridePendingTransition(R.anim.hold,
                R.anim.up_from_bottom_rev);
        postComponent.hideKeyboard();
        super.onPause();

    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array means the request was interrupted. Returning early also avoids
        // reading grantResults[0].
        if (grantResults.length == 0) {
            return;
        }
        // Each code resumes one postComponent action: 121 toggles location, 126 captures video,
        // 127 captures photo, 129 attaches files and 130 chooses media. Codes 126 and 127 need
        // every permission granted, while the others check only the first.
        switch (requestCode) {
            case 121:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postComponent.toggleLocation();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
                            R.string.activity_message_post_location_permission_denied,
                            0);
                }
                break;
            case 126:
                if (PermissionHelper.allGranted(grantResults)) {
                    postComponent.captureVideo();
                } else {
                    PermissionHelper.showDeniedPermissions(this, permissions);
                }
                break;
            case 127:
                if (PermissionHelper.allGranted(grantResults)) {
                    postComponent.capturePhoto();
                } else {
                    PermissionHelper.showDeniedPermissions(this, permissions);
                }
                break;
            case 129:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postComponent.attachFiles();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
                            R.string.activity_message_post_write_media_permission_denied,
                            2);
                }
                break;
            case 130:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postComponent.chooseMedia();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
                            R.string.activity_message_post_write_media_permission_denied,
                            2);
                }
                break;
            default:
                // Codes not listed above are passed to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }
    
    @Override
	protected void onResume() {
    	// Adds nothing beyond the superclass behaviour.
    	super.onResume();
    }
}
