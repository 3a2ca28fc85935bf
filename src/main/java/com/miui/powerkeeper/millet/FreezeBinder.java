/*
 * Wraps binder calls to the system "greezer" service, which freezes and thaws processes and uids,
 * in a lazily created singleton. Each IPC method writes the interface token and its arguments into
 * a pooled Parcel and calls transact with one of the codes declared below. It then checks the
 * reply for a remote exception, reads the result and recycles both parcels. Any exception is
 * logged and a default value is returned instead. freezeUids and thawUids, and the static
 * freezeUid and thawUid wrappers built on them, also push uid rule updates and notify registered
 * freeze listeners.
 */
package com.miui.powerkeeper.millet;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import miui.greeze.IGreezeCallback;

public class FreezeBinder implements PowerKeeperInterface.IFreezeRegister {

    /**
     * These transaction codes are the first argument to IGreeze.transact; some methods pass the
     * same values as bare literals, e.g. 11 in isUidActive matches this constant and 19 in
     * closeSocket matches CLOSE_SOCKET.
     */
    private static final int AUDIO_GPS_UID = 11;

    private static final int CHECK_UID_FROZEN = 17;

    private static final int CLOSE_SOCKET = 19;

    private static final int FREEZE_PIDS = 5;

    private static final int FREEZE_UIDS = 6;

    private static final int GET_FROZEN_PIDS = 10;

    private static final int GET_FROZEN_UIDS = 14;

    public static final int GREEZER_MODULE_POWER = 1;

    private static final int REGISTER_CALLBACK = 15;

    private static String TAG = "FreezeBinder";

    private static final int THAWED_ALL = 9;

    private static final int THAWED_PIDS = 7;

    private static final int THAWED_UIDS = 8;

    private static final int UPDATE_UID_RULE = 18;

    /**
     * Created on the first getInstance call and never reset by this class.
     */
    private static FreezeBinder sInstance = null;

    private static String mServiceName = "miui.greeze.IGreezeManager";

    /**
     * Stays null when the lookup yields nothing or throws; every later transact then throws
     * NullPointerException, which each method catches and turns into its default result, so
     * hasGreeze lets callers test for this first.
     */
    public IBinder IGreeze = null;

    /**
     * Plain ArrayList with no duplicate check, so a listener registered twice is called twice per
     * event.
     */
    private List<PowerKeeperInterface.IFreezeListener> listeners = new ArrayList<>();

    private FreezeBinder() {
        try {
            // Looked up once here; this class never fetches the service again.
            this.IGreeze = ServiceManager.getService("greezer");
        } catch (Exception e) {
            Log.e(TAG, "get greezer service", e);
        }
    }

    /**
     * Freezes a single uid with no timeout and checkPrev false, returning true only when the
     * deduplicated reply is exactly that uid; the empty list left by a failed call gives false.
     * Listener notification in freezeUids still applies.
     */
    public static boolean freezeUid(int uid, String reason) {
        List<Integer> freezeUidList = getInstance().freezeUids(new int[]{uid}, 0, reason, false);
        return freezeUidList.size() == 1 && freezeUidList.get(0).intValue() == uid;
    }

    public static FreezeBinder getInstance() {
        if (sInstance == null) {
            sInstance = new FreezeBinder();
        }
        return sInstance;
    }

    /**
     * Same single-uid check as freezeUid, e.g. thawUid(10123, r) is true only when thawUids
     * returns [10123].
     */
    public static boolean thawUid(int uid, String reason) {
        List<Integer> thawUidList = getInstance().thawUids(new int[]{uid}, reason);
        return thawUidList.size() == 1 && thawUidList.get(0).intValue() == uid;
    }

    /**
     * Sends the uid array under the CLOSE_SOCKET code; nothing is read from the reply beyond a
     * remote exception, so failures show up only in the log.
     */
    public void closeSocket(int[] uids) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeIntArray(uids);
            this.IGreeze.transact(19, data, reply, 0);
            reply.readException();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "closeSocket:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * Returns the pids listed in the service's reply; on any failure the list is empty, so callers
     * cannot tell a failure from nothing having been frozen.
     */
    public List<Integer> freezePids(int[] pids, long timeout, String reason) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        List<Integer> ret = new ArrayList<>();
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeIntArray(pids);
            data.writeLong(timeout);
            // Parcel fields are read back sequentially, so the order of these writes (pids,
            // timeout, a fixed 1, reason) must match what the service expects.
            data.writeInt(1);
            data.writeString(reason);
            this.IGreeze.transact(5, data, reply, 0);
            reply.readException();
            reply.readList(ret, null);
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "freezePids:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        return ret;
    }

    /**
     * Freezes the given uids and returns the deduplicated reply. When VERSION_TWO is set or the
     * screen is off, it then reports the frozen uids that are not message apps to listeners.
     */
    public List<Integer> freezeUids(int[] uids, long timeout, String reason, boolean checkPrev) {
        List<Integer> frozenUids = new ArrayList<>();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeIntArray(uids);
            data.writeLong(timeout);
            data.writeInt(1);
            data.writeString(reason);
            data.writeBoolean(checkPrev);
            this.IGreeze.transact(6, data, reply, 0);
            reply.readException();
            reply.readList(frozenUids, null);
            // Rebuilding through a HashSet drops duplicate uids but also loses reply order, e.g. a
            // reply of [10200, 10100, 10200] becomes two entries in unspecified order.
            HashSet<Integer> uidSet = new HashSet<>(frozenUids);
            frozenUids.clear();
            frozenUids.addAll(uidSet);
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "freezeUids:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        // Runs outside the try block, so a failed call skips notification only because it leaves
        // the list empty; with VERSION_TWO false, listeners hear of freezes only while the screen
        // is off.
        if ((MilletUtils.VERSION_TWO || !MilletHandler.isScreenOn()) && frozenUids.size() > 0) {
            // Message apps are not reported to listeners
            List<Integer> notifyUids = new ArrayList<>();
            // Filtering works on a copy, so the returned list still contains message apps.
            notifyUids.addAll(frozenUids);
            Iterator<Integer> iterator = notifyUids.iterator();
            while (iterator.hasNext()) {
                String pkgName = MilletUidObserver.getPkgNameByUid(iterator.next());
                if (MilletPolicy.MESSAGE_APPS.contains(pkgName)) {
                    iterator.remove();
                }
            }
            if (notifyUids.size() > 0) {
                // Listeners are called first; then, under VERSION_TWO, the service is asked to
                // close sockets and each uid's rule is updated with isTop true, one transaction
                // per uid.
                int[] notifyUidArray = notifyUids.stream().mapToInt(Integer::intValue).toArray();
                for (PowerKeeperInterface.IFreezeListener listener : this.listeners) {
                    listener.onFreezeUid(notifyUidArray);
                }
                if (MilletUtils.VERSION_TWO) {
                    closeSocket(notifyUidArray);
                    for (int uid : notifyUidArray) {
                        updateAurogonUidRule(uid, true);
                    }
                }
            }
        }
        return frozenUids;
    }

    /**
     * A nonzero cmd is always sent as 1 and zero as 0, so only those two values reach the service;
     * the reply is an int array, empty on failure.
     */
    public int[] getFrozenPids(int cmd) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int[] frozenPids = new int[0];
        try {
            data.writeInterfaceToken(mServiceName);
            if (cmd != 0) {
                data.writeInt(1);
            } else {
                data.writeInt(cmd);
            }
            this.IGreeze.transact(10, data, reply, 0);
            reply.readException();
            frozenPids = reply.createIntArray();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "getFrozenPids:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        return frozenPids;
    }

    /**
     * Sends cmd unchanged (1 is written as 1 anyway) under GET_FROZEN_UIDS and returns an empty
     * array if the call fails.
     */
    public int[] getFrozenUids(int cmd) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int[] frozenUids = new int[0];
        try {
            data.writeInterfaceToken(mServiceName);
            if (cmd == 1) {
                data.writeInt(1);
            } else {
                data.writeInt(cmd);
            }
            this.IGreeze.transact(GET_FROZEN_UIDS, data, reply, 0);
            reply.readException();
            frozenUids = reply.createIntArray();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "getFrozenUids:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        return frozenUids;
    }

    /**
     * Reports only whether the constructor's lookup succeeded, not whether the remote service is
     * still alive.
     */
    public boolean hasGreeze() {
        return this.IGreeze != null;
    }

    public boolean isUidActive(int uid) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Defaults to true while isUidFrozen defaults to false, so a failed call makes a uid look
        // active and not frozen.
        boolean isActive = true;
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeInt(uid);
            this.IGreeze.transact(11, data, reply, 0);
            reply.readException();
            isActive = reply.readBoolean();
            if (isActive) {
                Log.d(TAG, "isUidActive true uid=" + uid);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "isUidActive:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        return isActive;
    }

    public boolean isUidFrozen(int uid) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean isFrozen = false;
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeInt(uid);
            this.IGreeze.transact(CHECK_UID_FROZEN, data, reply, 0);
            reply.readException();
            isFrozen = reply.readBoolean();
            if (isFrozen) {
                Log.d(TAG, "isUidFrozen true uid=" + uid);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "isUidFrozen:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        return isFrozen;
    }

    /**
     * Registers a greezer callback, such as a GreezeCallback, followed by a fixed 1; returns the
     * service's boolean, or false if the call throws.
     */
    public boolean registerCallback(IGreezeCallback callback) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        Boolean ret = false;
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeStrongInterface(callback);
            data.writeInt(1);
            this.IGreeze.transact(REGISTER_CALLBACK, data, reply, 0);
            reply.readException();
            ret = reply.readBoolean();
            Log.d(TAG, "registerCallback ret =" + ret);
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "millet registerCallback:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        return ret;
    }

    @Override
    public void registerFreezeListener(PowerKeeperInterface.IFreezeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Thaws everything through THAWED_ALL. Under VERSION_TWO it first clears each frozen uid's
     * rule with isTop false. Listeners get onThawAll only when traverse is false, and they are
     * called even if the transaction failed. The reply boolean is read, and false is returned on
     * every path.
     */
    public boolean thawAll(String reason, boolean traverse) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        if (MilletUtils.VERSION_TWO) {
            // getFrozenUids(1) runs its own transaction before the thaw request is sent, so it
            // sees the uids frozen at the time of the call.
            for (int uid : getFrozenUids(1)) {
                updateAurogonUidRule(uid, false);
            }
        }
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeInt(1);
            data.writeInt(1);
            data.writeString(reason);
            this.IGreeze.transact(9, data, reply, 0);
            reply.readException();
            reply.readBoolean();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "thawAll:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        if (!traverse) {
            for (PowerKeeperInterface.IFreezeListener listener : this.listeners) {
                listener.onThawAll(reason);
            }
        }
        // Debuggable builds additionally log; both branches return false.
        if (!Build.IS_DEBUGGABLE) {
            return false;
        }
        Log.d(TAG, "thawAll");
        return false;
    }

    /**
     * Mirrors freezePids without a timeout; the reply list is returned as received, with no
     * deduplication, and is empty on failure.
     */
    public List<Integer> thawPids(int[] pids, String reason) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        List<Integer> pidList = new ArrayList<>();
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeIntArray(pids);
            data.writeInt(1);
            data.writeString(reason);
            this.IGreeze.transact(7, data, reply, 0);
            reply.readException();
            reply.readList(pidList, null);
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "thawPids:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        return pidList;
    }

    /**
     * Deduplicates the reply through a HashSet like freezeUids but notifies no listener; under
     * VERSION_TWO each thawed uid gets its rule updated with isTop false, the opposite of the true
     * set when freezeUids reports it.
     */
    public List<Integer> thawUids(int[] uids, String reason) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        List<Integer> unfrozenUids = new ArrayList<>();
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeIntArray(uids);
            data.writeInt(1);
            data.writeString(reason);
            this.IGreeze.transact(8, data, reply, 0);
            reply.readException();
            reply.readList(unfrozenUids, null);
            HashSet<Integer> uidSet = new HashSet<>(unfrozenUids);
            unfrozenUids.clear();
            unfrozenUids.addAll(uidSet);
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "thawUids:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        if (MilletUtils.VERSION_TWO) {
            for (Integer uid : unfrozenUids) {
                updateAurogonUidRule(uid.intValue(), false);
            }
        }
        return unfrozenUids;
    }

    @Override
    public void unregisterFreezeListener(PowerKeeperInterface.IFreezeListener listener) {
        // ArrayList.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        this.listeners.remove(listener);
    }

    /**
     * Sends one uid and the isTop flag under UPDATE_UID_RULE; freezeUids passes true, while
     * thawUids and thawAll pass false.
     */
    public void updateAurogonUidRule(int uid, boolean isTop) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(mServiceName);
            data.writeInt(uid);
            data.writeBoolean(isTop);
            this.IGreeze.transact(UPDATE_UID_RULE, data, reply, 0);
            reply.readException();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "updateAurogonUidRule:" + e);
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }
}
