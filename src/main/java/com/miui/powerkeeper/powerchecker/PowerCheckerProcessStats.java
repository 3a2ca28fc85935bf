/*
 * Keeps rate-limit counters for handled power anomalies: a global count and last-handled time,
 * plus per-uid counts and times in AppStatsInfo entries. The reset time and global count are
 * stored in shared preferences so they survive a restart. The per-uid entries and the global last
 * time are held only in memory. tryReset clears everything when the wall clock goes backwards or a
 * full period has passed since the last reset. The update methods record a handled anomaly, and
 * the getters feed the policy's limit checks.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PowerCheckerProcessStats {
    private static final String TAG = "PowerCheckerProcessStats";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private static final String KEY_ABNORMAL_CONSUME_RESET_TIME = "key_abnormal_consume_reset_time";
    private static final String KEY_ABNORMAL_CONSUME_TOTAL_COUNT = "key_abnormal_consume_total_count";

    /**
     * Reset period in milliseconds, 24 hours; the int value of 86,400,000 fits without overflow.
     */
    private static final int STATS_REST_PERIOD = 24 * 60 * 60 * 1000;

    private Context mContext;

    private long mStatsResetTime;
    private int mTotalProcessCount;
    private long mLastProcessTime;
    private SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    /**
     * Per-uid AppStatsInfo entries keyed by uid. Entries are created on demand and cleared in
     * place on reset, never removed.
     */
    private final SparseArray mAppStatsInfo = new SparseArray<AppStatsInfo>();

    /**
     * The stored reset time is read with the current time as its default, so a result equal to now
     * is taken to mean no stored value and starts fresh stats.
     */
    public PowerCheckerProcessStats(Context context) {
        mContext = context;

        long nowTime = System.currentTimeMillis();
        mStatsResetTime = SharedPrefUtil.getInstance(mContext).getLongValue(KEY_ABNORMAL_CONSUME_RESET_TIME, nowTime);
        if (mStatsResetTime == nowTime) {
            if (DEBUG) Log.d(TAG, "PowerCheckerProcessStats, no reset stats in shared pref file");
            reset();
        } else {
            mTotalProcessCount = SharedPrefUtil.getInstance(mContext).getIntValue(KEY_ABNORMAL_CONSUME_TOTAL_COUNT, 0);
            if (DEBUG) Log.d(TAG, "PowerCheckerProcessStats, " + this);
            // The last handled time is not persisted, so after a restart the global interval limit
            // does not apply until the next update.
            mLastProcessTime = 0;
            tryReset();
        }
    }

    public void update(long lastProcessTime) {
        mLastProcessTime = lastProcessTime;
        mTotalProcessCount++;
        SharedPrefUtil.getInstance(mContext).setIntValue(KEY_ABNORMAL_CONSUME_TOTAL_COUNT, mTotalProcessCount);
    }

    /**
     * Records an anomaly against both the uid entry and the global counters, so the per-app and
     * total counts move together.
     */
    public void update(int uid, long lastProcessTime) {
        AppStatsInfo appStatsInfo = getAppStatsInfo(uid);
        appStatsInfo.update(lastProcessTime);
        update(lastProcessTime);
    }

    /**
     * Persists the new reset time and zero count, then clears each uid entry in place, so
     * references already handed out see the cleared values.
     */
    public void reset() {
        mStatsResetTime = System.currentTimeMillis();
        SharedPrefUtil.getInstance(mContext).setLongValue(KEY_ABNORMAL_CONSUME_RESET_TIME, mStatsResetTime);
        mTotalProcessCount = 0;
        SharedPrefUtil.getInstance(mContext).setIntValue(KEY_ABNORMAL_CONSUME_TOTAL_COUNT, mTotalProcessCount);
        mLastProcessTime = 0;

        for (int i = 0; i < mAppStatsInfo.size(); i++) {
            AppStatsInfo appStatsInfo = (AppStatsInfo) mAppStatsInfo.valueAt(i);
            if (appStatsInfo != null) {
                appStatsInfo.reset();
            }
        }
    }

    public void tryReset() {
        long nowUTC = System.currentTimeMillis();

        if (DEBUG) Log.d(TAG, "tryReset, mTotalResetTime = " + new Date(mStatsResetTime)
                + ", nowUTC = " + new Date(nowUTC));

        // Resets if the wall clock is now before the stored reset time, for example after a clock
        // change, or if at least 86,400,000 ms have passed since it.
        if (nowUTC < mStatsResetTime || nowUTC - mStatsResetTime >= STATS_REST_PERIOD) {
            if (DEBUG) Log.d(TAG, "tryReset, reset stats");
            reset();
        }
    }

    public int getTotalProcessCount() {
        return mTotalProcessCount;
    }

    /**
     * Returns -1 before any anomaly has been recorded, which the policy reads as no interval
     * limit.
     */
    public long getTotalProcessTimeInterval(long curTime) {
        if (mLastProcessTime == 0) {
            return -1;
        }
        return (curTime - mLastProcessTime);
    }

    /**
     * Never returns null: an unknown uid gets a new zeroed entry that is stored and then returned.
     */
    public AppStatsInfo getAppStatsInfo(int uid) {
        AppStatsInfo appStatsInfo = (AppStatsInfo) mAppStatsInfo.get(uid);
        if (appStatsInfo == null) {
            mAppStatsInfo.put(uid, new AppStatsInfo(uid));
            appStatsInfo = (AppStatsInfo) mAppStatsInfo.get(uid);
        }

        return appStatsInfo;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("mStatsResetTime : " + mDateFormatter.format(new Date(mStatsResetTime)));
        sb.append(", mTotalProcessCount : " + mTotalProcessCount);
        sb.append(", mLastProcessTime : " + mLastProcessTime);
        sb.append('\n');

        return sb.toString();
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("PowerCheckerProcessStats dump info");
        pw.println(this.toString());

        for (int i = 0; i < mAppStatsInfo.size(); i++) {
            AppStatsInfo appStatsInfo = (AppStatsInfo) mAppStatsInfo.valueAt(i);
            if (appStatsInfo != null) {
                pw.println("AppStatsInfo[" + i + "]: " + appStatsInfo.toString());
            }
        }
        pw.println();     // print an empty line between dump info
    }

    /**
     * Per-uid counterpart of the global counters, with the same 0 sentinel for "never processed".
     */
    public class AppStatsInfo {
        private int uid;
        private long lastProcessTime;
        private int processCount;

        public AppStatsInfo(int uid) {
            this.uid = uid;
            this.processCount = 0;
            this.lastProcessTime = 0;
        }

        public void update(long lastProcessTime) {
            this.lastProcessTime = lastProcessTime;
            processCount++;
        }

        public void reset() {
            this.processCount = 0;
            this.lastProcessTime = 0;
        }

        public int getProcessCount() {
            return processCount;
        }

        /**
         * -1 signals no prior record. Otherwise it returns the elapsed time: with lastProcessTime
         * 1,000,000 and curTime 1,300,000, the result is 300,000.
         */
        public long getProcessTimeInterval(long curTime) {
            if (lastProcessTime == 0) {
                return -1;
            }
            return (curTime - lastProcessTime);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("uid : " + uid);
            sb.append(", lastProcessTime : " + lastProcessTime);
            sb.append(", processCount : " + processCount);
            sb.append('\n');

            return sb.toString();
        }
    }

}
