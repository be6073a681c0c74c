/*
 * Dialog button handler that, when clicked, asks its owning add-account screen to open the Google
 * account chooser through pickAccount.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.DialogInterface;

final class AddAccountListener implements DialogInterface.OnClickListener {
    final AddExternalAccount owner;

    AddAccountListener(AddExternalAccount addExternalAccount) {
        this.owner = addExternalAccount;
    }

    public final void onClick(DialogInterface dialog, int which) {

        this.owner.pickAccount();
    }
}
