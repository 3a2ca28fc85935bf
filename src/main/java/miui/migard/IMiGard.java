/*
 * Defines a Binder IPC contract with thirteen void operations covering tracing, game and
 * white-list configuration, and background memory reclaim. Callers get an IMiGard from
 * Stub.asInterface, which returns the in-process Stub itself or a Proxy wrapping a remote IBinder.
 * Each Proxy method writes the interface token and its arguments into a Parcel and calls transact
 * with a fixed code. Stub.onTransact checks the token, reads the arguments back in the same order
 * and calls the matching abstract method. Only startTrace, stopTrace and dumpTrace wait for a
 * reply and rethrow remote exceptions; the other ten are sent one-way, and Default supplies no-op
 * bodies.
 */
package miui.migard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IMiGard extends IInterface {
    /**
     * Interface token written at the start of every Proxy request and checked by Stub.onTransact;
     * if the two sides disagree, enforceInterface rejects the call.
     */
    public static final String DESCRIPTOR = "miui.migard.IMiGard";

    public static abstract class Stub extends Binder implements IMiGard {
        /**
         * Holds the same string as the interface constant, so Stub and Proxy agree on the token
         * whichever of the two a reference resolves to; change both together.
         */
        private static final String DESCRIPTOR = "miui.migard.IMiGard";
        /**
         * Codes shared by the Proxy (sender) and onTransact (receiver); they run 1 to 13 with no
         * gaps, and renumbering one side without the other routes calls to the wrong method.
         */
        static final int TRANSACTION_addGameCleanUserProtectList = 6;
        static final int TRANSACTION_configCompactorWhiteList = 11;
        static final int TRANSACTION_configGameList = 9;
        static final int TRANSACTION_configGameMemoryCleaner = 12;
        static final int TRANSACTION_configKillerWhiteList = 10;
        static final int TRANSACTION_configPowerWhiteList = 8;
        static final int TRANSACTION_configTrace = 5;
        static final int TRANSACTION_dumpTrace = 4;
        static final int TRANSACTION_reclaimBackgroundMemory = 13;
        static final int TRANSACTION_removeGameCleanUserProtectList = 7;
        static final int TRANSACTION_startDefaultTrace = 1;
        static final int TRANSACTION_startTrace = 2;
        static final int TRANSACTION_stopTrace = 3;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface on it returns this instead
         * of null, which lets asInterface skip the Proxy within the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Converts a Binder handle to an IMiGard: null stays null, a same-process Stub is returned
         * directly so calls are plain method calls, and anything else is wrapped in a new Proxy
         * that marshals each call over transact.
         */
        public static IMiGard asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also sends a local object registered under this descriptor that
            // does not implement IMiGard down the Proxy path.
            if (iin == null || !(iin instanceof IMiGard)) {
                return new Proxy(obj);
            }
            return (IMiGard) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Receiver side of every call: reads arguments from data in exactly the order the Proxy
         * wrote them, then invokes the abstract method; returning true marks the code as handled,
         * and unknown codes fall through to Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes from FIRST_CALL_TRANSACTION up to 16777215 must begin with the interface
            // token; enforceInterface throws on a mismatch, so the argument reads below only run
            // for callers that wrote the right token.
            if (code >= Binder.FIRST_CALL_TRANSACTION && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // This code is answered by writing the descriptor and returning before the switch; it
            // lies outside the checked range, so no token is required for it.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: //TRANSACTION_startDefaultTrace
                    // Booleans travel as ints: the Proxy writes 1 or 0 and any nonzero value reads
                    // as true, e.g. useRoot true is written as 1, and 0 != 1 gives true.
                    boolean _arg0 = 0 != data.readInt();
                    // No writeNoException here because the Proxy sends this call one-way with a
                    // null reply Parcel, so nothing would read it.
                    startDefaultTrace(_arg0);
                    break;
                case 2: //TRANSACTION_startTrace
                    // The string array comes first and the flag second, matching the Proxy's write
                    // order; reading them the other way round would misread the stream.
                    String[] _arg02 = data.createStringArray();
                    boolean _arg1 = 0 != data.readInt();
                    startTrace(_arg02, _arg1);
                    // The Proxy methods for codes 2 to 4 block on the reply and call
                    // readException, so the reply must begin with this no-exception marker.
                    reply.writeNoException();
                    break;
                case 3: //TRANSACTION_stopTrace
                    boolean _arg03 = 0 != data.readInt();
                    stopTrace(_arg03);
                    reply.writeNoException();
                    break;
                case 4: //TRANSACTION_dumpTrace
                    boolean _arg04 = 0 != data.readInt();
                    dumpTrace(_arg04);
                    reply.writeNoException();
                    break;
                case 5: //TRANSACTION_configTrace
                    String _arg05 = data.readString();
                    configTrace(_arg05);
                    break;
                case 6: //TRANSACTION_addGameCleanUserProtectList
                    // createStringArrayList returns null when the Proxy wrote a null list, so
                    // implementations of these list methods can receive null.
                    List<String> _arg06 = data.createStringArrayList();
                    boolean _arg12 = 0 != data.readInt();
                    addGameCleanUserProtectList(_arg06, _arg12);
                    break;
                case 7: //TRANSACTION_removeGameCleanUserProtectList
                    List<String> _arg07 = data.createStringArrayList();
                    removeGameCleanUserProtectList(_arg07);
                    break;
                case 8: //TRANSACTION_configPowerWhiteList
                    String _arg08 = data.readString();
                    configPowerWhiteList(_arg08);
                    break;
                case 9: //TRANSACTION_configGameList
                    List<String> _arg09 = data.createStringArrayList();
                    configGameList(_arg09);
                    break;
                case 10: //TRANSACTION_configKillerWhiteList
                    List<String> _arg010 = data.createStringArrayList();
                    configKillerWhiteList(_arg010);
                    break;
                case 11: //TRANSACTION_configCompactorWhiteList
                    List<String> _arg011 = data.createStringArrayList();
                    configCompactorWhiteList(_arg011);
                    break;
                case 12: //TRANSACTION_configGameMemoryCleaner
                    String _arg012 = data.readString();
                    // Two strings read in order, process list first and killer list second, as the
                    // Proxy writes them.
                    String _arg13 = data.readString();
                    configGameMemoryCleaner(_arg012, _arg13);
                    break;
                case 13: //TRANSACTION_reclaimBackgroundMemory
                    // Takes no arguments; only the interface token precedes this code in data.
                    reclaimBackgroundMemory();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        /**
         * Client-side implementation that turns each call into a transact on mRemote; the remote
         * handle is its only state.
         */
        private static class Proxy implements IMiGard {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote handle rather than this, so handing the Proxy's binder back
                // to asInterface yields a Proxy over the same handle.
                return this.mRemote;
            }

            /**
             * Not part of IMiGard; reports the same token written at the start of every request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startDefaultTrace(boolean useRoot) throws RemoteException {
                // Sent with flag 1 (IBinder.FLAG_ONEWAY) and a null reply, so transact returns
                // without waiting and no remote exception reaches the caller; finally recycles the
                // Parcel even when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(useRoot ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_startDefaultTrace, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void startTrace(String[] events, boolean useRoot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Flag 0 makes transact block until the remote onTransact finishes; readException
                // then rethrows any exception the Stub recorded, and both Parcels are recycled on
                // every path.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The array must be written before the flag because the Stub reads the array
                    // first.
                    _data.writeStringArray(events);
                    _data.writeInt(useRoot ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_startTrace, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopTrace(boolean useRoot) throws RemoteException {
                // Same blocking pattern as startTrace, with only the flag as argument, encoded as
                // 1 or 0.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(useRoot ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_stopTrace, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dumpTrace(boolean flush) throws RemoteException {
                // Same blocking pattern; flush is encoded as 1 or 0 and decoded by the Stub as
                // nonzero means true.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flush ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_dumpTrace, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void configTrace(String events) throws RemoteException {
                // One-way like startDefaultTrace; a null string is written and read back as null
                // by readString.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(events);
                    this.mRemote.transact(Stub.TRANSACTION_configTrace, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void addGameCleanUserProtectList(List<String> protectList, boolean dynamic) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringList writes a null list as length -1, which the Stub's
                    // createStringArrayList reads back as null.
                    _data.writeStringList(protectList);
                    // The flag follows the list, the order the Stub reads them in.
                    _data.writeInt(dynamic ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_addGameCleanUserProtectList, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeGameCleanUserProtectList(List<String> protectList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(protectList);
                    // One-way; the list is the only argument after the token.
                    this.mRemote.transact(Stub.TRANSACTION_removeGameCleanUserProtectList, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void configPowerWhiteList(String configMp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(configMp);
                    // One-way; the single string is read back with readString on the Stub side.
                    this.mRemote.transact(Stub.TRANSACTION_configPowerWhiteList, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void configGameList(List<String> gameList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(gameList);
                    // One-way; the Stub reads this list with createStringArrayList before calling
                    // configGameList.
                    this.mRemote.transact(Stub.TRANSACTION_configGameList, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void configKillerWhiteList(List<String> whiteList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(whiteList);
                    this.mRemote.transact(Stub.TRANSACTION_configKillerWhiteList, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void configCompactorWhiteList(List<String> whiteList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(whiteList);
                    this.mRemote.transact(Stub.TRANSACTION_configCompactorWhiteList, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void configGameMemoryCleaner(String processList, String killerList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // processList is written before killerList; the Stub reads them in that order,
                    // so swapping these lines swaps the two values on the receiving side.
                    _data.writeString(processList);
                    _data.writeString(killerList);
                    this.mRemote.transact(Stub.TRANSACTION_configGameMemoryCleaner, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void reclaimBackgroundMemory() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent; the call is one-way, so the caller does
                    // not wait for the remote work to finish.
                    this.mRemote.transact(Stub.TRANSACTION_reclaimBackgroundMemory, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Each abstract method below is implemented by a Stub subclass on the receiving side, by Proxy
     * on the calling side and as a no-op by Default.
     */
    void addGameCleanUserProtectList(List<String> protectList, boolean dynamic) throws RemoteException;

    void configCompactorWhiteList(List<String> whiteList) throws RemoteException;

    void configGameList(List<String> gameList) throws RemoteException;

    void configGameMemoryCleaner(String processList, String killerList) throws RemoteException;

    void configKillerWhiteList(List<String> whiteList) throws RemoteException;

    void configPowerWhiteList(String configMp) throws RemoteException;

    void configTrace(String events) throws RemoteException;

    void dumpTrace(boolean flush) throws RemoteException;

    void reclaimBackgroundMemory() throws RemoteException;

    void removeGameCleanUserProtectList(List<String> protectList) throws RemoteException;

    void startDefaultTrace(boolean useRoot) throws RemoteException;

    void startTrace(String[] events, boolean useRoot) throws RemoteException;

    void stopTrace(boolean useRoot) throws RemoteException;

    /**
     * No-op implementation: every method returns at once without doing anything, and asBinder
     * returns null, so there is no Binder behind it to transact with.
     */
    class Default implements IMiGard {
        @Override // miui.migard.IMiGard
        public void startDefaultTrace(boolean useRoot) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void startTrace(String[] events, boolean useRoot) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void stopTrace(boolean useRoot) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void dumpTrace(boolean flush) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void configTrace(String events) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void addGameCleanUserProtectList(List<String> protectList, boolean dynamic) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void removeGameCleanUserProtectList(List<String> protectList) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void configPowerWhiteList(String configMp) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void configGameList(List<String> gameList) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void configKillerWhiteList(List<String> whiteList) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void configCompactorWhiteList(List<String> whiteList) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void configGameMemoryCleaner(String processList, String killerList) throws RemoteException {
        }

        @Override // miui.migard.IMiGard
        public void reclaimBackgroundMemory() throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
