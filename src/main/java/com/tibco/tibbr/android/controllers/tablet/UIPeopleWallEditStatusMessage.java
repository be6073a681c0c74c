/*
 * Lets the user edit their status message. The text comes from the "status_message" extra, a
 * switch shows or hides the field, and Save posts the field's text as user[status_message] in a
 * profile update. Request callbacks post codes to the handler: success broadcasts the server's
 * status message and finishes. A failure hides the overlay, and a certificate error also shows a
 * dialog whose Yes button calls the static sendEditRequest again with useCache true.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.feed.UserProfile;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 
 * Activity to edit status message from people wall
 * 
 * 
 */

public class UIPeopleWallEditStatusMessage extends Activity implements IRequestDelegate {
	
	EditText statusMessageEditText;
	RelativeLayout loadingContainer;
	TibbrUtils connectionHelper;
	private Switch statusSwitch; 
	/**
	 * An alias for this activity, used by the dialog builder and by StatusMessageCancelListener
	 * for logout.
	 */
	Context context = this;
	private String statusMessage;
	private UserProfile profile;
	/**
	 * Message codes for the handler; the three must stay distinct.
	 */
	private int successMessage = 0;
	private int hideLoadingMessage = 1;
	/**
	 * Package-visible so StatusMessageRetryListener can compare its stored code with it.
	 */
	int certificateErrorMessage = 101;
	
	/*
	 * It handles it all
	 */
	private Handler handler = new Handler() { 

		// Created on the main thread, so the overlay, broadcast and dialog work runs there.
		@Override
		public final void handleMessage(Message msg) {

			/**
			 * Handle everything from all requests

			 */

			if (msg.what == successMessage) {
				loadingContainer.setVisibility(View.GONE);
				Intent intent = new Intent("com.tibco.tibbr.android.STATUSMESSAGEEDITED");
	
				// profile was set by onRequestFinished before this code was posted.
				intent.putExtra("editedStatusMessage", profile.statusMessage);
				sendBroadcast(intent);
				finish();
			} else if(msg.what == hideLoadingMessage){
								loadingContainer.setVisibility(View.GONE);
			} else if(msg.what == certificateErrorMessage){
				// In case of certificate error, ask the user to confirm a retry
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The dialog cannot be dismissed without a choice, so the user must either retry
				// or log out.
				builder.setCancelable(false);
				builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
				builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
				builder.setPositiveButton(context.getString(R.string.yes_button),
						new StatusMessageRetryListener(UIPeopleWallEditStatusMessage.this, certificateErrorMessage));
				builder.setNegativeButton(context.getString(R.string.no_text_button),
						new StatusMessageCancelListener(UIPeopleWallEditStatusMessage.this));
				builder.show();
			}
		};

	};

	/**
	 * Sends the edit request based on data
	 */
	static void sendEditRequest(UIPeopleWallEditStatusMessage activity, boolean useCache) {
		// Static and given the activity explicitly so the retry listener can call it. It sends the
		// field's text even when the switch has hidden the field.
		activity.loadingContainer.setVisibility(View.VISIBLE);
		activity.loadingContainer.bringToFront();
		String requestURL = TibbrUtils.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));
		ProfileUpdateRequest request = new ProfileUpdateRequest(activity);
		request.useCache = useCache;
		request.delegate = activity;
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("user[status_message]", activity.statusMessageEditText.getText().toString()));
		// The tag EDITPROFILEREQUEST is what onRequestFailed checks before showing the retry
		// dialog.
		request.execute(requestURL, postData, "EDITPROFILEREQUEST");
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.people_layout_edit_status_message);
		connectionHelper = new TibbrUtils(this);
		// With no extras or no "status_message" key, statusMessage stays null and the field keeps
		// its layout text.
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			statusMessage  = extras.getString("status_message");
		}
		statusSwitch = (Switch) findViewById(R.id.switchWidget);
		statusMessageEditText = (EditText) findViewById(R.id.statusMessageEditText);
		if(statusMessage != null){
			statusMessageEditText.setText(statusMessage);
		}
		
		loadingContainer = (RelativeLayout) this.findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);
		
		// The switch only changes visibility; the text and what Save sends are unchanged.
		statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked){
					statusMessageEditText.setVisibility(View.VISIBLE);
				} else{
					statusMessageEditText.setVisibility(View.GONE);
				}
				
			}
		});
		findViewById(R.id.cancelStatusMessageButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish(); 
				
			}
		});
		findViewById(R.id.saveEditStatusMessageButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				sendEditRequest(UIPeopleWallEditStatusMessage.this, false);
				
			}
		});
	}
	

	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();

		// Only 200 and 201 post a message, and for them the body is cast to JSONObject.
		if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

			/**
			 * Get json object response
			 */

			JSONObject jsonResp = (JSONObject) response.getBody();
			profile = new UserProfile(jsonResp);
			handler.sendEmptyMessage(successMessage);

		}

	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		// Every failure hides the overlay. The certificate dialog follows only for a "No peer
		// certificate" message on an EDITPROFILEREQUEST request.
		handler.sendEmptyMessage(hideLoadingMessage);

		if (result != null && request != null && request.getRequestTag() != null) {
			Exception exception = (Exception) result;
			if (exception != null && exception.getMessage() != null) {
				if (exception.getMessage().contains("No peer certificate")) {
					if (request.getRequestTag().equals("EDITPROFILEREQUEST")) {
						handler.sendEmptyMessage(certificateErrorMessage);
					}
				}
			}
		}

	}

}
