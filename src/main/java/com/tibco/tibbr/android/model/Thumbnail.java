package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper holding the small thumbnail URL parsed from JSON.
 */
public final class Thumbnail implements Serializable {

	String thumbnailSmall;
	public String thumbnailUrl;

	/**
	 * Instantiates a new thumbnail from a JSONObject representing a thumbnail.
	 * 
	 * @param jsonData
	 *            the json data
	 */
	public Thumbnail(JSONObject jsonData) {
		super();

		try {
			thumbnailSmall = jsonData.isNull("thumbnail_small") ? "" : jsonData
					.getString("thumbnail_small");
			// isNull maps a missing value to "", so this holds after every successful read.
			// thumbnailUrl is then "" rather than null.
			if (thumbnailSmall != null) {
				this.thumbnailUrl = thumbnailSmall;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
