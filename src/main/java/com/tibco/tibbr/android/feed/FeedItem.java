/*
 * Builds a serializable feed entry from a JSON object plus a text range. Content, the nested
 * user's display name and profile image URL, and a Message2 over the whole object are read in that
 * order. A JSONException stops reading at that point and is printed, but the range is always
 * stored.
 */
package com.tibco.tibbr.android.feed;

import android.content.Context;

import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedItem implements Serializable{
	public String displayName;
	public String content;
	public String profileImageUrl;
	public Message2 user;
	public int rangeStart;
	public int rangeEnd;
	private TibbrUtils imageHelper;

	public FeedItem(JSONObject object, int rangeStart, int rangeEnd, Context context)
	{
		try {
			imageHelper = new TibbrUtils(context);
			this.content = object.isNull("content") ? null : object.getString("content");
			// getJSONObject throws when "user" is absent rather than returning null, so a missing
			// user lands in the catch with the user fields left unset.
			if(object.getJSONObject("user") != null){
				JSONObject userObject = object.getJSONObject("user");
				this.displayName = userObject.isNull("display_name") ? null : userObject.getString("display_name");
				this.profileImageUrl = TibbrUtils.extractUrlField(userObject.isNull("profile_image_url") ? null : userObject.getString("profile_image_url"), 3);			
				user = new Message2(object, context);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}
}
