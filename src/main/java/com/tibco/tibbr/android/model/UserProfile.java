package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/*
 * Handles profile details for a user.
 */
public final class UserProfile implements Serializable {

	/** Profile picture */
	public String profileImageUrl;

	/** Profile picture. */
	public String subjectImageUrl;

	public String largeImageUrl;

	/** User ID. */
	public int id;

	/** Display name. */
	public String displayName;

	/** Real name. */
	public String name;

	/** Tibbr scope. */
	public String scope;

	/** Subject type. */
	public String subjectType;

	/** User's real login. */
	public String login;

	/** User's real name. */
	public String realName;

	public boolean privateProfile = false;

	/**
	 * Instantiates a new information about the user profile including: - name -
	 * real name - id.
	 *
	 * @param jsonData the json data
	 */
	public UserProfile(JSONObject jsonData) {
		try {
			profileImageUrl = jsonData.isNull("profile_image_url") ? null
					: jsonData.getString("profile_image_url");
			subjectImageUrl = jsonData.isNull("subject_image_url") ? null
					: jsonData.getString("subject_image_url");
			// Reads the same key as profileImageUrl.
			largeImageUrl = jsonData.isNull("profile_image_url") ? null
					: jsonData.getString("profile_image_url");
			// A missing id becomes 0, not -1 as in the other model classes.
			id = jsonData.isNull("id") ? 0 : jsonData.getInt("id");
			displayName = jsonData.isNull("display_name") ? null : jsonData
					.getString("display_name");
			name = jsonData.isNull("name") ? null : jsonData
					.getString("name");
			scope = jsonData.isNull("scope") ? null : jsonData
					.getString("scope");
			subjectType = jsonData.isNull("stype") ? null : jsonData
					.getString("stype");
			login = jsonData.isNull("login") ? "" : jsonData.getString("login");
			// Same key as name, but defaults to "" where name defaults to null.
			realName = jsonData.isNull("name") ? "" : jsonData.getString("name");
			privateProfile = jsonData.isNull("private_profile") ? false
					: jsonData.getBoolean("private_profile");

			// Fallback used only when display_name is missing. Missing parts are treated as empty
			// and the joined name is trimmed.
			if (displayName == null) {
				String firstName = jsonData.isNull("first_name") ? ""
						: jsonData.getString("first_name");
				String lastName = jsonData.isNull("last_name") ? ""
						: jsonData.getString("last_name");
				displayName = (firstName + " " + lastName).trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
