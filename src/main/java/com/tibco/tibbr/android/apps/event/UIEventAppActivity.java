/*
 * Main events screen that shows all events, or those of one user, subject or group, chosen by the
 * "searchType" intent extra together with an id and a title. onCreate resolves the mode, then puts
 * a UIEventListFragment into fragment_container under the tag "First". The footer tabs either swap
 * that fragment for a map or start other activities, and resetContainer keeps only one tab
 * highlighted. The map tab reads the public static eventList, which other classes can fill. The
 * search icon and the footer appear only in the all-events mode.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

public class UIEventAppActivity extends FragmentActivity 
{
	private TextView titleView;

	private ImageView searchButton;
	private Context context;

	private boolean ready = false;

	/**
	 * Sent to the search screen under "key"; nothing in this class adds owners to it.
	 */
	private ArrayList<User> selectedOwners = new ArrayList<User>();

	/**
	 * 0 in the all-events mode, and also when the expected id extra is missing.
	 */
	int searchId;

	private String searchType;

	//ArrayList used to store messages e.g.(event List) shared upon screen layout
	public static ArrayList<Message2> eventList = new ArrayList<Message2>();

	private String screenTitle;

	LinearLayout footer;

	RelativeLayout calendarContainer,mapContainer,addEventContainer,settingContainer;
	ImageView calendarIcon,mapIcon,addEventIcon,settingIcon;	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.event_main_activity_layout);
		footer = (LinearLayout) findViewById(R.id.footer);
		searchType = this.getIntent().getStringExtra("searchType");
		
		//if Search Type Not Defined ==> define it and searchID as tibbr Event by default as main screen
		
		if (searchType == null|| searchType.equalsIgnoreCase(AppConstants.searchEventAction)) 
		{
			searchType=AppConstants.searchEventAction;
			searchId=0;
			screenTitle=getResources().getString(R.string.event_app_title);

		}
		
		else if (searchType.equalsIgnoreCase(AppConstants.searchEventUserAction)) 
		{						
			searchId = this.getIntent().getIntExtra("userID", 0);
			// The title reads "<name> - <app title>"; a missing userName is concatenated as the
			// text "null".
			screenTitle=this.getIntent().getStringExtra("userName")+" - "+getResources().getString(R.string.event_app_title);
		}
		
		//if Search Type is Subject ==> get the id of subject and show the subject name in header
		else if (searchType.equalsIgnoreCase(AppConstants.searchEventSubjectAction)) 
		{
			searchId = this.getIntent().getIntExtra("subjectID", 0);
			screenTitle=this.getIntent().getStringExtra("subjectName")+" - "+getResources().getString(R.string.event_app_title);
		}
		
		//if Search Type Group ==> get the id of group
		else if (searchType.equalsIgnoreCase(AppConstants.searchEventGroupAction)) 
		{
			// This branch sets no title, so screenTitle stays null in group mode and for any
			// unmatched type.
			searchId = this.getIntent().getIntExtra("groupID", 0);
		}
		
		calendarIcon=(ImageView)findViewById(R.id.calendarImage);
		mapIcon=(ImageView)findViewById(R.id.mapImage);
		addEventIcon=(ImageView)findViewById(R.id.addEventImage);
		settingIcon=(ImageView)findViewById(R.id.settingImage);
		
		calendarContainer=(RelativeLayout)findViewById(R.id.calendarContainer);
		
		// The calendar tab starts highlighted to match the list that showEventList shows first.
		calendarIcon.setImageResource(R.drawable.event_calendar_active);
		calendarContainer.setSelected(true);
		
		mapContainer=(RelativeLayout)findViewById(R.id.mapContainer);
		addEventContainer=(RelativeLayout)findViewById(R.id.addEventContainer);
		settingContainer=(RelativeLayout)findViewById(R.id.settingContainer);
		
		// back button
		ImageView backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// if we are topmost activity on the stack, then return to main
				if (isTaskRoot())
					TibbrUtils.startMainActivity(UIEventAppActivity.this);

				finish();
			}
		});

		// configure the screen title
		titleView = (TextView) findViewById(R.id.screen_title_textView);
		titleView.setText(screenTitle);

		
		// search icon in header
		searchButton = (ImageView) findViewById(R.id.search);

		// hide search button if search mode is not Event
		if (searchType.equalsIgnoreCase(AppConstants.searchEventAction)) 
		{
			// make button visible
			searchButton.setVisibility(View.VISIBLE);
		} 
		else 
		{
			searchButton.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
		}

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent searchIntent= new Intent(context, EventsSearchActivity.class);
				final Bundle bundle = new Bundle();
				bundle.putSerializable("key", selectedOwners);
				searchIntent.putExtra("subjectId","");
				searchIntent.putExtra("controller","OWNERS_LIST");
				searchIntent.putExtras(bundle);
				context.startActivity(searchIntent);
			}
		});

		// Defaulty Showing Event List.
		showEventList();

		//handle Event and Calendar events on footer Calendar.
		calendarContainer.setOnClickListener(new View.OnClickListener() 
		{
		
			@Override
			public void onClick(View v) 
			{
				resetContainer(calendarContainer);
				
				calendarIcon.setImageResource(R.drawable.event_calendar_active);
				// loading Event List on Screen
				showEventList();
			}
		});
		
		// handles map button click to show the event list in the map fragment
		mapContainer.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				// The map tab opens only when events exist; otherwise a toast appears and the
				// highlighted tab stays as it was.
				if(UIEventAppActivity.eventList!=null && !UIEventAppActivity.eventList.isEmpty())
				{
				resetContainer(mapContainer);
				mapIcon.setImageResource(R.drawable.event_map_active);
				Fragment f = new UIEventMapFragment();
				Bundle bundle = new Bundle();
				// The shared static list is placed in the bundle as a Serializable ArrayList.
				bundle.putSerializable("key",eventList);
				f.setArguments(bundle);
				FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The same remove-then-add on the tag "First" used in showEventList keeps one
				// fragment in the container.
				Fragment prev = fm.findFragmentByTag("First");
				if (prev != null)
				{
					ft.remove(prev);
				}
				ft.add(R.id.fragment_container,f, "First");				
				ft.commit();
				}
				else
				{
					Toast.makeText(context, "message list is empty", Toast.LENGTH_LONG).show();
				}
			}
			
			
		});	
		
		//handle addEvent Button Action
		addEventContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This tab and the settings tab start other activities, and nothing in this class
				// moves the highlight back when the user returns.
				resetContainer(addEventContainer);
				addEventIcon.setImageResource(R.drawable.event_newevent_active);
				Intent i = new Intent(context,UIEventAddEventActivity.class);
				context.startActivity(i);
				
			}
		});

		//handle setting Button Action		
		settingContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetContainer(settingContainer);
				settingIcon.setImageResource(R.drawable.event_settings_active);
				Intent i = new Intent(context,AddExternalAccount.class);
				context.startActivity(i);
				
			}
		});
	}
	
	/**
	 * method used to display Event List On Screen
	 */
	public void showEventList() 
	{

		Fragment f = new UIEventListFragment();
		Bundle bundle = new Bundle();
		// UIEventListFragment receives the mode through the argument keys "searchID" and
		// "searchType".
		bundle.putInt("searchID", searchId);
		bundle.putString("searchType", searchType);
		f.setArguments(bundle);

		FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment prev = fm.findFragmentByTag("First");
		if (prev != null)
		{
			ft.remove(prev);
		}

		ft.add(R.id.fragment_container,f, "First");				
		ft.commit();
	}

	// clears the footer selection and icons, then selects the given container
	public void resetContainer(View c)
	{
		
		// Every tab is deselected and set to its inactive icon first; callers then set the active
		// icon for the chosen tab.
		calendarContainer.setSelected(false);
		mapContainer.setSelected(false);
		addEventContainer.setSelected(false);
		settingContainer.setSelected(false);
		
		calendarIcon.setImageResource(R.drawable.event_calendar);
		mapIcon.setImageResource(R.drawable.event_map);
		addEventIcon.setImageResource(R.drawable.event_newevent);
		settingIcon.setImageResource(R.drawable.event_settings);
		
		// The cast holds because all four callers pass one of the footer containers.
		RelativeLayout RL=(RelativeLayout)c;
		RL.setSelected(true);
	}


}
