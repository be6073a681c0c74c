/*
 * Hosts a search field above a tabbed pager of result lists and turns typing into broadcast search
 * requests. Edits that leave three or more characters restart a countdown. When it finishes, or
 * when the keyboard's search key is pressed, the trimmed query is broadcast as a "searchQuery"
 * extra. Emptying the field broadcasts a clear-list action instead. The tab strip and the
 * ViewPager are kept in step by TabPagerAdapter, which owns the list of tab fragments. At most one
 * SearchTimer is pending, held in searchTimer and cancelled on each edit, on the search key and in
 * onDestroy. A logout broadcast finishes the screen.
 */
package com.tibco.tibbr.android.controllers;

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

/**
 * This class is used to display the global search screen
 */

public class UIGlobalSearch extends FragmentActivity {

    /**
     * Query input; broadcastSearch hides the keyboard from this field, and its trimmed text is
     * what the timer and the search key send.
     */
    private EditText searchView;

    TabHost tabHost;
    ViewPager viewPager;
    /**
     * tabHost and viewPager are bound together by tabAdapter in onCreate, so a tab change moves
     * the pager and a swipe moves the tab.
     */
    TabPagerAdapter tabAdapter;
    private ImageButton closeButton;
    /**
     * Pending debounce timer, or null when no search is scheduled; each edit, the search key and
     * onDestroy cancel and null it.
     */
    SearchTimer searchTimer = null;
    /**
     * A search fires 3000 ms after the last qualifying edit; intervalMillis only sets the tick
     * rate, and onTick does nothing.
     */
    long timeoutMillis = 3000;
    long intervalMillis = 1000;

    /**
     * Dismisses the soft keyboard using the given field's window token; context is this activity.
     */
    public final void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Closes the screen on a logout broadcast; registered in onCreate and unregistered in
     * onDestroy, so the two must stay paired.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            finish();

        }
    };
    /**
     * Set to this activity; field initializers run before onCreate, so hideKeyboard and the tab
     * setup can rely on it.
     */
    private Context context = this;

    /**
     * Sends the query to receivers registered for the notify-search action, then hides the
     * keyboard. Both the timer's onFinish and the search key call it.
     */
    public final void broadcastSearch(String query) {
        Intent searchQueryIntent = new Intent();

        searchQueryIntent.putExtra("searchQuery", query);

        searchQueryIntent.setAction("com.tibco.tibbr.android.controllers.notifySearchString");

        sendBroadcast(searchQueryIntent);

        hideKeyboard(searchView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_screen_global_search);

        searchView = (EditText) findViewById(R.id.globalSearchView4);
        closeButton = (ImageButton) this.findViewById(R.id.closeImageForGlobalSearch);
        // Focuses the field so typing can start at once.
        searchView.requestFocus();

        // Shared flag cleared on creation; onPause sets it and onResume clears it again.
        AppConstants.isRefreshing = false;

        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The body runs at most once because it nulls the field; a search scheduled by an
                // earlier edit is dropped.
                while (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }

                // An empty field asks listeners to clear their lists and schedules no search.
                if (s.length() == 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.tibco.tibbr.android.controllers.NOTIFIYCLEARLIST");
                    sendBroadcast(intent);
                } else if (s.length() > 2) {
                    searchTimer = new SearchTimer(timeoutMillis, intervalMillis);
                    searchTimer.start();
                } else {
                    // With one or two characters no search is scheduled; only the close button is
                    // made visible.
                    closeButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key sends the query at once, skipping the countdown; blank or
                // whitespace-only text sends nothing but still hides the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    while (searchTimer != null) {
                        searchTimer.cancel();
                        searchTimer = null;
                    }

                    if (searchView.getText().toString().trim().length() > 0) {

                        broadcastSearch(searchView.getText().toString().trim());
                    }

                    hideKeyboard(searchView);
                }
                // Returning true consumes every editor action, not only search.
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clearing the text fires onTextChanged with length 0, which broadcasts the
                // clear-list action.
                closeButton.setVisibility(View.INVISIBLE);
                searchView.setText("");

            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelSearch4);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                finish();
            }
        });

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added, because this TabHost comes from the layout via
        // findViewById.
        tabHost.setup();

        viewPager = (ViewPager) findViewById(R.id.pager);

        // With at most four tabs, a limit of 3 keeps every page within range of any selected page,
        // so no tab fragment is destroyed by paging away.
        viewPager.setOffscreenPageLimit(3);

        // The constructor makes the adapter the pager's adapter and the listener of both widgets,
        // so it must exist before any tab is added.
        tabAdapter = new TabPagerAdapter(this, tabHost, viewPager);

        View peopleView = LayoutInflater.from(this).inflate(R.layout.view_global_search_left_tab, null);
        TextView title = (TextView) peopleView.findViewById(R.id.tabTitle);
        title.setText(context.getResources().getString(R.string.people_list_menu_title));
        // addTab appends to both the TabHost and the adapter's list, so the order of these calls
        // fixes tab order and keeps tab index equal to pager position.
        tabAdapter.addTab(tabHost.newTabSpec("people").setIndicator(peopleView), UIPeopleSearchTab.class);

        View subjectView = LayoutInflater.from(this).inflate(R.layout.view_global_search_center_tab, null);
        TextView sTitle = (TextView) subjectView.findViewById(R.id.tabTitle);
        sTitle.setText(context.getResources().getString(R.string.subject_title));
        tabAdapter.addTab(tabHost.newTabSpec("subject").setIndicator(subjectView), UISubjectSearchTab.class);

        // With the group feature there are four tabs (people, subject, message, group), otherwise
        // three; in both cases the last tab uses the right-edge indicator layout.
        if (AppSettings.isGroupFeature()) {
            View messageView = LayoutInflater.from(this).inflate(R.layout.view_global_search_center_tab, null);
            TextView mTitle = (TextView) messageView.findViewById(R.id.tabTitle);
            mTitle.setText(context.getResources().getString(R.string.message_title));
            tabAdapter.addTab(tabHost.newTabSpec("message").setIndicator(messageView), UIMessagesSearchTab.class);

            View groupView = LayoutInflater.from(this).inflate(R.layout.view_global_search_right_tab, null);
            TextView gTitle = (TextView) groupView.findViewById(R.id.tabTitle);
            gTitle.setText(context.getResources().getString(R.string.group_title));
            tabAdapter.addTab(tabHost.newTabSpec("group").setIndicator(groupView), UIGroupSearchTab.class);
        } else {
            View messageView = LayoutInflater.from(this).inflate(R.layout.view_global_search_right_tab, null);
            TextView mTitle = (TextView) messageView.findViewById(R.id.tabTitle);
            mTitle.setText(context.getResources().getString(R.string.message_title));
            tabAdapter.addTab(tabHost.newTabSpec("message").setIndicator(messageView), UIMessagesSearchTab.class);
        }

        if (savedInstanceState != null) {
            // Restores the tab whose tag was stored under "tab".
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        // Only senders holding the app broadcast permission can deliver the logout action.
        registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending search so its onFinish cannot broadcast after the activity is
        // destroyed.
        while (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        unregisterReceiver(logoutReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shared flag; onResume resets it to false.
        AppConstants.isRefreshing = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConstants.isRefreshing = false;
    }

    /**
     * This is a helper class that implements the management of tabs and all
     * details of connecting a ViewPager with associated TabHost. The adapter
     * supplies its own empty placeholder view to show as the tab content. It
     * listens to changes in tabs and pages, and switches to the correct page in
     * the ViewPager whenever the selected tab changes, and back.
     */
    public static final class TabPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
            ViewPager.OnPageChangeListener {

        /**
         * Supplies zero-size empty views as tab content, because the visible content comes from
         * the ViewPager's fragments.
         */
        static final class PlaceholderTabFactory implements TabHost.TabContentFactory {
            private final Context context;

            public PlaceholderTabFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(this.context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Pairs a tab tag with the fragment class to create for it; args is always null here, so
         * fragments are created without arguments.
         */
        static final class TabInfo {
            private final String tag;
            final Class<?> clazz;
            final Bundle args;

            TabInfo(String _tag, Class<?> _class) {
                this.tag = _tag;
                this.clazz = _class;
                this.args = null;
            }
        }

        private final Context activity;
        private final TabHost tabHost;
        private final ViewPager pager;
        /**
         * Entry i describes tab i and pager page i.
         */
        private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();

        public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            this.activity = activity;
            this.tabHost = tabHost;
            this.pager = pager;
            this.tabHost.setOnTabChangedListener(this);
            this.pager.setAdapter(this);
            this.pager.setOnPageChangeListener(this);
        }

        /**
         * Creates a fragment of the tab's class with Fragment.instantiate; FragmentPagerAdapter
         * calls this only when it holds no fragment for that position yet.
         */
        @Override
        public Fragment getItem(int i) {
            TabInfo info = tabInfos.get(i);

            return Fragment.instantiate(this.activity, info.clazz.getName(), info.args);

        }

        /**
         * The content factory must be set before tabHost.addTab, which requires content for each
         * spec; notifyDataSetChanged lets the pager see the new count.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz) {
            tabSpec.setContent(new PlaceholderTabFactory(this.activity));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clazz);
            this.tabInfos.add(info);
            this.tabHost.addTab(tabSpec);
            this.notifyDataSetChanged();
        }

        /**
         * Runs when the user swipes and mirrors the page into the tab strip. Focus is blocked
         * inside the tab widget during setCurrentTab, so selecting a tab does not pull focus into
         * the strip; the old setting is then restored.
         */
        @Override
        public void onPageSelected(int position) {
            TabWidget widget = this.tabHost.getTabWidget();

            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            this.tabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public int getCount() {
            return this.tabInfos.size();
        }

        @Override
        public void onPageScrolled(int positionOffset, float positionOffsetPixels, int positionOffsetPixels2) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Runs when a tab is chosen. It resets every tab title to black, colours the selected one
         * white, then moves the pager to the same index. Each indicator layout must contain a view
         * with id tabTitle.
         */
        @Override
        public void onTabChanged(String tag) {
            for (int i = 0; i < this.tabHost.getTabWidget().getChildCount(); i++) {
                ((TextView) this.tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabTitle)).setTextColor(this.activity
                        .getResources().getColor(R.color.Black));
            }

            ((TextView) this.tabHost.getTabWidget().getChildAt(this.tabHost.getCurrentTab()).findViewById(R.id.tabTitle))
                    .setTextColor(this.activity.getResources().getColor(R.color.white));

            int position = this.tabHost.getCurrentTab();
            this.pager.setCurrentItem(position);

        }
    }

    /**
     * Debounce timer for the search field; only onFinish acts.
     */
    final class SearchTimer extends CountDownTimer {

        public SearchTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        /**
         * Nulls searchTimer before broadcasting, so a later edit finds no pending timer. The query
         * is read when the timer ends, not when it started.
         */
        @Override
        public void onFinish() {
            try {
                while (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }
            } catch (Exception e) {

            }

            broadcastSearch(searchView.getText().toString().trim());

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

}
