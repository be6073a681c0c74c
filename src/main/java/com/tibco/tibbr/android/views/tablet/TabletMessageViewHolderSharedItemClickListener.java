/*
 * Routes a tap on a shared item by its type, compared ignoring case: "User" opens
 * UIPeopleWallScreen, "Subject" opens SubjectWallActivity, and "Apps" shows a toast. Any other
 * type does nothing.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.feed.SharedItem;

final class TabletMessageViewHolderSharedItemClickListener implements android.view.View.OnClickListener {

    final TabletMessageViewHolder holder;
    
    final SharedItem item;
    
    TabletMessageViewHolderSharedItemClickListener(TabletMessageViewHolder context, SharedItem item) {
        this.holder = context;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {

        // item.type must be non-null because equalsIgnoreCase is called on it.
        if (item.type.equalsIgnoreCase("User")) {
            Intent intent = new Intent(holder.context, UIPeopleWallScreen.class);
            // itemId is sent as userId here and as subjectId for subjects; each screen reads its
            // own extra keys.
            intent.putExtra("userId", item.itemId);
            intent.putExtra("userName", item.login);
            intent.putExtra("displayName", item.displayName);
            intent.putExtra("isFromPeopleMenu", true);
            holder.context.startActivity(intent);
        }
        else if (item.type.equalsIgnoreCase("Subject")) {
            Intent intent = new Intent(holder.context, SubjectWallActivity.class);
            intent.putExtra("subjectId", item.itemId);
            intent.putExtra("subjectName", item.subjectName);
            intent.putExtra("subjectDisplayName", item.displayName);
            holder.context.startActivity(intent);
        }
        else if (item.type.equalsIgnoreCase("Apps")) {
            // Apps items open nothing, and the long toast is the only feedback.
            Toast.makeText(holder.context, "No apps available", Toast.LENGTH_LONG).show();
        }
    }
}
