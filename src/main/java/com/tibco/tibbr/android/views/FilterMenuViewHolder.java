/*
 * Holds the icon, title and badge views of one filter menu row so they can be filled without
 * repeated lookups, plus the given context and a TibbrUtils built from it.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

public class FilterMenuViewHolder {

    public final String logTag = FilterMenuViewHolder.class.getSimpleName();

    public Context context;
    public TibbrUtils store;
    public ImageView iconView;
    public TextView titleView;
    public ImageView badgeView;


    public FilterMenuViewHolder(Context applicationContext) {

        this.context = applicationContext;
        store = new TibbrUtils(context);

    }
}
