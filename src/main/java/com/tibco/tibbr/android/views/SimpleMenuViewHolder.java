/*
 * Holds the icon, title and subtitle views of one simple menu row, plus the context it was built
 * with and a TibbrUtils created from that context.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

public class SimpleMenuViewHolder {

    public final String logTag = SimpleMenuViewHolder.class.getSimpleName();

    public Context context;
    public TibbrUtils store;
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;


    public SimpleMenuViewHolder(Context applicationContext) {

        this.context = applicationContext;
        store = new TibbrUtils(context);

    }
}
