package com.tibco.tibbr.android.controllers;

import android.view.View;

/*
 * Class to add listener for onFocusChange of edit text so that options Layout
 * can be visible or gone
 */
final class MessageEditFocusChangeListener implements View.OnFocusChangeListener {

	final MessageEditPostComponent owner;

	/**
	 * @param desc
	 * 		  Holds a reference to MessageEditPostComponent Class
	 */
	MessageEditFocusChangeListener(MessageEditPostComponent desc) {
		owner = desc;
	}

	@Override
	/**
	 * @param v The view whose focus changed
	 * @param hasFocus The new focus state of v
	 */
	public void onFocusChange(View v, boolean hasFocus) {

		// The options row is visible only while the editor holds focus; losing focus always hides
		// it.
		if (hasFocus == true) {

			owner.optionsLayout.setVisibility(View.VISIBLE);
		} else {
			owner.optionsLayout.setVisibility(View.GONE);
		}
	}
}
