/*
 * Holds the views of one recent-activity row: an image, primary and secondary text, a helper, and
 * the Context they use. URLSpanNoUnderline is an inner, non-static class that reads the outer
 * context when it draws, so a span needs a holder whose context was set through the constructor.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class RecentActivityInYourNetworkViewHolder
{
    /**
     * This class forms a representation of URL-span without underline.
     */
    public class URLSpanNoUnderline extends URLSpan
    {

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            // The color comes from the outer holder's context, so drawing fails if that context is
            // null.
            ds.setColor(context.getResources().getColor(R.color.BlueSelection));
            // On ICE_CREAM_SANDWICH and later the span also forces the normal default typeface;
            // earlier versions keep the paint's typeface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
        }

        public URLSpanNoUnderline(String url)
        {
            super(url);

        }

    }

    /**
     * logTag is the simple class name, "RecentActivityInYourNetworkViewHolder".
     */
    public final String logTag = RecentActivityInYourNetworkViewHolder.class
            .getSimpleName();

    public RecentActivityInYourNetworkViewHolder(Context context)
    {
        this.context = context;
    }

    public TibbrUtils helper;

    public ImageView imageView;
    public Context context;
    public TextView primaryText;
    public TextView secondaryText;


}
