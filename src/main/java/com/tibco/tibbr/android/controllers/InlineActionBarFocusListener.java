package com.tibco.tibbr.android.controllers;

import android.view.View;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Focus handling for the message edit text
 */
final class InlineActionBarFocusListener implements View.OnFocusChangeListener {
	final MessagePostComponent component;
	
	/**
	 * Focus handling for the message edit text
	 * @param component The MessagePostComponent instance
	 */
	InlineActionBarFocusListener(MessagePostComponent component) {
		this.component = component;
	}
	
	/**
	 * @param v The view whose focus changed
	 * @param hasFocus The new focus state of v
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Edit text has got the focus
		if (hasFocus == true) {
			component.inlineActionBar.setVisibility(View.VISIBLE);
		}else if(!TibbrUtils.isLandscape(component.context)){
			// A list laying out the box (the thread's reply footer) takes the focus and gives it
			// back: hiding at once made each layout ask for the next. Hide only if the focus stays away.
			v.post(() -> { if (!v.hasFocus()) component.inlineActionBar.setVisibility(View.GONE); });
		}
	}
}
