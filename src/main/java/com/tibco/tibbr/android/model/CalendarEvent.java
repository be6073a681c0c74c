package com.tibco.tibbr.android.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * Wrapper class for CalendarEvent object in tibbr.
 */
public final class CalendarEvent implements Serializable {

	public String date;
	public String time;
	public String hour;
	public String normalizedDateTime;

	/** Current user's response to the event */
	public String currentUserStatus = null;

	public ArrayList<User> attendingUsers = new ArrayList<User>();
	public ArrayList<User> mayBeAttendingUsers = new ArrayList<User>();
	public ArrayList<User> notAttendingUsers = new ArrayList<User>();

	public int attendingCount;
	public int notAttendingCount;
	public int mayBeAttendingCount;

	public String duration;
	public int eventId;
	public String location;
	public int messageId;
	public String moreInfo;
	public boolean showGuest;
	public String startDateTime;
	public String messageContent;

	public CalendarEvent() {
		super();
	}

	/**
	 * Only date is set. startDateTime and the derived time fields stay null.
	 */
	public CalendarEvent(String dateString) {
		super();
		this.date = dateString;
	}

	public CalendarEvent(JSONObject jsonData) {
		super();

		try {
			duration = jsonData.isNull("duration") ? "" : jsonData
					.getString("duration");
			eventId = jsonData.isNull("id") ? -1 : jsonData.getInt("id");
			location = jsonData.isNull("location") ? "" : jsonData
					.getString("location");
			messageId = jsonData.isNull("message_id") ? -1 : jsonData
					.getInt("message_id");
			moreInfo = jsonData.isNull("more_info") ? "" : jsonData
					.getString("more_info");
			showGuest = jsonData.isNull("show_guest") ? false : jsonData
					.getBoolean("show_guest");
			// A missing start_date_time passes "", for which setStartDateTime sets only an empty
			// date and leaves the time fields null.
			setStartDateTime(jsonData.isNull("start_date_time") ? ""
					: jsonData.getString("start_date_time"));
			messageContent = jsonData.isNull("message_content") ? ""
					: jsonData.getString("message_content");

			if (!jsonData.isNull("calendar_users")) {
				JSONArray calendarUsers = jsonData
						.getJSONArray("calendar_users");
				for (int i = 0; i < calendarUsers.length(); i++) {

					String status = calendarUsers.getJSONObject(i).isNull(
							"status") ? null : calendarUsers.getJSONObject(i)
							.getString("status");
					int userId = calendarUsers.getJSONObject(i)
							.isNull("user_id") ? -1 : calendarUsers
							.getJSONObject(i).getInt("user_id");
					// Entries without a status are skipped entirely. A status other than the three
					// below only sets currentUserStatus for the logged-in user. Each listed entry
					// must carry a "user" object, or the JSONException stops all later parsing and
					// the counts stay 0.
					if (status != null) {
						if (userId == AppSettings.getLoggedInUserIdDefault()) {
							currentUserStatus = status;
						}
						if (status.equalsIgnoreCase("attending")) {
							User u = new User(calendarUsers.getJSONObject(i)
									.getJSONObject("user"));
							attendingUsers.add(u);
						} else if (status
								.equalsIgnoreCase("may_be_attending")) {
							User u = new User(calendarUsers.getJSONObject(i)
									.getJSONObject("user"));
							mayBeAttendingUsers.add(u);
						} else if (status
								.equalsIgnoreCase("not_attending")) {
							User u = new User(calendarUsers.getJSONObject(i)
									.getJSONObject("user"));
							notAttendingUsers.add(u);
						}
					}

				}
			}
			String statusTemp = null;
			// Runs after the loop, so a non-empty top-level current_user_status overrides the one
			// taken from calendar_users.
			if (!jsonData.isNull("current_user_status")) {
				statusTemp = jsonData.isNull("current_user_status") ? null
						: jsonData.getString("current_user_status");
				if (statusTemp != null && statusTemp.length() > 0) {
					currentUserStatus = statusTemp;
				}
			}

			attendingCount = jsonData.isNull("attending_count") ? -1 : jsonData
					.getInt("attending_count");
			notAttendingCount = jsonData.isNull("not_attending_count") ? -1
					: jsonData.getInt("not_attending_count");
			mayBeAttendingCount = jsonData.isNull("may_be_attending_count") ? -1
					: jsonData.getInt("may_be_attending_count");

			// Server counts win, and only a missing count (-1) falls back to the list size. The
			// lists are created at declaration, so they are never null here.
			if (attendingCount < 0 && attendingUsers != null) {
				attendingCount = attendingUsers.size();
			}
			if (mayBeAttendingCount < 0 && mayBeAttendingUsers != null) {
				mayBeAttendingCount = mayBeAttendingUsers.size();
			}
			if (notAttendingCount < 0 && notAttendingUsers != null) {
				notAttendingCount = notAttendingUsers.size();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the duration.
	 * 
	 * @return the duration
	 */
	public String getDuration() {
		return duration;
	}

	/**
	 * Sets the start date time.
	 * 
	 * @param startDateTime
	 *            the new start date time
	 */
	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;

		// Requires a "T" between date and time, and at least two colons in the time part. For a
		// time part "09:30:00Z", time is "09:30", hour is "09" and normalizedDateTime is date +
		// "T09:30". Without a "T", only date is set and the time fields are left as they are.
		// With fewer than two colons, substring(0, -1) throws.
		String[] dateTime = startDateTime.split("T", 2);
		date = dateTime[0];
		if (dateTime.length < 2) {
			return;
		}

		String timeString = dateTime[1];
		// Cuts at the second colon, dropping seconds and any zone suffix.
		time = timeString.substring(0, timeString.indexOf(':',
				timeString.indexOf(':') + 1));

		String[] hourString = time.split(":", 2);
		hour = hourString[0];
		this.normalizedDateTime = date + "T" + time;
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	public int getId() {
		return eventId;
	}

	/**
	 * Gets the location.
	 * 
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Gets the more info.
	 * 
	 * @return the more info
	 */
	public String getMoreInfo() {
		return moreInfo;
	}

	/**
	 * Gets the guests should be shown. Whether or not to show the guest list.
	 *
	 * @return show guest
	 */
	public boolean getShowGuest() {
		return showGuest;
	}

	/**
	 * Gets the start date time.
	 * 
	 * @return the start date time
	 */
	public String getStartDateTime() {
		return startDateTime;
	}

	/**
	 * Gets the current user's response to the Calendar Event.
	 * 
	 * @return the response
	 */
	public String getCurrentUserStatus() {
		return currentUserStatus;
	}
}
