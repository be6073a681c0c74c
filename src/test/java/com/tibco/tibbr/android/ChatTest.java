/*
 * Tests the roster, chat status and one-to-one chat under Robolectric against a local prosody XMPP
 * server that a shell script starts once before the class. `annOnChat` signs a user in through the
 * app and uses the resulting auth token and client key as the password of a plain Smack
 * connection, which acts as the other party. `startChatService` runs the app's `ConnectionService`
 * and registers its binder so the app's screens bind to that same instance. The `ann` connection
 * and the static `chatService` are per-test resources that `closeAnn` disconnects and destroys
 * after every test, so each test starts without a live session.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.chat.ConnectionService;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIChatRosterScreen;
import com.tibco.tibbr.android.controllers.UIChatScreen;
import com.tibco.tibbr.android.controllers.UIChatSetStatusActivity;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.utilities.AppSettings;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Roster with presence, chat status, one-to-one chat, against prosody (stubs/chat). */
public class ChatTest extends TibbrTestCase {
    /**
     * Set by `annOnChat`; `closeAnn` disconnects it after each test.
     */
    private XMPPConnection ann;
    /**
     * Static so that the static `startChatService` can set it; `closeAnn` destroys it and clears
     * it to null.
     */
    private static ServiceController<ConnectionService> chatService;

    @BeforeClass
    public static void startChatServer() throws Exception {
        // Runs the start script with its output inherited; a non-zero exit fails the class before
        // any test runs.
        Process p = new ProcessBuilder("bash", "stubs/chat/start-prosody.sh").inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @After
    public void closeAnn() {
        if (ann != null) {
            ann.disconnect();
        }
        if (chatService != null) {
            chatService.destroy();
            chatService = null;
        }
    }

    /** Signs ann in through the app to get a session token, and logs her in with a plain Smack client. */
    private XMPPConnection annOnChat() throws Exception {
        signInOnly("ann", "ann-pass");
        // The XMPP password is an `auth-token` element and a `client-key` element filled from the
        // session that `signInOnly` just stored.
        String pass = "<auth-token>" + AppSettings.getAuthToken() + "</auth-token><client-key>" + AppSettings.getClientKey() + "</client-key>";
        ann = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "tibbr"));
        ann.connect();
        ann.login("ann", pass, "test");
        return ann;
    }

    /** Starts the chat service the way the app starts it and makes it bindable; waits for the XMPP login. */
    private static ConnectionService startChatService() {
        Application app = RuntimeEnvironment.getApplication();
        // prosody listens on 127.0.0.1:5222 whatever port the stand-in's HTTPS uses (the app takes the chat host from the server address)
        AppSettings.setConnectionServer("127.0.0.1");
        Intent i = new Intent(app, ConnectionService.class);
        // `startCommand(0, 1)` delivers flags 0 and start id 1 after `create`.
        chatService = Robolectric.buildService(ConnectionService.class, i).create().startCommand(0, 1);
        ConnectionService svc = chatService.get();
        // Registers the service's binder for its component, so `bindService` calls from the app's
        // activities get this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class), svc.onBind(i));
        assertTrue(waitFor(svc::isUserLoggedIn));
        return svc;
    }

    /**
     * Scans the roster cursor rows for `roster_loginname` equal to `login` and returns its
     * `roster_ptype`. It returns null while there is no adapter or no such row, which keeps waits
     * polling.
     */
    private static String presenceOf(ListView list, String login) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (login.equals(c.getString(c.getColumnIndex("roster_loginname")))) {
                return c.getString(c.getColumnIndex("roster_ptype"));
            }
        }
        return null;
    }

    @Test
    public void rosterListsPeopleAndShowsWhoComesOnline() throws Exception {
        XMPPConnection annConn = annOnChat();
        MainActivity main = (MainActivity) signIn("bob", "bob-pass");
        startChatService();
        main.callChatScreen();
        main.getSupportFragmentManager().executePendingTransactions();
        UIChatRosterScreen roster = (UIChatRosterScreen) main.getSupportFragmentManager().findFragmentByTag("UICHAT");
        ListView list = roster.getView().findViewById(android.R.id.list);
        // The login `ann` starts unavailable, and the roster must hold 4 rows.
        assertTrue(waitFor(() -> "unavailable".equals(presenceOf(list, "ann")) && list.getAdapter().getCount() == 4));

        Presence online = new Presence(Presence.Type.available);
        online.setTo("bob@tibbr");
        annConn.sendPacket(online);
        // An available presence sent to `bob@tibbr` must turn `ann`'s row available while the
        // count stays 4, so presence updates a row instead of adding one.
        assertTrue(waitFor(() -> "available".equals(presenceOf(list, "ann"))));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void choosingAStatusStoresItOnTheServer() throws Exception {
        signInOnly("bob", "bob-pass");
        UIChatSetStatusActivity screen = Robolectric.buildActivity(UIChatSetStatusActivity.class).setup().get();
        String status = screen.getListAdapter().getItem(0).toString();
        shadowOf(screen.getListView()).performItemClick(0);
        // Tapping the first status must show it as current and store it as `status_message` on
        // store user 2.
        assertTrue(waitFor(() -> status.equals(((TextView) screen.findViewById(R.id.currentStatusText)).getText().toString())));
        synchronized (server.store()) {
            assertEquals(status, server.store().users.get(2).s("status_message"));
        }
    }

    /** The presence type bob's app stores for a roster entry. */
    private static String storedPresence(String login) {
        // Opens the app's chat database with `open(true)` and reads the first row of the roster
        // presence query, or null if there is none; cursor and database are closed before
        // returning.
        ChatDatabaseAdapter db = new ChatDatabaseAdapter(RuntimeEnvironment.getApplication()).open(true);
        Cursor c = db.fetchRosterPresence(login);
        String type = c.moveToFirst() ? c.getString(c.getColumnIndex("roster_ptype")) : null;
        c.close();
        db.close();
        return type;
    }

    @Test
    public void chosenStatusGoesOutAsPresenceAndASubscriptionRequestIsNoStatus() throws Exception {
        XMPPConnection annConn = annOnChat();
        // Smack delivers packets on its own thread while the test thread reads them, hence the
        // copy-on-write list; the filter keeps only presences from `bob@tibbr`.
        List<Presence> fromBob = new CopyOnWriteArrayList<>();
        annConn.addPacketListener(p -> fromBob.add((Presence) p),
                new AndFilter(new PacketTypeFilter(Presence.class), new FromContainsFilter("bob@tibbr")));
        signInOnly("bob", "bob-pass");
        startChatService();
        // ann asks to see bob's presence: bob's app accepts (or prosody, which keeps rosters between runs, answers).
        fromBob.clear();
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo("bob@tibbr");
        annConn.sendPacket(subscribe);
        assertTrue(waitFor(() -> fromBob.stream().anyMatch(p -> p.getType() == Presence.Type.available || p.getType() == Presence.Type.subscribed)));

        UIChatSetStatusActivity screen = Robolectric.buildActivity(UIChatSetStatusActivity.class).setup().get();
        String status = screen.getListAdapter().getItem(1).toString();
        shadowOf(screen.getListView()).performItemClick(1);
        // Choosing the second status must reach `ann` as an available presence carrying that
        // status text, and `ann`'s stored roster presence must not be `subscribe`.
        assertTrue(waitFor(() -> fromBob.stream().anyMatch(p -> p.getType() == Presence.Type.available && status.equals(p.getStatus()))));
        assertTrue(!"subscribe".equals(storedPresence("ann")));
    }

    /** A chat message as the app's own sender builds it (display name and avatar path as properties). */
    private static Message fromAnn(String body) {
        // Addressed to `bob@tibbr` as a chat message; the properties carry the display name and
        // avatar path, as set on messages the app sends.
        Message m = new Message("bob@tibbr", Message.Type.chat);
        m.setBody(body);
        m.setProperty("rosterName", "Ann");
        m.setProperty("rosterImageUrl", "/a/users/1/profile_image");
        return m;
    }

    @Test
    public void chatMessagesGoOutAndIncomingOnesAreNotified() throws Exception {
        XMPPConnection annConn = annOnChat();
        List<String> got = new CopyOnWriteArrayList<>();
        // Collects the bodies of every message `ann` receives, on a list that is safe to read from
        // the test thread.
        annConn.addPacketListener(p -> got.add(((Message) p).getBody()), new PacketTypeFilter(Message.class));
        signInOnly("bob", "bob-pass");
        startChatService();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UIChatScreen.class)
                .putExtra("rosterName", "Ann").putExtra("rosterLoginName", "ann").putExtra("rosterPType", "available");
        ActivityController<UIChatScreen> chat = Robolectric.buildActivity(UIChatScreen.class, open).setup();
        ((EditText) chat.get().findViewById(R.id.sendingTextEditView)).setText("hello ann");
        ((Button) chat.get().findViewById(R.id.sendingTextButton)).performClick();
        ListView messages = chat.get().getListView();
        // Wait until my message is stored and shown too: the service stores it on another thread than
        // an incoming one, and both share one database adapter (a store at the same moment can be lost).
        assertTrue(waitFor(() -> got.contains("hello ann") && messages.getAdapter() != null && messages.getAdapter().getCount() >= 1));

        annConn.sendPacket(fromAnn("hi bob"));
        assertTrue(waitFor(() -> messages.getAdapter().getCount() >= 2));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // While `ann`'s chat screen is resumed, an incoming message must raise no notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Once the chat is paused, a new message must notify, and the notification's saved intent
        // must carry `rosterLoginName` `ann` to reopen that chat.
        chat.pause();
        annConn.sendPacket(fromAnn("still there?"));
        assertTrue(waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Intent reply = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("ann", reply.getStringExtra("rosterLoginName"));
    }

    @Test
    public void eachSendersNotificationOpensThatSendersChat() throws Exception {
        XMPPConnection annConn = annOnChat();
        signInOnly("carol", "carol-pass");
        XMPPConnection carol = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "tibbr"));
        carol.connect();
        try {
            // `carol`'s password is built right after her own app sign-in, before signing in `bob`
            // replaces the stored token and client key.
            carol.login("carol", "<auth-token>" + AppSettings.getAuthToken() + "</auth-token><client-key>" + AppSettings.getClientKey() + "</client-key>", "test");
            signInOnly("bob", "bob-pass");
            startChatService();
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            annConn.sendPacket(fromAnn("hi bob"));
            assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1));
            Message fromCarol = new Message("bob@tibbr", Message.Type.chat);
            fromCarol.setBody("hi from carol");
            fromCarol.setProperty("rosterName", "Carol");
            fromCarol.setProperty("rosterImageUrl", "/a/users/3/profile_image");
            carol.sendPacket(fromCarol);
            assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2));
            java.util.Set<String> opens = new java.util.HashSet<>();
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                opens.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("rosterLoginName"));
            }
            // The two notifications must open two different chats, one for each sender.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("ann", "carol")), opens);
        } finally {
            carol.disconnect();
        }
    }

    @Test
    public void tappingASubjectLinkFollowedByWordsOpensThatSubject() throws Exception {
        XMPPConnection annConn = annOnChat();
        signInOnly("bob", "bob-pass");
        startChatService();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UIChatScreen.class)
                .putExtra("rosterName", "Ann").putExtra("rosterLoginName", "ann").putExtra("rosterPType", "available");
        ListView messages = Robolectric.buildActivity(UIChatScreen.class, open).setup().get().getListView();
        // The body is a subject URL for id 101 followed by words, built from the app's scheme and
        // domain.
        annConn.sendPacket(fromAnn(AppSettings.getUrlScheme() + AppSettings.getDomainName() + "/tibbr/#!/subjects/101 have a look"));
        assertTrue(waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1));
        clearStartedActivities();
        // `getView` builds the row for position 0; tapping its `chatterMessage` view must open
        // `UISubjectWallScreen` with `subjectId` 101, which shows the words after the link are not
        // read into the id.
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.chatterMessage).performClick();
        Intent wall = nextStartedActivity();
        assertEquals(UISubjectWallScreen.class.getName(), wall.getComponent().getClassName());
        assertEquals(101, wall.getIntExtra("subjectId", 0));
    }
}
