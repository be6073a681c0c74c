package com.tibco.tibbr.android.views;

import android.view.View;

/**
 * Like / unlike button of a reply row: sends the request through the holder.
 */
public final class LikeClickListener implements View.OnClickListener {
	final CommentViewHolder holder;

	public LikeClickListener(CommentViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		holder.sendLikeRequest(false);
	}
}
