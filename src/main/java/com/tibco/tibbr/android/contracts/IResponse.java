package com.tibco.tibbr.android.contracts;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface IResponse {

	/**
	 * The parsed body: a JSONObject or a JSONArray (null when the response had no body). Typed as
	 * Object because of these two shapes.
	 */
	public Object getBody();
	/**
	 * Sets the response stream that parseBody reads
	 */
	public void setStream(InputStream stream);
	public void setContentType(String contentType);
	/**
	 * Reads the stream set by setStream and parses it into the body
	 */
	public void parseBody() throws Exception;
	public int getStatusCode();
	public void setStatusCode(int code);
	/**
	 * Gets all the headers from the response 
	 */
	public Map<String, List<String> > getHeaders();
	public void setHeaders(Map<String, List<String> > headers);
	
}
