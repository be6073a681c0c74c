/*
 * Reads a message action's type and its eog_resource fields from JSON and wraps that resource in a
 * FileResource.
 */
package com.tibco.tibbr.android.model;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * This is a wrapper class for a message action and its EogResource in tibbr.
 */
public final class MessageAction implements Serializable {

	public String title;
	public String actionType;
	public String image;
	public String url;
	public String type;

	public FileResource eogResource = null;

	public MessageAction(JSONObject jsonData, Context c) {
		try {
			// action_type and eog_resource are required. If either is missing, the exception is
			// caught and every field stays null, including eogResource.
			actionType = jsonData.getString("action_type");

			JSONObject resource = jsonData.getJSONObject("eog_resource");

			title = resource.isNull("title") ? "" : resource.getString("title");
			image = resource.isNull("image") ? "" : resource
					.getString("image");
			url = resource.isNull("url") ? "" : resource
					.getString("url");
			type = resource.isNull("type") ? "" : resource
					.getString("type");

			if (resource != null) {
				// The FileResource is built from the same resource object and gets the caller's
				// context.
				eogResource = new FileResource(resource, c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
