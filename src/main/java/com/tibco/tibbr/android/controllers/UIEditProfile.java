/*
 * Shows the logged-in user's profile in an edit form and saves changes to it. Loading is a chain:
 * onCreate starts a GET for per-field edit permissions, and onRequestFinished turns that answer
 * into metaDetail and asks the handler to load the person record. A successful person load makes
 * the handler lock the non-editable fields, fill in the rest and wire up the picture and save
 * buttons. Saving posts every field plus any picked picture; the handler then stores the returned
 * values in AppSettings, starts or stops the auto check-in service, broadcasts the change and
 * closes the screen. Request callbacks reach the UI only through handler messages, whose codes
 * share one number space with the retry codes.
 */
package com.tibco.tibbr.android.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.ProfileEditPermissions;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.chat.AutoCheckInService;
import com.tibco.tibbr.android.chat.IAutoCheckInService;
import com.tibco.tibbr.android.controllers.helpers.UriHelper;
import com.tibco.tibbr.android.request.WallBannerRequest;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * UIEditProfile Class  - Provides code behind for the Edit Profile page
 * and allows editing and updating the user's personal information.
 * </p>
 * 
 */
public class UIEditProfile extends Activity implements IRequestDelegate {

	/**
	 * The activity itself, used as the Context for helpers, dialogs, requests and toasts
	 * throughout the class.
	 */
	public Context context = this;
	/**
	 * Supplies dpToPx for the preview size and logout for the retry dialog's No button.
	 */
	private TibbrUtils displayHelper = new TibbrUtils(context);
	/**
	 * Kept as a field because the handler reads wallUser from this request when a messageRefresh
	 * arrives.
	 */
	private WallBannerRequest profileRequest;
	/**
	 * Created in onCreate and incremented once per activity result, giving each picked file its
	 * key in selectedFileMap.
	 */
	private AtomicInteger requestCounter;
	
	/**
	 * These three codes serve both as handler message codes and as the selector showRetryDialog
	 * uses to decide which request to run again.
	 */
	private int loadProfileCode = 101;
	private int saveProfileCode = 102;
	private int metaDetailCode = 103;
	
	/**
	 * Name and path of the last picked picture; saveProfile attaches the picture only when both
	 * are non-null, so they stay null until a pick succeeds.
	 */
	private  String selectedFileName;
	private String selectedFilePath;
	/**
	 * Overwritten on every fixImageOrientation call; the two bitmaps hold the decoded and turned
	 * images of the last rotated file.
	 */
	private ExifInterface exifInterface;
	private Bitmap sourceBitmap;
	private Bitmap rotatedBitmap;

	/**
	 * Created once in onCreate and later used for unbindService in onDestroy.
	 */
	private ServiceConnection autoCheckInConnection;
	/**
	 * Starts from the saved geolocation setting and is flipped by taps on the check-in icon, but
	 * is written back to AppSettings only after a successful save.
	 */
	private boolean autoCheckInEnabled;
	
	private ImageView profileImageView;
	private Button changeProfileButton;
	private Button saveButton;
	private EditText aboutEditText;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText titleEditText;
	private EditText departmentEditText;
	private EditText companyEditText;
	private EditText workPhoneEditText;
	private EditText mobileEditText;
	private EditText officeNoEditText;
	private EditText locationEditText;
	private EditText emailEditText;
	private ImageView autoCheckInImageView;
	
	/**
	 * Loading overlay shown by both load methods; every handler message hides it again, including
	 * message 0.
	 */
	public RelativeLayout loadingContainer;
	public TextView loadingText;
	/**
	 * Set each time the picker is opened and cleared by showSelectedImage, so only the first
	 * picture result after opening the picker draws a preview.
	 */
	private boolean imageLoadPending;
	private ImageView backButton;
	
	/**
	 * Created each time the picker is opened; permission code 128 reuses whichever instance was
	 * created last.
	 */
	private MediaPicker imagePicker;
	/**
	 * Filled from profileRequest.wallUser on messageRefresh and used to populate the form.
	 */
	private User userProfile;
	private AQuery imageLoader;
	
	/**
	 * Built from the META_DETAIL response; stays null if that request fails, and then no field is
	 * locked.
	 */
	private ProfileEditPermissions metaDetail;

	/**
	 * ArrayList to hold paths of images that were already selected
	 */
	ArrayList<String> selectedFilePaths = new ArrayList<String>();

	/**
	 * Map to hold selected file names and paths by selection index
	 */
	HashMap<Integer, HashMap<String, String>> selectedFileMap = new HashMap<Integer, HashMap<String, String>>();

	
	/**
	 * All handler codes (1 to 4 here, plus 101 to 103) are distinct, so a single switch on
	 * msg.what can route them; 0 matches nothing and only hides the loading overlay.
	 */
	private final int messageRefresh = 1;
	private final int messageSaved = 2;
	public final int messageProfileChanged = 3;
	public final int messageLoadMeta = 4;

	/**
	 * Used for bindService in onCreate and for startService or stopService after a save.
	 */
	Intent autoCheckInIntent;

	/**
	 * Non-null only between the connected and disconnected callbacks of autoCheckInConnection.
	 */
	IAutoCheckInService autoCheckInService;
	
	/**
	 * OnClick Listener for the Edit Profile buttons
	 */
	private OnClickListener clickListener = new OnClickListener() {
		// Registered on the check-in icon in onCreate, and on the change-picture and save buttons
		// only after the profile has loaded, so those two buttons do nothing before that.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.changeProfileButton:
				// Without storage permission the picker is not opened; the request goes out with
				// code 132, and onRequestPermissionsResult opens the picker once access is
				// granted.
				if (PermissionHelper.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					imageLoadPending = true;
					imagePicker = new MediaPicker(context, UIEditProfile.this);
					imagePicker.showOptions();

				} else {
					PermissionHelper.requestPermission(UIEditProfile.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 132, R.string.activity_main_rational_write_media_permission);
				}
				break;
			case R.id.autocheckinImageView:
				// Changes only the flag and the icon; the service and the stored setting change
				// only after a successful save.
				if (autoCheckInEnabled) {
					autoCheckInEnabled = false;
					autoCheckInImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_location_normal_post_bar_new));
				} else {
					autoCheckInEnabled = true;
					autoCheckInImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_location_select_post_bar_new));
				}
				break;
			case R.id.cancelMessageButton:

				// Values are trimmed first, so a first name of only spaces counts as empty; the
				// dialog's OK button just closes it and nothing is sent.
				if(firstNameEditText.getText().toString().trim().equalsIgnoreCase("")){
					AlertDialog.Builder builder = new AlertDialog.Builder(UIEditProfile.this);
					builder.setMessage(getString(R.string.empty_First_Name_error_text))
					.setCancelable(true)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}else if(lastNameEditText.getText().toString().trim().equalsIgnoreCase("")){
					AlertDialog.Builder builder = new AlertDialog.Builder(UIEditProfile.this);
					builder.setMessage(getString(R.string.empty_Last_Name_error_text))
					.setCancelable(true)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					// First attempt without cache; a retry from showRetryDialog calls this again
					// with true.
					saveProfile(false);
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Writes an upright copy of the picked file to the cache when its EXIF tag says it is rotated
	 * and returns its path; files without the tag or that can't be read are left unchanged.
	 */
	private String fixImageOrientation(String filePathCaptured){
		// An IOException from reading EXIF or writing the cache copy is printed, and the unchanged
		// input path is returned.
		try {
			exifInterface = new ExifInterface(filePathCaptured.toString());
			// getAttribute returns null when there is no orientation tag, and parseInt then throws
			// the NumberFormatException caught below. Each of the three rotation tags is turned
			// by its own angle.
			if(Integer.parseInt(exifInterface.getAttribute("Orientation")) == ExifInterface.ORIENTATION_ROTATE_180
					|| Integer.parseInt(exifInterface.getAttribute("Orientation")) == ExifInterface.ORIENTATION_ROTATE_270
					|| Integer.parseInt(exifInterface.getAttribute("Orientation")) == ExifInterface.ORIENTATION_ROTATE_90){

				BitmapFactory.Options options=new BitmapFactory.Options();
				// Decodes at one eighth of each side, so a 4000x3000 photo becomes 500x375, and
				// that smaller PNG is written to a copy in the cache and is also added to the
				// media store.
				options.inSampleSize=8;
				options.inScaled=true;

				sourceBitmap = BitmapFactory.decodeFile(filePathCaptured,options);
				Matrix matrix = new Matrix();
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Only the three rotation values pass the check above, so any value that is not
				// 180 or 270 here must be the 90 case.
				matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 90);
				rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,sourceBitmap.getWidth(), sourceBitmap.getHeight() , matrix, true);

				// The copy keeps the source file's name, so two picked files with the same name in
				// different folders share one cache file and the later one overwrites the earlier.
				File imagefile = new File(getCacheDir(), new File(filePathCaptured).getName());
				FileOutputStream fos = new FileOutputStream(imagefile);
				try {
					rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

					fos.flush();
				} finally {
					fos.close();
				}
				MediaStore.Images.Media.insertImage(getContentResolver(), imagefile.getAbsolutePath(), imagefile.getName(), imagefile.getName()); 
				return imagefile.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// the image has no orientation tag
			e.printStackTrace();
		}
		// Reached for upright images, for images without the tag and after errors, so callers
		// always get a usable path back.
		return filePathCaptured;
	}

	/**
	 * Method to show selected profile image 
	 * @param filePath path of the selected image
	 */
	private void showSelectedImage(String filePath) {

		// A second result that arrives without reopening the picker skips the preview but still
		// updates selectedFileName and selectedFilePath in onActivityResult.
		if(imageLoadPending) {
			imageLoadPending = false;
			Bitmap profileBitmap;
			ByteArrayOutputStream imageOutputStream = null;
			/*
			 * Encode a thumbnail of the image as JPEG
			 */
			try {
				profileBitmap = TibbrUtils.scaleBitmapForThumbnail(filePath);

				imageOutputStream = new ByteArrayOutputStream();
				profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOutputStream);

				byte[] imageAsBytes = imageOutputStream.toByteArray();
			} catch (Exception e1) {
				// Any failure in the thumbnail step is printed and does not stop the preview
				// decode below.
				e1.printStackTrace();
			}

			/*
			 * Decode bitmap with scaled inSampleSize
			 */
			try
			{
				ImageView imageView = profileImageView;
				int targetWidth = displayHelper.dpToPx(100);
				int targetHeight = displayHelper.dpToPx(100);

				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// This first decode reads only the width and height into bmOptions and allocates
				// no pixels.
				bmOptions.inJustDecodeBounds = true;
				bmOptions.inPurgeable = true;

				BitmapFactory.decodeFile(filePath, bmOptions );
				int currentHeight = bmOptions.outHeight;
				int currentWidth = bmOptions.outWidth;

				int scaleFactor = 0;
				// The shorter side sets the factor: with a target of 200 pixels, a 4000x3000 photo
				// gives round(3000/200) = 15, while a photo within the target on both sides leaves
				// 0.
				if (currentHeight > targetHeight || currentWidth > targetWidth)   
				{  
					// Scale Down bitmap
					if (currentWidth > currentHeight)  
					{  
						scaleFactor = Math.round((float) currentHeight / (float) targetHeight);  
					}
					else  
					{  
						scaleFactor = Math.round((float) currentWidth / (float) targetWidth);  
					}
				}

				// Decode bitmap with inSampleSize set
				bmOptions.inJustDecodeBounds = false;
				// A sample size of 0 is treated by the decoder as 1, so small images are decoded
				// at full size.
				bmOptions.inSampleSize = scaleFactor;

				Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);

				imageView.setImageBitmap(bitmap);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			catch(OutOfMemoryError e) 
			{
				// Running out of memory leaves the previous picture in place and shows a toast
				// instead of ending the activity.
				System.gc();
				Toast.makeText(context, context.getString(R.string.large_file_error_text), Toast.LENGTH_SHORT).show();
			}
			finally
			{
				// Runs after every drawn preview; onActivityResult adds the new path right after
				// this, so the duplicate check compares only against paths added since the last
				// preview.
				selectedFilePaths.clear();
			}    

		}

	}

	/**
	 * Method to Show retry dialog for failed user operations  
	 * @param requestCode code of the failed operation
	 */
	public void showRetryDialog(final int requestCode)
	{
		try
		{

			// Not cancelable, so the user must pick Yes to retry or No to log out.
			final AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(context);
			confirmationDialog.setCancelable(false);
			confirmationDialog.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
			confirmationDialog.setMessage(context.getString(R.string.server_certificate_error_dialog_message));


			confirmationDialog.setPositiveButton(context.getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, int which) {
					// Each retry runs with cache enabled; loadProfileCode reruns the person
					// request and metaDetailCode reruns the edit-permission request, matching how
					// onRequestFailed assigns the codes.
					if(requestCode == loadProfileCode)
						loadMetaData(true);
					else if(requestCode == saveProfileCode)
						saveProfile(true);
					else if(requestCode == metaDetailCode)
						loadProfileDetail(true);
					dialog.dismiss();
				}
			});

			confirmationDialog.setNegativeButton(context.getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() { 

				public void onClick(final DialogInterface dialog, int which) {
					// Declining the retry logs the user out rather than just closing the dialog.
					displayHelper.logout(context);
					dialog.dismiss();
				}
			});

			confirmationDialog.show();

		}
		catch(WindowManager.BadTokenException windowManagerException)
		{
			windowManagerException.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public void loadProfileDetail(boolean withCache)
	{
		// Brought to the front so the overlay covers the form while the request runs.
		loadingContainer.setVisibility(View.VISIBLE);

		// bring the loading indicator to the front

		loadingContainer.bringToFront();
		

		// Built for the logged-in user id read from AppSettings, then expanded to a full URL.
		String url = ApiUrls.buildProfileDetailUrl(AppSettings.getLoggedInUserId());
		url = TibbrUtils.buildFullUrl(url);

		
		// A GET with no body; its answer arrives in onRequestFinished or onRequestFailed, where
		// the "META_DETAIL" tag routes it.
		FormSubmitTask formSubmitTask = new FormSubmitTask(context);
		formSubmitTask.cacheable = withCache;
		formSubmitTask.httpMethod = "GET";
		formSubmitTask.delegate = this;
		// The third argument is the tag that onRequestFinished, onRequestFailed and the retry
		// mapping compare against.
		formSubmitTask.execute(url, null, "META_DETAIL");
	}
	/**
	 * Loads the logged-in user's person details from the server.
	 */
	public void loadMetaData(boolean withCache)
	{
		loadingContainer.setVisibility(View.VISIBLE);

		// bring the loading indicator to the front

		loadingContainer.bringToFront();
		

		// The person URL for the same logged-in user id, expanded to a full URL like the
		// permissions URL.
		String url = ApiUrls.buildPersonUrl(AppSettings.getLoggedInUserId());
		url = TibbrUtils.buildFullUrl(url);

		// This activity is passed both as the context and as the delegate, so its result comes
		// back through onRequestFinished.
		profileRequest = new WallBannerRequest(context,this);
		profileRequest.useCache = withCache;
		profileRequest.delegate = this;
		// onRequestFailed recognizes this request by comparing its tag with personInfoComponent;
		// any other finished request that is not a save or META_DETAIL and returns 200 or 201
		// triggers messageRefresh.
		profileRequest.endpoint = AppConstants.personInfoComponent;
		profileRequest.execute(url);

	}
	 /**
     * Method to allow saving the profile information
     */
    public void saveProfile(boolean withCache)
    {
		// The update targets the logged-in user's URL; the result returns tagged
		// "EDITPROFILEREQUEST".
		String url = ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId());
		url = TibbrUtils.buildFullUrl(url);
		
		ProfileUpdateRequest profileUpdateRequest = new ProfileUpdateRequest(context);
		profileUpdateRequest.useCache = withCache;
		profileUpdateRequest.delegate = this;
		
		// Attaches the picked picture under user[profile_image] only when a pick has set both
		// values; otherwise only text fields are sent.
		if(selectedFileName != null && selectedFilePath != null){
			profileUpdateRequest.setCredentials("user[profile_image]", selectedFilePath ,selectedFileName);
	}
		
		// Every field is sent trimmed, including fields locked by metaDetail, which still hold the
		// values loaded from the server.
		List <BasicNameValuePair> nameValuePairs = new ArrayList <BasicNameValuePair> ();
		nameValuePairs.add(new BasicNameValuePair("user[description]",aboutEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[first_name]",firstNameEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[last_name]",lastNameEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[title]",titleEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[company]",companyEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[location]",locationEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[email]",emailEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[department]",departmentEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[mobile]",mobileEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[office]", officeNoEditText.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("user[phone]", workPhoneEditText.getText().toString().trim()));

		// Executes with the URL, the form pairs and the tag that onRequestFinished and
		// onRequestFailed match.
		profileUpdateRequest.execute(new Object[] { url, nameValuePairs, "EDITPROFILEREQUEST" });
	}
	
	/**
	 * Receiver of the selected image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent images) {
		/*
		 * Call the parent activity result method
		 */
		super.onActivityResult(requestCode, resultCode, images);

		String fileName;
		String filePath = "";
		int index =  0;
		HashMap<String, String> fileMap = new HashMap<String, String>();
	

		// Incremented for every activity result, including ones that match no branch, so keys in
		// selectedFileMap can skip numbers.
		index =  requestCounter.incrementAndGet();

		// Request code 3 returns a name and path as extras; codes 1 and 2 below handle a gallery
		// URI and a camera capture.
		if (resultCode == RESULT_OK && requestCode == 3 && images.hasExtra("fileName") && images.hasExtra("filePath")) {

			/*
			 * Get the name and Path of the file
			 */
			fileName = images.getStringExtra("fileName");
			// Rotation is only attempted when the name contains one of four extensions; the test
			// is case-sensitive, so "a.JPG" keeps its original orientation.
			filePath = images.getStringExtra("filePath");

			/*
			 * Rotate the image bitmap based on EXIF Data
			 */
			if(fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") || fileName.contains("gif")){
				filePath = fixImageOrientation(filePath);
			}
			
			/*
			 * Strip everything up to and including /mnt from the path
			 */
			if(filePath.contains("/mnt")){
				// Removes everything up to and including the first "/mnt", for example
				// "/mnt/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg".
				filePath = filePath.substring(filePath.indexOf("/mnt")+4);
			}
			
			// Recorded even when the path is a repeat, so the next save uses this pick whether or
			// not a preview is shown.
			selectedFileName = fileName;
			selectedFilePath = filePath;
			
			// Repeats are recorded in neither selectedFileMap nor the preview, and only raise a
			// toast.
			if(!selectedFilePaths.contains(filePath)){
				fileMap.put("fileName", fileName);
				fileMap.put("filePath", filePath);
				selectedFileMap.put(index, fileMap);

				showSelectedImage(filePath);
			} 
			else{
				Toast.makeText(context, getString(R.string.file_selected_already_error_text), Toast.LENGTH_SHORT).show();
			}

			/*
			 * Add the path to the list of previously selected images
			 */
			selectedFilePaths.add(filePath);
			
		}

		/*
		 * Activity result from picking photo on phone
		 */
		if (resultCode == RESULT_OK && requestCode == 1) {
			// Stays empty if the pre-KitKat query finds nothing, or becomes null when no rule
			// below can resolve the URI.
			String selected = "";
			String[] projection;
			Uri uri = images.getData();

			if (uri != null) {
				// Before KitKat the path is read directly from the "_data" column of the picked
				// URI.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					projection = new String[] { "_data" };

					Cursor cursor = managedQuery(uri, projection, null, null, null);

					if (cursor != null) {
						int column_index = cursor
								.getColumnIndexOrThrow(projection[0]);
						// Moves from before the first row onto the first row, the only one read.
						cursor.moveToNext();
						/*
						 * Get the filePath of the selected image
						 */
						if (!cursor.isNull(column_index))
							selected = cursor.getString(column_index);
					}
				}
				else
				{
					/*
					 * Resolve the file path from document, content or file URIs
					 */
					Context appContext = context;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(appContext, uri)) {
						// External storage document ids look like "primary:DCIM/a.jpg"; only the
						// primary volume is mapped, giving the external storage directory plus
						// "/DCIM/a.jpg", and other volumes give null.
						if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
							String[] split = DocumentsContract.getDocumentId(uri).split(":");
							if ("primary".equalsIgnoreCase(split[0])) {
								// Any document id without a colon makes split[1] throw here, and
								// that error is not caught in this method.
								selected = Environment.getExternalStorageDirectory() + "/" + split[1];
							} else {
								selected = null;
							}
						} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
							// Download ids are parsed as numbers and appended to the public
							// downloads URI; a non-numeric id gives null instead of a path.
							String documentId = DocumentsContract.getDocumentId(uri);
							try {
								selected = UriHelper.getDataColumn(appContext,
										ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
										Long.valueOf(documentId)), null, null);
							} catch (NumberFormatException e) {
								selected = null;
							}
						} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
							// Media document ids look like "image:42"; the prefix picks the image,
							// video or audio table and the number is matched against _id.
							String[] split = DocumentsContract.getDocumentId(uri).split(":");
							String type = split[0];
							Uri contentUri = null;
							if ("image".equals(type)) {
								contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							} else if ("video".equals(type)) {
								contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							} else if ("audio".equals(type)) {
								contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
							}
							selected = UriHelper.getDataColumn(appContext, contentUri, "_id=?", new String[] { split[1] });
						} else {
							selected = null;
						}
					} else if ("content".equalsIgnoreCase(uri.getScheme())) {
						// Plain content and file URIs are handled after document URIs: content
						// goes through the data column, and file uses the URI's own path.
						selected = UriHelper.getDataColumn(appContext, uri, null, null);
					} else if ("file".equalsIgnoreCase(uri.getScheme())) {
						selected = uri.getPath();
					} else {
						selected = null;
					}
				}

				// An unresolved URI leaves selected empty or null, and then nothing is recorded,
				// previewed or reported.
				if (selected != "" && selected != null) {
					/*
					 * Get the name of the selected file
					 */
					fileName = selected.substring(selected.lastIndexOf("/") + 1, selected.length());
					
					// Unlike result code 3, gallery picks are always passed through rotation,
					// whatever their extension.
					selected = fixImageOrientation(selected);

					/*
					 * Strip everything up to and including /mnt from the path
					 */
					if (selected.contains("/mnt")) {
						// Same "/mnt" stripping as for result code 3, applied after rotation so a
						// cache path is treated the same way.
						selected = selected.substring(selected.indexOf("/mnt") + 4);
					}
					
					// As with result code 3, the pick replaces the picture that the next save will
					// upload, even if it is a repeat.
					selectedFileName = fileName;
					selectedFilePath = selected;
					

					/*
					 * Check if the image is already selected or not. Only show the image if there isn't the same selected
					 */
					if(!selectedFilePaths.contains(selected))
					{
						fileMap.put("fileName", fileName);
						fileMap.put("filePath", selected);
						selectedFileMap.put(index, fileMap);
						// Map entry and preview happen only for a path not seen since the last
						// drawn preview.
						showSelectedImage(selected);
					} 
					else
					{
						Toast.makeText(context, getString(R.string.file_selected_already_error_text), Toast.LENGTH_SHORT).show();
					}
					/*
					 * Add the path to the list of previously selected images
					 */
					selectedFilePaths.add(selected);
				} 

			} else 
			{
				Toast.makeText(context, context.getString(R.string.an_error_occurred_while_reading_a_file_error_text), Toast.LENGTH_SHORT).show();
			}
		}
		if (requestCode == 2) {
			String selected = "";

			/*
			 * Activity result from the capturing a new photo on phone
			 */
			if (resultCode == Activity.RESULT_OK) {

				/*
				 * Get data from the final captured image 
				 */
				if (MediaPicker.capturedImageUri != null) {

					// The camera writes to the URI that MediaPicker stored; its file path is
					// resolved here and then goes through the same rotation, stripping and
					// duplicate steps as a gallery pick.
					selected = TibbrUtils.getPathFromUri(MediaPicker.capturedImageUri, this);
					/*
					 * Get the name of the selected file
					 */
					fileName = selected.substring(
							selected.lastIndexOf("/") + 1, selected.length());
					
					// Capture results are always passed through rotation, since the camera's EXIF
					// tag decides the stored orientation.
					selected = fixImageOrientation(selected);
					
					/*
					 * Strip everything up to and including /mnt from the path
					 */
					if (selected.contains("/mnt")) {
						selected = selected.substring(selected.indexOf("/mnt")+4);
					}

					selectedFileName = fileName;
					selectedFilePath = selected;
					/*
					 * Check if the image is already selected or not. Only show the image if there isn't the same selected
					 */
					if(!selectedFilePaths.contains(selected))
					{
						fileMap.put("fileName", fileName);
						fileMap.put("filePath", selected);
						selectedFileMap.put(index, fileMap);
						showSelectedImage(selected);
					} 
					else
					{
						Toast.makeText(context, getString(R.string.file_selected_already_error_text), Toast.LENGTH_SHORT).show();
					}
					/*
					 * Add the path to the list of previously selected images
					 */
					selectedFilePaths.add(selected);
				} 

			} else if (resultCode == Activity.RESULT_CANCELED) {
				/*
				 * Clean up empty record state if process is cancelled
				 */
				if (MediaPicker.capturedImageUri != null)
					getContentResolver().delete(MediaPicker.capturedImageUri, null,null);
				// When the capture is cancelled, the record at capturedImageUri, if any, is
				// deleted so that no empty picture entry remains.
				Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			} else 
			{
				/*
				 * Clean up empty record state
				 */
				getContentResolver().delete(MediaPicker.capturedImageUri, null,null);
				// Any other result code also deletes the capture record and shows the same toast.
				Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}

			// Runs for every result with code 2, whichever branch above was taken.
			finishActivity(2);
		}

	}


	/*******************************************************************************************
	 *                               Lifecycle Cycle Event Implementations
	 ********************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// onCreate binds the views, starts the permission-then-person load chain, binds the
		// check-in service and registers the location-update receiver.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_edit_profile);

		
		profileImageView = (ImageView) findViewById(R.id.profileImage);
		changeProfileButton = (Button) findViewById(R.id.changeProfileButton);
		aboutEditText = (EditText) findViewById(R.id.aboutEditText);
		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		titleEditText = (EditText) findViewById(R.id.titleEditText);
		departmentEditText = (EditText) findViewById(R.id.departmentEditText);
		companyEditText = (EditText) findViewById(R.id.companyEditText);
		workPhoneEditText = (EditText) findViewById(R.id.workPhoneEditText);
		mobileEditText = (EditText) findViewById(R.id.mobileEditText);
		officeNoEditText = (EditText) findViewById(R.id.officeNoEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		locationEditText = (EditText) findViewById(R.id.locationEditText);
		autoCheckInImageView = (ImageView) findViewById(R.id.autocheckinImageView);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		((TextView)findViewById(R.id.screen_title_textView)).setText(R.string.edit_profile_text);
		// The view with the cancel id is relabeled as Save and shown, and the click listener's
		// cancelMessageButton case is the save path.
		saveButton =(Button) findViewById(R.id.cancelMessageButton);

		// AQuery loads the profile picture URL into profileImageView once the person record
		// arrives.
		imageLoader = new AQuery(context);
		// Must exist before any activity result arrives, because onActivityResult increments it
		// first.
		requestCounter = new AtomicInteger();

		saveButton.setVisibility(View.VISIBLE);

		saveButton.setText(context.getResources().getString(R.string.save_button));
		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		
		// First step of the chain; the person request starts only after this one finishes or
		// fails, when messageLoadMeta reaches the handler.
		loadProfileDetail(false);
		// The same intent is reused later to start or stop the service after a save.
		autoCheckInIntent = new Intent(context, AutoCheckInService.class);

		try {

			// The connection stores the binder interface on connect and clears it on disconnect,
			// so the save path sees a live service only while bound.
			if (autoCheckInConnection == null){
				autoCheckInConnection = new ServiceConnection(){
					public void onServiceConnected(ComponentName className,
							IBinder service) {
						autoCheckInService = IAutoCheckInService.AutoCheckInStub.asInterface(service);			
					}
					public void onServiceDisconnected(ComponentName className) {
						autoCheckInService = null;
					}

				};
			}
			/*
			 * Bind to the auto check-in service using the connection
			 */
			bindService(autoCheckInIntent, autoCheckInConnection, Context.BIND_AUTO_CREATE);
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Sets the icon and the flag from the stored geolocation setting, so the icon shows the
		// current state before any tap.
		if(AppSettings.isAllowedGeoLocation()){
			autoCheckInEnabled = true;
			autoCheckInImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_location_select_post_bar_new));
		}else{
			autoCheckInEnabled = false;
			autoCheckInImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_location_normal_post_bar_new));
		}

		// Only the icon gets its listener here; the picture and save buttons get theirs after the
		// profile loads.
		autoCheckInImageView.setOnClickListener(clickListener);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
		// Registered with the app broadcast permission, so only senders that hold it reach
		// profileChangeReceiver; it is unregistered in onDestroy.
		this.registerReceiver(profileChangeReceiver,filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
	}

	@Override
	protected void onDestroy() {
		// Unregistering and unbinding are wrapped together, so if unregisterReceiver throws,
		// unbindService is skipped and the error is only printed.
		super.onDestroy();
		try{
			this.unregisterReceiver(profileChangeReceiver);
			if (autoCheckInConnection != null) {
				unbindService(autoCheckInConnection);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Created during activity construction on the main thread, so every message, including those
	 * posted from request callbacks, runs on the UI thread where views can be changed.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			/*
			 * Show a messages based on message codes
			 */

			if(loadingContainer != null){
				// Runs for every message code, so even message 0 or an unmatched code hides the
				// loading overlay.
				loadingContainer.setVisibility(View.GONE);
			}
			
			if(msg.what == messageRefresh)
			{
				// The person request keeps the parsed user, which is copied here; if the request
				// field is null, any user from an earlier refresh stays.
				if(profileRequest != null)
					userProfile = profileRequest.wallUser;

				if(userProfile!=null)
				{
					
					// Each locked field gets four setters so it cannot take focus, a cursor or
					// clicks, while still showing the loaded text.
					if(metaDetail!=null){
						if(!metaDetail.descriptionEditable){
							aboutEditText.setClickable(false);
							aboutEditText.setFocusable(false);
							aboutEditText.setFocusableInTouchMode(false);
							aboutEditText.setCursorVisible(false);
						}
						
					if(!metaDetail.firstNameEditable){
						firstNameEditText.setFocusableInTouchMode(false);
						firstNameEditText.setCursorVisible(false);
						firstNameEditText.setClickable(false);
						firstNameEditText.setFocusable(false);
					}
					
					if(!metaDetail.lastNameEditable){
						lastNameEditText.setFocusableInTouchMode(false);
						lastNameEditText.setCursorVisible(false);
						lastNameEditText.setClickable(false);
						lastNameEditText.setFocusable(false);
					}
					
					if(!metaDetail.titleEditable){
						titleEditText.setClickable(false);
						titleEditText.setFocusable(false);
						titleEditText.setFocusableInTouchMode(false);
						titleEditText.setCursorVisible(false);
					}
					
					if(!metaDetail.departmentEditable){
						departmentEditText.setFocusableInTouchMode(false);
						departmentEditText.setCursorVisible(false);
						departmentEditText.setClickable(false);
						departmentEditText.setFocusable(false);
					}
				
					if(!metaDetail.companyEditable){
						companyEditText.setFocusableInTouchMode(false);
						companyEditText.setCursorVisible(false);
						companyEditText.setClickable(false);
						companyEditText.setFocusable(false);
					}
					
					if(!metaDetail.phoneEditable){
						workPhoneEditText.setFocusableInTouchMode(false);
						workPhoneEditText.setCursorVisible(false);
						workPhoneEditText.setClickable(false);
						workPhoneEditText.setFocusable(false);
					}
					
					if(!metaDetail.mobileEditable){
						mobileEditText.setFocusableInTouchMode(false);
						mobileEditText.setCursorVisible(false);
						mobileEditText.setClickable(false);
						mobileEditText.setFocusable(false);
					}
					
					if(!metaDetail.officeEditable){
						officeNoEditText.setFocusableInTouchMode(false);
						officeNoEditText.setCursorVisible(false);
						officeNoEditText.setClickable(false);
						officeNoEditText.setFocusable(false);
					}
					if(!metaDetail.emailEditable){
						emailEditText.setFocusableInTouchMode(false);
						emailEditText.setCursorVisible(false);
						emailEditText.setClickable(false);
						emailEditText.setFocusable(false);
					}
					
					if(!metaDetail.locationEditable){
						locationEditText.setFocusableInTouchMode(false);
						locationEditText.setCursorVisible(false);
						locationEditText.setClickable(false);
						locationEditText.setFocusable(false);
					}
				}

					String profilePicUrl;

					// Takes a field from the stored image URL and swaps "_small" for "_original",
					// for example ".../u_small.png" becomes ".../u_original.png".
					profilePicUrl = TibbrUtils.extractUrlField(userProfile.profileImageUrl, 5);
					// request the original-size image instead of the small one
					profilePicUrl = profilePicUrl.replace("_small", "_original");
					
					// Loaded without memory or file cache, with the missing-person drawable as the
					// fallback when loading fails.
					imageLoader.id(profileImageView)
					.image(profilePicUrl, false, false, 0,
							R.drawable.ic_missing_people_image_medium);
					
					// Each field is set only when the server value is non-blank, so blank values
					// leave the field as it was.
					if (userProfile.description != null && userProfile.description.trim().length() > 0) {
						aboutEditText.setText(userProfile.description);
					}
					if (userProfile.firstName != null && userProfile.firstName.trim().length() > 0) {
						firstNameEditText.setText(userProfile.firstName);
					}
					if (userProfile.lastName != null && userProfile.lastName.trim().length() > 0) {
						lastNameEditText.setText(userProfile.lastName);
					}
					if (userProfile.title != null && userProfile.title.trim().length() > 0) {
						titleEditText.setText(userProfile.title);
					}
					if (userProfile.department != null && userProfile.department.trim().length() > 0) {
						departmentEditText.setText(userProfile.department);
					}
					
					if (userProfile.company != null && userProfile.company.trim().length() > 0) {
						companyEditText.setText(userProfile.company);
					}
					
					if (userProfile.phone != null && userProfile.phone.trim().length() > 0) {
						workPhoneEditText.setText(userProfile.phone);
					}
					
					if (userProfile.mobile != null && userProfile.mobile.trim().length() > 0) {
						mobileEditText.setText(userProfile.mobile);
					}
					
					if (userProfile.office != null && userProfile.office.trim().length() > 0) {
						officeNoEditText.setText(userProfile.office);
					}
					
					if (userProfile.email != null && userProfile.email.trim().length() > 0) {
						emailEditText.setText(userProfile.email);
					}
					
					if (userProfile.location != null && userProfile.location.trim().length() > 0) {
						locationEditText.setText(userProfile.location);
					}
					
					// Attached only now, so the picture cannot be changed and the form cannot be
					// saved until a person record has been shown.
					changeProfileButton.setOnClickListener(clickListener);
					saveButton.setOnClickListener(clickListener);
				}

			}else if(msg.what == loadProfileCode)
	        {
				showRetryDialog(loadProfileCode);
			}
			else if(msg.what == messageSaved)
			{
				
				// The save response body is expected to be a JSONObject; any JSON error inside the
				// try stops storing the remaining fields and leaves the screen open.
				if(msg.obj!=null )
				{

				try {

					// The profile image URL is stored only when the response contains that key;
					// the other keys are read below.
					if(((JSONObject)msg.obj).has("profile_image_url"))
					{
						String pic = ((JSONObject)msg.obj).get("profile_image_url").toString();
						AppSettings.setLoggedInUserProfileImage(pic);

					}
					JSONObject jsonObject = (JSONObject) msg.obj;
					// Nullable keys default to "", except location and email, which are stored as
					// null when the server sends null.
					String title =jsonObject.isNull("title")?"":jsonObject.getString("title").toString().trim();
					AppSettings.setLoggedInUserTitle(title);
					
					String dept =jsonObject.isNull("department")?"":jsonObject.getString("department").toString().trim();
					AppSettings.setLoggedInUserDept(dept);
					
					String comp =jsonObject.isNull("company")?"":jsonObject.getString("company").toString().trim();
					AppSettings.setLoggedInUserComp(comp);

					// If display_name is null or blank, the name falls back to the first and last
					// names, for example "Ann" and "Lee" give "Ann Lee".
					String displayName = jsonObject.isNull("display_name")?"":jsonObject.getString("display_name");
					if(displayName ==null || displayName.trim().length() ==0){
						// first_name and last_name are read without a null check, so a missing key
						// here throws and skips every setting after this point.
						displayName =jsonObject.getString("first_name").toString() +" "+jsonObject.getString("last_name").toString();

					}

					AppSettings.setUserFullName(displayName);

					// phone is required, and its value is stored as the user's phone number; the
					// mobile value is stored separately below.
					String mobileno =jsonObject.getString("phone").toString();
					AppSettings.setLoggedInUserPhoneNo(mobileno);
					
					// The id from the response replaces the stored logged-in user id, which later
					// URL builders read.
					int id = jsonObject.getInt("id");
					AppSettings.setLoggedInUserId(id);
					
					String location = jsonObject.isNull("location")?null:jsonObject.getString("location");
					AppSettings.setUserLocation(location);
					
					String email = jsonObject.isNull("email")?null:jsonObject.getString("email");
					AppSettings.setUserEmail(email);
					
					String mobile = jsonObject.isNull("mobile")?"":jsonObject.getString("mobile");
					AppSettings.setLoggedInUserMobileNo(mobile);
				
					String office = jsonObject.isNull("office")?"":jsonObject.getString("office");
					AppSettings.setLoggedInUserOfficeNo(office);
					
					String desc =jsonObject.isNull("description")?"":jsonObject.getString("description");
					AppSettings.setUserDescription(desc);
					

					// The check-in choice from the icon is saved only here, after the server has
					// accepted the profile.
					if(autoCheckInEnabled){

						AppSettings.setAllowedGeoLocation(true);
						try{
							// Each service call has its own try, so a failure to start the service
							// does not stop the check-in calls that follow.
							startService(autoCheckInIntent);
						}catch(Exception e){
							e.printStackTrace();
						}

						try {
							// Works only while the binder from onServiceConnected is present; any
							// error, including a missing binder, is printed.
							autoCheckInService.checkIn();
							autoCheckInService.enableAutoCheckIn();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}else{
						// Turning the setting off still sends one check-in through the binder
						// before the service is stopped.
						AppSettings.setAllowedGeoLocation(false);
						try{
							autoCheckInService.checkIn();
						}catch(Exception e){
							e.printStackTrace();
						}

						try {
							stopService(autoCheckInIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Three broadcasts tell other screens that the profile, the wall and the about
					// text changed, and then the screen closes.
					Intent brodCastIntent = new Intent("TIBBR_PROFILE_CHANGE");
					sendBroadcast(brodCastIntent);
					brodCastIntent = new Intent("refreshmywall");
					sendBroadcast(brodCastIntent);
					brodCastIntent = new Intent("com.tibco.tibbr.android.ABOUTEDITED");
					sendBroadcast(brodCastIntent);
					// Runs only when every step above succeeded; a JSON error leaves the user on
					// the form.
					UIEditProfile.this.finish();
				}
				catch (Exception e) {
					e.printStackTrace();
					}
				}	
			}
			else if(msg.what == saveProfileCode)
	         {
				// Certificate failures for each request are handed to showRetryDialog with their
				// own code, which decides what Yes reruns.
				showRetryDialog(saveProfileCode);
	         }
			else if(msg.what == metaDetailCode)
	         {
				showRetryDialog(metaDetailCode);
	         }
			else if(msg.what == messageLoadMeta)
			{
				// Second step of the load chain; it also runs when the edit-permission request
				// failed for other reasons, leaving metaDetail null.
				loadMetaData(false);
				
			}
		}	
	};



	/**
	 * Each location-update broadcast becomes messageProfileChanged; the handler has no branch for
	 * that code, so the only effect is hiding the loading overlay.
	 */
	private BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			/*
			 * Forward the location update event to the handler
			 */
			Message message = new Message();
			// Uses the handler so the work happens on the UI thread, in order with the other
			// messages.
			message.what = messageProfileChanged;
			handler.sendMessage(message);
			
		}
	};

	@Override
	public void onRequestFailed(Object parsedResponse, IURLRequest request) {

		// The failure object is used as an Exception, and only a message containing "No peer
		// certificate" leads to a retry dialog for that request's tag.
		if(parsedResponse!=null && request!=null && request.getRequestTag()!=null)
		{
			/*
			 * A missing peer certificate offers the user a retry of the failed request
			 */
			Exception e = (Exception)parsedResponse;
		
			// Person, save and permission requests each map to their own retry code; a missing
			// certificate on any other tag falls through to message 0.
			if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate")  && request.getRequestTag().equals(AppConstants.personInfoComponent)){
				handler.sendEmptyMessage(loadProfileCode);
			}
			else if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate")  && request.getRequestTag().equals("EDITPROFILEREQUEST")){
				handler.sendEmptyMessage(saveProfileCode);
			}
			 else if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate")  && request.getRequestTag().equals("META_DETAIL")){
					handler.sendEmptyMessage(metaDetailCode);
				}
			else if (request.getRequestTag().equalsIgnoreCase("META_DETAIL"))
			{
				// Any other failure of the permission request still moves on to loading the person
				// record, with no fields locked.
				handler.sendEmptyMessage(messageLoadMeta);
			}
		}
		// Always sent, whatever the failure, so the loading overlay is hidden even when no other
		// message was posted.
		handler.sendEmptyMessage(0);
	}

	
	@Override
	public void onRequestFinished(IURLRequest request) {
		// The response body's type depends on the tag: a JSONObject for the save and a JSONArray
		// for the edit permissions.
		IResponse response = request.getResponse();
		Message message = new Message();

		// Tags are checked before the status code, so a finished save always reaches messageSaved
		// whatever its status; only the person request is filtered by 200 or 201, and any other
		// status only hides the loading indicator.
		if (request.getRequestTag().equalsIgnoreCase("EDITPROFILEREQUEST")) {

			AppSettings.getInstance();
			int id = Integer.valueOf(AppSettings.getLoggedInUserId())
					.intValue();

			HashMap<String, String> params = new HashMap<String, String>();
			
			/*
			 * Pass the saved profile to the handler
			 */
			message.what = messageSaved;
			message.obj = response.getBody();
			handler.sendMessage(message);

		} 
		else if(request.getRequestTag().equalsIgnoreCase("META_DETAIL"))
		{
			
			// The permission response is parsed before messageLoadMeta is sent, so metaDetail is
			// set before the person load that leads to messageRefresh.
			JSONArray jsonObject = (JSONArray) response.getBody();
			// Replaces any earlier permissions, for example when a retry reruns this request.
			metaDetail = new ProfileEditPermissions(jsonObject);
			// Moves the chain on to loading the person record without cache.
			handler.sendEmptyMessage(messageLoadMeta);
		}
		else if (response.getStatusCode() == 200
				|| response.getStatusCode() == 201)
		{
			// Only a 200 or 201 on the person request fills the form; any other status just hides
			// the overlay.
			handler.sendEmptyMessage(messageRefresh);
		}
		else
		{
			// Message 0 matches no handler branch and only hides the loading overlay.
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 132 matches the storage request made by the change-picture button; code 128 is
		// answered with the picker that was last created.
		switch (requestCode) {
			case 132: {
				// When granted, this follows the same path as a button tap with permission already
				// held: it marks a preview as pending and opens the picker.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					imageLoadPending = true;
					imagePicker = new MediaPicker(context, UIEditProfile.this);
					imagePicker.showOptions();
				}
				else if (permissions.length > 0) {
					// When denied, it shows the denial explanation for the first requested
					// permission, passing 2 to the helper.
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_edit_profile_write_media_permission_denied, 2);
				}
				break;
			}
			case 128: {
				// All results must be granted before the picker captures; otherwise the denied
				// permissions are shown.
				if (PermissionHelper.allGranted(grantResults))
					imagePicker.captureImage();
				else
					PermissionHelper.showDeniedPermissions(this, permissions);
				// Returns before the superclass call, which only codes 132 and other codes reach.
				return;
			}
			default: {
				break;
			}
		}
		// Reached after code 132 and after any code not handled above.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


}
