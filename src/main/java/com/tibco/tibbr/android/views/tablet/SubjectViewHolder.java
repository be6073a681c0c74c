/*
 * Holds a subject row's name, description, count and avatar views. It also keeps the context given
 * at construction and a TibbrUtils created from it, and leaves the view fields for the caller to
 * assign.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

public class SubjectViewHolder {
	public final String logTag = SubjectViewHolder.class.getSimpleName();
    public Context context;
    public TextView nameView;
    public TextView descriptionView, countView;
    public ImageView avatarView;
    public TibbrUtils utils;
    
    public SubjectViewHolder(Context context) {
    	
		super();
		this.context = context;
		this.utils = new com.tibco.tibbr.android.utilities.TibbrUtils(this.context);
	}

}
