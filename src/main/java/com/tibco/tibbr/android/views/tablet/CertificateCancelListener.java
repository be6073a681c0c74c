package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Cancel on-click listener.
 */
final class CertificateCancelListener implements DialogInterface.OnClickListener {

    /** AttachmentView. */
    final AttachmentView attachmentView;
    
    /**
     *
     * @param ovi Attachment View
     */
    CertificateCancelListener(final AttachmentView ovi) {
        attachmentView = ovi;
    }
    
    /**
     * Called when dialog button is clicked.
     * 
     * @param dialog The dialog interface.
     * @param which The selected button ID.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        TibbrUtils.logout(attachmentView.context);
        dialog.dismiss();
    }
}
