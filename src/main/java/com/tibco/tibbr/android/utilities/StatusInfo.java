package com.tibco.tibbr.android.utilities;

/**
 * 
 * Holds the status code and message of a performed activity
 *
 */
public final class StatusInfo {

    /**
     * An integer field with the request status code
     */
    public int statusCode;
    
    /**
     * A String field to hold the status message
     */
    public String message;
}
