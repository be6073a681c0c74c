package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tibco.tibbr.android.contracts.ViewLongSelectListener;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.BaseViewHolder;

import com.androidquery.AQuery;

/**
 * View Holder for grid view.
 */
public final class TabletViewHolder {

    /** Log tag constant. */
    public final String tag = BaseViewHolder.class.getSimpleName();

    /** ImageLoader. */
    public AQuery imageLoader;

    /** Title text view reference. */
    public TextView titleText;

    /** Subtitle text view reference. */
    public TextView subtitleText;
    
    /** Status text view reference. */
    public TextView statusText;

    /** Detail text view reference. */
    public TextView detailText;

    /** Icon image view reference. */
    public ImageView iconImage;
    
    /** Badge image view reference. */
    public ImageView badgeImage;

    /** Arrow image view reference. */
    public ImageView arrowImage;

    /** Avatar image view reference. */
    public ImageView avatar;

    /** Time text view reference. */
    public TextView timeText;

    /** Count text view reference. */
    public TextView countText;

    /** Flipper view reference. */
    public ViewFlipper flipper;
    
    /** Name text view reference. */
    public TextView nameText;

    /** Controller notified of long selections and resets. */
    public ViewLongSelectListener controller;

    /** Context for UI processing. */
    public Context context;
    
    /** File Helper. */
    public TibbrUtils fileHelper;
    
    /**
     * Constructor
     * @param context Context
     */
    public TabletViewHolder(final Context context) {
        this.context = context;
        this.imageLoader = new AQuery(context);
        fileHelper = new TibbrUtils(context);
    }
}
