/*
 * Carries process ANR notifications (pid, uid and a type or state code) across processes over
 * Binder. Stub.asInterface returns the local object when the binder lives in this process, and
 * otherwise returns a Proxy that writes the interface token and three ints into a one-way
 * transaction. On the receiving side, Stub.onTransact checks the token, reads the ints back in the
 * same order and calls the implementation. A default implementation can be registered once per
 * process, and Proxy uses it when a transaction is not delivered.
 */
package miui.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAnrStateChangedListener extends IInterface {
    /**
     * The type codes are distinct single bits (1, 2, 4, 8, 16), while the two state codes 1 and 2
     * reuse the same values, so a number is only meaningful together with the method that carries
     * it.
     */
    int BROADCAST_ANR_TYPE = 4;
    int ENTER_ANR_WAITING_STATE = 1;
    int LEAVE_ANR_WAITING_STATE = 2;
    int PROC_START_ANR_TYPE = 16;
    int PROVIDER_ANR_TYPE = 8;
    int SERVICE_ANR_TYPE = 2;
    int SERVICE_START_ANR_TYPE = 1;

    abstract class Stub extends Binder implements IAnrStateChangedListener {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both sides must agree on it or the incoming call is rejected.
         */
        private static final String DESCRIPTOR = "miui.process.IAnrStateChangedListener";
        static final int TRANSACTION_onAnrHappened = 1;
        static final int TRANSACTION_onAnrStateChanged = 2;

        private static class Proxy implements IAnrStateChangedListener {
            /**
             * Static, so it is shared by every Proxy in the process and is written only through
             * Stub.setDefaultImpl.
             */
            public static IAnrStateChangedListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "miui.process.IAnrStateChangedListener";
            }

            public void onAnrHappened(int pid, int uid, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("miui.process.IAnrStateChangedListener");
                    _data.writeInt(pid);
                    _data.writeInt(uid);
                    _data.writeInt(type);
                    // one-way call; fall back to the default implementation if the transaction fails
                    if (!this.mRemote.transact(1, _data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onAnrHappened(pid, uid, type);
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Works like onAnrHappened: same argument order, one-way flag with no reply parcel and
             * the same fallback, but under transaction code 2.
             */
            public void onAnrStateChanged(int pid, int uid, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("miui.process.IAnrStateChangedListener");
                    _data.writeInt(pid);
                    _data.writeInt(uid);
                    _data.writeInt(state);
                    if (!this.mRemote.transact(2, _data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onAnrStateChanged(pid, uid, state);
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering itself as the local interface lets asInterface in the same process
            // return this object directly instead of wrapping it in a Proxy.
            attachInterface(this, "miui.process.IAnrStateChangedListener");
        }

        public static IAnrStateChangedListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("miui.process.IAnrStateChangedListener");
            // No matching local interface means the binder belongs to another process, so calls
            // are sent through a Proxy.
            if (iin == null || !(iin instanceof IAnrStateChangedListener)) {
                return new Proxy(obj);
            }
            return (IAnrStateChangedListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the interface descriptor query transaction
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        data.enforceInterface("miui.process.IAnrStateChangedListener");
                        // The ints are read in the order Proxy wrote them (pid, uid, then type),
                        // and nothing is written to reply.
                        onAnrHappened(data.readInt(), data.readInt(), data.readInt());
                        return true;
                    case 2:
                        data.enforceInterface("miui.process.IAnrStateChangedListener");
                        onAnrStateChanged(data.readInt(), data.readInt(), data.readInt());
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("miui.process.IAnrStateChangedListener");
                return true;
            }
        }

        public static boolean setDefaultImpl(IAnrStateChangedListener impl) {
            // A second registration throws even when the new value is null, and a null first
            // registration returns false and leaves the slot empty.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IAnrStateChangedListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * A no-op listener whose callbacks ignore their arguments and whose asBinder returns null.
     */
    public static class Default implements IAnrStateChangedListener {
        public IBinder asBinder() {
            return null;
        }

        public void onAnrHappened(int pid, int uid, int type) {
        }

        public void onAnrStateChanged(int pid, int uid, int state) {
        }
    }

    void onAnrHappened(int pid, int uid, int type) throws RemoteException;

    void onAnrStateChanged(int pid, int uid, int state) throws RemoteException;
}
