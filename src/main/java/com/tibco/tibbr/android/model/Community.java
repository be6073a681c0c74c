/*
 * Builds a community's name, URL and unread badge count from JSON; each field stays null if it is
 * missing.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Wrapper class for communities.
 */
public final class Community implements Serializable{
	
	public String url = null;
	public String name = null;
	public String unreadCount = null;
	
	/**
	 * Instantiates a new community.
	 *
	 * @param jsonData the json data
	 */
	public Community(JSONObject jsonData) {
		super();

		try {
			name = jsonData.isNull("community_name") ? null : jsonData
					.getString("community_name");
			url = jsonData.isNull("community_url") ? null : jsonData
					.getString("community_url");
			// Needs the whole community_badges.badges.unread path. If any part is missing, the
			// error is caught and printed, unreadCount stays null, and name and url keep their
			// values.
			unreadCount = jsonData.getJSONObject("community_badges").getJSONObject("badges").getString("unread");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
