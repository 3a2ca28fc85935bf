/*
 * Measures battery drain in segments bounded by screen, charging, power-mode and night changes,
 * and turns a day of them into full-charge life estimates. startNewData snapshots battery level,
 * doze counter, call state and start time. addLastData measures against that snapshot, classifies
 * the segment by screen, call and night state, and merges it into mData's one-day records keyed by
 * power mode and type. Each event handler closes the segment under the old state before updating
 * its flag and opening a new one. accounting converts the day's records into an estimate, updates
 * history and fluctuation ratios, clears the day and saves mData.
 */
package com.miui.powerkeeper.batterylife;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseLongArray;
import android.view.Display;
import android.view.WindowManager;

import com.miui.powerkeeper.TimeSpan;
import com.miui.powerkeeper.batterylife.data.BatteryDryData;
import com.miui.powerkeeper.batterylife.data.BatteryLife;
import com.miui.powerkeeper.batterylife.data.TimeInStateData;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.batterylife.systeminfo.CpuStatus;
import com.miui.powerkeeper.batterylife.systeminfo.TelephonyHelper;
import com.miui.powerkeeper.batterylife.topapps.TopAppsManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.powerchecker.BatteryStatsHelper;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Date;

public class BatteryLifePolicy {

    public static final String TAG = "BL-BatteryLifePolicy";
    private boolean mOnScreenOn;
    /**
     * Segments are recorded only while this is true; addLastData discards the rest.
     */
    private boolean mOnBattery;
    private boolean mAtNight;
    private boolean mCallInIdle = true;// when battery data start, is on call or not
    private int mPowerMode;
    private BatteryData mData;
    private Context mContext;
    private TopAppsManager mTopAppsManager;
    private TelephonyHelper mHelper;
    /**
     * Wall-clock milliseconds at segment start; 0 until startNewData first runs, which addLastData
     * treats as having no baseline.
     */
    private long mStartTime;
    /**
     * Doze counter in seconds at segment start; mCurDozeTime holds the latest reading, and their
     * difference is the doze time of a screen-off segment.
     */
    private long mLastDozeTime = 0;
    private long mCurDozeTime;
    /**
     * Battery charge at segment start; mCurBatteryCap stays -1 until addLastData first reads the
     * level.
     */
    private double mLastBatteryCap;
    private double mCurBatteryCap = -1;
    /**
     * Full capacity, used to scale a measured drain up to a full-charge life.
     */
    private double mTotalBatteryCap;
    /**
     * -1 until onForegroundChanged first records an app while the screen is on and on battery.
     */
    private int mCurrentFgUid;
    private TimeInStateData mLastTimeInStateData;
    /**
     * Running total of the estimates in mData's history deque; getHistoricalAverage derives the
     * average from it.
     */
    private BatteryLife mTotalHistrical = new BatteryLife();
    /**
     * Latest ratios of estimated life to the historical average, one slot per power mode.
     */
    private BatteryLife.FluctuatingState mFluctuatingState = new BatteryLife.FluctuatingState();

    BatteryLifePolicy(Context context) {
        Log.d(TAG, " BatteryLifePolicy start.");
        mCurrentFgUid = -1;
        mContext = context;
        // Resumes from what accounting or handleException saved; when readFile returns null,
        // starts with empty data.
        mData = (BatteryData) BLUtils.readFile(getFilePath());
        if (mData == null) {
            mData = new BatteryData();
        } else {
            Log.d(TAG, " BatteryLifePolicy mData(from file) = " + mData.toString());
        }
        // The running history total is rebuilt from the persisted estimates, since mTotalHistrical
        // itself is not read from the file.
        if (BLUtils.isFlagSupport(BLUtils.FLAG_HISTORYICAL)) {
            if (mData.mEstimateBatteryLifeDQ.size() != 0) {
                initHistoricalBatteryLife();
            }
        }
        mTopAppsManager = new TopAppsManager(mContext);
        mLastTimeInStateData = new TimeInStateData();
        resetTimeInState();
        mHelper = new TelephonyHelper(mContext);
        mTotalBatteryCap = BSHelper.getTotalBatteryCapacity(mContext);
        mOnBattery = BatteryStatsHelper.getBatteryStats(context).isOnBattery();
        mAtNight = TimeSpan.isCurrentNight();
        mPowerMode = EventsAggregator.getInstance(mContext).getPowerMode();

        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Screen state stays false when the window service is unavailable.
        if (mWindowManager != null) {
            mOnScreenOn = mWindowManager.getDefaultDisplay().getState() == Display.STATE_ON;
        }
        Log.d(TAG, " BatteryLifePolicy mOnBattery = " + mOnBattery + ", mOnScreenOn = " + mOnScreenOn);
        // mStartTime is still 0 here, so startNewData reads a fresh doze-time baseline.
        startNewData();
    }

    private void addHistoricalBatteryLife(BatteryLife b) {
        // Estimates with no per-mode data are not added to the total.
        if (b.dataList.size() == 0) {
            return;
        }
        mTotalHistrical.add(b);
    }

    /**
     * Builds a fresh state by comparing the new estimate with the historical average mode by mode;
     * modes missing from the history keep their default ratio. The state is also appended to
     * mData's list, which keeps at most HISTORY_FLUCTUATION entries by dropping the oldest.
     */
    private void calcFluctuationRate(BatteryLife b) {
        BatteryLife historicalAvg = getHistoricalAverage();
        mFluctuatingState = new BatteryLife.FluctuatingState();
        for (BatteryLife.Data d : b.dataList) {
            for (BatteryLife.Data h : historicalAvg.dataList) {
                if (d.powerMode == h.powerMode) {
                    updateFluctuatingState(d, h);
                    break;
                }
            }
        }
        mData.mFLuctuatingStateList.addLast(mFluctuatingState);
        if (mData.mFLuctuatingStateList.size() > BLUtils.HISTORY_FLUCTUATION) {
            mData.mFLuctuatingStateList.removeFirst();
        }
    }

    /**
     * Each record's life is duration × (total capacity / drain): 3600 s with drain 200 and
     * capacity 4000 gives 3600 × 20 = 72000 s. Slot 4 combines all types of a mode: records of
     * 3600 s/200 and 1800 s/400 give 5400 × (4000 / 600) = 36000 s. The estimate is appended to
     * the history deque, which is trimmed to HISTORY_BATTERY_LIFE_MAX entries.
     */
    private void calculateBatteryLife() {
        if (mData.mBatteryDryOneDayDQ.size() <= 0) {
            return;
        }

        BatteryLife batteryLife = new BatteryLife();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        batteryLife.date = sdf.format(new Date());
        SparseArray<BatteryLife.Data> resultMap = new SparseArray<>();
        SparseArray<Double> totalBdMap = new SparseArray<>();
        SparseLongArray totalDtMap = new SparseLongArray();
        BatteryLife.Data compData;
        for (BatteryDryData batteryDryData : mData.mBatteryDryOneDayDQ) {
            // Records without a positive drain are skipped, so the division below never uses a
            // zero or negative drain.
            if (Double.compare(batteryDryData.batteryDry, 0) <= 0) {
                continue;
            }
            // addLastData merges repeats of a mode and type into one record, so each life slot is
            // normally written once per mode.
            compData = resultMap.get(batteryDryData.powerMode, new BatteryLife.Data());
            compData.powerMode = batteryDryData.powerMode;

            int newLife = (int) (batteryDryData.durationTime * (mTotalBatteryCap / batteryDryData.batteryDry));
            compData.life[batteryDryData.type] = newLife;
            compData.setCount(batteryDryData.type, newLife);
            compData.duration[batteryDryData.type] = batteryDryData.durationTime;
            resultMap.put(batteryDryData.powerMode, compData);

            // Per-mode sums of drain and duration feed the combined slot computed below.
            totalBdMap.put(batteryDryData.powerMode,
                    totalBdMap.get(batteryDryData.powerMode, 0d) + batteryDryData.batteryDry);
            totalDtMap.put(batteryDryData.powerMode,
                    totalDtMap.get(batteryDryData.powerMode, 0L) + batteryDryData.durationTime);
        }

        int powerMode;
        for (int i = 0; i < resultMap.size(); ++i) {
            powerMode = resultMap.keyAt(i);
            compData = resultMap.valueAt(i);
            if (Double.compare(totalBdMap.get(powerMode), 0) > 0) {
                // index 4 holds the combined battery life over all types
                compData.life[4] = (int) (totalDtMap.get(powerMode)
                        * (mTotalBatteryCap / totalBdMap.get(powerMode)));
                compData.setCount(4, compData.life[4]);
                batteryLife.dataList.add(compData);
            }
        }
        mData.mEstimateBatteryLifeDQ.addLast(batteryLife);
        BatteryLife obsoleteBl = null;
        if (mData.mEstimateBatteryLifeDQ.size() > BLUtils.HISTORY_BATTERY_LIFE_MAX) {
            obsoleteBl = mData.mEstimateBatteryLifeDQ.removeFirst();
        }
        // The fluctuation ratio is taken before the history changes, so the new day is compared
        // only with earlier days; then the dropped oldest day is subtracted and the new one added,
        // so the total follows the deque.
        if (BLUtils.isFlagSupport(BLUtils.FLAG_HISTORYICAL)) {
            calcFluctuationRate(batteryLife);
            if (obsoleteBl != null) {
                subtractHistoricalBatteryLife(obsoleteBl);
            }
            addHistoricalBatteryLife(batteryLife);
        }
    }

    private void initHistoricalBatteryLife() {
        // Works on a clone so popping leaves the persisted deque intact; entries are added oldest
        // first.
        final ArrayDeque<BatteryLife> estimateBatteryLifeDQ = mData.mEstimateBatteryLifeDQ.clone();
        while (estimateBatteryLifeDQ.size() > 0) {
            mTotalHistrical.add(estimateBatteryLifeDQ.pop());
        }
    }

    private void startNewData() {
        // With no earlier segment or a last level below 0.1 the doze counter is read fresh;
        // otherwise the last reading taken by addLastData becomes the new baseline, so consecutive
        // segments share one boundary.
        if (mStartTime == 0 || mLastBatteryCap < 0.1) {
            mLastDozeTime = BSHelper.getDozeTimeSec(mContext);
            mCurDozeTime = mLastDozeTime;
        } else {
            mLastDozeTime = mCurDozeTime;
        }
        // The next addLastData measures against these snapshots.
        mLastBatteryCap = BSHelper.getCurrentBatteryCap(mContext);
        // Call state at segment start; addLastData uses it to choose the segment type.
        mCallInIdle = mHelper.isIdle();
        mStartTime = System.currentTimeMillis();
        mTopAppsManager.startNewData();
    }

    private void subtractHistoricalBatteryLife(BatteryLife b) {
        if (b.dataList.size() == 0) {
            return;
        }
        // Nothing is subtracted while the running total holds no data.
        if (mTotalHistrical.dataList.size() == 0) {
            return;
        }
        mTotalHistrical.subtract(b);
    }

    /**
     * For each index with non-zero historical life, writes d.life[i] / h.life[i] into the mode's
     * slot; all indices share that slot, so the ratio of the highest such index remains. Life
     * 36000 against a history of 40000 leaves 0.9. The float cast avoids integer division.
     */
    private void updateFluctuatingState(BatteryLife.Data d, BatteryLife.Data h) {
        for (int i = 0; i < 5; ++i) {
            if (h.life[i] != 0) {
                mFluctuatingState.fluctuatingStateComp[d.powerMode] = (float)d.life[i] / h.life[i];
            }
        }
    }

    /**
     * Closes the running segment when on battery so the day's records reach the present, then
     * refreshes top-app usage. Returns true only when records exist; they are turned into one
     * estimate, cleared, and mData is saved.
     */
    boolean accounting() {
        if (mOnBattery) {
            addLastData();
            startNewData();
        }

        mTopAppsManager.updateTopAppsUsageList();
        mTopAppsManager.combineFgDataToTopApps();
        Log.d(TAG, " accounting mData = " + mData.toString());
        if (mData.mBatteryDryOneDayDQ != null && mData.mBatteryDryOneDayDQ.size() > 0) {
            calculateBatteryLife();
            mData.mBatteryDryOneDayDQ.clear();
            BLUtils.writeFile(getFilePath(), mData);
            return true;
        } else {
            Log.d(TAG, " cancel accounting, data is empty");
            return false;
        }
    }

    /**
     * Closes the segment opened by startNewData. It is dropped when charging, before any baseline,
     * when shorter than MIN_DURATION_TIME_SEC, or when the level did not fall; otherwise duration,
     * drain and doze time go into the record for the current mode and type. Collected top-app data
     * is kept only for recorded segments.
     */
    public void addLastData() {
        mTopAppsManager.addLastAppDataToTmpList(mCurrentFgUid);
        // The call state from segment start classifies this segment; the fresh state is stored for
        // the next one.
        boolean tmpCallState = mCallInIdle;
        mCallInIdle = mHelper.isIdle();
        if (!mOnBattery) {
            mTopAppsManager.clearTmpData();
            Log.d(TAG, " addLastData, discard because charging.");
            return;
        }
        if (mStartTime == 0 || Double.compare(mLastBatteryCap, 0) <= 0) {
            mTopAppsManager.clearTmpData();
            Log.d(TAG, " addLastData, discard because on first time.");
            return;
        }

        // Elapsed seconds; record durations are kept in seconds.
        long duration = (System.currentTimeMillis() - mStartTime) / 1000;
        if (duration < BLUtils.MIN_DURATION_TIME_SEC) {
            mTopAppsManager.clearTmpData();
            Log.d(TAG, " addLastData, discard because the duration is too short. duration = " + duration);
            return;
        } else {
            mCurBatteryCap = BSHelper.getCurrentBatteryCap(mContext);
            // A level that rose or held gives no usable drain, so the baseline moves to the
            // current level.
            if (mLastBatteryCap - mCurBatteryCap <= 0) {
                mLastBatteryCap = mCurBatteryCap;
                mTopAppsManager.clearTmpData();
                Log.d(TAG, " addLastData, discard because batteryDry abnormal. mCurBatteryCap = "
                        + mCurBatteryCap + ", mLastBatteryCap = " + mLastBatteryCap);
                return;
            }
        }

        // Doze time counts only with the screen off; with it on the counter is not read and the
        // doze delta below is 0.
        if (!mOnScreenOn) {
            mCurDozeTime = BSHelper.getDozeTimeSec(mContext);
        }

        boolean insert = false;
        // 0: screen on, 1: screen off, 2: screen off active, 3: screen off at night
        int type = 0;
        // With the screen off, an idle call state gives 3 at night and 1 by day, while a non-idle
        // call state gives 2 whatever the time.
        if (mOnScreenOn) {
            type = 0;
        } else  if (tmpCallState) {
            if (mAtNight) {
                type = 3;
            } else {
                type = 1;
            }
        } else {
            type = 2;
        }

        // Merges into the existing record for this mode and type, so the day keeps one record per
        // pair.
        for (BatteryDryData data : mData.mBatteryDryOneDayDQ) {
            if (data.powerMode == mPowerMode && data.type == type) {
                data.durationTime += duration;
                data.batteryDry += mLastBatteryCap - mCurBatteryCap;
                data.dozeTime += mOnScreenOn ? (0) : (mCurDozeTime - mLastDozeTime);
                data.dataTotalTimes++;
                insert = true;
                break;
            }
        }
        if (!insert) {
            BatteryDryData data = new BatteryDryData();
            data.startTime = mStartTime;
            data.durationTime = duration;
            data.batteryDry = mLastBatteryCap - mCurBatteryCap;
            data.dozeTime = mOnScreenOn ? (0) : (mCurDozeTime - mLastDozeTime);
            data.type = type;
            data.powerMode = mPowerMode;
            data.dataTotalTimes = 1;
            mData.mBatteryDryOneDayDQ.addLast(data);
        }
        mTopAppsManager.addTmpAppDataToList();
        mTopAppsManager.clearTmpData();
    }

    public boolean isBatteryLifeUnusual() {
        return false;
    }

    /**
     * Plugging in closes the segment while mOnBattery is still true, since addLastData drops
     * segments once it is false; unplugging opens a fresh baseline. The flag is updated last so
     * this order holds.
     */
    public void onBatteryChanged(boolean onBattery) {
        if (onBattery == mOnBattery) {
            return;
        }

        if (!onBattery) {
            addLastData();
        } else {
            startNewData();
        }
        mOnBattery = onBattery;
    }

    /**
     * Foreground switches count only while the screen is on and on battery; -1 means there is no
     * earlier app to close.
     */
    void onForegroundChanged(int currentFgUid) {
        if (mOnScreenOn && mOnBattery) {
            if (mCurrentFgUid != -1) {
                mTopAppsManager.addLastAppDataToTmpList(mCurrentFgUid);
            }
            mCurrentFgUid = currentFgUid;
            mTopAppsManager.startNewData();
        }
    }

    /**
     * Segments are closed and opened only for modes BLUtils supports, and the field changes after
     * addLastData, so the closed segment is filed under the old mode.
     */
    void onPowerModeChanged(int powerMode) {
        if (powerMode == mPowerMode) {
            return;
        }
        if (BLUtils.isPowerModeSupport(mPowerMode)) {
            addLastData();
        }
        if (BLUtils.isPowerModeSupport(powerMode)) {
            startNewData();
        }
        mPowerMode = powerMode;
    }

    /**
     * addLastData runs before mOnScreenOn changes, so the closing segment is typed by the old
     * screen state; the new segment starts after the flag flips.
     */
    public void onScreenChanged(boolean screenOn) {
        if (screenOn == mOnScreenOn) {
            return;
        }
        if (!screenOn) {
            mTopAppsManager.addLastAppDataToTmpList(mCurrentFgUid);
        } else {
            mTopAppsManager.startNewData();
        }
        Log.d(TAG, " onScreenChanged screenOn = " + screenOn);
        addLastData();
        mOnScreenOn = screenOn;
        startNewData();
    }

    void resetBatteryStats() {
        mTopAppsManager.resetOrigUsageList();
    }

    /**
     * Snapshots the time and CPU time-in-state map returned later by getLastTimeInState.
     */
    void resetTimeInState() {
        mLastTimeInStateData.time = System.currentTimeMillis();
        mLastTimeInStateData.mTimeInStateMap = CpuStatus.getTimeInStateMap();
    }

    /**
     * CrashHandler calls this on an uncaught exception to record the running segment and save
     * mData.
     */
    void handleException() {
        addLastData();
        BLUtils.writeFile(getFilePath(), mData);
    }

    /**
     * The XOR is true only when the night flag changes. With the screen on the type is 0 either
     * way, so the flag just flips; with it off the segment is split so the part before the change
     * keeps its old type.
     */
    void intoNight(boolean atNight) {
        if (mAtNight^atNight) {
            if (mOnScreenOn) {
                mAtNight = atNight;
            } else {
                addLastData();
                mAtNight = atNight;
                startNewData();
            }
        } else {
            Log.d(TAG, " intoNight, status not changed.");
        }
    }

    /**
     * Shared by the read in the constructor and the writes in accounting and handleException.
     */
    String getFilePath() {
        return mContext.getCacheDir().getAbsolutePath() + "/battery_life_data";
    }

    BatteryLife.FluctuatingState getFluctuatingState() {
        return mFluctuatingState;
    }

    BatteryLife getHistoricalAverage() {
        return mTotalHistrical.getAverage();
    }

    TimeInStateData getLastTimeInState() {
        return mLastTimeInStateData;
    }

    TopAppsManager getTopAppsManager() {
        return mTopAppsManager;
    }

    double getTotalBatteryCap() {
        return mTotalBatteryCap;
    }

    void dump(PrintWriter pr) {
        pr.println("mTotalBatteryCap = " + mTotalBatteryCap);
        pr.println("mLastBatteryCap = " + mLastBatteryCap);
        pr.println("mCurBatteryCap = " + mCurBatteryCap);
        pr.println("mLastDozeTime = " + mLastDozeTime);
        pr.println("mCurDozeTime = " + mCurDozeTime);
        pr.println("mOnScreenOn = " + mOnScreenOn);
        pr.println("mOnBattery = " + mOnBattery);
        pr.println("mPowerMode = " + mPowerMode);

        // Historical totals are printed only when that flag is supported.
        if (BLUtils.isFlagSupport(BLUtils.FLAG_HISTORYICAL)) {
            pr.println("mTotalHistrical:\n");
            pr.println(mTotalHistrical.toString("  "));
        }
        mTopAppsManager.dump(pr);
        pr.println(mData.toString());
    }

    public BatteryData getData() {
        return mData;
    }
}
