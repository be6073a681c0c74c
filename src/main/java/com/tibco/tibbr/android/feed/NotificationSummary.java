/*
 * Parses a notification summary: id, profile image, unread count and ntime, plus relativeTime
 * formatted by TibbrUtils. The text is scanned for the first mention id, converted into htmlText
 * where every @[Type:id|label] becomes an in-app link, and searched for the last Message, Subject
 * and Group ids. Any exception is printed and stops parsing, so later fields keep their defaults.
 */
package com.tibco.tibbr.android.feed;

import android.content.Context;
import android.text.TextUtils;

import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 
 * To hold the Notification object
 */
public final class NotificationSummary implements Serializable {

    // notifications
    public String notificationId;
    public String profileImageUrl;

    public String unreadCount = null;
    private String linkText = null;
    public String relativeTime;
    public String ntime;

    public String htmlText;

    public TibbrUtils imageUtils;
    private int messageId;
    private String messageIdText;

    private int subjectId;
    private String subjectIdText;

    private int groupId;
    private String groupIdText;

    public String mentionedId;
    
    /**
     * Constructor to parse Notification from JSON object
     * 
     * @param json
     */
    public NotificationSummary(JSONObject json, Context context) {
        try {
            imageUtils = new TibbrUtils(context);
            this.notificationId = json.isNull("id") ? null : json.getString("id");
            this.profileImageUrl = json.isNull("profile_image_url") ? null : json.getString("profile_image_url");
            this.unreadCount = json.isNull("unread") ? null : json.getString("unread");
            this.ntime = json.isNull("ntime") ? null : json.getString("ntime");
            // Computed from ntime before the text is parsed, so it is set even when text handling
            // fails.
            relativeTime = imageUtils.formatRelativeDateTime(ntime);

            String actionText = json.isNull("text") ? null : json.getString("text");
            // get the mentioned id in the text if present
            Pattern pattern = Pattern.compile("@\\[(.*?):(\\d+)");
            // When text is null or absent, actionText is null and matcher throws
            // NullPointerException; the catch then leaves mentionedId, htmlText and every id
            // unset.
            Matcher matcher = pattern.matcher(actionText);

            // Only the first @[Type:digits match is kept, e.g. "@[User:42|Ann] saw
            // @[Group:3|Team]" gives "42".
            if (matcher.find()) {
                mentionedId = matcher.group(2);
            }

            // The text is read again from JSON for each step, so each step sees the raw markers.
            linkifyText(json.isNull("text") ? null : json.getString("text"));

            extractMessageId(json.isNull("text") ? null : json.getString("text"));
            extractSubjectId(json.isNull("text") ? null : json.getString("text"));
            extractGroupId(json.isNull("text") ? null : json.getString("text"));

        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * To extract the message id from text.
     * 
     * @param msgText
     */
    private void extractMessageId(String msgText) {
        Pattern pattern = Pattern.compile("@\\[Message:(\\d+)\\|(.*?)\\]");
        Matcher matcher = pattern.matcher(msgText);
        // The last Message marker wins; an id beyond int range makes parseInt throw, caught by the
        // constructor.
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
        // Same last-match rule, for Subject markers.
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

    /**
     * Turns the entity mentions in the text into tibbr links.
     * 
     * @param msgText
     */
    private void linkifyText(String msgText) {
        StringBuffer stringBuffer = new StringBuffer();
        Pattern pattern = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
        Matcher matcher = pattern.matcher(msgText);
        while (matcher.find()) {
            // Unlike Notification2.linkifyText, every type becomes an in-app link, so
            // @[Tag:3|News] links to Tag/3/News.
            String replaceStr = "<a href='com.tibco.tibbr.android://tibbrtablet/" + matcher.group(1) + "/"
                    + matcher.group(2) + "/" + TextUtils.htmlEncode(matcher.group(3)) + "'>"
                    + TextUtils.htmlEncode(matcher.group(3)) + "</a>";
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replaceStr));
            // linkText ends as the label of the last mention.
            linkText = matcher.group(3);
        }
        matcher.appendTail(stringBuffer);
        htmlText = stringBuffer.toString();
    }
}
