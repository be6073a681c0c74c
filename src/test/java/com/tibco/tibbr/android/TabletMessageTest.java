/*
 * Runs the tablet screens under Robolectric with the xlarge-land qualifier and checks them against
 * the shared stub server's store: a test signs in, opens a wall, thread, composer or question
 * screen, taps its views, then polls the store for the expected change. Helpers find views by id
 * while skipping subtrees that repeat a screen's ids, tap the arc menu by geometry, pick row
 * actions by their label, and read the store while holding its monitor. Opening a screen usually
 * follows clearStartedActivities, a tap, nextStartedActivity and a Robolectric build of the
 * activity from that intent. Tests that change seeded messages, polls or votes undo the change in
 * a finally block or at their end, so later tests see the walls they expect.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.tablet.CheckinFragment;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.UIAddToMessageTabletSubject;
import com.tibco.tibbr.android.controllers.tablet.UIEmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIGlobalSearchtablet;
import com.tibco.tibbr.android.controllers.tablet.UIQueryMessageDetailTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessagesSearchTab;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessagePost;
import com.tibco.tibbr.android.controllers.tablet.UITabletQueryMessagePost;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The tablet (xlarge, landscape): the wall's message rows, the thread screen and posting. */
@Config(qualifiers = "xlarge-land")
public class TabletMessageTest extends TibbrTestCase {

    /** Signs in, waits for the wall to hold message id and returns its row, bound as the wall binds it. */
    private static View wallRow(TabletMainActivity main, int id) {
        // One-slot array, because the lambda can only write to an effectively final variable; it
        // keeps the row index from the check that finally passes.
        int[] pos = {-1};
        // Short-circuit && means rowOf runs only once the wall screen and its grid exist, and
        // pos[0] is written on every poll, so it holds the index of the last passing check.
        assertTrue(waitFor(() -> main.myWallScreen != null && main.myWallScreen.messageGrid != null
                && (pos[0] = MessageTest.rowOf(main.myWallScreen.messageGrid.getAdapter(), id)) >= 0));
        // A null convertView makes the adapter build a fresh row for that position instead of
        // reusing one.
        return main.myWallScreen.messageGrid.getAdapter().getView(pos[0], null, main.myWallScreen.messageGrid);
    }

    /**
     * Each poll holds the store's monitor while the check runs, so the check does not read fields
     * while other code that synchronizes on the same store is changing them.
     */
    private static boolean onServer(BooleanSupplier check) {
        return waitFor(() -> {
            synchronized (server.store()) {
                return check.getAsBoolean();
            }
        });
    }

    /**
     * Plain lookup in the store's msgs map by id, with no lock; callers that need a consistent
     * read call it inside onServer or a synchronized block.
     */
    private static Store.Msg msg(int id) {
        return server.store().msgs.get(id);
    }

    /** Taps the main screen's arc menu open, then its item 3 of 5 (a plain post), and opens the composer it starts. */
    private static UITabletMessagePost postFromArcMenu(TabletMainActivity main) {
        // Item 3 of 0..4 sits at 67.5 degrees up from the leftmost item, by the angle rule in
        // tapArcItem.
        tapArcItem(main, 3);
        Intent open = nextStartedActivity();
        assertEquals(UITabletMessagePost.class.getName(), open.getComponent().getClassName());
        // setup() takes the composer through its create, start and resume steps, so its views
        // exist when the caller types into it.
        return Robolectric.buildActivity(UITabletMessagePost.class, open).setup().get();
    }

    /** Taps the main screen's arc menu open, then its item k of 5 (0 is the leftmost). */
    private static void tapArcItem(TabletMainActivity main, int k) {
        // The last SpecialMenu child of the container is the one kept if several exist.
        SpecialMenu menu = null;
        for (int i = 0; i < main.arcMenuContainer.getChildCount(); i++) {
            if (main.arcMenuContainer.getChildAt(i) instanceof SpecialMenu) {
                menu = (SpecialMenu) main.arcMenuContainer.getChildAt(i);
            }
        }
        // Offsets are given in dp and turned into pixels with the screen density, so the taps land
        // in the same place at any density.
        float d = menu.getResources().getDisplayMetrics().density;
        // The menu's hub is taken to be 32 dp in from the right and bottom edges.
        float cx = menu.getWidth() - 32 * d, cy = menu.getHeight() - 32 * d;
        // Items are taken to lie on a circle around the hub, 58 dp inside the menu's shorter side.
        // Example at density 2 on a 400 x 300 menu: cx = 336, cy = 236, r = 300 - 116 = 184.
        float r = Math.min(menu.getWidth(), menu.getHeight()) - 58 * d;
        // The first tap on the hub must expand the menu, or the second tap would land on a closed
        // menu.
        tap(menu, cx, cy);
        assertTrue(menu.isExpanded());
        // The angle is (pi/2)*k/4, so items 0..4 are spread 22.5 degrees apart from straight left
        // (k = 0) to straight up (k = 4). With the numbers above, k = 2 gives cos = sin = 0.7071,
        // an offset of about 130.1 px, and a tap at (205.9, 105.9).
        tap(menu, cx - r * (float) Math.cos(Math.PI / 2 * k / 4), cy - r * (float) Math.sin(Math.PI / 2 * k / 4));
    }

    /** The composer's text box. */
    private static EditText editor(UITabletMessagePost post) {
        // Searches from the window's decor view so that only the composer's own box is found, not
        // a copy inside a bubble.
        return (EditText) outsideBubbles(post.getWindow().getDecorView(), R.id.reply_tibMsg);
    }

    /** The view with this id outside the selected-target bubbles (view_selection_button repeats many composer ids). */
    private static View outsideBubbles(View v, int id) {
        return outside(v, R.id.SelectedBubbleLayout, id);
    }

    /** The view with this id outside the container skip (a part that repeats the screen's ids). */
    private static View outside(View v, int skip, int id) {
        // The id is tested before skip, so a view that is itself the skipped container is still
        // returned if its id is the wanted one.
        if (v.getId() == id) {
            return v;
        }
        // Leaves and the skipped container end the branch; only the skipped container's children
        // go unsearched.
        if (v.getId() == skip || !(v instanceof ViewGroup)) {
            return null;
        }
        // Depth-first and in child order, so the first match in pre-order wins.
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = outside(((ViewGroup) v).getChildAt(i), skip, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(View v, float x, float y) {
        // A DOWN followed by an UP at the same point is the minimal gesture a touch handler reads
        // as a tap; both events carry zero times and no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the actions of a message row (its more-actions icon) and picks the action with this label. */
    private static void pickRowAction(View row, int label) {
        // The grid is looked up only after this click, which opens the row's action sheet.
        row.findViewById(R.id.showActionsMenu).performClick();
        android.widget.GridView actions = row.findViewById(R.id.actionsGridView);
        String key = actions.getResources().getString(label);
        // Items are KeyValue pairs, and the label text is matched against their key; the first
        // match is clicked.
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if (key.equals(((com.tibco.tibbr.android.model.KeyValue) actions.getAdapter().getItem(i)).key)) {
                actions.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails the test, naming the label, when the sheet has no such action.
        throw new AssertionError("no action " + key);
    }

    /** The row's time while it and the boxes holding it in the row show; "" otherwise. */
    private static String timeShown(View row) {
        TextView time = row.findViewById(R.id.createdAtTextView);
        // Climbs from the time view to the row but stops before checking the row itself. Any
        // hidden ancestor, even a hidden time view, means the time is not shown.
        for (View v = time; v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return "";
            }
        }
        return time.getText().toString();
    }

    /** How many of the list's messages hold this text. */
    private static int rowsSaying(ListView list, String text) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // String.valueOf turns a null content into "null" instead of throwing; items that are
            // not Message2, such as header or footer items, are skipped.
            if (o instanceof com.tibco.tibbr.android.model.Message2 && String.valueOf(((com.tibco.tibbr.android.model.Message2) o).content).contains(text)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void addSubjectFromTheThreadListsMatchesAndReachesServer() throws Exception {
        // Message 14 is opened from ann's wall so its thread header comes first in the list.
        UIMessageDetailScreen thread = threadFromWall((TabletMainActivity) signIn("ann", "ann-pass"), 14);
        ListView list = thread.findViewById(R.id.tibDetialsListView);
        // Cleared so that nextStartedActivity returns the screen started by the add-people action.
        clearStartedActivities();
        pickRowAction(list.getAdapter().getView(0, null, list), R.string.add_people_button);
        Intent open = nextStartedActivity();
        assertEquals(UIAddToMessageTabletSubject.class.getName(), open.getComponent().getClassName());
        UIAddToMessageTabletSubject add = Robolectric.buildActivity(UIAddToMessageTabletSubject.class, open).setup().get();
        ((EditText) outside(add.getWindow().getDecorView(), R.id.mainContainer, R.id.search)).setText("Andr");
        // Both the search box and its results are found outside mainContainer, which repeats those
        // ids.
        ListView results = (ListView) outside(add.getWindow().getDecorView(), R.id.mainContainer, R.id.searchListView);
        int[] pos = {-1};
        // Waits until the results list is on screen and has an "Android" row; the assignment keeps
        // the row's position.
        assertTrue(waitFor(() -> results.isShown() && (pos[0] = MessageTest.captionRow(results.getAdapter(), "Android")) >= 0));
        results.performItemClick(null, pos[0], 0);
        add.findViewById(R.id.postButton).performClick();
        try {
            // The server must list subject 102 on message 14 before the add screen is expected to
            // finish.
            assertTrue(onServer(() -> msg(14).subjects.contains(102)));
            assertTrue(waitFor(add::isFinishing));
        } finally {
            synchronized (server.store()) {
                msg(14).subjects.remove((Integer) 102); // else message 14 joins bob's wall and pushes message 8 off its first page
            }
        }
    }

    @Test
    public void replyFromTheThreadIsListedOnce() throws Exception {
        UIMessageDetailScreen thread = threadFromWall((TabletMainActivity) signIn("ann", "ann-pass"), 13);
        ListView list = thread.findViewById(R.id.tibDetialsListView);
        // Waits for the reply footer before treating the adapter's last position as that footer.
        assertTrue(waitFor(() -> list.getFooterViewsCount() == 1));
        // With a footer added, the adapter's last position returns the footer view itself.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.findViewById(R.id.addCommentButton).performClick();
        ((EditText) footer.findViewById(R.id.reply_tibMsg)).setText("Said once on the tablet");
        thread.findViewById(R.id.newMessagePostButton).performClick();
        // The reply must be stored under message 13 before the list is checked.
        assertTrue(onServer(() -> server.store().replies(msg(13)).stream().anyMatch(r -> r.content.contains("Said once on the tablet"))));
        // Waits until the reply has shown up at least once in the thread list.
        assertTrue(waitFor(() -> rowsSaying(list, "Said once on the tablet") > 0));
        // Runs the main-thread work still pending, so any late second copy of the reply would be
        // in the list before the exact count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, rowsSaying(list, "Said once on the tablet"));
    }

    @Test
    public void replyDeleteTheServerRefusesHidesTheOverlayAndSaysSo() throws Exception {
        // A new thread with its own reply, so the seeded messages are left alone.
        Store.Msg m = MessageTest.newMessage("Thread whose reply stays");
        Store.Msg reply = new Store.Msg();
        // The reply is filled in and linked to m under the store's lock, then stamped with the
        // current time.
        synchronized (server.store()) {
            // Authored by ann at first, so the thread offers ann the delete action on this reply.
            reply.userId = 1;
            reply.content = "Reply the server keeps";
            server.store().insert(reply, m, System.currentTimeMillis());
        }
        try {
            UIMessageDetailScreen thread = threadFromWall((TabletMainActivity) signIn("ann", "ann-pass"), m.id);
            ListView list = thread.findViewById(R.id.tibDetialsListView);
            int[] pos = {-1};
            assertTrue(waitFor(() -> (pos[0] = MessageTest.rowOf(list.getAdapter(), reply.id)) >= 0));
            // Picking delete only raises the confirm dialog; nothing is sent yet.
            pickRowAction(list.getAdapter().getView(pos[0], null, list), R.string.delete_message_button);
            // Lets the dialog show before its owner is switched on the server.
            ShadowLooper.idleMainLooper();
            synchronized (server.store()) {
                reply.userId = 2; // no longer ann's: the server refuses the delete
            }
            // Confirming now sends the delete after the reply's owner has been changed, so the
            // server refuses it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The loading overlay must be hidden after the refusal.
            assertTrue(waitFor(() -> thread.loadingContainer.getVisibility() == View.GONE));
            assertEquals(thread.getString(R.string.error_message_error_text), ShadowToast.getTextOfLatestToast());
        } finally {
            // The reply is dropped before its parent thread.
            MessageTest.dropMessage(reply);
            MessageTest.dropMessage(m);
        }
    }

    @Test
    public void reshareFromTheThreadDrawsOnTheWall() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        UIMessageDetailScreen thread = threadFromWall(main, 14);
        ListView list = thread.findViewById(R.id.tibDetialsListView);
        clearStartedActivities();
        // The header at position 0 is message 14, so the share action applies to that message.
        pickRowAction(list.getAdapter().getView(0, null, list), R.string.share_post_tib_message_button);
        Intent open = nextStartedActivity();
        assertEquals(UIEmbeddedMessageScreen.class.getName(), open.getComponent().getClassName());
        UIEmbeddedMessageScreen reshare = Robolectric.buildActivity(UIEmbeddedMessageScreen.class, open).setup().get();
        ((EditText) reshare.findViewById(R.id.search)).setText("Engin");
        ListView results = reshare.findViewById(R.id.bubbleSearch);
        int[] pos = {-1};
        // The results list may have no adapter until the first search returns, so that is checked
        // before rowOf.
        assertTrue(waitFor(() -> results.getAdapter() != null && (pos[0] = MessageTest.captionRow(results.getAdapter(), "Engineering")) >= 0));
        results.performItemClick(null, pos[0], 0);
        ((EditText) reshare.findViewById(R.id.shareMessagePostEditText)).setText("Shared from the tablet");
        reshare.findViewById(R.id.newMessagePostButton).performClick();
        Store.Msg[] shared = new Store.Msg[1];
        // The reshare is found as the stored message that embeds message 14 and carries the typed
        // text; shared[0] keeps it for the wall checks.
        assertTrue(onServer(() -> (shared[0] = server.store().msgs.values().stream()
                .filter(m -> Integer.valueOf(14).equals(m.embeddedId) && m.rich.contains("Shared from the tablet")).findFirst().orElse(null)) != null));
        // wallRow waits until the reshare is on ann's wall, then binds that row.
        ViewGroup preview = wallRow(main, shared[0].id).findViewById(R.id.sharePostsContainer);
        // The embedded message is drawn as exactly one preview inside the share container.
        assertEquals(1, preview.getChildCount());
        assertTrue(((TextView) preview.findViewById(R.id.sharedTimeText)).getText().length() > 0);
        // The preview fills the container's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getChildAt(0).getLayoutParams().width);
        // The reshare's own thread header names the embedded message's author.
        assertEquals("Carol Chen", ((TextView) header(threadFromWall(main, shared[0].id)).findViewById(R.id.sharedPersonName)).getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void deletingAMessageAfterResharingItFromItsThreadTakesItOffTheWall() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        clearStartedActivities();
        UITabletMessagePost post = postFromArcMenu(main);
        editor(post).setText("Tablet post to reshare and delete");
        post.findViewById(R.id.newMessagePostButton).performClick();
        // Slot 0 holds ann's new post and slot 1 its reshare, both filled from inside the lambdas.
        Store.Msg[] own = new Store.Msg[2];
        assertTrue(onServer(() -> (own[0] = server.store().msgs.values().stream()
                .filter(m -> m.content.contains("Tablet post to reshare and delete")).findFirst().orElse(null)) != null));
        // Opens the new post's thread from its wall row.
        UIMessageDetailScreen thread = threadFromWall(main, own[0].id);
        clearStartedActivities();
        // The share action is taken from the thread header, which is the post itself.
        pickRowAction(header(thread), R.string.share_post_tib_message_button);
        UIEmbeddedMessageScreen reshare = Robolectric.buildActivity(UIEmbeddedMessageScreen.class, nextStartedActivity()).setup().get();
        ((EditText) reshare.findViewById(R.id.search)).setText("Engin");
        ListView results = reshare.findViewById(R.id.bubbleSearch);
        int[] pos = {-1};
        assertTrue(waitFor(() -> results.getAdapter() != null && (pos[0] = MessageTest.captionRow(results.getAdapter(), "Engineering")) >= 0));
        results.performItemClick(null, pos[0], 0);
        ((EditText) reshare.findViewById(R.id.shareMessagePostEditText)).setText("Reshared before the delete");
        reshare.findViewById(R.id.newMessagePostButton).performClick();
        // The reshare is found as the message that embeds the new post's id.
        assertTrue(onServer(() -> (own[1] = server.store().msgs.values().stream()
                .filter(m -> Integer.valueOf(own[0].id).equals(m.embeddedId)).findFirst().orElse(null)) != null));
        // Waits until the reshare is on the wall, so the later check that it stays there compares
        // a row that really was present.
        wallRow(main, own[1].id);
        // Delete is picked from the same thread header after the reshare, which is the order this
        // test covers.
        pickRowAction(header(thread), R.string.delete_message_button);
        // Lets the confirm dialog show so the latest-dialog lookup finds it.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(onServer(() -> own[0].deleted));
        // The deleted post must leave the wall once the server has it marked deleted.
        assertTrue(waitFor(() -> MessageTest.rowOf(main.myWallScreen.messageGrid.getAdapter(), own[0].id) < 0));
        // The reshare that embeds it stays on the wall.
        assertTrue(MessageTest.rowOf(main.myWallScreen.messageGrid.getAdapter(), own[1].id) >= 0);
        synchronized (server.store()) {
            own[1].deleted = true; // the other tests' walls keep the seed's messages on their first page
        }
    }

    @Test
    public void deletingAMessageAfterResharingItTakesItOffTheSubjectWall() throws Exception {
        Store.Msg own = MessageTest.newMessage("Subject post to reshare and delete"); // by ann, in Engineering
        Store.Msg[] shared = new Store.Msg[1];
        try {
            signIn("ann", "ann-pass");
            // Opens the subject wall for subject 101 directly, with no tap from the main screen.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubjectWallActivity.class).putExtra("subjectId", 101);
            SubjectWallActivity wall = Robolectric.buildActivity(SubjectWallActivity.class, intent).setup().get();
            StaggeredGridView[] grid = new StaggeredGridView[1];
            int[] pos = {-1};
            // Waits for the wall's fragment, its grid and the new message's row in turn; grid and
            // pos keep what was found.
            assertTrue(waitFor(() -> wall.screenHelper.subjectWallFragment != null
                    && (grid[0] = wall.screenHelper.subjectWallFragment.gridView) != null
                    && (pos[0] = MessageTest.rowOf(grid[0].getAdapter(), own.id)) >= 0));
            clearStartedActivities();
            // Tapping the grid row starts the thread screen.
            grid[0].getAdapter().getView(pos[0], null, grid[0]).performClick();
            UIMessageDetailScreen thread = Robolectric.buildActivity(UIMessageDetailScreen.class, nextStartedActivity()).setup().get();
            // Sharing is picked from the thread header.
            pickRowAction(header(thread), R.string.share_post_tib_message_button);
            // nextStartedActivity gives the reshare screen that the share action started.
            UIEmbeddedMessageScreen reshare = Robolectric.buildActivity(UIEmbeddedMessageScreen.class, nextStartedActivity()).setup().get();
            ((EditText) reshare.findViewById(R.id.search)).setText("Andr");
            ListView results = reshare.findViewById(R.id.bubbleSearch);
            // pos is reused here for the row of the "Android" subject.
            assertTrue(waitFor(() -> results.getAdapter() != null && (pos[0] = MessageTest.captionRow(results.getAdapter(), "Android")) >= 0));
            results.performItemClick(null, pos[0], 0);
            ((EditText) reshare.findViewById(R.id.shareMessagePostEditText)).setText("Reshared before the delete");
            reshare.findViewById(R.id.newMessagePostButton).performClick();
            assertTrue(onServer(() -> (shared[0] = server.store().msgs.values().stream()
                    .filter(m -> Integer.valueOf(own.id).equals(m.embeddedId)).findFirst().orElse(null)) != null));
            // The reshare must show on the subject wall before the original is deleted.
            assertTrue(waitFor(() -> MessageTest.rowOf(grid[0].getAdapter(), shared[0].id) >= 0));
            pickRowAction(header(thread), R.string.delete_message_button);
            ShadowLooper.idleMainLooper();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(onServer(() -> own.deleted));
            // The original leaves the subject wall, while the reshare that embeds it stays.
            assertTrue(waitFor(() -> MessageTest.rowOf(grid[0].getAdapter(), own.id) < 0));
            assertTrue(MessageTest.rowOf(grid[0].getAdapter(), shared[0].id) >= 0);
        } finally {
            MessageTest.dropMessage(own);
            // The reshare is dropped only if it was ever found.
            if (shared[0] != null) {
                MessageTest.dropMessage(shared[0]);
            }
        }
    }

    @Test
    public void postFromArcMenuReachesServer() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        clearStartedActivities();
        UITabletMessagePost post = postFromArcMenu(main);
        editor(post).setText("Tablet post from the arc menu");
        post.findViewById(R.id.newMessagePostButton).performClick();
        // A null parentId marks a top-level post rather than a reply, and user 1 is ann.
        assertTrue(onServer(() -> server.store().msgs.values().stream()
                .anyMatch(m -> m.userId == 1 && m.parentId == null && m.content.contains("Tablet post from the arc menu"))));
    }

    @Test
    public void tabletPostSurvivesAnInterruptedPermissionDialog() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        clearStartedActivities();
        UITabletMessagePost post = postFromArcMenu(main);
        post.onRequestPermissionsResult(139, new String[0], new int[0]); // the dialog was interrupted: empty results
        // The composer stays open when the permission results arrive empty.
        assertTrue(!post.isFinishing());
    }

    @Test
    public void tabletPostRefusesAFileJustOverTenMegabytes() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        clearStartedActivities();
        UITabletMessagePost post = postFromArcMenu(main);
        // Written to the composer's cache directory; the size set below is 10485760 + 524288 =
        // 11010048 bytes.
        File big = new File(post.getCacheDir(), "big.pdf");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(10 * 1048576L + 512 * 1024); // 10.5 MB
        }
        // Fetched with getDeclaredMethod and made accessible so the test can hand the composer a
        // picked-file result directly.
        Method result = UITabletMessagePost.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // The extras name the file and give its path, as a file pick returns them.
        result.invoke(post, 3, Activity.RESULT_OK, new Intent().putExtra("fileName", "big.pdf").putExtra("filePath", big.getPath()));
        // A file this size must be refused with the attach-error toast.
        assertEquals(post.getString(R.string.exception_raised_attaching_file_error_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void questionFromArcMenuReachesServer() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        clearStartedActivities();
        // Item 4 is the arc's straight-up item, which starts the question composer.
        tapArcItem(main, 4);
        Intent open = nextStartedActivity();
        assertEquals(UITabletQueryMessagePost.class.getName(), open.getComponent().getClassName());
        UITabletQueryMessagePost ask = Robolectric.buildActivity(UITabletQueryMessagePost.class, open).setup().get();
        ((EditText) outsideBubbles(ask.getWindow().getDecorView(), R.id.queryTitleEditText)).setText("Where is the tablet build?");
        ((EditText) outsideBubbles(ask.getWindow().getDecorView(), R.id.reply_tibMsg)).setText("Asked from the tablet");
        ask.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(onServer(() -> server.store().msgs.values().stream()
                .anyMatch(m -> m.userId == 1 && "query".equals(m.type) && "Where is the tablet build?".equals(m.queryTitle))));
        // The composer closes once the question is posted.
        assertTrue(waitFor(ask::isFinishing));
    }

    @Test
    public void questionComposerSurvivesAVideoCaptureWithoutAResultIntent() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        clearStartedActivities();
        tapArcItem(main, 4);
        UITabletQueryMessagePost ask = Robolectric.buildActivity(UITabletQueryMessagePost.class, nextStartedActivity()).setup().get();
        // Reached by reflection for the same reason as in the file-size test.
        Method result = UITabletQueryMessagePost.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(ask, 4, Activity.RESULT_OK, null); // some camera apps return no intent
        // The composer answers a missing result intent with the video-path error toast rather than
        // failing.
        assertEquals(ask.getString(R.string.video_path_error_error_text), ShadowToast.getTextOfLatestToast());
    }

    /** The device's geocoder: every point is at "1 Market Street". */
    @Implements(Geocoder.class)
    public static class OneStreetGeocoder {
        /**
         * With this shadow installed, Geocoder.getFromLocation returns one US address with the
         * fixed street line for any coordinates and any maxResults.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.US);
            place.setAddressLine(0, "1 Market Street");
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = OneStreetGeocoder.class)
    public void checkInFromPostLocationButtonPutsThePlaceOnThePost() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        // Fine location is granted before the composer opens, so its location button can go on to
        // the check-in screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        clearStartedActivities();
        UITabletMessagePost post = postFromArcMenu(main);
        // The location container is found outside the bubbles; tapping it starts the check-in
        // screen.
        outsideBubbles(post.getWindow().getDecorView(), R.id.LocationContainer).performClick();
        Intent open = nextStartedActivity();
        assertEquals(CheckinFragment.class.getName(), open.getComponent().getClassName());
        CheckinFragment checkIn = Robolectric.buildActivity(CheckinFragment.class, open).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.79);
        here.setLongitude(-122.39);
        here.setTime(System.currentTimeMillis());
        // The shadowed LocationManager hands this fix to the check-in screen; the looper is then
        // idled so the update is delivered.
        shadowOf((LocationManager) checkIn.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        // Confirms the place; the check-in screen must finish straight away.
        checkIn.findViewById(R.id.okiebuttonfrommapview).performClick();
        assertTrue(checkIn.isFinishing());
        // Runs the pending main-thread work that carries the place back to the composer.
        ShadowLooper.idleMainLooper();
        // The composer shows the shadow geocoder's street for the simulated fix.
        assertEquals("1 Market Street", ((TextView) outsideBubbles(post.getWindow().getDecorView(), R.id.userLocationTextForReplyPost)).getText().toString());
        editor(post).setText("Checked in on the tablet");
        post.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(onServer(() -> server.store().msgs.values().stream()
                .anyMatch(m -> m.content.contains("Checked in on the tablet") && m.lat != null && Math.abs(m.lat - 37.79) < 0.001)));
    }

    @Test
    public void checkInOpensWithEveryLocationProviderOff() throws Exception {
        signIn("ann", "ann-pass");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Every provider the LocationManager reports is switched off before the screen is built.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        // Built with no intent; with no provider enabled the screen must still open and stay open.
        CheckinFragment checkIn = Robolectric.buildActivity(CheckinFragment.class).setup().get();
        assertFalse(checkIn.isFinishing());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // text measured as drawn, so a short row is shorter than its closed sheet
    public void threadFromWallRowRepliesLikesAndStars() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        // Message 10's row sums up its one extra answer.
        assertEquals("1 more answer", ((TextView) wallRow(main, 10).findViewById(R.id.moreAnswerTextView)).getText().toString());
        clearStartedActivities();
        View row = wallRow(main, 14);
        // The row's message text equals the stored content of message 14.
        assertEquals(msg(14).content, ((TextView) row.findViewById(R.id.tib_message)).getText().toString());
        // Recorded so the like and its redraw can be checked not to change or hide the time.
        String time = timeShown(row);
        assertTrue(time.length() > 0);
        row.findViewById(R.id.likeCountView).performClick();
        assertTrue(onServer(() -> msg(14).likes.contains(1)));
        // The like button is enabled again once the like request has come back.
        assertTrue(waitFor(() -> row.findViewById(R.id.likeCountView).isEnabled()));
        assertEquals(time, timeShown(row));
        row.findViewById(R.id.starMeButton).performClick();
        assertTrue(onServer(() -> server.store().users.get(1).starred.contains(14)));
        // the row's own action button, as on every wall; measured as the wall measures a row, its sheet lays out every action
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), anyHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Width exactly 300 px and height unspecified; neverOpened keeps the row's height before
        // any action sheet opens.
        row.measure(width, anyHeight);
        int neverOpened = row.getMeasuredHeight();
        row.findViewById(R.id.showActionsMenu).performClick();
        android.widget.GridView sheet = row.findViewById(R.id.actionsGridView);
        // Measured and laid out with the sheet open, so the grid's children exist and have
        // positions.
        row.measure(width, anyHeight);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        // Every action of the adapter has a child in the sheet.
        assertEquals(sheet.getAdapter().getCount(), sheet.getChildCount());
        // The last action ends within the sheet's height.
        assertTrue(sheet.getChildAt(sheet.getChildCount() - 1).getBottom() <= sheet.getHeight());
        // closed with Cancel, the row takes its front view's height again
        row.findViewById(R.id.cancelButton).performClick();
        row.measure(width, anyHeight);
        // After Cancel the row measures to the height it had before the sheet opened.
        assertEquals(neverOpened, row.getMeasuredHeight());
        // The like from before makes the sheet offer unlike.
        pickRowAction(row, R.string.unlike_message_text);
        assertTrue(onServer(() -> !msg(14).likes.contains(1)));

        // Tapping the row opens its thread.
        row.performClick();
        Intent open = nextStartedActivity();
        assertEquals(UIMessageDetailScreen.class.getName(), open.getComponent().getClassName());
        UIMessageDetailScreen thread = Robolectric.buildActivity(UIMessageDetailScreen.class, open).setup().get();
        ListView list = thread.findViewById(R.id.tibDetialsListView);
        // Waits for the reply footer before reading it from the adapter's last position.
        assertTrue(waitFor(() -> list.getFooterViewsCount() == 1));
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.findViewById(R.id.addCommentButton).performClick();
        ((EditText) footer.findViewById(R.id.reply_tibMsg)).setText("Thanks from the tablet");
        thread.findViewById(R.id.newMessagePostButton).performClick();
        // The reply must be stored under message 14, from user 1.
        assertTrue(onServer(() -> server.store().replies(msg(14)).stream()
                .anyMatch(r -> r.userId == 1 && r.content.contains("Thanks from the tablet"))));
    }

    @Test
    public void askerFindsTheQuestionInTabletSearchVotesAnAnswerUpAndAcceptsIt() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        UIQueryMessageDetailTabletScreen question = questionFromSearch(main).get();
        // Page 1 of the pager holds the answers, shown by answerFragment.
        question.viewPager.setCurrentItem(1);
        int[] pos = {-1};
        ListView answers = question.answerFragment.getListView();
        assertTrue(waitFor(() -> answers.getAdapter() != null && (pos[0] = MessageTest.rowOf(answers.getAdapter(), 12)) >= 0));
        View row = answers.getAdapter().getView(pos[0], null, answers);
        // trim() drops any whitespace the answer text view adds around the stored content.
        assertEquals(msg(12).content, ((TextView) row.findViewById(R.id.tv_tib)).getText().toString().trim());
        row.findViewById(R.id.plusImageView).performClick();
        // The votes map must hold +1 for user 1 on answer 12.
        assertTrue(onServer(() -> Integer.valueOf(1).equals(msg(12).votes.get(1))));
        // A freshly bound row shows the new count of 1.
        assertTrue(waitFor(() -> "1".equals(((TextView) answers.getAdapter().getView(pos[0], null, answers).findViewById(R.id.voteCount)).getText().toString())));
        // This row's action icon opens a sheet that is looked up on the whole question screen.
        row.findViewById(R.id.messageActionsImageView).performClick();
        android.widget.GridView actions = question.findViewById(R.id.actionsGridView);
        int accept = -1;
        // The index of the last action whose key is the accept label is kept.
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if (question.getString(R.string.answer_accept_action).equals(((com.tibco.tibbr.android.model.KeyValue) actions.getAdapter().getItem(i)).key)) {
                accept = i;
            }
        }
        actions.performItemClick(null, accept, 0);
        // The server must record user 1 as the one who accepted answer 12.
        assertTrue(onServer(() -> Integer.valueOf(1).equals(msg(12).acceptedBy)));
    }

    @Test
    public void aMentionWhoseLabelHoldsADollarSignShowsOnTheWallAndInTheAnswers() throws Exception {
        Store.Msg m = MessageTest.newMessage("Ask Bob $mith");
        String rich;
        // Under the lock, the new message's rich text gets a user mention and answer 12's gets a
        // subject mention, both with "$" in the label; answer 12's old rich text is saved to
        // restore later.
        synchronized (server.store()) {
            m.rich = "Ask @[User:2|Bob $mith]";
            rich = msg(12).rich;
            msg(12).rich = "Ask @[Subject:101|Budget $5] first";
        }
        try {
            TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
            // The wall row's text must contain the mention label, dollar sign included.
            assertTrue(((TextView) wallRow(main, m.id).findViewById(R.id.tib_message)).getText().toString().contains("Bob $mith"));
            UIQueryMessageDetailTabletScreen question = questionFromSearch(main).get();
            question.viewPager.setCurrentItem(1);
            ListView answers = question.answerFragment.getListView();
            int[] pos = {-1};
            assertTrue(waitFor(() -> answers.getAdapter() != null && (pos[0] = MessageTest.rowOf(answers.getAdapter(), 12)) >= 0));
            View row = answers.getAdapter().getView(pos[0], null, answers);
            // The answer row shows the subject label, dollar sign included.
            assertTrue(((TextView) row.findViewById(R.id.tv_tib)).getText().toString().contains("Budget $5"));
            assertFalse(question.isFinishing());
        } finally {
            synchronized (server.store()) {
                // Restores answer 12's rich text and hides the new message, so later tests see the
                // seed again.
                msg(12).rich = rich;
                m.deleted = true;
            }
        }
    }

    /** Finds the question (message 10) in the tablet search and opens it. */
    private static ActivityController<UIQueryMessageDetailTabletScreen> questionFromSearch(TabletMainActivity main) {
        // Waits until the fragment tagged UI_MENU has a view, so the menu bar and search icon
        // below can be clicked.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null
                && main.getSupportFragmentManager().findFragmentByTag("UI_MENU").getView() != null));
        main.findViewById(R.id.menuBarContainer).performClick();
        // Runs pending main-thread work after opening the menu bar and before the search icon is
        // clicked.
        ShadowLooper.idleMainLooper();
        clearStartedActivities();
        main.findViewById(R.id.searchImageView).performClick();
        UIGlobalSearchtablet search = Robolectric.buildActivity(UIGlobalSearchtablet.class, nextStartedActivity()).setup().get();
        EditText field = (EditText) search.findViewById(R.id.globalSearchView4);
        field.setText("build");
        // Submits the query as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView[] results = new ListView[1];
        int[] pos = {-1};
        assertTrue(waitFor(() -> {
            // Each poll scans the search screen's fragments again and keeps the last
            // message-search tab that has a view.
            for (android.support.v4.app.Fragment f : search.getSupportFragmentManager().getFragments()) {
                if (f instanceof UITabletMessagesSearchTab && f.getView() != null) {
                    results[0] = ((UITabletMessagesSearchTab) f).getListView();
                }
            }
            // True once that tab's list holds message 10, with pos keeping its row.
            return results[0] != null && (pos[0] = MessageTest.rowOf(results[0].getAdapter(), 10)) >= 0;
        }));
        clearStartedActivities();
        results[0].performItemClick(null, pos[0], 0);
        Intent open = nextStartedActivity();
        assertEquals(UIQueryMessageDetailTabletScreen.class.getName(), open.getComponent().getClassName());
        // Returns the controller, not the activity, so a caller can recreate the screen or just
        // take it with get().
        return Robolectric.buildActivity(UIQueryMessageDetailTabletScreen.class, open).setup();
    }

    @Test
    public void tappingAnAnswerKeepsTheQuestionAsTheAnswersParent() throws Exception {
        UIQueryMessageDetailTabletScreen question = questionFromSearch((TabletMainActivity) signIn("ann", "ann-pass")).get();
        question.viewPager.setCurrentItem(1);
        ListView answers = question.answerFragment.getListView();
        int[] pos = {-1};
        assertTrue(waitFor(() -> answers.getAdapter() != null && (pos[0] = MessageTest.rowOf(answers.getAdapter(), 12)) >= 0));
        answers.performItemClick(null, pos[0], 0);
        // After an answer is tapped, the fragment's selected message is still question 10, not
        // answer 12.
        assertEquals(10, question.answerFragment.selectedMessage.id);
    }

    @Test
    public void answerAuthorDeletesTheAnswerFromTheTabletQuestionScreen() throws Exception {
        int id;
        synchronized (server.store()) {
            // The first of question 10's replies by user 2; get() throws if there is none.
            id = server.store().replies(msg(10)).stream().filter(r -> r.userId == 2).findFirst().get().id;
        }
        try {
            // Signed in as bob, so the answer by user 2 is the signed-in user's own.
            UIQueryMessageDetailTabletScreen question = questionFromSearch((TabletMainActivity) signIn("bob", "bob-pass")).get();
            question.viewPager.setCurrentItem(1);
            ListView answers = question.answerFragment.getListView();
            int[] pos = {-1};
            assertTrue(waitFor(() -> answers.getAdapter() != null && (pos[0] = MessageTest.rowOf(answers.getAdapter(), id)) >= 0));
            // A row bound from the adapter exposes the delete container; tapping it raises the
            // confirm dialog.
            answers.getAdapter().getView(pos[0], null, answers).findViewById(R.id.deletecontainer).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(onServer(() -> msg(id).deleted));
            // The answer leaves the list once the server has it marked deleted, and the screen
            // stays open.
            assertTrue(waitFor(() -> MessageTest.rowOf(answers.getAdapter(), id) < 0));
            assertFalse(question.isFinishing());
        } finally {
            synchronized (server.store()) {
                // Undeletes the answer so later tests still find it.
                msg(id).deleted = false;
            }
        }
    }

    @Test
    public void questionScreenRecreatedAfterARotationSwitchesPages() throws Exception {
        ActivityController<UIQueryMessageDetailTabletScreen> screen = questionFromSearch((TabletMainActivity) signIn("ann", "ann-pass"));
        // recreate() destroys the activity and builds a new one, as a rotation does; later calls
        // on screen reach the new instance.
        screen.recreate();
        screen.get().viewPager.setCurrentItem(1);
        screen.get().viewPager.setCurrentItem(0);
        // Paging away and back on the rebuilt screen must leave the answers fragment attached.
        assertTrue(screen.get().answerFragment.isAdded());
    }

    /** Opens the thread of wall message id from its row. */
    private static UIMessageDetailScreen threadFromWall(TabletMainActivity main, int id) {
        View row = wallRow(main, id);
        clearStartedActivities();
        // Tapping the row starts the thread screen, whose intent is then read from the started
        // activities.
        row.performClick();
        Intent open = nextStartedActivity();
        assertEquals(UIMessageDetailScreen.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(UIMessageDetailScreen.class, open).setup().get();
    }

    /** The thread's header: the message itself, above its replies. */
    private static View header(UIMessageDetailScreen thread) {
        ListView list = thread.findViewById(R.id.tibDetialsListView);
        // Position 0 of the thread list is the message itself.
        return list.getAdapter().getView(0, null, list);
    }

    /** Taps the link of the text view whose address contains part, and returns the address the app opens. */
    private static String tapLink(TextView text, String part) {
        clearStartedActivities();
        // Spans are read over the whole text, and the first whose URL contains part is clicked.
        for (URLSpan span : ((Spanned) text.getText()).getSpans(0, text.getText().length(), URLSpan.class)) {
            if (span.getURL().contains(part)) {
                span.onClick(text);
                // The data string of the intent that the click started; null is returned when no
                // span matches.
                return nextStartedActivity().getDataString();
            }
        }
        return null;
    }

    @Test
    public void threadHeaderLinksAMentionLikesAndTheActionSheetUnlikesAndReplies() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        assertEquals("com.tibco.tibbr.android://tibbrtablet/User/1/Ann Lee",
                tapLink((TextView) wallRow(main, 16).findViewById(R.id.tib_message), "/User/1/"));
        UIMessageDetailScreen thread = threadFromWall(main, 16);
        View header = header(thread);
        TextView text = header.findViewById(R.id.tib_message);
        assertTrue(text.getText().toString().contains("Ann Lee can you review"));
        String time = timeShown(header);
        assertTrue(time.length() > 0);
        assertTrue(((TextView) header.findViewById(R.id.postedToTextView)).getText().length() > 0);
        // The thread header's text carries the same mention link as the wall row.
        assertEquals("com.tibco.tibbr.android://tibbrtablet/User/1/Ann Lee", tapLink(text, "/User/1/"));

        header.findViewById(R.id.likeCountView).performClick();
        assertTrue(onServer(() -> msg(16).likes.contains(1)));
        // The header shows the liker's first name once the like is drawn.
        assertTrue(waitFor(() -> header.findViewById(R.id.likeFirstNameTextView).getVisibility() == View.VISIBLE));
        // The like leaves the header's time unchanged and shown.
        assertEquals(time, timeShown(header));
        header.findViewById(R.id.starMeButton).performClick();
        assertTrue(onServer(() -> server.store().users.get(1).starred.contains(16)));
        pickRowAction(header, R.string.unlike_message_text);
        assertTrue(onServer(() -> !msg(16).likes.contains(1)));
        pickRowAction(header, R.string.message_reply_text);
        // Picking reply puts the thread into reply mode.
        assertTrue(thread.isReplyMode);
    }

    @Test
    public void wallLinkToASubjectWithATrailingSlashDoesNotCrash() throws Exception {
        // A subject address ending in a slash, on the stub server's host.
        String url = "https://" + server.baseHost() + "/tibbr/#!/subjects/101/";
        Store.Msg m = MessageTest.newMessage("Our subject " + url);
        synchronized (server.store()) {
            // The stored link is added under the lock to the new message's links.
            m.links.add(server.store().link(url, "Our subject", m.id));
        }
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        // The clickable link box is taken as two levels above the link's title view.
        View link = (View) wallRow(main, m.id).findViewById(R.id.linkTitle).getParent().getParent();
        clearStartedActivities();
        link.performClick();
        // The tap must start no activity and must not throw.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void threadHeaderAnswersTheEventAndOpensWhoMayAttend() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        UIMessageDetailScreen thread = threadFromWall(main, 9);
        View header = header(thread);
        TextView maybe = header.findViewById(R.id.maybeCount);
        // Message 9's event begins with one maybe answer.
        assertEquals("1 Maybe attending", maybe.getText().toString());
        header.findViewById(R.id.rsvpButton).performClick();
        // Picks the second choice in the RSVP dialog.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The server stores user 1's answer as may_be_attending.
        assertTrue(onServer(() -> "may_be_attending".equals(msg(9).ev.rsvp.get(1))));
        // The maybe count goes from 1 to 2 once the answer is back.
        assertTrue(waitFor(() -> "2 Maybe attending".equals(maybe.getText().toString())));
        assertEquals("You may be attending", ((TextView) header.findViewById(R.id.userRsvpResponseTextView)).getText().toString());
        clearStartedActivities();
        maybe.performClick();
        Intent people = nextStartedActivity();
        assertEquals(com.tibco.tibbr.android.controllers.UIShowPeopleList.class.getName(), people.getComponent().getClassName());
        // Tapping the count opens the people list, told through its controller extra which list to
        // show.
        assertEquals("Maybe attending", people.getStringExtra("controller"));
    }

    @Test
    public void threadHeaderSingleChoicePollShowsTheOneChoice() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("erin", "erin-pass");
        // The wall row of poll 8 shows one option beyond those listed.
        assertEquals("(1 more option)", ((TextView) wallRow(main, 8).findViewById(R.id.showMore)).getText().toString());
        UIMessageDetailScreen thread = threadFromWall(main, 8);
        ViewGroup options = header(thread).findViewById(R.id.radioButtonContainer);
        // Option 0's count label, the second child of its row, is set off with a left margin.
        assertTrue(((ViewGroup.MarginLayoutParams) ((ViewGroup) options.getChildAt(0)).getChildAt(1).getLayoutParams()).leftMargin > 0);
        // Child 1 is option 0's bar, which fills the width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, options.getChildAt(1).getLayoutParams().width);
        // At open, option 1 is erin's stored choice.
        assertTrue(option(options, 1).isChecked());
        option(options, 0).performClick();
        // A single-choice vote moves erin from option 1 to option 0 on the server.
        assertTrue(onServer(() -> msg(8).poll.opts.get(0).voters.contains(5) && !msg(8).poll.opts.get(1).voters.contains(5)));
        // Only option 0 stays ticked, with options 1 and 2 cleared.
        assertTrue(waitFor(() -> option(options, 0).isChecked() && !option(options, 1).isChecked() && !option(options, 2).isChecked()));
    }

    @Test
    public void threadHeaderEndedPollShowsWhenItEndedAndRefusesTheVote() throws Exception {
        long expires;
        synchronized (server.store()) {
            expires = msg(8).poll.expires;
            // 86400000 ms is one day, so the poll has ended a day before now.
            msg(8).poll.expires = System.currentTimeMillis() - 86400000L;
        }
        try {
            TabletMainActivity main = (TabletMainActivity) signIn("bob", "bob-pass");
            // The wall row's end text is captured so the header can be checked to show the same
            // words.
            String row = ((TextView) wallRow(main, 8).findViewById(R.id.expirePollDetails)).getText().toString();
            View header = header(threadFromWall(main, 8));
            TextView ended = header.findViewById(R.id.expirePollDetails);
            assertTrue(row.startsWith("Ended "));
            assertEquals(View.VISIBLE, ended.getVisibility());
            assertEquals(row, ended.getText().toString());
            // the server refuses a vote on the ended poll: the box goes back to the server's state
            ViewGroup options = header.findViewById(R.id.radioButtonContainer);
            option(options, 2).performClick();
            // The refused vote leaves option 2 unticked.
            assertTrue(waitFor(() -> !option(options, 2).isChecked()));
            // No vote was stored on option 2.
            assertTrue(onServer(() -> msg(8).poll.opts.get(2).voters.isEmpty()));
            // Child 4 is option 2's row; its second child shows the count of 0.
            assertEquals("0", ((TextView) ((ViewGroup) options.getChildAt(4)).getChildAt(1)).getText().toString());
        } finally {
            synchronized (server.store()) {
                msg(8).poll.expires = expires;
            }
        }
    }

    @Test
    public void threadHeaderMultiChoiceVoteRedrawsEveryBar() throws Exception {
        long expires;
        synchronized (server.store()) {
            expires = msg(8).poll.expires;
            // Turns poll 8 into multiple choice for this test only.
            msg(8).poll.multi = true;
            msg(8).poll.opts.get(2).voters.remove(2); // Pizza and Sushi unticked whatever ran before
            msg(8).poll.opts.get(1).voters.remove(2);
        }
        try {
            ViewGroup options = header(threadFromWall((TabletMainActivity) signIn("bob", "bob-pass"), 8)).findViewById(R.id.checkBoxesContainer);
            option(options, 2).performClick();
            option(options, 1).performClick(); // Sushi ticked before Pizza's answer is back
            assertTrue(onServer(() -> msg(8).poll.opts.get(2).voters.contains(2) && msg(8).poll.opts.get(1).voters.contains(2)));
            assertTrue(waitFor(() -> shownAsStored(options))); // each answer counts for its own option
            // Integer percent of the total vote count: shares of 1, 2 and 1 out of 4 give bars of
            // 25, 50 and 25.
            int total = msg(8).poll.opts.stream().mapToInt(o -> o.voters.size()).sum();
            for (int i = 0; i < 3; i++) { // every bar, touched or not, at its share of the new total
                // Bar i is child 2i+1, right after option i's row.
                assertEquals(msg(8).poll.opts.get(i).voters.size() * 100 / total, ((android.widget.ProgressBar) options.getChildAt(2 * i + 1)).getProgress());
            }
            option(options, 2).performClick(); // untick Pizza
            assertTrue(onServer(() -> !msg(8).poll.opts.get(2).voters.contains(2)));
            assertTrue(waitFor(() -> shownAsStored(options)));
            option(options, 0).performClick(); // untick Tacos, ticked when the thread opened
            assertTrue(onServer(() -> !msg(8).poll.opts.get(0).voters.contains(2)));
            assertTrue(waitFor(() -> shownAsStored(options)));
            synchronized (server.store()) {
                msg(8).poll.expires = System.currentTimeMillis() - 1000L; // the poll ends while the thread stays open
            }
            option(options, 2).performClick(); // refused: every box shows the stored votes again
            assertTrue(waitFor(() -> shownAsStored(options)));
        } finally {
            synchronized (server.store()) {
                msg(8).poll.expires = expires;
                // The finally block puts back bob's vote on option 0 and takes away any on options
                // 1 and 2, as in the seed.
                msg(8).poll.opts.get(0).voters.add(2);
                msg(8).poll.multi = false;
                msg(8).poll.opts.get(2).voters.remove(2);
                msg(8).poll.opts.get(1).voters.remove(2);
            }
        }
    }

    /** Whether each option of poll msg 8 in the thread header shows its server voter count, ticked as bob's vote. */
    private static boolean shownAsStored(ViewGroup options) {
        // The whole check holds the store lock, so the voter sets are not changing while the three
        // options are compared.
        synchronized (server.store()) {
            for (int i = 0; i < 3; i++) {
                java.util.Set<Integer> voters = msg(8).poll.opts.get(i).voters;
                // Option i's row is child 2i, and its second child is the count label.
                TextView count = (TextView) ((ViewGroup) options.getChildAt(2 * i)).getChildAt(1);
                // Fails on the first option whose count differs from the stored voter count, or
                // whose box state differs from whether user 2 voted for it.
                if (!String.valueOf(voters.size()).equals(count.getText().toString()) || option(options, i).isChecked() != voters.contains(2)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** The check box or radio button of poll option i in the thread header (each option's row is followed by its bar). */
    private static android.widget.CompoundButton option(ViewGroup options, int i) {
        // Child 0 of option i's row is the box; CompoundButton covers both check boxes and radio
        // buttons.
        return (android.widget.CompoundButton) ((ViewGroup) options.getChildAt(2 * i)).getChildAt(0);
    }
}
