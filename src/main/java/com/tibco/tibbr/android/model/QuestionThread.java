package com.tibco.tibbr.android.model;

import android.content.Context;

import com.tibco.tibbr.android.utilities.AppSettings;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object model to represent a question thread entity within tibbr 
 */
public final class QuestionThread implements Serializable
{

	public int answersCount;

	private String createdAt;

	public int id;

	public int messageId;

	public String title;

	private String updatedAt;

	private int userId;

	private int votesCount;

	/** Special: Used in place of answer_messages item */
	public ArrayList<Message2> answers;

	/**
	 * Constructor to create a new QuestionThread object from a JSONObject.
	 * 
	 * @param json the JSON Object to construct the question thread object from.
	 * @param context current context
	 */	
	public QuestionThread(JSONObject json, Context context)
	{

		this.answers = new ArrayList<Message2>();

		try
		{

			this.answersCount = json.isNull("answers_count") ? -1 : json.getInt("answers_count");
			this.createdAt = json.isNull("created_at") ? "" : json.getString("created_at");
			this.id = json.isNull("id") ? -1 : json.getInt("id");
			this.messageId = json.isNull("message_id") ? -1 : json.getInt("message_id");
			this.title = json.isNull("title") ? "" : json.getString("title");
			this.updatedAt = json.isNull("updated_at") ? "" : json.getString("updated_at");
			this.userId = json.isNull("user_id") ? -1 : json.getInt("user_id");
			this.votesCount = json.isNull("votes_count") ? -1 : json.getInt("votes_count");

			if(!json.isNull("answer_messages"))
			{

				JSONArray sortedItems =  json.getJSONObject("answer_messages").getJSONArray("items");

				/* Cache the latest sort_id for read comparison later below */
				long sortIdCache = AppSettings.getMywallId();	

				/*
				 * Note order/direction of loop here to assume recent messages last. 
				 */
				for(int i = sortedItems.length() - 1; i >= 0; i -= 1)
				{

					Message2 message = new Message2(sortedItems.getJSONObject(i), context);

					/* keep track of the heigest sortId for this read object */
					if(message.sortId > AppSettings.getMywallId())
					{
						AppSettings.setMywallId(message.sortId);
						AppSettings.setLatestMessageId(message.id);
					}

					if(sortIdCache != -1 && message.sortId <= sortIdCache)
					{	
						message.readState = "read";	
					}

					this.answers.add(message);

				}

			}

		}
		catch (JSONException e)
		{

			e.printStackTrace();

		}

	}

	public final int getAnswersCount() {return answersCount;}

	public final String getTitle() {return title;}

	public final ArrayList<Message2> getAnswers() {return answers;}

}
