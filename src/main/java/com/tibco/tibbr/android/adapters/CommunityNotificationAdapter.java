/*
 * Shows one row per Community, giving its unread count and name. Tapping a row's go text opens a
 * confirmation dialog that cannot be cancelled. Its yes button is a RedirectClickListener carrying
 * the community's url and name, and its no button is a DismissClickListener; both receive this
 * adapter.
 */
package com.tibco.tibbr.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.Community;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public final class CommunityNotificationAdapter extends ArrayAdapter<Community> {
	/**
	 * Also read by RedirectClickListener to start the redirect activity.
	 */
	final Context context;
	final int layoutId;
	ArrayList<Community> notifications;
	TibbrUtils fileHelper;
	IRequestDelegate delegate;
	int maxItems = 10;
	public String apiVersion = "1";


	
	/***
	 * Constructor used to instantiate the adapter
	 */
	public CommunityNotificationAdapter(Context context, ArrayList<Community> data, IRequestDelegate delegate) {
		super(context, R.layout.list_row_community_notification, data);
		this.context = context;
		this.layoutId = R.layout.list_row_community_notification;
		// The same list is passed to ArrayAdapter, so changes made through the adapter are seen
		// here.
		notifications = data;
		fileHelper = new TibbrUtils(this.context);
		this.delegate = delegate;

	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A row is inflated only when no view is recycled, and bound to this position every time.
		// The name and url are captured as finals for the click listener.
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutId, parent, false);
		}
		
			final String name = notifications.get(position).name;
			final String url = notifications.get(position).url;
			TextView notification = (TextView) convertView.findViewById(R.id.notificationMessage4);
			TextView go = (TextView) convertView.findViewById(R.id.notificationGoText);
			// For example, an unread count of 3 and the name "Design" display as "3", the
			// notification text, then "Design", joined by single spaces.
			notification.setText(notifications.get(position).unreadCount + " " + context.getResources().getString(R.string.community_new_notification_text) + " " + notifications.get(position).name);
			
			// A new listener is set on every bind, so a recycled row redirects to the community at
			// its current position.
			go.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialog.Builder adb = new AlertDialog.Builder(context);
			         adb.setCancelable(false);
			         // The question ends with the community name and a question mark.
			         adb.setMessage(context.getString(R.string.community_redirect_text) + " " + name
                                    + "?");
			         adb.setPositiveButton(context.getString(R.string.yes_button),  new RedirectClickListener(
                                    CommunityNotificationAdapter.this, url, name));
			         adb.setNegativeButton(context.getString(R.string.no_text_button),  new DismissClickListener(
                                    CommunityNotificationAdapter.this));
			         AlertDialog dialog = adb.create();
			         dialog.show();
				}});

		
		return convertView;	
	}
}
