package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

final class AnswerTabletMessageViewHolder$15 implements DialogInterface.OnClickListener {
    final /* synthetic */ AnswerTabletMessageViewHolder this$0;
    
    AnswerTabletMessageViewHolder$15(final AnswerTabletMessageViewHolder this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Only closes the dialog. The button index and the stored holder are never read.
        dialogInterface.dismiss();
    }
}
