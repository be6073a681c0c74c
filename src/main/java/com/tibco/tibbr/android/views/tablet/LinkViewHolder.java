/*
 * Holds the views and data for one tablet link row: title and description text, the image, icon
 * and preview images, a progress layout, and the url and title that LinkClickListener opens. It
 * also keeps the ViewChangeListener that ActionsClickListener notifies, and an AQuery loader built
 * from the context.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.contracts.ViewChangeListener;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class LinkViewHolder {
	
	public final String simpleName = LinkViewHolder.class.getSimpleName();
	
	public TextView titleView;
	public TextView descriptionView;

	public ImageView imageView;
	public ImageView iconView;
	public ImageView previewView;
	
	public AQuery imageLoader;
	public String url;
	public String title;

	public RelativeLayout progressLayout;
	
	public Context context;
	public TibbrUtils serverUtils;
	ViewChangeListener listener;
	
	public LinkViewHolder(Context context, ViewChangeListener listener) {
		this.context = context;
		this.listener = listener;
		this.serverUtils = new TibbrUtils(this.context);
		
		this.imageLoader = new AQuery(context);
	}
}
