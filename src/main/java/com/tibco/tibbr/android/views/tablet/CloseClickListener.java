/*
 * Click listener that forwards every click on its view to the holder's controller as an onReset
 * call.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener{

    /** View holder. */
    final TabletViewHolder holder;

    
    public CloseClickListener(final TabletViewHolder holder) {
        this.holder = holder;
    }
    
	@Override
	public final void onClick(View v) {
		holder.controller.onReset();
	}

}
