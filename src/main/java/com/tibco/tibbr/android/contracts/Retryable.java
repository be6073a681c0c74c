/*
 * Single-method contract for objects that can be asked to retry.
 */
package com.tibco.tibbr.android.contracts;

public interface Retryable {
	public void onRetry();
}
