/*
 * Lets the user tick device contacts that have an email address and returns the ticked ones to the
 * caller as Parcelable data. loadContacts queries the contacts provider on a pool thread, building
 * a model per contact with its first phone number, photo and first email. It passes them in
 * batches to addContacts on the UI thread, which fills a PhoneContactAdapter. The selection count
 * lives in the static PhoneContactModel.count: onCreate resets it, item clicks and addContacts
 * change it, and updateSelectionText shows it. Tapping the choose text returns the selected
 * contacts under "CONTACTS_DATA" with RESULT_OK.
 */
package com.tibco.tibbr.android.usercommunity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.permissions.PermissionHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class UserCommunityContactPickerActivity extends Activity {
    ListView contactList;
    PhoneContactAdapter adapter = null;
    /**
     * Read from the CHECK_ALL extra and passed to every new model; when true, addContacts adds
     * each batch's size to the selection count.
     */
    boolean checkAll = false;
    /**
     * Checked only in the item click handler; batches counted under checkAll are not held to this
     * limit.
     */
    final int maxSelection = 10;
    private LinearLayout searchBoxLayout;
    private TextView titleText, chooseText;
    private EditText searchBox;
    private ImageView backButton;
    private Context context;

    private void loadContacts() {
        //	Async for load data directly in background
        new AsyncTask<Object, Integer, Object>() {
            protected Object doInBackground(Object[] params) {
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, };
                ContentResolver cr = getContentResolver();
                // Sorts by display name using the device locale's collation.
                String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                Cursor cursor = cr.query(uri, projection, null, null, sortOrder);

                final ArrayList<PhoneContactModel> addBuffer = new ArrayList<PhoneContactModel>();
                // Each contact costs two more queries, one for emails and one for phone numbers,
                // all run on this background thread.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                        Cursor ceCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Email.DATA }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? ", new String[] { id }, null);
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

                        Bitmap bitmap = null;
                        String phn = "";
                        byte[] byteArray = null;
                        // Only the first phone row is used, and the photo is looked up only when a
                        // phone row exists, so a contact without a number gets no bitmap or bytes.
                        if (pCur.moveToFirst()) {
									phn = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									//get image related to contact
									Uri u = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
									InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), u);
									if (inputStream != null) {
										bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
										//get byte array of image
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										if (bitmap != null) {
											// The decoded photo is re-encoded as PNG so the model
											// carries both the Bitmap and its bytes; the quality
											// value has no effect for PNG.
											bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
											byteArray = baos.toByteArray();
										}
									}
								}
                        pCur.close();

                        String email = "";
                        // Only the first email row is kept; a contact with none keeps the empty
                        // string.
                        if (ceCur.moveToFirst()) {
                            email = ceCur.getString(ceCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        } 
                        ceCur.close();

                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String fName = "", lName = "";
                        // Example: "Ana Maria Lopez" splits into fName "Ana" and lName "Maria";
                        // "Cher" gives "Cher" and ""; a null display name keeps the placeholders,
                        // so both names become "---".
                        String[] arrNames = new String[] { "---", "---" };
                        if (displayName != null) {
                            arrNames = displayName.split("\\s+");
                            fName = displayName;
                        }
                        if (arrNames.length > 0)
                            fName = arrNames[0];
                        if (arrNames.length >= 2)
                            lName = arrNames[1];
                        final PhoneContactModel contact = new PhoneContactModel(id, fName, lName, displayName, phn, email, checkAll, bitmap,byteArray);

                        // Contacts without an email are built but never added to the buffer.
                        if(email != null && !email.equalsIgnoreCase("")) {
                            synchronized (addBuffer) {
                                addBuffer.add(contact);
                            }
                        }

                        // Posted once per contact: the first run creates the empty adapter, and a
                        // run flushes the buffer once it holds 10 or more. addBuffer is locked
                        // because it is filled here on the pool thread and drained on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter == null) {
                                    ArrayList<PhoneContactModel> list = new ArrayList<PhoneContactModel>();
                                    adapter = new PhoneContactAdapter(UserCommunityContactPickerActivity.this, list);
                                    contactList.setAdapter(adapter);
                                }
                                synchronized (addBuffer) {
                                    if(addBuffer.size() >= 10) {
                                        addContacts(addBuffer);
                                    }
                                }
                            }
                        });
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // Flushes the remainder after the loop. If the provider returned no contacts, no
                // earlier runnable created the adapter, so this call takes addContacts' "no
                // contact" branch.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (addBuffer) {
                            addContacts(addBuffer);
                        }
                    }
                });
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("NewApi")
	public final void updateSelectionText(){
		chooseText.setText(String
				.format(getResources().getString(R.string.UserCommunitySelectFromContactChoose),
						PhoneContactModel.count));
	}

    /**
     * Runs on the UI thread with the caller holding the addBuffer lock. Example: with checkAll
     * set, a batch of 10 raises the count from 0 to 10 before the adapter gets the models. The
     * list is cleared at the end so the shared buffer can fill again.
     */
    public final void addContacts(ArrayList<PhoneContactModel> models) {
        //update the selection count if the adapter is checked all initially
        if(checkAll) {
            PhoneContactModel.count += models.size();
            updateSelectionText();
        }

        if(adapter != null){
            adapter.addAll(models);
            adapter.notifyDataSetChanged();
        }
        else{
            // Reached only when no adapter exists, which happens when the provider returned no
            // contacts: the user is told and the search box is hidden.
            Toast.makeText(context, context.getResources().getString(R.string.NoContactToSelect), Toast.LENGTH_LONG).show();
            searchBoxLayout.setVisibility(View.GONE);
        }
        models.clear();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usercommunity_phone_contact_listview);
        context = this;

        //set listener and title text for navigation bar
        titleText = (TextView) findViewById(R.id.screenTitle);
        titleText.setText(context.getResources().getString(R.string.UserCommunitySelectFromContactTitle));

        chooseText = (TextView) findViewById(R.id.chooseTextView);
		chooseText.setText(String
				.format(getResources().getString(R.string.UserCommunitySelectFromContactChoose),PhoneContactModel.count));
        chooseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects every selected contact from the adapter; with no adapter an empty list
                // is still returned with RESULT_OK.
                Intent intent = new Intent();
                ArrayList<ParcelableContactData> selectedArray = new ArrayList<ParcelableContactData>();
                if(adapter != null){
                    ArrayList<PhoneContactModel> contacts = adapter.contacts;
                    ArrayList<PhoneContactModel> temp = new ArrayList<PhoneContactModel>();
                    for(PhoneContactModel contact:contacts){
                        if(contact.selected){
                            temp.add(contact);
                            selectedArray.add(new ParcelableContactData(contact));
                        }
                    }
                }
                intent.putParcelableArrayListExtra("CONTACTS_DATA", selectedArray);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        backButton = (ImageView) findViewById(R.id.menuBackActionBar);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        //to read the check-all flag from the intent
        checkAll = false;
        // Without the extra, contacts start unselected.
        if (this.getIntent().hasExtra("CHECK_ALL")) {
            checkAll = this.getIntent().getBooleanExtra("CHECK_ALL",checkAll);
        }
        
        contactList = (ListView) findViewById(R.id.lvContacts);
        // Loading starts only once READ_CONTACTS is granted; otherwise request code 131 ties the
        // prompt to onRequestPermissionsResult.
        boolean isContactPermissionGranted = PermissionHelper.isGranted(this, Manifest.permission.READ_CONTACTS);
        if(isContactPermissionGranted) {
            //  Loading contacts
            loadContacts();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.READ_CONTACTS, 131, R.string.activity_user_community_rational_read_contact_permission);
        }
        // The reset happens after loading starts, but batches reach addContacts only through posts
        // to the UI thread, which run after onCreate returns, so under checkAll they add to the
        // reset value.
        PhoneContactModel.count = 0;
        contactList.setClickable(true);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Deselecting always succeeds and never takes the count below 0; selecting is
                // refused once the count reaches maxSelection, e.g. with the count at 10 a further
                // tap shows the limit toast and leaves the contact unselected.
                PhoneContactModel model = (PhoneContactModel) adapter.getItem(position);
                if (model.selected) {
                    model.selected = model.selected ? false : true;
                    adapter.notifyDataSetChanged();
                    if (PhoneContactModel.count > 0) {
                        PhoneContactModel.count--;
                    }
                } else {
                    if (PhoneContactModel.count < maxSelection) {
                        model.selected = model.selected ? false : true;
                        adapter.notifyDataSetChanged();
                        PhoneContactModel.count++;
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.YouCanSelectOnly10Contacts), Toast.LENGTH_LONG).show();
                    }
                }
				updateSelectionText();
            }
        });
        
        updateSelectionText();

        //Searching features
        LinearLayout linearlayoutSearchBox = (LinearLayout) findViewById(R.id.linearlayoutSearchBox);
        linearlayoutSearchBox.setVisibility(View.VISIBLE);
        searchBox = (EditText) this.findViewById(R.id.editTextSearchBox);
        searchBox.addTextChangedListener(searchWatcher);
        // Assigned before any posted addContacts call can run, since those run on the UI thread
        // after onCreate returns.
        searchBoxLayout = (LinearLayout) findViewById(R.id.SearchBoxLinearLayout);
        
        ImageButton imageButtonCloseSearchBox = (ImageButton)findViewById(R.id.imageButtonCloseSearchBox);
        imageButtonCloseSearchBox.setVisibility(View.GONE);
        imageButtonCloseSearchBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchBox.setText(""); // clearing the text of the search box
			}
		});
    }

	 //  searching contacts when search string changes
	 private TextWatcher searchWatcher = new TextWatcher() {
		 public void afterTextChanged(Editable s) {
		 }
	
		 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		 }
	
		 // The text is stored as adapter.filterText and the list redrawn, leaving matching to the
		 // adapter; until the adapter exists, each keystroke shows a toast instead.
		 public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(adapter != null){
				if (s.toString() != null) {
					adapter.filterText = s.toString();
				} else {
					adapter.filterText = ""; //reset
				}
				adapter.notifyDataSetChanged();
			}
			else{
				Toast.makeText(context, context.getResources().getString(R.string.NoContactToSearch), Toast.LENGTH_LONG).show();
			}
		 }
	    };

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 131:
				// Contacts load only when the first result is a grant; a denial that names a
				// permission shows the denied message, and other request codes go to the
				// superclass.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//  Loading contacts
					loadContacts();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_community_contact_read_contact_permission_denied, Toast.LENGTH_LONG);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
