package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Holds a person row's views and login name. The context stored here is also the one
 * PeopleViewHolderWallClickListener uses to start the wall screen.
 */
public class PeopleViewHolder {
	public final String logTag = PeopleViewHolder.class.getSimpleName();
    public Context context;
    public TextView nameView, emailView, statusView;
    public ImageView avatarView;
    public TibbrUtils utils;
    public String loginName;
    
    public PeopleViewHolder(Context context) {
    	
		super();
		this.context = context;
		this.utils = new com.tibco.tibbr.android.utilities.TibbrUtils(this.context);
	}

}
