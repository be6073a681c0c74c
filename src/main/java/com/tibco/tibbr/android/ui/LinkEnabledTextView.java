package com.tibco.tibbr.android.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView for message texts and names that can show its whole text as a link.
 */
public class LinkEnabledTextView extends TextView {

	public LinkEnabledTextView(Context context) {
		super(context);
	}

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinkEnabledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the text styled as a link (link colour, underlined). A click on it is a click on this
	 * view, so the view's OnClickListener handles it.
	 */
	public void setLinkText(String text) {
		if (text == null) {
			setText(null);
			return;
		}
		SpannableString linked = new SpannableString(text);
		linked.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				widget.performClick();
			}
		}, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(linked);
	}
}
