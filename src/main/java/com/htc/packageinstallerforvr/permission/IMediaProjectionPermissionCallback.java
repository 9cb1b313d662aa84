/*
 * Defines the Binder contract for the answer leg of the permission request, where the other
 * process reports a status, a creation time and a wait flag. Stub receives: asInterface returns
 * the in-process object when one is registered under the descriptor, or else a Proxy, and
 * onTransact reads the three values and calls the subclass's implementation. Proxy sends, writing
 * the token and values in the order onTransact expects. The reply parcel only carries exception
 * status back.
 */
package com.htc.packageinstallerforvr.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaProjectionPermissionCallback extends IInterface {
    void onRequestMediaProjectionPermissionResult(int iStatus, int iCreateTime, boolean bWaitForAdd) throws RemoteException;

    abstract class Stub extends Binder implements IMediaProjectionPermissionCallback {
        /**
         * Both sides check this descriptor, and it differs from the request interface's, so a
         * binder of one kind is not accepted as the other.
         */
        private static final String DESCRIPTOR = "com.htc.packageinstallerforvr.permission.IMediaProjectionPermissionCallback";
        static final int TRANSACTION_onRequestMediaProjectionPermissionResult = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMediaProjectionPermissionCallback asInterface(IBinder iBinder) {
            IInterface iInterface;
            if (iBinder == null) {
                return null;
            }
            // A binder created in this process resolves to the Stub itself; binders from elsewhere
            // get wrapped in a Proxy.
            if ((iInterface = iBinder.queryLocalInterface(DESCRIPTOR)) != null && iInterface instanceof IMediaProjectionPermissionCallback) {
                return (IMediaProjectionPermissionCallback)iInterface;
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
                case TRANSACTION_onRequestMediaProjectionPermissionResult: {
                    parcel.enforceInterface(DESCRIPTOR);
                    int iStatus = parcel.readInt();
                    int iCreateTime = parcel.readInt();
                    // The flag crosses the parcel as an int, so any nonzero value reads as true.
                    boolean bWaitForAdd = parcel.readInt() != 0;
                    this.onRequestMediaProjectionPermissionResult(iStatus, iCreateTime, bWaitForAdd);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes, including ones meant for the request interface, fall through to
            // Binder's default handling.
            return super.onTransact(code, parcel, reply, flags);
        }

        private static class Proxy implements IMediaProjectionPermissionCallback {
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
            public void onRequestMediaProjectionPermissionResult(int iStatus, int iCreateTime, boolean bWaitForAdd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(iStatus);
                    data.writeInt(iCreateTime);
                    int write;
                    // True is written as 1 and false as 0, matching the nonzero test in
                    // onTransact.
                    if (bWaitForAdd) {
                        write = 1;
                    }
                    else {
                        write = 0;
                    }
                    data.writeInt(write);
                    this.mRemote.transact(IMediaProjectionPermissionCallback.Stub.TRANSACTION_onRequestMediaProjectionPermissionResult, data, reply, 0);
                    // Rethrows in the caller any exception the receiving side reported.
                    reply.readException();
                }
                finally {
                    // Both parcels go back to the pool even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
