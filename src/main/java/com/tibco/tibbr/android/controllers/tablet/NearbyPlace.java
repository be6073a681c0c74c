/*
 * Holds one place read from a JSON object, or only its id. Fields are read in order, so a missing
 * required key stops parsing and leaves that field and later ones null.
 */
package com.tibco.tibbr.android.controllers.tablet;

import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyPlace{
	public String name;
	public String vicinity;
	public String placeId;
	public String latitude;
	public String longitude;

	public NearbyPlace(JSONObject nearbyPlace) {
		try {
			name = nearbyPlace.getString("name");
			// An absent or null vicinity leaves the field null rather than throwing.
			if(!nearbyPlace.isNull("vicinity"))
				vicinity = nearbyPlace.getString("vicinity");
			
			JSONObject geometry = nearbyPlace.getJSONObject("geometry");
			
			latitude = geometry.getJSONObject("location").getString("lat");
			longitude = geometry.getJSONObject("location").getString("lng");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Only this constructor sets placeId.
	 */
	public NearbyPlace(String id) {
		placeId = id;
	}

}
