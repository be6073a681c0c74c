/*
 * Opens one message from a tapped notification on a tablet. It takes the message id from the
 * launching intent, from an "Id" extra or parsed out of the data URI, and notes whether the
 * message is a reply. If no user is logged in, it hands the id to the login screen and closes.
 * Otherwise the handler runs a MessageDetailLoadTask, and the request callbacks post back to the
 * handler to either close the screen or ask whether to retry after a certificate error.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.request2.MessageDetailLoadTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Loading screen, it will start a MessageDetailLoadTask request from a notification in a tablet
 */
public class TabletUINotificationPostLoadingScreen extends Activity implements IRequestDelegate {

	MessageDetailLoadTask postRequest;
	String url;
	/**
	 * Stays null when the intent carries no id, and then no request is sent.
	 */
	Object messageId = null;
	public boolean isReply = false;
	private final int requestCode = 45;
	/**
	 * Handler message codes: 0 starts the load, this one raises the certificate dialog, and
	 * finishCode closes the screen. The codes must stay distinct for the handler branches to tell
	 * them apart.
	 */
	int serverCertErrorCode = 101;
	private int finishCode = 102;
	private RelativeLayout loadingContainer;
	private TextView loadingText;
	Context context = this;
	TibbrUtils storageUtils = new TibbrUtils(context);
	private String intentData;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_center_progress_loading_container);

		this.loadingContainer = (RelativeLayout) this.findViewById(R.id.loading_view_container);
		loadingContainer.setBackgroundColor(getResources().getColor(R.color.grey_new));
		this.loadingText = (TextView) this.findViewById(R.id.loading_textview);
		loadingText.setText(context.getResources().getString(R.string.please_wait_text));

		//check the intent and manage the notification id (in some cases it is contained in data Intent, in other cases in the Extras Intent), isReply
		if(getIntent().getData() != null) {
			// An explicit "Id" extra wins over parsing the data URI.
			if(getIntent().getExtras() != null && getIntent().getExtras().get("Id")!=null){
				messageId = getIntent().getExtras().get(("Id"));
			}else{
				intentData = getIntent().getData().toString();
				// the id runs to the next "/", or to the end when none follows it
				int end = intentData.lastIndexOf("/") > intentData.lastIndexOf("Message/") + 7 ? intentData.lastIndexOf("/") : intentData.length();
				// Example: for "x/Message/42/Reply", "Message/" starts at 2, so 2 + 7 = 9 is its
				// own slash, and the last "/" at 12 is past it, giving end 12 and id "42". For
				// "x/Message/42" the last slash is 9, not past 9, so end is the length and the id
				// is again "42".
				messageId = intentData.substring(intentData.lastIndexOf("Message/") + 8, end);

				// The checks look at the whole URI. A URI containing both words counts as a post,
				// because the reply branch is only an else.
				if(intentData.contains("Post")){
					//This means the notification contains an ID of the post
					messageId = intentData.substring(intentData.lastIndexOf("Message/") + 8, end);

				}else if(intentData.contains("Reply")){
					//This means the notification contains an ID of the reply
					messageId = intentData.substring(intentData.lastIndexOf("Message/") + 8, end);
					isReply = true;
				}
			}
		}else{
			if(getIntent().getExtras()!=null){
				// A default user id of 0 means nobody is logged in. The id and reply flag go to
				// the login screen with isOpenLink set, and the early return keeps any request
				// from starting here.
				if(AppSettings.getLoggedInUserIdDefault() == 0){
					String id = (String) getIntent().getExtras().get("Id");
					isReply = getIntent().getExtras().getBoolean("isReply");
					Intent i = new Intent(TabletUINotificationPostLoadingScreen.this, UILoginScreen.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("Id", id);
					i.putExtra("isReply",isReply);
					i.putExtra("isOpenLink",true);
					startActivity(i);
					finish();
					return;
				}
				messageId = getIntent().getExtras().get("Id");
				isReply = getIntent().getExtras().getBoolean("isReply");
			}
		}

		if(messageId != null) {
			handler.sendEmptyMessage(0);
		}
	}

	private Handler handler = new Handler() { 
		public final void handleMessage(Message msg) {
			if(msg.what == 0) {
				// The first attempt sets cacheEnabled to false. The retry after the certificate
				// dialog sets it to true.
				url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(messageId));
				postRequest = new MessageDetailLoadTask(context);
				postRequest.cacheEnabled = false;
				postRequest.delegate = TabletUINotificationPostLoadingScreen.this;
				if(isReply) postRequest.isReplyScreen = true;
				postRequest.execute(url);
			}
			else if(msg.what == serverCertErrorCode) {
				// the message is recycled after handling, so the code is captured here
				final int code = serverCertErrorCode;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The dialog cannot be cancelled, so the user must pick retry or logout.
				builder.setCancelable(false);
				builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
				builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
				builder.setPositiveButton(context.getString(R.string.yes_button), 
						new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						if(code == serverCertErrorCode) {
							url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(messageId));
							postRequest = new MessageDetailLoadTask(context);
							postRequest.cacheEnabled = true;
							postRequest.delegate = TabletUINotificationPostLoadingScreen.this;
							if(isReply) postRequest.isReplyScreen = true;
							postRequest.execute(url);
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(context.getString(R.string.no_text_button), 
						new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Declining the certificate logs the user out instead of retrying.
						storageUtils.logout(context);
						dialog.dismiss();
					}
				});
				builder.show();
			}
			else if(msg.what == finishCode) {
				TabletUINotificationPostLoadingScreen.this.finish();
			}
		}
	};

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		try {
			if( result != null ){
				// A result that is not an Exception throws ClassCastException, which the catch
				// below turns into closing the screen.
				Exception ex = (Exception)result;
				// Only a failure whose message mentions "No peer certificate" offers the retry
				// dialog. Any other failure closes the screen.
				if(ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate")) {
					handler.sendEmptyMessage(serverCertErrorCode);
				}else handler.sendEmptyMessage(finishCode);
			}else {
				handler.sendEmptyMessage(finishCode);
			}
		} catch(Exception ex) {
			handler.sendEmptyMessage(finishCode);
		}
	}

	/*
	 * When the postRequest has been finished, this screen is closed.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		// The screen closes whenever the load finishes, because the handler's finishCode branch
		// calls finish().
		handler.sendEmptyMessage(finishCode);
	}
}
