/*
 * Declares a Binder IPC contract for a hand-tracker component with five calls: version, a
 * shared-memory Bundle, start, stop and a state link. Its Stub/Proxy pair uses its own descriptor
 * and transaction numbering, so code values here mean different methods than in the other
 * component interfaces. A client gets the interface from Stub.asInterface. Each Proxy call writes
 * the token and a transaction code. onTransact checks the token, calls the service method and
 * writes a no-exception header, then the result. Parcelable results travel with a leading presence
 * flag so that null can cross the process boundary.
 */
package com.htc.vr.component;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.htc.vr.core.IStateLink;

public interface IVRHandTracker extends IInterface {
  int getVersion() throws RemoteException;
  
  Bundle getSharedMemory() throws RemoteException;
  
  boolean start() throws RemoteException;
  
  void stop() throws RemoteException;
  
  IStateLink getStateLink() throws RemoteException;
  
  public static abstract class Stub extends Binder implements IVRHandTracker {
    private static final String DESCRIPTOR = "com.htc.vr.component.IVRHandTracker";
    
    /**
     * These codes must match between onTransact and Proxy. getStateLink is code 5 here, while the
     * gesture interface uses 2 for the same method name.
     */
    static final int TRANSACTION_getVersion = 1;
    
    static final int TRANSACTION_getSharedMemory = 2;
    
    static final int TRANSACTION_start = 3;
    
    static final int TRANSACTION_stop = 4;
    
    static final int TRANSACTION_getStateLink = 5;
    
    public Stub() {
      // Attaching under DESCRIPTOR is what lets asInterface skip the Proxy for callers in the same
      // process.
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * The result is null for a null binder, the object itself when it is local and implements
     * IVRHandTracker, and otherwise a Proxy that marshals every call.
     */
    public static IVRHandTracker asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IVRHandTracker)
        return (IVRHandTracker)iInterface; 
      return new Proxy(binder);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * The Proxy writes an interface token first, and each case enforces it before doing any work,
     * so a parcel built for another descriptor is rejected.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      int result;
      Bundle bundle;
      IStateLink stateLink;
      switch (code) {
        default:
          return super.onTransact(code, data, reply, flags);
        // interface descriptor query
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_getStateLink:
          data.enforceInterface(DESCRIPTOR);
          stateLink = getStateLink();
          reply.writeNoException();
          // A missing state link travels as a null binder rather than as an error.
          reply.writeStrongBinder(stateLink != null ? stateLink.asBinder() : null);
          return true;
        case TRANSACTION_stop:
          data.enforceInterface(DESCRIPTOR);
          stop();
          reply.writeNoException();
          return true;
        case TRANSACTION_start:
          data.enforceInterface(DESCRIPTOR);
          result = start() ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        case TRANSACTION_getSharedMemory:
          data.enforceInterface(DESCRIPTOR);
          bundle = getSharedMemory();
          reply.writeNoException();
          // The int flag tells the reader whether a Bundle follows: 1 means its contents come
          // next, and 0 means the result was null and nothing else is written.
          if (bundle != null) {
            reply.writeInt(1);
            // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a method's return value as it is
            // written into the reply.
            bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          } 
          return true;
        case TRANSACTION_getVersion:
          // getVersion breaks out of the switch and reaches the shared code after it, which checks
          // the token, calls getVersion and writes the int.
          break;
      } 
      data.enforceInterface(DESCRIPTOR);
      result = getVersion();
      reply.writeNoException();
      reply.writeInt(result);
      return true;
    }
    
    /**
     * Each Proxy method is a synchronous round trip, since the flags are 0, and it obtains and
     * recycles a fresh data parcel and reply parcel.
     */
    private static class Proxy implements IVRHandTracker {
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      
      public int getVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getVersion, data, reply, 0);
          // This consumes the exception header the Stub writes. A service-side exception is
          // rethrown here, so the result is never read.
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public Bundle getSharedMemory() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          Bundle bundle;
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getSharedMemory, data, reply, 0);
          reply.readException();
          // This mirrors the Stub's presence flag. A reply that starts with 0 yields null, while
          // any other value means a Bundle follows and is rebuilt with Bundle.CREATOR.
          if (reply.readInt() != 0) {
            bundle = Bundle.CREATOR.createFromParcel(reply);
          } else {
            bundle = null;
          } 
          return bundle;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public boolean start() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_start, data, reply, 0);
          reply.readException();
          // Any nonzero int counts as success. The Stub sends 1 or 0.
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void stop() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_stop, data, reply, 0);
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public IStateLink getStateLink() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getStateLink, data, reply, 0);
          reply.readException();
          return IStateLink.Stub.asInterface(reply.readStrongBinder());
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
}
