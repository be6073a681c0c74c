/*
 * Hosts the people-near-me screen as tabs, a map tab and a list tab, managed by
 * UISubjectTab.TabManager. The manager is created in onCreate because onCreateView already calls
 * it to set up the TabHost from the inflated layout. onActivityCreated then adjusts the host
 * activity's header for phones (MainActivity) or tablets (TabletMainActivity), wiring the back
 * button to the location screen, and adds the tabs. When os.name is "qnx", only the list tab is
 * added. Tab state goes through the manager's saveState and initialise, and the manager is cleared
 * in onDestroy.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.TibbrUtils;

@SuppressLint("NewApi")
public class UIPeopleNearByMeTab extends Fragment {

	private Context context;
	private TabHost tabHost;
	/**
	 * Must exist before onCreateView runs, which is why onCreate creates it.
	 */
	private UISubjectTab.TabManager subjectTabHelper;
	private TibbrUtils networkHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.tibco.tibbr.android.R.layout.view_subject_tab, container, false);
		context = getActivity();
		networkHelper = new TibbrUtils(context);
		// The manager builds and returns the TabHost from this view; onActivityCreated adds the
		// tabs to it later.
		tabHost = subjectTabHelper.setup(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		subjectTabHelper = new UISubjectTab.TabManager(getActivity(), getChildFragmentManager());
	}

	// Adjusts the header buttons and adds the map and list tabs.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hosts that are neither activity type keep their header unchanged.
		if(context instanceof MainActivity) {
			((MainActivity)context).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity)context).showNotificationBadge();
			((MainActivity)context).screenTitle.setVisibility(View.GONE);
			((MainActivity)context).menuBackButton.setVisibility(View.VISIBLE);
			((MainActivity)context).menuButton.setVisibility(View.GONE);
			((MainActivity)context).menuBarContainer.setVisibility(View.GONE);
			((MainActivity)context).menuBackButton.setOnClickListener(new View.OnClickListener() {					
				// Back returns to the location screen through the phone activity.
				@Override
				public void onClick(View v) {
					((MainActivity)context).callLocationScreen();
				}
			});
		}else if(context instanceof TabletMainActivity) {
			((TabletMainActivity)context).arcMenuContainer.setVisibility(View.GONE);
			((TabletMainActivity)context).screenTitleText.setVisibility(View.GONE);
			((TabletMainActivity)context).menuBackIcon.setVisibility(View.VISIBLE);
			((TabletMainActivity)context).searchImage.setVisibility(View.GONE);
			((TabletMainActivity)context).menuBarContainer.setVisibility(View.GONE);
			((TabletMainActivity)context).menuBackIcon.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					((TabletMainActivity)context).showLocationScreen();
				}
			});
		}

		tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		tabHost.getTabWidget().setDividerDrawable(context.getResources().getDrawable(com.tibco.tibbr.android.R.drawable.vertical_line));

		TabHost.TabSpec tSpec1;
		TabHost.TabSpec tSpec2;
		String osName = System.getProperty("os.name");
		// Compares the JVM's os.name property, so any value other than "qnx" gets both tabs.
		if (!osName.equals("qnx")) {
			View tabLeft = LayoutInflater.from(getActivity()).inflate(com.tibco.tibbr.android.R.layout.view_left_tab, null);
			TextView view = (TextView) tabLeft.findViewById(com.tibco.tibbr.android.R.id.tabTitle);
			view.setText(context.getResources().getString(com.tibco.tibbr.android.R.string.map_text));

			// The map tab's tag and its label are both the map_text string.
			tSpec1 = tabHost.newTabSpec(context.getResources().getString(com.tibco.tibbr.android.R.string.map_text)).setIndicator(tabLeft);
			subjectTabHelper.addTab(tSpec1, UIPeopleNearByMeMapTab.class);

			View tabRight = LayoutInflater.from(getActivity()).inflate(com.tibco.tibbr.android.R.layout.view_right_tab, null);
			view = (TextView) tabRight.findViewById(com.tibco.tibbr.android.R.id.tabTitle);
			view.setText(context.getResources().getString(com.tibco.tibbr.android.R.string.list_text));

			// The list tab shows list_text but is tagged with directory_text, and the saved tab is
			// matched by that tag.
			tSpec2 = tabHost.newTabSpec(context.getResources().getString(com.tibco.tibbr.android.R.string.directory_text)).setIndicator(tabRight);
			subjectTabHelper.addTab(tSpec2, UIPeopleNearByMeListTab.class);

		} else {
			View tabCenter = LayoutInflater.from(getActivity()).inflate(com.tibco.tibbr.android.R.layout.view_center_tab, null);
			TextView view = (TextView) tabCenter.findViewById(com.tibco.tibbr.android.R.id.tabTitle);
			view.setText(context.getResources().getString(com.tibco.tibbr.android.R.string.list_text));

			// Uses the same directory_text tag as the two-tab layout, so a saved list-tab tag
			// resolves in either layout.
			tSpec1 = tabHost.newTabSpec(context.getResources().getString(com.tibco.tibbr.android.R.string.directory_text)).setIndicator(tabCenter);
			subjectTabHelper.addTab(tSpec1, UIPeopleNearByMeListTab.class);
		}

		if (savedInstanceState != null) {
			// Reselects the tab whose tag was stored under "tab", if any.
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets the manager release its tab state when this fragment is destroyed.
		subjectTabHelper.clear();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Delegates tab state to the manager so it can be restored later.
		subjectTabHelper.saveState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Hands the restored bundle, which may be null, to the manager once the view state is
		// restored.
		subjectTabHelper.initialise(savedInstanceState);
	}

}
