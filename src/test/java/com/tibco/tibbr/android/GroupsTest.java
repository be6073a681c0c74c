/*
 * Robolectric tests for groups: the phone menu's group list, a group's wall on phone and tablet,
 * following a group, and an owner deleting one. Each test signs in, then either drives the UI or
 * builds the group screen straight from an Intent that carries a groupId extra. Confirm dialogs
 * are answered through ShadowAlertDialog, and results are read back from the stub server's store
 * under its lock. shows searches a view tree for visible text and is also called from outside this
 * class.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIGroupFollowingTab;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessagePost;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Group lists, a group's wall, following a group. */
public class GroupsTest extends TibbrTestCase {

    @Test
    public void groupsMenuListsGroupsAndOpensOne() throws Exception {
        // Shared helpers from PeopleTest open the side menu on the group list and return its shown
        // list.
        MainActivity main = PeopleTest.openMenu("carol", R.string.group_list_menu_title);
        ListView list = PeopleTest.shownList(main, UIGroupFollowingTab.class, 1);
        // The first list item must be the group with id 201.
        assertEquals(201, ((Subject) list.getAdapter().getItem(0)).id);
        // Cleared so that the next started activity is the one the row click launches.
        clearStartedActivities();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent group = nextStartedActivity();
        assertEquals(UIGroupScreen.class.getName(), group.getComponent().getClassName());
        // -1 as the default means a missing extra fails the check rather than matching by chance.
        assertEquals(201, group.getIntExtra("groupId", -1));
    }

    @Test
    public void groupWallShowsTheGroupAndFollowsIt() throws Exception {
        // Signs in without opening the main screen, so the group screen can be built directly from
        // its own Intent.
        signInOnly("ann", "ann-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIGroupScreen.class);
        intent.putExtra("groupId", 202);
        UIGroupScreen screen = Robolectric.buildActivity(UIGroupScreen.class, intent).setup().get();
        // The header view may not exist yet, so the null check comes first. contentEquals compares
        // the CharSequence without converting it.
        assertTrue(waitFor(() -> screen.findViewById(R.id.nameHeaderBar) != null
                && "Book Club".contentEquals(((TextView) screen.findViewById(R.id.nameHeaderBar)).getText())));
        // The follow control shows only after the group has loaded, hence the wait.
        assertTrue(waitFor(() -> screen.findViewById(R.id.follow).getVisibility() == View.VISIBLE));
        assertTrue(screen.findViewById(R.id.delete).getVisibility() != View.VISIBLE); // only an owner may delete
        screen.findViewById(R.id.follow).performClick();
        // Following asks for confirmation first. The positive button is what sends the follow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Read under the store lock on each poll, until group 202 lists follower 1.
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                return server.store().groups.get(202).followers.contains(1);
            }
        }));
    }

    /**
     * Depth-first search. A TextView matches only if isShown is true for it, meaning it and every
     * ancestor are visible, and its text contains the given substring.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        // False when neither this view nor any descendant shows the text.
        return false;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletGroupWallShowsTheGroup() throws Exception {
        // Signs in without the phone main screen. The tablet screen is built directly instead.
        signInOnly("ann", "ann-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIGroupTabletScreen.class);
        intent.putExtra("groupId", 201);
        UIGroupTabletScreen screen = Robolectric.buildActivity(UIGroupTabletScreen.class, intent).setup().get();
        // The whole decor view is searched, because the name may appear in any part of the tablet
        // layout.
        assertTrue(waitFor(() -> shows(screen.getWindow().getDecorView(), "Mobile Team")));
        clearStartedActivities();
        screen.bindView(3, null); // the arc menu's plain-post item
        // The Intent that the arc menu item started is used to build the post screen itself.
        UITabletMessagePost post = Robolectric.buildActivity(UITabletMessagePost.class, nextStartedActivity()).setup().get();
        assertFalse(shows(post.getWindow().getDecorView(), "Private")); // a group's post screen hides the lock, and its label with it
    }

    @Test
    public void ownerDeletesTheGroup() throws Exception {
        // A group made just for this test, with user id 2 set both as ownerId and in owners.
        Store.Group old = new Store.Group();
        old.id = 203;
        old.ownerId = 2;
        old.name = "Old Team";
        old.owners.add(2);
        synchronized (server.store()) {
            server.store().groups.put(203, old); // a group of its own, so that the other tests keep theirs
        }
        // The account signed in here is the one the test expects to see the delete control as
        // owner.
        signInOnly("bob", "bob-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIGroupScreen.class);
        intent.putExtra("groupId", 203);
        UIGroupScreen screen = Robolectric.buildActivity(UIGroupScreen.class, intent).setup().get();
        // Waits for the view to exist and to become visible, which happens only once ownership is
        // known.
        assertTrue(waitFor(() -> screen.findViewById(R.id.delete) != null && screen.findViewById(R.id.delete).getVisibility() == View.VISIBLE));
        screen.findViewById(R.id.delete).performClick();
        // The delete goes through a confirmation dialog, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // old is the object placed in the store, so its deleted flag shows whether the server
        // handled the delete.
        assertTrue(waitFor(() -> {
            synchronized (server.store()) {
                return old.deleted;
            }
        }));
    }
}
