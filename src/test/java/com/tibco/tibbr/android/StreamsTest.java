/*
 * Tests the message streams with Robolectric against the stub server held by the base class. Each
 * test signs in, drives the phone MainActivity or, under the xlarge-land qualifier,
 * TabletMainActivity, then polls with waitFor until the views show what the server store holds.
 * The static helpers walk view trees: openMenu and menuEntry find slide-out menu rows by their
 * MenuModel tag, and rowsText, collect and listsText flatten the text of list rows into strings
 * that the assertions search. Tests that edit the server store lock the store object while
 * editing, and several of them undo their edits in finally blocks so the seeded data stays as
 * other tests expect.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIGlobalSearch;
import com.tibco.tibbr.android.controllers.UIListWithSearch;
import com.tibco.tibbr.android.controllers.UIMessagePost;
import com.tibco.tibbr.android.controllers.UIMessagesSearchTab;
import com.tibco.tibbr.android.controllers.UIMessageSearch;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessageSearch;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reading the message streams on the phone, and on the tablet where it differs. */
public class StreamsTest extends TibbrTestCase {

    /** Taps the entry of the slide-out menu (UIMenu) named so, once the menu holds it. */
    private static void openMenu(MainActivity main, String name) {
        // A lambda cannot assign a local variable, so this one-slot array carries the row found
        // inside the polled condition out to the click below.
        View[] entry = new View[1];
        // The bar is clicked only after the menu fragment exists, because menuEntry looks the rows
        // up through that fragment's tag.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null);
        // opening the menu (the bar) rebuilds its entries from what has loaded so far
        assertTrue(name, waitFor(() -> main.findViewById(R.id.menuBarContainer).performClick()
                && (entry[0] = menuEntry(main, name)) != null));
        // The click goes to the row built by the adapter, which carries the same MenuModel tag as
        // the one on screen.
        entry[0].performClick();
    }

    /**
     * Returns null, rather than failing, while the menu fragment, its view or its adapter is not
     * ready, so a polling caller simply tries again. The adapter is checked for null on every pass
     * of the loop, and each row is built fresh with no view to recycle.
     */
    private static View menuEntry(MainActivity main, String name) {
        Fragment menu = main.getSupportFragmentManager().findFragmentByTag("UI_MENU");
        if (menu == null || menu.getView() == null) return null;
        ListView list = (ListView) menu.getView().findViewById(R.id.menuListView);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View found = tagged(list.getAdapter().getView(i, null, list), name);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in that order, or null when no view in the subtree has a MenuModel tag whose name
     * equals the argument.
     */
    private static View tagged(View v, String name) {
        if (v.getTag() instanceof MenuModel && name.equals(((MenuModel) v.getTag()).name)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = tagged(g.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of every row of the stream list in the fragment shown under the tag. */
    private static String rowsText(MainActivity main, String tag) {
        // Each missing piece (fragment, view, list, adapter) yields an empty string, so contains
        // checks keep polling instead of throwing. Row i of the adapter becomes line i of the
        // result, header rows included, which lets tappingAQuestionOpensItWithItsAnswers turn a
        // line index back into an adapter position.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null || f.getView() == null) return "";
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        ListAdapter a = list == null ? null : list.getAdapter();
        if (a == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            collect(row, sb);
            // The newline keeps rows apart, so a match found by contains cannot span two rows.
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Every TextView, including buttons and edit fields, adds its text and one space, in tree
     * order. A poll option row holding "Tacos" and "1 vote" therefore yields "Tacos 1 vote ",
     * which is the exact form the polls test searches for. AdapterView children that are currently
     * attached are walked like any other children.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    private static boolean shows(MainActivity main, String tag, String text) {
        // True once some row of the tagged fragment's list holds the text, as far as waitFor
        // allows before it gives up.
        return waitFor(() -> rowsText(main, tag).contains(text));
    }

    /**
     * Waits for any wall text at all, even a single placeholder row, so the menu opens only after
     * the start screen has filled in.
     */
    private static MainActivity openStream(int title) throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        waitFor(() -> rowsText(main, "UIMYWALLMESSAGES").length() > 0);
        openMenu(main, main.getString(title));
        return main;
    }

    /** Bob posts to a subject that the reader follows, on the server, while the reader's wall is open. */
    private static void bobPostsFreshNews() {
        // Every edit to the store in this class takes the lock on the store object, as here.
        synchronized (server.store()) {
            Store.Msg m = new Store.Msg();
            m.userId = 2;
            m.content = "Fresh news from Bob";
            m.subjects.add(101);
            // A null second argument inserts a top-level post;
            // replyToTheLastWallRowMovesItToTheTopOnce passes a parent message there instead.
            server.store().insert(m, null, System.currentTimeMillis());
        }
    }

    /**
     * The activity is built directly from the sign-in intent so the test keeps the controller and
     * can run pause and resume on it.
     */
    @Test
    public void myWallShowsNewMessagesButtonWhenOthersPost() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, signInOnly("ann", "ann-pass")).setup();
        MainActivity main = c.get();
        assertTrue(shows(main, "UIMYWALLMESSAGES", "Android build is green again"));
        bobPostsFreshNews();
        // The test relies on this pause and resume cycle to make the wall look for posts newer
        // than the ones it has loaded.
        c.pause().resume();
        Button button = (Button) main.findViewById(R.id.showNewMessages);
        // The label must read exactly "1 new message" because exactly one post was added.
        assertTrue(waitFor(() -> button.getVisibility() == View.VISIBLE
                && button.getText().toString().equals("1 new message")));
        button.performClick();
        assertTrue(shows(main, "UIMYWALLMESSAGES", "Fresh news from Bob"));
    }

    /**
     * Replies to the oldest loaded wall message and checks that its thread jumps to the first data
     * row while the row count stays the same.
     */
    @Test
    public void replyToTheLastWallRowMovesItToTheTopOnce() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, signInOnly("ann", "ann-pass")).setup();
        MainActivity main = c.get();
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("UIMYWALLMESSAGES").getView().findViewById(android.R.id.list);
        // n[0] is the count from the last poll and n[1] counts polls in a row with the same
        // nonzero count. Counts of 10, 20, 20 give n[1] values of 0, 0, 1; the wait ends once 20
        // polls in a row agree.
        int[] n = {-1, 0};
        // the wall has loaded every page once its row count holds for 2 s
        assertTrue(waitFor(() -> { int k = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            n[1] = k == n[0] && k > 0 ? n[1] + 1 : 0; n[0] = k; return n[1] >= 20; }));
        ListAdapter a = list.getAdapter();
        Message2 last = null;
        // Header and footer rows are not Message2, so this keeps the last item that is a message.
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) instanceof Message2) last = (Message2) a.getItem(i);
        int rows = a.getCount(), lastId = last.id;
        // The oldest message is the store's own object, so the changes below and the restore in
        // finally act on what the server serves.
        Store.Msg oldest = server.store().msgs.get(lastId), r = new Store.Msg();
        // The parent's sort value is saved because inserting the reply below may change it; the
        // finally block puts it back.
        long sort = oldest.sort;
        synchronized (server.store()) {
            r.userId = 2;
            r.content = "Bob answers the oldest post";
            server.store().insert(r, oldest, System.currentTimeMillis());
        }
        try {
            c.pause().resume();
            Button button = (Button) main.findViewById(R.id.showNewMessages);
            assertTrue(waitFor(() -> button.getVisibility() == View.VISIBLE));
            button.performClick();
            // The header count is the adapter position of the first data row.
            int top = list.getHeaderViewsCount();
            assertTrue(waitFor(() -> a.getItem(top) instanceof Message2 && ((Message2) a.getItem(top)).id == lastId));
            // An unchanged count shows that the thread moved to the top rather than being added a
            // second time.
            assertEquals(rows, a.getCount());
        } finally {
            // Marking the reply deleted and restoring the parent's sort leaves the wall ordered as
            // seeded for the tests that follow.
            synchronized (server.store()) {
                r.deleted = true;
                oldest.sort = sort;
            }
        }
    }

    /** Whether one of the list's first n messages has that text. */
    private static boolean holds(ListAdapter a, String text, int n) {
        // Only Message2 items count toward n; other rows are skipped without using it up. With n =
        // 1, only the first message is checked, which is how the tablet test tells that a post is
        // on top. A null content becomes "null" through String.valueOf, and a null adapter gives
        // false.
        for (int i = 0; a != null && i < a.getCount() && n > 0; i++) {
            if (!(a.getItem(i) instanceof Message2)) continue;
            if (String.valueOf(((Message2) a.getItem(i)).content).contains(text)) return true;
            n--;
        }
        return false;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletWallShowsNewMessagesButtonWhenOthersPost() throws Exception {
        ActivityController<TabletMainActivity> c = Robolectric.buildActivity(TabletMainActivity.class, signInOnly("ann", "ann-pass")).setup();
        TabletMainActivity main = c.get();
        // The wall screen and its grid are null until the tablet wall is built, so both are
        // checked before the adapter is read.
        assertTrue(waitFor(() -> main.myWallScreen != null && main.myWallScreen.messageGrid != null
                && holds(main.myWallScreen.messageGrid.getAdapter(), "Android build is green again", Integer.MAX_VALUE)));
        bobPostsFreshNews();
        c.pause().resume();
        Button button = main.myWallScreen.showNewMessagesButton;
        assertTrue(waitFor(() -> button.getVisibility() == View.VISIBLE
                && button.getText().toString().equals("1 new message")));
        button.performClick();
        assertTrue(waitFor(() -> holds(main.myWallScreen.messageGrid.getAdapter(), "Fresh news from Bob", 1) // on top
                && holds(main.myWallScreen.messageGrid.getAdapter(), "Android build is green again", Integer.MAX_VALUE))); // older posts stay
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletVipAndFilterRowsOpenTheirOwnMessage() throws Exception {
        // Each entry pairs a menu label with the tag of the fragment that this entry opens.
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        String[][] streams = {{main.getString(R.string.vip_post_menu_title), "UIVIPMESSAGES"}, {"From Bob", "UIFILTERMESSAGESCREEN"}};
        for (String[] stream : streams) {
            View[] entry = new View[1];
            assertTrue(stream[0], waitFor(() -> (entry[0] = StartTest.findMenuEntry(main, stream[0])) != null));
            entry[0].performClick();
            StaggeredGridView[] grid = new StaggeredGridView[1];
            assertTrue(stream[0], waitFor(() -> {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(stream[1]);
                // More than one row is required so that both the first and the last row are
                // distinct cases in the loop below.
                return f != null && f.getView() != null && (grid[0] = (StaggeredGridView) f.getView().findViewById(R.id.staggeredGridView)) != null
                        && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 1;
            }));
            ListAdapter a = grid[0].getAdapter();
            for (int k = 0; k < a.getCount(); k++) { // each row opens its own message, the last one too
                // Clearing before each click makes nextStartedActivity return only the activity
                // started by this row.
                clearStartedActivities();
                a.getView(k, null, grid[0]).performClick();
                // The default of -1 makes a missing messageId extra fail the comparison.
                assertEquals(((Message2) a.getItem(k)).id, nextStartedActivity().getIntExtra("messageId", -1));
            }
        }
    }

    /**
     * The first grid row is opened, the second is shared, then a delete broadcast follows; only
     * the opened message should leave the grid.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletFilterStreamDropsTheOpenedMessageDeletedAfterAShare() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        View[] entry = new View[1];
        assertTrue(waitFor(() -> (entry[0] = StartTest.findMenuEntry(main, "From Bob")) != null));
        entry[0].performClick();
        StaggeredGridView[] grid = new StaggeredGridView[1];
        assertTrue(waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("UIFILTERMESSAGESCREEN");
            return f != null && f.getView() != null && (grid[0] = (StaggeredGridView) f.getView().findViewById(R.id.staggeredGridView)) != null
                    && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 1;
        }));
        ListAdapter a = grid[0].getAdapter();
        Message2 opened = (Message2) a.getItem(0);
        Message2 shared = (Message2) a.getItem(1);
        int rows = a.getCount();
        a.getView(0, null, grid[0]).performClick(); // its thread opens; there it is shared, then deleted
        // The share broadcast names the message only by id, so the message is placed in
        // MessagePostRequest.sharedData under that id before it is sent.
        MessagePostRequest.sharedData.put(shared.id, shared);
        main.sendBroadcast(new Intent("com.tibco.tibbr.android.sharePostMessageModel").putExtra("messageId", shared.id));
        // The delete broadcast carries no id; the assertions below expect it to act on the message
        // that was opened.
        main.sendBroadcast(new Intent("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE"));
        // The wait ends when no row has the opened message's id.
        assertTrue(waitFor(() -> {
            for (int k = 0; k < a.getCount(); k++) {
                if (((Message2) a.getItem(k)).id == opened.id) return false;
            }
            return true;
        }));
        assertEquals(rows, a.getCount()); // the shared copy came in, only the opened message went
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletVipDeleteAfterAShareRemovesTheOpenedMessage() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        View[] entry = new View[1];
        assertTrue(waitFor(() -> (entry[0] = StartTest.findMenuEntry(main, main.getString(R.string.vip_post_menu_title))) != null));
        entry[0].performClick();
        StaggeredGridView[] grid = new StaggeredGridView[1];
        assertTrue(waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("UIVIPMESSAGES");
            return f != null && f.getView() != null && (grid[0] = (StaggeredGridView) f.getView().findViewById(R.id.staggeredGridView)) != null
                    && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 1;
        }));
        ListAdapter a = grid[0].getAdapter();
        Message2 opened = (Message2) a.getItem(0);
        a.getView(0, null, grid[0]).performClick(); // opens the thread, where the message is then deleted
        // The key is the same id that the share broadcast below carries in its messageId extra.
        MessagePostRequest.sharedData.put(4242, a.getItem(1)); // meanwhile another message is shared
        // setPackage limits delivery to this app's own receivers.
        main.sendBroadcast(new Intent("com.tibco.tibbr.android.sharePostMessageModel").putExtra("messageId", 4242).setPackage(main.getPackageName()));
        // Running the main looper until it is idle delivers the broadcast before the next one is
        // sent; no waitFor guards the check at the end, so this step is needed.
        ShadowLooper.idleMainLooper();
        main.sendBroadcast(new Intent("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE").setPackage(main.getPackageName()));
        ShadowLooper.idleMainLooper();
        for (int k = 0; k < a.getCount(); k++) {
            // Compared by object identity, so only the exact Message2 that was opened must be
            // gone.
            assertTrue(a.getItem(k) != opened);
        }
    }

    /** The view with this id that is not inside a list (list rows repeat some screen ids). */
    private static View outsideLists(View v, int id) {
        // The view itself is tested before any stop, so an AdapterView that carries the id is
        // still found, as the actions grid below relies on. Only the descent into AdapterView
        // children is cut off.
        if (v.getId() == id) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && !(v instanceof AdapterView) && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = outsideLists(((android.view.ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletWallShowsThePostSharedFromAQuestionItOpened() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        com.etsy.android.grid.StaggeredGridView wall = main.myWallScreen.messageGrid;
        int[] pos = {-1};
        // rowOf is given a message id, as in the other tests where it receives m.id; pos keeps the
        // row position for the click below.
        assertTrue(waitFor(() -> (pos[0] = MessageTest.rowOf(wall.getAdapter(), 10)) >= 0));
        clearStartedActivities();
        wall.getAdapter().getView(pos[0], null, wall).performClick(); // a question opens in the phone's question screen
        // Robolectric records started activities without launching them, so the recorded intent is
        // built into a real activity here.
        UIQueryMessageDetailScreen question = Robolectric.buildActivity(UIQueryMessageDetailScreen.class, nextStartedActivity()).setup().get();
        ListView thread = question.questionFragment.getListView();
        assertTrue(waitFor(() -> thread.getAdapter() != null && thread.getAdapter().getCount() > thread.getHeaderViewsCount()));
        // Row 0 of the thread holds the action icon that opens the actions grid for the question
        // itself.
        thread.getAdapter().getView(0, null, thread).findViewById(R.id.messageActionsImageView).performClick();
        AdapterView<?> actions = (AdapterView<?>) outsideLists(question.getWindow().getDecorView(), R.id.actionsGridView);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // The loop keeps going after a match, so every action whose KeyValue key equals the
            // share label gets clicked.
            if (main.getString(R.string.share_post_tib_message_button).equals(((KeyValue) actions.getAdapter().getItem(i)).key)) actions.performItemClick(null, i, i);
        }
        EmbeddedMessageScreen share = Robolectric.buildActivity(EmbeddedMessageScreen.class, nextStartedActivity()).setup().get();
        ((EditText) share.findViewById(R.id.search)).setText("Dav");
        ListView targets = share.findViewById(R.id.bubbleSearch);
        // Typing into the search field fills the bubble list, and the wait ends once a row
        // captioned with the wanted name appears.
        assertTrue(waitFor(() -> (pos[0] = MessageTest.captionRow(targets.getAdapter(), "Dave")) >= 0));
        targets.performItemClick(null, pos[0], 0);
        ((EditText) outsideLists(share.getWindow().getDecorView(), R.id.shareMessagePostEditText)).setText("Worth knowing");
        // The count of notes is taken before posting, so the finally block can clear exactly the
        // notes added after it.
        int notes = server.store().notes.size();
        share.findViewById(R.id.newMessagePostButton).performClick();
        Store.Msg[] shared = new Store.Msg[1];
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                // Integer.valueOf(10).equals tolerates a null embeddedId, which plain posts have.
                return (shared[0] = server.store().msgs.values().stream().filter(m -> Integer.valueOf(10).equals(m.embeddedId)).findFirst().orElse(null)) != null;
            }
        }));
        try {
            assertTrue(waitFor(() -> MessageTest.rowOf(wall.getAdapter(), shared[0].id) >= 0)); // a card of its own, not an empty one
        } finally {
            synchronized (server.store()) {
                shared[0].deleted = true;
                // subList(...).clear() removes only the tail of the list, from the saved count to
                // the end.
                server.store().notes.subList(notes, server.store().notes.size()).clear();
            }
        }
    }

    @Test
    public void wallShowsAtStartAndTheBarOpensTheMenu() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        assertTrue(shows(main, "UIMYWALLMESSAGES", "Room 4"));
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
        Fragment menu = main.getSupportFragmentManager().findFragmentByTag("UI_MENU");
        // The menu fragment starts hidden, and the bar container is what opens it.
        assertTrue(waitFor(menu::isHidden));
        main.menuBarContainer.performClick();
        assertTrue(waitFor(() -> menu.isVisible() && main.findViewById(R.id.menu).isShown()));
        // The menu view closes the menu again, and the bar returns to view.
        main.findViewById(R.id.menu).performClick();
        assertTrue(waitFor(() -> menu.isHidden() && main.menuBarContainer.isShown()));
    }

    @Test
    public void companyStreamShowsPublicMessages() throws Exception {
        MainActivity main = openStream(R.string.company_stream_menu_title);
        assertTrue(shows(main, "UICOMPANYSTREAM", "Release notes draft attached"));
        // The negative check runs right after shows has seen the list loaded, so an empty list
        // cannot make it pass.
        assertFalse(rowsText(main, "UICOMPANYSTREAM").contains("Can we meet tomorrow?"));
    }

    @Test
    public void privateStreamShowsPrivateMessages() throws Exception {
        MainActivity main = openStream(R.string.private_post_menu_title);
        assertTrue(shows(main, "UIPRIVATEMESSAGESSCREEN", "Can we meet tomorrow?"));
    }

    @Test
    public void starredStreamShowsOnlyStarred() throws Exception {
        MainActivity main = openStream(R.string.starred_post_menu_title);
        assertTrue(shows(main, "UISTARREDMESSAGESSCREEN", "Android build is green again"));
        assertFalse(rowsText(main, "UISTARREDMESSAGESSCREEN").contains("Release notes draft"));
    }

    @Test
    public void emptyStreamSaysThereAreNoMessages() throws Exception {
        // The other account has nothing starred, so the stream shows the no-messages text as a row
        // of its own.
        MainActivity main = (MainActivity) signIn("bob", "bob-pass");
        openMenu(main, main.getString(R.string.starred_post_menu_title));
        assertTrue(shows(main, "UISTARREDMESSAGESSCREEN", main.getString(R.string.no_messages_text)));
    }

    @Test
    public void mentionsStreamShowsMentionsOfMe() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        // The mentions entry is labelled with the signed-in user's full name, read from
        // AppSettings after sign-in.
        openMenu(main, AppSettings.getUserFullName());
        assertTrue(shows(main, "UIMENTIONMESSAGESCREEN", "can you review my change?"));
    }

    @Test
    public void vipStreamShowsVipMessages() throws Exception {
        MainActivity main = openStream(R.string.vip_post_menu_title);
        assertTrue(shows(main, "UIVIPMESSAGES", "Android build is green again"));
    }

    @Test
    public void announcementsShowGlobalAnnouncements() throws Exception {
        MainActivity main = openStream(R.string.announcement_post_menu_title);
        assertTrue(shows(main, "UIANNOUNCEMENTMESSAGESSCREEN", "Company picnic on Saturday!"));
    }

    @Test
    public void announcementsRefreshUncoversTheListWhenReloaded() throws Exception {
        MainActivity main = openStream(R.string.announcement_post_menu_title);
        assertTrue(shows(main, "UIANNOUNCEMENTMESSAGESSCREEN", "Company picnic on Saturday!"));
        // The loading container is captured before the refresh so the wait can see it hide again.
        View overlay = main.getSupportFragmentManager().findFragmentByTag("UIANNOUNCEMENTMESSAGESSCREEN")
                .getView().findViewById(R.id.loadingContainer);
        // The refresh is sent with the broadcast action that the wall uses; the test checks that
        // the announcements screen reacts to it as well.
        main.sendBroadcast(new Intent("refreshmywall"));
        assertTrue(waitFor(() -> overlay.getVisibility() == View.GONE));
        assertTrue(shows(main, "UIANNOUNCEMENTMESSAGESSCREEN", "Company picnic on Saturday!"));
    }

    @Test
    public void savedFilterShowsItsMessages() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        openMenu(main, "From Bob");
        assertTrue(shows(main, "UIFILTERMESSAGESCREEN", "Android build is green again"));
        assertFalse(rowsText(main, "UIFILTERMESSAGESCREEN").contains("Company picnic"));
    }

    @Test
    public void tappingAQuestionOpensItWithItsAnswers() throws Exception {
        MainActivity main = openStream(R.string.question_menu_title);
        assertTrue(shows(main, "UIQUESTIONSCREEN", "How do I run the build locally?"));
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("UIQUESTIONSCREEN")
                .getView().findViewById(android.R.id.list);
        // Line k of rowsText is adapter row k, so the index found here is the position passed to
        // performItemClick.
        String[] rows = rowsText(main, "UIQUESTIONSCREEN").split("\n");
        int pos = 0;
        while (!rows[pos].contains("How do I run the build locally?")) pos++;
        clearStartedActivities();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        Intent detail = nextStartedActivity();
        assertEquals(UIQueryMessageDetailScreen.class.getName(), detail.getComponent().getClassName());
        View root = Robolectric.buildActivity(UIQueryMessageDetailScreen.class, detail).setup().get()
                .getWindow().getDecorView();
        assertTrue(waitFor(() -> allText(root).contains("Run the build script from the repository root.")));
    }

    /** The text views and list rows under the root. */
    private static String allText(View v) {
        // collect walks the attached views, and listsText adds rows built fresh by the adapters,
        // so some text can appear twice; the callers only test contains.
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.append(listsText(v)).toString();
    }

    @Test
    public void pollsShowPollMessages() throws Exception {
        MainActivity main = openStream(R.string.polls_menu_title);
        assertTrue(shows(main, "UIPOLLSSCREEN", "Where should we go for lunch on Friday?"));
        // the row's poll box holds the first options with their votes, then how many more there are
        String rows = rowsText(main, "UIPOLLSSCREEN");
        // The row's text is passed as the failure message so a mismatch shows what the poll box
        // held.
        assertTrue(rows, rows.contains("Tacos 1 vote") && rows.contains("Sushi 1 vote") && rows.contains("(1 more option)"));
    }

    /**
     * Gives a new message an image, a text file and a link preview, then checks where each shows
     * in its wall row and what a tap on the link starts.
     */
    @Test
    public void wallRowShowsItsImagesFilesAndLinkPreview() throws Exception {
        Store.Msg m = MessageTest.newMessage("Photo, notes and a link");
        synchronized (server.store()) {
            server.store().attach(m, server.store().addFile(1, "photo.png", "image/png", new byte[] {1}));
            server.store().attach(m, server.store().addFile(1, "notes.txt", "text/plain", "hello".getBytes()));
            m.links.add(server.store().link("https://example.com/cafe", "New cafe", m.id));
        }
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        ListView list = main.findViewById(android.R.id.list);
        int[] pos = {-1};
        assertTrue(waitFor(() -> (pos[0] = MessageTest.rowOf(list.getAdapter(), m.id)) >= 0));
        View row = list.getAdapter().getView(pos[0], null, list);
        // One gallery item shows that only the image, not the text file, went to the gallery.
        assertEquals(1, ((AdapterView<?>) row.findViewById(R.id.gallery)).getAdapter().getCount());
        StringBuilder files = new StringBuilder(), link = new StringBuilder();
        collect(row.findViewById(R.id.fileAssetContainer), files);
        collect(row.findViewById(R.id.linkContainer), link);
        // The image must stay out of the file list, so images and other files are listed apart.
        assertTrue(files.toString(), files.toString().contains("notes.txt") && !files.toString().contains("photo.png"));
        assertTrue(link.toString(), link.toString().contains("New cafe") && link.toString().contains("example.com"));
        clearStartedActivities();
        row.findViewById(R.id.linkContainer).performClick();
        Intent web = nextStartedActivity();
        assertEquals(com.tibco.tibbr.android.controllers.UIOpenWebLink.class.getName(), web.getComponent().getClassName());
        // The tapped link opens in the in-app web screen with the address passed as its url extra.
        assertEquals("https://example.com/cafe", web.getStringExtra("url"));
    }

    @Test
    public void chatHistoryShowsTranscripts() throws Exception {
        MainActivity main = openStream(R.string.chat_history_menu_title);
        assertTrue(shows(main, "UICHATHISTORY", "Chat with Bob: see you at the sync"));
    }

    /** Text of every row of every list under the root. */
    private static String listsText(View v) {
        // For a list with an adapter, rows are built fresh through getView and the attached
        // children are not walked, so rows scrolled off screen count too. Other view groups are
        // searched child by child, and any other view adds nothing.
        StringBuilder sb = new StringBuilder();
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), sb);
                sb.append('\n');
            }
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(listsText(g.getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void messagesNearMeShowsPostsAroundTheDevice() throws Exception {
        // Location permission is granted before sign-in, so the location code can read the
        // shadowed LocationManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the helper is a process-wide singleton; this test's process starts with none
        Field helper = LocationHelper.class.getDeclaredField("sharedInstance");
        helper.setAccessible(true);
        // Setting the static field to null makes the helper be created again inside this test.
        helper.set(null, null);
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7755);
        here.setLongitude(-122.4180);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // An enabled GPS provider with a last known fix gives the near-me screen a position
        // without waiting for updates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openMenu(main, main.getString(R.string.location_tab_menu_title));
        View[] entry = new View[1];
        assertTrue(waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("UILOCATION");
            // The near-me entry is a view inside the location fragment, not a slide-out menu row,
            // so it is searched by id once that fragment has a view.
            return f != null && f.getView() != null && (entry[0] = f.getView().findViewById(R.id.messageNearMeContainer)) != null;
        }));
        entry[0].performClick();
        assertTrue(shows(main, "UIMESSAGENEARMESCREEN", "Company picnic on Saturday!"));
        TextView title = main.findViewById(R.id.screen_title_textView);
        assertTrue(title.isShown());
        assertEquals("Messages near me", title.getText().toString());
        // A wall post that has no location must not be listed among the nearby ones.
        assertFalse(rowsText(main, "UIMESSAGENEARMESCREEN").contains("Android build is green again"));
    }

    @Test
    public void hashtagLinkOpensTheTagsMessages() throws Exception {
        signIn("ann", "ann-pass");
        // The deep link carries the tag after "#" in its path, and UIMessageSearch is built
        // straight from this intent.
        Intent tag = new Intent(Intent.ACTION_VIEW, Uri.parse("com.tibco.tibbr.android://tibbr/messages/#android"));
        UIMessageSearch search = Robolectric.buildActivity(UIMessageSearch.class, tag).setup().get();
        View root = search.getWindow().getDecorView();
        assertTrue(waitFor(() -> listsText(root).contains("Android build is green again")));
        assertFalse(listsText(root).contains("Welcome to the Engineering subject"));
    }

    @Test
    public void mentionAutocompleteListsMatchingPeople() throws Exception {
        signIn("ann", "ann-pass");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UIListWithSearch.class)
                .putExtra("type", "mention").putExtra("charSearch", "bob");
        UIListWithSearch list = Robolectric.buildActivity(UIListWithSearch.class, i).setup().get();
        View root = list.getWindow().getDecorView();
        assertTrue(waitFor(() -> listsText(root).contains("Bob Brown")));
        assertFalse(listsText(root).contains("Carol"));
    }

    @Test
    public void hashtagAutocompleteListsMatchingTags() throws Exception {
        signIn("ann", "ann-pass");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UIListWithSearch.class)
                .putExtra("type", "hashtag").putExtra("charSearch", "kick");
        UIListWithSearch list = Robolectric.buildActivity(UIListWithSearch.class, i).setup().get();
        View root = list.getWindow().getDecorView();
        assertTrue(waitFor(() -> listsText(root).contains("kickoff")));
        // the picked tag goes back without its "#", which the composers keep or write once
        ListView rows = (ListView) list.findViewById(R.id.showPeopleList);
        // at ends as the last row whose text holds the tag with its "#".
        int at = -1;
        for (int k = 0; k < rows.getAdapter().getCount(); k++) {
            StringBuilder sb = new StringBuilder();
            collect(rows.getAdapter().getView(k, null, rows), sb);
            if (sb.toString().contains("#kickoff")) at = k;
        }
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, rows.getAdapter().getItemId(at));
        // The result goes back under the "username" extra even for tags, with the "#" already
        // removed.
        assertEquals("kickoff", shadowOf(list).getResultIntent().getStringExtra("username"));
    }

    @Test
    public void globalSearchFindsMatchingMessages() throws Exception {
        signIn("ann", "ann-pass");
        UIGlobalSearch search = Robolectric.buildActivity(UIGlobalSearch.class).setup().get();
        EditText box = (EditText) search.findViewById(R.id.globalSearchView4);
        box.setText("Android");
        // Sending the search action is how a tap on the keyboard's search key is simulated here.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View root = search.getWindow().getDecorView();
        assertTrue(waitFor(() -> listsText(root).contains("Android build is green again")));
    }

    @Test
    public void searchWithFurtherPagesOffersToSeeMore() throws Exception {
        signIn("ann", "ann-pass");
        UIGlobalSearch search = Robolectric.buildActivity(UIGlobalSearch.class).setup().get();
        EditText box = (EditText) search.findViewById(R.id.globalSearchView4);
        box.setText("e"); // more posts hold an "e" than the first page of 10
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        UIMessagesSearchTab[] tab = new UIMessagesSearchTab[1];
        assertTrue(waitFor(() -> {
            for (Fragment f : search.getSupportFragmentManager().getFragments())
                if (f instanceof UIMessagesSearchTab) tab[0] = (UIMessagesSearchTab) f;
            // Exactly 10 rows means one full page has loaded, and the see-more button is checked
            // only after that.
            return tab[0] != null && tab[0].getListAdapter() != null && tab[0].getListAdapter().getCount() == 10;
        }));
        Button more = tab[0].getSeeMoreButton();
        assertTrue(more.isClickable());
        assertTrue(more.getText().toString(), more.getText().toString().startsWith(search.getString(R.string.see_more_text)));
    }

    @Test
    public void arcMenuOpensTheComposerFromTheWall() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        android.widget.FrameLayout arc = (android.widget.FrameLayout) main.findViewById(R.id.arcMenu);
        // A one-slot array lets the polled lambda below replace the menu it found.
        SpecialMenu[] menu = {specialMenu(arc)};
        assertTrue(menu[0] != null); // set up when the wall first shows
        // A width above zero means the menu has been laid out, and the tap coordinates below
        // depend on its size.
        assertTrue(waitFor(() -> (menu[0] = specialMenu(arc)) != null && menu[0].getWidth() > 0));
        assertEquals(View.VISIBLE, arc.getVisibility());
        // itemCenter is private, so it is called through reflection to get the screen point of a
        // menu item.
        Method center = SpecialMenu.class.getDeclaredMethod("itemCenter", int.class);
        center.setAccessible(true);
        // The toggle is tapped 40 pixels in from the bottom-right corner; on a 300 by 300 menu
        // that is the point (260, 260).
        tap(menu[0], menu[0].getWidth() - 40, menu[0].getHeight() - 40);
        assertTrue(menu[0].isExpanded());
        // The result is an {x, y} pair for item 0, tapped next as the composer entry.
        float[] first = (float[]) center.invoke(menu[0], 0);
        clearStartedActivities();
        tap(menu[0], first[0], first[1]);
        assertEquals(UIMessagePost.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    private static SpecialMenu specialMenu(android.view.ViewGroup arc) {
        for (int i = 0; i < arc.getChildCount(); i++) if (arc.getChildAt(i) instanceof SpecialMenu) return (SpecialMenu) arc.getChildAt(i);
        return null;
    }

    private static void tap(View v, float x, float y) {
        // A down and then an up at the same point and the same time form one tap; the events go
        // straight to onTouchEvent, bypassing dispatch.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void hashtagInARowOpensTheTagsMessages() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        assertTrue(shows(main, "UIMYWALLMESSAGES", "Android build is green again"));
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("UIMYWALLMESSAGES")
                .getView().findViewById(android.R.id.list);
        TextView body = null;
        // The loop stops at the first row whose body text holds the post.
        for (int i = 0; body == null && i < list.getAdapter().getCount(); i++) {
            TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_tib);
            if (t != null && t.getText().toString().contains("Android build is green again")) body = t;
        }
        // Without LinkMovementMethod the spans in the body would not respond to taps.
        assertTrue(body.getMovementMethod() instanceof android.text.method.LinkMovementMethod);
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals(1, links.length);
        clearStartedActivities();
        // Calling onClick on the span starts the same activity that a tap on the hashtag would.
        links[0].onClick(body);
        Intent open = nextStartedActivity();
        // The intent is matched through the package manager, so it resolves to the search screen
        // by its action and data, whatever component it names.
        assertEquals(UIMessageSearch.class.getName(), main.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        View root = Robolectric.buildActivity(UIMessageSearch.class, open).setup().get().getWindow().getDecorView();
        assertTrue(waitFor(() -> listsText(root).contains("Android build is green again")));
    }

    @Test
    public void mentionOfANameWithADollarSignShowsInTheRow() throws Exception {
        // The message's rich markup mentions user 2 under a display name with a "$", and the row
        // must show that name as written.
        Store.Msg m = MessageTest.newMessage("Thanks Ke$ha");
        synchronized (server.store()) {
            m.rich = "Thanks @[User:2|Ke$ha]";
        }
        try {
            MainActivity main = (MainActivity) signIn("ann", "ann-pass");
            ListView list = main.findViewById(android.R.id.list);
            int[] pos = {-1};
            assertTrue(waitFor(() -> (pos[0] = MessageTest.rowOf(list.getAdapter(), m.id)) >= 0));
            TextView body = list.getAdapter().getView(pos[0], null, list).findViewById(R.id.tv_tib);
            assertTrue(body.getText().toString(), body.getText().toString().contains("Ke$ha"));
        } finally {
            // The message is dropped in finally so later tests see the wall as seeded.
            MessageTest.dropMessage(m);
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletHashtagInARowOpensTheTagsMessages() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        assertTrue(waitFor(() -> main.myWallScreen != null && main.myWallScreen.messageGrid != null
                && holds(main.myWallScreen.messageGrid.getAdapter(), "Android build is green again", Integer.MAX_VALUE)));
        android.widget.AbsListView grid = main.myWallScreen.messageGrid;
        TextView body = null;
        for (int i = 0; body == null && i < grid.getAdapter().getCount(); i++) {
            // Tablet grid rows keep the body in tib_message, not the phone row's tv_tib.
            TextView t = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tib_message);
            if (t != null && t.getText().toString().contains("Android build is green again")) body = t;
        }
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        clearStartedActivities();
        links[0].onClick(body);
        Intent open = nextStartedActivity();
        // On the tablet the same hashtag resolves to UITabletMessageSearch rather than the phone
        // search screen.
        assertEquals(UITabletMessageSearch.class.getName(), main.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        View root = Robolectric.buildActivity(UITabletMessageSearch.class, open).setup().get().getWindow().getDecorView();
        assertTrue(waitFor(() -> listsText(root).contains("Android build is green again")));
    }
}
