/*
 * Handles the "no" choice of the certificate error dialog by logging the user out with the
 * adapter's context and then dismissing the dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class CancelListener implements DialogInterface.OnClickListener {
    final BubbleAdapter adapter;
    CancelListener(BubbleAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        TibbrUtils.logout(adapter.context);
        arg0.dismiss();
    }
}
