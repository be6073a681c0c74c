package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

final class AnswerTabletMessageViewHolder$18 implements DialogInterface.OnClickListener {
    final /* synthetic */ AnswerTabletMessageViewHolder this$0;
    
    AnswerTabletMessageViewHolder$18(final AnswerTabletMessageViewHolder this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Only dismisses. The button index n is ignored, so every button wired here just closes
        // the dialog.
        dialogInterface.dismiss();
    }
}
