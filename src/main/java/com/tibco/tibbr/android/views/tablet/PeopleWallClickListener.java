package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.User;

/**
 * On Click listener that opens the people wall screen of a user.
 */
public final class PeopleWallClickListener implements View.OnClickListener {

    /** View holder. */
    final TabletViewHolder holder;

    /** User For which This click happens. */
    final User user;

    /**
     * Constructor
     * @param holder Tablet View Holder
     * @param user User
     */
    public PeopleWallClickListener(final TabletViewHolder holder, final User user) {
        this.holder = holder;
        this.user = user;

    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final View v) {
        final Intent i = new Intent(this.holder.context, UIPeopleWallScreen.class);
        final int userId = this.user.id;
        final String displayName = this.user.fullName;
        final String userName = this.user.login;
        i.putExtra("userId", userId);
        i.putExtra("displayName", displayName);
        i.putExtra("userName", userName);
        i.putExtra("isFromSubjectPeopleSpecializedScreen", true);
        this.holder.context.startActivity(i);
    }
}
