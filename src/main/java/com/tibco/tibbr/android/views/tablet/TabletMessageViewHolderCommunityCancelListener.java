/*
 * Closes the dialog it is attached to when a button is pressed, whatever button was chosen.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

/**
 * Dialog button whose only effect is closing the dialog.
 */
final class TabletMessageViewHolderCommunityCancelListener implements DialogInterface.OnClickListener {

    final TabletMessageViewHolder holder;
    
    TabletMessageViewHolderCommunityCancelListener(final TabletMessageViewHolder context) {
        this.holder = context;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Dismissal ignores the which argument, so every button wired here acts alike.
        dialog.dismiss();
    }
}
