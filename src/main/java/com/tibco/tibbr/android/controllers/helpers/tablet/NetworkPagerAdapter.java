package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.TextView;

import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.controllers.tablet.MostActivePeopleThisWeekFragment;
import com.tibco.tibbr.android.controllers.tablet.MostActiveSubjectsThisWeekFragment;
import com.tibco.tibbr.android.controllers.tablet.PopularPhotosAndVideosFragment;
import com.tibco.tibbr.android.controllers.tablet.RecentActivityInYourNetworkFragment;
import com.tibco.tibbr.android.controllers.tablet.SubjectWithMostFollowersThisWeekFragment;
import com.tibco.tibbr.android.controllers.tablet.UsersWithMostFollowersThisWeek;

/**
 * Pager adapter used for the network fragment in the tablet view.
 */
public final class NetworkPagerAdapter extends FragmentStatePagerAdapter implements TextViewProvider {
	
	/**
	 * Flag that tracks the presence/ absence of recentActicity fragment in the network module.
	 */
	public static boolean recentActivitySelected;
	/**
	 * Flag that tracks the presence/ absence of most active subjects fragment in the network module.
	 */
	public static boolean mostActiveSubjectsSelected;
	/**
	 * Flag that tracks the presence/ absence of most active people fragment in the network module.
	 */
	private boolean mostActivePeopleSelected;
	/**
	 * Flag that tracks the presence/ absence of subject with most followers fragment in the network module.
	 */
	public static boolean subjectFollowersSelected;
	
	public TextView pageIndicator;
	
	public String fragmentType;
	/**
	 * Fixed at three pages, so any non-negative position maps to index 0, 1 or 2. Position 5 gives
	 * index 2.
	 */
	private int pageCount = 3;
	private Context context;
	private FragmentManager fragmentManager;
	
	/**
	 * Constructor.
	 */
	public NetworkPagerAdapter(Context context, FragmentManager fm, TextView wizardText) {
		super(fm);
		this.fragmentManager = fm;
		this.context = context;
		this.pageIndicator = wizardText;
		// Resetting these static flags also affects any other live instance.
		// mostActivePeopleSelected belongs to each instance and starts false.
		recentActivitySelected = false;
		mostActiveSubjectsSelected = false;
	    subjectFollowersSelected = false;
	}

	/** 
	 * Returns the fragment shown at the given page.
	 */
	@Override
	public Fragment getItem(int position) {
						
		int index = position % pageCount;
		
		// At most one flag is raised per call, matched case-insensitively. A null or unknown value
		// changes nothing. Flags stay set until a new adapter is built.
		if( fragmentType != null && fragmentType.equalsIgnoreCase("RECENT_ACTIVITY_IN_YOUR_NETWORK_FRAGMENT")) {
			recentActivitySelected = true;			
		}
		else if( fragmentType != null && fragmentType.equalsIgnoreCase("MOST_ACTIVE_SUBJECT_THIS_WEEK")) {
			mostActiveSubjectsSelected = true;			
		}
		else if( fragmentType != null && fragmentType.equalsIgnoreCase("MOST_ACTIVE_PEOPLE_THIS_WEEK")) {
			mostActivePeopleSelected = true;			
		}
		
		else if( fragmentType != null && fragmentType.equalsIgnoreCase("SUBJECT_WITH_MOST_FOLLOWERS_THIS_WEEK")) {
			subjectFollowersSelected = true;			
		}
		
		
		// With no flags set, the pages are Recent activity, Most active subjects and Most active
		// people. With recent activity and most active subjects both set, they are Most active
		// people, Subject with most followers and Users with most followers.
		if(index == 0) {
			if(recentActivitySelected && mostActiveSubjectsSelected ) {										
				return MostActivePeopleThisWeekFragment.newInstance(context, index, this);
			}
			else if(recentActivitySelected) {
				return MostActiveSubjectsThisWeekFragment.newInstance(context, index, this);
			}
			
			else {
				return RecentActivityInYourNetworkFragment.newInstance(context, index, this);	
			}				
		}
			
		
		else if(index == 1) {
			
			// Once subjects with most followers is empty too, its page shows popular photos and videos.
			if(recentActivitySelected && mostActiveSubjectsSelected && subjectFollowersSelected) {
				return new PopularPhotosAndVideosFragment();
			}
			else if(recentActivitySelected && mostActiveSubjectsSelected ) {										
				return SubjectWithMostFollowersThisWeekFragment.newInstance(context, index, this);
			}
			
			else if(mostActivePeopleSelected) {
				return SubjectWithMostFollowersThisWeekFragment.newInstance(context, index, this);
			}
			
			else if((!recentActivitySelected) && (!mostActiveSubjectsSelected)) {
				return MostActiveSubjectsThisWeekFragment.newInstance(context, index, this);
			}
			
			else {
				return MostActivePeopleThisWeekFragment.newInstance(context, index, this);
			}				
		}		
		
		else {
			
			if(recentActivitySelected && mostActiveSubjectsSelected) {										
				return UsersWithMostFollowersThisWeek.newInstance(context, index, this);
			}
			else if(subjectFollowersSelected || mostActivePeopleSelected) {
				return UsersWithMostFollowersThisWeek.newInstance(context, index, this);
			}
			else if(recentActivitySelected || mostActiveSubjectsSelected || mostActivePeopleSelected) {
				return SubjectWithMostFollowersThisWeekFragment.newInstance(context, index, this);
			}						
			else {
				return MostActivePeopleThisWeekFragment.newInstance(context, index, this);
			}				
		}
		
	}

	/** 
	 * Returns the number of pages.
	 */
	@Override
	public int getCount() {		
		return pageCount;
	}

	/** 
	 * Item position reported to the pager; -2 for every page.
	 */
	@Override
	public int getItemPosition(Object object) {
		return -2;
	}
													
		
	/** 
	 * @see com.tibco.tibbr.android.contracts.TextViewProvider#getTextView()
	 * 
	 */
	@Override
	public TextView getTextView() {
		return pageIndicator;
	}
}
