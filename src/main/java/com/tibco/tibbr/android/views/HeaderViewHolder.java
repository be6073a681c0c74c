/*
 * Holds a header's title text, icon image and context for later binding; construction stores the
 * context, builds a TibbrUtils from it and fetches the settings singleton.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Containing View holder for Collection elements.
 */
public class HeaderViewHolder {

	public final String tag = HeaderViewHolder.class.getSimpleName();

	AppSettings prefs = AppSettings.getInstance();

	public Context context = null;
	public TextView titleText = null;
	public ImageView iconImage = null;
	public TibbrUtils utils;

	public HeaderViewHolder(Context context) {
		this.context = context;
		utils = new TibbrUtils(this.context);
	}

}
