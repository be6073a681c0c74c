package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object model to represent a single poll option 
 */
public final class PollOption implements Serializable
{

	public String actions;

	private String createdAt;

	private int createdBy;

	public int id;

	public String optionLabel;

	private int position;

	private int questionId;

	private String updatedAt;

	public int optionUsersCount;


	/**
	 * Constructor to create a new PollOption object from a JSONObject.
	 * 
	 * @param json the JSON Object to construct the poll option object from.
	 */	
	public PollOption(JSONObject json)
	{

		try
		{

			this.createdAt = json.isNull("created_at") ? "" : json.getString("created_at");
			this.createdBy = json.isNull("created_by") ? -1 : json.getInt("created_by");
			this.id = json.isNull("id") ? -1 : json.getInt("id");
			this.optionLabel = json.isNull("option_label") ? "" : json.getString("option_label");
			this.position = json.isNull("position") ? -1 : json.getInt("position");
			this.questionId = json.isNull("question_id") ? -1 : json.getInt("question_id");
			this.updatedAt = json.isNull("updated_at") ? "" : json.getString("updated_at");
			this.actions = json.isNull("actions") ? "" : json.getString("actions");
			this.optionUsersCount = json.isNull("option_users_count") ? -1 : json.getInt("option_users_count");

		}
		catch (JSONException e)
		{

			e.printStackTrace();

		}

	}

	public final int getOptionUsersCount() {return optionUsersCount;}

}
