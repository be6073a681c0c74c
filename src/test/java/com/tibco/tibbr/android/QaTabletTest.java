/*
 * Robolectric tests drive the tablet main screen in an extra-large landscape configuration after
 * signing in through the base-class helpers, then click menu entries and icons and check the
 * resulting fragments, views and server state. A class-wide setup runs a shell script that starts
 * a local chat server before any test. The chat test keeps its service controller in a field, and
 * the per-test cleanup destroys it. The notifications test removes one feature from the shared
 * server store under its lock and puts it back in a finally block, so later tests see the store as
 * before.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tibco.tibbr.android.chat.ConnectionService;
import com.tibco.tibbr.android.controllers.UIChatRosterScreen;
import com.tibco.tibbr.android.controllers.tablet.OwnersSpecialisedScreenPhone;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationScreen;
import com.tibco.tibbr.android.feed.Notification2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Tablet screens that had no tablet test: the chat roster from the tablet menu, the notifications dialog. */
@Config(qualifiers = "xlarge-land")
public class QaTabletTest extends TibbrTestCase {
    /**
     * Only the chat test assigns this; in the other tests it stays null, which is why the cleanup
     * checks it first.
     */
    private ServiceController<ConnectionService> chatService;

    @BeforeClass
    public static void startChatServer() throws Exception {
        // waitFor blocks until the shell process ends, and any exit status other than zero fails
        // the whole class before a test runs.
        assertEquals(0, new ProcessBuilder("bash", "stubs/chat/start-prosody.sh").inheritIO().start().waitFor());
    }

    @After
    public void stopChatService() {
        if (chatService != null) {
            // Ends the service lifecycle so its connection does not carry into the next test.
            chatService.destroy();
        }
    }

    @Test
    public void chatEntryShowsTheRosterAndKeepsTheMenuButtonReachable() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("bob", "bob-pass");
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.setConnectionServer("127.0.0.1"); // prosody, whatever port the stand-in's HTTPS uses
        Intent i = new Intent(app, ConnectionService.class);
        // The service is built and started by hand with no flags and start id 1, because
        // Robolectric does not run services from intents by itself.
        chatService = Robolectric.buildService(ConnectionService.class, i).create().startCommand(0, 1);
        // Registering the binder makes the app's later bindService calls for this component
        // receive this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class), chatService.get().onBind(i));
        // The menu entry is waited for only after the chat login completes.
        assertTrue(waitFor(chatService.get()::isUserLoggedIn));
        assertTrue(waitFor(() -> StartTest.findMenuEntry(main, "Chat") != null));
        StartTest.menuEntry(main, "Chat").performClick();
        // Runs the posted work from the click so the roster fragment is attached before it is
        // looked up by tag.
        ShadowLooper.idleMainLooper();

        UIChatRosterScreen roster = (UIChatRosterScreen) main.getSupportFragmentManager().findFragmentByTag("UICHAT");
        ListView list = roster.getView().findViewById(android.R.id.list);
        // Polls until the adapter is set and holds exactly four rows; the roster fills in
        // asynchronously.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
        // the chat status button sits in the title bar beside the menu button, not over it
        View menuButton = main.findViewById(R.id.menuBarContainer);
        View status = main.findViewById(R.id.newMessagePostButton);
        assertEquals(View.VISIBLE, status.getVisibility());
        // A left edge at or right of the menu's right edge means the two views do not overlap
        // horizontally.
        assertTrue(status.getLeft() >= menuButton.getRight());
    }

    @Test
    public void ownersListClosesOnLogout() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        // The extra is an empty list, so the owners screen opens with no rows.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OwnersSpecialisedScreenPhone.class).putExtra("key", new java.util.ArrayList<>());
        OwnersSpecialisedScreenPhone owners = Robolectric.buildActivity(OwnersSpecialisedScreenPhone.class, i).setup().get();
        assertFalse(owners.isFinishing());
        // The owners activity is built separately from the main screen, so the assert checks that
        // logging out from main also finishes it.
        TibbrUtils.logout(main); // from the main screen, which the list was opened over
        ShadowLooper.idleMainLooper();
        assertTrue(owners.isFinishing());
    }

    @Test
    public void bellOpensTheNotificationsDialogWhereFollowingAnInvitedSubjectReachesTheServer() throws Exception {
        Object feature;
        synchronized (server.store()) { // a server without user communities: the bell opens the dialog
            // get() throws if no feature has that name, so the store must contain it for the test
            // to start.
            feature = server.store().features.stream().filter(f -> "user_community_url".equals(f.get("name"))).findFirst().get();
            server.store().features.remove(feature);
        }
        try {
            TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
            assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
            main.findViewById(R.id.notificationIcon).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            TabletUINotificationScreen dialog = (TabletUINotificationScreen) main.getSupportFragmentManager().findFragmentByTag("notificationdialog");
            ListView list = dialog.getListView();
            // A one-element array lets the lambda record the found row; -1 means not found yet.
            int[] row = {-1};
            assertTrue(waitFor(() -> {
                // Each poll re-reads the adapter, and the loop keeps the last matching row rather
                // than the first.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    Object o = list.getAdapter().getItem(i);
                    if (o instanceof Notification2 && "subject_invitations".equals(((Notification2) o).listType)) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }));
            // The row view is made straight from the adapter with no recycled view, and its accept
            // button is clicked.
            list.getAdapter().getView(row[0], null, list).findViewById(R.id.acceptAction).performClick();
            assertTrue(waitFor(() -> {
                synchronized (server.store()) {
                    // Read under the store lock because the server updates subscribers on its own
                    // threads.
                    return server.store().subjects.get(104).subscribers.contains(1);
                }
            }));
        } finally {
            synchronized (server.store()) {
                // Runs even when the test fails; the map is the same object taken out above.
                server.store().features.add((java.util.Map<String, Object>) feature);
            }
        }
    }
}
