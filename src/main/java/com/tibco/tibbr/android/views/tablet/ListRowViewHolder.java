/*
 * Holds a list row's name, detail and icon views along with the context passed in. The field named
 * logger is a TibbrUtils created from that same context when the holder is built.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

public class ListRowViewHolder {
	public final String tag = ListRowViewHolder.class.getSimpleName();
    public Context context;
    public TextView nameView, detailView;
    public ImageView iconView;
    public TibbrUtils logger;
    
    public ListRowViewHolder(Context context) {
    	
		super();
		this.context = context;
		this.logger = new TibbrUtils(this.context);
	}

}
