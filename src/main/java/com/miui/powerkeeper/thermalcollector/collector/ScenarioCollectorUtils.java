/*
 * Tracks the device scenario state that thermal data collection reads: what is on screen, which
 * cameras, microphone, recording, audio, casting, download, split-screen and floating-window
 * states are active, plus flash, charger, hand-grip and network readings. A single instance
 * registers with the events aggregator, battery, audio recording, camera availability, a
 * flash-state file node and a grip sensor, and caches the latest values in fields that the getters
 * return on demand. Most event updates arrive as messages on ScenarioHandler, which runs on the
 * collector thread and writes the shared fields. The camera and audio callbacks run on handlers
 * bound to the constructing thread, and the flash observer runs on its own thread. Compound
 * scenarios are configured through the setUndef methods, then moved through stages 1, 2 and 3 by
 * delayed interval-check messages, and names that reach stage 3 are queued for upload.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import android.annotation.NonNull;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.audiofx.AudioEffectCenter;
import android.media.audiofx.MiEffectUtils;
import android.net.TrafficStats;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.feedbackcontrol.ThermalManager;
import com.miui.powerkeeper.thermal.ScenarioManager;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.source.CollectorConfig;
import com.miui.powerkeeper.utils.FloatSceneObserver;
import com.miui.powerkeeper.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import miui.process.ForegroundInfo;
import miui.util.FeatureParser;

public class ScenarioCollectorUtils {

    private static final String TAG = ScenarioCollectorUtils.class.getSimpleName();
    public static final String VB_SYSTEM_PROPERTIES_FRC_X7 = "extreme_video_mode_switch";
    private static final String VALUE_ON = "ON";
    private static final String VALUE_OFF = "OFF";
    private static final String VALUE_DEFAULT = "NULL";
    private static final int MESSAGE_STATE_CAMERA_CHANGED = 0;
    private static final int SENSOR_TYPE_HANDSENSOR = 33171120;
    /**
     * Entries are separated by ';'. Both the foreground-change path and the screen-on path test
     * the current package against this whole string.
     */
    private static final String HAND_SENSOR_NOT_LISTEN_PKG = "com.miui.home;com.mi.android.globallauncher";

    public static final String KEY_SCREEN = "screen";
    public static final String KEY_POWER_MODE = "power_mode";
    public static final String KEY_FAST_CHARGER_MODE = "fast_charger_mode";
    public static final String KEY_CHARGER_TEMP = "charger_temp";
    public static final String KEY_BOOT_STATE = "boot_state";
    public static final String KEY_MAX_BOARD_TEMP = "max_board_temp";
    public static final String KEY_MAX_BOARD_TEMP_TIMESTAMP = "max_board_temp_timestamp";
    public static final String KEY_MAX_FLASH_TEMP = "max_flash_temp";
    public static final String KEY_MAX_FLASH_TEMP_TIMESTAMP = "max_flash_temp_timestamp";
    public static final String KEY_THERMAL_GROUP = "thermal_group";
    public static final String KEY_CAMERA_STATE = "camera_state";
    public static final String KEY_AUDIO = "audio";
    public static final String KEY_POPUP_WINDOW_STATE = "popup_window_state";
    public static final String KEY_VIDEO_TOOL_BOX_STATE = "video_tool_box_state";
    public static final String KEY_CHARGER_PROTOCOL = "charger_protocol";
    public static final String KEY_FLOAT_PACKAGE_NAME = "float_pkn";
    public static final String KEY_FLOAT_WINDOW = "float_window";
    public static final String KEY_CAMERA = "camera";
    public static final String KEY_SPLIT = "split";
    public static final String KEY_CASTING = "casting";
    public static final String KEY_DOWNLOAD = "download";
    public static final String KEY_GPS = "gps";
    public static final String KEY_TORCH_STATE = "torch_state";
    public static final String KEY_NET_DOWN_SPEED = "net_down_speed";
    public static final String KEY_NET_UP_SPEED = "net_up_speed";
    public static final String KEY_MICRO_PHONE_STATE = "micro_phone_state";
    public static final String KEY_SCENARIO_NAME = "scenario_name";
    public static final String KEY_HDR_STATE = "hdr_state";
    /**
     * Also used directly as the Settings.Secure key that getFastChargeEnabled reads.
     */
    public static final String KEY_SECURE_FAST_CHARGE_ENABLED = "key_fast_charge_enabled";
    public static final String KEY_HAND_STATE = "hand_state";
    public static final String KEY_FOREGROUND_PACKAGE_NAME = "foreground_pkn";
    /**
     * Also used as the Settings.Secure key that setPopupWindowState reads. A value of 1 sets the
     * hundreds digit of the popup status.
     */
    public static final String KEY_BATTERY_TEMP_ALLOW_KILL = "allowed_kill_battery_temp_threshhold";

    /**
     * Resolved when the field is initialised, so PowerKeeperManager must already be set up when
     * getInstance first runs.
     */
    private final EventsAggregator mAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
    /**
     * Bound to the collector thread's looper, so CollectorManager's thread must be started before
     * the first getInstance call. registerListener passes this handler to every aggregator
     * registration.
     */
    private final ScenarioHandler mHandler = new ScenarioHandler(CollectorManager.getThread().getLooper(), this);
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static ScenarioCollectorUtils sInstance;
    private SensorManager mSensorManager;
    private Sensor mSensorSubstanceHand;

    /**
     * Normalised grip states returned by getHandState; raw sensor codes are mapped onto these six
     * values.
     */
    private final int SENSOR_DESTKTOP_STATE = 1;
    private final int SENSOR_HOLDER_STATE = 2;
    private final int SENSOR_SINGLE_HAND_STATE = 3;
    private final int SENSOR_DOUBLE_HANDS_HORIZONTAL = 4;
    private final int SENSOR_DOUBLE_HANDS_VERTICAL = 5;
    private final int SENSOR_READY_TO_LISTEN = 6;

    private final String CHARGER_TEMP_PATH = "/sys/class/thermal/thermal_message/charger_temp";

    /**
     * Scenario flags hold VALUE_ON, VALUE_OFF or VALUE_DEFAULT. initDefaultValue moves most of
     * them to OFF during construction, but mOffHookCallState, mScreenState and mCurForeGroundPkg
     * stay "NULL" until their first message arrives.
     */
    private String mFloatPkn = VALUE_DEFAULT;
    private String mFloatWindow = VALUE_DEFAULT;
    private String mCamera = VALUE_DEFAULT;
    private String mFrontCamera = VALUE_DEFAULT;
    private String mBackCamera = VALUE_DEFAULT;
    private String mCasting = VALUE_DEFAULT;
    private String mDownload = VALUE_DEFAULT;
    private String mGps = VALUE_DEFAULT;
    private String mAudio = VALUE_DEFAULT;
    private String mSplit = VALUE_DEFAULT;
    private String mRecord = VALUE_DEFAULT;
    private String mMicroPhone = VALUE_DEFAULT;
    private String mOffHookCallState = VALUE_DEFAULT;

    private String mScreenState = VALUE_DEFAULT;
    private String mCurForeGroundPkg = VALUE_DEFAULT;
    /**
     * Raw value from the grip sensor. 100 means no reading is held; it is restored whenever the
     * sensor is unregistered, and getHandState maps it to -1.
     */
    private int mHandSensorState = 100;

    private boolean mIsFirstBoot = false;
    /**
     * Plug type from the most recent battery callback; 0 until the first callback arrives.
     */
    private int mPlugType = 0;

    private FlashStateListener mFlashStateListener = null;
    private boolean mCurrentFlashState = false;
    private int mCurrentFlashTemp = 0;
    /**
     * -1 means no ambient temperature has been set yet.
     */
    private int mCurrentAmbientTemp = -1;
    private int mMaxBoardTemp = 0;
    private int mMaxFlashTemp = 0;
    private long mMaxBoardTempTimeStamp = 0;
    private long mMaxFlashTempTimeStamp = 0;

    private boolean mCameraTrigger = false;
    private boolean mMicroPhoneTrigger = false;
    private int mCurrentCameraState = 0;

    /**
     * Four-digit code built by setPopupWindowState, always between 1000 and 1111. The initial 1000
     * reads as all flags cleared.
     */
    private int mPopupWindowStatus = 1000;

    /**
     * Compound scenario name mapped to its conditions, keyed by condition kind ("foregroundInfo",
     * "backgroundInfo", "callInfo", "floatwindowInfo") with the expected value.
     */
    private final Map<String, Map<String, String>> mUndefCScenarioParams = new HashMap<>();
    /**
     * Stage per compound scenario: 0 after reset, 2 when it matched at the first interval check, 3
     * when it matched again at the second.
     */
    private final Map<String, Integer> mUndefCScenariosStats = new HashMap<>();
    /**
     * Background package mapped to whether it was seen running with processState below 15 since
     * the last reset.
     */
    private final Map<String, Boolean> mUndefCScenariosBackStats = new HashMap<>();
    /**
     * Float-window key mapped to ON, OFF or NULL (not yet checked).
     */
    private final Map<String, String> mUndefCScenariosFWindowStats = new HashMap<>();
    private String mUndefListenForeGroundPkgs = "";
    private String mUndefListenBackGroundPkgs = "";
    private String mUndefListenFloatWindows = "";
    private String mUndefListenCallStates = "";
    /**
     * Last smart scenario bit mask received; onFloatWindowStateVerify reads its low bits.
     */
    private long mCurAdditionalScenarioId = 0x0L;
    /**
     * Stage-3 scenario names waiting to be uploaded. Being a stack, the most recently pushed name
     * comes out first.
     */
    private Stack<String> mUploadUndefCScenarioIds = new Stack<>();

    private boolean mIsHandSensorRegister = false;

    /**
     * -1 means no baseline yet, so the next speed call returns -1 and only records one.
     */
    private long mPrevDownloadTimeStamp = -1;  // unit: Ms
    private long mPrevUploadTimeStamp = -1;    // unit: Ms
    private long mPrevDownloadData = -1;
    private long mPrevUploadData = -1;

    /**
     * The order matters: defaults are set before any listener can fire, and registerListener uses
     * mHandler, which field initialisation has already built. new Handler() binds the camera
     * callback to the calling thread's Looper, so the constructor must run on a thread that has
     * one.
     */
    private ScenarioCollectorUtils() {
        initDefaultValue();
        registerListener();
        mFlashStateListener =
                new FlashStateListener("/sys/class/thermal/thermal_message/flash_state");
        mFlashStateListener.startWatching();
        CameraManager cameraManager = (CameraManager) PowerKeeperApplication.getContext()
            .getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            cameraManager.registerAvailabilityCallback(mAvailabilityCallback, new Handler());
        }
    }

    /**
     * Returns the shared instance; the first call builds it and registers every listener.
     */
    public static ScenarioCollectorUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ScenarioCollectorUtils();
        }
        return sInstance;
    }

    public static int getCurrentPowerMode() {
        return PowerKeeperManager.getInstance().getEventsAggregator().getPowerMode();
    }

    /**
     * Reads the whole node and joins its lines with no separator, since readLine drops line
     * terminators; "12\n34" yields "1234". Returns "" when the file is missing or any read fails,
     * because result is only assigned after the loop finishes.
     */
    public static String getFileNodeState(String path) {
        String result = "";
        BufferedReader reader = null;
        try {
            reader = null;
            File file = new File(path);
            if (!file.exists()) {
                return result;
            }
            StringBuilder strBuilder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = reader.readLine();
            while (line != null) {
                strBuilder.append(line);
                line = reader.readLine();
            }
            result = strBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "getNodeState: " + path + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "getNodeState: " + path + e);
                }
            }
        }
        return result;
    }

    public static int getCurrentScenarioId() {
        return ScenarioManager.getInstance().getCurrentScenarioName();
    }

    /**
     * Returns -1 when the secure setting has never been written.
     */
    public static int getFastChargeEnabled() {
        return Settings.Secure.getInt(PowerKeeperApplication.getContext().getContentResolver(),
                KEY_SECURE_FAST_CHARGE_ENABLED, -1);
    }

    public static boolean getTorchState() {
        return ThermalInfoUtils.isTorchState(PowerKeeperApplication.getContext());
    }

    public int getChargingState() {
        return mPlugType;
    }

    public boolean getFirstBootState() {
        return mIsFirstBoot;
    }

    public void setFirstBootState(boolean state) {
        mIsFirstBoot = state;
    }

    /**
     * An empty read (missing node or read error) counts as off. Otherwise the content must be an
     * integer: 1 means on, any other number off, and non-numeric text makes Integer.parseInt
     * throw.
     */
    private boolean getFlashStateNode() {
        String nodeState = getFileNodeState("/sys/class/thermal/thermal_message/flash_state");
        if (nodeState.equals("")) {
            return false;
        } else {
            return Integer.parseInt(nodeState) == 1;
        }
    }

    public boolean getFlashState() {
        return mCurrentFlashState;
    }

    public int getFlashTemp() {
        return mCurrentFlashTemp;
    }

    public void setFlashTemp(int temp) {
        mCurrentFlashTemp = temp;
    }

    public int getAmbientTemp() {
        return mCurrentAmbientTemp;
    }

    public void setAmbientTemp(int temp) {
        mCurrentAmbientTemp = temp;
    }

    public int getMaxBoardTemp() {
        return mMaxBoardTemp;
    }

    public void setMaxBoardTempInfo(int temp, long timeStamp) {
        mMaxBoardTemp = temp;
        mMaxBoardTempTimeStamp = timeStamp;
    }

    public int getMaxFlashTemp() {
        return mMaxFlashTemp;
    }

    public void setMaxFlashTempInfo(int temp, long timeStamp) {
        mMaxFlashTemp = temp;
        mMaxFlashTempTimeStamp = timeStamp;
    }

    public long getMaxBoardTempTimeStamp() {
        return mMaxBoardTempTimeStamp;
    }

    public long getMaxFlashTempTimeStamp() {
        return mMaxFlashTempTimeStamp;
    }

    /**
     * Classifies the active flash use, checked in priority order: 0 flash off, 2 video recording,
     * 1 camera active with the stock camera package in front, 3 camera active in another app, 4
     * torch on, 5 any other cause. For example, flash on with mRecord ON returns 2 even if the
     * camera flag is also on.
     */
    public int getFlashScenarioId() {
        if (mCurrentFlashState) {
            if (VALUE_ON.equals(mRecord)) {
                return 2;
            }
            if (VALUE_ON.equals(mCamera)) {
                ForegroundInfo foregroundInfo = PowerKeeperManager.getInstance().
                        getEventsAggregator().getForegroundInfo();
                if ("com.android.camera".equals(foregroundInfo.mForegroundPackageName)) {
                    return 1;
                }
                return 3;
            }
            if (getTorchState()) {
                return 4;
            }
            return 5;
        }
        return 0;
    }

    /**
     * mFloatPkn stays NULL because it holds a package name rather than an on/off flag. mGps is set
     * to OFF here and nothing else in this class changes it.
     */
    private void initDefaultValue() {
        mFloatPkn = VALUE_DEFAULT;
        mFloatWindow = VALUE_OFF;
        mCamera = VALUE_OFF;
        mBackCamera = VALUE_OFF;
        mFrontCamera = VALUE_OFF;
        mCasting = VALUE_OFF;
        mDownload = VALUE_OFF;
        mGps = VALUE_OFF;
        mAudio = VALUE_OFF;
        mSplit = VALUE_OFF;
        mRecord = VALUE_OFF;
        mMicroPhone = VALUE_OFF;
    }

    /**
     * Maps raw grip codes to the SENSOR_ constants. -1 gives desktop, 0 holder, 1, 2, 5 and 6
     * single hand, 4 double hands vertical, 12 and 16 double hands horizontal, 101 and 102 ready
     * to listen. Every other code, including 100 when unregistered, returns -1.
     */
    public int getHandState() {
        switch (mHandSensorState) {
            case -1:
                return SENSOR_DESTKTOP_STATE;
            case 0:
                return SENSOR_HOLDER_STATE;
            case 1:
            case 2:
                return SENSOR_SINGLE_HAND_STATE;
            case 4:
                return SENSOR_DOUBLE_HANDS_VERTICAL;
            case 5:
            case 6:
                return SENSOR_SINGLE_HAND_STATE;
            case 12:
            case 16:
                return SENSOR_DOUBLE_HANDS_HORIZONTAL;
            case 101:
            case 102:
                return SENSOR_READY_TO_LISTEN;
            default:
                return -1;
        }
    }

    public String getChargerTemp() {
        return getFileNodeState(CHARGER_TEMP_PATH);
    }

    /**
     * Computes the average receive rate in KB/s since the previous call and makes this call the
     * new baseline. The interval is truncated to whole seconds, so calls under 1 s apart return -1
     * yet still move the baseline. For example, 2,097,152 bytes over 2,500 ms gives interval 2, so
     * 2048 / 2 = 1024 KB/s.
     */
    public int getDownloadSpeed() {
        long currentData = TrafficStats.getTotalRxBytes();
        long currentTimeStamp = System.currentTimeMillis();
        int speed_KBs = -1;
        if (mPrevDownloadTimeStamp != -1) {
            long intervalTime = (currentTimeStamp - mPrevDownloadTimeStamp) / 1000;
            if (intervalTime > 0) {
                speed_KBs = (int) ((currentData - mPrevDownloadData) / 1024 / intervalTime);
            }
        }
        mPrevDownloadTimeStamp = currentTimeStamp;
        mPrevDownloadData = currentData;
        return speed_KBs;
    }

    /**
     * Same method as getDownloadSpeed, applied to transmitted bytes with its own baseline fields.
     * resetTrafficData refreshes both baselines together.
     */
    public int getUploadSpeed() {
        long currentData = TrafficStats.getTotalTxBytes();
        long currentTimeStamp = System.currentTimeMillis();
        int speed_KBs = -1;
        if (mPrevUploadTimeStamp != -1) {
            long intervalTime = (currentTimeStamp - mPrevUploadTimeStamp) / 1000;
            if (intervalTime > 0) {
                speed_KBs = (int) ((currentData - mPrevUploadData) / 1024 / intervalTime);
            }
        }
        mPrevUploadTimeStamp = currentTimeStamp;
        mPrevUploadData = currentData;
        return speed_KBs;
    }

    public String getMicroPhoneState() {
        return mMicroPhone;
    }

    private void setMicroPhoneState(String state) {
        mMicroPhone = state;
    }

    private void setRecordState(String state) {
        mRecord = state;
    }

    public boolean getRecordState() {
        return VALUE_ON.equals(mRecord);
    }

    public String getCastingState() {
        return mCasting;
    }

    /**
     * Decodes the smart scenario bit mask into flags: bit 0x0002_0000_0000_0000 gives casting; any
     * of 0x20_0000, 0x40_0000 or 0x80_0000 gives download; 0x0100_0000_0000_0000 gives audio;
     * 0x0001_0000_0000_0000 gives split; 0x0000_8000_0000_0000 gives camera. For example,
     * 0x0100_8000_0040_0000 turns audio, camera and download on and casting and split off.
     */
    private void setSmartScenario(long scenarioId) {
        if (scenarioId != mCurAdditionalScenarioId) {
            mCurAdditionalScenarioId = scenarioId;
        }

        if ((scenarioId & 0x0002_0000_0000_0000L) != 0) {
            mCasting = VALUE_ON;
        } else {
            mCasting = VALUE_OFF;
        }
        if ((scenarioId & 0x0000_0000_0020_0000L) != 0
                || (scenarioId & 0x0000_0000_0040_0000L) != 0
                || (scenarioId & 0x0000_0000_0080_0000L) != 0) {
            mDownload = VALUE_ON;
        } else {
            mDownload = VALUE_OFF;
        }
        if ((scenarioId & 0x0100_0000_0000_0000L) != 0) {
            mAudio = VALUE_ON;
        } else {
            mAudio = VALUE_OFF;
        }
        if ((scenarioId & 0x0001_0000_0000_0000L) != 0) {
            mSplit = VALUE_ON;
        } else {
            mSplit = VALUE_OFF;
        }
        // Camera on leaves the per-lens flags to the availability callback. Camera off clears them
        // too, so a later camera-on without lens events reports state 4.
        if ((scenarioId & 0x0000_8000_0000_0000L) != 0) {
            mCamera = VALUE_ON;
        } else {
            mCamera = VALUE_OFF;
            mFrontCamera = VALUE_OFF;
            mBackCamera = VALUE_OFF;
        }
        // Keeps mCurrentCameraState in step with the flags just written, as the camera
        // availability callbacks also do.
        int cameraState = getCameraState();
        if (cameraState == mCurrentCameraState) {
            return;
        }
        mCurrentCameraState = cameraState;
    }

    public int getPopUpWindowStatus() {
        return mPopupWindowStatus;
    }

    /**
     * The node path depends on the "is_mediatek" feature flag. Returns "" when that node is
     * absent.
     */
    public String getChargingProtocol() {
        boolean isMediatek = FeatureParser.getBoolean("is_mediatek", false);
        String result;
        if (isMediatek) {
            result = getFileNodeState("/sys/class/power_supply/wireless/tx_adapter");
        } else {
            result = getFileNodeState("/sys/class/qcom-battery/tx_adapter");
        }
        return result;
    }

    // 0: off, 1: back, 2: front, 3: back and front, 4: other camera
    public int getCameraState() {
        // mCamera comes from the smart scenario bits, and the lens flags come from camera
        // availability for ids "1" (front) and "0" (back). Camera on with neither lens flagged,
        // for example an external camera, gives 4.
        if (VALUE_ON.equals(mCamera)) {
            if (VALUE_ON.equals(mBackCamera) && VALUE_ON.equals(mFrontCamera)) {
                return 3;
            } else if (VALUE_ON.equals(mBackCamera)) {
                return 1;
            } else if (VALUE_ON.equals(mFrontCamera)) {
                return 2;
            } else {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Reads the per-user system setting; 1 means ON and any other value, or an unset key (default
     * 0), means OFF.
     */
    public String getHDRState() {
        if (Settings.System.getIntForUser(PowerKeeperApplication.getContext().getContentResolver(),
                "brightness_throttler_status", 0, UserHandle.USER_CURRENT) == 1) {
            return VALUE_ON;
        } else {
            return VALUE_OFF;
        }
    }

    public void setCameraTrigger(boolean value) {
        mCameraTrigger = value;
    }

    public boolean getCameraTrigger() {
        return mCameraTrigger;
    }

    public void setMicroPhoneTrigger(boolean value) {
        mMicroPhoneTrigger = value;
    }

    public boolean getMicroPhoneTrigger() {
        return mMicroPhoneTrigger;
    }

    /**
     * Builds a four-digit code starting at 1011. The hundreds digit becomes 1 when the secure
     * setting is 1. The tens digit is cleared when the millions digit of value is 0. The ones
     * digit survives only when value ends in 1 and the camera package is in front. For example,
     * value 5 with the setting off gives 1011 - 10 - 1 = 1000.
     */
    public void setPopupWindowState(int value) {
        int status = 1011;
        if (Settings.Secure.getIntForUser(PowerKeeperApplication.getContext().getContentResolver(),
                KEY_BATTERY_TEMP_ALLOW_KILL,
                0, UserHandle.USER_CURRENT) == 1) {
            status += 100;
        }
        if ((value / 1000000) % 10 == 0) {
            status += -10;
        }
        String currentFgPackage = mAggregator.getForegroundInfo().mForegroundPackageName;
        if ((value % 10 != 1) || (!"com.android.camera".equals(currentFgPackage))) {
            status += -1;
        }
        mPopupWindowStatus = status;
    }

    /**
     * Linear scan of CollectorConfig.COMPOUND_SCENARIO_IDS; returns false for an empty array.
     */
    public boolean isCompoundScenarioId(int scenarioId) {
        return Arrays.stream(CollectorConfig.COMPOUND_SCENARIO_IDS).anyMatch(
                id -> id == scenarioId
        );
    }

    /**
     * Marks listened background packages that are currently running with processState below 15.
     * The package list is a ':'-joined string tested with contains, so a process name that is a
     * substring of it also matches. Entries are only ever set to true here; onResetCScenarioState
     * sets them back to false.
     */
    public void onBackGroundStateVerify() {
        ActivityManager ams = (ActivityManager) PowerKeeperApplication.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = new ArrayList<>();
        if (ams != null) {
            runningProcesses = ams.getRunningAppProcesses();
        }
        for (ActivityManager.RunningAppProcessInfo rpi : runningProcesses) {
            if (mUndefListenBackGroundPkgs.contains(rpi.processName)) {
                if (rpi.processState < 15) {
                    mUndefCScenariosBackStats.put(rpi.processName, true);
                }
            }
        }
    }

    /**
     * Drives the compound scenario check. Stage 1 (a foreground change) resets all stages and, if
     * the new foreground is listened for, posts a check 30 s later. The handler replays each check
     * as stage + 1, so stage 2 runs at about 30 s and re-posts, and stage 3 runs at about 60 s.
     * Stage 3 queues the scenarios that matched at both checks. Any other value does nothing.
     */
    public void onCScenarioStateVerify(int stats) {
        switch (stats) {
            case 1: {
                onResetCScenarioState();
                // mCurForeGroundPkg has already been updated by the handler before stage 1 runs.
                // The listened list is a single string, so this is a substring test.
                if (mUndefListenForeGroundPkgs.contains(mCurForeGroundPkg)) {
                    Message msg = mHandler.obtainMessage(ScenarioHandler.MSG_START_INTERVALCHECK);
                    msg.obj = stats;
                    mHandler.sendMessageDelayed(msg, 30000);
                }
                break;
            }
            case 2: {
                onBackGroundStateVerify();
                onFloatWindowStateVerify();
                onMultiSingleScenarioVerify(stats);
                Message msg = mHandler.obtainMessage(ScenarioHandler.MSG_START_INTERVALCHECK);
                msg.obj = stats;
                mHandler.sendMessageDelayed(msg, 30000);
                break;
            }

            case 3: {
                onBackGroundStateVerify();
                onFloatWindowStateVerify();
                onMultiSingleScenarioVerify(stats);

                if (mUndefCScenariosStats.containsValue(3)) {
                    int boardTemp = ThermalManager.ThermalTempInfoHelper.getVirtualBoardSensorTemp();
                    // -1 marks a failed board temperature read. Nothing is queued then, and the
                    // stage-3 states stay until the next reset.
                    if (boardTemp == -1) {
                        break;
                    }
                    for (String scenarioName : mUndefCScenariosStats.keySet()) {
                        // Each stage-3 scenario is pushed and triggers its own board temperature
                        // notification, so two scenarios give two notifications with the same
                        // reading.
                        if (mUndefCScenariosStats.get(scenarioName) == 3) {
                            mUploadUndefCScenarioIds.add(scenarioName);
                            PowerKeeperManager.getInstance().getEventsAggregator()
                                    .notifyForBoardTemperature(boardTemp);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets two fixed float-window keys from bits 0x1000 and 0x4 of the last smart scenario mask.
     * The keys are written even if setUndefListenFloatWindows never listed them.
     */
    public void onFloatWindowStateVerify() {
        if ((mCurAdditionalScenarioId & 0x1000L) != 0) {
            mUndefCScenariosFWindowStats.put("wechatVideo", VALUE_ON);
        } else {
            mUndefCScenariosFWindowStats.put("wechatVideo", VALUE_OFF);
        }

        if ((mCurAdditionalScenarioId & 4L) != 0) {
            mUndefCScenariosFWindowStats.put("wechatVoice", VALUE_ON);
        } else {
            mUndefCScenariosFWindowStats.put("wechatVoice", VALUE_OFF);
        }
    }

    /**
     * Each scenario starts as matched and is unmatched by the first failing condition; a scenario
     * with no conditions always matches. Foreground needs an exact package match. Background fails
     * only for a known package marked false, so unknown packages pass. Call needs off-hook ON
     * whatever the value. Float window fails for a known key that is not ON, and always fails for
     * one fixed package key. Stage 2 only raises a stage, never lowers it. Stage 3 also needs the
     * scenario to be at 2 already.
     */
    public void onMultiSingleScenarioVerify(int stats) {
        boolean matchCompoundScenario = false;
        for (String compoundScenario : mUndefCScenarioParams.keySet()) {
            matchCompoundScenario = true;
            Map<String, String> singleInfoList = mUndefCScenarioParams.get(compoundScenario);
            for (String infoName : singleInfoList.keySet()) {
                String infoValue = singleInfoList.get(infoName);
                if ("foregroundInfo".equals(infoName)) {
                    if (!infoValue.equals(mCurForeGroundPkg)) {
                        matchCompoundScenario = false;
                        break;
                    }
                } else if ("backgroundInfo".equals(infoName)) {
                    if (mUndefCScenariosBackStats.containsKey(infoValue)
                            && !mUndefCScenariosBackStats.get(infoValue)) {
                        matchCompoundScenario = false;
                        break;
                    }
                } else if ("callInfo".equals(infoName)) {
                    if (!VALUE_ON.equals(mOffHookCallState)) {
                        matchCompoundScenario = false;
                        break;
                    }
                } else if ("floatwindowInfo".equals(infoName)) {
                    if (mUndefCScenariosFWindowStats.containsKey(infoValue)) {
                        if ("com.tencent.mm".equals(infoValue)) {
                            matchCompoundScenario = false;
                            break;
                        }
                        if (!mUndefCScenariosFWindowStats.get(infoValue).equals(VALUE_ON)) {
                            matchCompoundScenario = false;
                            break;
                        }
                    }
                }
            }
            if (stats == 2) {
                if (matchCompoundScenario) {
                    mUndefCScenariosStats.put(compoundScenario, stats);
                }
            } else if (stats == 3) {
                if (matchCompoundScenario && mUndefCScenariosStats.get(compoundScenario) == 2) {
                    mUndefCScenariosStats.put(compoundScenario, stats);
                }
            }
        }
    }

    /**
     * Cancels any pending interval check first, so a stale 30 s message cannot move a freshly
     * reset scenario to the next stage. The maps keep their keys and only their values are reset,
     * and the upload queue is emptied.
     */
    public void onResetCScenarioState() {
        if (mHandler.hasMessages(ScenarioHandler.MSG_START_INTERVALCHECK)) {
            mHandler.removeMessages(ScenarioHandler.MSG_START_INTERVALCHECK);
        }
        mUndefCScenariosStats.replaceAll((k, v) -> 0);
        mUndefCScenariosBackStats.replaceAll((k, v) -> false);
        mUndefCScenariosFWindowStats.replaceAll((k, v) -> VALUE_DEFAULT);
        mUploadUndefCScenarioIds.clear();
    }

    /**
     * Registers or replaces a scenario and sets its stage to 0. Re-registering an existing name
     * discards its progress.
     */
    public void setUndefCompoundScenarios(String compoundScenario,
                                          Map<String, String> singleScenarios) {
        mUndefCScenarioParams.put(compoundScenario, singleScenarios);
        mUndefCScenariosStats.put(compoundScenario, 0);
    }

    /**
     * Checked with String.contains against the current foreground package in stage 1.
     */
    public void setUndefListenForeGroundPkgs(String fgPkgList) {

        mUndefListenForeGroundPkgs = fgPkgList;
    }

    /**
     * Splits the list on ':' and registers each package as not seen; "a:b" adds keys a and b. Keys
     * from an earlier list are not removed.
     */
    public void setUndefListenBackGroundPkgs(String bgPkgList) {
        mUndefListenBackGroundPkgs = bgPkgList;
        for (String pkg : mUndefListenBackGroundPkgs.split(":")) {
            mUndefCScenariosBackStats.put(pkg, false);
        }
    }

    /**
     * Splits on ':' like the background list and registers each key with NULL, meaning not yet
     * checked.
     */
    public void setUndefListenFloatWindows(String floatWindows) {
        mUndefListenFloatWindows = floatWindows;
        for (String fWindow : mUndefListenFloatWindows.split(":")) {
            mUndefCScenariosFWindowStats.put(fWindow, VALUE_DEFAULT);
        }
    }

    public void setUndefListenCallStates(String callStates) {
        mUndefListenCallStates = callStates;
    }

    /**
     * Returns the most recently queued scenario name without removing it, or "" when the queue is
     * empty.
     */
    public String peekUploadScenarioId() {
        if (!mUploadUndefCScenarioIds.isEmpty()) {
            return mUploadUndefCScenarioIds.peek();
        }
        return "";
    }

    /**
     * Removes and returns the most recently queued name, or "" when the queue is empty. Pair it
     * with peekUploadScenarioId to read a name before consuming it.
     */
    public String popUploadScenarioId() {
        if (!mUploadUndefCScenarioIds.isEmpty()) {
            return mUploadUndefCScenarioIds.pop();
        }
        return "";
    }

    /**
     * Registers at most once. The flag is set only when registration succeeds, so a missing sensor
     * or a failed registerListener call is retried on the next foreground or screen-on message.
     */
    public void setGripPostureSensorRegister() {
        if (!mIsHandSensorRegister) {
            if (mSensorManager != null && mSensorSubstanceHand != null
                    && mSensorManager.registerListener(mSensorEventListener,
                    mSensorSubstanceHand,
                    SensorManager.SENSOR_DELAY_NORMAL)) {
                mIsHandSensorRegister = true;
            }
        }
    }

    /**
     * Restoring 100 makes getHandState report -1 instead of a stale grip reading.
     */
    public void setGripPostureSensorUnregister() {
        if (mIsHandSensorRegister) {
            if (mSensorSubstanceHand != null && mSensorManager != null) {
                mSensorManager.unregisterListener(mSensorEventListener, mSensorSubstanceHand);
                mIsHandSensorRegister = false;
                mHandSensorState = 100;
            }
        }
    }

    /**
     * Takes both traffic baselines now, so the next speed call made at least 1 s later returns a
     * real rate instead of -1.
     */
    public void resetTrafficData() {
        long currentData = TrafficStats.getTotalRxBytes();
        long currentUpData = TrafficStats.getTotalTxBytes();
        long currentTimeStamp = System.currentTimeMillis();

        mPrevDownloadData = currentData;
        mPrevUploadData = currentUpData;
        mPrevDownloadTimeStamp = currentTimeStamp;
        mPrevUploadTimeStamp = currentTimeStamp;
    }

    /**
     * Watches the flash-state node. Only MODIFY events are handled; the node is re-read, and only
     * a real change is acted on. The state change is notified before the flash temperature, and a
     * non-numeric temperature reading counts as 0. Runs on the FileObserver's own thread, not on
     * mHandler.
     */
    private class FlashStateListener extends FileObserver {

        public FlashStateListener(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            if (event != FileObserver.MODIFY) {
                return;
            }
            boolean state = getFlashStateNode();
            if (mCurrentFlashState != state) {
                mAggregator.notifyForFlashStateChanged(state);
                mCurrentFlashState = state;
                String temp = ThermalManager.ThermalTempInfoHelper.getFlashTemp();
                int value = Utils.isNumber(temp) ? Integer.parseInt(temp) : 0;
                mCurrentFlashTemp = value;
                PowerKeeperManager.getInstance().getEventsAggregator()
                        .notifyForFlashTemperature(value);
            }
        }
    }

    /**
     * Keeps only the plug type; the other battery fields are ignored. Delivered through mHandler,
     * per registerListener.
     */
    private PowerKeeperInterface.BatteryStatusListener mBatteryStatusReceiver =
            new PowerKeeperInterface.BatteryStatusListener() {

                @Override
                public void onBatteryChanged(int status, int health, int present, int level,
                                             int plugType, int tempreture) {
                    mPlugType = plugType;
                }
            };

    /**
     * Audio recording is treated as a microphone state: any active recording configuration means
     * ON, an empty list means OFF. The grip sensor is only looked up here; the foreground and
     * screen messages register it. Video record state is registered with an explicit message code,
     * MSG_VIDEO_RECORD_STATE.
     */
    private void registerListener() {
        PowerKeeperInterface.BatteryChangedCallback batteryChangedCb =
                new PowerKeeperInterface.BatteryChangedCallback(mHandler, mBatteryStatusReceiver);
        PowerKeeperManager.getInstance().registerBatteryChangedListener(batteryChangedCb);
        final AudioManager audioManager = (AudioManager)
                PowerKeeperApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerAudioRecordingCallback(new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                String state = VALUE_ON;
                if (configs.size() == 0) {
                    state = VALUE_OFF;
                }
                if (!mMicroPhone.equals(state)) {
                    setMicroPhoneState(state);
                }
            }
        }, new Handler());
        mSensorManager = (SensorManager) PowerKeeperApplication.getContext().getSystemService(
                Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensorSubstanceHand = mSensorManager.getDefaultSensor(SENSOR_TYPE_HANDSENSOR);
        }
        mAggregator.registerForFloatSceneEvent(mHandler);
        mAggregator.registerSmartPowerScenarioIdChanged(mHandler);
        mAggregator.registerForCallState(mHandler);
        mAggregator.registerForForegroundInfo(mHandler);
        mAggregator.registerForScreenOff(mHandler, null);
        mAggregator.registerForScreenOn(mHandler, null);
        mAggregator.registerForOffHookCallState(mHandler);

        mAggregator.registerForVideoRecordState(mHandler, ScenarioHandler.MSG_VIDEO_RECORD_STATE);
    }

    /**
     * The package name is kept only while a window is floated; otherwise it returns to NULL.
     */
    private void setFloatWindow(FloatSceneObserver.FloatWindowState s) {
        mFloatWindow = s.getIsFloated() ? VALUE_ON : VALUE_OFF;
        mFloatPkn = s.getIsFloated() ? s.getPkgName() : VALUE_DEFAULT;
    }

    /**
     * Camera id "1" drives the front flag and "0" the back flag; other numeric ids change no lens
     * flag but still recompute the state. A non-numeric id makes Integer.parseInt throw. For
     * example, back camera unavailable while mCamera is ON gives state 1.
     */
    private CameraManager.AvailabilityCallback mAvailabilityCallback =
            new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(@NonNull String cameraId) {
                    if (1 == Integer.parseInt(cameraId)) {
                        mFrontCamera = VALUE_OFF;
                    } else if (Integer.parseInt(cameraId) == 0) {
                        mBackCamera = VALUE_OFF;
                    }
                    int cameraState = getCameraState();
                    if (cameraState == mCurrentCameraState) {
                        return;
                    }
                    mCurrentCameraState = cameraState;
                }

                @Override
                public void onCameraUnavailable(@NonNull String cameraId) {
                    if (1 == Integer.parseInt(cameraId)) {
                        mFrontCamera = VALUE_ON;
                    } else if (Integer.parseInt(cameraId) == 0) {
                        mBackCamera = VALUE_ON;
                    }
                    int cameraState = getCameraState();
                    if (cameraState == mCurrentCameraState) {
                        return;
                    }
                    mCurrentCameraState = cameraState;
                }
            };

    /**
     * Returns an eight-digit code where each digit below the leading 1 reflects one check. The
     * millions digit is set by a debug property. The lower digits are cleared for: style support
     * or its debug value being off, frame interpolation being off in both the global setting and
     * the property, the vpp property, and the two audio effects. All checks on gives 11111111; all
     * off gives 10000000.
     */
    public String getVideoToolStyle() {
        boolean fwEffect = Objects.equals(SystemProperties.get("ro.vendor.audio.fweffect", ""),
                "true");
        AudioEffectCenter aec = AudioEffectCenter.getInstance(PowerKeeperApplication.getContext());
        dolby.DolbyAudio dolbyAudio = new dolby.DolbyAudio(-1, 0);
        AudioManager audioManager = (AudioManager)
                PowerKeeperApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // each decimal digit holds one feature flag, cleared below when the feature is off
        int style = 10111111;
        if (SystemProperties.getBoolean("debug.media.video.ais", false)) {
            style += 1000000;
        }
        // With style support the digit stays only when the debug style value is nonzero. Without
        // support it is always cleared.
        if (SystemProperties.getBoolean("ro.vendor.media.video.style.support", false)) {
            if (SystemProperties.getInt("debug.media.video.style", 0) == 0) {
                style += -100000;
            }
        } else {
            FeatureParser.getBoolean("support_videobox_display_effect", false);
            style += -100000;
        }
        if (Settings.Global.getInt(PowerKeeperApplication.getContext().getContentResolver(),
                VB_SYSTEM_PROPERTIES_FRC_X7, 0) != 1 &&
                !SystemProperties.getBoolean("debug.media.video.frc ", false)) {
            style += -10000;
        }

        if (!SystemProperties.getBoolean("debug.media.video.vpp", false)) {
            style += -1000;
        }

        // The effect flag chooses where the audio states are read: the effect center's named
        // effects, or the audio object and the platform spatializer.
        if (fwEffect) {
            if (!aec.isEffectActive("dolby")) {
                style += -100;
            }
            if (!aec.isEffectActive("spatial")) {
                style += -10;
            }
        } else {
            if (!dolbyAudio.isEnabled()) {
                style += -100;
            }
            if (!audioManager.getSpatializer().isEnabled()) {
                style += -10;
            }
        }
        // The last digit comes from this spatial status regardless of which branch ran above.
        boolean spatialStatus = MiEffectUtils.getSpatialStatus();

        if (!spatialStatus) {
            style += -1;
        }

        return String.valueOf(style);
    }

    /**
     * Stores the first event value truncated to int. Failures are logged rather than thrown so the
     * sensor callback keeps running.
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                if (sensorEvent.sensor.getType() == SENSOR_TYPE_HANDSENSOR) {
                    mHandSensorState = (int) sensorEvent.values[0];
                }
            } catch (Exception e) {
                Log.e(TAG, "onSensorChanged: error cause :" + e);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Handles events on the collector thread. It holds the collector through a SoftReference and
     * calls get() for each message.
     */
    private static class ScenarioHandler extends Handler {
        public static final int MSG_VIDEO_RECORD_STATE = 0x1;
        public static final int MSG_START_INTERVALCHECK = 0x0F;
        public static final int MSG_CALL_STATE = -0x24;
        public static final int MSG_COMPOUND_SCENARIO_ID = -0x22;
        public static final int MSG_FLOAT_WINDOW_STATE = -0x1F;
        public static final int MSG_FOREGROUND_INFO = -0x9;
        public static final int MSG_SCREEN_OFF = -0x5;
        public static final int MSG_SCREEN_ON = -0x4;

        SoftReference<ScenarioCollectorUtils> mCollectorReference;

        public ScenarioHandler(@NonNull Looper looper, ScenarioCollectorUtils collector) {
            super(looper);
            mCollectorReference = new SoftReference<>(collector);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ScenarioCollectorUtils collector = mCollectorReference.get();
            switch (msg.what) {
                // Acts only when the foreground package actually changes. Compound checks restart
                // only when CollectorManager has collected compound scenarios. The grip sensor
                // then follows the launcher rule.
                case MSG_FOREGROUND_INFO: {
                    ForegroundInfo fg = (ForegroundInfo) msg.obj;
                    String pkg = fg.mForegroundPackageName;
                    if (!pkg.equals(collector.mCurForeGroundPkg)) {
                        collector.mCurForeGroundPkg = pkg;
                        if (!CollectorManager.getCollectedCompoundScenarios().isEmpty()) {
                            collector.onCScenarioStateVerify(1);
                        }
                        // The list is matched as a substring. Launcher packages stop the grip
                        // sensor; any other app starts it.
                        if (HAND_SENSOR_NOT_LISTEN_PKG.contains(pkg)) {
                            collector.setGripPostureSensorUnregister();
                        } else {
                            collector.setGripPostureSensorRegister();
                        }
                    }
                    break;
                }
                // Repeated screen-off messages are ignored by the state check. Turning off stops
                // the grip sensor and drops compound progress, including pending interval checks.
                case MSG_SCREEN_OFF: {
                    if (!collector.mScreenState.equals(VALUE_OFF)) {
                        collector.mScreenState = VALUE_OFF;
                        collector.setGripPostureSensorUnregister();
                        if (!CollectorManager.getCollectedCompoundScenarios().isEmpty()) {
                            collector.onResetCScenarioState();
                        }
                    }
                    break;
                }
                // Re-applies the launcher rule to the current foreground. When no foreground info
                // is available the sensor is left as it is.
                case MSG_SCREEN_ON:
                    if (!collector.mScreenState.equals(VALUE_ON)) {
                        collector.mScreenState = VALUE_ON;
                        ForegroundInfo fg = PowerKeeperManager.getInstance()
                                .getEventsAggregator().getForegroundInfo();
                        if (fg != null) {
                            if (fg.mForegroundPackageName != null
                                    && !HAND_SENSOR_NOT_LISTEN_PKG.contains(
                                    fg.mForegroundPackageName)) {
                                collector.setGripPostureSensorRegister();
                            } else {
                                collector.setGripPostureSensorUnregister();
                            }
                        }
                    }
                    break;
                // The boolean payload maps to ON/OFF; this state is read only by the "callInfo"
                // compound condition.
                case MSG_CALL_STATE: {
                    String state = (boolean) msg.obj ? VALUE_ON : VALUE_OFF;
                    if (!state.equals(collector.mOffHookCallState)) {
                        collector.mOffHookCallState = state;
                    }
                    break;
                }
                case MSG_COMPOUND_SCENARIO_ID:
                    collector.setSmartScenario((Long) msg.obj);
                    break;
                case MSG_FLOAT_WINDOW_STATE:
                    collector.setFloatWindow((FloatSceneObserver.FloatWindowState) msg.obj);
                    break;
                // Only 4 (on) and 3 (off) change the recording flag; any other value leaves it as
                // it was.
                case MSG_VIDEO_RECORD_STATE: {
                    int state = (int) msg.obj;
                    if (state == 4) {
                        collector.setRecordState(VALUE_ON);
                    } else if (state == 3) {
                        collector.setRecordState(VALUE_OFF);
                    }
                    break;
                }
                // The payload is the stage just finished, so the next stage is payload + 1: 1
                // leads to 2 and 2 leads to 3. Stage 3 posts no further check.
                case MSG_START_INTERVALCHECK: {
                    if (msg.obj != null) {
                        collector.onCScenarioStateVerify((int) msg.obj + 1);
                    }
                } break;
            }
        }
    }
}
