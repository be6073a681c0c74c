package com.tibco.tibbr.android.chat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of ConnectionService, the in-process XMPP chat service.
 */
public interface IConnectionService extends IInterface {

    void subscribe(String userId) throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void setStatus(int port) throws RemoteException;

    void reconnect() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void login(String statusMessage, String type, String mode) throws RemoteException;

    void joinRoom(String room) throws RemoteException;

    boolean isConnected() throws RemoteException;

    List<String> getRoster() throws RemoteException;

    void disconnect() throws RemoteException;

    void addMembers(String userId, String joinId, List<String> members) throws RemoteException;

    void logout() throws RemoteException;

    void sendChatMessage(String to, String imagePath, String body, String filePath, String tempId)
            throws RemoteException;

    /**
     * Local binder: the service runs in the app's process, so clients get this object back from
     * asInterface and call it directly.
     */
    abstract class Stub extends Binder implements IConnectionService {

        private static final String DESCRIPTOR = "com.tibco.tibbr.android.chat.IConnectionService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service interface behind a binder from onServiceConnected, or null when the
         * binder is null or not this service's.
         */
        public static IConnectionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IConnectionService) ? (IConnectionService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
