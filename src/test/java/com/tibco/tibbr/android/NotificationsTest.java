/*
 * Drives the notification list, the unread-count polling, the background badge alarm and the
 * home-screen widget under Robolectric against the stub server, asserting both on views and on the
 * server's Store. Tests change the Store only inside synchronized (store) blocks, and some put
 * back what they changed in finally blocks. Asynchronous results are awaited with waitFor, either
 * on views or, through onServer, on Store state read under the same lock. Alarms are set off by
 * hand through fireAlarm, which finds the scheduled PendingIntent aimed at a receiver class and
 * sends it.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UICommunitiesNotificationTab;
import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UINotificationScreen;
import com.tibco.tibbr.android.controllers.UINotificationTab;
import com.tibco.tibbr.android.controllers.UIPrivateMessagesScreen;
import com.tibco.tibbr.android.controllers.helpers.AlarmReceiver;
import com.tibco.tibbr.android.controllers.helpers.NotificationCountPolling;
import com.tibco.tibbr.android.model.Notification2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.widget.NotificationWidgetFactory;
import com.tibco.tibbr.android.widget.UpdateWidgetService;
import com.tibco.tibbr.android.widget.WidgetProvider;
import com.tibco.tibbr.android.widget.WidgetService;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Notifications list, invitations and requests, polling and badges, home-screen widget. */
public class NotificationsTest extends TibbrTestCase {

    /**
     * Returns the first adapter position holding a Notification2 whose type matches exactly (a
     * null type matches only a null type) and, when status is non-null, whose status equals it; a
     * null status accepts any status. Rows that are not Notification2 are skipped, and -1 means no
     * match. Example: indexOf(a, null, "unread") finds the first untyped notification that is
     * unread.
     */
    private static int indexOf(ListAdapter a, String type, String status) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof Notification2 && (type == null ? ((Notification2) o).type == null : type.equals(((Notification2) o).type))
                    && (status == null || status.equals(((Notification2) o).status))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts Notification2 rows by type with the same null-matches-only-null rule as indexOf,
     * ignoring status; countOf(a, null) therefore counts only untyped notifications, not
     * invitation or request rows.
     */
    private static int countOf(ListAdapter a, String type) {
        int n = 0;
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            n += o instanceof Notification2 && (type == null ? ((Notification2) o).type == null : type.equals(((Notification2) o).type)) ? 1 : 0;
        }
        return n;
    }

    /**
     * Builds and sets up the notification screen, then waits until its adapter holds both a
     * subscription_requests row and an untyped row, so callers index into an adapter whose
     * invitation part and notification part have both loaded.
     */
    private static ListView openNotifications() {
        ListView list = Robolectric.buildActivity(UINotificationScreen.class).setup().get().getListView();
        assertTrue(waitFor(() -> list.getAdapter() != null && indexOf(list.getAdapter(), "subscription_requests", null) >= 0
                && indexOf(list.getAdapter(), null, null) >= 0));
        return list;
    }

    /**
     * Evaluates cond while holding the Store's monitor, so each check never interleaves with other
     * code that holds the same lock; true once cond holds, false if waitFor gives up.
     */
    private static boolean onServer(BooleanSupplier cond) {
        Store st = server.store();
        return waitFor(() -> {
            synchronized (st) {
                return cond.getAsBoolean();
            }
        });
    }

    /** Fires the scheduled alarm whose PendingIntent targets the given receiver, as the AlarmManager would. */
    private static void fireAlarm(Class<?> receiver) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            // Alarms with no PendingIntent are skipped; for the rest the shadow hands back the
            // intent the PendingIntent was created with, whose component names the target
            // receiver.
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) {
                // Only the first matching alarm is sent; sending the PendingIntent delivers its
                // broadcast to the receiver as the system would when the alarm goes off.
                a.operation.send();
                return;
            }
        }
        // Failing here, instead of returning quietly, keeps a test from passing when the app
        // scheduled no alarm for that receiver.
        throw new AssertionError("no alarm for " + receiver.getName());
    }

    /** Bob likes one of ann's messages on the server; returns ann's unread count. */
    private static int bobLikesAnnsMessage() {
        Store st = server.store();
        synchronized (st) {
            // Each call adds one more like notification from user 2 to user 1 on message 16, so
            // calling it fifteen times leaves fifteen of them.
            st.notify(1, st.users.get(2), "like", "liked", st.msgs.get(16));
            // Read under the same lock as the insert, so the returned count already includes the
            // note just added.
            return st.unreadNotes(st.users.get(1));
        }
    }

    @Test
    public void notificationScreenListsInvitationsThenNotificationsAndMarksOneRead() {
        // Gives ann at least one unread untyped notification before she signs in, so indexOf(a,
        // null, "unread") below finds a row.
        bobLikesAnnsMessage();
        signInOnly("ann", "ann-pass");
        ListView list = openNotifications();
        ListAdapter a = list.getAdapter();
        assertTrue(indexOf(a, "subject_invitations", null) >= 0);
        assertTrue(indexOf(a, "subscription_requests", null) >= 0);
        assertTrue(indexOf(a, "user_community_invitations", null) >= 0);
        int unread = indexOf(a, null, "unread");
        String id = ((Notification2) a.getItem(unread)).id;
        // getView with no convertView builds a fresh row for that position; its read button must
        // mark the same note read on the server, which is matched by comparing the numeric server
        // id as a string with the client's string id.
        a.getView(unread, null, list).findViewById(R.id.readButton).performClick();
        assertTrue(onServer(() -> server.store().notes.stream().anyMatch(n -> String.valueOf(n.id).equals(id) && n.read)));
    }

    @Test
    public void aNotificationWithTwoLinksShowsBothLinks() {
        Store st = server.store();
        Store.Note note;
        synchronized (st) {
            // Adds a note whose text holds two link markups joined by " and "; the finally block
            // removes it so later tests see the original notes.
            note = st.note(1, 2, "comment", "see @[Link:\"{\"type\":\"Link\",\"title\":\"First\",\"url\":\"http://a.example/1\"}\"]"
                    + " and @[Link:\"{\"type\":\"Link\",\"title\":\"Second\",\"url\":\"http://b.example/2\"}\"]");
        }
        try {
            signInOnly("ann", "ann-pass");
            ListAdapter a = openNotifications().getAdapter();
            Notification2 shown = null;
            for (int i = 0; i < a.getCount(); i++) {
                // Matches on the note's id as a string; if several rows matched, the last one
                // would be kept.
                if (a.getItem(i) instanceof Notification2 && String.valueOf(note.id).equals(((Notification2) a.getItem(i)).id)) {
                    shown = (Notification2) a.getItem(i);
                }
            }
            assertNotNull(shown);
            // Both link titles must appear as element content, >First< and >Second<, with the
            // plain " and " still between them, so each link is rendered on its own; the formatted
            // text is the failure message.
            assertTrue(shown.formattedText, shown.formattedText.contains(">First<") && shown.formattedText.contains(" and ")
                    && shown.formattedText.contains(">Second<"));
        } finally {
            synchronized (st) {
                st.notes.remove(note);
            }
        }
    }

    @Test
    public void aMessageLinkEndingInItsIdOpensTheMessage() {
        signInOnly("ann", "ann-pass");
        // Clearing first makes nextStartedActivity return the activity launched by the loading
        // screen rather than one left from sign-in.
        clearStartedActivities();
        // The last path segment of the deep link, 16, must reach the started activity as its int
        // messageId extra; 0 is the default if it is missing.
        Robolectric.buildActivity(UINotificationPostLoadingScreen.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("com.tibco.tibbr.android://tibbr/Message/16"))).setup();
        assertEquals(16, nextStartedActivity().getIntExtra("messageId", 0));
    }

    @Test
    public void bellOpensMeAndCommunitiesTabs() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        assertTrue(waitFor(() -> AppSettings.hasCommunities() && main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
        main.findViewById(R.id.notificationIcon).performClick();
        // Runs the transaction queued by the bell click now, so the notification fragment can be
        // found by its tag on the next line.
        main.getSupportFragmentManager().executePendingTransactions();
        UINotificationTab tabs = (UINotificationTab) main.getSupportFragmentManager().findFragmentByTag("notificationFragment");
        // The first child fragment is taken as the Me tab; its list must come to show an untyped
        // notification.
        ListView me = tabs.getChildFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
        assertTrue(waitFor(() -> me.getAdapter() != null && indexOf(me.getAdapter(), null, null) >= 0));

        ((TabHost) tabs.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Switching to tab 1 adds the communities fragment, which is then picked out by type
        // rather than by its position among the child fragments.
        tabs.getChildFragmentManager().executePendingTransactions();
        UICommunitiesNotificationTab communities = (UICommunitiesNotificationTab) tabs.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UICommunitiesNotificationTab).findFirst().get();
        ListView list = communities.getListView();
        // With the fixture data ann's communities list shows exactly one row.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
    }

    @Test
    public void aRecycledCommunityRowShowsAndOpensItsOwnCommunity() throws Exception {
        Store st = server.store();
        Map<String, Object> design = st.communities.get(1);
        Object unread;
        synchronized (st) {
            // Two unread items in community 1 make the list show a second row; put returns the old
            // value, which the finally block puts back.
            unread = design.put("unread", 2L);
        }
        try {
            MainActivity main = (MainActivity) signIn("ann", "ann-pass");
            assertTrue(waitFor(() -> AppSettings.hasCommunities() && main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
            main.findViewById(R.id.notificationIcon).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            UINotificationTab tabs = (UINotificationTab) main.getSupportFragmentManager().findFragmentByTag("notificationFragment");
            ((TabHost) tabs.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
            tabs.getChildFragmentManager().executePendingTransactions();
            ListView list = ((UICommunitiesNotificationTab) tabs.getChildFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof UICommunitiesNotificationTab).findFirst().get()).getListView();
            assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
            // Scrolling hands the first row's view back to the list for the second community.
            View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
            // The row built from the first row's recycled view must end with the second
            // community's name; a view that kept the first community's text would fail here.
            assertTrue(((TextView) row.findViewById(R.id.notificationMessage4)).getText().toString().endsWith("Design Guild"));
            row.findViewById(R.id.notificationGoText).performClick();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // The prompt raised from the recycled row must name the same community, so its click
            // target is rebound along with its text.
            assertTrue(shadowOf(prompt).getMessage().toString().contains("Design Guild"));
            prompt.dismiss();
        } finally {
            synchronized (st) {
                design.put("unread", unread);
            }
        }
    }

    @Test
    public void scrollingToTheEndLoadsOlderNotifications() throws Exception {
        // Fifteen like notifications are more than one page: the first load shows exactly ten
        // untyped rows, and scrolling must bring more.
        for (int i = 0; i < 15; i++) {
            bobLikesAnnsMessage();
        }
        signInOnly("ann", "ann-pass");
        ListView list = openNotifications();
        assertTrue(waitFor(() -> countOf(list.getAdapter(), null) == 10));
        // The user reaches the last row: the list reports it to its scroll listener.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        // mOnScrollListener is private in AbsListView, so the listener the screen installed is
        // read by reflection and called directly.
        f.setAccessible(true);
        // With total rows, first visible total - 3 and three visible rows puts the last row on
        // screen: for 13 rows that is rows 10, 11 and 12.
        int total = list.getAdapter().getCount();
        ((AbsListView.OnScrollListener) f.get(list)).onScroll(list, total - 3, 3, total);
        assertTrue(waitFor(() -> countOf(list.getAdapter(), null) > 10));
    }

    @Test
    public void acceptingFollowerRequestMakesDaveAFollower() {
        signInOnly("ann", "ann-pass");
        ListView list = openNotifications();
        int i = indexOf(list.getAdapter(), "follower_requests", null);
        // Accepting the follower_requests row must empty user 1's followerRequests and put user 1
        // among user 4's idols, so user 4 follows ann.
        list.getAdapter().getView(i, null, list).findViewById(R.id.acceptAction).performClick();
        assertTrue(onServer(() -> server.store().users.get(1).followerRequests.isEmpty()));
        assertTrue(onServer(() -> server.store().users.get(4).idols.contains(1)));
    }

    @Test
    public void rejectingSubjectInvitationClearsIt() {
        signInOnly("ann", "ann-pass");
        ListView list = openNotifications();
        int i = indexOf(list.getAdapter(), "subject_invitations", null);
        // Rejecting must remove user 1 from subject 104's invited set without adding her to its
        // subscribers.
        list.getAdapter().getView(i, null, list).findViewById(R.id.rejectAction).performClick();
        assertTrue(onServer(() -> !server.store().subjects.get(104).invited.contains(1)));
        assertTrue(onServer(() -> !server.store().subjects.get(104).subscribers.contains(1)));
    }

    /** Bob posts on the server, privately to ann or on his own wall; returns the last post's id. */
    private static int bobPosts(boolean... privs) {
        Store st = server.store();
        synchronized (st) {
            Store.Msg m = null;
            // Each flag adds one message by user 2: a private one in subject PERSONAL + 1, a
            // public one in PERSONAL + 2; the insert time is now, so later posts sort newer.
            for (boolean priv : privs) {
                m = new Store.Msg();
                m.userId = 2;
                m.content = priv ? "Private note to Ann" : "Bob's news";
                m.priv = priv;
                m.subjects.add(Store.PERSONAL + (priv ? 1 : 2));
                st.insert(m, null, System.currentTimeMillis());
            }
            // Only the id of the last message inserted is returned; it is read after insert has
            // stored the message.
            return m.id;
        }
    }

    /** A reply of the user to the thread, posted on the server; returns its id. */
    private static int replies(int user, int thread) {
        Store st = server.store();
        synchronized (st) {
            Store.Msg m = new Store.Msg();
            m.userId = user;
            m.content = "A reply";
            // Passing the thread's message as parent makes this a reply in that thread; m.id is
            // read only after insert.
            st.insert(m, st.msgs.get(thread), System.currentTimeMillis());
            return m.id;
        }
    }

    @Test
    public void pollingAlarmShowsUnreadCountOnMainScreen() throws Exception {
        // The badge must later show exactly this count of ann's unread notes, taken right after
        // bob's like.
        String unread = String.valueOf(bobLikesAnnsMessage());
        Store st = server.store();
        MainActivity activity = (MainActivity) signIn("ann", "ann-pass");
        // My Wall, shown on sign-in, is read; then bob, one of ann's VIPs, sends her a private post and posts on his own wall
        assertTrue(onServer(() -> st.users.get(1).lastReadId == AppSettings.getMessageId()));
        // One private post to ann, then one post on bob's wall; news is the wall post's id because
        // it is inserted last.
        int news = bobPosts(true, false);
        fireAlarm(NotificationCountPolling.class);
        TextView count = activity.findViewById(R.id.notificationCountButton);
        // The poll must make the badge visible with the server's unread-note count as its text.
        assertTrue(waitFor(() -> count.getVisibility() == View.VISIBLE && unread.equals(count.getText().toString())));
        // the menu, opened after the poll, shows the count of new wall messages beside My Wall
        assertTrue(waitFor(() -> AppSettings.getMyWallUnreadMessage() > 0
                && activity.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null
                && activity.getSupportFragmentManager().findFragmentByTag("UI_MENU").getView() != null));
        // Clicking the menu bar shows the menu so its entries, and their count views, can be read.
        activity.findViewById(R.id.menuBarContainer).performClick();
        TextView wallCount = StartTest.menuEntry(activity, activity.getString(R.string.filter_my_wall_menu_title))
                .findViewById(R.id.countTextView);
        assertEquals(View.VISIBLE, wallCount.getVisibility());
        assertEquals(String.valueOf(AppSettings.getMyWallUnreadMessage()), wallCount.getText().toString());
        // and the counts of new private posts and of new posts of ann's VIPs beside Private and VIP
        TextView privateCount = StartTest.menuEntry(activity, activity.getString(R.string.private_post_menu_title))
                .findViewById(R.id.countTextView);
        TextView vipCount = StartTest.menuEntry(activity, activity.getString(R.string.vip_post_menu_title))
                .findViewById(R.id.countTextView);
        assertEquals(View.VISIBLE, privateCount.getVisibility());
        assertEquals(String.valueOf(AppSettings.getPrivateCountMenu()), privateCount.getText().toString());
        assertEquals(View.VISIBLE, vipCount.getVisibility());
        assertEquals(String.valueOf(AppSettings.getVipCountMenu()), vipCount.getText().toString());
        // opening Private clears its count, and the next poll leaves it cleared
        int[] polled = {-1, -1, -1};
        // Listens for the in-app broadcast that carries the counts the poll computed, so the test
        // reads them without going through the menu.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                polled[0] = intent.getIntExtra("pCount", -1);
                polled[1] = intent.getIntExtra("wCount", -1);
                polled[2] = intent.getIntExtra("vCount", -1);
            }
        }, new IntentFilter("com.tibco.tibbr.inAppNotification"));
        // The Private entry is clicked, then its list must show at least one post before the next
        // poll runs.
        assertTrue(waitFor(() -> PeopleTest.clickText(activity.getSupportFragmentManager().findFragmentByTag("UI_MENU").getView(),
                activity.getString(R.string.private_post_menu_title))));
        PeopleTest.shownList(activity, UIPrivateMessagesScreen.class, 1);
        fireAlarm(NotificationCountPolling.class);
        assertTrue(waitFor(() -> polled[0] == 0));
        // opening My Wall again reads bob's news: the next poll clears its count, and bob's next post counts 1
        assertTrue(waitFor(() -> PeopleTest.clickText(activity.getSupportFragmentManager().findFragmentByTag("UI_MENU").getView(),
                activity.getString(R.string.filter_my_wall_menu_title))));
        // Opening My Wall must move ann's last read id on the server up to bob's wall post, the
        // newest message so far.
        assertTrue(onServer(() -> st.users.get(1).lastReadId == news));
        fireAlarm(NotificationCountPolling.class);
        assertTrue(waitFor(() -> polled[1] == 0));
        bobPosts(false);
        fireAlarm(NotificationCountPolling.class);
        // bob's one new wall post since that read is the only news, so wCount is 1, and the menu
        // then shows "1".
        assertTrue(waitFor(() -> polled[1] == 1));
        activity.findViewById(R.id.menuBarContainer).performClick();
        assertEquals("1", ((TextView) StartTest.menuEntry(activity, activity.getString(R.string.filter_my_wall_menu_title))
                .findViewById(R.id.countTextView)).getText().toString());
        // carol replies to bob's older post: reading the wall up to her reply reads that thread, so neither My Wall nor VIP counts it
        int reply = replies(3, 4);
        assertTrue(waitFor(() -> PeopleTest.clickText(activity.getSupportFragmentManager().findFragmentByTag("UI_MENU").getView(),
                activity.getString(R.string.filter_my_wall_menu_title))));
        assertTrue(onServer(() -> st.users.get(1).lastReadId == reply));
        // Without this reset, the wait below could pass on the wCount of 1 left from the earlier
        // poll.
        polled[1] = -1;
        fireAlarm(NotificationCountPolling.class);
        assertTrue(waitFor(() -> polled[1] >= 0));
        // Neither My Wall nor VIP counts the reply, because the last read id already covers it.
        assertEquals(0, polled[1]);
        assertEquals(0, polled[2]);
        // ann's own reply to dave's post moves it up, but is no news to her
        replies(1, 13);
        polled[1] = -1;
        fireAlarm(NotificationCountPolling.class);
        assertTrue(waitFor(() -> polled[1] >= 0));
        assertEquals(0, polled[1]);
        // nor is her reply in carol's private thread or in her VIP bob's thread news on Private or VIP
        replies(1, 6);
        replies(1, 4);
        // Reset so the wait sees this poll's pCount rather than the earlier 0.
        polled[0] = -1;
        fireAlarm(NotificationCountPolling.class);
        assertTrue(waitFor(() -> polled[0] >= 0));
        assertEquals(0, polled[0]);
        assertEquals(0, polled[2]);
        // After her own reply, thread 6 must still read as read for user 1.
        assertTrue(onServer(() -> "read".equals(st.message(st.msgs.get(6), st.users.get(1), 0).get("states"))));
        // another user's reply to a post that ann started is news: My Wall counts both, and the post reads unread
        replies(2, 1);
        replies(5, 10);
        fireAlarm(NotificationCountPolling.class);
        assertTrue(waitFor(() -> polled[1] == 2));
        activity.findViewById(R.id.menuBarContainer).performClick();
        assertEquals("2", ((TextView) StartTest.menuEntry(activity, activity.getString(R.string.filter_my_wall_menu_title))
                .findViewById(R.id.countTextView)).getText().toString());
        assertTrue(onServer(() -> "unread".equals(st.message(st.msgs.get(1), st.users.get(1), 0).get("states"))));
    }

    @Test
    public void backgroundBadgeAlarmPostsStatusBarNotification() throws Exception {
        bobLikesAnnsMessage();
        // The activity is set up and then paused, so when AlarmReceiver fires the app is not in
        // the foreground and the count has to surface as a status-bar notification.
        Robolectric.buildActivity(MainActivity.class, signInOnly("ann", "ann-pass")).setup().pause();
        fireAlarm(AlarmReceiver.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
    }

    @Test
    public void signedOutWidgetAsksToLogIn() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a widget of WidgetProvider with the shadow AppWidgetManager and returns its
        // id; nobody is signed in in this test.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // Adding it sends the enable broadcast (the empty state shows); the update broadcast follows.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // With no signed-in user the login prompt must be visible and the list gone.
        View shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.widgetPleaseLogin).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.widgetListView).getVisibility());
    }

    @Test
    public void widgetListsLatestNotificationsAndOpensTheMessage() {
        // notifications is static and may still hold another test's list; clearing it makes the
        // wait below see only this test's load.
        UpdateWidgetService.notifications = null;
        signInOnly("ann", "ann-pass");
        Application app = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // Creating the widget starts UpdateWidgetService; the recorded intent is checked, then the
        // service is created and run by hand with start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpdateWidgetService.class, service).create().startCommand(0, 1);
        assertTrue(waitFor(() -> UpdateWidgetService.notifications != null && !UpdateWidgetService.notifications.isEmpty()));

        Intent listIntent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        NotificationWidgetFactory factory = (NotificationWidgetFactory) Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(listIntent);
        // The factory is driven as a widget host would: onCreate, then onDataSetChanged, before
        // getCount and getViewAt are read.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(UpdateWidgetService.notifications.size(), factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        // Applying the RemoteViews inflates a real view, so the rendered message text can be
        // checked.
        View v = row.apply(app, new FrameLayout(app));
        assertTrue(((TextView) v.findViewById(R.id.notificationMessage)).getText().length() > 0);
        // Loading the widget's list must leave user 1 with no unread notes on the server.
        assertTrue(onServer(() -> server.store().unreadNotes(server.store().users.get(1)) == 0));

        Notification2 first = UpdateWidgetService.notifications.get(0);
        // An OPEN_ACTION broadcast with the first notification's message id must start the post
        // loading screen.
        new WidgetProvider().onReceive(app, new Intent("OPEN_ACTION").putExtra("MESSAGE_ID", first.getMessageId()));
        Intent opened = nextStartedActivity();
        assertNotNull(opened);
        assertEquals(UINotificationPostLoadingScreen.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void widgetOfUserWithoutNotificationsStopsRefreshing() {
        UpdateWidgetService.notifications = null;
        // carol is signed in, and the widget's timestamp must end up showing something other than
        // the refreshing text; if it kept showing it, waitFor would time out.
        signInOnly("carol", "carol-pass");
        Application app = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        Robolectric.buildService(UpdateWidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String refreshing = app.getString(R.string.refreshing_text);
        assertTrue(waitFor(() -> !refreshing.equals(((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                .findViewById(R.id.widgetTimeStamp)).getText().toString())));
    }

    @Test
    public void removingTheWidgetStopsItsUpdateService() {
        signInOnly("ann", "ann-pass");
        Application app = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // The deleted broadcast names this widget's id; handling it must stop UpdateWidgetService,
        // seen as the next stopped service.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(UpdateWidgetService.class.getName(), stopped.getComponent().getClassName());
    }
}
