/*
 * Reads a poll from JSON, defaulting missing values to false for flags, "" for timestamps and -1
 * for ids. It splits the comma-separated actions string into a list and builds a PollOption for
 * each question_options entry. A JSONException stops parsing, so later fields keep Java defaults
 * and options holds only the entries added before the failure.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object model to represent a Poll entity
 */
public final class Poll implements Serializable {

	public boolean allowOthersToAddOptions;

	private String createdAt;

	public String expiresAt;

	public int id;

	private boolean active;

	private int messageId;

	public boolean multiSelect;

	private String updatedAt;

	public ArrayList<PollOption> options;

	private ArrayList<String> actions;

	/**
	 * Constructor to create a new Poll object from a JSONObject.
	 * 
	 * @param json the JSON Object to construct the poll object from.
	 */
	public Poll(JSONObject json) {

		// Created before the try so options is never null, even when parsing fails or
		// question_options is absent.
		this.options = new ArrayList<PollOption>();

		try {

			this.allowOthersToAddOptions = json.isNull("allow_others_to_add_options") ? false : json.getBoolean("allow_others_to_add_options");
			this.createdAt = json.isNull("created_at") ? "" : json.getString("created_at");
			this.expiresAt = json.isNull("expires_at") ? "" : json.getString("expires_at");
			this.id = json.isNull("id") ? -1 : json.getInt("id");
			this.active = json.isNull("is_active") ? false : json.getBoolean("is_active");
			this.messageId = json.isNull("message_id") ? -1 : json.getInt("message_id");
			this.multiSelect = json.isNull("multi_select") ? false : json.getBoolean("multi_select");
			this.updatedAt = json.isNull("updated_at") ? "" : json.getString("updated_at");

			String actionString = json.isNull("actions") ? "" : json.getString("actions");			

			// actions stays null when the string is absent or empty; for example "vote,close"
			// gives ["vote", "close"].
			if(actionString.length()>0)
			{
				this.actions = new ArrayList<String>();			
				String[] split = actionString.split(",");

				for(String s : split)
				{
					this.actions.add(s.toString());
				}

			}

			if(!json.isNull("question_options")){

				JSONArray jOP = json.getJSONArray("question_options");

				// Options keep the order of the JSON array.
				for(int i=0; i<jOP.length(); i++){

					PollOption popt2 = new PollOption(jOP.getJSONObject(i));

					this.options.add(popt2);

				}

			}

		} catch (JSONException e) {

			e.printStackTrace();

		}

	}

	public final boolean isMultiSelect() {return multiSelect;}

	public final ArrayList<PollOption> getOptions() { return options; }

	public final String getExpiresAt() { return expiresAt; }

}
