/*
 * Carries six notification calls, none of which return a value, between processes over Binder. The
 * Stub side unpacks incoming parcels in onTransact and dispatches them to the abstract methods a
 * receiver implements. The Proxy side packs each call's arguments into a parcel and sends it
 * through the remote binder. asInterface picks between them: a local Stub is returned directly,
 * and any other binder is wrapped in a Proxy. When a remote transact returns false, the Proxy
 * hands the call to a default implementation that setDefaultImpl may install once.
 */
package miui.greeze;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGreezeCallback extends IInterface {
    void reportBinderState(int fromPid, int toPid, int tid, int binderState, long now) throws RemoteException;

    void reportBinderTrans(int fromUid, int fromPid, int toUid, int toPid, int code, boolean rpc, long inTimestamp, long outTimestap) throws RemoteException;

    void reportNet(int uid, long now) throws RemoteException;

    void reportSignal(int uid, int pid, long now) throws RemoteException;

    void serviceReady(boolean ready) throws RemoteException;

    void thawedByOther(int uid, int pid, int reason) throws RemoteException;

    public static abstract class Stub extends Binder implements IGreezeCallback {
        /**
         * The descriptor is written as the token at the head of every parcel and checked by
         * enforceInterface on receipt, so both sides must agree on it; it is also the key
         * asInterface uses to look up a local object.
         */
        private static final String DESCRIPTOR = "miui.greeze.IGreezeCallback";
        /**
         * onTransact switches on these same numbers written as literals, and each Proxy method
         * passes its own literal, so editing a constant here alone would not change what goes over
         * the wire.
         */
        static final int TRANSACTION_reportBinderState = 4;
        static final int TRANSACTION_reportBinderTrans = 3;
        static final int TRANSACTION_reportNet = 2;
        static final int TRANSACTION_reportSignal = 1;
        static final int TRANSACTION_serviceReady = 5;
        static final int TRANSACTION_thawedByOther = 6;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when
            // caller and stub share a process, so asInterface returns it and calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IGreezeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IGreezeCallback)) {
                return (IGreezeCallback) iin;
            }
            // A binder with no matching local interface is wrapped in a Proxy, so each call is
            // parceled and sent through transact.
            return new Proxy(obj);
        }

        public static IGreezeCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Only one install can succeed: once a default is set, any further call throws, even with
         * null, while a first call with null returns false and installs nothing.
         */
        public static boolean setDefaultImpl(IGreezeCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The one code handled outside the switch is answered by writing DESCRIPTOR into
            // reply, without reading data; every other code goes through the switch.
            if (code != 1598968902) {
                boolean ready = false;
                // Each case checks the token, then reads fields in exactly the order and types the
                // matching Proxy method wrote them; a mismatch would hand shifted or garbled
                // values to the method. No case writes to reply.
                switch (code) {
                    case 1:
                        data.enforceInterface(DESCRIPTOR);
                        int uid = data.readInt();
                        int pid = data.readInt();
                        long now = data.readLong();
                        reportSignal(uid, pid, now);
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        reportNet(data.readInt(), data.readLong());
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so these reads map onto fromUid,
                        // fromPid, toUid, toPid, code, rpc and the two timestamps in turn; rpc
                        // arrives as an int and any nonzero value means true.
                        reportBinderTrans(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0, data.readLong(), data.readLong());
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        reportBinderState(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readLong());
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        // The Proxy writes 1 or 0, but any nonzero int is taken as true.
                        if (data.readInt() != 0) {
                            ready = true;
                        }
                        serviceReady(ready);
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        thawedByOther(data.readInt(), data.readInt(), data.readInt());
                        return true;
                    default:
                        // Unknown codes fall through to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        private static class Proxy implements IGreezeCallback {
            /**
             * Static, so shared by every Proxy; it is consulted only after a transact returns
             * false.
             */
            public static IGreezeCallback sDefaultImpl;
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

            @Override // miui.greeze.IGreezeCallback
            public void reportSignal(int uid, int pid, long now) throws RemoteException {
                // The parcel comes from Parcel.obtain, so the finally block recycles it on every
                // path, including when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeInt(pid);
                    _data.writeLong(now);
                    // No reply parcel is passed, so nothing is read back from the receiver. If
                    // transact returns false and a default is installed, the same arguments go to
                    // it instead; otherwise the call is silently dropped.
                    if (!this.mRemote.transact(1, _data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().reportSignal(uid, pid, now);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // miui.greeze.IGreezeCallback
            public void reportNet(int uid, long now) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeLong(now);
                    if (!this.mRemote.transact(2, _data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().reportNet(uid, now);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // miui.greeze.IGreezeCallback
            public void reportBinderTrans(int fromUid, int fromPid, int toUid, int toPid, int code, boolean rpc, long inTimestamp, long outTimestap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(fromUid);
                    _data.writeInt(fromPid);
                    _data.writeInt(toUid);
                    _data.writeInt(toPid);
                    _data.writeInt(code);
                    // The boolean goes out as 1 or 0, matching the nonzero check in onTransact.
                    _data.writeInt(rpc ? 1 : 0);
                    _data.writeLong(inTimestamp);
                    _data.writeLong(outTimestap);
                    if (!this.mRemote.transact(3, _data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().reportBinderTrans(fromUid, fromPid, toUid, toPid, code, rpc, inTimestamp, outTimestap);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // miui.greeze.IGreezeCallback
            public void reportBinderState(int fromPid, int toPid, int tid, int binderState, long now) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(fromPid);
                    _data.writeInt(toPid);
                    _data.writeInt(tid);
                    _data.writeInt(binderState);
                    _data.writeLong(now);
                    if (!this.mRemote.transact(4, _data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().reportBinderState(fromPid, toPid, tid, binderState, now);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // miui.greeze.IGreezeCallback
            public void serviceReady(boolean ready) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(ready ? 1 : 0);
                    if (!this.mRemote.transact(5, _data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().serviceReady(ready);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // miui.greeze.IGreezeCallback
            public void thawedByOther(int uid, int pid, int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(uid);
                    _data.writeInt(pid);
                    _data.writeInt(reason);
                    if (!this.mRemote.transact(6, _data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().thawedByOther(uid, pid, reason);
                    }
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implementation in which every callback does nothing; asBinder returns null, so it has no
     * binder to pass to another process.
     */
    public static class Default implements IGreezeCallback {
        @Override // miui.greeze.IGreezeCallback
        public void reportSignal(int uid, int pid, long now) {
        }

        @Override // miui.greeze.IGreezeCallback
        public void reportNet(int uid, long now) {
        }

        @Override // miui.greeze.IGreezeCallback
        public void reportBinderTrans(int fromUid, int fromPid, int toUid, int toPid, int code, boolean rpc, long start, long end) {
        }

        @Override // miui.greeze.IGreezeCallback
        public void reportBinderState(int fromPid, int toPid, int tid, int binderState, long now) {
        }

        @Override // miui.greeze.IGreezeCallback
        public void serviceReady(boolean ready) {
        }

        @Override // miui.greeze.IGreezeCallback
        public void thawedByOther(int uid, int pid, int reason) {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
