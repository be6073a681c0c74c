package com.tibco.tibbr.android.contracts;

import com.tibco.tibbr.android.model.Message2;

/**
 * Callback that receives a processed message.
 */
public interface ResponseCallback {
	/**
	 * Called with the message once it has been processed.
	 */
	public void onResult(Message2 msg);
}
