/*
 * Provides a Binder interface with two calls: enabling auto check-in and making a single check-in.
 * A client passes an IBinder to asInterface and gets back either the in-process object itself or a
 * proxy that wraps the binder. The proxy writes the interface token and a transaction code, then
 * reads back any exception. On the receiving side, onTransact checks the token, calls the abstract
 * method on the concrete subclass and writes an empty success reply. Both sides must agree on the
 * descriptor string and the transaction codes.
 */
package com.tibco.tibbr.android.chat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL (Android Interface Definition Language) service for auto check-in controls.
 *
 */
public interface IAutoCheckInService extends IInterface {

    /**
     * Subclasses supply the two operations. Attaching the descriptor in the constructor is what
     * lets queryLocalInterface find this object when caller and service share a process.
     */
    abstract class AutoCheckInStub extends Binder implements IAutoCheckInService {

        private static final String DESCRIPTOR = "com.tibco.tibbr.android.chat.IAutoCheckInService";

        //Construct the stub and attach it to the interface.
        public AutoCheckInStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAutoCheckInService interface,
         * generating a proxy if needed.
         */
        public static IAutoCheckInService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // A same-process binder is returned as itself, so its calls skip parceling entirely.
            if (((iin != null) && (iin instanceof IAutoCheckInService))) {
                return ((IAutoCheckInService) iin);
            }

            return new AutoCheckInProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data,
                                  Parcel reply, int flags)
                                  throws RemoteException {
            switch (code) {
                // Replies with the descriptor, letting a remote caller confirm which interface it
                // has reached.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_enableAutoCheckIn: {
                    // enforceInterface rejects a call whose token does not equal this descriptor
                    // before the method runs.
                    data.enforceInterface(DESCRIPTOR);

                    enableAutoCheckIn();

                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_checkIn: {
                    data.enforceInterface(DESCRIPTOR);

                    checkIn();

                    reply.writeNoException();
                    return true;
                }
            }

            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static final class AutoCheckInProxy implements IAutoCheckInService {

            private IBinder mRemote;

            AutoCheckInProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void enableAutoCheckIn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(AutoCheckInStub.TRANSACTION_enableAutoCheckIn, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply; the stub only
                    // writes writeNoException, so this returns normally.
                    _reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void checkIn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(AutoCheckInStub.TRANSACTION_checkIn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, so checkIn is FIRST_CALL_TRANSACTION + 1;
         * proxy and stub must use the same numbering.
         */
        static final int TRANSACTION_enableAutoCheckIn = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_checkIn = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Enables auto check-in.
     * @throws RemoteException If the service is unavailable.
     */
    void enableAutoCheckIn() throws RemoteException;

    /**
     * A single check-in for Auto Check-in
     * @throws RemoteException If the service is unavailable.
     */
    void checkIn() throws RemoteException;
}
