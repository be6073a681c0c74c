/*
 * Shows the details of one event passed in the intent as a serializable Message2 under "key", and
 * closes itself if none arrives. It fills text views with the content, the author's name, the
 * created date, the start date and time, the duration, the location and more info. Dates are read
 * by their leading yyyy-MM-dd part and shown with the pattern "MMMM  dd,yyyy". The duration comes
 * from computeDuration, which measures from calendar.startDateTime to calendar.duration.
 * onLowMemory clears the androidquery bitmap cache.
 */
package com.tibco.tibbr.android.apps.event;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GoogleEventDetailActivity extends Activity 
{
	public ImageView backButton;
	private TextView titleView;
	Message2 eventDetail;
	private Context context = null;
	private Float timeZoneOffset;
	private String timeZoneOffsetText;
	
	public GoogleEventDetailActivity()
	{
		// The activity uses itself as the context for reading string resources in onCreate.
		context=this;
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(this.getLayoutInflater().inflate(R.layout.event_detail_view_google, null));
		timeZoneOffsetText =  AppSettings.getApiVersion();
		
	 	// Keeps at most the first three characters of the API version string; Float.valueOf throws
	 	// NumberFormatException if they do not form a number.
	 	if (timeZoneOffsetText.length() > 3) 
	 	{
	 		timeZoneOffsetText = timeZoneOffsetText.substring(0,3);
	 	}
	 	
	 	timeZoneOffset = Float.valueOf(timeZoneOffsetText);
	 	Bundle b = getIntent().getExtras();
		if (b != null) 
		{							
			// With no extras, or no "key" entry, eventDetail stays null and the else branch
			// finishes the activity.
			eventDetail = (Message2)b.getSerializable("key");			
		}
		backButton = (ImageView)findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		titleView = (TextView)findViewById(R.id.screen_title_textView_reply);
		titleView.setText(context.getResources().getString(R.string.event_detail_header_title));
		
		// show the event details if an event was passed
				if ( eventDetail != null )
							{
					((TextView)findViewById(R.id.tv_tib)).setText(eventDetail.content);
					((TextView)findViewById(R.id.byUserName)).setText(eventDetail.user.fullName);
				TextView createdAText=(TextView)findViewById(R.id.createdAText);
				// SimpleDateFormat.parse reads only as much of the text as the pattern needs, so a
				// longer timestamp is read by its date part alone.
				String createdDate=eventDetail.createdAt;
				if(createdDate!=null )
				{
					SimpleDateFormat myFormat=new SimpleDateFormat("yyyy-MM-dd");
					 Date date=null;
					try {
						date = myFormat.parse(createdDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
				// The same formatter is reused for output: full month name, two spaces, a
				// two-digit day, a comma, then a four-digit year.
				myFormat.applyPattern("MMMM  dd,yyyy");
			    String formattedDate=myFormat.format(date);
			    createdAText.setText(formattedDate);
				}
				TextView calendarEventStartTime=(TextView)findViewById(R.id.calendarStartDateTimeTextView);
				String startDate=eventDetail.calendar.date;
				
				if(startDate!=null)
				{
				
					SimpleDateFormat myFormat=new SimpleDateFormat("yyyy-MM-dd");
					 Date date=null;
					try {
						date = myFormat.parse(startDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					myFormat.applyPattern("MMMM  dd,yyyy");
				    String formattedStartdate=myFormat.format(date);
				    // The time string from the calendar is appended as received, after " At ".
				    formattedStartdate=formattedStartdate+" At "+eventDetail.calendar.time;
					calendarEventStartTime.setText(formattedStartdate);
				}
				// calendar.duration is passed as the end timestamp, so it must be in the same
				// yyyy-MM-ddTHH:mm:ss form as the start.
				String duration=computeDuration(eventDetail.calendar.startDateTime,eventDetail.calendar.duration)	;
				// A null result shows an empty field; otherwise the text reads, for example, "2:30
				// Hours".
				duration=duration!=null ? duration+" Hours" : "";
				((TextView)findViewById(R.id.calendarEventDurationTextView)).setText(duration);
				((TextView)findViewById(R.id.calendarEventLocationTextView)).setText(eventDetail.calendar.location);
				((TextView)findViewById(R.id.calendarMoreInfoTextView)).setText(eventDetail.calendar.moreInfo);
				
			} 
		
		else 
		{
			// Without an event there is nothing to show, so the screen closes.
			finish();
		}
	}




	
/**
 * Only the first 19 characters, yyyy-MM-ddTHH:mm:ss, are read, so an offset (+hh:mm, -hh:mm, Z) is
 * ignored and both times are read in the device zone. Example: 10:00 to 12:30 gives 9,000,000 ms,
 * 2 h 30 min, "2:30". A 45-minute span gives "00:45" and exactly 3 h gives "3:00". Equal times or
 * a parse failure return null.
 */
private static String computeDuration(String  startDateTime, String endDateTime) {
		
		String duration = null;
		
		try {
		
			
			
			 SimpleDateFormat sdf = new  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			 
			 
			 // Both strings must have at least 19 characters. Shorter ones throw
			 // StringIndexOutOfBoundsException, which the ParseException handler does not catch.
			 String fixedStartDate=startDateTime.subSequence(0, 19)+"";
			 String fixedEndDate=endDateTime.subSequence(0, 19)+"";
		     Date  d1 = sdf.parse(fixedStartDate);
		     Date  d2 = sdf.parse(fixedEndDate);
		    
		      
		     //in milliseconds
		     long diff = d2.getTime() - d1.getTime();
		    
		     // Minutes are the remainder after whole hours, from 0 to 59 for a forward span; hours
		     // are truncated, so 2 h 59 min gives 2.
		     long diffMinutes = diff / (60 * 1000) % 60;
		     long diffHours = diff / (60 * 60 * 1000);
		      
		     
		
		     if (diffHours > 0)		
				duration = diffHours + ":";
		     	
			if (diffHours > 0 && diffMinutes > 0)
				duration += (diffMinutes < 10 ? "0" : "") + diffMinutes;
			
			else if (diffHours > 0 && diffMinutes == 0)
				duration += "00";
			
			if (diffHours == 0 && diffMinutes > 0)
				duration = "00:" + (diffMinutes < 10 ? "0" : "") + diffMinutes;
						
			// An end before the start gives a negative remainder. Example: 30 minutes earlier
			// gives diffHours 0 and diffMinutes -30, which returns "-30".
			if (diffMinutes < 0)
				duration = String.valueOf(diffMinutes);
				
			// The result is written to standard output on each call.
			System.out.println("eventDuration: " + duration);
		} catch (ParseException e) {
			e.printStackTrace();
		}		
		
		return duration;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		finish();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();

		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() 
	{
		// always call the superclass
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory() 
	{
	
		// Clears the androidquery bitmap memory cache before the framework handles the low-memory
		// signal.
		com.androidquery.callback.BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}
}
