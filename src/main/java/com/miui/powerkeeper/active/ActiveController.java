/*
 * Tracks, per uid, a bitmask of what keeps an app active: audio play and record reported by
 * callers, GPS from AppOps active-op callbacks, and VPN from VpnTracker. Each event goes through
 * addActiveLocked or removeActiveByUidLocked under mLock. Those update mActiveResult and call
 * notifyChange, which alerts listeners whose registered mask flipped for that uid, informs
 * EventsAggregator and posts a content change on sURI. Query methods read the same map under
 * mLock, and ActiveFakeProvider exposes it as cursor rows. Audio-disguise timestamps are kept
 * separately and guarded by their own lock.
 */
package com.miui.powerkeeper.active;

import android.app.AppOpsManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.LocalLog;
import android.util.Slog;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.PowerKeeperConfigure;
import com.miui.powerkeeper.utils.Constant;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.Utils;
import com.miui.powerkeeper.generalcontrol.VpnTracker;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ActiveController {
    static final String TAG = "PowerKeeper.Active";
    public static final int ACTIVE_TYPE_NONE = 0;
    public static final int ACTIVE_TYPE_AUDIO_PLAY = 1;
    public static final int ACTIVE_TYPE_AUDIO_RECORD = 2;
    /**
     * Composite masks: AUDIO is 3, AUDIO_VPN is 11, AUDIO_GPS_VPN is 15 and ALL is 31.
     */
    public static final int ACTIVE_TYPE_AUDIO = ACTIVE_TYPE_AUDIO_PLAY | ACTIVE_TYPE_AUDIO_RECORD;
    public static final int ACTIVE_TYPE_GPS = 4;
    public static final int ACTIVE_TYPE_VPN = 8;
    public static final int ACTIVE_TYPE_AUDIO_VPN = ACTIVE_TYPE_AUDIO | ACTIVE_TYPE_VPN;
    public static final int ACTIVE_TYPE_AUDIO_GPS_VPN = ACTIVE_TYPE_AUDIO | ACTIVE_TYPE_GPS | ACTIVE_TYPE_VPN;
    public static final int ACTIVE_TYPE_DOWNLOAD = 16;
    public static final int ACTIVE_TYPE_ALL = ACTIVE_TYPE_AUDIO_GPS_VPN | ACTIVE_TYPE_DOWNLOAD;

    /**
     * Window, in elapsed-realtime milliseconds, during which a recorded disguise check still
     * counts in isDisguiseChecked.
     */
    private static final long DISGUISE_INTER_TIME = 65 * 1000;

    /**
     * Content URI notified on every mask change so observers of the "active" path can requery.
     */
    private static final Uri sURI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, "active");

    private final LocalLog mLocalLog = new LocalLog(Constant.DEBUG ? 256 : 128);

    private final Object mLock = new Object();

    /**
     * Listener lists keyed by the exact mask passed at registration; registering for 3 and for 1
     * creates two separate lists.
     */
    private SparseArray<ArrayList<PowerKeeperInterface.IAppActiveChangedListener>> mTypeListener
            = new SparseArray<>(2);

    /**
     * Pids currently playing or recording; getActiveAudioPids and dump read them.
     */
    private HashSet<Integer> mPlayPids = new HashSet<>(2);
    private HashSet<Integer> mRecordPids = new HashSet<>(2);
    /**
     * Last session id seen per playing pid; the four-argument onAudioStatusChanged uses it to pair
     * starts with stops.
     */
    private SparseIntArray mPlayPidSessionId = new SparseIntArray(4);
    /**
     * uid to elapsed-realtime millis of the last disguise check recorded while the uid was in the
     * background or the screen was off.
     */
    private SparseLongArray mAudioDisguiseUids = new SparseLongArray();

    /**
     * Per-pid count of starts seen for the current session id.
     */
    private SparseIntArray mPlayPidCount = new SparseIntArray(4);
    /**
     * uid to seconds of elapsed realtime when its audio last stopped; 0 while it is playing or
     * recording.
     */
    private SparseIntArray mUidUnctiveTime = new SparseIntArray();

    /**
     * Both overloads map any watched op becoming active or inactive onto the GPS bit for that uid.
     */
    private AppOpsManager.OnOpActiveChangedListener mOpListener = new AppOpsManager.OnOpActiveChangedListener() {
        public void onOpActiveChanged(int op, int uid, String packageName, boolean active) {
            if (Constant.DBG_ACTIVE) {
                Slog.d(TAG, "onOpActiveChanged uid=" + uid + " pkg=" + packageName + " active=" + active);
            }

            synchronized (mLock) {
                if (active) {
                    addActiveLocked(uid, ACTIVE_TYPE_GPS);
                } else {
                    removeActiveByUidLocked(uid, ACTIVE_TYPE_GPS);
                }
            }
        }

        @Override
        public void onOpActiveChanged(String op, int uid, String packageName, boolean active) {
            if (Constant.DBG_ACTIVE) {
                Slog.d(TAG, "onOpActiveChanged r uid=" + uid + " pkg=" + packageName + " active=" + active);
            }

            synchronized (mLock) {
                if (active) {
                    addActiveLocked(uid, ACTIVE_TYPE_GPS);
                } else {
                    removeActiveByUidLocked(uid, ACTIVE_TYPE_GPS);
                }
            }
        }
    };

    /**
     * VPN connect and disconnect set and clear the VPN bit for the owning uid.
     */
    private VpnTracker.StatusCallback mVpnCallback = new VpnTracker.StatusCallback() {
        @Override
        public void onConnected(int uid) {
            synchronized (mLock) {
                addActiveLocked(uid, ACTIVE_TYPE_VPN);
            }
        }

        @Override
        public void onDisconnected(int uid) {
            synchronized (mLock) {
                removeActiveByUidLocked(uid, ACTIVE_TYPE_VPN);
            }
        }
    };

    /**
     * uid to active-type bitmask; a uid is present only while its mask is non-zero, because the
     * removal paths delete entries that reach 0.
     */
    private SparseArray<Integer> mActiveResult = new SparseArray<>();
    private VpnTracker mVpnTracker;
        private PowerKeeperManager mPowerKeeperManager;

    /**
     * Registers for VPN status and starts watching OP_GPS active state, so both sources feed the
     * map from construction on.
     */
    public ActiveController(VpnTracker vpnTracker, PowerKeeperManager powerKeeperManager, Context context) {
        mVpnTracker = vpnTracker;
        mVpnTracker.registerVpnStatusCallback(mVpnCallback);
        mPowerKeeperManager = powerKeeperManager;

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        appOps.startWatchingActive(new int[]{AppOpsManager.OP_GPS}, mOpListener);
    }

    /**
     * ORs the type into the uid's mask; adding a bit already set leaves the mask unchanged, and
     * notifyChange then returns early.
     */
    private void addActiveLocked(int uid, int type) {
        String msg = "add active uid = " + uid + ", type = " + type;
        mLocalLog.log(msg);
        if (Constant.DEBUG) {
            Slog.d(TAG, msg);
        }
        int oldType = mActiveResult.get(uid, 0);
        int newType = oldType | type;
        mActiveResult.put(uid, newType);

        notifyChange(uid, oldType, newType);
    }

    private void genItem(MatrixCursor cursor, int uid, Integer activeType) {
        cursor.addRow(new Object[]{uid, activeType});
    }

    /**
     * Does nothing when the mask is unchanged. Listeners run on the thread that changed the mask
     * while mLock is still held, because every caller holds it.
     */
    private void notifyChange(int uid, int oldType, int newType) {
        if (oldType == newType) {
            return;
        }

        int size = mTypeListener.size();
        if (Constant.DBG_ACTIVE) {
            Slog.d(TAG, "notifyChange uid = " + uid + " oldType=" + oldType + " newType=" + newType + " size=" + size);
        }
        for (int i = 0; i < size; i++) {
            // Example: keys 3 (audio) and 4 (GPS), mask going from 1 to 5. For key 3, both 3&1 and
            // 3&5 are non-zero, so there is no flip. For key 4, 4&1 is 0 and 4&5 is 4, so GPS
            // listeners get true.
            boolean oldActive = (mTypeListener.keyAt(i) & oldType) != 0;
            boolean newActive = (mTypeListener.keyAt(i) & newType) != 0;
            if (oldActive != newActive) {
                for (PowerKeeperInterface.IAppActiveChangedListener l : mTypeListener.valueAt(i)) {
                    l.onAppActiveChange(uid, newActive);
                }
                // Called once per listener key that flipped, so one change can reach
                // EventsAggregator several times.
                EventsAggregator.getInstance(null).notifyActiveListeners(uid, newActive);
            }
        }
        // Posted for any real mask change, even when no registered key flipped.
        Utils.APP_CONTEXT.getContentResolver().notifyChange(sURI, null);
    }

    /**
     * Walks mActiveResult by index and clears the given bits from each visited uid, applying the
     * same put-or-remove and notify steps as removeActiveByUidLocked.
     */
    private void removeActiveByTypeLocked(int type) {
        String msg = "remove active type = " + type;
        mLocalLog.log(msg);
        if (Constant.DEBUG) {
            Slog.d(TAG, msg);
        }

        for (int index = 0; index < mActiveResult.size(); index++) {
            int uid = mActiveResult.keyAt(index);
            Integer oldRes = mActiveResult.valueAt(index);
            oldRes = oldRes == null ? 0 : oldRes;
            Integer newRes = oldRes & ~type;
            if (newRes != 0) {
                mActiveResult.put(uid, newRes);
            } else {
                mActiveResult.remove(uid);
            }
            notifyChange(uid, oldRes, newRes);
        }
    }

    /**
     * Unknown uids are ignored. Example: mask 5 minus GPS (4) leaves 1, which is stored; mask 4
     * minus 4 leaves 0, so the uid is removed.
     */
    private void removeActiveByUidLocked(int uid, int type) {
        Integer oldRes = mActiveResult.get(uid);
        if (oldRes == null) {
            return;
        }
        Integer newRes = oldRes & ~type;
        String msg = "remove active uid = " + uid + ", type = " + type + ", new=" + newRes;
        mLocalLog.log(msg);
        if (Constant.DEBUG) {
            Slog.d(TAG, msg);
        }
        if (newRes != 0) {
            mActiveResult.put(uid, newRes);
        } else {
            mActiveResult.remove(uid);
        }
        notifyChange(uid, oldRes, newRes);
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("dump of ActiveController:");
        synchronized (mLock) {
            mLocalLog.dump(fd, writer, args);
            writer.println("mPlayPids = " + mPlayPids + " mRecordPids = " + mRecordPids);
            Integer res;
            int uid;
            for (int index = 0; index < mActiveResult.size(); index++) {
                uid = mActiveResult.keyAt(index);
                res = mActiveResult.get(uid);
                writer.println("uid = " + uid + ", active: " + res);
            }
            writer.println("mAudioDisguiseUids = " + mAudioDisguiseUids);
            writer.println("mPlayPidSessionId = " + mPlayPidSessionId);
        }

    }
    /**
     * Returns a fresh list, with play pids followed by record pids; a pid in both sets appears
     * twice.
     */
    public ArrayList<Integer> getActiveAudioPids() {
        ArrayList<Integer> pids = new ArrayList<>(3);
        synchronized (mLock) {
            pids.addAll(this.mPlayPids);
            pids.addAll(this.mRecordPids);
        }
        return pids;
    }

    /**
     * Returns null rather than an empty list when no uid matches; package names are looked up
     * outside mLock.
     */
    public List<String> getActivePkgList(Context context, int type) {
        List<Integer> uids = getActiveUids(type);
        List<String> activePkgName = null;
        for (Integer uid : uids) {
            if (activePkgName == null) {
                activePkgName = new ArrayList<>(uids.size());
            }
            activePkgName.add(PackageUtil.getPackageNameByUid(context, uid));
        }
        return activePkgName;
    }

    /**
     * A uid matches when its mask shares any bit with type; for example, type 3 matches a uid that
     * is only recording.
     */
    public List<Integer> getActiveUids(int type) {
        List<Integer> result = new ArrayList<>();
        synchronized (mLock) {
            int size = mActiveResult.size();
            for (int index = 0; index < size; index++) {
                if ((mActiveResult.valueAt(index) & type) != 0) {
                    result.add(mActiveResult.keyAt(index));
                }
            }
        }
        return result;
    }

    public int getAppActiveType(int uid) {
        synchronized (mLock) {
            return mActiveResult.get(uid, 0);
        }
    }

    /**
     * Returns the live map itself, read and written elsewhere under mLock.
     */
    public SparseIntArray getUnActiveTime() {
        return mUidUnctiveTime;
    }

    public boolean hasActiveApp(int type) {
        synchronized (mLock) {
            int size = mActiveResult.size();
            for (int index = 0; index < size; index++) {
                if ((mActiveResult.valueAt(index) & type) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAppActive(int uid) {
        return getAppActiveType(uid) != 0;
    }

    /**
     * Example: a check recorded at 100000 ms reads true at 150000 (50000 < 65000) and false at
     * 170000. A uid with no record, stored as 0, reads false.
     */
    public boolean isDisguiseChecked(int uid) {
        boolean mIntervalState = false;
        long nowTime = SystemClock.elapsedRealtime();
        synchronized (mAudioDisguiseUids) {
            long pidCheckTime = mAudioDisguiseUids.get(uid, 0);
            if (pidCheckTime <= 0) {
                mIntervalState = false;
            } else if (nowTime - pidCheckTime < DISGUISE_INTER_TIME) {
                mIntervalState = true;
            } else {
                mIntervalState = false;
            }
        }
        return mIntervalState;
    }

    public void loadActiveListByApp(MatrixCursor cursor, int uid) {
        synchronized (mLock) {
            if (cursor == null) {
                return;
            }
            Integer res = mActiveResult.get(uid);
            if (res != null) {
                genItem(cursor, uid, res);
            }
        }
    }

    public void loadActiveListByType(MatrixCursor cursor, int type) {
        synchronized (mLock) {
            if (cursor == null) {
                return;
            }
            for (int index = 0; index < mActiveResult.size(); index++) {
                int uid = mActiveResult.keyAt(index);
                Integer res = mActiveResult.get(uid);
                if (res != null && ((res & type) != 0)) {
                    genItem(cursor, uid, res);
                }
            }
        }
    }

    /**
     * Only sets true entries for matching uids; entries already in a passed-in array are left as
     * they were.
     */
    public SparseBooleanArray loadActiveUid(SparseBooleanArray out, int type) {
        if (out == null) {
            out = new SparseBooleanArray(mActiveResult.size());
        }

        synchronized (mLock) {
            int size = mActiveResult.size();
            for (int index = 0; index < size; index++) {
                if ((mActiveResult.valueAt(index) & type) != 0) {
                    out.put(mActiveResult.keyAt(index), true);
                }
            }
        }

        return out;
    }

    /**
     * Any stat other than 1 counts as a stop; the uid's play bit is cleared even if other pids of
     * that uid are still in mPlayPids.
     */
    public void onAudioStatusChanged(int pid, int uid, int stat) {
        if (Constant.DBG_ACTIVE) {
            Slog.d(TAG, "onAudioStatusChanged pid = " + pid + " uid=" + uid + " status=" + stat);
        }
        synchronized (mLock) {
            if (stat == 1) {
                mPlayPids.add(pid);
                mUidUnctiveTime.put(uid, 0);
                addActiveLocked(uid, ACTIVE_TYPE_AUDIO_PLAY);
            } else {
                mPlayPids.remove(pid);
                // Stop time is stored in whole seconds of elapsed realtime, while a start resets
                // it to 0.
                mUidUnctiveTime.put(uid, (int) (SystemClock.elapsedRealtime() / 1000));
                removeActiveByUidLocked(uid, ACTIVE_TYPE_AUDIO_PLAY);
            }
        }
    }

    /**
     * stat 0 forces a stop, stat 1 counts a start, and stat 2 counts one stop only when its
     * session id matches the pid's last start. Example: pid 500 starts session 7 twice, giving
     * count 2; the first stat 2 drops it to 1 and the pid stays active, and the second releases
     * it. A stat 2 for session 8 is ignored.
     */
    public void onAudioStatusChanged(int pid, int uid, int stat, int sessionId) {
        if (Constant.DBG_ACTIVE) {
            Slog.d(TAG, "onAudioStatusChanged pid = " + pid + " uid=" + uid + " status=" + stat + " sessionId=" + sessionId);
        }
        synchronized (mLock) {
            if (stat == 0) {
                mPlayPidCount.delete(pid);
                mPlayPidSessionId.delete(pid);
                mPlayPids.remove(pid);
                mUidUnctiveTime.put(uid, (int) (SystemClock.elapsedRealtime() / 1000));
                removeActiveByUidLocked(uid, ACTIVE_TYPE_AUDIO_PLAY);
            } else if (stat == 1) {
                // A different session id resets the count to 1 instead of adding to it.
                if (sessionId == mPlayPidSessionId.get(pid, -1)) {
                    mPlayPidCount.put(pid, (mPlayPidCount.get(pid) + 1));
                } else {
                    mPlayPidCount.put(pid, 1);
                }
                mPlayPidSessionId.put(pid, sessionId);
                mPlayPids.add(pid);
                mUidUnctiveTime.put(uid, 0);
                addActiveLocked(uid, ACTIVE_TYPE_AUDIO_PLAY);
            } else if (stat == 2
                    && sessionId == mPlayPidSessionId.get(pid, -1)) {
                // Reaching the last start clears the pid's tracking and the uid's play bit, just
                // as stat 0 does.
                int count = mPlayPidCount.get(pid);
                if (count != 1) {
                    mPlayPidCount.put(pid, (count - 1));
                } else {
                    mPlayPidCount.delete(pid);
                    mPlayPidSessionId.delete(pid);
                    mPlayPids.remove(pid);
                    mUidUnctiveTime.put(uid, (int) (SystemClock.elapsedRealtime() / 1000));
                    removeActiveByUidLocked(uid, ACTIVE_TYPE_AUDIO_PLAY);
                }
            }
        }
    }

    /**
     * Foreground and screen state are read before taking the lock. A time is recorded only when
     * the uid is in the background or the screen is off, so foreground checks with the screen on
     * leave any earlier timestamp untouched.
     */
    public void onDisguiseChecked(int pid, int uid) {
        boolean isForegroundUid = mPowerKeeperManager.isUidForeground(uid);
        boolean isScreenOn = mPowerKeeperManager.isScreenOn();
        if (Constant.DBG_ACTIVE) {
            Slog.d(TAG, "onDisguiseChecked pid = " + pid + " uid=" + uid + ", isForegroundUid" + isForegroundUid + ", isScreenOn = " + isScreenOn);
        }
        synchronized (mAudioDisguiseUids) {
            if (!isForegroundUid || !isScreenOn) {
                long nowTime = SystemClock.elapsedRealtime();
                // append overwrites an existing entry for the same uid, so a later check moves the
                // 65-second window forward.
                mAudioDisguiseUids.append(uid, nowTime);
            }
        }
    }

    /**
     * Same pattern as the three-argument audio handler, applied to the record bit and mRecordPids.
     */
    public void onRecordStatusChanged(int pid, int uid, int stat) {
        if (Constant.DBG_ACTIVE) {
            Slog.d(TAG, "onRecordStatusChanged pid = " + pid + " uid=" + uid + " status=" + stat);
        }
        synchronized (mLock) {
            if (stat == 1) {
                mRecordPids.add(pid);
                mUidUnctiveTime.put(uid, 0);
                addActiveLocked(uid, ACTIVE_TYPE_AUDIO_RECORD);
            } else {
                mRecordPids.remove(pid);
                mUidUnctiveTime.put(uid, (int) (SystemClock.elapsedRealtime() / 1000));
                removeActiveByUidLocked(uid, ACTIVE_TYPE_AUDIO_RECORD);
            }
        }
    }

    /**
     * Null listeners are ignored, and adding a listener already in the list for that mask is a
     * no-op.
     */
    public void registerActiveListener(PowerKeeperInterface.IAppActiveChangedListener l, int type) {
        if (l == null) {
            return;
        }

        if (Constant.DBG_ACTIVE) {
            Slog.d(TAG, "registerActiveListener type = " + type + " l=" + l.getClass().getName());
        }
        synchronized (mLock) {
            ArrayList<PowerKeeperInterface.IAppActiveChangedListener> list = mTypeListener.get(type);
            if (list == null) {
                list = new ArrayList<>(1);
                list.add(l);
                mTypeListener.put(type, list);
            } else if (!list.contains(l)) {
                list.add(l);
                list.trimToSize();
            }
        }
    }

    /**
     * Drops the mask's list once it is empty, so notifyChange stops testing that key.
     */
    public void unregisterActiveListener(PowerKeeperInterface.IAppActiveChangedListener l, int type) {
        if (l == null) {
            return;
        }

        if (Constant.DBG_ACTIVE) {
            Slog.d(TAG, "unregisterActiveListener type = " + type + " l=" + l.getClass().getName());
        }
        synchronized (mLock) {
            ArrayList<PowerKeeperInterface.IAppActiveChangedListener> list = mTypeListener.get(type);
            if (list == null) {
                Slog.w(TAG, "unregisterActiveListener type = " + type + " l=" + l.getClass().getName());
                return;
            }
            list.remove(l);
            if (list.isEmpty()) {
                mTypeListener.delete(type);
            } else {
                list.trimToSize();
            }
        }
    }
}
