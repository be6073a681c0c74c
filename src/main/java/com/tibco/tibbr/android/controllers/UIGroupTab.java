/*
 * Hosts three child tabs (followed groups, my groups, directory) through a UISubjectTab.TabManager
 * built on the child fragment manager. The lifecycle order matters. onCreate builds the manager,
 * onCreateView gets the TabHost from its setup, and onActivityCreated adds the tabs and selects
 * the saved tab. onSaveInstanceState and onViewStateRestored pass state to the manager, and
 * onDestroy clears it. It also changes the host activity's title bar, in one way for the phone
 * activity and in another for the tablet one.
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
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

@SuppressLint("NewApi")
public class UIGroupTab extends Fragment {

	/**
	 * Must exist before onCreateView, which calls setup on it.
	 */
	UISubjectTab.TabManager tabManager;
	/**
	 * Returned by tabManager.setup and used to build each tab spec.
	 */
	private TabHost tabHost;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_subject_tab, container,
				false);

		this.context = getActivity();
		// tabManager is created in onCreate(). If this runs first, it throws a NullPointerException.
		this.tabHost = tabManager.setup(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The child fragment manager nests the tab fragments inside this fragment rather than in
		// the activity.
		tabManager = new UISubjectTab.TabManager(getActivity(), getChildFragmentManager());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After recording the current screen, the branch below hides the menus and back controls
		// that do not fit here. The phone branch also shows the notification badge and the menu
		// bar; the tablet branch only adjusts its title bar, arc menu and back icon.
		AppSettings.setCurrentUrl(context.getResources().getString(
				R.string.group_list_menu_title));

		// set icon and title
		if (context instanceof MainActivity) {
			((MainActivity) context).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity) context).titleLayout.setVisibility(View.VISIBLE);
			((MainActivity) context).showNotificationBadge();
			((MainActivity) context).screenTitle.setVisibility(View.GONE);
			((MainActivity) context).menuBackButton.setVisibility(View.GONE);
			((MainActivity) context).menuBarContainer.setVisibility(View.VISIBLE);
			((MainActivity) context).menuButton.setVisibility(View.GONE);
		} else if (context instanceof TabletMainActivity) {
			((TabletMainActivity) context).arcMenuContainer.setVisibility(View.GONE);
			((TabletMainActivity) context).titleBarLayout.setVisibility(View.VISIBLE);
			((TabletMainActivity) context).menuBackIcon.setVisibility(View.GONE);
		}

		// create the tab layouts
		View followingTabLayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_left_tab, null);
		// Each tab's tag is its localized title string, and setCurrentTabByTag later matches the
		// saved "tab" value against these tags.
		final TextView followingTabTitle = (TextView) followingTabLayout
				.findViewById(R.id.tabTitle);
		followingTabTitle.setText(context.getResources().getString(
				R.string.following_people_title));

		// Add tab for following
		tabManager.addTab(
				tabHost.newTabSpec(
						context.getResources().getString(
								R.string.following_people_title)).setIndicator(
						followingTabLayout), UIGroupFollowingTab.class);

		// The middle tab uses the center layout and opens UIMyGroupTab.
		View recentTabLayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_center_tab, null);
		final TextView recentTabTitle = (TextView) recentTabLayout
				.findViewById(R.id.tabTitle);
		recentTabTitle.setText(context.getResources().getString(
				R.string.my_group_button));

		// add tab for my groups
		tabManager.addTab(
				tabHost.newTabSpec(
						context.getResources()
								.getString(R.string.my_group_button))
						.setIndicator(recentTabLayout), UIMyGroupTab.class);

		// The right tab uses the right layout and opens UIGroupDirectoryTab.
		View peopleTabLayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_right_tab, null);
		final TextView peopleTabTitle = (TextView) peopleTabLayout
				.findViewById(R.id.tabTitle);
		peopleTabTitle.setText(context.getResources().getString(
				R.string.directory_text));

		// add tab for directory
		tabManager.addTab(
				tabHost.newTabSpec(
						context.getResources().getString(R.string.directory_text))
						.setIndicator(peopleTabLayout),
				UIGroupDirectoryTab.class);

		// check if state is available for initialising
		if (savedInstanceState != null) {
			// recover tab data to the tab host
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	public void onDestroy() {
		// The manager's held state is released when the fragment goes away.
		super.onDestroy();

		// clear tab manager
		tabManager.clear();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The manager writes the tab state into outState; the "tab" key read in onActivityCreated
		// comes from this bundle.
		super.onSaveInstanceState(outState);

		// store tab data to be stored on state
		this.tabManager.saveState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The framework calls this after onActivityCreated, so the manager is initialised only
		// after the tabs have been added.
		super.onViewStateRestored(savedInstanceState);

		// restore the current tab data from the saved state
		tabManager.initialise(savedInstanceState);
	}
}
