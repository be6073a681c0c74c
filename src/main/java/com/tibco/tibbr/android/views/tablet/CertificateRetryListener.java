package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

/**
 * Retry on-click listener.
 */
final class CertificateRetryListener implements DialogInterface.OnClickListener {

    /** Request code. */
    final int requestCode;
    
    /** AttachmentView. */
    final AttachmentView attachmentView;
    
    /**
    *
    * @param ovi Attachment view
    * @param code Code
    */
   CertificateRetryListener(final AttachmentView ovi, final int code) {
       attachmentView = ovi;
       requestCode = code;
   }
    
    /**
     * Called when dialog button is clicked.
     * 
     * @param dialog The dialog interface.
     * @param which The selected button ID.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (requestCode == attachmentView.certificateErrorCode) {
            attachmentView.new OpenFileTask().execute(true);
        }
        dialog.dismiss();
    }
}
