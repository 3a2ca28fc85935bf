/*
 * Defines the binder contract for a service that takes Bluetooth event notifications and a
 * state-dump request, both sent one way. Callers get an implementation through Stub.asInterface,
 * which returns the in-process object or wraps a remote binder in Proxy. Proxy writes the
 * interface token and the arguments into a Parcel for each call. On the receiving side,
 * Stub.onTransact checks the token, reads the arguments back in the same order and dispatches to
 * the concrete implementation. The _Parcel helpers give both sides one shared encoding for
 * nullable Parcelable arguments.
 */
package com.miui.powerkeeper.millet;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPowerMillet extends IInterface {
    String DESCRIPTOR = "com.miui.powerkeeper.millet.IPowerMillet";

    void notifyBluetoothEvent(int i, Bundle bundle) throws RemoteException;

    void showState() throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, so it has no binder to transact on.
     */
    class Default implements IPowerMillet {
        @Override
        public void notifyBluetoothEvent(int i, Bundle bundle) throws RemoteException {
        }

        @Override
        public void showState() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IPowerMillet {
        static final int TRANSACTION_notifyBluetoothEvent = 1;
        static final int TRANSACTION_showState = 2;

        public Stub() {
            attachInterface(this, IPowerMillet.DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from this process is returned directly with no
         * marshalling, and any other binder is wrapped in a Proxy.
         */
        public static IPowerMillet asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(IPowerMillet.DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IPowerMillet)) {
                return new Proxy(iBinder);
            }
            return (IPowerMillet) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IPowerMillet {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IPowerMillet.DESCRIPTOR;
            }

            @Override // com.miui.powerkeeper.millet.IPowerMillet
            public void notifyBluetoothEvent(int i, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPowerMillet.DESCRIPTOR);
                    data.writeInt(i);
                    _Parcel.writeTypedToParcel(data, bundle, 0);
                    // Flag 1 is IBinder.FLAG_ONEWAY: the call returns without waiting for the
                    // service, so no reply parcel is passed and no results or service-side
                    // exceptions come back.
                    this.mRemote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.miui.powerkeeper.millet.IPowerMillet
            public void showState() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPowerMillet.DESCRIPTOR);
                    this.mRemote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes, from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION,
            // must carry the interface token; system codes such as the descriptor query below
            // arrive without one.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(IPowerMillet.DESCRIPTOR);
            }
            // This is Binder's INTERFACE_TRANSACTION, which is answered by writing the descriptor
            // into the reply.
            if (i == 1598968902) {
                reply.writeString(IPowerMillet.DESCRIPTOR);
                return true;
            } else if (i == 1) {
                // Reads the fields in the order Proxy wrote them: the int first, then the Bundle
                // with its presence marker.
                notifyBluetoothEvent(parcel.readInt(), (Bundle) _Parcel.readTypedFromParcel(parcel, Bundle.CREATOR));
                return true;
            } else if (i != 2) {
                return super.onTransact(i, parcel, reply, flags);
            } else {
                showState();
                return true;
            }
        }
    }

    /**
     * Encodes a possibly null Parcelable as an int marker followed by its payload: 1 and then the
     * writeToParcel output, or just 0 for null. The reader returns null on 0 and otherwise lets
     * the creator consume the payload.
     */
    class _Parcel {
        static Object readTypedFromParcel(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        static void writeTypedToParcel(Parcel parcel, Parcelable parcelable, int i) {
            writeTypedObject(parcel, parcelable, i);
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
