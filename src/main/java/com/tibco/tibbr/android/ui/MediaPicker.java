/*
 * Offers a dialog with four media sources: an image file chooser, a camera photo, the in-app file
 * explorer and video capture. Each button dismisses the dialog, requires mounted external storage
 * and launches an activity for result on the supplied Activity, with request codes 1 to 4. When a
 * needed permission is missing, the code requests it (codes 132 and 128) and does not launch
 * anything, so the caller's Activity must handle both results and permission callbacks.
 * captureImage records the MediaStore row the camera writes into in the static capturedImageUri.
 */
package com.tibco.tibbr.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.helpers.UIAndroidExplorerScreen;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.StorageUtils;

public final class MediaPicker {

	Activity activity;

	final Context context;

	public MediaPicker(Context c, Activity activity) {
		this.context = c;
		this.activity = activity;
	}

	boolean pending = false;

	/**
	 * Static, so all MediaPicker instances share it; each captureImage call overwrites it with the
	 * newly inserted row.
	 */
	public static Uri capturedImageUri;

	/**
	 * Shows the various options to the user. Library, capture photo, video, etc
	 * 
	 */
	public final void showOptions() {
		// Reset each time the options dialog opens.
		pending = false;

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_box_picker);
		dialog.setTitle(context.getString(R.string.choose_options_title));
		final Button libraryButton = (Button) dialog
				.findViewById(R.id.choose_library);
		final Button videoButton = (Button) dialog
				.findViewById(R.id.capture_video);
		Button filesystemButton = (Button) dialog
				.findViewById(R.id.choose_frmgallery);
		Button photoButton = (Button) dialog.findViewById(R.id.click_pic);
		dialog.show();

		// Image chooser: needs WRITE_EXTERNAL_STORAGE; without it a request is made with code 132
		// and a rationale string, and the user must tap again after granting.
		filesystemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (StorageUtils.isExternalStorageMounted()) { // check if sdcard
																// is mounted
					if (PermissionHelper.isGranted(context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// Request code 1 marks a chosen gallery image in the result handler.
						activity.startActivityForResult(
								Intent.createChooser(intent, "Select"), 1);
					} else
						PermissionHelper
								.requestPermission(
										activity,
										Manifest.permission.WRITE_EXTERNAL_STORAGE,
										132,
										R.string.activity_main_rational_write_media_permission);
				} else {
					Toast toast = Toast.makeText(context,
							context.getString(R.string.sdcard_not_found_error_text),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		// Camera photo: needs both camera and storage permissions; otherwise both are requested
		// together with code 128 and captureImage is not retried here.
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (StorageUtils.isExternalStorageMounted()) { // check if sdcard
																// is mounted
					if (PermissionHelper.hasCameraAndStorage(context)) {
						captureImage();
					} else {
						PermissionHelper
								.requestPermissions(
										activity,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE,
												Manifest.permission.CAMERA },
										128);
					}
				} else {
					Toast toast = Toast.makeText(context,
							context.getString(R.string.sdcard_not_found_error_text),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		// File explorer: checks only for mounted storage, with no permission check, and uses
		// request code 3.
		libraryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				if (StorageUtils.isExternalStorageMounted()) { // check if sdcard
																// is mounted
					Intent intent = new Intent(context,
							UIAndroidExplorerScreen.class);
					activity.startActivityForResult(intent, 3);
				} else {
					Toast toast = Toast.makeText(context,
							context.getString(R.string.sdcard_not_found_error_text),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (StorageUtils.isExternalStorageMounted()) { // check if sdcard
																// is mounted
					Toast toast = Toast.makeText(context,
							context.getString(R.string.capture_video_text),
							Toast.LENGTH_SHORT);
					toast.show();
					Intent captureVideoIntent = new Intent(
							MediaStore.ACTION_VIDEO_CAPTURE);
					// Quality 1 asks the recorder for high quality; 0 would be low.
					captureVideoIntent.putExtra(
							MediaStore.EXTRA_VIDEO_QUALITY, 1);
					// Request code 4 marks a recorded video; the toast is shown before the
					// recorder opens.
					activity.startActivityForResult(captureVideoIntent, 4);
				} else {
					Toast toast = Toast.makeText(context,
							context.getString(R.string.sdcard_not_found_error_text),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}

	public final void captureImage() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg");
			values.put(MediaStore.Images.Media.DESCRIPTION,
					context.getString(R.string.image_capture_by_camera_text));
			values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
			// Inserts an empty image row into external storage first, so the camera writes the
			// full-size photo to this URI through EXTRA_OUTPUT.
			capturedImageUri = context
					.getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			// The same URI is also passed under a plain "imageUri" key.
			intent.putExtra("imageUri", capturedImageUri);
			// Request code 2 marks a camera photo.
			activity.startActivityForResult(intent, 2);
		} catch (Exception ex) {
			// Any failure, for example in the insert or the launch, ends here; the user sees a
			// toast only when the exception carries a message, and otherwise nothing happens.
			if (ex.getMessage() != null)
				Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT)
						.show();

		}
	}
}
