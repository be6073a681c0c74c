/*
 * Builds a serializable user profile from JSON, giving missing strings "" (a few get null),
 * missing numbers -1 and missing flags false. It derives fullName and splits comma-separated
 * actions and specialities. It then reads followers, idols and ancestors by constructing a User
 * for each item, so their nested sections are parsed the same way. Parsing runs in one try block
 * that catches only JSONException, so a malformed section leaves that step and every later step
 * unset.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class parses the
 * Json formatted user object and generates it into a object.
 */

public final class User implements Serializable {
	
	public boolean deleted = false;
	private boolean broadcast;
	private String city;
	public String company;
	private String country;
	public String department;
	public String description;
	public String email;
	private boolean enabled;
	public String firstName;
	public int id;
	private int lastMessageId;
	public String lastName;
	/**
	 * Takes displayName when it has non-blank text; otherwise it joins the first and last names
	 * with a space.
	 */
	public String fullName;
	public String displayName;
	public String login;
	private String timeZone;
	public String title;
	private String updatedAt;
	public ArrayList<String> actions;
	public ArrayList<String> specialities;
	
	public String profileImageUrl;
	public String phone;
	public String mobile;
	public String office;
	public String location;
	public int postsCount;
	public String currentStatus;
	public boolean privateProfile;
	public String statusMessage;
	public double geoDistance;
	public GeoLocation geoLocation;
	public int totalCount = 0;
	
	public String linkedinProfileUrl;
	
	/**
	 * Maps each privilege entry's target_class to its privileges string.
	 */
	public HashMap<String, String> privileges = new HashMap<String, String>();
	
	public int followersCount;
	public ArrayList<User> followers;
	private int subscriptionsCount;
	
	public int idolsCount;
	public ArrayList<User> idols;
	
	public ArrayList<User> userAncestors;
	
	/**
	 * Leaves all fields at their defaults; the lists stay null and fullName is unset.
	 */
	public User() {
		
	}
	
	public User(JSONObject object) {
		try {
			deleted = (object.isNull("deleted")) ? false : object.getBoolean("deleted");
			broadcast = (object.isNull("broadcast")) ? false : object.getBoolean("broadcast");
			city = (object.isNull("city")) ? "" : object.getString("city");
			company = (object.isNull("company")) ? "" : object.getString("company");
			country = (object.isNull("country")) ? "" : object.getString("country");
			department = (object.isNull("department")) ? "" : object.getString("department");
			description = (object.isNull("description")) ? "" : object.getString("description");
			email = (object.isNull("email")) ? "" : object.getString("email");
			enabled = (object.isNull("enabled")) ? false : object.getBoolean("enabled");
			firstName = (object.isNull("first_name")) ? "" : object.getString("first_name");
			id = (object.isNull("id")) ? -1 : object.getInt("id");
			lastMessageId = (object.isNull("last_message_id")) ? -1 : object.getInt("last_message_id");
			lastName = (object.isNull("last_name")) ? "" : object.getString("last_name");
			
			displayName = (object.isNull("display_name")) ? "" : object.getString("display_name");
			login = (object.isNull("login")) ? "" : object.getString("login");
			timeZone = (object.isNull("time_zone")) ? "" : object.getString("time_zone");
			title = (object.isNull("title")) ? "" : object.getString("title");
			updatedAt = (object.isNull("updated_at")) ? "" : object.getString("updated_at");
			profileImageUrl = (object.isNull("profile_image_url")) ? "" : object.getString("profile_image_url");
			phone = (object.isNull("phone")) ? "" : object.getString("phone");
			mobile = (object.isNull("mobile")) ? "" : object.getString("mobile");
			office = (object.isNull("office")) ? "" : object.getString("office");
			
			location = (object.isNull("location")) ? "" : object.getString("location");
			postsCount = (object.isNull("posts_count")) ? -1 : object.getInt("posts_count");
			// These three fields stay null rather than "" when absent.
			currentStatus = (object.isNull("current_status")) ? null : object.getString("current_status");
			privateProfile = (object.isNull("private_profile")) ? false : object.getBoolean("private_profile");
			statusMessage = (object.isNull("status_message")) ? null : object.getString("status_message");
			geoDistance = (object.isNull("geo_distance")) ? -1 : object.getDouble("geo_distance");
			linkedinProfileUrl = (object.isNull("linkedin_profile_url")) ? null : object.getString("linkedin_profile_url");
			
			boolean isCurrStatus = (currentStatus != null && currentStatus.trim().length() > 0);
			
			// Example: first name "Ann", last name "Lee" and a blank display name give "Ann Lee";
			// when both names are absent too, the result is a single space.
			if (displayName != null && displayName.trim().length() > 0) {
				fullName = displayName;
			}
			else {
				fullName = firstName + " " + lastName;
			}
			
			String actionsString = (object.isNull("actions")) ? null : object.getString("actions");
			
			if (actionsString != null) {
				ArrayList<String> s = new ArrayList<String>();
				String[] a;
				// The value is split on commas without trimming, so "a, b" yields "a" and " b".
				a = actionsString.split(",");
				for (String i : a) {
					s.add(i.toString());
				}
				actions = s;
			}
			
			String specialitiesString = (object.isNull("specialities")) ? null : object.getString("specialities");
			
			if (specialitiesString != null) {
				specialities = new ArrayList<String>();
				String[] a;
				// The string is trimmed only as a whole before splitting: an empty string gives an
				// empty list, and a whitespace-only string gives one empty element.
				if (specialitiesString.length() > 0) {
					a = specialitiesString.trim().split(",");
					
					for (String i : a) {
						specialities.add(i.toString());
					}
				}
			}
			
			if (!object.isNull("geo_location")) {
				JSONObject geoJson = object.getJSONObject("geo_location");
				geoLocation = new GeoLocation(geoJson);
			}
			
			if (!object.isNull("subscriptions")) {
				JSONObject subscriptionsObject = object.getJSONObject("subscriptions");
				
				subscriptionsCount = (subscriptionsObject.isNull("total_entries")) ? -1 : subscriptionsObject.getInt("total_entries");
			}
			
			// followersCount is -1 when total_entries is null; a followers object without items
			// throws, which skips privileges, idols and ancestors.
			if (!object.isNull("followers")) {
				
				JSONObject followersObject = object.getJSONObject("followers");
				
				followersCount = (followersObject.isNull("total_entries")) ? -1 : followersObject.getInt("total_entries");
				
				JSONObject items = object.getJSONObject("followers");	
				JSONArray itemsArray = items.getJSONArray("items");
				
				int count = itemsArray.length();
				
				followers = new ArrayList<User>();
				for (int p = 0; p < count; p++ ) {
					followers.add(new User(itemsArray.getJSONObject(p)));
				}
			}
			
			if (!object.isNull("privileges")) {
				JSONArray p = object.getJSONArray("privileges");
				int count = p.length();
				
				for (int p2 = 0; p2 < count; p2++) {
					// Each entry needs target_class and privileges; when a target_class repeats,
					// the later value is kept.
					privileges.put(p.getJSONObject(p2).getString("target_class"), p.getJSONObject(p2).getString("privileges"));
				}
				
			}

			if (!object.isNull("idols")) {
				JSONObject i = object.getJSONObject("idols");
				
				// Idols follow the same pattern as followers: the count defaults to -1, and each
				// item becomes a nested User.
				idolsCount = (i.isNull("total_entries")) ? -1 : i.getInt("total_entries");
				
				JSONObject i2 = object.getJSONObject("idols");	
				JSONArray i2Array = i2.getJSONArray("items");
				
				int count = i2Array.length();
				
				idols = new ArrayList<User>();
				
				for (int p2 = 0; p2 < count; p2++) {
					idols.add(new User(i2Array.getJSONObject(p2)));
				}
				
			}
			
			// Ancestors come as a plain array rather than a counted object, and the list stays
			// null when absent.
			if (!object.isNull("user_ancestors")) {
				JSONArray a = object.getJSONArray("user_ancestors");
				
				userAncestors = new ArrayList<User>();
				
				int count = a.length();
				
				for (int a2 = 0; a2 < count; a2++) {
					userAncestors.add(new User(a.getJSONObject(a2)));
				}
			}
		}
		
		catch (JSONException ex ) {
			// Fields set before the failing step remain; a null object throws
			// NullPointerException, which is not caught here.
			ex.printStackTrace();
		}
		
	}

	public final int getId() {
		return id;
	}
	
	public final String getProfileImageUrl() {
		return profileImageUrl;
	}
	public final String getFullName() {
		return fullName;
	}
	public final ArrayList<String> getActions() {
		return actions;
	}
}
