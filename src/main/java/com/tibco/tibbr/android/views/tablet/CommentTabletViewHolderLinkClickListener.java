/*
 * Routes a tapped link by testing its url against paths on the domain from
 * AppSettings.getDomainName(). Message links open TabletUINotificationPostLoadingScreen, subject
 * links SubjectWallActivity, user links UIPeopleWallScreen and group links UIGroupTabletScreen.
 * Each of these screens gets the id cut from the url. Any other url opens in UIOpenWebLink. The
 * tests run in the order written, and the first match wins.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIOpenWebLink;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.utilities.AppSettings;

/** Opens a clicked link in the matching screen, or in the web view otherwise **/
public final class CommentTabletViewHolderLinkClickListener implements View.OnClickListener
{
    final CommentTabletViewHolder holder;
    /**
     * The link supplies the url that onClick reads at tap time.
     */
    final Link link;

    public CommentTabletViewHolderLinkClickListener(CommentTabletViewHolder commentTabletViewHolder, Link link)
    {
        holder = commentTabletViewHolder;
        this.link = link;
    }

    public final void onClick(View view)
    {
        int id;
        // Only the subject, user and group branches call Integer.parseInt and so can throw here.
        // The message branch keeps its id as a string, so it never throws.
        try {
        // Both the web form "/tibbr/#!/messages/" and the mobile form "/m/#/message-id/" count as
        // message links.
        if (link.url.toString().contains((new StringBuilder(String.valueOf(AppSettings.getDomainName()))).append("/tibbr/#!/messages/").toString()) || link.url.toString().contains((new StringBuilder(String.valueOf(AppSettings.getDomainName()))).append("/m/#/message-id/").toString()))
        {
            // The id is the text after the last "/", kept as a string: ".../messages/123" gives
            // "123". A url ending in "/" gives an empty id.
            String messageId = link.url.trim().toString().substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().trim().length());
            Intent intent = new Intent(holder.context, TabletUINotificationPostLoadingScreen.class);
            intent.putExtra("Id", messageId);
            // isReply false opens the loaded item as a message, not as a reply.
            intent.putExtra("isReply", false);
            holder.context.startActivity(intent);
        } else
        if (link.url.toString().contains((new StringBuilder(String.valueOf(AppSettings.getDomainName()))).append("/tibbr/#!/subjects/").toString()))
        {
            // The subject id is the number after the last "/": ".../tibbr/#!/subjects/42" gives
            // 42. A trailing "/" leaves nothing to parse and throws.
            id = Integer.parseInt(link.url.trim().toString().substring(link.url.trim().toString().lastIndexOf("/") + 1, link.url.trim().toString().length()));
            Intent intent = new Intent(holder.context, SubjectWallActivity.class);
            intent.putExtra("subjectId", id);
            holder.context.startActivity(intent);
        } else
        if (link.url.toString().contains((new StringBuilder(String.valueOf(AppSettings.getDomainName()))).append("/m/#/subjects/").toString()))
        {
            // The mobile subject path is cut the same way as the web form, so both open the same
            // screen.
            id = Integer.parseInt(link.url.trim().toString().substring(link.url.trim().toString().lastIndexOf("/") + 1, link.url.trim().toString().length()));
            Intent intent = new Intent(holder.context, SubjectWallActivity.class);
            intent.putExtra("subjectId", id);
            holder.context.startActivity(intent);
        } else
        if (link.url.toString().contains((new StringBuilder(String.valueOf(AppSettings.getDomainName()))).append("/m/#/users/").toString()))
        {
            Intent intent = new Intent(holder.context, UIPeopleWallScreen.class);
            // If the url contains "/profile", the id lies between "/users/" (seven characters,
            // hence +7) and the last "/". So ".../m/#/users/7/profile" gives 7. Without
            // "/profile", ".../m/#/users/7" also gives 7, taken from the text after the last "/".
            if (link.url.toString().contains("/profile"))
            {
                id = Integer.parseInt(link.url.toString().substring(link.url.toString().indexOf("/users/") + 7, link.url.toString().lastIndexOf("/")));
            } else
            {
                id = Integer.parseInt(link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().length()));
            }
            intent.putExtra("userId", id);
            holder.context.startActivity(intent);
        } else
        if (link.url.toString().contains((new StringBuilder(String.valueOf(AppSettings.getDomainName()))).append("/tibbr/#!/users/").toString()))
        {
            // Same two rules as the mobile user branch, applied in one expression to the web
            // "/tibbr/#!/users/" form.
            int userId = Integer.parseInt(link.url.toString().contains("/profile") ? link.url.toString().substring(link.url.toString().indexOf("/users/") + 7, link.url.toString().lastIndexOf("/")) : link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().length()));
            
            Intent intent = new Intent(holder.context, UIPeopleWallScreen.class);
            intent.putExtra("userId", userId);
            holder.context.startActivity(intent);
        } else
        if (link.url.toString().contains((new StringBuilder(String.valueOf(AppSettings.getDomainName()))).append("/m/#/groups/").toString()))
        {
            // The group id is the number after the last "/": ".../m/#/groups/5" gives 5.
            int groupId = Integer.parseInt(link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().length()));
            Intent intent = new Intent(holder.context, UIGroupTabletScreen.class);
            intent.putExtra("groupId", groupId);
            holder.context.startActivity(intent);
            
        } else
        if (link.url.toString().contains((new StringBuilder(String.valueOf(AppSettings.getDomainName()))).append("/tibbr/#!/groups/").toString()))
        {
            int groupId = Integer.parseInt(link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().length()));
            Intent intent = new Intent(holder.context, UIGroupTabletScreen.class);
            intent.putExtra("groupId", groupId);
            holder.context.startActivity(intent);
        } else
        {
            // The fallback passes link.url unchanged, untrimmed, under "url".
            Intent intent = new Intent(holder.context, UIOpenWebLink.class);
            intent.putExtra("url", link.url);
            holder.context.startActivity(intent);
        }
        } catch (NumberFormatException e) {
            // A link whose id is not numeric is ignored: UIOpenWebLink would parse it the same way.
        }
    }
}
