/*
 * Holds the title, icon, status and badge views of one chat roster row so they can be filled
 * without repeated lookups, along with the context it was given and a TibbrUtils built from it.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class ChatRosterViewHolder {

    public final String logTag = ChatRosterViewHolder.class.getSimpleName();
    /**
     * Fetched from AppSettings.getInstance() once, when the holder is created.
     */
    AppSettings session = AppSettings.getInstance();
    public Context context;
    public TibbrUtils store;
    public TextView titleView;
    public ImageView iconView;
    public ImageView statusView;
    public ImageView badgeView;

    public ChatRosterViewHolder(Context applicationContext) {

        this.context = applicationContext;
        store = new TibbrUtils(context);

    }
}
