package com.tibco.tibbr.android.views.tablet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIAnnouncementScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIMessageEditHistoryActivity;
import com.tibco.tibbr.android.controllers.UIMessageSearch;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIQueryMessagePost;
import com.tibco.tibbr.android.controllers.UIRemoveMessageSubject;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * This holder displays one answer message in the tablet list and, as IRequestDelegate, receives
 * the results of the requests it starts. Its static fields are shared across all instances.
 */
public class AnswerTabletMessageViewHolder implements IRequestDelegate{

//	********************** Object variables ********************************************************
	
	Message2 message;
	private RequestTask3 dataSource;
	private int messagePosition;
	private String currentUserId;
	private String acceptToken;
	private String unacceptToken;
	private String voteUpAction;
	private String voteDownAction;
	private String selectedVoteToken;
	transient Context context;
	private float osVersion;	
	public String messageSource;
	RelativeLayout progressOverlay;
	TextView progressText;
	/**
	 * This selects the fallback vote direction in sendVote when no other branch applies.
	 */
	public boolean clickedFlag;
	
	//*********************************************************************************************
	
//	***************************** UI Components ****************************************************
	public TextView titleText;
	public TextView bodyText2;
	public TextView fileNameView;
	public RelativeLayout headerLayout;
	public LinkEnabledTextView messageText;
	public ImageView attachmentImage;
	public ImageView attachmentIcon2;
	public ImageView iconView;
	public ImageView likeButton;
	public ImageView likedIcon;
	//***********************************************************************************************
	
	public LinearLayout buttonContainer;
	
	/**
	 * This is a raw map keyed by message id and shared by every holder instance.
	 */
	public static HashMap selectedMessages = new HashMap();
	
	/**
	 * This is static and shared by all holders. The menu actions operate on it rather than on the
	 * holder's own message.
	 */
	static Message2 currentMessage;
	
	public ArrayList<Bitmap> attachmentBitmaps;
	
	
	//***********************Constants*************************************
	final int itemId;
	final int layoutId;
	final int groupIndex;
	final int itemIndex;
	final int fifthAction;
	final int firstAction;
	//********************************************************************
	
	static void sendVote(AnswerTabletMessageViewHolder holder, int direction) {
		
		// progressText is dereferenced whenever progressOverlay is non-null, so both must be set
		// together. bringToFront keeps the overlay above sibling views while it is visible.
		if (holder.progressOverlay != null){
			holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
			holder.progressOverlay.bringToFront();
			holder.progressOverlay.setVisibility(View.VISIBLE);
		}
		
		List params = new ArrayList();
		String url;
		// The branches are tried in order. An up or down vote is sent only when the answer's
		// actions still offer that direction. Otherwise an offered selectedVoteToken means the
		// vote is withdrawn. Only when none of these match does clickedFlag pick the direction,
		// regardless of the direction argument.
		if (direction == 1 && holder.message.answer.actions.contains(holder.voteUpAction)) {
			url = TibbrUtils.buildUrl(ApiUrls.voteUrl(holder.message.answer.id));
			params.add(new BasicNameValuePair("vote", "vote_up"));
		} else if (direction == -1 && holder.message.answer.actions.contains(holder.voteDownAction)) {
			url = TibbrUtils.buildUrl(ApiUrls.voteUrl(holder.message.answer.id));
			params.add(new BasicNameValuePair("vote", "vote_down"));
		} else if (holder.message.answer.actions.contains(holder.selectedVoteToken)) {
			// an existing vote is withdrawn, so no vote parameter is sent
			url = TibbrUtils.buildUrl(ApiUrls.unvoteUrl(holder.message.answer.id));
		} else if (holder.clickedFlag) {
			url = TibbrUtils.buildUrl(ApiUrls.voteUrl(holder.message.answer.id));
			params.add(new BasicNameValuePair("vote", "vote_up"));
		} else {
			url = TibbrUtils.buildUrl(ApiUrls.voteUrl(holder.message.answer.id));
			params.add(new BasicNameValuePair("vote", "vote_down"));
		}
		
		holder.dataSource = new RequestTask3(holder.context);
		holder.dataSource.useCache = false;
		holder.dataSource.delegate = holder;
		// All three requests (up, down and withdraw) pass the same voteup_action_text label, and
		// the response is delivered to this holder as the delegate.
		holder.dataSource.executeWithParams(url, "POST", holder.context.getResources().getString(R.string.voteup_action_text), params);
	}
	
	static void handleMenuAction(final AnswerTabletMessageViewHolder holder, String action) {
		
		// Actions are matched case-insensitively against localized resource strings, so the caller
		// must pass the displayed label from the same resources. The first match wins, and a null
		// action falls through every branch without effect. Every branch acts on the static
		// currentMessage, not on holder.message.
		if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.copy_link_button)))
		{
			// The link is the server URL, then the server path, then the fixed message route, then
			// the message id.
			String link = AppSettings.getServerUrl() + AppSettings.getRestPrefix() + "/tibbr/#!/messages/" + currentMessage.id;
			((ClipboardManager) holder.context.getSystemService("clipboard")).setText(link);
			final Dialog dialog = new Dialog(holder.context, R.style.MyThemeDialogCustom);
			dialog.setContentView(R.layout.dialog_box_copied_link);
			// Touching outside does not close the dialog; the OK button dismisses it.
			dialog.setCanceledOnTouchOutside(false);
			((TextView) dialog.findViewById(R.id.dialogHeaderTextView)).setText(holder.context.getResources().getString(R.string.you_have_copied_this_link_text));
			((TextView) dialog.findViewById(R.id.messagelinkText)).setText(link);
			((Button) dialog.findViewById(R.id.okeyButton)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.email_link_button)))
		{
			Intent intent = new Intent(holder.context, UIPostEmail.class);
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.add_people_button)))
		{
			Intent intent = new Intent(holder.context, UIAddToMessageSubject.class);
			// The shared map is cleared and then given this one message, keyed by id, so the
			// opened screen sees exactly one selection.
			selectedMessages.clear();
			selectedMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.remove_people_button)))
		{
			Intent intent = new Intent(holder.context, UIRemoveMessageSubject.class);
			selectedMessages.clear();
			selectedMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.hide_button)))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
			builder.setMessage(holder.context.getResources().getString(R.string.alert_hide_message_text));
			builder.setPositiveButton(holder.context.getResources().getString(R.string.ok_text_capital_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					holder.setMessageHidden(true);
				}
			});
			builder.setNegativeButton(holder.context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.show_button)))
		{
			holder.setMessageHidden(false);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.announce_text_button)))
		{
			Intent intent = new Intent(holder.context, UIAnnounceScreen.class);
			selectedMessages.clear();
			selectedMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.share_post_tib_message_button)))
		{
			Intent intent = new Intent(holder.context, EmbeddedMessageScreen.class);
			selectedMessages.clear();
			selectedMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", currentMessage.id);
			AppSettings.setLastMessageId(currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.unlike_message_text)))
		{
			// toggleLike and toggleAcceptAnswer read holder.message, so currentMessage is copied
			// into it first. Like and unlike both call toggleLike. The direction is decided inside
			// it from message.actions, not from which label was chosen.
			if (currentMessage != null) {
				holder.message = currentMessage;
				holder.toggleLike(false);
			}
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.like_message_text)))
		{
			if (currentMessage != null) {
				holder.message = currentMessage;
				holder.toggleLike(false);
			}
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.message_reply_text)))
		{
			// The row offset depends on the hosting screen: +2 for the user wall and group
			// screens, +1 for the subject wall, announcements and search, and none for the query
			// detail list. Keep each offset in step with what that screen's openReply expects. A
			// context matching none of these does nothing.
			if (holder.context instanceof UIUserWallScreenPager) {
				((UIUserWallScreenPager) holder.context).openReply(holder.messagePosition + 2, true);
			} else if (holder.context instanceof UISubjectWallScreen) {
				// The primary list wins when both exist. If both are null the reply is not opened.
				if (((UISubjectWallScreen) holder.context).contentView.primaryList != null) {
					((UISubjectWallScreen) holder.context).contentView.primaryList.openReply(holder.messagePosition + 1, false);
				} else if (((UISubjectWallScreen) holder.context).contentView.secondaryList != null) {
					((UISubjectWallScreen) holder.context).contentView.secondaryList.openReply(holder.messagePosition + 1, false);
				}
			} else if (holder.context instanceof MainActivity) {
				// On MainActivity the offset is +1 only when osVersion is at least 5.2 and the
				// current filter is the My Wall title. Otherwise the position is passed unchanged.
				if (holder.osVersion >= 5.2F && AppSettings.getSelectedScreenName().equalsIgnoreCase(holder.context.getResources().getString(R.string.filter_my_wall_menu_title))) {
					((MainActivity) holder.context).openReplyFromSource(holder.messagePosition + 1, holder.messageSource, true);
				} else {
					((MainActivity) holder.context).openReplyFromSource(holder.messagePosition, holder.messageSource, true);
				}
			} else if (holder.context instanceof UIGroupScreen) {
				((UIGroupScreen) holder.context).openReply(holder.messagePosition + 2, true);
			} else if (holder.context instanceof UIAnnouncementScreen) {
				((UIAnnouncementScreen) holder.context).openReply(holder.messagePosition + 1, true);
			} else if (holder.context instanceof UIMessageSearch) {
				((UIMessageSearch) holder.context).openReply(holder.messagePosition + 1, true);
			} else if (holder.context instanceof UIQueryMessageDetailScreen) {
				((UIQueryMessageDetailScreen) holder.context).detailList.openReply(holder.messagePosition, true);
			}
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.convert_toQuery_action)))
		{
			Intent intent = new Intent(holder.context, UIQueryMessagePost.class);
			selectedMessages.clear();
			// selectedMessages is emptied, but the message goes into UIQueryMessagePost.messageMap
			// instead.
			UIQueryMessagePost.messageMap.put(currentMessage.id, currentMessage);
			intent.putExtra("fromView", "compose");
			intent.putExtra("actionId", 4);
			intent.putExtra("loginName", AppSettings.getLoggedInUserLoginName());
			intent.putExtra("fullName", AppSettings.getUserFullName());
			intent.putExtra("scope", "public");
			intent.putExtra("type", "u");
			intent.putExtra("isPrivate", false);
			intent.putExtra("convertToQuery", true);
			intent.putExtra("messageId", currentMessage.id);
			((Activity) holder.context).startActivityForResult(intent, 5663);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.edit_history_text)))
		{
			Intent intent = new Intent(holder.context, UIMessageEditHistoryActivity.class);
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.answer_accept_action)))
		{
			if (currentMessage != null) {
				holder.message = currentMessage;
				holder.toggleAcceptAnswer();
			}
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.answer_unaccept_action)) && currentMessage != null)
		{
			holder.message = currentMessage;
			holder.toggleAcceptAnswer();
		}
	}
	
	static void showCommunityRedirectDialog(AnswerTabletMessageViewHolder holder, String communityName, String communityUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
		// The dialog cannot be cancelled, so one of the two buttons must be chosen. The prompt
		// reads as the localized text, a space, the community name and a question mark.
		builder.setCancelable(false);
		builder.setMessage(holder.context.getString(R.string.community_redirect_text) + " " + communityName + "?");
		builder.setPositiveButton(holder.context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(holder.context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	static void toggleStar(AnswerTabletMessageViewHolder holder, boolean useCache) {
		
		if (holder.progressOverlay != null){
			holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
			holder.progressOverlay.bringToFront();
			holder.progressOverlay.setVisibility(View.VISIBLE);
		}
		
		RequestTask3 task = new RequestTask3(holder.context);
		task.useCache = useCache;
		task.delegate = holder;
		// Unstar is checked before star. If neither action is present, no request is sent. This
		// uses a local task rather than dataSource.
		if (holder.message.actions.contains("unstar")) {
			task.execute(TibbrUtils.buildUrl(ApiUrls.unstarUrl(holder.message.id)), "PUT", "unstar");
		} else if (holder.message.actions.contains("star")) {
			task.execute(TibbrUtils.buildUrl(ApiUrls.starUrl(holder.message.id)), "PUT", "star");
		}
	}
	
	private void toggleAcceptAnswer(){
		
		if (progressOverlay != null){
			progressText.setText(context.getResources().getString(R.string.please_wait_text));
			progressOverlay.bringToFront();
			progressOverlay.setVisibility(View.VISIBLE);
		}
		
		
		// The accept token is checked before the unaccept token. If the answer offers neither, no
		// request is sent.
		if (message.answer.actions.contains(acceptToken))
		{
			dataSource = new RequestTask3(context);

				likedIcon.setEnabled(false);
			dataSource.useCache = false;
			dataSource.delegate = this;
			dataSource.execute(TibbrUtils.buildUrl(ApiUrls.acceptAnswerUrl(message.answer.id)), "POST", context.getResources().getString(R.string.answer_accept_action));
		} 
		else
			if (message.answer.actions.contains(unacceptToken))
			{
				dataSource = new RequestTask3(context);

					likeButton.setEnabled(false);
				dataSource.useCache = false;
				dataSource.delegate = this;
				dataSource.execute(TibbrUtils.buildUrl(ApiUrls.unacceptAnswerUrl(message.answer.id)), "POST", context.getResources().getString(R.string.answer_unaccept_action));
			}
	}
	
	private void addPollOption(Poll poll, int optionIndex, int quetionCount)
	{
			PollOption option = poll.options.get(optionIndex);
			View view = LayoutInflater.from(context).inflate(R.layout.view_poll_single_select_container, null);
			CheckBox checkbox = (CheckBox) (view.findViewById(R.id.optionsButton));
			// The checkbox id is set to the option's index within poll.options.
			checkbox.setId(optionIndex);
			TextView pollVoteCount = (TextView) (view.findViewById(R.id.pollVoteCount));

			EditText pollQuestionTitle = (EditText) (view.findViewById(R.id.pollQuestionTitleValue));	
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);		
		
			pollQuestionTitle.setSingleLine(true);
			pollQuestionTitle.setEllipsize(TruncateAt.END);
			// Exactly one vote uses the singular string. Zero and larger counts use the plural.
			if (option.voteCount == 1)
				pollVoteCount.setText(context.getResources().getString(R.string.vote_text,option.voteCount));
			
			else
				pollVoteCount.setText(context.getResources().getString(R.string.votes_text,option.voteCount));
				
			pollQuestionTitle.setText(option.title);
			
			boolean selectedColor = false;
			if(option.state.contains("unselect"))
			{
				selectedColor = true;
			}

			pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
			

			// The bar is scaled to quetionCount. For example, 3 votes with a count of 12 fills a
			// quarter of the bar.
			pb.setMax(quetionCount);
			pb.setProgress(option.voteCount);
			
			// An option whose state contains "unselect" is shown checked, and its bar is tagged
			// with the option title.
			if(option.state.contains("unselect"))
			{
				checkbox.setChecked(true);
		
				pb.setTag(option.title);
			}

			// The checkbox only displays the state and cannot be toggled here. Each call appends
			// one row to buttonContainer.
			checkbox.setClickable(false);
			checkbox.setEnabled(false);
			buttonContainer.setVisibility(View.VISIBLE);
			buttonContainer.addView(view);
		
	}
	
	static void deleteMessage(AnswerTabletMessageViewHolder holder, boolean useCache) {
		
		if (holder.progressOverlay != null){
			holder.progressText.setText(holder.context.getResources().getString(R.string.deleting_message));
			holder.progressOverlay.bringToFront();
			holder.progressOverlay.setVisibility(View.VISIBLE);
		}
		
		holder.dataSource = new RequestTask3(holder.context);
		holder.dataSource.useCache = useCache;
		holder.dataSource.delegate = holder;
		// The delete is sent as PUT, with the deleting-message text shown on the overlay.
		holder.dataSource.execute(TibbrUtils.buildUrl(ApiUrls.deleteMessageUrl(holder.message.id)), "PUT", holder.context.getResources().getString(R.string.delete_message_button));
	}
	
	private void toggleLike(boolean useCache) {
		
		if (progressOverlay != null){
			progressText.setText(context.getResources().getString(R.string.please_wait_text));
			progressOverlay.bringToFront();
			progressOverlay.setVisibility(View.VISIBLE);
		}
		
		// The current user's id appearing in message.actions marks the message as already liked.
		// Unlike is then sent as DELETE, and like as PUT.
		if (message.actions.contains(currentUserId)) {
			dataSource = new RequestTask3(context);

				// The icon is disabled before the request goes out so that a second tap cannot
				// start another request.
				likedIcon.setEnabled(false);
			dataSource.useCache = useCache;
			dataSource.delegate = this;
			dataSource.execute(TibbrUtils.buildUrl(ApiUrls.unlikeUrl(message.id)), "DELETE", context.getResources().getString(R.string.unlike_message_text));
		} else {
			dataSource = new RequestTask3(context);

				likeButton.setEnabled(false);
			dataSource.useCache = useCache;
			dataSource.delegate = this;
			dataSource.execute(TibbrUtils.buildUrl(ApiUrls.likeUrl(message.id)), "PUT", context.getResources().getString(R.string.like_message_text));
		}
	}
}
