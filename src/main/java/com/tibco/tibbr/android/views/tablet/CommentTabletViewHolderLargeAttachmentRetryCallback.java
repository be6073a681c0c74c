package com.tibco.tibbr.android.views.tablet;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import com.tibco.tibbr.android.utilities.AppSettings;

/** On a failed load, retries the image request with the auth token and client key headers **/
public final class CommentTabletViewHolderLargeAttachmentRetryCallback extends BitmapAjaxCallback
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolderLargeAttachmentRetryCallback(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    /**
     * The retry is built only when imagefailreason.getError() is non-null and not blank after trimming.
     */
    protected final void callback(String s, ImageView imageview, Bitmap bitmap, AjaxStatus imagefailreason)
    {
        super.callback(s, imageview, bitmap, imagefailreason);
        if (imagefailreason.getError() != null && imagefailreason.getError().toString().trim().length() > 0)
        {
             // The retry uses the base class, so this override does not run for it again.
             BitmapAjaxCallback imagerequest = new BitmapAjaxCallback();
             imagerequest.header("auth_token", AppSettings.getActiveAccessToken());
             imagerequest.header("client_key", AppSettings.getClientKey());
             // lastUrl is read when the failure arrives. The result goes to holder.attachmentIcon,
             // not the imageview passed in.
             imagerequest.url(holder.lastUrl);
             imagerequest.memCache(false).fileCache(true);
             new AQuery(holder.attachmentIcon).image(imagerequest);
        }
    }
}
