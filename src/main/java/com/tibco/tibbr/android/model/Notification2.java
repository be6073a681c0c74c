package com.tibco.tibbr.android.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Model class to hold Notifications
 *
 */
public final class Notification2 implements Serializable {

	public String id = null;
	
	public String notificationType = null;
	
	public String  createdTime = null;
	
	public String status = null;
	
	public String formattedText = null;	
	
	public String boldText = null;	
	
	public String mentionId;
	
	public String displayName;
	
	public int userId;
	
	public String imageUrl;
	
	public String actions;
	
	public String type; 
	
	public int notificationId;
	
	public String entityName = null;

	private transient TibbrUtils urlHelper;
	
	private transient AQuery imageLoader;
	
	private transient Context context;
	
	private String appUrl;
	
	private String appType;
	
	public String guid;

	private String rawSubjectId;

	private int subjectId;
	
	private int groupId;

	private String rawGroupId;
	
	/* for building subscription requests message text */
	public User user;
	
	public Subject2 subject;

	private String text;
	
	/* for building  follower requests message text */
	public User follower;
	
	/**
	 * Constructor for parsing JSON notifications.
	 * @param context The current Context
	 * @param json JSON representation of notification
	 * @param type the notification type, or null
	 */
	public Notification2(Context context, JSONObject json, String type) {

		try {

			this.context = context;
			this.imageLoader = new AQuery(this.context);
			this.urlHelper = new TibbrUtils(this.context);

			this.id = (json.isNull("id") ? null : json.getString("id"));
			this.notificationType = (json.isNull("ntype") ? null : json.getString("ntype"));
			this.createdTime = (json.isNull("ntime") ? null : json.getString("ntime"));
			this.status = (json.isNull("status") ? null : json.getString("status"));
			this.text = (json.isNull("text") ? null : json.getString("text"));
			
			/*
			 * Apply various filters.
			 */
			if (this.text != null) {
				
				this.text = resolveLinks(this.text);
				this.text = resolveApplications(this.text);
								
				Pattern mentionPattern = Pattern.compile("@\\[(.*?):(\\d+)");
				Matcher m_mp = mentionPattern.matcher(text);		
				
				if(m_mp.find()) {
					mentionId = m_mp.group(2);
				}
				
				formatMentions(text);
				parseMessageId(text);
				parseSubjectId(text);				
				parseGroupId(text);
				boldMentions(text);
				
			}
			
			// Type specific fields are only parsed when a type is given.
			if (type != null) {
				this.type = type;			
				this.displayName = (json.isNull("display_name") ? null : json.getString("display_name"));
				this.userId = (json.isNull("user_id") ? -1 : json.getInt("user_id"));
				this.imageUrl = (json.isNull("subject_image_url") ? null : json.getString("subject_image_url"));
				
				this.actions = (json.isNull("actions") ? null : json.getString("actions"));			
				this.notificationId = (json.isNull("id") ? -1 : json.getInt("id"));
				
				this.appType = (json.isNull("app_type") ? null : json.getString("app_type"));
				this.appUrl = (json.isNull("app_url") ? null : json.getString("app_url"));
				
				this.guid = (json.isNull("guid") ? null : json.getString("guid"));
							
				this.entityName = (json.isNull("name") ? null : json.getString("name"));
				
				if(!json.isNull("user")){
					this.user = new User(json.getJSONObject("user"));			
				}
				
				if(!json.isNull("subject")){
					this.subject = new Subject2(json.getJSONObject("subject"));
					this.imageUrl = this.subject.subjectImageUrl;
				}
				
				if(!json.isNull("follower")){
					this.follower = new User(json.getJSONObject("follower"));
					this.imageUrl = this.follower.profileImageUrl;
				}
				
				if((type != null && type.equalsIgnoreCase("user_community_invitations")) && (!json.isNull("icon_url"))){
					this.imageUrl = (json.isNull("icon_url") ? null : json.getString("icon_url"));
				}
						
				if(type != null && type.equalsIgnoreCase("subject_invitations")){
					
					this.formattedText = context.getResources().getString(R.string.You_have_invitation_to_follow_message, "<a href='com.tibco.tibbr.android://tibbr/Subject/" + this.notificationId + "/" + htmlText(this.displayName) + "'>" + htmlText(this.displayName) + "</a>");
					
				}else if(type.equalsIgnoreCase("subscription_requests")){
					
					this.formattedText = context.getResources().getString(R.string.has_requested_to_follow_message, "<a href='com.tibco.tibbr.android://tibbr/User/" + this.user.id + "/" + htmlText(this.user.fullName) + "'>" + htmlText(this.user.fullName) + "</a>", "<a href='com.tibco.tibbr.android://tibbr/Subject/" + this.subject.id + "/" + htmlText(this.subject.name) + "'>" + htmlText(this.subject.name) + "</a>");
					
				}
				
				if(type.equalsIgnoreCase("follower_requests")){
					
					this.formattedText = context.getResources().getString(R.string.has_requested_to_follow_you_message, "<a href='com.tibco.tibbr.android://tibbr/User/" +this.follower.id + "/" +htmlText(this.follower.fullName) + "'>" +htmlText(this.follower.fullName) + "</a>");
						
				}
				
				if(type.equalsIgnoreCase("user_community_invitations")){
					
					// Format message : invitation to join the named community, built from two string resources.
					this.formattedText = context.getResources().getString(R.string.You_have_invitation_to_join, htmlText(this.entityName)) + 
									" " + context.getResources().getString(R.string.You_have_invitation_to_join_tibbr_community);					
				}
								
				this.createdTime = (json.isNull("created_at") ? null : json.getString("created_at"));				
			}

			if (this.mentionId != null) {

				try {

					// Preload the image
					String url = TibbrUtils.buildFullUrl(ApiUrls.buildProfileImageUrl(this.mentionId, "medium"));
					BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
					imageRequest.header("auth_token", AppSettings.getAuthToken());
					imageRequest.header("client_key", AppSettings.getClientKey());
					imageRequest.url(url);
					imageRequest.memCache(false).fileCache(true);
					
					// requires a view, but not being used
					AQuery imgLoader = new AQuery(new ImageView(this.context));
					imgLoader.image(imageRequest);

					
				} catch (Exception ex) {

					ex.printStackTrace();

				}

			}
		} catch (Exception ex) {

			ex.printStackTrace();

		}
	}

	/**
	 * Is used to extract message_id from incoming tibbr entity and convert it to an int ID.
	 * According to entity ID argument passed in functions this method search entity ID
	 * which belongs to Subject, Message or Group .
	 * Here it is search for Message.
	 * @param incomeString
	 */
	private void parseMessageId(String incomeString) {
		Pattern messageIdPattern = Pattern.compile("@\\[Message:(\\d+)\\|(.*?)\\]");
		Matcher m = messageIdPattern.matcher(incomeString);

		while (m.find()) {
			this.rawMessageId = m.group(1);
		}
		
		if (this.rawMessageId != null) {
			this.messageId = Integer.parseInt(this.rawMessageId);
		}
	}
	
	public int messageId;

	private String rawMessageId;

	private void parseSubjectId(String incomeString) {
		Pattern subjectIdPattern = Pattern.compile("@\\[Subject:(\\d+)\\|(.*?)\\]");
		Matcher m = subjectIdPattern.matcher(incomeString);

		while (m.find()) {
			this.rawSubjectId = m.group(1);
		}
		
		if (this.rawSubjectId != null) {
			this.subjectId = Integer.parseInt(this.rawSubjectId);
		}
	}
	
	private void parseGroupId(String incomeString) {
		Pattern groupIdPattern = Pattern.compile("@\\[Group:(\\d+)\\|(.*?)\\]");
		Matcher m = groupIdPattern.matcher(incomeString);

		while (m.find()) {
			this.rawGroupId = m.group(1);
		}

		if (this.rawGroupId != null) {
			this.groupId = Integer.parseInt(this.rawGroupId);
		}
		
	}


	/**
	 * Is used to format incoming tibbr entities and convert it to HTML string as per Android rules
	 * @param incomeString
	 */
	private void formatMentions(String incomeString) {
		StringBuffer sb = new StringBuffer();

		Pattern pattern = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
		Matcher m = pattern.matcher(incomeString);

		while (m.find()) {

			/*
			 * Handle User, Subject, Message and Group objects with TAG compatible with TextViews
			 */
			if (m.group(1).toString().equalsIgnoreCase("User") || m.group(1).toString().equalsIgnoreCase("Subject") || m.group(1).toString().equalsIgnoreCase("Message") || m.group(1).toString().equalsIgnoreCase("Group")) {
				m.appendReplacement(sb, Matcher.quoteReplacement("<a href='com.tibco.tibbr.android://tibbr/" + htmlText(m.group(1)) + "/" + m.group(2) + "/" + htmlText(m.group(3)) + "'>" + htmlText(m.group(3)) + "</a>"));
			} else {
				m.appendReplacement(sb, Matcher.quoteReplacement("<b>" + htmlText(m.group(3)) + "</b>"));
			}

			this.entityName = m.group(3);

		}

		m.appendTail(sb);

		this.formattedText = sb.toString();

	}

	/**
	 * To parse the @LINK syntax inserted by tibbr API 
	 * to normal HTML link format for display in TextView.
	 * Also, optionally add the OAuth query params to the link URL too, if required.
	 * 
	 * @param messageString the message string to parse the links of.
	 * @return the parsed message string content with links parsed.
	 * @throws JSONException
	 */
	private static String resolveLinks (String messageString) throws JSONException {
	
		StringBuffer sb = new StringBuffer();
	
		Pattern pattern = Pattern.compile("(@\\[Link:)(\")(.*?\".*?\".*?)(\")(])");
		Matcher m = pattern.matcher(messageString);

		while (m.find())
		{
		    
			JSONObject linkObj = new JSONObject(m.group(3));
				
			String type = linkObj.optString("type");
			String text = linkObj.optString("title");					
			String url = linkObj.optString("url");
			String appId = linkObj.optString("app_id");
			boolean shouldAuth = linkObj.optBoolean("authorize");

			/* if the link object link */
			if(type.equalsIgnoreCase("Link")) 
			{
				
				/* if the OAuth should be requested to tibbr for the link */
				if(shouldAuth) 
				{
					url = TibbrUtils.buildFullUrl("/oauth/authorizations/authorize?client_id=" + Uri.encode(appId) + "&auth_token=" + AppSettings.getAuthToken() + "&client_key=" + AppSettings.getClientKey() + "&redirect_url=" + Uri.encode(url));				
				
				}					
				
				m.appendReplacement(sb, Matcher.quoteReplacement("<a href='"+htmlText(url)+"'><b>"+htmlText(text)+"</b></a>"));		
				
			}					
									
		}
	
		m.appendTail(sb);
		
		return sb.toString();
		
	}	

	/**
	 * To parse the ApplicationDefinition syntax inserted by tibbr API 
	 * to normal HTML link format for display in TextView.
	 * 
	 * @param messageString the message string to parse the applications links of.
	 * @return the parsed message string content with links parsed.
	 */
	private static String resolveApplications (String messageString) {
	
		StringBuffer sb = new StringBuffer();

		Pattern pattern = Pattern.compile("(@\\[ApplicationDefinition:)(\\d+)(\\|)(.*?)(])");
		Matcher m = pattern.matcher(messageString);

		while (m.find())
		{

			String appId = m.group(2);
			String text = m.group(4);
					
			String url = AppSettings.getServerUrl() + AppSettings.getRestPrefix() + "/tibbr/#!/apps/" + appId + "/details?auth_token=" + AppSettings.getAuthToken() + "&client_key=" + AppSettings.getClientKey();
					
			m.appendReplacement(sb, Matcher.quoteReplacement("<a href='"+htmlText(url)+"'><b>"+htmlText(text)+"</b></a>"));    		
		
		}
	
		m.appendTail(sb);
			
		return sb.toString();
	
	}	

	private void boldMentions(String incomeString) {
		StringBuffer sb = new StringBuffer();

		Pattern pattern = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
		Matcher m = pattern.matcher(incomeString);

		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement("<b>" + htmlText(m.group(3)) + "</b>"));

			this.entityName = m.group(3);

		}

		m.appendTail(sb);

		this.boldText = sb.toString();
	}

	private static String htmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	public final int getMentionId() {
		
		if (this.mentionId != null) {
			try { return Integer.parseInt(this.mentionId); } catch (Exception e) {}
		}

		return -1;
		
	}

	public final int getMessageId() {
	
		if (this.rawMessageId != null) {
			return this.messageId;
		}

		return -1;
		
	}
	
	public final int getSubjectId() {
		if (this.rawSubjectId != null) {
			return this.subjectId;
		}

		return -1;
	}

	public final int getGroupId() {
		if (this.rawGroupId != null) {
			return this.groupId;
		}

		return -1;
	}
	
}
