/*
 * Keeps per-uid power figures under two switchable time bases: network bytes and audio time on a
 * battery base that runs while the checker is enabled and the screen is off, and foreground
 * activity time, background bytes and background audio on a dummy base that runs while the checker
 * is enabled and in the dummy state. Callers drive it with setEnabledState, setBatteryState and
 * setDummyState. Each of these first flushes network usage under the old state and then starts or
 * stops the matching TimeBase. Event calls such as noteForegroundActivitiesChanged and
 * notifyAudioStatusChanged start and stop timers in each uid's Uid record, created on first use.
 * resetAllStatsCurrent logs the current period into a bounded LocalLog and rebases every figure so
 * the STATS_CURRENT view starts again from zero. Public methods take the object's monitor, while
 * the ...Locked methods do no locking of their own.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.net.NetworkStats;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.LocalLog;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseLongArray;

import com.android.internal.net.NetworkStatsFactory;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import timing.TimeBase;

public class PowerCheckerBatteryStats {
    private static final String TAG = "PowerCheckerBattStats";

    /**
     * Capacity of mLog in lines. One logLastStatsCurrent call writes five lines plus one per uid,
     * so with 10 uids a period takes 15 lines and about three periods fit.
     */
    private static final int MAXLOG = 50;
    private LocalLog mLog;

    /**
     * Gates the verbose Log.d traces; true only on debuggable builds.
     */
    static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * True while the battery base has been set running, that is while enabled and screen off;
     * updateNetworkStatsLocked credits bytes only in this state.
     */
    private boolean mOnBattery;
    /**
     * True while the dummy base has been set running; background bytes are credited only in this
     * state.
     */
    private boolean mDummyOnBattery;
    /**
     * Master switch: while it is false, no setter sets either base running.
     */
    private boolean mEnabled;
    /**
     * Last screen state passed to setBatteryState, kept so setEnabledState can recompute the
     * battery state.
     */
    private boolean mScreenOff;
    
    private Context mContext;

    /**
     * Selectors for every which argument. Since charged returns the whole total, current subtracts
     * the snapshot taken by the last readSummary, and since unplugged subtracts the value saved in
     * onTimeStarted.
     */
    public static final int STATS_SINCE_CHARGED = 0;
    public static final int STATS_CURRENT = 1;
    public static final int STATS_SINCE_UNPLUGGED = 2;

    /**
     * Indexes into Uid.mNetworkByteActivityCounters; NUM_NETWORK_ACTIVITY_TYPES sizes that array.
     */
    public final static int NETWORK_RX_DATA = 0;
    public final static int NETWORK_TX_DATA = 1;
    public static final int NUM_NETWORK_ACTIVITY_TYPES = NETWORK_TX_DATA + 1;

    public static final int AUDIO_TURNED_ON = 1;
    public static final int FOREGROUND_ACTIVITY = 0;

    /**
     * Each Timer and Counter registers with one of these two bases; the dummy base is set running
     * by setEnabledState whenever the checker is enabled, and by setDummyState only when the dummy
     * flag is also true.
     */
    final TimeBase mOnBatteryTimeBase = new TimeBase();
    final TimeBase mDummyTimeBase = new TimeBase();
    /**
     * Source of the stamps the state setters and Uid events take; stamps are multiplied by 1000 to
     * get microseconds before they reach a base.
     */
    Clocks mClocks;

    /**
     * Maps uid to Uid record; filled lazily by getUidStatsLocked, so any lookup through it, even
     * from a read-only getter, adds an entry.
     */
    private final SparseArray mUidStats = new SparseArray();

    /**
     * Slots in mNetworkStats: the previous snapshot, the buffer the next read fills, and the
     * buffer the difference is written to.
     */
    private static final int NETWORK_STATS_LAST = 0;
    private static final int NETWORK_STATS_NEXT = 1;
    private static final int NETWORK_STATS_DELTA = 2;

    /**
     * Three rotating buffers used only by getNetworkStatsDeltaLocked.
     */
    private NetworkStats[] mNetworkStats;
    /**
     * Reusable buffer for the cumulative read in updateBackgroundNetworkStatsLocked.
     */
    private NetworkStats mTmpNetworkStats;
    /**
     * Scratch entry reused for every row read, so iterating stats allocates no entries.
     */
    private final NetworkStats.Entry mTmpNetworkStatsEntry
                = new NetworkStats.Entry();
    /**
     * Last cumulative rx+tx byte total seen per uid, the baseline for background deltas. It is
     * written both by noteForegroundActivitiesChangedLocked from TrafficStats and by
     * updateBackgroundNetworkStatsLocked from detailed stats; a missing uid reads as 0.
     */
    private final SparseLongArray mTmpNetworkStatsArray
                = new SparseLongArray();
    /**
     * Maps uid to whether audio is on; resetAllStatsCurrent restarts the audio timers of uids
     * marked true.
     */
    private final SparseBooleanArray mAudioOnAppIds
                = new SparseBooleanArray();

    /**
     * Only reached through reflection in the two network read methods.
     */
    private final NetworkStatsFactory mNetworkStatsFactory
                = new NetworkStatsFactory();

    /**
     * Creates the buffers and clock, stamps both bases with the construction time in microseconds,
     * and starts with all four state flags false.
     */
    public PowerCheckerBatteryStats(Context context) {
        this.mLog = new LocalLog(MAXLOG);
        this.mContext = context;
        init(new SystemClocks());
        initTimes(this.mClocks.uptimeMillis() * 1000, this.mClocks.elapsedRealtime() * 1000);
        this.mOnBattery = false;
        this.mDummyOnBattery = false;
        this.mEnabled = false;
        this.mScreenOff = false;
    }

    /**
     * Starts or stops the battery base at the given microsecond stamps; the caller keeps
     * mOnBattery in step.
     */
    public void updateTimeBasesLocked(boolean unplugged, long uptime, long realtime) {
        this.mOnBatteryTimeBase.setRunning(unplugged, uptime, realtime);
    }
    
    /**
     * Same for the dummy base; the caller keeps mDummyOnBattery in step.
     */
    public void updateDummyTimeBasesLocked(boolean unplugged, long uptime, long realtime) {
        this.mDummyTimeBase.setRunning(unplugged, uptime, realtime);
    }
    
    /**
     * The counter adds these bytes only while the dummy base is running, and drops them otherwise.
     */
    public void noteBackgroundNetworkActivityLocked(int uid, long bytes) {
        this.getUidStatsLocked(uid).noteBackgroundNetworkActivityLocked(bytes);
    }

    /**
     * Starts the uid's foreground timer at the current realtime in milliseconds and marks the uid
     * foreground.
     */
    public void noteActivityResumedLocked(int uid) {
        this.getUidStatsLocked(uid).noteActivityResumedLocked(this.mClocks.elapsedRealtime());
    }

    /**
     * Stops the foreground timer if one exists and marks the uid background in either case.
     */
    public void noteActivityPausedLocked(int uid) {
        this.getUidStatsLocked(uid).noteActivityPausedLocked(this.mClocks.elapsedRealtime());
    }

    /**
     * When the uid comes to the front, the bytes since its last baseline are charged to its
     * background counter, because it was in the background until now; then its foreground timer
     * starts.
     */
    public void noteForegroundActivitiesChangedLocked(int uid, boolean uidForeground) {
        long lastBytes = this.mTmpNetworkStatsArray.get(uid);
        // Cumulative total from TrafficStats; e.g. a baseline of 1000 and a current 5000 give a
        // delta of 4000.
        long curBytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
        long deltaBytes = curBytes - lastBytes;
        if (DEBUG) {
            Log.d(TAG, "uid = " + uid + ", uidForeground = " + uidForeground + ", lastBytes = " + lastBytes + ", curBytes = " + curBytes + ", deltaBytes = " + deltaBytes);
        }
        // The baseline moves on both transitions, so bytes used while in front drop out of the
        // next background delta.
        this.mTmpNetworkStatsArray.put(uid, curBytes);
        if (uidForeground) {
            this.noteBackgroundNetworkActivityLocked(uid, deltaBytes);
            this.noteActivityResumedLocked(uid);
        }
        else {
            this.noteActivityPausedLocked(uid);
        }
    }

    public void noteAudioOnLocked(int uid) {
        this.getUidStatsLocked(uid).noteAudioTurnedOnLocked(this.mClocks.elapsedRealtime());
    }

    public void noteAudioOffLocked(int uid) {
        this.getUidStatsLocked(uid).noteAudioTurnedOffLocked(this.mClocks.elapsedRealtime());
    }

    public void noteBackgroundAudioOnLocked(int uid) {
        this.getUidStatsLocked(uid).noteBackgroundAudioTurnedOnLocked(this.mClocks.elapsedRealtime());
    }

    public void noteBackgroundAudioOffLocked(int uid) {
        this.getUidStatsLocked(uid).noteBackgroundAudioTurnedOffLocked(this.mClocks.elapsedRealtime());
    }

    /**
     * Records the latest audio state for later restarts and moves both audio timers together. Two
     * started calls in a row nest the timers, so two stops are needed before they stop, while
     * mAudioOnAppIds keeps only the last flag.
     */
    public void notifyAudioStatusChangedLocked(int uid, boolean started) {
        if (DEBUG) {
            Log.d(TAG, "notifyAudioStatusChangedLocked, uid = " + uid + ", audioOn = " + started);
        }
        if (started) {
            mAudioOnAppIds.put(uid, true);
            this.noteAudioOnLocked(uid);
            this.noteBackgroundAudioOnLocked(uid);
        } else {
            mAudioOnAppIds.put(uid, false);
            this.noteAudioOffLocked(uid);
            this.noteBackgroundAudioOffLocked(uid);
        }
    }

    /**
     * Returns the live map itself; readLocked and dump iterate it with the lock held.
     */
    public SparseArray getUidStats() {
        return mUidStats;
    }

    /**
     * Creates the three rotating buffers and the background read buffer, each with an initial
     * capacity of 50 rows.
     */
    private void init(Clocks clocks) {
        this.mClocks = clocks;
        this.mNetworkStats = new NetworkStats[]{
                new NetworkStats(this.mClocks.elapsedRealtime(), 50),
                new NetworkStats(this.mClocks.elapsedRealtime(), 50),
                new NetworkStats(this.mClocks.elapsedRealtime(), 50)
        };
        this.mTmpNetworkStats = new NetworkStats(this.mClocks.elapsedRealtime(), 50);
    }

    /**
     * Both bases get the same microsecond stamps.
     */
    private void initTimes(long uptime, long realtime) {
        this.mOnBatteryTimeBase.init(uptime, realtime);
        this.mDummyTimeBase.init(uptime, realtime);
    }

    /**
     * Zeroes every figure and rebases both bases; reached only from setEnabledStateLocked when
     * enabling with reset.
     */
    private void resetAllStatsLocked() {
        long uptime = this.mClocks.uptimeMillis() * 1000;
        long realtime = this.mClocks.elapsedRealtime() * 1000;
        this.initTimes(uptime, realtime);
        // The audio flags are cleared with the figures, so resetAllStatsCurrent restarts no audio
        // timer until a new audio event arrives.
        mAudioOnAppIds.clear();
        int NU = this.mUidStats.size();
        for (int iu = 0; iu < NU; iu++) {
            Uid uid = (Uid) this.mUidStats.valueAt(iu);
            // Uid.reset returns true when none of its timers is held, and such records are
            // dropped. After a removal the index and size step back so the element that moved into
            // this slot is still checked; e.g. removing index 2 of 5 leaves 4 entries and rechecks
            // index 2.
            if (uid.reset()) {
                this.mUidStats.remove(this.mUidStats.keyAt(iu));
                iu--;
                NU--;
            }
        }
        // Bases are reset after the records so all share the same stamps.
        this.mOnBatteryTimeBase.reset(uptime, realtime);
        this.mDummyTimeBase.reset(uptime, realtime);
    }

    // Reads the current detailed network stats and returns the delta against the previous read.
    private NetworkStats getNetworkStatsDeltaLocked(NetworkStats[] stats) {
        // Without this property no detailed read is tried and null is returned, which callers
        // treat as no data.
        if (!SystemProperties.getBoolean("net.qtaguid_enabled", false)) {
            Log.d(TAG, "Prop qtaguid is not enabled");
            return null;
        }
        NetworkStats delta = null;
        try {
            // API 21 and later use the four-argument reader that fills a supplied buffer. Both
            // private methods are reached by reflection, and any failure, such as a missing
            // method, is caught below and gives null.
            if (Build.VERSION.SDK_INT >= 21) {
                Method readMethod = NetworkStatsFactory.class.getDeclaredMethod("readNetworkStatsDetail", int.class, String[].class, int.class, NetworkStats.class);
                // The fresh cumulative read goes into the NEXT buffer.
                NetworkStats next = (NetworkStats) readMethod.invoke(mNetworkStatsFactory, -1, null, 0, stats[NETWORK_STATS_NEXT]);
                //calc delta
                Method subMethod = NetworkStats.class.getDeclaredMethod("subtract", NetworkStats.class, NetworkStats.class, NetworkStats.NonMonotonicObserver.class, Object.class, NetworkStats.class);
                // The static subtract writes next minus last into the DELTA buffer, reusing it.
                stats[NETWORK_STATS_DELTA] = (NetworkStats) subMethod.invoke(null, next, stats[NETWORK_STATS_LAST], null, null, stats[NETWORK_STATS_DELTA]);
                // the old last stats become the buffer for the next read
                stats[NETWORK_STATS_NEXT] = stats[NETWORK_STATS_LAST];
                // The fresh read becomes the baseline, so each delta covers only the span between
                // two successful reads.
                stats[NETWORK_STATS_LAST] = next;
                delta = stats[NETWORK_STATS_DELTA];
            } else {
                // Older releases return a new object from each read, and subtract is an instance
                // method there.
                Method readMethod = NetworkStatsFactory.class.getDeclaredMethod("readNetworkStatsDetail");
                stats[NETWORK_STATS_NEXT] = (NetworkStats) readMethod.invoke(mNetworkStatsFactory);
                //calc delta
                Method subMethod = NetworkStats.class.getDeclaredMethod("subtract", NetworkStats.class);
                stats[NETWORK_STATS_DELTA] = (NetworkStats) subMethod.invoke(stats[NETWORK_STATS_NEXT], stats[NETWORK_STATS_LAST]);
                stats[NETWORK_STATS_LAST] = stats[NETWORK_STATS_NEXT];
                delta = stats[NETWORK_STATS_DELTA];
            }
        }
        catch (Exception e) {
            //delta = null
            Log.e(TAG, "get network stats delta", e);
        }
        // Null when the property is off or a step failed. The first successful read subtracts the
        // empty starting LAST buffer, so it yields full cumulative counts.
        return delta;
    }

    /**
     * Credits screen-off rx and tx deltas to each uid. The delta is read even when not on battery,
     * so the baseline keeps moving and bytes used meanwhile are never credited later. Each setter
     * reads here before it can turn mOnBattery on.
     */
    private void updateNetworkStatsLocked() {
        if (DEBUG) Log.d(TAG, "Updating network stats");
        NetworkStats stats = getNetworkStatsDeltaLocked(mNetworkStats);

        if (this.mOnBattery) {
            if (stats != null) {
                int NU = stats.size();
                for (int iu = 0; iu < NU; iu++) {
                    NetworkStats.Entry entry = stats.getValues(iu, this.mTmpNetworkStatsEntry);
                    if (DEBUG) Log.d(TAG, "uid " + entry.uid + ": delta rx=" + entry.rxBytes + " tx=" + entry.txBytes
                            + " rxPackets=" + entry.rxPackets + " txPackets=" + entry.txPackets);
                    // Rows with nothing moved are skipped, so no empty Uid record is created for
                    // them.
                    if (entry.rxBytes != 0 || entry.txBytes != 0) {
                        // Several rows can share a uid; each adds to that uid's same two counters.
                        Uid uid = this.getUidStatsLocked(entry.uid);
                        if (entry.rxBytes != 0) {
                            uid.noteNetworkActivityLocked(NETWORK_RX_DATA,
                                    entry.rxBytes);
                        }
                        if (entry.txBytes != 0) {
                            uid.noteNetworkActivityLocked(NETWORK_TX_DATA,
                                    entry.txBytes);
                        }
                    }
                }
            }
        }
    }

    // Reads the current detailed network stats.
    private NetworkStats getNetworkStatsLocked(NetworkStats stats) {
        // Same property gate as the delta read.
        if (!SystemProperties.getBoolean("net.qtaguid_enabled", false)) {
            Log.d(TAG, "Prop qtaguid is not enabled");
            return null;
        }
        NetworkStats current = null;
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Method readMethod = NetworkStatsFactory.class.getDeclaredMethod("readNetworkStatsDetail", int.class, String[].class, int.class, NetworkStats.class);
                // Fills mTmpNetworkStats with cumulative totals; nothing is subtracted here, since
                // the per-uid baseline lives in mTmpNetworkStatsArray.
                current = (NetworkStats) readMethod.invoke(mNetworkStatsFactory, -1, null, 0, stats);
            } 
            else {
                Method readMethod = NetworkStatsFactory.class.getDeclaredMethod("readNetworkStatsDetail");
                current = (NetworkStats) readMethod.invoke(mNetworkStatsFactory);
            }
        } catch (Exception e) {
            Log.e(TAG, "get network stats", e);
            return null;
        }
        return current;
    }

    /**
     * Charges background bytes on the dummy base. Rows are first summed per uid into a fresh map,
     * then each sum is compared with the baseline shared with
     * noteForegroundActivitiesChangedLocked.
     */
    private void updateBackgroundNetworkStatsLocked() {
        if (DEBUG) Log.d(TAG, "update background network stats");
        SparseLongArray detailedStats = new SparseLongArray();
        NetworkStats stats = this.getNetworkStatsLocked(mTmpNetworkStats);
        if (stats == null) return;
        int NU = stats.size();
        for (int iu = 0; iu < NU; iu++) {
            NetworkStats.Entry entry = stats.getValues(iu, this.mTmpNetworkStatsEntry);
            if (DEBUG) Log.d(TAG, "uid " + entry.uid + ": stats rx=" + entry.rxBytes + " tx=" + entry.txBytes
                            + " rxPackets=" + entry.rxPackets + " txPackets=" + entry.txPackets);
            if (entry.rxBytes != 0 || entry.txBytes != 0) {
                // Adds this row to the running sum; e.g. rows of 300 and 700 bytes for one uid
                // give 1000.
                long lastBytes = detailedStats.get(entry.uid);
                long curBytes = entry.rxBytes + entry.txBytes;
                detailedStats.put(entry.uid, lastBytes + curBytes);
            }
        }
        int detailSize = detailedStats.size();
        if (detailSize > 0) {
            for (int i = 0; i < detailSize; i++) {
                int uid = detailedStats.keyAt(i);
                long curBytes = detailedStats.valueAt(i);
                long lastBytes = this.mTmpNetworkStatsArray.get(uid);
                // A total below the baseline gives 0 rather than a negative count; e.g. a baseline
                // of 1000 and a current 800 give 0, and the baseline drops to 800.
                long deltaBytes = (curBytes > lastBytes) ? (curBytes - lastBytes) : 0;
                if (DEBUG) {
                    Log.d(TAG, "uid = " + uid + ", lastBytes = " + lastBytes + ", curBytes = " + curBytes + ", deltaBytes = " + deltaBytes);
                }
                // The baseline is updated whether or not anything is credited.
                this.mTmpNetworkStatsArray.put(uid, curBytes);
                // Credits only while the dummy base is on and the uid is not in front. A uid never
                // resumed counts as background, since mIsForeground starts false.
                if (this.mDummyOnBattery) {
                    Uid uidStats = this.getUidStatsLocked(uid);
                    if (uidStats.isBackground()) {
                        uidStats.noteBackgroundNetworkActivityLocked(deltaBytes);
                    }
                }
            }
        }
    }

    /**
     * Records the screen state, flushes network bytes under the old state, then starts or stops
     * the battery base if enabled-and-screen-off changed. Repeating the same state only flushes.
     */
    private void setBatteryStateLocked(boolean screenOff) {
        if (DEBUG) {
            Log.d(TAG, "setBatteryStateLocked, screenOff = " + screenOff);
        }
        long realNow = this.mClocks.uptimeMillis() * 1000;
        long job = this.mClocks.elapsedRealtime() * 1000;
        this.mScreenOff = screenOff;
        updateNetworkStatsLocked();
        boolean onBattery = this.mEnabled && this.mScreenOff;
        if (onBattery != this.mOnBattery) {
            if (onBattery) {
                this.mOnBattery = true;
                updateTimeBasesLocked(true, realNow, job);
            } else {
                this.mOnBattery = false;
                updateTimeBasesLocked(false, realNow, job);
            }
        }
    }

    /**
     * Flushes background bytes under the old state, then starts or stops the dummy base if
     * enabled-and-dummy changed. The dummy flag itself is not stored, so a later
     * setEnabledState(true, ...) runs the dummy base whatever was passed here.
     */
    private void setDummyStateLocked(boolean dummyState) {
        if (DEBUG) {
            Log.d(TAG, "setDummyStateLocked, dummy = " + dummyState);
        }
        long realNow = this.mClocks.uptimeMillis() * 1000;
        long job = this.mClocks.elapsedRealtime() * 1000;
        updateBackgroundNetworkStatsLocked();
        boolean dummyOnBattery = this.mEnabled && dummyState;
        if (dummyOnBattery != this.mDummyOnBattery) {
            if (dummyOnBattery) {
                this.mDummyOnBattery = true;
                updateDummyTimeBasesLocked(true, realNow, job);
            } else {
                this.mDummyOnBattery = false;
                updateDummyTimeBasesLocked(false, realNow, job);
            }
        }
    }

    /**
     * Flushes both byte sources under the old state, optionally resets everything, then recomputes
     * both bases from the new enabled flag.
     */
    private void setEnabledStateLocked(boolean enabled, boolean resetConfig) {
        if (DEBUG) {
            Log.d(TAG, "setEnabledStateLocked, enable = " + enabled + ", reset = " + resetConfig);
        }
        long realNow = this.mClocks.uptimeMillis() * 1000;
        long job = this.mClocks.elapsedRealtime() * 1000;
        updateNetworkStatsLocked();
        updateBackgroundNetworkStatsLocked();
        // Figures are cleared only when turning on with reset set; disabling never clears them.
        if (resetConfig && enabled) {
            this.resetAllStatsLocked();
        }
        this.mEnabled = enabled;
        boolean onBattery = this.mEnabled && this.mScreenOff;
        if (onBattery != this.mOnBattery) {
            if (onBattery) {
                this.mOnBattery = true;
                this.updateTimeBasesLocked(true, realNow, job);
            } else {
                this.mOnBattery = false;
                this.updateTimeBasesLocked(false, realNow, job);
            }
        }

        // Here the dummy base follows the enabled flag alone, not the last dummy state.
        boolean dummyOnBattery = enabled;
        if (dummyOnBattery != this.mDummyOnBattery) {
            if (dummyOnBattery) {
                this.mDummyOnBattery = true;
                this.updateDummyTimeBasesLocked(true, realNow, job);
            } else {
                this.mDummyOnBattery = false;
                this.updateDummyTimeBasesLocked(false, realNow, job);
            }
        }
    }

    /**
     * Snapshots every timer and counter so the STATS_CURRENT view restarts from zero;
     * since-charged totals are left as they are.
     */
    private void readLocked() {
        long realNow = this.mClocks.uptimeMillis() * 1000;
        long job = this.mClocks.elapsedRealtime() * 1000;
        SparseArray uidStats = this.getUidStats();
        int NU = uidStats.size();
        for (int iu = 0; iu < NU; iu ++) {
            int uid = uidStats.keyAt(iu);
            Uid u = (Uid) uidStats.valueAt(iu);
            if (u.mAudioTurnedOnTimer != null) u.mAudioTurnedOnTimer.readSummary(job);
            if (u.mNetworkByteActivityCounters != null) {
                for (int i=0; i<NUM_NETWORK_ACTIVITY_TYPES; i++) {
                    u.mNetworkByteActivityCounters[i].readSummary();
                }
            }
            if (u.mForegroundActivityTimer != null) {
                u.mForegroundActivityTimer.readSummary(job);
                // Re-derives the foreground flag from the timer, because a pause clears
                // mIsForeground even while nested resumes keep the timer held.
                u.mIsForeground = u.mForegroundActivityTimer.isRunningLocked();
            }
            if (u.mBackgroundAudioTurnedOnTimer != null) u.mBackgroundAudioTurnedOnTimer.readSummary(job);
            if (u.mBackgroundNetworkByteActivityCounter != null) {
                u.mBackgroundNetworkByteActivityCounter.readSummary();
            }
        }
        // The bases are snapshotted after the per-uid figures, with the same stamps.
        this.mOnBatteryTimeBase.readSummary(realNow, job);
        this.mDummyTimeBase.readSummary(realNow, job);
    }

    /**
     * The public setters below only wrap their Locked variants in the object's monitor.
     */
    public void setBatteryState(boolean screenOff) {
        synchronized (this) {
            setBatteryStateLocked(screenOff);
        }
    }

    public void setDummyState(boolean dummy) {
        synchronized (this) {
            setDummyStateLocked(dummy);
        }
    }

    public void setEnabledState(boolean enable, boolean reset) {
        synchronized (this) {
            setEnabledStateLocked(enable, reset);
        }
    }

    /**
     * Pass a raw microsecond stamp of the matching clock: uptime for the uptime variants and
     * elapsed realtime for the realtime ones, as dump does.
     */
    public long computeBatteryUptime(long curTime, int which) {
        return this.mOnBatteryTimeBase.computeUptime(curTime, which);
    }

    public long computeBatteryRealtime(long curTime, int which) {
        return this.mOnBatteryTimeBase.computeRealtime(curTime, which);
    }

    public long computeDummyUptime(long curTime, int which) {
        return this.mDummyTimeBase.computeUptime(curTime, which);
    }

    public long computeDummyRealtime(long curTime, int which) {
        return this.mDummyTimeBase.computeRealtime(curTime, which);
    }

    /**
     * Creates and stores a record on a miss, so even the read-only getters below add the uid to
     * later dumps.
     */
    public Uid getUidStatsLocked(int uid) {
        Uid u = (Uid) this.mUidStats.get(uid);
        if (u == null) {
            u = new Uid(this, uid);
            this.mUidStats.put(uid, u);
        }
        return u;
    }

    /**
     * Checks for a record without creating one, unlike getUidStatsLocked.
     */
    public boolean hasUidStats(int uid) {
        Uid u = (Uid) this.mUidStats.get(uid);
        return u != null;
    }

    /**
     * Closes the current period: logs it, snapshots all figures, then restarts running timers so
     * that each one counts once in the new period.
     */
    public void resetAllStatsCurrent(int foregroundUid) {
        synchronized (this) {
            // Must run before readLocked, which zeroes the current view that it logs.
            logLastStatsCurrent();
            
            readLocked();
            long uptime = this.mClocks.uptimeMillis() * 1000;
            long realtime = this.mClocks.elapsedRealtime() * 1000;
            // Reapplies each base's present running state at the new stamps.
            updateTimeBasesLocked(this.mOnBattery, uptime, realtime);
            updateDummyTimeBasesLocked(this.mDummyOnBattery, uptime, realtime);
            // A negative uid means none is in front. Pausing then resuming restarts the foreground
            // timer, so when it was held once its count in the new period is 1 while the dummy
            // base runs. The resume also charges the bytes since the baseline to the background
            // counter.
            if (foregroundUid >= 0) {
                noteActivityPausedLocked(foregroundUid);
                noteForegroundActivitiesChangedLocked(foregroundUid, true);
            }
            // Each uid still marked playing has both audio timers stopped and started again, for
            // the same reason as the foreground restart.
            int NA = mAudioOnAppIds.size();
            for (int ia = 0; ia < NA; ia++) {
                int uid = mAudioOnAppIds.keyAt(ia);
                if (mAudioOnAppIds.valueAt(ia) == true) {
                    this.noteAudioOffLocked(uid);
                    this.noteBackgroundAudioOffLocked(uid);
                    this.noteAudioOnLocked(uid);
                    this.noteBackgroundAudioOnLocked(uid);
                }
            }
        }
    }

    /**
     * Flushes both byte sources without changing any state, so the byte getters then reflect usage
     * up to now.
     */
    public void updateExternalStats() {
        synchronized (this) {
            this.updateNetworkStatsLocked();
            this.updateBackgroundNetworkStatsLocked();
        }
    }

    public void noteForegroundActivitiesChanged(int uid, boolean uidForeground) {
        synchronized (this) {
            this.noteForegroundActivitiesChangedLocked(uid, uidForeground);
        }
    }

    public void notifyAudioStatusChanged(int uid, boolean started) {
        synchronized (this) {
            this.notifyAudioStatusChangedLocked(uid, started);
        }
    }

    /**
     * Sum of received and sent bytes for the chosen view; 0 for a uid with no counters.
     */
    public long getNetworkActivityBytes(int uid, int which) {
        synchronized (this) {
            Uid u = this.getUidStatsLocked(uid);
            return u.getNetworkActivityBytes(NETWORK_RX_DATA, which)
                    + u.getNetworkActivityBytes(NETWORK_TX_DATA, which);
        }
    }

    public long getBackgroundNetworkActivityBytes(int uid, int which) {
        synchronized (this) {
            Uid u = this.getUidStatsLocked(uid);
            return u.getBackgroundNetworkActivityBytes(which);
        }
    }

    /**
     * Milliseconds rounded to nearest: the microsecond total plus 500, divided by 1000; e.g. 1499
     * gives 1 and 1500 gives 2. The stamp comes from SystemClock directly, not from mClocks.
     */
    public long getForegroundActivityTime(int uid, int which) {
        synchronized (this) {
            Uid u = this.getUidStatsLocked(uid);
            long timeUs = SystemClock.elapsedRealtime() * 1000L;
            return (u.getForegroundActivityTimer() != null) ? ((u.getForegroundActivityTimer().getTotalTimeLocked(timeUs, which) + 500) / 1000) : 0L;
        }
    }

    /**
     * Starts counted while the dummy base ran, for the chosen view; 0 if the uid was never
     * resumed.
     */
    public int getForegroundActivityCount(int uid, int which) {
        synchronized (this) {
            Uid u = this.getUidStatsLocked(uid);
            return (u.getForegroundActivityTimer() != null) ? u.getForegroundActivityTimer().getCountLocked(which) : 0;
        }
    }

    /**
     * Audio time on the battery base, rounded to milliseconds as in getForegroundActivityTime.
     */
    public long getAudioTurnedOnTime(int uid, int which) {
        synchronized (this) {
            Uid u = this.getUidStatsLocked(uid);
            long timeUs = SystemClock.elapsedRealtime() * 1000L;
            return (u.getAudioTurnedOnTimer() != null) ? ((u.getAudioTurnedOnTimer().getTotalTimeLocked(timeUs, which) + 500) / 1000) : 0L;
        }
    }

    /**
     * Audio starts counted while the battery base ran; 0 without a timer.
     */
    public int getAudioTurnedOnCount(int uid, int which) {
        synchronized (this) {
            Uid u = this.getUidStatsLocked(uid);
            return (u.getAudioTurnedOnTimer() != null) ? u.getAudioTurnedOnTimer().getCountLocked(which) : 0;
        }
    }

    /**
     * Background audio time on the dummy base, rounded the same way.
     */
    public long getBackgroundAudioTurnedOnTime(int uid, int which) {
        synchronized (this) {
            Uid u = this.getUidStatsLocked(uid);
            long timeUs = SystemClock.elapsedRealtime() * 1000L;
            return (u.getBackgroundAudioTurnedOnTimer() != null) ? ((u.getBackgroundAudioTurnedOnTimer().getTotalTimeLocked(timeUs, which) + 500) / 1000) : 0L;
        }
    }

    /**
     * Background audio starts counted while the dummy base ran; 0 without a timer.
     */
    public int getBackgroundAudioTurnedOnCount(int uid, int which) {
        synchronized (this) {
            Uid u = this.getUidStatsLocked(uid);
            return (u.getBackgroundAudioTurnedOnTimer() != null) ? u.getBackgroundAudioTurnedOnTimer().getCountLocked(which) : 0;
        }
    }

    /**
     * Writes one indented line for a timer whose rounded total is non-zero and returns whether it
     * wrote; a null timer or a total under 500 microseconds writes nothing.
     */
    private static final boolean printTimer(PrintWriter pw, StringBuilder sb, Timer timer, long rawRealtime,
            int which, String prefix) {
        boolean hasTimer = timer != null;
        if (hasTimer) {
            // Convert from microseconds to milliseconds with rounding
            long totalTimeMillis = (timer.getTotalTimeLocked(rawRealtime, which) + 500) / 1000;
            int count = timer.getCountLocked(which);
            if (totalTimeMillis != 0) {
                // The builder is shared with the caller, so it is cleared first.
                sb.setLength(0);
                sb.append("    ");sb.append(prefix);sb.append(": ");
                PowerCheckerUtils.formatTimeMs(sb, totalTimeMillis); sb.append("realtime ("); sb.append(count);
                sb.append(" times)"); pw.println(sb.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as printTimer, but appends to the caller's builder without clearing it, for the
     * one-line log entry.
     */
    private static final boolean logTimer(StringBuilder sb, Timer timer, long rawRealtime, int which, String prefix) {
        boolean hasTimer = timer != null;
        if (hasTimer) {
            // Convert from microseconds to milliseconds with rounding
            long totalTimeMillis = (timer.getTotalTimeLocked(rawRealtime, which) + 500) / 1000;
            int count = timer.getCountLocked(which);
            if (totalTimeMillis != 0) {
                sb.append(" "); sb.append(prefix); sb.append(": "); PowerCheckerUtils.formatTimeMs(sb, totalTimeMillis);
                sb.append("("); sb.append(count); sb.append(" times)");
                return true;
            }
        }
        return false;
    }

    /**
     * Human-readable dump for the chosen view; the label treats any which other than 0 or 1 as
     * since last unplugged.
     */
    public void dump(FileDescriptor out, PrintWriter pw, String[] args, int which) {
        String type = which == STATS_CURRENT ? "since current" :
                    (which == STATS_SINCE_CHARGED ? "since last charge" : "since last unplugged");
        if (which == STATS_SINCE_CHARGED) {
            pw.println("Power checker battery statistics " + type + ":");
        } else if (which == STATS_CURRENT) {
            pw.println("Power checker battery statistics " + type + ":");
        } else {
            pw.println("Power checker battery statistics " + type + ":");
        }
        StringBuilder sb = new StringBuilder(128);
        synchronized (this) {
            pw.println("  mOnBattery: " + this.mOnBattery);
            pw.println("  mDummyOnBattery: " + this.mDummyOnBattery);
            pw.println("  mEnabled: " + this.mEnabled);
            pw.println("  mScreenOff: " + this.mScreenOff);
            // Raw microsecond stamps: elapsed realtime for the realtime figures and timers, uptime
            // for the uptime figures.
            long rawRealtime = SystemClock.elapsedRealtime() * 1000;
            long rawRealtime2 = SystemClock.uptimeMillis() * 1000;
            long uSecTime2 = this.computeBatteryUptime(rawRealtime2, which);
            long uSecTime = this.computeBatteryRealtime(rawRealtime, which);
            long uSecTime3 = this.computeDummyUptime(rawRealtime2, which);
            long uSecTime4 = this.computeDummyRealtime(rawRealtime, which);
            sb.setLength(0); sb.append("  Time on battery: ");
            // Divided by 1000 for milliseconds, truncating rather than rounding.
            PowerCheckerUtils.formatTimeMs(sb, uSecTime/1000); sb.append(" realtime, ");
            PowerCheckerUtils.formatTimeMs(sb, uSecTime2/1000); sb.append(" uptime");
            pw.println(sb.toString());
            sb.setLength(0); sb.append("  Time on dummy: ");
            PowerCheckerUtils.formatTimeMs(sb, uSecTime4/1000); sb.append(" realtime, ");
            PowerCheckerUtils.formatTimeMs(sb, uSecTime3/1000); sb.append(" uptime");
            pw.println(sb.toString());

            SparseArray uidStats = this.getUidStats();
            int NU = uidStats.size();
            for (int iu = 0; iu < NU; iu ++) {
                int uid = uidStats.keyAt(iu);
                Uid u = (Uid) uidStats.valueAt(iu);
                pw.print("  "); UserHandle.formatUid(pw, uid); pw.println(":");
                long rx = u.getNetworkActivityBytes(NETWORK_RX_DATA, which);
                long tx = u.getNetworkActivityBytes(NETWORK_TX_DATA, which);
                if (rx > 0 || tx > 0) {
                    pw.print("    Network: "); pw.print(PowerCheckerUtils.formatBytesLocked(rx)); pw.print(" received, ");
                    pw.print(PowerCheckerUtils.formatBytesLocked(tx)); pw.println(" sent");
                }
                printTimer(pw, sb, u.getAudioTurnedOnTimer(), rawRealtime, which, "Audio on");
                printTimer(pw, sb, u.getForegroundActivityTimer(), rawRealtime, which, "Foreground activities");
                // Background bytes are printed for every uid, even when 0, unlike the network line
                // above.
                long rx2 = u.getBackgroundNetworkActivityBytes(which);
                pw.print("    Background Network: ");
                pw.print(PowerCheckerUtils.formatBytesLocked(rx2)); 
                pw.println();
                printTimer(pw, sb, u.getBackgroundAudioTurnedOnTimer(), rawRealtime,
                            which, "Background Audio on");
            }
            pw.println();
        }
    }

    /**
     * Writes the STATS_CURRENT view into mLog in compact form. B, D, E and S are the four state
     * flags, N is the bytes, A and F are the audio and foreground timers, BN is background bytes
     * and BA is background audio. Only called from resetAllStatsCurrent, with the lock held.
     */
    private void logLastStatsCurrent() {
        mLog.log("Last power checker battery statistics since current:");
        StringBuilder sb = new StringBuilder(128);
        mLog.log(" B:" + mOnBattery + " D:" + mDummyOnBattery + " E:" + mEnabled + " S:" + mScreenOff);
        long rawRealtime = SystemClock.elapsedRealtime() * 1000;
        long rawRealtime2 = SystemClock.uptimeMillis() * 1000;
        long uSecTime2 = this.computeBatteryUptime(rawRealtime2, STATS_CURRENT);
        long uSecTime = this.computeBatteryRealtime(rawRealtime, STATS_CURRENT);
        long uSecTime3 = this.computeDummyUptime(rawRealtime2, STATS_CURRENT);
        long uSecTime4 = this.computeDummyRealtime(rawRealtime, STATS_CURRENT);
        sb.setLength(0); sb.append(" Time on battery: ");
        PowerCheckerUtils.formatTimeMs(sb, uSecTime/1000); sb.append(" realtime, ");
        PowerCheckerUtils.formatTimeMs(sb, uSecTime2/1000); sb.append(" uptime");
        mLog.log(sb.toString());
        sb.setLength(0); sb.append(" Time on dummy: ");
        PowerCheckerUtils.formatTimeMs(sb, uSecTime4/1000); sb.append(" realtime, ");
        PowerCheckerUtils.formatTimeMs(sb, uSecTime3/1000); sb.append(" uptime");
        mLog.log(sb.toString());

        SparseArray uidStats = this.getUidStats();
        int NU = uidStats.size();
        for (int iu = 0; iu < NU; iu ++) {
            int uid = uidStats.keyAt(iu);
            Uid u = (Uid) uidStats.valueAt(iu);
            sb.setLength(0); sb.append("  "); UserHandle.formatUid(sb, uid);
            long rx = u.getNetworkActivityBytes(NETWORK_RX_DATA, STATS_CURRENT);
            long tx = u.getNetworkActivityBytes(NETWORK_TX_DATA, STATS_CURRENT);
            if (rx > 0 || tx > 0) {
                sb.append(" N: "); sb.append(PowerCheckerUtils.formatBytesLocked(rx)); sb.append(" r, ");
                sb.append(PowerCheckerUtils.formatBytesLocked(tx)); sb.append(" s;");
            }
            // The separators are appended even when the timer wrote nothing.
            logTimer(sb, u.getAudioTurnedOnTimer(), rawRealtime, STATS_CURRENT, "A"); sb.append(";");
            logTimer(sb, u.getForegroundActivityTimer(), rawRealtime, STATS_CURRENT, "F"); sb.append(";");
            long rx2 = u.getBackgroundNetworkActivityBytes(STATS_CURRENT);
            sb.append(" BN: "); sb.append(PowerCheckerUtils.formatBytesLocked(rx2)); sb.append(";");
            logTimer(sb, u.getBackgroundAudioTurnedOnTimer(), rawRealtime, STATS_CURRENT, "BA");
            mLog.log(sb.toString());
        }
        mLog.log("-----------------------------");
    }

    /**
     * Prints the lines mLog still holds, at most MAXLOG of them.
     */
    public void dumpLastStatsCurrent(FileDescriptor out, PrintWriter pw, String[] args) {
        synchronized (this) {
            mLog.dump(out, pw, args);
        }
    }

    /**
     * Millisecond clocks behind the stamps taken through mClocks; init receives the instance.
     */
    public interface Clocks {
        long elapsedRealtime();

        long uptimeMillis();
    }

    /**
     * Default clocks backed by SystemClock.
     */
    public static class SystemClocks implements Clocks {
        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }

        public long uptimeMillis() {
            return SystemClock.uptimeMillis();
        }
    }

    /**
     * A stopwatch in the time of its base: counts while held and while the base runs. Totals are
     * in microseconds of base time; callers pass the raw elapsed realtime.
     */
    public static class Timer implements TimeBase.Observer {
        private final Clocks mClocks;
        private final TimeBase mTimeBase;
        /**
         * Outstanding starts; the timer is held while this is above 0.
         */
        private int mNesting;
        /**
         * Starts counted only when the base was running at the first start.
         */
        private int mCount;
        /**
         * Closed-out time, in base microseconds.
         */
        private long mTotalTime;
        /**
         * Base time at which the current held stretch began.
         */
        private long mUpdateTime;
        /**
         * Run time and count at the last readSummary, subtracted for STATS_CURRENT.
         */
        private long mLoadedTime;
        private int mLoadedCount;
        /**
         * Run time and count saved by onTimeStarted, subtracted for STATS_SINCE_UNPLUGGED.
         */
        private long mUnpluggedTime;
        private int mUnpluggedCount;

        /**
         * Registers itself as an observer of its base.
         */
        Timer(Clocks clocks, TimeBase timeBase) {
            mClocks = clocks;
            mTimeBase = timeBase;
            timeBase.add(this);
        }

        /**
         * Saves the run time and count at the given base time as the since-unplugged origin.
         */
        public void onTimeStarted(long baseUptime, long baseRealtime) {
            mUnpluggedTime = computeRunTimeLocked(baseRealtime);
            mUnpluggedCount = mCount;
        }

        /**
         * Total so far, including the open stretch when held; e.g. a total of 2000, a stretch
         * begun at 5000 and a current base time of 8000 give 5000.
         */
        private long computeRunTimeLocked(long curBatteryRealtime) {
            return mTotalTime + (mNesting > 0 ? curBatteryRealtime - mUpdateTime : 0);
        }

        /**
         * Only the first of nested starts stamps the time and may bump the count; later starts
         * just deepen the nesting.
         */
        public void startRunningLocked(long elapsedRealtimeMs) {
            if (mNesting++ == 0) {
                mUpdateTime = mTimeBase.getRealtime(elapsedRealtimeMs * 1000);
                if (mTimeBase.isRunning()) {
                    mCount++;
                }
            }
        }

        /**
         * An unmatched stop is ignored; only the last of nested stops closes the open stretch into
         * mTotalTime.
         */
        public void stopRunningLocked(long elapsedRealtimeMs) {
            if (mNesting == 0) {
                return;
            }
            if (--mNesting == 0) {
                mTotalTime += mTimeBase.getRealtime(elapsedRealtimeMs * 1000) - mUpdateTime;
            }
        }

        public boolean isRunningLocked() {
            return mNesting > 0;
        }

        /**
         * The raw stamp is passed through the base's getRealtime before the run time is taken;
         * e.g. a run time of 9000 and a snapshot of 4000 give 5000 for STATS_CURRENT.
         */
        public long getTotalTimeLocked(long elapsedRealtimeUs, int which) {
            long time = computeRunTimeLocked(mTimeBase.getRealtime(elapsedRealtimeUs));
            if (which == STATS_CURRENT) return time - mLoadedTime;
            if (which == STATS_SINCE_UNPLUGGED) return time - mUnpluggedTime;
            return time;
        }

        /**
         * Same views as the time: the whole count, or the count minus the matching saved count.
         */
        public int getCountLocked(int which) {
            if (which == STATS_CURRENT) return mCount - mLoadedCount;
            if (which == STATS_SINCE_UNPLUGGED) return mCount - mUnpluggedCount;
            return mCount;
        }

        /**
         * Takes the origin of the STATS_CURRENT view, which then reads 0.
         */
        public void readSummary(long elapsedRealtimeUs) {
            mLoadedTime = computeRunTimeLocked(mTimeBase.getRealtime(elapsedRealtimeUs));
            mLoadedCount = mCount;
        }

        /**
         * Clears the totals; a held timer keeps running from now. Returns true when it is not held.
         */
        public boolean reset() {
            mTotalTime = mLoadedTime = mUnpluggedTime = 0;
            mCount = mLoadedCount = mUnpluggedCount = 0;
            if (mNesting > 0) {
                // A held timer restarts its open stretch at now, so time before the reset is not
                // counted again.
                mUpdateTime = mTimeBase.getRealtime(mClocks.elapsedRealtime() * 1000);
            }
            return mNesting == 0;
        }
    }

    /**
     * A total that grows only while its base runs, such as bytes.
     */
    public static class Counter implements TimeBase.Observer {
        private final TimeBase mTimeBase;
        private long mCount;
        private long mLoadedCount;
        private long mUnpluggedCount;

        Counter(TimeBase timeBase) {
            mTimeBase = timeBase;
            // Registers itself as an observer of its base.
            timeBase.add(this);
        }

        /**
         * Saves the count as the since-unplugged origin.
         */
        public void onTimeStarted(long baseUptime, long baseRealtime) {
            mUnpluggedCount = mCount;
        }

        /**
         * Amounts reported while the base is stopped are dropped, not kept for later.
         */
        public void addCountLocked(long count) {
            if (mTimeBase.isRunning()) {
                mCount += count;
            }
        }

        /**
         * e.g. a count of 7000 and a snapshot of 5000 give 2000 for STATS_CURRENT.
         */
        public long getCountLocked(int which) {
            if (which == STATS_CURRENT) return mCount - mLoadedCount;
            if (which == STATS_SINCE_UNPLUGGED) return mCount - mUnpluggedCount;
            return mCount;
        }

        public void readSummary() {
            mLoadedCount = mCount;
        }

        public void reset() {
            mCount = mLoadedCount = mUnpluggedCount = 0;
        }
    }

    /**
     * Per-uid figures: screen-off network bytes and audio on the battery base, foreground
     * activity, background bytes and background audio on the dummy base.
     */
    public static class Uid {
        final PowerCheckerBatteryStats mStats;
        final int mUid;
        /**
         * Set on resume, cleared on pause and re-derived in readLocked; starts false, so a new uid
         * counts as background.
         */
        boolean mIsForeground;
        /**
         * Timers and counters stay null until their first event; the getters report null ones as
         * 0.
         */
        Timer mAudioTurnedOnTimer;
        Timer mForegroundActivityTimer;
        Timer mBackgroundAudioTurnedOnTimer;
        Counter[] mNetworkByteActivityCounters;
        Counter mBackgroundNetworkByteActivityCounter;

        Uid(PowerCheckerBatteryStats stats, int uid) {
            mStats = stats;
            mUid = uid;
        }

        public boolean isBackground() {
            return !mIsForeground;
        }

        /**
         * The first call creates both the rx and tx counters on the battery base; type must be
         * NETWORK_RX_DATA or NETWORK_TX_DATA.
         */
        public void noteNetworkActivityLocked(int type, long deltaBytes) {
            if (mNetworkByteActivityCounters == null) {
                mNetworkByteActivityCounters = new Counter[NUM_NETWORK_ACTIVITY_TYPES];
                for (int i = 0; i < NUM_NETWORK_ACTIVITY_TYPES; i++) {
                    mNetworkByteActivityCounters[i] = new Counter(mStats.mOnBatteryTimeBase);
                }
            }
            mNetworkByteActivityCounters[type].addCountLocked(deltaBytes);
        }

        public void noteBackgroundNetworkActivityLocked(long deltaBytes) {
            if (mBackgroundNetworkByteActivityCounter == null) {
                // Background bytes count on the dummy base.
                mBackgroundNetworkByteActivityCounter = new Counter(mStats.mDummyTimeBase);
            }
            mBackgroundNetworkByteActivityCounter.addCountLocked(deltaBytes);
        }

        public void noteActivityResumedLocked(long elapsedRealtimeMs) {
            if (mForegroundActivityTimer == null) {
                // The foreground timer runs on the dummy base.
                mForegroundActivityTimer = new Timer(mStats.mClocks, mStats.mDummyTimeBase);
            }
            mForegroundActivityTimer.startRunningLocked(elapsedRealtimeMs);
            mIsForeground = true;
        }

        /**
         * Clears the flag even when nested resumes keep the timer held.
         */
        public void noteActivityPausedLocked(long elapsedRealtimeMs) {
            if (mForegroundActivityTimer != null) {
                mForegroundActivityTimer.stopRunningLocked(elapsedRealtimeMs);
            }
            mIsForeground = false;
        }

        public void noteAudioTurnedOnLocked(long elapsedRealtimeMs) {
            if (mAudioTurnedOnTimer == null) {
                // Audio time counts on the battery base.
                mAudioTurnedOnTimer = new Timer(mStats.mClocks, mStats.mOnBatteryTimeBase);
            }
            mAudioTurnedOnTimer.startRunningLocked(elapsedRealtimeMs);
        }

        public void noteAudioTurnedOffLocked(long elapsedRealtimeMs) {
            if (mAudioTurnedOnTimer != null) {
                mAudioTurnedOnTimer.stopRunningLocked(elapsedRealtimeMs);
            }
        }

        public void noteBackgroundAudioTurnedOnLocked(long elapsedRealtimeMs) {
            if (mBackgroundAudioTurnedOnTimer == null) {
                // Background audio time counts on the dummy base.
                mBackgroundAudioTurnedOnTimer = new Timer(mStats.mClocks, mStats.mDummyTimeBase);
            }
            mBackgroundAudioTurnedOnTimer.startRunningLocked(elapsedRealtimeMs);
        }

        public void noteBackgroundAudioTurnedOffLocked(long elapsedRealtimeMs) {
            if (mBackgroundAudioTurnedOnTimer != null) {
                mBackgroundAudioTurnedOnTimer.stopRunningLocked(elapsedRealtimeMs);
            }
        }

        public long getNetworkActivityBytes(int type, int which) {
            return mNetworkByteActivityCounters == null ? 0 : mNetworkByteActivityCounters[type].getCountLocked(which);
        }

        public long getBackgroundNetworkActivityBytes(int which) {
            return mBackgroundNetworkByteActivityCounter == null ? 0
                    : mBackgroundNetworkByteActivityCounter.getCountLocked(which);
        }

        public Timer getForegroundActivityTimer() {
            return mForegroundActivityTimer;
        }

        public Timer getAudioTurnedOnTimer() {
            return mAudioTurnedOnTimer;
        }

        public Timer getBackgroundAudioTurnedOnTimer() {
            return mBackgroundAudioTurnedOnTimer;
        }

        /**
         * Clears every figure. Returns true when nothing is held any more, so the uid can be
         * dropped.
         */
        boolean reset() {
            boolean active = false;
            // Every non-null timer is reset, even after a held one has been found, because the &&
            // only skips null entries.
            for (Timer timer : new Timer[] {mAudioTurnedOnTimer, mForegroundActivityTimer, mBackgroundAudioTurnedOnTimer}) {
                if (timer != null && !timer.reset()) {
                    active = true;
                }
            }
            // Counters hold nothing open, so they never keep a record alive.
            if (mNetworkByteActivityCounters != null) {
                for (Counter counter : mNetworkByteActivityCounters) {
                    counter.reset();
                }
            }
            if (mBackgroundNetworkByteActivityCounter != null) {
                mBackgroundNetworkByteActivityCounter.reset();
            }
            return !active;
        }
    }
}
