/*
 * Shows a grid of apps: built-in entries first, then the server's mobile apps taken from the
 * shared static list SubjectInfo.instances. onCreateView keeps the host activity.
 * onActivityCreated then adjusts that activity's title bar, builds the grid and adapter, adds the
 * built-in items, records how many there are and registers a receiver. Each time the server list
 * is reloaded, the receiver replaces everything after the built-in entries. Clicks on items whose
 * enabled flag is false are matched by name and routed to the phone or tablet host; other items
 * open a web page built from the app id.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.AQuery;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tibco.tibbr.android.adapters.MyAppListAdapter;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIMyAppsScreen extends Fragment {

    // FragmentActivity reference
    private FragmentActivity activity;

    // appsGrid gridview
    private GridView gridView;

    // TibbrUtils helper instance
    private TibbrUtils deviceHelper;

    // Adapter
    private MyAppListAdapter adapter;

    /**
     * Last item tapped in the grid, set by itemClickListener before it decides where to route.
     */
    private SubjectInfo selectedApp;

    /**
     * Number of built-in entries at the front of the adapter; myAppsReceiver removes only items at
     * or after this index, so built-ins survive every server refresh.
     */
    private int builtInApps;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(com.tibco.tibbr.android.R.layout.screen_myapp_center, container, false);
        // The activity is kept here because onActivityCreated, updateColumns and both listeners
        // read this field, so it must be set before any of them runs.
        this.activity = this.getActivity();

        deviceHelper = new TibbrUtils(activity);

        return view;

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host may be the phone MainActivity or the TabletMainActivity, and each exposes
        // different bar views; any other host leaves the bar unchanged.
        if (this.activity instanceof MainActivity) {
            ((MainActivity)this.activity).arcMenuLayout.setVisibility(View.GONE);
            ((MainActivity)this.activity).titleLayout.setVisibility(View.VISIBLE);
            ((MainActivity)this.activity).newMessageButton.setVisibility(View.GONE);
            ((MainActivity)this.activity).showNotificationBadge();
            ((MainActivity)this.activity).screenTitle.setVisibility(View.GONE);
            ((MainActivity)this.activity).menuBackButton.setVisibility(View.GONE);
            ((MainActivity)this.activity).menuButton.setVisibility(View.GONE);
            ((MainActivity)this.activity).menuBarContainer.setVisibility(View.VISIBLE);
        }

        else if (this.activity instanceof TabletMainActivity) {
            ((TabletMainActivity)this.activity).arcMenuContainer.setVisibility(View.GONE);
            ((TabletMainActivity)this.activity).titleBarLayout.setVisibility(View.VISIBLE);
            ((TabletMainActivity)this.activity).newMessageButton.setVisibility(View.GONE);
            ((TabletMainActivity)this.activity).showNotificationBadge();
            ((TabletMainActivity)this.activity).screenTitleText.setVisibility(View.GONE);
            ((TabletMainActivity)this.activity).menuBarContainer.setVisibility(View.GONE);
            ((TabletMainActivity)this.activity).menuBackIcon.setVisibility(View.VISIBLE);
        }

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        gridView = (GridView) this.getView().findViewById(com.tibco.tibbr.android.R.id.gridView1);

        // Must follow the gridView assignment above, since updateColumns calls setNumColumns on
        // it.
        updateColumns();

        gridView.setOnItemClickListener(itemClickListener);

        ArrayList<SubjectInfo> myApps = new ArrayList<SubjectInfo>();

        // The adapter starts empty; built-in items and then server apps are appended below, so
        // their order in the grid follows the order of the addItem calls.
        adapter = new MyAppListAdapter(this.activity, myApps);
        gridView.setAdapter(adapter);
        adapter.imageHelper = new AQuery(adapter.context);

        // Only the first three characters are parsed, so "3.2.1" becomes "3.2" and 3.2, while "3"
        // parses to 3.0; a non-numeric value makes Float.valueOf throw NumberFormatException.
        String apiVer = AppSettings.getApiVersion();
        Float dApiver;

        if (apiVer.length() > 3) {
            dApiver = Float.valueOf(apiVer.substring(0, 3));
        }
        else {
            dApiver = Float.valueOf(apiVer);
        }

        // The Float is compared against the double 3.2; 3.2f widens to about 3.2000000477, so a
        // server reporting "3.2" passes the check.
        if ( dApiver >= 3.2 && AppSettings.isMapsFeature()) {
            // location-app
            SubjectInfo appItem = new SubjectInfo();
            // get icon as Drawable by using id names and addItem
            appItem.iconUrl = null;
            appItem.name = adapter.context.getResources().getString(com.tibco.tibbr.android.R.string.location_tab_menu_title);
            appItem.icon = adapter.context.getResources().getDrawable(com.tibco.tibbr.android.R.drawable.ic_apps_location);
            // A false enabled flag marks a built-in entry: the click listener routes it by its
            // localized name rather than opening a server URL.
            appItem.enabled = false;
            adapter.addItem(appItem);
        }

        // Chat uses the same version gate as location, with its own feature flag.
        if ( dApiver >= 3.2 && AppSettings.isChatFeature()) {
            // chat
            SubjectInfo appItem = new SubjectInfo();
            // get icon as Drawable by using id names and addItem
            appItem.iconUrl = null;
            appItem.name = adapter.context.getResources().getString(com.tibco.tibbr.android.R.string.chat_roster_menu_title);
            appItem.icon = adapter.context.getResources().getDrawable(com.tibco.tibbr.android.R.drawable.ic_apps_chat);
            appItem.enabled = false;
            adapter.addItem(appItem);
        }

        // event
        SubjectInfo appItem = new SubjectInfo();
        // get icon as Drawable by using id names and addItem
        appItem.iconUrl = null;
        // Events and files are added whatever the API version or feature flags.
        appItem.name = adapter.context.getResources().getString(com.tibco.tibbr.android.R.string.event_app_title);
        appItem.icon = adapter.context.getResources().getDrawable(com.tibco.tibbr.android.R.drawable.ic_app_events);
        appItem.enabled = false;
        adapter.addItem(appItem);

        // files
        SubjectInfo appItem1 = new SubjectInfo();
        // get icon as Drawable by using id names and addItem
        appItem1.iconUrl = null;
        appItem1.name = adapter.context.getResources().getString(com.tibco.tibbr.android.R.string.files_app_title);
        appItem1.icon = adapter.context.getResources().getDrawable(com.tibco.tibbr.android.R.drawable.ic_app_files);
        appItem1.enabled = false;
        adapter.addItem(appItem1);

        // Taken after the built-ins and before any server apps, so it is 4 with maps and chat on,
        // and 2 otherwise.
        builtInApps = adapter.getCount();
        // The server list is static and may already have been loaded before this screen opened, so
        // it is shown at once instead of waiting for the broadcast.
        if (SubjectInfo.instances!=null&&SubjectInfo.instances.size()>0){
            // add list in adapter here
            adapter.addItems(SubjectInfo.instances);
        }

        // Register a receiver for the mobile apps list
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MOBILEAPPSREQUEST_BROADCAST");
        // Only senders holding APP_BROADCAST_PERMISSION reach the receiver; each registration here
        // is matched by the unregister in onDestroyView.
        this.activity.registerReceiver(myAppsReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new orientation without rebuilding the adapter.
        updateColumns();
    }

    // Grid item click listener
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The item comes from the grid's own adapter, so positions include the built-in
            // entries at the front.
            selectedApp = (SubjectInfo) parent.getAdapter().getItem(position);
            if (selectedApp != null) {
                if (!selectedApp.enabled) {
                    // request the parent activity to display the location screen
                    if (selectedApp.name.equalsIgnoreCase((UIMyAppsScreen.this.activity.getResources().getString(com.tibco.tibbr.android.R.string.location_tab_menu_title)))) {
                        if (UIMyAppsScreen.this.activity instanceof MainActivity) {
                            ((MainActivity)UIMyAppsScreen.this.activity).callLocationScreen();
                        }
                        else if (UIMyAppsScreen.this.activity instanceof TabletMainActivity) {
                            ((TabletMainActivity)UIMyAppsScreen.this.activity).showLocationScreen();
                        }

                    }
                    // request the parent activity to display the chat roster screen
                    else if (selectedApp.name.equalsIgnoreCase((UIMyAppsScreen.this.activity.getResources().getString(com.tibco.tibbr.android.R.string.chat_roster_menu_title)))) {
                        if (UIMyAppsScreen.this.activity instanceof MainActivity) {
                            ((MainActivity)UIMyAppsScreen.this.activity).callChatScreen();
                        }
                        else if (UIMyAppsScreen.this.activity instanceof TabletMainActivity) {
                            ((TabletMainActivity)UIMyAppsScreen.this.activity).showChatRoster();
                        }

                    }
                    // request the parent activity to display the event screen
                    else if (selectedApp.name.equalsIgnoreCase(UIMyAppsScreen.this.activity.getResources().getString(com.tibco.tibbr.android.R.string.event_app_title))) {
                        if (UIMyAppsScreen.this.activity instanceof MainActivity) {
                            ((MainActivity)UIMyAppsScreen.this.activity).callEventApp(UIMyAppsScreen.this.activity.getResources().getString(com.tibco.tibbr.android.R.string.event_app_title));
                        }
                        else if (UIMyAppsScreen.this.activity instanceof TabletMainActivity) {
                            ((TabletMainActivity)UIMyAppsScreen.this.activity).showEventApp(UIMyAppsScreen.this.activity.getResources().getString(com.tibco.tibbr.android.R.string.event_app_title));
                        }

                    }
                    else if (selectedApp.name.equalsIgnoreCase(UIMyAppsScreen.this.activity.getResources().getString(com.tibco.tibbr.android.R.string.files_app_title))) {
                        // Files goes through the same host method as events; only the title string
                        // passed differs.
                        if (UIMyAppsScreen.this.activity instanceof MainActivity) {
                            ((MainActivity)UIMyAppsScreen.this.activity).callEventApp(UIMyAppsScreen.this.activity.getResources().getString(com.tibco.tibbr.android.R.string.files_app_title));
                        }
                        else if (UIMyAppsScreen.this.activity instanceof TabletMainActivity) {
                            ((TabletMainActivity)UIMyAppsScreen.this.activity).showEventApp(UIMyAppsScreen.this.activity.getResources().getString(com.tibco.tibbr.android.R.string.files_app_title));
                        }

                    }
                }
                else {

                    // The URL joins the configured scheme, the domain name and the mobile-app path
                    // that ApiUrls builds from the item's id.
                    String serverUrl = AppSettings.getUrlScheme() + AppSettings
                            .getDomainName()
                            + ApiUrls.buildMobileAppUrl(selectedApp.id);

                    Intent webLink = new Intent(UIMyAppsScreen.this.activity, UIOpenWebLink.class);
                    // An empty title is passed and the web screen receives only the URL.
                    webLink.putExtra("title", "");
                    webLink.putExtra("url", serverUrl);
                    UIMyAppsScreen.this.startActivity(webLink);

                }

            }
        }
    };

    // broadcast reciever, would be called each time list of mobile apps is loaded on callback
    private BroadcastReceiver myAppsReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            // An empty or missing server list leaves the grid as it is, so previously shown server
            // apps stay.
            if (SubjectInfo.instances!=null&&SubjectInfo.instances.size()>0){
                // Each removal at index builtInApps shifts the next item down; with 6 items and 2
                // built-ins, the loop runs four times and leaves only the built-ins.
                while (adapter.getCount() > builtInApps) {
                    adapter.remove(adapter.getItem(builtInApps)); // the server's apps listed before, read again below
                }
                // add list in adapter here
                adapter.addItems(SubjectInfo.instances);
            }

        }

    };

    /**
     * Unregistering here balances the register in onActivityCreated; without it the activity would
     * keep a receiver bound to a destroyed view.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // UnRegister receiver for the mobile apps list
        this.activity.unregisterReceiver(myAppsReceiver);
    }

    private void updateColumns() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Phone portrait gives 3 columns and tablet landscape 5; phone landscape and tablet
        // portrait fall through to 4, while any other orientation returns and keeps the current
        // count.
        switch(this.getResources().getConfiguration().orientation) {

            case Configuration.ORIENTATION_PORTRAIT:
                if (!TibbrUtils.isTablet(activity)) {
                    gridView.setNumColumns(3);
                    return;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (TibbrUtils.isTablet(activity)) {
                    gridView.setNumColumns(5);
                    return;
                }
                break;
            default:
                return;

        }

        gridView.setNumColumns(4);

    }

}
