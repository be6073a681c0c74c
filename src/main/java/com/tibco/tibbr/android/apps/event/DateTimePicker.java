package com.tibco.tibbr.android.apps.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date-and-time picker dialog of the event editor: one dialog holding a DatePicker and a
 * TimePicker. OK reports the chosen moment to the listener; Cancel reports nothing.
 */
public class DateTimePicker {

	/**
	 * Receives the chosen moment, also split into its parts. monthOfYear is zero-based, hourOfDay
	 * runs 0-23, and amPm is the locale's AM/PM marker.
	 */
	public interface DateTimeSetListener {
		public void onDateTimeSet(Calendar calendar, Date date, int year, String monthName,
				int monthOfYear, int dayOfMonth, String weekDay, int hourOfDay, int minute,
				String amPm);
	}

	/** Whether the time picker shows 24 hours instead of AM/PM. */
	public boolean is24Hour;

	private final Context context;
	private final DateTimeSetListener listener;
	private final Calendar dateTime = Calendar.getInstance();

	public DateTimePicker(Context context, DateTimeSetListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Sets the moment the pickers start from.
	 */
	public void setDateTime(Calendar calendar) {
		dateTime.setTimeInMillis(calendar.getTimeInMillis());
	}

	public void show() {
		final DatePicker datePicker = new DatePicker(context);
		datePicker.init(dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH),
				dateTime.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(is24Hour);
		timePicker.setCurrentHour(dateTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(dateTime.get(Calendar.MINUTE));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);

		new AlertDialog.Builder(context).setView(scrollView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dateTime.set(datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
								timePicker.getCurrentMinute(), 0);
						dateTime.set(Calendar.MILLISECOND, 0);
						Date date = dateTime.getTime();
						Locale locale = Locale.getDefault();
						listener.onDateTimeSet((Calendar) dateTime.clone(), date,
								dateTime.get(Calendar.YEAR),
								new SimpleDateFormat("MMMM", locale).format(date),
								dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH),
								new SimpleDateFormat("EEEE", locale).format(date),
								dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE),
								new SimpleDateFormat("a", locale).format(date));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
