/*
 * Fills an event row's text views from a Message2's calendar data; the caller assigns the public
 * TextView fields before calling bind.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.widget.TextView;

import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public final class EventViewBinder  {

	public Context context;

	private TibbrUtils formatter;
	AppSettings settings = AppSettings.getInstance();

	public TextView detailView;
	public TextView subtitleView;
	public TextView titleView;
	public TextView bodyView;

	public EventViewBinder(Context context) {

		this.context = context;
		this.formatter = new TibbrUtils(context);

	}
	   
	public final void bind(final Message2 message, final Context context) {

		// Only the context field changes here; formatter keeps the context given to the
		// constructor.
		this.context = context;

		if (message != null) {

			// Synthetic messages write only the formatted calendar date, into bodyView; a null
			// date leaves the view as it was.
			if(message.synthetic == true){

				final String date = message.calendar.date;

				if(date != null){

					final String formattedDate = formatter.formatEventDate(date);
					bodyView.setText(formattedDate);

				}

			}else{

				// On this path each view is optional, and one that was never assigned is skipped.
				if(titleView != null){
					
					titleView.setText(message.calendar.messageContent);

				}
				
				if(bodyView != null){

					bodyView.setText(message.calendar.moreInfo);

				}

				if(detailView != null){

					detailView.setText(message.calendar.location);

				}

			}
		}

	}

}
