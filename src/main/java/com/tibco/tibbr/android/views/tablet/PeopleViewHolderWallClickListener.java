/*
 * Opens the people wall screen when a row is clicked. The intent carries the captured user's id,
 * login and full name, marks the launch as coming from the people menu, and is started through the
 * holder's stored context. Holder and user are both fixed in the constructor.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;

public final class PeopleViewHolderWallClickListener implements View.OnClickListener {

    public final void onClick(View view)
    {
        Intent intent = new Intent(holder.context, UIPeopleWallScreen.class);
        intent.putExtra("userId", user.id);
        intent.putExtra("userName", user.login);
        intent.putExtra("displayName", user.fullName);
        intent.putExtra("isFromPeopleMenu", true);
        holder.context.startActivity(intent);
    }

    final PeopleViewHolder holder;

    final User user;
    public PeopleViewHolderWallClickListener(PeopleViewHolder peopleviewholder, User user1)
    {
    	holder=peopleviewholder;
    	user=user1;
    }
}
