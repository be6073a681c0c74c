/*
 * Empty interface; implementing it adds no methods or constants.
 */
package com.tibco.tibbr.android.contracts;

public interface IActivityResult {

	
}
