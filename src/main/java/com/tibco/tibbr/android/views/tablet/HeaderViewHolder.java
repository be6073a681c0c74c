/*
 * Holds a header row's title and icon views, the context given at construction and a TibbrUtils
 * built from that context. The view fields start unset and are assigned by the caller.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

public class HeaderViewHolder {
	public final String logTag = HeaderViewHolder.class.getSimpleName();
    public Context context;
    public TextView titleView;
    public ImageView iconView;
    public TibbrUtils utils;
    
    public HeaderViewHolder(Context context) {
    	
		super();
		this.context = context;
		this.utils = new TibbrUtils(this.context);
	}

}
