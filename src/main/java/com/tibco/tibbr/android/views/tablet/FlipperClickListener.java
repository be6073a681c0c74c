package com.tibco.tibbr.android.views.tablet;

import android.view.View;

import com.tibco.tibbr.android.adapters2.SpecializedPeopleAdapter;
import com.tibco.tibbr.android.model.User;

/**
 * Click listener that hands the flipper and user to the controller.
 */
public final class FlipperClickListener implements View.OnClickListener {

    /** Holders. */
    final TabletViewHolder holder;

    /** SpecializedPeopleAdapter. */
    final SpecializedPeopleAdapter adapter;

    /** User reference. */
    final User user;

    /** Constructor. */
    public FlipperClickListener(final TabletViewHolder holder, final User user,
            final SpecializedPeopleAdapter adapter) {
        this.holder = holder;
        this.user = user;
        this.adapter = adapter;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public final void onClick(final View v) {
    	holder.controller.onSelectLong(holder.flipper, user);
    }
}
