/*
 * Holds the name, size, date and type text views of a tablet caption row; the constructor keeps
 * only the context and leaves serverUtils null.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

public class CaptionViewHolder {
	
	public final String simpleName = CaptionViewHolder.class.getSimpleName();
	
	public TextView nameView;
	public TextView sizeView;
	public TextView dateView;
	public TextView typeView;
	
	public Context context;
	public TibbrUtils serverUtils;
	
	public CaptionViewHolder(Context context) {
		this.context = context;
	}
}
