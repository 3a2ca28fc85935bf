/*
 * Declares a remote power-management interface and its Binder plumbing. Proxy turns each call into
 * a transaction, and Stub.onTransact unpacks it and calls the implementing subclass. Each call
 * writes the interface token, then its arguments, sends a numbered transaction and reads an
 * exception header before any result; the stub reads and writes in exactly that order. Booleans
 * travel as ints where nonzero means true, and a Bundle argument is preceded by an int marker: 1
 * when it follows, 0 for null. asInterface chooses between the in-process object and a Proxy.
 */
package com.miui.powerkeeper;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IPowerKeeper extends IInterface {
    public List getResult() throws RemoteException;

    public boolean getLowFpsMode() throws RemoteException;

    public int getPowerSaveAppConfigure(Bundle bundle, Bundle bundle2) throws RemoteException;

    public String readUserProfile() throws RemoteException;

    public void restrictAppQuick(int i) throws RemoteException;

    public void setLowFpsMode(boolean z) throws RemoteException;

    public int setPowerSaveAppConfigure(Bundle bundle) throws RemoteException;

    public boolean writeUserProfile(String str) throws RemoteException;

    /**
     * Base class for the service side. A subclass supplies the eight interface methods and
     * inherits onTransact, which routes each code to one of them.
     */
    public static abstract class Stub extends Binder implements IPowerKeeper {
        private static final String DESCRIPTOR = "com.miui.powerkeeper.IPowerKeeper";
        /**
         * Transaction codes shared by Proxy and onTransact. Each must be unique, and both sides
         * must agree, because a code with no matching case falls through to Binder.onTransact.
         */
        static final int TRANSACTION_getLowFpsMode = 2;
        static final int TRANSACTION_getPowerSaveAppConfigure = 8;
        static final int TRANSACTION_getResult = 4;
        static final int TRANSACTION_readUserProfile = 5;
        static final int TRANSACTION_restrictAppQuick = 3;
        static final int TRANSACTION_setLowFpsMode = 1;
        static final int TRANSACTION_setPowerSaveAppConfigure = 7;
        static final int TRANSACTION_writeUserProfile = 6;

        /**
         * Client-side implementation used when the binder is not a local IPowerKeeper. It holds
         * only the remote binder and keeps no state between calls.
         */
        private static class Proxy implements IPowerKeeper {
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

            /**
             * Reuses the value 1 of TRANSACTION_setLowFpsMode as the true flag and writes 0 for
             * false; onTransact turns any nonzero int back into true.
             */
            public void setLowFpsMode(boolean mode) throws RemoteException {
                int value = Stub.TRANSACTION_setLowFpsMode;
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!mode) {
                        value = 0;
                    }
                    request.writeInt(value);
                    // Flags 0 makes this a two-way call that waits for the service to fill
                    // response.
                    this.mRemote.transact(Stub.TRANSACTION_setLowFpsMode, request, response, 0);
                    // Rethrows an exception the service wrote with writeException. On success it
                    // consumes the header that writeNoException wrote, so the result reads that
                    // follow start at the right position.
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public boolean getLowFpsMode() throws RemoteException {
                boolean result = false;
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getLowFpsMode, request, response, 0);
                    response.readException();
                    // Any nonzero int written by the stub reads as true; the stub writes 1 or 0.
                    if (response.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    response.recycle();
                    request.recycle();
                }
                return result;
            }

            public void restrictAppQuick(int pid) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Sends the single int argument; the reply holds only the exception header.
                    request.writeInt(pid);
                    this.mRemote.transact(Stub.TRANSACTION_restrictAppQuick, request, response, 0);
                    response.readException();
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public List getResult() throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getResult, request, response, 0);
                    response.readException();
                    // Rebuilds each element with PowerCalculatorResult.CREATOR from the list the
                    // stub wrote with writeTypedList; a null list on the service side comes back
                    // as null.
                    List result = response.createTypedArrayList(PowerCalculatorResult.CREATOR);
                    return result;
                } finally {
                    response.recycle();
                    request.recycle();
                }
            }

            public String readUserProfile() throws RemoteException {
                String profile;
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_readUserProfile, request, response, 0);
                    response.readException();
                    // May be null if the service returned null.
                    profile = response.readString();
                } finally {
                    response.recycle();
                    request.recycle();
                }
                return profile;
            }

            public boolean writeUserProfile(String profile) throws RemoteException {
                boolean result = false;
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The profile string goes as-is, null included; the stub reads it with
                    // readString, and the int it sends back becomes the boolean result.
                    request.writeString(profile);
                    this.mRemote.transact(Stub.TRANSACTION_writeUserProfile, request, response, 0);
                    response.readException();
                    if (response.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    response.recycle();
                    request.recycle();
                }
                return result;
            }

            public int setPowerSaveAppConfigure(Bundle data) throws RemoteException {
                int result;
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The int marker lets the stub rebuild a null argument; without it the stub
                    // could not tell an absent Bundle from a present one.
                    if (data != null) {
                        request.writeInt(1);
                        data.writeToParcel(request, 0);
                    } else {
                        request.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_setPowerSaveAppConfigure, request, response, 0);
                    response.readException();
                    result = response.readInt();
                } finally {
                    response.recycle();
                    request.recycle();
                }
                return result;
            }

            public int getPowerSaveAppConfigure(Bundle data, Bundle reply) throws RemoteException {
                int result;
                Parcel request = Parcel.obtain();
                Parcel response = Parcel.obtain();
                try {
                    request.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (data != null) {
                        request.writeInt(1);
                        data.writeToParcel(request, 0);
                    } else {
                        request.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_getPowerSaveAppConfigure, request, response, 0);
                    response.readException();
                    result = response.readInt();
                    // After the result int comes a marker. When it is nonzero, the service's
                    // output Bundle is read into the caller's reply object, so the second argument
                    // works as an out parameter and must then be non-null.
                    if (response.readInt() != 0) {
                        reply.readFromParcel(response);
                    }
                } finally {
                    response.recycle();
                    request.recycle();
                }
                return result;
            }
        }

        /**
         * Returns null for a null binder. If the binder is in this process and was attached with
         * this descriptor, that object is returned and calls skip parceling; otherwise a Proxy
         * wraps it.
         */
        public static IPowerKeeper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IPowerKeeper)) {
                return new Proxy(obj);
            }
            return (IPowerKeeper) localInterface;
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds
            // it in-process.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case except the descriptor query first checks the interface token, which throws on
         * mismatch. It then reads arguments in the proxy's order, calls the method, and writes the
         * no-exception header before the result. Returning true tells Binder the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle bundle;
            switch (code) {
                case TRANSACTION_setLowFpsMode /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    setLowFpsMode(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLowFpsMode /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean lowFpsMode = getLowFpsMode();
                    reply.writeNoException();
                    reply.writeInt(lowFpsMode ? 1 : 0);
                    return true;
                case TRANSACTION_restrictAppQuick /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    restrictAppQuick(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getResult /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    List result = getResult();
                    reply.writeNoException();
                    // writeTypedList writes a count, or -1 for null, followed by each element,
                    // which matches createTypedArrayList in the proxy.
                    reply.writeTypedList(result);
                    return true;
                case TRANSACTION_readUserProfile /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    String readUserProfile = readUserProfile();
                    reply.writeNoException();
                    reply.writeString(readUserProfile);
                    return true;
                case TRANSACTION_writeUserProfile /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean written = writeUserProfile(data.readString());
                    reply.writeNoException();
                    reply.writeInt(written ? 1 : 0);
                    return true;
                case TRANSACTION_setPowerSaveAppConfigure /*7*/:
                    int powerSaveAppConfigure;
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the marker written by the proxy; 0 yields a null Bundle, which is
                    // passed straight to the implementation.
                    if (data.readInt() != 0) {
                        bundle = (Bundle) Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    powerSaveAppConfigure = setPowerSaveAppConfigure(bundle);
                    reply.writeNoException();
                    reply.writeInt(powerSaveAppConfigure);
                    return true;
                case TRANSACTION_getPowerSaveAppConfigure /*8*/:
                    Bundle inBundle;
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        inBundle = (Bundle) Bundle.CREATOR.createFromParcel(data);
                    } else {
                        inBundle = null;
                    }
                    // A fresh Bundle is handed to the implementation to fill, and it is sent back
                    // whether or not anything was put into it.
                    Bundle outBundle = new Bundle();
                    powerSaveAppConfigure = getPowerSaveAppConfigure(inBundle, outBundle);
                    reply.writeNoException();
                    reply.writeInt(powerSaveAppConfigure);
                    if (outBundle != null) {
                        // Writes the presence marker using the constant whose value is 1 and
                        // passes that same constant as the writeToParcel flags. The proxy reads
                        // the marker as nonzero and loads the bundle into its reply.
                        reply.writeInt(Stub.TRANSACTION_setLowFpsMode);
                        outBundle.writeToParcel(reply, Stub.TRANSACTION_setLowFpsMode);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 1598968902: // IBinder.INTERFACE_TRANSACTION
                    // Answers the descriptor query with no token check and no exception header.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes with no case here go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

    }


}
