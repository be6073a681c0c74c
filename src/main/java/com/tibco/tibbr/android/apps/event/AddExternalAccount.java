/*
 * Screen that lets the user add Google accounts to, or remove them from, the account-name set kept
 * in AppSettings. onCreate builds an OAuth2 credential scoped to the calendar API and a calendar
 * service on top of it, then wires the add button. If accounts are already stored, the button
 * offers choose-or-delete; otherwise it offers add-or-cancel, using the listener classes in this
 * package. The choose and add paths both call pickAccount, which starts the account chooser with
 * request code 2. onActivityResult then sets the picked name on the credential and merges it into
 * the saved set, while DeleteAccountsListener handles removal.
 */
package com.tibco.tibbr.android.apps.event;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class AddExternalAccount   extends FragmentActivity {

    /**
     * Set to this activity in onCreate; DeleteAccountsListener reads it to build its checkbox
     * dialog and its toast.
     */
    Context activity;
    private String accountName;
    /**
     * Created in onCreate; pickAccount reads its selected account to preselect it, and
     * onActivityResult sets the chosen name on it.
     */
    private GoogleAccountCredential credential;
    private final HttpTransport httpTransport = new NetHttpTransport();
    private final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    com.google.api.services.calendar.Calendar calendarService;
    ParamStore helper = new ParamStore();
    ArrayList<Object> items = new ArrayList<Object>();
    private Button addAccountButton;
    private TextView titleView;
    private ImageView searchIcon;

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.add_external_account_layout);
        titleView = (TextView) findViewById(R.id.screen_title_textView);
		titleView.setText(R.string.add_account_title);
		
		searchIcon = (ImageView) findViewById(R.id.search);
		searchIcon.setVisibility(View.GONE);
        // The calendar service below is built on this credential, so it follows whichever account
        // name onActivityResult later sets on it.
        credential =
                GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/calendar"));
        calendarService =
                new com.google.api.services.calendar.Calendar.Builder(
                        httpTransport, jsonFactory, credential).setApplicationName(
                        "Google-CalendarAndroidSample/1.0").build();

        addAccountButton = (Button) findViewById(R.id.addGoogleAccountButton);

        addAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ArrayList<String> existingAccounts = new ArrayList<String>();
                // The stored set is copied before iterating, so the list holds its own names; the
                // list order is the HashSet iteration order, not the order of adding.
                for (Iterator<String> iterator = new HashSet<String>(AppSettings.getGoogleAccountSet()).iterator();
                     iterator.hasNext(); ) {
                    String existingAccount = iterator.next();
                    existingAccounts.add(existingAccount);
                }


                int existingAccountSize = existingAccounts.size();

                // With at least one stored account, the user can choose another or delete;
                // DeleteAccountsListener gets this same list, so its checkbox positions match it.
                if (existingAccountSize > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddExternalAccount.this);
                    builder.setMessage(getResources().getString(R.string.addDeleteGoogleAccoutTitle))
                            .setCancelable(false)
                                    //Choose Account
                            .setPositiveButton(getResources().getString(R.string.add_account_title), new ChooseAccountListener(AddExternalAccount.this))
                                    //Delete accounts
                            .setNegativeButton(getResources().getString(R.string.delete_message_button), new DeleteAccountsListener(AddExternalAccount.this, existingAccounts));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    //Add Account
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddExternalAccount.this);
                    // No stored accounts yet, so only adding or cancelling is offered; the null
                    // cancel listener lets the button just close the dialog.
                    builder.setMessage(getResources().getString(R.string.addGoogleAccoutTitle))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.add_account_title), new AddAccountListener(AddExternalAccount.this))
                            .setNegativeButton(getResources().getString(R.string.cancel_text_button), null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

		final ImageView backbtn = (ImageView) findViewById(R.id.menuBackActionBar);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AddExternalAccount.this.finish();
			}
		});        
    }

    /**
     * Package-private so AddAccountListener and ChooseAccountListener can call it; the chooser's
     * answer comes back to onActivityResult under request code 2.
     */
    final void pickAccount() {
        // Opens the Google account chooser with the current account preselected.
        GoogleAccountCredential credential = this.credential;
        Intent i =  new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        Account account = credential.getSelectedAccount();
        // Restricts the chooser to accounts of type com.google.
        String[] listAccountTypes = { "com.google" };
        i.putExtra("allowableAccounts", (Serializable)null);
        i.putExtra("allowableAccountTypes",
                listAccountTypes);
        i.putExtra("addAccountOptions", (Bundle)null);
        i.putExtra("selectedAccount", account);
        // Asks the chooser to prompt even if only one account exists, so the user always picks
        // explicitly.
        boolean alwaysPrompt = true;
        i.putExtra("alwaysPromptForAccount", alwaysPrompt);
        String message = null;
        i.putExtra("descriptionTextOverride", message);
        String authTokenType = null;
        i.putExtra("authTokenType", authTokenType);
        String[] requiredFeatures = null;
        i.putExtra("addAccountRequiredFeatures",
                requiredFeatures);
        boolean setAccountExplicitly = false;
        i.putExtra("setGmsCoreAccount", setAccountExplicitly);
        i.putExtra("overrideTheme", 0);
        // Request code 2 selects the branch in onActivityResult that saves the picked account.
        startActivityForResult(i, 2);
    }
    
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Case 1 shows the stored set on success and reopens the chooser otherwise; case 2 handles
        // the chooser started by pickAccount.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    HashSet<String> existingAccounts = new HashSet<String>(AppSettings.getGoogleAccountSet());

                    // The set is shown through its toString, for example [a, b].
                    Toast.makeText(activity, getResources().getString(R.string.addedGoogleAccoutToast, existingAccounts.toString()), Toast.LENGTH_LONG).show();

                } else {
                    // A result other than OK reopens the chooser.
                    pickAccount();
                }
                break;
            case 2:
                // A cancelled chooser does not return OK, so nothing is stored; a missing extras
                // bundle or account name is ignored the same way.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        GoogleAccountCredential c = credential;
                        c.setSelectedAccountName(accountName);

                        String addedAccount = accountName;

                        // A new HashSet is built and saved back instead of changing the returned
                        // set; adding a name that is already stored leaves the set unchanged, for
                        // example {a} plus a stays {a}, but the toast still reports it as added.
                        HashSet<String> existingAccounts = new HashSet<String>(AppSettings.getGoogleAccountSet());
                        existingAccounts.add(addedAccount);
                        AppSettings.setGoogleAccountSet(existingAccounts);

                        Toast.makeText(activity, accountName + " " + "added", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

}
