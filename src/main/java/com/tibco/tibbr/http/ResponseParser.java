package com.tibco.tibbr.http;

import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A utility class to parse the response returned by web services into supported JSON objects.
 */
public class ResponseParser implements IResponse {

	private int statusCode;
	private Object body;
	private InputStream stream;
	private String contentType;
	private Map<String, List<String>> headers;
	
	/**
	 * Convenience constructor to initialize the class.
	 */
	public ResponseParser()
	{

	}
	
	/**
	 * parses input stream and contentType passed and generates body as JSONObject
	 * or JSONArray
	 * 
	 * @throws Exception
	 */
	@Override
	final public void parseBody() throws Exception {

		// A null content type or any XML type leaves body holding whatever it held before; only
		// other types are read and parsed.
		try {
			if (contentType != null) {
				boolean isXML = contentType.contains("application/xml");
				if (!isXML) {
					String txt = null;
					if (stream != null) {
						try {
							txt = TibbrUtils.readStream(stream);
						} catch (OutOfMemoryError e) {
                            e.printStackTrace(); System.runFinalization(); System.gc();
                            throw new Exception(e);
                        }
						catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        }
					}
					// An empty read sets body to null; a failed read, including one cut short by
					// OutOfMemoryError, is rethrown.
					if (txt != null && txt.trim().length() > 0) {
						// A 422 array body is reduced to one message: [["name","is taken"]]
						// becomes {"error":"is taken"}. quote escapes the text so the built object
						// stays valid JSON.
						if (statusCode == 422) {
							if (txt.startsWith("[")) {
								String msg = "";
								JSONArray jsonArray = new JSONArray(txt.trim());
								msg = msg + jsonArray.getJSONArray(0).getString(1);
								
								String errorMsg = "";
								errorMsg = "{\"error\":" + JSONObject.quote(msg) + "}";
								body = new JSONObject(errorMsg.trim());
							}
							else {
								body = new JSONObject(txt);
							}
						} else {
							if (txt.startsWith("[")) {
								body = new JSONArray(txt);
							} else {
								// Outside 422, a body that is not a valid object is only printed,
								// and body keeps its previous value. A malformed array or 422 body
								// is rethrown below.
								try {
				    			   body = new JSONObject(txt);
								} catch (Exception e) {
				    			   e.printStackTrace();
								}
							}
						}
					} else {
						body = null;
					}
				}
			}
		} catch (Exception ex) {
			// Every other parse failure is logged and rethrown wrapped, so callers see the failure
			// instead of a partial body.
			Logger.getLogger(ResponseParser.class.getName()).log(Level.SEVERE,
					null, ex);
				throw new Exception(ex);
		}
	}

	/**
	 * sets the HTTP status code of the response
	 * 
	 * @param statusCode
	 *            status code of the response
	 */
	@Override
	public final void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * sets InputStream stream's value
	 * 
	 * @param stream
	 *            InputStream object
	 */
	@Override
	public final void setStream(InputStream stream) {
		this.stream = stream;
	}

	/**
	 * sets Content Type for the stream
	 * 
	 * @param contentType
	 *            content Type for stream
	 */
	@Override
	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	/**
	 * sets headers for the object
	 * 
	 * @param headers
	 *            headers of the response object as key-value pair
	 */
	@Override
	public final void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}


	/**
	 * getter method to read statusCode variable and returns it back to caller
	 * 
	 * @return statusCode
	 */
	@Override
	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * getter method to read private body Object and returns it back to caller
	 * 
	 * @return body
	 */
	@Override
	public final Object getBody() {
		return body;
	}
	
	/**
	 * getter method to read headers of response object and returns it back to caller
	 * 
	 * @return headers
	 */
	@Override
	public final Map<String, List<String>> getHeaders() {
		return headers;
	}
}
