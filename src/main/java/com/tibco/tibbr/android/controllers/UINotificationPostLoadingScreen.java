/*
 * Resolves a message id from a link URI or from notification extras, fetches that message with
 * NotificationReplyTask, then closes. onCreate picks the id, reply flag and screen name, or, when
 * the stored user id is 0, forwards the extras to UILoginScreen instead. The handler starts the
 * fetch on code 0, offers a retry dialog on certificateErrorWhat and finishes on finishWhat. The
 * request callbacks only post these codes, so dialogs and finish() run on the handler's thread.
 */
package com.tibco.tibbr.android.controllers;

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
import com.tibco.tibbr.android.request.NotificationReplyTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * 
 * Loads a post or reply opened from a notification or a message link, then closes.
 *
 */
public class UINotificationPostLoadingScreen extends Activity implements IRequestDelegate {

	Context context;
	TibbrUtils networkHelper;
	String messageUrl;
	Object messageId = null;
	public boolean isReply = false;
	String screenName;
	private RelativeLayout loadingContainer;
	private String dataUri;
	private final int loginRequestCode =45;
	private TextView loadingTextView;
	NotificationReplyTask messageSender;
    /**
     * Handler codes posted by onRequestFailed and onRequestFinished; code 0 starts the fetch.
     */
    int certificateErrorWhat = 101;
    
    private int finishWhat = 102;
	

	/**
	 * Context and TibbrUtils are set here, before onCreate, with the activity itself as the
	 * context.
	 */
	public UINotificationPostLoadingScreen()
	{
		context = this;
		networkHelper = new TibbrUtils(context);		
		
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_center_progress_loading_container);
		loadingContainer = (RelativeLayout) findViewById(R.id.loading_view_container);
		loadingContainer.setBackgroundColor(getResources().getColor(R.color.grey_new));
		loadingTextView = (TextView) findViewById(R.id.loading_textview);
		loadingTextView.setText(context.getResources().getString(R.string.please_wait_text));
		// For a link, an "Id" extra takes precedence over the URI. Otherwise the id is the text
		// between the last "Message/" (8 characters) and the last "/" after it, or the end of the
		// URI when no "/" follows. For example,
		// ".../Message/123/Reply" gives "123".
		if(getIntent().getData()!=null)
		{
			if(getIntent().getExtras()!=null && getIntent().getExtras().get("Id")!=null)
			{
				messageId = getIntent().getExtras().get("Id");
			}
			else
			{
				dataUri = getIntent().getData().toString();
			
			messageId = extractMessageId(dataUri);
	
			// The "Post" check comes first, so a URI that contains both "Post" and "Reply" leaves
			// isReply false.
			if(dataUri.contains("Post"))
			{
				messageId = extractMessageId(dataUri);
			}
			else if(dataUri.contains("Reply"))
			{
				messageId = extractMessageId(dataUri);
				isReply = true;
			}
		}
		}
		else if(getIntent().getExtras()!=null)
		{
			
			// With no stored user id, the id, reply flag and screen are handed to the login
			// screen, marked as an opened link; the return skips the fetch.
			if(AppSettings.getLoggedInUserIdDefault() ==0)
			{
				// The "Id" extra must be a String here, or the cast throws.
				String userId = (String) getIntent().getExtras().get("Id");
				isReply = getIntent().getExtras().getBoolean("isReply");
				screenName =  getIntent().getStringExtra("screen");
				Intent intent = new Intent(UINotificationPostLoadingScreen.this, UILoginScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	intent.putExtra("Id", userId);
	        	intent.putExtra("isReply", isReply);
				intent.putExtra("screen",screenName );
				intent.putExtra("isOpenLink", true);
				startActivity(intent);
				finish();
				return;
			}
			else
			{
				messageId = getIntent().getExtras().get("Id");
				isReply = getIntent().getExtras().getBoolean("isReply");
				screenName =  getIntent().getStringExtra("screen");
			}
		}
		// With no id, no fetch is posted and the loading screen stays open.
		if(messageId !=null)
		{
			handler.sendEmptyMessage(0);
		}

		
	}
	
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			
			 if(msg.what==0)
			{
				 messageUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(messageId));			
				 messageSender = new NotificationReplyTask(context, screenName);
				 // The first try runs with caching off; the certificate retry below turns it on.
				 messageSender.cacheEnabled = false;
				 messageSender.delegate = UINotificationPostLoadingScreen.this;
				 if(isReply)
				 {
					 messageSender.singleReply = true; 
				 }
				 // The tablet reply-to-reply screen always fetches with singleReply false, even
				 // for replies.
				 if( screenName!=null &&  screenName.equals("com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN"))
				 {
					 messageSender.singleReply = false;
				 }
				
				 messageSender.execute(messageUrl);	 
			}
			 else if(msg.what == certificateErrorWhat)
			 {
					// The message is recycled after this call, so keep the code for the dialog
					final int dialogWhat = certificateErrorWhat;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if(dialogWhat == certificateErrorWhat)
							{
								 messageUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(messageId));			
								 messageSender = new NotificationReplyTask(context, screenName);
								 messageSender.cacheEnabled = true;
								 messageSender.delegate = UINotificationPostLoadingScreen.this;
								 if(isReply)
								 {
									 messageSender.singleReply = true; 
								 }
								 if( screenName!=null &&  screenName.equals("com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN"))
								 {
									 messageSender.singleReply = false;
								 }
								
								 messageSender.execute(messageUrl);	
							}
							dialog.dismiss();
						}
					});
					// Declining logs the user out through networkHelper.
					builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							networkHelper.logout(context);
							dialog.dismiss();
							
						}
					});
					builder.show();		
			 }
			 else if(msg.what == finishWhat)
			 {
				finish();
			 }

		}
	};

	
	/**
	 * Starts 8 characters after the last "Message/"; if "Message/" is absent, lastIndexOf returns
	 * -1 and the start is 7.
	 */
	private String extractMessageId(String uri)
	{
		int start = uri.lastIndexOf("Message/") +8;
		int end = uri.lastIndexOf("/");
		if(end < start)
		{
			end = uri.length();
		}
		return uri.substring(start, end);
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		handler.sendEmptyMessage(finishWhat);

		
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		// Only an Exception whose message contains "No peer certificate" brings up the retry
		// dialog; a null error, any other error, or a failed cast closes the screen.
		if(error!=null)
		{
			try
			{
				Exception ex = (Exception)error;
				if(ex!=null && ex.getMessage()!=null && ex.getMessage().contains("No peer certificate"))
				{
					handler.sendEmptyMessage(certificateErrorWhat);
				}
				else
				{
					handler.sendEmptyMessage(finishWhat);
				}
			}
			catch(Exception e)
			{
				handler.sendEmptyMessage(finishWhat);				
			}
		}
		else
		{			
			handler.sendEmptyMessage(finishWhat);			
		}
		
	}
	
	
	
}
