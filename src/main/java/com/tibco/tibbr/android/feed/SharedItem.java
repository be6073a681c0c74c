/*
 * Maps one shared entry to id, type, display name and image, choosing keys by json_class: User
 * reads profile_image_url and login, Subject reads subject_image_url and name, and any other
 * class, including a missing one, is treated as an app with icon_url and name.
 */
package com.tibco.tibbr.android.feed;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Model to hold a shared user, subject or app received in JSON.
 * 
 */

public final class SharedItem implements Serializable {
    public int itemId;
    public String type;
    public String displayName;
    public String imageUrl;
    public String login;
    public String subjectName;
    public String appName;

    public SharedItem(JSONObject sharedItem) {
        try {
            // A null or absent id gives 0.
            this.itemId = sharedItem.isNull("id") ? 0 : sharedItem.getInt("id");
            this.type = sharedItem.isNull("json_class") ? null : sharedItem.getString("json_class");
            this.displayName = sharedItem.isNull("display_name") ? null : sharedItem.getString("display_name");
            String profileImageUrl = "profile_image_url", subjectImageUrl = "subject_image_url";
            // equalsIgnoreCase on the literal accepts a null type and returns false, sending it to
            // the app branch.
            if ("User".equalsIgnoreCase(this.type)) {
                this.imageUrl = sharedItem.isNull(profileImageUrl) ? null : sharedItem.getString(profileImageUrl);
                this.login = sharedItem.isNull("login") ? null : sharedItem.getString("login");
            } else if ("Subject".equalsIgnoreCase(this.type)) {
                this.imageUrl = sharedItem.isNull(subjectImageUrl) ? null : sharedItem.getString(subjectImageUrl);
                this.subjectName = sharedItem.isNull("name") ? null : sharedItem.getString("name");
            } else {
                this.imageUrl = sharedItem.isNull("icon_url") ? null : sharedItem.getString("icon_url");
                // The type is rewritten to "Apps" whatever json_class held.
                this.type = "Apps";
                this.appName = sharedItem.isNull("name") ? null : sharedItem.getString("name");
            }

        } catch (Exception exception) {
        }
    }
}
