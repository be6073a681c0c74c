/*
 * Turns a subject's JSON object into a serializable model. It fills scalar fields with "", -1 or
 * false defaults, then ordered tabs, a subject-page widget url, timeline date ranges, pages,
 * owners and several section totals. Nested objects are passed to User, DateRange, GeoLocation and
 * SubjectPage. The steps run in a fixed order inside one try block that catches only
 * JSONException, so a malformed section stops all remaining steps, and the owners step runs last
 * and may replace the user parsed earlier. getDisplayOrName prefers displayName over name.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tibco.tibbr.android.feed.DateRange;

/**
 * <p>This class parses the
 * Json formatted subject object and generates it into a object.
 */

public final class Subject2 implements Serializable {
	public boolean allowChildren;
	private String createdAt;
	public boolean deleted;
	public String description;
	public int id;
	private int lastMessageId;
	public String name;
	private int parentId;
	public String scope;
	public String stype;
	private String totalEntries;
	/**
	 * Holds the last SubjectPage built while filling pages; pages carries the full list.
	 */
	private SubjectPage pageItem;
	public ArrayList<SubjectPage> pages = new ArrayList<SubjectPage>();
	/**
	 * Raw list that the JSON constructor fills with the String pieces of the comma-separated
	 * actions value; it stays null when actions is absent.
	 */
	public ArrayList actions;
	public int userId;
	
	public boolean hasChildren;
	public String subjectImageUrl;
	public String displayName;
	public String ownerType;
	public boolean broadcastPostable;
	public double geoDistance;
	
	public ArrayList<User> owners = new ArrayList<User>();
	public String subscriptionRequestState;
	public String subjectPageUrl;
	public int sharedResourcesCount;
	/**
	 * Declared 0 so that an absent section reads as 0, while a section present without
	 * total_entries sets -1.
	 */
	public int subscribersCount = 0;
	public int linksCount = 0;
	public int ownersCount;
	public int assetsCount = 0;
	/**
	 * Keyed by each tab's position string, with the tab name as the value; after parsing, it is
	 * replaced by a TreeMap sorted by position.
	 */
	public Map<String, String> tabs = new HashMap<String, String>();
	/**
	 * Set from the user object, then overwritten by the first owner when the owners section has
	 * items.
	 */
	public User user;
	public ArrayList<DateRange> timelineEntries = new ArrayList<DateRange>();
	public GeoLocation geoLocation;
	
	/**
	 * Leaves every field at its declared default, so name and displayName stay null.
	 */
	public Subject2() {
		
	}
	
	public Subject2(JSONObject object) {
		try {
			allowChildren = (object.isNull("allow_children")) ? false : object.getBoolean("allow_children");
			createdAt = (object.isNull("created_at")) ? "" : object.getString("created_at");
			deleted = (object.isNull("deleted")) ? false : object.getBoolean("deleted");
			description = (object.isNull("description")) ? "" : object.getString("description");
			id = (object.isNull("id")) ? -1 : object.getInt("id");
			lastMessageId = (object.isNull("last_message_id"))? -1 : object.getInt("last_message_id");
			name = (object.isNull("name")) ? "" : object.getString("name");
			parentId = (object.isNull("parent_id"))? -1 : object.getInt("parent_id");
			scope = (object.isNull("scope")) ? "" : object.getString("scope");
			stype = (object.isNull("stype")) ? "" : object.getString("stype");
			userId = (object.isNull("user_id"))? -1 : object.getInt("user_id");
			
			hasChildren = (object.isNull("has_children")) ? false : object.getBoolean("has_children");
			subjectImageUrl = (object.isNull("subject_image_url")) ? null : object.getString("subject_image_url");
			displayName = (object.isNull("display_name")) ? "" : object.getString("display_name");
			String actionsString = (object.isNull("actions")) ? null : object.getString("actions");
			ownerType = (object.isNull("owner_type")) ? "" : object.getString("owner_type");
			broadcastPostable = (object.isNull("broadcast_postable")) ? false : object.getBoolean("broadcast_postable");
			geoDistance = (object.isNull("geo_distance")) ? -1 : object.getDouble("geo_distance");
			
			if(!object.isNull("tabs")) {
				JSONArray t = object.getJSONArray("tabs");
				for (int i = 0; i < t.length(); i++) {
					// Both name and position are required, and a tab missing either throws
					// JSONException and ends parsing. A duplicate position keeps the later tab's
					// name.
					String name = t.getJSONObject(i).getString("name");
					String position = t.getJSONObject(i).getString("position");
					tabs.put(position, name);
				}
				//sort properly
				for (Map.Entry<String,String> entry :tabs.entrySet()) {
					
				}
				// Positions sort as strings, not numbers: positions "1", "2" and "10" come out
				// ordered "1", "10", "2".
				Map<String, String> treeMap = new TreeMap<String, String>(tabs);
				for (Map.Entry<String,String> entry :treeMap.entrySet()) {
					
				}
				tabs = treeMap;
			}
			
			if (!object.isNull("widgets")) {
				JSONArray Widgets = object.getJSONArray("widgets");
				
				for (int i = 0; i < Widgets.length(); i++) {
					
					// Every widget needs a name; when several are named subject_page, the url of
					// the last one wins.
					if (Widgets.getJSONObject(i).getString("name").equalsIgnoreCase("subject_page")) {
						JSONObject customPro = Widgets.getJSONObject(i).getJSONObject("custom_properties");
						if (customPro != null) {
							subjectPageUrl = customPro.getString("url");
						}
					}
				}

			}
			
			
			if (!object.isNull("user")) {
				JSONObject userObject = object.getJSONObject("user");
				user = new User(userObject);
			}
			
			if (!object.isNull("timeline_metadata")) {
				JSONObject timelineMetadata = object.getJSONObject("timeline_metadata");
				if (!timelineMetadata.isNull("months")) {
					// Month ranges are appended first and year ranges after them, in one shared
					// list.
					JSONArray monthlyDates = timelineMetadata.getJSONArray("months");
					for(int i = 0; i < monthlyDates.length(); i++) {
						DateRange monthDateRange = new DateRange(monthlyDates.getJSONObject(i));
						timelineEntries.add(monthDateRange);
					}
				}
				if (!timelineMetadata.isNull("years")) {
					JSONArray yearlyDates = timelineMetadata.getJSONArray("years");
					for (int i = 0; i < yearlyDates.length(); i++) {
						DateRange yrDateRange = new DateRange(yearlyDates.getJSONObject(i));
						timelineEntries.add(yrDateRange);
					}
				}
			}
			
			if (actionsString != null) {
				ArrayList<String> s = new ArrayList<String>();
				String[] a;
				// Pieces are not trimmed, so "follow, message" yields "follow" and " message".
				a = actionsString.split(",");
				for (String i : a) {
					s.add(i.toString());
				}
				actions= s;
			}
			
			if (!object.isNull("geo_location")){
				JSONObject geoJson = object.getJSONObject("geo_location");
				geoLocation = new GeoLocation(geoJson);
			}
			
			/* Get Total entries and JSON Array inside pages */
			if (!object.isNull("pages")) {
				// A pages object without items throws JSONException, which skips every later step.
				JSONObject page = object.getJSONObject("pages");
				totalEntries = (page.isNull("total_entries")) ? "" : page.getString("total_entries");
				JSONArray pageItems = page.getJSONArray("items");
				
				for (int y = 0; y < pageItems.length(); y++) {
					pageItem = new SubjectPage(pageItems.getJSONObject(y));
					pages.add(pageItem);
				}	
			}
			
			if (!object.isNull("context_properties")) {
				JSONObject contextObject = object.getJSONObject("context_properties");
				
				if (!contextObject.isNull("subscription_request_state")) {
					subscriptionRequestState = contextObject.getString("subscription_request_state");
				}
			}
			if (!object.isNull("shared_resources")) {
				JSONObject sharedResourceCountObject = object.getJSONObject("shared_resources");
				
				if (!sharedResourceCountObject.isNull("total_entries")) {
					// sharedResourcesCount keeps 0 both when the section is absent and when
					// total_entries is null.
					sharedResourcesCount = sharedResourceCountObject.getInt("total_entries");
				}
			}
			if (!object.isNull("subscribers")) {
				JSONObject subscribersObject = object.getJSONObject("subscribers");
				// Subscribers, links and assets all follow one rule: 0 if the section is absent,
				// -1 if total_entries is null.
				subscribersCount = (subscribersObject.isNull("total_entries")) ? -1 : subscribersObject.getInt("total_entries");
			}
			
			if (!object.isNull("links")) {
				JSONObject linksObject = object.getJSONObject("links");
				linksCount = (linksObject.isNull("total_entries")) ? -1 : linksObject.getInt("total_entries");
			}
			
			if (!object.isNull("assets")) {
				JSONObject assetsObject = object.getJSONObject("assets");
				assetsCount = (assetsObject.isNull("total_entries")) ? -1 : assetsObject.getInt("total_entries");
			}
			
			if (!object.isNull("owners")) {
				JSONObject o = object.getJSONObject("owners");
				
				ownersCount = (o.isNull("total_entries")) ? -1 : o.getInt("total_entries");
				
				// Once owners is present, items is required.
				JSONArray oo = o.getJSONArray("items");
				
				for (int yy = 0; yy < oo.length(); yy++) {
					User owner = new User(oo.getJSONObject(yy));
					
					owners.add(owner);
				}
				
				if (owners != null && owners.size() > 0) {
					// The first owner replaces any user read from the user key.
					user = owners.get(0);
				}
				
			}
			
		} catch (JSONException ex) {
			// Only JSONException is caught; a null object or any other runtime exception
			// propagates to the caller.
			ex.printStackTrace();
		}
	}
	
	public final String getScope() {
		return scope;
	}
	
	public final String getStype() {
		return stype;
	}
	
	public final ArrayList getActions() {
		return actions;
	}
	/**
	 * Returns name when displayName is the empty string. It needs displayName to be non-null,
	 * which holds once the JSON constructor has read display_name but not after the no-argument
	 * constructor.
	 */
	public final String getDisplayOrName() {
		if(displayName.isEmpty()) {
			return name;
		} else return displayName;
	}
	public final String getOwnerType() {
		return ownerType;
	}
}
