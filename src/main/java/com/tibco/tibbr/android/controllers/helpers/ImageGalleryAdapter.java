/*
 * Supplies one ImageView per URL to a Gallery. Each view shows the bitmap that the shared AQuery
 * instance has already cached, if there is one. Otherwise it starts a download that sends the
 * account's auth_token and client_key headers and delivers the result straight to that view.
 * Sizing depends on the URL count: several URLs give fixed, center-cropped 320 by 250 dp tiles. A
 * single URL fills the width and is either cropped to 250 dp or shown whole inside a border,
 * chosen by the width and height passed in.
 */
package com.tibco.tibbr.android.controllers.helpers;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.AQuery;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.AppSettings;

/*
 * Adapter class for holding bitmaps in a Gallery and relevant settings
 */
public final class ImageGalleryAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Used here only to look up bitmaps already cached for a URL; downloads go through a fresh
     * AQuery bound to each view.
     */
    private AQuery imageLoader;

    private String[] urls;
    /**
     * Used only in the single-image case, where both are compared against 200; they are never
     * applied to the view's size.
     */
    private int width, height;
    private boolean cropToFit;

    /**
     * imageView, bitmap and holder are scratch fields overwritten on every getView call, so they
     * carry no per-position state.
     */
    private ImageView imageView;
    private Bitmap bitmap;

    private ViewHolder holder;

    public ImageGalleryAdapter(Context context, AQuery imageLoader, String[] urls, int width, int height)
    {
        this.context = context;
        this.imageLoader = imageLoader;
        this.urls = urls;
        this.width = width;
        this.height = height;
        this.cropToFit = false;
    }

    /**
     * Converts dp to raw pixels with the screen density, truncating the result; at density 2.0,
     * 320 dp becomes 640 px, and at 1.5, 250 dp becomes 375 px.
     */
    private int toPixels(int dp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return marginInPx;
    }

    @Override
    public int getCount()
    {
        return urls.length;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Stored as the tag of each created view, so a recycled view hands back its ImageView without
     * another lookup.
     */
    private static final class ViewHolder
    {
        ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A null convertView means no recycled view is offered, so a new ImageView is built and
        // tagged; otherwise the tagged holder is reused and its image is replaced below.
        if (convertView == null)
        {
            holder = new ViewHolder();

            imageView = new ImageView(context);
            convertView = imageView;
            holder.imageView = imageView;
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // With more than one URL, every item gets the same tile size whatever width and height
        // were given.
        if (urls.length > 1)
        {
            Gallery.LayoutParams layout = new Gallery.LayoutParams(toPixels(320), toPixels(250));
            if (imageLoader.getCachedImage(urls[position]) != null)
            {
                bitmap = imageLoader.getCachedImage(urls[position]);
                holder.imageView.setImageBitmap(bitmap);
            }
            else
            {
                BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
                imageRequest.header("auth_token", AppSettings.getActiveAccessToken());
                imageRequest.header("client_key", AppSettings.getClientKey());
                imageRequest.url(urls[position]);
                imageRequest.memCache(false).fileCache(true);
                // The new AQuery is bound to this view, so the downloaded bitmap lands on the view
                // that asked for it; it goes to the file cache only.
                new AQuery(holder.imageView).image(imageRequest);
            }
            holder.imageView.setLayoutParams(layout);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        }
        else
        {
            if (imageLoader.getCachedImage(urls[position]) != null)
            {
                bitmap = imageLoader.getCachedImage(urls[position]);
                holder.imageView.setImageBitmap(bitmap);
            }
            else
            {
                BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
                imageRequest.header("auth_token", AppSettings.getActiveAccessToken());
                imageRequest.header("client_key", AppSettings.getClientKey());
                imageRequest.url(urls[position]);
                imageRequest.memCache(false).fileCache(true);
                new AQuery(holder.imageView).image(imageRequest);
            }
            // Both dimensions must exceed 200. For example, 300 by 400 gives a 250 dp tall cropped
            // image, while 300 by 150 gives a wrap-content image centered inside its bordered
            // frame.
            if (width > 200 && height > 200)
            {
                Gallery.LayoutParams layout = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, toPixels(250));
                holder.imageView.setLayoutParams(layout);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imageView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
            }
            else
            {
                Gallery.LayoutParams layout = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.WRAP_CONTENT);
                holder.imageView.setLayoutParams(layout);
                // These padding values are raw pixels and are not passed through toPixels.
                holder.imageView.setPadding(15, 20, 15, 20);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setBackground(context.getResources().getDrawable(R.drawable.background_border_image));
            }
        }

        return holder.imageView;
    }
}
