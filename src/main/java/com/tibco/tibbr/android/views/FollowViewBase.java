/*
 * Holds a context, a TibbrUtils helper built from it, and public text and image view slots for a
 * caller to fill. Its fields match those FollowView uses, but it has only a constructor and no
 * request or handler logic.
 */
package com.tibco.tibbr.android.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class FollowViewBase {

    public final String TAG = FollowViewBase.class.getSimpleName();

    AppSettings preferences = AppSettings.getInstance();
    public Context context;
    public TibbrUtils helper;

    public TextView titleText;
    public TextView subtitleText;

    public ImageView avatarImage;
    public ImageView badgeIcon;
    public ImageView followIcon;

    public TextView statusText;

    private String url = null;
    private String action = null;
    private int certErrorWhat = 101;
    private int followSuccessWhat = 1;

    /**
     * Creates a new instance bound to the given context.
     */
    public FollowViewBase(Context context) {

        this.context = context;
        this.helper = new TibbrUtils(this.context);
    }
}
