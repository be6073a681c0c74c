/*
 * A click on the view this listener is set on dismisses the dialog passed at construction, and
 * does nothing else.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.Dialog;
import android.view.View;

final class AnswerTabletMessageViewHolderDialogCloseClickListener implements View.OnClickListener {
    final AnswerTabletMessageViewHolder holder;
    final Dialog                  dialog;
    
    AnswerTabletMessageViewHolderDialogCloseClickListener(final AnswerTabletMessageViewHolder holder, final Dialog dialog) {
        this.holder = holder;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(final View view) {
        this.dialog.dismiss();
    }
}
