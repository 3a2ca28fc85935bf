/*
 * Binder interface through which other processes send wake-up Bundles to the service as one-way
 * calls. Stub is the receiving side: it unpacks each transaction and calls the matching method.
 * asInterface gives a caller either the local Stub or a Proxy that packs the arguments into a
 * Parcel. Both sides write and read the Bundle with the _Parcel helpers and must agree on the
 * descriptor and the transaction codes. Default is a no-op implementation with no binder.
 */
package com.miui.powerkeeper.resource.bigdata.resourcelight;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IGreenifyService extends IInterface {
  final String DESCRIPTOR = "com.miui.powerkeeper.resource.bigdata.resourcelight.IGreenifyService";
  public static class Default implements IGreenifyService {
    @Override public void triggerGreenifyEngineFromSuspend(Bundle wakeUpData) throws RemoteException
    {
    }
    @Override public void triggerGreenifyEngineFromDetailsWakeUp(Bundle wakeUpData) throws RemoteException
    {
    }
    @Override
    public IBinder asBinder() {
      return null;
    }
  }
  void triggerGreenifyEngineFromSuspend(Bundle wakeUpData) throws RemoteException;
  void triggerGreenifyEngineFromDetailsWakeUp(Bundle wakeUpData) throws RemoteException;
  public static abstract class Stub extends Binder implements IGreenifyService {
    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION; Proxy and onTransact must use
     * the same numbering.
     */
    static final int TRANSACTION_triggerGreenifyEngineFromSuspend = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_triggerGreenifyEngineFromDetailsWakeUp = IBinder.FIRST_CALL_TRANSACTION + 1;
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Returns the Stub itself when the binder lives in this process, so calls skip parceling;
     * otherwise it wraps the remote binder in a Proxy. A null binder gives null.
     */
    public static IGreenifyService asInterface(IBinder obj) {
      if ((obj==null)) {
        return null;
      }
      IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
      if (((iface!=null)&&(iface instanceof IGreenifyService))) {
        return ((IGreenifyService)iface);
      }
      return new Proxy(obj);
    }
    @Override
    public IBinder asBinder() {
      return this;
    }    
    private static class Proxy implements IGreenifyService {
      private IBinder mRemote;
      Proxy(IBinder remote) {
        mRemote = remote;
      }
      @Override public IBinder asBinder() {
        return mRemote;
      }
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      @Override public void triggerGreenifyEngineFromSuspend(Bundle wakeUpData) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeParcelable(data, wakeUpData, 0);
          // FLAG_ONEWAY with no reply parcel means the call returns without waiting for the
          // service, and exceptions thrown by the service are not sent back.
          mRemote.transact(TRANSACTION_triggerGreenifyEngineFromSuspend, data, null, FLAG_ONEWAY);
        }
        finally {
          data.recycle();
        }
      }
      @Override public void triggerGreenifyEngineFromDetailsWakeUp(Bundle wakeUpData) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeParcelable(data, wakeUpData, 0);
          mRemote.transact(TRANSACTION_triggerGreenifyEngineFromDetailsWakeUp, data, null, FLAG_ONEWAY);
        }
        finally {
          data.recycle();
        }
      }
    }
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only user-defined codes must carry the interface token that Proxy writes; a mismatched
      // token makes enforceInterface throw SecurityException.
      if ((code>=IBinder.FIRST_CALL_TRANSACTION&&code<=IBinder.LAST_CALL_TRANSACTION)) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code)
      {
        // Answers the framework's descriptor query.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_triggerGreenifyEngineFromSuspend:
        {
          Bundle _arg0;
          _arg0 = (Bundle) _Parcel.readParcelable(data, Bundle.CREATOR);
          this.triggerGreenifyEngineFromSuspend(_arg0);
          return true;
        }
        case TRANSACTION_triggerGreenifyEngineFromDetailsWakeUp:
        {
          Bundle _arg0;
          _arg0 = (Bundle) _Parcel.readParcelable(data, Bundle.CREATOR);
          this.triggerGreenifyEngineFromDetailsWakeUp(_arg0);
          return true;
        }
        default:
        {
          // Unknown codes fall through to Binder, which handles its own system codes and returns
          // false for the rest.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
  }
  /**
   * Encodes a nullable Parcelable as a presence int followed by its contents: 1 then the Bundle,
   * or just 0 for null, which reads back as null.
   */
  public static class _Parcel {
    private static <T extends Parcelable> void writeTypedObject(Parcel parcel,T value, int parcelableFlags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      }else {
        parcel.writeInt(0);
      }
    }
    private static <T> T readTypedObject(Parcel parcel,Parcelable.Creator<T> c) {
      if (parcel.readInt() != 0) {
        return c.createFromParcel(parcel);
      }else {
        return null;
      }
    }
    static void writeParcelable(Parcel p, Parcelable v, int parcelableFlags)
    {
       writeTypedObject(p, v, parcelableFlags);
    }
    static Object readParcelable(Parcel p, Parcelable.Creator c)
    {
       return readTypedObject(p, c);
    }
  }
}
