/*
 * Dialog button handler that, on click, asks the owning add-account screen to open the Google
 * account chooser again through pickAccount.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

final class ChooseAccountListener implements DialogInterface.OnClickListener {
    final AddExternalAccount owner;

    ChooseAccountListener(AddExternalAccount addExternalAccount) {
        this.owner = addExternalAccount;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.owner.pickAccount();
    }
}
