/*
 * Shows the subject list screen with two tabs, followed subjects and directory, and defines
 * TabManager, which UISubjectNearByMeTab reuses. TabManager gives every tab an empty view from
 * DummyTabFactory as its content. It then swaps real fragments inside the realtabcontent
 * container: it detaches the previous tab's fragment and adds or re-attaches the selected one.
 * Calls must run in this order: construct in onCreate, setup in onCreateView, addTab in
 * onActivityCreated, then initialise in onViewStateRestored. initialise selects the saved tab,
 * rebinds fragments restored by tag and shows the current one. Only after initialise do tab
 * changes commit fragment transactions, and saveState and clear keep the selected tag across
 * recreation.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.util.ArrayList;

/**
 * Page controller for the subject tabs
 *
 */
@SuppressLint("NewApi")
public class UISubjectTab extends Fragment {
    
    private TabHost tabHost;
	/**
	 * Package-private, unlike the other fields, and created in onCreate before onCreateView uses
	 * it.
	 */
	TabManager tabManager;
    private Context context;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View R = inflater.inflate(com.tibco.tibbr.android.R.layout.view_subject_tab, container, false);
        this.context = getActivity();
        tabHost = tabManager.setup(R);
        return R;
    }


	@Override
	public final void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		tabManager = new TabManager(getActivity(), getChildFragmentManager());
	}

    
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Setting the title for the current menu item
        AppSettings.setCurrentUrl(context.getResources()
                .getString(com.tibco.tibbr.android.R.string.subject_list_menu_title));

        // Making required buttons invisible and/or visible

        if (context instanceof MainActivity) {

            ((MainActivity) context).actionButton.setVisibility(View.GONE);
            ((MainActivity) context).subjectListButton.setVisibility(View.VISIBLE);
            ((MainActivity) context).resetActionBar();
            ((MainActivity) context).secondaryButton.setVisibility(View.GONE);
            ((MainActivity) context).nearByMeButton.setVisibility(View.GONE);
            ((MainActivity) context).optionsButton.setVisibility(View.GONE);
            ((MainActivity) context).subjectMenuButton.setVisibility(View.VISIBLE);

        } else if (context instanceof TabletMainActivity) {

            ((TabletMainActivity) context).actionButton.setVisibility(View.GONE);
            ((TabletMainActivity) context).subjectListButton.setVisibility(View.VISIBLE);
            ((TabletMainActivity) context).secondaryButton.setVisibility(View.GONE);
        }

        // creating tabs by specifying the tag of the tab ,indicator, anchor
        // class
        View leftView = LayoutInflater.from(getActivity()).inflate(
                com.tibco.tibbr.android.R.layout.view_left_tab, null);
        TextView leftTabTitle = (TextView) leftView
                .findViewById(com.tibco.tibbr.android.R.id.tabTitle);
        leftTabTitle.setText(context.getResources().getString(
                com.tibco.tibbr.android.R.string.following_people_title));
        tabManager.addTab(tabHost.newTabSpec(
                context.getResources().getString(com.tibco.tibbr.android.R.string.following_people_title))
                .setIndicator(leftView), UISubjectFollowersTab.class);

        View rightView = LayoutInflater.from(getActivity()).inflate(
                com.tibco.tibbr.android.R.layout.view_right_tab, null);
        TextView rightTabTitle = (TextView) rightView
                .findViewById(com.tibco.tibbr.android.R.id.tabTitle);
        rightTabTitle.setText(context.getResources().getString(
                com.tibco.tibbr.android.R.string.directory_text));
        tabManager.addTab(tabHost.newTabSpec(
                context.getResources().getString(com.tibco.tibbr.android.R.string.directory_text))
                .setIndicator(rightView), UISubjectDirectoryTab.class);

        // Reselects the tab that saveState stored under "tab".
        if (savedInstanceState != null) {

            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }
    

    @Override
	public final void onDestroy() {
		super.onDestroy();
		// Drops the tab host and tab list but remembers the current tag for saveState and
		// initialise.
		tabManager.clear();
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		
		super.onSaveInstanceState(outState);
		tabManager.saveState(outState);
	}

	@Override
	public final void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Runs after onActivityCreated has added both tabs, so initialise can match restored
		// fragments to them.
		tabManager.initialise(savedInstanceState);
	}

	/**
     * Helper that associates fragments with the tabs of a tab host. It
     * supplies an empty view as the content of each tab and, whenever the
     * selected tab changes, switches to the fragment of that tab in a
     * separate content area.
     */
    public static final class TabManager implements TabHost.OnTabChangeListener {
        
    	/**
    	 * Used to instantiate tab fragments, create the empty tab contents and read the title
    	 * colours.
    	 */
    	private final Context context;
        private final FragmentManager fragmentManager;
        /**
         * The id of the view that tab fragments are added into, and it must exist in this
         * fragment's layout.
         */
        private final int containerId;
        private TabHost tabHost;
        /**
         * The tab whose fragment is currently attached. showTab compares against it to skip
         * switching when the same tab is selected again.
         */
        private TabInfo lastTab;
        /**
         * False until initialise runs, so onTabChanged only recolours titles during addTab and
         * switches fragments only afterwards.
         */
        private boolean initialized;
        /**
         * The tag captured by clear. saveState returns it once the tab host is gone, and
         * initialise uses it when there is no saved bundle.
         */
        private String currentTag;
        /**
         * Tabs are kept in the order they were added, and showTab searches this list by tag.
         */
        private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

        public TabManager(Context context, FragmentManager fragmentManager) {
        	
            this.context = context;
            this.fragmentManager = fragmentManager;
            containerId = com.tibco.tibbr.android.R.id.realtabcontent;
        }

        /**
         * Show Tab
         */
        private FragmentTransaction showTab(final String tag, final FragmentTransaction fragmentTransaction) {
            
        	// Looks up the tab by tag. If tags repeat, the later tab wins, and an unknown tag
        	// throws.
        	TabInfo info = null;
            
        	for (int i = 0; i < tabs.size(); i++) {
            
            	TabInfo candidate = tabs.get(i);
                
            	if (candidate.tag.equals(tag)) {
                	info = candidate;
                }
            }

            if (info == null) {

                throw new IllegalStateException("No tab known for tag " + tag);
            }

            FragmentTransaction ft = fragmentTransaction;
            
            // Selecting the tab that is already shown returns the given transaction unchanged,
            // which may be null.
            if (lastTab != info) {

            	if (ft == null) {

                    ft = fragmentManager.beginTransaction();
                }
            	
            	if ((lastTab != null) && (lastTab.fragment != null)) {

                    // Detached rather than removed, so the fragment keeps its state and can be
                    // re-attached later.
                    ft.detach(lastTab.fragment);
                }
            	
            	if (info != null) {

            		if (info.fragment == null) {

                        // The fragment is created on first display and added with the tab tag,
                        // which lets initialise find it again with findFragmentByTag after
                        // recreation.
                        info.fragment = Fragment.instantiate(context,
                                info.clss.getName(), info.args);
                        ft.add(containerId, info.fragment, info.tag);
                    } else {

                        ft.attach(info.fragment);
                    }
                }
                lastTab = info;
            }
            return ft;
        }

        /**
         * Function to setup the tabhost
         */
        public final TabHost setup(final View R) {
        
        	if (tabHost != null) {

                // A manager binds only one tab host until clear resets it to null.
                throw new IllegalStateException("TabHost already set");
            }
            
            tabHost = (TabHost) R.findViewById(android.R.id.tabhost);
            // A TabHost that is not inside a TabActivity needs setup before tabs can be added.
            tabHost.setup();
            tabHost.setOnTabChangedListener(this);
            return tabHost;
        }
        
        
        /**
         * Function to clear and reset the tab host content
         */
        public final void clear() {
        
        	// Captures the selected tag before the host is dropped, so saveState can still report
        	// it afterwards.
        	currentTag = tabHost.getCurrentTabTag();
            
        	tabHost = null;
            tabs.clear();
            initialized = false;
        }

        
        /**
         * Function to initialize the tab host
         */
        public final void initialise(final Bundle savedInstanceState) {
        
        	// A saved bundle's tag takes precedence over the tag remembered by clear.
        	if (savedInstanceState != null) {
        	
        		currentTag = savedInstanceState.getString("tab");
            }

            tabHost.setCurrentTabByTag(currentTag);
            
            String currentTabTag = tabHost.getCurrentTabTag();
            FragmentTransaction ft = null;
            
            for (int i = 0; i < tabs.size(); i++) {
            	
            	TabInfo tab = tabs.get(i);
                // Fragments that the fragment manager restored are found by tag. Every attached
                // one except the current tab's is detached, so only one stays attached. For
                // example, after recreation with the directory tab selected, the followers
                // fragment is detached and the directory tab becomes lastTab.
                tab.fragment = fragmentManager.findFragmentByTag(tab.tag);
                
                if ((tab.fragment != null) && !tab.fragment.isDetached()) {
                
                	if (tab.tag.equals(currentTabTag)) {

                        lastTab = tab;
                    } else {

                        if (ft == null) {

                            ft = fragmentManager.beginTransaction();
                        }
                        ft.detach(tab.fragment);
                    }
                }
            }
            // Set before showTab, so tab changes from now on switch fragments.
            initialized = true;
            ft = showTab(currentTabTag, ft);
            
            // ft stays null when nothing needed changing, and then the commit is skipped.
            if (ft != null) {

                ft.commit();
                // Runs the transaction now, so the tab's fragment is in place before this method
                // returns.
                fragmentManager.executePendingTransactions();
            }
        }
        

        /**
         * Function to add tab to Tab host
         */
        public final void addTab(final TabHost.TabSpec tabSpec, final Class<?> clss) {
            
        	// The empty view satisfies TabHost, which needs content for each tab, while the real
        	// fragment goes into the container.
        	tabSpec.setContent(new DummyTabFactory(context));
            String tag = tabSpec.getTag();
            TabInfo info = new TabInfo(tag, clss);
            tabs.add(info);
            // Added to the host last, because adding the first tab selects it and calls
            // onTabChanged, which expects the tab widget to hold the new indicator.
            tabHost.addTab(tabSpec);
        }

        
        /**
         * Function to save the current tab state
         */
        public final void saveState(final Bundle outState) {
            
        	// Falls back to the tag captured by clear once the tab host has been dropped.
        	String curentTab = (this.tabHost != null) ? this.tabHost
                    .getCurrentTabTag() : currentTag;
            outState.putString("tab", curentTab);
        }

        
        @Override
        public final void onTabChanged(final String tabId) {
        
        	int tabWidget;
            
        	// Every indicator must contain a tabTitle TextView. All titles get the unselected
        	// colour, and then the current one is recoloured.
        	for (tabWidget = 0; tabWidget < tabHost.getTabWidget()
                    .getChildCount(); tabWidget++) {
            
        		((TextView) tabHost.getTabWidget().getChildAt(tabWidget)
                        .findViewById(com.tibco.tibbr.android.R.id.tabTitle))
                        .setTextColor(context.getResources().getColor(
                                com.tibco.tibbr.android.R.color.tab_unselected_text_color));

            }
            ((TextView) tabHost.getTabWidget()
                    .getChildAt(tabHost.getCurrentTab())
                    .findViewById(com.tibco.tibbr.android.R.id.tabTitle)).setTextColor(context
                    .getResources().getColor(com.tibco.tibbr.android.R.color.tab_selected_text_color));
            
            // Skips fragment switching while tabs are still being added before initialise.
            if (initialized) {
            
            	FragmentTransaction ft = showTab(tabId, null);
                
            	if (ft != null) {
                
            		// Committed without executing pending transactions, so the switch completes
            		// asynchronously.
            		ft.commit();
                }
            }
        }

        /**
         * Holds the tag, fragment class, arguments and fragment of a tab
         *
         */
        static final class TabInfo {

            /**
             * Tag for the current tab.
             */
            final String tag;

            /**
             * The Class represents the types which will be used in the
             * corresponding tab.
             */
            final Class<?> clss;

            /**
             * Arguments that can be sent into the tabs.
             */
            final Bundle args;

            /**
             * Specific attached fragment to the tab.
             */
            Fragment fragment;

            /**
             * Constructor for creating objects of the TabInfo.
             */
            TabInfo(final String tag, final Class<?> clss) {

                this.tag = tag;
                this.clss = clss;
                // Always null here, so tab fragments are instantiated without arguments.
                this.args = null;
            }
        }

        /**
         * This class produces empty tab contents.
         */
        static final class DummyTabFactory implements
                TabHost.TabContentFactory {

            /**
             * Context of the Tab Factory class
             */
            private final Context context;

            /**
             * Constructor for DummyTabFactory.
             */
            public DummyTabFactory(final Context context) {

                this.context = context;
            }


            @Override
            public View createTabContent(final String tag) {

                // Creating the dummy view
                View v = new View(context);
                // A zero-size view, so the tab host's own content area takes no space.
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }

        }
	}
	
}
