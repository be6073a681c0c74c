package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.PostRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * An instance of this class displays the Report a problem screen
 * We get option in this screen to write some text and send it as a log file
 */
public class UiReportAProblemScreen extends Activity implements IRequestDelegate {

	/**
	 * Handle to the report a Problem helper class */
	TibbrUtils reportHelper = null;

	/**
	 * The edit text wherein the user enters mesage */
	private EditText messageEditText = null;

	/**
	 * The number of character left text view */
	private TextView charactersLeftText = null;

	/**
	 * The back button */
	private ImageView backButton = null;

	/**
	 * The loading container */
	private RelativeLayout loadingContainer = null;

	/**
	 * The maximum character limit of the edit text */
	int maxCharacters = 500;

	/**
	 * The number of characters left */
	protected int charactersLeft;

	/**
	 * The error code that will be supplied when certificate handling is erroneous */
	int certificateErrorCode = 99988;

	/**
	 * The handler to the message received from the post log call
	 * the message returned from the server is supplied as an object within
	 * the message to this handler */
	Handler handler = new Handler() {
		// The no-argument Handler binds to the Looper of the thread that creates the activity, so
		// request callbacks post here and views are only touched from that thread. A what of 0
		// means the request finished, certificateErrorCode means a missing peer certificate, and 1
		// means any other failure.
		@Override
		public final void handleMessage(Message message) {
			if(message.what == 0){
				if(loadingContainer != null){
					loadingContainer.setVisibility(View.GONE);
				}
				if(UiReportAProblemScreen.this.isFinishing()){
					return;
				}

				// This dialog appears whatever the response status was, because onRequestFinished
				// always sends 0. It cannot be cancelled, so OK is the only way out, and OK closes
				// the screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(UiReportAProblemScreen.this);
				builder.setCancelable(false);
				builder.setMessage(UiReportAProblemScreen.this.getString(R.string.setting_report_a_problem_feedback_text));
				builder.setPositiveButton(UiReportAProblemScreen.this.getString(R.string.ok_button), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which) 
					{
						UiReportAProblemScreen.this.finish();
						dialog.dismiss();
					}
				});
				builder.show();
			}
			else if(message.what == certificateErrorCode){
				// Captured so the Yes listener can read the code after handleMessage has returned.
				final int errorCode = message.what;
				AlertDialog.Builder builder = new AlertDialog.Builder(UiReportAProblemScreen.this);
				builder.setCancelable(false);
				builder.setTitle(UiReportAProblemScreen.this.getString(R.string.server_certificate_error_dialog_title));
				builder.setMessage(UiReportAProblemScreen.this.getString(R.string.server_certificate_error_dialog_message));
				builder.setPositiveButton(UiReportAProblemScreen.this.getString(R.string.yes_button), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {

						if(errorCode == certificateErrorCode){
							// Retries the send with useCache set to true. sendReport shows the
							// loading overlay again.
							sendReport(true);

						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(UiReportAProblemScreen.this.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Declining the certificate logs the user out instead of retrying.
						reportHelper.logout(UiReportAProblemScreen.this);
						dialog.dismiss();
					}
				});
				builder.show();
			}else if(message.what == 1){

				// Only hides the overlay; no message is shown for a general failure.
				if(loadingContainer != null){
					loadingContainer.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * This method will send a report */
	public final void sendReport(boolean useCache){
		// The report is sent only when the trimmed text is non-empty. Whitespace-only input shows
		// a toast instead.
		boolean canSend = false;
		String message = messageEditText.getText().toString().trim();//get the msg
		int msgLength =  message.length();
		if(msgLength > 0){
			canSend = true;
		}
		
		if(canSend){
			
			//show the loading dialog
			if(loadingContainer != null){
				// bringToFront keeps the overlay above the form, so it covers the fields while the
				// request runs.
				loadingContainer.bringToFront();
				loadingContainer.setVisibility(View.VISIBLE);
			}
			
			String url = TibbrUtils.buildFullUrl(ApiUrls.getReportProblemPath());

			PostRequestModel model  = new PostRequestModel(this);
			model.delegate = this;
			model.useCache = useCache;
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The log file goes through the header fields, not the parameter list. Its path is the
			// app's external files directory plus "/log"; it exists only while debug logging is on.
			String logPath = getExternalFilesDir(null).getPath()+"/log";
			model.headerKey = "testfile";
			model.headerValue = new java.io.File(logPath).isFile() ? logPath : null;
			model.headerSuffix = "log";
			
			// The untrimmed text is posted; the trim above only decides whether to send.
			parameters.add(new BasicNameValuePair("problem[desc]", messageEditText.getText().toString()));
			// "reportAProblem" is the request name that both callbacks compare against, so all
			// three must match.
			model.execute(url, parameters, "reportAProblem");
			
		}
		else{
			Toast.makeText(UiReportAProblemScreen.this, UiReportAProblemScreen.this.getResources().getString(R.string.please_enter_a_message_to_post_error_text), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This method is invoked when the activity is created(non-Javadoc)
	 * at this time of invokation we set the screen layout to use and assign the views   
	 * @see android.app.Activity#onCreate(android.os.Bundle) */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pairs with the hold and push_out transition set in onPause.
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		setContentView(R.layout.ui_report_a_problem);

		//Helper class with useful static functions
		reportHelper = new TibbrUtils(this);

		//the edit text 
		messageEditText = (EditText)findViewById(R.id.reportAProblemMessageEditText);

		//the characters left text
		charactersLeftText = (TextView) findViewById(R.id.messageCharactersLeftTextView);

		backButton = (ImageView) findViewById(R.id.menuBackActionBar);

		// Starts at the full limit, so an empty field shows 500 left.
		charactersLeftText.setText(getResources().getString(R.string.setting_characters_left_text,
				maxCharacters));

		//loading container
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		//cancel click listener
		findViewById(R.id.reportAProblembackButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				UiReportAProblemScreen.this.finish();
			}
		});

		//The send button click listener
		findViewById(R.id.reportAProblemSendButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				sendReport(false);
			}
		});

		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View arg0) {
				UiReportAProblemScreen.this.finish();
			}
		});

		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public final void afterTextChanged(Editable s) {
				// Counts the raw length, spaces included: 120 characters leaves 380.
				charactersLeft = maxCharacters - s.length();
				charactersLeftText.setText(getResources().getString(R.string.setting_characters_left_text, 
						charactersLeft));
			}
		});
	}

	/**
	 * This method is invoked when the activity is paused (non-Javadoc)
	 * @see android.app.Activity#onPause() */
	@Override
	protected void onPause() {
		// Set before super so the exit animation mirrors the pull_in transition used in onCreate.
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
		super.onPause();
	}

	/**
	 * This method is called when the request fails */
	@Override
	public void onRequestFailed(Object error, IURLRequest httpUrlConnection) {
		// Defaults to code 1, so every fallback path hides the loading overlay.
		Message message = new Message();
		message.what = 1;
		try{
			if(error != null && httpUrlConnection != null
					&& httpUrlConnection.getRequestTag() != null){
				// A non-Exception error throws ClassCastException here, and a null exception
				// message throws in contains. Both land in the catch and send code 1.
				Exception e = (Exception)error;

				// Only a missing-peer-certificate failure on this request asks the user to retry.
				// Any other exception that has a request name sends code 1.
				if(e != null && e.getMessage().contains("No peer certificate") 
						&& httpUrlConnection.getRequestTag().equals("reportAProblem")){
					handler.sendEmptyMessage(certificateErrorCode);
				}else{
					handler.sendMessage(message);
				}
			}else{
				handler.sendMessage(message);
			}
		}catch(Exception e){
			e.printStackTrace();
			handler.sendMessage(message);//send the error of the operation to the handler
		}
	}

	/**
	 * This method is called when the request is finished */
	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		// Callbacks for other request names are ignored.
		if(urlRequest.getRequestTag().equalsIgnoreCase("reportAProblem")){
			Message message = new Message();
			IResponse response = urlRequest.getResponse();
			JSONObject body = (JSONObject)response.getBody();
			// The body is attached only for status 200 or 201, but code 0 is sent either way.
			if(body != null && (response.getStatusCode() == 200 || response.getStatusCode() == 201)){
				try{
					message.obj = body;
				}catch(Exception e){
					e.printStackTrace();
				}

			}
			message.what = 0;
			handler.sendMessage(message);//send the message of the operation to the handler
		}
	}
}
