/*
 * Holds the name, size, date and type text views and the icon of a tablet attachment row, with the
 * context and a TibbrUtils the constructor builds from it.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

public class MessageViewHolder2 {
	
	public final String simpleName = MessageViewHolder2.class.getSimpleName();
	
	public TextView nameView;
	public TextView sizeView;
	public TextView dateView;
	public TextView typeView;
	
	public ImageView iconView;
	
	public Context context;
	public TibbrUtils serverUtils;
	
	public MessageViewHolder2(Context context) {
		this.context = context;
		this.serverUtils = new TibbrUtils(this.context);
	}
}
