/*
 * Listener taking a row view with a FileResource on click, plus a no-argument onCancel.
 */
package com.tibco.tibbr.android.contracts;

import android.view.View;

import com.tibco.tibbr.android.model.FileResource;

public interface ViewEventListener {
	public void onItemClick(View convertView, FileResource c);
	public void onCancel();
}
