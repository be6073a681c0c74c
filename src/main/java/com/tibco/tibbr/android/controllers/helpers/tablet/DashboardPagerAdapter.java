/*
 * Supplies the tablet dashboard's pages to a fragment pager, building a new fragment for each
 * requested position from the page index, the orientation and a set of selected flags. Before
 * asking for a page the caller may put a type string in fragmentType; getItem raises the matching
 * flag first and then picks the fragment, so one call can shift which fragments later pages get.
 * Three flags are static, so every instance shares them and each constructor clears them. Every
 * fragment gets this adapter as its TextViewProvider, which hands back the page-indicator
 * TextView.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.TextView;

import com.tibco.tibbr.android.contracts.TextViewProvider;
import com.tibco.tibbr.android.controllers.tablet.MostActiveSubjectsThisWeekFragment;
import com.tibco.tibbr.android.controllers.tablet.NewMemberFragment;
import com.tibco.tibbr.android.controllers.tablet.PopularSubjectsFragment;
import com.tibco.tibbr.android.controllers.tablet.RecentlyCreatedSubjectsFragment;
import com.tibco.tibbr.android.controllers.tablet.TrendingPostsFragment;
import com.tibco.tibbr.android.controllers.tablet.UpcomingEventsFragment;
import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * Pager adapter for the swipeable dashboard views of the tablet layout.
 */
public final class DashboardPagerAdapter extends FragmentStatePagerAdapter implements TextViewProvider {
	
	/**
	 * Flag that tracks the presence/absence of upcomingEvent fragment in the dashboard module
	 */
	public static boolean upcomingEventsSelected;		
	/**
	 * Static, like upcomingEventsSelected: raised by getItem for POPULAR_SUBJECT_FRAGMENT and
	 * cleared only by the constructor; recentlyCreatedSelected works the same way.
	 */
	public static boolean popularSubjectsSelected;		    
	public static boolean recentlyCreatedSelected;	
	
	/**
	 * Read on every getItem call and never cleared there, so a type stays in force for later
	 * pages; null raises no flag.
	 */
	public String fragmentType;
	private int pageCount;
	private Context context;
	private FragmentManager fragmentManager;	
	private boolean isPortrait;
	private boolean trendingPostsSelected;	
	
	private String androidVersion;
			

	TextView pageIndicator;
	
	/**
	 * Constructor.
	 */
	public DashboardPagerAdapter(Context context, FragmentManager fm, int pageCount, boolean isPortrait, TextView wizardText) {
		super(fm);
		this.fragmentManager = fm;
		this.context = context;
		this.pageIndicator = wizardText;
		this.pageCount = pageCount;		
		this.isPortrait = isPortrait;
		androidVersion = AppSettings.getApiVersion();
    	// Keeps only the first three characters, so "4.4.2" becomes "4.4".
    	if(androidVersion.length() > 3 )
    		androidVersion = androidVersion.substring(0,3);
    	// Clearing the shared flags means each new adapter starts from the default page order,
    	// whatever an earlier adapter selected.
    	upcomingEventsSelected = false;    	
    	popularSubjectsSelected = false;
	    recentlyCreatedSelected = false;
	}

	/** 
	 * Returns the fragment shown at the given page.
	 */
	@Override
	public Fragment getItem(int position) {
						
		// With pageCount 3, position 4 gives index 1; a pageCount of zero makes this throw
		// ArithmeticException.
		int index = position % pageCount;
		
		// The branches are exclusive and ignore case, so at most one flag is raised per call.
		if( fragmentType != null && fragmentType.equalsIgnoreCase("UPCOMING_EVENT_FRAGMENT")) {
			upcomingEventsSelected = true;			
		}
		else if( fragmentType != null && fragmentType.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
			popularSubjectsSelected = true;			
		}
		else if( fragmentType != null && fragmentType.equalsIgnoreCase("TRENDING_POST_FRAGMENT")) {
			trendingPostsSelected = true;			
		}
		else if( fragmentType != null && fragmentType.equalsIgnoreCase("RECENTLY_CREATED_SUBJECT_FRAGMENT")) {
			recentlyCreatedSelected = true;			
		}		
		
		// With no flags the portrait pages are upcoming events, popular subjects, trending posts;
		// with only upcomingEventsSelected, popular subjects, trending posts, recently created;
		// with upcoming and popular both set, trending posts, recently created, new members. Any
		// index from 2 up takes the last branch.
		if(isPortrait) {
			if(index == 0) {
				if(upcomingEventsSelected && popularSubjectsSelected) {										
					return TrendingPostsFragment.newInstance(context, index, this);
				}
				else if(upcomingEventsSelected) {
					return PopularSubjectsFragment.newInstance(context, index, this);
				}				
				else {
					return UpcomingEventsFragment.newInstance(context, index, this);	
				}				
			}
			else if(index == 1) {
				if(upcomingEventsSelected && popularSubjectsSelected) {										
					return RecentlyCreatedSubjectsFragment.newInstance(context, index, this);
				}
				else if(trendingPostsSelected) {
					return RecentlyCreatedSubjectsFragment.newInstance(context, index, this);
				}
				else if(upcomingEventsSelected) {
					return TrendingPostsFragment.newInstance(context, index, this);
				}
				else if(popularSubjectsSelected) {
					return TrendingPostsFragment.newInstance(context, index, this);
				}
				
				else {
					return PopularSubjectsFragment.newInstance(context, index, this);
				}				
			}		
			else {
				if(upcomingEventsSelected && popularSubjectsSelected) {										
					return NewMemberFragment.newInstance(context, index, this);
				}
				else if(trendingPostsSelected || recentlyCreatedSelected) {
					return NewMemberFragment.newInstance(context, index, this);
				}
				else if(upcomingEventsSelected || popularSubjectsSelected || trendingPostsSelected) {
					return RecentlyCreatedSubjectsFragment.newInstance(context, index, this);
				}						
				else {
					return TrendingPostsFragment.newInstance(context, index, this);
				}				
			}
		}
		else {
			// Landscape ignores every flag.
			if(index == 0) {
				return MostActiveSubjectsThisWeekFragment.newInstance(context, index, this);					
			}
			else {
				return TrendingPostsFragment.newInstance(context, index, this);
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
		// -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the pager drops every
		// page and calls getItem again, picking up changed flags.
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
