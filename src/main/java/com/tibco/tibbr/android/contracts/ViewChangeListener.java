/*
 * Listener taking a row view with a Link, plus a no-argument onHide.
 */
package com.tibco.tibbr.android.contracts;

import android.view.View;

import com.tibco.tibbr.android.model.Link;

public interface ViewChangeListener {
	public void onImageChange(View convertView, Link a);
	public void onHide();
}
