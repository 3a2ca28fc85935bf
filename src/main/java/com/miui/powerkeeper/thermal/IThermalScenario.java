/*
 * Binder IPC contract for a thermal scenario service: callers ask whether casting with the camera
 * is active and register or unregister listeners for scenario events. Stub.asInterface returns the
 * local object when the binder lives in the same process; otherwise it wraps the binder in Proxy,
 * which writes the interface token and arguments into a Parcel and sends it with a transaction
 * code. On the service side, Stub.onTransact checks the token, reads the fields in the same order
 * and dispatches to the abstract methods. Default does nothing, returning 0 from the query and a
 * null binder.
 */
package com.miui.powerkeeper.thermal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IThermalScenario extends IInterface {
   String DESCRIPTOR = "com.miui.powerkeeper.thermal.IThermalScenario";

   int isInCastingWithCamera() throws RemoteException;

   void registerListener(int[] scenarios, IThermalScenarioListener listener) throws RemoteException;

   void unregisterListener(IThermalScenarioListener listener) throws RemoteException;

   public abstract static class Stub extends Binder implements IThermalScenario {
      /**
       * These codes must match between the Proxy transact calls and the onTransact switch;
       * renumbering one side alone sends calls to the wrong method.
       */
      static final int TRANSACTION_isInCastingWithCamera = 1;
      static final int TRANSACTION_registerListener = 2;
      static final int TRANSACTION_unregisterListener = 3;

      public Stub() {
         // Registering this object under the descriptor is what lets queryLocalInterface in
         // asInterface hand it back directly to same-process callers, skipping parceling.
         this.attachInterface(this, "com.miui.powerkeeper.thermal.IThermalScenario");
      }

      public static IThermalScenario asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.miui.powerkeeper.thermal.IThermalScenario");
            // A null binder yields null rather than a proxy; a local object of another interface
            // type falls through to a new Proxy.
            return (IThermalScenario)(localInterface != null && localInterface instanceof IThermalScenario
               ? (IThermalScenario)localInterface
               : new IThermalScenario.Stub.Proxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only user transaction codes carry an interface token; system codes such as the
         // descriptor query below arrive without one, so enforcing on them would reject them.
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.miui.powerkeeper.thermal.IThermalScenario");
         }

         // Interface descriptor query
         if (code == 1598968902) {
            reply.writeString("com.miui.powerkeeper.thermal.IThermalScenario");
            return true;
         } else {
            switch (code) {
               case 1:
                  int result = this.isInCastingWithCamera();
                  reply.writeNoException();
                  reply.writeInt(result);
                  return true;
               case 2:
                  // Read order must mirror Proxy.registerListener: the int array first, then the
                  // listener binder. Nothing is written to reply because the proxy sends this call
                  // one-way.
                  this.registerListener(data.createIntArray(), IThermalScenarioListener.Stub.asInterface(data.readStrongBinder()));
                  return true;
               case 3:
                  this.unregisterListener(IThermalScenarioListener.Stub.asInterface(data.readStrongBinder()));
                  return true;
               default:
                  return super.onTransact(code, data, reply, flags);
            }
         }
      }

      private static class Proxy implements IThermalScenario {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.miui.powerkeeper.thermal.IThermalScenario";
         }

         @Override
         public int isInCastingWithCamera() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken("com.miui.powerkeeper.thermal.IThermalScenario");
               // Flag 0 makes this a blocking call; readException rethrows any exception the
               // service recorded, before the int result is read.
               this.mRemote.transact(1, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public void registerListener(int[] scenarios, IThermalScenarioListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.powerkeeper.thermal.IThermalScenario");
               data.writeIntArray(scenarios);
               data.writeStrongInterface(listener);
               // Flag 1 is one-way: transact returns without waiting, so no reply parcel is
               // obtained and exceptions on the service side never reach the caller.
               this.mRemote.transact(2, data, null, 1);
            } finally {
               data.recycle();
            }
         }

         @Override
         public void unregisterListener(IThermalScenarioListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.miui.powerkeeper.thermal.IThermalScenario");
               data.writeStrongInterface(listener);
               this.mRemote.transact(3, data, null, 1);
            } finally {
               data.recycle();
            }
         }
      }
   }

   public static class Default implements IThermalScenario {
      @Override
      public int isInCastingWithCamera() throws RemoteException {
         return 0;
      }

      public void registerListener(int[] scenarios, IThermalScenarioListener listener) throws RemoteException {
      }

      @Override
      public void unregisterListener(IThermalScenarioListener listener) throws RemoteException {
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
