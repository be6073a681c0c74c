/*
 * Listener taking a row view with a User on long select, plus a no-argument onReset.
 */
package com.tibco.tibbr.android.contracts;

import android.view.View;

import com.tibco.tibbr.android.model.User;

public interface ViewLongSelectListener {
	public void onSelectLong(View convertView, User a);
	public void onReset();
}
