package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * This screen is container for all people tabs (Following, Followers ,Directory).
 * {@code UIPeopleTab}
 */

@SuppressLint("NewApi")
public class UIPeopleTab extends Fragment  {

	/* Tab Host for the manageing next three tabs*/
    private TabHost tabHost;
    private UISubjectTab.TabManager tabManager;
    /* Context of the parent who is hosting this*/
    private Context activityContext;

    /**
	 * This is a method Which will get called when the view is created
	 * This inflates the tab layout and sets up the tab host.
	 * 
	 * @param savedInstanceState
	 * 				This is the object of class Bundle.
	 * @return the inflated view
	 */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	

        	View view = inflater.inflate(R.layout.view_subject_tab, container, false);
        	
        	activityContext = getActivity();
                // The tab host returned here must exist before onActivityCreated adds the tabs.
                tabHost = tabManager.setup(view);

                return view;
        }

        /**
    	 * This is a method Which will get called when the fragment is creating
    	 * This implements setting up the tab Manager for handling all the switching operations 
    	 * 
    	 * @param savedInstanceState
    	 * 				This is the object of class Bundle.
    	 * @return void
    	 * @exception none
    	 */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The manager is created here because onCreate runs before onCreateView, which
                // needs it to set up the tab host.
                tabManager = new UISubjectTab.TabManager(getActivity(), getChildFragmentManager());
        }

        /**
    	 * This is a method Which will get called when the activity has been created.
    	 * This adds the 3 different tabs that are Following, Followers, Directory
    	 * and restores the previously selected tab.
    	 *  
    	 * @param savedInstanceState
    	 * 				This is the object of class Bundle 
    	 * @return void
    	 * @exception none
    	 */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);        

                AppSettings.setCurrentUrl(activityContext.getResources().getString(R.string.people_list_menu_title));

                // Only the two known host activities have their bars adjusted; any other host is
                // left as it is.
                if (activityContext instanceof MainActivity) {

                	((MainActivity) activityContext).arcMenuLayout.setVisibility(View.GONE);
                	((MainActivity) activityContext).titleLayout.setVisibility(View.VISIBLE);

                	((MainActivity) activityContext).showNotificationBadge();
                	((MainActivity) activityContext).screenTitle.setVisibility(View.GONE);
                	((MainActivity) activityContext).menuBackButton.setVisibility(View.GONE);
                	((MainActivity) activityContext).menuButton.setVisibility(View.GONE);
                	((MainActivity) activityContext).menuBarContainer.setVisibility(View.VISIBLE);
                } else if(activityContext instanceof TabletMainActivity) {

            		((TabletMainActivity) activityContext).arcMenuContainer.setVisibility(View.GONE);
            		((TabletMainActivity) activityContext).titleBarLayout.setVisibility(View.VISIBLE);
            		((TabletMainActivity) activityContext).screenTitleText.setVisibility(View.GONE);
            	}
               
                // The left, center and right tab layouts follow the order in which the three tabs
                // are added.
                View viewFollowingTab = 
                                LayoutInflater.from(getActivity()).inflate(R.layout.view_left_tab, null);
                ((TextView) viewFollowingTab.findViewById(R.id.tabTitle)).
                                setText(activityContext.getResources().getString(R.string.following_people_title));

                // Each tab's tag is its localized title, and that tag is what later restores the
                // selection.
                tabManager.addTab(
                                tabHost.newTabSpec(activityContext.getResources().getString(R.string.following_people_title))
                                                .setIndicator(viewFollowingTab), UIPeopleFollowingTab.class);

                View viewFollowersTab = 
                        LayoutInflater.from(getActivity()).inflate(R.layout.view_center_tab, null);
                ((TextView) viewFollowersTab.findViewById(R.id.tabTitle)).
                        setText(activityContext.getResources().getString(R.string.followers_people_title));
                        
                tabManager.addTab(
                		tabHost.newTabSpec(activityContext.getResources().getString(R.string.followers_people_title))
                                                .setIndicator(viewFollowersTab), UIPeopleFollowersTab.class);

                View viewDirectoryTab = 
                        LayoutInflater.from(getActivity()).inflate(R.layout.view_right_tab, null);
                ((TextView) viewDirectoryTab.findViewById(R.id.tabTitle)).
                        setText(activityContext.getResources().getString(R.string.directory_text));
                        
                tabManager.addTab(
                		tabHost.newTabSpec(activityContext.getResources().getString(R.string.directory_text))
                                                .setIndicator(viewDirectoryTab), UIPeopleDirectoryTab.class);


                  // A tag that matches none of the three tabs leaves the current tab selected.
                  if (savedInstanceState != null) {
                          tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
                  }
        }
        

        /**
    	 * This is a method Which will get called when the view of this fragment
    	 * is destroyed. It clears the tabs held by the tab manager.
    	 *  
    	 * @param none
    	 * @return void
    	 * @exception none
    	 */
        @Override
        public void onDestroyView() {

                super.onDestroyView();

                // The tabs are cleared with the view because onActivityCreated adds all three
                // again each time the view is rebuilt.
                tabManager.clear();
        }

        /**
    	 * This is a method Which will get called when the state of the fragment is saved
    	 * This implements saving the state of the tabs.
    	 *  
    	 * @param outState
    	 * 				This is the first param of type {@link Bundle} holding the 
    	 * 				saved state.  
    	 * @return void
    	 * @exception none
    	 */
        @Override
        public void onSaveInstanceState(Bundle outState) {
        	super.onSaveInstanceState(outState);
            tabManager.saveState(outState);
	    }

        /**
    	 * This is a method of activity Life Cycle Which is get called to restoring the state of the tabs
    	 *
    	 * @param state
    	 * 				This is the first param of type {@link Bundle} which was save previously.
    	 * @return void
    	 * @exception none
    	 */
        @Override
        public void onViewStateRestored(Bundle state) {
        	super.onViewStateRestored(state);
        	// This runs after onActivityCreated, so the tabs already exist when the saved state is
        	// applied.
        	tabManager.initialise(state);
	    }
}
