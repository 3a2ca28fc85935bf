/*
 * Declares a one-method remote interface that turns wakelock blocking on or off for a component. A
 * Proxy sends the call as transaction 1, and a Stub unpacks it and calls the implementing
 * subclass. The request carries, in order: the block flag as an int; a presence marker followed by
 * the ComponentName when one is given; the timeout int; and the string list. onTransact reads them
 * back in that same order, and asInterface returns the in-process object when one is attached
 * under the descriptor, or a Proxy otherwise.
 */
package com.miui.powerkeeper;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IWakelockManager extends IInterface {
    void setWakelockBlock(boolean canBlock, ComponentName component, int blockTime, List locks) throws RemoteException;

    public static abstract class Stub extends Binder implements IWakelockManager {
        private static final String DESCRIPTOR = "com.miui.powerkeeper.IWakelockManager";
        static final int TRANSACTION_setWakelockBlock = 1;

        private static class Proxy implements IWakelockManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void setWakelockBlock(boolean needBlock, ComponentName ComponentName, int blockTimeout, List allowPkgs) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                // Starts at the constant's value 1 and becomes 0 when no block is requested, so
                // the stub reads nonzero as true.
                int blockFlag = TRANSACTION_setWakelockBlock;
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!needBlock) {
                        blockFlag = 0;
                    }
                    request.writeInt(blockFlag);
                    if (ComponentName != null) {
                        // The marker reuses the value 1 of the transaction constant; 0 stands for
                        // a null component.
                        request.writeInt(TRANSACTION_setWakelockBlock);
                        ComponentName.writeToParcel(request, 0);
                    } else {
                        request.writeInt(0);
                    }
                    request.writeInt(blockTimeout);
                    // writeStringList writes -1 for a null list, which createStringArrayList on
                    // the stub side turns back into null.
                    request.writeStringList(allowPkgs);
                    this.mRemote.transact(TRANSACTION_setWakelockBlock, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds an
         * IWakelockManager, and a new Proxy otherwise.
         */
        public static IWakelockManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IWakelockManager)) {
                return new Proxy(iBinder);
            }
            return (IWakelockManager) localInterface;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Stays true for both handled cases; any other code goes to Binder.onTransact.
            boolean handled = true;
            switch (code) {
                case TRANSACTION_setWakelockBlock /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean block;
                    ComponentName component;
                    if (data.readInt() != 0) {
                        block = true;
                    } else {
                        block = false;
                    }
                    if (data.readInt() != 0) {
                        component = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        component = null;
                    }
                    // Java evaluates arguments left to right, so the timeout int is read before
                    // the string list, matching the order the proxy wrote them.
                    setWakelockBlock(block, component, data.readInt(), data.createStringArrayList());
                    reply.writeNoException();
                    return handled;
                case 1598968902: // IBinder.INTERFACE_TRANSACTION
                    reply.writeString(DESCRIPTOR);
                    return handled;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
