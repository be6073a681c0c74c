/*
 * Robolectric tests drive the app's subject screens against the stub server's Store. Each test
 * signs in, builds or opens an activity from an Intent, clicks views, waits for a condition, then
 * checks on-screen text or the Store. Conditions that read the Store inside waitFor hold the
 * Store's monitor while they read. Tests that change seeded Store data, such as removing a
 * subject, clearing owners, adding files or switching a feature, copy the old state first and put
 * it back in a finally block so later tests see the seed. The private helpers open a subject wall,
 * flatten view text, confirm the latest dialog and open the wall's Actions drawer.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.MessageBundleHelper;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.SearchItem;
import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.controllers.UIShowAssetsList;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.controllers.UICreateSubject;
import com.tibco.tibbr.android.controllers.UIRecommendSubject;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UISubjectNearByMeListTab;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.UISubjectFollowersTab;
import android.widget.EditText;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.stubserver.Store;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Browse subjects, subject wall, follow/unfollow, pause, VIP, create and edit, recommend, subjects near me (list). */
public class SubjectsTest extends TibbrTestCase {

    /**
     * Builds the subject wall with the subject's id in the "subjectId" extra and runs it through
     * setup(), which creates, starts and resumes it. Its content can arrive after this returns, so
     * callers wait on the header or lists.
     */
    private static UISubjectWallScreen openWall(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UISubjectWallScreen.class);
        i.putExtra("subjectId", id);
        return Robolectric.buildActivity(UISubjectWallScreen.class, i).setup().get();
    }

    /**
     * Flattens every text under v, adapter rows included, into one string so a test can check for
     * a name with contains. For example, a row holding "Android" and "3" gives "Android | 3 | ".
     */
    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    /**
     * Picks a person, a group and a second person for a private message, removes the second
     * person's bubble and posts. It then checks that the group's subject, Store.GROUP_SUBJECT +
     * 201, was added to the message and that Store.PERSONAL + 2 was not.
     */
    @Test
    public void removingTheLaterOfTwoPeoplePickedAroundAGroupSharesWithThePersonLeft() throws Exception {
        signInOnly("ann", "ann-pass");
        Store st = server.store();
        Store.Msg m;
        synchronized (st) {
            // get() throws if no seeded message has this content. The Message2 goes into
            // MessageBundleHelper.bundleCache under the message id, which the activity is opened
            // with below together with fromview "MESSAGEBUNDLEHELPER".
            m = st.msgs.values().stream().filter(x -> x.content.equals("Can we meet tomorrow?")).findFirst().get();
            // the private message as the thread's Add people action hands it on
            MessageBundleHelper.bundleCache.put(m.id, new Message2(new org.json.JSONObject(st.message(m, st.users.get(1), -1)), RuntimeEnvironment.getApplication()));
        }
        // Copied because m.subjects is changed in place by the post, and the finally block needs
        // the old list to restore it.
        java.util.List<Integer> before = new java.util.ArrayList<>(m.subjects);
        UIAddToMessageSubject add = Robolectric.buildActivity(UIAddToMessageSubject.class, new Intent().putExtra("fromview", "MESSAGEBUNDLEHELPER").putExtra("messageId", m.id)).setup().get();
        // Each name is typed as its first three letters, so "Mobile Team" becomes "Mob" and "Dave"
        // becomes "Dav". substring(0, 3) needs names of at least three characters.
        for (String name : new String[]{"Bob", "Mobile Team", "Dave"}) { // a person, a group, a person
            ((EditText) add.findViewById(R.id.search)).setText(name.substring(0, 3));
            ListView results = add.findViewById(R.id.searchListView);
            // A one-element array, because the lambda cannot assign a local. The condition stores
            // the index of the first result whose caption holds the full name. The assignment
            // inside the return always gives true once a match is found.
            int[] pos = {-1};
            assertTrue(waitFor(() -> {
                for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
                    if (((SearchItem) results.getAdapter().getItem(i)).caption.contains(name)) {
                        return (pos[0] = i) >= 0;
                    }
                }
                return false;
            }));
            // Clicks the row by position with a null view and id 0. That row becomes a bubble in
            // the selected list.
            results.performItemClick(null, pos[0], 0);
        }
        ViewGroup bubbles = add.findViewById(R.id.SelectedBubbleLayout);
        // Removes Dave by clicking the res view of each bubble whose text contains "Dave".
        // Children without that view are skipped by the null check.
        for (int i = 0; i < bubbles.getChildCount(); i++) {
            View b = bubbles.getChildAt(i).findViewById(R.id.res);
            if (b != null && ((TextView) b).getText().toString().contains("Dave")) {
                b.performClick();
            }
        }
        // The finally block puts back the message's subjects even when an assertion fails, since
        // the same seeded message is shared with other tests.
        try {
            add.findViewById(R.id.postButton).performClick(); // shared: Bob as "2.p", the group as its id
            assertTrue(waitFor(() -> { synchronized (st) { return m.subjects.contains(Store.GROUP_SUBJECT + 201); } }));
            assertFalse(m.subjects.contains(Store.PERSONAL + 2));
        } finally {
            synchronized (st) {
                m.subjects.clear();
                m.subjects.addAll(before);
            }
        }
    }

    @Test
    public void subjectWallShowsHeaderAndItsMessages() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(102);
        assertTrue(waitFor(() -> "Android".contentEquals(((TextView) wall.findViewById(R.id.nameHeaderBar)).getText())));
        assertTrue(waitFor(() -> text(wall.findViewById(R.id.fragment_container)).contains("Android build is green again")));
        assertTrue(wall.findViewById(R.id.editAction).getVisibility() != View.VISIBLE); // only an owner may edit
    }

    @Test
    public void subjectWallOpensFromALink() {
        signInOnly("ann", "ann-pass");
        // The Intent carries no "subjectId" extra. The header can only read "Android" if the wall
        // takes subject 102 from the link's path.
        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("com.tibco.tibbr.android://tibbr/Subject/102/Android"));
        // setClass points the view Intent at the wall explicitly, so Robolectric builds that
        // activity directly.
        i.setClass(RuntimeEnvironment.getApplication(), UISubjectWallScreen.class);
        UISubjectWallScreen wall = Robolectric.buildActivity(UISubjectWallScreen.class, i).setup().get();
        assertTrue(waitFor(() -> "Android".contentEquals(((TextView) wall.findViewById(R.id.nameHeaderBar)).getText())));
    }

    @Test
    public void subjectWallOpensForASubjectWithoutAnOwnerUser() {
        signInOnly("ann", "ann-pass");
        Store st = server.store();
        Store.Subject android = st.subjects.get(102);
        int owner = android.userId;
        // Copied before clear(), since clear() empties this same list and the finally block has to
        // add the owners back.
        java.util.List<Integer> owners = new java.util.ArrayList<>(android.owners);
        synchronized (st) { android.userId = 999; android.owners.clear(); } // its owner's account is gone
        try {
            UISubjectWallScreen wall = openWall(102);
            assertTrue(waitFor(() -> "Android".contentEquals(((TextView) wall.findViewById(R.id.nameHeaderBar)).getText())));
            assertFalse(wall.isFinishing());
            assertTrue(wall.findViewById(R.id.follow).hasOnClickListeners());
        } finally {
            synchronized (st) { android.userId = owner; android.owners.addAll(owners); }
        }
    }

    /** The wall's follower count, as a number. */
    private static String followers(android.app.Activity wall) {
        // Strips every non-digit, so "12 Followers" gives "12". It gives "" until the count has
        // loaded, which the follow test waits past before parsing.
        return ((TextView) wall.findViewById(R.id.followersCount)).getText().toString().replaceAll("\\D", "");
    }

    /** Taps the wall's Actions tile and waits for its drawer to open. */
    private static void openActions(UISubjectWallScreen wall) {
        // Clicks the Actions tile, found by its label text. The drawer must then be both opened
        // and shown before the actions inside it are used.
        assertTrue(waitFor(() -> PeopleTest.clickText(wall.findViewById(R.id.innerLayout), wall.getString(R.string.SubjectAction))));
        android.widget.SlidingDrawer drawer = (android.widget.SlidingDrawer) wall.findViewById(R.id.subjectActionSlidingDrawer);
        assertTrue(waitFor(() -> drawer.isOpened() && drawer.isShown()));
    }

    @Test
    public void followAndUnfollowSubjectFromItsWall() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(104);
        View follow = wall.findViewById(R.id.follow);
        // Waiting until the count is non-empty matters, because Integer.parseInt("") would throw a
        // NumberFormatException.
        assertTrue(waitFor(() -> follow.getVisibility() == View.VISIBLE && follow.hasOnClickListeners() && !followers(wall).isEmpty()));
        int before = Integer.parseInt(followers(wall));
        follow.performClick();
        clickDialogButton();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) { return st.subjects.get(104).subscribers.contains(1); } }));
        View unfollow = wall.findViewById(R.id.unfollow);
        assertTrue(waitFor(() -> unfollow.getVisibility() == View.VISIBLE));
        assertEquals(String.valueOf(before + 1), followers(wall));
        // pause from the Actions drawer: reachable, stored, and its refresh leaves the count as it is
        openActions(wall);
        View pause = wall.findViewById(R.id.pauseAction);
        assertTrue(pause.isShown());
        pause.performClick();
        clickDialogButton();
        assertTrue(waitFor(() -> { synchronized (st) { return st.subjects.get(104).paused.contains(1); } }));
        assertTrue(waitFor(() -> wall.findViewById(R.id.playAction).getVisibility() == View.VISIBLE));
        assertEquals(String.valueOf(before + 1), followers(wall));
        unfollow.performClick();
        clickDialogButton();
        assertTrue(waitFor(() -> { synchronized (st) { return !st.subjects.get(104).subscribers.contains(1); } }));
    }

    /**
     * Confirms the most recent AlertDialog that Robolectric tracked, by clicking its positive
     * button. It must follow a click that raises a confirmation, otherwise the showing check
     * fails.
     */
    private static void clickDialogButton() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void subjectsNearMeListsSubjectsAroundTheDevice() throws Exception {
        // LocationHelper.getInstance gives a shared helper. Its latitude and longitude are set
        // before callSubjectNearByMeScreen, so the list request is made with these coordinates.
        MainActivity main = (MainActivity) signIn("erin", "erin-pass");
        LocationHelper here = LocationHelper.getInstance(main);
        here.latitude = 37.7752;
        here.longitude = -122.4185;
        main.callSubjectNearByMeScreen();
        assertTrue(waitFor(() -> main.findViewById(android.R.id.tabhost) != null));
        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView list = PeopleTest.shownList(main, UISubjectNearByMeListTab.class, 1);
        // The list text doubles as the assertion message, so a failure shows what the list held.
        // The check expects "Lunch & Fun" listed and "Leadership" left out.
        assertTrue(text(list), text(list).contains("Lunch & Fun"));
        assertFalse(text(list).contains("Leadership"));
    }

    @Test
    public void subjectsMenuListsFollowedSubjects() throws Exception {
        MainActivity main = PeopleTest.openMenu("ann", R.string.subject_list_menu_title);
        // The wait needs both followed subjects, "Engineering" and "Leadership", in the list's
        // text.
        ListView list = PeopleTest.shownList(main, UISubjectFollowersTab.class, 2);
        assertTrue(text(list), waitFor(() -> text(list).contains("Engineering") && text(list).contains("Leadership")));
    }

    @Test
    public void directoryArrowOpensTheSubjectsChildren() throws Exception {
        // Phone layout: the subjects screen is opened from the menu before the shared directory
        // check runs.
        directoryArrowOpensChildren(PeopleTest.openMenu("ann", R.string.subject_list_menu_title));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void directoryArrowOpensTheSubjectsChildrenOnTheTablet() throws Exception {
        // Tablet configuration: the subjects entry is found by its menu label and clicked. The
        // test waits for the subjectListButton bar to show and read "Subjects" before the shared
        // directory check.
        android.support.v4.app.FragmentActivity main = (android.support.v4.app.FragmentActivity) signIn("ann", "ann-pass");
        View[] entry = new View[1];
        assertTrue(waitFor(() -> (entry[0] = StartTest.findMenuEntry(main, main.getString(R.string.subject_list_menu_title))) != null));
        entry[0].performClick();
        TextView bar = (TextView) main.findViewById(R.id.subjectListButton);
        assertTrue(waitFor(bar::isShown));
        assertEquals("Subjects", bar.getText().toString());
        directoryArrowOpensChildren(main);
    }

    /** In the subjects screen's directory tab, the arrow of Engineering's row shows and lists its child subject. */
    private static void directoryArrowOpensChildren(android.support.v4.app.FragmentActivity main) {
        // Selects tab 1 and scans the directory fragment's laid-out rows, not its adapter, for the
        // row named "Engineering", then takes that row's subjectChildren arrow. After the click,
        // the list must show "Android" and no longer "Leadership".
        assertTrue(waitFor(() -> main.findViewById(android.R.id.tabhost) != null));
        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView[] list = new ListView[1];
        View[] arrow = new View[1];
        assertTrue(waitFor(() -> {
            list[0] = PeopleTest.find(main.getSupportFragmentManager().getFragments(), com.tibco.tibbr.android.controllers.UISubjectDirectoryTab.class);
            for (int i = 0; list[0] != null && i < list[0].getChildCount(); i++) {
                TextView name = (TextView) list[0].getChildAt(i).findViewById(R.id.bubbleName);
                if (name != null && "Engineering".contentEquals(name.getText())) arrow[0] = list[0].getChildAt(i).findViewById(R.id.subjectChildren);
            }
            return arrow[0] != null;
        }));
        // Shown with a non-zero width and height, so the arrow is laid out where a user could tap
        // it, not only marked visible.
        assertTrue(arrow[0].isShown() && arrow[0].getWidth() > 0 && arrow[0].getHeight() > 0);
        assertFalse(main.isFinishing());
        arrow[0].performClick();
        assertTrue(waitFor(() -> text(list[0]).contains("Android") && !text(list[0]).contains("Leadership")));
    }

    @Test
    public void aFailedSubscribeFromTheDirectoryTellsTheUser() throws Exception {
        MainActivity main = PeopleTest.openMenu("ann", R.string.subject_list_menu_title);
        assertTrue(waitFor(() -> main.findViewById(android.R.id.tabhost) != null));
        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView list = PeopleTest.shownList(main, com.tibco.tibbr.android.controllers.UISubjectDirectoryTab.class, 4);
        int lunch = 0;
        while (((com.tibco.tibbr.android.model.Subject2) list.getAdapter().getItem(lunch)).id != 104) lunch++;
        // getView with a null convertView builds a fresh row for that position, so its
        // actionButton can be clicked.
        View subscribe = list.getAdapter().getView(lunch, null, list).findViewById(R.id.actionButton);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        Store st = server.store();
        // A full copy, so the finally block can clear the map and put every subject back, 104
        // included.
        java.util.Map<Integer, Store.Subject> before = new java.util.LinkedHashMap<>();
        synchronized (st) { before.putAll(st.subjects); st.subjects.remove(104); } // the subject was removed meanwhile
        try {
            subscribe.performClick();
            assertTrue(waitFor(() -> main.getString(R.string.error_message_error_text).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        } finally {
            synchronized (st) { st.subjects.clear(); st.subjects.putAll(before); }
        }
    }

    @Test
    public void createsSubjectFromTheSubjectsScreen() throws Exception {
        MainActivity main = PeopleTest.openMenu("ann", R.string.subject_list_menu_title);
        View create = main.findViewById(R.id.createNewSubjectButton);
        assertTrue(waitFor(() -> create.getVisibility() == View.VISIBLE));
        // Cleared first, so PeopleTest.started sees the Intent raised by this click and not an
        // earlier one.
        clearStartedActivities();
        create.performClick();
        Intent i = PeopleTest.started(UICreateSubject.class);
        // The "screen" extra marks the create form as opened for a new subject, unlike the edit
        // test below.
        assertEquals(AppConstants.createSubjectKeyAction, i.getStringExtra("screen"));
        UICreateSubject c = Robolectric.buildActivity(UICreateSubject.class, i).setup().get();
        ((EditText) c.findViewById(R.id.editTextForName)).setText("robotics");
        ((EditText) c.findViewById(R.id.editTextForDisplayName)).setText("Robotics");
        ((EditText) c.findViewById(R.id.editTextForSubjectDescription)).setText("Robots and arms");
        c.findViewById(R.id.postButton).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) {
            // Scans every stored subject for the display name "Robotics", since the new subject's
            // id is not known in advance.
            for (Store.Subject x : st.subjects.values()) if ("Robotics".equals(x.displayName)) return true;
            return false; } }));
    }

    @Test
    public void ownerEditsSubjectFromItsWall() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(101);
        View edit = wall.findViewById(R.id.editAction);
        assertTrue(waitFor(() -> edit.getVisibility() == View.VISIBLE));
        openActions(wall);
        assertTrue(edit.isShown());
        clearStartedActivities();
        edit.performClick();
        Intent i = PeopleTest.started(UICreateSubject.class);
        assertEquals(AppConstants.editSubjectAction, i.getStringExtra("screen"));
        UICreateSubject c = Robolectric.buildActivity(UICreateSubject.class, i).setup().get();
        EditText name = (EditText) c.findViewById(R.id.editTextForDisplayName);
        assertEquals("Engineering", name.getText().toString());
        name.setText("Engineering Team");
        c.findViewById(R.id.postButton).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) { return "Engineering Team".equals(st.subjects.get(101).displayName); } }));
    }

    @Test
    public void linksTabListsTheSubjectsLinks() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(101);
        // The tab is found by its label text, R.string.SubjectLinks, and its fragment must list
        // "Engineering handbook".
        assertTrue(waitFor(() -> PeopleTest.clickText(wall.findViewById(R.id.innerLayout), wall.getString(R.string.SubjectLinks))));
        assertTrue(waitFor(() -> text(wall.findViewById(R.id.fragment_container)).contains("Engineering handbook")));
    }

    @Test
    public void pagesTabListsTheSubjectsPages() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(105);
        // The tab labelled R.string.SubjectBookmarks on subject 105 must list "Roadmap".
        assertTrue(waitFor(() -> PeopleTest.clickText(wall.findViewById(R.id.innerLayout), wall.getString(R.string.SubjectBookmarks))));
        assertTrue(waitFor(() -> text(wall.findViewById(R.id.fragment_container)).contains("Roadmap")));
    }

    @Test
    public void vipFromTheSubjectWallIsStoredOnTheServer() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(104);
        View vip = wall.findViewById(R.id.vipSelectUnselectButton);
        assertTrue(waitFor(vip::isShown));
        vip.performClick();
        View add = wall.findViewById(R.id.addToVipButton);
        assertTrue(waitFor(add::isShown));
        add.performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) { return st.users.get(1).vipSubjects.contains(104); } }));
    }

    @Test
    public void recommendsSubjectToAPickedPerson() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(105);
        assertTrue(waitFor(() -> wall.findViewById(R.id.inviteButtom).getVisibility() == View.VISIBLE));
        openActions(wall);
        clearStartedActivities();
        wall.findViewById(R.id.inviteButtom).performClick();
        Intent i = PeopleTest.started(UIRecommendSubject.class);
        // -1 is the default, so a missing "subjectId" extra fails as -1 rather than 105.
        assertEquals(105, i.getIntExtra("subjectId", -1));
        UIRecommendSubject r = Robolectric.buildActivity(UIRecommendSubject.class, i).setup().get();
        ((EditText) r.findViewById(R.id.search)).setText("dav");
        ListView list = (ListView) r.findViewById(R.id.searchListView);
        assertTrue(waitFor(() -> list.isShown() && list.getAdapter() != null && text(list).contains("Dave")));
        // Picks the first result row after searching "dav". Posting must add user 4 to subject
        // 105's invited list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        r.findViewById(R.id.postButton).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) { return st.subjects.get(105).invited.contains(4); } }));
    }

    /** With the server's certificate validation on, a file opened from the subject's files downloads through the default HTTPS factory with its host-name check. */
    @Test
    public void subjectFileOpenedWithCertificateValidationOnKeepsTheHostNameCheck() throws Exception {
        // Turns the validate_ssl_certificate feature on and attaches a small PDF to message 13. It
        // then opens subject 101's assets list and clicks that file. Opening must start an
        // ACTION_VIEW Intent and leave the default HTTPS factory's verifier unchanged.
        java.util.Map<String, Object> validate = StartTest.feature("validate_ssl_certificate");
        Store st = server.store();
        Store.FileRes plan;
        synchronized (st) {
            validate.put("value", true);
            plan = st.addFile(4, "plan.pdf", "application/pdf", "%PDF-1.4".getBytes());
            st.attach(st.msgs.get(13), plan); // the release notes message of Engineering
        }
        try {
            signInOnly("ann", "ann-pass");
            Intent i = new Intent(RuntimeEnvironment.getApplication(), UIShowAssetsList.class);
            i.putExtra("controller", "TIBBR_SUBJECT_ASSETS");
            i.putExtra("id", 101);
            ListView list = Robolectric.buildActivity(UIShowAssetsList.class, i).setup().get().getListView();
            int[] pos = {-1};
            assertTrue(waitFor(() -> {
                for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                    // The instanceof check skips adapter items that are not attachments before
                    // fileName is read. pos keeps the last row named "plan.pdf".
                    if (list.getAdapter().getItem(p) instanceof Attachment && "plan.pdf".equals(((Attachment) list.getAdapter().getItem(p)).fileName)) pos[0] = p;
                }
                return pos[0] >= 0;
            }));
            clearStartedActivities();
            list.performItemClick(null, pos[0], 0);
            assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
            // assertSame checks object identity, so the process-wide default factory must still
            // hold the browser-compatible verifier constant itself.
            assertSame(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, SSLSocketFactory.getSocketFactory().getHostnameVerifier());
        } finally {
            // Reset in finally, so a failed assertion cannot leave the shared default factory with
            // another verifier for later tests.
            SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            synchronized (st) {
                validate.put("value", false);
                // Boxing picks remove(Object), so on a list the id is removed by value rather than
                // treated as an index.
                st.msgs.get(13).files.remove(Integer.valueOf(plan.id));
                st.files.remove(plan.id);
            }
        }
    }

    /** After a Yes on the certificate prompt, the phone preview of an Engineering post's image downloads it and leaves the default HTTPS factory's host-name check on. */
    @Test
    public void imageDownloadAfterTheCertificatePromptKeepsTheDefaultHostNameCheck() throws Exception {
        // Adds a message by user 1 in subject 101 with a one-byte PNG attached. It then opens the
        // message's thread, taps the image and downloads it from the preview with the certificate
        // flag set. The file must be saved and the default verifier unchanged.
        Store st = server.store();
        Store.Msg m = new Store.Msg();
        synchronized (st) {
            m.userId = 1;
            m.content = "Whiteboard after the design review";
            m.subjects.add(101);
            st.insert(m, null, System.currentTimeMillis());
            st.attach(m, st.addFile(1, "board.png", "image/png", new byte[] {1}));
        }
        try {
            MainActivity main = (MainActivity) signIn("ann", "ann-pass");
            // Set after sign-in and before the download, so the download runs with the flag that
            // the prompt's Yes keeps.
            AppSettings.setExceptionRaised(true); // what the Yes on the certificate prompt keeps
            ListView list = main.findViewById(android.R.id.list);
            int[] pos = {-1};
            // MessageTest.rowOf gives the message's row in the main list. A negative result keeps
            // the wait going.
            assertTrue(waitFor(() -> (pos[0] = MessageTest.rowOf(list.getAdapter(), m.id)) >= 0));
            clearStartedActivities();
            list.performItemClick(null, pos[0], 0);
            UIReplyScreen thread = Robolectric.buildActivity(UIReplyScreen.class, nextStartedActivity()).setup().get();
            clearStartedActivities();
            ((android.widget.AdapterView<?>) thread.getListView().getAdapter().getView(0, null, thread.getListView()).findViewById(R.id.gallery)).performItemClick(null, 0, 0);
            UIImagePreview preview = Robolectric.buildActivity(UIImagePreview.class, nextStartedActivity()).setup().get();
            preview.findViewById(R.id.downloadButton).performClick();
            java.io.File saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "tibbr/board.png");
            // File.length() is 0 both for a missing file and an empty one, so the wait ends only
            // once bytes are written.
            assertTrue(waitFor(() -> saved.length() > 0));
            assertSame(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, SSLSocketFactory.getSocketFactory().getHostnameVerifier());
        } finally {
            SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            AppSettings.setExceptionRaised(false);
            synchronized (st) {
                // Removes the attached files from the Store before the message, using the ids
                // still held in m.files.
                for (Integer f : m.files) st.files.remove(f);
                st.msgs.remove(m.id);
            }
        }
    }

    /** Texts of the views under v, lists included (their rows as the adapters make them). */
    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getAdapter().getCount(); i++) collect(l.getAdapter().getView(i, null, l), sb);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void aFailedFollowFromTheSubjectWallHidesTheOverlayAndTellsTheUser() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(104);
        View follow = wall.findViewById(R.id.follow);
        assertTrue(waitFor(() -> follow.getVisibility() == View.VISIBLE && follow.hasOnClickListeners()));
        Store st = server.store();
        java.util.Map<Integer, Store.Subject> before = new java.util.LinkedHashMap<>();
        synchronized (st) { before.putAll(st.subjects); st.subjects.remove(104); } // the subject was removed meanwhile
        try {
            follow.performClick();
            clickDialogButton();
            assertTrue(waitFor(() -> wall.getString(R.string.error_message_error_text).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
            assertEquals(View.GONE, wall.loadingContainer.getVisibility());
        } finally {
            synchronized (st) { st.subjects.clear(); st.subjects.putAll(before); }
        }
    }
}
