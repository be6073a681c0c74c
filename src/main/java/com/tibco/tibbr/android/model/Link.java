package com.tibco.tibbr.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Link Model
 */
public final class Link implements Serializable {

	/**
	 * Only this constructor sets id; no getter exposes it.
	 */
	private int id;
	public String createdAt;
	public String url;
	public String title;
	public String description;
	public String previewImage;
	public int linkableId;

	/**
	 * Missing keys give "" for strings and -1 for ids. On a JSONException the remaining fields
	 * keep the Java defaults (null and 0), not these fallbacks.
	 */
	public Link(JSONObject jLinkObj) {
		try {
			this.createdAt    = jLinkObj.isNull("created_at") ? "" : jLinkObj.getString("created_at");
			this.id    = jLinkObj.isNull("id") ? -1 : jLinkObj.getInt("id");
			this.url    = jLinkObj.isNull("url") ? "" : jLinkObj.getString("url");
			this.title    = jLinkObj.isNull("title") ? "" : jLinkObj.getString("title");
			this.description    = jLinkObj.isNull("description") ? "" : jLinkObj.getString("description");
			this.previewImage    = jLinkObj.isNull("preview_image") ? "" : jLinkObj.getString("preview_image");
			this.linkableId    = jLinkObj.isNull("linkable_id") ? -1 : jLinkObj.getInt("linkable_id");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Link URL String
	 * @return URL String
	 */
	public final String getUrl(){
		return url;
	}
	
	/**
	 * Link Title String
	 * @return Title String
	 */
	public final String getTitle() {
		return title;
	}
	
	/**
	 * Link Description String
	 * @return Desc String
	 */
	public final String getDescription() {
		return description;
	}
	
	/**
	 * Link Preview Image String
	 * @return Link Preview Image String
	 */
	public final String getPreviewImage(){
		return previewImage;
	}

}
