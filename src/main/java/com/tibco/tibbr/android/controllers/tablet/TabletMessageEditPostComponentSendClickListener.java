/*
 * Handles the send button on the tablet edit screen. It checks the post-to names and the editor
 * text, and turns plain mention names in the editor's HTML into encoded mention tokens using the
 * component's parallel mention lists. It then sends the result as a PUT to the message edit URL.
 * The component is the request's delegate, so its onRequestFinished and onRequestFailed take over
 * when the request ends and hide the progress overlay shown here.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.MessageEditPostClickListener;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

final class TabletMessageEditPostComponentSendClickListener implements View.OnClickListener
{

	/**
	 * The message being edited; it supplies the id for the edit URL and the parent_id sent with
	 * the form.
	 */
	private final Message2 message;
	private final TabletMessageEditPostComponent component;

	TabletMessageEditPostComponentSendClickListener(TabletMessageEditPostComponent paramTabletMessageEditPostComponent,
			Message2 messageModel2)
	{
		this.component = paramTabletMessageEditPostComponent;
		this.message = messageModel2;
	}

	@Override
	public final void onClick(View paramView)
	{
		String originalMessage;
		
		String mentionPrepend = "";
		boolean firstRound = true;

		// Builds "@name " for each post-to name. Example: ["Team", "Sales"] gives "@Team @Sales ".
		for (String tempMention : component.selectedNames) {

			if (firstRound) {

				mentionPrepend = "@" + tempMention + " ";
				firstRound = false;
			} else {
				mentionPrepend += "@" + tempMention + " ";

			}
		}
		// The posting status is set before any check, so it appears even when the post is refused
		// below.
		if (component.statusText != null) {
			component.statusText.setText(this.component.context.getResources()
					.getString(R.string.posting_text));
		}
		// An empty post-to list stops the send with a toast. The HTML is checked only after this
		// test passes.
		if (component.selectedNames != null
				&& component.selectedNames.size() <= 0)
			Toast.makeText(
					this.component.context,
					this.component.context.getResources().getString(
							R.string.post_to_area_not_empty_alert_message),
					Toast.LENGTH_SHORT).show();

		else if( (component.messageEditText.getTextHTML() != null && component.messageEditText
				.getTextHTML().trim().length() > 0)
		){
				
				

				// For each mention i, the stored type letter chooses User, Subject or Group. A
				// name already present as its full token, such as "@[User:42|Ann Lee]", is kept as
				// it stands. Otherwise replaceMention swaps the plain name for that token and also
				// receives every mention name. Mentions whose name no longer appears in the text
				// are skipped.
				String templatkng = component.messageEditText.getTextHTML().trim();
				if (!component.mentionIds.isEmpty()) {
					for (int i = 0; i < component.mentionIds.size(); i++) {
						
						// parseMentions produces the type letters "u", "s" and "g". Each branch
						// reads the current text, so later branches see the replacements made by
						// earlier ones.
						if (templatkng.contains(component.mentionNames.get(i)) && component.mentionTypes.get(i).contains("u")) {
							if (templatkng
									.contains("@[User:"
											+ String.valueOf(component.mentionIds
													.get(i))
													+ "|"
													+ component.mentionNames.get(i).trim()
													+ "]")) {
								
								templatkng = templatkng
										.replace(
												"@[User:"
														+ String.valueOf(component.mentionIds
																.get(i))
																+ "|"
																+ component.mentionNames.get(i).trim()
																+ "]",
																"@[User:"
																+ String.valueOf(component.mentionIds
																		.get(i))
																		+ "|"
																		+ component.mentionNames.get(i).trim()
																		+ "]");
							} else {
								templatkng = MessageEditPostClickListener.replaceMention(templatkng,
										component.mentionNames.get(i).trim(),
										"@[User:"
												+ String.valueOf(component.mentionIds
														.get(i)) + "|" + component.mentionNames.get(i).trim()
														+ "]", component.mentionNames);
							}
						}
						
						
						
						if (templatkng.contains(component.mentionNames.get(i)) && component.mentionTypes.get(i).contains("s")) {
							if (templatkng
									.contains("@[Subject:"
											+ String.valueOf(component.mentionIds
													.get(i))
													+ "|"
													+ component.mentionNames.get(i).trim()
													+ "]")) {
								
								templatkng = templatkng
										.replace(
												"@[Subject:"
														+ String.valueOf(component.mentionIds
																.get(i))
																+ "|"
																+ component.mentionNames.get(i).trim()
																+ "]",
																"@[Subject:"
																+ String.valueOf(component.mentionIds
																		.get(i))
																		+ "|"
																		+ component.mentionNames.get(i).trim()
																		+ "]");
							} else {
								templatkng = MessageEditPostClickListener.replaceMention(templatkng,
										component.mentionNames.get(i).trim(),
										"@[Subject:"
												+ String.valueOf(component.mentionIds
														.get(i)) + "|" + component.mentionNames.get(i).trim()
														+ "]", component.mentionNames);
							}
						}
						
						
						
						if (templatkng.contains(component.mentionNames.get(i)) && component.mentionTypes.get(i).contains("g")) {
							if (templatkng
									.contains("@[Group:"
											+ String.valueOf(component.mentionIds
													.get(i))
													+ "|"
													+ component.mentionNames.get(i).trim()
													+ "]")) {
								
								templatkng = templatkng
										.replace(
												"@[Group:"
														+ String.valueOf(component.mentionIds
																.get(i))
																+ "|"
																+ component.mentionNames.get(i).trim()
																+ "]",
																"@[Group:"
																+ String.valueOf(component.mentionIds
																		.get(i))
																		+ "|"
																		+ component.mentionNames.get(i).trim()
																		+ "]");
							} else {
								templatkng = MessageEditPostClickListener.replaceMention(templatkng,
										component.mentionNames.get(i).trim(),
										"@[Group:"
												+ String.valueOf(component.mentionIds
														.get(i)) + "|" + component.mentionNames.get(i).trim()
														+ "]", component.mentionNames);
							}
						}
						
					}
				}
				

				originalMessage = templatkng;
				
				// The post-to names go in front, separated by one space: "@Team @Sales" and "Hi"
				// become "@Team @Sales Hi".
				originalMessage = mentionPrepend.trim() + " " + originalMessage;
			
			MessagePostRequest messageSession = new MessagePostRequest(
					component.context, component.currentUser);
			messageSession.cacheEnabled = false;

			messageSession.delegate = component;
			messageSession.messageModel = message;
			messageSession.httpMethod = "PUT";

			// The edit URL is built from the message id and then made absolute by TibbrUtils
			// before the request is sent.
			String full_url = ApiUrls.buildMessageEditUrl(message.id);
			List<BasicNameValuePair> arrayList = new ArrayList<BasicNameValuePair>();

			arrayList.add(new BasicNameValuePair("message[msg_type]", "plain"));

			arrayList.add(new BasicNameValuePair("message[rich_content]",
					originalMessage));

			arrayList.add(new BasicNameValuePair("message[parent_id]", String
					.valueOf(message.parentId)));

			String fullUrl = TibbrUtils.buildFullUrl(full_url);
			// The overlay is raised above other views and shown only when a request is actually
			// sent. The handler hides it on success or on failure.
			if (component.progressLayout != null) {
				component.progressLayout.bringToFront();
				component.progressLayout.setVisibility(View.VISIBLE);
			}
			messageSession.execute(fullUrl, arrayList, null);
		} else {
			// Tell the user the message is empty
			Toast.makeText(
					this.component.context,
					this.component.context.getResources().getString(
							R.string.please_enter_a_message_to_post_error_text),
					Toast.LENGTH_SHORT).show();
		}

		// Performance logging
		if (AppSettings.isPerformanceStatus()) {
			// When enabled, timing starts on every click, including clicks that the checks above
			// refused.
			PerformanceLogger.getInstance(this.component.context);
			PerformanceLogger.startTiming("Post");
		}
	}

}
