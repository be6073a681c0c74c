package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

final class AnswerTabletMessageViewHolder$17 implements DialogInterface.OnClickListener {
    final /* synthetic */ AnswerTabletMessageViewHolder this$0;
    
    AnswerTabletMessageViewHolder$17(final AnswerTabletMessageViewHolder this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Unlike its siblings, this listener never dismisses the dialog itself. It only passes
        // false to handleButtonEvent.
        this.this$0.handleButtonEvent(false);
    }
}
