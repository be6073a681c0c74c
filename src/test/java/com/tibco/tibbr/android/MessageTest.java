/*
 * Robolectric tests for one message's thread screen on the phone: opening it, replies, likes,
 * stars, delete, hide, the action sheet, edits, announcements, polls, RSVPs, attachments, links,
 * shares and question answers. openFromWall signs in, finds the message's row by id, clicks it,
 * and builds UIReplyScreen from the Intent it started; most tests begin there. pickAction and
 * startFromAction drive the action sheet's grid, onServer polls the stub store under its lock, and
 * outsideLists finds screen views that row layouts also use. Tests that add messages or change
 * seeded ones use newMessage, dropMessage or a finally block to put things back for the others.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.controllers.UIMessageEditHistoryActivity;
import com.tibco.tibbr.android.controllers.UIMessageEditPost;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.UIRemoveMessageSubject;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** One message: the thread screen and its actions, on the phone. */
public class MessageTest extends TibbrTestCase {

    /** Signs in, waits for the wall, clicks the row of message id and opens the thread screen it asks for. */
    private static UIReplyScreen openFromWall(String user, int id) throws Exception {
        // The password is built as the user name plus "-pass", so each user passed in needs an
        // account with such a password in the store.
        MainActivity main = (MainActivity) signIn(user, user + "-pass");
        // Cleared so that the thread Intent is the next started activity once the row is clicked.
        clearStartedActivities();
        ListView list = main.findViewById(android.R.id.list);
        int[] pos = {-1};
        // The assignment inside the lambda records the position once the wall's adapter has a row
        // with this id.
        assertTrue(waitFor(() -> (pos[0] = rowOf(list.getAdapter(), id)) >= 0));
        // The click handler gets the row by position, so no row view is passed.
        list.performItemClick(null, pos[0], 0);
        Intent open = nextStartedActivity();
        assertEquals(UIReplyScreen.class.getName(), open.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its list is ready to query.
        return Robolectric.buildActivity(UIReplyScreen.class, open).setup().get();
    }

    static int rowOf(ListAdapter adapter, int id) {
        // A null adapter counts as empty and gives -1, so polling before the list has an adapter
        // does no harm. Only Message2 items are compared, and any other row type is skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            if (o instanceof Message2 && ((Message2) o).id == id) {
                return i;
            }
        }
        // -1 means no such row.
        return -1;
    }

    /** The message row shown at the top of the thread. */
    private static View header(UIReplyScreen thread) {
        // A fresh row is built on each call, so a header fetched earlier does not change. Tests
        // that wait for a change call header again inside the lambda.
        return thread.getListView().getAdapter().getView(0, null, thread.getListView());
    }

    /** Opens the message's action sheet and picks the action with this label. */
    private static void pickAction(UIReplyScreen thread, int label) {
        // The sheet opens from the actions icon on the message row itself.
        header(thread).findViewById(R.id.messageActionsImageView).performClick();
        AdapterView<?> grid = (AdapterView<?>) screenView(thread, R.id.actionsGridView);
        // Grid items are matched by their KeyValue key against the label string from resources, so
        // a change to the label text still matches.
        String key = thread.getString(label);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (key.equals(((KeyValue) grid.getAdapter().getItem(i)).key)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // Fails with the missing label when no grid item has that key.
        throw new AssertionError("no action " + key);
    }

    /** A view of the screen itself, not of the rows in its list (the row layouts repeat some screen ids). */
    private static View screenView(UIReplyScreen thread, int id) {
        // The search starts at the window's decor view, so the whole screen is covered.
        return outsideLists(thread.getWindow().getDecorView(), id);
    }

    /**
     * The check runs inside the store's monitor on every poll, so it never reads fields halfway
     * through a write made under that lock.
     */
    private static boolean onServer(BooleanSupplier check) {
        return waitFor(() -> {
            synchronized (server.store()) {
                return check.getAsBoolean();
            }
        });
    }

    private static Store.Msg msg(int id) {
        // No lock is taken here. It returns null for an id that the store does not hold.
        return server.store().msgs.get(id);
    }

    @Test
    public void j24OpensThreadWithItsReplies() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        ListView list = thread.getListView();
        // At least two rows beyond the headers means the replies have loaded along with the
        // message.
        assertTrue(waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() >= 2));
        assertEquals("Ann Lee", ((android.widget.TextView) header(thread).findViewById(R.id.byUserName)).getText().toString());
    }

    @Test
    public void j24ThreadShowsThePlaceOfTheMessage() throws Exception {
        Store.Msg m = newMessage("Posted from the office");
        // Location fields are set under the lock after insertion, so the server reads them whole.
        synchronized (server.store()) {
            m.lat = 37.79;
            m.lng = -122.39;
            m.place = "1 Market Street";
        }
        try {
            View row = header(openFromWall("ann", m.id));
            // Both the map control and the place text must come from the message's location
            // fields.
            assertEquals(View.VISIBLE, row.findViewById(R.id.showMapButton).getVisibility());
            assertEquals("1 Market Street", ((android.widget.TextView) row.findViewById(R.id.userLocationText)).getText().toString());
        } finally {
            dropMessage(m); // keeps the seeded messages on the wall's first page
        }
    }

    /**
     * Only flags the message as deleted. The object stays in the store, and tests that still hold
     * it can read it.
     */
    static void dropMessage(Store.Msg m) {
        synchronized (server.store()) {
            m.deleted = true;
        }
    }

    @Test
    public void j25ReplyFromTheThreadIsPosted() throws Exception {
        // The seeded message 1 has replies already, which the count check below builds on.
        UIReplyScreen thread = openFromWall("ann", 1);
        ListAdapter rows = thread.getListView().getAdapter();
        // The last adapter position is the footer that holds the add-comment control and the text
        // box.
        View footer = rows.getView(rows.getCount() - 1, null, thread.getListView());
        // The comment box is opened before typing, as a user would do.
        footer.findViewById(R.id.addCommentButton).performClick();
        ((EditText) footer.findViewById(R.id.messageEditText)).setText("Thanks all");
        // The post button belongs to the screen, not to a row, so outsideLists finds it.
        screenView(thread, R.id.newMessagePostButton).performClick();
        // endsWith allows any text stored ahead of the typed words in the reply content.
        assertTrue(onServer(() -> server.store().replies(msg(1)).stream()
                .anyMatch(r -> r.userId == 1 && r.content.endsWith("Thanks all"))));
        ListView list = thread.getListView();
        // An exact count, so a reply shown twice or not at all both fail.
        assertTrue(waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3));
    }

    @Test
    public void j25AnInterruptedPermissionDialogLeavesTheThreadOpen() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        // a permission dialog cut short (e.g. by a rotation) hands back empty arrays
        thread.onRequestPermissionsResult(129, new String[0], new int[0]);
        // The screen must survive empty permission and result arrays without finishing.
        assertFalse(thread.isFinishing());
    }

    @Test
    public void j26LikeFromTheThreadReachesServerAndScreen() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        // A tap on the like container of the header row sends the like.
        header(thread).findViewById(R.id.likeunlikecontainer).performClick();
        // Message 1's likes must contain user id 1.
        assertTrue(onServer(() -> msg(1).likes.contains(1)));
        // The like-count icon shows once the like is known to the screen.
        assertTrue(waitFor(() -> header(thread).findViewById(R.id.likes_count_icon).getVisibility() == View.VISIBLE));
    }

    @Test
    public void j27StarFromTheThreadReachesServerAndScreen() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        // Starring goes through the header row's star container.
        header(thread).findViewById(R.id.starunstarcontainer).performClick();
        // The star lands in user 1's starred set as message id 1.
        assertTrue(onServer(() -> server.store().users.get(1).starred.contains(1)));
        // The unstar image appearing shows that the screen switched to the starred state.
        assertTrue(waitFor(() -> header(thread).findViewById(R.id.unStarImageView).getVisibility() == View.VISIBLE));
    }

    @Test
    public void j28DeleteOwnMessageClosesTheThread() throws Exception {
        // A fresh message, so deleting it leaves every seeded message in place.
        Store.Msg mine = newMessage("To be deleted");
        UIReplyScreen thread = openFromWall("ann", mine.id);
        header(thread).findViewById(R.id.deletecontainer).performClick();
        // In this delete dialog, the neutral button is the one that confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(onServer(() -> mine.deleted));
        // Once the message is gone, the thread screen closes itself.
        assertTrue(waitFor(thread::isFinishing));
    }

    @Test
    public void j29HideAsksThenMutesTheThread() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 4);
        pickAction(thread, R.string.hide_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Hiding is checked by message 4 appearing in user 1's muted set.
        assertTrue(onServer(() -> server.store().users.get(1).muted.contains(4)));
    }

    @Test
    public void j29CancelClosesTheActionSheet() throws Exception {
        // A message with no replies, so that no reply row brings in another copy of the sheet.
        Store.Msg m = newMessage("No replies to share the sheet");
        try {
            UIReplyScreen thread = openFromWall("ann", m.id);
            header(thread).findViewById(R.id.messageActionsImageView).performClick();
            // Polls the drawer's own open state rather than the visibility of the views in it.
            assertTrue(waitFor(thread.messageActionDrawer::isOpened));
            thread.messageActionDrawer.findViewById(R.id.cancelButton).performClick();
            assertTrue(waitFor(() -> !thread.messageActionDrawer.isOpened()));
        } finally {
            dropMessage(m);
        }
    }

    /** Picks an action of the sheet and starts the screen it asks for. */
    private static <T extends android.app.Activity> T startFromAction(UIReplyScreen thread, int label, Class<T> screen) {
        // Cleared so that the next started activity is the one this action launches.
        clearStartedActivities();
        pickAction(thread, label);
        Intent next = nextStartedActivity();
        // Checks the class before building, so a wrong screen fails with a clear mismatch.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void j30EditShowsTheNewTextInTheThread() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        UIMessageEditPost edit = startFromAction(thread, R.string.edit_content_text, UIMessageEditPost.class);
        ((EditText) edit.findViewById(R.id.editPostEditText)).setText("Welcome to Engineering, everyone!");
        edit.findViewById(R.id.editPostSendButton).performClick();
        // The server must mark the message edited and store the new text.
        assertTrue(onServer(() -> msg(1).edited && msg(1).content.contains("Welcome to Engineering, everyone!")));
        // The edit screen finishes once its send succeeds.
        assertTrue(waitFor(edit::isFinishing));
        // The header is rebuilt on each poll, so it shows the thread's reloaded text.
        assertTrue(waitFor(() -> ((android.widget.TextView) header(thread).findViewById(R.id.tv_tib)).getText().toString()
                .contains("Welcome to Engineering, everyone!")));
    }

    @Test
    public void j32AnnounceForTwoDays() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        UIAnnounceScreen announce = startFromAction(thread, R.string.announce_text_button, UIAnnounceScreen.class);
        ((RadioButton) announce.findViewById(R.id.daysToKeepRadio)).setChecked(true);
        ((EditText) announce.findViewById(R.id.daysEditText)).setText("2");
        // The radio choice and the day count set above are sent together by this button.
        announce.findViewById(R.id.postButton).performClick();
        // The end must lie over one day (86400000 ms) ahead. A request for 2 days made at time t
        // gives an end near t plus 172800000, which passes.
        assertTrue(onServer(() -> msg(1).globalAnn && msg(1).annUntil > System.currentTimeMillis() + 86400000L));
        // The announce screen closes after posting.
        assertTrue(waitFor(announce::isFinishing));
    }

    @Test
    public void j39CopyLinkPutsTheMessageWebLinkOnTheClipboard() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 16);
        pickAction(thread, R.string.copy_link_button);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) thread.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copied web link must end with the message path for id 16.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/tibbr/#!/messages/16"));
        // A dialog must still be showing after the copy.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void j35VoteMovesTheSingleChoice() throws Exception {
        // Message 8 carries the poll. Single choice is its seeded state.
        UIReplyScreen thread = openFromWall("bob", 8);
        LinearLayout options = header(thread).findViewById(R.id.radioButtonContainer);
        // The seeded poll shows three options.
        assertEquals(3, options.getChildCount());
        // The option's CheckBox is looked up by the plain id 2, not by a resource id.
        CheckBox pizza = options.getChildAt(2).findViewById(2);
        android.widget.ProgressBar bar = options.getChildAt(2).findViewById(R.id.progressBar); // Pizza, no votes yet: an empty bar
        // The progress layer's level runs from 0 to 10000, so 0 is an empty bar.
        assertEquals(0, ((android.graphics.drawable.LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).getLevel());
        // The pressed state is set before the click, as a real touch leaves it.
        pizza.setPressed(true);
        pizza.performClick();
        assertTrue(onServer(() -> msg(8).poll.opts.get(2).voters.contains(2)));
        // With a single choice, voting for option 2 must leave option 0 without this voter.
        assertFalse(msg(8).poll.opts.get(0).voters.contains(2));
    }

    @Test
    public void j35MultiChoiceVoteIsTickedThenTakenBack() throws Exception {
        synchronized (server.store()) {
            // Turns the poll to multiple choice for this test only. finally turns it back.
            msg(8).poll.multi = true;
            msg(8).poll.opts.get(2).voters.remove(2); // Pizza unticked whatever ran before
        }
        try {
            UIReplyScreen thread = openFromWall("bob", 8);
            // A multi-choice poll lays its options out in checkBoxesContainer rather than in the
            // radio container.
            CheckBox pizza = ((ViewGroup) header(thread).findViewById(R.id.checkBoxesContainer)).getChildAt(2).findViewById(R.id.optionsButton);
            pizza.setPressed(true);
            pizza.performClick();
            assertTrue(onServer(() -> msg(8).poll.opts.get(2).voters.contains(2)));
            // The sum of voters across all options is read after the vote lands, and it gives the
            // bar's expected share.
            int total = msg(8).poll.opts.stream().mapToInt(o -> o.voters.size()).sum();
            View[] row = new View[1]; // the thread's redraw of Pizza
            // Each poll stores the row it checked, so the assertions below use the row that showed
            // the tick.
            assertTrue(waitFor(() -> ((CheckBox) (row[0] = ((ViewGroup) header(thread).findViewById(R.id.checkBoxesContainer)).getChildAt(2))
                    .findViewById(R.id.optionsButton)).isChecked()));
            View redrawn = row[0];
            // The vote label is formatted from vote_text with a count of 1.
            assertEquals(thread.getString(R.string.vote_text, 1), ((android.widget.TextView) redrawn.findViewById(R.id.pollVoteCount)).getText().toString());
            android.widget.ProgressBar bar = redrawn.findViewById(R.id.progressBar); // Pizza's bar: 1 of all votes
            // Integer division of 10000 by the total gives the level. For example, a total of 4
            // gives 2500 and a total of 3 gives 3333.
            assertEquals(10000 / total, ((android.graphics.drawable.LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).getLevel());
            CheckBox again = redrawn.findViewById(R.id.optionsButton);
            again.setPressed(true);
            // A second click on the redrawn box withdraws the vote.
            again.performClick();
            assertTrue(onServer(() -> !msg(8).poll.opts.get(2).voters.contains(2)));
        } finally {
            // Put back under the lock whatever the asserts did, so the poll is single choice with
            // option 2 free of voter 2.
            synchronized (server.store()) {
                msg(8).poll.multi = false;
                msg(8).poll.opts.get(2).voters.remove(2);
            }
        }
    }

    @Test
    public void j37RsvpMaybeReachesServerAndScreen() throws Exception {
        // Message 9 is the event that these RSVP tests open.
        UIReplyScreen thread = openFromWall("ann", 9);
        View row = header(thread);
        // trim drops any padding spaces around the duration text.
        assertEquals("1 hour", ((android.widget.TextView) row.findViewById(R.id.calendarEventDurationTextView)).getText().toString().trim());
        // what the user taps, "You have not responded yet", sits in the container that opens the drawer
        View status = row.findViewById(R.id.showRSVPStatusTextView);
        // The status text must sit directly in rsvpContainer, so a tap on it reaches the
        // container.
        assertEquals(row.findViewById(R.id.rsvpContainer), status.getParent());
        assertEquals(View.VISIBLE, ((View) status.getParent()).getVisibility());
        ((View) status.getParent()).performClick();
        // The maybe button lives in the screen's drawer, outside the list rows.
        screenView(thread, R.id.maybeButton4).performClick();
        // The server keeps the RSVP for user 1 as the string may_be_attending.
        assertTrue(onServer(() -> "may_be_attending".equals(msg(9).ev.rsvp.get(1))));
        assertTrue(waitFor(() -> thread.getString(R.string.rsvp_responded_as_may_be_attending_text).equals(
                ((android.widget.TextView) header(thread).findViewById(R.id.showRSVPStatusTextView)).getText().toString())));
    }

    /** The first row of the thread's list whose reply control exists (a reply row). */
    private static View replyRow(UIReplyScreen thread) {
        // Rows after the headers are built one at a time, and the first with a reply control is
        // returned.
        ListView list = thread.getListView();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.replycontainer) != null) {
                return row;
            }
        }
        // Thrown when no data row has a reply control.
        throw new AssertionError("no reply row");
    }

    @Test
    public void j25ReplyToAReplyIsPostedAsSuch() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        ListView list = thread.getListView();
        // The replies must be loaded before a reply row can be found.
        assertTrue(waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() >= 2));
        // Tapping a reply's control sets the next post up as a reply to that reply.
        replyRow(thread).findViewById(R.id.replycontainer).performClick();
        ListAdapter rows = list.getAdapter();
        View footer = rows.getView(rows.getCount() - 1, null, list);
        ((EditText) footer.findViewById(R.id.messageEditText)).setText("Agreed");
        screenView(thread, R.id.newMessagePostButton).performClick();
        assertTrue(onServer(() -> server.store().replies(msg(1)).stream()
                .anyMatch(r -> r.userId == 1 && r.content.endsWith("Agreed") && r.replyOfReply != null)));
    }

    /** Lists lay out their rows only with native graphics; its first bitmap must be made on the main thread. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void j25ReplyBoxOnScreenDoesNotRelayOutWithoutEnd() throws Exception {
        // A bitmap is made and used here, on the test's main thread, before any screen code makes
        // one.
        android.graphics.Bitmap first = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        first.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.ByteArrayOutputStream());
        first.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(first.getByteCount()));
        first.copyPixelsToBuffer(java.nio.ByteBuffer.allocateDirect(first.getByteCount()));
        UIReplyScreen thread = openFromWall("ann", 1);
        ListView list = thread.getListView();
        // More children than headers plus one means the list has laid out data rows.
        assertTrue(waitFor(() -> list.getChildCount() > list.getHeaderViewsCount() + 1));
        // runOneTask is called a fixed number of times, so a layout that keeps asking for more
        // passes cannot hang the test.
        for (int i = 0; i < 600; i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        int[] layouts = {0};
        // Counts the global layout passes that follow the tap.
        list.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
        // The reply control of the first data row that is actually laid out.
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.replycontainer).performClick();
        for (int i = 0; i < 300; i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // Fewer than 10 passes over 300 tasks counts as settled. The message reports the count.
        assertTrue("layout passes: " + layouts[0], layouts[0] < 10);
    }

    /** Types into the search box of a pick-targets screen and clicks the result whose caption holds name. */
    private static void pickTarget(android.app.Activity screen, int listId, String text, String name) {
        ((EditText) screen.findViewById(R.id.search)).setText(text);
        // The results list id differs from one target screen to another, so it is passed in.
        ListView results = screen.findViewById(listId);
        int[] pos = {-1};
        // Polls until the search results hold a row whose caption contains the name.
        assertTrue(waitFor(() -> (pos[0] = captionRow(results.getAdapter(), name)) >= 0));
        results.performItemClick(null, pos[0], 0);
    }

    /** The view with this id that is not inside a list (search result rows repeat some screen ids). */
    private static View outsideLists(View v, int id) {
        // A view whose id matches is returned before its children are looked at, even an
        // AdapterView.
        if (v.getId() == id) {
            return v;
        }
        // Descent stops at any AdapterView, so rows inside lists are never searched.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = outsideLists(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view outside a list has the id.
        return null;
    }

    static int captionRow(ListAdapter adapter, String name) {
        // A null adapter counts as empty and gives -1.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            try {
                // The public field named caption is read by reflection. Items without one throw
                // and are skipped.
                Object caption = o.getClass().getField("caption").get(o);
                // Only a non-null caption that contains the name counts, and the first such row is
                // returned.
                if (caption != null && caption.toString().contains(name)) {
                    return i;
                }
            } catch (ReflectiveOperationException e) {
                // not a target row
            }
        }
        // -1 means no matching row.
        return -1;
    }

    @Test
    public void j31AddSubjectToMessage() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        // The add-people action is the one that opens this subject picker.
        UIAddToMessageSubject add = startFromAction(thread, R.string.add_people_button, UIAddToMessageSubject.class);
        pickTarget(add, R.id.searchListView, "Andr", "Android");
        add.findViewById(R.id.postButton).performClick();
        // Picking the result with Android in its caption must add subject 102 to message 1.
        assertTrue(onServer(() -> msg(1).subjects.contains(102)));
        assertTrue(waitFor(add::isFinishing));
    }

    @Test
    public void j31AuthorRemovesASubject() throws Exception {
        synchronized (server.store()) {
            // Adds 102 only if it is missing, so the test does not depend on whether the add test
            // ran first.
            if (!msg(1).subjects.contains(102)) {
                msg(1).subjects.add(102);
            }
        }
        UIReplyScreen thread = openFromWall("ann", 1);
        UIRemoveMessageSubject remove = startFromAction(thread, R.string.remove_people_button, UIRemoveMessageSubject.class);
        ViewGroup bubbles = remove.findViewById(R.id.SelectedBubbleLayout);
        android.widget.Button android = null;
        // Each bubble's res button is checked, and the last one whose text contains Android is
        // kept.
        for (int i = 0; i < bubbles.getChildCount(); i++) {
            android.widget.Button b = bubbles.getChildAt(i).findViewById(R.id.res);
            if (b != null && b.getText().toString().contains("Android")) {
                android = b;
            }
        }
        // Throws if no bubble matched, because the button is still null.
        android.performClick();
        remove.findViewById(R.id.postButton).performClick();
        // Only 102 may go. Subject 101 must stay on the message.
        assertTrue(onServer(() -> !msg(1).subjects.contains(102) && msg(1).subjects.contains(101)));
    }

    @Test
    public void j33ShareByEmailNotifiesTheColleague() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 1);
        UIPostEmail share = startFromAction(thread, R.string.email_link_button, UIPostEmail.class);
        // Picks the colleague from the search by a part of the name.
        pickTarget(share, R.id.searchSubjectToaddListView, "Dav", "Dave");
        share.findViewById(R.id.shareUsingEmailButton).performClick();
        // The server must log a notification of type share to user 4.
        assertTrue(onServer(() -> server.store().notes.stream().anyMatch(n -> n.to == 4 && "share".equals(n.ntype))));
    }

    @Test
    public void j34ReshareEmbedsTheMessageInANewPost() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 4);
        EmbeddedMessageScreen reshare = startFromAction(thread, R.string.share_post_tib_message_button, EmbeddedMessageScreen.class);
        ((EditText) reshare.findViewById(R.id.search)).setText("Engin");
        ListView results = reshare.findViewById(R.id.bubbleSearch);
        // Waits for the search to return a row whose caption contains Engineering.
        assertTrue(waitFor(() -> captionRow(results.getAdapter(), "Engineering") >= 0));
        // the result rows draw, with their names
        View first = results.getAdapter().getView(captionRow(results.getAdapter(), "Engineering"), null, results);
        // Building the result row checks that the rows draw their names as well as hold the data.
        assertTrue(((android.widget.TextView) first.findViewById(R.id.bubbleName)).getText().toString().contains("Engineering"));
        pickTarget(reshare, R.id.bubbleSearch, "Engin", "Engineering");
        ((EditText) outsideLists(reshare.getWindow().getDecorView(), R.id.shareMessagePostEditText)).setText("Worth a read");
        reshare.findViewById(R.id.newMessagePostButton).performClick();
        // Slots 0 and 1 take wall positions, and slot 2 takes the new message's id.
        int[] pos = {-1, -1, -1};
        // The last clause records the id and runs only once every earlier test in the predicate
        // has passed. Because ids are positive, it also passes.
        assertTrue(onServer(() -> server.store().msgs.values().stream()
                .anyMatch(m -> Integer.valueOf(4).equals(m.embeddedId) && m.userId == 1 && m.rich.equals("Worth a read")
                        && m.subjects.contains(101) && (pos[2] = m.id) > 0)));
        // back on the wall: the new row reads its text and its own time, the shared post its share count
        ListView wall = ((MainActivity) signIn("ann", "ann-pass")).findViewById(android.R.id.list);
        // Waits until both the new post and the shared message 4 appear on the wall.
        assertTrue(waitFor(() -> (pos[0] = rowOf(wall.getAdapter(), pos[2])) >= 0 && (pos[1] = rowOf(wall.getAdapter(), 4)) >= 0));
        View row = wall.getAdapter().getView(pos[0], null, wall);
        assertEquals("Worth a read", ((android.widget.TextView) row.findViewById(R.id.tv_tib)).getText().toString());
        // The time text must match TibbrUtils' formatting of the row's own createdAt.
        assertEquals(com.tibco.tibbr.android.utilities.TibbrUtils.formatMessageDate(((Message2) wall.getAdapter().getItem(pos[0])).createdAt,
                wall.getContext()), ((android.widget.TextView) row.findViewById(R.id.createdAt)).getText().toString());
        View shared = wall.getAdapter().getView(pos[1], null, wall);
        android.widget.TextView shares = shared.findViewById(R.id.sharedPostCount);
        // With one reshare, the count reads "1 share".
        assertEquals("1 share", shares.getText().toString());
        // Every view from the count up to, but not including, the row root must be visible.
        // Otherwise the text exists but is hidden.
        for (View v = shares; v != shared; v = (View) v.getParent()) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        clearStartedActivities();
        wall.performItemClick(null, pos[0], 0); // in the new post's thread, the preview of the original spans the row
        ListView list = Robolectric.buildActivity(UIReplyScreen.class, nextStartedActivity()).setup().get().getListView();
        // Waits for the first laid-out child to include the embedded preview.
        assertTrue(waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.sharePostsContainer) != null));
        ViewGroup container = list.getChildAt(0).findViewById(R.id.sharePostsContainer);
        // A width equal to its container's means the preview fills the row.
        assertEquals(container.getWidth(), container.getChildAt(0).getWidth());
    }

    /** Gives a new message by ann to the Engineering subject; returns it. */
    static Store.Msg newMessage(String content) {
        // The message goes in as user id 1 in subject 101, with no parent and the current time.
        Store.Msg m = new Store.Msg();
        synchronized (server.store()) {
            m.userId = 1;
            m.content = content;
            m.subjects.add(101);
            server.store().insert(m, null, System.currentTimeMillis());
        }
        // Callers go on changing this same object under the store lock, and they drop it through
        // dropMessage.
        return m;
    }

    @Test
    public void j26MoreLikersListsTheLikersOfThisMessage() throws Exception {
        Store.Msg m = newMessage("Liked by many");
        synchronized (server.store()) {
            // Three other users' likes, so the header shows a link to the rest of the likers.
            m.likes.add(2);
            m.likes.add(3);
            m.likes.add(4);
        }
        UIReplyScreen thread = openFromWall("ann", m.id);
        clearStartedActivities();
        // The second liker name is the control that opens the full likers list.
        header(thread).findViewById(R.id.likeSecondNameTextView).performClick();
        Intent people = nextStartedActivity();
        assertEquals(UIShowPeopleList.class.getName(), people.getComponent().getClassName());
        // The people screen is told which list to load through its controller extra.
        assertEquals("LIKE_USERS", people.getStringExtra("controller"));
        assertEquals(m.id, people.getIntExtra("id", -1));
    }

    @Test
    public void j30EditHistoryLoadsOnceAndStays() throws Exception {
        Store.Msg m = newMessage("Second wording");
        synchronized (server.store()) {
            // A stored earlier version in the JSON form the server sends, with its user built
            // through store.user.
            m.versions.add(com.tibco.tibbr.stubserver.Json.obj("id", 1, "message_id", m.id, "rich_content", "First wording", "created_at", Store.date(m.created),
                    "user_id", 1, "user", server.store().user(server.store().users.get(1), server.store().users.get(1))));
            // edited must be true for the edit-history action to be offered.
            m.edited = true;
        }
        UIReplyScreen thread = openFromWall("ann", m.id);
        UIMessageEditHistoryActivity history = startFromAction(thread, R.string.edit_history_text, UIMessageEditHistoryActivity.class);
        ListView list = history.getListView();
        // Exactly one version must load.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        // The result is not checked. The wait only lets time pass, so that a second load could
        // show up.
        waitFor(() -> false == list.isShown());
        // The count must still be one after the wait, so the history was loaded only once.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void j35AddPollOptionReachesTheServer() throws Exception {
        UIReplyScreen thread = openFromWall("bob", 8);
        View row = header(thread);
        // Opens the add-option box in the header row before typing into it.
        row.findViewById(R.id.addPollOptionButton).performClick();
        ((EditText) row.findViewById(R.id.addAnOptionTextView)).setText("Curry");
        row.findViewById(R.id.addPollButton).performClick();
        // The new option must carry the label and createdBy 2.
        assertTrue(onServer(() -> msg(8).poll.opts.stream().anyMatch(o -> o.label.equals("Curry") && o.createdBy == 2)));
    }

    @Test
    public void j35VoteCountListsTheVoters() throws Exception {
        UIReplyScreen thread = openFromWall("bob", 8);
        LinearLayout options = header(thread).findViewById(R.id.radioButtonContainer);
        clearStartedActivities();
        // A tap on an option's vote count opens the list of that option's voters.
        options.getChildAt(1).findViewById(R.id.pollVoteCount).performClick();
        Intent voters = nextStartedActivity();
        assertEquals(UIShowPeopleList.class.getName(), voters.getComponent().getClassName());
        assertEquals("TIBBR_VOTE_LIST", voters.getStringExtra("controller"));
        // The option id must be that of the option at index 1.
        assertEquals(msg(8).poll.opts.get(1).id, voters.getIntExtra("optionId", -1));
        assertEquals(8, voters.getIntExtra("id", -1));
    }

    @Test
    public void j37AttendingCountOpensTheAttendees() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 9);
        clearStartedActivities();
        // The attending container opens the list of attendees.
        header(thread).findViewById(R.id.attendingcontainer).performClick();
        Intent people = nextStartedActivity();
        assertEquals(UIShowPeopleList.class.getName(), people.getComponent().getClassName());
        // Here the controller extra is the localized attending string, not a fixed key.
        assertEquals(thread.getString(R.string.calender_attending_action), people.getStringExtra("controller"));
        assertEquals(9, people.getIntExtra("id", -1));
    }

    @Test
    public void j38FileAttachmentPreviewOpensTheDownloadedFile() throws Exception {
        // Granted first, so that the attachment can be written to storage without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UIReplyScreen thread = openFromWall("ann", 13);
        ViewGroup files = header(thread).findViewById(R.id.fileAssetContainer);
        assertEquals(View.VISIBLE, files.getVisibility());
        // A tap on the attachment opens a dialog with preview and other choices.
        files.findViewById(R.id.attachmentContainer).performClick();
        // Cleared after the tap, so the next started activity is the viewer the preview launches.
        clearStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.preview).performClick();
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer's Intent data names the downloaded file, which is read back here as UTF-8.
        String text = new String(java.nio.file.Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath()), "UTF-8");
        assertEquals("Release notes: stand-in draft.", text.trim());
    }

    @Test
    public void j38FileAttachedToAReplyShowsInTheThread() throws Exception {
        Store.Msg m = newMessage("Where are the notes?");
        Store.Msg reply = new Store.Msg();
        synchronized (server.store()) {
            reply.userId = 2;
            reply.content = "Here they are";
            // The reply is inserted under m as its parent, and the file is then attached to the
            // reply.
            server.store().insert(reply, m, System.currentTimeMillis());
            server.store().attach(reply, server.store().addFile(2, "notes.txt", "text/plain", "hello".getBytes()));
        }
        try {
            UIReplyScreen thread = openFromWall("ann", m.id);
            ListView list = thread.getListView();
            int[] pos = {-1};
            // Waits for the reply row itself, found by the reply's id.
            assertTrue(waitFor(() -> (pos[0] = rowOf(list.getAdapter(), reply.id)) >= 0));
            ViewGroup files = list.getAdapter().getView(pos[0], null, list).findViewById(R.id.fileAssetContainer);
            // The thread must stay open while a reply carries a file.
            assertFalse(thread.isFinishing());
            assertEquals(View.VISIBLE, files.getVisibility());
            // The row's file label shows the attachment's file name.
            assertEquals("notes.txt", ((android.widget.TextView) files.findViewById(R.id.tv_aFile)).getText().toString());
        } finally {
            dropMessage(m);
        }
    }

    /** Signs in, opens the question from the wall and turns to its answers page; returns the answer row of answerId. */
    private static View answerRow(String user, int questionId, int answerId) throws Exception {
        MainActivity main = (MainActivity) signIn(user, user + "-pass");
        clearStartedActivities();
        ListView wall = main.findViewById(android.R.id.list);
        int[] pos = {-1};
        // The question's wall row is found by id, just as in openFromWall.
        assertTrue(waitFor(() -> (pos[0] = rowOf(wall.getAdapter(), questionId)) >= 0));
        wall.performItemClick(null, pos[0], 0);
        Intent open = nextStartedActivity();
        // A question opens its own detail screen, not the thread screen.
        assertEquals(UIQueryMessageDetailScreen.class.getName(), open.getComponent().getClassName());
        UIQueryMessageDetailScreen question = Robolectric.buildActivity(UIQueryMessageDetailScreen.class, open).setup().get();
        // Page 1 of the pager is the answers page.
        question.viewPager.setCurrentItem(1);
        ListView answers = question.answerFragment.getView().findViewById(android.R.id.list);
        // Waits for the answer with the given id to load.
        assertTrue(waitFor(() -> (pos[0] = rowOf(answers.getAdapter(), answerId)) >= 0));
        return answers.getAdapter().getView(pos[0], null, answers);
    }

    @Test
    public void j36AskerAcceptsAnAnswer() throws Exception {
        View row = answerRow("ann", 10, 12);
        row.findViewById(R.id.messageActionsImageView).performClick();
        // The row's actions icon opens an AlertDialog with a list of items.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int accept = -1;
        // Finds the item whose text equals the accept label, keeping the last match. It stays -1
        // if none matches.
        for (int i = 0; i < items.getCount(); i++) {
            if (RuntimeEnvironment.getApplication().getString(R.string.answer_accept_action).equals(items.getItem(i).toString())) {
                accept = i;
            }
        }
        shadowOf(menu).clickOnItem(accept);
        // Answer 12 must be accepted by user id 1, and answer 11 must not be accepted.
        assertTrue(onServer(() -> Integer.valueOf(1).equals(msg(12).acceptedBy) && msg(11).acceptedBy == null));
    }

    @Test
    public void j36VoteUpAnAnswerAndShowTheCount() throws Exception {
        View row = answerRow("bob", 10, 12);
        // The vote-up control must be visible to this user before the tap.
        assertEquals(View.VISIBLE, row.findViewById(R.id.plusImageView).getVisibility());
        row.findViewById(R.id.plusImageView).performClick();
        // The votes map for answer 12 must hold a vote of 1 from user 2.
        assertTrue(onServer(() -> Integer.valueOf(1).equals(msg(12).votes.get(2))));
    }

    @Test
    public void j38ImageGalleryOpensThePreview() throws Exception {
        Store.Msg m = newMessage("Team photo");
        synchronized (server.store()) {
            // An 8 by 8 PNG is encoded in memory and attached as an image file.
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            server.store().attach(m, server.store().addFile(1, "team.png", "image/png", png.toByteArray()));
        }
        UIReplyScreen thread = openFromWall("ann", m.id);
        AdapterView<?> gallery = header(thread).findViewById(R.id.gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        clearStartedActivities();
        gallery.performItemClick(null, 0, 0);
        Intent preview = nextStartedActivity();
        assertEquals(UIImagePreview.class.getName(), preview.getComponent().getClassName());
        // The preview path must name the file or point into a files path.
        assertTrue(preview.getStringArrayExtra("path")[0].contains("team.png") || preview.getStringArrayExtra("path")[0].contains("/files/"));
        // Building the preview from the Intent must not throw.
        Robolectric.buildActivity(UIImagePreview.class, preview).setup();
    }

    @Test
    public void imagePreviewCommentsListEachReplyOnce() throws Exception {
        Store.Msg m = newMessage("Team photo with a comment");
        synchronized (server.store()) {
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            server.store().attach(m, server.store().addFile(1, "team.png", "image/png", png.toByteArray()));
            Store.Msg reply = new Store.Msg();
            reply.userId = 2;
            reply.content = "Nice photo";
            // One reply, so the comments dialog should show exactly one row.
            server.store().insert(reply, m, System.currentTimeMillis());
        }
        UIReplyScreen thread = openFromWall("ann", m.id);
        clearStartedActivities();
        ((AdapterView<?>) header(thread).findViewById(R.id.gallery)).performItemClick(null, 0, 0);
        UIImagePreview preview = Robolectric.buildActivity(UIImagePreview.class, nextStartedActivity()).setup().get();
        // The like and comment container opens the comments dialog.
        preview.findViewById(R.id.likeCommentContainer).performClick();
        ListView[] comments = {null};
        // Waits until the dialog's list exists and has rows.
        assertTrue(waitFor(() -> (comments[0] = ShadowDialog.getLatestDialog().findViewById(R.id.commentListView)) != null
                && comments[0].getAdapter() != null && comments[0].getAdapter().getCount() > 0));
        // Exactly one row means the reply is not listed twice.
        assertEquals(1, comments[0].getAdapter().getCount());
        View row = comments[0].getAdapter().getView(0, null, comments[0]);
        // The number of download-complete receivers is counted before the rebinds and again after
        // them.
        long receivers = downloadReceivers();
        for (int i = 0; i < 3; i++) comments[0].getAdapter().getView(0, row, comments[0]); // the row scrolled out and back
        // An equal count means rebinding the row registered no further receiver.
        assertEquals(receivers, downloadReceivers());
    }

    private static long downloadReceivers() {
        // Counts the app's registered receivers whose filter has the download-complete action.
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }

    @Test
    public void j24QuestionScreenShowsTheQuestionAboveItsAnswers() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        clearStartedActivities();
        ListView wall = main.findViewById(android.R.id.list);
        int[] pos = {-1};
        // Message 10 is the question. The test waits until it shows on the wall.
        assertTrue(waitFor(() -> (pos[0] = rowOf(wall.getAdapter(), 10)) >= 0));
        wall.performItemClick(null, pos[0], 0);
        UIQueryMessageDetailScreen question = Robolectric.buildActivity(UIQueryMessageDetailScreen.class, nextStartedActivity()).setup().get();
        // The question page has its own fragment and list.
        ListView list = question.questionFragment.getListView();
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()));
        // Position 0 of that list must be the question itself.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((android.widget.TextView) row.findViewById(R.id.tv_tib)).getText().toString().contains("How do I run the build locally?"));
    }

    @Test
    public void j25PostedReplyUpdatesTheReplyCountOfTheMessage() throws Exception {
        UIReplyScreen thread = openFromWall("ann", 4);
        android.widget.TextView count = header(thread).findViewById(R.id.replies);
        // Message 4 starts with one reply, as the server check below also expects.
        assertEquals("1", count.getText().toString());
        ListAdapter rows = thread.getListView().getAdapter();
        View footer = rows.getView(rows.getCount() - 1, null, thread.getListView());
        footer.findViewById(R.id.addCommentButton).performClick();
        ((EditText) footer.findViewById(R.id.messageEditText)).setText("Nice work");
        screenView(thread, R.id.newMessagePostButton).performClick();
        // The server must now hold two replies to message 4.
        assertTrue(onServer(() -> server.store().replies(msg(4)).size() == 2));
        // The count view taken before posting must change to 2.
        assertTrue(waitFor(() -> "2".equals(count.getText().toString())));
    }

    @Test
    public void j25FirstReplyShowsTheReplyLabel() throws Exception {
        Store.Msg m = newMessage("No replies yet");
        try {
            UIReplyScreen thread = openFromWall("ann", m.id);
            View label = header(thread).findViewById(R.id.dotReply);
            // With no replies, the reply label starts hidden.
            assertEquals(View.GONE, label.getVisibility());
            ListAdapter rows = thread.getListView().getAdapter();
            View footer = rows.getView(rows.getCount() - 1, null, thread.getListView());
            footer.findViewById(R.id.addCommentButton).performClick();
            ((EditText) footer.findViewById(R.id.messageEditText)).setText("First!");
            screenView(thread, R.id.newMessagePostButton).performClick();
            // The same label view must turn visible after the first reply is posted.
            assertTrue(waitFor(() -> label.getVisibility() == View.VISIBLE));
        } finally {
            dropMessage(m);
        }
    }

    @Test
    public void j38VideoAttachmentPlaysInTheInlinePlayer() throws Exception {
        // Granted first, so the video can be written out before it plays.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Store.Msg m = newMessage("Demo video");
        synchronized (server.store()) {
            // A four-byte file typed as video/mp4 is enough for the preview choice to pick the
            // video player.
            server.store().attach(m, server.store().addFile(1, "demo.mp4", "video/mp4", new byte[] {0, 0, 0, 24}));
        }
        UIReplyScreen thread = openFromWall("ann", m.id);
        header(thread).findViewById(R.id.fileAssetContainer).findViewById(R.id.attachmentContainer).performClick();
        clearStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.preview).performClick();
        Intent play = nextStartedActivity();
        // A video attachment opens the inline player rather than a viewer.
        assertEquals(com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the file name, which keeps its .mp4 ending.
        assertTrue(play.getStringExtra("fileName").endsWith(".mp4"));
        Robolectric.buildActivity(com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity.class, play).setup();
    }

    @Test
    public void j38LinkPreviewOpensTheInAppBrowser() throws Exception {
        Store.Msg m = newMessage("Read this https://example.com/guide");
        synchronized (server.store()) {
            // A link record on the message gives the header row a link preview.
            m.links.add(server.store().link("https://example.com/guide", "The guide", m.id));
        }
        UIReplyScreen thread = openFromWall("ann", m.id);
        ViewGroup links = header(thread).findViewById(R.id.linkContainer);
        assertEquals(View.VISIBLE, links.getVisibility());
        clearStartedActivities();
        // A tap on the link title opens the in-app browser.
        links.findViewById(R.id.linkTitle).performClick();
        Intent web = nextStartedActivity();
        assertEquals(com.tibco.tibbr.android.controllers.UIOpenWebLink.class.getName(), web.getComponent().getClassName());
        // Building the browser from the Intent must not throw.
        Robolectric.buildActivity(com.tibco.tibbr.android.controllers.UIOpenWebLink.class, web).setup();
    }
}
