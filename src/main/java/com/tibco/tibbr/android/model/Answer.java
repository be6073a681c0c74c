package com.tibco.tibbr.android.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for Answer object in tibbr.
 */
public final class Answer implements Serializable {

	public boolean accepted;
	private String acceptedBy;
	private String createdAt;
	private boolean deleted;
	public int id;
	private int messageId;
	private int queryId;
	private String updatedAt;
	private int userId;
	public int votesCount;
	/** Stores the actions that can be performed on the answer */
	public ArrayList<String> actions = null;

	/**
	 * Instantiates a new answer from a JSONObject representing an Answer.
	 *
	 * @param jsonData the json data
	 */
	public Answer(JSONObject jsonData) {
		try {
			accepted = jsonData.isNull("accepted") ? false : jsonData
					.getBoolean("accepted");
			acceptedBy = jsonData.isNull("accepted_by") ? "" : jsonData
					.getString("accepted_by");
			createdAt = jsonData.isNull("created_at") ? "" : jsonData
					.getString("created_at");
			deleted = jsonData.isNull("deleted") ? false : jsonData
					.getBoolean("deleted");
			// Missing numeric fields become -1, missing flags false and missing strings "".
			id = jsonData.isNull("id") ? -1 : jsonData.getInt("id");
			messageId = jsonData.isNull("message_id") ? -1 : jsonData
					.getInt("message_id");
			queryId = jsonData.isNull("query_id") ? -1 : jsonData
					.getInt("query_id");
			updatedAt = jsonData.isNull("updated_at") ? "" : jsonData
					.getString("updated_at");
			userId = jsonData.isNull("user_id") ? -1 : jsonData
					.getInt("user_id");
			votesCount = jsonData.isNull("votes_count") ? -1 : jsonData
					.getInt("votes_count");

			// "actions" is read as one comma-separated string, so "vote,accept" gives ["vote",
			// "accept"]. A missing value becomes "", which splits into one empty entry, so actions
			// is then [""] rather than empty.
			String actionString = jsonData.isNull("actions") ? "" : jsonData
					.getString("actions");
			if (actionString != null) {
				ArrayList<String> actions = new ArrayList<String>();
				String[] aStrings = actionString.split(",");
				for (String string : aStrings) {
					actions.add(string.toString());
				}
				this.actions = actions;
			}
		} catch (JSONException e) {
			// On a JSONException the remaining fields keep Java defaults and actions stays null.
			e.printStackTrace();
		}
	}

	/**
	 * Gets the accepted.
	 *
	 * @return the accepted
	 */
	public boolean getAccepted() {
		return accepted;
	}

	/**
	 * Gets the votes count.
	 *
	 * @return the votes count
	 */
	public int getVotesCount() {
		return votesCount;
	}

}
