package com.tibco.tibbr.android.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The title bar over the mobile-app web view: shows a back arrow and the page title. A click on
 * the bar goes to its OnClickListener (the screen's back action).
 */
public class WebViewNavigationBar extends TextView {

	public WebViewNavigationBar(Context context) {
		super(context);
		init();
	}

	public WebViewNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER_VERTICAL);
		setSingleLine(true);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setClickable(true);
	}

	public void setTitle(String title) {
		setText("\u2039  " + (title == null ? "" : title));
	}

	public void setTitle(int resId) {
		setTitle(getResources().getString(resId));
	}
}
