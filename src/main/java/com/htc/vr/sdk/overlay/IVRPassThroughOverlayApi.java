/*
 * Defines a Binder IPC contract with five commands: setParameter, which takes a Bundle, and start,
 * show, stop and hide, which each take a boolean. Stub is the receiving side: a service subclasses
 * it, implements the five methods and hands it out as a binder, and onTransact unpacks each
 * incoming call and dispatches it to those methods. A client passes the binder it received to
 * Stub.asInterface, which returns either the local object when it is in the same process or a
 * Proxy that packs the arguments into a Parcel and calls transact. Both sides must agree on the
 * descriptor string and on the transaction codes, and each call waits for its reply because
 * transact is called with flags 0.
 */
package com.htc.vr.sdk.overlay;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVRPassThroughOverlayApi extends IInterface {
    /** Local-side IPC implementation stub class. */
    static abstract class Stub extends Binder implements IVRPassThroughOverlayApi {
        /**
         * Written as the interface token on every outgoing call and checked by enforceInterface on
         * every incoming one, so a parcel meant for another interface is rejected; it is also the
         * answer to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi";
        /**
         * These codes are the case labels in onTransact and the codes that Proxy passes to
         * transact(); the remote side must use the same numbers.
         */
        static final int TRANSACTION_hide = 5;
        static final int TRANSACTION_setParameter = 1;
        static final int TRANSACTION_show = 3;
        static final int TRANSACTION_start = 2;
        static final int TRANSACTION_stop = 4;

        /**
         * Client-side wrapper for a binder held by another process; each method writes the token
         * and its arguments, transacts, and then lets readException surface any error the remote
         * side reported.
         */
        private static class Proxy implements IVRPassThroughOverlayApi {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * A leading int flag of 1 or 0 tells the receiver whether a Bundle follows, so null
             * survives the trip: onTransact reads the flag and rebuilds the Bundle only when it is
             * nonzero.
             */
            public void setParameter(Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_setParameter, _data, _reply, 0);
                    // Throws here if the remote implementation reported an exception instead of
                    // writeNoException; otherwise the call has succeeded.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A boolean travels as an int, 1 for true and 0 for false, and the receiver treats any
             * nonzero value as true; show, stop and hide use the same layout with their own codes.
             */
            public void start(boolean b) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (b) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    this.mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void show(boolean b) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (b) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    this.mRemote.transact(Stub.TRANSACTION_show, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void stop(boolean b) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (b) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    this.mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void hide(boolean b) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (b) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    this.mRemote.transact(Stub.TRANSACTION_hide, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under the descriptor so that queryLocalInterface finds it, which
         * is how asInterface recognises a caller in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the binder's own implementation when one is registered
         * under the descriptor (no marshalling), and otherwise a new Proxy that marshals every
         * call.
         */
        public static IVRPassThroughOverlayApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IVRPassThroughOverlayApi)) {
                return new Proxy(obj);
            }
            return (IVRPassThroughOverlayApi) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each known code checks the token, reads arguments in the order Proxy wrote them, calls
         * the implementation and writes the no-exception header that Proxy's readException
         * expects; returning true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by the boolean cases; it starts false and every case returns, so it is set at
            // most once per call.
            boolean z = false;
            switch (code) {
                case TRANSACTION_setParameter:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    setParameter(bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    start(z);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_show:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    show(z);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    stop(z);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_hide:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        z = true;
                    }
                    hide(z);
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query without an interface check; codes it does not know
                // fall through to Binder's default handling.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void hide(boolean z) throws RemoteException;

    void setParameter(Bundle bundle) throws RemoteException;

    void show(boolean z) throws RemoteException;

    void start(boolean z) throws RemoteException;

    void stop(boolean z) throws RemoteException;
}
