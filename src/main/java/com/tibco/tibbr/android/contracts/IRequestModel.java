/*
 * Request listener contract that also takes an integer status flag through setStatus.
 */
package com.tibco.tibbr.android.contracts;

public interface IRequestModel {
	public void setStatus(int flag);

	public void onRequestFailed(Object err, IURLRequest request);
	
	public void onRequestFinished(IURLRequest request);

}
