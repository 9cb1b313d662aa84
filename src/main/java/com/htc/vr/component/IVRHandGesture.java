/*
 * Declares a Binder IPC contract for a hand-gesture component: a version query, a state link, and
 * start and stop calls. A service extends Stub and implements the four methods, and a client turns
 * an IBinder into this interface through Stub.asInterface. Each Proxy call writes the descriptor
 * token and sends a numbered transaction. Stub.onTransact checks that token, runs the local
 * method, and writes an exception header followed by any result, which the Proxy reads back in the
 * same order.
 */
package com.htc.vr.component;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.vr.core.IStateLink;

public interface IVRHandGesture extends IInterface {
  int getVersion() throws RemoteException;
  
  IStateLink getStateLink() throws RemoteException;
  
  boolean start() throws RemoteException;
  
  void stop() throws RemoteException;
  
  public static abstract class Stub extends Binder implements IVRHandGesture {
    private static final String DESCRIPTOR = "com.htc.vr.component.IVRHandGesture";
    
    /**
     * The Stub switch and the Proxy calls must use the same transaction codes. Renumbering one
     * without the other sends a call to the wrong method across processes.
     */
    static final int TRANSACTION_getVersion = 1;
    
    static final int TRANSACTION_getStateLink = 2;
    
    static final int TRANSACTION_start = 3;
    
    static final int TRANSACTION_stop = 4;
    
    public Stub() {
      // Registering under DESCRIPTOR lets queryLocalInterface find this object when the caller
      // lives in the same process.
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * A null binder gives null. A binder whose local interface is an IVRHandGesture is returned as
     * is, so calls run directly with no parcelling. Any other binder, usually a remote one, is
     * wrapped in a new Proxy.
     */
    public static IVRHandGesture asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IVRHandGesture)
        return (IVRHandGesture)iInterface; 
      return new Proxy(binder);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * Unknown codes fall through to Binder's default handling, and the descriptor query is
     * answered with the bare descriptor string. Every method case first enforces the interface
     * token that the Proxy wrote.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      int result;
      IStateLink stateLink;
      switch (code) {
        default:
          return super.onTransact(code, data, reply, flags);
        // interface descriptor query
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_stop:
          data.enforceInterface(DESCRIPTOR);
          stop();
          reply.writeNoException();
          return true;
        case TRANSACTION_start:
          data.enforceInterface(DESCRIPTOR);
          // A boolean goes over the wire as an int, 1 for true and 0 for false. The Proxy treats
          // any nonzero value as true.
          result = start() ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        case TRANSACTION_getStateLink:
          data.enforceInterface(DESCRIPTOR);
          stateLink = getStateLink();
          reply.writeNoException();
          // A null state link is sent as a null binder, so the client can tell that no link is
          // available.
          reply.writeStrongBinder(stateLink != null ? stateLink.asBinder() : null);
          return true;
        case TRANSACTION_getVersion:
          // getVersion leaves the switch here and is handled by the shared code below it, which
          // has the same token-check, call and reply steps as the other cases.
          break;
      } 
      data.enforceInterface(DESCRIPTOR);
      result = getVersion();
      reply.writeNoException();
      reply.writeInt(result);
      return true;
    }
    
    private static class Proxy implements IVRHandGesture {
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
        // Both parcels are recycled in the finally block, so they go back to the pool even when
        // transact or readException throws.
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_getVersion, data, reply, 0);
          // readException must come before the result is read. It consumes the header written by
          // writeNoException and rethrows any exception the service reported.
          reply.readException();
          return reply.readInt();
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
          // The returned binder is converted back into an IStateLink for this process.
          return IStateLink.Stub.asInterface(reply.readStrongBinder());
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
    }
  }
}
