/*
 * Builds a flat, serializable view of one shared resource from its JSON object. It reads top-level
 * fields, an optional application definition, a name/value list of file properties, action links
 * and the most recent share. The JSON constructor first derives a numeric API version from
 * AppSettings, and that version decides whether the resource type comes from "type" or
 * "resource_type". Everything after that runs inside one try block, so a parse failure stops
 * filling fields and keeps whatever was already set. Nested JSON is handed to ActionLink, Message2
 * and User, and Message2 and TibbrUtils both receive the Context passed in.
 */
package com.tibco.tibbr.android.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * <p>This class parses the
 * Json formatted file resource object and generates it into a object.
 */

public final class FileResource implements Serializable {
	
	public String fileDownloadUrl;
	public String filePreviewUrl;
	public String fileIconImage;
	public String fileThumbnailUrl;
	public int fileSize;
	public String fileName = ""; 
	public String fileContentType = "";
	/**
	 * These defaults hold when the file_original_width or file_original_height property is absent,
	 * and the parser sets 800 or 600 again when that property is present but null.
	 */
	public int originalWidth = 800;
	public int originalHeight = 600;
	public int previewWidth;
	public int previewHeight;
	public String displayTarget;
	public String label;
	public String previewActionUrl;
	public String downloadActionUrl;
	public int messageId;
	public Message2 message;
	
	public String formattedMessage;
	public User user;
	
	public String id;
	public String title;
	public String type;
	public String key;
	public String url;
	public String description;
	public String image;
	public String iconUrl;
	
	public int applicationId;
	public String guid;
	public String appType;
	public String createdAt;
	public String globallySubscribed;
	public String appIconUrl;
	public String largeIconUrl;
	public String promoIcon1Url;
	public String promoIcon2Url;
	public String publisher;
	public String scope;
	public String shortDescription;
	public String updatedAt;
	public String version;
	public String appName;
	public boolean deleted;
	public boolean featured;
	public int appId = -1;
	public ArrayList<ActionLink> actionLinks;
	/**
	 * Only the first three characters of the API version string are parsed, so "4.10" becomes 4.1f
	 * and "4.0.2" becomes 4.0f.
	 */
	private String osVersionString;
	private Float osVersion;
	
	/**
	 * Only the Boolean constructor sets this flag; the JSON constructor leaves it false.
	 */
	public boolean emptyFlag = false;

	/**
	 * Builds an instance without JSON that holds only an empty action link list and the given
	 * flag; every other field keeps its declared default.
	 */
	public FileResource(Boolean isEmpty) {
		super();
		actionLinks = new ArrayList<ActionLink>();
		
		emptyFlag = isEmpty.booleanValue();
	}

	public FileResource(JSONObject object, Context mContext) {
		super();
		actionLinks = new ArrayList<ActionLink>();
		
		// This runs before the null check and outside the try block, so a version string whose
		// first three characters do not parse as a float throws NumberFormatException out of the
		// constructor.
		osVersionString = AppSettings.getApiVersion();

		if (osVersionString.length() > 3) osVersionString = osVersionString.substring(0, 3);
		osVersion = Float.valueOf(osVersionString);

		if (object != null) {
			try {
				appId = (object.isNull("app_id")) ? -1 : object.getInt("app_id");
			
				id = (object.isNull("id")) ? "" : object.getString("id");
				title = (object.isNull("title")) ? "" : object.getString("title");
				
				// Example: version "4.1" parses to 4.1f and passes, so "type" is read; "4.0"
				// fails, so "resource_type" is read instead.
				if (osVersion >= 4.1f) {
				
					type = (object.isNull("type")) ? "" : object.getString("type");
					
				}
				else {
				
					type = (object.isNull("resource_type")) ? "" : object.getString("resource_type");
					
				}
				
				description = (object.isNull("description")) ? "" : object.getString("description");
				url = (object.isNull("url")) ? "" : object.getString("url");
				key = (object.isNull("key")) ? "" : object.getString("key");
				image = (object.isNull("image")) ? "" : object.getString("image");
				
				// Application fields default to null when missing, unlike the top-level fields
				// above, which default to the empty string.
				if (!object.isNull("application_definition")) {
					JSONObject appDef = object.getJSONObject("application_definition");
	
					guid = (appDef.isNull("guid")) ? null : appDef.getString("guid");
					appType = (appDef.isNull("app_type")) ? null : appDef.getString("app_type");
					createdAt = (appDef.isNull("created_at")) ? null : appDef.getString("created_at");
					globallySubscribed = (appDef.isNull("gloabally_subscribed")) ? null : appDef.getString("gloabally_subscribed");
					appIconUrl = (appDef.isNull("icon_url")) ? null : appDef.getString("icon_url");
					largeIconUrl = (appDef.isNull("large_icon_url")) ? null : appDef.getString("large_icon_url");
					appName = (appDef.isNull("name")) ? null : appDef.getString("name");
					promoIcon1Url = (appDef.isNull("promo_icon_1_url")) ? null : appDef.getString("promo_icon_1_url");
					promoIcon2Url = (appDef.isNull("promo_icon_2_url")) ? null : appDef.getString("promo_icon_2_url");
					publisher  = (appDef.isNull("publisher")) ? null : appDef.getString("publisher");
					scope = (appDef.isNull("scope")) ? null : appDef.getString("scope");
					shortDescription = (appDef.isNull("short_description")) ? null : appDef.getString("short_description");
					updatedAt = (appDef.isNull("updated_at")) ? null : appDef.getString("updated_at");
					version = (appDef.isNull("version")) ? null : appDef.getString("version");
					deleted = (appDef.isNull("deleted")) ? false : appDef.getBoolean("deleted");
					featured = (appDef.isNull("featured")) ? false : appDef.getBoolean("featured");
					applicationId = (appDef.isNull("id")) ? -1 : appDef.getInt("id");
					
					// iconUrl reads the same icon_url key as appIconUrl but falls back to ""
					// rather than null.
					iconUrl = (appDef.isNull("icon_url")) ? "" : appDef.getString("icon_url");
				
				}
	
				if (!object.isNull("custom_properties")) {
					JSONArray props = object.getJSONArray("custom_properties");
					
					// Each entry is a name/value pair matched on its name ignoring case; names not
					// listed below are skipped, and when a name repeats, the later entry wins.
					for (int i = 0; i < props.length(); i++) {
						JSONObject propObject = props.getJSONObject(i);
						
						String propName = (propObject.isNull("name")) ? "" : propObject.getString("name");
						
						if (propName.equalsIgnoreCase("file_name"))	{
							fileName = (propObject.isNull("value")) ? "" : propObject.getString("value");
						}
						else if (propName.equalsIgnoreCase("file_content_type"))	{
							fileContentType = (propObject.isNull("value")) ? "" : propObject.getString("value");
						}
						else if (propName.equalsIgnoreCase("file_size"))	{
							// A value that is not an int is caught here, leaving fileSize at 0 or
							// at an earlier entry's value, and the loop goes on to the next
							// property; a null value gives -1.
							try {
								fileSize = (propObject.isNull("value")) ? -1 : propObject.getInt("value");
							} catch (Exception ex) {
								
							}
						}
						else if (propName.equalsIgnoreCase("file_download_url"))	{
							fileDownloadUrl = (propObject.isNull("value")) ? "" : propObject.getString("value");
						}
						else if (propName.equalsIgnoreCase("file_preview_url"))	{
							filePreviewUrl = (propObject.isNull("value")) ? "" : propObject.getString("value");
						}	
						else if (propName.equalsIgnoreCase("file_icon_image"))	{
							fileIconImage = (propObject.isNull("value")) ? "" : propObject.getString("value");
						}	
						else if (propName.equalsIgnoreCase("file_thumbnail_url"))	{
							fileThumbnailUrl = (propObject.isNull("value")) ? "" : propObject.getString("value");
						}	
						else if (propName.equalsIgnoreCase("file_original_width"))	{
							originalWidth = (propObject.isNull("value")) ? 800 : propObject.getInt("value");
						}	
						else if (propName.equalsIgnoreCase("file_original_height"))	{
							originalHeight = (propObject.isNull("value")) ? 600 : propObject.getInt("value");
						}	
						else if (propName.equalsIgnoreCase("file_preview_width"))	{
							// previewWidth and previewHeight stay 0 when their properties are
							// absent, but become 800 and 600 when the properties are present with
							// a null value.
							previewWidth = (propObject.isNull("value")) ? 800 : propObject.getInt("value");
						}	
						else if (propName.equalsIgnoreCase("file_preview_height"))	{
							previewHeight = (propObject.isNull("value")) ? 600 : propObject.getInt("value");
						}	
					}
				}
				
				if (!object.isNull("action_links")) {
					JSONArray actions = object.getJSONArray("action_links");
						
					for (int a = 0; a < actions.length(); a++) {
						JSONObject actionObject = actions.getJSONObject(a);
						
						// Every link is kept in actionLinks in array order, while the scalar
						// fields below are overwritten on each pass, so displayTarget and label
						// end up holding the last link's values.
						ActionLink tempLink = new ActionLink(actionObject);
						
						actionLinks.add(tempLink);
						
						
						displayTarget = (actionObject.isNull("display_target")) ? "" : actionObject.getString("display_target");
						label = (actionObject.isNull("label")) ? "" : actionObject.getString("label");
						String linkUrl = (actionObject.isNull("url")) ? "" : actionObject.getString("url");
						
						// Labels are compared ignoring case. A link labelled neither Preview nor
						// Download but carrying a non-blank url also replaces downloadActionUrl,
						// so links [Download "a", Share "b"] leave downloadActionUrl as "b".
						if (label.toString().equalsIgnoreCase("Preview")) {
							previewActionUrl = linkUrl;
						}
						else if (label.toString().equalsIgnoreCase("Download")) {
							downloadActionUrl = linkUrl;
						}
						else if (linkUrl != null && linkUrl.trim().length() > 0) {
							downloadActionUrl = linkUrl;
						}
						
								
					}
				}	
				
				if (!object.isNull("recent_actions")) {
					JSONObject recentActionObject = object.getJSONObject("recent_actions");
					
					if (!recentActionObject.isNull("og_share")) {
						JSONObject ogShareObject = recentActionObject.getJSONObject("og_share");
						
						if (!ogShareObject.isNull("message")) {
							JSONObject messageObject = ogShareObject.getJSONObject("message");
							// A null message id gives -1; formattedMessage is computed from the
							// createdAt of the message just parsed, so Message2 must be built
							// first.
							messageId = (messageObject.isNull("id")) ? -1 : messageObject.getInt("id");
							message = new Message2(messageObject, mContext);
							formattedMessage = TibbrUtils.formatMessageDate(message.createdAt, mContext);
						}
						
						if (!ogShareObject.isNull("user")) {
							JSONObject userObject = ogShareObject.getJSONObject("user");
							user = new User(userObject);
						}		
					}
					
				}
				
				
				
			} catch (Exception ex) {
				// Any exception ends here, including one thrown from the nested model
				// constructors; fields parsed before the failing step stay set, and later ones
				// keep their defaults.
				ex.printStackTrace();
			}
			
			
			
		}

	}

}
