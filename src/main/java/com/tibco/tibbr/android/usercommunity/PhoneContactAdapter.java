/*
 * Binds a list of phone contacts to rows of a picker, hides rows that do not match a filter text,
 * and lets the user toggle a selection mark on each contact. The list given to the constructor
 * serves as the adapter's data and is also kept in the public contacts field, which add and addAll
 * write to directly. The number of selected contacts lives in the static PhoneContactModel.count,
 * which is shared by all rows and capped at 10, and each toggle asks the activity to refresh its
 * selection text.
 */
package com.tibco.tibbr.android.usercommunity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * PhoneContactAdapter is an adapter class which bind data with list view.
 * 
 * 
 */

public final class PhoneContactAdapter extends ArrayAdapter {

	public ArrayList<PhoneContactModel> contacts;
	UserCommunityContactPickerActivity activity;
	public String filterText = "";

	public PhoneContactAdapter(UserCommunityContactPickerActivity activity, ArrayList<PhoneContactModel> contacts) {
		super(activity, R.layout.usercommunity_phone_contact_row, contacts);
		this.activity = activity;
		this.contacts = contacts;
	}

	@Override
	public final void add(Object object) {
		PhoneContactModel pcw = (PhoneContactModel) object;
		contacts.add(pcw);
	}

	@Override
	public final void addAll(Collection collection) {
		contacts.addAll(collection);
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = activity.getLayoutInflater();
		boolean visible = false;
		// A fresh row is inflated on every call and convertView is never reused, so each row's
		// views and click listener belong only to the contact at this position.
		convertView = inflater.inflate(R.layout.usercommunity_phone_contact_row, parent, false);
		final RelativeLayout itemLayout = (RelativeLayout) convertView.findViewById(R.id.llWrapper);
		final PhoneContactModel contact = (PhoneContactModel) this.getItem(position);
		// Case-sensitive substring match on four fields, any of which may be null and is then
		// skipped; an empty filter shows every row.
		if (filterText.length() > 0) {
			if ((contact.primaryName != null && contact.primaryName.contains(filterText))
					|| (contact.secondaryName != null && contact.secondaryName.contains(filterText))
					|| (contact.email != null && contact.email.contains(filterText))
					|| (contact.phoneNumber != null && contact.phoneNumber.contains(filterText))) {
				visible = true;
			} else {
				visible = false;
			}
		} else {
			visible = true;
		}

		ImageView imgView = (ImageView) convertView.findViewById(R.id.phoneContactImage);
		imgView.setImageResource(R.drawable.ic_missing_people_image_medium);
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		TextView tvPhoneNo = (TextView) convertView.findViewById(R.id.phoneNotextView);
		TextView tvEmail = (TextView) convertView.findViewById(R.id.emailIdTextView);
		final ImageView selectImg = (ImageView) itemLayout.findViewById(R.id.SelectImageView);
		
		// Setting the wrapper to GONE filters a row out of view while it keeps its position in the
		// adapter.
		View textLayout = convertView.findViewById(R.id.llWrapper);
		if (visible == true) {
			// visible
			textLayout.setVisibility(View.VISIBLE);
		} else {
			// invisible
			textLayout.setVisibility(View.GONE);
		}

		// The "---" placeholder is written into the model itself, so it stays after this call; the
		// name shown below comes from displayName, not primaryName.
		if (contact.primaryName == null) {
			contact.primaryName = "---";
		}

		if (contact.photo != null) {
			imgView.setImageBitmap(contact.photo);
		}

		tvName.setText(contact.displayName);
		tvPhoneNo.setText(contact.phoneNumber);
		tvEmail.setText(contact.email);

		if (contact.selected == true) {

			selectImg.setBackgroundResource(R.drawable.usercommunity_selected_user);
		} else {
			selectImg.setBackgroundResource(R.drawable.usercommunity_nonselected_user);
		}

		selectImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (contact.selected == true) {
					selectImg.setBackgroundResource(R.drawable.usercommunity_nonselected_user);
					contact.selected = false;
					// The guard stops a deselect from pushing the shared count below zero.
					if (PhoneContactModel.count > 0) {
						PhoneContactModel.count--;
					}

				} else {
					// With count at 9, a tap selects the contact and count becomes 10; at 10, the
					// contact stays unselected and only the toast is shown.
					if (PhoneContactModel.count < 10) {
						selectImg.setBackgroundResource(R.drawable.usercommunity_selected_user);
						contact.selected = true;
						PhoneContactModel.count++;
					} else {
						Toast.makeText(activity, "You can select only 10 contact", Toast.LENGTH_LONG).show();
					}

				}

				activity.updateSelectionText();

			}
		});

		return convertView;

	}

	@Override
	public final void remove(Object object) {
		PhoneContactModel pcw = (PhoneContactModel) object;
		contacts.remove(pcw);
		super.remove(object);
	}
}
