/*
 * Binds one FileResource to a list row: callers assign the public TextView and ImageView fields,
 * then call load for each item. load writes the name, message, date and avatar, then attaches a
 * ProfileOpenListener that reads this holder's context when the avatar is tapped, so the context
 * saved by load is the one that starts the profile screen.
 */
package com.tibco.tibbr.android.views;

import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.R;
import android.view.View;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Shared View Holder for Feed and Following List.
 */
public class ContentViewHolder {

	public final String tag = ContentViewHolder.class.getSimpleName();
	AppSettings prefs = AppSettings.getInstance();

	public Context context = null;
	public TextView nameText = null;
	public TextView messageText = null;
	public TextView timeText = null;
	public TibbrUtils utils;
	public ImageView photo = null;
	private AQuery listener;

	public ContentViewHolder(Context context, AQuery listener) {
		this.context = context;
		this.utils = new TibbrUtils(this.context);
		this.listener = listener;

	}


	/**
	 * Shows one shared file: its title (or file name), the message it came with, its date and the
	 * avatar of the user who shared it; the avatar opens that user's profile.
	 */
	public final void load(Context context, View row, FileResource item, AQuery loader) {
		// Replaced on every load because ProfileOpenListener starts its activity from
		// holder.context at click time.
		this.context = context;
		// An empty title falls back too: title "" with fileName "a.pdf" shows "a.pdf"; nameText
		// has no null check, so it must be assigned.
		String name = item.title != null && item.title.length() > 0 ? item.title : item.fileName;
		nameText.setText(name);
		if (messageText != null) {
			String text = item.formattedMessage != null ? item.formattedMessage : item.description;
			messageText.setText(text != null ? android.text.Html.fromHtml(text) : "");
		}
		if (timeText != null) {
			timeText.setText(item.createdAt != null ? TibbrUtils.formatMessageDate(item.createdAt, context) : "");
		}
		if (photo != null && item.user != null) {
			// The placeholder goes in first, so a recycled row does not keep the previous user's
			// image while the new one loads or when there is no URL.
			photo.setImageResource(R.drawable.ic_missing_people_image_medium);
			if (item.user.profileImageUrl != null) {
				loader.recycle(row).id(photo).image(
						TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(item.user.profileImageUrl, 3)), true, true,
						0, R.drawable.ic_missing_people_image_medium);
			}
			photo.setOnClickListener(new ProfileOpenListener(this, item));
		}
	}
}
