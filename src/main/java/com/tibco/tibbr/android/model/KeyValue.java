/*
 * A serializable pair of a string key and a string value, stored as given.
 */
package com.tibco.tibbr.android.model;

import java.io.Serializable;

public final class KeyValue implements Serializable {

	public String key;
	public String value;

	public KeyValue(String akey, String avalue) {
		this.key = akey;
		this.value = avalue;
	}


}
