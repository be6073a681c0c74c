/*
 * Opens the user wall screen for a reply's author on click. It does not pass the User bound at
 * construction. It builds a new User holding only that user's login, profile image URL, id and
 * display name, and sends it as the "userModel" extra, started from holder.context.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.User;

final class EventReplyViewHolderAuthorClickListener implements View.OnClickListener {
    final EventReplyViewHolder holder;
    final User user;

    EventReplyViewHolderAuthorClickListener(EventReplyViewHolder holder, User user) {
        this.holder = holder;
        this.user = user;
    }

    @Override
    public final void onClick(View view) {
        User user = new User();
        user.login = this.user.login;
        user.profileImageUrl = this.user.profileImageUrl;
        user.id = this.user.id;
        user.displayName = this.user.displayName;
        Intent intent = new Intent(holder.context, UIUserWallScreenPager.class);
        intent.putExtra("userModel", user);
        holder.context.startActivity(intent);
    }
}
