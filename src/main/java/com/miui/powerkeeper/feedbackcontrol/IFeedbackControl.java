/*
 * Binder interface with a client-side Proxy and a server-side Stub. asInterface hands a caller the
 * Stub itself when the service lives in the same process, so calls are direct. Otherwise it hands
 * back a Proxy that writes each call into a Parcel and blocks on transact. The Stub's onTransact
 * checks the interface token, reads the arguments in the order the Proxy wrote them, calls the
 * implementation and writes the reply. Both getters return their int through that reply.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of FeedbackControlService: the feature bits it monitors, its listeners and the
 * battery temperature threshold. Proxy and Stub agree on the transaction codes below.
 */
public interface IFeedbackControl extends IInterface {
    public void setControlFeature(int config) throws RemoteException;

    public int getControlFeature() throws RemoteException;

    public void registerFeedbackControlListener(IFeedbackControlListener callback) throws RemoteException;

    public void unregisterFeedbackControlListener(IFeedbackControlListener callback) throws RemoteException;

    public int getTemperatureThreshold() throws RemoteException;

    public void setTemperatureThreshold(int temp) throws RemoteException;

    public static abstract class Stub extends Binder implements IFeedbackControl {
        /**
         * The Proxy writes this string as the interface token and the Stub checks it with
         * enforceInterface. If the two sides carry different strings, every call fails with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.miui.powerkeeper.feedbackcontrol.IFeedbackControl";
        /**
         * The codes start at 1, the value of FIRST_CALL_TRANSACTION. Renumbering one code breaks
         * the agreement with any peer that still uses the old number.
         */
        static final int TRANSACTION_setControlFeature = 1;
        static final int TRANSACTION_getControlFeature = 2;
        static final int TRANSACTION_registerFeedbackControlListener = 3;
        static final int TRANSACTION_unregisterFeedbackControlListener = 4;
        static final int TRANSACTION_getTemperatureThreshold = 5;
        static final int TRANSACTION_setTemperatureThreshold = 6;

        private static class Proxy implements IFeedbackControl {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * This is the shared encoder for all six calls: token first, then the optional int,
             * then the optional binder, which is the order onTransact reads them. The result is
             * read only when at least 4 bytes remain after the exception header. A getter's reply
             * holds one int, so it returns that int; a setter's reply holds only the header, so it
             * returns 0, which the void methods ignore.
             */
            private int call(int code, int intArg, IInterface binderArg, boolean hasIntArg)
                    throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(DESCRIPTOR);
                    // The int is sent because of the flag, not because it is non-zero, so a setter
                    // can still pass 0.
                    if (hasIntArg) {
                        request.writeInt(intArg);
                    }
                    // Only the register and unregister calls pass a binder; every other call
                    // passes null and writes none.
                    if (binderArg != null) {
                        request.writeStrongBinder(binderArg.asBinder());
                    }
                    // Flags of 0 make the call synchronous: it blocks until the Stub has filled
                    // the reply.
                    mRemote.transact(code, request, response, 0);
                    // This rethrows an exception the remote side wrote into the reply, before any
                    // result is read.
                    response.readException();
                    return response.dataAvail() >= 4 ? response.readInt() : 0;
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void setControlFeature(int config) throws RemoteException {
                call(TRANSACTION_setControlFeature, config, null, true);
            }

            public int getControlFeature() throws RemoteException {
                return call(TRANSACTION_getControlFeature, 0, null, false);
            }

            public void registerFeedbackControlListener(IFeedbackControlListener callback)
                    throws RemoteException {
                call(TRANSACTION_registerFeedbackControlListener, 0, callback, false);
            }

            public void unregisterFeedbackControlListener(IFeedbackControlListener callback)
                    throws RemoteException {
                call(TRANSACTION_unregisterFeedbackControlListener, 0, callback, false);
            }

            public int getTemperatureThreshold() throws RemoteException {
                return call(TRANSACTION_getTemperatureThreshold, 0, null, false);
            }

            public void setTemperatureThreshold(int temp) throws RemoteException {
                call(TRANSACTION_setTemperatureThreshold, temp, null, true);
            }
        }

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it inside the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from another process is wrapped in a new Proxy on
         * every call.
         */
        public static IFeedbackControl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFeedbackControl) {
                return (IFeedbackControl) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // This answers the framework's descriptor query without checking the token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setControlFeature:
                    // The token is checked before any argument is read, so a mismatched caller
                    // gets an exception instead of misread data.
                    data.enforceInterface(DESCRIPTOR);
                    setControlFeature(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getControlFeature:
                    data.enforceInterface(DESCRIPTOR);
                    int feature = getControlFeature();
                    // The no-exception header must come before the int, because the Proxy runs
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    reply.writeInt(feature);
                    return true;
                case TRANSACTION_registerFeedbackControlListener:
                    data.enforceInterface(DESCRIPTOR);
                    // A listener from another process arrives as a new Proxy on each call.
                    // Matching an unregister to its register therefore has to compare asBinder(),
                    // not the listener objects.
                    registerFeedbackControlListener(
                            IFeedbackControlListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterFeedbackControlListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterFeedbackControlListener(
                            IFeedbackControlListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getTemperatureThreshold:
                    data.enforceInterface(DESCRIPTOR);
                    int threshold = getTemperatureThreshold();
                    reply.writeNoException();
                    reply.writeInt(threshold);
                    return true;
                case TRANSACTION_setTemperatureThreshold:
                    data.enforceInterface(DESCRIPTOR);
                    setTemperatureThreshold(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
