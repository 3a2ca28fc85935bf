// Stand-in for com.android.internal.os.BatteryStatsImpl, the battery statistics record that Android 15
// moved out of the framework (the record the "batterystats" service keeps). It keeps what it is told
// through its note*/set*/update* calls (battery and screen state, per-app wakelocks, sensors, wifi
// scans, cpu, alarms, radio; kernel wakelocks and wakeup reasons) and answers from that; what it was
// never told reads as 0 or null.
package com.android.internal.os;

import android.content.Intent;
import android.os.BatteryStats;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Printer;
import android.util.SparseArray;
import android.view.Display;

import java.util.ArrayList;
import java.util.Map;

public class BatteryStatsImpl extends BatteryStats {
    private static final BatteryStatsImpl sSystemStats = new BatteryStatsImpl();

    /** The record of this device, as the battery-stats service holds it. */
    public static BatteryStatsImpl getSystemStats() {
        return sSystemStats;
    }

    public interface BatteryCallback {
        void batteryNeedsCpuUpdate();

        void batteryPowerChanged(boolean onBattery);

        void batterySendBroadcast(Intent intent);

        void batteryStatsReset();
    }

    /** Time that runs only while its condition holds, with a mark taken at each unplug. */
    public static class TimeBase {
        boolean mRunning;
        long mPastUs;
        long mStartUs;
        long mUnpluggedUs;

        long getTime(long elapsedUs) {
            return mPastUs + (mRunning ? elapsedUs - mStartUs : 0);
        }

        void setRunning(boolean running, long elapsedUs) {
            if (running == mRunning) return;
            if (running) {
                mStartUs = elapsedUs;
            } else {
                mPastUs += elapsedUs - mStartUs;
            }
            mRunning = running;
        }

        long compute(long elapsedUs, int which) {
            long time = getTime(elapsedUs);
            // Any which but STATS_SINCE_CHARGED, STATS_CURRENT included, counts from the last
            // unplug mark, here and in Timer, Counter and LongCounter; the platform record
            // subtracts that mark only for STATS_SINCE_UNPLUGGED.
            return which == STATS_SINCE_CHARGED ? time : time - mUnpluggedUs;
        }
    }

    final TimeBase mOnBatteryTimeBase = new TimeBase();
    final TimeBase mOnBatteryUptimeBase = new TimeBase();
    final TimeBase mOnBatteryScreenOffTimeBase = new TimeBase();
    final TimeBase mOnBatteryScreenOffUptimeBase = new TimeBase();
    final ArrayList<Timer> mTimers = new ArrayList<>();
    final ArrayList<Counter> mCounters = new ArrayList<>();
    final SparseArray<Uid> mUidStats = new SparseArray<>();
    final ArrayMap<String, Timer> mKernelWakelockStats = new ArrayMap<>();
    final ArrayMap<String, Timer> mWakeupReasonStats = new ArrayMap<>();
    final ArrayList<HistoryItem> mHistory = new ArrayList<>();
    int mHistoryIndex = -1;
    final Timer mScreenOnTimer = new Timer(this, mOnBatteryTimeBase);
    long mStartClockTimeMs = System.currentTimeMillis();
    boolean mOnBattery;
    boolean mScreenOn = true;
    int mPlugType = -1;
    int mLevel = -1;
    int mDischargeStartLevel;
    int mDischargeScreenOn;
    int mDischargeScreenOff;
    int mHistoryStates;

    /** A stopwatch in battery time: counts while held and while its time base runs. */
    public static class Timer extends BatteryStats.Timer {
        final TimeBase mTimeBase;
        int mNesting;
        int mCount;
        long mTotalUs;
        long mStartUs;
        long mUnpluggedTotalUs;
        int mUnpluggedCount;

        Timer(BatteryStatsImpl stats, TimeBase timeBase) {
            mTimeBase = timeBase;
            stats.mTimers.add(this);
        }

        public void startRunningLocked(long elapsedRealtimeMs) {
            if (mNesting++ == 0) {
                mStartUs = mTimeBase.getTime(elapsedRealtimeMs * 1000);
                mCount++;
            }
        }

        public void stopRunningLocked(long elapsedRealtimeMs) {
            if (mNesting > 0 && --mNesting == 0) {
                mTotalUs += mTimeBase.getTime(elapsedRealtimeMs * 1000) - mStartUs;
            }
        }

        /** Sets totals read from the kernel, as a sampling timer does. */
        public void setSample(int count, long totalTimeUs) {
            // Replaces both totals outright, so the timer reads whatever was last reported; the
            // platform's sampling timer adds only the growth since the previous report.
            mCount = count;
            mTotalUs = totalTimeUs;
        }

        void onUnplugged(long elapsedUs) {
            mUnpluggedTotalUs = getTotalTimeLocked(mTimeBase.getTime(elapsedUs), STATS_SINCE_CHARGED);
            mUnpluggedCount = mCount;
        }

        @Override public boolean isRunningLocked() { return mNesting > 0; }
        @Override public int getCountLocked(int which) {
            return which == STATS_SINCE_CHARGED ? mCount : mCount - mUnpluggedCount;
        }
        /**
         * Takes a time already on the timer's time base, as onUnplugged, getScreenOnTime and
         * BatteryStatsHelper give it; the platform Timer takes raw elapsed realtime and converts
         * it through its time base itself.
         */
        @Override public long getTotalTimeLocked(long rawRealtimeUs, int which) {
            long total = mTotalUs + (mNesting > 0 ? rawRealtimeUs - mStartUs : 0);
            return which == STATS_SINCE_CHARGED ? total : total - mUnpluggedTotalUs;
        }
        /**
         * Fixed at 0; the platform Timer gives the run time since its last mark.
         */
        @Override public long getTimeSinceMarkLocked(long elapsedRealtimeUs) { return 0; }
        @Override public void logState(Printer pw, String prefix) {
            pw.println(prefix + "mCount=" + mCount + " mTotalUs=" + mTotalUs + " mNesting=" + mNesting);
        }
    }

    public static class Counter extends BatteryStats.Counter {
        int mCount;
        int mUnpluggedCount;

        Counter(BatteryStatsImpl stats) {
            stats.mCounters.add(this);
        }

        public void stepAtomic() {
            mCount++;
        }

        @Override public int getCountLocked(int which) {
            return which == STATS_SINCE_CHARGED ? mCount : mCount - mUnpluggedCount;
        }
        @Override public void logState(Printer pw, String prefix) {
            pw.println(prefix + "mCount=" + mCount);
        }
    }

    /** A long total with a mark at unplug, for cpu times and network bytes. */
    static class LongCounter {
        long mValue;
        long mUnplugged;

        long get(int which) {
            return which == STATS_SINCE_CHARGED ? mValue : mValue - mUnplugged;
        }
    }

    public class Uid extends BatteryStats.Uid {
        final int mUid;
        final ArrayMap<String, Wakelock> mWakelockStats = new ArrayMap<>();
        final SparseArray<Sensor> mSensorStats = new SparseArray<>();
        final ArrayMap<String, Proc> mProcessStats = new ArrayMap<>();
        final ArrayMap<String, Pkg> mPackageStats = new ArrayMap<>();
        final Timer mForegroundActivityTimer = new Timer(BatteryStatsImpl.this, mOnBatteryTimeBase);
        final Timer mWifiScanTimer = new Timer(BatteryStatsImpl.this, mOnBatteryTimeBase);
        final Timer mFullWifiLockTimer = new Timer(BatteryStatsImpl.this, mOnBatteryTimeBase);
        final Timer mAudioTurnedOnTimer = new Timer(BatteryStatsImpl.this, mOnBatteryTimeBase);
        final Timer mMobileRadioActiveTimer = new Timer(BatteryStatsImpl.this, mOnBatteryTimeBase);
        final LongCounter mUserCpuTimeUs = new LongCounter();
        final LongCounter mSystemCpuTimeUs = new LongCounter();
        final LongCounter[] mNetworkByteActivity = new LongCounter[NUM_NETWORK_ACTIVITY_TYPES];
        final LongCounter[] mNetworkPacketActivity = new LongCounter[NUM_NETWORK_ACTIVITY_TYPES];

        public Uid(int uid) {
            mUid = uid;
            for (int i = 0; i < NUM_NETWORK_ACTIVITY_TYPES; i++) {
                mNetworkByteActivity[i] = new LongCounter();
                mNetworkPacketActivity[i] = new LongCounter();
            }
        }

        public class Wakelock extends BatteryStats.Uid.Wakelock {
            final SparseArray<Timer> mTimers = new SparseArray<>();

            Timer getTimerLocked(int type) {
                Timer timer = mTimers.get(type);
                if (timer == null) {
                    timer = new Timer(BatteryStatsImpl.this, mOnBatteryTimeBase);
                    mTimers.put(type, timer);
                }
                return timer;
            }

            @Override public Timer getWakeTime(int type) { return mTimers.get(type); }
        }

        public class Sensor extends BatteryStats.Uid.Sensor {
            final int mHandle;
            final Timer mTimer = new Timer(BatteryStatsImpl.this, mOnBatteryTimeBase);

            Sensor(int handle) {
                mHandle = handle;
            }

            @Override public int getHandle() { return mHandle; }
            @Override public Timer getSensorTime() { return mTimer; }
            /**
             * No background time is kept, so this is null; the platform Sensor gives the
             * background part of its timer.
             */
            @Override public Timer getSensorBackgroundTime() { return null; }
        }

        public class Proc extends BatteryStats.Uid.Proc {
            final LongCounter mUserTimeMs = new LongCounter();
            final LongCounter mSystemTimeMs = new LongCounter();
            final LongCounter mForegroundTimeMs = new LongCounter();
            final LongCounter mStarts = new LongCounter();

            /**
             * Also adds the times to the uid's cpu totals, which BatteryStatsHelper reads for cpu
             * power; the platform Proc keeps them per process, and uid cpu time comes from the
             * kernel's per-uid cpu readers.
             */
            public void addCpuTimeLocked(int userTimeMs, int systemTimeMs) {
                mUserTimeMs.mValue += userTimeMs;
                mSystemTimeMs.mValue += systemTimeMs;
                mUserCpuTimeUs.mValue += userTimeMs * 1000L;
                mSystemCpuTimeUs.mValue += systemTimeMs * 1000L;
            }

            public void addForegroundTimeLocked(long timeMs) {
                mForegroundTimeMs.mValue += timeMs;
            }

            public void incStartsLocked() {
                mStarts.mValue++;
            }

            /**
             * Fixed true; the platform Proc reads false once the process has gone.
             */
            @Override public boolean isActive() { return true; }
            @Override public long getUserTime(int which) { return mUserTimeMs.get(which); }
            @Override public long getSystemTime(int which) { return mSystemTimeMs.get(which); }
            @Override public long getForegroundTime(int which) { return mForegroundTimeMs.get(which); }
            @Override public int getStarts(int which) { return (int) mStarts.get(which); }
            /**
             * Crashes, ANRs and excessive power are not counted, so these read 0 or null; the
             * platform Proc counts them as they are reported.
             */
            @Override public int getNumCrashes(int a0) { return 0; }
            @Override public int getNumAnrs(int a0) { return 0; }
            @Override public int countExcessivePowers() { return 0; }
            @Override public android.os.BatteryStats.Uid.Proc.ExcessivePower getExcessivePower(int a0) { return null; }
        }

        public class Pkg extends BatteryStats.Uid.Pkg {
            final ArrayMap<String, Counter> mWakeupAlarms = new ArrayMap<>();

            public void noteWakeupAlarmLocked(String tag) {
                Counter counter = mWakeupAlarms.get(tag);
                if (counter == null) {
                    counter = new Counter(BatteryStatsImpl.this);
                    mWakeupAlarms.put(tag, counter);
                }
                counter.stepAtomic();
            }

            @Override public ArrayMap<String, ? extends BatteryStats.Counter> getWakeupAlarmStats() { return mWakeupAlarms; }
            /**
             * A new empty map on each call; the platform Pkg keeps start and launch counts per
             * service.
             */
            @Override public ArrayMap<String, ? extends BatteryStats.Uid.Pkg.Serv> getServiceStats() { return new ArrayMap<>(); }
        }

        public Wakelock getWakelockLocked(String name) {
            Wakelock wakelock = mWakelockStats.get(name);
            if (wakelock == null) {
                wakelock = new Wakelock();
                mWakelockStats.put(name, wakelock);
            }
            return wakelock;
        }

        public Sensor getSensorLocked(int handle) {
            Sensor sensor = mSensorStats.get(handle);
            if (sensor == null) {
                sensor = new Sensor(handle);
                mSensorStats.put(handle, sensor);
            }
            return sensor;
        }

        public Proc getProcessStatsLocked(String name) {
            Proc proc = mProcessStats.get(name);
            if (proc == null) {
                proc = new Proc();
                mProcessStats.put(name, proc);
            }
            return proc;
        }

        public Pkg getPackageStatsLocked(String name) {
            Pkg pkg = mPackageStats.get(name);
            if (pkg == null) {
                pkg = new Pkg();
                mPackageStats.put(name, pkg);
            }
            return pkg;
        }

        public void noteNetworkActivityLocked(int type, long deltaBytes, long deltaPackets) {
            mNetworkByteActivity[type].mValue += deltaBytes;
            mNetworkPacketActivity[type].mValue += deltaPackets;
        }

        void onUnplugged() {
            for (LongCounter counter : new LongCounter[] {mUserCpuTimeUs, mSystemCpuTimeUs}) {
                counter.mUnplugged = counter.mValue;
            }
            for (int i = 0; i < NUM_NETWORK_ACTIVITY_TYPES; i++) {
                mNetworkByteActivity[i].mUnplugged = mNetworkByteActivity[i].mValue;
                mNetworkPacketActivity[i].mUnplugged = mNetworkPacketActivity[i].mValue;
            }
            for (int i = 0; i < mProcessStats.size(); i++) {
                Proc proc = mProcessStats.valueAt(i);
                for (LongCounter counter : new LongCounter[] {proc.mUserTimeMs, proc.mSystemTimeMs,
                        proc.mForegroundTimeMs, proc.mStarts}) {
                    counter.mUnplugged = counter.mValue;
                }
            }
        }

        @Override public int getUid() { return mUid; }
        @Override public ArrayMap<String, ? extends BatteryStats.Uid.Wakelock> getWakelockStats() { return mWakelockStats; }
        @Override public SparseArray<? extends BatteryStats.Uid.Sensor> getSensorStats() { return mSensorStats; }
        @Override public ArrayMap<String, ? extends BatteryStats.Uid.Proc> getProcessStats() { return mProcessStats; }
        @Override public ArrayMap<String, ? extends BatteryStats.Uid.Pkg> getPackageStats() { return mPackageStats; }
        @Override public Timer getForegroundActivityTimer() { return mForegroundActivityTimer; }
        @Override public Timer getWifiScanTimer() { return mWifiScanTimer; }
        @Override public Timer getAudioTurnedOnTimer() { return mAudioTurnedOnTimer; }
        /**
         * Passes the time straight to the timer, so the caller must give on-battery time, as
         * BatteryStatsHelper does; the platform Uid takes elapsed realtime. The full wifi lock
         * time below works the same.
         */
        @Override public long getWifiScanTime(long elapsedRealtimeUs, int which) {
            return mWifiScanTimer.getTotalTimeLocked(elapsedRealtimeUs, which);
        }
        @Override public int getWifiScanCount(int which) { return mWifiScanTimer.getCountLocked(which); }
        @Override public long getFullWifiLockTime(long elapsedRealtimeUs, int which) {
            return mFullWifiLockTimer.getTotalTimeLocked(elapsedRealtimeUs, which);
        }
        @Override public long getUserCpuTimeUs(int which) { return mUserCpuTimeUs.get(which); }
        @Override public long getSystemCpuTimeUs(int which) { return mSystemCpuTimeUs.get(which); }
        @Override public long getMobileRadioActiveTime(int which) {
            return mMobileRadioActiveTimer.getTotalTimeLocked(
                    mOnBatteryTimeBase.getTime(SystemClock.elapsedRealtime() * 1000), which);
        }
        @Override public int getMobileRadioActiveCount(int which) { return mMobileRadioActiveTimer.getCountLocked(which); }
        @Override public boolean hasNetworkActivity() { return true; }
        @Override public long getNetworkActivityBytes(int type, int which) { return mNetworkByteActivity[type].get(which); }
        @Override public long getNetworkActivityPackets(int type, int which) { return mNetworkPacketActivity[type].get(which); }
        @Override public void noteWifiScanStartedLocked(long elapsedRealtimeMs) { mWifiScanTimer.startRunningLocked(elapsedRealtimeMs); }
        @Override public void noteWifiScanStoppedLocked(long elapsedRealtimeMs) { mWifiScanTimer.stopRunningLocked(elapsedRealtimeMs); }
        @Override public void noteFullWifiLockAcquiredLocked(long elapsedRealtimeMs) { mFullWifiLockTimer.startRunningLocked(elapsedRealtimeMs); }
        @Override public void noteFullWifiLockReleasedLocked(long elapsedRealtimeMs) { mFullWifiLockTimer.stopRunningLocked(elapsedRealtimeMs); }
        @Override public void noteActivityResumedLocked(long elapsedRealtimeMs) { mForegroundActivityTimer.startRunningLocked(elapsedRealtimeMs); }
        @Override public void noteActivityPausedLocked(long elapsedRealtimeMs) { mForegroundActivityTimer.stopRunningLocked(elapsedRealtimeMs); }
        /**
         * From here on the uid records nothing: timers and arrays read null, times and counts 0,
         * maps empty, and note calls do nothing, where the platform Uid keeps each of these.
         */
        @Override public android.os.BatteryStats.Timer getMulticastWakelockStats() { return null; }
        @Override public android.util.ArrayMap<java.lang.String, ? extends android.os.BatteryStats.Timer> getSyncStats() { return new android.util.ArrayMap<>(); }
        @Override public android.util.ArrayMap<java.lang.String, ? extends android.os.BatteryStats.Timer> getJobStats() { return new android.util.ArrayMap<>(); }
        @Override public android.util.ArrayMap<java.lang.String, android.util.SparseIntArray> getJobCompletionStats() { return new android.util.ArrayMap<>(); }
        @Override public android.os.BatteryStats.Timer getAggregatedPartialWakelockTimer() { return null; }
        @Override public android.util.SparseArray<? extends android.os.BatteryStats.Uid.Pid> getPidStats() { return new android.util.SparseArray<>(); }
        @Override public double getProportionalSystemServiceUsage() { return 0; }
        @Override public android.os.BatteryStats.ControllerActivityCounter getWifiControllerActivity() { return null; }
        @Override public android.os.BatteryStats.ControllerActivityCounter getBluetoothControllerActivity() { return null; }
        @Override public android.os.BatteryStats.ControllerActivityCounter getModemControllerActivity() { return null; }
        @Override public void noteWifiRunningLocked(long a0) {  }
        @Override public void noteWifiStoppedLocked(long a0) {  }
        @Override public void noteWifiBatchedScanStartedLocked(int a0, long a1) {  }
        @Override public void noteWifiBatchedScanStoppedLocked(long a0) {  }
        @Override public void noteWifiMulticastEnabledLocked(long a0) {  }
        @Override public void noteWifiMulticastDisabledLocked(long a0) {  }
        @Override public long getWifiRunningTime(long a0, int a1) { return 0; }
        @Override public int getWifiScanBackgroundCount(int a0) { return 0; }
        @Override public long getWifiScanActualTime(long a0) { return 0; }
        @Override public long getWifiScanBackgroundTime(long a0) { return 0; }
        @Override public android.os.BatteryStats.Timer getWifiScanBackgroundTimer() { return null; }
        @Override public long getWifiBatchedScanTime(int a0, long a1, int a2) { return 0; }
        @Override public int getWifiBatchedScanCount(int a0, int a1) { return 0; }
        @Override public long getWifiMulticastTime(long a0, int a1) { return 0; }
        @Override public android.os.BatteryStats.Timer getVideoTurnedOnTimer() { return null; }
        @Override public android.os.BatteryStats.Timer getFlashlightTurnedOnTimer() { return null; }
        @Override public android.os.BatteryStats.Timer getCameraTurnedOnTimer() { return null; }
        @Override public android.os.BatteryStats.Timer getForegroundServiceTimer() { return null; }
        @Override public android.os.BatteryStats.Timer getBluetoothScanTimer() { return null; }
        @Override public android.os.BatteryStats.Timer getBluetoothScanBackgroundTimer() { return null; }
        @Override public android.os.BatteryStats.Timer getBluetoothUnoptimizedScanTimer() { return null; }
        @Override public android.os.BatteryStats.Timer getBluetoothUnoptimizedScanBackgroundTimer() { return null; }
        @Override public android.os.BatteryStats.Counter getBluetoothScanResultCounter() { return null; }
        @Override public android.os.BatteryStats.Counter getBluetoothScanResultBgCounter() { return null; }
        @Override public long[] getCpuFreqTimes(int a0) { return null; }
        @Override public long[] getScreenOffCpuFreqTimes(int a0) { return null; }
        @Override public long getCpuActiveTime() { return 0; }
        @Override public long getCpuActiveTime(int a0) { return 0; }
        @Override public long[] getCpuClusterTimes() { return null; }
        @Override public boolean getCpuFreqTimes(long[] a0, int a1) { return false; }
        @Override public boolean getScreenOffCpuFreqTimes(long[] a0, int a1) { return false; }
        @Override public long getProcessStateTime(int a0, long a1, int a2) { return 0; }
        @Override public android.os.BatteryStats.Timer getProcessStateTimer(int a0) { return null; }
        @Override public android.os.BatteryStats.Timer getVibratorOnTimer() { return null; }
        @Override public void noteUserActivityLocked(int a0) {  }
        @Override public boolean hasUserActivity() { return false; }
        @Override public int getUserActivityCount(int a0, int a1) { return 0; }
        @Override public long getMobileRadioActiveTimeInProcessState(int a0) { return 0; }
        @Override public long getTimeAtCpuSpeed(int a0, int a1, int a2) { return 0; }
        @Override public long getMobileRadioApWakeupCount(int a0) { return 0; }
        @Override public long getWifiRadioApWakeupCount(int a0) { return 0; }
        @Override public void getDeferredJobsCheckinLineLocked(java.lang.StringBuilder a0, int a1) {  }
        @Override public void getDeferredJobsLineLocked(java.lang.StringBuilder a0, int a1) {  }
        @Override public long getBluetoothEnergyConsumptionUC() { return 0; }
        @Override public long getBluetoothEnergyConsumptionUC(int a0) { return 0; }
        @Override public long getCpuEnergyConsumptionUC() { return 0; }
        @Override public long getCpuEnergyConsumptionUC(int a0) { return 0; }
        @Override public long getGnssEnergyConsumptionUC() { return 0; }
        @Override public long getMobileRadioEnergyConsumptionUC() { return 0; }
        @Override public long getMobileRadioEnergyConsumptionUC(int a0) { return 0; }
        @Override public long getScreenOnEnergyConsumptionUC() { return 0; }
        @Override public long getWifiEnergyConsumptionUC() { return 0; }
        @Override public long getWifiEnergyConsumptionUC(int a0) { return 0; }
        @Override public long getCameraEnergyConsumptionUC() { return 0; }
        @Override public long[] getCustomEnergyConsumerBatteryConsumptionUC() { return null; }
    }

    /** Clears the whole record, as "dumpsys batterystats --reset" does. */
    public void resetAllStatsCmdLocked() {
        mTimers.clear();
        mCounters.clear();
        // Every uid is dropped, even one with a wakelock or sensor still running; the platform
        // reset keeps uids whose timers are still active.
        mUidStats.clear();
        mKernelWakelockStats.clear();
        mWakeupReasonStats.clear();
        mHistory.clear();
        mTimers.add(mScreenOnTimer);
        mScreenOnTimer.mNesting = 0;
        mScreenOnTimer.setSample(0, 0);
        for (TimeBase base : new TimeBase[] {mOnBatteryTimeBase, mOnBatteryUptimeBase,
                mOnBatteryScreenOffTimeBase, mOnBatteryScreenOffUptimeBase}) {
            base.mRunning = false;
            base.mPastUs = 0;
            base.mUnpluggedUs = 0;
        }
        mStartClockTimeMs = System.currentTimeMillis();
        // Forgets the plug state and level, so the next setBatteryStateLocked is taken as the
        // first report (CMD_START) and, when on battery, as an unplug that takes fresh marks; the
        // platform reset keeps the current battery state.
        mOnBattery = false;
        mScreenOn = true;
        mPlugType = -1;
        mLevel = -1;
        mDischargeStartLevel = mDischargeScreenOn = mDischargeScreenOff = 0;
        mHistoryStates = 0;
    }

    public Uid getUidStatsLocked(int uid) {
        Uid u = mUidStats.get(uid);
        if (u == null) {
            u = new Uid(uid);
            mUidStats.put(uid, u);
        }
        return u;
    }

    /**
     * pid is ignored and no history entry is written; the platform also logs the wake-lock state
     * into its history.
     */
    public void noteStartWakeLocked(int uid, int pid, String name, int type) {
        getUidStatsLocked(uid).getWakelockLocked(name).getTimerLocked(type)
                .startRunningLocked(SystemClock.elapsedRealtime());
    }

    public void noteStopWakeLocked(int uid, int pid, String name, int type) {
        getUidStatsLocked(uid).getWakelockLocked(name).getTimerLocked(type)
                .stopRunningLocked(SystemClock.elapsedRealtime());
    }

    public void noteStartSensorLocked(int uid, int sensor) {
        getUidStatsLocked(uid).getSensorLocked(sensor).mTimer.startRunningLocked(SystemClock.elapsedRealtime());
    }

    public void noteStopSensorLocked(int uid, int sensor) {
        getUidStatsLocked(uid).getSensorLocked(sensor).mTimer.stopRunningLocked(SystemClock.elapsedRealtime());
    }

    public void noteStartGpsLocked(int uid) {
        noteStartSensorLocked(uid, Uid.Sensor.GPS);
        mHistoryStates |= HistoryItem.STATE_GPS_ON_FLAG;
        addHistoryLocked(HistoryItem.CMD_UPDATE);
    }

    public void noteStopGpsLocked(int uid) {
        noteStopSensorLocked(uid, Uid.Sensor.GPS);
        // Clears the GPS flag at any uid's stop, even while another uid still uses GPS; the
        // platform keeps a GPS nesting count and clears the flag at the last stop.
        mHistoryStates &= ~HistoryItem.STATE_GPS_ON_FLAG;
        addHistoryLocked(HistoryItem.CMD_UPDATE);
    }

    public void noteWifiScanStartedLocked(int uid) {
        getUidStatsLocked(uid).noteWifiScanStartedLocked(SystemClock.elapsedRealtime());
    }

    public void noteWifiScanStoppedLocked(int uid) {
        getUidStatsLocked(uid).noteWifiScanStoppedLocked(SystemClock.elapsedRealtime());
    }

    public void noteActivityResumedLocked(int uid) {
        getUidStatsLocked(uid).noteActivityResumedLocked(SystemClock.elapsedRealtime());
    }

    public void noteActivityPausedLocked(int uid) {
        getUidStatsLocked(uid).noteActivityPausedLocked(SystemClock.elapsedRealtime());
    }

    public void noteMobileRadioActiveLocked(int uid, boolean active) {
        Timer timer = getUidStatsLocked(uid).mMobileRadioActiveTimer;
        if (active) {
            timer.startRunningLocked(SystemClock.elapsedRealtime());
        } else {
            timer.stopRunningLocked(SystemClock.elapsedRealtime());
        }
    }

    public void noteWakupAlarmLocked(String packageName, int uid, String tag) {
        getUidStatsLocked(uid).getPackageStatsLocked(packageName).noteWakeupAlarmLocked(tag);
    }

    public void noteWakeupReasonLocked(String reason) {
        Timer timer = mWakeupReasonStats.get(reason);
        if (timer == null) {
            timer = new Timer(this, mOnBatteryTimeBase);
            mWakeupReasonStats.put(reason, timer);
        }
        // Counts the wakeup but adds no time, so these timers read 0 time; the platform also adds
        // time to the reason's timer.
        timer.mCount++;
    }

    /** Totals of a kernel wakelock as the kernel reports them. */
    public void updateKernelWakelockLocked(String name, int count, long totalTimeUs) {
        Timer timer = mKernelWakelockStats.get(name);
        if (timer == null) {
            timer = new Timer(this, mOnBatteryTimeBase);
            mKernelWakelockStats.put(name, timer);
        }
        timer.setSample(count, totalTimeUs);
    }

    public void noteScreenStateLocked(int state) {
        // Only STATE_ON counts as on; doze, off and unknown all count as off, whereas the platform
        // keeps doze as its own state with its own timer and history flag.
        boolean screenOn = state == Display.STATE_ON;
        if (screenOn == mScreenOn) return;
        mScreenOn = screenOn;
        long elapsedUs = SystemClock.elapsedRealtime() * 1000;
        if (screenOn) {
            mScreenOnTimer.startRunningLocked(elapsedUs / 1000);
            mHistoryStates |= HistoryItem.STATE_SCREEN_ON_FLAG;
        } else {
            mScreenOnTimer.stopRunningLocked(elapsedUs / 1000);
            mHistoryStates &= ~HistoryItem.STATE_SCREEN_ON_FLAG;
        }
        updateTimeBasesLocked(elapsedUs);
        addHistoryLocked(HistoryItem.CMD_UPDATE);
    }

    /** Battery state as BatteryManager broadcasts it; plugType 0 means on battery. */
    public void setBatteryStateLocked(int status, int health, int plugType, int level, int temp, int volt) {
        long elapsedUs = SystemClock.elapsedRealtime() * 1000;
        boolean onBattery = plugType == 0;
        boolean first = mLevel < 0;
        if (onBattery && mOnBattery && level < mLevel) {
            // Each drop between two reports goes wholly to the screen state at the later one
            // (screen on, 80 then 75 gives 5 to screen on), and a rise on battery counts nothing;
            // the platform splits discharge at each screen change by the levels seen then.
            if (mScreenOn) {
                mDischargeScreenOn += mLevel - level;
            } else {
                mDischargeScreenOff += mLevel - level;
            }
        }
        if (onBattery != mOnBattery) {
            mOnBattery = onBattery;
            updateTimeBasesLocked(elapsedUs);
            if (onBattery) {
                mDischargeStartLevel = level;
                for (TimeBase base : new TimeBase[] {mOnBatteryTimeBase, mOnBatteryUptimeBase,
                        mOnBatteryScreenOffTimeBase, mOnBatteryScreenOffUptimeBase}) {
                    base.mUnpluggedUs = base.getTime(elapsedUs);
                }
                for (Timer timer : mTimers) {
                    timer.onUnplugged(elapsedUs);
                }
                for (Counter counter : mCounters) {
                    counter.mUnpluggedCount = counter.mCount;
                }
                for (int i = 0; i < mUidStats.size(); i++) {
                    mUidStats.valueAt(i).onUnplugged();
                }
            }
        }
        mPlugType = plugType;
        mLevel = level;
        if (onBattery) {
            mHistoryStates &= ~HistoryItem.STATE_BATTERY_PLUGGED_FLAG;
        } else {
            mHistoryStates |= HistoryItem.STATE_BATTERY_PLUGGED_FLAG;
        }
        HistoryItem item = addHistoryLocked(first ? HistoryItem.CMD_START : HistoryItem.CMD_UPDATE);
        item.batteryStatus = (byte) status;
        item.batteryHealth = (byte) health;
        item.batteryPlugType = (byte) plugType;
        item.batteryTemperature = (short) temp;
        item.batteryVoltage = (short) volt;
    }

    void updateTimeBasesLocked(long elapsedUs) {
        long uptimeUs = SystemClock.uptimeMillis() * 1000;
        mOnBatteryTimeBase.setRunning(mOnBattery, elapsedUs);
        mOnBatteryUptimeBase.setRunning(mOnBattery, uptimeUs);
        mOnBatteryScreenOffTimeBase.setRunning(mOnBattery && !mScreenOn, elapsedUs);
        mOnBatteryScreenOffUptimeBase.setRunning(mOnBattery && !mScreenOn, uptimeUs);
    }

    HistoryItem addHistoryLocked(byte cmd) {
        HistoryItem item = new HistoryItem();
        item.time = SystemClock.elapsedRealtime();
        item.currentTime = System.currentTimeMillis();
        item.cmd = cmd;
        item.states = mHistoryStates;
        item.batteryLevel = (byte) Math.max(mLevel, 0);
        mHistory.add(item);
        return item;
    }

    public boolean startIteratingHistoryLocked() {
        mHistoryIndex = 0;
        return mHistory.size() > 0;
    }

    public boolean getNextHistoryLocked(HistoryItem out) {
        if (mHistoryIndex < 0 || mHistoryIndex >= mHistory.size()) {
            return false;
        }
        out.setTo(mHistory.get(mHistoryIndex++));
        return true;
    }

    public void finishIteratingHistoryLocked() {
        mHistoryIndex = -1;
    }

    public boolean isOnBattery() {
        return mOnBattery;
    }

    @Override public boolean getIsOnBattery() { return mOnBattery; }
    @Override public SparseArray<? extends BatteryStats.Uid> getUidStats() { return mUidStats; }
    @Override public long getStartClockTime() { return mStartClockTimeMs; }
    @Override public long getBatteryUptime(long curTimeUs) { return mOnBatteryUptimeBase.getTime(curTimeUs); }
    @Override public long getBatteryRealtime(long curTimeUs) { return mOnBatteryTimeBase.getTime(curTimeUs); }
    @Override public long computeBatteryUptime(long curTimeUs, int which) { return mOnBatteryUptimeBase.compute(curTimeUs, which); }
    @Override public long computeBatteryRealtime(long curTimeUs, int which) { return mOnBatteryTimeBase.compute(curTimeUs, which); }
    @Override public long computeBatteryScreenOffUptime(long curTimeUs, int which) { return mOnBatteryScreenOffUptimeBase.compute(curTimeUs, which); }
    @Override public long computeBatteryScreenOffRealtime(long curTimeUs, int which) { return mOnBatteryScreenOffTimeBase.compute(curTimeUs, which); }
    @Override public long getScreenOnTime(long elapsedRealtimeUs, int which) {
        return mScreenOnTimer.getTotalTimeLocked(mOnBatteryTimeBase.getTime(elapsedRealtimeUs), which);
    }
    @Override public int getScreenOnCount(int which) { return mScreenOnTimer.getCountLocked(which); }
    @Override public Map<String, ? extends BatteryStats.Timer> getKernelWakelockStats() { return mKernelWakelockStats; }
    @Override public Map<String, ? extends BatteryStats.Timer> getWakeupReasonStats() { return mWakeupReasonStats; }
    @Override public int getDischargeStartLevel() { return mDischargeStartLevel; }
    @Override public int getDischargeCurrentLevel() { return Math.max(mLevel, 0); }
    @Override public int getDischargeAmountScreenOnSinceCharge() { return mDischargeScreenOn; }
    @Override public int getDischargeAmountScreenOffSinceCharge() { return mDischargeScreenOff; }
    /**
     * Same totals as the since-charge forms; the platform counts these only from the last unplug.
     */
    @Override public int getDischargeAmountScreenOn() { return mDischargeScreenOn; }
    @Override public int getDischargeAmountScreenOff() { return mDischargeScreenOff; }
    /**
     * which is ignored and the since-charge total given; for other values the platform gives the
     * start level less the current level, floored at 0.
     */
    @Override public int getDischargeAmount(int which) { return mDischargeScreenOn + mDischargeScreenOff; }
    /**
     * One point under the total, never below 0 (10 points dropped gives 9 here, against 10 from
     * the high form); the platform takes one point off for each unplugged stretch.
     */
    @Override public int getLowDischargeAmountSinceCharge() { return Math.max(mDischargeScreenOn + mDischargeScreenOff - 1, 0); }
    @Override public int getHighDischargeAmountSinceCharge() { return mDischargeScreenOn + mDischargeScreenOff; }

    // Not recorded by this stand-in: these read as 0, empty or null.
    @Override public boolean isProcessStateDataAvailable() { return false; }
    @Override public android.os.BatteryStats.DailyItem getDailyItemLocked(int a0) { return null; }
    @Override public long getCurrentDailyStartTime() { return 0; }
    @Override public long getNextMinDailyDeadline() { return 0; }
    @Override public long getNextMaxDailyDeadline() { return 0; }
    @Override public com.android.internal.os.CpuScalingPolicies getCpuScalingPolicies() { return null; }
    @Override public void commitCurrentHistoryBatchLocked() {  }
    @Override public int getHistoryTotalSize() { return 0; }
    @Override public int getHistoryUsedSize() { return 0; }
    @Override public int getHistoryStringPoolSize() { return 0; }
    @Override public int getHistoryStringPoolBytes() { return 0; }
    @Override public java.lang.String getHistoryTagPoolString(int a0) { return null; }
    @Override public int getHistoryTagPoolUid(int a0) { return 0; }
    @Override public com.android.internal.os.BatteryStatsHistoryIterator iterateBatteryStatsHistory(long a0, long a1) { return null; }
    @Override public int getStartCount() { return 0; }
    @Override public long getScreenDozeTime(long a0, int a1) { return 0; }
    @Override public int getScreenDozeCount(int a0) { return 0; }
    @Override public long getInteractiveTime(long a0, int a1) { return 0; }
    @Override public long getScreenBrightnessTime(int a0, long a1, int a2) { return 0; }
    @Override public android.os.BatteryStats.Timer getScreenBrightnessTimer(int a0) { return null; }
    @Override public int getDisplayCount() { return 0; }
    @Override public long getDisplayScreenOnTime(int a0, long a1) { return 0; }
    @Override public long getDisplayScreenDozeTime(int a0, long a1) { return 0; }
    @Override public long getDisplayScreenBrightnessTime(int a0, int a1, long a2) { return 0; }
    @Override public long getPowerSaveModeEnabledTime(long a0, int a1) { return 0; }
    @Override public int getPowerSaveModeEnabledCount(int a0) { return 0; }
    @Override public long getDeviceIdleModeTime(int a0, long a1, int a2) { return 0; }
    @Override public int getDeviceIdleModeCount(int a0, int a1) { return 0; }
    @Override public long getLongestDeviceIdleModeTime(int a0) { return 0; }
    @Override public long getDeviceIdlingTime(int a0, long a1, int a2) { return 0; }
    @Override public int getDeviceIdlingCount(int a0, int a1) { return 0; }
    @Override public int getNumConnectivityChange(int a0) { return 0; }
    @Override public long getGpsSignalQualityTime(int a0, long a1, int a2) { return 0; }
    @Override public long getGpsBatteryDrainMaMs() { return 0; }
    @Override public long getPhoneOnTime(long a0, int a1) { return 0; }
    @Override public int getPhoneOnCount(int a0) { return 0; }
    @Override public long getPhoneSignalStrengthTime(int a0, long a1, int a2) { return 0; }
    @Override public long getPhoneSignalScanningTime(long a0, int a1) { return 0; }
    @Override public android.os.BatteryStats.Timer getPhoneSignalScanningTimer() { return null; }
    @Override public int getPhoneSignalStrengthCount(int a0, int a1) { return 0; }
    @Override protected android.os.BatteryStats.Timer getPhoneSignalStrengthTimer(int a0) { return null; }
    @Override public long getMobileRadioActiveTime(long a0, int a1) { return 0; }
    @Override public int getMobileRadioActiveCount(int a0) { return 0; }
    @Override public long getMobileRadioActiveAdjustedTime(int a0) { return 0; }
    @Override public long getMobileRadioActiveUnknownTime(int a0) { return 0; }
    @Override public int getMobileRadioActiveUnknownCount(int a0) { return 0; }
    @Override public long getPhoneDataConnectionTime(int a0, long a1, int a2) { return 0; }
    @Override public int getPhoneDataConnectionCount(int a0, int a1) { return 0; }
    @Override public android.os.BatteryStats.Timer getPhoneDataConnectionTimer(int a0) { return null; }
    @Override public long getNrNsaTime(long a0) { return 0; }
    @Override public long getActiveRadioDurationMs(int a0, int a1, int a2, long a3) { return 0; }
    @Override public long getActiveTxRadioDurationMs(int a0, int a1, int a2, long a3) { return 0; }
    @Override public long getActiveRxRadioDurationMs(int a0, int a1, long a2) { return 0; }
    @Override public long getBluetoothEnergyConsumptionUC() { return 0; }
    @Override public long getCpuEnergyConsumptionUC() { return 0; }
    @Override public long getGnssEnergyConsumptionUC() { return 0; }
    @Override public long getMobileRadioEnergyConsumptionUC() { return 0; }
    @Override public long getPhoneEnergyConsumptionUC() { return 0; }
    @Override public long getScreenOnEnergyConsumptionUC() { return 0; }
    @Override public long getScreenDozeEnergyConsumptionUC() { return 0; }
    @Override public long getWifiEnergyConsumptionUC() { return 0; }
    @Override public long getCameraEnergyConsumptionUC() { return 0; }
    @Override public long[] getCustomEnergyConsumerBatteryConsumptionUC() { return null; }
    @Override public java.lang.String[] getCustomEnergyConsumerNames() { return null; }
    @Override public long getWifiMulticastWakelockTime(long a0, int a1) { return 0; }
    @Override public int getWifiMulticastWakelockCount(int a0) { return 0; }
    @Override public long getWifiOnTime(long a0, int a1) { return 0; }
    @Override public long getWifiActiveTime(long a0, int a1) { return 0; }
    @Override public long getGlobalWifiRunningTime(long a0, int a1) { return 0; }
    @Override public long getWifiStateTime(int a0, long a1, int a2) { return 0; }
    @Override public int getWifiStateCount(int a0, int a1) { return 0; }
    @Override public android.os.BatteryStats.Timer getWifiStateTimer(int a0) { return null; }
    @Override public long getWifiSupplStateTime(int a0, long a1, int a2) { return 0; }
    @Override public int getWifiSupplStateCount(int a0, int a1) { return 0; }
    @Override public android.os.BatteryStats.Timer getWifiSupplStateTimer(int a0) { return null; }
    @Override public long getWifiSignalStrengthTime(int a0, long a1, int a2) { return 0; }
    @Override public int getWifiSignalStrengthCount(int a0, int a1) { return 0; }
    @Override public android.os.BatteryStats.Timer getWifiSignalStrengthTimer(int a0) { return null; }
    @Override public long getFlashlightOnTime(long a0, int a1) { return 0; }
    @Override public long getFlashlightOnCount(int a0) { return 0; }
    @Override public long getCameraOnTime(long a0, int a1) { return 0; }
    @Override public long getBluetoothScanTime(long a0, int a1) { return 0; }
    @Override public long getNetworkActivityBytes(int a0, int a1) { return 0; }
    @Override public long getNetworkActivityPackets(int a0, int a1) { return 0; }
    @Override public boolean hasWifiActivityReporting() { return false; }
    @Override public android.os.BatteryStats.ControllerActivityCounter getWifiControllerActivity() { return null; }
    @Override public boolean hasBluetoothActivityReporting() { return false; }
    @Override public android.os.BatteryStats.ControllerActivityCounter getBluetoothControllerActivity() { return null; }
    @Override public boolean hasModemActivityReporting() { return false; }
    @Override public android.os.BatteryStats.ControllerActivityCounter getModemControllerActivity() { return null; }
    @Override public java.lang.String getStartPlatformVersion() { return null; }
    @Override public java.lang.String getEndPlatformVersion() { return null; }
    @Override public int getParcelVersion() { return 0; }
    @Override public long getStatsStartRealtime() { return 0; }
    @Override public int getDischargeAmountScreenDoze() { return 0; }
    @Override public int getDischargeAmountScreenDozeSinceCharge() { return 0; }
    @Override public long[] getSystemServiceTimeAtCpuSpeeds() { return null; }
    @Override public long computeUptime(long a0, int a1) { return 0; }
    @Override public long computeRealtime(long a0, int a1) { return 0; }
    @Override public long computeBatteryTimeRemaining(long a0) { return 0; }
    @Override public long getUahDischargeScreenOff(int a0) { return 0; }
    @Override public long getUahDischargeScreenDoze(int a0) { return 0; }
    @Override public long getUahDischarge(int a0) { return 0; }
    @Override public long getUahDischargeLightDoze(int a0) { return 0; }
    @Override public long getUahDischargeDeepDoze(int a0) { return 0; }
    @Override public int getEstimatedBatteryCapacity() { return 0; }
    @Override public int getMinLearnedBatteryCapacity() { return 0; }
    @Override public int getMaxLearnedBatteryCapacity() { return 0; }
    @Override public int getLearnedBatteryCapacity() { return 0; }
    @Override public android.os.BatteryStats.LevelStepTracker getDischargeLevelStepTracker() { return null; }
    @Override public android.os.BatteryStats.LevelStepTracker getDailyDischargeLevelStepTracker() { return null; }
    @Override public long computeChargeTimeRemaining(long a0) { return 0; }
    @Override public android.os.BatteryStats.LevelStepTracker getChargeLevelStepTracker() { return null; }
    @Override public android.os.BatteryStats.LevelStepTracker getDailyChargeLevelStepTracker() { return null; }
    @Override public java.util.ArrayList<android.os.BatteryStats.PackageChange> getDailyPackageChanges() { return null; }
    @Override public android.os.WakeLockStats getWakeLockStats() { return null; }
    @Override public android.os.BluetoothBatteryStats getBluetoothBatteryStats() { return null; }
    @Override public java.util.Map<java.lang.String, ? extends android.os.BatteryStats.Timer> getRpmStats() { return new android.util.ArrayMap<>(); }
    @Override public java.util.Map<java.lang.String, ? extends android.os.BatteryStats.Timer> getScreenOffRpmStats() { return new android.util.ArrayMap<>(); }
    @Override public android.util.LongSparseArray<? extends android.os.BatteryStats.Timer> getKernelMemoryStats() { return new android.util.LongSparseArray<>(); }
}
