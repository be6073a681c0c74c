package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UICreateSubject;
import com.tibco.tibbr.android.controllers.UIRecommendSubject;
import com.tibco.tibbr.android.controllers.UISubjectNearByMeListTab;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.UISubjectFollowersTab;
import android.widget.EditText;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J45 browse subjects, J46 subject wall, J47 follow/unfollow, J48 create, J50 subjects near me (list). */
public class SubjectsTest extends TibbrTestCase {

    private static UISubjectWallScreen openWall(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UISubjectWallScreen.class);
        i.putExtra("subjectId", id);
        return Robolectric.buildActivity(UISubjectWallScreen.class, i).setup().get();
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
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
    public void followAndUnfollowSubjectFromItsWall() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(104);
        View follow = wall.findViewById(R.id.follow);
        assertTrue(waitFor(() -> follow.getVisibility() == View.VISIBLE && follow.hasOnClickListeners()));
        follow.performClick();
        clickDialogButton();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) { return st.subjects.get(104).subscribers.contains(1); } }));
        View unfollow = wall.findViewById(R.id.unfollow);
        assertTrue(waitFor(() -> unfollow.getVisibility() == View.VISIBLE));
        unfollow.performClick();
        clickDialogButton();
        assertTrue(waitFor(() -> { synchronized (st) { return !st.subjects.get(104).subscribers.contains(1); } }));
    }

    private static void clickDialogButton() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void subjectsNearMeListsSubjectsAroundTheDevice() throws Exception {
        MainActivity main = (MainActivity) signIn("erin", "erin-pass");
        LocationHelper here = LocationHelper.getInstance(main);
        here.latitude = 37.7752;
        here.longitude = -122.4185;
        main.callSubjectNearByMeScreen();
        assertTrue(waitFor(() -> main.findViewById(android.R.id.tabhost) != null));
        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView list = PeopleTest.shownList(main, UISubjectNearByMeListTab.class, 1);
        assertTrue(text(list), text(list).contains("Lunch & Fun"));
        assertFalse(text(list).contains("Leadership"));
    }

    @Test
    public void subjectsMenuListsFollowedSubjects() throws Exception {
        MainActivity main = PeopleTest.openMenu("ann", R.string.subject_list_menu_title);
        ListView list = PeopleTest.shownList(main, UISubjectFollowersTab.class, 2);
        assertTrue(text(list), waitFor(() -> text(list).contains("Engineering") && text(list).contains("Leadership")));
    }

    @Test
    public void createsSubjectFromTheSubjectsScreen() throws Exception {
        MainActivity main = PeopleTest.openMenu("ann", R.string.subject_list_menu_title);
        View create = main.findViewById(R.id.createNewSubjectButton);
        assertTrue(waitFor(() -> create.getVisibility() == View.VISIBLE));
        clearStartedActivities();
        create.performClick();
        Intent i = PeopleTest.started(UICreateSubject.class);
        assertEquals(AppConstants.createSubjectKeyAction, i.getStringExtra("screen"));
        UICreateSubject c = Robolectric.buildActivity(UICreateSubject.class, i).setup().get();
        ((EditText) c.findViewById(R.id.editTextForName)).setText("robotics");
        ((EditText) c.findViewById(R.id.editTextForDisplayName)).setText("Robotics");
        ((EditText) c.findViewById(R.id.editTextForSubjectDescription)).setText("Robots and arms");
        c.findViewById(R.id.postButton).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) {
            for (Store.Subject x : st.subjects.values()) if ("Robotics".equals(x.displayName)) return true;
            return false; } }));
    }

    @Test
    public void ownerEditsSubjectFromItsWall() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(101);
        View edit = wall.findViewById(R.id.editAction);
        assertTrue(waitFor(() -> edit.getVisibility() == View.VISIBLE));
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
        assertTrue(waitFor(() -> PeopleTest.clickText(wall.findViewById(R.id.innerLayout), wall.getString(R.string.SubjectLinks))));
        assertTrue(waitFor(() -> text(wall.findViewById(R.id.fragment_container)).contains("Engineering handbook")));
    }

    @Test
    public void pagesTabListsTheSubjectsPages() {
        signInOnly("ann", "ann-pass");
        UISubjectWallScreen wall = openWall(105);
        assertTrue(waitFor(() -> PeopleTest.clickText(wall.findViewById(R.id.innerLayout), wall.getString(R.string.SubjectBookmarks))));
        assertTrue(waitFor(() -> text(wall.findViewById(R.id.fragment_container)).contains("Roadmap")));
    }

    @Test
    public void recommendsSubjectToAPickedPerson() {
        signInOnly("ann", "ann-pass");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UIRecommendSubject.class).putExtra("userId", 1).putExtra("subjectId", 105);
        UIRecommendSubject r = Robolectric.buildActivity(UIRecommendSubject.class, i).setup().get();
        ((EditText) r.findViewById(R.id.search)).setText("dav");
        ListView list = (ListView) r.findViewById(R.id.searchListView);
        assertTrue(waitFor(() -> list.isShown() && list.getAdapter() != null && text(list).contains("Dave")));
        list.performItemClick(list.getChildAt(0), 0, 0);
        r.findViewById(R.id.postButton).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) { return st.subjects.get(105).invited.contains(4); } }));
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
}
