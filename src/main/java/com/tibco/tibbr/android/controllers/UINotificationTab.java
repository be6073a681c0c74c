/*
 * Hosts two notification tabs, the user's own and communities, using UISubjectTab.TabManager with
 * the child fragment manager. onCreate creates the manager, and onCreateView inflates the layout
 * and lets the manager set up the TabHost. onActivityCreated then adjusts the host activity's
 * title bar, adds both tabs and restores the selected tab from saved state. The order matters: the
 * manager must exist before onCreateView and the TabHost before tabs are added. Saving, restoring
 * and clearing are delegated to the manager.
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
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

@SuppressLint("NewApi")
public class UINotificationTab extends Fragment {
	private Context context;
	private TabHost tabHost;

	/**
	 * Created in onCreate; onCreateView and every later callback rely on it already existing.
	 */
	UISubjectTab.TabManager tabPagerAdapter;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_subject_tab, container, false);
		// Captured here for use in onActivityCreated.
		context = getActivity();
		TabHost tabHost = tabPagerAdapter.setup(view);
		this.tabHost = tabHost;
		return view;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabPagerAdapter = new UISubjectTab.TabManager(getActivity(), getChildFragmentManager());

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppSettings.setCurrentUrl(context.getResources().getString(R.string.notifications_text));
		// On the phone host, hides the arc menu, screen title, back button and menu button and
		// shows the notification badge. On the tablet host, hides the arc container and menu
		// button.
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
			((TabletMainActivity) context).menuButton.setVisibility(View.GONE);
		}

		// Adding First Tab
		View v1 = LayoutInflater.from(getActivity()).inflate(R.layout.view_left_tab, null);
		TextView title = (TextView) v1.findViewById(R.id.tabTitle);
		title.setText(context.getResources().getString(R.string.me_chat_text));
		// must be different for every Tab
		TabSpec tabSpec = tabHost.newTabSpec(context.getResources().getString(R.string.me_chat_text)).setIndicator(v1);
		tabPagerAdapter.addTab(tabSpec, UIMyNotificationTab.class);

		// adding Second tab
		View v2 = LayoutInflater.from(getActivity()).inflate(R.layout.view_right_tab, null);
		TextView title1 = (TextView) v2.findViewById(R.id.tabTitle);
		title1.setText(context.getResources().getString(R.string.communities_menu));

		TabSpec tabSpec1 = tabHost.newTabSpec(context.getResources().getString(R.string.communities_menu))
				.setIndicator(v2);
		tabPagerAdapter.addTab(tabSpec1, UICommunitiesNotificationTab.class);
		// On first creation the bundle is null and the TabHost stays on its first tab. Otherwise
		// the tag stored under "tab" is reselected.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// Releases the manager's tabs when the fragment is destroyed.
		tabPagerAdapter.clear();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The manager writes its own state into outState after the default save.
		tabPagerAdapter.saveState(outState);
	}

	@Override
	public final void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The bundle is handed to the manager as is, including when it is null.
		tabPagerAdapter.initialise(savedInstanceState);
	}
}
