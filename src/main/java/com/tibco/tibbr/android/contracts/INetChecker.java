package com.tibco.tibbr.android.contracts;

/**
 * Declares a single check method with an untyped source argument.
 */
public interface INetChecker {

	/**
	 * Android network connectivity checker
	 */
	public void onNetworkChecked(Object result);
	
}
