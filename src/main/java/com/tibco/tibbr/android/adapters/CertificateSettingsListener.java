/*
 * Handles the negative button of the certificate error dialog by logging the user out through
 * TibbrUtils with the adapter's context, then dismissing the dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class CertificateSettingsListener
        implements android.content.DialogInterface.OnClickListener
{

    final MessageDetailAdapter adapter;

    CertificateSettingsListener(MessageDetailAdapter adapter1)
    {
        adapter = adapter1;
    }
    public final void onClick(DialogInterface dialog, int which)
    {
        TibbrUtils.logout(adapter.context);
        dialog.dismiss();
    }
}
