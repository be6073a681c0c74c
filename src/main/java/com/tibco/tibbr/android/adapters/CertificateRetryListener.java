/*
 * Handles the positive button of the certificate error dialog. When its error code matches the
 * adapter's, it sets endReached and reloads the message with the previous reloading flag, then
 * dismisses the dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

final class CertificateRetryListener
implements android.content.DialogInterface.OnClickListener
{

	final MessageDetailAdapter adapter;
	final int errorCode;

	CertificateRetryListener(MessageDetailAdapter adapter, int i)
	{
		this.adapter = adapter;
		errorCode = i;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		if(errorCode == adapter.certificateErrorCode)
		{
			if(adapter.reloading && adapter.page > 1)
			{
				adapter.page = -1 + adapter.page;
			}
			
			adapter.endReached = true;
			adapter.loadMessages(adapter.reloading);
		}
		
		dialog.dismiss(); 
	}
}
