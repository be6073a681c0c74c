/*
 * Shows weekday labels as bold, centered, gray header cells that can never be selected, using the
 * calendar weekday grid cell layout.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tibco.tibbr.android.R;

import java.util.List;

public final class WeekdayAdapter extends ArrayAdapter<String>{

	/**
	 * Static, so changing it recolors the cells of every WeekdayAdapter the next time each one
	 * calls getView.
	 */
	public static int disabledColor = Color.GRAY;

	public WeekdayAdapter(Context context, List<String> weekdays) {
		super(context, R.layout.calendar_weekday_gridcell, weekdays);

		this.context = context;
	}

	Context context;

	@Override
	public final boolean areAllItemsEnabled() {
		// Together with isEnabled this keeps every header cell from reacting to taps or showing
		// selection.
		return false;
	}

	@Override
	public final boolean isEnabled(int position) {
		return false;
	}

	@Override
	public final View getView(int position, View cellLayout, ViewGroup parent) {

		// The base adapter reuses cellLayout when given and sets the item's text, so the layout's
		// root must be a TextView for this cast.
		final TextView text = (TextView) super.getView(position, cellLayout, parent);
		text.setTypeface(null, Typeface.BOLD);
		String textLayout = getItem(position);

		// Example: "Mon" (3 characters) is drawn at 12sp, while "Monday" (6) is drawn at 11sp.
		if(textLayout.length() <= 3){

			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		}else{

			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

		}

		text.setTextColor(disabledColor);

		text.setGravity(Gravity.CENTER);

		return text;

	}
}
