/*
 * Handles the negative button of the certificate error dialog. It logs the user out through
 * TibbrUtils using the helper's context, then dismisses the dialog.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.content.DialogInterface;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class CertCancelListener implements DialogInterface.OnClickListener {
  final TabletFollowHelper listener;

  CertCancelListener(final TabletFollowHelper listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    TibbrUtils.logout(listener.context);
    dialogInterface.dismiss();
  }
}
