package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Object model to represent the Action entity within tibbr 
 */
public final class ActionLink implements Serializable
{
	/** The id for this action */
	public int id;
	
	/** The url for this action */
	public String url;
	
	/** The label for this action */
	public String label;
	
	/** The display target for this action */
	public String displayTarget;
	
	
	/** The boolean for whether this action requires authorization or not */
	public boolean authorize;
	
	/**
	 * Constructor to create a new ActionLink object from json
	 * @param json the json object to construct the object from.
	 */	
	public ActionLink(JSONObject json)
	{
		try
		{
			this.displayTarget = (json.isNull("display_target") ? "" : json.getString("display_target"));
			this.label = (json.isNull("label") ? "" : json.getString("label"));
			this.url = (json.isNull("url") ? "" : json.getString("url"));
			this.id = (json.isNull("id") ? -1 : json.getInt("id"));
			this.authorize = (json.isNull("authorize") ? false : json.getBoolean("authorize"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
