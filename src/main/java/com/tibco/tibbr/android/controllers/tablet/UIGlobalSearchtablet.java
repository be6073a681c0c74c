/*
 * Tablet global-search screen that turns typing in one text field into search broadcasts, and
 * shows result tabs in a ViewPager kept in step with a TabHost. Each keystroke cancels any pending
 * SearchTimer. Three or more characters start a new 3-second countdown that broadcasts the trimmed
 * text when it ends. An empty field broadcasts a clear-list action, and the keyboard search action
 * broadcasts at once. TabsAdapter links tab selection and pager position in both directions. The
 * screen finishes on its cancel button or on a logout broadcast, and toggles
 * AppConstants.isRefreshing across pause and resume.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.util.ArrayList;

public class UIGlobalSearchtablet extends FragmentActivity {


    TabHost tabHost;
    ViewPager viewPager;
    TabsAdapter tabsAdapter;
    private EditText searchField;
    private ImageButton clearButton;
    /**
     * Pending debounce countdown, or null when none is running; each path that can start a search
     * cancels and nulls it first, so at most one countdown is live.
     */
    SearchTimer searchTimer = null;
    /**
     * Quiet period after the last qualifying keystroke before the search fires; the 1000 ms tick
     * interval has no effect because onTick is empty.
     */
    long searchTimeoutMillis = 3000;
    long searchTickMillis = 1000;


    /**
     * Sends the query under the "searchQuery" extra with the notifySearchString action; both the
     * debounce timer and the keyboard search action end here.
     */
    public void broadcastSearch(String query) {
        Intent seatchIntent = new Intent();
        seatchIntent.putExtra("searchQuery", query);
        seatchIntent.setAction("com.tibco.tibbr.android.controllers.notifySearchString");
        sendBroadcast(seatchIntent);

    }

    /**
     * Refers to the activity itself so the anonymous listeners below can send broadcasts and look
     * up services and resources.
     */
    Context context = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_screen_global_search);

        searchField = (EditText) findViewById(R.id.globalSearchView4);

        clearButton = (ImageButton) findViewById(R.id.closeImageForGlobalSearch);

		searchField.requestFocus();
        AppConstants.isRefreshing = false;

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // Runs at most once, since the body nulls the field; any countdown from an earlier
                // keystroke is dropped before this text is judged.
                while (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }

                // For example, "" broadcasts the clear-list action, "ab" only shows the clear
                // button, and "abc" starts a countdown that broadcasts "abc" three seconds later
                // unless another edit cancels it first.
                if (s.length() == 0) {
                    // notify list to clear
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");
                    context.sendBroadcast(broadcastIntent);
                } else if (s.length() > 2) {
                    searchTimer = new SearchTimer(searchTimeoutMillis, searchTickMillis);
                    searchTimer.start();

                } else {
                    // enable clear button
                    clearButton.setVisibility(View.VISIBLE);
                }

            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the keyboard search action runs a search, yet true is returned for every
                // action, so other editor actions are consumed as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    while (searchTimer != null) {
                        searchTimer.cancel();
                        searchTimer = null;
                    }
                    // search
                    if (searchField.getText().toString().trim().length() > 0) {
                    	broadcastSearch(searchField.getText().toString()
                            .trim());
                    }
                    InputMethodManager in = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);                    
                    in.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
                return true;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButton.setVisibility(View.INVISIBLE);
                // Emptying the field goes through onTextChanged with length 0, which cancels any
                // countdown and broadcasts the clear-list action.
                searchField.setText("");
            }
        });

        final Button cancelButtonForGlobalSearch = (Button) findViewById(R.id.cancelSearch4);
        cancelButtonForGlobalSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // add tabs to scroll layout...

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();

        viewPager = (ViewPager)findViewById(R.id.pager);
        // There are at most four tabs, so keeping three pages on each side keeps every tab's
        // fragment alive while the user switches.
        viewPager.setOffscreenPageLimit(3);
        // The constructor installs itself as the pager adapter and as the tab and page listener,
        // so it must exist before any addTab call.
        tabsAdapter = new TabsAdapter((FragmentActivity)this, tabHost, viewPager);

        View tabView1 = LayoutInflater.from(this).inflate(R.layout.view_global_search_left_tab, null);

        TextView tv = (TextView) tabView1.findViewById(R.id.tabTitle);
        tv.setText(context.getResources().getString(R.string.people_list_menu_title));
        // Tabs and pager pages are appended in the same order, so tab index equals pager position:
        // people and subject first, then message and, when groups are enabled, group.
        tabsAdapter.addTab(tabHost.newTabSpec("people").setIndicator(tabView1),UITabletPeopleSearchTab.class);

        View tabView2 = LayoutInflater.from(this).inflate(R.layout.view_global_search_center_tab, null);

        TextView tx = (TextView) tabView2.findViewById(R.id.tabTitle);
        tx.setText(context.getResources().getString(R.string.subject_title));
        tabsAdapter.addTab(tabHost.newTabSpec("subject").setIndicator(tabView2),UITabletSubjectSearchTab.class);

        // With groups the message tab uses the centre layout and group takes the right-edge
        // layout; without groups message is last and takes the right-edge layout itself.
        if(AppSettings.isGroupFeature())
		{
        	View tabView = LayoutInflater.from(this).inflate(R.layout.view_global_search_center_tab, null);

            TextView txv = (TextView) tabView.findViewById(R.id.tabTitle);
            txv.setText(context.getResources().getString(R.string.message_title));
            tabsAdapter.addTab(tabHost.newTabSpec("message").setIndicator(tabView),UITabletMessagesSearchTab.class);


            View tabView3 = LayoutInflater.from(this).inflate(R.layout.view_global_search_right_tab, null);

            TextView text = (TextView) tabView3.findViewById(R.id.tabTitle);
            text.setText(context.getResources().getString(R.string.group_title));
            tabsAdapter.addTab(tabHost.newTabSpec("group").setIndicator(tabView3),UITabletGroupSearchTab.class);

		}
        else
        {
        	View tabView = LayoutInflater.from(this).inflate(R.layout.view_global_search_right_tab, null);

            TextView txv = (TextView) tabView.findViewById(R.id.tabTitle);
            txv.setText(context.getResources().getString(R.string.message_title));
            tabsAdapter.addTab(tabHost.newTabSpec("message").setIndicator(tabView),UITabletMessagesSearchTab.class);

        }
        if (savedInstanceState != null) {
            // Reselects the tab whose tag (people, subject, message or group) was saved under
            // "tab".
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        //registering a broadcast listener to finish the screen on logout
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        // Registered with the app broadcast permission, so only senders holding it can close the
        // screen; it is unregistered in onDestroy.
        registerReceiver(logoutReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

    }


    /**
     * One debounce countdown; on finishing it clears the shared field and searches with the
     * field's text as it stands at that moment.
     */
    final class SearchTimer extends CountDownTimer {
        public SearchTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            try {
                // Nulling the field lets the next keystroke start fresh instead of cancelling a
                // finished timer; any exception here is swallowed so the broadcast still happens.
                while (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }
            } catch (Exception e) {

            }

            broadcastSearch(searchField.getText().toString().trim());

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }


    /**
     * Keeps tabInfos parallel to the TabHost's tabs, so position i in the pager always means tab i
     * and each side can drive the other.
     */
    public static final class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
        private final Context context;
        private final TabHost tabHost;
        private final ViewPager viewPager;
        private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();

        static final class TabInfo {
            private final String tag;
            final Class<?> clazz;
            /**
             * Never set to anything but null, so every tab fragment is created without arguments.
             */
            final Bundle args;

            TabInfo(String pTag, Class<?> pClazz) {
                this.tag = pTag;
                this.clazz = pClazz;
                this.args = null;
            }
        }

        /**
         * TabHost needs content for each tab, but the real content lives in the pager, so each tab
         * gets an empty view with zero minimum size.
         */
        static final class EmptyTabContentFactory implements TabHost.TabContentFactory {
            private final Context context;

            public EmptyTabContentFactory(final Context context) {
                this.context = context;
            }

            public View createTabContent(final String pTag) {
                View v = new View(this.context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }


        public TabsAdapter(final FragmentActivity activity, final TabHost pTabHost, final ViewPager pViewPager) {

            super(activity.getSupportFragmentManager());

        	this.context = activity;
            this.tabHost = pTabHost;
            this.viewPager = pViewPager;
            this.tabHost.setOnTabChangedListener(this);
            this.viewPager.setAdapter(this);
            this.viewPager.setOnPageChangeListener(this);
        }

        /**
         * Appends to tabInfos and to the TabHost in the same call, then notifies the pager so
         * getCount grows with the tab count.
         */
        public void addTab(final TabHost.TabSpec pTabSpec, final Class<?> pClazz) {
            pTabSpec.setContent(new EmptyTabContentFactory(this.context));
            final String tag = pTabSpec.getTag();
            final TabInfo info = new TabInfo(tag, pClazz);

            this.tabInfos.add(info);

            tabHost.addTab(pTabSpec);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.tabInfos.size();
        }

        @Override
        public Fragment getItem(final int pPosition) {
            final TabInfo info = this.tabInfos.get(pPosition);
            // Creates a new instance of the tab's fragment class by name; FragmentPagerAdapter
            // asks for this only when it has no fragment for that position yet.
            return Fragment.instantiate(this.context, info.clazz.getName(), info.args);

        }

        /**
         * Tab sync after a swipe happens in onPageScrollStateChanged instead.
         */
        @Override
        public void onPageSelected(final int pPosition) {
            // ignore
        }

        @Override
        public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {

        }

        @Override
        public void onTabChanged(final String pTabName) {

            // Every indicator title is first reset to black and then the selected one turned
            // white; each inflated indicator layout has a tabTitle view for this lookup.
            final int position = tabHost.getCurrentTab();

            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabTitle);
                tv.setTextColor(context.getResources().getColor(R.color.Black));
            }

            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.tabTitle);
            tv.setTextColor(context.getResources().getColor(R.color.white));


            // Moves the pager to match the tab the user picked.
            this.viewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrollStateChanged(final int pPosition) {
            final TabWidget tabWidget = this.tabHost.getTabWidget();

            final int oldFocusability = tabWidget.getDescendantFocusability();

            // Blocking descendant focus while the tab is switched keeps the tab widget from taking
            // focus, for example away from the search field; the earlier setting is restored right
            // after.
            tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            // Selects the tab matching the page; the resulting onTabChanged sets the pager to the
            // page it already shows.
            this.tabHost.setCurrentTab(this.viewPager.getCurrentItem());
            tabWidget.setDescendantFocusability(oldFocusability);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Raised when leaving; onResume lowers it again.
        AppConstants.isRefreshing = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConstants.isRefreshing = false;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending countdown from broadcasting after the screen is gone.
        while (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        try{
            // A failure to unregister is only printed, so destruction still completes.
            unregisterReceiver(logoutReceiver);
        }
        catch (Exception e) {
           e.printStackTrace();
        }
		
    }
    
  //adding a broadcast receiver to finish the screen on logout
  	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context ctx, Intent intent) {
  			finish();	
  		}
  	};

}
