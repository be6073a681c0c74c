/*
 * Callback contract whose single method receives a Subject2 value.
 */
package com.tibco.tibbr.android.contracts;

import com.tibco.tibbr.android.model.Subject2;

public interface DataReadyCallback {

	public void onDataReady(Subject2 data);

}
