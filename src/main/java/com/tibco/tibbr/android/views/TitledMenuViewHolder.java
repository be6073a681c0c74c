/*
 * Holds a menu section's title view, its container layout and a TibbrUtils; with no constructor,
 * each field stays null until assigned.
 */
package com.tibco.tibbr.android.views;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

public class TitledMenuViewHolder {

    public final String logTag = TitledMenuViewHolder.class.getSimpleName();

    public TibbrUtils store;
    public TextView titleView;
    public RelativeLayout container;

}
