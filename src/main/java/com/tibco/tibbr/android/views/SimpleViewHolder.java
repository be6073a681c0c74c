/*
 * Holds one text view, one image view and a context for a collection item; the constructor keeps
 * the context and builds a TibbrUtils from it.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Containing View holder for Collection elements.
 */
public class SimpleViewHolder {

	public final String tag = SimpleViewHolder.class.getSimpleName();

	public Context context = null;
	public TextView textView;
	public ImageView imageView;
	public TibbrUtils utils;

	public SimpleViewHolder(Context context) {
		this.context = context;
		utils = new TibbrUtils(context);
	}

}
