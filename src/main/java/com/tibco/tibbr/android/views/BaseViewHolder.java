/*
 * Holds the title text, avatar image and context of a single standalone view for callers to fill;
 * only the context and a TibbrUtils built from it are set here.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Generic View Holder for use outside of a collection.
 */
public class BaseViewHolder {

	public final String tag = BaseViewHolder.class.getSimpleName();

	public Context context = null;
	public TextView title = null;
	public ImageView avatar = null;
	public TibbrUtils utils;

	public BaseViewHolder(Context context) {
		this.context = context;
		utils = new TibbrUtils(this.context);
	}

}
