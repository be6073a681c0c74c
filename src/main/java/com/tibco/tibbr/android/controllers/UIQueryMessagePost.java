/*
 * An Activity that hosts a MessagePostComponent for writing or editing a post and feeds it the
 * attachments, mentions and text that other screens return. onCreate reads the intent extras and
 * builds the component. If convertToQuery is set, it also takes the message keyed by messageId
 * from the static pendingMessages map. It then registers two broadcast receivers for batches of
 * chosen videos and images. onActivityResult sorts picker results by request code and checks each
 * file against a whole-megabyte limit before attaching it. Images go through attachRotatedImage
 * first, which writes an EXIF-corrected copy. Permission results are routed back to the component
 * action that asked for them.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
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
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * The Class UIQueryMessagePost. This will check serve when converting to a post , edit a post.
 */
public class UIQueryMessagePost extends Activity {

	//Keeps track of currently pending posts. 
	public static HashMap pendingMessages = new HashMap();
		
	/**
	 * Set to the activity itself by the no-argument constructor Android uses, or to the caller's
	 * context by the two-argument one; Toasts, inflation and the component all use it.
	 */
	private Context context;
	private View postView; 
	private String fullName;
	private String loginName;	
	private MessageDataSource postDelegate; 
	private View postBarContainer; 
	private LinearLayout listLayout;
	private RelativeLayout slidingContainer;
	private SlidingDrawer pickerDrawer;
	private LinearLayout closeSearchContainer;
	private LinearLayout actionContainer;
	private Button newPostButton;
	private ImageView cancelButton; 
	private TextView screenTitle; 

	private RelativeLayout postBarList;
	private RelativeLayout addCommentBar;
	/**
	 * Hidden in onCreate; while it is visible, onBackPressed does not close the screen.
	 */
	RelativeLayout loadingContainer;
	public TextView loadingText; 	 
	private String type;
	private String scope;
	private String fromView; 
	private Message2 message;
	
	/**
	 * Scratch state of the last attachRotatedImage call; each rotation overwrites these, so they
	 * are never tied to a particular attachment.
	 */
	private File imageFile;
	private FileOutputStream imageOutputStream;
	private Bitmap rotatedBitmap;
	private Bitmap sourceBitmap;
	private ExifInterface exifInterface;
	
	//attachment kept while the post component is not yet created
	private String pendingFileName;
	/**
	 * Set together with pendingFileName, and only by the gallery result (request 1) when
	 * postComponent is still null.
	 */
	private String pendingFilePath;
			
	/*
	 * Post Component 
	 */
	private MessagePostComponent postComponent;
	private boolean isPrivate;
	/**
	 * Read from the "actionId" extra with -1 as the default, and passed to
	 * postComponent.initialize.
	 */
	private int actionId; 
	private IListDelegate listDelegate;
	
	/**
	 * Compared against whole megabytes after integer division, so a file of 10.9 MB counts as 10
	 * and is accepted, while 11 MB is rejected.
	 */
	int maxFileSizeMb = 10;
	
	//multiple files
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	
	/**
	 * True only when the intent asks for it; together with a found message, it puts the component
	 * into editing mode with that message as its draft.
	 */
	private boolean convertToQuery=false;
	/**
	 * Key into pendingMessages; stays -1 when the intent has no "messageId" extra.
	 */
	int messageId=-1;
	
	/**
	 * Instantiates a new uI query message post.
	 */
	public UIQueryMessagePost () {
		// Only this constructor creates fileUtils; the two-argument constructor leaves it unset.
		this.context = this;
		fileUtils = new TibbrUtils(context);
	}
	
	/**
	 * Instantiates a new uI query message post.
	 *
	 * @param context the context
	 * @param listDelegate the list delegate
	 */
	public UIQueryMessagePost(Context context, IListDelegate listDelegate) {		
		// Keeps the caller's context and delegate instead of the activity itself.
		this.context = context;
		this.listDelegate = listDelegate;
	}

	/** Close post. */
	public final void closePost () {

		// The keyboard is hidden before finish() so it does not stay open over the next screen;
		// the result is RESULT_OK whether or not anything was posted.
		postComponent.hideKeyboard();
		setResult(RESULT_OK);
		finish();
	}
	
	private TibbrUtils fileUtils;	
	
	/**
	 * Rotates the image at the given path according to its EXIF orientation,
	 * writes the rotated image to a copy in the cache and adds it to the gallery.
	 *
	 * @param path the path
	 * @return the path of the rotated copy, or the given path when nothing was rotated
	 */
	public final String attachRotatedImage(String path) {
		 // EXIF orientation 6, 3 and 8 are the library's ROTATE_90, ROTATE_180 and ROTATE_270.
		 // Only these values start a rotation, and any other value returns the path unchanged. A
		 // missing tag makes parseInt(null) throw NumberFormatException, which is caught, so the
		 // original path comes back.
		 try {
			   exifInterface = new ExifInterface(path.toString());  
			   // This default is always replaced, because the switch covers all three orientations
			   // the if lets through.
			   int rotate = 90;
			   
			   if(Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == 3 || Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == 8 || Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == 6){

				   switch (Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				    case ExifInterface.ORIENTATION_ROTATE_90:
				     rotate = 90;
				     break;
				    case ExifInterface.ORIENTATION_ROTATE_180:
				     rotate = 180;
				     break;
				    case ExifInterface.ORIENTATION_ROTATE_270:
				     rotate = 270;
				     break;
				   }		
			
				   BitmapFactory.Options options = new BitmapFactory.Options();
				   // Decodes at one eighth of each side, so a 4000x3000 photo becomes a 500x375
				   // bitmap; the rotated copy is that much smaller than the source.
				   options.inSampleSize = 8;			
				   options.inScaled = true;				   

				   sourceBitmap = BitmapFactory.decodeFile(path, options);	   
				   
				   Matrix mat = new Matrix();
				   mat.postRotate(rotate);
				   rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
						   sourceBitmap.getWidth(), sourceBitmap.getHeight(), mat, true);
	
	   
				   // The copy lives in the app cache under the source's file name, so rotating two
				   // files with the same name overwrites the earlier copy.
				   imageFile = new File(getCacheDir(), new File(path).getName());
				   imageOutputStream = new FileOutputStream(imageFile);
	   
				   
				   // PNG is lossless and ignores the quality of 100; the bytes are PNG even when
				   // the name still ends in .jpg.
				   rotatedBitmap.compress(
	    			Bitmap.CompressFormat.PNG, 100,
	    			imageOutputStream);
				   imageOutputStream.flush();
				   imageOutputStream.close();
	   			
				   // Also adds the rotated copy to the device gallery through MediaStore.
				   MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(),
	    			imageFile.getName(),  imageFile.getName());
				   // The caller attaches this cache copy in place of the original.
				   return imageFile.getAbsolutePath();
			   }
		  } catch (IOException | NumberFormatException e1) {
			   // After any read or parse failure, the method falls through and returns the
			   // unrotated original path.
			   e1.printStackTrace();
		  }
		 return path;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code has its own separate if, so a single call can run at most one
		// attachment branch plus the mention or speech handling further down.
		super.onActivityResult(requestCode, resultCode, data);
		
		//verify attachment size
		if(resultCode == Activity.RESULT_OK && requestCode == 3){
			
			// Request 3 carries the name and path as extras rather than a content URI.
			if(data.hasExtra("fileName") && data.hasExtra("filePath")){
				
				String fileName =  data.getStringExtra("fileName");
				String filePath = data.getStringExtra("filePath");
				
				//Rotate out the images from the file 
				if(fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") || fileName.contains("gif")){
					// This is a substring test, so any name that contains "jpg", "png", "jpeg" or
					// "gif" anywhere is sent for rotation.
					filePath = attachRotatedImage(filePath);
				}
				
				File file = new File(filePath);
				
				// Integer division truncates: 15,000,000 bytes / 1,048,576 gives 14, which is over
				// the limit and rejected.
				long length = file.length()/(1024*1024);
				// Turns the long megabyte count into an int by parsing its decimal string.
				int fileSize = Integer.parseInt(String.valueOf(length));
				
				if(fileSize>maxFileSizeMb)
					Toast.makeText(context, R.string.exception_raised_attaching_file_error_text, Toast.LENGTH_SHORT).show();
				else{					
					
					postComponent.setFileName(fileName);
					postComponent.setMessageNote(filePath);
					// Only this branch attaches in offline mode; every other path sets offlineMode
					// false.
					postComponent.offlineMode = true;
					postComponent.attachFile(false);	
					
				}
			}
			
		}
		// Request 1 is a gallery pick; the URI is resolved to a file path through the MediaStore
		// DATA column.
		if(resultCode == Activity.RESULT_OK && requestCode == 1){
			
			//Get the Uri of the selected file 						
		    Uri uri = data.getData();			    
		    
		    if(uri!=null){
		    	String[] projection = { android.provider.MediaStore.Images.Media.DATA };
			    Cursor cursor = managedQuery(uri, projection, null, null, null); 
			    
			    if(cursor!=null){
					int column_index = cursor.getColumnIndexOrThrow(projection[0]);
					
					// Moves from before the first row onto the first row, the one entry for the
					// picked URI.
					cursor.moveToNext();
					
					if(!cursor.isNull(column_index)){
						
						String filePath = cursor.getString(column_index);											
						
						// The name keeps its leading slash: "/sdcard/DCIM/a.jpg" gives "/a.jpg".
						String fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());					
						
						//attach rotated image
						filePath = attachRotatedImage(filePath);
						
						//verify file size
						File file = new File(filePath);
						// In this branch the size checked is that of the rotated copy, not the
						// original.
						long length = file.length()/(1024*1024);
						int fileSize = Integer.parseInt(String.valueOf(length));
						if(fileSize>maxFileSizeMb)
							Toast.makeText(context, R.string.exception_raised_attaching_file_error_text, Toast.LENGTH_SHORT).show();
						else{
							// If the component does not exist yet, the attachment is kept in the
							// pending fields instead of being attached.
							if(postComponent!=null){
								postComponent.setFileName(fileName);
								postComponent.setMessageNote(filePath);
								postComponent.offlineMode = false;
								postComponent.attachFile(false);								
							}
							else {
								// Holds the rotated path, not the original, when a rotation took
								// place.
								pendingFileName = fileName;
								pendingFilePath = filePath;
							}
						}
					}
					
			    }
			    else
			    	Toast.makeText(this, context.getString(R.string.an_error_occurred_while_reading_a_file_error_text), Toast.LENGTH_SHORT).show();
		    }		     
			
		}
		// Request 2 is a camera photo; the image location comes from the static
		// MessagePostComponent.attachmentUri, not from the result intent.
		if(requestCode == 2){
			
			if(resultCode == Activity.RESULT_OK){
				
				if(MessagePostComponent.attachmentUri!=null){
					
					
					// The path comes from getPathFromUri here, while the video branch uses
					// getRealPathFromUri.
					String filePath = TibbrUtils.getPathFromUri(MessagePostComponent.attachmentUri,this);										

					String fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());					
					
					//verify file size
					File file = new File(filePath);
					long length = file.length()/(1024*1024);
					int fileSize = Integer.parseInt(String.valueOf(length));
					
					if(fileSize>maxFileSizeMb)
						Toast.makeText(context, R.string.exception_raised_attaching_file_error_text, Toast.LENGTH_SHORT).show();
					else{						
						// Here the size check runs on the original before rotation, and the
						// rotated copy is what gets attached.
						filePath = attachRotatedImage(filePath);
						postComponent.setFileName(fileName);
						postComponent.setMessageNote(filePath);
						postComponent.offlineMode = false;
						postComponent.attachFile(false);						
					}
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				//cancelled
				
				if (MessagePostComponent.attachmentUri != null)
					getContentResolver().delete(MessagePostComponent.attachmentUri, null, null);
				// On cancel, the gallery entry prepared for the photo is deleted first if a URI
				// exists.
				Toast.makeText(this, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
				
			}
			else {
				//failed
				//Remove the image from storage 
				getContentResolver().delete(MessagePostComponent.attachmentUri, null, null);
				// Any result code other than OK or CANCELED is treated as a failed capture.
				Toast.makeText(this, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}
			
			// Closes any activity still running for request 2 after the result is handled.
			finishActivity(2);
			
		}		
		
		// Request 4 is a captured or chosen video; it is attached without rotation.
		if(requestCode == 4){
			
			if(resultCode == Activity.RESULT_OK){
				
				if(data.getData()!=null){
					
					// With no data URI, the user sees a path error; a non-OK result shows the
					// "video not taken" message.
					String filePath = TibbrUtils.getRealPathFromUri(data.getData(),this);					
					
					String fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());					
					
					//verify file size
					File file = new File(filePath);
					long length = file.length()/(1024*1024);
					int fileSize = Integer.parseInt(String.valueOf(length));
					
					if(fileSize>maxFileSizeMb)
						Toast.makeText(context, R.string.exception_raised_attaching_file_error_text, Toast.LENGTH_SHORT).show();
					else{
						postComponent.setFileName(fileName);
						postComponent.setMessageNote(filePath);
						postComponent.offlineMode = false;
						postComponent.attachFile(false);						
					}
				}
				else 
					Toast.makeText(this, getString(R.string.video_path_error_error_text), Toast.LENGTH_SHORT).show();
					

			}
			else {
				//failed
				Toast.makeText(this, getString(R.string.video_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}
			
			// Closes any activity still running for request 4, as the camera branch does for 2.
			finishActivity(4);					
		}
		
		// Request 64 is the mention/hashtag picker; the "isHashTag" extra chooses between
		// inserting a tag and a mention.
		if(resultCode == Activity.RESULT_OK){			
			
			if(requestCode == 64){
				if(data!=null){
					if(data.getBooleanExtra("isHashTag", false)){
						postComponent.insertHashTag(data.getStringExtra("username"));
						
						new EditText(context);
						postComponent.collapseInput();
					}
					else{
						// Missing extras fall back to id 0 and a non-private scope.
						postComponent.insertMention(data.getIntExtra("id", 0), data.getStringExtra("username"), data.getStringExtra("type"), data.getBooleanExtra("isScopePrivate",false));												
						
						new EditText(context);
						postComponent.collapseInput();
					}					
				}
				
			}
		}
		else if(resultCode == Activity.RESULT_CANCELED){
			
			if(requestCode == 64){
				// When the picker is cancelled, mentionInProgress is set before the input is
				// collapsed.
				postComponent.mentionInProgress = true;
				new EditText(context);
				postComponent.collapseInput();				
			}
		}
		
		// Request 5 is speech recognition, whose results the recognizer orders best match first;
		// the top one replaces the whole editor text.
		if(resultCode == Activity.RESULT_OK && requestCode == 5){			
				if(data != null){					
	    			ArrayList<String> results = data.getStringArrayListExtra(
        			RecognizerIntent.EXTRA_RESULTS);				            			
	    			postComponent.messageEditor.setText(results.get(0));	    				
	    		}				            			
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed(){
		
		// The back key first hides an open list and its close-search bar, without leaving the
		// screen.
		if(listLayout.getVisibility()==View.VISIBLE){
			listLayout.setVisibility(View.GONE);
			closeSearchContainer.setVisibility(View.GONE);
			
		}
		else if(loadingContainer.getVisibility()==View.VISIBLE){
			// While the loading overlay is visible, back is consumed and the overlay stays shown.
			loadingContainer.setVisibility(View.VISIBLE);
		}
		else {
			closePost();
			// closePost has already called finish(); the superclass call then runs the default
			// back handling too.
			super.onBackPressed();
		}		
	}
	
	/**
	 * The AQuery helper that is handed to the component when its view is inflated.
	 */
	private AQuery activityHelper;			
				
	/**
	 * Responsible for retrieving back queued file path
	 */
	private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		public final void onReceive(Context context, Intent intent) {			
						
			// Each broadcast replaces selectedPaths with the new list, and each path is attached
			// in order. The name taken from the last slash keeps the slash, so "/x/v.mp4" gives
			// "/v.mp4".
			selectedPaths = intent.getStringArrayListExtra("list");
			
		    for (int i = 0; i < selectedPaths.size(); i++){
		    	
		    	// Without a component the paths are skipped, though they remain in selectedPaths.
		    	if(postComponent!=null){		    		
		    		postComponent.setFileName(selectedPaths.get(i).substring(selectedPaths.get(i).lastIndexOf("/")));
		    		postComponent.setMessageNote(selectedPaths.get(i));
		    		postComponent.offlineMode = false;
		    		postComponent.attachFile(false);
		    	}
		    	
		    }
		    
		}
	};
	/**
	 * Responsible for retrieving back queued image path
	 * Respond for image gallery and to proceed for rotation if needed
	 */
	private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		public final void onReceive(Context context, Intent intent) {			
						
			// Unlike the video receiver, this one keeps the list local and rotates each image
			// before attaching it.
			ArrayList<String> imagePaths = intent.getStringArrayListExtra("list");
			
		    
		    for (int i = 0; i < imagePaths.size(); i++){		    	
		    	
		    	if(postComponent!=null){
		    		
		    		// Puts the rotated copy's path back into the list, so the name and note below
		    		// both refer to the copy.
		    		imagePaths.set(i, attachRotatedImage(imagePaths.get(i)));
		    		postComponent.setFileName(imagePaths.get(i).substring(imagePaths.get(i).lastIndexOf("/")));
		    		postComponent.setMessageNote(imagePaths.get(i));
		    		postComponent.offlineMode = false;
		    		postComponent.attachFile(false);
		    	}
		    	
		    }
		    
		}
	};
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras must be read before the component is built, because isPrivate, the draft and
		// the initialize arguments all come from them.
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.screen_share, null);
        setContentView(view);
        
        //Set animation to activity
        this.overridePendingTransition(R.anim.up_from_bottom,R.anim.hold);
		
		activityHelper = new AQuery (this);
		
		fromView = getIntent().getStringExtra("fromView");
		actionId = this.getIntent().getIntExtra("actionId", -1);		
		loginName =  getIntent().getStringExtra("loginName");
		fullName =  getIntent().getStringExtra("fullName");
		scope =  getIntent().getStringExtra("scope");
		type =  getIntent().getStringExtra("type");
		isPrivate = getIntent().getBooleanExtra("isPrivate", false);
		
		convertToQuery=getIntent().getBooleanExtra("convertToQuery", convertToQuery);
		messageId=getIntent().getIntExtra("messageId",-1);
		// Looks up the raw map with the int autoboxed to an Integer; when there is no matching
		// entry, message stays null and editing mode is skipped.
		message = (Message2) pendingMessages.get(messageId);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);
		cancelButton = (ImageView) findViewById(R.id.cancelMessageButton);
		
		//Add drawer container 
		slidingContainer = (RelativeLayout) findViewById(R.id.slidingContainer);
		
		//Add drawer for all the pickers
		pickerDrawer = (SlidingDrawer) findViewById(R.id.pickerslidingDrawerScreen);
        // The picker drawer starts hidden; it is passed to the component, which controls it from
        // then on.
        pickerDrawer.setVisibility(View.GONE);       
		
		//Add action contaner 		
        actionContainer = (LinearLayout) findViewById(R.id.showactionContainer);
		actionContainer.setVisibility(View.GONE);
		
		closeSearchContainer = (LinearLayout) findViewById(R.id.closeSearch);
						
		screenTitle = (TextView) findViewById(R.id.screenTitlePost);
		screenTitle.setText(context.getResources().getString(R.string.message_post_button));
		
		newPostButton = (Button) findViewById(R.id.newMessagePostButton);
		
		// The action bar ends up visible and in front of the other views, even though it was
		// hidden a few lines earlier.
		actionContainer.setVisibility(View.VISIBLE);
		actionContainer.bringToFront();
		
		// The post bar is inflated separately and never added here directly; the component
		// receives it and returns postView.
		postBarContainer = ((Activity)context).getLayoutInflater().inflate(R.layout.view_post_bar_container, null);
		listLayout = (LinearLayout) postBarContainer.findViewById(R.id.listlayout);
		postBarList = (RelativeLayout) postBarContainer.findViewById(R.id.listRowMessageList_post_bar);
		addCommentBar = (RelativeLayout) postBarContainer.findViewById(R.id.addCommentBar);
		addCommentBar.setVisibility(View.GONE);
		postBarList.findViewById(R.id.seperator).setVisibility(View.GONE);
		postBarList.setVisibility(View.VISIBLE);
		
		LinearLayout postContainer = (LinearLayout) findViewById(R.id.postView);
		
		// The component is created with no list delegate, and its privacy flag is set before
		// inflation.
		postComponent = new MessagePostComponent(context,(IListDelegate) null);
		postComponent.isPrivate = isPrivate;
	
		if(convertToQuery && message!=null){
			postComponent.isEditing =convertToQuery;
			// Reads the same "messageId" key again, so the draft is the same object as message.
			postComponent.draftPost=(Message2) pendingMessages.get(getIntent().getExtras().getInt("messageId"));;	
		}
	
	// Every container and button found above goes into the component, so it can show, hide and
	// move them itself.
	postView = postComponent.inflatePostComponentView(postBarContainer, activityHelper,newPostButton,null,slidingContainer,pickerDrawer,actionContainer,closeSearchContainer,"UIUserWallScreen4",type);
		
	//set up post 
			
	postComponent.initialize(postDelegate,actionId, fullName, loginName, type, scope, this);
	
	// Makes the post view consume clicks rather than letting them fall through to the layout
	// behind it.
	postView.setClickable(true);
	
	// The component's view is only shown once it is attached to the screen's postView container.
	postContainer.addView(postView);
		
	cancelButton.setOnClickListener(new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			closePost ();				
		}	
	});

	//for video selected
	IntentFilter videoSelectedReceiverfilter = new IntentFilter("lNc_videoSelectedAction");
	// Both receivers registered here must be unregistered in onDestroy.
	registerAppReceiver(videoSelectedReceiver, videoSelectedReceiverfilter);

	//for image selected
	IntentFilter imageSelectedReceiverfilter = new IntentFilter("lNc_imageSelectedAction");
	registerAppReceiver(imageSelectedReceiver, imageSelectedReceiverfilter);	
}

	/**
	 * On API 33 and later the receiver is not exported, so only this app's broadcasts reach it. On
	 * older versions, senders must hold AppConstants.APP_BROADCAST_PERMISSION.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		
		// Lets the component release its own resources first, then removes the two receivers
		// registered in onCreate.
		postComponent.onDestroyHook();
		
		//image selected 
		unregisterReceiver(imageSelectedReceiver);
		
		//video selected 
		unregisterReceiver(videoSelectedReceiver);
		
		super.onDestroy();		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		//Set animation close
		this.overridePendingTransition(R.anim.hold,R.anim.up_from_bottom_rev);
		
		// Hides the keyboard whenever the screen is paused, as well as when it is closed.
		postComponent.hideKeyboard();
		
		super.onPause();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each request code maps to the component action that asked for the permission. For 126
		// and 127, every requested permission must be granted; the other codes check only the
		// first grant.
		switch (requestCode) {
			case 129:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					postComponent.chooseMedia();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_post_write_media_permission_denied, 2);
				}
				break;
			case 126:
				if (PermissionHelper.allGranted(grantResults)) {
					postComponent.attachFiles();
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
			case 130:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					postComponent.captureVideo();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_post_write_media_permission_denied, 2);
				}
				break;
			case 121:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					postComponent.toggleLocation();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_post_location_permission_denied, 0);
				}
				break;
			default:
				// Codes not handled here go to the default Activity handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// No extra work is done on resume.
		super.onResume();
	}	
}
