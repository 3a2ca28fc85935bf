/*
 * One-way Binder callback through which the service reports battery heat and network events to a
 * listener. asInterface returns the local Stub when the listener is in the same process, and a
 * Proxy otherwise. The Proxy's six methods differ only in the transaction code they send: each
 * writes just the interface token and fires the call without waiting. The Stub checks the token
 * and turns the code back into the matching method.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of FeedbackControlService: battery heat and network reachability events. All
 * calls are one-way; Proxy and Stub agree on the transaction codes below.
 */
public interface IFeedbackControlListener extends IInterface {
    public void batteryBecomeHeat() throws RemoteException;

    public void batteryCoolDown() throws RemoteException;

    public void networkDisconnectFromInternet() throws RemoteException;

    public void networkReconnectToInternet() throws RemoteException;

    public void googleNetworkConnected() throws RemoteException;

    public void googleNetworkDisconnect() throws RemoteException;

    public static abstract class Stub extends Binder implements IFeedbackControlListener {
        /**
         * The Proxy sends this string as the token and onTransact checks it with enforceInterface,
         * so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.miui.powerkeeper.feedbackcontrol.IFeedbackControlListener";
        static final int TRANSACTION_batteryBecomeHeat = 1;
        static final int TRANSACTION_batteryCoolDown = 2;
        static final int TRANSACTION_networkDisconnectFromInternet = 3;
        static final int TRANSACTION_networkReconnectToInternet = 4;
        static final int TRANSACTION_googleNetworkConnected = 5;
        static final int TRANSACTION_googleNetworkDisconnect = 6;

        private static class Proxy implements IFeedbackControlListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * FLAG_ONEWAY with a null reply makes transact return once the call is queued, without
             * waiting for the listener to run. An exception thrown inside the listener never
             * reaches the caller, while a dead binder can still raise RemoteException here.
             */
            private void call(int code) throws RemoteException {
                Parcel request = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, because each event is carried entirely by its
                    // code.
                    mRemote.transact(code, request, null, IBinder.FLAG_ONEWAY);
                } finally {
                    request.recycle();
                }
            }

            public void batteryBecomeHeat() throws RemoteException {
                call(TRANSACTION_batteryBecomeHeat);
            }

            public void batteryCoolDown() throws RemoteException {
                call(TRANSACTION_batteryCoolDown);
            }

            public void networkDisconnectFromInternet() throws RemoteException {
                call(TRANSACTION_networkDisconnectFromInternet);
            }

            public void networkReconnectToInternet() throws RemoteException {
                call(TRANSACTION_networkReconnectToInternet);
            }

            public void googleNetworkConnected() throws RemoteException {
                call(TRANSACTION_googleNetworkConnected);
            }

            public void googleNetworkDisconnect() throws RemoteException {
                call(TRANSACTION_googleNetworkDisconnect);
            }
        }

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface return it directly
            // to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder from another process gets a new Proxy on every call.
         */
        public static IFeedbackControlListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFeedbackControlListener) {
                return (IFeedbackControlListener) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // This answers the framework's descriptor query.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..6 go to Binder's default handling before any token check. For
            // example, code 7 goes to super, while code 6 passes on to the switch.
            if (code < TRANSACTION_batteryBecomeHeat || code > TRANSACTION_googleNetworkDisconnect) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check covers all six events.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_batteryBecomeHeat:
                    batteryBecomeHeat();
                    break;
                case TRANSACTION_batteryCoolDown:
                    batteryCoolDown();
                    break;
                case TRANSACTION_networkDisconnectFromInternet:
                    networkDisconnectFromInternet();
                    break;
                case TRANSACTION_networkReconnectToInternet:
                    networkReconnectToInternet();
                    break;
                case TRANSACTION_googleNetworkConnected:
                    googleNetworkConnected();
                    break;
                // The range check above means only code 6 reaches this default. A new event code
                // needs both a wider range check and its own case, or it would land here.
                default:
                    googleNetworkDisconnect();
                    break;
            }
            // Nothing is written to the reply, since one-way callers pass none; true marks the
            // code as handled.
            return true;
        }
    }
}
