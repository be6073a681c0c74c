/*
 * Handles the positive button of the certificate error dialog. When its stored code equals the
 * helper's CERT_ERROR_WHAT, it resends the stored request with the cache flag set. It then
 * dismisses the dialog in every case.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.content.DialogInterface;

final class RetryListener implements DialogInterface.OnClickListener {
  final int what;
  final TabletFollowHelper helper;

  RetryListener(final TabletFollowHelper resp, int fltRating) {
    this.helper = resp;
    this.what = fltRating;
  }

  @Override
  public final void onClick(
      final DialogInterface dialogInterface,
      final int i) {
    if (what == helper.CERT_ERROR_WHAT) {
      helper.sendRequest(true);
    }
    dialogInterface.dismiss();
  }
}
