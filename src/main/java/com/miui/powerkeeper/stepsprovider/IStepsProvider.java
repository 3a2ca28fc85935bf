/*
 * Defines a Binder IPC contract with three calls, two that return nothing and one that reports a
 * boolean, along with the two halves that carry it across processes. A service subclasses Stub and
 * implements the methods, and Stub.onTransact unpacks each incoming transaction code and calls
 * them. A client turns an IBinder into this interface with asInterface. That returns the local
 * object when caller and service share a process, and otherwise wraps the binder in Proxy, which
 * writes the interface token, sends the code and reads the reply. A process-wide default
 * implementation, set at most once, answers calls that the remote side reports it did not handle.
 */
package com.miui.powerkeeper.stepsprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStepsProvider extends IInterface {
    void getLatestData() throws RemoteException;

    void getLatestDataForced() throws RemoteException;

    boolean haveStepSensor() throws RemoteException;

    public static abstract class Stub extends Binder implements IStepsProvider {
        /**
         * Interface token written by every Proxy call and checked by enforceInterface before
         * dispatch; both sides must use the same string or the check throws.
         */
        private static final String DESCRIPTOR = "com.miui.powerkeeper.stepsprovider.IStepsProvider";
        /**
         * Codes must match on both sides. haveStepSensor holds 1, which is why onTransact tests
         * for that value before the switch.
         */
        static final int TRANSACTION_getLatestData = 2;
        static final int TRANSACTION_getLatestDataForced = 3;
        static final int TRANSACTION_haveStepSensor = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Returns the Stub itself when queryLocalInterface finds
         * the interface the constructor attached, so the call is in-process with no marshalling.
         * Otherwise returns a new Proxy.
         */
        public static IStepsProvider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IStepsProvider) {
                return (IStepsProvider) iin;
            }
            return new Proxy(obj);
        }

        public static IStepsProvider getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is kept: a call after a successful one throws
         * IllegalStateException, and a null argument leaves the slot empty and returns false.
         */
        public static boolean setDefaultImpl(IStepsProvider impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                switch (code) {
                    case TRANSACTION_getLatestData /* 2 */:
                        data.enforceInterface(DESCRIPTOR);
                        getLatestData();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getLatestDataForced /* 3 */:
                        data.enforceInterface(DESCRIPTOR);
                        getLatestDataForced();
                        reply.writeNoException();
                        return true;
                    // Lets the framework ask for the descriptor without sending an interface
                    // token.
                    case INTERFACE_TRANSACTION:
                        reply.writeString(DESCRIPTOR);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = haveStepSensor();
                reply.writeNoException();
                // The boolean travels as an int, 1 or 0, and Proxy.haveStepSensor treats any
                // non-zero value as true.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
        }

        private static class Proxy implements IStepsProvider {
            /**
             * Shared by all proxies through setDefaultImpl and consulted only when transact
             * returns false.
             */
            public static IStepsProvider sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.miui.powerkeeper.stepsprovider.IStepsProvider
            public boolean haveStepSensor() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code. In that
                    // case a registered default answers instead; otherwise the reply is read for a
                    // propagated exception and the result.
                    if (!this.mRemote.transact(Stub.TRANSACTION_haveStepSensor, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().haveStepSensor();
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.miui.powerkeeper.stepsprovider.IStepsProvider
            public void getLatestData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same fallback rule as haveStepSensor, written the other way round: a handled
                    // transaction, or one with no default set, reads the reply for a propagated
                    // exception. Only an unhandled transaction with a default set is delegated.
                    if (this.mRemote.transact(Stub.TRANSACTION_getLatestData, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().getLatestData();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.miui.powerkeeper.stepsprovider.IStepsProvider
            public void getLatestDataForced() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getLatestDataForced, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().getLatestDataForced();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: the void calls do nothing, haveStepSensor reports false, and asBinder
     * returns null, so there is no binder to send over IPC. Being an IStepsProvider, it can be
     * passed to setDefaultImpl.
     */
    class Default implements IStepsProvider {
        @Override // com.miui.powerkeeper.stepsprovider.IStepsProvider
        public void getLatestData() {
        }

        @Override // com.miui.powerkeeper.stepsprovider.IStepsProvider
        public void getLatestDataForced() {
        }

        @Override // com.miui.powerkeeper.stepsprovider.IStepsProvider
        public boolean haveStepSensor() {
            return false;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
