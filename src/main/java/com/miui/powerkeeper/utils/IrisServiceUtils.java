/*
 * Watches two temperature sources and the power-mode settings, and drives the extreme video mode
 * setting and a thermal limit state from them; it also forwards Iris configuration requests and
 * uiservice notifications. The single instance from getInstance does nothing until onCreate builds
 * a handler on PowerKeeperManager's thread and runs systemReady. systemReady finds the X7_therm
 * thermal zone, starts a 10 second temperature poll and, when the iris_x7 property is set, fetches
 * the iris_config service and observes the performance and power-save settings. Polls, delayed
 * limit updates, video mode switches and settings callbacks all run as messages on that one
 * handler, which serialises the shared flags, queues and mode states.
 */
package com.miui.powerkeeper.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import miui.util.FeatureParser;

public class IrisServiceUtils {
    private static final String TAG = IrisServiceUtils.class.getSimpleName();
    /**
     * Read once when the class loads, so changing the log level later does not turn debug logging
     * on or off.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    /**
     * Looked up in ServiceManager on every notification; when nothing is registered under it, the
     * notification is logged and dropped.
     */
    private static final String UI_SERVICE_NAME = "uiservice";

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile IrisServiceUtils sInstance;

    // notify uiservice to update gesture status
    private final int UISERVICE_TRANSACTION_NOTIFY_GESTURE = IBinder.FIRST_CALL_TRANSACTION + 1;

    // notify uiservice to update iris thermal limit status
    private final int UISERVICE_TRANSACTION_NOTIFY_THERMAL = IBinder.FIRST_CALL_TRANSACTION + 2;
    /**
     * Payload is an Integer holding the value to write to the extreme video mode setting.
     */
    private final int MSG_SET_IRIS_SWTICH = 1;
    /**
     * Empty message for one temperature poll; each poll posts the next one.
     */
    private final int MSG_UPDATE_TEMP_VAL = 2;
    /**
     * Payload is a Boolean: TRUE sets the X7 limit, FALSE clears it.
     */
    private final int MSG_UPDATE_X7_THERMAL_LIMIT_SWITCH = 3;
    /**
     * Same Boolean payload, for the board limit.
     */
    private final int MSG_UPDATE_ENABLE_BOARD_TEMP_SWITCH = 4;

    // Iris Bypass mode
    private final int CODE_BYPASS_MODE = 56;

    // Iris PQ mode
    private final int CODE_PQ_MODE = 519;

    // Iris Reset Memc
    private final int CODE_MEMC = 258;

    // Iris reset SDR2HDR
    private final int CODE_SDR2HDR = 267;

    private static int INDEX_BASE = 0;
    /**
     * Setting names whose list positions serve as the power mode indices; a changed URI is matched
     * back to an index with indexOf on its last path segment.
     */
    private static final ArrayList<String> POWER_MODE_LIST;

    static {
        POWER_MODE_LIST = new ArrayList<>();
        // Index 0 is walked by the initial scan but never observed; a nonzero value there stops
        // that scan and matches no case in onPowerModeChanged.
        POWER_MODE_LIST.add(INDEX_BASE, "POWER_MODE_BASE");

        POWER_MODE_LIST.add(1, "POWER_PERFORMANCE_MODE_OPEN");
        POWER_MODE_LIST.add(2, "POWER_BALANCED_MODE_OPEN");
        POWER_MODE_LIST.add(3, "POWER_SAVE_MODE_OPEN");
    }

    /**
     * These three indices must equal the positions of the matching names added above.
     */
    private static final int INDEX_PERFORMANCE = 1;

    /**
     * The balanced entry; also serves as the restore-previous-video-mode case when performance or
     * power save is turned off.
     */
    private static final int INDEX_ENHANCE = 2;

    private static final int INDEX_POWER_SAVE = 3;

    // Iris Bypass mode
    public static final int MODE_BY_PASS = 1;
    // Iris Enhance mode
    public static final int MODE_PT = 2;
    // Iris PQ enable
    public static final int MODE_ENABLE_IRIS_PQ = 3;
    // Iris PQ disable
    public static final int MODE_DISABLE_IRIS_PQ = 4;
    // Reset Memc
    public static final int MODE_RESET_MEMC = 5;
    // SDR2HDR
    public static final int MODE_RESET_SDR2HDR = 6;

    /**
     * Window for the moving averages: at most 5 samples are averaged.
     */
    private int mTempWindowSize = 5;
    /**
     * Scaled by 1000 to compare directly with the raw file readings, e.g. the default 70 gives
     * 70000 to limit and 67000 to clear; averages between the two leave the state unchanged.
     */
    private int TEMPERATURE_X7_UPPER_THRESHOLD = FeatureParser.getInteger("x7_thermal_threshold", 70) * 1000;
    private int TEMPERATURE_X7_CLEAR_THRESHOLD = TEMPERATURE_X7_UPPER_THRESHOLD - 3000;
    /**
     * The board default 42 gives 42000 to limit and 40000 to clear.
     */
    private int TEMPERATURE_BOARD_UPPER_THRESHOLD = FeatureParser.getInteger("x7_board_thermal_threshold", 42) * 1000;
    private int TEMPERATURE_BOARD_CLEAR_THRESHOLD = TEMPERATURE_BOARD_UPPER_THRESHOLD - 2000;
    /**
     * Thermal zone number of the X7 sensor, set by initNtc; while it stays -1, every X7 read fails
     * and only the board sensor is tracked.
     */
    private int X7_INDEX = -1;
    private final String X7_THERMAL_TYPE = "X7_therm";
    private final String PATH_THERMAL_TYPE = "sys/class/thermal/thermal_zone%d/type";
    private final String PATH_THERMAL_X7_TEMP = "sys/class/thermal/thermal_zone%d/temp";
    private final String PATH_THERMAL_BOARD_TEMP = "sys/class/thermal/thermal_message/board_sensor_temp";
    /**
     * Global setting mirroring the X7 limit flag as 1 or 0; onCreate resets it to 0. The board
     * limit is never written here.
     */
    private final String X7_THERMAL_LIMIT_SWITCH = "x7_thermal_limit_switch";
    /**
     * Global setting holding the extreme video mode as 1 or 0; power-mode handling and both
     * thermal paths switch it.
     */
    private final String X7_VIDEO_MODE_SWITCH = "extreme_video_mode_switch";

    private Context mContext;
    /**
     * Setting value read at the last power-mode change or initial scan; the handler compares its
     * target with this, not with a fresh read.
     */
    private int mCurrentExtremeState;
    /**
     * Value the video mode setting had before the handler last changed it; the balanced case
     * writes it back. Starts at 0.
     */
    private int mPrevExtremeState;
    /**
     * Whatever getSystemService returns for "iris_config"; set only when the iris_x7 property is
     * true, and called by reflection.
     */
    private Object iIrisConfigService;
    /**
     * Keeps the last 128 switch and limit events for dump.
     */
    private LocalLog mLocalLog = new LocalLog(128);

    /**
     * Sliding windows for getAveTemp, one per sensor; only the handler thread touches them.
     */
    private final Deque<Float> mNtcTempQueue = new ArrayDeque<>();
    private final Deque<Float> mBoardTempQueue = new ArrayDeque<>();

    /**
     * Current limit per sensor; getThermalLimitSwitch_X7 reports their OR.
     */
    private boolean mIsDisabledByIrisTemp = false;
    private boolean mIsDisabledByBoardTemp = false;
    /**
     * Whether video mode was on when that sensor's limit fired, so release turns it back on;
     * rewritten each time the limit newly fires.
     */
    private boolean mIsNeedx7ThermalRecovery;
    private boolean mIsNeedBoardThermalRecovery;

    /**
     * Held only around settings callbacks.
     */
    private Object mLock = new Object();
    private SettingsObserver mSettingsObserver;
    private ContentResolver mResolver;
    private Handler mHandler;

    final static Set<String> chipSet = new HashSet<String>(Arrays.asList(new String[]{
            "nt72335",
    }));

    /**
     * Appends the sample, averages every sample in the queue, then drops the oldest once the queue
     * holds mTempWindowSize. So the average covers at most 5 samples and 4 stay queued between
     * calls. A failed read (-1.0) is skipped by the callers and never enters the average.
     */
    private float getAveTemp(float temp, Deque<Float> tempQueue) {
        float aveTemp;
        tempQueue.add(temp);
        float tempSum = 0;
        for (float item : tempQueue) {
            tempSum = tempSum + item;
        }
        // The first sample after start averages to itself, so one hot reading can trip a limit.
        // Example with samples 60000, 62000, 64000, 66000, 68000: average 64000, then 60000 is
        // dropped.
        aveTemp = tempSum / tempQueue.size();
        if (tempQueue.size() + 1 > mTempWindowSize) {
            tempQueue.removeFirst();
        }
        return aveTemp;
    }

    /**
     * Double-checked locking; only the first caller's context is kept and later contexts are
     * ignored.
     */
    public static IrisServiceUtils getInstance(Context context) {
        if (sInstance == null) {
            synchronized (IrisServiceUtils.class) {
                if (sInstance == null) {
                    sInstance = new IrisServiceUtils(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Only stores the context; the handler, observer and service are set up from onCreate.
     */
    private IrisServiceUtils(Context context) {
        mContext = context;
    }
    /**
     * Built with mHandler, so onChange is delivered on the handler thread.
     */
    class SettingsObserver extends ContentObserver {
        SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            synchronized (mLock) {
                handleSettingsChangedLocked(uri);
            }
        }
    }

    /**
     * Only the performance and power-save keys reach a case; turning either off takes the balanced
     * path, which restores the earlier video mode. Example: POWER_SAVE_MODE_OPEN changes to 0, so
     * onPowerModeChanged(INDEX_ENHANCE) runs.
     */
    private void handleSettingsChangedLocked(Uri uri) {
        int currentModeIndex = -1;

        currentModeIndex = POWER_MODE_LIST.indexOf(uri.getLastPathSegment());

        switch (currentModeIndex) {
            case INDEX_PERFORMANCE:
                // Read for the current user through the system-user resolver; a missing value
                // counts as off.
                boolean powerPerformanceMode = Settings.System.getIntForUser(mResolver,
                        POWER_MODE_LIST.get(INDEX_PERFORMANCE), 0, UserHandle.USER_CURRENT) != 0;
                if (DEBUG)
                    Log.i(TAG, POWER_MODE_LIST.get(INDEX_PERFORMANCE) + "=" + powerPerformanceMode);

                onPowerModeChanged(powerPerformanceMode ? INDEX_PERFORMANCE : INDEX_ENHANCE);
                break;

            case INDEX_POWER_SAVE:
                boolean powerSaveMode = Settings.System.getIntForUser(mResolver,
                        POWER_MODE_LIST.get(INDEX_POWER_SAVE), 0, UserHandle.USER_CURRENT) != 0;
                if (DEBUG)
                    Log.i(TAG, POWER_MODE_LIST.get(INDEX_POWER_SAVE) + "=" + powerSaveMode);
                onPowerModeChanged(powerSaveMode ? INDEX_POWER_SAVE : INDEX_ENHANCE);
                break;
        }
    }

    /**
     * Probes thermal_zone0, thermal_zone1 and so on, stopping at the first zone whose type reads
     * as null or equals X7_therm exactly.
     */
    private void initNtc() {
        int num = 0;
        String itemPath = "";
        boolean findX7 = false;
        String pathThermalName = "";
        for (num = 0; ; num++) {
            itemPath = String.format(Locale.CHINA, PATH_THERMAL_TYPE, num);
            pathThermalName = FileUtil.getFileString(itemPath);

            if (pathThermalName == null)
                break;

            if (X7_THERMAL_TYPE.equals(pathThermalName)) {
                findX7 = true;
                break;
            }
        }

        // With no match X7_INDEX keeps -1 and the X7 path stays inactive.
        if (!findX7)
            return;

        X7_INDEX = num;
    }

    public static boolean isDualDPUSupported() {
        String res = SystemProperties.get("ro.vendor.display.dualDPU.support", "");
        return SystemProperties.getBoolean("ro.vendor.display.iris_x7.support", false) || chipSet.contains(res);
    }

    /**
     * Only the chipSet check; it gates the thermal notifications to uiservice.
     */
    public static boolean isDualDPUSupportedNew() {
        String res = SystemProperties.get("ro.vendor.display.dualDPU.support", "");
        return chipSet.contains(res);
    }

    /**
     * Sends the combined limit as int 1 or 0 after the interface token, oneway with no reply, and
     * recycles the parcel on every path past the binder check.
     */
    private void notifyUIServiceThermalStatus(boolean status) {
        if(DEBUG) Log.i(TAG, "notifyUIServiceThermalStatus =" + status);
        IBinder service = ServiceManager.getService(UI_SERVICE_NAME);
        if (service == null) {
            Log.e(TAG, "null binder");
            return;
        }

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.android.server.ui.IUiService");
        data.writeInt(status ? 1 : 0);
        try {
            service.transact(UISERVICE_TRANSACTION_NOTIFY_THERMAL, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            Slog.e(TAG, "uiService abnormal=", e);
        } finally {
            data.recycle();
        }
    }

    /**
     * Any index besides performance, power save and balanced only cancels the pending switch.
     */
    private void onPowerModeChanged(int powerStatus) {
        // Remove any pending simulate video mode request.
        if (mHandler.hasMessages(MSG_SET_IRIS_SWTICH)) {
            mHandler.removeMessages(MSG_SET_IRIS_SWTICH);
        }

        mCurrentExtremeState = Settings.Global.getInt(mContext.getContentResolver(),
                X7_VIDEO_MODE_SWITCH, 0);
        switch (powerStatus) {
            case INDEX_POWER_SAVE:
            case INDEX_PERFORMANCE:
                // Example: mode on (1) and power save turned on: 0 is sent, the handler saves 1 as
                // previous and writes 0. Turning power save off later queues 1 against a current
                // 0, so 1 is written back.
                if (mCurrentExtremeState == 1) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_IRIS_SWTICH, Integer.valueOf(0)));
                }
                break;

            case INDEX_ENHANCE:
                // The restored value is mPrevExtremeState as boxed now, not when the message runs.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_IRIS_SWTICH,
                                Integer.valueOf(mPrevExtremeState)), 200L);
                break;
        }
    }

    /**
     * Returns -1.0 when the file cannot be read or parsed; that sample is skipped.
     */
    private float readBoardTemp() {
        float boardTemp = -1.0f;
        String temp = "";
        try {
            temp = FileUtil.getFileString(PATH_THERMAL_BOARD_TEMP);
            if (temp == null) {
            	Log.e(TAG, "readBoardTemp failed");
                return -1.0f;
            }
            boardTemp = Float.parseFloat(temp);
        } catch (NumberFormatException e) {
            Log.e(TAG, "readBoardTemp failed: NumberFormatException" + e);
            boardTemp = -1.0f;
        } catch (NullPointerException e) {
            Log.e(TAG, "readBoardTemp failed: NullPointerException " + e);
            boardTemp = -1.0f;
        } catch (Exception e) {
            Log.e(TAG, "readBoardTemp failed: unexpected error " + e);
            boardTemp = -1.0f;
        }

        return boardTemp;
    }

    /**
     * Reads the zone found by initNtc; -1 as index or as result means no sample.
     */
    private float readNtcTemp(int ntcIndex) {
        float x7Temp = -1.0f;
        String pathX7ThermalTemp;
        String temp;

        if (ntcIndex == -1) {
            Slog.e(TAG, "readNtcTemp x7 failed: ntc not found");
            return -1.0f;
        }

        try {
            pathX7ThermalTemp = String.format(Locale.CHINA, PATH_THERMAL_X7_TEMP, ntcIndex);
            temp = FileUtil.getFileString(pathX7ThermalTemp);
            if (temp != null) {
            	x7Temp = Float.parseFloat(temp);
            } else {
            	Log.e(TAG, "readNtcTemp x7 failed: temperature string is null, path is " + pathX7ThermalTemp);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "readNtcTemp x7 failed: NumberFormatException " + e);
            x7Temp = -1.0f;
        } catch (NullPointerException e) {
            Log.e(TAG, "readNtcTemp x7 failed: NullPointerException " + e);
            x7Temp = -1.0f;
        } catch (Exception e) {
            Log.e(TAG, "readNtcTemp x7 failed: unexpected error " + e);
            x7Temp = -1.0f;
        }

        return x7Temp;
    }

    /**
     * Removing first keeps at most one poll queued, so calls from systemReady and from each poll
     * never stack.
     */
    private void scheduleTempUpdate() {
        mHandler.removeMessages(MSG_UPDATE_TEMP_VAL);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TEMP_VAL, 10000L);
    }

    /**
     * Runs on PowerKeeperManager's thread; all temperature state and delayed switches are handled
     * here.
     */
    private final class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        private void updateBoardTempState() {
            float boardTemp = readBoardTemp();
            if (boardTemp == -1.0f) {
                return;
            }
            float boardAveTemp = getAveTemp(boardTemp, mBoardTempQueue);

            if (DEBUG)
                Log.i(TAG, "updateBoardTempState board average temp value=" + boardAveTemp);

            // Example with 42000/40000: average 42500 sets the limit, 41000 keeps it, 40000
            // releases it; below 42000 while unlimited nothing happens.
            if (boardAveTemp >= TEMPERATURE_BOARD_UPPER_THRESHOLD) {
                // Returning keeps the recovery flag from the first trip instead of rereading the
                // now-off video mode.
                if (mIsDisabledByBoardTemp) {
                    if (DEBUG)
                        Log.i(TAG, "updateBoardTempState board thermal limit already reached");
                    return;
                }
                mLocalLog.log("updateBoardTempState x7 disable boardAveTemp=" + boardAveTemp);
                // Records whether video mode was on, then turns it off before the limit is raised.
                mIsNeedBoardThermalRecovery = Settings.Global.getInt(mContext.getContentResolver(),
                    X7_VIDEO_MODE_SWITCH, 0) == 1;

                if(mIsNeedBoardThermalRecovery)
                {
                    Settings.Global.putInt(mContext.getContentResolver(),
                        X7_VIDEO_MODE_SWITCH, 0);
                }

                // The limit flag and uiservice notice follow the video mode write by 500 ms, well
                // ahead of the next poll.
                sendMessageDelayed(obtainMessage(
                    MSG_UPDATE_ENABLE_BOARD_TEMP_SWITCH, Boolean.TRUE), 500L);
            } else if (boardAveTemp <= TEMPERATURE_BOARD_CLEAR_THRESHOLD && mIsDisabledByBoardTemp) {
                // Clears the flag, then turns video mode back on only if this sensor switched it
                // off.
                setBoardThermalLimitSwitch(false);
                mLocalLog.log("updateBoardTempState x7 enable boardAveTemp=" + boardAveTemp);
                if(mIsNeedBoardThermalRecovery)
                {
                    Settings.Global.putInt(mContext.getContentResolver(),
                        X7_VIDEO_MODE_SWITCH, 1);
                }
            }
        }

        /**
         * Same flow as the board path with the X7 zone and thresholds; setThermalLimitSwitch_X7
         * also writes the global limit setting.
         */
        private void updateNtcTempState() {
            float ntcTemp = readNtcTemp(X7_INDEX);
            if (ntcTemp == -1.0f) {
                return;
            }
            float ntcAveTemp = getAveTemp(ntcTemp, mNtcTempQueue);
            if (DEBUG)
                Log.i(TAG, "updateNtcTempState x7 average temp value=" + ntcAveTemp);

            if (ntcAveTemp >= TEMPERATURE_X7_UPPER_THRESHOLD) {
                if (mIsDisabledByIrisTemp) {
                    if (DEBUG)
                        Log.i(TAG, "updateNtcTempState x7 thermal list already reached");
                    return;
                }
                mLocalLog.log("updateNtcTempState x7 disable ntcAveTemp=" + ntcAveTemp);
                mIsNeedx7ThermalRecovery = Settings.Global.getInt(mContext.getContentResolver(),
                    X7_VIDEO_MODE_SWITCH, 0) == 1;

                if(mIsNeedx7ThermalRecovery)
                {
                    Settings.Global.putInt(mContext.getContentResolver(),
                        X7_VIDEO_MODE_SWITCH, 0);
                }
                sendMessageDelayed(obtainMessage(
                    MSG_UPDATE_X7_THERMAL_LIMIT_SWITCH, Boolean.TRUE), 500L);
            } else if (ntcAveTemp <= TEMPERATURE_X7_CLEAR_THRESHOLD && mIsDisabledByIrisTemp) {
                setThermalLimitSwitch_X7(false);
                mLocalLog.log("updateNtcTempState x7 enable ntcAveTemp=" + ntcAveTemp);
                if(mIsNeedx7ThermalRecovery)
                {
                    Settings.Global.putInt(mContext.getContentResolver(),
                        X7_VIDEO_MODE_SWITCH, 1);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_IRIS_SWTICH:
                    // obj must be an Integer, as posted by onPowerModeChanged.
                    int state = ((Integer) msg.obj).intValue();

                    mLocalLog.log("MSG_SET_IRIS_SWTICH set state=" + state + " mCurrentState=" + mCurrentExtremeState);
                    // When the target equals the recorded state, nothing is written and the
                    // previous state is kept.
                    if (state != mCurrentExtremeState)
                    {
                        mPrevExtremeState = mCurrentExtremeState;
                        Settings.Global.putInt(mContext.getContentResolver(),
                            X7_VIDEO_MODE_SWITCH, state);
                    }
                    break;

                case MSG_UPDATE_TEMP_VAL:
                    // X7 then board each poll, then the next poll is posted; a failed read only
                    // skips that sensor.
                    updateNtcTempState();
                    updateBoardTempState();
                    scheduleTempUpdate();
                    break;
                case MSG_UPDATE_X7_THERMAL_LIMIT_SWITCH:
                    boolean enable = ((Boolean) msg.obj).booleanValue();
                    setThermalLimitSwitch_X7(enable);
                    break;
                case MSG_UPDATE_ENABLE_BOARD_TEMP_SWITCH:
                    boolean disable = ((Boolean) msg.obj).booleanValue();
                    setBoardThermalLimitSwitch(disable);
                    break;
            }
        }
    }

    /**
     * On chipSet devices uiservice gets the combined state, so clearing X7 still reports true
     * while the board limit holds.
     */
    private void setThermalLimitSwitch_X7(boolean enable) {
        if (DEBUG)
            Log.i(TAG, "setThermalLimitSwitch_X7 set x7 temp flag=" + enable);
        mIsDisabledByIrisTemp = enable;
        Settings.Global.putInt(mContext.getContentResolver(), X7_THERMAL_LIMIT_SWITCH,
                enable ? 1 : 0);
        if(isDualDPUSupportedNew()){
            notifyUIServiceThermalStatus(getThermalLimitSwitch_X7());
        }
    }

    /**
     * The board limit is not written to a setting; it is kept only in the flag and sent to
     * uiservice. Each notification carries the combined state of both sources.
     */
    private void setBoardThermalLimitSwitch(boolean enable) {
        if (DEBUG)
            Log.i(TAG, "setBoardThermalLimitSwitch set board temp flag=" + enable);
        mIsDisabledByBoardTemp = enable;
        if(isDualDPUSupportedNew()){
            notifyUIServiceThermalStatus(getThermalLimitSwitch_X7());
        }
    }

    /**
     * True while either sensor holds its limit.
     */
    public boolean getThermalLimitSwitch_X7() {
        return mIsDisabledByIrisTemp || mIsDisabledByBoardTemp;
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump " + TAG);
        mLocalLog.dump(fd, pw, args);
        pw.println("TEMPERATURE_X7_UPPER_THRESHOLD=" + TEMPERATURE_X7_UPPER_THRESHOLD);
        pw.println("TEMPERATURE_X7_CLEAR_THRESHOLD=" + TEMPERATURE_X7_CLEAR_THRESHOLD);
        pw.println("TEMPERATURE_BOARD_UPPER_THRESHOLD=" + TEMPERATURE_BOARD_UPPER_THRESHOLD);
        pw.println("TEMPERATURE_BOARD_CLEAR_THRESHOLD=" + TEMPERATURE_BOARD_CLEAR_THRESHOLD);
        pw.println("end dump " + TAG );
    }
    /**
     * Maps a public MODE_ constant to an Iris code and value array; an unknown mode returns -1
     * without calling the service. Example: MODE_RESET_SDR2HDR sends code 267 with {3, 0}.
     */
    public int irisConfigureSet(int mode) {
        int ret = -1;

        switch(mode) {
            case MODE_BY_PASS:
                ret = irisConfigureSet(CODE_BYPASS_MODE, new int[] {1});
                break;
            case MODE_PT:
                ret = irisConfigureSet(CODE_BYPASS_MODE, new int[] {0});
                break;
            case MODE_ENABLE_IRIS_PQ:
                ret = irisConfigureSet(CODE_PQ_MODE, new int[] {2});
                break;
            case MODE_DISABLE_IRIS_PQ:
                ret = irisConfigureSet(CODE_PQ_MODE, new int[] {1});
                break;
            case MODE_RESET_MEMC:
                ret = irisConfigureSet(CODE_MEMC, new int[] {0});
                break;
            case MODE_RESET_SDR2HDR:
                ret = irisConfigureSet(CODE_SDR2HDR, new int[] {3, 0});
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Sends the string after the interface token as a oneway call; a missing service or
     * RemoteException is only logged.
     */
    public void notifyUIServiceGestureChange(String str) {
        if(DEBUG) Log.i(TAG, "notifyUIServiceGestureChange =" + str);
        IBinder service = ServiceManager.getService(UI_SERVICE_NAME);
        if (service == null) {
            Log.e(TAG, "null binder");
            return;
        }

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.android.server.ui.IUiService");
        data.writeString(str);
        try {
            service.transact(UISERVICE_TRANSACTION_NOTIFY_GESTURE, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            Slog.e(TAG, "uiService abnormal=", e);
        }
        return;
    }

    /**
     * Needs mHandler set first. The zone search runs before the first poll; polling starts
     * regardless of the property, while the service and power-mode observing need iris_x7.
     */
    private void systemReady()
    {
        initNtc();
        scheduleTempUpdate();
        if (SystemProperties.getBoolean("ro.vendor.display.iris_x7.support", false)) {
            iIrisConfigService = mContext.getSystemService("iris_config");
            // mResolver must be set before the initial scan, which reads through it.
            mResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
            mSettingsObserver = new SettingsObserver(mHandler);
            // Applies the power mode already in force before the observers start; this overload
            // runs without mLock.
            handleSettingsChangedLocked();
            // Only these two keys are observed, for all users, without descendants.
            mResolver.registerContentObserver(Settings.System.getUriFor(POWER_MODE_LIST.get(INDEX_PERFORMANCE)),
                    false, mSettingsObserver, UserHandle.USER_ALL);
            mResolver.registerContentObserver(Settings.System.getUriFor(POWER_MODE_LIST.get(INDEX_POWER_SAVE)),
                    false, mSettingsObserver, UserHandle.USER_ALL);
        }
    }

    /**
     * Creates the handler before systemReady posts to it, then clears the X7 limit setting to
     * match the initial false flag.
     */
    public void onCreate() {
        Log.i(TAG, "onCreate");
        mHandler = new MyHandler(PowerKeeperManager.getThread().getLooper());
        systemReady();

        Settings.Global.putInt(mContext.getContentResolver(),
            X7_THERMAL_LIMIT_SWITCH, 0);
    }

    /**
     * Returns -1 when the service is absent, config is negative, values is null or the reflective
     * call throws; otherwise the service method's int result.
     */
    public int irisConfigureSet(int config, int[] values) {
        int ret = -1;
        int idx;

        if (iIrisConfigService == null) {
            Slog.e(TAG, "can't get Iris service");
            return ret;
        }

        /*
         * left the configure value check to Iris service
         */
        if(config < 0 || values == null) {
            Slog.e(TAG, "input parameters are wrong");
            return ret;
        }

        for (idx = 0; idx < values.length; idx++) {
            if (DEBUG) Slog.i(TAG, String.format("Iris Set %3d = (%d %d)", config, idx, values[idx]));
        }

        try {
            Class<?> cls = iIrisConfigService.getClass();
            // getDeclaredMethod only finds a method declared on the service object's own runtime
            // class, not an inherited one.
            Method irisSet = cls.getDeclaredMethod("irisConfigureSet", int.class, int[].class);
            ret = ((Integer)irisSet.invoke(iIrisConfigService, config, values)).intValue();
        } catch (Exception exception) {
            Slog.e(TAG, "Access irisService failed", exception);
        }

        if (DEBUG) Slog.i(TAG, "Iris ret value=" + ret);

        return ret;
    }

    /**
     * Walks POWER_MODE_LIST from index 0 and applies the first enabled mode other than balanced,
     * then stops; if none is on, nothing changes. Example: performance 0 and power save 1 gives
     * onPowerModeChanged(INDEX_POWER_SAVE).
     */
    private void handleSettingsChangedLocked() {
        mCurrentExtremeState = Settings.Global.getInt(mContext.getContentResolver(),
                X7_VIDEO_MODE_SWITCH, 0);

        for(int i = 0; i < POWER_MODE_LIST.size(); i++) {
            boolean powerModeStatus = Settings.System.getIntForUser(mResolver,
                    POWER_MODE_LIST.get(i), 0, UserHandle.USER_CURRENT) != 0;
            if(powerModeStatus && (i != INDEX_ENHANCE)) {
                onPowerModeChanged(i);
                break;
            }
        }
    }

}
