/*
 * Tracks device usage timing for the DFS power component. Four TimeBase clocks (on battery, on
 * battery with screen off, screen on, screen off) are initialized together at construction from
 * one microsecond uptime/realtime pair. They are later started or stopped by updateTimeBasesLocked
 * whenever notifyOnBattery or notifyScreenOff records a new state under the object lock. Battery
 * level reports drive a separate VpnTimer that measures how long each drop between even levels
 * takes, pairing it with BSHelper capacity snapshots to compute an average drain figure.
 * Foreground, battery and screen events are also forwarded to a UsageAppTracker, which receives
 * this manager and whose output dump prints between start and end markers.
 */
package com.miui.powerkeeper.dfs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.IndentingPrintWriter;
import android.util.Log;

import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;

import timing.TimeBase;
import timing.TimerConstants;
import timing.VpnTimer;

import java.io.PrintWriter;

import miui.process.ForegroundInfo;

public class UsageManager {
    public static final String TAG = "DFS-UsageManager";
    private final UsageAppTracker mAppUsageTracker;
    /**
     * Created lazily on the first battery-level report and bound to mOnBatteryTimeBase; reset and
     * isPowerAbnormal dereference it and are only reached from notifyBatteryLevelChanged, after it
     * exists.
     */
    private VpnTimer mBatteryConsumptionTimer;
    Context mContext;
    TimerConstants mClock;
    /**
     * Holds the BSHelper capacity snapshot taken when the drain timer starts; at the end of an
     * interval it becomes the snapshot minus the current capacity, is checked, then zeroed by
     * reset.
     */
    private double mChargeCounterUsed;
    /**
     * -1 means no level seen yet, so the first even level always compares as a rise and never
     * starts the drain timer.
     */
    private int mLastBatteryLevel;
    private boolean mOnBattery;
    private boolean mScreenOff;
    /**
     * The Us fields are microseconds, matching the millis times 1000 scaling used when they are
     * set, while mStartClockTimeMs is wall-clock milliseconds captured in initTimes.
     */
    long mRealtimeStartUs;
    long mUptimeStartUs;
    long mUptimeUs;
    long mRealtimeUs;
    long mStartClockTimeMs;
    TimeBase mOnBatteryTimeBase;
    TimeBase mOnBatteryScreenOffTimeBase;
    TimeBase mScreenOnTimeBase;
    TimeBase mScreenOffTimeBase;

    public UsageManager(Context context, CloudData cloudData, Looper looper) {
        this.mOnBattery = false;
        this.mScreenOff = false;
        this.mLastBatteryLevel = -1;
        this.mChargeCounterUsed = 0;
        this.mContext = context;
        this.mOnBatteryTimeBase = new TimeBase();
        this.mOnBatteryScreenOffTimeBase = new TimeBase();
        this.mScreenOnTimeBase = new TimeBase();
        this.mScreenOffTimeBase = new TimeBase();
        this.mClock = TimerConstants.SYSTEM_CLOCK;
        // Must follow creation of the four TimeBase objects, since initTimes calls init on each;
        // clock readings are scaled from milliseconds to microseconds.
        this.initTimes(this.mClock.uptimeMillis() * 1000, this.mClock.elapsedRealtime() * 1000);
        // Built last so the tracker, which is handed this manager, is created only after the time
        // bases are initialized.
        this.mAppUsageTracker = new UsageAppTracker(cloudData, this, looper);
    }

    private void checkPowerUsage() {
        this.isPowerAbnormal();
    }

    /**
     * Passing a null receiver registers nothing and just returns the current sticky
     * ACTION_BATTERY_CHANGED intent; 0 comes back when there is no such intent or it lacks the
     * temperature extra.
     */
    public static int getCurTemp(Context context) {
        Intent battery = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (null == battery)
            return 0;
        return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
    }

    /**
     * Multiplies the charge consumed over the last even-level interval by DfsUtils.HOUR_TO_MILLIS
     * and 1000, divides by the timer's accumulated total, logs the result and reports whether it
     * exceeds 30.
     */
    private boolean isPowerAbnormal() {
        final long curTime = this.mClock.elapsedRealtime();
        final long time = mBatteryConsumptionTimer.getTotalTime(curTime * 1000, DfsUtils.WHICH);
        final double avg = this.mChargeCounterUsed * DfsUtils.HOUR_TO_MILLIS * 1000 / time;
        Log.d(TAG, "avg current=" + avg + ", time=" + time);
        return avg > 30;
    }

    /**
     * Zeroes the charge accumulator and clears the drain timer so the next interval is measured
     * from scratch.
     */
    private void reset() {
        long time = this.mClock.elapsedRealtime();
        this.mChargeCounterUsed = 0;
        this.mBatteryConsumptionTimer.reset(false, time * 1000);
    }

    public void dump(PrintWriter pw, String[] args) {
        final IndentingPrintWriter printWriter = new IndentingPrintWriter(pw);
        printWriter.println("====Usage START=====");
        printWriter.increaseIndent();
        if (mAppUsageTracker != null) {
            mAppUsageTracker.dump(printWriter, args);
        }
        printWriter.decreaseIndent();
        printWriter.println("====Usage END=====");
    }

    public TimerConstants getmClock() {
        return mClock;
    }

    public TimeBase getmOnBatteryScreenOffTimeBase() {
        return mOnBatteryScreenOffTimeBase;
    }

    public TimeBase getmOnBatteryTimeBase() {
        return mOnBatteryTimeBase;
    }

    public TimeBase getmScreenOffTimeBase() {
        return mScreenOffTimeBase;
    }

    public TimeBase getmScreenOnTimeBase() {
        return mScreenOnTimeBase;
    }

    void initTimes(long uptimeStart, long realtimeStart) {
        mStartClockTimeMs = mClock.currentTimeMillis();
        mOnBatteryTimeBase.init(uptimeStart, realtimeStart);
        mOnBatteryScreenOffTimeBase.init(uptimeStart, realtimeStart);
        mScreenOnTimeBase.init(uptimeStart, realtimeStart);
        mScreenOffTimeBase.init(uptimeStart, realtimeStart);
        mRealtimeUs = 0;
        mUptimeUs = 0;
        mRealtimeStartUs = realtimeStart;
        mUptimeStartUs = uptimeStart;
    }

    /**
     * Only even levels act; odd levels just update mLastBatteryLevel. Trace from a fresh manager:
     * 80 is above -1, so it counts as charging, is recorded, and returns without starting the
     * timer; 78 starts the timer and snapshots capacity; 77 is only recorded; 76 stops the timer,
     * turns the snapshot into consumed charge, evaluates it, resets, then restarts with a new
     * snapshot. A rise to an even level, such as 77 to 78, stops and discards a running
     * measurement.
     */
    public void notifyBatteryLevelChanged(int newLevel) {
        if (mBatteryConsumptionTimer == null) {
            mBatteryConsumptionTimer = new VpnTimer(mClock, null, 0,
                    null, mOnBatteryTimeBase);
        }
        long time = mClock.elapsedRealtime();
        if (newLevel % 2 == 0) {
            if (newLevel > mLastBatteryLevel) { // now is charging
                mLastBatteryLevel = newLevel;
                if (mBatteryConsumptionTimer.isRunning()) {
                    mBatteryConsumptionTimer.stopRunning(time);
                    reset();
                }
                return;
            }
            if (mBatteryConsumptionTimer.isRunning()) {
                mBatteryConsumptionTimer.stopRunning(time);
                // Start snapshot minus capacity now gives the charge consumed over one two-level
                // drop.
                mChargeCounterUsed = mChargeCounterUsed - BSHelper.getCurrentBatteryCap();
                checkPowerUsage();
                reset();
            }
            // Restarting right after the reset chains consecutive discharging intervals without a
            // gap.
            mBatteryConsumptionTimer.startRunning(time);
            mChargeCounterUsed = BSHelper.getCurrentBatteryCap();
        }
        mLastBatteryLevel = newLevel;
    }

    public void notifyForegroundInfoChanged(ForegroundInfo info) {
        mAppUsageTracker.notifyForegroundInfoChanged(info);
    }

    /**
     * Flags and time bases change under the object lock, and the tracker is notified after the
     * bases already reflect the new state.
     */
    public void notifyOnBattery(boolean onBattery) {
        synchronized (this) {
            mOnBattery = onBattery;
            updateTimeBasesLocked();
            mAppUsageTracker.notifyOnBattery(onBattery);
        }
    }

    public void notifyScreenOff(boolean screenOff) {
        synchronized (this) {
            mScreenOff = screenOff;
            updateTimeBasesLocked();
            mAppUsageTracker.notifyScreenOff(screenOff);
        }
    }

    /**
     * Callers in this class hold the lock on this. Each base is compared with its target state and
     * switched only where they differ, using one uptime/realtime pair in microseconds so all bases
     * switch at the same instant.
     */
    public void updateTimeBasesLocked() {
        final long timestamp = mClock.uptimeMillis() * 1000;
        final long realtime = mClock.elapsedRealtime() * 1000;
        final boolean exBatteryChange = mOnBattery != mOnBatteryTimeBase.isRunning();
        final boolean exScreenOffBatteryChange = (mOnBattery && mScreenOff) != mOnBatteryScreenOffTimeBase.isRunning();

        // The on-battery base is also re-set when only the combined screen-off-on-battery state
        // differs, always with mOnBattery as its target.
        boolean changed = exScreenOffBatteryChange || exBatteryChange;
        if (changed) {
            mOnBatteryTimeBase.setRunning(mOnBattery, timestamp, realtime);
            if (DfsUtils.DEBUG) {
                Log.d(TAG, "mOnBatteryTimeBase changed. status=" + mOnBattery + ", runningTime=" + mOnBatteryTimeBase.computeUptime(timestamp, 0));
            }
        }
        if (exScreenOffBatteryChange) {
            mOnBatteryScreenOffTimeBase.setRunning(mOnBattery && mScreenOff, timestamp, realtime);
            if (DfsUtils.DEBUG) {
                Log.d(TAG, "mOnBatteryScreenOffTimeBase changed. status=" + (mOnBattery && mScreenOff) + ", runningTime=" + mOnBatteryScreenOffTimeBase.computeUptime(timestamp, 0));
            }
        }

        final boolean exScreenOffChange = mScreenOff != mScreenOffTimeBase.isRunning();
        // Uses == because the screen-on base should run exactly when mScreenOff is false; for
        // example, mScreenOff true while the base is running means it must stop.
        final boolean exScreenOnChange = mScreenOff == mScreenOnTimeBase.isRunning();

        if (exScreenOffChange) {
            mScreenOffTimeBase.setRunning(mScreenOff, timestamp, realtime);
            if (DfsUtils.DEBUG) {
                Log.d(TAG, "mScreenOffTimeBase changed. status=" + mScreenOff + ", runningTime=" + mScreenOffTimeBase.computeUptime(timestamp, 0));
            }
        }
        if (exScreenOnChange) {
            mScreenOnTimeBase.setRunning(!mScreenOff, timestamp, realtime);
            if (DfsUtils.DEBUG) {
                Log.d(TAG, "mScreenOnTimeBase changed. status=" + !mScreenOff + ", runningTime=" + mScreenOnTimeBase.computeUptime(timestamp, 0));
            }
        }
    }
}
