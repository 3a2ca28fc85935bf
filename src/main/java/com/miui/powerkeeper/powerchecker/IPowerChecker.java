/*
 * Defines the Binder IPC contract of a power-checker service: scheduling, stopping or triggering a
 * check, per-uid limit ratios and per-uid log tags. A client gets an IPowerChecker from
 * asInterface. Across processes that is a Proxy, which packs the interface token and arguments
 * into a Parcel, sends them under a fixed transaction code and unpacks any exception or result
 * from the reply. In the service process a subclass of Stub receives the same code in onTransact,
 * checks the token, reads the arguments and calls its own implementation of the method. Booleans
 * travel as ints 1 and 0, and the log-tag lists as Parcel lists.
 */
package com.miui.powerkeeper.powerchecker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of PowerCheckerService. Proxy and Stub must write and read each call's
 * arguments in the same order and types.
 */
public interface IPowerChecker extends IInterface {
    /**
     * The flag crosses the binder as an int, and the Stub turns any non-zero value back into true.
     */
    public void startSchedulePowerChecker(boolean startImmediately) throws RemoteException;

    public void reSchedulePowerChecker(boolean startImmediately) throws RemoteException;

    public void stopPowerCheckerImmediately() throws RemoteException;

    public void triggerPowerChecker() throws RemoteException;

    /**
     * The int is passed through unchanged; neither Proxy nor Stub checks its range, nor the range
     * of the per-uid values below.
     */
    public void setPlatformWakelockContributeLimitRatio(int ratio) throws RemoteException;

    public void enableUidPowerCheck(int uid, boolean enabled) throws RemoteException;

    public void setUidPartialWakelockLimitRatio(int uid, int ratio) throws RemoteException;

    public void setUidWifiScanLimitRatio(int uid, int ratio) throws RemoteException;

    public void setUidBackgroundGPSTimeLimitRatio(int uid, int ratio) throws RemoteException;

    public void setUidBackgroundCPUTimeLimitRatio(int uid, int ratio) throws RemoteException;

    public void setUidAverageWakeupIntervalLimit(int uid, int limit) throws RemoteException;

    public void setUidMobileRadioActiveLimitRatio(int uid, int ratio) throws RemoteException;

    /**
     * The list goes through Parcel.writeList, so each element must be a type Parcel.writeValue
     * accepts, such as String, or the Proxy call fails before transacting. The service receives an
     * ArrayList read back by readArrayList, and the boolean result comes back as an int.
     */
    public boolean setUidLogTags(int uid, List tags) throws RemoteException;

    /**
     * The Proxy returns an ArrayList rebuilt from the reply; a null list written by the service
     * arrives as null, not as an empty list.
     */
    public List getUidLogTags(int uid) throws RemoteException;

    public static abstract class Stub extends Binder implements IPowerChecker {
        /**
         * Written first into every request and checked by enforceInterface in onTransact, and also
         * the key under which the Stub registers itself for local lookup. Both ends must use the
         * same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.miui.powerkeeper.powerchecker.IPowerChecker";
        /**
         * Wire codes, one per method, starting at 1, which equals IBinder.FIRST_CALL_TRANSACTION.
         * A client and a service built with different numbers would dispatch a call to the wrong
         * method.
         */
        static final int TRANSACTION_startSchedulePowerChecker = 1;
        static final int TRANSACTION_reSchedulePowerChecker = 2;
        static final int TRANSACTION_stopPowerCheckerImmediately = 3;
        static final int TRANSACTION_triggerPowerChecker = 4;
        static final int TRANSACTION_setPlatformWakelockContributeLimitRatio = 5;
        static final int TRANSACTION_enableUidPowerCheck = 6;
        static final int TRANSACTION_setUidPartialWakelockLimitRatio = 7;
        static final int TRANSACTION_setUidWifiScanLimitRatio = 8;
        static final int TRANSACTION_setUidBackgroundGPSTimeLimitRatio = 9;
        static final int TRANSACTION_setUidBackgroundCPUTimeLimitRatio = 10;
        static final int TRANSACTION_setUidAverageWakeupIntervalLimit = 11;
        static final int TRANSACTION_setUidMobileRadioActiveLimitRatio = 12;
        static final int TRANSACTION_setUidLogTags = 13;
        static final int TRANSACTION_getUidLogTags = 14;

        /**
         * Client-side implementation used when the service lives in another process; each method
         * blocks on a synchronous transact and turns the reply back into a Java result or
         * exception.
         */
        private static class Proxy implements IPowerChecker {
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

            public void startSchedulePowerChecker(boolean startImmediately) throws RemoteException {
                // Both parcels come from Parcel's pool; the finally block returns them even when
                // transact or readException throws.
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    // The token must precede the arguments, since the Stub's enforceInterface
                    // reads it before any argument.
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(startImmediately ? 1 : 0);
                    // Flags 0 makes the call synchronous, so the calling thread waits until
                    // onTransact on the service side has returned. A dead service surfaces here as
                    // a RemoteException (DeadObjectException).
                    this.mRemote.transact(Stub.TRANSACTION_startSchedulePowerChecker, request, response, 0);
                    // If the service's implementation threw and the Binder layer wrote that
                    // exception into the reply, it is rethrown here in the client; otherwise this
                    // consumes the no-exception header.
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void reSchedulePowerChecker(boolean startImmediately) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(startImmediately ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_reSchedulePowerChecker, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            /**
             * No arguments: the request carries only the interface token.
             */
            public void stopPowerCheckerImmediately() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_stopPowerCheckerImmediately, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void triggerPowerChecker() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_triggerPowerChecker, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void setPlatformWakelockContributeLimitRatio(int ratio) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(ratio);
                    this.mRemote.transact(Stub.TRANSACTION_setPlatformWakelockContributeLimitRatio, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            /**
             * uid is written before enabled, which is the order in which onTransact reads them
             * back.
             */
            public void enableUidPowerCheck(int uid, boolean enabled) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    request.writeInt(enabled ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_enableUidPowerCheck, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void setUidPartialWakelockLimitRatio(int uid, int ratio) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    request.writeInt(ratio);
                    this.mRemote.transact(Stub.TRANSACTION_setUidPartialWakelockLimitRatio, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void setUidWifiScanLimitRatio(int uid, int ratio) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    request.writeInt(ratio);
                    this.mRemote.transact(Stub.TRANSACTION_setUidWifiScanLimitRatio, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void setUidBackgroundGPSTimeLimitRatio(int uid, int ratio) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    request.writeInt(ratio);
                    this.mRemote.transact(Stub.TRANSACTION_setUidBackgroundGPSTimeLimitRatio, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void setUidBackgroundCPUTimeLimitRatio(int uid, int ratio) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    request.writeInt(ratio);
                    this.mRemote.transact(Stub.TRANSACTION_setUidBackgroundCPUTimeLimitRatio, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void setUidAverageWakeupIntervalLimit(int uid, int limit) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    request.writeInt(limit);
                    this.mRemote.transact(Stub.TRANSACTION_setUidAverageWakeupIntervalLimit, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public void setUidMobileRadioActiveLimitRatio(int uid, int ratio) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    request.writeInt(ratio);
                    this.mRemote.transact(Stub.TRANSACTION_setUidMobileRadioActiveLimitRatio, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public boolean setUidLogTags(int uid, List tags) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    // writeList writes a length and then each element with its type tag; a null
                    // list is written as length -1.
                    request.writeList(tags);
                    this.mRemote.transact(Stub.TRANSACTION_setUidLogTags, request, response, 0);
                    response.readException();
                    // The result is read after readException, matching the Stub, which writes the
                    // no-exception header and then the int. Any non-zero int means true.
                    return response.readInt() != 0;
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public List getUidLogTags(int uid) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    request.writeInt(uid);
                    this.mRemote.transact(Stub.TRANSACTION_getUidLogTags, request, response, 0);
                    response.readException();
                    // The Proxy's own class loader resolves any Parcelable or Serializable
                    // elements; plain String tags need none.
                    return response.readArrayList(getClass().getClassLoader());
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

        }

        /**
         * Returns null for null, the local object when the binder lives in this process, and a
         * Proxy otherwise.
         */
        public static IPowerChecker asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Finds the object registered by attachInterface in the Stub constructor. It is found
            // only when the binder is a Stub in this process, and then calls skip marshalling and
            // run directly on the caller's thread.
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a different interface registered under the same
            // descriptor from being cast here; such a binder is wrapped in a Proxy instead.
            if (localInterface == null || !(localInterface instanceof IPowerChecker)) {
                return new Proxy(obj);
            }
            return (IPowerChecker) localInterface;
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface in the same process returns it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the service process, normally on a binder thread, so implementations may be
         * entered from several threads at once. Each case checks the token, reads the arguments in
         * the order the Proxy wrote them, calls the implementation, then writes the no-exception
         * header. If the implementation throws, writeNoException is never reached and the
         * exception leaves onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_startSchedulePowerChecker:
                    // enforceInterface throws a SecurityException when the request's token differs
                    // from DESCRIPTOR, so nothing is read or called.
                    data.enforceInterface(DESCRIPTOR);
                    startSchedulePowerChecker(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reSchedulePowerChecker:
                    data.enforceInterface(DESCRIPTOR);
                    reSchedulePowerChecker(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopPowerCheckerImmediately:
                    data.enforceInterface(DESCRIPTOR);
                    stopPowerCheckerImmediately();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_triggerPowerChecker:
                    data.enforceInterface(DESCRIPTOR);
                    triggerPowerChecker();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setPlatformWakelockContributeLimitRatio:
                    data.enforceInterface(DESCRIPTOR);
                    setPlatformWakelockContributeLimitRatio(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_enableUidPowerCheck:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readInt yields uid and
                    // the second the enabled flag, as the Proxy wrote them.
                    enableUidPowerCheck(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setUidPartialWakelockLimitRatio:
                    data.enforceInterface(DESCRIPTOR);
                    // The same left-to-right reading holds for every two-int call: uid first, then
                    // the ratio or limit.
                    setUidPartialWakelockLimitRatio(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setUidWifiScanLimitRatio:
                    data.enforceInterface(DESCRIPTOR);
                    setUidWifiScanLimitRatio(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setUidBackgroundGPSTimeLimitRatio:
                    data.enforceInterface(DESCRIPTOR);
                    setUidBackgroundGPSTimeLimitRatio(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setUidBackgroundCPUTimeLimitRatio:
                    data.enforceInterface(DESCRIPTOR);
                    setUidBackgroundCPUTimeLimitRatio(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setUidAverageWakeupIntervalLimit:
                    data.enforceInterface(DESCRIPTOR);
                    setUidAverageWakeupIntervalLimit(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setUidMobileRadioActiveLimitRatio:
                    data.enforceInterface(DESCRIPTOR);
                    setUidMobileRadioActiveLimitRatio(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setUidLogTags:
                    data.enforceInterface(DESCRIPTOR);
                    // The list is read with the Stub's class loader. The result is held in a local
                    // because reply must first get the no-exception header.
                    boolean setUidLogTagsResult = setUidLogTags(data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeInt(setUidLogTagsResult ? 1 : 0);
                    return true;
                case TRANSACTION_getUidLogTags:
                    data.enforceInterface(DESCRIPTOR);
                    List getUidLogTagsResult = getUidLogTags(data.readInt());
                    reply.writeNoException();
                    // writeList of a null result writes length -1, which the Proxy reads back as
                    // null.
                    reply.writeList(getUidLogTagsResult);
                    return true;
                // Answers interface-descriptor queries on this binder. These requests carry no
                // token, so enforceInterface is not called.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes go to Binder's default handling, which covers the system's own
                    // transactions and returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
