/*
 * Declares a Binder IPC contract for a head-mounted-display component: a shared-memory Bundle
 * query, plus start and stop calls that each carry a caller-supplied IBinder. A service extends
 * Stub, and clients reach it through Stub.asInterface. Proxy writes the interface token and the
 * argument binder, then sends the transaction. onTransact checks the token, reads the binder back
 * and calls the matching method. Replies begin with an exception header, and a nullable Bundle
 * result is preceded by an int presence flag.
 */
package com.htc.vr.component;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IVRHmd extends IInterface {
  Bundle getSharedMemory() throws RemoteException;
  
  boolean start(IBinder binder) throws RemoteException;
  
  void stop(IBinder binder) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IVRHmd {
    private static final String DESCRIPTOR = "com.htc.vr.component.IVRHmd";
    
    /**
     * These codes must stay in step between onTransact and Proxy. Here start is 2, which differs
     * from the other component interfaces.
     */
    static final int TRANSACTION_getSharedMemory = 1;
    
    static final int TRANSACTION_start = 2;
    
    static final int TRANSACTION_stop = 3;
    
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * A null binder returns null, a same-process Stub is returned directly, and any other binder
     * is wrapped in a Proxy.
     */
    public static IVRHmd asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IVRHmd)
        return (IVRHmd)iInterface; 
      return new Proxy(binder);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * For calls with arguments, data is read in the same order the Proxy wrote it: first the
     * token, checked by enforceInterface, then the binder argument.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      Bundle bundle;
      boolean started;
      switch (code) {
        default:
          return super.onTransact(code, data, reply, flags);
        // interface descriptor query
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_stop:
          data.enforceInterface(DESCRIPTOR);
          // The binder passed by the client is read as a strong reference and handed to stop. A
          // null written by the client arrives as null.
          stop(data.readStrongBinder());
          reply.writeNoException();
          return true;
        case TRANSACTION_start:
          data.enforceInterface(DESCRIPTOR);
          started = start(data.readStrongBinder());
          reply.writeNoException();
          // The boolean result is encoded as 1 or 0, and the Proxy accepts any nonzero value as
          // true.
          reply.writeInt(started ? 1 : 0);
          return true;
        case TRANSACTION_getSharedMemory:
          // getSharedMemory leaves the switch and is served by the shared code below it.
          break;
      } 
      data.enforceInterface(DESCRIPTOR);
      bundle = getSharedMemory();
      reply.writeNoException();
      // A flag of 1 followed by the Bundle, or 0 alone for null, lets the Proxy rebuild a null
      // result without reading past the reply.
      if (bundle != null) {
        reply.writeInt(1);
        bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      } else {
        reply.writeInt(0);
      } 
      return true;
    }
    
    private static class Proxy implements IVRHmd {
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
      
      public Bundle getSharedMemory() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          Bundle bundle;
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getSharedMemory, data, reply, 0);
          reply.readException();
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
      
      public boolean start(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The binder argument goes after the token because onTransact reads them in that order.
          // Changing the order here would make the service read the wrong data.
          data.writeStrongBinder(binder);
          this.mRemote.transact(Stub.TRANSACTION_start, data, reply, 0);
          // readException has to come before readInt so that the exception header is consumed and
          // a remote failure is rethrown as an exception.
          reply.readException();
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void stop(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongBinder(binder);
          this.mRemote.transact(Stub.TRANSACTION_stop, data, reply, 0);
          reply.readException();
          // stop returns nothing. The reply is still read so that a failure reported by the
          // service reaches the caller, and the finally block then recycles both parcels.
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
}
