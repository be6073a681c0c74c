/*
 * Builds the phone side menu as titled groups of MenuModel entries and shows them through a
 * MenuAdapter. onCreateView fills the profile header, builds the menu and registers a receiver
 * whose three broadcasts each trigger a full rebuild; onDestroyView unregisters it. refreshMenu
 * rebuilds every group from AppSettings and from the static caches in FilterLoader, SubjectInfo
 * and CommunitiesRequestTask. It can run before the view exists, because the adapter is set only
 * once menuList is non-null.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MenuAdapter;
import com.tibco.tibbr.android.model.MenuGroup;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.request.CommunitiesRequestTask;
import com.tibco.tibbr.android.request.FilterLoader;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Phone side menu (tag "UI_MENU" in MainActivity). Its entries are shown through MenuAdapter,
 * whose item clicks go to MainActivity.onMenuItemClick(MenuModel).
 */
public class UIMenu extends Fragment {

	/**
	 * refreshMenu creates a new adapter on every call, so a reference kept from an earlier call no
	 * longer backs the list.
	 */
	public MenuAdapter menuAdapter;
	/**
	 * Set in onCreateView, or later in refreshMenu if that runs first.
	 */
	public Activity activity;
	/** Domains of the user communities this user owns. */
	public ArrayList<String> ownedCommunityDomains = new ArrayList<String>();

	/**
	 * refreshMenu refills this same list in place, and each new adapter receives it.
	 */
	private final ArrayList<MenuGroup> menuGroups = new ArrayList<MenuGroup>();
	/**
	 * Null until onCreateView inflates the layout; until then refreshMenu builds the groups but
	 * sets no adapter.
	 */
	private ListView menuList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		View view = inflater.inflate(R.layout.ui_menu, container, false);
		menuList = (ListView) view.findViewById(R.id.menuListView);
		// the header (my picture and name) opens my profile
		((TextView) view.findViewById(R.id.menuProfileName)).setText(AppSettings.getUserFullName());
		// The image is loaded only for a non-empty picture value. The request caches in memory and
		// on file, uses target width 0, and shows the missing-people drawable as its fallback.
		String picture = AppSettings.getLoggedInUserProfileImage();
		if (picture != null && picture.length() > 0) {
			new AQuery(activity).id((ImageView) view.findViewById(R.id.menuProfileImage))
					.image(TibbrUtils.extractUrlField(picture, 5), true, true, 0, R.drawable.ic_missing_people_image_medium);
		}
		// The tap casts the host to MainActivity, so hosting this fragment in any other activity
		// throws ClassCastException on the first tap.
		view.findViewById(R.id.menuProfileHeader).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) activity).callMyProfile();
			}
		});
		// The menu is built before the receiver is registered, so it already shows whatever the
		// caches hold.
		refreshMenu();
		IntentFilter filter = new IntentFilter();
		filter.addAction("FILTER_REQUEST");
		filter.addAction("COMMUNITIES_REQUEST");
		filter.addAction("MOBILEAPPSREQUEST_BROADCAST");
		// Only senders holding APP_BROADCAST_PERMISSION reach this receiver.
		activity.registerReceiver(menuSourceReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		return view;
	}

	/** Filters, communities and mobile apps arrive after the menu is built. */
	private final BroadcastReceiver menuSourceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action rebuilds the whole menu; the intent's contents are not read.
			refreshMenu();
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView: each created view registers once, so each
		// destroyed view must unregister once.
		activity.unregisterReceiver(menuSourceReceiver);
	}

	/** Rebuilds the entries from the current settings (features on, user's full name). */
	public void refreshMenu() {
		// This covers a broadcast or an outside call that arrives before onCreateView. With no
		// activity the method returns and changes nothing.
		if (activity == null) {
			activity = getActivity();
		}
		if (activity == null) {
			return;
		}
		// The first group takes the same title as its first entry.
		MenuGroup group = new MenuGroup();
		group.title = activity.getString(R.string.filter_my_wall_menu_title);
		add(group, activity.getString(R.string.filter_my_wall_menu_title));
		add(group, activity.getString(R.string.company_stream_menu_title));
		add(group, activity.getString(R.string.private_post_menu_title));
		add(group, activity.getString(R.string.starred_post_menu_title));
		String apiVersion = AppSettings.getApiVersion();
		float version = 0;
		try {
			// Only the first three characters are parsed. For example "3.2.1" becomes "3.2", which
			// is 3.2f. A null or non-numeric version throws, is caught, and leaves 0, which hides
			// chat history.
			version = Float.valueOf(apiVersion.length() > 3 ? apiVersion.substring(0, 3) : apiVersion);
		} catch (Exception e) {
			version = 0;
		}
		// Chat history needs both API version 3.2 or higher and the chat feature. The chat roster
		// further down needs only the chat feature.
		if (version >= 3.2f && AppSettings.isChatFeature()) {
			add(group, activity.getString(R.string.chat_history_menu_title));
		}
		if (AppSettings.isMentions()) {
			// This entry is named after the user's full name, not a string resource.
			add(group, AppSettings.getUserFullName());
		}
		add(group, activity.getString(R.string.announcement_post_menu_title));
		add(group, activity.getString(R.string.vip_post_menu_title));
		add(group, activity.getString(R.string.question_menu_title));
		add(group, activity.getString(R.string.polls_menu_title));
		// one strip per kind of entry, so that more of them show at once on a phone
		MenuGroup browse = new MenuGroup();
		browse.title = activity.getString(R.string.menu_group_network);
		MenuGroup apps = new MenuGroup();
		apps.title = activity.getString(R.string.menu_group_apps);
		MenuGroup account = new MenuGroup();
		account.title = activity.getString(R.string.setting_tibbr_menu_title);
		if (AppSettings.isGroupFeature()) {
			add(browse, activity.getString(R.string.group_list_menu_title));
		}
		add(browse, activity.getString(R.string.subject_list_menu_title));
		add(browse, activity.getString(R.string.people_list_menu_title));
		add(browse, activity.getString(R.string.phoneA_search_menu_title));
		if (AppSettings.isChatFeature()) {
			add(apps, activity.getString(R.string.chat_roster_menu_title));
		}
		add(apps, activity.getString(R.string.location_tab_menu_title));
		add(apps, activity.getString(R.string.event_app_title));
		add(apps, activity.getString(R.string.files_app_title));
		add(apps, activity.getString(R.string.my_app_center_menu_title));
		if (AppSettings.hasCommunities()) {
			add(apps, activity.getString(R.string.user_communities_menu));
		}
		add(account, activity.getString(R.string.setting_tibbr_menu_title));
		add(account, activity.getString(R.string.about_page_menu_title));
		add(account, activity.getString(R.string.logout_tibbr_menu_title));
		// The old groups are cleared only after the new ones are built. The four fixed groups are
		// then added in this order.
		menuGroups.clear();
		menuGroups.add(group);
		menuGroups.add(browse);
		menuGroups.add(apps);
		menuGroups.add(account);
		// saved filters loaded by FilterLoader (MainActivity.loadFilters)
		if (FilterLoader.sharedFilters != null && FilterLoader.sharedFilters.size() > 0) {
			// Added only when saved filters exist, so an empty filter cache adds no group.
			MenuGroup filters = new MenuGroup();
			filters.title = activity.getString(R.string.filters_menu);
			filters.items.addAll(FilterLoader.sharedFilters);
			menuGroups.add(filters);
		}
		// mobile apps (MainActivity.loadMobileApps) and communities (loadCommunities), as on the tablet
		if (SubjectInfo.instances != null && SubjectInfo.instances.size() > 0) {
			MenuGroup mobileApps = new MenuGroup();
			mobileApps.title = activity.getString(R.string.my_app_center_menu_title);
			for (SubjectInfo app : SubjectInfo.instances) {
				// Disabled apps are skipped. The same icon serves as both the icon and the
				// placeholder.
				if (app.enabled) {
					MenuModel model = new MenuModel();
					model.id = app.id;
					model.name = app.name;
					model.iconUrl = app.iconUrl;
					model.iconDrawable = app.icon;
					model.placeholderDrawable = app.icon;
					model.enabled = true;
					mobileApps.items.add(model);
				}
			}
			// If no app is enabled, the group is left out.
			if (mobileApps.items.size() > 0) {
				menuGroups.add(mobileApps);
			}
		}
		MenuGroup communities = new MenuGroup();
		communities.title = activity.getString(R.string.communities_menu);
		// The home-network entry, when added, comes before the cached communities. The group is
		// shown only if it ends up non-empty.
		addHomeNetwork(activity, communities);
		if (CommunitiesRequestTask.cachedCommunities != null) {
			communities.items.addAll(CommunitiesRequestTask.cachedCommunities);
		}
		if (communities.items.size() > 0) {
			menuGroups.add(communities);
		}
		// the communities this user created, where MainActivity.showMenu offers the invite button
		ownedCommunityDomains.clear();
		ownedCommunityDomains.addAll(AppSettings.getUserCommunitiesSet());
		// Rows use the tablet row layout.
		menuAdapter = new MenuAdapter(activity, R.layout.ui_menu_tablet_row, menuGroups);
		// the unread counts the polling stored, as the tablet menu shows them
		menuAdapter.wallFilterCount = AppSettings.getMyWallUnreadMessage();
		menuAdapter.privatePostCount = AppSettings.getPrivateCountMenu();
		menuAdapter.vipPostCount = AppSettings.getVipCountMenu();
		if (menuList != null) {
			menuList.setAdapter(menuAdapter);
		}
	}

	/** Inside a community: the home network, which the community screen signs in to again by its name (phone and tablet menus). */
	public static void addHomeNetwork(Context context, MenuGroup communities) {
		// The entry is added only when this server is not the home server and a home server is
		// stored. Its guid holds that stored value.
		if (!AppSettings.isHomeServer() && AppSettings.getHomeServer() != null) {
			MenuModel home = new MenuModel();
			home.name = context.getString(R.string.SubjectHome);
			home.guid = AppSettings.getHomeServer();
			home.subtitle = context.getString(R.string.communities_menu);
			communities.items.add(home);
		}
	}

	private static void add(MenuGroup group, String name) {
		MenuModel model = new MenuModel();
		// Every fixed entry gets id -63 and enabled false, unlike the mobile-app entries, which
		// carry their app's id and enabled true.
		model.id = -63;
		model.name = name;
		model.enabled = false;
		group.items.add(model);
	}
}
