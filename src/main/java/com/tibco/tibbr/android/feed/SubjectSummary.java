/*
 * Parses a subject list entry's id, image url and display name, with -1 and "" for missing id and
 * name; itemCount and totalCount start at 0 and are not read from JSON.
 */
package com.tibco.tibbr.android.feed;

import android.content.Context;

import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Model to hold subject response received in JSON
 * 
 */

public final class SubjectSummary implements Serializable {
    public SubjectSummary(JSONObject json, Context context) {
        imageUtils = new TibbrUtils(context);
        try {
            this.subjectId = json.isNull("id") ? -1 : json.getInt("id");
            String imageUrlField = json.isNull("subject_image_url") ? null : json.getString("subject_image_url");
            // The raw field, possibly null, goes to TibbrUtils.extractUrlField with 3, as in
            // SubjectDetail.
            this.imageUrl = TibbrUtils.extractUrlField(imageUrlField, 3);
            this.displayName = json.isNull("display_name") ? "" : json
                    .getString("display_name");

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public int subjectId;
    public String imageUrl;
    public String displayName;
    public TibbrUtils imageUtils;
    public int itemCount = 0;
    public int totalCount = 0;

}
