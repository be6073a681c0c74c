package com.tibco.tibbr.android.views.tablet;

import android.app.Dialog;
import android.view.View;

final class AnswerTabletMessageViewHolder$16 implements View.OnClickListener {
    final /* synthetic */ AnswerTabletMessageViewHolder this$0;
    final /* synthetic */ Dialog                  val$dialog;
    
    AnswerTabletMessageViewHolder$16(final AnswerTabletMessageViewHolder this$0, final Dialog val$dialog) {
        this.this$0 = this$0;
        this.val$dialog = val$dialog;
    }
    
    @Override
    public final void onClick(final View view) {
        // Closes the dialog captured at construction. The clicked view is ignored, so any view can
        // share this listener.
        this.val$dialog.dismiss();
    }
}
