package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Holder for the views of a subject item.
 */
public class SubjectItemHolder {

	public Context context;
    public final String TAG = SubjectItemHolder.class.getSimpleName();

    public ImageView avatarView;
    public TextView titleView;
	public TextView descriptionView;
	public ImageView followIcon;
    public TextView subtitleView;
    public TextView countView;
    public int position;
    
    public TibbrUtils utils;
    

	public ArrayList<String> tags;
    
    public SubjectItemHolder(Context context) {
		this.context = context;
		this.utils = new TibbrUtils(context);
	}

}
