/*
 * Lets the user strike subjects off a tablet message and sends the removal to the server. onCreate
 * finds the message in AdjustableViews.messagesById and draws one bubble per subject. Only
 * subjects whose actions include remove_from_message get a cross and a click that hides the bubble
 * and queues its id. The post button sends the queued ids as one comma-separated PUT through
 * FormSubmitTask, which reports back to onRequestFinished or onRequestFailed. Both outcomes go
 * through the handler, which hides the loading overlay and then closes the screen, offers a retry
 * after a certificate error, or does nothing more.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UIRemoveMessageTabletSubject extends Activity implements IRequestDelegate {
	
	private Handler handler;

	private FlowLayout selectedBubbleLayout;

	Context context = this;

	TibbrUtils helper = new TibbrUtils(context);
	
	private ArrayList<Subject2> recipients;
	private Button bubbleButton;
	private Drawable iconDrawable;
	
	private ImageView cancelButton;

	private ImageView postButton;
	private String fromView;
	private int messageId;
	Message2 messageModel;
	/**
	 * Ids queued for removal, in click order. A hidden bubble can't be clicked again, so each id
	 * normally appears once.
	 */
	ArrayList<Integer> selectedSubjectIds = new ArrayList<Integer>();
	
	/**
	 * What codes for the handler: finishWhat closes the screen, certificateErrorWhat (101) shows
	 * the retry dialog, and any other value only hides the overlay.
	 */
	private final int finishWhat = 11;

	RelativeLayout loadingContainer;
	private TextView titleView;
	

	
	int certificateErrorWhat = 101;
	
	private void sendRemoveSubjectsRequest(boolean allowSelfCertificates)
	{
		// With nothing queued, no request is sent; a toast with remove_subject_alert_text is shown
		// instead.
		if(selectedSubjectIds.size() > 0)
		{
			if (loadingContainer != null) {
				loadingContainer.setVisibility(View.VISIBLE);
				loadingContainer.bringToFront();
			}
	        
	        // The URL is built from the message's id, so messageModel must be non-null; onCreate
	        // closes the screen when it is null.
	        String fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageSubjectsUrl(messageModel.id));
	        String postSubjects = "";
	        boolean first = true;
	        // Joins the ids with commas and no trailing comma, so [12, 7, 30] gives "12,7,30". The
	        // first flag only suppresses the comma before the first id.
	        for(int i=0 ; i < selectedSubjectIds.size(); i++){
	        	if(first){
	        		postSubjects += String.valueOf(selectedSubjectIds.get(i));
	        		first = first ? false : true ;
	        	}else{
	        		postSubjects += ","+String.valueOf(selectedSubjectIds.get(i));
	        	}
	        }
	        
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        	params.add(new BasicNameValuePair("params[subject_ids]", postSubjects.trim()));
	        
	        FormSubmitTask submitTask = new FormSubmitTask(context);
			// The retry flag travels in the task's cacheable field: the first attempt passes
			// false, and the dialog's yes button passes true.
			submitTask.cacheable = allowSelfCertificates;
			submitTask.httpMethod = "PUT";
			submitTask.delegate = this;
	        // onRequestFailed reads this tag back through getRequestTag to pick out this request
	        // for the certificate retry.
	        submitTask.execute(fullUrl, params, AppConstants.removeSubjectSuccessAction);
	        
		}else{
			Toast.makeText(
					context,
					context.getResources()
							.getString(R.string.remove_subject_alert_text),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		Message m = new Message();
		// Parses the response as a message and copies only subjects, actions and privateMessage
		// into messageModel. That is the same object held in AdjustableViews.messagesById, so
		// other views sharing it see the change.
		JSONObject jsonObject = (JSONObject) urlRequest.getResponse().getBody();
		Message2 tempMessage = new Message2(jsonObject,context);
		messageModel.subjects = tempMessage.subjects;
		messageModel.actions = tempMessage.actions;
		messageModel.privateMessage = tempMessage.privateMessage;
		// This is the action the question screen listens for to schedule its delayed redraw.
		Intent refreshIntent = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		sendBroadcast(refreshIntent);
		m.what = finishWhat;
		handler.sendMessage(m);

	}

	@Override
	public void onRequestFailed(Object message, IURLRequest urlRequest) {
		// What code 0 matches no branch, so the handler only hides the loading overlay.
		handler.sendEmptyMessage(0);
		boolean certificateProblemOccured = false;
		
		if (message != null && urlRequest != null && urlRequest.getRequestTag() != null) {
			// The message is cast to Exception. The retry dialog follows only when its text
			// contains "No peer certificate" and the tag is this request's; any other failure ends
			// with the overlay hidden.
			Exception exception = (Exception) message;
			
			if (exception != null && exception.getMessage() != null) {
				certificateProblemOccured = exception.getMessage().contains("No peer certificate");
				if (certificateProblemOccured && urlRequest.getRequestTag().equals(AppConstants.removeSubjectSuccessAction)) {

					handler.sendEmptyMessage(certificateErrorWhat);

				}
			}
		}

	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_remove_to_message_subject);
		cancelButton = (ImageView) findViewById(R.id.cancelButton);
		cancelButton.setVisibility(View.VISIBLE);
		postButton = (ImageView) findViewById(R.id.postButton);
		postButton.setVisibility(View.VISIBLE);
		selectedBubbleLayout = (FlowLayout) findViewById(R.id.SelectedBubbleLayout);
		titleView = (TextView)findViewById(R.id.screen_title_textView_reply);
		titleView.setText(context.getResources().getString(R.string.remove_subject_title));
		// getExtras() must be non-null; messageId defaults to 0 when absent.
		fromView =  getIntent().getExtras().getString("fromview");
		messageId =  getIntent().getExtras().getInt("messageId");
		
		// The message is looked up only when the origin is MESSAGEVIEWHOLDER, ignoring case. Other
		// origins leave messageModel null, and the screen closes below with an error toast.
		if(fromView != null && fromView.equalsIgnoreCase("MESSAGEVIEWHOLDER")) {

			messageModel = (Message2) AdjustableViews.messagesById.get(messageId);

		}
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		// Created in onCreate, so its messages are handled on the main thread, and every message
		// first hides the loading overlay.
		handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				super.handleMessage(m);

				if (loadingContainer != null) {
					loadingContainer.setVisibility(View.GONE);
				}

				if (m.what == finishWhat) {
					finish();
				}
				
				if (m.what == certificateErrorWhat) {

					// Asks whether the request should be retried despite the certificate error.
					final int requestWhat = certificateErrorWhat;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(context.getString(R.string.yes_button),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Yes resends the same queued ids with the retry flag set; no
									// logs the user out through TibbrUtils.
									if (requestWhat == certificateErrorWhat) {
										UIRemoveMessageTabletSubject.this.sendRemoveSubjectsRequest(true);
									}
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(context.getString(R.string.no_text_button),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									helper.logout(context);
									dialog.dismiss();

								}
							});
					builder.show();

				}
				
			}
		};
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
		
		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				sendRemoveSubjectsRequest(false);

			}
		});

	
		if (messageModel != null) {

			recipients = messageModel.subjects;

			int size = recipients.size();

			for (int i = 0; i < size; i++) {
				final Subject2 subject = recipients.get(i);
				View tempLayoutView = LayoutInflater.from(context).inflate(
						R.layout.view_selection_button, null);
				bubbleButton = (Button) tempLayoutView
						.findViewById(R.id.res);
				bubbleButton.setVisibility(View.VISIBLE);
				// The subject name is padded with two spaces on each side.
				bubbleButton.setText("  " + subject.getDisplayOrName() + "  ");

				// Custom subjects get an icon by scope: private, protected, or a plain subject
				// icon. Others get a group icon when ownerType is Group (ignoring case and
				// surrounding spaces) and a person icon otherwise.
				if (subject.stype.equals("custom")) {

					if (subject.scope.equalsIgnoreCase("private")) {
						iconDrawable = context.getResources().getDrawable(
								R.drawable.ic_privatesubject_post_to);
					} else if (subject.scope.equalsIgnoreCase("protected")) {
						iconDrawable = context.getResources().getDrawable(
								R.drawable.ic_protectedsubject_post_to);
					} else {
						iconDrawable = context.getResources().getDrawable(
								R.drawable.ic_subject_postto);
					}
				} else {
					if (subject.ownerType != null
							&& subject.ownerType.trim().equalsIgnoreCase(
									"Group")) {
						iconDrawable = context.getResources().getDrawable(
								R.drawable.ic_group_postto);
					} else {
						iconDrawable = context.getResources().getDrawable(
								R.drawable.ic_person_postto);
					}
				}
				// crossImage stays null unless the subject's actions include remove_from_message.
				// Only those bubbles get a cross and a click that queues the subject's id and
				// hides the bubble, and nothing here brings it back.
				Drawable crossImage = null;
				// To check if the subject has a delete button.
				if (subject.actions.contains("remove_from_message")) {
					crossImage = context.getResources().getDrawable(R.drawable.ic_close2x);
					bubbleButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							
							selectedSubjectIds.add(subject.id);
							arg0.setVisibility(View.GONE);
							
						}
					});
				}
				// The icon goes on the left and the cross, when there is one, on the right.
				bubbleButton.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null,
						crossImage, null);

				selectedBubbleLayout.addView(tempLayoutView);

			}

		} else {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.error_message_error_text),
					Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		// While a request is running, the first back press only hides the overlay and leaves the
		// request going; the next press closes the screen.
		if(loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.GONE);
		}else{
			finish();
			super.onBackPressed();

		}
	}


	

}
