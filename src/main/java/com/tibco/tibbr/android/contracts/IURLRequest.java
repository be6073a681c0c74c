package com.tibco.tibbr.android.contracts;

/**
 * A request exposes only its URL and the response it received.
 */
public interface IURLRequest {

	public IResponse getResponse();
	
	public String getUrl();
			
}
