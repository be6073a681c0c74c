/*
 * View click handler that dismisses the Dialog given at construction, so any view inside a custom
 * dialog can close it.
 */
package com.tibco.tibbr.android.apps.event;

import android.app.Dialog;
import android.view.View;

final class CloseDialogViewListener implements android.view.View.OnClickListener {

    final EventMessageBundleHelper helper;
    final Dialog dialog;

    CloseDialogViewListener(EventMessageBundleHelper helper, Dialog dialog) {
        this.helper = helper;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        dialog.dismiss();
    }
}
