/*
 * Robolectric tests that run the tablet screens in a large landscape configuration against a stub
 * server and check the views they show, the intents they start, the dialogs they raise and the
 * changes they make in the server's store. Each test signs in, builds the screens it needs with
 * the open helper, and hands asynchronous outcomes to waitFor, whose boolean result is asserted.
 * The shows, assertArcMenuFilled and openMenu helpers do the shared view lookups. Tests that
 * change the shared store do so while holding the store's lock and undo the change in a finally
 * block, so later tests see the usual data.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UISplashScreen;
import com.tibco.tibbr.android.controllers.helpers.NotificationCountPolling;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.tablet.PeopleSpecializedScreenNew;
import com.tibco.tibbr.android.controllers.tablet.PopularPhotosAndVideosFragment;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIGlobalSearchtablet;
import com.tibco.tibbr.android.controllers.tablet.UIAssetsResourcesSpecializedScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UIAssetsSpecializedScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UILinkSpecializedScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIMyProfileTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessagesSearchTab;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.CommunitiesRequestTask;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.views.tablet.SubjectAssetView;
import com.tibco.tibbr.stubserver.Store;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The tablet's main screen and walls: community switch, the new-messages bar read, search, subject, person and group walls with their arc menus, follow, my profile, the network panes. */
@Config(qualifiers = "xlarge-land")
public class TabletWallTest extends TibbrTestCase {

    /**
     * Searches the view tree depth-first for a TextView that is shown and whose text contains the
     * given string, so "Everything engineering." also matches inside a longer description. A
     * TextView that is hidden, or has a hidden ancestor, fails isShown and does not count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group runs no
        // iterations and ends the search on that branch; the first matching child returns true at
        // once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The arc menu put into the screen's arcMenu container, with an icon for each of its items. */
    private static void assertArcMenuFilled(FragmentActivity screen) {
        // The menu is looked for among the container's direct children only; if more than one
        // child is a SpecialMenu, the last one is kept.
        FrameLayout arc = (FrameLayout) screen.findViewById(R.id.arcMenu);
        SpecialMenu menu = null;
        for (int i = 0; i < arc.getChildCount(); i++) {
            if (arc.getChildAt(i) instanceof SpecialMenu) {
                menu = (SpecialMenu) arc.getChildAt(i);
            }
        }
        assertNotNull(menu);
        // The drawables are read from the menu's private "icons" field by reflection, so renaming
        // that field breaks this helper; exactly five are expected, and none of them may be null.
        List<Drawable> icons = ReflectionHelpers.getField(menu, "icons");
        assertEquals(5, icons.size());
        for (Drawable icon : icons) {
            assertNotNull(icon);
        }
    }

    /** Opens the side menu once the main screen has made it. */
    private static void openMenu(TabletMainActivity main) {
        // The condition needs both the UI_MENU fragment and its inflated view, so the click below
        // only happens once the menu's content exists.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null
                && main.getSupportFragmentManager().findFragmentByTag("UI_MENU").getView() != null));
        // Idling the main looper runs the work the click posted, so the menu's entries can be
        // looked up straight afterwards.
        main.findViewById(R.id.menuBarContainer).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the target class on the caller's own intent, which keeps the extras it already holds;
     * setup() drives the activity through create, start and resume before it is returned.
     */
    private static <T extends FragmentActivity> T open(Class<T> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void communitySwitchOnTheTabletSignsInToTheCommunity() throws Exception {
        // The first half switches to the Partners community and walks the chain of screens that
        // follows; the second half switches back to the home network.
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        // Waits until the community list is cached, so the menu has a Partners entry to find.
        assertTrue(waitFor(() -> CommunitiesRequestTask.cachedCommunities != null && !CommunitiesRequestTask.cachedCommunities.isEmpty()));
        openMenu(main);
        View[] entry = new View[1];
        // The entry is passed out of the lambda through a one-element array, because a lambda can
        // only capture locals that are effectively final.
        assertTrue(waitFor(() -> (entry[0] = StartTest.findMenuEntry(main, "Partners")) != null));
        // Clearing the started activities first means the nextStartedActivity calls below return
        // only intents caused by this click.
        clearStartedActivities();
        // Resetting the dialog record makes getLatestAlertDialog return the confirmation this
        // click raises rather than an older dialog.
        ShadowAlertDialog.reset();
        entry[0].performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = nextStartedActivity();
        assertEquals(UILoginScreen.class.getName(), login.getComponent().getClassName());
        // Robolectric records started intents without launching them, so each screen in the login,
        // redirect and main-screen chain is built by hand from the intent the previous one
        // started.
        Robolectric.buildActivity(UILoginScreen.class, login).setup();
        Intent redirect = nextStartedActivity();
        assertEquals(UICommunitiesRedirectScreen.class.getName(), redirect.getComponent().getClassName());
        Robolectric.buildActivity(UICommunitiesRedirectScreen.class, redirect).setup();
        Intent inPartners = nextStartedActivity();
        assertEquals(TabletMainActivity.class.getName(), inPartners.getComponent().getClassName());
        // After the redirect the settings name the chosen community and no longer point at the
        // home server.
        assertEquals("Partners", AppSettings.getCommunityName());
        assertFalse(AppSettings.isHomeServer());
        // the community's menu leads back to the home network
        TabletMainActivity partners = open(TabletMainActivity.class, inPartners);
        openMenu(partners);
        assertTrue(waitFor(() -> (entry[0] = StartTest.findMenuEntry(partners, partners.getString(R.string.SubjectHome))) != null));
        clearStartedActivities();
        ShadowAlertDialog.reset();
        entry[0].performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same login and redirect chain runs for the way back, and it must end on the main
        // screen with the home server selected again.
        Robolectric.buildActivity(UILoginScreen.class, nextStartedActivity()).setup();
        Robolectric.buildActivity(UICommunitiesRedirectScreen.class, nextStartedActivity()).setup();
        assertEquals(TabletMainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(AppSettings.isHomeServer());
    }

    @Test
    public void subjectWallOpensWithItsHeaderAndArcMenu() throws Exception {
        signIn("ann", "ann-pass");
        Intent intent = new Intent();
        // The subject is given only through id and name extras; the wall is expected to load the
        // rest, such as its description, from the server.
        intent.putExtra("subjectId", 101);
        intent.putExtra("subjectName", "engineering");
        intent.putExtra("subjectDisplayName", "Engineering");
        SubjectWallActivity wall = open(SubjectWallActivity.class, intent);
        assertTrue(waitFor(() -> shows(wall.getWindow().getDecorView(), "Everything engineering.")));
        // The arc menu check runs right after the header text shows, without a further wait.
        assertArcMenuFilled(wall);
    }

    @Test
    public void subjectFileWithoutAnExtensionOpensFromTheWallsFiles() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Store.Msg m = MessageTest.newMessage("Meeting notes attached"); // in Engineering
        synchronized (server.store()) {
            // A file named NOTES, with no extension and a generic binary type, is attached to the
            // message while the store's lock is held, since the server's threads read the same
            // store.
            server.store().attach(m, server.store().addFile(1, "NOTES", "application/octet-stream", "notes".getBytes()));
        }
        try {
            signIn("ann", "ann-pass");
            Intent intent = new Intent();
            intent.putExtra("subjectId", 101);
            SubjectWallActivity wall = open(SubjectWallActivity.class, intent);
            assertTrue(waitFor(() -> PeopleTest.clickText(wall.getWindow().getDecorView(), wall.getString(R.string.SubjectFiles))));
            SubjectAssetView[] notes = new SubjectAssetView[1];
            assertTrue(waitFor(() -> {
                android.widget.GridView grid = wall.findViewById(R.id.assetsSpecializedGridView);
                // The loop guards against the grid or its adapter not existing yet; asking the
                // adapter for a row with a null convertView builds a fresh row whose tag holds the
                // SubjectAssetView.
                for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                    SubjectAssetView row = (SubjectAssetView) grid.getAdapter().getView(i, null, grid).getTag();
                    // Keeps the row whose name is exactly NOTES; when no row matches, the earlier
                    // value stays, so the wait only ends once that tile is found.
                    notes[0] = "NOTES".contentEquals(row.nameView.getText()) ? row : notes[0];
                }
                return notes[0] != null;
            }));
            clearStartedActivities();
            notes[0].contentLayout.performClick();
            Intent view = nextStartedActivity();
            assertNotNull(view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("file://"));
        } finally {
            MessageTest.dropMessage(m);
        }
    }

    /** Tapping a Files tile's open view turns the tile over to its back, which shows who posted the file. */
    @Test
    public void subjectFileTileTurnsToItsBackShowingThePoster() throws Exception {
        Robolectric.buildActivity(UISplashScreen.class).setup(); // the app's start, which keeps the user agent requests send
        // Consumes the intent the splash screen started, so it is not mistaken later for one
        // caused by the wall.
        nextStartedActivity();
        signIn("ann", "ann-pass");
        Intent intent = new Intent();
        intent.putExtra("subjectId", 101);
        SubjectWallActivity wall = open(SubjectWallActivity.class, intent);
        assertTrue(waitFor(() -> PeopleTest.clickText(wall.getWindow().getDecorView(), wall.getString(R.string.SubjectFiles))));
        View[] tile = new View[1];
        assertTrue(waitFor(() -> {
            ViewGroup grid = wall.findViewById(R.id.assetsSpecializedGridView);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                // Looks at the tiles the grid has actually laid out, not at adapter rows, because
                // the test then clicks a view that is on screen.
                tile[0] = shows(grid.getChildAt(i), "release-notes.txt") ? grid.getChildAt(i) : tile[0];
            }
            return tile[0] != null;
        }));
        ((SubjectAssetView) tile[0].getTag()).dateView.performClick();
        // the back, as wide as the tile, names who posted the file
        assertTrue(waitFor(() -> shows(tile[0], "Dave Diaz") && tile[0].findViewById(R.id.personSpecializedName).getWidth() > 0));
    }

    /** On Engineering's wall with the server down, the pane that header label opens takes its loading view down and shows its message container. */
    private static void paneStopsLoadingWhenTheServerIsDown(int label, Class<? extends Fragment> pane) throws Exception {
        // The helper builds its own Engineering wall and needs the caller to have signed in
        // already.
        Intent intent = new Intent();
        intent.putExtra("subjectId", 101);
        SubjectWallActivity wall = open(SubjectWallActivity.class, intent);
        assertTrue(waitFor(() -> shows(wall.getWindow().getDecorView(), "Everything engineering.")));
        // The server is stopped only after the header has loaded, so the wall itself exists and
        // just the pane's request fails.
        server.stop();
        try {
            // Tapping the header label with the given string id opens the pane under test.
            assertTrue(waitFor(() -> PeopleTest.clickText(wall.getWindow().getDecorView(), wall.getString(label))));
            assertTrue(waitFor(() -> {
                // The pane is looked up by the fragment tag "First", and it must be of the
                // expected class, so the check also proves which pane variant the wall chose.
                Fragment f = wall.getSupportFragmentManager().findFragmentByTag("First");
                return pane.isInstance(f) && f.getView() != null
                        && f.getView().findViewById(R.id.wallLoading).getVisibility() == View.GONE
                        && f.getView().findViewById(R.id.customMessageContainer).getVisibility() == View.VISIBLE;
            }));
        } finally {
            // Restarting on the same port lets the sign-in settings kept for that address still
            // reach the server in later tests.
            server.start(server.port());
        }
    }

    @Test
    public void subjectFilesStopLoadingWhenTheServerIsDown() throws Exception {
        signIn("ann", "ann-pass");
        paneStopsLoadingWhenTheServerIsDown(R.string.SubjectFiles, UIAssetsResourcesSpecializedScreenNew.class);
    }

    @Test
    public void subjectFilesOfAnOlderServerStopLoadingWhenTheServerIsDown() throws Exception {
        // The client's API version is saved so the finally block can put it back.
        String was = AppSettings.getApiVersion();
        synchronized (server.store()) { server.store().apiVersion = "4.0.0"; } // servers before 4.1 get the older files pane
        try {
            signIn("ann", "ann-pass");
            // The client's stored version is set to 4.0.0 as well as the server's, so the wall
            // chooses the older files pane.
            AppSettings.setApiVersion("4.0.0");
            paneStopsLoadingWhenTheServerIsDown(R.string.SubjectFiles, UIAssetsSpecializedScreenNew.class);
        } finally {
            // Both versions are reset in finally, so later tests get the newer files pane again.
            synchronized (server.store()) { server.store().apiVersion = "6.0.0"; }
            AppSettings.setApiVersion(was);
        }
    }

    @Test
    public void subjectLinksStopLoadingWhenTheServerIsDown() throws Exception {
        signIn("ann", "ann-pass");
        paneStopsLoadingWhenTheServerIsDown(R.string.SubjectLinks, UILinkSpecializedScreenNew.class);
    }

    @Test
    public void subjectPeopleStopLoadingWhenTheServerIsDown() throws Exception {
        signIn("ann", "ann-pass");
        paneStopsLoadingWhenTheServerIsDown(R.string.SubjectPeople, PeopleSpecializedScreenNew.class);
    }

    @Test
    public void subjectLinkWithoutItsNameDoesNotCrashTheWall() throws Exception {
        signIn("ann", "ann-pass");
        // The deep link carries only the subject's id in its path, with none of the name extras;
        // the test passes when building the wall throws nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("com.tibco.tibbr.android://tibbrtablet/Subject/101"));
        open(SubjectWallActivity.class, intent);
    }

    @Test
    public void personWallOpensWithEveryArcMenuItemAndShowsTheProfileAndPosts() throws Exception {
        signIn("ann", "ann-pass");
        Intent intent = new Intent();
        intent.putExtra("userId", 2);
        // Opens the wall of user 2, with no other extras.
        UIPeopleWallScreen wall = open(UIPeopleWallScreen.class, intent);
        assertArcMenuFilled(wall);
        StaggeredGridView grid = (StaggeredGridView) wall.findViewById(R.id.staggeredGridViewPeopleList);
        // the profile header row, then the person's posts
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1));
        // Item 0 is the profile header row, whose Message2 carries the person's settings, and item
        // 1 is a post by that user, which is why more than one item is awaited.
        assertEquals(2, ((Message2) grid.getAdapter().getItem(1)).user.id);
        assertEquals("Bob", ((Message2) grid.getAdapter().getItem(0)).messageSettings.firstName);
        assertHeaderAcrossTheGrid(grid, "Bob Brown");
    }

    /** The person header row: across the grid, its name readable, posts shown below it, and one copy however often it is drawn. */
    static void assertHeaderAcrossTheGrid(StaggeredGridView grid, String name) {
        // More than one child means the header and at least one post row are laid out; the name
        // must also match exactly.
        assertTrue(waitFor(() -> grid.getChildCount() > 1 && grid.findViewById(R.id.peopleProfileName) != null
                && name.contentEquals(((TextView) grid.findViewById(R.id.peopleProfileName)).getText())));
        ViewGroup header = (ViewGroup) grid.findViewById(R.id.peopleInfoContainer);
        // The header has to span more than three quarters of the grid's width in integer pixels;
        // for a 1000-pixel grid it must be wider than 750.
        assertTrue(header.getWidth() > grid.getWidth() * 3 / 4);
        assertTrue(grid.findViewById(R.id.peopleProfileName).getWidth() > 0);
        View row = grid.getChildAt(0);
        // Binding row 0 twice with its own view as convertView simulates redraws; a single child
        // in the header shows that each binding replaces its content instead of adding another
        // copy.
        grid.getAdapter().getView(0, row, grid);
        grid.getAdapter().getView(0, row, grid);
        assertEquals(1, header.getChildCount());
    }

    @Test
    public void searchIconOpensTheTabletSearchWhoseMessageResultOpensTheThread() throws Exception {
        // The side menu is opened first because the search icon the test clicks is reached through
        // it.
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        openMenu(main);
        clearStartedActivities();
        main.findViewById(R.id.searchImageView).performClick();
        Intent search = nextStartedActivity();
        assertEquals(UIGlobalSearchtablet.class.getName(), search.getComponent().getClassName());
        UIGlobalSearchtablet screen = Robolectric.buildActivity(UIGlobalSearchtablet.class, search).setup().get();
        EditText field = (EditText) screen.findViewById(R.id.globalSearchView4);
        field.setText("green");
        // Sends the keyboard's search action to the field, just as pressing the search key would,
        // which starts the query for "green".
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView[] list = new ListView[1];
        assertTrue(waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // The messages tab is searched for among all fragments and counts only once its
                // view exists, because getListView needs that view.
                if (f instanceof UITabletMessagesSearchTab && f.getView() != null) {
                    list[0] = ((UITabletMessagesSearchTab) f).getListView();
                }
            }
            // The wait asks for more than one adapter row before clicking row 0.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 1;
        }));
        clearStartedActivities();
        // performItemClick is passed a null view, position 0 and id 0, and the thread screen is
        // expected to open.
        list[0].performItemClick(null, 0, 0);
        assertEquals(UIMessageDetailScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuHeaderOpensMyProfile() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        openMenu(main);
        // The header already shows the user's full name once the menu is open, before any click.
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.myProfileHeaderName)).getText().toString());
        main.findViewById(R.id.myProfileHeader).performClick();
        ShadowLooper.idleMainLooper();
        // The profile replaces the content of the tablet's fragment container; the looper was
        // idled first so the transaction has been committed.
        UIMyProfileTabletScreen profile = (UIMyProfileTabletScreen) main.getSupportFragmentManager().findFragmentById(R.id.tabletFragmentContainer);
        // The adapter is created asynchronously, so the wait covers both its creation and its
        // first rows.
        assertTrue(waitFor(() -> profile.peopleAdapter != null && profile.peopleAdapter.getCount() > 0));
        assertEquals("Ann", ((Message2) profile.peopleAdapter.getItem(0)).messageSettings.firstName);
        assertHeaderAcrossTheGrid((StaggeredGridView) profile.getView().findViewById(R.id.staggeredGridViewPeopleList), "Ann Lee");
    }

    @Test
    public void followOnTheSubjectWallIsStoredAndCounted() throws Exception {
        signIn("ann", "ann-pass");
        Intent intent = new Intent();
        // Subject 104 is used, which user 1 is not yet following in the store, so the follow
        // button shows and the count can rise.
        intent.putExtra("subjectId", 104);
        SubjectWallActivity wall = open(SubjectWallActivity.class, intent);
        TextView count = (TextView) wall.findViewById(R.id.followersCount);
        View follow = wall.findViewById(R.id.follow);
        assertTrue(waitFor(() -> follow.isShown() && count.isShown() && count.getText().length() > 0));
        // the count carries its label
        ViewGroup line = (ViewGroup) count.getParent();
        // The label is taken as the next sibling of the count in the same parent, so moving either
        // view within the layout breaks this lookup.
        TextView label = (TextView) line.getChildAt(line.indexOfChild(count) + 1);
        assertTrue(label.isShown());
        assertEquals("Followers", label.getText().toString());
        // Every non-digit is stripped before parsing, so "1,234 " gives 1234 and "12" gives 12;
        // the later comparison strips the same way.
        int before = Integer.parseInt(count.getText().toString().replaceAll("\\D", ""));
        follow.performClick();
        // Following asks for confirmation first; its positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                // The store's subscriber set is read under its lock and must come to contain user
                // id 1.
                return server.store().subjects.get(104).subscribers.contains(1);
            }
        }));
        assertTrue(waitFor(() -> wall.findViewById(R.id.unfollow).isShown()));
        // The count shown must go up by exactly one, for example from 12 to 13, without reloading
        // the wall.
        assertEquals(String.valueOf(before + 1), count.getText().toString().replaceAll("\\D", ""));
        assertTrue(!wall.isFinishing());
    }

    @Test
    public void ownerDeletesTheGroupFromItsTabletWall() throws Exception {
        com.tibco.tibbr.stubserver.Store.Group old = new com.tibco.tibbr.stubserver.Store.Group();
        old.id = 204;
        // User 2 both owns the group and is in its owners list, so signing in as that user gives
        // owner rights on the wall.
        old.ownerId = 2;
        old.name = "Old Team";
        old.owners.add(2);
        synchronized (server.store()) {
            server.store().groups.put(204, old); // a group of its own, so that the other tests keep theirs
        }
        signIn("bob", "bob-pass");
        Intent intent = new Intent();
        intent.putExtra("groupId", 204);
        UIGroupTabletScreen wall = open(UIGroupTabletScreen.class, intent);
        View delete = wall.findViewById(R.id.delete);
        // The delete action appears only once the owner's rights have loaded, and the owner is not
        // offered a follow button.
        assertTrue(waitFor(() -> delete.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, wall.findViewById(R.id.follow).getVisibility());
        // The actions label is tapped before delete is clicked.
        wall.findViewById(R.id.actionstext).performClick();
        // The dialog record is reset after the actions tap, so the confirmation fetched next comes
        // from the delete click.
        ShadowAlertDialog.reset();
        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                // The deleted flag is set by the server's thread, so it is read under the same
                // lock.
                return old.deleted;
            }
        }));
    }

    @Test
    public void emptyNetworkPanesGiveWayToPopularPhotosAndVideos() throws Exception {
        java.util.List<Object> notes;
        synchronized (server.store()) {
            // Every subject is marked deleted and the notes are moved aside, leaving the discovery
            // panes with nothing to show.
            server.store().subjects.values().forEach(s -> s.deleted = true);
            notes = new java.util.ArrayList<>(server.store().notes);
            server.store().notes.clear();
        }
        try {
            // Signs in as a different user and opens the discovery screen from the main screen
            // that sign-in returns.
            FragmentActivity tablet = DashboardTest.openDiscovery((FragmentActivity) signIn("carol", "carol-pass"));
            assertTrue(waitFor(() -> {
                for (Fragment f : tablet.getSupportFragmentManager().getFragments()) {
                    // Only a popular photos and videos fragment with a built view counts, showing
                    // it replaced the empty panes.
                    if (f instanceof PopularPhotosAndVideosFragment && f.getView() != null) {
                        return true;
                    }
                }
                return false;
            }));
        } finally {
            synchronized (server.store()) {
                server.store().subjects.values().forEach(s -> s.deleted = false);
                // The saved notes go back through a raw list cast, because the copy was made as a
                // list of objects.
                server.store().notes.addAll((java.util.List) notes);
            }
        }
    }

    /** With the server's certificate validation on, previewing a comment's file in the image preview downloads it through the default HTTPS factory with its host-name check. */
    @Test
    public void commentFilePreviewWithCertificateValidationOnKeepsTheHostNameCheck() throws Exception {
        // The server's certificate-validation feature entry is switched on under the store's lock,
        // together with the messages the test adds.
        java.util.Map<String, Object> validate = StartTest.feature("validate_ssl_certificate");
        Store st = server.store();
        Store.Msg photo = new Store.Msg(), comment = new Store.Msg();
        synchronized (st) {
            validate.put("value", true);
            photo.userId = 1;
            photo.content = "Whiteboard after the design review";
            photo.subjects.add(101);
            st.insert(photo, null, System.currentTimeMillis());
            // The photo post gets a one-byte PNG so its thread header shows an image view to tap.
            st.attach(photo, st.addFile(1, "board.png", "image/png", new byte[] {1}));
            comment.userId = 2;
            comment.content = "The plan behind it";
            // The comment is inserted with the photo as its parent, so it appears among the
            // photo's comments.
            st.insert(comment, photo, System.currentTimeMillis());
            st.attach(comment, st.addFile(2, "plan.pdf", "application/pdf", "%PDF-1.4".getBytes()));
        }
        try {
            TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int[] pos = {-1};
            // rowOf returns a negative value until the photo is in the wall's adapter; the row
            // found is kept for the click below.
            assertTrue(waitFor(() -> main.myWallScreen != null && main.myWallScreen.messageGrid != null
                    && (pos[0] = MessageTest.rowOf(main.myWallScreen.messageGrid.getAdapter(), photo.id)) >= 0));
            clearStartedActivities();
            main.myWallScreen.messageGrid.getAdapter().getView(pos[0], null, main.myWallScreen.messageGrid).performClick();
            UIMessageDetailScreen thread = Robolectric.buildActivity(UIMessageDetailScreen.class, nextStartedActivity()).setup().get();
            ListView header = thread.findViewById(R.id.tibDetialsListView);
            clearStartedActivities();
            // Row 0 of the thread list holds the post itself, whose image view opens the image
            // preview screen.
            header.getAdapter().getView(0, null, header).findViewById(R.id.singleImageAssetView).performClick();
            UITabletImagePreview preview = Robolectric.buildActivity(UITabletImagePreview.class, nextStartedActivity()).setup().get();
            // The like and comment strip opens the comments dialog, and the wait ends once its
            // list has at least one comment.
            preview.findViewById(R.id.likeCommentContainer).performClick();
            ListView[] comments = new ListView[1];
            assertTrue(waitFor(() -> (comments[0] = ShadowDialog.getLatestDialog().findViewById(R.id.commentListView)) != null
                    && comments[0].getAdapter() != null && comments[0].getAdapter().getCount() > 0));
            // Tapping the comment's attachment raises a second dialog, which holds the preview
            // action used next.
            comments[0].getAdapter().getView(0, null, comments[0]).findViewById(R.id.attachmentContainer).performClick();
            clearStartedActivities();
            ShadowDialog.getLatestDialog().findViewById(R.id.preview).performClick();
            assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
            // After the download, the shared default HTTPS factory must still use the
            // browser-compatible host-name check.
            assertSame(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, SSLSocketFactory.getSocketFactory().getHostnameVerifier());
        } finally {
            // The default factory is one shared object, so its verifier is reset here whatever the
            // test did, and later tests start from the same state.
            SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            synchronized (st) {
                validate.put("value", false);
                // The photo and the comment are removed with their files and the feature is
                // switched off again, leaving the store as the test found it.
                for (Store.Msg m : new Store.Msg[] {photo, comment}) {
                    for (Integer f : m.files) st.files.remove(f);
                    st.msgs.remove(m.id);
                }
            }
        }
    }

    /** The "N new messages" bar puts bob's post on top and reports it read, so the next poll counts 0 for My Wall. */
    @Test
    public void newMessagesBarShowsThePostsOnTopAndReportsThemRead() throws Exception {
        // The controller is kept so the screen can be paused and resumed after a new post arrives.
        ActivityController<TabletMainActivity> c = Robolectric.buildActivity(TabletMainActivity.class, signInOnly("ann", "ann-pass")).setup();
        TabletMainActivity main = c.get();
        // The wall must show more than one row before the new post is inserted, so the post counts
        // as new and not as part of the first load.
        assertTrue(waitFor(() -> main.myWallScreen != null && main.myWallScreen.messageGrid != null
                && main.myWallScreen.messageGrid.getAdapter() != null && main.myWallScreen.messageGrid.getAdapter().getCount() > 1));
        Store.Msg m = new Store.Msg();
        synchronized (server.store()) {
            m.userId = 2;
            m.content = "Tablet news from Bob";
            m.subjects.add(101);
            // The post is inserted with no parent and the current time.
            server.store().insert(m, null, System.currentTimeMillis());
        }
        // A pause followed by a resume is what the test uses to bring the new-messages bar up.
        c.pause().resume();
        Button bar = main.myWallScreen.showNewMessagesButton;
        assertTrue(waitFor(() -> bar.getVisibility() == View.VISIBLE));
        bar.performClick();
        assertTrue(waitFor(() -> { // bob's post is the first message row
            android.widget.ListAdapter a = main.myWallScreen.messageGrid.getAdapter();
            // Only the first Message2 row is compared, so rows of other types before it are
            // skipped and any other message in first place fails the check.
            for (int i = 0; i < a.getCount(); i++) {
                if (a.getItem(i) instanceof Message2) {
                    return ((Message2) a.getItem(i)).id == m.id;
                }
            }
            return false;
        }));
        assertTrue(waitFor(() -> { // the server was told it is read, so the next poll counts 0 beside My Wall
            synchronized (server.store()) {
                return server.store().users.get(1).lastReadId == m.id;
            }
        }));
        // The count is set to -1 first, so reading 0 afterwards can only come from the poll that
        // the broadcast below starts.
        AppSettings.setMyWallUnreadMessage(-1);
        // The broadcast is addressed directly to the polling receiver by class, which starts a
        // count request without waiting for its schedule.
        main.sendBroadcast(new Intent(main, NotificationCountPolling.class));
        assertTrue(waitFor(() -> AppSettings.getMyWallUnreadMessage() == 0));
    }

    /** Each turn of a Files tile makes a new back whose download receiver replaces the earlier one's; the last goes with the pane. */
    @Test
    public void subjectFileTilesKeepOneDownloadReceiver() throws Exception {
        Robolectric.buildActivity(UISplashScreen.class).setup(); // the user agent the back's request sends
        nextStartedActivity();
        signIn("ann", "ann-pass");
        SubjectWallActivity wall = open(SubjectWallActivity.class, new Intent().putExtra("subjectId", 101));
        // Counts the application's registered receivers whose filter includes the
        // download-complete action, which is how each tile back's receiver shows up.
        java.util.function.LongSupplier receivers = () -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
        // The baseline is taken before the Files pane opens, so the later counts show only what
        // its tiles add.
        long before = receivers.getAsLong();
        assertTrue(waitFor(() -> PeopleTest.clickText(wall.getWindow().getDecorView(), wall.getString(R.string.SubjectFiles))));
        ViewGroup[] grid = new ViewGroup[1];
        assertTrue(waitFor(() -> (grid[0] = wall.findViewById(R.id.assetsSpecializedGridView)) != null && grid[0].getChildCount() > 0));
        // The first tile is turned three times; a single extra receiver afterwards shows each new
        // back replaced the previous one's receiver instead of adding another.
        for (int i = 0; i < 3; i++) ((SubjectAssetView) grid[0].getChildAt(0).getTag()).dateView.performClick();
        assertEquals(before + 1, receivers.getAsLong());
        // Switching to Links takes the Files pane away, and after idling the looper the count must
        // be back at the baseline.
        assertTrue(PeopleTest.clickText(wall.getWindow().getDecorView(), wall.getString(R.string.SubjectLinks)));
        ShadowLooper.idleMainLooper();
        assertEquals(before, receivers.getAsLong());
    }
}
