/*
 * Listener taking a row view with an Attachment on button select, plus a no-argument onClear.
 */
package com.tibco.tibbr.android.contracts;

import android.view.View;

import com.tibco.tibbr.android.model.Attachment;

public interface ViewSelectListener {
	
	public void onButtonSelect(View convertView, Attachment a);
	public void onClear();
	
}
