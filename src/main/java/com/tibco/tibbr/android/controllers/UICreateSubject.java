/*
 * Builds the form that creates a subject, edits one, or creates a child under one, and sends it to
 * the server. onCreate wraps the inflated layout in a gesture overlay, reads the "screen" extra
 * into screenMode and, for edit or child mode, fills the controls from the Subject2 cached under
 * "edit" in WallActionHelper.sharedCache. submit turns the fields, the chosen scope, the
 * checkboxes, the location and an optional image into name-value pairs and runs a FormSubmitTask
 * with this activity as its delegate. The request callbacks post to responseHandler, which hides
 * the spinner and then finishes the screen or shows a certificate dialog whose "yes" button
 * resubmits. onActivityResult accepts a picked or captured image, applies the 1 MB limit and EXIF
 * rotation, shows a thumbnail and stores the name and path that submit uploads.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.helpers.WallActionHelper;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Displays the screen for creating New Subject
 */
public class UICreateSubject extends Activity implements GestureOverlayView.OnGesturePerformedListener,IRequestDelegate{
	
	/**
	 * Loaded from R.raw.gestures in onCreate and matched in onGesturePerformed; if loading fails
	 * the screen finishes at once.
	 */
	private GestureLibrary gestureLibrary;
	/**
	 * Becomes the content view and holds the whole inflated layout, so a gesture drawn anywhere on
	 * the form reaches onGesturePerformed.
	 */
	private GestureOverlayView gestureOverlay;

	/*Screen Mode Options*/
	String screenMode;
	/**
	 * AQuery loader that fills pictureView with the current subject image in edit mode.
	 */
	private AQuery imageLoader;
	
	/*Variables*/
	private int finishMessageCode = 1;
	/**
	 * Size limit in whole megabytes for both picked and captured images.
	 */
	int maxAttachmentMb = 1;
	
	/*Private local variables*/
	private RadioButton publicButton,privateButton,approvalButton,broadcastButton;
	/**
	 * Looked up again in each submit call from the group's checked id, so it always reflects the
	 * current choice.
	 */
	RadioButton selectedScopeButton;
	CheckBox allowChildrenBox;
	CheckBox geoLocationBox;
	/**
	 * Created on each tap of the choose-file button; onRequestPermissionsResult calls captureImage
	 * on it for request code 128, so it must already exist by then.
	 */
	private MediaPicker imageChooser;

	private Button chooseFileButton;
	
	EditText nameField,displayNameField,descriptionField;
	RadioGroup scopeGroup;	
	RelativeLayout loadingContainer;
	private TextView subjectTitle;
	TextView locationText;
	private ImageView pictureView;
	private ImageView postButton,cancelButton;
	/**
	 * In edit mode this is the subject being changed and supplies its id to the URL; in child mode
	 * it is the parent and supplies parent_id. It stays null when creating a top-level subject.
	 */
	Subject2 subject;
	
	/**
	 * imageName and imagePath stay null until onActivityResult accepts an image; submit attaches
	 * an image only when both are set. imageName keeps its leading slash, e.g. "/IMG_1.jpg".
	 */
	String imageName=null;
	String imagePath=null;
	
	/**
	 * Set by updateLocation; submit sends coordinates only when it is non-null.
	 */
	public LocationHelper locationHelper = null; 
	
	/**
	 * A fresh task is built on every submit, so a retry after the certificate dialog sends a new
	 * request.
	 */
	FormSubmitTask request;
	String requestUrl;
	/**
	 * One listener is shared by the post, cancel and choose-file views, and the view id picks the
	 * action.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        public final void onClick(android.view.View v) {
            switch(v.getId())
            {
            case R.id.postButton:
            	// The first attempt is not cacheable; only the retry from the certificate dialog
            	// passes true.
            	submit(false);
            	break;
            case R.id.cancelButton:
            		finish();
            		break;
            case R.id.buttonForChooseFile:
            	// Built here with the activity as its caller, so results come back through this
            	// class's onActivityResult with request code 1 or 2.
            	imageChooser = new MediaPicker(context, UICreateSubject.this);
            	imageChooser.showOptions();
            	break;
            }      
        }
    };
    
    /** Handler object for handling the messages to be shown to the User */
    private Handler responseHandler = new Handler() {
		// Runs on the thread that created the handler, which is the thread that built the
		// activity. Delegate callbacks therefore change views only through this method.
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message hides the spinner first; code 0 from onRequestFailed does nothing
			// else.
			if(loadingContainer!=null)
				loadingContainer.setVisibility(View.GONE);
			 // finishMessageCode is 1 and arrives from onRequestFinished; certificateErrorCode is
			 // 101 and arrives from onRequestFailed.
			 if (msg.what == finishMessageCode) {
				 finish();			
			} else if(msg.what ==certificateErrorCode){
				displayCertificateErrorDialog();
			}
		}
	};
	
	/** Display the dialog for Certificate Error */
	int certificateErrorCode = 101;
	/**
	 * Must run on the UI thread because it shows a dialog, which is why onRequestFailed reaches it
	 * through responseHandler.
	 */
	void displayCertificateErrorDialog(){
		// The code is captured when the dialog is built. The yes button compares it with the field
		// again and resubmits only while they still match.
		final int certificateCode = certificateErrorCode;
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// Not cancelable, so the user must choose between retrying and being logged out.
		dialog.setCancelable(false);
		dialog.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		dialog.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		dialog.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {   
				@Override
			    public final void onClick(final DialogInterface dialog, final int which) {
					// Resubmits with isCacheable true, which rebuilds every field from the current
					// form values.
					if(certificateCode == certificateErrorCode){
							submit(true);
					}
					dialog.dismiss();
			    }
			});
		dialog.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {   
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					// Declining the certificate logs the user out of the app, not just out of this
					// screen.
					TibbrUtils.logout(context);
					dialog.dismiss();
				}
		    });
		dialog.show();
	}
	
	/** Handling and submitting the creating or editing a subject to tibbr */
	private void submit(boolean isCacheable) {
		// An empty or blank name shows a toast and sends nothing. The other fields may be empty
		// and are sent trimmed.
		if(nameField.getText().toString().trim().length()>0){
			if(loadingContainer!=null){
				loadingContainer.setVisibility(View.VISIBLE);
				loadingContainer.bringToFront();
			}				
			/*Building the request URL for Editing or Creating a Subject*/
			if(screenMode.equalsIgnoreCase(AppConstants.editSubjectAction)){
				// Edit mode targets the existing subject's own URL with the subject id. The create
				// and child modes both post to the collection path.
				requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectByIdUrl(subject.id));
			}
			else{
				// Create and child modes share this path; child mode differs only by the parent_id
				// field added below.
				requestUrl = TibbrUtils.buildFullUrl(ApiUrls.getAllSubjectsPath());
			}
			
			/*Append the required field for jobs*/
			List<Object> vars = new ArrayList<Object>();	
			// Name, display name and description are trimmed before sending, so "  News " is sent
			// as "News".
			vars.add(new BasicNameValuePair("subject[name]", nameField.getText().toString().trim()));
			vars.add(new BasicNameValuePair("subject[render_name]", displayNameField.getText().toString().trim()));
			vars.add(new BasicNameValuePair("subject[description]", descriptionField.getText().toString().trim()));
			
			/*Retrieve the Scope for the Subject*/	
			selectedScopeButton = (RadioButton) findViewById(scopeGroup.getCheckedRadioButtonId());
			// The scope is chosen by comparing the checked button's label with string resources.
			// The by_approval_button label maps to "protected" and the broadcast_message label to
			// "broadcast". If no label matches, no scope field is sent.
			if(selectedScopeButton.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.public_mypublic_button))){
				vars.add(new BasicNameValuePair("subject[scope]","public"));
			}else if(selectedScopeButton.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.private_myprivate_button))){
				vars.add(new BasicNameValuePair("subject[scope]","private"));
			}else if(selectedScopeButton.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.by_approval_button))){
				vars.add(new BasicNameValuePair("subject[scope]","protected"));
			}else if(selectedScopeButton.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.broadcast_message))){
				vars.add(new BasicNameValuePair("subject[scope]","broadcast"));
			}
			
			/*Handles the Creating the Sub-Subjects from a Subject*/	
			if(screenMode.equalsIgnoreCase(AppConstants.createChildSubjectAction)){
				// Only in child mode, with the parent's id taken from the cached subject.
				vars.add(new BasicNameValuePair("subject[parent_id]", Integer.toString(subject.id)));
			}		
			/*Handle the Check Box options*/	
			if(allowChildrenBox.isChecked()){
				// Always sent, as "1" or "0", so editing can turn child creation off.
				vars.add(new BasicNameValuePair("subject[allow_children]","1"));
			}else{
				vars.add(new BasicNameValuePair("subject[allow_children]","0"));
			}
			
			/*Checking the Geo Location*/
			if(geoLocationBox.isChecked()){
				// The flag is sent even when no coordinates are available yet.
				vars.add(new BasicNameValuePair("subject[allow_location]","on"));
				// The place is skipped while locationText still shows the getting-location
				// placeholder, meaning no fix has arrived.
				if(locationHelper!=null && !locationText.getText().toString().trim().
						equalsIgnoreCase(context.getString(R.string.getting_location_text))){
					// A coordinate of exactly zero on either axis counts as no fix. Latitude 0 and
					// longitude 10 sends no place, latitude or longitude.
					if(locationHelper.latitude != 0 && locationHelper.longitude != 0){
						vars.add(new BasicNameValuePair("subject[geo_location][place]",locationText.getText().toString()));
						vars.add(new BasicNameValuePair("subject[geo_location][latitude]",Double.toString(locationHelper.latitude)));
						vars.add(new BasicNameValuePair("subject[geo_location][longitude]",Double.toString(locationHelper.longitude)));
					}
				}	
			}else{
				// An empty value rather than a missing field, so an edit clears location.
				vars.add(new BasicNameValuePair("subject[allow_location]",""));
			}
			// Callbacks come back to onRequestFinished or onRequestFailed because the delegate is
			// set to this activity.
			request = new FormSubmitTask(context);
			// Copies the flag from the caller: false from the post button, true from the
			// certificate retry.
			request.cacheable = isCacheable;
			// PUT updates the existing subject in edit mode; POST creates a subject in both create
			// modes.
			if(screenMode.equalsIgnoreCase(AppConstants.editSubjectAction))
				request.httpMethod = "PUT";
			else
				request.httpMethod = "POST";
			// Must be set before execute so the outcome callbacks reach this activity.
			request.delegate = this;
			/*For Image Upload which is optional*/
			if(imageName!=null && imagePath!=null){
				// The image travels in the request's oauthKey, oauthSecret and oauthToken fields
				// as the form field name, the local path and the file name.
				request.oauthKey = "subject[subject_image]";
				request.oauthSecret = imagePath;
				request.oauthToken = imageName;
			}
			/*Submit the request*/
			request.execute(requestUrl,vars,AppConstants.createSubjectAction);
		}else{
			// The spinner was never shown on this path, so there is nothing to hide.
			Toast.makeText(context, context.getResources().getString(R.string.subject_name_required_error_text), Toast.LENGTH_LONG).show();
		}
		
	}
	/** Update the Location Controls of the Screen */
	private void updateLocation() {
		// Fetched again on every toggle, so locationHelper is non-null after the first toggle even
		// if the box was then unchecked.
		locationHelper = LocationHelper.getInstance(this);
		if (geoLocationBox.isChecked()) {
			locationText.setVisibility(View.VISIBLE);
			locationHelper.setLocationView(locationText);
			// The helper writes its result into locationText, which submit later reads as the
			// place name.
			locationHelper.startAction("getMessagePostLocation");
		} else {
			locationText.setVisibility(View.GONE);
			// Unchecking stops location updates and hides the text. submit then sends
			// allow_location as empty.
			locationHelper.stopMessageLocation();
		}
	}
		
	/**
	 * Set when the activity is constructed; the dialogs, toasts and resource lookups all use this
	 * reference.
	 */
	Context context = this;
	TibbrUtils fileUtils = new TibbrUtils(context);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The overlay wraps the layout, and R.id lookups below still work because it becomes the
		// content view.
		gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(R.layout.screen_subject_editor, null);
		gestureOverlay.addView(inflate);
		// Both stroke colours are transparent, so gestures are recognized without being drawn over
		// the form.
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);

	    // Loaded before setContentView; on failure finish is called, but the rest of onCreate
	    // still runs.
	    gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
	    // load returns false when the raw resource cannot be read.
	    if (!gestureLibrary.load()) {
	      finish();
	    }
	    
	    /*Initializing Image Cache Loaders*/
	    imageLoader = new AQuery(context);
		// These options apply only to the image loaded in edit mode.
		ImageOptions options = new ImageOptions();
		options.round = 8;
			
	    // Must come before the findViewById calls below, which search this view tree.
	    setContentView(gestureOverlay);
		// Slides the screen up on entry; onPause plays the reverse animation.
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);
		
		/*Initialize UI Elements*/
		subjectTitle = (TextView)findViewById(R.id.textViewforSubject);
		nameField  = (EditText)findViewById(R.id.editTextForName);
		displayNameField = (EditText)findViewById(R.id.editTextForDisplayName);
		descriptionField = (EditText)findViewById(R.id.editTextForSubjectDescription);
		pictureView = (ImageView)findViewById(R.id.imageViewForSubjectPicture);
		chooseFileButton = (Button)findViewById(R.id.buttonForChooseFile);
		scopeGroup = (RadioGroup)findViewById(R.id.radioGroup);
		publicButton = (RadioButton)findViewById(R.id.publicRadioButton);
		privateButton = (RadioButton)findViewById(R.id.privateRadioButton);
		approvalButton = (RadioButton)findViewById(R.id.byapprovalRadioButton);
		broadcastButton = (RadioButton)findViewById(R.id.broadcastRadioButton);
		allowChildrenBox = (CheckBox)findViewById(R.id.allowChildCheckBox);
		geoLocationBox = (CheckBox)findViewById(R.id.geoLocCheckBox);
		loadingContainer = (RelativeLayout)findViewById(R.id.loadingContainer);
		locationText = (TextView)findViewById(R.id.locationTextView);		
		postButton = (ImageView)findViewById(R.id.postButton);
		cancelButton = (ImageView)findViewById(R.id.cancelButton);
		cancelButton.setVisibility(View.VISIBLE);
		postButton.setVisibility(View.VISIBLE);
		
		/*Handling the different scenarios for creating and Editing a page*/
		if(getIntent().getExtras()!=null)
			screenMode = getIntent().getExtras().getString("screen");
		
		// The group stays enabled in every mode; child mode locks the individual buttons instead.
		scopeGroup.setClickable(true); 
		scopeGroup.setEnabled(true);	
	    
		// Without a "screen" extra, the default create layout is shown with the title and scope
		// taken from the layout.
		if(screenMode!=null){
			/*Handle Create Subject Action*/
			if(screenMode.equalsIgnoreCase(AppConstants.createSubjectKeyAction)){
				subjectTitle.setText(context.getResources().getString(R.string.create_new_subject_text));
			}
			/*Handle the Edit Subject Screen*/
			else if(screenMode.equalsIgnoreCase(AppConstants.editSubjectAction)){
				subjectTitle.setText(context.getResources().getString(R.string.edittext_for_edit_subject_title));
				// Edit mode expects a Subject2 cached under "edit" before this screen starts and
				// reads its fields without a null check.
				subject = (Subject2)WallActionHelper.sharedCache.get("edit");
				nameField.setText(subject.name);
				displayNameField.setText(subject.getDisplayOrName());	
				descriptionField.setText(subject.description);
				// Field index 3 of the subject image URL is passed to AQuery, which loads it
				// asynchronously into pictureView.
				imageLoader.id(pictureView).image(TibbrUtils.extractUrlField(subject.subjectImageUrl, 3),options);
				
				/*Handle the Different Scopes*/
				if(subject.scope.equalsIgnoreCase("protected")){
					// "protected" selects the approval button. Any scope other than protected,
					// private or broadcast falls back to public.
					approvalButton.setChecked(true);
				}else if(subject.scope.equalsIgnoreCase("private")){
					privateButton.setChecked(true);
				}else if(subject.scope.equalsIgnoreCase("broadcast")){
					broadcastButton.setChecked(true);
				}else{
					publicButton.setChecked(true);
				}
				/*Apply the boolean value to the CheckBox*/
				if(subject.allowChildren){
					allowChildrenBox.setChecked(true);
				}else{
					allowChildrenBox.setChecked(false);
				}
				/*Handle the Location Controls*/
				if(subject.geoLocation!=null){
					// A stored geo location checks the box and shows its place name. The check
					// happens before the listener is attached, so it does not start a new location
					// lookup.
					geoLocationBox.setChecked(true);
					locationText.setVisibility(View.VISIBLE);
					locationText.setText(subject.geoLocation.place);
				}else{
					locationText.setVisibility(View.GONE);
				}
			}
			/*Create a Subject under a parent Subject*/
			else if(screenMode.equalsIgnoreCase(AppConstants.createChildSubjectAction)){
				// In child mode the cached subject is the parent: its name goes into the title and
				// its id into parent_id in submit.
				subject = (Subject2)WallActionHelper.sharedCache.get("edit");
				subjectTitle.setText(context.getResources().getString(R.string.create_new_subject_under_this_text)+subject.name);
				/*Handle the Different Scopes*/
				if(subject.scope.equalsIgnoreCase("protected")){
					approvalButton.setChecked(true);
				}else if(subject.scope.equalsIgnoreCase("private")){
					privateButton.setChecked(true);
				}else if(subject.scope.equalsIgnoreCase("broadcast")){
					broadcastButton.setChecked(true);
				}else{
					publicButton.setChecked(true);
				}
				
				/*Setting the SubChild in Same scope of parent subject*/
				approvalButton.setClickable(false);
				// All four buttons are made unclickable, so the child keeps the parent's scope
				// chosen above.
				privateButton.setClickable(false);
				broadcastButton.setClickable(false);
				publicButton.setClickable(false);
			}			
		}
		cancelButton.setOnClickListener(clickListener);
		postButton.setOnClickListener(clickListener);
		chooseFileButton.setOnClickListener(clickListener);
		
		/*Ask for the location permission before updating the location controls*/
		geoLocationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Runs on both checking and unchecking, so unchecking also needs the permission
				// before location updates can stop.
				if (PermissionHelper.isGranted(UICreateSubject.this, "android.permission.ACCESS_FINE_LOCATION")) {
					updateLocation();
				} else {
					// Request code 122 is answered in onRequestPermissionsResult, which calls
					// updateLocation once permission is granted.
					PermissionHelper.requestPermission(UICreateSubject.this, "android.permission.ACCESS_FINE_LOCATION",
							122,
							R.string.activity_main_rational_location_permission);
				}
			}
		});

	}
	
	/* (non-Javadoc)
	 * @see android.gesture.GestureOverlayView.OnGesturePerformedListener#onGesturePerformed(android.gesture.GestureOverlayView, android.gesture.Gesture)
	 */
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Predictions come from the library loaded in onCreate.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		// Every prediction is checked, not just the best one, so any "swipe" match scoring above
		// 1.0 closes the screen.
		for (Prediction prediction : predictions.toArray(new Prediction[0])) {
			double accuracy = prediction.score;
			// We want at least some confidence in the result.
			if ((accuracy > 1.0) && (prediction.name.toString().equalsIgnoreCase("swipe"))) {
				// finish may run more than once if several predictions qualify.
				finish();
			}
		}
	}
	
	@Override
	protected void onPause() {
		// Set before super.onPause so the closing screen slides down.
		overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result means the permission request was interrupted, so nothing is done.
		if (grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			// 122 is the location request made by the geo-location checkbox listener.
			case 122:
				// Only the first result is read because the request asked for a single permission.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					updateLocation();
				} else {
					Toast.makeText(UICreateSubject.this, R.string.activity_create_subject_location_permission_denied, Toast.LENGTH_LONG).show();
					// Shows a further denied notice for the location permission, on top of the
					// toast above.
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
							R.string.activity_create_subject_location_permission_denied,
							0);
				}
				break;
			// 128 is answered by starting the camera through imageChooser once every requested
			// permission is granted.
			case 128:
				if (PermissionHelper.allGranted(grantResults)) {
					// imageChooser is the picker created by the last choose-file tap.
					imageChooser.captureImage();
				} else {
					PermissionHelper.showDeniedPermissions(this, permissions);
				}
				break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/** Handles the Activity results and shows the image that the user selected as the subject picture */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is handled only with RESULT_OK; request code 2 is handled below for every
		// result code.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			//Pick a File
			if(requestCode==1){
				// The picked item's content URI, resolved to a file path through the MediaStore
				// DATA column.
				Uri selectedImage = data.getData();
				if(selectedImage!=null){
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					// managedQuery ties the cursor to the activity's lifecycle.
					Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
					if(cursor!=null){
						int col = cursor.getColumnIndexOrThrow(filePathColumn[0]);
						// Only the first row is read.
						cursor.moveToNext();
						if(!cursor.isNull(col)){
							String s = cursor.getString(col);
							// Keeps the last path segment with its slash, e.g. "/DCIM/IMG_1.jpg"
							// gives "/IMG_1.jpg". This becomes imageName even when a rotated copy
							// is uploaded.
							String lastPath = s.substring(s.lastIndexOf("/"),s.length());
							// Here rotation happens before the size check, so a rotated copy,
							// which is decoded at one eighth scale, is the file measured and
							// uploaded.
							fixImageOrientation(s);
							if(rotatedFile!=null)
								s = rotatedFile.getAbsolutePath();
							// File.length gives the size in bytes, or 0 if the file cannot be
							// read.
							double fileSizeBytes = new File(s).length();
							// The size rounds up to whole MB. 1,900,000 bytes gives 2 and is
							// rejected by the 1 MB limit, while 1,048,576 bytes gives 1 and passes.
							long bytesToMB = (long)Math.ceil(fileSizeBytes/(1024*1024));
						    // The string round trip leaves the value unchanged and throws
						    // NumberFormatException above Integer.MAX_VALUE.
						    long mb = Integer.parseInt(String.valueOf(bytesToMB));
						    // With maxAttachmentMb at 1, a file of 1,048,577 bytes rounds up to 2
						    // and is rejected.
						    if(mb > maxAttachmentMb){						    	
									Toast.makeText(context, R.string.exception_raised_attaching_file_error_text,Toast.LENGTH_SHORT).show();
							}else{
								/*Replace the ImageView with the File Attachment*/
								pictureView.setImageBitmap(decodeScaledBitmap(getThumbnailSize(), getThumbnailSize(),s));
								// Name and path are stored only after the image passes the size
								// check, so a rejected file leaves the previous choice in place.
								imageName = lastPath;
								imagePath = s;
							}
						}
					}
					else{
						Toast.makeText(this, context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),Toast.LENGTH_SHORT).show();
					}		
				}
			}			
		}	
		//Capture the Image
		if(requestCode == 2){
			if (resultCode == RESULT_OK) {
				// capturedImageUri is static on MediaPicker and is set when the camera is
				// launched.
				if(MediaPicker.capturedImageUri!=null){
					//come here from Camera save data
					String capturedImagePath = TibbrUtils.getPathFromUri(MediaPicker.capturedImageUri,this);
					// The same last-segment rule as the pick path, e.g. "/IMG_2.jpg".
					String lastPath = capturedImagePath.substring(capturedImagePath.lastIndexOf("/"),capturedImagePath.length());
					
					/*Handling the maximum Attachment Size*/
					double fileSizeBytes = new File(capturedImagePath).length();
					// Same whole-MB rounding as the pick path, but here it measures the original
					// capture before any rotation.
					long bytesToMB = (long)Math.ceil(fileSizeBytes/(1024*1024));
				    long mb = Integer.parseInt(String.valueOf(bytesToMB));
				    if(mb > maxAttachmentMb){						    	
							Toast.makeText(context, R.string.exception_raised_attaching_file_error_text,Toast.LENGTH_SHORT).show();
					}else{
						// Rotation runs only after the capture passes the size limit.
						fixImageOrientation(capturedImagePath);
						if(rotatedFile!=null)
							capturedImagePath = rotatedFile.getAbsolutePath();
						pictureView.setImageBitmap(decodeScaledBitmap(getThumbnailSize(), getThumbnailSize(),capturedImagePath));
						imageName = lastPath;
						imagePath = capturedImagePath;
					}								
				}			
			}else if(resultCode == RESULT_CANCELED){
				// A cancelled capture removes the pending MediaStore entry for the photo before
				// telling the user.
				if(MediaPicker.capturedImageUri!=null)
					getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
				Toast.makeText(this, getString(R.string.picture_not_taken_error_text),Toast.LENGTH_SHORT).show();
			}else{
				getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
				Toast.makeText(this, getString(R.string.picture_not_taken_error_text),Toast.LENGTH_SHORT).show();
			}
			// Closes any activity this screen started with request code 2, whatever the result.
			finishActivity(2);
		}
	}
	
	/** Fixing the Image Orientation and saving a rotated copy to storage */
	private Bitmap scaledBitmap,rotatedBitmap;
	/**
	 * Set only when fixImageOrientation writes a rotated copy; callers read it right after the
	 * call to choose the path.
	 */
	private File rotatedFile;
	private FileOutputStream fileStream;
	private ExifInterface exifInfo;
	private void fixImageOrientation(String filePath) {
		// Reset first so a stale copy from an earlier image is never used when this image needs no
		// rotation.
		rotatedFile = null;
		try {
			// Reads the EXIF data from the original file on disk.
			exifInfo = new ExifInterface(filePath.toString());
			// Only orientation tags 3, 6 and 8 trigger a rewrite, rotated by 180, 90 and 270
			// degrees. A missing tag makes parseInt throw, and that exception is caught below.
			if(Integer.parseInt(exifInfo.getAttribute(ExifInterface.TAG_ORIENTATION))==3 ||
				Integer.parseInt(exifInfo.getAttribute(ExifInterface.TAG_ORIENTATION))==8 ||
				Integer.parseInt(exifInfo.getAttribute(ExifInterface.TAG_ORIENTATION))==6){	
				
				/*Convert the Image to Bitmap*/
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at one eighth of each dimension, e.g. 4000x3000 becomes 500x375. The
				// rotated copy is then written at that size.
				options.inSampleSize = 8;
				options.inScaled = true;
				// Decoded at reduced size, so the rotated copy is smaller than the original in
				// pixels.
				scaledBitmap = BitmapFactory.decodeFile(filePath,options);
				
				Matrix matrix = new Matrix();
				// Read again here because the check above did not keep the value.
				int orientation = Integer.parseInt(exifInfo.getAttribute(ExifInterface.TAG_ORIENTATION));
				// Tag 3 turns 180 degrees, 8 turns 270, and 6, the remaining case, turns 90.
				matrix.postRotate(orientation == 3 ? 180 : (orientation == 8 ? 270 : 90));
				rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
						scaledBitmap.getHeight(), matrix, true);
				
				/*Save the rotated file as a copy in the cache directory*/
				rotatedFile = new File(getCacheDir(), new File(filePath).getName());
				 // Named after the original file, so a later image with the same name overwrites
				 // this copy in the cache directory.
				 fileStream = new FileOutputStream(rotatedFile);
				 // PNG is lossless, so the quality value 100 has no effect, and a .jpg name can
				 // hold PNG data.
				 rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
				 fileStream.flush();
				 fileStream.close();
				 
				 /*Add the image back to Gallery*/
				 MediaStore.Images.Media.insertImage(getContentResolver(),
						 rotatedFile.getAbsolutePath(),rotatedFile.getName(), rotatedFile.getName());
			}
	   } catch (IOException e) {
			// Any read or write failure falls back to the original path by clearing rotatedFile.
			rotatedFile = null;
			e.printStackTrace();
	   } catch (NumberFormatException e) {
			/*The image has no orientation tag*/
			e.printStackTrace();
	   }
		
	}

	/** Scaling the Bitmaps for Thumbnails */
	private static Bitmap decodeScaledBitmap(int requiredWidth, int requiredHeight, String path) {
		// Decode bounds only
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the width and height into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		BitmapFactory.decodeFile(path, options);
	
		// Calculate sample size
		int sampleSize = 0;
		// outHeight and outWidth hold the source size from the bounds pass.
		final int sourceHeight = options.outHeight;
		final int sourceWidth = options.outWidth;
		// An image no larger than the target on either side keeps sampleSize 0, which
		// BitmapFactory treats as 1, so it is decoded at full size.
		if (sourceHeight > requiredHeight || sourceWidth > requiredWidth){
			// The shorter side sets the ratio. A 2000x1000 source with a 520 target gives
			// round(1000/520) = 2, so it decodes at 1000x500.
			if (sourceWidth > sourceHeight){
		        sampleSize = Math.round((float)sourceHeight / requiredHeight);
		    } else {
		        sampleSize = Math.round((float)sourceWidth / requiredWidth);
		    }
		}
	
		// Decode a scaled version for display
		options.inJustDecodeBounds = false;
		// The same options object is reused, so only these two fields change between the passes.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
	
	/** Thumbnail size in pixels (260dp) */
	private int getThumbnailSize(){
		// 260 dp in pixels, truncated to an int: 520 at density 2.0 and 780 at density 3.0.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260.0f, context.getResources().getDisplayMetrics());
		return pixels;
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		// Sent first, so the spinner is hidden on every failure, including the certificate case.
		responseHandler.sendEmptyMessage(0);
		if(result!=null && request!=null && request.getRequestTag()!=null){
			// The failure result is cast to Exception, so any other type would throw here.
			Exception e = (Exception)result;
			if(e!=null && e.getMessage()!=null)
			{
				// The dialog appears only for a "No peer certificate" message on a request tagged
				// AppConstants.createSubjectAction, the tag submit passes to execute in every
				// mode.
				if(e.getMessage().contains("No peer certificate") && request.getRequestTag().equals(AppConstants.createSubjectAction)){
					responseHandler.sendEmptyMessage(certificateErrorCode);
				}
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		// A message with code 1, which makes responseHandler hide the spinner and finish the
		// screen.
		Message message = new Message();
		message.what = finishMessageCode;
		// Posted rather than handled directly, so the views are changed on the handler's thread.
		responseHandler.sendMessage(message);		
	}
}
