/*
 * Covers people lists, a person's wall header and posts, follow, VIP and block actions, people
 * near me, profile editing, global search and tablet layouts, run under Robolectric against the
 * stub server. Static helpers here such as openMenu, clickText, shownList, find, started and
 * postsShown are also called from other test classes. Screens are reached either through the menu
 * after signIn or by building an activity after signInOnly; results are awaited with waitFor, on
 * views or on the Store read under its own monitor. Tests that change the Store undo the change in
 * a finally block.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tibco.tibbr.android.chat.AutoCheckInService;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;
import com.tibco.tibbr.android.controllers.UIGlobalSearch;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UIMenu;
import com.tibco.tibbr.android.controllers.UIPeopleDirectoryTab;
import com.tibco.tibbr.android.controllers.UIPeopleFollowersTab;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.UIShowPeopleListNew;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenNew;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.controllers.UIEditProfile;
import com.tibco.tibbr.android.controllers.UIPeopleFollowingTab;
import com.tibco.tibbr.android.controllers.UIPeopleNearByMeListTab;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.tablet.MostActivePeopleThisWeekFragment;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.stubserver.Store;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** People lists, a person's wall, follow/VIP, people near me, my profile. */
public class PeopleTest extends TibbrTestCase {

    /**
     * Signs user in with the password user + "-pass", waits for the menu fragment, shows it if it
     * is hidden, then keeps trying until an entry with the given title is found and clicked.
     */
    static MainActivity openMenu(String user, int menuTitle) throws Exception {
        MainActivity main = (MainActivity) signIn(user, user + "-pass");
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
        Fragment menuFragment = main.getSupportFragmentManager().findFragmentByTag("UI_MENU");
        // The menu bar is clicked only when the fragment is hidden, so a menu that is already
        // shown is left as it is.
        if (menuFragment.isHidden()) {
            main.menuBarContainer.performClick();
        }
        View menu = menuFragment.getView();
        assertTrue(waitFor(() -> clickText(menu, main.getString(menuTitle))));
        return main;
    }

    /** Clicks the nearest clickable view around a text view showing the text; false if none is shown. */
    static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            // Climbs from the matching text view through its View parents and clicks the first
            // that has a click listener, so text inside a row whose listener sits on a container
            // still gets clicked; the climb stops at the first parent that is not a View.
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    // Returns performClick's result; if no ancestor has a listener, the match
                    // counts as not clickable and the search goes on through other views.
                    return v.performClick();
                }
            }
        }
        // Depth-first through children in order; the first successful click ends the whole search.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until a fragment of the given class shows a list with at least n items, and returns that list. */
    static ListView shownList(MainActivity main, Class<?> cls, int n) {
        // One-slot array lets the lambda hand out the list it found on each try.
        ListView[] list = new ListView[1];
        assertTrue(cls.getSimpleName(), waitFor(() -> {
            list[0] = find(main.getSupportFragmentManager().getFragments(), cls);
            // Requires the nth item itself to be non-null, not just the count: for n = 2, position
            // 1 must already hold an item.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() >= n
                    && list[0].getAdapter().getItem(n - 1) != null;
        }));
        return list[0];
    }

    /**
     * Depth-first search of the fragments and their child fragments for the first instance of cls
     * that has a view, returning that view's android.R.id.list; null when nothing matches.
     */
    static ListView find(List<Fragment> fragments, Class<?> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f) && f.getView() != null) {
                return (ListView) f.getView().findViewById(android.R.id.list);
            }
            // Child fragments are only searched for fragments with a host, since the support
            // library's getChildFragmentManager throws for a fragment that is not attached.
            ListView inner = f.getHost() == null ? null : find(f.getChildFragmentManager().getFragments(), cls);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Casts the adapter item to User, so callers pass positions that hold User rows.
     */
    static User userAt(ListView list, int i) {
        return (User) list.getAdapter().getItem(i);
    }

    @Test
    public void peopleMenuListsWhomIFollowAndOpensTheirWall() throws Exception {
        MainActivity main = openMenu("ann", R.string.people_list_menu_title);
        // The Following tab must list at least two people, with bob first.
        ListView list = shownList(main, UIPeopleFollowingTab.class, 2);
        assertEquals("bob", userAt(list, 0).login);
        clearStartedActivities();
        // Clicking row 0 must open the wall pager with bob's id, 2, in the userId extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent wall = nextStartedActivity();
        assertEquals(UIUserWallScreenPager.class.getName(), wall.getComponent().getClassName());
        assertEquals(2, wall.getIntExtra("userId", -1));
    }

    /**
     * Builds the wall pager with the user id as its userId extra and runs it through setup, which
     * creates, starts and resumes it and makes it visible.
     */
    static UIUserWallScreenPager openWall(int userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIUserWallScreenPager.class);
        intent.putExtra("userId", userId);
        return Robolectric.buildActivity(UIUserWallScreenPager.class, intent).setup().get();
    }

    /**
     * Finds a view by id and casts it to TextView; null if the activity has no such view yet.
     */
    static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    @Test
    public void wallShowsThePersonsProfile() throws Exception {
        signInOnly("ann", "ann-pass");
        // For user 3 the header must come to show Carol, one of her posts and a follower count of
        // 1.
        UIUserWallScreenPager wall = openWall(3);
        assertTrue(waitFor(() -> text(wall, R.id.peopleProfileName) != null
                && text(wall, R.id.peopleProfileName).getText().toString().contains("Carol")));
        postsShown(wall, "Quarterly planning");
        assertTrue(waitFor(() -> text(wall, R.id.seeAllFollowersButton) != null
                && "Followers (1)".equals(text(wall, R.id.seeAllFollowersButton).getText().toString())));
    }

    @Test
    public void wallOpensFromAPersonLink() throws Exception {
        signInOnly("ann", "ann-pass");
        // The wall must take user 3 from the URI path, since the intent carries only data.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("com.tibco.tibbr.android://tibbr/User/3/carol"));
        link.setClass(RuntimeEnvironment.getApplication(), UIUserWallScreenPager.class); // data, no extras
        UIUserWallScreenPager wall = Robolectric.buildActivity(UIUserWallScreenPager.class, link).setup().get();
        assertTrue(postsShown(wall, "Quarterly planning"));
    }

    @Test
    public void pullToRefreshUpdatesThePersonsHeader() throws Exception {
        signInOnly("ann", "ann-pass");
        UIUserWallScreenPager wall = openWall(3);
        assertTrue(waitFor(() -> text(wall, R.id.seeAllFollowersButton) != null
                && "Followers (1)".equals(text(wall, R.id.seeAllFollowersButton).getText().toString())));
        // User 5 starts following user 3, so the server now reports two followers; the finally
        // block takes it back.
        synchronized (server.store()) { server.store().users.get(5).idols.add(3); }
        try {
            // The refresh listener is a private field of SwipeRefreshLayout; calling onRefresh on
            // it stands for a completed pull gesture.
            java.lang.reflect.Field refresh = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            refresh.setAccessible(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) refresh.get(wall.findViewById(R.id.swipe_container))).onRefresh();
            assertTrue(waitFor(() -> "Followers (2)".equals(text(wall, R.id.seeAllFollowersButton).getText().toString())));
        } finally {
            synchronized (server.store()) { server.store().users.get(5).idols.remove(3); }
        }
    }

    @Test
    public void vipFromThePersonHeaderIsStoredOnTheServer() throws Exception {
        signInOnly("ann", "ann-pass");
        UIUserWallScreenPager wall = openWall(3);
        assertTrue(postsShown(wall, "Quarterly planning"));
        View drawer = wall.findViewById(R.id.vipSlidingDrawer);
        assertEquals(View.GONE, drawer.getVisibility()); // closed, it leaves no empty band above the posts
        // The VIP toggle opens the drawer; its add button is clicked once it is shown.
        text(wall, R.id.vipSelectUnselectButton).performClick();
        assertTrue(waitFor(() -> wall.findViewById(R.id.addToVipButton).isShown()));
        wall.findViewById(R.id.addToVipButton).performClick();
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                return server.store().users.get(1).vipUsers.contains(3);
            }
        }));
        assertTrue(waitFor(() -> drawer.getVisibility() == View.GONE));
        settle(); // the answer lands; the header stays a VIP's and the next tap takes it back
        // Once the add is done the button reads as remove, so the second tap below removes user 3
        // from ann's VIP users.
        assertEquals(wall.getString(R.string.remove_vip), text(wall, R.id.addToVipButton).getText().toString());
        text(wall, R.id.vipSelectUnselectButton).performClick();
        assertTrue(waitFor(() -> wall.findViewById(R.id.addToVipButton).isShown()));
        wall.findViewById(R.id.addToVipButton).performClick();
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                return !server.store().users.get(1).vipUsers.contains(3);
            }
        }));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void vipFromTheTabletPersonHeaderIsStoredOnTheServer() throws Exception {
        signInOnly("ann", "ann-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIPeopleWallScreen.class);
        intent.putExtra("userId", 5);
        UIPeopleWallScreen wall = Robolectric.buildActivity(UIPeopleWallScreen.class, intent).setup().get();
        ViewGroup grid = (ViewGroup) wall.findViewById(R.id.staggeredGridViewPeopleList);
        // the header row, then the person's posts: the header is drawn anew when they come
        assertTrue(waitFor(() -> grid.getChildCount() > 1 && wall.findViewById(R.id.vipSelectUnselectButton).isShown()));
        View vip = wall.findViewById(R.id.vipSelectUnselectButton);
        vip.performClick();
        assertTrue(waitFor(() -> wall.findViewById(R.id.addToVipButton).isShown()));
        View drawer = wall.findViewById(R.id.vipSlidingDrawer);
        // getLocationInWindow fills at with x then y; at[1] is the drawer's top in window
        // coordinates.
        int[] at = new int[2];
        drawer.getLocationInWindow(at); // opened, the drawer lies on screen, not below its bottom edge
        // Top plus height must not pass the decor view's height: a drawer at y 1500 that is 300
        // high fails in a 1700-high window, since 1800 > 1700.
        assertTrue(at[1] + drawer.getHeight() <= wall.getWindow().getDecorView().getHeight());
        wall.findViewById(R.id.addToVipButton).performClick();
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                return server.store().users.get(1).vipUsers.contains(5);
            }
        }));
        assertTrue(waitFor(() -> wall.findViewById(R.id.vipSlidingDrawer).getVisibility() == View.GONE));
        // After the server stores the VIP, the toggle's background must be the selected drawable.
        assertEquals(R.drawable.btn_vip_selected, shadowOf(vip.getBackground()).getCreatedFromResId());
    }

    @Test
    public void followFromTheWallIsStoredOnTheServer() throws Exception {
        signInOnly("ann", "ann-pass");
        UIUserWallScreenPager wall = openWall(5);
        String follow = wall.getString(R.string.follow_button);
        assertTrue(waitFor(() -> text(wall, R.id.peopleFollowUnfollowButton) != null
                && follow.contentEquals(text(wall, R.id.peopleFollowUnfollowButton).getText())));
        text(wall, R.id.peopleFollowUnfollowButton).performClick();
        // The follow click asks for confirmation; only the positive button sends the request that
        // puts 5 among ann's idols.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        boolean ok = waitFor(() -> {
            synchronized (server.store()) {
                return server.store().users.get(1).idols.contains(5);
            }
        });
        assertTrue(ok);
    }

    @Test
    public void editProfileSavesTheNewTitle() throws Exception {
        signInOnly("ann", "ann-pass");
        // the host binds the app's own check-in service as a device does (Robolectric hands out no binder by itself)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AutoCheckInService.class),
                Robolectric.setupService(AutoCheckInService.class).onBind(null));
        // The form is filled from the server, so the test waits for ann's first name before
        // editing.
        UIEditProfile edit = Robolectric.buildActivity(UIEditProfile.class).setup().get();
        assertTrue(waitFor(() -> "Ann".contentEquals(text(edit, R.id.firstNameEditText).getText())));
        text(edit, R.id.titleEditText).setText("Director");
        // Clicking cancelMessageButton must send the edited title to the server.
        text(edit, R.id.cancelMessageButton).performClick();
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                return "Director".equals(server.store().users.get(1).s("title"));
            }
        }));
    }

    @Test
    public void peopleNearMeListsWhoIsClose() throws Exception {
        // the location helper keeps the context of the first test that made it: start from a fresh one
        java.lang.reflect.Field shared = com.tibco.tibbr.android.controllers.helpers.LocationHelper.class.getDeclaredField("sharedInstance");
        // Setting the static sharedInstance to null drops the cached helper, so the next use
        // creates one with this test's context.
        shared.setAccessible(true);
        shared.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the screen opens, so it can read the
        // simulated fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7755);
        here.setLongitude(-122.4180);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        MainActivity main = openMenu("bob", R.string.location_tab_menu_title);
        assertTrue(waitFor(() -> main.findViewById(R.id.peopleNearMeContainer) != null));
        main.findViewById(R.id.peopleNearMeContainer).performClick();
        assertTrue(waitFor(() -> main.findViewById(android.R.id.tabhost) != null));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 holds the people-near-me list, which must show at least one person.
        ListView list = shownList(main, UIPeopleNearByMeListTab.class, 1);
        boolean erin = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is scanned for user 5 rather than a fixed position, skipping null items.
            erin |= list.getAdapter().getItem(i) != null && userAt(list, i).id == 5;
        }
        assertTrue(erin);
    }

    /** The next started activity of the given class, skipping others; null if none within 20 s. */
    static Intent started(Class<?> cls) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Drains the started activities, dropping those of other classes, so they are gone for
            // later calls too.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                    return true;
                }
            }
            // No match yet; waitFor tries again, and the activities dropped so far stay dropped.
            return false;
        });
        return next[0];
    }

    /** Waits until the wall's list shows the person's posts, so that no request of this test lands in the next one. */
    static boolean postsShown(UIUserWallScreenPager wall, String text) {
        return waitFor(() -> {
            ListView list = find(wall.getSupportFragmentManager().getFragments(), UIUserWallScreenNew.class);
            if (list == null || list.getAdapter() == null) {
                return false;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object m = list.getAdapter().getItem(i);
                // A row counts when it is a Message2 whose content is non-null and contains the
                // text.
                if (m instanceof Message2 && ((Message2) m).content != null && ((Message2) m).content.contains(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Counts only User rows, so header, footer or other rows do not raise the number.
     */
    static int users(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            n += list.getAdapter().getItem(i) instanceof User ? 1 : 0;
        }
        return n;
    }

    @Test
    public void followersTabListsEachFollowerOnce() throws Exception {
        MainActivity main = openMenu("ann", R.string.people_list_menu_title);
        assertTrue(waitFor(() -> main.findViewById(android.R.id.tabhost) != null));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView list = shownList(main, UIPeopleFollowersTab.class, 2);
        // This wait is expected to time out; its result is ignored, and the assert below checks
        // that no second set of rows arrived meanwhile.
        waitFor(() -> users(list) > 2); // a second answer would land within this time
        // ann has two followers, so exactly two User rows mean each one is listed once.
        assertEquals(2, users(list));
    }

    @Test
    public void personWallShowsTheirPosts() throws Exception {
        signInOnly("ann", "ann-pass");
        UIUserWallScreenPager wall = openWall(5);
        assertTrue(postsShown(wall, "lunch on Friday"));
    }

    @Test
    public void blockFromThePersonHeaderIsStoredOnTheServer() throws Exception {
        signInOnly("ann", "ann-pass");
        UIUserWallScreenPager wall = openWall(4);
        String block = wall.getString(R.string.phoneA_block_button);
        assertTrue(waitFor(() -> text(wall, R.id.peopleBlockButton) != null && text(wall, R.id.peopleBlockButton).getVisibility() == View.VISIBLE
                && block.contentEquals(text(wall, R.id.peopleBlockButton).getText())));
        text(wall, R.id.peopleBlockButton).performClick();
        // Confirms the block; the server must then hold 4 among ann's blocked users and the button
        // must turn to unblock.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                return server.store().users.get(1).blocked.contains(4);
            }
        }));
        assertTrue(waitFor(() -> wall.getString(R.string.phoneA_unblock_button).contentEquals(text(wall, R.id.peopleBlockButton).getText())));
        // Waits for the wall's posts without asserting on the result.
        postsShown(wall, "Release notes");
    }

    @Test
    public void menuHeaderOpensMyProfile() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        assertTrue(waitFor(() -> main.findViewById(R.id.menuProfileHeader) != null));
        // The menu header must show ann's full name as soon as it exists.
        assertEquals("Ann Lee", text(main, R.id.menuProfileName).getText().toString());
        clearStartedActivities();
        main.findViewById(R.id.menuProfileHeader).performClick();
        // started skips other activities launched around the click and finds the wall pager, which
        // must carry user 1's id.
        Intent wall = started(UIUserWallScreenPager.class);
        assertEquals(1, wall.getIntExtra("userId", -1));
    }

    @Test
    public void menuOpensGlobalSearch() throws Exception {
        openMenu("ann", R.string.phoneA_search_menu_title);
        Intent search = started(UIGlobalSearch.class);
        // Robolectric records started activities rather than running them, so the search screen is
        // built from the recorded intent.
        UIGlobalSearch screen = Robolectric.buildActivity(UIGlobalSearch.class, search).setup().get();
        ((android.widget.EditText) screen.findViewById(R.id.globalSearchView4)).setText("bob");
        StringBuilder shown = new StringBuilder();
        assertTrue(waitFor(() -> {
            shown.setLength(0);
            // The builder is cleared on each try, so text gathered on an earlier try cannot
            // satisfy the check.
            SubjectsTest.collect(screen.findViewById(R.id.pager), shown);
            return shown.toString().contains("Bob Brown");
        }));
    }

    @Test
    public void inACommunityTheMenuLeadsBackToTheHomeNetwork() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
        // Marks the app as not on the home server, then refreshMenu rebuilds the menu entries
        // under that setting.
        AppSettings.setHomeServerFlag(false);
        UIMenu menu = (UIMenu) main.getSupportFragmentManager().findFragmentByTag("UI_MENU");
        menu.refreshMenu();
        if (menu.isHidden()) {
            main.menuBarContainer.performClick();
        }
        ListView entries = (ListView) menu.getView().findViewById(R.id.menuListView);
        clearStartedActivities();
        assertTrue(waitFor(() -> {
            entries.setSelection(entries.getCount() - 1); // the communities come last
            return clickText(menu.getView(), main.getString(R.string.SubjectHome));
        }));
        // Confirms the prompt raised by the SubjectHome entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login screen is built from its recorded intent, then the communities redirect screen
        // it starts; together they must set the home-server flag back to true.
        Intent login = started(UILoginScreen.class);
        Robolectric.buildActivity(UILoginScreen.class, login).setup();
        Intent redirect = started(UICommunitiesRedirectScreen.class);
        Robolectric.buildActivity(UICommunitiesRedirectScreen.class, redirect).setup();
        assertTrue(waitFor(AppSettings::isHomeServer));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPeopleListOpensTheWallWithThePersonsNames() throws Exception {
        signInOnly("ann", "ann-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIShowPeopleList.class);
        // Lists the people user 1 follows on the tablet layout; the first row must be bob.
        intent.putExtra("controller", "TIBBR_USER_FOLLOWING").putExtra("id", 1);
        ListView list = Robolectric.buildActivity(UIShowPeopleList.class, intent).setup().get().getListView();
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null));
        clearStartedActivities();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent wall = started(UIPeopleWallScreen.class);
        // The wall intent must carry the person's login and full name as userName and displayName.
        assertEquals("bob", wall.getStringExtra("userName"));
        assertEquals("Bob Brown", wall.getStringExtra("displayName"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSubjectPeopleOpenTheWallWithThePersonsNames() throws Exception {
        signInOnly("ann", "ann-pass");
        // Opens the tablet wall of subject 101, whose people tab is then opened by its label
        // inside innerLayout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UISubjectWallScreen.class).putExtra("subjectId", 101);
        UISubjectWallScreen subject = Robolectric.buildActivity(UISubjectWallScreen.class, intent).setup().get();
        assertTrue(waitFor(() -> clickText(subject.findViewById(R.id.innerLayout), subject.getString(R.string.SubjectPeople))));
        ListView[] list = new ListView[1];
        assertTrue(waitFor(() -> (list[0] = find(subject.getSupportFragmentManager().getFragments(), UIShowPeopleListNew.class)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0 && list[0].getAdapter().getItem(0) != null));
        clearStartedActivities();
        list[0].performItemClick(list[0].getChildAt(0), 0, 0);
        Intent wall = started(UIPeopleWallScreen.class);
        // The extras must match the login and full name of the clicked row's User.
        assertEquals(userAt(list[0], 0).login, wall.getStringExtra("userName"));
        assertEquals(userAt(list[0], 0).fullName, wall.getStringExtra("displayName"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletMostActivePeopleOpenTheWallWithThePersonsNames() throws Exception {
        android.support.v4.app.FragmentActivity tablet = DashboardTest.openDiscovery((android.support.v4.app.FragmentActivity) signIn("ann", "ann-pass"));
        ListView[] list = new ListView[1];
        assertTrue(waitFor(() -> (list[0] = find(tablet.getSupportFragmentManager().getFragments(), MostActivePeopleThisWeekFragment.class)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() > list[0].getHeaderViewsCount() + list[0].getFooterViewsCount()));
        // Adapter positions start with the header views, so the first person row sits at
        // getHeaderViewsCount().
        int first = list[0].getHeaderViewsCount();
        View row = list[0].getAdapter().getView(first, null, list[0]);
        clearStartedActivities();
        // The click goes to the name view of a row built by getView, not to the list item, and
        // must still open the wall.
        row.findViewById(R.id.nameMostActiveSubject).performClick();
        Intent wall = started(UIPeopleWallScreen.class);
        assertEquals(userAt(list[0], first).login, wall.getStringExtra("userName"));
        assertEquals(userAt(list[0], first).fullName, wall.getStringExtra("displayName"));
    }

    @Test
    public void aCancelledUnfollowLetsTheHeaderLoadAgain() throws Exception {
        signInOnly("ann", "ann-pass");
        UIUserWallScreenPager wall = openWall(3);
        String following = wall.getString(R.string.following_button);
        assertTrue(waitFor(() -> text(wall, R.id.seeAllFollowersButton) != null
                && "Followers (1)".equals(text(wall, R.id.seeAllFollowersButton).getText().toString())
                && following.contentEquals(text(wall, R.id.peopleFollowUnfollowButton).getText())));
        text(wall, R.id.peopleFollowUnfollowButton).performClick();
        // Cancelling the unfollow dialog must leave ann following carol.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        synchronized (server.store()) { server.store().users.get(5).idols.add(3); }
        try {
            // Every UIUserWallScreenNew fragment in the pager is told the network is up.
            for (Fragment f : wall.getSupportFragmentManager().getFragments()) {
                if (f instanceof UIUserWallScreenNew) { // a network check that finds a connection loads the header again
                    ((UIUserWallScreenNew) f).onNetworkChecked(com.tibco.tibbr.android.utilities.NetworkCheckTask.ConnectionState.NETOK);
                }
            }
            assertTrue(waitFor(() -> "Followers (2)".equals(text(wall, R.id.seeAllFollowersButton).getText().toString())));
            // The reloaded header must show two followers and keep the following label.
            assertEquals(following, text(wall, R.id.peopleFollowUnfollowButton).getText().toString());
        } finally {
            synchronized (server.store()) { server.store().users.get(5).idols.remove(3); }
        }
    }

    @Test
    public void aFailedFollowFromTheDirectoryTellsTheUser() throws Exception {
        MainActivity main = openMenu("ann", R.string.people_list_menu_title);
        assertTrue(waitFor(() -> main.findViewById(android.R.id.tabhost) != null));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Tab 2 is the directory; it must show at least five rows before user 5's row is searched
        // for.
        ListView list = shownList(main, UIPeopleDirectoryTab.class, 5);
        int erin = 0;
        // Steps past non-User rows and other users until user 5's position.
        while (!(list.getAdapter().getItem(erin) instanceof User) || userAt(list, erin).id != 5) {
            erin++;
        }
        View follow = list.getAdapter().getView(erin, null, list).findViewById(R.id.actionButton);
        assertEquals(View.VISIBLE, follow.getVisibility());
        Store.User gone;
        synchronized (server.store()) { gone = server.store().users.remove(5); } // the person left meanwhile
        try {
            // The server no longer knows user 5, so the follow request fails and the generic error
            // toast must appear.
            follow.performClick();
            assertTrue(waitFor(() -> main.getString(R.string.error_message_error_text).equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            // The same User object goes back under key 5, restoring the fixture for later tests.
            synchronized (server.store()) { server.store().users.put(5, gone); }
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aFailedFollowFromTheTabletPersonHeaderTellsTheUser() throws Exception {
        signInOnly("ann", "ann-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIPeopleWallScreen.class);
        intent.putExtra("userId", 5);
        UIPeopleWallScreen wall = Robolectric.buildActivity(UIPeopleWallScreen.class, intent).setup().get();
        String follow = wall.getString(R.string.follow_button);
        assertTrue(waitFor(() -> wall.findViewById(R.id.peopleUnfollowButton) != null && wall.findViewById(R.id.peopleUnfollowButton).isShown()
                && follow.contentEquals(text(wall, R.id.peopleUnfollowButton).getText())));
        Store.User gone;
        synchronized (server.store()) { gone = server.store().users.remove(5); } // the person left meanwhile
        try {
            text(wall, R.id.peopleUnfollowButton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> wall.getString(R.string.error_message_error_text).equals(ShadowToast.getTextOfLatestToast())));
            // After the failure the loading overlay must be hidden.
            assertEquals(View.GONE, wall.loadingContainer.getVisibility());
        } finally {
            synchronized (server.store()) { server.store().users.put(5, gone); }
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletLikersListOpensTheWallWithThePersonsNames() throws Exception {
        signInOnly("ann", "ann-pass");
        // A User built by hand, with id, login and names, is passed to the likers screen in the
        // likelist extra.
        User bob = new User();
        bob.id = 2;
        bob.login = "bob";
        bob.firstName = "Bob";
        bob.lastName = "Brown";
        bob.fullName = "Bob Brown";
        java.util.ArrayList<User> likers = new java.util.ArrayList<>(java.util.Collections.singletonList(bob));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIShowCustomList.class).putExtra("likelist", likers);
        UIShowCustomList screen = Robolectric.buildActivity(UIShowCustomList.class, intent).setup().get();
        clearStartedActivities();
        ListView list = (ListView) screen.findViewById(R.id.showPeopleList);
        // Waits until the list has laid out a child, so getChildAt(0) below is not null.
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent wall = started(UIPeopleWallScreen.class);
        assertEquals("bob", wall.getStringExtra("userName"));
        assertEquals("Bob Brown", wall.getStringExtra("displayName"));
    }

    @Test
    public void grantingTheCameraOnMyWallTakesAPhotoAndPreviewsIt() throws Exception {
        signInOnly("ann", "ann-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.tibco.tibbr.android.controllers.UIUserWallScreen.class).putExtra("userId", 1);
        Activity wall = Robolectric.buildActivity(com.tibco.tibbr.android.controllers.UIUserWallScreen.class, intent).setup().get();
        int granted = android.content.pm.PackageManager.PERMISSION_GRANTED;
        // Calls the permission callback directly with request code 128 and both permissions
        // granted, as the system would once the user accepts; the wall must then start the camera
        // for a result.
        wall.onRequestPermissionsResult(128, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new int[] {granted, granted});
        Intent camera = shadowOf(wall).peekNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(wall).receiveResult(camera, Activity.RESULT_OK, new Intent()); // the header previews the photo
        // Handing back the photo result must not make the wall finish.
        assertTrue(!wall.isFinishing());
    }

    @Test
    public void myProfileChangeLeavesAnotherPersonsAboutPageAlone() throws Exception {
        signInOnly("ann", "ann-pass");
        UIUserWallScreenPager wall = openWall(2);
        assertTrue(waitFor(() -> text(wall, R.id.peopleProfileName1) != null
                && text(wall, R.id.peopleProfileName1).getText().toString().contains("Bob")));
        // The profile-change broadcast, limited to the app's package, is delivered when the main
        // looper idles; the about page shows bob and must still show him afterwards.
        wall.sendBroadcast(new Intent("TIBBR_PROFILE_CHANGE").setPackage(wall.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(text(wall, R.id.peopleProfileName1).getText().toString().contains("Bob"));
    }
}
