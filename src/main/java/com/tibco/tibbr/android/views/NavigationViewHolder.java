/*
 * Holds the title, icon, subtitle and badge views of one navigation row, with the context it was
 * given, a TibbrUtils built from it and the AppSettings instance fetched at construction.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public final class NavigationViewHolder {

    public final String logTag = BaseViewHolder.class.getSimpleName();
    AppSettings session = AppSettings.getInstance();
    public Context context;
    public TibbrUtils store;
    public TextView titleView;
    public ImageView iconView;
    public TextView subtitleView;
    /**
     * Here the badge is a TextView, unlike the ImageView badges of the other holders, so it shows
     * text.
     */
    public TextView badgeView;

    public NavigationViewHolder(Context applicationContext) {

        this.context = applicationContext;
        store = new TibbrUtils(context);

    }
}
