/*
 * Builds a comment from JSON, using "" for missing strings and -1 for missing ids, and attaches a
 * User only when a "user" object is present.
 */
package com.tibco.tibbr.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for Comment object in tibbr.
 */
public final class Comment {

	public String createdAt;
	public int id;
	public int messageId;
	public String richContent;
	public String createdDate;
	private int userId;
	private User user;

	/**
	 * Instantiates a new comment.
	 *
	 * @param jsonData the json data
	 */
	public Comment(JSONObject jsonData) {
		try {
			createdAt = jsonData.isNull("created_at") ? "" : jsonData
					.getString("created_at");
			id = jsonData.isNull("id") ? -1 : jsonData.getInt("id");
			messageId = jsonData.isNull("message_id") ? -1 : jsonData
					.getInt("message_id");
			richContent = jsonData.isNull("rich_content") ? "" : jsonData
					.getString("rich_content");
			// Reads the same created_at key as createdAt, so both fields always hold the same
			// value.
			createdDate = jsonData.isNull("created_at") ? "" : jsonData
					.getString("created_at");
			userId = jsonData.isNull("user_id") ? -1 : jsonData
					.getInt("user_id");

			// When the key is absent or null, user stays null.
			if (!jsonData.isNull("user")) {
				user = new User(jsonData.getJSONObject("user"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
