package com.tibco.tibbr.android.contracts;

/**
 * A request exposes only its URL and the response it received.
 */
public interface IURLRequest {

	public IResponse getResponse();
	
	public String getUrl();

	/**
	 * The tag the caller gave the request; a delegate shared by several requests compares it
	 * with its action names to tell the responses apart.
	 */
	public String getRequestTag();
			
}
