package com.tibco.tibbr.android.contracts;

/**
 * This is a delegate model that accepts a string as an event handler
 */
public interface TextCallback {
	
	/**
	 * Called once for each string the caller delivers.
	 */
	public void onText(String msg);

}
