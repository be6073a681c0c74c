/*
 * Lets the user edit the profile's about text and save it to the server. Save shows a loading
 * overlay and posts the trimmed text as user[description] to the logged-in user's URL, with this
 * activity as delegate. The delegate callbacks post messages to messageHandler: a saved profile
 * broadcasts the new description and closes the screen, and any failure hides the overlay. A
 * missing peer certificate also opens a dialog whose buttons resend the request through
 * CertificateRetryListener or log out through CertificateCancelListener.
 */
package com.tibco.tibbr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UITabletAboutEditScreen extends Activity implements IRequestDelegate {

	private User profile;
	private String aboutText;
	/**
	 * Message codes that the delegate callbacks send and that handleMessage compares with
	 * msg.what.
	 */
	private int MSG_SAVED = 0;
	private int MSG_FAILED = 1;
	private int MSG_CERT_ERROR = 2;
	/**
	 * Package-private so the certificate dialog listeners can read the text and show the overlay.
	 */
	EditText aboutEditText;
	RelativeLayout loadingContainer;
	/**
	 * context is this activity itself; utils is built from it when the activity is constructed.
	 */
	Context context = this;
	TibbrUtils utils = new TibbrUtils(context);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uitablet_about_edit_screen);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			aboutText = extras.getString("aboutText");
		}
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingContainer.setVisibility(View.GONE);

		aboutEditText = (EditText) findViewById(R.id.aboutEditText);

		// The box is prefilled only when the launching intent carries a non-empty aboutText.
		if(aboutText != null && aboutText.length()>0){
			aboutEditText.setText(aboutText);
		}

		Button cancelProfileButton = (Button) findViewById(R.id.cancelAboutButton);
		cancelProfileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Button saveProfileButton = (Button) findViewById(R.id.saveAboutButton);
		saveProfileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				loadingContainer.setVisibility(View.VISIBLE);
				loadingContainer.bringToFront();
				String url = TibbrUtils
						.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings
								.getLoggedInUserId()));
				ProfileUpdateRequest req = new ProfileUpdateRequest(context);
				req.useCache = false;
				req.delegate = UITabletAboutEditScreen.this;

				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("user[description]",
						aboutEditText.getText().toString().trim()));

				// onRequestFailed checks the EDITPROFILEREQUEST tag before offering the
				// certificate dialog.
				req.execute(url, parameters, "EDITPROFILEREQUEST");

			}
		});
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();
		// Only 200 and 201 count as success. Any other status sends MSG_FAILED.
		if (response.getStatusCode() == HttpStatus.SC_OK
				|| response.getStatusCode() == HttpStatus.SC_CREATED) {
			// The body is read as a JSON object and parsed into a User, whose description the
			// handler then broadcasts.
			JSONObject JSONObject = (JSONObject) response.getBody();
			profile = new User(JSONObject);
			// Results go through messageHandler, so the view changes run on the main thread, where
			// the handler was created.
			messageHandler.sendEmptyMessage(MSG_SAVED);
		} else {
			messageHandler.sendEmptyMessage(MSG_FAILED);
		}
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		// MSG_FAILED is sent for every failure, so the overlay is hidden even when the certificate
		// dialog follows.
		messageHandler.sendEmptyMessage(MSG_FAILED);
		if (result != null && request != null && request.getRequestTag() != null) {
			Exception error = (Exception) result;
			if (error != null && error.getMessage() != null) {
				// Only an exception message containing No peer certificate, on an
				// EDITPROFILEREQUEST request, leads to the dialog; other errors just hide the
				// overlay.
				if (error.getMessage().contains("No peer certificate")) {
					if (request.getRequestTag().equals("EDITPROFILEREQUEST")) {
						messageHandler.sendEmptyMessage(MSG_CERT_ERROR);
					}
				}
			}
		}
	}

	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SAVED) {
				loadingContainer.setVisibility(View.GONE);
				// Screens listening for ABOUTEDITED receive the description from the server's
				// reply, not the local text.
				Intent i = new Intent("com.tibco.tibbr.android.ABOUTEDITED");
				i.putExtra("editedAboutText", profile.description);
				sendBroadcast(i);
				finish();
			}

			else if (msg.what == MSG_FAILED) {
				loadingContainer.setVisibility(View.GONE);
			}

			else if (msg.what == MSG_CERT_ERROR) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);
				// Not cancelable, so the user must choose either to retry or to log out.
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle(context
						.getString(R.string.server_certificate_error_dialog_title));
				alertDialogBuilder.setMessage(context
						.getString(R.string.server_certificate_error_dialog_message));

				alertDialogBuilder.setPositiveButton(
						context.getString(R.string.yes_button),
						new CertificateRetryListener(
								UITabletAboutEditScreen.this));

				alertDialogBuilder.setNegativeButton(
						context.getString(R.string.no_text_button),
						new CertificateCancelListener(
								UITabletAboutEditScreen.this));

				alertDialogBuilder.show();
			}

		}
	};
}
