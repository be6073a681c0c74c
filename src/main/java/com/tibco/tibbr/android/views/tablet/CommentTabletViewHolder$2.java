package com.tibco.tibbr.android.views.tablet;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.tibco.tibbr.android.utilities.AppSettings;

/** On a failed load, retries the image request with the auth token and client key headers **/
public final class CommentTabletViewHolder$2 extends com.a.b.d
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolder$2(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    /**
     * The retry is built only when imagefailreason.o is non-null and not blank after trimming.
     */
    protected final void a(String s, ImageView imageview, Bitmap bitmap, com.a.b.c imagefailreason)
    {
        super.a(s, imageview, bitmap, imagefailreason);
        if (imagefailreason.o != null && imagefailreason.o.toString().trim().length() > 0)
        {
           // The retry uses the base class, so this override does not run for it again.
           com.a.b.d imagerequest = new com.a.b.d();
           imagerequest.a("auth_token", AppSettings.getActiveAccessToken());
           imagerequest.a("client_key", AppSettings.getClientKey());
           // lastUrl is read when the failure arrives. The result goes to holder.attachmentIcon,
           // not the imageview passed in.
           imagerequest.c_3 = holder.lastUrl;
           ((com.a.b.d)((com.a.b.d)imagerequest).b(false)).a(true);
           new com.a.a_2(holder.attachmentIcon).a(imagerequest);
        }
    }
}
