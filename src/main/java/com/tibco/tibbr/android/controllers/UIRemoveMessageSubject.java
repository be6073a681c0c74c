/*
 * Lets the user choose subjects to remove from one message and sends that removal to the server.
 * onCreate looks the message up in one of three static caches, picked by the "fromview" extra, and
 * draws a bubble button for each subject. Tapping a removable bubble hides it and records its id
 * in selectedSubjectIds. The post button sends those ids in a PUT through FormSubmitTask, with
 * this activity as the delegate. The delegate callbacks post to the handler, which hides the
 * loading overlay and then either finishes or shows a certificate-error dialog that can resend the
 * request; on success the cached message object is updated in place.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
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
import com.tibco.tibbr.android.apps.event.EventMessageBundleHelper;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UIRemoveMessageSubject extends Activity implements IRequestDelegate {
	private ImageView cancelButton;
	private ImageView postButton;
	private TextView titleTextView;
	private String fromView;
	private int messageId;
	private ArrayList<Subject2> subjects;
	private FlowLayout selectedBubbleLayout;
	private Button selectionButton;
	Message2 message;
	Context context;
	TibbrUtils helper;
	private Drawable subjectIcon;
	RelativeLayout loadingContainer;
	/**
	 * Filled in tap order by the bubble listeners. Each bubble hides itself once tapped, so a
	 * bubble adds its id at most once.
	 */
	ArrayList<Integer> selectedSubjectIds = new ArrayList<Integer>();

	/**
	 * Handler codes: 11 finishes the screen and 101 opens the certificate dialog; any other code,
	 * such as the 0 sent on failure, only hides the overlay.
	 */
	private final int finishWhat=11;
	int certificateErrorWhat=101;
	/**
	 * Created along with the activity, so it runs messages on that thread's looper. Request
	 * callbacks post here so that the overlay change, finish and dialog happen on that thread.
	 */
	private Handler handler = new Handler() {

		@Override	
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Runs for every message, so each callback clears the overlay whatever its code.
			if (loadingContainer!= null) {
				loadingContainer.setVisibility(View.GONE);
			}

			if (msg.what == finishWhat) {
				finish();
			}
			else if(msg.what == certificateErrorWhat){
				displayCertificateErrorDialog(certificateErrorWhat);
			}
		}
	};

	/**
	 * Context is the activity itself; its resources are only read from onCreate onward.
	 */
	public UIRemoveMessageSubject() {
		context = UIRemoveMessageSubject.this;
		this.helper = new TibbrUtils(context);
	}

	/**
	 * Deletes the children first, recursing into subdirectories, because a directory must be empty
	 * before File.delete can remove it. Results of nested calls are ignored.
	 */
	private static boolean deleteRecursively(File f) {
		if (f.exists()) {
			File[] files = f.listFiles();
			// listFiles gives null when f is not a directory or cannot be read; the method then
			// returns true without deleting f.
			if (files == null) {
				return true;
			}

			int count = files.length;
			for (int i = 0; i < count; i++) {
				File lFile = files[i];
				if (lFile.isDirectory()) {
					deleteRecursively(lFile);
				} else {
					lFile.delete();
				}
			}
		}
		// The result is that of deleting f itself, false if f is missing or still holds a child
		// that could not be removed.
		return f.delete();
	}

	@Override
	public void onBackPressed() {
		// While a request is running, Back only hides the overlay and the request goes on; its
		// callback can still finish the screen later.
		if(loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.GONE);
		}else {
			finish();
			super.onBackPressed();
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

		titleTextView = (TextView) findViewById(R.id.screen_title_textView_reply);
		titleTextView.setText(context.getResources().getString(R.string.remove_subject_title));

		// The caller names the cache that holds the message. A missing or unknown value leaves
		// message null, which the end of onCreate handles by finishing.
		fromView = this.getIntent().getExtras().getString("fromview");
		messageId = this.getIntent().getExtras().getInt("messageId");
		if(fromView != null) {
			if(fromView.equalsIgnoreCase("MESSAGEVIEWHOLDER")) {
				message = MessageViewHolder.messageStore.get(messageId);
			} else if(fromView.equalsIgnoreCase("MESSAGEBUNDLEHELPER")) {
				message=(Message2) MessageBundleHelper.bundleCache.get(messageId);	
			} else if(fromView.equalsIgnoreCase("EVENTMESSAGEBUNDLEHELPER")) {
				message=(Message2) EventMessageBundleHelper.bundleIndex.get(messageId);	
			}
		}

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold); // nav:slide-up

		//action for cancel button on screen
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {		
				finish();
			}
		});

		//action for remove subject_ids post
		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without any tapped bubble there is nothing to send, so the user gets a toast
				// instead of a request.
				if(selectedSubjectIds.size() > 0){
					if (loadingContainer!= null) {
						loadingContainer.setVisibility(View.VISIBLE);
						loadingContainer.bringToFront();
					}
					String urlToLoad = TibbrUtils.buildFullUrl(ApiUrls.buildMessageSubjectsUrl(message.id));

					// Joins the ids with commas, with no comma before the first; ids 5, 12, 7 give
					// "5,12,7".
					String subject_ids = "";
					boolean firstRun = true;
					for(int i = 0; i<selectedSubjectIds.size(); i++) {
						if(firstRun) {
							subject_ids = subject_ids + String.valueOf(selectedSubjectIds.get(i));
							firstRun = !firstRun;
						} else {
							subject_ids = subject_ids + "," + String.valueOf(selectedSubjectIds.get(i));
						}
					}

					List<BasicNameValuePair> h = new ArrayList<BasicNameValuePair>();
					h.add(new BasicNameValuePair("params[subject_ids]", subject_ids.trim()));
					FormSubmitTask task = new FormSubmitTask(context);
					// Not cached and sent as PUT. The tag removeSubjectSuccessAction is the one
					// onRequestFailed checks before offering the certificate dialog.
					task.cacheable = false;
					task.httpMethod = "PUT";
					task.delegate = UIRemoveMessageSubject.this;
					task.execute(urlToLoad, h, AppConstants.removeSubjectSuccessAction);
				}
				else {
					Toast.makeText(context, context.getResources().getString(R.string.remove_subject_alert_text),Toast.LENGTH_LONG).show();
				}
			}
		});

		if(message != null){
			subjects = message.subjects;
			for(int i=0; i<subjects.size(); i++){
				final Subject2 subjectItem = subjects.get(i);
				
				final LayoutInflater inflater =LayoutInflater.from(context); 

				final View res =  inflater.inflate(R.layout.view_selection_button, null);

				selectionButton = (Button) res.findViewById(R.id.res);
				selectionButton.setVisibility(View.VISIBLE);
				selectionButton.setText("  "+subjectItem.getDisplayOrName() + "  ");

				// Custom subjects get an icon by scope (private, protected, or any other). The
				// rest get the group icon when ownerType, trimmed and ignoring case, is "Group",
				// and the person icon otherwise, including when ownerType is null.
				if (subjectItem.stype.equals("custom")) {
					if(subjectItem.scope.equalsIgnoreCase("private")) {
						subjectIcon = context.getResources().getDrawable(R.drawable.ic_privatesubject_post_to);
					} else if(subjectItem.scope.equalsIgnoreCase("protected")) {
						subjectIcon = context.getResources().getDrawable(R.drawable.ic_protectedsubject_post_to);
					} else {
						subjectIcon = context.getResources().getDrawable(R.drawable.ic_subject_postto);
					}
				} else {
					if ((subjectItem.ownerType) != null && ((subjectItem.ownerType.trim()).equalsIgnoreCase("Group"))) {
						subjectIcon = context.getResources().getDrawable(R.drawable.ic_group_postto);
					} else {
						subjectIcon = context.getResources().getDrawable(R.drawable.ic_person_postto);
					}
				}

				Drawable removable=null;
				// Only subjects whose actions include "remove_from_message" get the close icon and
				// a click listener; other bubbles are shown but do nothing when tapped.
				if (subjectItem.actions.contains("remove_from_message")) {
					removable=context.getResources().getDrawable(R.drawable.ic_close2x);
					selectionButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// There is no undo on this screen: a hidden bubble cannot be tapped
							// again, so its id stays selected.
							selectedSubjectIds.add(subjectItem.id);
							v.setVisibility(View.GONE);
						}
					});
				}
				selectionButton.setCompoundDrawablesWithIntrinsicBounds(subjectIcon,
						null,
						removable,
						null);
				// Each bubble is its own inflated view, so every listener keeps its own final
				// subjectItem.
				selectedBubbleLayout.addView(res);
			}
		} else {
			// Without a message there are no subjects to show and no id to build the URL from, so
			// the screen closes at once.
			Toast.makeText(context, context.getResources().getString(R.string.error_message_error_text),Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			//Delete tibbrTemp folder on external storage
			final File folder = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if (folder.exists())
			{
				deleteRecursively(folder);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Plays the slide-up animation in reverse as the screen leaves.
		overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);    
		super.onPause();
	}

	/**
	 * Asks the user after a server certificate error whether to resend the request or to log out.
	 *
	 */
	@SuppressWarnings("rawtypes")
	private void displayCertificateErrorDialog(final  int what) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		// Not cancelable, so the user must pick either to resend or to log out.
		alert.setCancelable(false);
		alert.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
		alert.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
		alert.setPositiveButton(context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Resends with the same selection and URL as the post button. The flow differs
				// only in marking the task cacheable.
				if(what == certificateErrorWhat){

					if(selectedSubjectIds.size() >0){
						if (loadingContainer != null) {
							loadingContainer.setVisibility(View.VISIBLE);
							loadingContainer.bringToFront();
						}
						String urlToLoad = TibbrUtils.buildFullUrl(ApiUrls.buildMessageSubjectsUrl(message.id));

						String subject_ids = "";
						boolean firstRun = true;
						for(int i = 0; i<selectedSubjectIds.size(); i++) {
							if(firstRun) {
								subject_ids = subject_ids + String.valueOf(selectedSubjectIds.get(i));
								firstRun = !firstRun;
							} else {
								subject_ids = subject_ids + "," + String.valueOf(selectedSubjectIds.get(i));
							}
						}

						List<BasicNameValuePair> h = new ArrayList<BasicNameValuePair>();
						h.add(new BasicNameValuePair("params[subject_ids]", subject_ids.trim()));
						FormSubmitTask task = new FormSubmitTask(context);
						task.cacheable = true;
						task.httpMethod = "PUT";
						task.delegate = UIRemoveMessageSubject.this;
						task.execute(urlToLoad, h, AppConstants.removeSubjectSuccessAction);
					}
					else {
						Toast.makeText(context, context.getResources().getString(R.string.remove_subject_alert_text),Toast.LENGTH_LONG).show();
					}
				}
			dialog.dismiss();
			}}
				);
		alert.setNegativeButton(context.getString(R.string.no_text_button),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining the retry logs the user out and does not resend.
				TibbrUtils.logout(context);
				dialog.dismiss();

			}
		});

		alert.show();   
	}

	@Override
	public void onRequestFailed(Object data, IURLRequest urlRequest) {
		// Sent first so the overlay is hidden for every failure, even when no dialog follows.
		handler.sendEmptyMessage(0);
		if (data != null && urlRequest!=null && urlRequest.getRequestTag()!=null) {
			final Exception e = (Exception) data;
			// The dialog appears only when the exception text mentions "No peer certificate" and
			// the failed request is this screen's removal.
			if (e != null && e.getMessage()!=null && e.getMessage().contains("No peer certificate") && urlRequest.getRequestTag().equals(AppConstants.removeSubjectSuccessAction)) {
				handler.sendEmptyMessage(certificateErrorWhat);
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		Message m = new Message();
		// The response body is taken to be the JSON of the updated message.
		JSONObject val = (JSONObject) urlRequest.getResponse().getBody();
		Message2 localMessage = new Message2(val, context);
		// Copies the new fields onto the shared cached object instead of replacing it, so other
		// screens holding that same object see the removal.
		message.subjects = localMessage.subjects;
		message.actions = localMessage.actions;
		message.privateMessage = localMessage.privateMessage;
		// Tells the wall screen listening for this action that a message changed.
		sendBroadcast(new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment"));
		// Finishing goes through the handler so that the overlay is hidden and finish runs on the
		// handler's thread.
		m.what = finishWhat;
		handler.sendMessage(m);
	}
}
