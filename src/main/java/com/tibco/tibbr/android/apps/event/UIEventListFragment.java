/*
 * Shows a month calendar grid as the header of an event list, fills that list from the tibbr
 * server and from the user's Google calendars, and attaches picked or captured files to a post
 * being written. Loading starts in onActivityCreated with a network check. onNetworkChecked then
 * starts an EventListLoader, and onRequestFinished either runs CalendarEventsTask for Google
 * events or reloads at once; both paths end in requestReload, whose handler message merges, sorts
 * and shows the results. Tapping a day in CalendarGridAdapter runs the same chain for a single
 * date. Server items, Google events and the merged list live in fields shared by the handler, the
 * task and addGoogleEvents, and a broadcast new post is merged into the cached lists the same way.
 */
package com.tibco.tibbr.android.apps.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.CalendarEvent;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.MessagePostComponent;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own list delegate, network checker and request delegate, so the loader,
 * NetworkCheckTask and EventMessageAdapter all report back into this fragment.
 */
public class UIEventListFragment extends Fragment implements
		GestureOverlayView.OnGesturePerformedListener, View.OnClickListener, IListDelegate, INetChecker,
		IRequestDelegate {

	/**Global variables declaration section*/
	Context context = null;
	/**
	 * Reported through isRefreshing; clearRefreshing and the See more button reset it before
	 * another page is asked for.
	 */
	boolean isLoading = false;
	/**
	 * Target of every onActivityResult branch that adds a file, a hashtag, a mention or dictated
	 * text to the post being written.
	 */
	private MessagePostComponent postComponent;
	RelativeLayout fullLoadingView;
	/**
	 * Today as yyyy-MM-dd, set in onActivityCreated; goes into every server URL built in
	 * onNetworkChecked and into each EventMessageAdapter.
	 */
	String selectedDate;

	// Shows the auto-checking dialog on the next onResume, where it is reset.
	public static Boolean showAutoCheckDialog = false;
	/**
	 * Holds the message opened in the detail screen, keyed by its id.
	 */
	public static HashMap selectedMessageMap = new HashMap<Integer, Message2>();

	/**
	 * Pattern for the month title; onCreateView replaces it with a string resource, and being
	 * static the new pattern applies to every instance.
	 */
	private static String dateHeaderFormat = "MMMM yyyy";
	private TextView currentMonthView;
	private ImageView prevMonthButton;
	private ImageView nextMonthButton;
	private GridView calendarGrid;
	private CalendarGridAdapter calendarAdapter;
	/**
	 * Moved to the first day of the shown month by showMonth; its time feeds the month title.
	 */
	private Calendar calendar;
	/**
	 * currentMonth is 1-based (1 to 12), unlike Calendar.MONTH, and onClick wraps it together with
	 * currentYear.
	 */
	@SuppressLint("NewApi")
	private int currentMonth;
	@SuppressLint("NewApi")
	private int currentYear;
	private final DateFormat dateFormat = new DateFormat();
	private View calendarHeaderView = null;
	/**
	 * Static fields are initialised before instance fields, so this reads 1 and the weekday shift
	 * baseMonth - initialMonthOffset starts at 0.
	 */
	protected int baseMonth = initialMonthOffset;
	public static int initialMonthOffset = 1;

	/**
	 * searchType and searchId come from the fragment arguments; they pick the server search URL in
	 * onNetworkChecked and are passed to the adapter.
	 */
	private String searchType;
	int searchId;
	private GestureLibrary gestureLibrary;

	ExifInterface exifInterface;
	Bitmap sourceBitmap;
	Bitmap rotatedBitmap;
	File imageFile;
	FileOutputStream imageOutputStream;

	/**
	 * Latest server request; replaced on each day tap and network check, and the reload handler
	 * reads its items when message 10 arrives.
	 */
	private EventListLoader eventRequest;
	private EventMessageAdapter eventAdapter;

	ListView listView;
	com.google.api.services.calendar.Calendar calendarService;
	private GoogleAccountCredential credential;
	int totalEntries;
	String timeZone;
	public TextView loadingText;
	private RelativeLayout loadingContainer, customMessageContainer, emptyView;
	private ViewSwitcher footerSwitcher;
	private Button seeMoreButton;
	/**
	 * Date of the tapped grid cell as yyyy-MM-dd; null until a day is tapped, then used as the
	 * one-day Google filter after a date search.
	 */
	String selectedDateString = null;
	ArrayList<Message2> pendingMessages;
	/**
	 * A list of all messages in the list.
	 */
	private ArrayList<Message2> allMessages = new ArrayList<Message2>();
	/**
	 * Google events collected by addGoogleEvents across all accounts; cleared on each day tap
	 * before the new fetch.
	 */
	private ArrayList<Message2> newMessages = new ArrayList<Message2>();

	/**
	 * Messages fetched from the server; newly posted messages are merged into
	 * this set before the adapter is rebuilt.
	 */
	private ArrayList<Message2> cachedMessages = new ArrayList<Message2>();
	/**
	 * Copy of the Google events, merged with the server messages when the
	 * adapter is rebuilt.
	 */
	private ArrayList<Message2> cachedNewMessages = new ArrayList<Message2>();

	/**
	 * what code for a new post; it differs from the reload code 10 so handleMessage can tell the
	 * two apart.
	 */
	private int newMessageWhat = 4;
	/**
	 * Row last tapped; onActivityResult writes the returned reply count into it and removeReceiver
	 * removes it from the adapter.
	 */
	public static Message2 selectedMessage;
	/**
	 * Sort order passed to the adapter.
	 */
	int sortId = 1;

	/**
	 * Formats the present instant with its zone offset (pattern XXX gives +05:30 or Z) and parses
	 * that into a Google DateTime, which CalendarEventsTask uses as the lower bound when no day is
	 * chosen.
	 */
	@SuppressLint("NewApi")
	public static DateTime currentDateTime() {
		Calendar cal = Calendar.getInstance();
		String sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(cal
				.getTime());
		DateTime dateTime = new DateTime(sdf);
		return dateTime;
	}

	/** Global instance of the HTTP transport. **/
	private final HttpTransport httpTransport = new NetHttpTransport();

	/** Global instance of the JSON factory. */
	private final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

	/**
	 * The selected Google calendar ids.
	 */
	private ArrayList<String> googleCalendarIds = new ArrayList<String>();

	/**
	 * Turns a broadcast post into a handler message so the merge runs on the handler's thread; the
	 * extra messageModel must hold a Message2 for the cast to succeed.
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Message msg = new Message();
			msg.what = newMessageWhat;
			Bundle bundle = new Bundle();
			bundle = intent.getExtras();
			msg.obj = (Message2) bundle.get("messageModel");
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Body of homeRefreshReceiver, which thus ignores refresh broadcasts.
	 */
	public static void doNothing(){
	}

	/**
	 * Each cell is a string day-COLOUR-MonthName-year, for example 25-GREY-February-YYYY, built
	 * once by printMonth and split again in getView; a new adapter is made for every month shown.
	 */
	public final class CalendarGridAdapter extends BaseAdapter implements
			View.OnClickListener {
		// Days in Current Month
		private int daysInCurrentMonth;
		// Days Of Week
		private final String[] dayNames = { "Sun", "Mon", "Tue", "Wed", "Thu",
				"Fri", "Sat" };
		// Names Of Current Month
		private final String[] monthNames = { "January", "February", "March",
				"April", "May", "June", "July", "August", "September",
				"October", "November", "December" };
		// Days in each month
		private final int[] daysInMonthArray = { 31, 28, 31, 30, 31, 30, 31,
				31, 30, 31, 30, 31 };
		/**
		 * Parses the day-Month-year tag only for the debug log at the end of onClick.
		 */
		private final SimpleDateFormat dateParser = new SimpleDateFormat(
				"dd-MMM-yyyy");
		private final Context ctx;
		private final List<String> cells;
		private final HashMap<String, Integer> markedDays;

		// Constructor
		public CalendarGridAdapter(Context context, int month, int year) {
			ctx = context;
			cells = new ArrayList<String>();
			Log.d("GridCellAdapter", "==> Passed in Date FOR Month: " + month + " "
					+ "Year: " + year);
			Calendar calendar = Calendar.getInstance();
			// todayDay must be read before printMonth runs, since printMonth compares each day of
			// the month with it to mark today BLUE.
			todayDay = calendar.get(Calendar.DAY_OF_MONTH);
			todayWeekday = calendar.get(Calendar.DAY_OF_WEEK);
			Log.d("GridCellAdapter", "New Calendar:= " + calendar.getTime().toString());
			Log.d("GridCellAdapter", "CurrentDayOfWeek :" + todayWeekday);
			Log.d("GridCellAdapter", "CurrentDayOfMonth :" + todayDay);
			// Print Month
			printMonth(month, year);
			markedDays = new HashMap<String, Integer>();
		}

		private int todayWeekday;
		private int todayDay;
		private Button selectedButton;
		private Button dayButton;

		/**
		 * Puts the plain border back on the previously selected button and the selected border on
		 * the new one, so at most one bound cell looks selected.
		 */
		@SuppressLint("ResourceAsColor")
		private View highlightCell(final Button selectedCell) {
			if (selectedButton != null) {
				selectedButton.setBackgroundColor(getResources().getColor(
						R.color.white));
				selectedButton.setBackground(getResources().getDrawable(
						R.drawable.calendar_grid_border));
			}
			selectedButton = selectedCell;
			selectedButton.setBackgroundColor(getResources().getColor(
					R.color.blue_public));
			selectedButton.setBackground(getResources().getDrawable(
					R.drawable.calendar_grid_border_selected));
			return selectedCell;
		}

		/*
		 * Builds the cell list for the given month, padded with days of the
		 * neighbouring months.
		 */
		private void printMonth(int mm, int yy) {
			// Builds cells in three runs: grey days that end the previous month and fill the week
			// before day 1, the month's own days, then grey days of the next month.
			Log.d("GridCellAdapter", "==> printMonth: mm: " + mm + " yy: " + yy);
			// mm is 1-based, so both arrays are read at mm - 1; the February entry of 28 is raised
			// for leap years further down.
			String currentMonthName = monthNames[mm - 1];
			daysInCurrentMonth = daysInMonthArray[mm - 1];
			Log.d("GridCellAdapter", "Current Month:  " + monthNames[mm - 1]
					+ " having " + daysInCurrentMonth + " days.");
			// First day of the shown month, used for its weekday and for the leap-year test.
			GregorianCalendar cal = new GregorianCalendar(yy, mm - 1, 1);
			Log.d("GridCellAdapter", "Gregorian Calendar:= " + cal.getTime().toString());
			int currentMonth = mm - 1;
			int previousMonth = 0;
			int nextMonth = 0;
			int prevMonthMax = 0;
			int prevYear = yy;
			int nextYear = yy;
			// Previous Month
			if (currentMonth == 11) {
				// December (index 11): the previous month is November of the same year, the next
				// is January of yy + 1.
				previousMonth = currentMonth - 1;
				prevMonthMax = daysInMonthArray[previousMonth];
				nextMonth = 0;
				nextYear++;
				Log.d("GridCellAdapter", "*->PrevYear: " + prevYear + " PrevMonth:"
						+ previousMonth + " NextMonth: " + nextMonth + " NextYear: "
						+ nextYear);
			} else if (currentMonth == 0) {
				// January: the previous month is December of yy - 1, while the next month keeps
				// year yy.
				previousMonth = 11;
				prevMonthMax = daysInMonthArray[previousMonth];
				nextMonth = 1;
				prevYear--;
				Log.d("GridCellAdapter", "**--> PrevYear: " + prevYear + " PrevMonth:"
						+ previousMonth + " NextMonth: " + nextMonth + " NextYear: "
						+ nextYear);
			} else {
				// Any other month has both neighbours in year yy.
				previousMonth = currentMonth - 1;
				nextMonth = currentMonth + 1;
				prevMonthMax = daysInMonthArray[previousMonth];
				Log.d("GridCellAdapter", "***---> PrevYear: " + prevYear + " PrevMonth:"
						+ previousMonth + " NextMonth: " + nextMonth + " NextYear: "
						+ nextYear);
			}
			// Local variables
			int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so currentWeekDay runs 0 to 6 and equals the
			// number of grey cells before day 1 in a grid that starts on Sunday.
			Log.d("GridCellAdapter", "Week Day:" + currentWeekDay + " is "
					+ getWeekDayAsString(currentWeekDay));
			Log.d("GridCellAdapter", "No. Trailing space to Add: " + currentWeekDay);
			Log.d("GridCellAdapter", "No. of Days in Previous Month: " + prevMonthMax);
			// In a leap year February gets 29 days, either as the shown month (mm 2) or as the
			// previous month of March (mm 3).
			int today = cal.get(Calendar.YEAR);
			if (cal.isLeapYear(today)) {
				if (mm == 2) {
					++daysInCurrentMonth;
				} else if (mm == 3)
					++prevMonthMax;
			}
			// Trailing Month days
			for (int i = 0; i < currentWeekDay; i++) {
				Log.d("GridCellAdapter", "PREV MONTH:= " + previousMonth + " => "
						+ monthNames[previousMonth] + " " + String.valueOf((prevMonthMax - currentWeekDay + 1) + i));
				// The numbers count up to the previous month's last day: if day 1 is a Friday
				// (currentWeekDay 5) and that month has 29 days, i from 0 to 4 gives 25, 26, 27,
				// 28 and 29.
				cells.add(String.valueOf(prevMonthMax - currentWeekDay + 1 + i)
						+ "-GREY-" + monthNames[previousMonth] + "-" + prevYear);
			}

			// Current Month Days
			for (int i = 1; i <= daysInCurrentMonth; i++) {
				Log.d(currentMonthName, String.valueOf(i) + " " + monthNames[mm - 1] + " " + yy);
				// A day is marked BLUE only when day, month and year all match the current date;
				// every other day of the shown month is WHITE.
				if (i == todayDay && mm - 1 == Calendar.getInstance().get(Calendar.MONTH)
						&& yy == Calendar.getInstance().get(Calendar.YEAR)) {
					cells.add(String.valueOf(i) + "-BLUE-" + monthNames[mm - 1] + "-"
							+ yy);
				} else {
					cells.add(String.valueOf(i) + "-WHITE-" + monthNames[mm - 1] + "-"
							+ yy);
				}
			}

			// Leading Month days
			for (int i = 0; i < cells.size() % 7; i++) {
				Log.d("GridCellAdapter", "NEXT MONTH:= " + monthNames[nextMonth]);
				// Next-month days are numbered from 1 and drawn grey.
				cells.add(String.valueOf(i + 1) + "-GREY" + "-" + monthNames[nextMonth]
						+ "-" + nextYear);
			}
		}

		/**
		 * dayOfWeek is 0-based from Sunday; only the log in printMonth uses it.
		 */
		private String getWeekDayAsString(int dayOfWeek) {
			return dayNames[dayOfWeek];
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public Object getItem(int position) {
			return cells.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// calendar view!
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.calendar_gridcell, parent,
						false);
			}
			// Get a reference to the Day gridcell
			dayButton = (Button) convertView.findViewById(R.id.calendar_day_gridcell);
			// The adapter handles the tap itself and reads the date back from the tag set below.
			dayButton.setOnClickListener(this);

			Log.d("GridCellAdapter", "Current Day: " + todayDay);
			// Splitting on - gives day, colour, month name and year; the tag drops the colour so
			// onClick can parse day-Month-year.
			String[] day_color = cells.get(position).split("-");
			String theDay = day_color[0];
			String theMonth = day_color[2];
			String theYear = day_color[3];

			if ((!markedDays.isEmpty()) && (markedDays != null)) {
				if (markedDays.containsKey(theDay)) {
					markedDays.get(theDay);
				}
			}
			// Set the Day GridCell
			dayButton.setText(theDay);
			dayButton.setTag(theDay + "-" + theMonth + "-" + theYear);
			if (day_color[1].equals("GREY")) {
				dayButton.setTextColor(Color.GRAY);
			}
			if (day_color[1].equals("WHITE")) {
				dayButton.setTextColor(getResources().getColor(R.color.white));
			}
			// Today's cell becomes the selection each time it is bound, so rebinding it while
			// scrolling makes it the selected button again.
			if (day_color[1].equals("BLUE")) {
				dayButton.setTextColor(getResources().getColor(R.color.white));
				dayButton.setBackgroundColor(getResources().getColor(
						R.color.blue_public));
				selectedButton = dayButton;
				highlightCell(dayButton);
			}
			return convertView;
		}

		/**
		 * Turns a tapped cell into a one-day search: the tag is parsed and rewritten as
		 * yyyy-MM-dd, the list and both message lists are emptied, and a server request tagged
		 * tibbrEventForADate is started, after which onRequestFinished fetches Google events for
		 * that day.
		 */
		@SuppressLint({"SimpleDateFormat", "ShowToast"})
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View view) {
			Button currentButton = (Button) view;
			final String date_month_year = (String) view.getTag();
			highlightCell(currentButton);
			Toast.makeText(context, "Selected: " + date_month_year,
					Toast.LENGTH_LONG);

			// MMMMMMM with Locale.US reads the full English month names taken from monthNames in
			// any device locale; yyyy-MM-dd then gives the form the server URL and the Google date
			// filter expect.
			final SimpleDateFormat inputFormat = new SimpleDateFormat(
					"dd-MMMMMMM-yyyy", Locale.US);
			Date date1 = null;
			try {
				date1 = inputFormat.parse(date_month_year);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			inputFormat.applyPattern("yyyy-MM-dd");
			selectedDateString = inputFormat.format(date1);
			listView.invalidate();
			eventAdapter.clear();
			eventAdapter.notifyDataSetChanged();
			fullLoadingView.setVisibility(View.VISIBLE);
			// Both lists are cleared so the next reload shows only this day's server items and
			// Google events.
			allMessages.clear();
			newMessages.clear();
			eventRequest = new EventListLoader(context, UIEventListFragment.this);
			String url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarDateSearchUrl(
					AppSettings.getLoggedInUserId(), selectedDateString));
			eventRequest.delegate = UIEventListFragment.this;
			eventRequest.allowUntrustedCerts = false;
			eventRequest.delegate = UIEventListFragment.this;
			eventRequest.execute(url, "tibbrEventForADate",
					"TIBBR_EVENT_MESSAGES");
			Log.e("Selected date", date_month_year);
			try {
				Date parsedDate = dateParser.parse(date_month_year);
				Log.d("GridCellAdapter", "Parsed Date: "
						+ parsedDate.toString());

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Formats seven consecutive days from a fixed base date with pattern EEE in the default locale
	 * and upper-cases them, giving short localised names for the weekday header grid.
	 */
	private ArrayList<String> buildWeekdayNames() {
		final SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE",
				Locale.getDefault());
		hirondelle.date4j.DateTime baseDate = new hirondelle.date4j.DateTime(2013, 2, 17, 0, 0, 0, 0);
		final ArrayList<String> weekdays = new ArrayList<String>();
		// With the default offset 0 the first name is that of the base date; each unit added to
		// baseMonth rotates the list by one day.
		baseDate = baseDate.plusDays(0 + (baseMonth - initialMonthOffset));
		for (int day = 0; day < 7; day++) {
			String dayText = weekdayNameFormat.format(EventDateUtils.buildDate(baseDate))
					.toUpperCase();
			weekdays.add(dayText);
			baseDate = baseDate.plusDays(1);
		}

		return weekdays;
	}

	/**
	 * Replaces the grid adapter with one for the 1-based month and year and updates the title;
	 * month - 1 converts to Calendar's 0-based month.
	 */
	private void showMonth(int month, int year) {
		calendarAdapter = new CalendarGridAdapter(getActivity().getApplicationContext(),
				month, year);
		calendar.set(year, month - 1, 1);
		currentMonthView.setText(DateFormat.format(dateHeaderFormat,
				calendar.getTime()));
		calendarAdapter.notifyDataSetChanged();
		calendarGrid.setAdapter(calendarAdapter);

	}

	/**
	 * @description rotates the image by the angle its EXIF orientation
	 * requires, saves it to a copy in the cache and adds it to the media store.
	 * @param filePath path of the image
	 * @return the path of the rotated copy, or filePath when nothing was rotated
	 */
	private String rotateImageIfNeeded(String filePath)
	{
		 // Only EXIF orientations 3, 6 and 8 lead to a rotated copy; any other value, or an
		 // IOException, returns filePath unchanged.
		 try {
			exifInterface = new ExifInterface(filePath.toString());
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == 3
						|| orientation == 8
						|| orientation == 6) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 8 decodes at one eighth of the width and height, so the copy is
					// much smaller than the source.
					options.inSampleSize = 8;
					options.inScaled = true;
					sourceBitmap = BitmapFactory
							.decodeFile(filePath, options);
					Matrix matrix = new Matrix();
					// 3 turns by 180 degrees, 8 by 270 and 6 by 90, the angles matching those
					// orientation values.
					matrix.postRotate(orientation == 3 ? 180 : orientation == 8 ? 270 : 90);
					rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
							sourceBitmap.getWidth(),
							sourceBitmap.getHeight(), matrix, true);
					// The copy goes into the app cache under the source's file name, so a later
					// image with the same name overwrites it.
					imageFile = new File(context.getCacheDir(), new File(filePath).getName());
					imageOutputStream = new FileOutputStream(imageFile);
					// close sits in finally so the stream is released even if compress or flush
					// throws.
					try {
					rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							imageOutputStream);
					imageOutputStream.flush();
					} finally {
					imageOutputStream.close();
					}
					// The copy is also inserted into the media store with its file name as both
					// title and description.
					android.provider.MediaStore.Images.Media
							.insertImage(context.getContentResolver(), imageFile
									.getAbsolutePath(), imageFile.getName(),
									imageFile.getName());
					return imageFile.getAbsolutePath();
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePath;
	}
	
	// Loads the Google Calendar events of the selected accounts, or reloads
	// the list directly when no account is configured.
	private  void loadGoogleEvents(String timeMin, String dateString) {
		// With at least one account the task fetches and its onPostExecute reloads; otherwise the
		// reload is asked for at once, so the list is built either way.
		if (googleCalendarIds.size() > 0) {
			CalendarEventsTask calendarEventsTask = new CalendarEventsTask(UIEventListFragment.this, this, timeMin, dateString);
			calendarEventsTask .execute("googleEvent");
		} else {
			requestReload();
		}
	}

	/**
	 * Only inflates views and reads arguments; the header is inflated against listView for its
	 * layout params but added to the list later in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// message list view
		View listViewHolder = inflater.inflate(
				R.layout.view_event_list_messages, container, false);

		this.listView = (ListView) listViewHolder.findViewById(android.R.id.list);

		// calendar view header binding
		calendarHeaderView = inflater.inflate(
				R.layout.my_calendar_view, listView, false);
		// The arguments must hold searchType, since onNetworkChecked and onRequestFinished call
		// methods on it.
		searchType = getArguments().getString("searchType");
		searchId = getArguments().getInt("searchID");
		context = getActivity();
		dateHeaderFormat = context.getResources().getString(R.string.date_format_text_calendar_header);
		storageHelper = new TibbrUtils(context);
		return listViewHolder;
	}

	/**
	 * Dispatches on requestCode: 11 brings a reply count back from a detail screen, 1, 2, 3 and 4
	 * attach a file to postComponent, 64 inserts a hashtag or mention, and 5 puts recognised
	 * speech into the editor.
	 */
	@Override
	@SuppressWarnings("static-access")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 11) {
			// -1 marks a missing extra; only a count of 0 or more is written back, and only when a
			// row was tapped.
			int replyCount = data.getIntExtra("replyCount", -1);
			if (selectedMessage != null && replyCount >= 0) {
				selectedMessage.repliesCount = replyCount;
				eventAdapter.notifyDataSetChanged();
			}
		}
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {
			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);

			if (data.hasExtra("fileName") && data.hasExtra("filePath")) {
				String fileName = data.getStringExtra("fileName");
				String filePath = data.getStringExtra("filePath");
				// The test is a substring match on the name, so any name containing jpg, png, jpeg
				// or gif counts as an image and may be rotated.
				if(fileName.contains("jpg") || fileName.contains("png") ||
						fileName.contains("jpeg") || fileName.contains("gif"))
				{
					filePath = rotateImageIfNeeded(filePath);
				}
				postComponent.setFileName(fileName);
				postComponent.setMessageNote(filePath);
				// Only this branch passes true to attachFile; the gallery, camera and video
				// branches pass false.
				postComponent.attachFile(true);

			}
		}
		// to handle galary intent and get the selected image path.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);
			Uri selectedImageUri = data.getData();

			if (selectedImageUri != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// Resolves the content Uri to a file path through the DATA column of the media
				// store.
				Cursor cursor = getActivity().managedQuery(
						selectedImageUri, filePathColumn, null, null, null);
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(filePathColumn[0]);
					cursor.moveToNext();

					if (!cursor.isNull(column_index)) {
						String selectedImagePath = cursor.getString(column_index);
						// The substring starts at the last slash, so the name keeps it: for
						// /sdcard/DCIM/a.jpg it is /a.jpg.
						String fileName = selectedImagePath
								.substring(selectedImagePath.lastIndexOf("/"),
										selectedImagePath.length());
						selectedImagePath = rotateImageIfNeeded(selectedImagePath);

						postComponent.setFileName(fileName);
						postComponent.setMessageNote(selectedImagePath);
						postComponent.attachFile(false);
					}
				} else {
					Toast.makeText(
							getActivity(),
							context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Runs for every result code of request 2: success attaches the file behind
		// MessagePostComponent.attachmentUri, cancel deletes that entry, and each outcome ends
		// with finishActivity(2).
		if (requestCode == 2) {
			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);
			if (resultCode == Activity.RESULT_OK) {
				if (MessagePostComponent.attachmentUri != null) {
					String selectedImagePath = TibbrUtils
							.getPathFromUri(
									MessagePostComponent.attachmentUri,
									getActivity());
					String fileName = selectedImagePath
							.substring(selectedImagePath
									.lastIndexOf("/"), selectedImagePath
									.length());
					selectedImagePath = rotateImageIfNeeded(selectedImagePath);

					postComponent.setFileName(fileName);
					postComponent.setMessageNote(selectedImagePath);
					postComponent.attachFile(false);
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				// User cancelled the image capture
				if (MessagePostComponent.attachmentUri != null) {
					getActivity().getContentResolver().delete(
							MessagePostComponent.attachmentUri,
							null, null);
				}
				Toast.makeText(
						getActivity(),
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				// Image capture failed, advise user
				getActivity().getContentResolver().delete(
						MessagePostComponent.attachmentUri,
						null, null);
				Toast.makeText(
						getActivity(),
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			getActivity().finishActivity(2);
		}

		// Video results are attached as they are, with no rotation step.
		if (requestCode == 4) {
			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);
			if (resultCode == Activity.RESULT_OK) {
				if (data.getData() != null) {
					final String path = TibbrUtils
							.getRealPathFromUri(
									data.getData(), getActivity());
					String fileName = path.substring(path
							.lastIndexOf("/"), path.length());
				
					postComponent.setFileName(fileName);
					postComponent.setMessageNote(path);
					postComponent.attachFile(false);

				} else {
					Toast.makeText(
							getActivity(),
							getString(R.string.video_path_error_error_text),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				// Video capture failed, advise user
				Toast.makeText(
						getActivity(),
						getString(R.string.video_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			getActivity().finishActivity(4);
		}
		/**
		 * checking the user action whether it has been selected from mention
		 * and hashTag activity or not.
		 */
		if (resultCode == Activity.RESULT_OK && requestCode == 64) {
			if (data != null) {
				// isHashTag chooses between the two inserts; a mention also carries an id, a type
				// and whether its scope is private.
				if (data.getBooleanExtra("isHashTag", false)) {
					String selectedHashTag = data.getStringExtra("username");
					postComponent.insertHashTag(selectedHashTag);
					// Hide keyboard
					InputMethodManager in = (InputMethodManager) context
							.getSystemService(context.INPUT_METHOD_SERVICE);
					in.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

				} else {
					int id = data.getIntExtra("id", 0);
					String type = data.getStringExtra("type");
					String name = data.getStringExtra("username");
					boolean isScopePrivate = data.getBooleanExtra(
							"isScopePrivate", false);
					postComponent.insertMention(id, name, type,
							isScopePrivate);
					// Hide keyboard
					InputMethodManager in = (InputMethodManager) context
							.getSystemService(context.INPUT_METHOD_SERVICE);
					in.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
				}
			}
		}

		if (resultCode == Activity.RESULT_OK && requestCode == 5) {
			if (data != null) {
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The first entry is the recogniser's best match.
				String text = matches.get(0);
				postComponent.messageEditor.setText(text);
			}
		}

	}

	/**
	 * Sets up the calendar header, list footer and state, then starts loading with a network
	 * check; header and footer are added here, before the reload handler gives the list its
	 * adapter, which older platform versions require.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// calendar
		calendar = Calendar.getInstance(Locale.getDefault());
		// Calendar.MONTH is 0-based; adding 1 gives the 1-based month CalendarGridAdapter expects.
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentYear = calendar.get(Calendar.YEAR);
		Log.d("UIEventMessageScreen2", "Calendar Instance:= " + "Month: "
				+ +currentMonth + " " + "Year: " + currentYear);
		// Add header views
		prevMonthButton = (ImageView) calendarHeaderView
				.findViewById(R.id.prevMonth);
		prevMonthButton.setOnClickListener(this);

		currentMonthView = (TextView) calendarHeaderView
				.findViewById(R.id.currentMonth);
		currentMonthView.setText(DateFormat.format(dateHeaderFormat,
				calendar.getTime()));

		nextMonthButton = (ImageView) calendarHeaderView
				.findViewById(R.id.nextMonth);
		nextMonthButton.setOnClickListener(this);

		calendarGrid = (GridView) calendarHeaderView
				.findViewById(R.id.calendar);

		// Initialised
		calendarAdapter = new CalendarGridAdapter(getActivity()
				.getApplicationContext(), currentMonth, currentYear);
		calendarAdapter.notifyDataSetChanged();
		calendarGrid.setAdapter(calendarAdapter);
		GridView gridView = (GridView) calendarHeaderView
				.findViewById(R.id.weekday_gridview);
		gridView.setAdapter(new WeekdayAdapter(this.getActivity(),
				buildWeekdayNames()));
		listView.addHeaderView(calendarHeaderView, null, false);
		/** google account ids used to fetch google events **/
		Set<String> googleIds = AppSettings.getGoogleAccountSet();
		// The stored set is copied before iterating, so googleCalendarIds holds each account once,
		// in the set's iteration order.
		HashSet<String> hashSet = new HashSet<String>(googleIds);
		Iterator<String> iterator = hashSet.iterator();

		while (iterator.hasNext()) {
			googleCalendarIds.add(iterator.next());
		}

		// load view initialized

		emptyView = (RelativeLayout) getView().findViewById(R.id.loading_view_container);

		loadingContainer = (RelativeLayout) getActivity().findViewById(
				R.id.loadingContainer);
		loadingText = (TextView) getActivity().findViewById(R.id.loadingText);
		// hide the loading container, should be called after
		// creating variable above
		loadingContainer.setVisibility(View.GONE);
		// The full-screen loading view stays visible until the reload handler or onRequestFailed
		// hides it.
		fullLoadingView = (RelativeLayout) getActivity().findViewById(
				R.id.fullLoadingViewContainer);
		fullLoadingView.setVisibility(View.VISIBLE);

		// empty table view
		EmptyListHelper emptyView = new EmptyListHelper(context);
		seeMoreButton = (Button) View.inflate(context,R.layout.view_see_more, null);
		seeMoreButton.setTag("seeMore");
		View progressView = View.inflate(context, R.layout.view_loading, null);
		progressView.setTag("progress");
		// A ViewSwitcher first shows its first child, so the See more button is visible and the
		// progress view waits behind it.
		footerSwitcher = new ViewSwitcher(context);
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(progressView);
		seeMoreButton.setOnClickListener(seeMoreListener);
		listView.addFooterView(footerSwitcher, null, false);
		customMessageContainer = (RelativeLayout) getActivity()
				.findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		listView.setOnItemClickListener(itemClickListener);
		View.inflate(getActivity(), R.layout.footer, null);
		pendingMessages = new ArrayList<Message2>();

		// Today as yyyy-MM-dd; the server searches start from this date.
		Date startDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		selectedDate = sdf.format(startDate);

		// NetworkCheckTask gets this fragment as its INetChecker; onNetworkChecked then starts the
		// server request.
		NetworkCheckTask checkTask = new NetworkCheckTask(this, context);
		checkTask.execute(new Object[0]);

		ImageView listImageView = (ImageView) getActivity().findViewById(
				R.id.menuImage);

		IntentFilter newMessageFilter = new IntentFilter();
		newMessageFilter
				.addAction("com.tibco.tibbr.android.addPostMessageModel");
		// New posts are heard from here until onDestroyView; the permission limits which senders
		// can reach the receiver.
		context.registerReceiver(newMessageReceiver, newMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	@Override
	public ListView getListView() {
		return this.listView;
	}

	/**
	 * Registers the presence and refresh receivers and passes any new messages
	 * from the launching intent to the adapter.
	 */
	@Override
	public void onResume() {
		// presenceReceiver is registered on the activity and homeRefreshReceiver on the context
		// each time the fragment resumes; onStop and onPause unregister them to keep the
		// registrations paired.
		super.onResume();
		IntentFilter presenceFilter = new IntentFilter();
		presenceFilter.addAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
		getActivity().registerReceiver(presenceReceiver, presenceFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Static, so any screen can set it; clearing it before showing makes the dialog appear
		// only once.
		if (showAutoCheckDialog) {
			showAutoCheckDialog = false;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					context);
			alertDialog.setMessage(context.getString(R.string.auto_checking_message_text));
			alertDialog.show();
		}
		// Refresh the screen if another view triggered a refresh
		IntentFilter homeRefreshFilter = new IntentFilter();
		homeRefreshFilter
				.addAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
		context.registerReceiver(homeRefreshReceiver,
				homeRefreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		// A launching intent may carry a message list with its total and sort id; when present
		// they replace the adapter's items and the list scrolls to the top.
		if (getActivity().getIntent().getExtras() != null) {
			ArrayList<String> newMessages = getActivity().getIntent()
					.getExtras().getStringArrayList("newMessageArrayList");
			if (newMessages != null && newMessages.size() > 0) {
				eventAdapter.clearItems();
				eventAdapter.addItems(newMessages);
				totalEntries = getActivity().getIntent().getExtras().getInt("newTotalEntries");
				eventAdapter.sortId = totalEntries;
				eventAdapter.oldestId = getActivity().getIntent()
						.getExtras().getInt("newSortId");
				listView.setSelection(0);
			}
		}
		if (eventAdapter != null && !eventAdapter.self.isEmpty()) {
			eventAdapter.notifyDataSetChanged();
		}

		// The host activity must be a UIEventAppActivity, or this cast throws.
		UIEventAppActivity eventActivity = (UIEventAppActivity)context;
		
 		// Reset all the icon and change the current selected tab icon
		eventActivity.resetContainer(eventActivity.calendarContainer);
		eventActivity.calendarIcon
				.setImageResource(R.drawable.event_calendar_active);
	}

		/**
		 * Steps the shown month back or forward and rebuilds the grid; month 1 wraps to 12 with
		 * the year lowered, and 12 to 1 with the year raised. Loaded events are left as they are.
		 */
		@Override
	public void onClick(View view) {
		if (view == this.prevMonthButton) {
			if (currentMonth <= 1) {
				currentMonth = 12;
				currentYear -= 1;
			} else {
				currentMonth -= 1;
			}
			Log.d("UIEventMessageScreen2",
					"Setting Prev Month in GridCellAdapter: " + "Month: "
							+ currentMonth + " Year: " + currentYear);
			showMonth(currentMonth, currentYear);
		}
		if (view == this.nextMonthButton) {
			if (currentMonth > 11) {
				currentMonth = 1;
				currentYear += 1;
			} else {
				currentMonth += 1;
			}
			Log.d("UIEventMessageScreen2",
					"Setting Next Month in GridCellAdapter: " + "Month: "
							+ currentMonth + " Year: " + currentYear);
			showMonth(currentMonth, currentYear);
		}
	}

	/**
	 * Finishes the activity when any prediction named swipe, in any letter case, scores above 1.0.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView arg0, Gesture gesture) {
		@SuppressWarnings("static-access")
		ArrayList<Prediction> predictions = this.gestureLibrary
				.recognize(gesture);

		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					getActivity().finish();
				}
			}
		}
	}

	private BroadcastReceiver homeRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			doNothing();
		}
	};
	/**
	 * Closes the host activity on a broadcast; onStop unregisters it.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UIEventListFragment.this.getActivity().finish();
		}
	};

	/**
	 * listView.getAdapter returns the adapter wrapping header and footer, so position counts the
	 * calendar header; rows added without data, such as the header, give null and are skipped.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			selectedMessage = (Message2) listView.getAdapter().getItem(position);
			if (selectedMessage != null) {
				Intent eventDetailIntent;
				// The source field routes the row: a Google event goes whole as a Serializable
				// extra, a tibbr message is marked read and passed by id, and both use request
				// code 11 so onActivityResult receives the reply count.
				if (selectedMessage.source.equalsIgnoreCase("google")) {
					eventDetailIntent = new Intent(context, GoogleEventDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("key", selectedMessage);
					eventDetailIntent.putExtras(bundle);
					startActivityForResult(eventDetailIntent, 11);
				} else if (selectedMessage.source.equalsIgnoreCase("tibbr")) {
					selectedMessage.readState = "read";
					selectedMessage.flags = 0;
					// Cleared first so the static map holds only the opened message, keyed by its
					// id.
					selectedMessageMap.clear();
					selectedMessageMap.put(selectedMessage.id, selectedMessage);
					eventDetailIntent = new Intent(context, EventDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					bundle.putBoolean("isOpenReplyContainer", false);
					bundle.putInt("messageId", selectedMessage.id);
					bundle.putString("screen", "UIEventMessageScreen");
					eventDetailIntent.putExtras(bundle);
					startActivityForResult(eventDetailIntent, 11);
				}

			}
		}
		
	};

	/**
	 * Clears the loading flag before asking for the next page, so the adapter sees no refresh in
	 * progress.
	 */
	private View.OnClickListener seeMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isLoading = false;
			eventAdapter.requestPage(true);
		}
	};

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 3;
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Stores the online count from the broadcast, 0 when the extra is missing; any exception is
	 * logged and dropped.
	 */
	private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				AppSettings.setOnlineCount(intent.getIntExtra("online", 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Message 10 builds the list from the finished server request plus any Google events;
	 * newMessageWhat merges a broadcast post into the cached lists and rebuilds; other codes are
	 * ignored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {

			if (msg.what == 10) {
				// A reload can arrive after the fragment is detached; returning then keeps views
				// and resources from being used without an activity.
				if (getActivity() == null) {
					return;
				}
				fullLoadingView.setVisibility(View.GONE);
				allMessages = eventRequest.items;
				// The copy is taken before Google events are appended, so cachedMessages holds
				// server items only and a later merge adds the Google events just once.
				cachedMessages = new ArrayList<Message2>(
						allMessages);
				if (newMessages.size() > 0) {
					// Google events are copied too, so a later new post can rebuild the merged
					// list after newMessages has been cleared or refilled.
					cachedNewMessages = new ArrayList<Message2>(
							newMessages);
					allMessages.addAll(newMessages);
				}

				// Sorting by normalised start time interleaves server and Google items; every
				// message needs calendar data for the comparator.
				sortMessages();
				// set initial items
				eventAdapter = new EventMessageAdapter(
						getActivity(), allMessages,
						UIEventListFragment.this, sortId, selectedDate,
						searchId, searchType);
				eventAdapter.addItems(eventAdapter.messages);
				listView.setAdapter(eventAdapter);
				// An empty result puts the no-events text into the custom message container.
				if (eventAdapter.messages.size() == 0) {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					TextView notAvailableText = (TextView) customMessageContainer
							.findViewById(R.id.customMessageTextView);
					notAvailableText
							.setText(getResources()
									.getString(R.string.noEventAvailable));


				} else {
					listView.setAdapter(eventAdapter);
				}

				seeMoreButton.setVisibility(View.VISIBLE);
				// The footer reads no more events when any exist and no events otherwise.
				if (allMessages.size() > 0) {
					seeMoreButton.setText(getString(R.string.no_more_evnts_text));
				} else {
					seeMoreButton.setText(getString(R.string.no_evnts_text));
				}

				listView.setScrollbarFadingEnabled(true);
			} else if (msg.what == newMessageWhat) {
				// Update the list view

				listView.invalidate();
				eventAdapter.clearItems();
				// The new post joins the server cache so it survives later merges; the merged list
				// is then rebuilt from both caches and sorted.
				cachedMessages.add((Message2) msg.obj);
				allMessages = new ArrayList<Message2>(cachedMessages);
				if (cachedNewMessages.size() > 0) {
					newMessages = new ArrayList<Message2>(cachedNewMessages);
					allMessages.addAll(newMessages);
				}
				sortMessages();
				listView.invalidate();
				eventAdapter.clear();
				eventAdapter.notifyDataSetChanged();
				listView.setEmptyView(emptyView);

				// A fresh adapter is built, as in the reload path, instead of updating the old
				// one.
				eventAdapter = new EventMessageAdapter(
						getActivity(), allMessages,
						UIEventListFragment.this, sortId, selectedDate,
						searchId, searchType);
				eventAdapter.messages = allMessages;
				eventAdapter.addItems(eventAdapter.messages);
				if (eventAdapter.messages.size() == 0) {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					customMessageContainer
							.setVisibility(View.VISIBLE);
					TextView notAvailableText = (TextView) customMessageContainer
							.findViewById(R.id.customMessageTextView);
					notAvailableText
							.setText(getResources()
									.getString(R.string.noEventAvailable));


				} else {
					listView.setAdapter(eventAdapter);
				}

				seeMoreButton.setVisibility(View.VISIBLE);
				if (allMessages.size() > 0) {
					seeMoreButton.setText(getString(R.string.no_more_evnts_text));
				} else {
					seeMoreButton.setText(getString(R.string.no_evnts_text));
				}

				listView.setScrollbarFadingEnabled(true);
			}
		}
	};

	/**
	 * Posts code 10 rather than building the list directly, so the build always runs on the
	 * handler's thread whoever calls this.
	 */
	public void requestReload() {
		Message msg = new Message();
		msg.what = 10;
		messageHandler.sendMessage(msg);
	}

	/**
	 * The footer parts and the loading flag are exposed for the list adapter, which gets this
	 * fragment as its delegate.
	 */
	@Override
	public Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public ViewSwitcher getFooterSwitcher() {
		return this.footerSwitcher;
	}

	@Override
	public boolean isRefreshing() {
		return this.isLoading;
	}

	@Override
	public void clearRefreshing() {
		this.isLoading = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {

		return customMessageContainer;
	}

	/**
	 * Unregisters the refresh receiver paired with onResume; unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered, which the catch logs.
	 */
	@Override
	public void onPause() {
		super.onPause();

		AppSettings.isNotificationActiveInactive();

		try {

			context.unregisterReceiver(homeRefreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Asks the VM to run finalisers and collect garbage; the runtime treats both only as
		// hints.
		System.runFinalization();
		System.gc();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// registered in onActivityCreated: a list the Calendar footer replaced must not hear new posts
		context.unregisterReceiver(newMessageReceiver);
	}

	/**
	 * Unregisters presenceReceiver from onResume and finishReceiver; errors from unregistering are
	 * logged and ignored.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			this.getActivity().unregisterReceiver(presenceReceiver);
			this.getActivity().unregisterReceiver(finishReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches events of each selected Google account in the background and appends them to
	 * newMessages; onPreExecute builds the credential on the main thread first, and onPostExecute
	 * asks for the reload whether the fetch succeeded or not.
	 */
	final class CalendarEventsTask extends AsyncTask {
		/**
		 * Request type passed to execute.
		 */
		private String requestType;
		private IRequestDelegate delegate;
		String query = null;
		String dateFilter = null;
		/**
		 * Used to start the authorisation intent when Google asks for user consent.
		 */
		final UIEventListFragment fragment;

		private com.google.api.services.calendar.Calendar service;
		Events events ;
		CalendarEventsTask(UIEventListFragment fragment,
				IRequestDelegate delegate,
				String query, String date) {
			this.fragment = fragment;
			this.delegate = delegate;
			this.query = query;
			this.dateFilter = date;
			// Starts from the fragment's calendarService; fetchEvents replaces it with a new
			// service for each account.
			this.service = calendarService;

		}

		private Boolean fetchEvents(Object... inputType) {
			try {
				requestType = (String) inputType[0];
				// One credential serves every account: its account name is switched before each
				// service is built, so the loop has to stay sequential.
				for (String string : googleCalendarIds) {
					credential.setSelectedAccountName(string);

					service = new com.google.api.services.calendar.Calendar.Builder(httpTransport, jsonFactory, credential)
							.setApplicationName(
									"Google-CalendarAndroidSample/1.0").build();
					// The account name is passed as the calendar id, so each account's calendar
					// with that id is listed.
					com.google.api.services.calendar.Calendar.Events.List query = service
							.events().list(string);
					// A date filter gives a one-day window in the device's time zone: for day D,
					// timeMin is D at 00:00 and timeMax is 00:00 of the next day, each value
					// written with its zone offset.
					if (dateFilter != null) {
						Date startDate = new SimpleDateFormat(
								"yyyy-MM-dd", Locale.ENGLISH).parse(dateFilter);

						System.out.println(startDate);
						Calendar c = Calendar.getInstance();
						c.setTime(startDate);
						String sdf = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(c
								.getTime());
						DateTime date = new DateTime(sdf);
						c.add(Calendar.DATE, 1);
						String sdf1 = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(c
								.getTime());
						DateTime nextDate = new DateTime(sdf1);
						query.setTimeMin(date);
						query.setTimeMax(nextDate);
						events = query.execute();
					} else {

						// Without a date, events from now on are listed with no upper bound.
						query.setTimeMin(currentDateTime());
						events = query.execute();
					}
					// Every account's items go into the same newMessages list.
					addGoogleEvents(events);

				}
				return true;

			} catch (UserRecoverableAuthIOException e2) {
				// The exception carries an intent that lets the user grant calendar access; it is
				// started with request code 1 and the fetch ends with false.
				fragment.startActivityForResult(e2.getIntent(),
						1);
			} catch (IOException ex) {

				Log.e("MainActivity", ex.toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// An exception leaves the loop, so accounts after the failing one are not fetched,
			// while events already appended stay.
			return false;
		}

		@Override
		protected Object doInBackground(Object... inputType) {
			return fetchEvents(inputType);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute((Boolean) result);
			requestReload();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built with the calendar scope once per task run; fetchEvents sets its account name
			// for each calendar.
			credential = GoogleAccountCredential
					.usingOAuth2(getActivity(),
							Collections
									.singleton("https://www.googleapis.com/auth/calendar"));
		}
	}

	/**
	 * On a working connection picks the search URL from searchType: user, subject and group
	 * searches add searchId, while the general search, also the default, uses only the user id and
	 * date; each request is tagged tibbrEvent. Without a connection the list is hidden and the
	 * custom message container shown.
	 */
	@Override
	public void onNetworkChecked(Object connectionState) {
		if (connectionState.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			String url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarSearchUrl(AppSettings.getLoggedInUserId(),selectedDate));
			eventRequest = new EventListLoader(context,
					UIEventListFragment.this);
			eventRequest.delegate = UIEventListFragment.this;

			if (searchType.equalsIgnoreCase(AppConstants.searchEventUserAction)) {
				url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarUserSearchUrl(AppSettings.getLoggedInUserId(),selectedDate, searchId));
			} else if (searchType
					.equalsIgnoreCase(AppConstants.searchEventSubjectAction)) {
				url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarSubjectSearchUrl(AppSettings.getLoggedInUserId(),selectedDate, searchId));
			} else if (searchType
					.equalsIgnoreCase(AppConstants.searchEventGroupAction)) {
				url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarGroupSearchUrl(AppSettings.getLoggedInUserId(),selectedDate, searchId));
			} else if (searchType.equalsIgnoreCase(AppConstants.searchEventAction)) {
				url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarSearchUrl(AppSettings.getLoggedInUserId(),selectedDate));
			}
			if (url != null) {
				
				eventRequest.allowUntrustedCerts = false;
				eventRequest.delegate = UIEventListFragment.this;
				eventRequest.execute(url, "tibbrEvent","TIBBR_EVENT_MESSAGES");
			}
		}
		 else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRequestFailed(Object response, IURLRequest request) {
		// Posted to the handler so the view changes run on its thread; the container then shows a
		// generic error text.
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				fullLoadingView.setVisibility(View.GONE);
				((TextView) customMessageContainer.findViewById(R.id.customMessageTextView))
						.setText(R.string.something_went_wrong_error_text);
				customMessageContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Picks the Google follow-up by request tag: a general search loads Google events from now on,
	 * a single-day request loads that day's events, and user, subject or group searches reload
	 * with server items only.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		Message msg = new Message();
		if (request != null) {
		String loadedType = request.getRequestTag();
		if (loadedType == "tibbrEvent"
				&& searchType.equalsIgnoreCase(AppConstants.searchEventAction)) {
			loadGoogleEvents(selectedDate, null);
		}
			else if(loadedType == "tibbrEventForADate"){
				loadGoogleEvents(null, selectedDateString);
			}
		else{
			requestReload();
		}
		}
	}

	/**
	 * Removes the last tapped message from the adapter on a broadcast.
	 */
	private BroadcastReceiver removeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			eventAdapter.remove(selectedMessage);
			listView.invalidate();
		}
	};
	private TibbrUtils storageHelper;

	/**
	 * Orders messages by calendar.normalizedDateTime ascending; a message without calendar data
	 * cannot be compared.
	 */
	final class EventSortComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			Message2 m1 = (Message2) arg0;
			Message2 m2 = (Message2) arg1;
			return m1.calendar.normalizedDateTime
					.compareTo(m2.calendar.normalizedDateTime);
		}
	}

	public void sortMessages() {
		Collections.sort(allMessages, new EventSortComparator());
	}

	/**
	 * Wraps each Google event as a Message2 with source google, which the item click listener uses
	 * to open the Google detail screen; summary, creator, times, location and description go into
	 * the message and its CalendarEvent.
	 */
	public void addGoogleEvents(Events currentEvent) {
		// Overwritten for each account, so it ends with the zone of the last account fetched.
		timeZone = currentEvent.getTimeZone();
		for (Event event : currentEvent.getItems()) {
			Message2 eventMessage = new Message2();
			CalendarEvent calendar = new CalendarEvent();
			User user = new User();
			eventMessage.source = "google";
			eventMessage.content = event.getSummary();
			user.fullName = event.getCreator().getDisplayName();
			eventMessage.createdAt = event.getCreated()
					.toString();
			calendar.setStartDateTime(event.getStart().getDateTime()
					.toString());
			// The end time string is stored in duration.
			calendar.duration = event.getEnd().getDateTime().toString();
			calendar.location = event.getLocation();
			calendar.messageContent = event.getSummary();
			calendar.moreInfo = event.getDescription();
			eventMessage.calendar = calendar;
			eventMessage.user = user;
			// Runs on the task's worker thread; the handler reads newMessages only after
			// onPostExecute has asked for the reload.
			newMessages.add(eventMessage);
		}

	}
}
