/*
 * End-to-end Robolectric tests for the posting screens: plain posts, group posts, mentions,
 * hashtags, replies, attachments, questions, shares from other apps and problem reports, each
 * checked against what lands in the stub server's store. Each test signs in, builds the screen
 * from the intent the app itself would start, fills or taps its views, presses send, then waits
 * until the store holds the result. The helpers split that work: postIntent captures launch
 * intents, type and pickFromList drive the mention and hashtag lists, collect with rowWith or
 * wallRow finds rows by their visible text, and tabletPostFromArcMenu with tap and composerView
 * drives the tablet composer. The store is shared with the server and is read under a lock on
 * itself. The started-activity queue is cleared before any action whose launched screen a test
 * then reads.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raweng.mediachooser.activity.HomeFragmentActivity;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIDecideShareScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIListWithSearch;
import com.tibco.tibbr.android.controllers.UIMessagePost;
import com.tibco.tibbr.android.controllers.UIQueryMessagePost;
import com.tibco.tibbr.android.controllers.UISharePostingScreen;
import com.tibco.tibbr.android.controllers.UiReportAProblemScreen;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.helpers.UIAndroidExplorerScreen;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessagePost;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Post, question, check-in, share into the app, report a problem. */
public class PostTest extends TibbrTestCase {

    /** The intent the arc menu's "post" action builds (TibbrUtils.openMessagePost), from a host screen. */
    private static Intent postIntent(int action, String scope, String type, boolean isPrivate) {
        // Fills in Ann's display name and user id "ann", so the post is scoped to her own profile.
        return postIntent(action, "Ann", "ann", scope, type, isPrivate);
    }

    private static Intent postIntent(int action, String name, String id, String scope, String type, boolean isPrivate) {
        // A throwaway host activity is needed only because openMessagePost starts its screen from
        // one.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TibbrUtils.openMessagePost(host, action, name, id, scope, type, isPrivate);
        // The started intent is captured rather than run, so each test builds the composer itself
        // from exactly what the arc menu would send; action 0 yields the plain composer and action
        // 4 the question composer, as the tests below show.
        return shadowOf(host).getNextStartedActivity();
    }

    /** The stored message whose text holds the content, or null. */
    private static Store.Msg stored(String content) {
        // Reads under the store's own lock, like every other store read here, so the scan never
        // overlaps a write made under that lock.
        Store st = server.store();
        synchronized (st) {
            for (Store.Msg m : st.msgs.values()) {
                // The match is by substring and the first hit in the map's iteration order wins,
                // so each test uses a text that no other message contains.
                if (m.content.contains(content)) return m;
            }
        }
        return null;
    }

    /** Types the text into the editor one character at a time, the cursor at its end. */
    private static void type(EditText editor, String text) {
        editor.requestFocus();
        // The cursor goes to the end first so each appended character arrives as a separate
        // keystroke after the existing text; typing "@bo" this way is what makes the composer open
        // its pick list.
        editor.setSelection(editor.length());
        for (char c : text.toCharArray()) editor.append(String.valueOf(c));
    }

    /**
     * Same scan as stored, but gives only a yes or no answer, for use inside waitFor conditions.
     */
    private static boolean hasMessage(String content) {
        Store st = server.store();
        synchronized (st) {
            for (Store.Msg m : st.msgs.values()) {
                if (m.content.contains(content)) return true;
            }
        }
        return false;
    }

    @Test
    public void postsPlainMessageToMyWall() {
        signInOnly("ann", "ann-pass");
        // Action 0 with scope "public" and type "u" is the plain post to the signed-in user's own
        // wall.
        Intent i = postIntent(0, "public", "u", false);
        UIMessagePost post = Robolectric.buildActivity(UIMessagePost.class, i).setup().get();
        ((EditText) post.findViewById(R.id.messageEditText)).setText("Hello from the phone");
        post.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("Hello from the phone")));
        // Besides storing the message, a successful send also closes the composer.
        assertTrue(waitFor(post::isFinishing));
    }

    @Test
    public void postFromGroupWallLandsOnTheGroup() {
        signInOnly("ann", "ann-pass");
        // what the group wall's arc menu hands on (UIGroupScreen.ShareDelayTimer): group name, its subject name, "g"
        UIMessagePost post = Robolectric.buildActivity(UIMessagePost.class,
                postIntent(0, "Mobile Team", "Mobile Team", "public", "g", false)).setup().get();
        ((EditText) post.findViewById(R.id.messageEditText)).setText("Standup moved to 10");
        post.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("Standup moved to 10")));
        // A group post is stored with exactly one subject, the group's subject id, so the user's
        // own wall is not tagged as well.
        assertEquals(java.util.List.of(Store.GROUP_SUBJECT + 201), stored("Standup moved to 10").subjects);
    }

    /** Types into the composer, picks the row with this text in the list the typing opens, and returns that list's intent. */
    private static Intent pickFromList(UIMessagePost post, EditText editor, String typed, String row) {
        // Clearing first makes nextStartedActivity return the list opened by this typing and not
        // something started earlier.
        clearStartedActivities();
        type(editor, typed);
        Intent pick = nextStartedActivity();
        UIListWithSearch list = Robolectric.buildActivity(UIListWithSearch.class, pick).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.showPeopleList);
        // A one-element array lets the waitFor lambda record the row index it finds, since a
        // lambda cannot assign a local variable.
        int[] at = {-1};
        // The list may not have its rows yet, so this waits until the row shows; rowWith returns
        // -1 while it is missing, which keeps the condition false.
        assertTrue(waitFor(() -> (at[0] = rowWith(rows, row)) >= 0));
        // Clicks the row with the view, position and id the adapter itself supplies, as a real tap
        // would.
        rows.performItemClick(rows.getAdapter().getView(at[0], null, rows), at[0], rows.getAdapter().getItemId(at[0]));
        // Hands the list's result back to the composer under the same intent, as if the list had
        // been started for a result and had just finished.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        return pick;
    }

    @Test
    public void mentionPickedFromTheListLandsInTextAndMessage() {
        signInOnly("ann", "ann-pass");
        UIMessagePost post = Robolectric.buildActivity(UIMessagePost.class, postIntent(0, "public", "u", false)).setup().get();
        EditText editor = (EditText) post.findViewById(R.id.messageEditText);
        // Typing "@bo" opens the people list with the text after the at sign, "bo", as its search
        // term.
        Intent pick = pickFromList(post, editor, "Thanks @bo", "Bob Brown");
        assertEquals(UIListWithSearch.class.getName(), pick.getComponent().getClassName());
        assertEquals("bo", pick.getStringExtra("charSearch"));
        // The editor shows the picked name in plain form, with no at sign and a trailing space,
        // while the stored rich text below keeps the mention as user 2.
        assertEquals("Thanks Bob Brown ", editor.getText().toString());
        // the photo / gallery / file / location / link bar stays for the rest of the post
        assertEquals(View.VISIBLE, post.findViewById(R.id.inlineActionBar).getVisibility());
        post.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("Thanks")));
        assertEquals("Thanks @[User:2|Bob Brown]", stored("Thanks").rich.trim());
    }

    @Test
    public void hashtagPickedFromTheListLandsWithOneHash() {
        signInOnly("ann", "ann-pass");
        UIMessagePost post = Robolectric.buildActivity(UIMessagePost.class, postIntent(0, "public", "u", false)).setup().get();
        EditText editor = (EditText) post.findViewById(R.id.messageEditText);
        // Typing after a hash opens the same list with type "hashtag"; picking "#kickoff" after
        // "#ki" must replace the partial tag so the result is not "##kickoff".
        assertEquals("hashtag", pickFromList(post, editor, "Recap of the #ki", "#kickoff").getStringExtra("type"));
        assertEquals("Recap of the #kickoff ", editor.getText().toString());
        assertEquals(View.VISIBLE, post.findViewById(R.id.inlineActionBar).getVisibility());
        post.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("Recap of the")));
        assertEquals("Recap of the #kickoff", stored("Recap of the").content.trim());
    }

    @Test
    public void replyWithAMentionPickedFromTheList() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        View[] row = new View[1];
        // The wall loads after sign-in, so this waits until the row is there; the one-element
        // array carries the row out of the lambda.
        assertTrue(waitFor(() -> (row[0] = wallRow(main, "Quarterly planning starts next week")) != null));
        clearStartedActivities();
        // The row's reply area opens the thread screen; the queue is cleared just before so the
        // next started intent is that screen.
        row[0].findViewById(R.id.replycontainer).performClick();
        Intent open = nextStartedActivity();
        assertEquals(UIReplyScreen.class.getName(), open.getComponent().getClassName());
        UIReplyScreen thread = Robolectric.buildActivity(UIReplyScreen.class, open).setup().get();
        // The reply bar is built after the screen's setup, so the test waits until the field is
        // set.
        assertTrue(waitFor(() -> thread.replyPostBar != null));
        // The add-comment button is tapped before the reply bar's message editor is used.
        thread.replyPostBar.findViewById(R.id.addCommentButton).performClick();
        EditText box = (EditText) thread.replyPostBar.findViewById(R.id.messageEditText);
        clearStartedActivities();
        type(box, "Agreed @bo");
        Intent pick = nextStartedActivity();
        assertEquals(UIListWithSearch.class.getName(), pick.getComponent().getClassName());
        UIListWithSearch list = Robolectric.buildActivity(UIListWithSearch.class, pick).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.showPeopleList);
        int[] at = {-1};
        assertTrue(waitFor(() -> (at[0] = rowWith(rows, "Bob Brown")) >= 0));
        rows.performItemClick(rows.getAdapter().getView(at[0], null, rows), at[0], rows.getAdapter().getItemId(at[0]));
        shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("Agreed Bob Brown ", box.getText().toString());
        thread.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("Agreed")));
        Store.Msg reply = stored("Agreed");
        // The rich text is passed as the assertion message so a failure shows what was actually
        // stored; only its ending is checked.
        assertTrue(reply.rich, reply.rich.endsWith("Agreed @[User:2|Bob Brown]"));
        // The reply's parentId must point at the message whose row was tapped.
        assertEquals("Quarterly planning starts next week", server.store().msgs.get(reply.parentId).content);
    }

    /** The wall's row showing the text, or null. */
    private static View wallRow(MainActivity main, String text) {
        // The wall fragment has no view until it has been created, and the method returns null
        // until then so waitFor can retry.
        android.support.v4.app.Fragment wall = main.getSupportFragmentManager().findFragmentByTag("UIMYWALLMESSAGES");
        if (wall == null || wall.getView() == null) return null;
        ListView list = (ListView) wall.getView().findViewById(android.R.id.list);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh with no recycled view, so rows below the visible area are
            // searched too.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder sb = new StringBuilder();
            collect(row, sb);
            if (sb.toString().contains(text)) return row;
        }
        return null;
    }

    private static int rowWith(ListView rows, String text) {
        // The adapter check runs on every pass, so a list with no adapter yet gives -1 instead of
        // throwing.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            StringBuilder sb = new StringBuilder();
            collect(row, sb);
            if (sb.toString().contains(text)) return i;
        }
        return -1;
    }

    private static void collect(View v, StringBuilder sb) {
        // Every TextView, which includes buttons and editors, adds its text and one space; a
        // toolbar of labels "A" and "B" therefore yields "A B " with a trailing space, which the
        // exact-match assertions below rely on.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof android.view.ViewGroup) {
            // Children are visited depth-first in layout order, so the text comes out in the order
            // the views are laid out.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void photoLocationAndLinkReachTheServer() throws Exception {
        // The location button only reads a fix when fine location has been granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Field helper = LocationHelper.class.getDeclaredField("sharedInstance");
        helper.setAccessible(true);
        // Clears LocationHelper's static sharedInstance so an instance left by an earlier test is
        // not reused and the helper is built against the shadowed location manager set up below.
        helper.set(null, null);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7755);
        here.setLongitude(-122.4180);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled and given a last known fix of 37.7755, -122.4180, which the
        // stored message's latitude is later checked against to within 0.0001.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        signInOnly("ann", "ann-pass");
        UIMessagePost post = Robolectric.buildActivity(UIMessagePost.class, postIntent(0, "public", "u", false)).setup().get();
        EditText editor = (EditText) post.findViewById(R.id.messageEditText);
        editor.setText("Our picnic spot https://example.com/park");
        editor.requestFocus();
        assertEquals(View.VISIBLE, post.findViewById(R.id.inlineActionBar).getVisibility());
        LinearLayout carried = (LinearLayout) post.findViewById(R.id.attachmentContainer);
        // The link button turns the URL typed in the text into the first attachment chip.
        post.findViewById(R.id.composerLinkButton).performClick();
        assertTrue(waitFor(() -> carried.getChildCount() == 1));
        // The location is not counted in the attachment container; the count stays at one until
        // the photo arrives.
        post.findViewById(R.id.composerLocationButton).performClick();
        clearStartedActivities();
        // With external storage mounted, the gallery button opens the media chooser instead of
        // stopping.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        post.findViewById(R.id.composerGalleryButton).performClick();
        assertEquals(HomeFragmentActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        File photo = new File(post.getCacheDir(), "park.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7});
        // Sends the chooser's "lNc_imageSelectedAction" broadcast with the path list under "list",
        // standing in for a pick in the chooser; setPackage keeps the broadcast within the app.
        post.sendBroadcast(new Intent("lNc_imageSelectedAction").setPackage(post.getPackageName())
                .putStringArrayListExtra("list", new ArrayList<>(List.of(photo.getPath()))));
        // The photo becomes the second chip, after the link.
        assertTrue(waitFor(() -> carried.getChildCount() == 2));
        post.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("Our picnic spot")));
        Store st = server.store();
        // The lock is held while reading the message's links, latitude and file records together.
        synchronized (st) {
            Store.Msg m = stored("Our picnic spot");
            assertEquals("https://example.com/park", m.links.get(0).get("url"));
            assertEquals(37.7755, m.lat, 0.0001);
            assertEquals("park.png", st.files.get(m.files.get(0)).name);
        }
    }

    /** Taps the tablet main screen's arc menu open, then its plain-post item (3 of 5), and opens the composer it starts. */
    private static UITabletMessagePost tabletPostFromArcMenu(TabletMainActivity main) {
        SpecialMenu menu = null;
        // The loop keeps the last SpecialMenu child it meets.
        for (int i = 0; i < main.arcMenuContainer.getChildCount(); i++) {
            if (main.arcMenuContainer.getChildAt(i) instanceof SpecialMenu) menu = (SpecialMenu) main.arcMenuContainer.getChildAt(i);
        }
        float d = menu.getResources().getDisplayMetrics().density;
        // The menu's centre sits 32dp in from its bottom-right corner and its items lie on a
        // radius of the shorter side less 58dp; for a 400 by 400 pixel menu at density 2 that
        // gives cx = cy = 336 and r = 284.
        float cx = menu.getWidth() - 32 * d, cy = menu.getHeight() - 32 * d, r = Math.min(menu.getWidth(), menu.getHeight()) - 58 * d;
        clearStartedActivities();
        // The first tap at the centre opens the menu, and the second lands on the item at an angle
        // of 3π/8; in the example above it falls at x = 336 − 284·0.383 ≈ 227 and y = 336 −
        // 284·0.924 ≈ 74.
        tap(menu, cx, cy);
        tap(menu, cx - r * (float) Math.cos(Math.PI * 3 / 8), cy - r * (float) Math.sin(Math.PI * 3 / 8));
        // The queue was cleared before the taps, so this is the composer the menu item started.
        return Robolectric.buildActivity(UITabletMessagePost.class, nextStartedActivity()).setup().get();
    }

    private static void tap(View v, float x, float y) {
        // A down and an up at the same point with zero timestamps counts as a tap, not a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The tablet composer's view with this id outside its file chips (view_file_attachment_container repeats the composer's ids). */
    private static View composerView(View v, int id) {
        // The id is checked before the file-container test, so that container itself can still be
        // found by its own id.
        if (v.getId() == id) return v;
        // The subtree of fileAssetContainerForMessagePost is never searched, so ids repeated
        // inside file chips cannot shadow the composer's own views.
        if (v.getId() == R.id.fileAssetContainerForMessagePost || !(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = composerView(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The xlarge-land qualifier makes signIn open the tablet main screen, which the cast below
     * needs.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    @SuppressWarnings("unchecked")
    public void tabletPostShowsPhotoFileAndLinkBeforeSendingThem() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        // Storage permission and a mounted card are needed before the gallery and file pickers
        // will open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UITabletMessagePost post = tabletPostFromArcMenu(main);
        View root = post.getWindow().getDecorView();
        StringBuilder tools = new StringBuilder();
        collect((View) composerView(root, R.id.assetButtonContainer).getParent(), tools);
        // The trailing space comes from collect, which adds one after every label.
        assertEquals("Photo File Mention Location Link Private ", tools.toString());
        // Tapping the attach button opens the photo panel, whose labels are checked next.
        composerView(root, R.id.assetButtonContainer).performClick();
        StringBuilder panel = new StringBuilder();
        collect(composerView(root, R.id.layoutForTakephoto), panel);
        assertEquals("Camera Video Gallery Close ", panel.toString());
        composerView(root, R.id.chooseFromGalleryButton).performClick();
        assertEquals(HomeFragmentActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        File photo = new File(post.getCacheDir(), "lunch.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7});
        post.sendBroadcast(new Intent("lNc_imageSelectedAction").setPackage(post.getPackageName())
                .putStringArrayListExtra("list", new ArrayList<>(List.of(photo.getPath()))));
        // The PDF is written at the top of external storage, where the file explorer opening below
        // can list it.
        File doc = new File(Environment.getExternalStorageDirectory(), "menu.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), new byte[] {1, 2, 3});
        composerView(root, R.id.fileSelContainer).performClick();
        Intent pick = nextStartedActivity();
        UIAndroidExplorerScreen explorer = Robolectric.buildActivity(UIAndroidExplorerScreen.class, pick).setup().get();
        // The adapter is assumed to be an ArrayAdapter of file names, so the unchecked cast is why
        // warnings are suppressed on this test.
        int at = ((ArrayAdapter<String>) explorer.getListView().getAdapter()).getPosition("menu.pdf");
        explorer.getListView().performItemClick(null, at, at);
        // The explorer's result is handed back to the composer under the picker's intent, as with
        // the mention list.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        composerView(root, R.id.linkContainer).performClick();
        ((EditText) composerView(root, R.id.linkEditText)).setText("https://example.com/lunch");
        composerView(root, R.id.okFromLink).performClick();
        ViewGroup preview = (ViewGroup) composerView(root, R.id.linkHorizontalScrollView);
        // The link preview appears after the OK tap, so this waits for it to have children and be
        // shown.
        assertTrue(waitFor(() -> preview.getChildCount() > 0 && preview.isShown()));
        assertTrue(composerView(root, R.id.gallery).isShown()); // the photo's thumbnail
        assertTrue(((ViewGroup) composerView(root, R.id.fileAssetContainerForMessagePost)).getChildAt(0).isShown()); // the file's chip
        // Sends the broadcast the check-in screen sends, with address and coordinates, so the
        // location is set without opening that screen.
        post.sendBroadcast(new Intent("com.tibco.tibbr.android.GETLOCATIONADDRESS").setPackage(post.getPackageName()) // as the check-in screen sends it
                .putExtra("userLocation", "1 Market Street").putExtra("latitude", 37.79).putExtra("longitude", -122.39));
        // Runs the work the broadcast queued on the main thread, so the location line is laid out
        // before its height is read.
        ShadowLooper.idleMainLooper();
        assertTrue(composerView(root, R.id.userLocationTextForReplyPost).getHeight() > 0); // the place line gets room below the attachments
        ((EditText) composerView(root, R.id.reply_tibMsg)).setText("Lunch plans from the tablet");
        composerView(root, R.id.gallery).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A touch that starts on the thumbnail and ends in a cancel, as when a parent takes over a
        // drag, must not leave the send button disabled.
        composerView(root, R.id.gallery).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0)); // a drag the post area takes over
        assertTrue(post.findViewById(R.id.newMessagePostButton).isEnabled());
        tap(post.findViewById(R.id.newMessagePostButton), 5, 5);
        assertTrue(waitFor(() -> hasMessage("Lunch plans from the tablet")));
        Store st = server.store();
        synchronized (st) {
            Store.Msg m = stored("Lunch plans from the tablet");
            assertEquals("https://example.com/lunch", m.links.get(0).get("url"));
            // Both attachments are sent, in the order they were added: the photo first, then the
            // PDF.
            assertEquals(2, m.files.size());
            assertEquals("lunch.png", st.files.get(m.files.get(0)).name);
            assertEquals("menu.pdf", st.files.get(m.files.get(1)).name);
        }
    }

    @Test
    public void convertsPostIntoQuestion() {
        signInOnly("ann", "ann-pass");
        Store st = server.store();
        Store.Msg plain = new Store.Msg();
        // The message is inserted under the store's lock, like the other writes and reads of the
        // store here.
        synchronized (st) {
            plain.userId = 1;
            plain.content = "Anyone knows the wifi password";
            st.insert(plain, null, System.currentTimeMillis());
        }
        // The count is taken before converting, so the test can show that converting updates the
        // message rather than adding a new one.
        int count = st.msgs.size();
        Message2 draft = new Message2();
        draft.id = plain.id;
        draft.content = plain.content;
        // what the row's "convert to question" action hands on (MessageBundleHelper)
        UIQueryMessagePost.pendingMessages.put(draft.id, draft);
        Intent i = postIntent(4, "public", "u", false).putExtra("convertToQuery", true).putExtra("messageId", draft.id);
        UIQueryMessagePost ask = Robolectric.buildActivity(UIQueryMessagePost.class, i).setup().get();
        assertEquals("Anyone knows the wifi password", ((EditText) ask.findViewById(R.id.messageEditText)).getText().toString());
        ((EditText) ask.findViewById(R.id.queryTitleEditText)).setText("Wifi password?");
        ask.findViewById(R.id.newMessagePostButton).performClick();
        // The wait is on the stored object itself, which the conversion changes in place, and the
        // type is read under the lock.
        assertTrue(waitFor(() -> { synchronized (st) { return "query".equals(plain.type); } }));
        assertEquals("Wifi password?", plain.queryTitle);
        assertEquals(count, st.msgs.size());
    }

    @Test
    public void asksQuestionWithTitle() {
        signInOnly("ann", "ann-pass");
        Intent i = postIntent(4, "public", "u", false);
        // Action 4 opens the question composer rather than the plain one.
        assertEquals(UIQueryMessagePost.class.getName(), i.getComponent().getClassName());
        UIQueryMessagePost ask = Robolectric.buildActivity(UIQueryMessagePost.class, i).setup().get();
        ((EditText) ask.findViewById(R.id.queryTitleEditText)).setText("Where is the build server?");
        ((EditText) ask.findViewById(R.id.messageEditText)).setText("It moved last week");
        ask.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("It moved last week")));
        Store st = server.store();
        synchronized (st) {
            Store.Msg q = null;
            // Unlike stored, this loop keeps the last matching message.
            for (Store.Msg m : st.msgs.values()) if (m.content.contains("It moved last week")) q = m;
            assertEquals("query", q.type);
            assertEquals("Where is the build server?", q.queryTitle);
        }
    }

    @Test
    public void questionWithoutTitleIsNotSent() {
        signInOnly("ann", "ann-pass");
        UIQueryMessagePost ask = Robolectric.buildActivity(UIQueryMessagePost.class, postIntent(4, "public", "u", false)).setup().get();
        ((EditText) ask.findViewById(R.id.messageEditText)).setText("No title here");
        ask.findViewById(R.id.newMessagePostButton).performClick();
        // The result is ignored on purpose; the wait only gives a send the chance to happen before
        // the test checks that none did.
        waitFor(() -> hasMessage("No title here"));
        assertFalse(hasMessage("No title here"));
        // The composer stays open so the user can add the missing title.
        assertFalse(ask.isFinishing());
    }

    @Test
    public void sharedLinkFromAnotherAppIsPosted() {
        signInOnly("ann", "ann-pass");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/story");
        // The share entry screen is only set up, not kept; what matters is the posting screen it
        // starts with the shared text.
        Robolectric.buildActivity(UIDecideShareScreen.class, send).setup();
        Intent next = nextStartedActivity();
        assertEquals(UISharePostingScreen.class.getName(), next.getComponent().getClassName());
        UISharePostingScreen share = Robolectric.buildActivity(UISharePostingScreen.class, next).setup().get();
        // Sending with no edits posts the shared link as it arrived.
        share.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("https://example.com/story")));
    }

    @Test
    public void photoPickedInTheShareScreenShowsAsAnAttachment() throws Exception {
        signInOnly("ann", "ann-pass");
        Robolectric.buildActivity(UIDecideShareScreen.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/beach")).setup();
        UISharePostingScreen share = Robolectric.buildActivity(UISharePostingScreen.class, nextStartedActivity()).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        share.findViewById(R.id.composerGalleryButton).performClick();
        assertEquals(HomeFragmentActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        File photo = new File(share.getCacheDir(), "beach.png");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        share.sendBroadcast(new Intent("lNc_imageSelectedAction").setPackage(share.getPackageName())
                .putStringArrayListExtra("list", new ArrayList<>(List.of(photo.getPath()))));
        // The broadcast is handled on the main looper, so it is run before the chip count is
        // checked.
        ShadowLooper.idleMainLooper();
        ViewGroup attached = share.findViewById(R.id.attachmentContainer);
        // Exactly one chip is shown, for the picked photo.
        assertEquals(1, attached.getChildCount());
        assertTrue(attached.isShown());
    }

    @Test
    public void shareScreenWithNothingSharedCancels() {
        signInOnly("ann", "ann-pass");
        // The intent carries an action but no text or stream extra, so there is nothing to share.
        Intent send = new Intent(RuntimeEnvironment.getApplication(), UISharePostingScreen.class)
                .setAction(Intent.ACTION_SEND);
        UISharePostingScreen share = Robolectric.buildActivity(UISharePostingScreen.class, send).setup().get();
        share.findViewById(R.id.cancelMessageButton).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void reportsProblemWithDefaultSettings() {
        signInOnly("ann", "ann-pass");
        UiReportAProblemScreen s = Robolectric.buildActivity(UiReportAProblemScreen.class).setup().get();
        ((EditText) s.findViewById(R.id.reportAProblemMessageEditText)).setText("Sync is slow");
        s.findViewById(R.id.reportAProblemSendButton).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> problem(st, "Sync is slow") != null));
        // With no log file written, the report is stored with no "file" entry.
        assertEquals(null, problem(st, "Sync is slow").get("file"));
    }

    private static java.util.Map<String, Object> problem(Store st, String desc) {
        synchronized (st) {
            // Descriptions are matched exactly, not by substring, and the first report in the list
            // wins.
            for (java.util.Map<String, Object> p : st.problems) if (desc.equals(p.get("desc"))) return p;
        }
        return null;
    }

    @Test
    public void reportsProblemWithTheLog() throws Exception {
        signInOnly("ann", "ann-pass");
        UiReportAProblemScreen s = Robolectric.buildActivity(UiReportAProblemScreen.class).setup().get();
        // the app's log (AppLogger writes it while debug logging is on)
        java.nio.file.Files.writeString(new java.io.File(s.getExternalFilesDir(null), "log").toPath(), "E/Tibbr: boom\n");
        ((EditText) s.findViewById(R.id.reportAProblemMessageEditText)).setText("The app crashes on start");
        s.findViewById(R.id.reportAProblemSendButton).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> problem(st, "The app crashes on start") != null));
        // The stored size equals the 14 bytes written, so the log went out whole.
        assertEquals(14, problem(st, "The app crashes on start").get("size"));
    }
}
