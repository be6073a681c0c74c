/*
 * Holds a month name and year, given directly or parsed from a JSON object whose month, year,
 * start_time and end_time keys become strings, with null or absent keys read as "". formatMonth
 * turns a zero-based month index into the default locale's short month name, or "" outside 0–11.
 */
package com.tibco.tibbr.android.feed;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the detail of a month.
 * 
 * 
 */
public final class DateRange implements Serializable {

	private String startTime;
	private String endTime;

	public String monthName;
	public String year;

	public DateRange(String monthName, String year) {
		this.monthName = monthName;
		this.year = year;
	}

	public DateRange(JSONObject json) {
		try {
			// A null month becomes "" and is then skipped, so monthName stays null rather than "".
			String monthStr = json.isNull("month") ? "" : json.getString("month");
			if (monthStr != null && !monthStr.equalsIgnoreCase("")) {
				int month = Integer.parseInt(monthStr);
				// JSON months are 1-based and formatMonth takes 0-based: "3" becomes 2, which
				// formats as "Mar" in an English locale.
				this.monthName = formatMonth(month - 1);
			}
			this.year = json.isNull("year") ? "" : json.getString("year");
			this.startTime = json.isNull("start_time") ? "" : json.getString("start_time");
			this.endTime = json.isNull("end_time") ? "" : json.getString("end_time");
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Function to format a zero-based month index into its short month name.
	 * 
	 * @param value
	 * @return
	 */
	public static String formatMonth(int value) {
		String monthName = "";
		if (value >= 0 && value < 12) { // index within bound
			try {
				Calendar calendar = Calendar.getInstance();
				// Day 1 is set before the month so the date stays valid: on the 31st, setting
				// February without it would normalize into March and format as "Mar".
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, value);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM");
				simpleDateFormat.setCalendar(calendar);
				monthName = simpleDateFormat.format(calendar.getTime());
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return monthName;
	}

}
