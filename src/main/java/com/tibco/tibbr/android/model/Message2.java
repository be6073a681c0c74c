/*
 * Builds one feed message from server JSON, including nested users, replies, links, attachments,
 * polls, locations and an embedded or community-preview message. The JSON constructor first reads
 * the API version from AppSettings, then parses attachments from "resources" for version 4.1 and
 * later or from "assets" before that. Attachments are split into image lists filled side by side
 * and lists of other items. Replies are parsed recursively with the same constructor, which also
 * updates the stored reply sort id and wall reply id in AppSettings. A JSONException stops parsing
 * where it occurs, leaving the remaining fields at their initial values.
 */
package com.tibco.tibbr.android.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tibco.tibbr.android.feed.UserProfile;
import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * Message Model
 */
public final class Message2 implements Serializable {

	public boolean privateMessage;
	public boolean synthetic;
	public String content;
	public String richContent;
	public String bodyText;
	public String createdAt;
	public int id;
	public int parentId;
	public int userId;
	public long sortId;
	public String messageType;
	public String messageKind;
	public String likesText;
	public String repliesText;
	public String createdAtText;
	public int communityMessageId;
	public String displayName;
	public String profileImageUrl;
	public int repliesCount;
	public int likesCount;
	public QuestionThread query;
	public String readState;
	public Answer answer;
	/**
	 * Replaced by the split "actions" string once parsing reaches that step, so an absent value
	 * yields a list with one empty string.
	 */
	public ArrayList<String> actions = new ArrayList<String>();
	public ArrayList<Subject2> subjects = new ArrayList<Subject2>();
	public boolean edited;
	public User user;
	public ArrayList<Message2> replies = new ArrayList<Message2>();
	public ArrayList<Link> links = new ArrayList<Link>();
	public ArrayList<Attachment> assets = new ArrayList<Attachment>();
	public ArrayList<User> likers = new ArrayList<User>();
	public Poll question = null;
	/**
	 * Set from "geo_location"; a separate object parsed from the same JSON is also added to
	 * geoLocations.
	 */
	private GeoLocation geoLocation = null;
	public CalendarEvent calendar = null;
	public ArrayList<GeoLocation> geoLocations = new ArrayList<GeoLocation>();
	/**
	 * imageUrls, imageTitles, imageTypes, imageFiles and the matching imageResources or
	 * imageAssets entry are appended together, so index i in each describes the same image.
	 */
	public ArrayList<String> imageUrls = new ArrayList<String>();
	public ArrayList<String> imageTitles = new ArrayList<String>();
	public ArrayList<String> imageTypes = new ArrayList<String>();
	public ArrayList<String> imageFiles = new ArrayList<String>();
	public ArrayList<Attachment> imageAssets = new ArrayList<Attachment>();
	public ArrayList<FileResource> resources = new ArrayList<FileResource>();
	public ArrayList<FileResource> fileResources = new ArrayList<FileResource>();
	public ArrayList<FileResource> meetingResources = new ArrayList<FileResource>();
	public ArrayList<FileResource> imageResources = new ArrayList<FileResource>();
	private ArrayList<Attachment> otherAssets = new ArrayList<Attachment>();
	/**
	 * Filled by its own pass over every file resource or asset that passes the file name check, so
	 * it can hold non-image entries and its positions need not match imageUrls.
	 */
	private ArrayList<String> previewUrls = new ArrayList<String>();
	public ArrayList<FileResource> otherResources = new ArrayList<FileResource>();
	public MessageAction eogAction = null;
	/**
	 * Transient: after deserialization this JSON is null, while the text fields taken from it,
	 * such as bodyText and likesText, remain.
	 */
	public transient JSONObject embeddedMessageJson;
	public int embeddedMessageId;
	public int embeddedMessageRef;
	public int embeddedUserId;
	public String embeddedUserName;
	private boolean broadcast;
	public String source = "tibbr";
	public String communityUrl;
	public int lineCount;
	public int flags;
	public int sequence;
	private String appGuid;
	private String serverVersion;
	/**
	 * Parsed from the first three characters of the version, so "4.12" becomes "4.1" and then
	 * 4.1f.
	 */
	private float serverVersionNumber;
	public transient JSONObject embeddedUserJson;
	public UserProfile messageSettings;
	public transient JSONObject communityPreviewJson;
	public int embeddingCount;
	public String mentionText = "";
	/**
	 * Set true, together with replyUser, only when the JSON has "reply_of_reply".
	 */
	public boolean isReply = false;
	public User replyUser = null;
	public ArrayList<Subject2> embeddedSubjects = new ArrayList<Subject2>();
	public boolean hidden = false;
	public String applicationName;
	private ArrayList<String> tags = new ArrayList<String>();






	/**
	 * Leaves every field at its initializer value: lists empty, serverVersion null.
	 */
	public Message2() {

	}

	/**
	 * Only sets synthetic; the argument is unboxed, so it must not be null.
	 */
	public Message2(Boolean synthetic) {

		this.synthetic = synthetic;

	}

	public Message2(JSONObject jMessageObj, Context context){

		// Float.valueOf runs outside the try block, so a version whose first three characters are
		// not a number throws NumberFormatException out of the constructor.
		serverVersion = AppSettings.getApiVersionFallback();
		if(serverVersion.length() > 3) {
			serverVersion = serverVersion.substring(0,3);
		}
		serverVersionNumber = Float.valueOf(serverVersion);

		// A null JSON object leaves every message field at its default; only the version fields
		// are set.
		if (jMessageObj != null) {
			try {

				// Missing numbers default to -1 and missing flags to false, so a -1 count means
				// the key was null or absent, not zero.
				this.broadcast    = jMessageObj.isNull("broadcast") ? false : jMessageObj.getBoolean("broadcast");
				this.embeddedMessageId    = jMessageObj.isNull("embedded_message_id") ? -1 : jMessageObj.getInt("embedded_message_id");
				this.embeddingCount  = jMessageObj.isNull("embedding_messages_count") ? -1 : jMessageObj.getInt("embedding_messages_count");
				this.privateMessage    = jMessageObj.isNull("private_message") ? false : jMessageObj.getBoolean("private_message");
				this.edited    = jMessageObj.isNull("edited") ? false : jMessageObj.getBoolean("edited");
				this.content    = jMessageObj.isNull("content") ? "" : jMessageObj.getString("content");
				// Line breaks become HTML breaks; "a\r\nb" turns into "a\r<br>b" and then
				// "a<br><br>b".
				this.content = this.content.replaceAll("\n", "<br>");
				this.content = this.content.replaceAll("\r", "<br>");
				this.richContent    = jMessageObj.isNull("rich_content") ? "" : jMessageObj.getString("rich_content");
				this.richContent = this.richContent.replaceAll("\n", "<br>");
				this.richContent = this.richContent.replaceAll("\r", "<br>");
				this.createdAt    = jMessageObj.isNull("created_at") ? "" : jMessageObj.getString("created_at");    
				this.id    = jMessageObj.isNull("id") ? -1 : jMessageObj.getInt("id");
				this.parentId = jMessageObj.isNull("parent_id") ? -1 : jMessageObj.getInt("parent_id");
				this.userId = jMessageObj.isNull("user_id") ? -1 : jMessageObj.getInt("user_id");
				this.sortId    = jMessageObj.isNull("sort_id") ? -1 : jMessageObj.getLong("sort_id");
				this.messageType    = jMessageObj.isNull("msg_type") ? "" : jMessageObj.getString("msg_type");
				this.repliesCount    = jMessageObj.isNull("replies_count") ? -1 :  jMessageObj.getInt("replies_count");
				this.likesCount    = jMessageObj.isNull("likes_count") ? -1 : jMessageObj.getInt("likes_count");
				this.messageKind    = jMessageObj.isNull("mtype") ? "" : jMessageObj.getString("mtype");
				this.applicationName    = jMessageObj.isNull("application_definition_name") ? "" : jMessageObj.getString("application_definition_name");
				// Defaults to "read"; only a "states" value equal to "unread" ignoring case and
				// surrounding spaces, such as " UNREAD ", gives "unread".
				this.readState = "read";
				if (!jMessageObj.isNull("states")) {	
					if (jMessageObj.getString("states").trim().equalsIgnoreCase("unread")) {
						this.readState = "unread";
					} else {
						this.readState = "read";
					}
				}
				if (!jMessageObj.isNull("answer")) {
					this.answer = new Answer(jMessageObj.getJSONObject("answer"));
				}
				if (!jMessageObj.isNull("query")) {
					this.query = new QuestionThread(jMessageObj.getJSONObject("query"), context);
				}
				if (!jMessageObj.isNull("user")) {
					this.user = new User(jMessageObj.getJSONObject("user"));
				}
				if (!jMessageObj.isNull("eog_action")) {
					eogAction = new MessageAction(jMessageObj.getJSONObject("eog_action"), context);
				}
				if (!jMessageObj.isNull("links")) {
					JSONArray jLinkList = jMessageObj.getJSONArray("links");
					for(int i=0; i<jLinkList.length(); i++){ 
						Link link = new Link(jLinkList.getJSONObject(i));
						this.links.add(link); 
					}
				}
				if (!jMessageObj.isNull("reply_of_reply")) {
					// The "reply_of_reply" object must hold a "user" object; otherwise
					// getJSONObject throws and the rest of the message is left unparsed.
					JSONObject jReplyOfReply = (JSONObject)jMessageObj.get("reply_of_reply");
					replyUser = new User(jReplyOfReply.getJSONObject("user"));
					isReply = true;
				}
				// Float.valueOf("4.1") gives the same float as a version string "4.1", so a server
				// at exactly 4.1 takes the resources branch.
				if(serverVersionNumber >= Float.valueOf("4.1")){ // Servers from 4.1 on send resources
					if (!jMessageObj.isNull("resources")) {
						JSONArray jResourceList = jMessageObj.getJSONArray("resources");
						int resourceCount = jResourceList.length();
						for(int i=0; i< resourceCount; i++){ 
							FileResource resource = new FileResource(jResourceList.getJSONObject(i), context);
							// appGuid is a field and is not cleared per item, so a resource
							// without "application_definition" is sorted by the guid of the last
							// earlier resource that had one. Meeting types are checked first and
							// win over the native files guid.
							JSONObject obj = jResourceList.getJSONObject(i);
							if (!obj.isNull("application_definition")) {
								JSONObject jAppDef = obj.getJSONObject("application_definition");
								appGuid = jAppDef.getString("guid");
							}
							if (resource.type != null && resource.type.contains("meeting") ) {
								meetingResources.add(resource);
							} else if (appGuid !=null && appGuid.toString().equalsIgnoreCase("tibbr_native_files")) {
								fileResources.add(resource);
							} else {
								resources.add(resource);
							}
						} 
						// A native file goes to the image lists only when it has a non-empty
						// preview URL and its content type contains "image"; every other file goes
						// to otherResources.
						if (fileResources.size() > 0) {
							for (int j = 0; j < fileResources.size(); j++) {
								if(fileResources.get(j).filePreviewUrl != null && fileResources.get(j).filePreviewUrl.length() > 0){
									if(fileResources.get(j).fileContentType.contains("image")){
										imageUrls.add(fileResources.get(j).filePreviewUrl);
										imageTitles.add(fileResources.get(j).url);
										imageTypes.add(fileResources.get(j).fileContentType);
										imageFiles.add(fileResources.get(j).fileName);
										imageResources.add(fileResources.get(j));
									}else{ 
										otherResources.add(fileResources.get(j)); // Handle non image cases
									} 
								}else{
									otherResources.add(fileResources.get(j));
								}
							}
							// Example: a PDF then an image gives one entry in imageUrls but two
							// here, the PDF's preview URL first.
							for (int i = 0; i< fileResources.size(); i++) {
								if(fileResources.get(i).fileName != null && fileResources.get(i).fileName != ""){
									previewUrls.add(fileResources.get(i).filePreviewUrl);
								}
							}
						}
					}	
				} else { // Servers before 4.1 send assets instead of resources
					// Older servers send "assets"; they are split the same way, using preview and
					// original locations in place of preview URL and URL, with non-image or
					// preview-less assets going to otherAssets.
					if (!jMessageObj.isNull("assets")) {
						JSONArray jAssetList = jMessageObj.getJSONArray("assets");
						for(int i=0; i<jAssetList.length(); i++){ 
							Attachment asset = new Attachment(jAssetList.getJSONObject(i));
							this.assets.add(asset); 
						}
						if (assets.size() != 0) {
							for (int j = 0; j< assets.size(); j++) {
								if(assets.get(j).previewLocation != null && assets.get(j).previewLocation != ""){
									if(assets.get(j).contentType.contains("image")){
										imageUrls.add(assets.get(j).previewLocation);
										imageTitles.add(assets.get(j).originalLocation);
										imageTypes.add(assets.get(j).contentType);
										imageFiles.add(assets.get(j).fileName);
										imageAssets.add(assets.get(j));
									}else{
										otherAssets.add(assets.get(j)); // Handle non image cases
									}
								}else{
									otherAssets.add(assets.get(j));
								}
							}
							for (int i = 0; i< assets.size(); i++) {
								if(assets.get(i).fileName != null && assets.get(i).fileName != ""){
									previewUrls.add(assets.get(i).previewLocation);
								}
							}
						}
					}
				}
				// Each entry of "like_to" becomes a User in likers, in JSON order.
				if (!jMessageObj.isNull("like_to")) {
					JSONArray jUserList = jMessageObj.getJSONArray("like_to");
					for(int i=0; i<jUserList.length(); i++){ 
						User user = new User(jUserList.getJSONObject(i));
						this.likers.add(user); 
					}
				}

				// Get single Geo location
				if (!jMessageObj.isNull("geo_location")) {
					JSONObject i = jMessageObj.getJSONObject("geo_location");
					GeoLocation geoLocation = new GeoLocation(i);
					this.geoLocation = geoLocation;
				}
				// Get all Geo locations
				if (!jMessageObj.isNull("geo_location")) {
					JSONObject i = jMessageObj.getJSONObject("geo_location");
					GeoLocation geoLocation = new GeoLocation(i);
					this.geoLocations.add(geoLocation);
				}
				if (!jMessageObj.isNull("question")){
					JSONObject i = jMessageObj.getJSONObject("question");
					Poll poll = new Poll(i);
					question = poll;
				}
				// If the message belongs to subjects...
				if(!jMessageObj.isNull("subjects")){
					JSONArray jSubjectList = jMessageObj.getJSONArray("subjects");
					for(int i=0; i<jSubjectList.length(); i++){ 
						Subject2 subject = new Subject2(jSubjectList.getJSONObject(i));
						this.subjects.add(subject);  
					}
				}
				// Replies are parsed from the last JSON entry to the first, so replies holds them
				// in reverse order. lastSortId is read once before the loop; if it was not -1,
				// every reply is marked read. A reply whose sortId exceeds the stored value raises
				// it and stores that reply's id, nested replies included. Example: stored -1 and
				// sort ids 5, 9, 7 are visited as 7, 9, 5; the stored id goes to 7, then 9, and
				// the replies keep their own read states.
				if(!jMessageObj.isNull("messages")){
					JSONArray jMessageList = jMessageObj.getJSONArray("messages");
					long lastSortId = AppSettings.getReplySortId();
					for(int i=jMessageList.length()-1; i>=0; i--){ // reverse order

						Message2 thread = new Message2(jMessageList.getJSONObject(i), context);
						if(thread.sortId > AppSettings.getReplySortId()) {
							AppSettings.setReplySortId(thread.sortId);
							AppSettings.setMywallIdReply(thread.id);
						}
						if(lastSortId != -1) {
							thread.readState = "read";
						}
						this.replies.add(thread);

					}
				}
				// The embedded message needs embedded_message_id at the top level and content,
				// likes_count, replies_count, created_at and a user with id, display_name and
				// profile_image_url; a missing key throws and leaves later sections, such as
				// actions and calendar, unparsed. communityMessageId takes the embedded user's id
				// here.
				if (!jMessageObj.isNull("embedded_message")) {
					embeddedMessageJson = jMessageObj.getJSONObject("embedded_message");
					embeddedMessageRef = jMessageObj.getInt("embedded_message_id");
					bodyText = embeddedMessageJson.getString("content");
					likesText = embeddedMessageJson.getString("likes_count");
					repliesText = embeddedMessageJson.getString("replies_count");
					createdAtText = embeddedMessageJson.getString("created_at");        
					embeddedUserJson = embeddedMessageJson.getJSONObject("user");
					communityMessageId = embeddedUserJson.getInt("id");
					displayName = embeddedUserJson.getString("display_name");
					profileImageUrl = embeddedUserJson.getString("profile_image_url");
					if (!embeddedMessageJson.isNull("subjects")) {
						JSONArray jSubjectList = embeddedMessageJson.getJSONArray("subjects");
						for(int i=0; i<jSubjectList.length(); i++){ 
							Subject2 subject = new Subject2(jSubjectList.getJSONObject(i));
							this.embeddedSubjects.add(subject);  
						}
						// embeddedUserName and embeddedUserId come from the first embedded subject
						// only.
						JSONObject jSubject = jSubjectList.getJSONObject(0);
						if (jSubject !=null) {
							embeddedUserName = jSubject.getString("display_name");
							embeddedUserId = jSubject.getInt("user_id");
						}
					}
				}
				// When both previews are present this one runs last and overwrites bodyText, the
				// count texts, createdAtText, communityMessageId, displayName and profileImageUrl.
				// The mention markup is stripped by plain replacements over the whole text: every
				// "]" is removed and every "|" becomes a space. Example: "hi @[User:42|Ann]"
				// becomes "hi 42|Ann]", then "hi 42 Ann".
				if (!jMessageObj.isNull("community_message_preview")) {
					communityPreviewJson = jMessageObj.getJSONObject("community_message_preview");
					bodyText = communityPreviewJson.getString("rich_content");
					if (bodyText.contains("@[User:1")) {
						bodyText = bodyText.replace("@[User:1", "");
						bodyText = bodyText.replace("]", "");
						bodyText = bodyText.replace("|", " ");
					} else if (bodyText.contains("@[User:")) {
						bodyText = bodyText.replace("@[User:", "");
						bodyText = bodyText.replace("]", "");
						bodyText = bodyText.replace("|", " ");
					}
					likesText = communityPreviewJson.getString("comm_likes_count");
					repliesText = communityPreviewJson.getString("comm_replies_count");
					createdAtText = communityPreviewJson.getString("comm_message_created_at");
					communityMessageId = communityPreviewJson.getInt("id");
					displayName = communityPreviewJson.getString("comm_user_display_name");
					profileImageUrl = communityPreviewJson.getString("comm_user_image_url");
					communityUrl = communityPreviewJson.getString("community_url");
				}

				// Actions arrive as one comma-separated string, so "like,reply" gives ["like",
				// "reply"].
				String jActions = jMessageObj.isNull("actions") ? "" : jMessageObj.getString("actions");

				if(jActions != null){
					ArrayList tempList = new ArrayList();
					String[] checkedActions = jActions.split(",");
					for(String action : checkedActions){
						tempList.add(action.toString());
					}
					this.actions = tempList;
				}
				// Parsed last, so any earlier JSONException leaves calendar null.
				if (!jMessageObj.isNull("calendar")) {
					JSONObject i = jMessageObj.getJSONObject("calendar");
					CalendarEvent calevent = new CalendarEvent(i);
					this.calendar = calevent;							
				}

			} catch (JSONException e) {
				// The exception is only printed; the message keeps whatever was parsed before it.
				e.printStackTrace();
			}

		}
	}

	public final boolean isPrivate() {
		return privateMessage;
	}

	public final String getContent() {
		return content;
	}

	public final String getRichContent() {
		return richContent;
	}

	public final String getCreatedAt() {
		return createdAt;
	}

	public final int getId() {
		return id;
	}

	public final ArrayList<String> getActions() {
		return actions;
	}

	public final User getUser() {
		return user;
	}

	public final ArrayList<Subject2> getSubjects() {
		return subjects;
	}

	public final int getRepliesCount() {
		return repliesCount;
	}

	/**
	 * Returns the internal list itself, so changes made by callers alter this message.
	 */
	public final ArrayList<Message2> getReplies() {
		return replies;
	}

	public final ArrayList<Attachment> getAssets() {
		return assets;
	}

	public final ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public final ArrayList<String> getImageTitles() {
		return imageTitles;
	}

	public final ArrayList<String> getImageTypes() {
		return imageTypes;
	}

	public final ArrayList<String> getImageFiles() {
		return imageFiles;
	}

	public final ArrayList<Link> getLinks() {
		return links;
	}

	public final ArrayList<User> getLikers() {
		return likers;
	}

	public final String getReadState() {
		return readState;
	}

	public final CalendarEvent getCalendar() {
		return calendar;
	}

	public final ArrayList<GeoLocation> getGeoLocations() {
		return geoLocations;
	}

	public final ArrayList<Attachment> getImageAssets() {
		return imageAssets;
	}

	public final ArrayList<FileResource> getImageResources() {
		return imageResources;
	}
	public final String getMessageType() {
		return messageType;
	}

	public final QuestionThread getQuery() {
		return query;
	}

	public final Answer getAnswer() {
		return answer;
	}

	public final boolean isEdited() {
		return edited;
	}

	/** Preview (thumbnail) paths of the image attachments, in the order of getImageUrls(). */
	public final ArrayList<String> getThumbnailUrls() {
		return previewUrls;
	}

	/** Unread replies of the message; screens set it to 0 when they open the message. */
	public int unreadCount;

}
