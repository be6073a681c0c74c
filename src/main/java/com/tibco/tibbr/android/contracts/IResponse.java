package com.tibco.tibbr.android.contracts;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface IResponse {

	/**
	 * Typed as Object because the body can be set from either an InputStream or a String.
	 */
	public Object getBody();
	/**
	 * Sets the response stream
	 */
	public void setBody(InputStream body);
	public void setBody(String body);
	public int getStatusCode();
	public void setStatusCode(int code);
	/**
	 * Gets all the headers from the response 
	 */
	public Map<String, List<String> > getHeaders();
	public void setHeaders(Map<String, List<String> > headers);
	public void close();
	
}
