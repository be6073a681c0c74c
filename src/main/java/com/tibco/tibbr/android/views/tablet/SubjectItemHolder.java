/*
 * Holds the views and data of one subject row for SubjectOpenListener and SubscribeClickListener:
 * the context used to start activities and requests, subjectId for the subscribe URL, and
 * followIcon, updated after a successful subscribe. The constructor sets only the context and its
 * TibbrUtils; the other fields are left for callers to fill.
 */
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
    public final String logTag = SubjectItemHolder.class.getSimpleName();

    public ImageView avatarView;
    public TextView titleView;
	public TextView descriptionView;
	public ImageView followIcon;
    public TextView subtitleView;
    public TextView countView;
    public int position;
    
    public TibbrUtils helper;
    public ArrayList<String> followAction;
    public int subjectId;
    

	public ArrayList<String> tags;
    
    public SubjectItemHolder(Context context) {
		this.context = context;
		this.helper = new TibbrUtils(context);
	}

}
