/*
 * onItemAction receives a row view, a Message2, its MessageListAdapter and a TextCallback;
 * onDismiss takes no arguments.
 */
package com.tibco.tibbr.android.contracts;

import android.view.View;

import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Message2;

public interface ItemClickHandler {

	void onItemAction(View convertView, Message2 m, MessageListAdapter adapter, TextCallback callback);

	void onDismiss();

}
