package com.tibco.tibbr.android.chat;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.request.RosterSyncTask;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import com.tibco.tibbr.android.utilities.AppConstants;

public class ConnectionService extends Service implements IRequestDelegate {

    private TibbrUtils appUtils;
    private ChatDatabaseAdapter databaseAdapter;
    Context _context;
    private static final String TAG = "ConnectionService";

    private String imagePath;
    /**
     * Static, so it outlives a single service instance. While true, onStart neither wipes the
     * roster table nor starts another fetch.
     */
    public static boolean isUsersUpdating = false;

    private String loginName;
    static int count = 0;

    /**
     * XMPPConnection connection configuration.
     */
    ConnectionConfiguration connectionConfiguration = null;
    /**
     * XMPPConnection object.
     */
    XMPPConnection xmppConnection = null;
    /**
     * Roster instance.
     */
    Roster roster = null;
    /**
     * Roster Entry instance.
     */
    RosterEntry rosterEntry = null;

    /**
     * Lets the binder stub call back into this service instance.
     */
    private ConnectionService self = this;

    Boolean isGPSAvailable;
    /**
     * Represents the thread for message communication.
     */
    String thread = null;
    /**
     * connect to xmpp server in thread.
     */
    private Thread connecttoxmpp;
    /**
     * CountDownTimer for display presence receive.
     */
    PresenceTimer presenceTimerObject = null;
    /**
     * CountDownTimer finish event after.
     */
    final long futureTimeInMiliSec = 5000;

    /**
     * CountDownTimer tick event after.
     */
    final long CountDownIntervalInMiliSec = 1000;
    /**
     * Handler message codes: 1 logged in, 2 roster loaded, 3 presence received, 4 certificate
     * alert. They must stay distinct.
     */
    final int presenceReceived = 3;

    /**
     * SSL Notification alert message to user.
     */
    final int SSLAlert = 4;

    /**
     * Init tibbr utils.
     */
    public ConnectionService() {
        super();
        // The service is its own Context for every database, resource and broadcast call.
        _context = this;
        appUtils = new TibbrUtils(_context);
    }

    /**
     * Registers for packet listener events.
     */
    private void registerListeners() {
        // Each packet listener is paired with a filter built from the packet class it casts to;
        // the casts in messageListener and presenceListener rely on that pairing. If one call
        // throws, the later registrations are skipped.
        try {
            xmppConnection.addPacketListener(messageListener, new PacketTypeFilter(
                    org.jivesoftware.smack.packet.Message.class));
            xmppConnection.addPacketListener(presenceListener, new PacketTypeFilter(
                    Presence.class));
            xmppConnection.addConnectionListener(connectionListener);
        } catch (IllegalStateException ise) {
            Log.e(TAG, ise.getLocalizedMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Connection Service created - onCreate");

        databaseAdapter = new ChatDatabaseAdapter(_context);

        if (AppSettings.isOnline()) {
            getAllRosterItem();
        }
        // Register ALLROSTER_ITEM_ADDED intent
        IntentFilter iff = new IntentFilter();
        iff.addAction("com.raweng.chat.ALLROSTER_ITEM_ADDED");
        // Must stay paired with unregisterReceiver in onDestroy.
        this.registerReceiver(receiver, iff, AppConstants.APP_BROADCAST_PERMISSION, null);
    }

    /**
     * When the service is destroyed.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "Connection Service destroyed - onDestroy");
        // disconnect the user from the specified xmppConnection
        disconnectFromServer();
        closeConnection(xmppConnection);
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onCreate having run.
        this.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "Connection Service started - onStart");
        // Empties the roster table and refetches on every start, unless a fetch is already running
        // (isUsersUpdating).
        if (AppSettings.isOnline() && !isUsersUpdating) {
            if (databaseAdapter != null) {
                databaseAdapter.open(false);
                databaseAdapter.deleteRosterTable();
                databaseAdapter.close();

            }
            getAllRosterItem();
        }
    }

    /**
     * Keeps the service running after it is killed by the system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand is what calls onStart, so dropping it would stop the roster refresh
        // above.
        super.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Service has been bound to an activity.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Communicate with the service.
     */
    private final IConnectionService.Stub binder = new IConnectionService.Stub() {

        @Override
        public void subscribe(String suserId) {

        }

        @Override
        public void start() {
            // start() only sends the unavailable presence through disconnectFromServer; it does
            // not connect.
            self.disconnectFromServer();
        }

        @Override
        public void stop() {
        }

        @Override
        public void setStatus(int state) {
            // The int passed to setStatus is used as the port.
            self.connectToServer(state);
        }

        @Override
        public void reconnect() {
            // Refetches the roster only when it is not already loaded; connecting follows the
            // ALLROSTER_ITEM_ADDED broadcast.
            self.getAllRosterItem();
        }

        @Override
        public void pause() {
        }

        @Override
        public void login(String statusMsg, String type, String mode) {
            self.setPresenceState(statusMsg, type, mode);
        }

        @Override
        public void joinRoom(String value) {
        }

        @Override
        public boolean isConnected() {
            return self.isUserLoggedIn();

        }

        @Override
        public List<String> getRoster() {
            return null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void addMembers(String userId, String joinID, List<String> arr) {

        }

        @Override
        public void logout() {

        }

        @Override
        public void resume() {

        }

        @Override
        public void sendChatMessage(String to, String imagePath,
                String actualBody, String filePath, String tempId) {
            // Create a new message for Chat and set the values
            sendMessagePacket(to, imagePath, actualBody, filePath, tempId);
        }
    };

    /**
     * Broadcasts connection closed events.
     */
    private AbstractConnectionListener connectionListener = new AbstractConnectionListener() {
        @Override
        public void connectionClosed() {
            Intent intent = new Intent();
            intent.setAction("com.raweng.CONNECTION_CLOSED");
            sendBroadcast(intent);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction("com.raweng.CONNECTION_ERROR_CLOSED");
            sendBroadcast(intent);
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i(TAG, "Reconnect OK!");
        }
    };

    /**
     * Connection is started from here, after the roster sync broadcasts ALLROSTER_ITEM_ADDED,
     * using the port saved by the last successful login.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectToServer(AppSettings.getChatPort());
        }
    };

    /**
     * For display latest received presence event on activity.
     */
    public final class PresenceTimer extends CountDownTimer {

        /**
         * Ten seconds is not involved: the timer runs 5000 ms with 1000 ms ticks, and onTick does
         * nothing, so it acts only as a delay. Each presence restarts it, so ten presences
         * arriving 1 s apart produce one online-count broadcast, 5 s after the last.
         */
        public PresenceTimer() {
            super(futureTimeInMiliSec, CountDownIntervalInMiliSec);
        }

        /**
         * Call when presence timer finished
         */
        @Override
        public void onFinish() {
            // onFinish runs on the thread that started the timer, so this database read happens on
            // the handler's thread.
            try {
                /*
                 * open database for fetch online count
                 */
                databaseAdapter.open(true);
                int onlineCount = databaseAdapter.getOnlineChatCount();
                databaseAdapter.close();

                Intent intent = new Intent(); // send online count
                intent.putExtra("online", onlineCount);
                intent.setAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
                _context.sendBroadcast(intent);
            } catch (Exception e) {

            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Connects to the XMPP server on the given port.
     */
    public void connectToServer(final int port) {
        connectToXMPPServer(port);

    }

    /**
     * Disconnect from the server.
     */
    public void disconnectFromServer() {
        // disconnect user from the server in a thread
        Thread disconnect = new Thread() {
            @Override
            public void run() {
                // Only an unavailable presence is sent; the connection object is kept and not
                // closed here.
                if (xmppConnection != null) {
                    try {

                        xmppConnection.sendPacket(new Presence(
                                Presence.Type.unavailable));


                    } catch (Exception e) {
                    	Log.e(TAG, "Disconnect from server");
                        e.printStackTrace();
                    }
                }
            }
        };
        disconnect.start();
    }

    /**
     * Closes the given connection in a thread.
     */
    private void closeConnection(final XMPPConnection connection) {
        if (connection == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                connection.disconnect();
            }
        }.start();
    }

    /**
     * Connect to the XMPP xmppConnection
     * and establish a connection to the server.
     */
    public void connectToXMPPServer(final int port) {
        /**
         * Check for Internet connection.
         */
        if (AppSettings.isOnline()) {
            SmackConfiguration.getVersion();

            // The connection configuration object
            connectionConfiguration = new ConnectionConfiguration(
                    AppSettings.getConnectionServer(), port,
                    AppSettings.getChatDomainName());
            connectionConfiguration.setSASLAuthenticationEnabled(true);

            connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
            connectionConfiguration.setReconnectionAllowed(true);

            closeConnection(xmppConnection);
            xmppConnection = new XMPPConnection(connectionConfiguration);

            // Connecting and logging in block on the network, so they run on a worker thread
            // rather than the main thread.
            connecttoxmpp = new Thread() {
                @Override
                public void run() {
                    // Connect to the server
                    try {
                        // Connects only when both r and s are false; the same two flags decide
                        // below whether login is attempted.
                        if (!xmppConnection.isConnected() && !xmppConnection.isAuthenticated()) {
                            xmppConnection.connect();
                        }
                    } catch (Exception ce) {

                        Log.e(TAG, "Could not connect to server");
                        ce.printStackTrace();
                        Intent intent = new Intent();
                        intent.setAction("com.raweng.chat.CONNECTION_FAILED");
                        intent.putExtra("error", "Could not connect to server");
                        sendBroadcast(intent);
                        // Returning here skips login, presence and listener registration; only the
                        // CONNECTION_FAILED broadcast is seen.
                        return;
                    }
                    // xmppConnection is open?
                    if (xmppConnection.isConnected() && !xmppConnection.isAuthenticated()) {
                        // The password argument carries an XML fragment holding the access token
                        // and client key, not a user password; the server must accept that format.
                        try {
                            /**
                             * Login to the server.
                             */
                            xmppConnection
                                    .login(
                                            AppSettings.getChatUserName(),
                                            "<auth-token>"+AppSettings.getActiveAccessToken()+"</auth-token><client-key>"+AppSettings.getClientKey()+"</client-key>",
                                            StringUtils.randomString(20));

                        } catch (XMPPException xee) {
                        	
                        	Log.e(
                                    TAG,
                                    "Could not login with given username("
                                            + AppSettings.getChatUserName()
                                            + ") or password : "
                                            + xee.getLocalizedMessage());
                            Intent intent = new Intent();
                            intent.setAction("com.raweng.chat.CONNECTION_FAILED");
                            intent.putExtra("error", xee.getLocalizedMessage()
                                    .toString());
                            sendBroadcast(intent);
                            xee.printStackTrace();
                            // Returning here skips presence and listener registration, so no
                            // messages or presences are handled on this connection.
                            return;
                        }
                    }
                    /**
                     * Logged in: announce availability.
                     */
                    if (xmppConnection.getUser()
                            != null) {

                        /**
                         * Set presence Availability
                         */
                        Presence presence = new Presence(
                                Presence.Type.available);
                        presence.setMode(Presence.Mode.available);
                        // Send an empty packet to the server to show we are
                        // online
                        xmppConnection.sendPacket(presence);
                        // The port is saved only after login and the available presence succeed,
                        // so the ALLROSTER_ITEM_ADDED receiver reconnects on a port that has
                        // worked.
                        AppSettings.setChatPort(port);
                        // Notify user about connected to the server
                        Intent intent = new Intent();
                        intent.setAction("com.raweng.chat.NOTIFYCONNECTEDTOCONNECTION");
                        sendBroadcast(intent);
                    }
                    /**
                     * Check for is user connected to the server?.
                     */
                    if (xmppConnection.isConnected()) {
                        /**
                         * If yes, then send connect presence to the activity.
                         */
                        Message message = new Message();
                        // Reached only when neither the connect nor the login step failed.
                        message.what = 1;
                        handler.sendMessage(message);
                    }

                    /**
                     * Register packet and connection listeners.
                     */
                    registerListeners();
                }
            };
            connecttoxmpp.start();

        }
    }

    /**
     * Handler class for all kind for message.
     */
    Handler handler = new Handler() {
        // Created at field init, so it is bound to the looper of the thread constructing the
        // service, and the presence timer started here calls back on that thread.
        @Override
        public void handleMessage(Message msg1) {

            /**
             * Broadcast intent to send for notify to activity for connected to
             * server (jabber).
             */
            if (msg1.what == 1) {
                Intent intent = new Intent();
                intent.setAction("com.raweng.chat.SERVICE_LOGGED_IN");
                sendBroadcast(intent);
            }
            /**
             * Roster entries loaded; nothing to do.
             */
            else if (msg1.what == 2) {

            }
            /**
             * Broadcast intent to send for notify to activity for notify for
             * new presence entry arrive from the server (jabber).
             */
            else if (msg1.what == 3) {

                try {

                    /**
                     * Stop existing CountDownTimer and cancel.
                     */
                    while (presenceTimerObject != null) {
                        // Cancelling the previous timer before starting a new one is what makes
                        // bursts collapse into one broadcast; without it every presence would fire
                        // its own onFinish.
                        presenceTimerObject.cancel();
                        presenceTimerObject = null;
                    }

                    presenceTimerObject = new PresenceTimer();
                    presenceTimerObject.start();

                } catch (Exception e) {
                	Log.e(TAG, "Error on presence timmer");
                    e.printStackTrace();
                }

            } else if (msg1.what == SSLAlert) {
                // If show() throws, the catch retries the roster request with the cache, as the
                // Yes button does.
                showServerException();
            }

        }
    };
    /**
     * Handle incoming messages.
     */
    private PacketListener messageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The cast relies on the filter given in registerListeners.
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
            // Packets where b(null) returns null are ignored; the same value is sent as
            // messageBody.
            if (message.getBody(null) != null) {
                String fromJid = StringUtils.parseName(message.getFrom());
                String fromRosterImageUrl = (String) message.getProperty("rosterImageUrl");
                if (fromJid != null) {
                    /**
                     * Add the sender to the roster if not known yet.
                     */
                    databaseAdapter = new ChatDatabaseAdapter(_context);
                    databaseAdapter.open(true);

                    boolean isExist = databaseAdapter
                            .isRosterLoginNameAvailable(fromJid);

                    databaseAdapter.close();

                    if (!isExist) {
                        String imagePath;
                        // Three image URL forms: absolute http(s) URLs are kept; "/a/..." paths
                        // get scheme and domain prepended, so with scheme S and domain D
                        // "/a/p.png" becomes S+D+"/a/p.png"; anything else goes through
                        // buildFullUrl.
                        if (fromRosterImageUrl == null || fromRosterImageUrl.startsWith("http://")
                                || fromRosterImageUrl.startsWith("https://")) {
                            imagePath = fromRosterImageUrl;
                        } else if (fromRosterImageUrl.startsWith("/a/")) {
                            imagePath = AppSettings.getUrlScheme()
                                    + AppSettings.getDomainName()
                                    + fromRosterImageUrl;
                        } else {
                            imagePath = TibbrUtils
                                    .buildFullUrl(fromRosterImageUrl);
                        }

                        // update roster table for new roster and online
                        // presence
                        databaseAdapter.open(false);
                        databaseAdapter.insertRosterEntries((String) message.getProperty("rosterName"), fromJid,
                                "available",
                                "online", 1, 1, imagePath);
                        databaseAdapter.close();
                        try {
                            // send broadcast for OnLine users count
                            databaseAdapter.open(true);
                            int onlineUsersCount = databaseAdapter
                                    .getOnlineChatCount();
                            databaseAdapter.close();

                            Intent intent = new Intent(); // send online count
                            intent.putExtra("online", onlineUsersCount);
                            intent.setAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
                            _context.sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Sent for every message with a sender, whether or not the sender was just
                    // added.
                    Intent intent = new Intent();
                    intent.putExtra("messageBody", message.getBody(null));
                    intent.putExtra("chatMsgFrom", fromJid);
                    intent.putExtra("rosterName", (String) message.getProperty("rosterName"));
                    intent.putExtra("rosterThread", message.getThread());
                    intent.setAction("com.raweng.chat.receivedchatmessageaction");
                    _context.sendBroadcast(intent);

                }

            }
        }

    };

    /**
     * Check for user is Online or not.
     *
     * @return Boolean
     */
    public boolean isUserLoggedIn() {
        // Same test as the login checks in connectToXMPPServer and sendMessagePacket: k()
        // non-null, or flag s set. No connection means false.
        if ((xmppConnection != null && xmppConnection.getUser()
                != null)
                || (xmppConnection != null && xmppConnection.isAuthenticated())) {
            // We are logged in
            return true;
        }
        // We are not logged in
        return false;
    }

    /**
     * Call chat user profile request.
     */
    private void callChatUserProfileRequest(boolean useCache) {
        // The tag "loadRosterEntry" must match the string checks in onRequestFailed and
        // onRequestFinished, or failures and completions are ignored.
        RosterSyncTask task = new RosterSyncTask(_context);
        task.useCache = useCache;
        task.delegate = this;
        String fullUrl = TibbrUtils.buildFullUrl(ApiUrls.getChatUsersPath());
        task.execute(fullUrl, "loadRosterEntry");
    }

    /**
     * Retrieve all roster items from chat service.
     */
    private void getAllRosterItem() {
    	Log.i(TAG, "Send roster");
        try {

            databaseAdapter.open(false);
            if (!databaseAdapter.isRosterLoaded()) {
                // Set before the request starts so a concurrent onStart does not delete the roster
                // table while it is being filled.
                ConnectionService.isUsersUpdating = true;
                callChatUserProfileRequest(false);
            }
            databaseAdapter.close();
        } catch (Exception ce) {
        	Log.e(TAG, "Error while fetching roster items");
            ce.printStackTrace();
        }
    }

    /**
     * Packet listener for handling presence packets.
     */
    private PacketListener presenceListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            // Presence without a mode is stored as "offline".
            Log.i(TAG, "presence received");
            Presence _presence;
            Message message = new Message();
            _presence = (Presence) packet;
            // Subscription requests and answers carry no presence: the roster keeps the last one.
            if (_presence.getType() != Presence.Type.available && _presence.getType() != Presence.Type.unavailable) return;
            String presenceType = "offline";// default

            if (_presence.getMode() != null)
                presenceType = _presence.getMode().toString();

            /**
             * Open database for updating presence of users.
             */
            databaseAdapter.open(false);
            databaseAdapter.updatePresence(StringUtils.parseName(_presence.getFrom()).toString(), _presence.getType()
                            .name().toString(),
                    presenceType);
            databaseAdapter.close();
            // Routed through the handler so the presence timer is always cancelled and restarted
            // from the handler's thread, whatever thread delivers the packet.
            message.what = presenceReceived;
            handler.sendMessage(message);

        }

    };

    /**
     * Insert the chat items in DB
     *
     * @param to
     *            login name of the recipient
     * @param body
     *            actual message that we send <br>
     * @param mediaPath actual media path url of sending message
     * @param thread
     *            generated thread to using for threading
     */
    private void insertChatMessageToDB(String to, String body,
                                       String mediaPath, String thread) {

        try {
            Calendar cal = Calendar.getInstance();
            String generateMessageId = TibbrUtils.formatRelativeDate(cal
                    .getTime());
            /**
             * Inserting record in database
             */
            databaseAdapter.open(false);
            databaseAdapter.insertChatMessagesToDB(generateMessageId,
                    to, _context.getResources().getString(
                            R.string.me_chat_text), body, mediaPath == null ? "" : mediaPath.trim(), 0,
                    thread);
            databaseAdapter.close();
            Intent intent = new Intent();
            intent.setAction("com.raweng.chat.FILLCHATLIST");
            intent.putExtra("chatWith", to);
            _context.sendBroadcast(intent);

        } catch (Exception dbe) {
            Log.e("connectionService", dbe.toString());
        }
    }

    /**
     * Show alert message for SSL certificate validation.
     */
    public void showServerException() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setCancelable(false);
            builder.setTitle(_context
                    .getString(R.string.server_certificate_error_dialog_title));
            builder.setMessage(_context
                    .getString(R.string.server_certificate_error_dialog_message));
            // set positive button
            builder.setPositiveButton(_context.getString(R.string.yes_button),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes retries the roster fetch with useCache true; No logs the user
                            // out.
                            callChatUserProfileRequest(true);
                            dialog.dismiss();
                        }
                    });
            // set Negative button
            builder.setNegativeButton(
                    _context.getString(R.string.no_text_button),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel user logged in for error
                            appUtils.logout(_context);
                        }
                    });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            callChatUserProfileRequest(true);
        }
    }

    @Override
    public void onRequestFailed(Object data, IURLRequest request) {
        // Only a "No peer certificate" failure of the roster request raises the certificate
        // dialog; all other failures are ignored.
        if (data != null && request != null && request.getRequestTag() != null) {
            Exception e = (Exception) data;
            if (e != null && e.getMessage() != null
                    && e.getMessage().contains("No peer certificate")) {
                if (request.getRequestTag()
                        .equals("loadRosterEntry")) {
                    // Posted to the handler so the dialog is built on the handler's thread, not
                    // the request's callback thread.
                    handler.sendEmptyMessage(SSLAlert);
                }
            }
        }
    }

    /**
     * Handle response on successfully fetch roster users.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
        /**
         * Notify the handler that the roster entries were loaded.
         */
        Message message = new Message();
        if (request.getRequestTag().equalsIgnoreCase(
                "loadRosterEntry")) {
            message.what = 2;
            handler.sendMessage(message);
        }
    }

    /**
     * Send message to user.
     * @param to loginname of the user.
     * @param imagePath imagePath media path of chat message if any.
     * @param body actual message that we send.
     * @param filePath file path of selected file.
     * @param tempId temporary id generated by system.
     */
    protected void sendMessagePacket(final String to, final String imagePath,
                                     final String body, String filePath, String tempId) {
        /**
         * Create a new message for Chat and set the values
         */
        final org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(
                to + "@"
                        + AppSettings.getChatDomainName(),
                org.jivesoftware.smack.packet.Message.Type.chat);
        // The sender's name and image URL travel as packet properties, read back on receipt.
        packet.setProperty("rosterName", filePath);
        packet.setProperty("rosterImageUrl", tempId);

        String chatWithTo;
        databaseAdapter.open(false);
        chatWithTo = databaseAdapter
                .fetchThreadID(to);
        databaseAdapter.close();

        // A stored thread id for the recipient is reused so the conversation stays in one thread.
        // Otherwise the id is the user's login name plus a base-36 random suffix: nextLong 35
        // gives "z", 36 gives "10". Math.abs(Long.MIN_VALUE) stays negative, so in that one case
        // the suffix starts with "-".
        if ((chatWithTo != null) && (chatWithTo.length() > 0)) {
            thread = chatWithTo;
            packet.setThread(chatWithTo);
        } else {
            Random rnd = new Random();
            thread = AppSettings.getLoggedInUserLoginName()
                    + Long.toString(Math.abs(rnd.nextLong()), 36);
            packet.setThread(thread);

        }

        if (imagePath == null) {
            packet.setBody("");
        } else {
            packet.addBody(null, imagePath);
        }
        final String messageThread = thread;
        Thread thread = new Thread() {
            @Override
            public void run() {
                // When not logged in, the packet is neither sent nor stored, and no broadcast
                // follows.
                if (xmppConnection != null && xmppConnection.getUser()
                        != null) {
                	/**
                     * Send message to the receiver.
                     *
                     */

                	xmppConnection.sendPacket(packet);
                    // The thread id is taken when the message is built, so a later call cannot
                    // change it.
                    insertChatMessageToDB(to, body, imagePath,
                            messageThread);
                }
            }
        };
        thread.start();
    }
    /**
     * Sends a presence packet with the given status, type and mode.
     * @param statusMessage status text, set when not null.
     * @param presenceType presence type name, e.g. available/unavailable.
     * @param presenceMode presence mode name, e.g. available/away.
     */
    public void setPresenceState(final String statusMessage, final String presenceType,
                                 final String presenceMode) {
        Thread presenceThread = new Thread() {
            @Override
            public void run() {
                /**
                 * Send an empty packet to the server to change the status
                 */
                if (xmppConnection != null && xmppConnection.getUser() != null) {

                    // presenceType and presenceMode must match enum constant names exactly;
                    // otherwise valueOf throws IllegalArgumentException on this worker thread and
                    // nothing is sent. Nothing is sent before connectToXMPPServer has created
                    // xmppConnection.
                    Presence _presence = new Presence(Presence.Type.valueOf(presenceType));

                    if (statusMessage != null)
                        _presence.setStatus(statusMessage);

                    _presence.setMode(Presence.Mode.valueOf(presenceMode));

                    xmppConnection.sendPacket(_presence);

                }
            }
        };
        presenceThread.start();

    }
}
