/*
 * Collects the helpers the Android client's screens share: unit and size conversions, parsing of
 * server timestamps in the yyyy-MM-dd'T'HH:mm:ssZ form into labels such as today or yesterday,
 * request headers built from AppSettings, a small JSON file cache, and navigation to activities
 * chosen by action code or screen size. Static methods need only their arguments and AppSettings,
 * while instance methods read resources through the context given to the constructor. logout and
 * quickLogout read the settings they keep before AppSettings.clearPreferences and write them back
 * after it, so that order must hold. cacheResponse wraps each value under a response key that
 * readCachedResponse and listCachedResponses unwrap, and getMenuPositions rebuilds and saves its
 * map in menuPosPrefs whenever that store is empty, as it is after logout clears it.
 */
package com.tibco.tibbr.android.utilities;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIARView;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UIMessagePost;
import com.tibco.tibbr.android.controllers.UIQueryMessagePost;
import com.tibco.tibbr.android.controllers.helpers.AnalogClockTibbr;
import com.tibco.tibbr.android.controllers.helpers.WebViewActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessagePost;
import com.tibco.tibbr.android.controllers.tablet.UITabletQueryMessagePost;
import com.tibco.tibbr.android.model.Message2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONObject;

public class TibbrUtils {

	/**
	 * Static, so one value is shared by the whole process. logout and quickLogout start the login
	 * screen only while it is false and set it to true right after, so a second logout in the same
	 * process opens no further login screen until something sets it back to false.
	 */
	public static boolean loginActivityStarted = false;
	private final String lineBreak;
	/**
	 * Source of resources, preferences and system services for every instance method; static
	 * methods take their own Context argument instead.
	 */
	public final Context context;

	/**
	 * Keeps the context for the instance helpers; static helpers can be called without creating an
	 * instance.
	 */
	public TibbrUtils(Context context) {
		lineBreak = "\r\n";
		this.context = context;
	}

	/**
	 * Multiplies by 5280 feet per mile and truncates toward zero: 0.5 miles gives 2640, and 0.0001
	 * miles gives 0.528, which becomes 0.
	 */
	public static int milesToFeet(double miles) {
		return (int) (miles * 5280);
	}

	/**
	 * TypedValue scales by the display density, then the int cast truncates: 10 dip at density 1.5
	 * gives 15 px, while 3 dip at 1.5 gives 4.5 and returns 4.
	 */
	public static int dipToPixels(int dipValue, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);
	}

	/**
	 * Same conversion as the Context overload, for callers that hold only a Resources object.
	 */
	public static int dipToPixels(Resources resources, int dipValue) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);
	}

	/**
	 * Instance form of the same dip conversion through the constructor's context; fractional
	 * pixels are dropped by the cast.
	 */
	public final int dpToPx(int dp) {
		int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dp, context.getResources().getDisplayMetrics() );
		return value;
	}

	/**
	 * Resolves a content Uri to a file path by asking the content resolver for the DATA column of
	 * the first row. An empty result falls back to the Uri's own path, and any exception falls
	 * back to the Uri string.
	 */
	public static String getPathFromUri(Uri uri, Activity activity) {
		String filePath = null;
		Cursor cursor = null;

		try {
			String[] filePathColumn = { MediaStore.Images.Media.DATA,
					MediaStore.Images.ImageColumns.ORIENTATION };

			cursor = activity.getContentResolver().query(uri,
					filePathColumn, null, null, null);

			// Throws when the column is missing; that case and a null cursor both end in the catch
			// block below, which closes any open cursor before choosing a fallback.
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			} else {
				// No row matched, so the Uri's path part is taken as a plain file path.
				filePath = new File(uri.getPath()).getAbsolutePath();
			}

			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			if (uri != null) {
				filePath = uri.toString();
				// Case-sensitive test; the lowercase /dcim/ segment is the one createImageFile
				// uses for its picture folder, and such Uris are turned back into a file path
				// instead of being returned as Uri text.
				if (filePath.contains("/dcim/")) {
					try {
						filePath = new File(uri.getPath()).getAbsolutePath();
					} catch (Exception ex) {
					}
				}
			}
		}
		return filePath;
	}

	/**
	 * Reads the whole stream as UTF-8 text line by line. Every line, the last included, is
	 * followed by a single newline, so CRLF endings become LF and an empty stream gives the empty
	 * string.
	 */
	public static String readStream(InputStream is) {
		try {
			StringBuilder mString = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));

			String line;

			line = reader.readLine();
			while (line != null) {
				mString.append(line);
				mString.append('\n');

				line = reader.readLine();
			}

			// The reader, and with it the stream, is closed only when reading succeeds; a failure
			// leaves the method before this line.
			reader.close();
			return mString.toString();
		} catch (Exception ioe) {
			// sneakyThrow rethrows the original exception, checked ones such as IOException
			// included, without wrapping it; the throw keyword here only satisfies the compiler,
			// since sneakyThrow never returns normally.
			throw sneakyThrow(ioe);
		}

	}

	public static String buildFullUrl(String target) {
		String fullUrl;

		if (target.startsWith("http://") || target.startsWith("https://")) {
			// Already full url
			fullUrl = target;
		} else {
			// Not a full url then add scheme and domain name
			fullUrl = AppSettings.getDefaultUrlScheme()
					+ AppSettings.getDomainNameFallback()
					+ AppSettings.getRestPrefix() + target;
		}

		return fullUrl;
	}

	public static String extractUrlField(String xmlValue, int field) {
		String url = null;

		try {
			if (xmlValue != null && xmlValue.length() > 0) {
				if (!(xmlValue.startsWith("http://") || xmlValue
						.startsWith("https://"))) {
					// Any field other than 1, 3 or 5 leaves url null; a part index past the end
					// throws ArrayIndexOutOfBoundsException, which the catch turns into a null
					// result.
					if (field == 1) {
						String[] parts = xmlValue.split(",");
						url = buildFullUrl(parts[1]);
					} else if (field == 3) {
						String[] parts = xmlValue.split(",");

						url = buildFullUrl(parts[3]);
					} else if (field == 5) {
						String[] parts = xmlValue.split(",");

						url = buildFullUrl(parts[5]);
					}
				} else {
					url = xmlValue;
				}

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Turns a server timestamp into the today or yesterday text, or a date in the date_format_text
	 * resource pattern. Today and the message date are both rendered as dd/MM/yyyy strings and
	 * compared as text, which compares calendar days in the device time zone. A parse error gives
	 * the empty string; a bad resource pattern leaves the plain dd/MM/yyyy text.
	 */
	public static String formatMessageDate(String createdDate,
			Context context) {

		String dateTime = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
		String outFormat = "dd/MM/yyyy";

		try {
			// A new SimpleDateFormat is made on each call, so calls on several threads do not
			// share parser state; the Z letter reads a numeric offset such as +0000.
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);

			Calendar cal = Calendar.getInstance();
			String today = new SimpleDateFormat(outFormat).format(cal.getTime());
			String answer = new SimpleDateFormat(outFormat).format(newDate);
			dateTime = answer;

			if (today.equalsIgnoreCase(answer)) {
				dateTime = context.getResources().getString(
						R.string.today_text);
			}

			else {

				// Both strings are "dd/MM/yyyy", so this compares the "/MM/yyyy" tail; when month
				// and year match today's, or today is the first of the month, the whole date is
				// compared with yesterday's.
				String today1 = today.substring(today.indexOf("/"),
						today.trim().length());
				String answer1 = answer.substring(answer.indexOf("/"),
						answer.trim().length());
				// Yesterday lies in the current month except when today is the 1st, so only those
				// two cases need the yesterday comparison; any other date in a different month or
				// year cannot be yesterday and goes straight to the formatted branch.
				if (today1.equalsIgnoreCase(answer1) || cal.get(Calendar.DAY_OF_MONTH) == 1) {

					Calendar cal2 = Calendar.getInstance();

					SimpleDateFormat sdf2 = new SimpleDateFormat(outFormat);

					cal2.add(Calendar.DATE, -1);
					String date = sdf2.format(cal2.getTime());

					// Both sides are the full "dd/MM/yyyy" date.
					String l = date.trim();
					String m = answer.trim();
					if (l.equalsIgnoreCase(m)) {

						dateTime = context.getResources().getString(
								R.string.yesterday_text);

					}

					else {
						SimpleDateFormat destDf = new SimpleDateFormat(context
								.getResources().getString(
										R.string.date_format_text));
						dateTime = destDf.format(newDate);
					}

				} else {
					SimpleDateFormat destDf = new SimpleDateFormat(context
							.getResources().getString(
									R.string.date_format_text));
					dateTime = destDf.format(newDate);
				}

			}
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		} catch (IllegalArgumentException e) {
			Log.e("ERROR Occurred", "Wrong Date/time format");
		}
		return dateTime;
	}

	/**
	 * Builds a label such as Today, 03:45PM or Yesterday, 03:45PM, and otherwise a short month
	 * name and two-digit day before the same 12-hour time, in the default locale. Days are matched
	 * by year and day of year, which holds across month and year boundaries.
	 */
	public static String formatRelativeDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
	
		// today
		Calendar today = Calendar.getInstance();
		// yesterday
		Calendar yesterday = Calendar.getInstance();
		// Calendar.add rolls month and year over, so on the first day of a year this lands in the
		// previous year and the YEAR check below still matches it.
		yesterday.add(Calendar.DATE, -1);
		SimpleDateFormat time = new SimpleDateFormat("hh:mma");
		String datetime = time.format(date);
		
		if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
		    return ("Today, "+datetime);
		} else if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			return ("Yesterday, "+datetime);
		} else {
		    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
		    String datetime2 = dateFormat.format(date);
		    return (datetime2+", "+datetime);
		}
	}

	/**
	 * Chooses the tablet or phone main screen by the screen size bucket tested in isTablet.
	 */
	public static void startMainActivity(Context activity) {
		if (isTablet(activity)) {
			Intent mainIntent = new Intent(activity, TabletMainActivity.class);
			activity.startActivity(mainIntent);
		} else {

			Intent mainIntent = new Intent(activity, MainActivity.class);
			activity.startActivity(mainIntent);
		}
	}

	/**
	 * Action 4 opens the query compose screen and any other action the message compose screen;
	 * both receive the same extras, fromView fixed to compose, and request code 5663. context must
	 * be an Activity, since startActivityForResult is reached through a cast that otherwise throws
	 * ClassCastException.
	 */
	public static void openMessagePost(Context context, int action, String name,
			String id, String fromView, String tag, boolean isPrivate) {

		if (action == 4) {
			Intent queryPost = new Intent(context,
					UIQueryMessagePost.class);
			queryPost.putExtra("fromView", "compose");
			queryPost.putExtra("loginName", id);
			queryPost.putExtra("fullName", name);
			queryPost.putExtra("scope", fromView);
			queryPost.putExtra("type", tag);
			queryPost.putExtra("isPrivate", isPrivate);
			queryPost.putExtra("actionId", action);
			((Activity) context).startActivityForResult(queryPost, 5663);
		} else {
			Intent messagePost = new Intent(context,
					UIMessagePost.class);
			messagePost.putExtra("fromView", "compose");
			messagePost.putExtra("loginName", id);
			messagePost.putExtra("fullName", name);
			messagePost.putExtra("scope", fromView);
			messagePost.putExtra("type", tag);
			messagePost.putExtra("isPrivate", isPrivate);
			messagePost.putExtra("actionId", action);
			((Activity) context).startActivityForResult(messagePost, 5663);
		}

	}

	/**
	 * Asks whether to continue past a server certificate error, calling proceed on yes and cancel
	 * on no. The dialog is not cancelable, so back presses and outside touches do not dismiss it
	 * and the user has to pick a button. A failure to build or show it is only logged.
	 */
	public static void showSslErrorDialog(Context context, final SslErrorHandler handler) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setCancelable(false);
			builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
			builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));

			builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int i) {
					handler.proceed();
				}
			});

			builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int i) {
					handler.cancel();
				}
			});

			builder.show();
		} catch (Exception e) {
			Log.d(TibbrUtils.class.getSimpleName(), "showWebViewSSLErrorDialog(): Failed.", e);
		}
	}

	/**
	 * Disables the view at once and re-enables it when a CountDownTimer of duration milliseconds
	 * runs out; interval is the tick period, and ticks do nothing. Only one timer is remembered in
	 * enableTimer, shared by all views handled through this instance.
	 */
	public final void disableViewTemporarily(View v, int duration, int interval) {
		if (v != null) {
			v.setEnabled(false);
			try {
				// A pending timer for the same view is cancelled first, so at most one runs per view.
				while (enableTimer != null && enableTimer.view == v) {
					enableTimer.cancel();
					enableTimer = null;
				}
				// A running timer for a different view is not cancelled here; it is just dropped
				// from enableTimer and still re-enables its own view when it finishes.
				enableTimer = new ViewEnableTimer(v, duration, interval);
				enableTimer.start();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hides the soft keyboard of the window the editText is attached to; flag 0 adds no extra hide
	 * conditions.
	 */
	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);		    
	}

	/**************************************************************
	 * This function calls the Ar view activity for showing the location of
	 * the people who are near by and same subject name subscribed by current
	 * user
	 **************************************************************/
	public static void openArView(Context context, Double laltitude1,
			Double longitude1, ArrayList<HashMap<String, Object>> subjectNearList) {

		Double currentLat, currentLong;
		Intent ARViewActivity = new Intent(context, UIARView.class);
		// NO_ANIMATION skips the transition animation when the screen opens; the coordinates and
		// the list of maps travel as Intent extras.
		ARViewActivity
		.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		currentLat = laltitude1;
		currentLong = longitude1;
		ARViewActivity.putExtra("currentLat", currentLat);
		ARViewActivity.putExtra("currentLong", currentLong);
		ARViewActivity.putExtra("subjectNearList", subjectNearList);
		context.startActivity(ARViewActivity);

	}

	/**
	 * Sizes a ListView so every row fits without scrolling: each row view is measured with no size
	 * limit, the heights are summed, and one divider is added between each pair of rows. Three
	 * rows of 50 px with a 2 px divider give 150 + 2 × 2 = 154 px. Any exception, such as missing
	 * layout params, is swallowed and the height stays as it was.
	 */
	public static void setListViewHeightToContent(ListView listView) {
		try {
			ListAdapter mAdapter = listView.getAdapter();
			if (mAdapter != null) {
				int totalHeight = 0;
				for (int i = 0; i < mAdapter.getCount(); i++) {
					// A fresh view per position, with no recycled view passed in, is built only to
					// be measured and then discarded.
					View mView = mAdapter.getView(i, null, listView);

					mView.measure(MeasureSpec.makeMeasureSpec(0,
							MeasureSpec.UNSPECIFIED), MeasureSpec
							.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

					totalHeight += mView.getMeasuredHeight();
				}
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				int heightDivider = listView.getDividerHeight();
				params.height = totalHeight
						+ (heightDivider * (mAdapter.getCount() - 1));
				listView.setLayoutParams(params);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Stores value as the response field of a JSON object in a hidden file named .key.txt under
	 * path, creating the directory when needed. readCachedResponse and listCachedResponses read
	 * that response field back. Errors are printed and otherwise ignored.
	 */
	public static void cacheResponse(Object value, String path, String key) {		
		try {
			JSONObject content = new JSONObject(); 
			content.put("response", value);

			File directory = new File(path);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			File cacheFile = new File(path, "." + key + ".txt");
			// The old file is removed first, so a key holds only the latest value written for it.
			if (cacheFile.exists()) {
				cacheFile.delete();
			}

			FileWriter writer = new FileWriter(cacheFile);
			writer.write(content.toString());
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a message dialog in the custom dialog theme with a single OK button that dismisses it;
	 * any failure is logged.
	 */
	public static void showAlertDialog2(String message, String title,
			Context context) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(context,R.style.MyThemeDialogCustom);
			alert.setTitle(title);
			alert.setMessage(message);

			alert.setPositiveButton(context.getResources().getString(
					R.string.ok_text_capital_button),
					new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog,
						int which) {
					dialog.cancel();
				}
			});

			AlertDialog alertdiag = alert.create();
			alertdiag.show();
		} catch (Exception e) {
			Log.d(TibbrUtils.class.getSimpleName(),
					"showAlertDialog(): Failed.", e);
		}
	}

	/**
	 * Stores the API and server version response headers in AppSettings and sets the mentions and
	 * notification flags from the API version. Only its first three characters are parsed: 4.12.0
	 * becomes 4.1, turning mentions on (at least 4.0) and notifications on (at least 3.5); 3.4.2
	 * gives 3.4 and turns both off; 10.2 becomes 10. which parses as 10.0. A missing header makes
	 * get return null and the call throws NullPointerException.
	 */
	public static void storeVersionInfo(Map<String, List<String>> headerFields) {
		String apiVersion = headerFields.get("TIBBR_API_VERSION").get(0);
		AppSettings.setApiVersion(apiVersion);

		//Extract first two part for comparison
		String check = apiVersion;

		if (check.length() > 3) {
			check = check.substring(0, 3);
		}
		float API_VERSION = Float.valueOf(check);
		if (API_VERSION >= 4.0) {
			AppSettings.setMentions(true);
		}
		else {
			AppSettings.setMentions(false);
		}
		if (API_VERSION >= 3.5) {
			AppSettings.setShowNotification(true);
		}
		else {
			AppSettings.setShowNotification(false);
		}


		AppSettings.setServerVersion(headerFields.get(
				"TIBBR_SERVER_VERSION").get(0));
	}

	/**
	 * Deletes dir and, depth first, everything under it, returning only whether dir itself was
	 * deleted. Results for nested entries are ignored, so one undeletable child leaves dir
	 * non-empty and the result false; a dir that does not exist reaches delete, which returns
	 * false.
	 */
	public static boolean deleteRecursive(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files == null) {
				return true;
			}
			for (File file : files) {
				if (file.isDirectory()) {
					deleteRecursive(file);
				} else {
					file.delete();
				}
			}
		}

		return dir.delete();
	}

	/**************************************************************
	 * This function build up the header data which need to pass with the request
	 * Return : Header[] - headers object
	 **************************************************************/
	public static Header[] getDefaultHeaders() {
		// Headers for JSON API requests: content type, client key, gzip acceptance and user agent,
		// plus auth_token only while AppSettings holds an access token. getAllHeaders returns them
		// in the order added.
		HeaderGroup headers = new HeaderGroup();
		headers.addHeader(new BasicHeader("Content-Type", "application/json"));
		headers.addHeader(new BasicHeader("client_key", AppSettings.getClientKey()));
		headers.addHeader(new BasicHeader("Accept-Encoding", "gzip"));
		headers.addHeader(new BasicHeader("User-Agent", AppSettings.getUserAgent()));
		// Append auth token to header

		if (AppSettings.getActiveAccessToken() != null) {
			headers.addHeader(new BasicHeader("auth_token", AppSettings
					.getActiveAccessToken()));
		}

		return headers.getAllHeaders();
	}

	/**
	 * Uses Activity.managedQuery, so the Activity owns the cursor's lifecycle and it is not closed
	 * here. Returns null when the query yields no rows; a null cursor or a missing column throws
	 * to the caller.
	 */
	public static String getRealPathFromUri(Uri contentUri, Activity context) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.managedQuery(contentUri, proj, null, null,
				null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if (cursor.moveToFirst()) {
			return cursor.getString(column_index);
		} else {
			return null;
		}

	}

	/**************************************************************
	 * This function read the data of the cached file and return the json object
	 * Return : JSONObject - json object
	 **************************************************************/
	private static JSONObject readJsonFile(File file) {
		JSONObject result = null;
		BufferedInputStream bi = null;
		try {
			bi = new BufferedInputStream(
					new FileInputStream(file));

			// The file is collected whole in memory and decoded as UTF-8 only once, so multi-byte
			// characters split across 1024-byte reads stay intact.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = bi.read(buffer)) > 0) {
				baos.write(buffer, 0, len);
			}

			result = new JSONObject(baos.toString("UTF-8"));
			return result;
		} catch (Exception e) {
		} finally {
			if (bi != null) {
				try {
					bi.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only when reading or JSON parsing failed, so the result is null in that case.
		return result;

	}

	/**
	 * Tablet counterpart of openMessagePost: action 4 opens the tablet query screen and other
	 * actions the tablet message screen, with isReply set to false and no fromView extra. As
	 * there, context must be an Activity and the request code is 5663.
	 */
	public static void openTabletMessagePost(Context context, int action, String name,
			String id, String fromView, String tag, boolean isPrivate) {
		if (action == 4) {
			Intent queryPost = new Intent(context,
					UITabletQueryMessagePost.class);
			queryPost.putExtra("loginName", id);
			queryPost.putExtra("fullName", name);
			queryPost.putExtra("scope", fromView);
			queryPost.putExtra("type", tag);
			queryPost.putExtra("isPrivate", isPrivate);
			queryPost.putExtra("actionId", action);
			queryPost.putExtra("isReply", false);
			((Activity) context).startActivityForResult(queryPost, 5663);
		} else {
			Intent messagePost = new Intent(context,
					UITabletMessagePost.class);
			messagePost.putExtra("loginName", id);
			messagePost.putExtra("fullName", name);
			messagePost.putExtra("scope", fromView);
			messagePost.putExtra("type", tag);
			messagePost.putExtra("isPrivate", isPrivate);
			messagePost.putExtra("actionId", action);
			messagePost.putExtra("isReply", false);
			((Activity) context).startActivityForResult(messagePost, 5663);
		}

	}

	/**
	 * The field is made focusable and focused before the keyboard is requested, since the input
	 * method attaches to the focused view; SHOW_IMPLICIT marks the request as not made directly by
	 * the user, so the system may decline it.
	 */
	public static void showKeyboard(Context context, EditText editText) {
		editText.setFocusable(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Opens url in WebViewActivity, passing the access token and client key in a HashMap extra
	 * named headerMap; a null token is stored as a null map value.
	 */
	public static void openWebView(String url, Context context) {

		HashMap<String, String> headersMap = new HashMap<String, String>();
		// Add authorization header to add http auth for web view
		headersMap.put("auth_token", AppSettings.getActiveAccessToken());
		headersMap.put("client_key", AppSettings.getClientKey());

		Intent startNewActivityOpen = new Intent(context,
				WebViewActivity.class);
		startNewActivityOpen.putExtra("url", url);
		startNewActivityOpen.putExtra("headerMap", headersMap);
		context.startActivity(startNewActivityOpen);

	}

	/**
	 * Counts the large and xlarge size buckets as tablets: the size constants rise from small to
	 * xlarge and the test is at least large.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Only the User-Agent header, for requests that carry no credentials.
	 */
	public static Header[] getUserAgentHeaders() {
		HeaderGroup headers = new HeaderGroup();

		headers.addHeader(new BasicHeader("User-Agent", AppSettings
				.getUserAgent()));

		return headers.getAllHeaders();
	}

	/**
	 * Maps the screen size bucket to its name; an undefined bucket gives the empty string.
	 */
	public static String getScreenSizeName(Context context) {

		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return "xlarge";
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return "large";
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return "normal";
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			return "small";
		} else {
			return "";
		}
	}

	/**************************************************************
	 * This function build up the header data which need to pass with the request
	 * Return : Header[] - headers object
	 **************************************************************/
	public static Header[] getAuthHeaders() {
		// Same credentials as getDefaultHeaders (client key, user agent and the token when
		// present) but without Content-Type and Accept-Encoding.
		HeaderGroup headers = new HeaderGroup();

		headers.addHeader(new BasicHeader("client_key", AppSettings.getClientKey()));
		headers.addHeader(new BasicHeader("User-Agent", AppSettings.getUserAgent()));

		if (AppSettings.getActiveAccessToken() != null) {
			headers.addHeader(new BasicHeader("auth_token", AppSettings
					.getActiveAccessToken()));
		}

		return headers.getAllHeaders();
	}

	/**
	 * Display width in pixels for the current orientation, so the value changes when the device
	 * rotates.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int screenWidthInPixels = displayMetrics.widthPixels;

		return screenWidthInPixels;
	}

	/**
	 * Creates an empty, uniquely named JPEG file. The prefix is IMG_ plus a yyyyMMdd_HHmmss
	 * timestamp and an underscore, and createTempFile appends random characters and .jpg. When
	 * external storage is not mounted or the folder cannot be made, imageDir is null and
	 * createTempFile uses the system temporary directory.
	 */
	public static File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
		.format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";

		File imageDir = null;

		// Checking if sd card available and internal memory available
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			imageDir = new File(Environment.getExternalStorageDirectory()
					+ "/dcim/tibbr");

			// mkdirs returns false when the folder already exists, so failure is reported only
			// when it is still missing afterwards.
			if (!imageDir.mkdirs() && !imageDir.exists()) {
				Log.d("tibbr", "failed to create directory");
				imageDir = null;
			}
		} else {
			imageDir = null;
			Log.v("tibbr", "External storage is not mounted READ/WRITE.");
		}
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				imageDir /* directory */);

		return image;
	}

	/**
	 * Month of the timestamp as the locale's short name, such as Mar in English, or the empty
	 * string when parsing fails.
	 */
	public static String getMonthAbbrev(String createdDate) {

		String dateTime = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			dateTime = new SimpleDateFormat("MMM").format(newDate);
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return dateTime;
	}

	/**
	 * Ends the session: sends the LOGOUTACTION broadcast, deletes session files and the aquery
	 * cache, resets settings while keeping login and server details, clears notifications, menu
	 * order and chat tables, announces the change and opens the login screen. Every step sits in
	 * one try block, so an exception stops the rest of the sequence and is only printed.
	 */
	public static void logout(Context context) {

		try {

			Intent intent = new Intent("com.tibco.tibbr.android.LOGOUTACTION");
			context.sendBroadcast(intent);

			String myDirectory = "tibbr";
			String myDirectoryTemp = "tibbrTemp";

			// Delete files downloaded / saved to SD card during the session
			// when
			// the user logs out.
			File file1 = new File(Environment.getExternalStorageDirectory()
					.getPath(), myDirectory);
			// Two folders at the top of external storage hold files saved during the session;
			// deleteRecursive just returns false for a folder that is absent.
			TibbrUtils.deleteRecursive(file1);

			File file2 = new File(Environment.getExternalStorageDirectory()
					.getPath(), myDirectoryTemp);
			TibbrUtils.deleteRecursive(file2);

			String filePath = context.getApplicationInfo().dataDir
					+ "/cache/aquery";

			// Cache folder under the app's data directory, removed only when it exists.
			File directory = new File(filePath);
			if (directory.exists()) {
				TibbrUtils.deleteRecursive(directory);
			}

			// below code will store the previous settings data	
			AppSettings.getInstance();
			AppSettings.getLoggedInUserId();
			Map<String, String> userMap = new HashMap<String, String>();
			// These reads must run before clearPreferences below; each value is written back after
			// the clear so it outlives the reset.
			String preLoggedInUserName = AppSettings.getUserNameLoginSetting();
			String preUrlScheme = AppSettings.getUrlScheme();
			String preUrlDomainName = AppSettings.getDomainName();
			boolean preAllowedGeoLocation = AppSettings.isAllowedGeoLocation();
			int preLastRunVersionCode = AppSettings.getLastRunVersionCode();
			long notificationInterval = AppSettings.getNotificationInterval();

			boolean termsEnabled = AppSettings.isTermsEnabled();

			// Clear all settings
			AppSettings.clearPreferences(context);

			// Restores the kept values. Notifications are switched off whatever their earlier
			// state, and the long notification interval is stored back as an int.
			AppSettings.setUserNameLoginSetting(preLoggedInUserName);
			AppSettings.setUrlScheme(preUrlScheme);
			AppSettings.setDomainName(preUrlDomainName);
			AppSettings.setAllowedGeoLocation(preAllowedGeoLocation);
			// disable the notifications
			AppSettings.setNotificationActiveInactive(false);

			AppSettings.setLastRunVersionCode(preLastRunVersionCode);
			AppSettings.setNotificationInterval((int) notificationInterval);
			AppSettings.setTermsEnabled(termsEnabled);


			// Clear all notifications
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll removes every notification this app has posted.
			notificationManager.cancelAll();

			// Emptying menuPosPrefs makes the next getMenuPositions call rebuild the menu order
			// from the API version and feature flags of the next session.
			SharedPreferences prefs = context.getSharedPreferences("menuPosPrefs",
					Context.MODE_PRIVATE);
			prefs.edit().clear().apply();

			// Chat tables are wiped in their own try block, so a database failure does not stop
			// the rest of the logout.
			try {
				ChatDatabaseAdapter myDatabaseAdapter = new ChatDatabaseAdapter(
						context);
				myDatabaseAdapter.open(false);
				myDatabaseAdapter.deleteChatMessageTable();
				myDatabaseAdapter.deleteRosterTable();
				myDatabaseAdapter.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Intent in = new Intent();
			in.setAction("com.tibco.tibbr.android.SETTING_CHANGE");
			context.sendBroadcast(in);

			Intent Login = new Intent(context, UILoginScreen.class);
			// CLEAR_TOP closes the activities above an existing login screen in the task instead
			// of stacking another one on top.
			Login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Login.putExtra("isLogout", true);

			// fixing the multiple login screen
			if (loginActivityStarted == false) {
				context.startActivity(Login);
				loginActivityStarted = true;

			}

			// Finishing the calling Activity keeps it out of the back stack behind the login
			// screen.
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Month number 1 to 12 of the timestamp in the device time zone. When parsing fails the empty
	 * string reaches Integer.parseInt, which throws NumberFormatException to the caller.
	 */
	public static int getMonthNumber(String createdDate) {

		String dateTime = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			dateTime = new SimpleDateFormat("MM").format(newDate);
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return Integer.parseInt(dateTime);
	}

	/**
	 * Shorter logout: broadcasts LOGOUTACTION, resets settings keeping user name, server scheme
	 * and domain, geolocation choice and last run version, switches notifications off, clears
	 * notifications and chat tables, deletes the aquery cache and opens the login screen. Unlike
	 * logout it leaves external storage folders and menu positions alone, drops the notification
	 * interval and terms flag, and ignores chat database errors silently.
	 */
	public static void quickLogout(Context context) {

		try {
			Intent intent = new Intent("com.tibco.tibbr.android.LOGOUTACTION");
			context.sendBroadcast(intent);
			AppSettings.getInstance();
			AppSettings.getLoggedInUserId();
			Map<String, String> userMap = new HashMap<String, String>();
			String preLoggedInUserName = AppSettings.getUserNameLoginSetting();
			String preUrlScheme = AppSettings.getUrlScheme();
			String preUrlDomainName = AppSettings.getDomainName();
			boolean preAllowedGeoLocation = AppSettings.isAllowedGeoLocation();
			int preLastRunVersionCode = AppSettings.getLastRunVersionCode();

			AppSettings.clearPreferences(context);

			AppSettings.setUserNameLoginSetting(preLoggedInUserName);
			AppSettings.setUrlScheme(preUrlScheme);
			AppSettings.setDomainName(preUrlDomainName);
			AppSettings.setAllowedGeoLocation(preAllowedGeoLocation);
			// disable the notifications
			AppSettings.setNotificationActiveInactive(false);

			AppSettings.setLastRunVersionCode(preLastRunVersionCode);



			// Clear all notifications
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();

			try {
				ChatDatabaseAdapter myDatabaseAdapter = new ChatDatabaseAdapter(
						context);
				myDatabaseAdapter.open(false);
				myDatabaseAdapter.deleteChatMessageTable();
				myDatabaseAdapter.deleteRosterTable();
				myDatabaseAdapter.close();
			} catch (Exception e1) {
			}

			Intent in = new Intent();
			in.setAction("com.tibco.tibbr.android.SETTING_CHANGE");
			context.sendBroadcast(in);

			Intent Login = new Intent(context, UILoginScreen.class);
			// NEW_TASK lets startActivity work from a context that is not an Activity, such as a
			// service or the application context.
			Login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Login.putExtra("isLogout", true);

			String filePath = context.getApplicationInfo().dataDir
					+ "/cache/aquery";

			File directory = new File(filePath);
			if (directory.exists()) {
				TibbrUtils.deleteRecursive(directory);
			}

			// fixing the multiple login screen
			if (loginActivityStarted == false) {
				context.startActivity(Login);
				loginActivityStarted = true;

			}

			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Compares the default display's pixel width and height: equal gives ORIENTATION_SQUARE,
	 * narrower than tall gives portrait, otherwise landscape. context must be an Activity because
	 * the window manager is reached through a cast.
	 */
	public static int getDisplayType(Context context) {

		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		if (display.getWidth() == display.getHeight())
			return Configuration.ORIENTATION_SQUARE;
		else if (display.getWidth() < display.getHeight())
			return Configuration.ORIENTATION_PORTRAIT;
		else
			return Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Four-digit year of the timestamp in the device time zone; an unparsable value fails as in
	 * getMonthNumber.
	 */
	public static int getYear(String createdDate) {

		String dateTime = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			dateTime = new SimpleDateFormat("yyyy").format(newDate);
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return Integer.parseInt(dateTime);
	}

	/**
	 * Day of month 1 to 31 in the device time zone, parsed from the two-digit dd text.
	 */
	public static int getDayOfMonth(String createdDate) {

		String dateTime = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			dateTime = new SimpleDateFormat("dd").format(newDate);
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return Integer.parseInt(dateTime);
	}

	public static boolean isLandscape(Context context) {

		Configuration config = context.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			return true;
		else
			return false;
	}

	/**
	 * Hour 0 to 23 in the device time zone. The Z pattern reads the offset, so a value ending
	 * T10:15:00+0000 gives 15 on a device at +0530.
	 */
	public static int getHourOfDay(String createdDate) {

		String dateTime = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			dateTime = new SimpleDateFormat("HH").format(newDate);
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return Integer.parseInt(dateTime);
	}

	/**
	 * Minute 0 to 59 in the device time zone; the same example, 10:15 at +0000, gives 45 on a
	 * device at +0530.
	 */
	public static int getMinuteOfHour(String createdDate) {

		String dateTime = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			dateTime = new SimpleDateFormat("mm").format(newDate);
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return Integer.parseInt(dateTime);
	}

	/**
	 * Like getDayOfMonth but keeps the two-digit text, so the 5th gives 05, and an unparsable
	 * value gives the empty string instead of an exception.
	 */
	public static String getDayString(String createdDate) {

		String dateTime = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			dateTime = new SimpleDateFormat("dd").format(newDate);
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return dateTime;
	}

	/**
	 * True when the event instant lies before the current moment, compared to the millisecond.
	 */
	public static boolean isPastDate(String eventDate) {

		Date today = new Date();
		Date event = null;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		try {
			event = new SimpleDateFormat(inFormat).parse(eventDate);
		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		if (event.compareTo(today) < 0) {
			return true;
		} else {
			return false;
		}

	}

	public static String getMimeType(String fileUrl) {

		String type = fileUrl.toLowerCase();

		if (type.endsWith(".jpg") || type.endsWith(".jpeg")) {
			type = "image/jpeg";
		} else if (type.endsWith(".png")) {
			type = "image/x-png";
		} else if (type.endsWith(".gif")) {
			type = "image/gif";
		} else if (type.endsWith(".bmp")) {
			type = "image/x-ms-bmp";
		} else if (type.endsWith(".dtb")) {
			type = "application/dtb";
		} else if (type.endsWith(".dxp")) {
			type = "application/dxp";
		} else if (type.endsWith(".ics")) {
			type = "application/ics";
		} else if (type.endsWith(".mpp")) {
			type = "application/mpp";
		} else if (type.endsWith(".msg")) {
			type = "application/msg";
		} else if (type.endsWith(".vsd")) {
			type = "application/vsd";
		} else if (type.endsWith(".zip")) {
			type = "application/zip";
		} else if (type.endsWith(".vnt")) {
			type = "application/vnt";
		} else if (type.endsWith(".pdf")) {
			type = "application/pdf";
		} else if (type.endsWith(".doc")) {
			type = "application/msword";
		} else if (type.endsWith(".docx")) {
			type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (type.endsWith(".ppt")) {
			type = "application/vnd.ms-powerpoint";
		} else if (type.endsWith(".pptx")) {
			type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (type.endsWith(".xls")) {
			type = "application/vnd.ms-excel";
		} else if (type.endsWith(".xlsx")) {
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (type.endsWith(".accdb")) {
			type = "application/msaccess";
		} else if (type.endsWith(".mp4") || type.endsWith(".3gp")
				|| type.endsWith(".m4a")) {
			type = "video/mp4";
		} else if (type.endsWith(".mp3") || type.endsWith(".m4a")) {
			type = "audio/mp3";
		} else if (type.startsWith("http://") || type.startsWith("https://")) {
			type = "link";
		} else if (type.endsWith(".txt")) {
			type = "text";
		} else if (type.endsWith(".html")) {
			type = "text/html";
		} else if (type.endsWith(".json")) {
			type = "application/json";
		} else if (type.endsWith(".csv")) {
			type = "text/csv";
		} else if (type.endsWith(".jar")) {
			type = "application/java-archive";
		} else {
			type = "text/plain";
		}

		return type;
	}


	/**
	 * The one pending re-enable timer used by disableViewTemporarily; null before the first call.
	 */
	private ViewEnableTimer enableTimer;

	/**
	 * CountDownTimer that re-enables its view when time runs out. As an inner class, each timer
	 * holds its owning instance as well as the view until it finishes.
	 */
	public final class ViewEnableTimer extends CountDownTimer {
		private View view;
		public ViewEnableTimer(View v, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			view = v;
		}

		@Override
		public final void onTick(long millisUntilFinished) {
		}

		/**
		 * Runs once after millisInFuture unless cancel was called first, which is how
		 * disableViewTemporarily restarts the wait for the same view.
		 */
		@Override 
		public final void onFinish() {
			view.setEnabled(true);
		}		  
	}


	/**
	 * Extract long host name from long url
	 * http://www.example.com/path/to/page -> example.com
	 */
	public static String extractHost(String url) {
		String host = null;
		String baseUrl = (url.startsWith("http") || url.startsWith("https")) ? 
				url : "http://".concat(url);  

				try {  
					URL netUrl = new URL(baseUrl);  
					host = netUrl.getHost();  

					if (host.startsWith("www")) {  
						host = host.substring("www".length()+1);  
					}  
				} catch (MalformedURLException e) {  
					// On a malformed URL the trace is printed and null is returned.
					e.printStackTrace();  
				}  

				return host;
	}

	/**
	 * Decodes an image file to a thumbnail at most 70 pixels on its longer side. A first pass
	 * reads only the size; the sample size doubles while both halves stay at least 70, so the real
	 * decode uses little memory. A 1000 × 600 image gives scale 8 and a decode of about 125 × 75,
	 * which is then scaled to 70 × 42.
	 */
	public static Bitmap scaleBitmapForThumbnail(String imagePath) {
		// Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imagePath, options);

		final int REQUIRED_SIZE = 70;
		int scale = 1;
		// BitmapFactory leaves outWidth and outHeight at -1 when the file cannot be decoded, so
		// that case returns null.
		if (options.outHeight >= 0 && options.outWidth >= 0) {
			int width_tmp = options.outWidth, height_tmp = options.outHeight;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
		} else {
			return null;
		}

		// Decode with inSampleSize
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap mBitmap = BitmapFactory.decodeFile(imagePath, options);
		// Null when the full decode yields no bitmap.
		if (mBitmap == null) {
			return null;
		}
		if (mBitmap.getHeight() <= REQUIRED_SIZE
				&& mBitmap.getWidth() <= REQUIRED_SIZE) {
			// Bitmap should now have max Height and Width as
			// REQUIRED_SIZE
			// Checking mutablility and returning the scaled bitmap
			if (mBitmap.isMutable())
				return mBitmap;
			else {
				// copy with true makes a mutable copy of an immutable decode, so this branch hands
				// back a mutable bitmap either way.
				return mBitmap.copy(mBitmap.getConfig(),
						true);
			}

		}

		int width, height;
		double widthRatio = (double) REQUIRED_SIZE
				/ (double) mBitmap.getWidth();
		double heightRatio = (double) REQUIRED_SIZE
				/ (double) mBitmap.getHeight();

		// Fit the longer side to REQUIRED_SIZE, keeping the aspect ratio
		if (mBitmap.getHeight() * widthRatio <= REQUIRED_SIZE) {
			// For 125 × 75, widthRatio is 0.56 and 75 × 0.56 = 42 fits, so width is 70 and height
			// 42; a tall image fails this test and takes the height branch instead.
			width = REQUIRED_SIZE;
			height = (int) Math.round(widthRatio * mBitmap.getHeight());
		}
		else {
			height = REQUIRED_SIZE;
			width = (int) Math.round(mBitmap.getWidth() * heightRatio);
		}

		mBitmap = Bitmap.createScaledBitmap(mBitmap,
				width, height, true);
		return mBitmap;
	}

	/**
	 * Wraps text in a SpannableString with one underline span covering all of it, ready for a
	 * TextView.
	 */
	public static SpannableString underlineText(String text) {
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		return content;	
	}

	/**
	 * Returns the response object from one cached file in path: the first existing entry in
	 * listFiles order, which has no defined order, so with several files the choice is not
	 * predictable. A missing directory, an unreadable file or a response that is not a JSON object
	 * gives null.
	 */
	public static JSONObject readCachedResponse(String path) {
		JSONObject response = null;
		try {
			File cacheDir = new File(path);
			File[] cachedFiles = cacheDir.listFiles();

			// Open the first cached response in the directory
			for (File cs : cachedFiles) {
				File nFile = new File(cacheDir, cs.getName());
				if (nFile.exists()) {
					JSONObject content = readJsonFile(nFile);
					response = content.getJSONObject("response");
					break;
				}
			}
		} catch (Exception e) {
			// Return null if cache missing
		}

		return response;

	}

	/**
	 * Replace p and div tags with br tags
	 */
	public static String stripHtmlParagraphs(String message) {
		// Strip <p> and </p> opening and closing tags and replace with a break
		try {
			// <p><br /></p> tag (empty line decoding)
			message = message.replaceAll("<p><br /></p>","  <br>  ");

			// <p> opening tag
			message = message.replaceAll("<p>","  <br>  ");
			// </p> closing tag
			message = message.replaceAll("</p>","");
			// <p /> opening and closing tags
			message = message.replaceAll("<p />","");

			// <div> opening tag
			message = message.replaceAll("<div>","  <br>  ");
			// </div> closing tag
			message = message.replaceAll("</div>","");
			// <div /> opening and closing tags
			message = message.replaceAll("<div />","");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The replacement order matters: the empty paragraph is replaced first and gives one
		// break, whereas replacing <p> first would leave an extra <br />. So <p>a</p><p>b</p>
		// becomes two spaces, <br>, two spaces, a, and the same again before b. A null message is
		// printed as an exception and returned as null.
		return message;
	}

	/**
	 * Minute of the timestamp as two-digit text in the device time zone, or the empty string on
	 * any failure; updateScrollerItem parses it for the clock hands.
	 */
	private static String getMinuteField(String tibCreatedAt) {
		String dateField = "";
		Date tibCreatedDate;
		DateFormat dateFormat;
		String dateFormatString = "yyyy-MM-dd'T'HH:mm:ssZ";
		String outputFormatString = "mm";

		try {
			dateFormat = new SimpleDateFormat(dateFormatString);
			tibCreatedDate = dateFormat.parse(tibCreatedAt);
			dateFormat = new SimpleDateFormat(outputFormatString);
			dateField = dateFormat.format(tibCreatedDate);
		} catch (Exception e1) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return dateField;
	}

	/**
	 * Hour 00 to 23 as text in the device time zone, with the same failure result as
	 * getMinuteField.
	 */
	private static String getHourField(String tibCreatedAt) {
		String dateField = "";
		Date tibCreatedDate;
		DateFormat dateFormat;
		String dateFormatString = "yyyy-MM-dd'T'HH:mm:ssZ";
		String outputFormatString = "HH";

		try {
			dateFormat = new SimpleDateFormat(dateFormatString);
			tibCreatedDate = dateFormat.parse(tibCreatedAt);
			dateFormat = new SimpleDateFormat(outputFormatString);
			dateField = dateFormat.format(tibCreatedDate);
		} catch (Exception e1) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		}
		return dateField;
	}

	/**
	 * Formats the timestamp with the date and time patterns from resources and joins them through
	 * the at_text format string. After a failure the missing parts stay empty and at_text is still
	 * filled in, so the result may carry blanks.
	 */
	private String formatAtDateTime(String createdDate) {

		String dateTime = "";
		String date = "";
		String time = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
		SimpleDateFormat destDf = null;
		SimpleDateFormat destTf = null;

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			destDf = new SimpleDateFormat(context.getResources()
					.getString(R.string.date_format_text));
			date = destDf.format(newDate);

			destTf = new SimpleDateFormat(context.getResources()
					.getString(R.string.time_format_text));
			time = destTf.format(newDate);

		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		} catch (IllegalArgumentException e) {
			Log.e("ERROR Occurred", "Wrong Date/time format");
		}

		return dateTime = context.getResources().getString(R.string.at_text,
				date, time);
	}

	/**
	 * Like formatMessageDate, except the day part may become the today or yesterday text and a
	 * time in time_format_text is joined to it through at_text.
	 */
	public final String formatRelativeDateTime(String createdDate) {

		String dateTime = "";
		String date = "";
		String time = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
		String outFormat = "dd/MM/yyyy";
		SimpleDateFormat destDf = null;
		SimpleDateFormat destTf = null;

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);

			Calendar cal = Calendar.getInstance();
			String today = new SimpleDateFormat(outFormat)
			.format(cal.getTime());
			String answer = new SimpleDateFormat(outFormat).format(newDate);
			date = answer;

			if (today.equalsIgnoreCase(answer)) {
				date = context.getResources().getString(
						R.string.today_text);
			}

			else {

				// Same day check as formatMessageDate: the "/MM/yyyy" tail must match today's, or
				// today must be the first of the month, before the date is compared with yesterday's.
				String today1 = today.substring(today.indexOf("/"),
						today.trim().length());
				String answer1 = answer.substring(answer.indexOf("/"),
						answer.trim().length());
				if (today1.equalsIgnoreCase(answer1) || cal.get(Calendar.DAY_OF_MONTH) == 1) {

					Calendar cal2 = Calendar.getInstance();

					SimpleDateFormat sdf2 = new SimpleDateFormat(
							outFormat);

					cal2.add(Calendar.DATE, -1);
					String date2 = sdf2.format(cal2.getTime());

					String l = date2.trim();
					String m = answer.trim();
					if (l.equalsIgnoreCase(m)) {

						date = context.getResources().getString(
								R.string.yesterday_text);

					}

					else {
						destDf = new SimpleDateFormat(context
								.getResources().getString(
										R.string.date_format_text));
						date = destDf.format(newDate);
					}

				} else {
					destDf = new SimpleDateFormat(context
							.getResources().getString(
									R.string.date_format_text));
					date = destDf.format(newDate);
				}

			}

			// The time is formatted in every branch, so a today label still carries the clock
			// time.
			destTf = new SimpleDateFormat(context.getResources()
					.getString(R.string.time_format_text));
			time = destTf.format(newDate);

		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");
		} catch (IllegalArgumentException e) {
			Log.e("ERROR Occurred", "Wrong Date/time format");
		}

		return dateTime = context.getResources().getString(R.string.at_text,
				date, time);
	}

	/**
	 * Fills the floating scroll panel for the first visible list item. A message with two or more
	 * replies shows the author and time of the reply at index 1, a message with one reply shows
	 * that reply, and a message without replies shows an analog clock set to its own time. A null
	 * item hides the panel; any exception, including a bad timestamp or an item that is not
	 * Message2, is swallowed and leaves the views as they were at that point.
	 */
	public final void updateScrollerItem(ExtendedListView scrollerListView, int firstVisibleItem, View scrollbar_panel) {

		AnalogClockTibbr clock = (AnalogClockTibbr) scrollbar_panel.findViewById(R.id.analogClockScroller);
		RelativeLayout scrollerTime = (RelativeLayout) scrollbar_panel.findViewById(R.id.scrollbar_panel_layout);

		ImageView reply = (ImageView) scrollbar_panel.findViewById(R.id.replyImageScroller);
		TextView name = (TextView) scrollbar_panel.findViewById(R.id.NameTextViewScroller);
		TextView messageWOClock = (TextView) scrollbar_panel.findViewById(R.id.timeTextViewWithOutClockScroller);
		TextView messageWithClock = (TextView) scrollbar_panel.findViewById(R.id.timeTextViewWithClockScroller);

		try {

			Message2 currentMessage = (Message2) scrollerListView
					.getAdapter().getItem(firstVisibleItem);
			Time mTimeScroll;

			if (currentMessage != null) {
				scrollerTime.setVisibility(View.VISIBLE);
				if (currentMessage.repliesCount >= 2) {
					clock.setVisibility(View.GONE);
					messageWithClock.setVisibility(View.GONE);
					reply.setVisibility(View.VISIBLE);
					messageWOClock.setVisibility(View.VISIBLE);

					// Names over 30 characters are cut to the first 30 and followed by an
					// ellipsis, so a 35-character name shows 30 characters and three dots.
					if (currentMessage.replies.get(1).user.fullName.length() > 30) {
						name.setText(currentMessage.replies.get(1).user.fullName
								.substring(0, 30) + "");
						name.append("...");
					} else {
						name.setText(currentMessage.replies.get(1).user.fullName
								+ "");
					}


					// Uses the time of the same reply whose author name is shown above.
					messageWOClock.setText(formatAtDateTime(currentMessage.replies.get(1).createdAt)
							+ "");
				} else if (currentMessage.repliesCount == 1) {
					clock.setVisibility(View.GONE);
					messageWithClock.setVisibility(View.GONE);
					reply.setVisibility(View.VISIBLE);
					messageWOClock.setVisibility(View.VISIBLE);

					if (currentMessage.replies.get(0).user.fullName.length() > 30) {
						name.setText(currentMessage.replies.get(0).user.fullName
								.substring(0, 30) + "");
						name.append("...");
					} else {
						name.setText(currentMessage.replies.get(0).user.fullName
								+ "");
					}

					messageWOClock.setText(formatAtDateTime(currentMessage.replies.get(0).createdAt)
							+ "");
				} else {
					mTimeScroll = new Time();

					clock.setVisibility(View.VISIBLE);

					// Time.set takes second, minute, hour, day, month and year; only minute and
					// hour are filled, so seconds stay 0 and the date fields are unused.
					mTimeScroll.set(0, Integer.parseInt(getMinuteField(currentMessage.createdAt)), Integer.parseInt(getHourField(currentMessage.createdAt)), 0, 0, 0);
					int hours = mTimeScroll.hour; // 0-23
					int minutes = mTimeScroll.minute;
					int seconds = mTimeScroll.second;


					// Set the clock hands to the message time
					clock.minutes = minutes + seconds / 60.0f;
					// For a message at 14:30 this gives minutes 30.0 and hours 14.5, the fraction
					// placing the hour hand between the marks.
					clock.hours = hours + clock.minutes / 60.0f;
					clock.changed = true;
					messageWithClock.setVisibility(View.VISIBLE);
					reply.setVisibility(View.GONE);
					name.setText("");
					messageWOClock.setVisibility(View.GONE);
					messageWithClock.setText(formatAtDateTime(currentMessage.createdAt)
							+ "");

				}

			} else {
				scrollerTime.setVisibility(View.GONE);
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Writes the exception's full stack trace into a string and sends it with the class name as a
	 * debug report; nothing is sent unless debug or performance mode is on.
	 */
	public final void logExceptionReport(String className, Exception ex) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);

		sendDebugReport("Class Name : " + className + "    Error Log : " + "\r\n" + result.toString());
	}

	/**
	 * Sends a plain error message in the same report layout as logExceptionReport.
	 */
	public final void logErrorMessage(String className, String errormsg) {
		sendDebugReport("Class Name : " + className + "    Error Log : " + "\r\n" + errormsg);
	}

	/**
	 * Writes each menu name with its position into menuPosPrefs. apply saves to disk in the
	 * background but updates the in-memory preferences before returning, which getMenuPositions
	 * needs for its second pass.
	 */
	public final void saveMenuPositions(HashMap<String, Integer> menu_positions) {
		SharedPreferences.Editor prefsEditor;
		prefsEditor = context.getSharedPreferences("menuPosPrefs",
				Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, Integer> entry : menu_positions.entrySet()) {
			prefsEditor.putInt(entry.getKey(), entry.getValue());
		}
		prefsEditor.apply();
	}

	/**
	 * Posts report to the report-problem endpoint as a debug problem, only while AppSettings has
	 * debug or performance status on. The reply goes to a method named callback on this object,
	 * which AQuery holds by weak reference.
	 */
	public final void sendDebugReport(String report) {

		if ((AppSettings.isDebugOn()) || (AppSettings.isPerformanceStatus())) {

			final AQuery loader = new AQuery(context);

			AjaxCallback<String> request = new AjaxCallback<String>();

			request.weakHandler(this, "callback");

			Header[] headersArray = getDefaultHeaders();

			// Add headers to request if we have them

			if (headersArray != null && headersArray.length > 0) {
				// Copies each default header onto the request except Content-Type, matched
				// case-insensitively, leaving the content type of the parameter body to AQuery.
				for (int i = 0; i < headersArray.length; i++) {
					Header h = headersArray[i];
					String key = h.getName();
					String value = h.getValue();
					// Do not sent the default content header
					if (!key.equalsIgnoreCase("Content-Type"))
						request.header(key, value);
				}

			}

			Map<String, String> postParams = new HashMap<String, String>();

			postParams.put("problem[to_email]", "mobile-support@vendor.example");
			postParams.put("problem[type]", "debug");

			postParams.put("problem[desc]", report);

			// With params set, AQuery sends the request as a POST carrying these fields.
			request.params(postParams);

			// get the URL
			String postUrl = TibbrUtils.buildFullUrl(ApiUrls.getReportProblemPageUrl());

			request.url(postUrl);

			request.type(String.class);

			// Send the request
			loader.ajax(request);

		}

	}

	/**
	 * Set by formatDuration to the text before and after the first colon of its argument.
	 */
	public String hours = "", minutes = "";

	/**
	 * Turns an H:MM duration into words from resources: 1:30 gives hours 1 and minutes 30 and uses
	 * the singular hour text, while 2:00 gives 2 and the plural hour text with no minutes part. A
	 * value without a colon makes substring throw; the exception is printed and the hours and
	 * minutes from the previous call are used.
	 */
	@SuppressWarnings("unused")
	public final String formatDuration(String duration) {

		try {
			hours = duration.substring(0, duration.indexOf(":"));
			minutes = duration.substring(duration.indexOf(":") + 1,
					duration.length());

		} catch (Exception e) {

			e.printStackTrace();

		}
		String totalDuration;
		if (hours.equalsIgnoreCase("01") || hours.equalsIgnoreCase("1")) {
			if (minutes.equalsIgnoreCase("00") || minutes.equalsIgnoreCase("0")) {
				totalDuration = hours + " "
						+ context.getResources().getString(
								R.string.calender_event_hour_text);
			} else {
				totalDuration = hours + " "
						+ context.getResources().getString(
								R.string.calender_event_hour_text) + minutes + " "
								+ context.getResources().getString(
										R.string.calender_event_minutes_text);
			}
		} else {
			if (minutes.equalsIgnoreCase("00") || minutes.equalsIgnoreCase("0")) {
				totalDuration = hours + " "
						+ context.getResources().getString(
								R.string.calender_event_hours_text);
			} else {
				totalDuration = hours + " "
						+ context.getResources().getString(
								R.string.calender_event_hours_text) + " "
								+ minutes + " "
								+ context.getResources().getString(
										R.string.calender_event_minutes_text);
			}
		}

		return totalDuration;
	}

	/**
	 * Date and time from the resource patterns joined through datetime_calender_text; after a
	 * failure the missing parts are empty, as in formatAtDateTime.
	 */
	public final String formatCalendarDateTime(String createdDate) {

		String dateTime = "";
		String date = "";
		String time = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		SimpleDateFormat destDf = null;
		SimpleDateFormat destTf = null;

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);
			destDf = new SimpleDateFormat(context.getResources()
					.getString(R.string.date_format_text));
			date = destDf.format(newDate);

			destTf = new SimpleDateFormat(context.getResources()
					.getString(R.string.time_format_text));
			time = destTf.format(newDate);

		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");

		} catch (IllegalArgumentException e) {
			Log.e("ERROR Occurred", "Wrong Date/time format");
		}

		return dateTime = context.getResources().getString(
				R.string.datetime_calender_text, date, time);
	}

	/**
	 * Builds 21 menu drawables in a fixed order; getSelectedMenuIcons gives the selected-state
	 * counterparts in the same order, so one index picks the same entry in both lists.
	 */
	public final ArrayList<Drawable> getMenuIcons() {
		ArrayList<Drawable> menuIcons = new ArrayList<Drawable>();
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_mywall_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_vip_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_company_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_private_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_starred_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_chat_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_mention_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_announcement_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_group_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_subject_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_people_menu));		
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_event_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_chathistory_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_location_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_file_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_filter_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.communities2x));
		menuIcons.add(context.getResources().getDrawable(R.drawable.add_user_communities));
		menuIcons.add(context.getResources().getDrawable(R.drawable.home_instance));
		menuIcons.add(context.getResources().getDrawable(R.drawable.selector_question_menu));
		menuIcons.add(context.getResources().getDrawable(R.drawable.polls_menu));
		return menuIcons;
	}

	/**
	 * Selected-state icons matching getMenuIcons position by position; the add user, home and
	 * polls entries reuse the same drawables as the normal list.
	 */
	public final ArrayList<Drawable> getSelectedMenuIcons() {
		ArrayList<Drawable> menuIcons = new ArrayList<Drawable>();
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_mywall_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_vip_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_company_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_private_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_starred_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_chat_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_mention_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_announcement_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_group_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_subject_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_people_menu_selected));		
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_event_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_chathistory_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_location_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_file_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_filter_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.communities_selected2x));
		menuIcons.add(context.getResources().getDrawable(R.drawable.add_user_communities));
		menuIcons.add(context.getResources().getDrawable(R.drawable.home_instance));
		menuIcons.add(context.getResources().getDrawable(R.drawable.ic_questions_menu_selected));
		menuIcons.add(context.getResources().getDrawable(R.drawable.polls_menu));
		return menuIcons;
	}

	/**
	 * Returns the map of menu name to position. If menuPosPrefs holds entries they are read back;
	 * otherwise defaults are built and saved, and the loop runs once more to read them, so there
	 * are at most two passes. Positions restart at 0 in each of three groups, so numbers repeat
	 * across groups; with API 5.1 and mentions on, the first group runs my wall 0, VIP 1, company
	 * 2, private 3, starred 4, chat history 5, announcements 6, the user's full name 7.
	 */
	public final HashMap<String, Integer> getMenuPositions() {
		HashMap<String, Integer> menu_positions;

		// Get the preferences for menu; if empty then generate positions
		while (true) {
			menu_positions = new HashMap<String, Integer>();
			SharedPreferences prefs = context.getSharedPreferences("menuPosPrefs", Context.MODE_PRIVATE);

			if (prefs.getAll().size() > 0) {
				// Re-build hash map from menu settings 
				for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
					// The cast holds because saveMenuPositions stores only ints; any other value
					// type in the store would throw ClassCastException.
					menu_positions.put(entry.getKey(), (Integer) entry.getValue());
				}
				break;
			} else {
				// Generate menu settings and save to disk
				String api_ver = AppSettings.getApiVersion();

				if (api_ver.length() > 3) {
					api_ver = api_ver.substring(0, 3);
				}
				// Same three-character version parse as storeVersionInfo; Float.valueOf throws on
				// an empty or non-numeric string.
				float API_VERSION = Float.valueOf(api_ver);

				int pos = 0;
				menu_positions.put(context.getResources().getString(R.string.filter_my_wall_menu_title), pos++);

				if (API_VERSION >= 5.1F) {
					menu_positions.put(context.getResources().getString(R.string.vip_post_menu_title), pos++);
				}
				menu_positions.put(context.getResources().getString(R.string.company_stream_menu_title), pos++);
				menu_positions.put(context.getResources().getString(R.string.private_post_menu_title), pos++);
				menu_positions.put(context.getResources().getString(R.string.starred_post_menu_title), pos++);

				// Only added for chat feature
				if (API_VERSION >= 3.2) {
					// The float version is compared with the double 3.2; 3.2f widens to slightly
					// more than that double, so a server reporting 3.2 passes this test.
					menu_positions.put(context.getResources().getString(R.string.chat_history_menu_title), pos++);
				}
				menu_positions.put(context.getResources().getString(R.string.announcement_post_menu_title), pos++);

				// Insert mentions at the position after announcements
				if (AppSettings.isMentions()) {
					// The map is keyed by display text, so if the user's full name equals another
					// menu title, this put overwrites that entry.
					menu_positions.put(AppSettings.getUserFullName(), pos++);
				}

				pos = 0;
				// Only added if groups feature enabled
				if (AppSettings.isGroupFeature()) {
					menu_positions.put(context.getResources().getString(R.string.group_list_menu_title), pos++);
				}

				menu_positions.put(context.getResources().getString(R.string.people_list_menu_title), pos++);
				menu_positions.put(context.getResources().getString(R.string.subject_list_menu_title), pos++);

				pos = 0;
				menu_positions.put(context.getResources().getString(R.string.event_app_title), pos++);

				if (API_VERSION >= 3.2) {
					menu_positions.put(context.getResources().getString(R.string.chat_roster_menu_title), pos++);
					menu_positions.put(context.getResources().getString(R.string.location_tab_menu_title), pos++);
				}

				menu_positions.put(context.getResources().getString(R.string.files_app_title), pos++);

				// Save the menu settings to disk
				saveMenuPositions(menu_positions);
			}
		}

		return menu_positions;
	}

	/**
	 * Gives the same result as formatCalendarDateTime for the same input.
	 */
	public final String formatEventDateTime(String createdDate) {

		String dateTime = "";
		String date = "";
		String time = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

		SimpleDateFormat destDf = null;
		SimpleDateFormat destTf = null;

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);

			destDf = new SimpleDateFormat(context.getResources()
					.getString(R.string.date_format_text));
			date = destDf.format(newDate);

			destTf = new SimpleDateFormat(context.getResources()
					.getString(R.string.time_format_text));
			time = destTf.format(newDate);

		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");

		} catch (IllegalArgumentException e) {
			Log.e("ERROR Occurred", "Wrong Date/time format");
		}

		return dateTime = context.getResources().getString(
				R.string.datetime_calender_text, date, time);
	}

	/**
	 * Labels a plain yyyy-MM-dd date with the today, yesterday or tomorrow text, or formats it
	 * with date_format_text_event_list. Without a time part the date parses as local midnight, so
	 * the dd/MM/yyyy text comparison matches the calendar day. A parse error gives the empty
	 * string; a bad resource pattern leaves the dd/MM/yyyy text.
	 */
	public final String formatEventDate(String createdDate) {

		String date = "";
		Date newDate;
		String inFormat = "yyyy-MM-dd";
		String outFormat = "dd/MM/yyyy";

		SimpleDateFormat destDf = null;

		try {
			newDate = new SimpleDateFormat(inFormat).parse(createdDate);

			Calendar cal = Calendar.getInstance();
			String today = new SimpleDateFormat(outFormat)
			.format(cal.getTime());
			String answer = new SimpleDateFormat(outFormat).format(newDate);
			date = answer;

			if (today.equalsIgnoreCase(answer)) {
				date = context.getResources().getString(
						R.string.today_text);
			} else {

				String today1 = today.substring(today.indexOf("/"),
						today.trim().length());
				String answer1 = answer.substring(answer.indexOf("/"),
						answer.trim().length());
				if (today1.equalsIgnoreCase(answer1) || cal.get(Calendar.DAY_OF_MONTH) == 1) {

					Calendar cal2 = Calendar.getInstance();

					SimpleDateFormat sdf2 = new SimpleDateFormat(
							outFormat);

					cal2.add(Calendar.DATE, -1);
					String yesturdayDate = sdf2.format(cal2.getTime());

					Calendar cal3 = Calendar.getInstance();
					SimpleDateFormat sdf3 = new SimpleDateFormat(
							outFormat);
					cal3.add(Calendar.DATE, +1);
					String tomarrowDate = sdf3.format(cal3.getTime());

					// Yesterday and tomorrow are only checked when month and year match today's,
					// or today is the first of the month; the whole dates are compared.
					String l = yesturdayDate.trim();
					String m = answer.trim();
					if (l.equalsIgnoreCase(m)) {

						date = context.getResources().getString(
								R.string.yesterday_text);

					} 
					else {
						String t = tomarrowDate.trim();
						String v = answer.trim();
						if (t.equalsIgnoreCase(v)) {

							date = context.getResources().getString(
									R.string.tomorrow_text);

						} else {
							destDf = new SimpleDateFormat(context
									.getResources()
									.getString(
											R.string.date_format_text_event_list));
							date = destDf.format(newDate);
						}
					}

				} else {
					destDf = new SimpleDateFormat(context.getResources()
							.getString(
									R.string.date_format_text_event_list));
					date = destDf.format(newDate);
				}
			}

		} catch (ParseException e) {
			Log.e("ERROR Occurred", "Couldn't convert tib msg create date");

		} catch (IllegalArgumentException e) {
			Log.e("ERROR Occurred", "Wrong Date/time format");
		}

		return date;
	}

	/**
	 * Reads every cached file in path and returns their response objects by file name from last to
	 * first, so .b.txt comes before .a.txt: the files are sorted ascending, then walked backwards.
	 * Null is returned when path is not a directory, or when any file fails to read or lacks a
	 * response object, so one bad file discards the whole list.
	 */
	public final ArrayList<JSONObject> listCachedResponses(String path) {

		try {

			ArrayList<JSONObject> response = new ArrayList<JSONObject>();

			File cacheDir = new File(path);
			if (cacheDir.isDirectory()) {
				File[] cachedFiles = cacheDir.listFiles();
				List<File> cachedFileList = null;
				if (cachedFiles != null) {
					cachedFileList = new ArrayList<File>();
					cachedFileList.addAll(Arrays.asList(cachedFiles));
					Collections.sort(cachedFileList, new FileNameComparator());
				}
				int size = cachedFileList.size();

				// Cycle through all requests in cache and add to list of all
				// responses to build combined response
				for (int i = (size - 1); i >= 0; i--) {
					File cFile = cachedFileList.get(i);
					File nFile = new File(cacheDir, cFile.getName());
					if (nFile.exists()) {
						JSONObject content = readJsonFile(nFile);
						JSONObject body = content.getJSONObject("response");
						response.add(body);
					}
				}
				return response;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException and the cast is erased, so the
		// compiler lets a checked exception through undeclared, and at run time the original
		// exception object is thrown.
		throw (T) thrown;
	}

	/**
	 * Scales the clicked view around its centre from fromScale to toScale and back, as click
	 * feedback.
	 */
	public static void animateClick(View view, float fromScale, float toScale) {
		android.view.animation.ScaleAnimation animation = new android.view.animation.ScaleAnimation(fromScale, toScale,
				fromScale, toScale, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
				android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
		// 100 ms one way; one reversed repeat brings the view back, so the whole effect lasts 200
		// ms.
		animation.setDuration(100);
		animation.setRepeatCount(1);
		animation.setRepeatMode(android.view.animation.Animation.REVERSE);
		view.startAnimation(animation);
	}

	/**
	 * Orders Files by name with String.compareTo, which is case-sensitive and puts uppercase
	 * before lowercase; listCachedResponses sorts with it. Arguments that are not Files throw
	 * ClassCastException.
	 */
	public final class FileNameComparator implements Comparator<Object> {

		public final int compare(Object obj1, Object obj2) {
			File firstFile = (File) obj1;
			File secondFile = (File) obj2;
			return firstFile.getName().compareTo(secondFile.getName());
		}
	}
}
