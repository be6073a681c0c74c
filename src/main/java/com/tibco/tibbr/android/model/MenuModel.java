/*
 * A serializable menu entry, created empty or from a JSON object. The two Drawable fields are
 * transient, so they are not serialized and are null after deserialization.
 */
package com.tibco.tibbr.android.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

import org.json.JSONObject;

public final class MenuModel  implements Serializable {

	public String name;
	public int id;
	public String iconUrl;
	public String guid;
	public String appType;
	public String subtitle;
	public boolean enabled;
	public transient Drawable iconDrawable = null;
	public transient Drawable placeholderDrawable = null;

	public MenuModel() {

	}

	public MenuModel(JSONObject jMenuObj) {

		try {

			// A missing id becomes -1 and missing strings stay null; subtitle and enabled are
			// never read here. Any exception stops parsing, leaving the later fields at their
			// defaults.
			this.id = jMenuObj.isNull("id") ? -1 : jMenuObj.getInt("id");
			this.name = jMenuObj.isNull("name") ? null : jMenuObj.getString("name");
			this.iconUrl = jMenuObj.isNull("icon_url") ? null : jMenuObj.getString("icon_url");
			this.guid = jMenuObj.isNull("guid") ? null : jMenuObj.getString("guid");
			this.appType = jMenuObj.isNull("app_type") ? null : jMenuObj.getString("app_type");

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public final String toString() {
		return "MenuModel [name=" + name + ", id=" + id + "]";
	}

}
