/*
 * Turns a post into an announcement that is kept either until removed manually or for a chosen
 * number of days. onCreate wraps the layout in a transparent gesture overlay and reads the message
 * id and origin from the intent extras. The post button calls sendAnnouncement, which builds the
 * PUT URL from the checked radio button and submits it with FormSubmitTask, with this activity as
 * delegate. The request callbacks post codes to the handler: 1 shows success and closes, 101 asks
 * whether to resend as cacheable or log out, and any code hides the loading container. The cancel
 * button or a recognised swipe gesture closes the screen.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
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
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import org.json.JSONObject;

import java.util.ArrayList;

public class UIAnnounceTabletScreen extends Activity implements
		GestureOverlayView.OnGesturePerformedListener, IRequestDelegate {
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;
	private RelativeLayout loadingContainer;
	Context context;
	TibbrUtils helper;
	private String fromView;
	private Message2 message;
	private TextView titleTextView;
	private int messageId;
	private RadioButton selectedDurationButton;
	private ImageView cancelButton;
	private ImageView postButton;
	private EditText daysEditText;
	private RadioGroup durationRadioGroup;
	/**
	 * Value of msg.what that onRequestFinished sends on success.
	 */
	private final int initialCode = 1;
	/**
	 * Value of msg.what sent when a request fails with a missing peer certificate.
	 */
	int serverCertificateErrorCode = 101;
	private String durationValue = null;
	private boolean valid = true;
	private double days;

	/**
	 * context is the activity itself; the handler, toasts and dialogs use it for strings.
	 */
	public UIAnnounceTabletScreen() {
		context = this;
		helper = new TibbrUtils(context);
	}
	@SuppressLint("ShowToast")
	public final void sendAnnouncement(final boolean cacheable) {
		// Reset on every call so an earlier bad entry does not block a later one.
		valid = true;
		selectedDurationButton = ((RadioButton) findViewById(durationRadioGroup
				.getCheckedRadioButtonId()));
		// The duration is chosen by comparing the checked button's label to the string resources,
		// ignoring case, so the labels must match those strings.
		if (selectedDurationButton
				.getText()
				.toString()
				.equalsIgnoreCase(
						context.getResources().getString(
								R.string.manually_remove_it_title))) {
			durationValue = TibbrUtils.buildFullUrl(ApiUrls
					.buildPermanentAnnouncementUrl(messageId));
		} else if (selectedDurationButton
				.getText()
				.toString()
				.equalsIgnoreCase(
						context.getResources().getString(
								R.string.days_to_keep_text))) {
			try {
				// For example "3" gives 3.0 and a set-announcement URL for three days, "0" or "-2"
				// is rejected by the check below, and "abc" throws and is caught, marking the
				// input invalid.
				days = Double.parseDouble(daysEditText.getText().toString()
						.trim());
				if (days > 0) {
					durationValue = TibbrUtils.buildFullUrl(ApiUrls
							.buildSetAnnouncementUrl(messageId, days));
				} else
					valid = false;
			} catch (Exception e) {
				valid = false;
			}

		}
		// Only valid input shows the loading overlay and sends the request; invalid input only
		// shows a toast.
		if(valid){
			if (loadingContainer != null) {
				loadingContainer.setVisibility(View.VISIBLE);
				loadingContainer.bringToFront();
			}
      // cacheable is false from the post button and true only when resent from the certificate
      // dialog.
      FormSubmitTask formSubmitTask = new FormSubmitTask(context);
      formSubmitTask.cacheable = cacheable;
      formSubmitTask.httpMethod = "PUT";
      formSubmitTask.delegate = this;
      // The announceMessageAction tag lets onRequestFinished and onRequestFailed recognise this
      // request.
      formSubmitTask
				.execute(durationValue, null, AppConstants.announceMessageAction);
		}else{
			Toast.makeText(context,
					context.getResources().getString(R.string.invalid_input_days_error_text),Toast.LENGTH_SHORT).show();
		}

	}

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureOverlay = new GestureOverlayView(this);
		View view = getLayoutInflater().inflate(R.layout.screen_announce_message , null);
		gestureOverlay.addView(view);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() only schedules closing, so the rest of onCreate still runs after a failed load.
		if (!gestureLibrary.load()) {
			finish();
		}
		setContentView(gestureOverlay);
		// Entry animation; onPause plays the reverse slide.
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);
		postButton = (ImageView) findViewById(R.id.postButton);
		cancelButton = (ImageView) findViewById(R.id.cancelButton);
		postButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		titleTextView = (TextView) findViewById(R.id.screen_title_textView_reply);
		titleTextView.setText(context.getResources().getString(
				R.string.make_this_post_anannouncement_text));
		daysEditText = ((EditText) findViewById(R.id.daysEditText));
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		// getInt returns 0 when the extra is absent, so messageId is 0 without a launching id.
		if (getIntent().getExtras() != null) {
			fromView = getIntent().getExtras().getString("fromview");
			messageId = getIntent().getExtras().getInt("messageId");
		}
		if (fromView != null) {
			// The cached message is looked up only when opened from MESSAGEVIEWHOLDER; otherwise
			// it stays null and no action list is changed.
			if (fromView.equalsIgnoreCase("MESSAGEVIEWHOLDER")) {
				message = (Message2) AdjustableViews.messagesById.get(messageId);
			}
		}
		durationRadioGroup = (RadioGroup) findViewById(R.id.announcementDurationRadioContainer);

		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendAnnouncement(false);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions) {
			// Closes only for a prediction named "swipe" that scores above 1.0.
			if (prediction.score > 1.0
					&& prediction.name.toString().equalsIgnoreCase("swipe")) {
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		// Sets the exit animation before the pause proceeds.
		overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
		super.onPause();
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		if (request.getRequestTag().equalsIgnoreCase(
				AppConstants.announceMessageAction)) {
			JSONObject responce = (JSONObject) request.getResponse().getBody();
			new Message2(responce, context);
			// Drops the global_announcement action from the cached message, if the message is
			// cached and has that action.
			if (message != null && message.actions.contains("global_announcement")) {
				message.actions.remove("global_announcement");
			}
			sendBroadcast(new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment"));
			// what 1 equals initialCode, so the handler shows the success toast and closes the
			// screen.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		if (error != null && request != null && request.getRequestTag() != null) {
			// error is cast to Exception and must be one.
			Exception ex = (Exception) error;
			if (ex != null && ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(AppConstants.announceMessageAction)) {
				// A certificate failure sends 101 and then 0 below, so the loading overlay is
				// hidden twice and the dialog appears once.
				handler.sendEmptyMessage(serverCertificateErrorCode);
			}

		}
		// Sent on every failure so the loading overlay is hidden even when no dialog follows.
		handler.sendEmptyMessage(0);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message hides the loading overlay first, whatever its code.
			if (loadingContainer != null) {
				loadingContainer.setVisibility(View.GONE);
			}
			if (msg.what == initialCode) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.announce_successfully_text),
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == serverCertificateErrorCode) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final int errorCode = serverCertificateErrorCode;
				builder.setCancelable(false);
				builder.setTitle(context
						.getString(R.string.server_certificate_error_dialog_title));
				builder.setMessage(context
						.getString(R.string.server_certificate_error_dialog_message));

				builder.setPositiveButton(context.getString(R.string.yes_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (errorCode == serverCertificateErrorCode) {
									// Resends the same announcement with cacheable set to true.
									sendAnnouncement(true);
								}
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(context.getString(R.string.no_text_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Answering no logs the user out instead of retrying.
								TibbrUtils.logout(context);
								dialog.dismiss();
							}
						});
				builder.show();
			}

		}
	};
}
