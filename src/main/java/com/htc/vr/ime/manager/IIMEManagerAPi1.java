/*
 * Defines a Binder IPC contract for listing input-method services, choosing and reading the
 * current one, and registering or removing callbacks. A caller gets an implementation through
 * Stub.asInterface. In the same process that is the local object itself; otherwise it is a Proxy
 * that writes each call into a Parcel, sends it under a transaction code and reads the reply. On
 * the serving side, Stub.onTransact checks the interface token, reads the arguments in the order
 * the Proxy wrote them, calls the abstract method and writes the result back. The transaction
 * codes and parcel layouts in Proxy and onTransact must stay in step.
 */
package com.htc.vr.ime.manager;

public interface IIMEManagerAPi1 extends android.os.IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.htc.vr.ime.manager.IIMEManagerAPi1
    {
        /**
         * Every Proxy call writes this token first and onTransact checks it. It is also the key
         * for queryLocalInterface, so both ends must use exactly the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.htc.vr.ime.manager.IIMEManagerAPi1";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface return it
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.htc.vr.ime.manager.IIMEManagerAPi1 interface,
         * generating a proxy if needed.
         */
        public static com.htc.vr.ime.manager.IIMEManagerAPi1 asInterface(android.os.IBinder obj)
        {
            // A null binder yields a null interface rather than a Proxy around null.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process case: the stub is returned directly, so calls skip parcel marshalling
            // entirely.
            if (((iin!=null)&&(iin instanceof com.htc.vr.ime.manager.IIMEManagerAPi1))) {
                return ((com.htc.vr.ime.manager.IIMEManagerAPi1)iin);
            }
            // Remote case: each call on the returned object becomes a transact on obj.
            return new com.htc.vr.ime.manager.IIMEManagerAPi1.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code) {
                // Framework query for the interface name; answered without a token check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getAllIMEService:
                {
                    // enforceInterface throws SecurityException if the caller's token is not
                    // DESCRIPTOR, so a mismatched client never reaches the method.
                    data.enforceInterface(DESCRIPTOR);
                    com.htc.vr.ime.manager.IMEServiceItem[] _result = this.getAllIMEService();
                    reply.writeNoException();
                    // writeTypedArray writes the length and then each element behind a presence
                    // flag. A null array is written as length -1, which the Proxy's
                    // createTypedArray turns back into null.
                    reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setCurrentIMEService:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.htc.vr.ime.manager.IMEServiceItem _arg0;
                    // The leading int is a presence flag: 0 means the caller passed null, and any
                    // other value means IMEServiceItem fields follow. This mirrors the Proxy's
                    // write of 1 or 0.
                    if ((0!=data.readInt())) {
                        _arg0 = com.htc.vr.ime.manager.IMEServiceItem.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    boolean _result = this.setCurrentIMEService(_arg0);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0. The Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getCurrentIMEService:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.htc.vr.ime.manager.IMEServiceItem _result = this.getCurrentIMEService();
                    reply.writeNoException();
                    // The same presence-flag convention is used for the returned item, so a null
                    // current service reaches the client as null.
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_addCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.htc.vr.ime.manager.IIMEManagerCallbackApi1 _arg0;
                    // The callback arrives as a binder and is wrapped with the callback
                    // interface's asInterface, which gives null when the client sent a null
                    // binder.
                    _arg0 = com.htc.vr.ime.manager.IIMEManagerCallbackApi1.Stub.asInterface(data.readStrongBinder());
                    this.addCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_delCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.htc.vr.ime.manager.IIMEManagerCallbackApi1 _arg0;
                    _arg0 = com.htc.vr.ime.manager.IIMEManagerCallbackApi1.Stub.asInterface(data.readStrongBinder());
                    this.delCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above, such as other framework codes, fall back to Binder's
            // default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side. Each method obtains two pooled parcels, writes the token and then its
         * arguments, and makes a blocking transact. It then rethrows any server exception, reads
         * the result and recycles both parcels in finally.
         */
        private static class Proxy implements com.htc.vr.ime.manager.IIMEManagerAPi1
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder()
            {
                // Returns the remote binder, so handing this proxy to another process passes the
                // original service binder.
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override public com.htc.vr.ime.manager.IMEServiceItem[] getAllIMEService() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.htc.vr.ime.manager.IMEServiceItem[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that blocks until the server has written
                    // the reply.
                    mRemote.transact(Stub.TRANSACTION_getAllIMEService, _data, _reply, 0);
                    // An exception recorded by the server's writeNoException path is rethrown
                    // here, before any result bytes are read.
                    _reply.readException();
                    _result = _reply.createTypedArray(com.htc.vr.ime.manager.IMEServiceItem.CREATOR);
                }
                finally {
                    // Recycling sits in finally so the pooled parcels go back even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public boolean setCurrentIMEService(com.htc.vr.ime.manager.IMEServiceItem item) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((item!=null)) {
                        _data.writeInt(1);
                        // Flags 0 because this is an argument. The server uses
                        // PARCELABLE_WRITE_RETURN_VALUE only when writing results.
                        item.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setCurrentIMEService, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public com.htc.vr.ime.manager.IMEServiceItem getCurrentIMEService() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.htc.vr.ime.manager.IMEServiceItem _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentIMEService, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag written by onTransact; 0 gives a null result without
                    // touching the parcel further.
                    if ((0!=_reply.readInt())) {
                        _result = com.htc.vr.ime.manager.IMEServiceItem.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public void addCallback(com.htc.vr.ime.manager.IIMEManagerCallbackApi1 api) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the server sees as a null
                    // callback.
                    _data.writeStrongBinder((((api!=null))?(api.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_addCallback, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void delCallback(com.htc.vr.ime.manager.IIMEManagerCallbackApi1 api) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((api!=null))?(api.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_delCallback, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, 0 through 4; for example, delCallback is
         * FIRST_CALL_TRANSACTION+4. Reordering or inserting methods shifts these numbers, so
         * client and server must be built from the same definition.
         */
        static final int TRANSACTION_getAllIMEService = (android.os.IBinder.FIRST_CALL_TRANSACTION+0);

        static final int TRANSACTION_setCurrentIMEService = (android.os.IBinder.FIRST_CALL_TRANSACTION+1);

        static final int TRANSACTION_getCurrentIMEService = (android.os.IBinder.FIRST_CALL_TRANSACTION+2);

        static final int TRANSACTION_addCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION+3);

        static final int TRANSACTION_delCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION+4);

    }

    /**
     * get all installed ime service information
     *
     * @return all ime service information
     */
    public com.htc.vr.ime.manager.IMEServiceItem[] getAllIMEService() throws android.os.RemoteException;

    /**
     * set current ime service
     *
     * @return true: successful,
     *          false: failed
     */
    public boolean setCurrentIMEService(com.htc.vr.ime.manager.IMEServiceItem item) throws android.os.RemoteException;

    /**
     * get current ime service
     *
     * @return current ime service information, or null if there is none
     */
    public com.htc.vr.ime.manager.IMEServiceItem getCurrentIMEService() throws android.os.RemoteException;

    /**
     * add callback
     *
     */
    public void addCallback(com.htc.vr.ime.manager.IIMEManagerCallbackApi1 api) throws android.os.RemoteException;

    /**
     * remove callback
     *
     */
    public void delCallback(com.htc.vr.ime.manager.IIMEManagerCallbackApi1 api) throws android.os.RemoteException;

}
