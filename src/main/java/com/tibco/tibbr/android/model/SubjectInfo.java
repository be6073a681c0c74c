package com.tibco.tibbr.android.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Object model to represent the SubjectInfo entity within tibbr 
 */
public final class SubjectInfo implements Serializable
{
	/** The id for this subject */
	public int id;
	
	/** The name for this subject */
	public String name;
	
	/** The url for the icon for this subject (if any) */
	public String iconUrl;
	
	/** Special. The Drawable image for subject icon */
	public transient Drawable icon;
	
	/** Special. The boolean to track whether this subject is selectable or not */
	public boolean enabled;
	
	public static ArrayList<SubjectInfo> instances = null;
	
	public SubjectInfo()
	{
		this.enabled = true;
	}
	
	/**
	 * Constructor to create a new SubjectInfo object from json
	 * @param json the json object to construct the object from.
	 */	
	public SubjectInfo(JSONObject json)
	{
		this.enabled = true;
		try
		{
			this.id = (json.isNull("id") ? -1 : json.getInt("id"));
			this.name = (json.isNull("name") ? null : json.getString("name"));
			this.iconUrl = (json.isNull("icon_url") ? null : json.getString("icon_url"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
