package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Shared View Holder for Feed and Following List.
 */
public class ContentViewHolder {

	public final String tag = ContentViewHolder.class.getSimpleName();
	AppSettings prefs = AppSettings.getInstance();

	public Context context = null;
	public TextView nameText = null;
	public TextView messageText = null;
	public TextView timeText = null;
	public TibbrUtils utils;
	public ImageView photo = null;
	private AQuery listener;

	public ContentViewHolder(Context context, AQuery listener) {
		this.context = context;
		this.utils = new TibbrUtils(this.context);
		this.listener = listener;

	}

}
