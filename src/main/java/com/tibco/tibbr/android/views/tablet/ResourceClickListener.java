/*
 * Forwards a click to the owner's ViewEventListener, passing the row view and resource captured at
 * construction rather than the clicked view.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;

import com.tibco.tibbr.android.model.FileResource;

/**
 * Forwards clicks on a message resource to the view event listener
 *
 */
public final class ResourceClickListener implements View.OnClickListener {
	
	final SubjectAssetView owner;
	final View itemView;
	final FileResource asset;
	
	public ResourceClickListener(SubjectAssetView owner, View itemView, FileResource asset) {
		this.owner = owner;
		this.itemView = itemView;
		this.asset = asset;
	}

	@Override
	public final void onClick(View p1) {
		owner.callback.onItemClick(itemView, asset);
	}
	

}
