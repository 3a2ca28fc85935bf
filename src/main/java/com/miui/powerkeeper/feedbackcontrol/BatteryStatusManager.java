/*
 * Watches battery readings delivered through a PowerKeeperManager listener, keeps the latest
 * values in MyBatteryStatus, and applies a hysteresis check against a temperature threshold.
 * Crossing into or out of the hot band sends handler message 0 or 1 and posts events to
 * HighTempRange. HighTempRange snapshots the foreground app and the first CPU-usage lines from
 * Utils at the start and end of each hot period, and uploads the record as an analytics event when
 * a period ends and Utils allows it. The threshold and the triggered flag are shared under
 * mStatusLock, while HighTempRange state is changed from runnables posted to mHandler.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.AppInfo;
import com.miui.whetstone.WhetstoneManager;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.EventAction;
import com.xiaomi.analytics.Tracker;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryStatusManager {

    /**
     * Tied to Build.IS_DEBUGGABLE, so the per-reading temperature log and the upload payload log
     * appear only on debuggable builds.
     */
    static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String TAG = "BatteryStatusReceiver";

    private boolean mFeatureEnabled = false;
    Context mContext;
    private Handler mHandler;

    /**
     * Guards mTemeratureThreshold and mThresholdTriggerd so a threshold update and a battery
     * callback cannot interleave their check-and-set of the triggered flag.
     */
    private final Object mStatusLock = new Object();
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;
    private int mTemeratureThreshold = 40;
    /**
     * True while inside the hot band; it is set on rising above the threshold and cleared only
     * after falling below threshold minus one.
     */
    private boolean mThresholdTriggerd = false;

    private PowerKeeperInterface.IBatteryChangedListener mBatteryStatusReceiver =
            new PowerKeeperInterface.IBatteryChangedListener() {

                @Override
                public void onBatteryChanged(int status,
                                             int health,
                                             int level,
                                             int temperature,
                                             int plugged) {
                    // The first reading only seeds the snapshot; update, and with it the threshold
                    // check, runs only for later readings.
                    if (mBatteryStatus == null) {
                        mBatteryStatus = new MyBatteryStatus(BatteryStatusManager.this,
                                status,
                                health,
                                level,
                                temperature);
                    } else {
                        mBatteryStatus.update(status, health, level, temperature);
                    }
                }
            };

    HighTempRange mHighTempRange;
    MyBatteryStatus mBatteryStatus;

    /**
     * Holds the last battery reading; update forwards a temperature to the manager's check only
     * when it differs from the stored one, so repeated identical readings post no events.
     */
    final class MyBatteryStatus {
        final BatteryStatusManager manager;
        int batteryStatus;
        int batteryHealth;
        int batteryLevel;
        int batteryTemperature;

        public MyBatteryStatus(BatteryStatusManager manager,
                               int status,
                               int health,
                               int level,
                               int temperature) {
            this.manager = manager;
            batteryStatus = status;
            batteryHealth = health;
            batteryLevel = level;
            batteryTemperature = temperature;
        }

        public void update(int status, int health, int level, int temperature) {
            batteryStatus = status;
            batteryHealth = health;
            batteryLevel = level;
            // The check receives the new value as a parameter, so it does not matter that the
            // field is stored afterwards.
            if (temperature != batteryTemperature) {
                manager.checkBatteryTempChange(temperature);
                batteryTemperature = temperature;
            }
        }
    }

    public BatteryStatusManager(Context context, Handler handler, boolean enable) {
        this.mContext = context;
        this.mHandler = handler;
        enableMonitor(enable);

        mHighTempRange = new HighTempRange(this);
    }

    /**
     * On/off switch that can be called repeatedly: mFeatureEnabled prevents double registration,
     * and disabling unregisters, clears the callback's status and drops it, so a later enable
     * builds a fresh callback bound to mHandler.
     */
    public void enableMonitor(boolean enable) {
        if (enable) {
            if (!mFeatureEnabled) {
                mFeatureEnabled = true;
                mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(
                        mHandler, mBatteryStatusReceiver);
                PowerKeeperManager.getInstance(mContext).registerBatteryChangedListener(
                        mBatteryChangedCallback);
                Log.d(TAG, "register battery status listener.");
            }
        } else {
            if (mFeatureEnabled) {
                mFeatureEnabled = false;
                PowerKeeperManager.getInstance(mContext).unregisterBatteryChangedListener(
                        mBatteryChangedCallback);
                mBatteryChangedCallback.clearStatus();
                mBatteryChangedCallback = null;
                Log.d(TAG, "unregister battery status listener.");
            }
        }
    }

    public int getTemeratureThreshold() {
        synchronized (mStatusLock) {
            return mTemeratureThreshold;
        }
    }

    /**
     * Re-runs the check against the last stored temperature so a lowered threshold can trigger at
     * once; the lock taken again inside checkBatteryTempChange is reentrant, so holding
     * mStatusLock here is allowed.
     */
    public void updateTemperatureThreshold(int temperature) {
        synchronized (mStatusLock) {
            mTemeratureThreshold = temperature;
            if (mBatteryStatus != null) {
                checkBatteryTempChange(mBatteryStatus.batteryTemperature);
            }
        }
    }

    final void checkBatteryTempChange(final int temperature) {
        if (DEBUG) {
            Log.d(TAG, "current battery temperature:" + temperature);
        }
        synchronized (mStatusLock) {
            // Hysteresis with a one-unit band: with threshold 40, a reading of 41 triggers, 40 and
            // 39 stay hot and only record TYPE_TEMP_IN_HIGH, and 38 clears the trigger.
            if (temperature > mTemeratureThreshold && !mThresholdTriggerd) {
                mThresholdTriggerd = true;
                // Message 0 marks entering the hot band and message 1 leaving it; HighTempRange
                // work is posted rather than run here so it runs on the handler's thread, outside
                // mStatusLock.
                mHandler.obtainMessage(0).sendToTarget();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHighTempRange.addTempEvent(temperature,
                                HighTempRange.TYPE_BECOME_HEAT);
                    }
                });
            } else if (temperature < mTemeratureThreshold - 1
                    && mThresholdTriggerd) {
                mThresholdTriggerd = false;
                mHandler.obtainMessage(1).sendToTarget();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHighTempRange.addTempEvent(temperature,
                                HighTempRange.TYPE_BECOME_COLD);
                    }
                });
            } else if (mThresholdTriggerd) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHighTempRange.addTempEvent(temperature,
                                HighTempRange.TYPE_TEMP_IN_HIGH);
                    }
                });
            }
        }
    }

    /**
     * Prints a snapshot without taking mStatusLock.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("\tBatteryMonitor status:" + (mFeatureEnabled ? "on" : "off"));
        writer.println("\tTemperature Threshold:" + mTemeratureThreshold);
        writer.println("\tCurrent Temperature:"
                + ((mBatteryStatus != null) ? mBatteryStatus.batteryTemperature : "unknown"));
        if (mHighTempRange != null) {
            mHighTempRange.dump(writer);
        }
    }

    /**
     * Parses every valid line from Utils.getAllProcessInfoFromCpuInfo in the order given, with no
     * sorting here, and returns at most limit entries. Fewer valid lines than limit return the
     * whole list; more return a subList view over the new list.
     */
    public List getTopProcessInfoByCpuRate(int limit) {
        List<String> linesStr = Utils.getAllProcessInfoFromCpuInfo();
        List<ProcessInfo> processInfos = new ArrayList<>();
        processInfos.clear();
        for (String lineStr : linesStr) {
            if (lineStr != null
                    && ProcessInfo.isValidProInfoLine(lineStr)) {
                ProcessInfo ps = new ProcessInfo(lineStr);
                processInfos.add(ps);
            }
        }

        if (processInfos.size() <= limit) {
            return processInfos;
        } else {
            return processInfos.subList(0, limit);
        }
    }

    /**
     * Records one hot period: a reset and a begin snapshot on TYPE_BECOME_HEAT, the highest
     * temperature seen, and an end snapshot plus upload on TYPE_BECOME_COLD. The B array and index
     * 0 of mForegroundPkgs hold the begin snapshot; the E array and index 1 hold the end.
     */
    final class HighTempRange {

        public static final int TYPE_BECOME_HEAT = 0;
        public static final int TYPE_BECOME_COLD = 1;
        public static final int TYPE_TEMP_IN_HIGH = 2;

        /**
         * Size of each snapshot array and also the limit passed to getTopProcessInfoByCpuRate, so
         * the copy loop in diagnosisTopProcess stays within bounds.
         */
        private static final int TOP_MAX_V = 5;

        final BatteryStatusManager manager;
        private final ProcessInfo[] mBTopProcessInfo;
        private final ProcessInfo[] mETopProcessInfo;

        private final String EVENT_NAME = "highTemp";
        private final String KEY_START_TIME = "bt";
        private final String KEY_TIME_LONG = "tl";
        private final String KEY_MAX_TEMP = "max";
        private final String KEY_B_TOP_P = "ps";
        private final String KEY_E_TOP_P = "pe";
        private final String KEY_INDEX = "i";
        private final String KEY_PKG = "pkg";
        private final String KEY_CPURATE = "cpu";
        private final String KEY_B_F_PKG = "bfpkg";
        private final String KEY_E_F_PKG = "efpkg";

        private final String[] mForegroundPkgs = new String[2];
        private int maxTemp;
        private long mStartTime;
        private long mEndTime;
        /**
         * False during a hot period and true once it has ended; it selects which snapshot
         * diagnosisTopProcess fills and whether it uploads.
         */
        private boolean mIsHistory;

        public HighTempRange(BatteryStatusManager manager) {
            this.manager = manager;
            maxTemp = 0;
            mStartTime = 0;
            mEndTime = 0;
            mIsHistory = false;
            mBTopProcessInfo = new ProcessInfo[TOP_MAX_V];
            mETopProcessInfo = new ProcessInfo[TOP_MAX_V];
        }

        private void reset() {
            maxTemp = 0;
            mStartTime = 0;
            mEndTime = 0;
            mIsHistory = false;
            mForegroundPkgs[0] = null;
            mForegroundPkgs[1] = null;
            for (int i = 0; i < TOP_MAX_V; i++) {
                mBTopProcessInfo[i] = null;
                mETopProcessInfo[i] = null;
            }
        }

        /**
         * maxTemp is compared after the switch, so the reading that starts or ends a period also
         * counts; on heat, reset clears the previous period's maximum first.
         */
        public void addTempEvent(final int temp, int type) {
            switch (type) {
                case TYPE_BECOME_COLD:
                    mIsHistory = true;
                    mEndTime = System.currentTimeMillis();
                    diagnosisTopProcess();
                    break;
                case TYPE_BECOME_HEAT:
                    reset();
                    mStartTime = System.currentTimeMillis();
                    mIsHistory = false;
                    diagnosisTopProcess();
                    break;
                case TYPE_TEMP_IN_HIGH:
                    break;
            }
            if (maxTemp < temp) {
                maxTemp = temp;
            }
        }

        private void diagnosisTopProcess() {
            List<ProcessInfo> processInfos = manager.getTopProcessInfoByCpuRate(TOP_MAX_V);
            ProcessInfo[] topPsInfo = mIsHistory ? mETopProcessInfo : mBTopProcessInfo;
            AppInfo appInfo = WhetstoneManager.getForegroundPreTaskApp();
            // Stores the literal text "null" when no foreground app is returned, so a missing app
            // shows up as that text in dumps and uploads.
            mForegroundPkgs[mIsHistory ? 1 : 0] = appInfo == null ? "null" :
                    appInfo.mScreenPackageName;

            // Fills only as many slots as entries returned; the remaining end slots stay null
            // because reset cleared them when the period began.
            for (int i = 0; i < processInfos.size(); i++) {
                topPsInfo[i] = processInfos.get(i);
            }
            if (mIsHistory) {
                uploadRecord();
            }
        }

        /**
         * When mIsHistory is set the length runs from mStartTime to now, otherwise it is mEndTime
         * minus mStartTime; narrowing to int keeps the millisecond count exact up to about 24.8
         * days.
         */
        private int getHighTempLength() {
            long long_l = mIsHistory ? System.currentTimeMillis() - mStartTime
                    : mEndTime - mStartTime;
            return new Long(long_l).intValue();
        }

        public void dump(PrintWriter writer) {
            writer.println("\t hot temp start at " + mStartTime + ", end time " + mEndTime
                    + ", time long is " + getHighTempLength() + ", max temp is " + maxTemp);
            writer.println("\t mIsHistory = " + mIsHistory);
            writer.println("\t from " + new Date(mStartTime) + " to " + new Date(mEndTime));
            writer.println("\t b foreground pkg is " + mForegroundPkgs[0] + "\n"
                    + "\t e foreground pkg is " + mForegroundPkgs[1]);
            for (int i = 0; i < mBTopProcessInfo.length; i++) {
                if (mBTopProcessInfo[i] != null) {
                    writer.println("\t b top " + i + " " + mBTopProcessInfo[i].toString());
                }
            }
            for (int i = 0; i < mETopProcessInfo.length; i++) {
                if (mETopProcessInfo[i] != null) {
                    writer.println("\t e top " + i + " " + mETopProcessInfo[i].toString());
                }
            }
        }

        /**
         * Uploads only when Utils.canUploadAnalytics permits. Each top process becomes an object
         * with its slot index, name and CPU value in tenths of a percent. A JSON failure abandons
         * the whole upload, and a null Analytics or tracker skips sending without logging.
         */
        private void uploadRecord() {
            if (!Utils.canUploadAnalytics(manager.mContext, 5)) {
                Log.d(TAG, "not record analytics");
                return;
            }
            JSONArray bJsonArray = new JSONArray();
            JSONArray eJsonArray = new JSONArray();
            try {
                for (int i = 0; i < TOP_MAX_V; i++) {
                    if (mBTopProcessInfo[i] != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(KEY_INDEX, i);
                        jsonObject.put(KEY_PKG, mBTopProcessInfo[i].mPName);
                        jsonObject.put(KEY_CPURATE, mBTopProcessInfo[i].mPercent);
                        bJsonArray.put(jsonObject);
                    }
                }

                for (int i = 0; i < TOP_MAX_V; i++) {
                    if (mETopProcessInfo[i] != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(KEY_INDEX, i);
                        jsonObject.put(KEY_PKG, mETopProcessInfo[i].mPName);
                        jsonObject.put(KEY_CPURATE, mETopProcessInfo[i].mPercent);
                        eJsonArray.put(jsonObject);
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, "HighTempRange uploadRecord", e);
                return;
            }

            Analytics analytics = Analytics.getInstance(manager.mContext);
            if (analytics != null) {
                Tracker tracker = analytics.getTracker("powerkeeper_warmcheck");
                if (tracker != null) {
                    EventAction event = Actions.newEventAction(EVENT_NAME);
                    event.addParam(KEY_START_TIME, mStartTime);
                    event.addParam(KEY_TIME_LONG, getHighTempLength());
                    event.addParam(KEY_MAX_TEMP, maxTemp);
                    event.addParam(KEY_B_TOP_P, bJsonArray.toString());
                    event.addParam(KEY_E_TOP_P, eJsonArray.toString());
                    event.addParam(KEY_B_F_PKG, mForegroundPkgs[0]);
                    event.addParam(KEY_E_F_PKG, mForegroundPkgs[1]);
                    if (DEBUG) {
                        Log.d(TAG, "upload info " + event.toString());
                    }
                    tracker.track(manager.mContext.getPackageName(), event);
                }
            }
        }

    }

    /**
     * Parses one CPU-usage line by splitting on '%', ':' and '/': for "12.5%1234/com.example: x"
     * the pieces are "12.5", "1234", "com.example" and " x", giving name com.example and mPercent
     * 125.
     */
    static final class ProcessInfo {

        private static final int PERCENT_INDEX = 0;
        private static final int NAMA_INDEX = 2;
        private static final int MIN_STR_ARRAY_LENGTH = 3;
        String mPName;
        int mPercent;
        private String mLineInfo;

        public ProcessInfo(String str) {
            String[] strArray = str.split("%|:|/");
            // A line with fewer than three pieces becomes "Invalid" with mPercent -1 instead of
            // throwing.
            if (MIN_STR_ARRAY_LENGTH > strArray.length
                    || strArray[PERCENT_INDEX] == null || strArray[NAMA_INDEX] == null) {
                mPName = "Invalid";
                mPercent = -1;
                mLineInfo = str;
                return;
            }
            mPName = strArray[NAMA_INDEX];
            try {
                // cpu usage is kept in tenths of a percent
                mPercent = Float.valueOf(Float.parseFloat(strArray[PERCENT_INDEX].trim()) * 10)
                        .intValue();
            } catch (NumberFormatException e) {
                Log.e(TAG, "ProcessInfo " + e);
                // A non-numeric first piece keeps the parsed name but marks usage as -1.
                mPercent = -1;
            }
            mLineInfo = str;
        }

        @Override
        public String toString() {
            return "ProcessInfo{"
                    + "pName='" + mPName + '\''
                    + ", percent=" + mPercent
                    + " \n\t\t line" + mLineInfo
                    + '}';
        }

        /**
         * Applies the same split and length rule as the constructor, so lines that pass here never
         * take the Invalid branch; null returns false.
         */
        public static boolean isValidProInfoLine(String str) {
            if (str == null) {
                return false;
            }
            String[] strArray = str.split("%|:|/");
            return MIN_STR_ARRAY_LENGTH <= strArray.length
                    && strArray[PERCENT_INDEX] != null
                    && strArray[NAMA_INDEX] != null;
        }
    }
}
