/*
 * Builds the tablet side menu and keeps it current. onActivityCreated points the list at a static
 * adapter built over menuGroups, fills the profile header and registers a receiver for three
 * broadcasts. refreshMenu runs once at setup and again on each of those broadcasts. It clears and
 * refills menuGroups from AppSettings, the TibbrUtils icon lists, the stored positions and the
 * static lists of filters, mobile apps and communities. It then copies the unread counters into
 * the adapter and notifies it. Because the adapter is built over menuGroups itself, a rebuild
 * works by refilling that same list.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MenuAdapter;
import com.tibco.tibbr.android.controllers.UIMenu;
import com.tibco.tibbr.android.model.MenuGroup;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.request.CommunitiesRequestTask;
import com.tibco.tibbr.android.request.FilterLoader;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Side menu of the tablet shell. Shows the menu groups (streams, network, apps, saved filters,
 * mobile apps, communities and the settings entries) through {@link MenuAdapter}; a click on an
 * entry reaches {@link TabletMainActivity#onMenuItemSelected(MenuModel)}.
 */
public class UIMenuTablet extends Fragment {

	/** Adapter of the visible menu; the activity updates its counters and refreshes it. */
	public static MenuAdapter menuAdapter;

	/**
	 * Set to the host activity in onActivityCreated; it is null before that, which makes
	 * refreshMenu return early.
	 */
	public Context context;

	/** Communities the user created (and so can invite members to), by community domain. */
	public ArrayList<String> managedCommunities = new ArrayList<String>();

	private ListView menuListView;

	/**
	 * Final because the adapter is built over this exact list; refreshMenu clears and refills it
	 * rather than replacing it.
	 */
	private final ArrayList<MenuGroup> menuGroups = new ArrayList<MenuGroup>();

	private TibbrUtils utils;

	/**
	 * Rebuilds the menu on any of the three actions registered in onActivityCreated; onDestroy
	 * unregisters it.
	 */
	private final BroadcastReceiver menuSourceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			refreshMenu();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_menu_tablet, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		utils = new TibbrUtils(context);
		// menuAdapter is static, so this replaces any adapter an earlier instance of the fragment
		// set.
		menuListView = (ListView) getView().findViewById(R.id.menuListView);
		menuAdapter = new MenuAdapter(context, R.layout.ui_menu_tablet_row, menuGroups);
		menuListView.setAdapter(menuAdapter);

		// the header (my picture and name) opens my own profile
		View header = getView().findViewById(R.id.myProfileHeader);
		((TextView) getView().findViewById(R.id.myProfileHeaderName)).setText(AppSettings.getUserFullName());
		new AQuery(context).id(getView().findViewById(R.id.myProfileHeaderImage))
				.image(TibbrUtils.extractUrlField(AppSettings.getLoggedInUserProfileImage(), 3));
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check leaves the header without effect when the fragment sits in any other
				// activity.
				if (context instanceof TabletMainActivity) {
					((TabletMainActivity) context).showMyProfile();
				}
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("FILTER_REQUEST");
		filter.addAction("COMMUNITIES_REQUEST");
		filter.addAction("MOBILEAPPSREQUEST_BROADCAST");
		// Passing the app's broadcast permission means only senders holding that permission reach
		// the receiver.
		context.registerReceiver(menuSourceReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// First build; later rebuilds come from the receiver.
		refreshMenu();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, and a null context throws too; both are caught here.
		try {
			context.unregisterReceiver(menuSourceReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the menu groups from the features, the stored item order, the loaded filters,
	 * mobile apps and communities, and the unread counters.
	 */
	public final void refreshMenu() {
		// Guards calls that arrive before onActivityCreated has set the context and the adapter.
		if (context == null || menuAdapter == null) {
			return;
		}
		ArrayList<Drawable> icons = utils.getMenuIcons();
		ArrayList<Drawable> selectedIcons = utils.getSelectedMenuIcons();
		final HashMap<String, Integer> positions = utils.getMenuPositions();

		String apiVersion = AppSettings.getApiVersion();
		// Keeps at most the first three characters, so "5.1.2" becomes 5.1 and "3.2" stays 3.2.
		// The float gates the VIP entry (5.1 and up) and the chat and location entries (3.2 and
		// up). A prefix that doesn't parse throws NumberFormatException.
		float version = Float.valueOf(apiVersion.length() > 3 ? apiVersion.substring(0, 3) : apiVersion);

		menuGroups.clear();

		MenuGroup streams = new MenuGroup();
		streams.title = getString(R.string.menu_group_streams);
		// The last argument indexes the icon lists, not the display order; sorted() reorders each
		// group afterwards.
		addItem(streams, R.string.filter_my_wall_menu_title, icons, selectedIcons, 0);
		if (version >= 5.1F) {
			addItem(streams, R.string.vip_post_menu_title, icons, selectedIcons, 1);
		}
		addItem(streams, R.string.company_stream_menu_title, icons, selectedIcons, 2);
		addItem(streams, R.string.private_post_menu_title, icons, selectedIcons, 3);
		addItem(streams, R.string.starred_post_menu_title, icons, selectedIcons, 4);
		if (version >= 3.2F && AppSettings.isChatFeature()) {
			addItem(streams, R.string.chat_history_menu_title, icons, selectedIcons, 5);
		}
		addItem(streams, R.string.announcement_post_menu_title, icons, selectedIcons, 7);
		if (AppSettings.isMentions()) {
			// This entry is titled with the user's own full name, so its stored position is looked
			// up under that name.
			addItem(streams, AppSettings.getUserFullName(), icons, selectedIcons, 6);
		}
		addItem(streams, R.string.question_menu_title, icons, selectedIcons, 19);
		addItem(streams, R.string.polls_menu_title, icons, selectedIcons, 20);
		// sorted() reorders the group's items in place and returns the same group.
		menuGroups.add(sorted(streams, positions));

		MenuGroup network = new MenuGroup();
		network.title = getString(R.string.menu_group_network);
		if (AppSettings.isGroupFeature()) {
			addItem(network, R.string.group_list_menu_title, icons, selectedIcons, 8);
		}
		addItem(network, R.string.people_list_menu_title, icons, selectedIcons, 10);
		addItem(network, R.string.subject_list_menu_title, icons, selectedIcons, 9);
		menuGroups.add(sorted(network, positions));

		MenuGroup apps = new MenuGroup();
		apps.title = getString(R.string.menu_group_apps);
		addItem(apps, R.string.event_app_title, icons, selectedIcons, 11);
		if (version >= 3.2F) {
			if (AppSettings.isChatFeature()) {
				addItem(apps, R.string.chat_roster_menu_title, icons, selectedIcons, 12);
			}
			addItem(apps, R.string.location_tab_menu_title, icons, selectedIcons, 13);
		}
		addItem(apps, R.string.files_app_title, icons, selectedIcons, 14);
		addItem(apps, R.string.my_app_center_menu_title, icons, selectedIcons, 18);
		menuGroups.add(sorted(apps, positions));

		// saved filters (FilterLoader), mobile apps (MobileAppRequest), communities
		if (FilterLoader.sharedFilters != null && FilterLoader.sharedFilters.size() > 0) {
			MenuGroup filters = new MenuGroup();
			filters.title = getString(R.string.filters_menu);
			filters.items.addAll(FilterLoader.sharedFilters);
			menuGroups.add(filters);
		}

		if (SubjectInfo.instances != null && SubjectInfo.instances.size() > 0) {
			MenuGroup mobileApps = new MenuGroup();
			mobileApps.title = getString(R.string.my_app_center_menu_title);
			for (SubjectInfo app : SubjectInfo.instances) {
				if (!app.enabled) {
					continue;
				}
				MenuModel model = new MenuModel();
				model.id = app.id;
				model.name = app.name;
				model.iconUrl = app.iconUrl;
				model.iconDrawable = app.icon;
				model.placeholderDrawable = app.icon;
				model.enabled = true;
				mobileApps.items.add(model);
			}
			// The group is added only if at least one app is enabled, so a list of disabled apps
			// shows no header.
			if (mobileApps.items.size() > 0) {
				menuGroups.add(mobileApps);
			}
		}

		MenuGroup communities = new MenuGroup();
		communities.title = getString(R.string.communities_menu);
		// The home network comes first, then the cached communities, then the user-communities
		// entry last.
		UIMenu.addHomeNetwork(context, communities);
		if (CommunitiesRequestTask.cachedCommunities != null) {
			communities.items.addAll(CommunitiesRequestTask.cachedCommunities);
		}
		addItem(communities, R.string.user_communities_menu, icons, selectedIcons, 17);
		menuGroups.add(communities);

		MenuGroup settings = new MenuGroup();
		settings.title = getString(R.string.setting_tibbr_menu_title);
		// An index of -1 makes addItem skip the icons, so the settings entries have none.
		addItem(settings, R.string.setting_tibbr_menu_title, icons, selectedIcons, -1);
		addItem(settings, R.string.about_page_menu_title, icons, selectedIcons, -1);
		addItem(settings, R.string.logout_tibbr_menu_title, icons, selectedIcons, -1);
		menuGroups.add(settings);

		// Refilled on each rebuild from the stored set, so it never keeps communities from an
		// earlier build.
		managedCommunities.clear();
		managedCommunities.addAll(AppSettings.getUserCommunitiesSet());

		// The counters are set before notifyDataSetChanged so the redraw shows the new values.
		menuAdapter.wallFilterCount = AppSettings.getMyWallUnreadMessage();
		menuAdapter.privatePostCount = AppSettings.getPrivateCountMenu();
		menuAdapter.vipPostCount = AppSettings.getVipCountMenu();
		menuAdapter.notifyDataSetChanged();
	}

	private void addItem(MenuGroup group, int titleId, ArrayList<Drawable> icons, ArrayList<Drawable> selectedIcons, int iconIndex) {
		addItem(group, getString(titleId), icons, selectedIcons, iconIndex);
	}

	/**
	 * Every fixed entry gets id -63 and enabled false, while mobile apps carry their own id and
	 * true. A nonnegative index must be valid in both icon lists, or get throws
	 * IndexOutOfBoundsException.
	 */
	private void addItem(MenuGroup group, String title, ArrayList<Drawable> icons, ArrayList<Drawable> selectedIcons, int iconIndex) {
		MenuModel model = new MenuModel();
		model.id = -63;
		model.name = title;
		model.enabled = false;
		if (iconIndex >= 0) {
			model.iconDrawable = icons.get(iconIndex);
			model.placeholderDrawable = selectedIcons.get(iconIndex);
		}
		group.items.add(model);
	}

	// Orders a group by the positions the user stored by dragging; unknown names go last.
	private static MenuGroup sorted(MenuGroup group, final HashMap<String, Integer> positions) {
		// Collections.sort is stable, so entries with equal or missing positions keep the order
		// they were added in. For example, if only the last entry added has a stored position of
		// 0, it moves first and the rest follow in their added order.
		Collections.sort(group.items, new Comparator<MenuModel>() {
			@Override
			public int compare(MenuModel left, MenuModel right) {
				Integer l = positions.get(left.name);
				Integer r = positions.get(right.name);
				// Integer.compare is used because subtracting MAX_VALUE from a small position
				// would overflow.
				return Integer.compare(l == null ? Integer.MAX_VALUE : l, r == null ? Integer.MAX_VALUE : r);
			}
		});
		return group;
	}
}
