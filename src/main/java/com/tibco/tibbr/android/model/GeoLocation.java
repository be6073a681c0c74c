/*
 * Holds a serializable latitude, longitude and place name read from one JSON object; the getters
 * return the public fields unchanged.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geolocation Model
 */
public final class GeoLocation implements Serializable {

	public double latitude;
	public double longitude;
	public String place;

	public GeoLocation(JSONObject jGeoLocationObj) {
		// Latitude, Longitude, "place" (string)
		try {
			// A null or missing coordinate becomes -1 and a missing place becomes "". If a value
			// is present but unreadable, getDouble throws, and this field and the ones after it
			// keep the Java defaults, 0.0 or null.
			this.latitude = jGeoLocationObj.isNull("latitude") ? -1 : jGeoLocationObj.getDouble("latitude"); 
			this.longitude = jGeoLocationObj.isNull("longitude") ? -1 : jGeoLocationObj.getDouble("longitude");
			this.place    = jGeoLocationObj.isNull("place") ? "" : jGeoLocationObj.getString("place");    
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Get Latitude
	 * @return Latitude
	 */
	public final double getLatitude() {
		return latitude;
	}
	
	/**
	 * Get Longitude
	 * @return Longitude
	 */
	public final double getLongitude() {
		return longitude;
	}
	
	/**
	 * Get Place String
	 * @return Place
	 */
	public final String getPlace() {
		return place;
	}

}
