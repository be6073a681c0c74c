package com.tibco.tibbr.android.views;

import android.content.Context;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * The Class EditHistoryViewHolder.
 *
 * <p><b>Description:</b></p>
 *
 * <p>Holds the UI components of an edit history entry.</p>
 */
public class EditHistoryViewHolder {

    public final String tag = EditHistoryViewHolder.class.getSimpleName();

    /** The text view. */
    public TextView textView,secondaryTextView;

    public Context context;

    public TibbrUtils urlHelper;

    AppSettings settings = AppSettings.getInstance();
    /**
     * Instantiates a new view holder.
     *
     * <p><b>Description:</b></p>
     *
     * <p>Constructor accepts the Context.</p>
     *
     * @param context the context
     */
    public EditHistoryViewHolder(Context context) {
        this.context = context;
        // Each holder builds its own helper from the context it was given.
        urlHelper = new TibbrUtils(context);
    }

    /**
     * Replace UrlSpans.
     *
     * @param textView the text view
     *
     * <p><b>Description:</b></p>
     *
     * <p>
     * Replaces every URLSpan of the text with a URLSpanNoUnderline of the same url.
     * </p>
     */
    public final void replaceUrlSpans(TextView textView) {

        // The text must be a Spannable, so it has to be set with a spannable buffer, or this cast
        // fails.
        Spannable spannable = (Spannable) textView.getText();
        Object[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (Object span : spans) {
            // Start and end are read before removal, because a removed span no longer reports its
            // range.
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            URLSpan oldSpan = (URLSpan) span;
            spannable.removeSpan(oldSpan);
            // The new span covers the same range with the same URL, so only the look changes and
            // the link target stays the same.
            spannable.setSpan(new URLSpanNoUnderline(oldSpan.getURL()), start, end, 0);
        }

        // Setting the text again makes the view redraw with the replaced spans.
        textView.setText(spannable);
    }

    /**
     * The Class URLSpanNoUnderline.
     *
     * <p><b>Description:</b></p>
     *
     * <p>Draws the url without underline, in the mention color.</p>
     *
     * @see URLSpan
     */
    public class URLSpanNoUnderline extends URLSpan {
        /**
         * Instantiates a new uRL span no underline.
         * <p><b>Description:</b></p>
         * <p>
         * Constructor
         * </p>
         * @param url the url
         */
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        /** The is mention. */
        private boolean isMention = true;


        /* (non-Javadoc)
         * @see android.text.style.URLSpan#updateDrawState(android.text.TextPaint)
         */
        /**
         * Update draw state.
         *
         * <p><b>Description:</b></p>
         *
         * <p>Updates draw state to not include underline.</p>
         *
         * @param ds the ds
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            // super runs first to set the base link style. The underline and color are then
            // overridden after it.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);

            // isMention starts true, so links are drawn in mentionColor unless that flag is
            // changed.
            if (isMention) {
                ds.setColor(context.getResources().getColor(R.color.mentionColor));
            } else {
                ds.setColor(context.getResources().getColor(R.color.black_text));
            }
        }

    }

}
