/*
 * Handles the "yes" choice of the certificate error dialog: for the certificate error code it
 * marks the certificate as accepted, reloads, and then dismisses the dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

final class RetryListener implements DialogInterface.OnClickListener {
    final BubbleAdapter adapter;
    final int errorCode;
    RetryListener(BubbleAdapter adapter, int code) {
        this.adapter = adapter;
        this.errorCode = code;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        if (errorCode == adapter.certErrorCode)
        {
            // loadPage(true) increments pageIndex, so stepping back first retries the failed page:
            // page 3 is retried as 3, not 4.
            if (adapter.refreshing && adapter.pageIndex > 1) {
                adapter.pageIndex--;
            }
            adapter.certAccepted = true;
            adapter.loadPage(adapter.refreshing);
        }
        arg0.dismiss();
    }
}
