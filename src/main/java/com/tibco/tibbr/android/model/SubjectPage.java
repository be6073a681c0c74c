/*
 * Reads a subject page's name, url, subject id and timestamps from JSON, defaulting each missing
 * or null key to the empty string.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * <p>This class parses the
 * Json formatted subjectPage object and generates it into a object.
 */

public final class SubjectPage implements Serializable {
	public String name;
	public String url;
	private String createdAt;
	private String updatedAt;
	private String subjectId;
	
	public SubjectPage(JSONObject object) {
		// Any exception is swallowed, leaving the fields not yet read as null.
		try {
			name = (object.isNull("name")) ? "" : object.getString("name");
			url = (object.isNull("url")) ? "" : object.getString("url");
			subjectId = (object.isNull("subject_id")) ? "" : object.getString("subject_id");
			createdAt = (object.isNull("created_at")) ? "" : object.getString("created_at");
			updatedAt = (object.isNull("updated_at")) ? "" : object.getString("updated_at");
			
		} catch (Exception ex) {
		}
	}
}
