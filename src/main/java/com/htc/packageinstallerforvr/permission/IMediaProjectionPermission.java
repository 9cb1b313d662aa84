/*
 * Defines a Binder contract with one call that passes an app name, a duration and a callback
 * binder to another process. Stub is the receiving side: asInterface hands back the local object
 * when the binder lives in the same process and otherwise wraps it in Proxy, while onTransact
 * unpacks incoming parcels and dispatches to the subclass's method. Proxy is the sending side,
 * writing the interface token and arguments in a fixed order that onTransact reads back in that
 * same order. The reply parcel carries only exception status; any result has to come back through
 * the callback interface.
 */
package com.htc.packageinstallerforvr.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaProjectionPermission extends IInterface {
    void requestMediaProjectionPermission(String sAppName, int iDuration, IMediaProjectionPermissionCallback callback) throws RemoteException;

    public abstract static class Stub extends Binder implements IMediaProjectionPermission {
        /**
         * Both ends compare this descriptor through writeInterfaceToken and enforceInterface, so
         * it must match exactly on each side or incoming calls are rejected.
         */
        private static final String DESCRIPTOR = "com.htc.packageinstallerforvr.permission.IMediaProjectionPermission";
        /**
         * Proxy sends this code and onTransact switches on it, so it must stay the same on both
         * ends.
         */
        static final int TRANSACTION_requestMediaProjectionPermission = 1;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMediaProjectionPermission asInterface(IBinder iBinder) {
            IInterface iInterface;
            if (iBinder == null) {
                return null;
            }
            // Finding the local object means calls skip parceling entirely; only a binder from
            // another process gets a Proxy.
            if ((iInterface = iBinder.queryLocalInterface(DESCRIPTOR)) != null && iInterface instanceof IMediaProjectionPermission) {
                return (IMediaProjectionPermission)iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_requestMediaProjectionPermission: {
                    parcel.enforceInterface(DESCRIPTOR);
                    String sAppName = parcel.readString();
                    int iDuration = parcel.readInt();
                    // Reads must follow Proxy's write order: string, int, then binder. A null
                    // binder yields a null callback, because asInterface returns null for it.
                    IMediaProjectionPermissionCallback callback = IMediaProjectionPermissionCallback.Stub.asInterface(parcel.readStrongBinder());
                    this.requestMediaProjectionPermission(sAppName, iDuration, callback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than the two handled here go to Binder's default handling.
            return super.onTransact(code, parcel, reply, flags);
        }

        private static class Proxy implements IMediaProjectionPermission {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void requestMediaProjectionPermission(String sAppName, int iDuration, IMediaProjectionPermissionCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sAppName);
                    data.writeInt(iDuration);
                    IBinder iBinder = null;
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    // A null callback is written as a null binder, which the receiving Stub turns
                    // back into null.
                    data.writeStrongBinder(iBinder);
                    this.mRemote.transact(IMediaProjectionPermission.Stub.TRANSACTION_requestMediaProjectionPermission, data, reply, 0);
                    // This rethrows in the caller any exception the remote side reported in place
                    // of writeNoException.
                    reply.readException();
                } finally {
                    // Being in finally, both parcels are recycled even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
