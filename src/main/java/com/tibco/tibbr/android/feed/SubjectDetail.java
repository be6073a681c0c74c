/*
 * Parses a subject's detail: image url passed through TibbrUtils.extractUrlField, display name,
 * name, description, subscriber count, id, owner user and an actions string split on commas into
 * actionList. Missing name and description become "", subscribersCount 0, subjectId -1, and
 * actionList stays null without actions.
 */
package com.tibco.tibbr.android.feed;

import android.content.Context;

import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Model to hold subject detail response received in JSON
 * 
 */

public final class SubjectDetail implements Serializable {
    private String actions;
    public ArrayList<String> actionList;
    public String name;
    public String description;
    public int subscribersCount;
    public String displayName;
    public int subjectId;
    public String imageUrl;
    public User user;
    /**
     * Not set by this constructor; both start at 0.
     */
    public int pageOffset = 0;
    public int pageLimit = 0;
    public TibbrUtils imageUtils;

    public SubjectDetail(JSONObject json, Context context) {
        // Created outside the try, so an exception here reaches the caller.
        imageUtils = new TibbrUtils(context);
        try {
            String imageUrlField = json.isNull("subject_image_url") ? null : json.getString("subject_image_url");
            this.imageUrl = TibbrUtils.extractUrlField(imageUrlField, 3);
            this.displayName = json.isNull("display_name") ? null : json.getString("display_name");
            this.subscribersCount = json.isNull("subscribers_count") ? 0 : json.getInt("subscribers_count");
            this.actions = json.isNull("actions") ? null : json.getString("actions");
            this.name = json.isNull("name") ? "" : json.getString("name");
            this.description = json.isNull("description") ? "" : json
                    .getString("description");
            this.subjectId = json.isNull("id") ? -1 : json.getInt("id");
            if (!json.isNull("user")) {
                this.user = new User(json.getJSONObject("user"));
            }
            if (this.actions != null) {
				ArrayList<String> actionlist = new ArrayList<String>();
				actionlist.size();
				// Entries are not trimmed, so "follow, mute" gives "follow" and " mute"; split
				// drops trailing empty strings.
				for (String actionString : this.actions.split(",")) {
					actionlist.add(actionString.toString());
				}

				this.actionList = actionlist;

			}
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
