/*
 * Full-screen activity that marks one message as an announcement, either until someone removes it
 * or for a number of days. onCreate wraps the layout in a gesture overlay, reads the message id
 * and its source from intent extras, and fetches the message from a static cache. The post button
 * calls submitAnnouncement, which builds a PUT URL from the chosen option and runs a
 * FormSubmitTask with this activity as its delegate. The delegate callbacks pass codes to the
 * handler, which hides the spinner and either shows a toast and closes on success or offers a
 * certificate dialog that retries the request.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The Class UIAnnounceScreen.
 */
public class UIAnnounceScreen extends Activity implements
		OnGesturePerformedListener, IRequestDelegate {

	/** The gesture overlay. */
	private GestureOverlayView gestureOverlay;

	/** The gesture library. */
	private GestureLibrary gestureLibrary;

	/** The duration radio group. */
	private RadioGroup durationRadioGroup;

	/** The post button. */
	private ImageView postButton;

	/** The cancel button. */
	private ImageView cancelButton;

	/** The selected radio. */
	private RadioButton selectedRadio;

	/** The message id. */
	private int messageId;

	/** The days input. */
	private EditText daysInput;

	/** The from view. */
	private String fromView;

	/** The message being announced. */
	private Message2 message;

	/** The loading container. */
	private RelativeLayout loadingContainer;

	/** The title_textview. */
	private TextView titleView;

	/** The days. */
	private double days;

	/** The successcode. */
	private final int successCode = 1;

	/** The activity. */
	Context activity = this;

	/** The util. */
	TibbrUtils tempStorage = new TibbrUtils(activity);

	/** The certificate error code. */
	int certificateErrorCode = 101;

	/**
	 * Deletes a directory recursively.
	 * 
	 * @param fileOrDirectory
	 *            the file or directory
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {

		// A missing path goes straight to delete(), which then returns false. For a directory, the
		// method deletes the files, recurses into subdirectories and then deletes the directory
		// itself, but only that last delete sets the result. When listFiles gives null, it returns
		// true without deleting anything.
		if (fileOrDirectory.exists()) {
			File[] fileList = fileOrDirectory.listFiles();

			if (fileList != null) {

				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].isDirectory()) {
						deleteRecursive(fileList[i]);
					} else {
						fileList[i].delete();
					}
				}

			} else {
				return true;
			}
		}
		return fileOrDirectory.delete();
	}

	/** The handler. */
	private Handler handler = new Handler() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public final void handleMessage(Message message) {
			// A Handler built with no arguments posts to the looper of the thread that created
			// this activity, so the view and dialog work below runs there. Every code hides the
			// spinner, but a code other than 1 or 101, such as the 0 sent on failure, does nothing
			// more.
			super.handleMessage(message);

			if (loadingContainer != null) {
				loadingContainer.setVisibility(View.GONE);
			}

			/*
			 * Completed successfully immediately quit the screen
			 */
			if (message.what == successCode) {
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.announce_successfully_text),
						Toast.LENGTH_SHORT).show();
				finish();
			}

			/*
			 * If the device receives the server certificate error, creates a
			 * dialog allowing the user to choose whether to proceed with the
			 * request.
			 */
			else if (message.what == certificateErrorCode) {
				// The same code is passed in so the dialog's Yes button knows which request to
				// retry.
				doHandleCertificateError(certificateErrorCode);
			}
		}
	};

	/** The expiry date. */
	private String expiryDate = null;

	/** The valid. */
	private boolean valid = true;

	/**
	 * Shows the server certificate error dialog.
	 * 
	 * @param errorCode
	 *            the error code that raised the dialog
	 */
	private void doHandleCertificateError(final int errorCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog can't be cancelled, so the user must choose between retrying and logging out.
		builder.setCancelable(false);
		builder.setTitle(activity
				.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(activity
				.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(activity.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (errorCode == certificateErrorCode) {
							// This retry is the only caller that passes true. The post button
							// passes false.
							submitAnnouncement(true);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(activity.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Choosing No ends the session instead of just closing the dialog.
						TibbrUtils.logout(activity);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Submit the announcement action on the tibbr network.
	 * 
	 * @param cacheable
	 *            the value for the request's need-purge flag
	 */
	public final void submitAnnouncement(boolean cacheable) {

		// The flag is reset on each call, so a failed attempt does not block the next one.
		valid = true;
		selectedRadio = (RadioButton) findViewById(durationRadioGroup
				.getCheckedRadioButtonId());

		// The option is found by comparing the button text, ignoring case, with localized strings.
		// If neither text matches, valid stays true and expiryDate keeps whatever value it had
		// before.
		if (selectedRadio
				.getText()
				.toString()
				.equalsIgnoreCase(
						activity.getResources().getString(
								R.string.manually_remove_it_title))) {
			expiryDate = TibbrUtils.buildFullUrl(ApiUrls
					.buildPermanentAnnouncementUrl(messageId));
		} else if (selectedRadio.getText().toString().equalsIgnoreCase(
				activity.getResources()
						.getString(R.string.days_to_keep_text))) {
			try {
				// For example, "2.5" gives 2.5 days and a valid URL. "0" or "-3" fail the days > 0
				// test, and "" or "abc" throw NumberFormatException, which the catch turns into
				// invalid input.
				days = Double
						.parseDouble(daysInput.getText().toString().trim());
				if (days > 0)
					expiryDate = TibbrUtils.buildFullUrl(ApiUrls
							.buildSetAnnouncementUrl(messageId, days));
				else
					valid = false;
			} catch (Exception e) {
				valid = false;
			}
		}

		if (valid) {

			if (loadingContainer != null) {
				loadingContainer.setVisibility(RelativeLayout.VISIBLE);
				loadingContainer.bringToFront();
			}

			FormSubmitTask updateTask = new FormSubmitTask(activity);
			updateTask.cacheable = cacheable;
			updateTask.httpMethod = "PUT";
			updateTask.delegate = this;
			// The announceMessageAction tag is what onRequestFailed and onRequestFinished check to
			// recognize this request.
			updateTask.execute(expiryDate, null,
					AppConstants.announceMessageAction);
		} else
			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.invalid_input_days_error_text),
					Toast.LENGTH_SHORT).show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle arg0) {

		super.onCreate(arg0);

		// The overlay wraps the whole layout so a swipe anywhere on it is caught, and the
		// transparent colours keep the gesture trail from showing.
		gestureOverlay = new GestureOverlayView(this);
		View ddd = this.getLayoutInflater().inflate(
				R.layout.screen_announce_message, null);
		gestureOverlay.addView(ddd);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish only asks for the activity to close, so the rest of onCreate still runs.
		if (!gestureLibrary.load()) {
			this.finish();
		}

		this.setContentView(gestureOverlay);

		// Slides the screen in from the bottom. onPause plays the reverse animation on the way
		// out.
		this.overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);

		postButton = (ImageView) findViewById(R.id.postButton);
		cancelButton = (ImageView) findViewById(R.id.cancelButton);
		postButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);

		titleView = (TextView) findViewById(R.id.screen_title_textView_reply);
		titleView
				.setText(activity.getResources().getString(R.string.make_this_post_anannouncement_text));

		daysInput = (EditText) findViewById(R.id.daysEditText);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		if (getIntent().getExtras() != null) {
			fromView = getIntent().getExtras().getString("fromview");
			messageId = getIntent().getExtras().getInt("messageId");
		}

		// message is read in onRequestFinished. When fromview is absent or matches neither source,
		// message stays null.
		if (fromView != null) {
			if (fromView.equalsIgnoreCase("MESSAGEVIEWHOLDER")) {
				message = MessageViewHolder.messageStore.get(messageId);
			} else if (fromView.equalsIgnoreCase("MESSAGEBUNDLEHELPER")) {
				message = (Message2) MessageBundleHelper.bundleCache.get(messageId);
			}
		}

		durationRadioGroup = (RadioGroup) findViewById(R.id.announcementDurationRadioContainer);

		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A normal post sends false for cacheable.
				submitAnnouncement(false);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		try {
			// The method deletes the tibbrTemp folder under external storage when the activity is
			// destroyed, and any exception is only printed.
			File cacheDir = new File(Environment.getExternalStorageDirectory()
					.getPath(), "tibbrTemp");
			if (cacheDir.exists())
				deleteRecursive(cacheDir);

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.gesture.GestureOverlayView.OnGesturePerformedListener#
	 * onGesturePerformed(android.gesture.GestureOverlayView,
	 * android.gesture.Gesture)
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction p : predictions) {
			// Each prediction named swipe that scores above 1.0 calls finish, so finish may be
			// called more than once for one gesture.
			if ((p.score > 1.0) && p.name.toString().equalsIgnoreCase("swipe")) {
				this.finish();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		this.overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed(java
	 * .lang.Object, com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public void onRequestFailed(Object errorObject,
			IURLRequest urlRequest) {

		if (errorObject != null && urlRequest != null
				&& urlRequest.getRequestTag() != null) {

			Exception exception = (Exception) errorObject;

			// The certificate dialog appears only when the exception text contains "No peer
			// certificate" and the request carries the announce tag. Any other failure just hides
			// the spinner.
			if (exception != null
					&& exception.getMessage() != null
					&& exception.getMessage().contains(
							"No peer certificate")
					&& urlRequest.getRequestTag().equals(
							AppConstants.announceMessageAction)) {

				handler.sendEmptyMessage(certificateErrorCode);
			}
		}
		// This is sent on every failure, even right after code 101. It matches no branch in the
		// handler, so it only hides the loading view.
		handler.sendEmptyMessage(0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished(
	 * com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public void onRequestFinished(IURLRequest req) {

		if (req.getRequestTag().equalsIgnoreCase(
				AppConstants.announceMessageAction)) {
			JSONObject objTemp = (JSONObject) req.getResponse().getBody();

			new Message2(objTemp, activity);

			// Removes "global_announcement" from the cached message's actions list, so that shared
			// copy changes for every screen that reads it.
			if (message.actions.contains("global_announcement"))
				message.actions.remove("global_announcement");

			// The action string is a class name. Only receivers registered for exactly that action
			// get this broadcast.
			sendBroadcast(new Intent(
					"com.tibco.tibbr.android.controllers.natives.four.MyWallFragment"));

			// The success work is passed to the handler instead of being done here, so the toast
			// and finish run on the handler's thread.
			Message msg = new Message();
			msg.what = successCode;
			handler.sendMessage(msg);
		}
	}

}
