/*
 * Parses a user profile into flat fields, comma-split lists and nested collections. Missing
 * strings become null, id 0 and private_profile false. actions and specialities are split on
 * commas; custom_properties, subscriptions, followers, idols and user_ancestors fill their fields
 * only when present. One catch prints any exception and stops parsing, so every field after the
 * failing key keeps its default.
 */
package com.tibco.tibbr.android.feed;

import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model to hold user response received in JSON
 * 
 */

public final class UserProfile implements Serializable {
    public int id;
    public String login;
    public String title;
    public String firstName;
    public String lastName;
    public String description;
    public String displayName;
    public String currentStatus;
    public String profileImageUrl;
    public String city;
    public String company;
    public String department;
    public String linkedinProfileUrl;
    public String email; 
    public String statusMessage;
    public ArrayList<String> actions;
    public boolean privateProfile;
    /**
     * Read with getString, so a numeric total_entries is kept as text.
     */
    public String subscriptionsTotal;
    public String followersTotal;
    public String idolsTotal;
    public ArrayList<String> specialities;

    /**
     * Not assigned by this constructor.
     */
    public SharedItems sharing;
    public ArrayList<User> ancestors;
    public ArrayList<Subject2> subscriptions;
    public ArrayList<User> followers;
    public ArrayList<User> idols;

    public String phone;
    public String office;
    public String mobile;
    public String location;

    public UserProfile(JSONObject json) {
        try {
            this.id = json.isNull("id") ? 0 : json.getInt("id");
            this.login = json.isNull("login") ? null : json.getString("login");
            this.title = json.isNull("title") ? null : json.getString("title");
            this.firstName = json.isNull("first_name") ? null : json.getString("first_name");
            this.lastName = json.isNull("last_name") ? null : json.getString("last_name");
            this.displayName = json.isNull("display_name") ? null : json.getString("display_name");
            this.city = json.isNull("city") ? null : json.getString("city");
            this.company = json.isNull("company") ? null : json.getString("company");
            this.department = json.isNull("department") ? null : json.getString("department");
            this.description = json.isNull("description") ? null : json.getString("description");
            this.email =  json.isNull("email") ? null : json.getString("email");
            this.currentStatus = json.isNull("current_status") ? null : json.getString("current_status");
            this.statusMessage = json.isNull("status_message") ? null : json.getString("status_message");
            this.profileImageUrl = json.isNull("profile_image_url") ? null : json.getString("profile_image_url");
            this.linkedinProfileUrl = json.isNull("linkedin_profile_url") ? null : json
                    .getString("linkedin_profile_url");
            this.privateProfile = json.isNull("private_profile") ? false : json.getBoolean("private_profile");
            
            String actionField = json.isNull("actions") ? null : json.getString("actions");
			if (actionField != null) {
				this.actions = new ArrayList<String>();
				// Entries are not trimmed, so "edit, delete" gives "edit" and " delete"; actions
				// stays null when the key is missing.
				for (String actionString : actionField.split(",")) {
					actions.add(actionString.toString());
				}
			}
			
			 String specialitiesText = json.isNull("specialities") ? null : json.getString("specialities");
				// An empty string gives an empty list rather than null; only the whole string is
				// trimmed, so " a, b " gives "a" and " b".
				if(specialitiesText != null) {
					specialities = new ArrayList<String>();
					 if (specialitiesText.length() > 0) {
		    	            String[] specialitiesItems = specialitiesText.trim().split(",");
		    	            for (String speciality : specialitiesItems) {
		    	            	specialities.add(speciality.toString());
		    	            }
					 }
				}

			// optJSONObject returns null when the key is missing, so this section and
			// subscriptions, followers and idols are each skipped when absent, leaving only
			// their own fields null.
			if (json.optJSONObject("custom_properties") != null) {
				JSONObject customProperties = json.getJSONObject("custom_properties");
				phone = customProperties.isNull("phone") ? null : customProperties.getString("phone");
				office = customProperties.isNull("office") ? null : customProperties.getString("office");
				mobile = customProperties.isNull("mobile") ? null : customProperties.getString("mobile");
				location = customProperties.isNull("location") ? null : customProperties.getString("location");
			}
			
            if (json.optJSONObject("subscriptions") != null) {
                // A subscriptions object without total_entries or items throws here, and the catch
                // skips followers, idols and ancestors too.
                subscriptionsTotal = json.getJSONObject("subscriptions").getString("total_entries");
                JSONArray subscriptionsArray = json.getJSONObject("subscriptions").getJSONArray("items");
                int subscriptionsCount = subscriptionsArray.length();
                this.subscriptions = new ArrayList<Subject2>();
                for (int i = 0; i < subscriptionsCount; i++) {
                    this.subscriptions.add(new Subject2(subscriptionsArray.getJSONObject(i)));
                }
            }

            if (json.optJSONObject("followers") != null) {
                followersTotal = json.getJSONObject("followers").getString("total_entries");
                JSONArray followerArray = json.getJSONObject("followers").getJSONArray("items");
                int followerCount = followerArray.length();
                this.followers = new ArrayList<User>();
                for (int i = 0; i < followerCount; i++) {
                    this.followers.add(new User(followerArray.getJSONObject(i)));
                }
            }

            if (json.optJSONObject("idols") != null) {
                idolsTotal = json.getJSONObject("idols").getString("total_entries");
                JSONArray idolArray = json.getJSONObject("idols").getJSONArray("items");
                int idolCount = idolArray.length();
                this.idols = new ArrayList<User>();
                for (int i = 0; i < idolCount; i++) {
                    this.idols.add(new User(idolArray.getJSONObject(i)));
                }
            }
            // user_ancestors is a plain array, so it is tested with isNull rather than
            // optJSONObject.
            if (!json.isNull("user_ancestors")) {
                JSONArray userParentArray = json.getJSONArray("user_ancestors");
                this.ancestors = new ArrayList<User>();
                for (int x = 0; x < userParentArray.length(); x++) {
                    this.ancestors.add(new User(userParentArray.getJSONObject(x)));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
