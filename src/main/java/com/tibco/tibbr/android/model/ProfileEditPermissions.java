package com.tibco.tibbr.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object model to represent profile edit panel layout specific permission info for a 
 * single user.  
 */
public final class ProfileEditPermissions 
{				
	
	/** Profile edit panel textview components editable values; editable unless the server says otherwise */ 
	public boolean descriptionEditable = true;
	public boolean firstNameEditable = true;
	public boolean lastNameEditable = true;
	public boolean titleEditable = true;
	public boolean departmentEditable = true;
	public boolean companyEditable = true;
	public boolean phoneEditable = true;
	public boolean mobileEditable = true;
	public boolean officeEditable = true;
	public boolean emailEditable = true;
	public boolean locationEditable = true;
	
	/** Temporary key string to hold profile edit panel textview components keys temporarly during JSON parsing */
	private String currentKey;
	
	/**
	 * Constructor to create a new ProfileEditPermissions object from a 
	 * JSON Array. To build the profile edit permission object based upon the returned values from
	 * the the server JSON array.
	 * 
	 * @param jsonArray the JSON Array to construct the object from.
	 */		
	public ProfileEditPermissions(JSONArray jsonArray) 
	{
		
		if (jsonArray != null){
			
			if (jsonArray.length() > 0) {
				
				for (int i=0; i < jsonArray.length(); i++)
				{
					try 
					{
						
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
												
						if (jsonObject != null){					
						
							this.currentKey = (jsonObject.isNull("key") ? null : jsonObject.getString("key")); 
							
							if(this.currentKey != null && this.currentKey.equalsIgnoreCase("description")){
								this.descriptionEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							} else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("first_name")){
								this.firstNameEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							} else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("last_name")){
								this.lastNameEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("title")){
								this.titleEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("department")){
								this.departmentEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("company")){
								this.companyEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("phone")){
								this.phoneEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("mobile")){
								this.mobileEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("office")){
								this.officeEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("email")){
								this.emailEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}else if(this.currentKey != null && this.currentKey.equalsIgnoreCase("location")){
								this.locationEditable = (jsonObject.isNull("editable") ? true : jsonObject.getBoolean("editable"));
							}	
								
						}	
						
					} catch (JSONException e) {e.printStackTrace();}
								
				}
			
			}
		
		}
	}
	
}
