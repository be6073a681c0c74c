/*
 * Parses one notification JSON object into display fields. Its text first has Link and
 * ApplicationDefinition markers replaced by HTML anchors, then linkifyText turns the remaining
 * @[Type:id|label] mentions into htmlText, and the extract methods record the last Message,
 * Subject and Group ids behind the getters. When a listType is given, more keys are read, imageUrl
 * is chosen among several sources, and htmlText is replaced by a localized request or invitation
 * sentence from string resources. Any exception is printed and ends parsing, so fields after the
 * failing step keep their defaults.
 */
package com.tibco.tibbr.android.feed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * To hold the Notification object
 */
public final class Notification2 implements Serializable {

	public String notificationId = null;
	public String type = null;
	public String time = null;
	public String status = null;
	private String text = null;

	public String mentionedId;
	public String htmlText = null;
	public String name = null;

	/**
	 * Transient, so a deserialized copy has context and imageUtils null; only the constructor sets
	 * them.
	 */
	private transient TibbrUtils imageUtils;
	private transient Context context;

	/**
	 * Set only when listType is given, to -1 if user_id is null or absent; otherwise it stays 0.
	 */
	public int userId;
	
	public int entityId;
	public String displayName;
	public String guid;
	public String appUrl;
	public String appType;
	public String imageUrl;
	public String actions;
	public String listType;

	public User follower;
	public Subject2 subject;
	public User user;
	/**
	 * Each id int counts only when its matching Text string is non-null; the getters use that
	 * string to report -1 for "not found" instead of the default 0.
	 */
	private int messageId;
	private String messageIdText;
	private int subjectId;
	private String subjectIdText;
	private int groupId;
	private String groupIdText;

	public Notification2(Context context, JSONObject json, String listType) {
		this.context = context;
		imageUtils = new TibbrUtils(context);
		try {
			// The same id key is read again as an int into entityId when listType is given.
			notificationId = json.isNull("id") ? null : json.getString("id");
			type = json.isNull("ntype") ? null : json.getString("ntype");
			time = json.isNull("ntime") ? null : json.getString("ntime");
			status = json.isNull("status") ? null : json.getString("status");
			text = json.isNull("text") ? null : json.getString("text");
			if (text != null) {
				// linkifyApplications must run before the mention steps below: an
				// @[ApplicationDefinition:7|Title] marker also fits their @[Type:id|label] pattern
				// and would otherwise be treated as a mention and reduced to bold text.
				text = linkifyLinks(text);
				text = linkifyApplications(text);

				// get the mentioned id in the text if present
				Pattern pattern = Pattern.compile("@\\[(.*?):(\\d+)");
				Matcher matcher = pattern.matcher(text);
				if (matcher.find()) {
					mentionedId = matcher.group(2);
				}
				// linkifyText writes its result to htmlText and leaves text unchanged, so the
				// extract calls below still see the raw markers.
				linkifyText(text);
				extractMessageId(text);
				extractSubjectId(text);
				extractGroupId(text);
			}

			if (listType != null) {
				this.listType = listType;
				displayName = json.isNull("display_name") ? null : json.getString("display_name");
				userId = json.isNull("user_id") ? -1 : json.getInt("user_id");
				imageUrl = json.isNull("subject_image_url") ? null : json.getString("subject_image_url");
				actions = json.isNull("actions") ? null : json.getString("actions");
				// getInt fails on a non-numeric id; the JSONException ends the whole constructor
				// through the outer catch.
				entityId = json.isNull("id") ? -1 : json.getInt("id");
				appType = json.isNull("app_type") ? null : json.getString("app_type");
				appUrl = json.isNull("app_url") ? null : json.getString("app_url");
				guid = json.isNull("guid") ? null : json.getString("guid");
				name = json.isNull("name") ? null : json.getString("name");

				if (!json.isNull("user")) {
					this.user = new User(json.getJSONObject("user"));
				}

				// imageUrl is overwritten in order, so the last present source wins:
				// subject_image_url, then the subject's image, then the follower's profile image,
				// then icon_url for community invitations.
				if (!json.isNull("subject")) {
					this.subject = new Subject2(json.getJSONObject("subject"));
					imageUrl = subject.subjectImageUrl;
				}

				if (!json.isNull("follower")) {
					this.follower = new User(json.getJSONObject("follower"));
					imageUrl = follower.profileImageUrl;
				}

				if (listType.equalsIgnoreCase("user_community_invitations")) {
					if (!json.isNull("icon_url")) {
						imageUrl = json.isNull("icon_url") ? null : json.getString("icon_url");
					}
				}
				// For these list types the htmlText from linkifyText is replaced by a resource
				// sentence; names pass through escapeHtml in both the href and the label so they
				// cannot break out of the single-quoted attribute.
				if (listType != null && listType.equalsIgnoreCase("subject_invitations")) {
					htmlText = context.getResources().getString(
							R.string.You_have_invitation_to_follow_message,
							"<a href='com.tibco.tibbr.android://tibbrtablet/Subject/" + entityId
									+ "/" + escapeHtml(displayName) + "'>" + escapeHtml(displayName)
									+ "</a>");
				} else if (listType.equalsIgnoreCase("subscription_requests")) {
					// subscription_requests needs both user and subject objects; if either is
					// absent the dereference throws, the outer catch ends parsing, and htmlText
					// and time keep their earlier values.
					htmlText = context.getResources().getString(
							R.string.has_requested_to_follow_message,
							"<a href='com.tibco.tibbr.android://tibbrtablet/User/" + user.id
									+ "/" + escapeHtml(user.fullName) + "'>" + escapeHtml(user.fullName)
									+ "</a>",
							"<a href='com.tibco.tibbr.android://tibbrtablet/Subject/" + subject.id
									+ "/" + escapeHtml(subject.name) + "'>" + escapeHtml(subject.name)
									+ "</a>");
				}

				// Likewise needs a follower object to be present.
				if (listType.equalsIgnoreCase("follower_requests")) {
					htmlText = context.getResources().getString(R.string.has_requested_to_follow_you_message,
							"<a href='com.tibco.tibbr.android://tibbrtablet/User/" + follower.id
									+ "/" + escapeHtml(follower.fullName) + "'>" + escapeHtml(follower.fullName)
									+ "</a>");
				}

				if (listType.equalsIgnoreCase("user_community_invitations")) {
					// name here is the JSON name read above, which replaced the last mention label
					// that linkifyText stored.
					htmlText = context.getResources().getString(R.string.You_have_invitation_to_join, escapeHtml(name))
							+ " "
							+ context.getResources().getString(R.string.You_have_invitation_to_join_tibbr_community);
				}
				// In list mode time comes from created_at instead of ntime, and becomes null if
				// that key is absent.
				time = json.isNull("created_at") ? null : json.getString("created_at");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * To linkify the links entered in the text.
	 * 
	 * @param actionText
	 * @return linkifyText - the text returned after linkify the details of link
	 * @throws JSONException
	 */

	private static String linkifyLinks(String actionText) throws JSONException {

		// Each Link marker becomes a bold anchor; markers with another type are not replaced, and
		// appendReplacement's copying of the text between matches keeps them verbatim in the
		// output.
		StringBuffer stringBuffer = new StringBuffer();
		// Matches "@[Link:\"{...}\"]". Group 3 is the JSON object between the outer quotes; its
		// parts are all lazy, so each match ends at the first closing "\"]" and covers one link.
		Pattern pattern = Pattern.compile("(@\\[Link:)(\")(.*?\".*?\".*?)(\")(])");

		Matcher matcher = pattern.matcher(actionText);

		while (matcher.find()) {
			// Malformed JSON inside a marker throws JSONException out of this method, stopping the
			// constructor before any later step runs.
			JSONObject json = new JSONObject(matcher.group(3));
			String type = json.optString("type");
			String title = json.optString("title");
			String url = json.optString("url");
			String app_id = json.optString("app_id");
			boolean authorize = json.optBoolean("authorize");
			if (type.equalsIgnoreCase("Link")) {
				// With authorize set, the target becomes a full authorization URL from
				// TibbrUtils.buildFullUrl, carrying the app id, auth token, client key and the
				// original url encoded as redirect_url.
				if (authorize) {
					String authorized_url = "/oauth/authorizations/authorize?client_id=" + app_id + "&auth_token="
							+ AppSettings.getAuthToken() + "&client_key=" + AppSettings.getClientKey() + "&redirect_url=" + Uri.encode(url);
					url = TibbrUtils.buildFullUrl(authorized_url);
				}
				String replaceStr = "<a href='" + escapeHtml(url) + "'><b>" + escapeHtml(title) + "</b></a>";
				// quoteReplacement is needed because a $ or \ in a URL or title would otherwise be
				// read by appendReplacement as a group reference.
				matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replaceStr));
			}
		}

		// appendTail adds the text after the last replaced match; with no matches the result
		// equals the input.
		matcher.appendTail(stringBuffer);
		return stringBuffer.toString();

	}
	/**
	 * To linkify the link to the application detail page.
	 * 
	 * @param text
	 * @return linkifyText - the text after replacing the id with link
	 */

	private static String linkifyApplications(String text) {

		StringBuffer stringBuffer = new StringBuffer();
		// Matches @[ApplicationDefinition:id|title]; the title is lazy, so it ends at the first
		// ']' and cannot contain one.
		Pattern pattern = Pattern.compile("(@\\[ApplicationDefinition:)(\\d+)(\\|)(.*?)(])");
		Matcher matcher = pattern.matcher(text);

		while (matcher.find()) {
			String id = matcher.group(2);
			String title = matcher.group(4);

			// Each match becomes a bold anchor to the app's details page on the configured server,
			// with auth token and client key in the query; only the title is escaped, since the id
			// is digits.
			String replaceStr = "<a href='" + AppSettings.getServerUrl() + AppSettings.getRestPrefix()
					+ "/tibbr/#!/apps/" + id + "/details"+"?auth_token=" +AppSettings.getAuthToken()+"&client_key="+AppSettings.getClientKey()+"'><b>" + escapeHtml(title) + "</b></a>";
			matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replaceStr));

		
		}

		matcher.appendTail(stringBuffer);
		return stringBuffer.toString();

	}
	/**
	 * To extract the message id from text.
	 * 
	 * @param msgText
	 */
	private void extractMessageId(String msgText) {
		Pattern pattern = Pattern.compile("@\\[Message:(\\d+)\\|(.*?)\\]");
		Matcher matcher = pattern.matcher(msgText);
		// The loop keeps overwriting, so the last marker wins: with Message:5 then Message:9 the
		// id is 9. A digit run beyond int range makes parseInt throw, which ends the constructor
		// through its catch.
		while (matcher.find()) {
			messageIdText = matcher.group(1);
		}
		if (messageIdText != null) {
			messageId = Integer.parseInt(messageIdText);
		}
	}

	/**
	 * To extract the subject id from text.
	 * 
	 * @param msgText
	 */
	private void extractSubjectId(String msgText) {
		// Same last-match rule as extractMessageId, for Subject markers.
		Pattern pattern = Pattern.compile("@\\[Subject:(\\d+)\\|(.*?)\\]");
		Matcher matcher = pattern.matcher(msgText);

		while (matcher.find()) {
			subjectIdText = matcher.group(1);
		}
		if (subjectIdText != null) {
			subjectId = Integer.parseInt(subjectIdText);
		}
	}

	/**
	 * To extract the group id from text.
	 * 
	 * @param msgText
	 */
	private void extractGroupId(String msgText) {
		// Same last-match rule, for Group markers.
		Pattern pattern = Pattern.compile("@\\[Group:(\\d+)\\|(.*?)\\]");
		Matcher matcher = pattern.matcher(msgText);
		while (matcher.find()) {
			groupIdText = matcher.group(1);
		}
		if (groupIdText != null) {
			groupId = Integer.parseInt(groupIdText);
		}
	}

	private void linkifyText(String actionText) {

		StringBuffer stringBuffer = new StringBuffer();
		// Group 1 is the type, group 2 the numeric id, group 3 the label up to the first ']'.
		Pattern pattern = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
		Matcher matcher = pattern.matcher(actionText);

		while (matcher.find()) {
			String replaceStr = "";
			// Only User, Subject, Message and Group, in any case, become in-app links of the form
			// type/id/label; any other type keeps just its label, in bold.
			if (matcher.group(1).toString().equalsIgnoreCase("User")
					|| matcher.group(1).toString().equalsIgnoreCase("Subject")
					|| matcher.group(1).toString().equalsIgnoreCase("Message")
					|| matcher.group(1).toString().equalsIgnoreCase("Group")) {
				replaceStr = "<a href='com.tibco.tibbr.android://tibbrtablet/" + matcher.group(1) + "/"
						+ matcher.group(2) + "/" + escapeHtml(matcher.group(3)) + "'>" + escapeHtml(matcher.group(3))
						+ "</a>";
			} else {
				replaceStr = "<b>" + escapeHtml(matcher.group(3))
						+ "</b>";
			}
			matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replaceStr));
			// name ends as the label of the last mention, or stays null when none matched.
			name = matcher.group(3);
		}
		matcher.appendTail(stringBuffer);
		htmlText = stringBuffer.toString();

	}

	/**
	 * Null passes through; TextUtils.htmlEncode escapes characters such as <, & and quotes.
	 */
	private static String escapeHtml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Each of these getters returns -1 when no marker of its kind was found in the text.
	 */
	public int getMessageId() {
		return (messageIdText != null) ? messageId : -1;

	}

	public int getSubjectId() {
		return (subjectIdText != null) ? subjectId : -1;

	}

	public int getGroupId() {
		return (groupIdText != null) ? groupId : -1;

	}

}
