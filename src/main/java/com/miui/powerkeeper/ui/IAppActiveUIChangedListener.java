/*
 * Defines a Binder interface with a single call that reports an app, given by uid, becoming active
 * or inactive. `Stub` is the receiving side, which checks the interface token and unpacks the uid
 * and a 0/1 flag into `onAppActiveChange`. `Proxy` is the calling side, which packs the same two
 * ints and sends them synchronously. `asInterface` gives the local object when the binder lives in
 * this process and a `Proxy` otherwise. A process-wide default implementation, set at most once,
 * receives the call when the remote transaction reports that it was not handled. `Default` does
 * nothing.
 */
package com.miui.powerkeeper.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppActiveUIChangedListener extends IInterface {
    public static abstract class Stub extends Binder implements IAppActiveUIChangedListener {
        private static final String DESCRIPTOR = "com.miui.powerkeeper.ui.IAppActiveUIChangedListener";
        static final int TRANSACTION_onAppActiveChange = 1;

        public static IAppActiveUIChangedListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Can be called once with a non-null value; a null argument returns false and stores
         * nothing, and a second call after a successful one throws.
         */
        public static boolean setDefaultImpl(IAppActiveUIChangedListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the same object when the descriptor matches a local
         * implementation, and otherwise a new `Proxy` on each call.
         */
        public static IAppActiveUIChangedListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IAppActiveUIChangedListener)) {
                return new Proxy(binder);
            }
            return (IAppActiveUIChangedListener) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only transaction code 1 reaches the listener; the one other code handled here
            // replies with the descriptor string, and every other code goes to `Binder`.
            if (code != TRANSACTION_onAppActiveChange) {
                if (code == 1598968902) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            // Fails unless the caller wrote the same descriptor as its token, as `Proxy` does; the
            // boolean travels as an int where any nonzero value means true.
            data.enforceInterface(DESCRIPTOR);
            onAppActiveChange(data.readInt(), data.readInt() != 0);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IAppActiveUIChangedListener {
            public static IAppActiveUIChangedListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onAppActiveChange(int uid, boolean mIsActive) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeInt(mIsActive ? 1 : 0);
                    // When the remote side does not handle the transaction and a default is set,
                    // the call goes to that local default instead. Otherwise the reply is checked
                    // and any exception the remote side wrote is rethrown here.
                    if (!mRemote.transact(TRANSACTION_onAppActiveChange, _data, _reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onAppActiveChange(uid, mIsActive);
                    }else {
                        _reply.readException();
                    }
                }finally {
                    // Both parcels come from the shared pool, so they are returned in `finally`
                    // even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onAppActiveChange(int i, boolean z) throws RemoteException;

    /**
     * No-op implementation whose `asBinder` returns null, so it is not tied to any binder.
     */
    public static class Default implements IAppActiveUIChangedListener {

        @Override
        public void onAppActiveChange(int uid, boolean mIsActive) {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
