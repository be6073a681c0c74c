package com.tibco.tibbr.android.views.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Binds the like summary of a tablet answer row and receives request callbacks as the request
 * delegate for the hide-message request.
 */
public class AnswerTabletMessageViewHolder implements IRequestDelegate {

	/**
	 * Static, so all holders share it; the hide request uses this message, not the holder's own
	 * message field.
	 */
	static Message2 currentMessage;
	RelativeLayout progressOverlay;
	TextView progressText;
	private TibbrUtils certificateHelper;
	
	transient Context context;
	private String currentUserId;
	
	final int firstAction;
	final int rowIndex;
	final int layoutId;
	final int endIndex;
	final int fifthAction;
	
	private int codeFirst;
	private int codeSecond;
	private int codeThird;
	private int codeFourth;
	private int codeFifth;
	private int codeSixth;
	private int codeSeventh;
	

public TextView commentText;
	public TextView fileSizeView;
	public TextView showDetailText;
	public TextView timeText;
	public TextView countView;

	public LinkEnabledTextView firstNameView;
	public LinkEnabledTextView linkBodyText2;
	public LinkEnabledTextView linkFooterView;
	public TextView andLabel;
	public TextView separatorView;
	public TextView commentsLabel;
	private ArrayList<User> participants;

	 Message2 message;

	/**
	 * Builds the like summary from the participants list, so the count always equals
	 * participants.size(). Any exception ends the update and is swallowed, leaving views as far as
	 * they got.
	 */
	private void refreshLikeSummary() {
		try {
			// Everything starts hidden so a recycled row keeps no state from the previous message.
			firstNameView.setVisibility(View.GONE);
			linkFooterView.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
			linkBodyText2.setVisibility(View.GONE);
			andLabel.setVisibility(View.GONE);
			
			if (participants.size() > 0) {

				int onLikeCount = participants.size();
				countView.setVisibility(View.VISIBLE);
				commentsLabel.setVisibility(View.VISIBLE);
				if (participants.size()>0) {
					countView.setText(String.valueOf(onLikeCount));
				} else {
					countView.setText("");
				}
				firstNameView.setVisibility(View.VISIBLE);

				separatorView.setVisibility(View.VISIBLE);
				linkBodyText2.setVisibility(View.VISIBLE);
				andLabel.setVisibility(View.VISIBLE);

				// The current user is among the likers when their id is in message.actions; the
				// summary then leads with the "you" text.
				if (message.actions.contains(currentUserId)) {
					/* case when current user likes this message */
					countView.setTextColor(context.getResources().getColor(R.color.gray_comment));
					commentsLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
					firstNameView.setText(context.getResources().getString(
							R.string.you_text));
					firstNameView.setTextColor(context.getResources()
							.getColor(android.R.color.darker_gray));
					separatorView.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));
					andLabel.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));
					linkBodyText2.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));

					andLabel.setVisibility(View.VISIBLE);
					if (participants.size() >= 3) {

						separatorView.setVisibility(View.VISIBLE);
						// Only the current user is named, so the rest are counted: 4 participants
						// give "3 " plus more_small_text.
						linkBodyText2.setText((participants.size() - 1) + " "
								+ context.getResources().getString(R.string.more_small_text));
					} else if (participants.size() >= 2) {
						separatorView.setVisibility(View.VISIBLE);
						// Names are compared case-insensitively, so the other liker is shown
						// rather than the current user listed a second time.
						if (!AppSettings.getUserFullName()
								.equalsIgnoreCase(participants.get(0).fullName)) {
							linkBodyText2.setText(participants.get(0).fullName);
						} else {

							linkBodyText2.setText(participants.get(1).fullName);
						}

					} else if (participants.size() > 0) {
						// The current user is the only liker, so nothing follows "you".
						separatorView.setVisibility(View.GONE);
						linkBodyText2.setText("");
						linkBodyText2.setVisibility(View.GONE);
						
					} 
				} else {
					countView.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					commentsLabel.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					firstNameView.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					linkBodyText2.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					if (participants.size() >= 3) {
						firstNameView.setText(participants.get(0).fullName);

						separatorView.setVisibility(View.VISIBLE);
						// The first participant is named and the rest are counted: 3 participants
						// give "2 " plus more_small_text.
						linkBodyText2.setText((participants.size() - 1) + " "
								+ context.getResources().getString(R.string.more_small_text));
						andLabel.setVisibility(View.VISIBLE);
					} else if (participants.size() >= 2) {
						firstNameView.setText(participants.get(0).fullName);
						separatorView.setVisibility(View.VISIBLE);
						linkBodyText2.setText(participants.get(1).fullName);
						andLabel.setVisibility(View.VISIBLE);
					} else if (participants.size() > 0) {
						firstNameView.setText(participants.get(0).fullName);
						separatorView.setVisibility(View.GONE);
						linkBodyText2.setVisibility(View.GONE);
						andLabel.setVisibility(View.VISIBLE);
					} 

				}

			} else {
				countView.setVisibility(View.GONE);
				commentsLabel.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Same summary, but counts come from message.likesCount. participants only decides whether the
	 * summary shows, so it may list fewer people than likesCount.
	 */
	private void refreshLikeSummaryByCount() {
		try {
			firstNameView.setVisibility(View.GONE);
			linkFooterView.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
			linkBodyText2.setVisibility(View.GONE);
			linkFooterView.setVisibility(View.GONE);
			andLabel.setVisibility(View.GONE);

			// An empty participants list hides the count even when likesCount is above zero.
			if (participants.size() > 0) {

				int onLikeCount = message.likesCount;
				countView.setVisibility(View.VISIBLE);
				commentsLabel.setVisibility(View.VISIBLE);
				// A zero or negative likesCount leaves the count blank. No branch below matches
				// it, so every view stays visible with its earlier text.
				if (onLikeCount>0) 
					countView.setText(String.valueOf(onLikeCount));
				 else 
					 countView.setText("");
				firstNameView.setVisibility(View.VISIBLE);
				linkFooterView.setVisibility(View.VISIBLE);
				separatorView.setVisibility(View.VISIBLE);
				linkBodyText2.setVisibility(View.VISIBLE);
				andLabel.setVisibility(View.VISIBLE);

				if (message.actions.contains(currentUserId)) {
					/* case when current user likes this message */
					countView.setTextColor(context.getResources().getColor(R.color.gray_comment));
					commentsLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
					firstNameView.setTextColor(context.getResources()
							.getColor(android.R.color.darker_gray));
					separatorView.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));
					andLabel.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));
					linkFooterView.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					linkBodyText2.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));

					andLabel.setVisibility(View.VISIBLE);
					// Both "you" and one named liker are shown, so two are subtracted from the
					// count.
					if (message.likesCount >= 3) {

						linkFooterView.setVisibility(View.VISIBLE);
						separatorView.setVisibility(View.VISIBLE);
						firstNameView.setText(context.getResources()
								.getString(R.string.you_text)
								+ ",");
						
						// When the first participant is the current user, participants must hold
						// at least two entries. Otherwise get(1) throws, and the catch ends the
						// update.
						if (!AppSettings.getUserFullName()
								.equalsIgnoreCase(participants.get(0).fullName)) {
							linkFooterView.setText(participants.get(0).fullName);
						} else {

							linkFooterView.setText(participants.get(1).fullName);
						}
						
						// likesCount 5 gives "3 " plus more_small_text after "You," and one name.
						linkBodyText2.setText((message.likesCount - 2) + " "
								+ context.getResources().getString(R.string.more_small_text));
					} else if (message.likesCount == 2) {
						separatorView.setVisibility(View.VISIBLE);
						linkFooterView.setVisibility(View.GONE);
						firstNameView.setText(context.getResources()
								.getString(R.string.you_text));
						if (!AppSettings.getUserFullName()
								.equalsIgnoreCase(participants.get(0).fullName)) {
							linkBodyText2.setText(participants.get(0).fullName);
						} else {
							linkBodyText2.setText(participants.get(1).fullName);
						}

					} else if (message.likesCount == 1) {

						firstNameView.setText(context.getResources()
								.getString(R.string.you_text));
						separatorView.setVisibility(View.GONE);
						linkBodyText2.setVisibility(View.GONE);
						linkFooterView.setVisibility(View.GONE);

					} 
				} else {
					countView.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					commentsLabel.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					firstNameView.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					linkBodyText2.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					linkFooterView.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					
					if (message.likesCount >= 3) {
						linkFooterView.setVisibility(View.VISIBLE);
						// Reads participants.get(1) below, so three or more likes need at least
						// two participants.
						firstNameView.setText(participants.get(0).fullName + ",");
						separatorView.setVisibility(View.VISIBLE);
						linkFooterView.setText(participants.get(1).fullName);

						// likesCount 4 gives "2 " plus more_small_text after two names.
						linkBodyText2.setText((message.likesCount - 2) + " "
								+ context.getResources().getString(R.string.more_small_text));
						andLabel.setVisibility(View.VISIBLE);
					} else if (message.likesCount == 2) {
						linkFooterView.setVisibility(View.GONE);
						firstNameView.setText(participants.get(0).fullName);
						separatorView.setVisibility(View.VISIBLE);
						linkBodyText2.setText(participants.get(1).fullName);
						andLabel.setVisibility(View.VISIBLE);
					} else if (message.likesCount == 1) {
						firstNameView.setText(participants.get(0).fullName);
						separatorView.setVisibility(View.GONE);
						linkBodyText2.setVisibility(View.GONE);
						linkFooterView.setVisibility(View.GONE);
						andLabel.setVisibility(View.VISIBLE);
					} 

				}

			} else {
				countView.setVisibility(View.GONE);
				commentsLabel.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the progress overlay and sends a PUT request for the current message.
	 * @param holder - the view holder that receives the request callbacks
	 * @param cacheable - passed on to the request task
	 */
	static void sendHideMessageRequest(AnswerTabletMessageViewHolder holder, boolean cacheable) {
		// progressText is assumed set whenever progressOverlay is.
		if (holder.progressOverlay!=null) {

			holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
			holder.progressOverlay.bringToFront();
			holder.progressOverlay.setVisibility(View.VISIBLE);
		}
		// Builds the message edit URL for the shared currentMessage.
		String requestUrl =  TibbrUtils.buildFullUrl(ApiUrls.buildMessageEditUrl(currentMessage.id));
		
		FormSubmitTask task = new FormSubmitTask(holder.context);
		task.cacheable = cacheable;
		task.httpMethod = "PUT";
		// The holder receives the task's callbacks.
		task.delegate = holder;

		task.execute(requestUrl, null, AppConstants.hideMessageAction );
	}

	/**
	 * Shows an alert dialog when a server certificate error occurs and offers to continue or alternative to logout user
	 * @param pendingAction - the request to continue as soon as user gives consent
	 */
	public final void showCertificateErrorDialog(final int pendingAction) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The user must pick yes or no; back and outside taps do not close the dialog.
        builder.setCancelable(false);                
        builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
        builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
        builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            	// Branches are checked in order, so if two codes share a value, the first match
            	// wins. Each retry passes true for cacheable. A pendingAction that matches no code
            	// only closes the dialog.
            	if (pendingAction == codeFirst) {
                sendAcceptRequest(AnswerTabletMessageViewHolder.this, true);
            	} else if (pendingAction == codeSecond ) {
            		sendAcceptRequest(AnswerTabletMessageViewHolder.this, true);
            	}  else if (pendingAction == codeThird) {
            		sendVoteRequest(AnswerTabletMessageViewHolder.this, true);
            	} else if (pendingAction == codeFourth) {
            		toggleLike(true);			
					
            	} else if (pendingAction == codeFifth) {
            		toggleLike(true);	
            	} else if (pendingAction == codeSixth) {
            		sendHideMessageRequest(AnswerTabletMessageViewHolder.this, true);
            	}
            	else if (pendingAction == codeSeventh) {
            		sendPutRequest(true);            	}
     
                dialog.dismiss();
            }
        });
        
        builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
            
            @Override
            public final void onClick(DialogInterface dialog, int which) {
        		// Declining logs the user out instead of retrying.
        		certificateHelper.logout(context);
        		
                dialog.dismiss();
            }
        });

        builder.show();
    }

	

	
}
