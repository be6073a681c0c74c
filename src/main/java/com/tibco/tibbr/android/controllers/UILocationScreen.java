/*
 * Shows the location tab with three rows for messages, people and subjects near the user, and
 * hands each tap to the host activity. onCreateView inflates the layout and stores the host.
 * onActivityCreated must run after that, because it casts the stored host to decide how to set up
 * the toolbar and what each row does. The phone host (MainActivity) and the tablet host
 * (TabletMainActivity) each get their own toolbar setup and their own fragment container. The rows
 * replace this fragment in that container, or call a host method for subjects.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIMessageNearByMeTabletScreen;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * Fragment for Location Global Screen
 */
public class UILocationScreen extends Fragment {
    
	/* Message Near Me Layout */
	private RelativeLayout messageNearMeLayout;
	
	/* People Near Me Layout */
	private RelativeLayout peopleNearMeLayout;
	
	/* Subject Near Me Layout */
	private RelativeLayout subjectNearMeLayout;
	
	/* Calling activity */
	Context activity;
	
	/**
     * {@inheritDoc}
     */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching it here would add it twice.
		View v = inflater.inflate(com.tibco.tibbr.android.R.layout.fragment_location_tab, container, false);
		// activity holds whatever getActivity() returns, and every later step branches on its runtime type.
		// A context that is neither MainActivity nor TabletMainActivity leaves the toolbar as it
		// was and makes all three tap handlers do nothing.
		activity =  getActivity();
		
		return v;
		
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
    public final void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		/* change toolbar layout */
		AppSettings.setCurrentUrl(activity.getResources().getString(com.tibco.tibbr.android.R.string.location_tab_menu_title));
		
		// On phones the arc menu, new-message button, title text and menu buttons are hidden and
		// only the menu bar container stays tappable, so tapping the bar closes the menu and
		// resets it instead of opening anything.
		if(activity instanceof MainActivity){
			((MainActivity)activity).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity)activity).titleLayout.setVisibility(View.VISIBLE);
			((MainActivity)activity).newMessageButton.setVisibility(View.GONE);
			((MainActivity)activity).showNotificationBadge();
			((MainActivity)activity).screenTitle.setVisibility(View.GONE);
			((MainActivity)activity).menuButton.setVisibility(View.GONE);
			((MainActivity)activity).menuBackButton.setVisibility(View.GONE);
			((MainActivity)activity).menuBarContainer.setVisibility(View.VISIBLE);
			((MainActivity)activity).menuBarContainer.setOnClickListener(new View.OnClickListener(){

				@Override
				public final void onClick(View v) {
					((MainActivity)activity).closeMenuAndReset();
					
				}
				
			});
		}else if(activity instanceof TabletMainActivity){
			((TabletMainActivity)activity).arcMenuContainer.setVisibility(View.GONE);
			((TabletMainActivity)activity).titleBarLayout.setVisibility(View.VISIBLE);
			((TabletMainActivity)activity).newMessageButton.setVisibility(View.GONE);
			((TabletMainActivity)activity).menuIndicator.setVisibility(View.GONE);
			((TabletMainActivity)activity).menuBarContainer.setVisibility(View.VISIBLE);
			((TabletMainActivity)activity).menuBackIcon.setVisibility(View.GONE);
			((TabletMainActivity)activity).searchImage.setVisibility(View.GONE);
			((TabletMainActivity)activity).menuBarContainer.setOnClickListener(new View.OnClickListener(){

				// On tablets the same bar tap toggles the side menu, so one tap opens it and the
				// next closes it.
				@Override
				public final void onClick(View v) {
					((TabletMainActivity)activity).toggleMenu();
					
					
				}
				
			});
			
		}
		
		
		// getView() returns the view inflated in onCreateView, so these lookups only work once
		// that method has returned and the layout contains the three container ids.
		messageNearMeLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.messageNearMeContainer);
		peopleNearMeLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.peopleNearMeContainer);
		subjectNearMeLayout = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.subjectNearMeContainer);
		
		messageNearMeLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public final void onClick(View v) {
				if(activity instanceof MainActivity){
					MainActivity mainActivity = (MainActivity)activity;
					// The open flag and the new fragment are stored on the host activity rather
					// than here, because this fragment is replaced by the transaction below and
					// stops being the owner.
					mainActivity.isNearByOpen = true;
					FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
					mainActivity.nearByScreen = new UIMessagesNearByMeScreen();
					// Only the phone branch tags the fragment, so
					// findFragmentByTag("UIMESSAGENEARMESCREEN") finds it on phones but not on
					// tablets.
					transaction.replace(com.tibco.tibbr.android.R.id.mainFragmentContainer, mainActivity.nearByScreen, "UIMESSAGENEARMESCREEN");
					transaction.commit();
				}else if(activity instanceof TabletMainActivity){
					TabletMainActivity tabletActivity = (TabletMainActivity)activity;
					tabletActivity.messageNearByMeOpened = true;
					FragmentTransaction transaction = tabletActivity.getSupportFragmentManager().beginTransaction();
					tabletActivity.messageNearByMeTabletScreen = new UIMessageNearByMeTabletScreen();
					transaction.replace(com.tibco.tibbr.android.R.id.tabletFragmentContainer, tabletActivity.messageNearByMeTabletScreen);
					transaction.commit();
				}
				
			}
			
		});
		
		peopleNearMeLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public final void onClick(View v) {
				if(activity instanceof MainActivity){
					MainActivity mainActivity = (MainActivity)activity;
					AppLogger.logDebug("MainActivity:callPeopleNearByMeScreen");
					// The people screen sets the host's general sub-screen flag instead of the
					// near-by flag used for messages, and no reference to the new fragment is
					// kept.
					mainActivity.isSubScreenOpen = true;
					FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
					transaction.replace(com.tibco.tibbr.android.R.id.mainFragmentContainer, new UIPeopleNearByMeTab());
					transaction.commit();
				}else if(activity instanceof TabletMainActivity){
					TabletMainActivity tabletActivity = (TabletMainActivity)activity;
					tabletActivity.peopleNearByMeOpened = true;
					FragmentTransaction transaction = tabletActivity.getSupportFragmentManager().beginTransaction();
					transaction.replace(com.tibco.tibbr.android.R.id.tabletFragmentContainer, new UIPeopleNearByMeTab());
					transaction.commit();
				}
				
			}
			
		});
		
		subjectNearMeLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public final void onClick(View v) {
				
				// The subject screen is opened entirely by host methods, so any change to how it
				// opens belongs in the activities, not here.
				if(activity instanceof MainActivity){
					((MainActivity)activity).callSubjectNearByMeScreen();
				}else if(activity instanceof TabletMainActivity){
					((TabletMainActivity)activity).showSubjectNearByMe();
				}
			}
			
		});
		
		
    }
	
	
}
