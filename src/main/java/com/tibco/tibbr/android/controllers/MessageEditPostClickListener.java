/*
 * Sends an edited message back to the server as a PUT to that message's edit URL. onClick puts the
 * post areas in front as "@name" tokens and turns each recorded mention in the editor's HTML into
 * a "@[Type:id|name]" tag, using the owner's three parallel mention lists. It then starts a
 * MessagePostTask whose delegate is the owner, so the owner's request callbacks receive the
 * result. replaceMention does the swap for each name and leaves alone any occurrence that is the
 * start of a longer recorded name.
 */
package com.tibco.tibbr.android.controllers;

import android.view.View;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * OnClickListener that sends the edited message
 */
public final class MessageEditPostClickListener implements View.OnClickListener {

	/**
	 * The message being edited: its id chooses the edit URL, its parentId is sent back as a form
	 * field, and the task also gets the whole model.
	 */
	Message2 messageModel;

	final MessageEditPostComponent owner;

	MessageEditPostClickListener(MessageEditPostComponent desc,
			Message2 messageModel) {

		owner = desc;
		this.messageModel = messageModel;
	}

	/**
	 * This click Listener is for edit message.
	 * @param v
	 *            The view which listens to click events
	 */
	@Override
	public void onClick(View v) {
		// Builds "@a @b " from the area names in order, with a trailing space that is trimmed when
		// the body is put together; for example, areas [x, y] give "@x @y ".
		boolean isFirst = true;
		String postAreas = "";
		Iterator areaItr = owner.postAreaNames.iterator();

		while (areaItr.hasNext()) {
			if (isFirst == true) {
				postAreas = "@" + (String) areaItr.next() + " ";
				isFirst = false;
			} else {
				postAreas = postAreas + "@" + (String) areaItr.next() + " ";
			}
		}

		if (owner.progressText != null) {
			owner.progressText.setText(owner.context.getResources().getString(
					R.string.posting_text));
		}

		// A non-null but empty area list stops the edit with a toast. Otherwise the editor's HTML
		// must still have text after trimming, or the last toast is shown instead.
		if ((owner.postAreaNames != null)
				&& (owner.postAreaNames.size() <= 0)) {
			Toast.makeText(
					owner.context,
					owner.context.getResources().getString(
							R.string.post_to_area_not_empty_alert_message),
					Toast.LENGTH_SHORT).show();
		} else if (owner.editText.getTextHTML().trim().length() > 0) {

			// Get the text from the edit box
			String messageString = owner.editText.getTextHTML().trim()
					.replace("\n", "<br/>");

			// Index i in the ID, type and name lists describes one mention recorded by the owner's
			// addMention. A type is a one-letter code, so contains("u"), "s" and "g" choose the
			// User, Subject and Group tag forms.
			if (!owner.ArrayListOfMentionIDs.isEmpty()) {

				for (int i = 0; i < owner.ArrayListOfMentionIDs.size(); i++) {

					// Each kind acts only when the bare name appears in the text. If the full tag
					// is already there, the text is kept as it is; otherwise every plain "@name"
					// becomes the tag.
					if (messageString.contains(owner.ArrayListOfMentionNames
							.get(i))
							&& owner.ArrayListOfMentionType.get(i).contains(
									"u")) {
						if (messageString.contains("@[User:"
								+ owner.ArrayListOfMentionIDs.get(i)
										.toString()
								+ "|"
								+ owner.ArrayListOfMentionNames.get(i).trim()
										+ "]")) {
							messageString = messageString.replace(
									"@[User:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]",
									"@[User:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]");
						} else {
							// Passing every recorded name lets replaceMention leave "@Anna" alone
							// while it tags "@Ann" when both were mentioned.
							messageString = replaceMention(messageString,
									owner.ArrayListOfMentionNames.get(i).trim(),
									"@[User:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]", owner.ArrayListOfMentionNames);
						}
					}

					if (messageString.contains(owner.ArrayListOfMentionNames
							.get(i))
							&& owner.ArrayListOfMentionType.get(i).contains(
									"s")) {
						if (messageString.contains("@[Subject:"
								+ owner.ArrayListOfMentionIDs.get(i)
										.toString()
								+ "|"
								+ owner.ArrayListOfMentionNames.get(i).trim()
										+ "]")) {
							messageString = messageString.replace(
									"@[Subject:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]",
									"@[Subject:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]");
						} else {
							messageString = replaceMention(messageString,
									owner.ArrayListOfMentionNames.get(i).trim(),
									"@[Subject:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]", owner.ArrayListOfMentionNames);
						}
					}

					if (messageString.contains(owner.ArrayListOfMentionNames
							.get(i))
							&& owner.ArrayListOfMentionType.get(i).contains(
									"g")) {
						if (messageString.contains("@[Group:"
								+ owner.ArrayListOfMentionIDs.get(i)
										.toString()
								+ "|"
								+ owner.ArrayListOfMentionNames.get(i).trim()
										+ "]")) {
							messageString = messageString.replace(
									"@[Group:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]",
									"@[Group:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]");
						} else {
							messageString = replaceMention(messageString,
									owner.ArrayListOfMentionNames.get(i).trim(),
									"@[Group:"
											+ owner.ArrayListOfMentionIDs
													.get(i).toString()
											+ "|"
											+ owner.ArrayListOfMentionNames
													.get(i).trim() + "]", owner.ArrayListOfMentionNames);
						}
					}
				}
			}

			// The areas come first, followed by one space, for example "@x @y" and "hello" give
			// "@x @y hello".
			String fullMessageString = postAreas.trim() + " "
					+ messageString;

			// Get URL for posting
			// Call task to post
			String url = TibbrUtils.buildFullUrl(ApiUrls
					.buildMessageEditUrl(messageModel.id));

			// Caching is turned off and the method is set to PUT before execute. With the owner as
			// delegate, the owner's onRequestFinished or onRequestFailed gets the outcome.
			MessagePostTask task = new MessagePostTask(owner.context,
					owner.accountSession, null);
			task.useCache = false;
			task.delegate = owner;
			task.messageModel = messageModel;
			task.httpMethod = "PUT";

			List<NameValuePair> postData = new ArrayList<NameValuePair>();

			// Three form fields: msg_type "plain", the assembled body as rich_content, and the
			// model's parent id as text.
			postData.add(new BasicNameValuePair("message[msg_type]", "plain"));
			postData.add(new BasicNameValuePair("message[rich_content]",
					fullMessageString));
			postData.add(new BasicNameValuePair("message[parent_id]", String
					.valueOf(messageModel.parentId)));

			// The overlay is brought above its siblings before it is shown; the owner's handler
			// hides it again when it gets a finished-edit message (what 0).
			if (owner.progressOverlay != null) {
				owner.progressOverlay.bringToFront();
				owner.progressOverlay.setVisibility(View.VISIBLE);
			}

			task.execute(url, postData);

		} else {
			Toast.makeText(
					owner.context,
					owner.context.getResources().getString(
							R.string.please_enter_a_message_to_post_error_text),
					Toast.LENGTH_SHORT).show();
		}

		// The "Post" timing starts after this click's work is done, and the owner's handler stops
		// it when it gets a finished edit.
		if (AppSettings.isPerformanceStatus()) {
			PerformanceLogger.getInstance(owner.context);
			PerformanceLogger.startTiming("Post");
		}
	}

	/**
	 * Replaces "@name" with the tag, skipping occurrences that begin a longer mention name, one
	 * of names. The tablet's edit screen uses it too.
	 */
	public static String replaceMention(String text, String name, String tag, List<String> names) {
		// Scans from left to right, copying the text before each hit and then either the tag or
		// the untouched "@name". Example: names [Ann, Anna], name "Ann", text "@Anna @Ann". The
		// hit at 0 starts "@Anna", which is longer than the target, so it stays; the hit at 6
		// becomes the tag. Hits never overlap because from jumps past each target, and the text
		// after the last hit is appended at the end.
		String target = "@" + name;
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int at;
		while ((at = text.indexOf(target, from)) >= 0) {
			boolean longer = false;
			for (String other : names) {
				String o = "@" + other.trim();
				if (o.length() > target.length() && text.startsWith(o, at)) {
					longer = true;
					break;
				}
			}
			sb.append(text, from, at).append(longer ? target : tag);
			from = at + target.length();
		}
		sb.append(text.substring(from));
		return sb.toString();
	}

}
