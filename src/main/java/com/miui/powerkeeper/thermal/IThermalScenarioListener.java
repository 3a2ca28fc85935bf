/*
 * Binder callback contract through which a thermal scenario service pushes scenario changes and
 * temperature readings to clients. The service holds a Proxy. Each of its two calls is sent
 * one-way with the interface token followed by a single value. On the client, the Stub subclass
 * receives these in onTransact, which checks the token, reads the value and invokes the matching
 * method. asInterface returns the local Stub when caller and listener share a process, so calls
 * then run directly. Default ignores both callbacks and has no binder.
 */
package com.miui.powerkeeper.thermal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IThermalScenarioListener extends IInterface {
   String DESCRIPTOR = "com.miui.powerkeeper.thermal.IThermalScenarioListener";

   void onScenarioChanged(String scenario) throws RemoteException;

   void onTemperatureChanged(int temperature) throws RemoteException;

   public abstract static class Stub extends Binder implements IThermalScenarioListener {
      static final int TRANSACTION_onScenarioChanged = 1;
      static final int TRANSACTION_onTemperatureChanged = 2;

      public Stub() {
         this.attachInterface(this, "com.miui.powerkeeper.thermal.IThermalScenarioListener");
      }

      public static IThermalScenarioListener asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.miui.powerkeeper.thermal.IThermalScenarioListener");
            // A null binder gives null; otherwise the local Stub is used when present, and a Proxy
            // wrapping the remote binder when not.
            return (IThermalScenarioListener)(localInterface != null && localInterface instanceof IThermalScenarioListener
               ? (IThermalScenarioListener)localInterface
               : new IThermalScenarioListener.Stub.Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Token checking covers only user transaction codes; the descriptor query and other
         // system codes arrive without a token.
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.miui.powerkeeper.thermal.IThermalScenarioListener");
         }

         // Interface descriptor query
         if (code == 1598968902) {
            reply.writeString("com.miui.powerkeeper.thermal.IThermalScenarioListener");
            return true;
         } else {
            switch (code) {
               case 1:
                  // Neither case writes to reply, since both Proxy methods transact with the
                  // one-way flag and expect no reply parcel.
                  this.onScenarioChanged(data.readString());
                  return true;
               case 2:
                  this.onTemperatureChanged(data.readInt());
                  return true;
               default:
                  return super.onTransact(code, data, reply, flags);
            }
         }
      }

      private static class Proxy implements IThermalScenarioListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.miui.powerkeeper.thermal.IThermalScenarioListener";
         }

         @Override
         public void onScenarioChanged(String scenario) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.powerkeeper.thermal.IThermalScenarioListener");
               data.writeString(scenario);
               // Flag 1 makes the call one-way: the sender does not block on a slow listener, and
               // any exception thrown by the listener is not reported back.
               this.mRemote.transact(1, data, null, 1);
            } finally {
               data.recycle();
            }
         }

         @Override
         public void onTemperatureChanged(int temperature) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.powerkeeper.thermal.IThermalScenarioListener");
               data.writeInt(temperature);
               this.mRemote.transact(2, data, null, 1);
            } finally {
               data.recycle();
            }
         }
      }
   }

   public static class Default implements IThermalScenarioListener {
      @Override
      public void onScenarioChanged(String scenario) throws RemoteException {
      }

      @Override
      public void onTemperatureChanged(int temperature) throws RemoteException {
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
