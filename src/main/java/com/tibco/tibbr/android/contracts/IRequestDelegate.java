package com.tibco.tibbr.android.contracts;

public interface IRequestDelegate {

	/**
	 * Called when an asynchronous request fails; err is untyped, so callers must check its type.
	 */
	public void onRequestFailed(Object err, IURLRequest request);
	
	
	/**
	 * Called when an asynchronous request has successfully completed
	 */
	public void onRequestFinished(IURLRequest request);

}
