/*
 * Handles the delete choice of the account dialog by showing a checkbox list of the stored Google
 * account names. Each checkbox change is recorded in a boolean array indexed like the list. On OK,
 * the checked names are collected, removed from a copy of the AppSettings set, and that copy is
 * saved back. A toast lists the removed names when at least one was checked.
 */
package com.tibco.tibbr.android.apps.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class DeleteAccountsListener implements DialogInterface.OnClickListener {
    final AddExternalAccount owner;
    /**
     * Holds the names in the same order as the checkbox items, so a dialog position indexes both
     * this list and the selected array.
     */
    final ArrayList existingAccounts;

    DeleteAccountsListener(AddExternalAccount addExternalAccount, ArrayList arrayList) {
        this.owner = addExternalAccount;
        this.existingAccounts = arrayList;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Closes the choose-or-delete dialog before the checkbox dialog opens.
        dialog.cancel();
        final boolean[] selected = new boolean[this.existingAccounts.size()];
        // All false, so every box starts unchecked; it is kept apart from selected, which only the
        // click listener fills.
        boolean[] temp = new boolean[this.existingAccounts.size()];
        AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
        builder.setTitle(this.owner.getResources().getString(R.string.deleteGoogleAccoutTitle));
        builder
                .setMultiChoiceItems(
                        (CharSequence[]) this.existingAccounts.toArray(new String[this.existingAccounts.size()]),
                        temp,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public final void onClick(DialogInterface choiceDialog, int position, boolean isChecked) {
                                selected[position] = isChecked;
                            }
                        });
        builder.setPositiveButton(this.owner.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface okDialog, int okWhich) {
                ArrayList deletedAccountsArray = new ArrayList();
                for (int i = 0; i < DeleteAccountsListener.this.existingAccounts.size(); i++) {
                    if (selected[i]) {
                        String str = (String) DeleteAccountsListener.this.existingAccounts.get(i);
                        deletedAccountsArray.add(str);
                        // Resets the flag once the name has been taken.
                        selected[i] = false;
                    }
                }

                Set<String> googleAccountSet = AppSettings.getGoogleAccountSet();
                HashSet<String> existingAccounts = new HashSet<String>(googleAccountSet);
                Iterator it = deletedAccountsArray.iterator();

                while (it.hasNext()) {
                    String deletedAccounts = (String) it.next();
                    // Removing a name that is no longer in the set does nothing, so a name removed
                    // elsewhere in the meantime causes no error.
                    existingAccounts.remove(deletedAccounts);
                }

                AppSettings.setGoogleAccountSet(existingAccounts);

                Set<String> accountList = AppSettings.getGoogleAccountSet();
                HashSet<String> accountSet = new HashSet<String>(accountList);

                // Pressing OK with nothing checked saves the set unchanged and shows no toast.
                if (deletedAccountsArray.size() > 0)
                    Toast.makeText(DeleteAccountsListener.this.owner.activity, DeleteAccountsListener.this.owner.getResources().getString(R.string.deletedGoogleAccoutToast, deletedAccountsArray.toString()), Toast.LENGTH_LONG).show();
            }
        });
        builder.show();
    }
}
