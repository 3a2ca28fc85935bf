/*
 * Estimates remaining battery time from measured power and applies staged power-saving settings as
 * the level falls, all on this one Handler. While discharging, mBScenesRunnable samples current
 * times voltage every 20 s, writes each window's average power to battery nodes, reads back the
 * remaining time, and smooths it before publishing scaled system properties. mAScenesRunnable
 * learns a power per foreground package in mGeneralScenes and reuses it when that package returns.
 * Level, charging, mode, foreground and call events arrive as messages. Settings changed by the
 * policy keep their prior values in System settings until they are restored on charge.
 */
package com.miui.powerkeeper.statemachine;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.audiofx.MiSound;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;
import android.view.IWindowManager;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import dolby.DolbyAudio;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.BLUtils;
import com.miui.powerkeeper.batterylife.BatteryData;
import com.miui.powerkeeper.batterylife.data.BatteryLife;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.perfengine.PerfLockManager;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.PowerLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import miui.os.Build;
import miui.process.ForegroundInfo;
import miui.process.ProcessConfig;
import miui.process.ProcessManager;
import miui.util.IMiCharge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance is built through init and reached through getInstance. Mutable state is read
 * and written from handleMessage and from runnables posted to this handler. The exceptions are the
 * static cloud callbacks, which change config fields directly rather than through a message.
 */
public class DynamicTurboPowerHandler extends Handler {

    private static final String TAG = "DynamicTurboPowerHandler";
    /**
     * Read once at construction. It gates only the verbose Slog and Log lines; writeLocalLog
     * always records into mLocalLog for dump.
     */
    private final boolean DBG_POWER = Log.isLoggable("power.dynamic",3);

    private static final String CLOUD_DYNAMIC_TURBO_POWER = "dynamic_turbo_power";
    private static final String PATH_GET_LEARN_POWER = "sys/class/qcom-battery/get_learn_power";
    private static final String PATH_GET_LEARN_POWER_B = "sys/class/qcom-battery/get_learn_power_b";
    private static final String PATH_FLIP_GET_LEARN_POWER = "sys/class/qcom-battery/fg2_get_learn_power";
    private static final String PATH_FLIP_GET_LEARN_POWER_B = "sys/class/qcom-battery/fg2_stop_learn_b";

    /**
     * Names passed to IMiCharge.getMiChargePath and setMiChargePath in place of the sysfs files
     * when mIsMiChargeOn is set. Each one pairs with the PATH_ constant of the same suffix.
     */
    private static final String MICHARGE_PATH_GET_LEARN_POWER = "get_learn_power";
    private static final String MICHARGE_PATH_GET_LEARN_POWER_B = "learn_power_b";
    private static final String MICHARGE_PATH_FLIP_GET_LEARN_POWER = "";
    private static final String MICHARGE_PATH_FLIP_GET_LEARN_POWER_B = "";

    /**
     * Keys in SimpleSettings.Misc under which the five-slot JSON histories of all-day and standby
     * power are stored.
     */
    private static final String KEY_ALL_DAY_POWER_STATE = "key_all_day_power";
    private static final String KEY_STANDBY_POWER_STATE = "key_Standby_power";
    /**
     * Message codes for handleMessage: a config reload, the delayed read-back after an all-day
     * power write, and the delayed read-back after a per-package power write. EventsAggregator
     * codes share the same switch, so these values must not collide with them.
     */
    private final int MSG_CONFIG_UPDATE = 1;
    private final int MSG_TIMEDELAY_B = 2;
    private final int MSG_TIMEDELAY_A = 3;
    /**
     * Level when charging starts and when it stops, both set in allScenePowerStatistics.
     * MSG_TIMEDELAY_B checks their difference once and then zeroes both.
     */
    private int mBeforeBatteryLevel;
    private int mAfterBatteryLevel;
    /**
     * True only when IMiCharge exists and reports a non-empty is_support_mca path. It chooses
     * MiCharge paths over sysfs files for every later read and write.
     */
    private boolean mIsMiChargeOn=false;
    private static IMiCharge mMiCharge = null;
    /**
     * Last work type sent by SocperfHint, kept so that a repeat of the same type sends nothing.
     */
    private static int mLastType = 0;

    private class IntentReceiver extends BroadcastReceiver {
        private IntentReceiver() {
        }

        /**
         * State 2 leaves sleep and state 1 enters it. Other values, including the -1 default for a
         * missing extra, fall through untouched. Both branches first remove mAScenesRunnable,
         * which halts per-package sampling until postDelayedAScenesRunnable runs again. The whole
         * method is ignored while mIsNVT is false, which allScenePowerStatistics sets on charge.
         */
        private void dealSleepModeChanged(int state) {
            if(!mIsNVT) return;

            if (state == 2) {
                removeCallbacks(mAScenesRunnable);
                writeLocalLog("-------------------STATE_EXIT_SLEEP---------");
                // B learning is started at once and again 2 s later through startBRunnable.
                mEnergyLearning.setStart_B();

                Runnable startBRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mEnergyLearning.setStart_B();
                    }
                };
                removeCallbacks(startBRunnable);
                postDelayed(startBRunnable,2000);
            } else if (state == 1) {
                removeCallbacks(mAScenesRunnable);
                writeLocalLog("--------------------STATE_ENTER_SLEEP---------");
                // Stops B learning now; the learned standby power is read 2 s later.
                mEnergyLearning.setReport_B();
                Runnable standbyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int standbyPower = mEnergyLearning.getPReal_B();
                        writeLocalLog("StandbyPower = " + standbyPower);
                        // The history is reloaded from settings before the new reading is added,
                        // so the stored copy, not the in-memory list, is the source. At five
                        // entries the oldest is dropped first, which keeps at most five.
                        mPowerRealStandby = readStandbyFromDb();
                        if (mPowerRealStandby.size() == 5) {
                            mPowerRealStandby.remove(0);
                        }
                        mPowerRealStandby.add(standbyPower);
                        writeStandbyToDb(mPowerRealStandby);
                        // Feeds the updated standby average back into the battery node and rereads
                        // the time.
                        setStandbyPowerToEndTime();
                    }
                };
                removeCallbacks(standbyRunnable);
                postDelayed(standbyRunnable,2000);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if(intent != null) {
                action = intent.getAction();
            }
            if ("com.miui.powerkeeper_sleep_changed".equals(action)) {
                dealSleepModeChanged(intent.getIntExtra("state", -1));
            }
        }
    }

    private static final String PATH_START_LEARN = "sys/class/qcom-battery/start_learn";
    private static final String PATH_STOP_LEARN = "sys/class/qcom-battery/stop_learn";
    private static final String PATH_START_LEARN_B = "sys/class/qcom-battery/start_learn_b";
    private static final String PATH_STOP_LEARN_B = "sys/class/qcom-battery/stop_learn_b";
    private static final String PATH_FLIP_START_LEARN = "sys/class/qcom-battery/fg2_start_learn";
    private static final String PATH_FLIP_STOP_LEARN = "sys/class/qcom-battery/fg2_stop_learn";
    private static final String PATH_FLIP_START_LEARN_B = "sys/class/qcom-battery/fg2_set_learn_power_b";
    private static final String PATH_FLIP_STOP_LEARN_B = "sys/class/qcom-battery/fg2_stop_learn_b";

    private static final String MICHARGE_PATH_START_LEARN = "start_learning";
    private static final String MICHARGE_PATH_STOP_LEARN = "stop_learning";
    private static final String MICHARGE_PATH_START_LEARN_B = "start_learn_b";
    private static final String MICHARGE_PATH_STOP_LEARN_B = "stop_learn_b";
    private static final String MICHARGE_PATH_FLIP_START_LEARN = "";
    private static final String MICHARGE_PATH_FLIP_STOP_LEARN = "";
    private static final String MICHARGE_PATH_FLIP_START_LEARN_B = "";
    private static final String MICHARGE_PATH_FLIP_STOP_LEARN_B = "";

    private static final String PATH_SET_LEARN_POWER = "sys/class/qcom-battery/set_learn_power";
    private static final String PATH_FLIP_SET_LEARN_POWER = "sys/class/qcom-battery/fg2_set_learn_power";

    private static final String MICHARGE_PATH_SET_LEARN_POWER = "set_learn_power";
    private static final String MICHARGE_PATH_FLIP_SET_LEARN_POWER = "";

    private static final String PATH_GET_DESIGN_CAPACITY = "sys/class/qcom-battery/fg1_design_capacity";
    private static final String MICHARGE_PATH_GET_DESIGN_CAPACITY = "fg1_design_capacity";
    private static final String PATH_FLIP_GET_DESIGN_CAPACITY = "sys/class/qcom-battery/fg2_design_capacity";
    private static final String MICHARGE_PATH_FLIP_GET_DESIGN_CAPACITY = "fg2_design_capacity";

    private static final String PATH_GET_REMAINING_CAPACITY = "sys/class/qcom-battery/fg1_rm";
    private static final String MICHARGE_PATH_GET_REMAINING_CAPACITY = "";
    private static final String PATH_FLIP_GET_REMAINING_CAPACITY = "sys/class/qcom-battery/fg2_rm";
    private static final String MICHARGE_PATH_FLIP_GET_REMAINING_CAPACITY = "";

    private static final String PATH_FLIP_POWER = "sys/class/qcom-battery/fg2_constant_power";
    private static final String PATH_BASE_POWER = "sys/class/qcom-battery/constant_power";
    private static final String PATH_BASE_CURRENT_VOLTAGE = "sys/class/qcom-battery/fg1_vol";
    private static final String PATH_BASE_AVERAGE = "sys/class/qcom-battery/average_current";
    private static final String PATH_FLIP_CURRENT_VOLTAGE = "sys/class/qcom-battery/fg2_vol";
    private static final String PATH_FLIP_AVERAGE = "sys/class/qcom-battery/fg2_average_current";
    private static final String PATH_BASE_REMAINING_TIME = "sys/class/qcom-battery/remaining_time";
    private static final String PATH_FLIP_REMAINING_TIME = "sys/class/qcom-battery/fg2_remaining_time";

    private static final String MICHARGE_PATH_FLIP_POWER = "";
    private static final String MICHARGE_PATH_BASE_POWER = "constant_power";
    private static final String MICHARGE_PATH_BASE_CURRENT_VOLTAGE = "";
    private static final String MICHARGE_PATH_BASE_AVERAGE = "average_current";
    private static final String MICHARGE_PATH_FLIP_CURRENT_VOLTAGE = "";
    private static final String MICHARGE_PATH_FLIP_AVERAGE = "";
    private static final String MICHARGE_PATH_BASE_REMAINING_TIME = "remaining_time";
    private static final String MICHARGE_PATH_FLIP_REMAINING_TIME = "";

    /**
     * Start delays used by postDelayedAScenesRunnable. SLEEP_SECONDS is the screen timeout forced
     * by closeSleepSecondsMode at mThirdStage.
     */
    private static final int DELAY_TIME_SET_START = 10*1000;
    private static final int DELAY_TIME_SET_SECOND_START = 12*1000;
    private static final int SLEEP_SECONDS = 15;
    private static final int VENDOR_SAVING_CLASSIFICATION_POWER_HINT_ID = 0x15f1;
    /**
     * Scene kinds passed to onForeSceneChange.
     */
    private static final int FLAG_A_SCENE_NORMAL = 1;
    private static final int FLAG_A_SCENE_SATELLITE = 2;
    /**
     * Base step subtracted from the per-package estimate at each correction in mAScenePowerToTime.
     */
    private static final int A_SCENE_TIME_WINDOW = 5;
    /**
     * System properties: the fuel gauge flag written by isSupportNVT, four battery-life estimates
     * written by writeTimeToSettings, the per-package estimate written by mAScenePowerToTime, and
     * the satellite estimate written by setSatelliteTime.
     */
    private static final String POWER_FUEL_GAUGE = "persist.sys.power.fuel.gauge";
    private static final String COMPREHENSIVE_BATTERY_LIFE = "persist.sys.power.comp.bat.life";
    private static final String PERFORMANCE_BATTERY_LIFE = "persist.sys.power.performance.bat.life";
    private static final String NORMAL_SAVE_BATTERY_LIFE = "persist.sys.power.normal.save.bat.life";
    private static final String ULTIMATE_SAVE_BATTERY_LIFE = "persist.sys.power.ultimate.save.bat.life";
    private static final String SCENE_BATTERY_LIFE = "persist.sys.power.scene.bat.life";
    private static final String SATELLITE_SAVE_BATTERY_LIFE = "persist.sys.power.satellite.bat.life";
    /**
     * Voltage used by getBatteryLifePower to turn a capacity into a power.
     */
    private static final double DEFAULT_AVERAGE_VOLTAGE = 3.8;
    private static final int WINDOW_ANIMATION_SCALE_SELECTOR = 0;
    private static final int TRANSITION_ANIMATION_SCALE_SELECTOR = 1;

    /**
     * Most low_power and lower_power keys hold the user's value saved before a policy change, with
     * -1 meaning nothing is saved. The two audio keys and the Dolby key are 1/-1 applied markers
     * instead, and the sync key is a 1/0 marker. The remaining keys are the live settings that the
     * policy changes.
     */
    private static final String SETTING_AUTO_UPDATE = "auto_update";
    private static final String LOW_POWER_AUTO_UPDATE_ENABLE = "lower_power_auto_update_enable";
    private static final String LOW_POWER_FINGER_AOD_ENABLE = "low_power_finger_aod_enable";
    private static final String LOW_POWER_AUTO_DOWNLOAD_ENABLE = "lower_power_auto_download_enable";
    private static final String LOW_POWER_LOWER_AUDIO_ENABLE = "low_power_lower_audio_enable";
    private static final String LOW_POWER_LIMIT_MAX_AUDIO_ENABLE = "low_power_limit_max_audio_enable";
    private static final String LOW_POWER_LOWER_DOLBY_AUDIO_ENABLE = "low_power_lower_dolby_audio_enable";
    private static final String SETTING_AUTO_DOWNLOAD = "auto_download";
    private static final String LOW_POWER_IS_5G_ENABLE = "low_power_is_5G_enable";
    private static final String SETTING_FIVEG_ENABLED = "fiveg_user_enable";
    private static final String SETTING_ICON_AOD_SHOW = "gxzw_icon_aod_show_enable";
    private static final String SETTING_SOUND_DIALER = "dtmf_tone";
    private static final String LOW_POWER_SOUND_SCREENSHOT_ENABLE = "low_power_sound_screenshot_enable";
    private static final String LOW_POWER_SOUND_CLICK_ENABLE = "low_power_sound_click_enable";
    private static final String LOW_POWER_SOUND_LOCK_ENABLE = "low_power_sound_lock_enable";
    private static final String LOW_POWER_SOUND_DIALER_ENABLE = "low_power_sound_dialer_enable";
    private static final String SETTING_SOUND_SCREENSHOT = "has_screenshot_sound";
    private static final String SETTING_SOUND_CLICK = "sound_effects_enabled";
    private static final String SETTING_SOUND_LOCK = "lockscreen_sounds_enabled";
    private static final String SETTING_AOD_MODE = "aod_mode";
    private static final String LOW_POWER_AOD_ENABLE = "lower_power_aod_enable";
    private static final String SETTING_SOUND_DELETE = "delete_sound_effect";
    private static final String LOW_POWER_SOUND_DELETE_ENABLE = "low_power_sound_delete_enable";
    private static final String LOW_POWER_WAKEUP_PICKUP = "low_power_wakeup_pickup_enable";
    private static final String LOW_POWER_LOCATION_ENABLE = "low_power_location_enable";
    private static final String LOW_POWER_SYNCHRONIZE_ENABLE = "low_power_synchronize_enable";
    private static final String LOW_POWER_SLEEP_SECONDS_ENABLE = "lower_power_sleep_seconds_enable";
    private static final String LOW_POWER_HAPTIC_FEED_BACK_ENABLE = "lower_power_haptic_feed_back_enable";
    private static final String SETTING_HAPTIC_FEED_BACK = "haptic_feedback_enabled";
    private static final String LOW_POWER_LIGHT_PULSE_ENABLE = "lower_power_light_pulse_enable";
    /**
     * Values of fiveg_switch_visible read by isSupportFiveGEnabled.
     */
    private static final int FIVEG_SWITCH_UNSETTED = -1;
    private static final int FIVEG_SWITCH_INVISIBLE = 0;
    private static final int FIVEG_SWITCH_VISIBLE = 1;
    private static final String SETTING_FIVEG_SWITCH_VISIBLE = "fiveg_switch_visible";
    private static final int FIVEG_ENABLED_SETTING_ON = 1;
    /**
     * Set from the cloud fucSwitch and false until a config is parsed. Every policy and learning
     * entry point returns early while it is false.
     */
    private static boolean mIsFeatureOn=false;
    private boolean mThermalConfig;
    private boolean mDisplayIdle;
    private boolean mFiveG;
    private boolean mLowSound;
    private boolean mSystemTuning;
    private boolean mIsPerfHind = false;
    /**
     * Starts from PowerKeeperManager.isCharging() and is flipped by the charging event, so true
     * means charging here. allScenePowerStatistics ends sampling in that state.
     */
    private boolean mOnBattery = true;
    private boolean mAScenesStatus;
    private boolean mThermal;
    private boolean mDisplay;
    private boolean mNeedRelease;
    private boolean mDisabled = false;
    /**
     * Static and true until the constructor probes the battery vendor. allScenePowerStatistics
     * clears it on charge and reprobes on unplug. Every sampling runnable returns early while it
     * is false.
     */
    private static boolean mIsNVT=true;
    private boolean mSystemSetting;
    /**
     * Histories of at most five all-day and five standby average powers. They are mirrored to
     * SimpleSettings by writeAllDayToDb and writeStandbyToDb and reloaded from there before use.
     */
    private static List<Integer> mPowerRealB=new ArrayList<>();
    private static List<Integer> mPowerRealStandby=new ArrayList<>();
    private double mLastBatteryTime;
    private boolean mIsFeature32V;
    private boolean mIsFeatureFlip;
    private boolean mIsFeatureBatteryLife;
    private int mSatelliteTime;
    /**
     * Delay before the first per-package sample after a foreground change. It defaults to 110 s
     * and can be overridden by a_scenes_post_delay.
     */
    private int mAStartPostDelay = 110*1000;
    private Context mContext;
    private final IWindowManager mWindowManager;
    private batteryInfo mBatteryInfo;
    private Runnable mBScenesRunnable;
    private Runnable mSetStartRunnable;
    private Runnable mSetSecondStartRunnable;
    private Runnable mAScenesRunnable;
    private static CloudObserver mCloudObserver;
    private static DynamicTurboPowerHandler sInstance;
    private ForegroundInfo mForegroundInfo = null;
    private IntentReceiver mIntentReceiver = null;
    private static String mLastForegroundPackageName;
    private static String mForegroundPackageName;
    /**
     * Static map from foreground package name to the powers learned while that package was on
     * screen. mStopAScenesSelfLearn appends to it, and updateLearnAScenes collapses five or more
     * entries to their average. 256 is only the starting capacity.
     */
    private static ArrayMap<String, List<Integer>> mGeneralScenes=new ArrayMap<>(256);
    private static ArrayMap<Integer, String> mTopFive=new ArrayMap<>(5);
    private energyLearning mEnergyLearning;
    private int mPowerMode = 2;
    /**
     * mPostDelay is the period of mBScenesRunnable and its first delay; mAPostDelay is the period
     * of mAScenesRunnable. Both are 20 s.
     */
    private int mPostDelay = 20*1000;
    private int mAPostDelay = 20*1000;
    /**
     * A package needs this many learned powers before updateLearnAScenes averages them; with
     * fewer, its first entry is used.
     */
    private int mAccumulateSize = 5;
    private int mCurrentLevel;
    /**
     * Per-package sample count since the last foreground change. It drives the 3, 6 and 15
     * checkpoints of the learning methods.
     */
    private int mCount;
    /**
     * Index of the next all-day sample. It starts at 1 so that sample number B_SCENE_COUNT_WINDOW
     * closes the first window.
     */
    private int mB_Count = 1;
    /**
     * Number of closed all-day windows and the running sum of their averages. The sum is divided
     * out when charging starts.
     */
    private int mAll_Count = 0;
    private int mAveragePower = 0;
    private int mBAveragePower = 0;
    private int mAllAveragePower = 0;
    private int mActualPower = 0;
    private int mLastActualPower = 0;
    /**
     * mTime is the last remaining time read for the per-package path, and mLastTime is the value
     * last published for it. mAllTime is the smoothed all-day estimate that
     * proofreadBPowerToEndTime publishes.
     */
    private int mTime = 0;
    private int mAllTime = 0;
    private int mStandbyTime = 0;
    private int mLastTime = 0;
    private int mEstimatePower = 0;
    /**
     * Samples per all-day average and the step subtracted from mAllTime at each correction.
     * allScenePowerStatistics and the level handler shrink them at levels 10 and 2.
     */
    private int B_SCENE_COUNT_WINDOW = 30;
    private int B_SCENE_TIME_WINDOW = 10;
    /**
     * Battery levels at or below which applyLowPowerPolicy acts. mFirstStage covers thermal,
     * tuning, sync and audio; mThirdStage adds the heavier settings and app clearing. All of them
     * come from cloud config.
     */
    private int mFirstStage = 30;
    private int mSecondStage = 20;
    private int mThirdStage = 5;
    private AudioManager mAudioManager;
    private MiSound mMiSound;
    private DolbyAudio mDolbyAudio;

    /**
     * Multipliers applied to mAllTime for the four published battery-life properties. The float
     * literals widen to doubles slightly off the written decimals; for example, 0.95f is about
     * 0.94999999. This matters because writeTimeToSettings truncates.
     */
    private double NORMAL_MODULUS = 1;
    private double PERFORMANCE_MODULUS = 0.95f;
    private double NORMAL_SAVE_MODULUS = 1.13f;
    private double ULTIMATE_SAVE_MODULUS = 2.73f;

    /**
     * All-day power used before any config is parsed; a parsed config without dayAveragePower sets
     * 1160 instead. It seeds the estimates and bounds accepted samples to ±20%.
     */
    private int mAllDayAveragePower=2200;
    private int mSatelliteAveragePower=3500;
    /**
     * True only during an off-hook call with satellite_state on while not charging. It switches
     * mAScenesRunnable to the satellite learner.
     */
    private boolean mIsInCall=false;

    /**
     * Passed unchanged to PerfLockManager.perfLockAcquire by systemTuning.
     */
    private static int[] mArgs = {1095057408, 6, 1095057664, 6, 1095057920, 6, 1095057408, 50, 1095057664, 50, 1095041536, 50, 1086816256, 800};
    /**
     * Filled by qtiPerformance through reflection. mPerfHint stays null and mIsPerfHind stays
     * false if the class or method is missing.
     */
    private Class<?> sPerfClass = null;
    private Object performance = null;
    private Method mPerfHint = null;
    /**
     * Ring buffer holding the last 256 messages from writeLocalLog, printed by dump.
     */
    private LocalLog mLocalLog = new LocalLog(256);
    /**
     * The first call builds the single instance with its context and looper; later calls return
     * that instance and ignore their arguments. The static synchronized modifier and the inner
     * block both lock the class object.
     */
    public static synchronized DynamicTurboPowerHandler init(Context context, Looper looper) {
        DynamicTurboPowerHandler dynamicTurboPowerHandler;
        synchronized (DynamicTurboPowerHandler.class) {
            if (sInstance == null) {
                sInstance = new DynamicTurboPowerHandler(context, looper);
            }
            dynamicTurboPowerHandler = sInstance;
        }
        return dynamicTurboPowerHandler;
    }

    /**
     * Returns null until init has run.
     */
    static DynamicTurboPowerHandler getInstance() {
        return sInstance;
    }

    /**
     * The runnable fields are created in instance initializer blocks. Java runs those right after
     * super(looper) and before this body, so allScenePowerStatistics below finds them set.
     * registerCloudObserver must run before updateConfig, which dereferences mCloudObserver.
     */
    private DynamicTurboPowerHandler(Context context, Looper looper) {
        super(looper);
        Log.i(TAG, "DynamicTurboPowerHandler constructive");
        mContext = context;
        mWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        initMiCharge();
        mBatteryInfo = new batteryInfo();
        mEnergyLearning = new energyLearning();
        // Starting level for the one-step-down check in the battery level handler.
        mCurrentLevel =((BatteryManager)context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        mOnBattery = PowerKeeperManager.getInstance().isCharging();
        writeLocalLog("mCurrentLevel = " + mCurrentLevel + " mOnBattery = " + mOnBattery);
        final EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            mForegroundInfo = eventsAggregator.getForegroundInfo();
            // Registers this handler for foreground, power mode, level, charging and off-hook
            // events. enable repeats this list and unregisterReceiver undoes it, so the three must
            // stay in step.
            eventsAggregator.registerForForegroundInfo(this);
            eventsAggregator.registerPowerModeListener(this);
            eventsAggregator.registerBatteryLevelListener(this);
            eventsAggregator.registerForCharging(this);
            eventsAggregator.registerForOffHookCallState(this);
        }
        registerCloudObserver();
        mIntentReceiver = new IntentReceiver();
        // Only this app's sleep-mode controllers send the sleep change.
        mContext.registerReceiver(mIntentReceiver, new IntentFilter("com.miui.powerkeeper_sleep_changed"),
                Context.RECEIVER_NOT_EXPORTED);
        qtiPerformance();
        updateConfig();
        // Undoes any policy values still saved in settings from an earlier run, provided the
        // config just loaded has the feature on.
        restoreLowPowerPolicy();
        // Clears the static mIsNVT when the vendor probe fails, before allScenePowerStatistics
        // decides whether to sample.
        isNVTCloseStatistics();
        allScenePowerStatistics();
        setSatelliteTime(mSatelliteAveragePower,mCurrentLevel);
    }

    /**
     * Sends the saving hint through the reflected perfHint only when three things hold: the
     * feature is on, reflection succeeded, and the type differs from mLastType. mLastType is
     * updated before the call, so a failed invoke is not retried for the same type.
     */
    private void SocperfHint(int workType) {
        if(!DynamicTurboPowerHandler.mIsFeatureOn) return;
        if(!mIsPerfHind) return;
        if(mLastType == workType) return;
        mLastType = workType;
        try {
            mPerfHint.invoke(performance, VENDOR_SAVING_CLASSIFICATION_POWER_HINT_ID, null, -1, workType);
            writeLocalLog("workType = " + workType + "  saving mPerfHint.invoke true");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Dynamic perfHint e:" + e.getMessage());
        } catch (Exception e2) {
            Log.e(TAG, "Dynamic perfHint e:" + e2.getMessage());
        }
    }

    /**
     * Handles both sides of a charging change. With mOnBattery true it stops all sampling and
     * records the level. If more than five windows closed, it averages them and adds the result to
     * the all-day history when it lies strictly within ±20% of mAllDayAveragePower (1760 to 2640
     * for 2200). Otherwise it reprobes the vendor, resets every counter, sizes the windows by
     * level, and restarts both samplers and the time estimate.
     */
    private void allScenePowerStatistics() {
        if(mOnBattery) {
            mIsNVT=false;
            mBeforeBatteryLevel = mCurrentLevel;
            removeAScenesRunnable();
            removeCallbacks(mBScenesRunnable);
            writeLocalLog("mAll_Count is " + mAll_Count);
            if (mAll_Count > 5) {
                if(mIsFeatureBatteryLife){
                    // With battery life data enabled, the average comes from getBatteryLifePower,
                    // which returns 0 when nothing fits. A 0 then fails the ±20% test and is not
                    // stored.
                    mAllAveragePower =  getBatteryLifePower();
                }else{
                    mAllAveragePower = mAllAveragePower / mAll_Count;
                }
                if (mAllAveragePower > mAllDayAveragePower * 0.8 && mAllAveragePower < mAllDayAveragePower * 1.2) {
                    // The oldest entry is dropped at five, so the list stays a rolling window of
                    // five.
                    if (mPowerRealB.size() == 5) {
                        mPowerRealB.remove(0);
                    }
                    mPowerRealB.add(mAllAveragePower);
                    writeAllDayToDb(mPowerRealB);
                }

            }
            mLastBatteryTime = mAllTime;
        }else {
            mIsNVT = isSupportNVT();
            mAfterBatteryLevel= mCurrentLevel;
            mB_Count = 1;
            mAllTime = 0;
            mBAveragePower = 0;
            mAll_Count = 0;
            mAllAveragePower = 0;
            mCount = 0;
            mAveragePower = 0;
            // Level 3 to 10 gives 15 samples per window (5 minutes at 20 s) and step 5. Level 2 or
            // below gives 3 samples and step 10. Anything higher gives 30 samples and step 10.
            if (mCurrentLevel <= 10 && mCurrentLevel  > 2) {
                B_SCENE_COUNT_WINDOW = 15;
                B_SCENE_TIME_WINDOW = 5;
            } else if (mCurrentLevel <= 2) {
                B_SCENE_COUNT_WINDOW = 3;
                B_SCENE_TIME_WINDOW = 10;
            } else {
                B_SCENE_COUNT_WINDOW = 30;
                B_SCENE_TIME_WINDOW = 10;
            }
            postDelayed(mBScenesRunnable,mPostDelay);
            postDelayedAScenesRunnable();
            // Publishes a first remaining time from the stored history before the first window
            // closes.
            allSceneTimeCorrection();
        }
    }

    /**
     * Averages the stored all-day powers with mAllDayAveragePower counted as one more sample. For
     * example, stored 2000 and 2400 with a default of 2200 give (4400+2200)/3 = 2200. An empty
     * history, or a result of zero, falls back to the default. It also replaces the static
     * mPowerRealB with the stored copy.
     */
    private void allSceneTimeCorrection(){
        mPowerRealB = readAllDayFromDb();
        int allDayAverage = 0;
        if(!mPowerRealB.isEmpty()){
            for(int i = 0; i < mPowerRealB.size(); i++){
                allDayAverage += mPowerRealB.get(i);
            }
            allDayAverage = (allDayAverage + mAllDayAveragePower) / (mPowerRealB.size() + 1);
            writeLocalLog("allSceneTimeCorrection averyPower =  "+allDayAverage);
        }
        allDayAverage = allDayAverage == 0 ? mAllDayAveragePower : allDayAverage;
        allSceneTimeRetry(allDayAverage);
    }

    /**
     * Writes the power to the battery power node now and reads the remaining time 1.5 s later in
     * MSG_TIMEDELAY_B. That handler passes the same power on to proofreadBPowerToEndTime.
     */
    private void allSceneTimeRetry(int allDayAverage){
        writeLocalLog("allSceneTimeRetry power =  " + allDayAverage);
        mEnergyLearning.setPowerToEnd(allDayAverage);
        sendMessageDelayed(obtainMessage(MSG_TIMEDELAY_B, Integer.valueOf(allDayAverage)), 1500);
    }

    /**
     * Two nested thresholds. At or below mFirstStage it turns on thermal config and the perf lock,
     * each once, and in mode 3 also turns off sync, auto update and auto download. At or below
     * mThirdStage, in mode 4 with system_setting, it also switches off location and the display
     * and sound extras, then kills apps and limits top volume. Each close step saves the user's
     * value first so restoreLowPowerPolicy can put it back.
     */
    private void applyLowPowerPolicy(int currentLevel) {
        if(!mIsFeatureOn) return;
        writeLocalLog("applyLowPowerPolicy :");
        if (currentLevel <= mFirstStage) {
            if (mThermal == false) {
                alterThermalConfig(1);
            }
            // systemTuning toggles, so it is called only while no lock is held; calling it with
            // mNeedRelease true would release the lock instead.
            if (mNeedRelease == false) {
                systemTuning();
            }
            if(mPowerMode == 3) {
                setSynchronizeStatus(mContext,false);
                closeAutoUpdateMode(mContext);
                closeAutoDownloadMode(mContext);
            }
            lowerAudio(true);
        }
        if (currentLevel <= mThirdStage) {
            if(mSystemSetting && mPowerMode == 4) {
                setGpsStatus(mContext,false);
                closeFingerAodMode(mContext);
                closeSoundMode(mContext);
                closePickupWakeupMode(mContext);
                closeTapVibrateMode(mContext);
                closeLightPulseMode(mContext);
                closeAodMode(mContext);
                closeFiveGMode(mContext);
                closeSleepSecondsMode(mContext);
            }
            // Runs on every qualifying one-level drop at or below mThirdStage, not just once.
            clearApp();
            limitTopAudio(true);
        }
    }

    /**
     * Kills processes through ProcessManager with ProcessConfig(15) and a whitelist of active
     * packages from the active controller; a null whitelist leaves none set. The kill is wrapped
     * in a try, so a failure there still lets clearUnactiveApps run.
     */
    private void clearApp() {
        ProcessConfig config = new ProcessConfig(15);
        List<String> whiteList = PowerKeeperManager.getInstance().getActiveController().getActivePkgList(mContext, 3);
        if (whiteList != null) {
            config.setWhiteList(whiteList);
        }
        PowerLog.recordKey("AutoLockOffClean in sleep " + (whiteList == null ? "" : whiteList.toString()));
        if (DBG_POWER) Slog.d(TAG, "clearApp whiteList=" + whiteList);
        try {
            writeLocalLog("clearApp true");
            ProcessManager.kill(config);
        } catch (Exception e) {
            Slog.e(TAG, "clearApp", e);
        }
        PowerStateMachine.clearUnactiveApps(mContext);
    }

    /**
     * Unlike the other close methods, this one saves the prior value and switches AOD off in a
     * single step. It acts only when nothing is saved yet and AOD is not already 0. A missing
     * Secure value reads as -1.
     */
    private void closeAodMode(Context context) {
        int aodEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_AOD_ENABLE,-1);
        int aodEnableCurrent = Settings.Secure.getInt(context.getContentResolver(),SETTING_AOD_MODE,-1);
        if(aodEnableSaved == -1 && aodEnableCurrent != 0) {
            Settings.System.putInt(context.getContentResolver(), LOW_POWER_AOD_ENABLE, aodEnableCurrent);
            Settings.Secure.putInt(context.getContentResolver(),SETTING_AOD_MODE,0);
            writeLocalLog("Aod Mode status: false");
        }
    }

    /**
     * Saves the current value only if nothing is saved yet, so repeated drops keep the user's
     * original. The default of 1 treats a missing setting as on. It then writes 0 unless the
     * setting is already off; openAutoDownloadMode writes the saved value back and resets the
     * marker to -1.
     */
    private void closeAutoDownloadMode(Context context) {
        int autoDownloadEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_AUTO_DOWNLOAD_ENABLE,-1);
        int autoDownloadEnableCurrent = Settings.Secure.getInt(context.getContentResolver(),SETTING_AUTO_DOWNLOAD,1);
        if(autoDownloadEnableSaved == -1)  Settings.System.putInt(context.getContentResolver(),LOW_POWER_AUTO_DOWNLOAD_ENABLE,autoDownloadEnableCurrent);
        if(autoDownloadEnableCurrent != 0) {
            Settings.Secure.putInt(context.getContentResolver(),SETTING_AUTO_DOWNLOAD,0);
            writeLocalLog("Auto Download status: false");
        }
    }

    /**
     * Same save-once-then-off pattern as closeAutoDownloadMode, applied to auto_update.
     */
    private void closeAutoUpdateMode(Context context) {
        int autoUpdateEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_AUTO_UPDATE_ENABLE,-1);
        int autoUpdateEnableCurrent = Settings.Secure.getInt(context.getContentResolver(),SETTING_AUTO_UPDATE,1);
        if(autoUpdateEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_AUTO_UPDATE_ENABLE,autoUpdateEnableCurrent);
        if(autoUpdateEnableCurrent != 0) {
            Settings.Secure.putInt(context.getContentResolver(),SETTING_AUTO_UPDATE,0);
            writeLocalLog("Auto Update status: false");
        }
    }

    /**
     * Skipped without DAX support or when already applied (marker 1). It switches the DolbyAudio
     * effect off, turns MiSound on, and sets the video tool parameter to 0, then sets the marker.
     * openDolbyAudio reverses this whenever the marker is not -1.
     */
    private void closeDolbyAudio() {
        if(!isSupportDolbyDax()) return;
        int dolbyEnableSaved = Settings.System.getInt(mContext.getContentResolver(),LOW_POWER_LOWER_DOLBY_AUDIO_ENABLE,-1);
        if(dolbyEnableSaved == 1) return;
        writeLocalLog("closeDolbyAudio");
        mDolbyAudio = new DolbyAudio(0, 0);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setParameter("dolby_video_tool_enable", "0");
        mDolbyAudio.setProfile(0);
        mDolbyAudio.setDolbyEnabled(false);
        mMiSound = new MiSound(0, 0);
        mMiSound.setEnabled(true);
        Settings.System.putInt(mContext.getContentResolver(),LOW_POWER_LOWER_DOLBY_AUDIO_ENABLE,1);
    }

    /**
     * Acts only when three conditions hold: the ro.hardware.fp.fod property is set, at least one
     * fingerprint is enrolled, and the user is 0. It saves the icon setting once, with default 1,
     * then writes 0.
     */
    private void closeFingerAodMode(Context context) {
        if(!isGxzwSensor() || getEnrolledFingerprintsCount(context) <= 0 || UserHandle.myUserId() != 0) return;
        int fingerAodEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_FINGER_AOD_ENABLE,-1);
        int fingerAodEnableCurrent = Settings.Secure.getInt(context.getContentResolver(),SETTING_ICON_AOD_SHOW,1);
        if(fingerAodEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_FINGER_AOD_ENABLE,fingerAodEnableCurrent);
        if(fingerAodEnableCurrent != 0){
            Settings.Secure.putInt(context.getContentResolver(),SETTING_ICON_AOD_SHOW,0);
            writeLocalLog("FingerAod status: false");
        }
    }

    /**
     * Needs 5G capability, a visible or user-enabled 5G switch, and a present SIM. The current
     * state comes from the fiveg_user_enable global setting; it is saved once before 5G is turned
     * off through the telephony manager.
     */
    private void closeFiveGMode(Context context){
        if(!supportFiveGCapability() || !isSupportFiveGEnabled(context) || isNoSimCard()) return;
        int fiveGModeEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_IS_5G_ENABLE,-1);
        int fiveGModeEnableCurrent = isFiveGModePrefEnabled(context) ? 1 : 0;
        if(-1 == fiveGModeEnableSaved) Settings.System.putInt(context.getContentResolver(),LOW_POWER_IS_5G_ENABLE,fiveGModeEnableCurrent);
        if(fiveGModeEnableCurrent != 0) {
            setFiveGModeEnabled(false);
            writeLocalLog("5G status: true");
        }
    }

    /**
     * Reads light_turn_on for the current user (-2) with default 0, so a missing value counts as
     * off and is left unchanged.
     */
    private void closeLightPulseMode(Context context) {
        int lightPulseEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_LIGHT_PULSE_ENABLE,-1);
        int ligtPulseEnableCurrent = Settings.Secure.getIntForUser(mContext.getContentResolver(), "light_turn_on", 0, -2);
        if(lightPulseEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_LIGHT_PULSE_ENABLE,ligtPulseEnableCurrent);
        if(ligtPulseEnableCurrent != 0){
            Settings.Secure.putInt(mContext.getContentResolver(), "light_turn_on", 0);
            writeLocalLog("Light Pulse status: false");
        }
    }

    /**
     * Saves pick-up wake as 1 or 0 for the calling user, then turns it off.
     */
    private void closePickupWakeupMode(Context context) {
        int pickupWakwupEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_WAKEUP_PICKUP,-1);
        int pickupWakeupEnableCurrent = isPickupWakeupEnable(context) ? 1 : 0;
        if(pickupWakwupEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_WAKEUP_PICKUP,pickupWakeupEnableCurrent);
        if(pickupWakeupEnableCurrent != 0) {
            MiuiSettings.System.putBooleanForUser(mContext.getContentResolver(), "pick_up_gesture_wakeup_mode", false, UserHandle.myUserId());
            writeLocalLog("Pickup Wakeup status: false");
        }
    }

    /**
     * Saves the screen timeout in seconds, then forces 15 s. With no timeout setting,
     * getSleepSeconds returns Integer.MAX_VALUE/1000 = 2147483, and that is what gets saved.
     */
    private void closeSleepSecondsMode(Context context) {
        int sleepSecondsEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SLEEP_SECONDS_ENABLE,-1);
        int sleepSecondsEnableCurrent = getSleepSeconds();
        if(sleepSecondsEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_SLEEP_SECONDS_ENABLE,sleepSecondsEnableCurrent);
        if(sleepSecondsEnableCurrent != SLEEP_SECONDS) {
            setSleepSeconds(context, SLEEP_SECONDS);
            writeLocalLog("Sleep Seconds = " + SLEEP_SECONDS);
        }
    }

    /**
     * All five values are saved before any is changed, each only if nothing is saved for it yet,
     * with missing settings read as on (1). Each non-zero sound is then set to 0 independently.
     */
    private void closeSoundMode(Context context) {
        int dialerSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_DIALER_ENABLE,-1);
        int clickSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_CLICK_ENABLE,-1);
        int lockSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_LOCK_ENABLE,-1);
        int screenshotSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_SCREENSHOT_ENABLE,-1);
        int deleteSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_DELETE_ENABLE,-1);
        int dialerSoundEnableCurrent = Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_DIALER, 1);
        int clickSoundEnableCurrent = Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_CLICK, 1);
        int lockSoundEnableCurrent = Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_LOCK, 1);
        int screenshotSoundEnableCurrent = Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_SCREENSHOT, 1);
        int deleteSoundEnableCurrent = Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_DELETE, 1);
        if(dialerSoundEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_DIALER_ENABLE,dialerSoundEnableCurrent);
        if(clickSoundEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_CLICK_ENABLE,clickSoundEnableCurrent);
        if(lockSoundEnableSaved == -1)  Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_LOCK_ENABLE,lockSoundEnableCurrent);
        if(screenshotSoundEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_SCREENSHOT_ENABLE,screenshotSoundEnableCurrent);
        if(deleteSoundEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_DELETE_ENABLE,deleteSoundEnableCurrent);

        if(dialerSoundEnableCurrent != 0){
            Settings.System.putInt(context.getContentResolver(), SETTING_SOUND_DIALER, 0);
            writeLocalLog("Dialer Sound status: false");
        }
        if(clickSoundEnableCurrent != 0) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_CLICK, 0);
            writeLocalLog("Click Sound status: false");
        }
        if(lockSoundEnableCurrent != 0) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_LOCK, 0);
            writeLocalLog("Lock Sound status: false");
        }
        if(screenshotSoundEnableCurrent != 0) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_SCREENSHOT, 0);
            writeLocalLog("Screenshot Sound status: false");
        }
        if(deleteSoundEnableCurrent != 0) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_DELETE, 0);
            writeLocalLog("Delete Sound status: false");
        }
    }

    /**
     * Skipped when sys.haptic.motor is linear or zlinear. Otherwise it saves
     * haptic_feedback_enabled once and turns it off.
     */
    private void closeTapVibrateMode(Context context) {
        if(isHapTicLinear()) return;
        int tapVibrateEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_HAPTIC_FEED_BACK_ENABLE,-1);
        int tapVibrateEnableCurrent = Settings.System.getInt(context.getContentResolver(),SETTING_HAPTIC_FEED_BACK,1);
        if(tapVibrateEnableSaved == -1) Settings.System.putInt(context.getContentResolver(),LOW_POWER_HAPTIC_FEED_BACK_ENABLE,tapVibrateEnableCurrent);
        if(tapVibrateEnableCurrent != 0){
            Settings.System.putInt(context.getContentResolver(),SETTING_HAPTIC_FEED_BACK, 0);
            writeLocalLog("Tap Vibrate status: false");
        }
    }

    /**
     * Stops event delivery and both samplers, then sets mDisabled. That flag is what lets the next
     * MSG_CONFIG_UPDATE with the feature on call enable.
     */
    private void disable() {
        unregisterReceiver();
        removeAScenesRunnable();
        removeCallbacks(mBScenesRunnable);
        mDisabled = true;
        Log.d(TAG, "DynamicTurboPowerHandler disable.");
    }

    /**
     * Re-registers the same five listeners as the constructor and refreshes mForegroundInfo.
     * Sampling restarts only when mOnBattery is false, which matches the discharging branch of
     * allScenePowerStatistics.
     */
    private void enable() {
        final EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            mForegroundInfo = eventsAggregator.getForegroundInfo();
            eventsAggregator.registerForForegroundInfo(this);
            eventsAggregator.registerPowerModeListener(this);
            eventsAggregator.registerBatteryLevelListener(this);
            eventsAggregator.registerForCharging(this);
            eventsAggregator.registerForOffHookCallState(this);
        }
        mDisabled = false;
        if (!mOnBattery) {
            allScenePowerStatistics();
        }
        Log.d(TAG, "DynamicTurboPowerHandler enable.");
    }

    /**
     * Parses the node as an integer without scaling. A missing node gives 0, which callers treat
     * as unavailable. Non-numeric text throws NumberFormatException to the caller.
     */
    private double getBatteryCapacity(String path) {
        double capacity = 0;
        String result = readNode(path);
        if (result != null) {
            capacity = Integer.parseInt(result.trim());
        }
        return capacity;
    }

    /**
     * Reads the saved BatteryData from the cache file. For every record in power mode 100 with
     * non-zero screen-on life, it converts capacity to power as cap × 3600 × 3.8 / life. Only
     * values strictly within ±20% of mAllDayAveragePower are averaged; for example, cap 5000 and
     * life 30000 give 2280, which is kept for 2200. Missing data, capacity -1, no fitting record,
     * or any exception returns 0.
     */
    private int getBatteryLifePower(){
        double averagePower = 0;
        try {
            BatteryData bd = (BatteryData) BLUtils.readFile(getFilePath());
            double batteryCap = BSHelper.getTotalBatteryCapacity(mContext);
            if(bd == null || batteryCap == -1) return 0;
            double dayCount = 0;
            double timeScreenOn;
            for (BatteryLife bs:bd.mEstimateBatteryLifeDQ){
                for (BatteryLife.Data data:bs.dataList){
                    timeScreenOn = data.life[0];
                    if(timeScreenOn != 0 && data.powerMode == 100 ){
                        double batteryLifePower = batteryCap* 60 * 60 *DEFAULT_AVERAGE_VOLTAGE / timeScreenOn;
                        if(batteryLifePower > mAllDayAveragePower * 0.8 && batteryLifePower < mAllDayAveragePower * 1.2){
                            averagePower += batteryLifePower;
                            writeLocalLog("timeScreenOn is " + timeScreenOn + ", batteryLifePower is " + averagePower + ", batteryCap is " + batteryCap);
                            dayCount++;
                        }
                    }
                }
            }
            if(dayCount != 0){
                averagePower = averagePower / dayCount;
                writeLocalLog("batteryLifePower is " + averagePower + ", dayCount is " + dayCount);
            }
        }catch (Exception e){
            Log.e(TAG, "get battery life error.");
        }
        return (int) averagePower;
    }

    /**
     * Scales the integer node by 1e-6, so 4200000 becomes 4.2. A missing node gives 0, which makes
     * the power product 0 and causes the sample to be skipped.
     */
    private double getCurrentVoltage(String path) {
        double voltage = 0;
        String result = readNode(path);
        if (result != null) {
            voltage = Integer.parseInt(result.trim()) * 0.000001;
        }
        return voltage;
    }

    /**
     * Returns 0 when the service is missing, the list is empty, or the call throws; any of these
     * makes the finger AOD steps skip.
     */
    private int getEnrolledFingerprintsCount(Context context) {
        final FingerprintManager fingerprintManager = (FingerprintManager) context.getApplicationContext()
                .getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager != null) {
            try {
                List<Fingerprint> items = fingerprintManager.getEnrolledFingerprints();
                if (items != null && !items.isEmpty()) {
                    return items.size();
                }
            } catch (Exception e) {
                Log.e(TAG, "getEnrolledFingerprintsCount exception: ", e);
            }
        }
        return 0;
    }

    /**
     * Cache-dir file read by getBatteryLifePower through BLUtils.readFile.
     */
    private String getFilePath() {
        return mContext.getCacheDir().getAbsolutePath() + "/" + "battery_life_data" ;
    }

    /**
     * Returns LOCATION_MODE_OFF when location_mode is unset, and setGpsStatus then saves that as
     * the prior state.
     */
    private int getGps(Context context) {
        int status = Settings.Secure.LOCATION_MODE_OFF;
        try {
            status = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "", e);
        }
        return status;
    }

    /**
     * Applies the same 1e-6 scaling as getCurrentVoltage to the MiCharge value. A null value,
     * non-numeric text, or an exception all give 0.
     */
    private double getMiChargeDataToDouble(String str) {
        double ret = 0;
        String val = "";
        try {
            val = mMiCharge.getMiChargePath(str);
            if (val != null) {
                ret = Integer.parseInt(val.trim()) * 0.000001;
            }
        } catch (Exception e) {
            Slog.w(TAG, "getMiChargeData exception", e);
        }
        if (DBG_POWER) Slog.w(TAG, "getMiChargeDataToDouble nodeName = " + str + " ret = " + ret);
        return ret;
    }

    /**
     * Unscaled integer variant. Any failure gives 0, so callers cannot tell a failed read from a
     * real 0.
     */
    private int getMiChargeDataToInt(String str) {
        int ret = 0;
        String val = "";
        try {
            val = mMiCharge.getMiChargePath(str);
            if (val != null) {
                ret = Integer.parseInt(val.trim());
            }
        } catch (Exception e) {
            Slog.w(TAG, "getMiChargeData exception", e);
        }
        if (DBG_POWER) Slog.w(TAG, "getMiChargeDataToInt nodeName = " + str + " ret = " + ret);
        return ret;
    }

    /**
     * Converts screen_off_timeout from milliseconds to seconds with integer division, so 30000
     * becomes 30.
     */
    private int getSleepSeconds() {
        return (int) (Settings.System.getLong(mContext.getContentResolver(), "screen_off_timeout", Integer.MAX_VALUE) / 1000);
    }

    private boolean getSynchronization() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * Runs in the constructor before any node access, because mIsMiChargeOn decides between
     * IMiCharge paths and sysfs files from then on.
     */
    private void initMiCharge() {
        mMiCharge = IMiCharge.getInstance();
        if (mMiCharge == null) {
            Slog.w(TAG, "init MiCharge obj = null");
            mIsMiChargeOn = false;
        } else {
            String isSupportMca = mMiCharge.getMiChargePath("is_support_mca");
            if (isSupportMca != null && !isSupportMca.isEmpty()) {
                mIsMiChargeOn = true;
            }
            Slog.w(TAG, "init MiCharge mIsMiChargeOn = " + mIsMiChargeOn + " isSupportMca = " + isSupportMca);
        }
    }

    /**
     * Treats a missing fiveg_user_enable as on (default 1); any exception reads as off.
     */
    private boolean isFiveGModePrefEnabled(Context context) {
        boolean enabled = false;
        try {
            if (1 == Settings.Global.getInt(context.getContentResolver(), SETTING_FIVEG_ENABLED, 1)) {
                enabled = true;
            }
            return enabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isGxzwSensor() {
        return SystemProperties.getBoolean("ro.hardware.fp.fod", false);
    }

    private boolean isHapTicLinear() {
        String result = SystemProperties.get("sys.haptic.motor", "");
        return result.equals("linear") || result.equals("zlinear");
    }

    /**
     * Only ever clears mIsNVT; it never sets it back to true.
     */
    private void isNVTCloseStatistics() {
        if (!isSupportNVT()) {
            mIsNVT = false;
            writeLocalLog("Not is NVT");
        }
    }

    /**
     * Counts SIM_STATE_UNKNOWN as well as SIM_STATE_ABSENT as no SIM, and either makes both 5G
     * steps skip.
     */
    private boolean isNoSimCard() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN;
    }

    private boolean isPickupWakeupEnable(Context context) {
        boolean ret = MiuiSettings.System.getBooleanForUser(context.getContentResolver(), "pick_up_gesture_wakeup_mode", false, UserHandle.myUserId());
        if (DBG_POWER) Slog.d(TAG, "isPickupWakeupEnable ret=" + ret);
        return ret;
    }

    private boolean isSupportDolbyDax() {
        return SystemProperties.getBoolean("ro.vendor.audio.dolby.dax.support", false);
    }

    /**
     * A set fiveg_switch_visible decides on its own: 1 means visible, and any other set value
     * means not. Only when it is unset (-1) does the telephony manager's user-enabled state
     * decide.
     */
    private boolean isSupportFiveGEnabled(Context context){
        int telephonyController = Settings.Global.getInt(context.getContentResolver(),
                SETTING_FIVEG_SWITCH_VISIBLE, FIVEG_SWITCH_UNSETTED);
        if (telephonyController != FIVEG_SWITCH_UNSETTED) {
            return (telephonyController == FIVEG_SWITCH_VISIBLE);
        } else {
            return miui.telephony.TelephonyManager.getDefault().isUserFiveGEnabled();
        }
    }

    /**
     * Reads the vendor value from IMiCharge or the fg_vendor node. Any non-zero value means
     * supported and publishes 1 to the fuel gauge property; zero publishes 0. A parse error or
     * other exception returns false without touching the property.
     */
    private boolean isSupportNVT() {
        boolean ret=false;
        int vendor=0;
        String fg1Vendor="";
        try {
            if(mIsMiChargeOn){
                vendor = getMiChargeDataToInt("vendor");
            }else {
                fg1Vendor=readNode("sys/class/qcom-battery/fg_vendor");
                if (fg1Vendor != null) {
                    vendor = Integer.parseInt(fg1Vendor.trim());
                }
            }
            if(vendor!=0){
                ret=true;
                SystemProperties.set(POWER_FUEL_GAUGE, String.valueOf(1));
            }else{
                ret=false;
                SystemProperties.set(POWER_FUEL_GAUGE, String.valueOf(0));
            }
        } catch (NumberFormatException e) {
            ret=false;
            Log.e(TAG, "NumberFormatException is "+e);
        } catch (Exception e2) {
            ret=false;
            Log.e(TAG, "Exception is "+e2);
        }
        return ret;
    }

    /**
     * Uses LOW_POWER_LIMIT_MAX_AUDIO_ENABLE as an applied marker, where -1 is not applied and 1 is
     * applied. Applying needs -1 with flag true; undoing needs 1 with flag false. Every other
     * combination does nothing, so repeated calls send no new parameter. The lowSound config is
     * required.
     */
    private void limitTopAudio(boolean flag){
        if(!mLowSound) return;
        int audioDevictEnableSaved = Settings.System.getInt(mContext.getContentResolver(),LOW_POWER_LIMIT_MAX_AUDIO_ENABLE,-1);
        if(audioDevictEnableSaved == -1 && flag){
            writeLocalLog("audio_limit_model true");
            AudioSystem.setParameters("spatial_max_audio_limit_model=true");
            Settings.System.putInt(mContext.getContentResolver(),LOW_POWER_LIMIT_MAX_AUDIO_ENABLE,1);
        }else if(audioDevictEnableSaved == 1 && !flag){
            writeLocalLog("audio_limit_model false");
            AudioSystem.setParameters("spatial_max_audio_limit_model=false");
            Settings.System.putInt(mContext.getContentResolver(),LOW_POWER_LIMIT_MAX_AUDIO_ENABLE,-1);
        }
    }

    /**
     * Same marker scheme as limitTopAudio, with its own setting and parameter. It is applied at
     * mFirstStage and undone by restoreLowPowerPolicy.
     */
    private void lowerAudio(boolean flag){
        if(!mLowSound) return;
        int audioDevictEnableSaved = Settings.System.getInt(mContext.getContentResolver(),LOW_POWER_LOWER_AUDIO_ENABLE,-1);
        if(audioDevictEnableSaved == -1 && flag){
            writeLocalLog("audio_low_power_model true");
            AudioSystem.setParameters("spatial_audio_low_power_model=true");
            Settings.System.putInt(mContext.getContentResolver(),LOW_POWER_LOWER_AUDIO_ENABLE,1);
        }else if(audioDevictEnableSaved == 1 && !flag){
            writeLocalLog("audio_low_power_model false");
            AudioSystem.setParameters("spatial_audio_low_power_model=false");
            Settings.System.putInt(mContext.getContentResolver(),LOW_POWER_LOWER_AUDIO_ENABLE,-1);
        }
    }

    /**
     * Turns the time read after a per-package power write into the published scene estimate. At
     * count 3, or count 6 on flip devices, the reading becomes the baseline mLastTime. At each
     * multiple of 15 the estimate steps down from the baseline by A_SCENE_TIME_WINDOW plus a drift
     * term des. Without flip, des = (mLastTime − mTime)/level × (5·level)/mTime in integers; 300,
     * 200 and level 50 give 2×250/200 = 2, so the new time is 300 − 7 = 293.
     */
    private void mAScenePowerToTime(int power) {
        final int des;
        float timeDifferRate = 0;
        float timeDiffer = 0;
        try {
            mTime = mEnergyLearning.getTimeToEnd();
            writeLocalLog("mAScenePowerToTime time is " + mTime + ", count is " + mCount);
            if ((mIsFeatureFlip && mCount == 6) || (!mIsFeatureFlip && mCount == 3)) {
                mLastTime = mTime;
                writeLocalLog("First time = " + mTime);
                SystemProperties.set(SCENE_BATTERY_LIFE, String.valueOf(mTime));
            } else if (mCount % 15 == 0) {
                if (mTime > 0) {
                    if(mIsFeatureFlip){
                        timeDifferRate = (mLastTime - mTime) / (float)mCurrentLevel;
                        timeDiffer = (B_SCENE_TIME_WINDOW * mCurrentLevel) * timeDifferRate / mTime;
                        des = Math.round(timeDiffer);
                    }else {
                        des = (mLastTime - mTime) / mCurrentLevel * (A_SCENE_TIME_WINDOW * mCurrentLevel) / mTime;
                    }
                } else {
                    des = 0;
                }
                // A des below -5 becomes -4, which is a step of 1. A des of exactly -5 gives a
                // step of 0.
                int tmpDes = des < -A_SCENE_TIME_WINDOW ? -(A_SCENE_TIME_WINDOW - 1) : des;
                mTime = mLastTime - (A_SCENE_TIME_WINDOW + tmpDes);
                // Below level 15, every 30 samples the result is checked against a linear model
                // using level − 1. If it falls outside 0.7–1.3 of the model and the model is
                // smaller, the model wins. For example, level 10 and power 2000 give (0.1875×9 −
                // 0.6076)×1000/2000×60 = 32.4, truncated to 32.
                if (mCurrentLevel < 15 && mCount % 30 == 0) {
                    int compute_time = (int) ((0.1875 * (mCurrentLevel - 1) - 0.6076) * 1000 / power * 60);
                    boolean is_correct = (mTime >= 0.7 * (compute_time)) && (mTime <= 1.3 * (compute_time));
                    if (!is_correct) {
                        if (compute_time < mTime) {
                            mTime = compute_time;
                            writeLocalLog("A-Scene stage Calibration time = " + mTime);
                        }
                    }
                }
                if (mTime > 0) {
                    // update the time
                    mLastTime = mTime;
                    writeLocalLog("A-Now available time = " + mTime + " count = " + mCount + " des = " + tmpDes + ", timeDifferRate is " + timeDifferRate + ", timeDiffer is " + timeDiffer);
                    SystemProperties.set(SCENE_BATTERY_LIFE, String.valueOf(mTime));
                } else {
                    // A non-positive result halves the previous estimate after subtracting one
                    // step; for example, mLastTime 21 gives (21−5)/2 = 8. Below level 2 it becomes
                    // 1, and it never publishes less than 1.
                    mLastTime = (mCurrentLevel < 2) ? 1 : (mLastTime - A_SCENE_TIME_WINDOW) / 2;
                    if (mLastTime <= 0) {
                        mLastTime = 1;
                    }
                    writeLocalLog("A-LowPower corrent mLastTime = " + mLastTime + " time = " + mTime + " count = " + mCount + " des = " + tmpDes + ", timeDifferRate is " + timeDifferRate + ", timeDiffer is " + timeDiffer);
                    SystemProperties.set(SCENE_BATTERY_LIFE, String.valueOf(mLastTime));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "dynamic turbo power handler crash");
        }
    }

    /**
     * Applies a pushed config straight through updateConfigFromSettingDB rather than through
     * MSG_CONFIG_UPDATE, so disable and enable are not triggered here. A null object only turns
     * the feature off. Exceptions are printed and swallowed. It does nothing before init.
     */
    public static void notifyUpdateNewCloud(JSONObject object) {
        if (sInstance != null) {
            try {
                Log.i(TAG, "Cloud-Observer onChange - DY object is " + object);
                if (object == null) {
                    Log.i(TAG, "Cloud-Observer DY object is null");
                    mIsFeatureOn = false;
                } else {
                    sInstance.updateConfigFromSettingDB(object);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Used only when the new cloud store is not configured. It stores the dynamic_turbo_power
     * string in SimpleSettings and posts MSG_CONFIG_UPDATE, but only when the string differs from
     * what is stored, so an unchanged push causes no reload. mCloudObserver is set only in the
     * constructor, so before init this method returns.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject proposedObject) {
        if (mCloudObserver == null) {
            Log.i(TAG, "onCloudFunctionUpdated failed");
            return;
        }
        if (!mCloudObserver.isNewCloudConfigured(CloudConfigKeys.DYNAMIC_TURBO_POWER)) {
            String newCloud = proposedObject.optString(CLOUD_DYNAMIC_TURBO_POWER, "");
            String oldCloud = SimpleSettings.Misc.getString(context, CLOUD_DYNAMIC_TURBO_POWER, "");
            Log.i(TAG, "onCloudFunctionUpdated newCloud is " + newCloud + ", oldCloud is " + oldCloud);
            if (!newCloud.equals(oldCloud)) {
                SimpleSettings.Misc.putString(context, CLOUD_DYNAMIC_TURBO_POWER, newCloud);
                if (sInstance != null) {
                    sInstance.sendMessage(sInstance.obtainMessage(sInstance.MSG_CONFIG_UPDATE, newCloud));
                }
            }
        }
    }

    /**
     * In a satellite call only FLAG_A_SCENE_SATELLITE acts: it stops learning, resets the sample
     * sums, and writes mSatelliteAveragePower before restarting the sampler. Otherwise only
     * FLAG_A_SCENE_NORMAL acts. A new package stops learning so the old one's power is recorded 3
     * s later, and the sums reset. Then the package's learned power, or mAllDayAveragePower for an
     * unseen package, is written as the estimate before sampling restarts.
     */
    private void onForeSceneChange(int type) {
        if (mIsInCall) {
            if (type == FLAG_A_SCENE_SATELLITE) {
                stopAScenesSelfLearning();
                mCount = 0;
                mAveragePower = 0;
                processAScenesSelfRecord(mSatelliteAveragePower);
                postDelayedAScenesRunnable();
            }
       } else {
            if (type == FLAG_A_SCENE_NORMAL) {
                if (mForegroundInfo == null) {
                    Log.e(TAG, "a scene error for foregroundInfo is null");
                    return;
                }
                // A null mLastForegroundPackageName, as on the first change, compares unequal and
                // also stops learning.
                if(!mForegroundInfo.mForegroundPackageName.equals(mLastForegroundPackageName)){
                    stopAScenesSelfLearning();
                }
                mLastForegroundPackageName = mForegroundInfo.mForegroundPackageName;
                writeLocalLog("ForegroundPackageName = " + mForegroundInfo.mForegroundPackageName);
                mCount = 0;
                mAveragePower = 0;
                if(mGeneralScenes.containsKey(mForegroundInfo.mForegroundPackageName)){
                    updateLearnAScenes(mGeneralScenes);
                } else {
                    mEstimatePower = mAllDayAveragePower;
                    processAScenesSelfRecord(mEstimatePower);
                    postDelayedAScenesRunnable();
                }
            }
        }
    }

    /**
     * Restores only when a value was saved. The marker is reset to -1 even when AOD already
     * matches, so the next close saves afresh.
     */
    private void openAodMode(Context context) {
        int aodEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_AOD_ENABLE,-1);
        int aodEnableCurrent = Settings.Secure.getInt(context.getContentResolver(),SETTING_AOD_MODE,-1);
        if(aodEnableSaved == -1) return;
        if(aodEnableSaved != aodEnableCurrent) {
            Settings.Secure.putInt(context.getContentResolver(),SETTING_AOD_MODE,aodEnableSaved);
            writeLocalLog("Aod Mode status: " + (aodEnableSaved == 1));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_AOD_ENABLE,-1);
    }

    /**
     * Same save-marker restore as openAodMode, applied to auto_download; a missing live value
     * reads as 1.
     */
    private void openAutoDownloadMode(Context context) {
        int autoDownloadEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_AUTO_DOWNLOAD_ENABLE,-1);
        int autoDownloadEnableCurrent = Settings.Secure.getInt(context.getContentResolver(),SETTING_AUTO_DOWNLOAD,1);
        if(autoDownloadEnableSaved == -1) return;
        if(autoDownloadEnableSaved != autoDownloadEnableCurrent){
            Settings.Secure.putInt(context.getContentResolver(),SETTING_AUTO_DOWNLOAD,autoDownloadEnableSaved);
            writeLocalLog("Auto Download status: " + (autoDownloadEnableSaved == 1));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_AUTO_DOWNLOAD_ENABLE,-1);
    }

    /**
     * Same save-marker restore, applied to auto_update.
     */
    private void openAutoUpdateMode(Context context) {
        int autoUpdateEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_AUTO_UPDATE_ENABLE,-1);
        int autoUpdateEnableCurrent = Settings.Secure.getInt(context.getContentResolver(),SETTING_AUTO_UPDATE,1);
        if(autoUpdateEnableSaved == -1) return;
        if(autoUpdateEnableSaved != autoUpdateEnableCurrent) {
            Settings.Secure.putInt(context.getContentResolver(),SETTING_AUTO_UPDATE,autoUpdateEnableSaved);
            writeLocalLog("Auto Update status: " + (autoUpdateEnableSaved == 1));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_AUTO_UPDATE_ENABLE,-1);
    }

    /**
     * Reverses closeDolbyAudio in the opposite order: MiSound off, DolbyAudio on, video tool
     * parameter 1, then the marker is reset to -1.
     */
    private void openDolbyAudio() {
        if(!isSupportDolbyDax()) return;
        int dolbyEnableSaved = Settings.System.getInt(mContext.getContentResolver(),LOW_POWER_LOWER_DOLBY_AUDIO_ENABLE,-1);
        if(dolbyEnableSaved == -1) return;
        writeLocalLog("openDolbyAudio");
        mMiSound = new MiSound(0, 0);
        mMiSound.setEnabled(false);
        mDolbyAudio = new DolbyAudio(0, 0);
        mDolbyAudio.setDolbyEnabled(true);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setParameter("dolby_video_tool_enable", "1");
        Settings.System.putInt(mContext.getContentResolver(),LOW_POWER_LOWER_DOLBY_AUDIO_ENABLE,-1);
    }

    /**
     * Reads the live icon setting with default 0, while closeFingerAodMode uses default 1. So a
     * missing value compares unequal to a saved 1 and is written back.
     */
    private void openFingerAodMode(Context context) {
        if(!isGxzwSensor() || getEnrolledFingerprintsCount(context) <= 0 || UserHandle.myUserId() != 0) return;
        int fingerAodEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_FINGER_AOD_ENABLE,-1);
        int fingerAodEnableCurrent = Settings.Secure.getInt(context.getContentResolver(),SETTING_ICON_AOD_SHOW,0);
        if(fingerAodEnableSaved == -1) return;
        if(fingerAodEnableSaved != fingerAodEnableCurrent) {
            Settings.Secure.putInt(context.getContentResolver(),SETTING_ICON_AOD_SHOW,fingerAodEnableSaved);
            writeLocalLog("FingerAod status: " + (fingerAodEnableSaved == 1));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_FINGER_AOD_ENABLE,-1);
    }

    /**
     * Compares the saved 1 or 0 against the live preference and sets 5G only when they differ. The
     * same capability checks as closeFiveGMode apply, so without a SIM the saved value stays until
     * a later restore.
     */
    private void openFiveGMode(Context context) {
        if(!supportFiveGCapability() || !isSupportFiveGEnabled(context) || isNoSimCard()) return;
        int fiveGModeEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_IS_5G_ENABLE,-1);
        if(fiveGModeEnableSaved == -1) return;
        boolean fiveGModeEnableCurrent = fiveGModeEnableSaved == 1;
        if(fiveGModeEnableCurrent != isFiveGModePrefEnabled(context)){
            setFiveGModeEnabled(fiveGModeEnableCurrent);
            writeLocalLog("5G status: " + fiveGModeEnableCurrent);
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_IS_5G_ENABLE,-1);
    }

    /**
     * Restores light_turn_on only when a value was saved and it differs from the current user's
     * live value, then clears the marker.
     */
    private void openLightPulseMode(Context context) {
        int lightPulseEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_LIGHT_PULSE_ENABLE,-1);
        if(lightPulseEnableSaved == -1) return;
        int lightPulseEnableCurrent = Settings.Secure.getIntForUser(mContext.getContentResolver(), "light_turn_on", 0, -2);
        if(lightPulseEnableSaved != lightPulseEnableCurrent){
            Settings.Secure.putInt(mContext.getContentResolver(), "light_turn_on", lightPulseEnableSaved);
            writeLocalLog("Light Pulse status: " + (lightPulseEnableSaved == 1));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_LIGHT_PULSE_ENABLE,-1);
    }

    /**
     * Restores pick-up wake for the calling user when the saved 1 or 0 differs from the live
     * state, then clears the marker.
     */
    private void openPickupWakeupMode(Context context) {
        int pickupWakwupEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_WAKEUP_PICKUP,-1);
        if(pickupWakwupEnableSaved == -1) return;
        if(pickupWakwupEnableSaved != (isPickupWakeupEnable(context) ? 1 : 0)){
            MiuiSettings.System.putBooleanForUser(mContext.getContentResolver(), "pick_up_gesture_wakeup_mode", pickupWakwupEnableSaved == 1, UserHandle.myUserId());
            writeLocalLog("Pickup Wakeup status: " + (pickupWakwupEnableSaved == 1));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_WAKEUP_PICKUP,-1);
    }

    /**
     * Restores the saved timeout in seconds; a saved 0 becomes Integer.MAX_VALUE ms through
     * setSleepSeconds.
     */
    private void openSleepSecondsMode(Context context) {
        int sleepSecondsEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SLEEP_SECONDS_ENABLE,-1);
        if(sleepSecondsEnableSaved == -1) return;
        if(sleepSecondsEnableSaved != getSleepSeconds()) {
            setSleepSeconds(context, sleepSecondsEnableSaved);
            writeLocalLog(("Sleep Seconds = " + sleepSecondsEnableSaved));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_SLEEP_SECONDS_ENABLE,-1);
    }

    /**
     * Each sound is restored only when a value was saved and differs from the live value, which is
     * read with default 0. All five markers are reset to -1 afterwards regardless.
     */
    private void openSoundMode(Context context) {
        int dialerSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_DIALER_ENABLE,-1);
        int clickSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_CLICK_ENABLE,-1);
        int lockSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_LOCK_ENABLE,-1);
        int screenshotSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_SCREENSHOT_ENABLE,-1);
        int deleteSoundEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_SOUND_DELETE_ENABLE,-1);

        if(dialerSoundEnableSaved != -1 && dialerSoundEnableSaved != Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_DIALER, 0)) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_DIALER,dialerSoundEnableSaved);
            writeLocalLog("Dialer Sound status: " + (dialerSoundEnableSaved == 1));
        }
        if(clickSoundEnableSaved != -1 && clickSoundEnableSaved != Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_CLICK, 0)) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_CLICK,clickSoundEnableSaved);
            writeLocalLog("Click Sound status: " + (clickSoundEnableSaved == 1));
        }
        if(lockSoundEnableSaved != -1 && lockSoundEnableSaved != Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_LOCK, 0)) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_LOCK,lockSoundEnableSaved);
            writeLocalLog("Lock Sound status: " + (lockSoundEnableSaved == 1));
        }
        if(screenshotSoundEnableSaved != -1 && screenshotSoundEnableSaved != Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_SCREENSHOT, 0)) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_SCREENSHOT,screenshotSoundEnableSaved);
            writeLocalLog("Screenshot Sound status: " + (screenshotSoundEnableSaved == 1));
        }
        if(deleteSoundEnableSaved != -1 && deleteSoundEnableSaved != Settings.System.getInt(context.getContentResolver(), SETTING_SOUND_DELETE, 0)) {
            Settings.System.putInt(context.getContentResolver(),SETTING_SOUND_DELETE,deleteSoundEnableSaved);
            writeLocalLog("Delete Sound status: " + (deleteSoundEnableSaved == 1));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_DIALER_ENABLE,-1);
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_CLICK_ENABLE,-1);
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_LOCK_ENABLE,-1);
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_SCREENSHOT_ENABLE,-1);
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_SOUND_DELETE_ENABLE,-1);

    }

    /**
     * Skipped for linear motors, as in closeTapVibrateMode. Otherwise it restores
     * haptic_feedback_enabled on a difference and clears the marker.
     */
    private void openTapVibrateMode(Context context) {
        if(isHapTicLinear()) return;
        int tapVibrateEnableSaved = Settings.System.getInt(context.getContentResolver(),LOW_POWER_HAPTIC_FEED_BACK_ENABLE,-1);
        if(tapVibrateEnableSaved == -1) return;
        if(tapVibrateEnableSaved != Settings.System.getInt(context.getContentResolver(),SETTING_HAPTIC_FEED_BACK,0)) {
            Settings.System.putInt(context.getContentResolver(),SETTING_HAPTIC_FEED_BACK,tapVibrateEnableSaved);
            writeLocalLog("Tap Vibrate status: " + (tapVibrateEnableSaved == 1));
        }
        Settings.System.putInt(context.getContentResolver(),LOW_POWER_HAPTIC_FEED_BACK_ENABLE,-1);
    }

    /**
     * Cancels pending copies first, so repeated foreground changes leave a single schedule.
     * Learning starts at 10 s and again at 12 s, then sampling starts after mAStartPostDelay (110
     * s by default).
     */
    private void postDelayedAScenesRunnable(){
        removeAScenesRunnable();
        postDelayed(mSetStartRunnable, DELAY_TIME_SET_START);
        postDelayed(mSetSecondStartRunnable, DELAY_TIME_SET_SECOND_START);
        postDelayed(mAScenesRunnable, mAStartPostDelay);
    }

    /**
     * Writes the stop node now and reads the learned power in mStopAScenesSelfLearn 3 s later.
     * Re-posting cancels a still-pending read, so quick switches record only once.
     */
    private void processAScenesSelfLearning() {
        writeLocalLog("stopAScenesSelfLearning");
        mEnergyLearning.setReport_A();
        removeCallbacks(mStopAScenesSelfLearn);
        postDelayed(mStopAScenesSelfLearn, 3 * 1000);
    }

    /**
     * Writes an estimated power to the set_learn_power target. On flip devices it is split by
     * design-capacity share: 3000 and 2000 give rate 0.6, so 2200 becomes 1320 and 880. The 1e-6
     * scale of the MiCharge reads cancels out in the ratio. If either design capacity is 0,
     * nothing is written.
     */
    private void processAScenesSelfRecord(int estimatePower) {
        if(mIsFeatureFlip){
            double actualBaseDesignCapacity;
            double actualFlipDesignCapacity;
            double actualBaseRmCapacity;
            double actualFlipRmCapacity;
            if(mIsMiChargeOn){
                actualBaseDesignCapacity = getMiChargeDataToDouble(MICHARGE_PATH_GET_DESIGN_CAPACITY);
                actualFlipDesignCapacity = getMiChargeDataToDouble(MICHARGE_PATH_FLIP_GET_DESIGN_CAPACITY);
                actualBaseRmCapacity = getMiChargeDataToDouble(MICHARGE_PATH_GET_REMAINING_CAPACITY);
                actualFlipRmCapacity = getMiChargeDataToDouble(MICHARGE_PATH_FLIP_GET_REMAINING_CAPACITY);
            }else{
                actualBaseDesignCapacity = getBatteryCapacity(PATH_GET_DESIGN_CAPACITY);
                actualFlipDesignCapacity = getBatteryCapacity(PATH_FLIP_GET_DESIGN_CAPACITY);
                actualBaseRmCapacity =  getBatteryCapacity(PATH_GET_REMAINING_CAPACITY);
                actualFlipRmCapacity =  getBatteryCapacity(PATH_FLIP_GET_REMAINING_CAPACITY);
            }
            if(actualBaseDesignCapacity == 0 || actualFlipDesignCapacity == 0) {
                writeLocalLog("AScenes  Capacity is 0");
                return;
            }
            double rate = actualBaseDesignCapacity / (actualBaseDesignCapacity + actualFlipDesignCapacity);
            double other = 1 - rate;
            writeLocalLog("AScenes baseDesignCapacity is " + actualBaseDesignCapacity + ", flipDesignCapacity is " + actualFlipDesignCapacity +
                    ", baseRmCapacity is " + actualBaseRmCapacity + ", flipRmCapacity is " + actualFlipRmCapacity +
                    ", capacityRatio is " + rate + ", other is " + other);
            int realPowerBase = (int) (estimatePower * rate);
            int realPowerFlip = (int) (estimatePower * (1 - rate));
            if(mIsMiChargeOn){
                setMiChargeData(MICHARGE_PATH_SET_LEARN_POWER, Integer.toString(realPowerBase));
                setMiChargeData(MICHARGE_PATH_FLIP_SET_LEARN_POWER, Integer.toString(realPowerFlip));
            }else{
                mEnergyLearning.setAScenesPowerToEnd(PATH_SET_LEARN_POWER, realPowerBase);
                mEnergyLearning.setAScenesPowerToEnd(PATH_FLIP_SET_LEARN_POWER,realPowerFlip);
            }
            writeLocalLog("Real_A mAllDayAveragePower is " + estimatePower + ", baseLearnPower is " + realPowerBase + ", flipLearnPower is " + realPowerFlip);
        }else {
            if(mIsMiChargeOn){
                setMiChargeData(MICHARGE_PATH_SET_LEARN_POWER, Integer.toString(estimatePower));
            }else {
                mEnergyLearning.setAScenesPowerToEnd(PATH_SET_LEARN_POWER, estimatePower);
            }
        }
    }

    /**
     * Smooths the gauge time into mAllTime so that the estimate only falls between charges. des is
     * a drift term computed like the one in mAScenePowerToTime. The candidate is mAllTime −
     * (window + des) when three conditions hold: there is a previous estimate, the level is not
     * 30, and the level is above 10 or the device is flip. Otherwise the raw reading is the
     * candidate. For example, mAllTime 300, reading 280, level 50 and window 10 give (20/50) = 0
     * in integers, des 0, candidate 290.
     */
    private void proofreadBPowerToEndTime(int updateTime, int realPowerB) {
        int dTime = 0;
        int des = 0;
        float timeDifferRate = 0;
        float timeDiffer = 0;
        if(!mIsNVT) return;
        writeLocalLog("B Scenes time = " + updateTime);
        if (mAllTime != 0 && updateTime > 0 && mCurrentLevel > 0) {
            if(mIsFeatureFlip){
               timeDifferRate = (mAllTime - updateTime) / (float)mCurrentLevel;
               timeDiffer = (B_SCENE_TIME_WINDOW * mCurrentLevel) * timeDifferRate / updateTime;
               des = Math.round(timeDiffer);
               writeLocalLog("B Scenes time = " + updateTime + ", timeDifferRate is " + timeDifferRate + ", timeDiffer is " + timeDiffer + ", res is " + des);
            }else {
               des = ((mAllTime - updateTime) / mCurrentLevel) * (B_SCENE_TIME_WINDOW * mCurrentLevel) / updateTime;
            }
        }
        if (mCurrentLevel != 30 && mAllTime != 0 && ((mIsFeatureFlip) || (!mIsFeatureFlip && mCurrentLevel > 10))) {
            // Reduce time correction
            dTime = mAllTime - (B_SCENE_TIME_WINDOW + des);
        } else{
            dTime = updateTime;
        }
        // A candidate above the current estimate only lowers it by 1, for estimates of 2 and up.
        // An estimate of 1 stays 1. The first reading after a reset (mAllTime 0) is taken as it
        // is. A non-positive candidate lowers the estimate by 1, with a floor of 1.
        if (dTime > 0) {
            if (mAllTime < dTime && mAllTime > 1) {
                // update the time
                mAllTime = mAllTime - 1;
            } else if (mAllTime == 1) {
                mAllTime = 1;
            } else {
                mAllTime = dTime;
            }
        } else {
            if (mAllTime > 2) {
                mAllTime = mAllTime - 1;
            } else {
                mAllTime = 1;
            }
        }

        // At level 2 or below, each call takes one more unit off, counting down to 1.
        if (mCurrentLevel  <= 2) {
            if (mAllTime > 2) {
                mAllTime = mAllTime - 1;
            } else {
                mAllTime = 1;
            }
            // Countdown
            writeLocalLog("Countdown B Scenes mAllTime= " + mAllTime);
        }
        writeLocalLog("B Scenes mAllTime= " + mAllTime + " res = " + des);
        // Calibration runs before publishing, so the properties receive the clamped value.
        stageCalibration(realPowerB);
        writeTimeToSettings(mAllTime);
    }

    /**
     * Loads a performance class by name and looks up perfHint(int, String, int, int). Any failure
     * leaves mIsPerfHind false, and SocperfHint then sends nothing.
     */
    private void qtiPerformance() {
        try {
            sPerfClass = Class.forName("com.qualcomm.qti.Performance");
            Constructor<?> constructor = sPerfClass.getConstructor();
            if (constructor != null) {
                performance = constructor.newInstance();
            }
            mPerfHint = sPerfClass.getMethod("perfHint",new Class[]{Integer.TYPE, String.class, Integer.TYPE, Integer.TYPE});
            mIsPerfHind = true;
        } catch (Exception e) {
            Log.e(TAG, "preload class com.qualcomm.qti.Performance failed");
        }
    }

    /**
     * Reads the five-slot JSON from SimpleSettings into a list in slot order, skipping zero slots,
     * so the zero padding from writeAllDayToDb comes back as a shorter list. For example,
     * {First:2100, Second:2300, Third:0, …} gives [2100, 2300]. Empty or malformed text gives an
     * empty list.
     */
    private List<Integer> readAllDayFromDb() {
        List<Integer> PowerRealBs = new ArrayList<>();
        int power_1st = 0;
        int power_2nd = 0;
        int power_3rd = 0;
        int power_4th = 0;
        int power_5th = 0;
        writeLocalLog("**************readAllDayFromDb************");
        try {
            String allDayPower = SimpleSettings.Misc.getString(mContext, KEY_ALL_DAY_POWER_STATE, "");
            if(!allDayPower.isEmpty()){
                JSONObject jObject = new JSONObject(allDayPower);
                power_1st = jObject.optInt("First",0);
                power_2nd = jObject.optInt("Second",0);
                power_3rd = jObject.optInt("Third",0);
                power_4th = jObject.optInt("Fourth",0);
                power_5th = jObject.optInt("Fifth",0);
                if (power_1st != 0) PowerRealBs.add(power_1st);
                if (power_2nd != 0) PowerRealBs.add(power_2nd);
                if (power_3rd != 0) PowerRealBs.add(power_3rd);
                if (power_4th != 0) PowerRealBs.add(power_4th);
                if (power_5th != 0) PowerRealBs.add(power_5th);
            }
        } catch (JSONException e) {
            Slog.w(TAG, "readAllDayFromDb exception", e);
        }
        return PowerRealBs;
    }

    /**
     * Same scheme as readAllDayFromDb, using the FirstDay to FifthDay keys of the standby history.
     */
    private List<Integer> readStandbyFromDb() {
        List<Integer> PowerRealStandbys = new ArrayList<>();
        int standby_1st = 0;
        int standby_2nd = 0;
        int standby_3rd = 0;
        int standby_4th = 0;
        int standby_5th = 0;
        writeLocalLog("**************readStandbyFromDb************");
        try {
            String standbyPower = SimpleSettings.Misc.getString(mContext, KEY_STANDBY_POWER_STATE, "");
            if(!standbyPower.isEmpty()) {
                JSONObject jObject = new JSONObject(standbyPower);
                standby_1st = jObject.optInt("FirstDay",0);
                standby_2nd = jObject.optInt("SecondDay",0);
                standby_3rd = jObject.optInt("ThirdDay",0);
                standby_4th = jObject.optInt("FourthDay",0);
                standby_5th = jObject.optInt("FifthDay",0);

                if (standby_1st != 0) PowerRealStandbys.add(standby_1st);
                if (standby_2nd != 0) PowerRealStandbys.add(standby_2nd);
                if (standby_3rd != 0) PowerRealStandbys.add(standby_3rd);
                if (standby_4th != 0) PowerRealStandbys.add(standby_4th);
                if (standby_5th != 0) PowerRealStandbys.add(standby_5th);
            }
        } catch (JSONException e) {
            Slog.w(TAG, "readStandbyFromDb exception", e);
        }
        return PowerRealStandbys;
    }

    /**
     * Adds a closed window's average to the running sum; allScenePowerStatistics divides by
     * mAll_Count when charging starts.
     */
    private void recordBrightScreenPower(int avePowerB) {
        mAllAveragePower += avePowerB;
        mAll_Count += 1;
    }

    /**
     * Only without the new cloud store does it watch the dynamic_turbo_power key for the system
     * user. The observer is bound to this handler and turns each change into MSG_CONFIG_UPDATE,
     * whose handler rereads the key. With the new store, updateConfig reads the config through
     * getCloudConfig instead.
     */
    private void registerCloudObserver(){
        mCloudObserver = CloudObserver.getInstance();
        Log.i(TAG, "Cloud-Observer isNewCloudConfigured is " + mCloudObserver.isNewCloudConfigured(CloudConfigKeys.DYNAMIC_TURBO_POWER));
        if (!mCloudObserver.isNewCloudConfigured(CloudConfigKeys.DYNAMIC_TURBO_POWER)) {
            ContentObserver observer;
            ContentResolver cr = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
            observer = new ContentObserver(this) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    sendMessage(obtainMessage(MSG_CONFIG_UPDATE, uri));
                }
            };
            cr.registerContentObserver(SimpleSettings.Misc.getUriFor(CLOUD_DYNAMIC_TURBO_POWER), false,observer);
        }
    }

    /**
     * Cancels both learning starts and the sampler. A learning start that has already run is not
     * undone.
     */
    private void removeAScenesRunnable(){
        removeCallbacks(mSetStartRunnable);
        removeCallbacks(mSetSecondStartRunnable);
        removeCallbacks(mAScenesRunnable);
    }

    /**
     * Reverses applyLowPowerPolicy. Thermal config is turned off, and the perf lock is released if
     * held. Then every saved setting is written back and both audio markers are cleared. Each open
     * step does nothing without a saved value, so a call with nothing applied changes nothing.
     */
    private void restoreLowPowerPolicy() {
        if(!mIsFeatureOn) return;
        writeLocalLog("restoreLowPowerPolicy :");
        if(mThermal == true) {
            alterThermalConfig(0);
        }
        if(mNeedRelease == true) {
            systemTuning();
        }
        setSynchronizeStatus(mContext,true);
        setGpsStatus(mContext,true);
        openFiveGMode(mContext);
        openFingerAodMode(mContext);
        openSoundMode(mContext);
        openPickupWakeupMode(mContext);
        openTapVibrateMode(mContext);
        openLightPulseMode(mContext);
        openAodMode(mContext);
        openSleepSecondsMode(mContext);
        openAutoUpdateMode(mContext);
        openAutoDownloadMode(mContext);
        lowerAudio(false);
        limitTopAudio(false);
    }

    /**
     * Writes the power now and drops any pending MSG_TIMEDELAY_A so that only the newest is read.
     * The read-back comes after 1 s on flip devices and 2 s otherwise. The returned mTime is the
     * value from the previous read, not from this one.
     */
    private int setAScenePowerToTime(int estimatePower, int count) {
        writeLocalLog("setAScenePowerToTime power is " + estimatePower + ", count is " + count);
        mEnergyLearning.setPowerToEnd(estimatePower);
        removeMessages(MSG_TIMEDELAY_A);
        if(mIsFeatureFlip){
            sendMessageDelayed(obtainMessage(MSG_TIMEDELAY_A,Integer.valueOf(estimatePower)), 1000);
        }else {
            sendMessageDelayed(obtainMessage(MSG_TIMEDELAY_A,Integer.valueOf(estimatePower)), 2000);
        }
        return mTime;
    }

    private void setFiveGModeEnabled(boolean enabled) {
        miui.telephony.TelephonyManager.getDefault().setUserFiveGEnabled(enabled);
    }

    private void setGps(Context context, int status) {
        Settings.Secure.putInt(context.getContentResolver(), "location_mode", status);
    }

    /**
     * An exception is logged and reported as false.
     */
    private boolean setMiChargeData(String str, String val) {
        boolean ret = false;
        try {
            ret = mMiCharge.setMiChargePath(str, val);
        } catch (Exception e) {
            Slog.w(TAG, "setMiChargeData exception", e);
        }
        if (DBG_POWER)
            Slog.w(TAG, "setMiChargeData nodeName = " + str
                    + " val = " + val
                    + " ret = " + ret);
        return ret;
    }

    /**
     * Uses the same linear model as the other calibrations, but with the current level. Level 50
     * at 3500 gives (9.375 − 0.6076)×1000/3500×60 = 150.3, truncated to 150. At level 3 and below
     * the model is negative, and the result is floored at 1.
     */
    private void setSatelliteTime(int average_satellite_power,int current_level) {
        int compute_time = (int) ((0.1875 * current_level - 0.6076) * 1000 / average_satellite_power * 60);
        if (compute_time < 1) {
            compute_time = 1;
        }
        mSatelliteTime = compute_time;
        SystemProperties.set(SATELLITE_SAVE_BATTERY_LIFE, String.valueOf(compute_time));
        writeLocalLog("Satellite-getSatelliteTime compute_time = " + compute_time + " level = "+ current_level + " power = " +average_satellite_power);
    }

    /**
     * Converts seconds to milliseconds as a long; 0 becomes Integer.MAX_VALUE ms.
     */
    private void setSleepSeconds(Context context, int status) {
        long value = status * 1000L;
        if (value == 0) {
            value = Integer.MAX_VALUE;
        }
        Settings.System.putLong(context.getContentResolver(), "screen_off_timeout", value);
    }

    /**
     * Averages the standby history, writes it as the power, and reads the resulting time 1 s later
     * into mStandbyTime. It returns without writing when mIsNVT is false or the history is empty.
     * An average of 0 falls back to mAllDayAveragePower.
     */
    private void setStandbyPowerToEndTime(){
        int realPowerStandby = 0;
        int sum = 0;
        if(!mIsNVT) return;
        if(mPowerRealStandby == null || mPowerRealStandby.isEmpty()) return;

        removeCallbacks(mAScenesRunnable);
        for (int i = 0; i < mPowerRealStandby.size(); i++) {
            sum = sum + mPowerRealStandby.get(i);
        }
        realPowerStandby = sum / mPowerRealStandby.size();
        realPowerStandby = realPowerStandby == 0 ? mAllDayAveragePower : realPowerStandby;
        mEnergyLearning.setPowerToEnd(realPowerStandby);//time calibtation
        Runnable standbyRunnable = new Runnable() {
            @Override
            public void run() {
                int time = mEnergyLearning.getTimeToEnd();
                if (time != mStandbyTime) {
                    mStandbyTime = time;
                }
                writeLocalLog("Standby mStandbyTime = " + mStandbyTime);
            }
        };
        removeCallbacks(standbyRunnable);
        postDelayed(standbyRunnable,1000);
    }

    private void setSynchronization(boolean on) {
        ContentResolver.setMasterSyncAutomatically(on);
    }

    /**
     * Runs only at even levels up to 20, such as 20 and 18. If mAllTime falls outside 0.7–1.5 of
     * the model and the model is smaller, mAllTime drops to the model. Level 20 with power 2200
     * gives (3.75 − 0.6076)×1000/2200×60 = 85.7, truncated to 85.
     */
    private void stageCalibration(int power) {
        boolean is_correct;
        int compute_time = 0;
        if (mCurrentLevel <= 20 && mCurrentLevel % 2 == 0) {
            compute_time = (int) ((0.1875 * mCurrentLevel - 0.6076) * 1000 / power * 60);
            is_correct = (mAllTime >= 0.7 * (compute_time)) && (mAllTime <= 1.5 * (compute_time));
            if (!is_correct && (compute_time < mAllTime)) {
                mAllTime = compute_time;
            }
            writeLocalLog("stageCalibration mAllTime = " + mAllTime + ",is_correct = " + is_correct + ",compute_time = " + compute_time);
        }
    }

    /**
     * Takes one sample per call: average current times battery voltage, truncated. A zero product
     * is dropped without counting. At count 3 the mean of the three samples is kept. At each later
     * multiple of 3, the previous mean plus three new samples is divided by 4; 2100 followed by
     * 2300, 2400 and 2500 gives 9300/4 = 2325. Only count 3 and multiples of 15 pass the value on.
     */
    private void startAScenesSelfLearning(int averagePower) {
        if(!mIsFeatureOn) return;
        if(!mIsNVT) return;
        mForegroundPackageName = mForegroundInfo.mForegroundPackageName;
        int actualCurrent = 0;
        double actualVoltage = 0;
        double actualPower = 0;
        if(mIsMiChargeOn){
            actualCurrent = getMiChargeDataToInt(MICHARGE_PATH_BASE_AVERAGE);
        }else{
            actualCurrent= mBatteryInfo.getCurrentDetection(PATH_BASE_AVERAGE);
        }
        actualVoltage = getCurrentVoltage("/sys/class/power_supply/battery/voltage_now");
        actualPower = (int)(actualCurrent * actualVoltage);
        if(actualPower == 0) return;
        mCount += 1;
        if (mCount != 0) {
            mAveragePower += actualPower;
        }
        if (mCount != 0 && mCount % 3 == 0) {
            mAveragePower = mCount == 3 ? mAveragePower / 3 : mAveragePower / 4;
            if ((mCount == 3) || (mCount % 15 == 0)) {
                writeLocalLog("mAveragePower = " + mAveragePower);
                setAScenePowerToTime(mAveragePower, mCount);
            }
        }
    }

    /**
     * Needs non-zero products from both cells; with mIsFeatureFlip off the sample stays 0 and is
     * dropped. The sum is kept undivided at count 3 and divided by 6 at count 6, so count 6 gives
     * a plain mean of six samples. Later multiples of 3 divide by 4, as in the single-cell path.
     */
    private void startAScenesSelfLearningFlip(int estimatePower) {
        if(!mIsFeatureOn) return;
        if(!mIsNVT) return;
        mForegroundPackageName = mForegroundInfo.mForegroundPackageName;
        int actualCurrent = 0;
        int actualFlipCurrent = 0;
        double actualVoltage = 0;
        double actualFlipVoltage = 0;
        int actualPower = 0;
        if(mIsFeatureFlip){
            if(mIsMiChargeOn){
                actualCurrent = getMiChargeDataToInt(MICHARGE_PATH_BASE_AVERAGE);
                actualVoltage = getMiChargeDataToDouble(MICHARGE_PATH_BASE_CURRENT_VOLTAGE);
                actualFlipCurrent = getMiChargeDataToInt(MICHARGE_PATH_FLIP_AVERAGE);
                actualFlipVoltage = getMiChargeDataToDouble(MICHARGE_PATH_FLIP_CURRENT_VOLTAGE);
            }else{
                actualCurrent = mBatteryInfo.getCurrentDetection(PATH_BASE_AVERAGE);
                actualVoltage = getCurrentVoltage(PATH_BASE_CURRENT_VOLTAGE);
                actualFlipCurrent = mBatteryInfo.getCurrentDetection(PATH_FLIP_AVERAGE);
                actualFlipVoltage = getCurrentVoltage(PATH_FLIP_CURRENT_VOLTAGE);
            }
            double powerBase = actualCurrent * actualVoltage;
            double powerFlip = actualFlipCurrent * actualFlipVoltage;
            actualPower = (powerBase != 0 && powerFlip != 0) ? (int)powerBase + (int)powerFlip : 0;
            writeLocalLog("startAScenesSelfLearning actualCurrent is " + actualCurrent + ", actualFlipCurrent is " + actualFlipCurrent + ", actualVoltage is " + actualVoltage + ", actualFlipVoltage is " + actualFlipVoltage +  ", actualPower is " + actualPower +"\uff0c mCount, " + mCount + ", mIsMiChargeOn is " + mIsMiChargeOn);
        }
        if(actualPower == 0) return;
        mCount += 1;
        writeLocalLog("startAScenesSelfLearning mCount = " + mCount);
        if (mCount != 0) {
            mAveragePower += actualPower;
        }
        if (mCount != 0 && mCount % 3 == 0) {
            mAveragePower = mCount == 6 ? mAveragePower / 6 : mCount == 3 ? mAveragePower : mAveragePower / 4;
            if ((mCount == 6) || (mCount % 15 == 0)) {
                writeLocalLog("mAveragePower = " + mAveragePower);
                setAScenePowerToTime(mAveragePower, mCount);
            }
        }
        // At count 6 and at each multiple of 15, the learned powers are read back after a stop
        // report and replace mAveragePower, and learning restarts. The next block therefore
        // averages from the learned value rather than the sampled one.
        if ((mCount != 0) && ((mCount == 6) || (mCount % 15 == 0))) {
            mEnergyLearning.setReport_A();
            int basePower,flipPower;
            if(mIsMiChargeOn){
                basePower = getMiChargeDataToInt(MICHARGE_PATH_GET_LEARN_POWER);
                flipPower = getMiChargeDataToInt(MICHARGE_PATH_FLIP_GET_LEARN_POWER);
            }else {
                basePower = mEnergyLearning.getPReal_A(PATH_GET_LEARN_POWER);
                flipPower = mEnergyLearning.getPReal_A(PATH_FLIP_GET_LEARN_POWER);
            }
            mAveragePower = basePower + flipPower;
            writeLocalLog("total = " + mAveragePower + ", basePower is " + basePower + ", flipPower is " + flipPower);
            mEnergyLearning.setStart_A();
        }
    }

    /**
     * Samples the same way as startAScenesSelfLearning. At the checkpoints it nudges
     * mSatelliteAveragePower 10% toward a measurement that lies within ±20%; for example, 3500 and
     * 3800 give 3530. A measurement outside the band leaves it unchanged.
     */
    private void startAScenesSelfLearningSatellite(int averagePower) {
        if(!mIsFeatureOn) return;
        if(!mIsNVT) return;
        int actualCurrent = 0;
        if(mIsMiChargeOn){
            actualCurrent = getMiChargeDataToInt(MICHARGE_PATH_BASE_AVERAGE);
        }else{
            actualCurrent = mBatteryInfo.getCurrentDetection(PATH_BASE_AVERAGE);
        }
        double actualVoltage = getCurrentVoltage("/sys/class/power_supply/battery/voltage_now");
        int actualPower = (int)(actualCurrent * actualVoltage);
        if(actualPower == 0) return;
        mCount += 1;
        if (mCount != 0) {
            mAveragePower += actualPower;
        }
        if (mCount != 0 && mCount % 3 == 0) {
            mAveragePower = mCount == 3 ? mAveragePower / 3 : mAveragePower / 4;
            if ((mCount == 3) || (mCount % 15 == 0)) {
                if(mAveragePower < 1.2 * mSatelliteAveragePower && 0.8 * mSatelliteAveragePower < mAveragePower) {
                    mSatelliteAveragePower = (int)(mSatelliteAveragePower + (mAveragePower - mSatelliteAveragePower) * 0.1);
                }
                writeLocalLog("Satellite-mAveragePower = " + mAveragePower + " mSatelliteAveragePower = " + mSatelliteAveragePower);
            }
        }
    }

    /**
     * Gated so that nothing is reported while the feature is off or mIsNVT is false.
     */
    private void stopAScenesSelfLearning() {
        if(!mIsFeatureOn) return;
        if(!mIsNVT) return;
        processAScenesSelfLearning();
    }

    /**
     * True for one named device, or when ro.vendor.radio.5g is positive.
     */
    private boolean supportFiveGCapability(){
        return "andromeda".equals(Build.DEVICE) || SystemProperties.getInt("ro.vendor.radio.5g",0) > 0;
    }

    /**
     * Acts as a toggle: it acquires the perf lock with mArgs when none is held and releases it
     * otherwise, tracking ownership in mNeedRelease. Callers check mNeedRelease first to choose
     * the direction.
     */
    private void systemTuning(){
        if(!mSystemTuning) return;
        if (mArgs != null && !mNeedRelease) {
            writeLocalLog("systemTuning perfLockAcquire");
            PerfLockManager.getInstance().perfLockAcquire(PerfLockManager.LOCK_DURATION, mArgs);
            mNeedRelease = true;
        } else if (mNeedRelease) {
            writeLocalLog("systemTuning perfLockRelease");
            PerfLockManager.getInstance().perfLockRelease();
            mNeedRelease = false;
        }
    }

    /**
     * Undoes the five registrations made in the constructor and in enable.
     */
    private void unregisterReceiver() {
        final EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.unregisterForForegroundInfo(this);
            eventsAggregator.unregisterBatteryLevelListener(this);
            eventsAggregator.unregisterForCharging(this);
            eventsAggregator.unregisterPowerModeListener(this);
            eventsAggregator.unregisterForOffHookCallState(this);
        }
    }

    /**
     * Has two sources. With the new cloud store, the JSON comes from getCloudConfig and goes
     * through updateConfigFromSettingDB. Otherwise the dynamic_turbo_power string in
     * SimpleSettings is parsed here with the same keys and defaults. An empty string returns
     * without changing anything, so previous values, including mIsFeatureOn, stay.
     */
    private void updateConfig() {
        JSONObject DynamicTurboPower;
        if(mCloudObserver.isNewCloudConfigured(CloudConfigKeys.DYNAMIC_TURBO_POWER)) {
            try {
                DynamicTurboPower = mCloudObserver.getCloudConfig(CloudConfigKeys.DYNAMIC_TURBO_POWER);
                Log.i(TAG, "updateConfig - DY object is " + DynamicTurboPower);
                updateConfigFromSettingDB(DynamicTurboPower);
            } catch (Exception e) {
                Log.e(TAG, "updateConfig error", e);
            }
        } else {
            String DynamicTurbo = SimpleSettings.Misc.getString(mContext, CLOUD_DYNAMIC_TURBO_POWER, "");
            if (DynamicTurbo.isEmpty()) {
                if (DBG_POWER) Log.d(TAG, "updateConfig empty cloud");
                return;
            }
            try {
                // A malformed string fails in the JSONObject constructor, before any field is
                // assigned.
                DynamicTurboPower = new JSONObject(DynamicTurbo);
                mIsFeatureOn = DynamicTurboPower.optBoolean("fucSwitch", false);
                mThermalConfig = DynamicTurboPower.optBoolean("thermalConfig", false);
                mDisplayIdle = DynamicTurboPower.optBoolean("displayIdle", false);
                mFiveG = DynamicTurboPower.optBoolean("fiveG", false);
                mLowSound = DynamicTurboPower.optBoolean("lowSound", false);
                mSystemTuning = DynamicTurboPower.optBoolean("systemTuning", false);
                mFirstStage = DynamicTurboPower.optInt("firstStage", 30);
                mSecondStage = DynamicTurboPower.optInt("secondStage", 20);
                mThirdStage = DynamicTurboPower.optInt("thirdStage", 5);
                NORMAL_MODULUS = DynamicTurboPower.optDouble("normal_modulus", 1);
                PERFORMANCE_MODULUS = DynamicTurboPower.optDouble("performance_modulus", 0.95f);
                NORMAL_SAVE_MODULUS = DynamicTurboPower.optDouble("normal_save_modulus", 1.13f);
                ULTIMATE_SAVE_MODULUS = DynamicTurboPower.optDouble("ultimate_save_modulus", 2.73f);
                mAllDayAveragePower = DynamicTurboPower.optInt("dayAveragePower",1160);
                mSystemSetting = DynamicTurboPower.optBoolean("system_setting", false);
                mAStartPostDelay = DynamicTurboPower.optInt("a_scenes_post_delay", 110*1000);
                mIsFeature32V = DynamicTurboPower.optBoolean("feature_3_2_v", false);
                mIsFeatureFlip = DynamicTurboPower.optBoolean("feature_flip", false);
                mIsFeatureBatteryLife = DynamicTurboPower.optBoolean("feature_battery_life", false);
                mSatelliteAveragePower = DynamicTurboPower.optInt("satelliteAveragePower",3500);
            } catch (JSONException e) {
                Log.e(TAG, "updateConfig error", e);
            }
            Log.i(TAG, "updateConfig newCloud =" + DynamicTurbo);

        }
    }

    /**
     * bcasEnableOnly set to true turns the feature off and leaves every other field as it was.
     * Otherwise every field is replaced, with missing keys taking the listed defaults rather than
     * keeping their old values.
     */
    private void updateConfigFromSettingDB(JSONObject updateConfig) {
        boolean bcasEnableOnly = updateConfig.optBoolean("bcasEnableOnly", false);
        if(bcasEnableOnly) {
            Log.i(TAG, "updateConfigFromSettingDB ingore, bcasEnableOnly = " + bcasEnableOnly);
            mIsFeatureOn = false;
            return;
        }
        mIsFeatureOn = updateConfig.optBoolean("fucSwitch", false);
        mThermalConfig = updateConfig.optBoolean("thermalConfig", false);
        mDisplayIdle = updateConfig.optBoolean("displayIdle", false);
        mFiveG = updateConfig.optBoolean("fiveG", false);
        mLowSound = updateConfig.optBoolean("lowSound", false);
        mSystemTuning = updateConfig.optBoolean("systemTuning", false);
        mFirstStage = updateConfig.optInt("firstStage", 30);
        mSecondStage = updateConfig.optInt("secondStage", 20);
        mThirdStage = updateConfig.optInt("thirdStage", 5);
        NORMAL_MODULUS = updateConfig.optDouble("normal_modulus", 1);
        PERFORMANCE_MODULUS = updateConfig.optDouble("performance_modulus", 0.95f);
        NORMAL_SAVE_MODULUS = updateConfig.optDouble("normal_save_modulus", 1.13f);
        ULTIMATE_SAVE_MODULUS = updateConfig.optDouble("ultimate_save_modulus", 2.73f);
        mAllDayAveragePower = updateConfig.optInt("dayAveragePower",1160);
        mSystemSetting = updateConfig.optBoolean("system_setting", false);
        mAStartPostDelay = updateConfig.optInt("a_scenes_post_delay", 110*1000);
        mIsFeature32V = updateConfig.optBoolean("feature_3_2_v", false);
        mIsFeatureFlip = updateConfig.optBoolean("feature_flip", false);
        mIsFeatureBatteryLife = updateConfig.optBoolean("feature_battery_life", false);
        mSatelliteAveragePower = updateConfig.optInt("satelliteAveragePower",3500);
        Log.i(TAG,"Cloud-Observer mIsFeatureOn="+mIsFeatureOn+", mThermalConfig = "+mThermalConfig+", mDisplayIdle = "+mDisplayIdle+", mFiveG = "+mFiveG
                +", mLowSound = "+mLowSound+", mSystemTuning = "+mSystemTuning+", mFirstStage = "+mFirstStage+", mSecondStage = "+mSecondStage
                +", mThirdStage = "+mThirdStage+", NORMAL_MODULUS = "+NORMAL_MODULUS+", NORMAL_SAVE_MODULUS = "+NORMAL_SAVE_MODULUS
                +", ULTIMATE_SAVE_MODULUS = "+ULTIMATE_SAVE_MODULUS+", mAllDayAveragePower = "+mAllDayAveragePower+", mSystemSetting = "+mSystemSetting
                +", mAStartPostDelay = "+mAStartPostDelay+", mIsFeatureFlip = "+mIsFeatureFlip+", mIsFeatureBatteryLife = "+mIsFeatureBatteryLife
                +", mSatelliteAveragePower = "+mSatelliteAveragePower);
    }

    /**
     * The caller has already checked that the package has a list. Below five entries the first
     * learned power is used. From five on, the list is replaced in place by its integer average,
     * so 2000, 2200, 2400, 2600, 2800 becomes [2400], and later learning appends to that.
     */
    private void updateLearnAScenes(ArrayMap<String, List<Integer>> general_scenes) {
        List<Integer> tempPower = new ArrayList<>();
        tempPower = general_scenes.get(mForegroundInfo.mForegroundPackageName);
        if(tempPower.size()<mAccumulateSize){
            mEstimatePower = tempPower.get(0);
            processAScenesSelfRecord(mEstimatePower);
            postDelayedAScenesRunnable();
        }else {
            int sum = 0;
            int averageValue=0;
            for (int i = 0; i < tempPower.size(); i++) {
                sum = sum + tempPower.get(i);
            }
            averageValue = sum / tempPower.size();
            tempPower.clear();
            tempPower.add(0, averageValue);
            general_scenes.put(mForegroundInfo.mForegroundPackageName, tempPower);
            mEstimatePower = averageValue;
            processAScenesSelfRecord(mEstimatePower);
            postDelayedAScenesRunnable();
        }
    }

    /**
     * Writes up to five values in order, padded with zeros. An empty list writes nothing and
     * leaves the previous stored history.
     */
    private void writeAllDayToDb(List<Integer> PowerRealBs) {
        JSONObject jObject = new JSONObject();
        if (PowerRealBs == null || PowerRealBs.isEmpty()) return;
        writeLocalLog("**************writeAllDayToDb************");
        try {
            jObject.put("First", PowerRealBs.size() >= 1 ? PowerRealBs.get(0) : 0)
                    .put("Second", PowerRealBs.size() >= 2 ? PowerRealBs.get(1) : 0)
                    .put("Third", PowerRealBs.size() >= 3 ? PowerRealBs.get(2) : 0)
                    .put("Fourth", PowerRealBs.size() >= 4 ? PowerRealBs.get(3) : 0)
                    .put("Fifth", PowerRealBs.size() == 5 ? PowerRealBs.get(4) : 0);
        } catch (JSONException e) {
            Slog.w(TAG, "writeAllDayToDb exception", e);
        }
        SimpleSettings.Misc.putString(mContext, KEY_ALL_DAY_POWER_STATE, jObject.toString());
    }

    /**
     * Writes the decimal text of val only to a file that already exists, and never creates one. A
     * missing node is skipped without a log, and write errors are only logged.
     */
    private void writeFile(String str, int val) {
        File file = new File(str);
        if (file.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(Integer.toString(val).getBytes());
            } catch (Exception e) {
                Log.e(TAG, "io failed to write", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException closeException) {
                        Log.e(TAG, "io failed to close", closeException);
                    }
                }
            }
        }
    }

    private void writeLocalLog(String msg) {
        mLocalLog.log(msg);
    }

    /**
     * Same format as writeAllDayToDb, using the FirstDay to FifthDay keys.
     */
    private void writeStandbyToDb(List<Integer> PowerRealBs) {
        JSONObject jObject = new JSONObject();
        if ((PowerRealBs == null) || PowerRealBs.isEmpty()) return;
        writeLocalLog("**************writeStandbyToDb************");
        try {
            jObject.put("FirstDay", PowerRealBs.size() >= 1 ? PowerRealBs.get(0) : 0)
                    .put("SecondDay", PowerRealBs.size() >= 2 ? PowerRealBs.get(1) : 0)
                    .put("ThirdDay", PowerRealBs.size() >= 3 ? PowerRealBs.get(2) : 0)
                    .put("FourthDay", PowerRealBs.size() >= 4 ? PowerRealBs.get(3) : 0)
                    .put("FifthDay", PowerRealBs.size() == 5 ? PowerRealBs.get(4) : 0);
        } catch (JSONException e) {
            Slog.w(TAG, "writeStandbyToDb exception", e);
        }
        SimpleSettings.Misc.putString(mContext, KEY_STANDBY_POWER_STATE, jObject.toString());

    }

    /**
     * Publishes mAllTime scaled by each modulus and truncated. With the default moduli, 300 gives
     * 300, 284, 338 and 819, because 0.95f and 1.13f widen to just under their written decimals.
     */
    private void writeTimeToSettings(int mAllTime) {
        SystemProperties.set(COMPREHENSIVE_BATTERY_LIFE, String.valueOf((int)(mAllTime * NORMAL_MODULUS)));
        SystemProperties.set(PERFORMANCE_BATTERY_LIFE, String.valueOf((int)(mAllTime* PERFORMANCE_MODULUS)));
        SystemProperties.set(NORMAL_SAVE_BATTERY_LIFE, String.valueOf((int)(mAllTime* NORMAL_SAVE_MODULUS)));
        SystemProperties.set(ULTIMATE_SAVE_BATTERY_LIFE, String.valueOf((int)(mAllTime* ULTIMATE_SAVE_MODULUS)));
    }

    /**
     * Posted 3 s after a stop report. It reads the base learned power and adds the flip cell's if
     * that is non-zero. The sum is appended to the list of mForegroundPackageName, the package
     * sampled last, unless the sum is 0 or equals the previous recorded value. A repeated value is
     * skipped even across packages.
     */
    Runnable mStopAScenesSelfLearn;
    {
        mStopAScenesSelfLearn = () -> {
            mActualPower = mEnergyLearning.getPReal_A(PATH_GET_LEARN_POWER);
            if (mIsFeatureFlip) {
                int flipPower = 0;
                if (mIsMiChargeOn) {
                    flipPower = getMiChargeDataToInt(MICHARGE_PATH_FLIP_GET_LEARN_POWER);
                } else {
                    flipPower = mEnergyLearning.getPReal_A(PATH_FLIP_GET_LEARN_POWER);
                }
                writeLocalLog("stopAScenesSelfLearning basePower is " + mActualPower +", flipPower is " + flipPower);
                if(flipPower != 0){
                    mActualPower += flipPower;
                }
            }
            writeLocalLog("mForegroundPackageName = " + mForegroundPackageName + "   A Scenes Average ActualPower = " + mActualPower);
            if(mActualPower!=0&&mLastActualPower!=mActualPower) {
                List<Integer> tempPower = new ArrayList<>();
                tempPower = mGeneralScenes.getOrDefault(mForegroundPackageName, tempPower);
                mLastActualPower = mActualPower;
                tempPower.add(mActualPower);
                mGeneralScenes.put(mForegroundPackageName, tempPower);
            }
        };
    }

    {
        // Reposts itself every mAPostDelay before sampling. A gate that returns early ends the
        // cycle, since nothing reposts it. In a satellite call it feeds the satellite learner;
        // otherwise it feeds the flip or single-cell learner.
        mAScenesRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsFeatureOn) return;
                if (!mIsNVT) return;
                postDelayed(this, mAPostDelay);
                if (mIsInCall) {
                    startAScenesSelfLearningSatellite(mSatelliteAveragePower);
                } else {
                    if (mIsFeatureFlip) {
                        startAScenesSelfLearningFlip(mEstimatePower);
                    } else {
                        startAScenesSelfLearning(mEstimatePower);
                    }
                }
            }
        };
    }

    {
        // Both start runnables (at 10 s and 12 s) write the A learning start node and are gated
        // like the sampler.
        mSetStartRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsFeatureOn) return;
                if (!mIsNVT) return;
                mEnergyLearning.setStart_A();
            }
        };
    }

    {
        mSetSecondStartRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsFeatureOn) return;
                if (!mIsNVT) return;
                mEnergyLearning.setStart_A();
            }
        };
    }

    {
        // Runs every mPostDelay while discharging: it reposts itself, then adds one power sample.
        // mB_Count starts at 1, so with window 30 the 30th counted sample closes a window (ten
        // minutes at 20 s). The average goes out through allSceneTimeRetry and is added to the
        // all-day sum, then the running total is reset. Zero samples return before mB_Count
        // advances, so they do not count. The try catches node parse errors without undoing the
        // repost already made.
        mBScenesRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mIsFeatureOn) return;
                    if (!mIsNVT) return;
                    postDelayed(this, mPostDelay);
                    int actualCurrent;
                    double actualVoltage;
                    int actualPower;
                    if (mIsFeatureFlip) {
                        int actualFlipCurrent;
                        double actualFlipVoltage;
                        if(mIsMiChargeOn){
                            actualCurrent = getMiChargeDataToInt(MICHARGE_PATH_BASE_AVERAGE);
                            actualVoltage = getMiChargeDataToDouble(MICHARGE_PATH_BASE_CURRENT_VOLTAGE);
                            actualFlipCurrent = getMiChargeDataToInt(MICHARGE_PATH_FLIP_AVERAGE);
                            actualFlipVoltage = getMiChargeDataToDouble(MICHARGE_PATH_FLIP_CURRENT_VOLTAGE);
                        }else{
                            actualCurrent = mBatteryInfo.getCurrentDetection(PATH_BASE_AVERAGE);
                            actualVoltage = getCurrentVoltage(PATH_BASE_CURRENT_VOLTAGE);
                            actualFlipCurrent = mBatteryInfo.getCurrentDetection(PATH_FLIP_AVERAGE);
                            actualFlipVoltage = getCurrentVoltage(PATH_FLIP_CURRENT_VOLTAGE);
                        }
                        writeLocalLog("Flip actualCurrent is " + actualCurrent + ", actualBaseVolage is "+ actualVoltage + ", actualFlipCurrent is " + actualFlipCurrent + ", actualFlipVolage is " + actualFlipVoltage + ", mIsMiChargeOn is "+ mIsMiChargeOn);
                        double powerBase = actualCurrent * actualVoltage;
                        double powerFlip = actualFlipCurrent * actualFlipVoltage;
                        // Both cells must give non-zero products; the sample is the sum of their
                        // truncated values.
                        actualPower = (powerBase != 0 && powerFlip != 0) ? (int) powerBase + (int) powerFlip : 0;
                    } else {
                        if(mIsMiChargeOn){
                            actualCurrent = getMiChargeDataToInt(MICHARGE_PATH_BASE_AVERAGE);
                        }else{
                            actualCurrent = mBatteryInfo.getCurrentDetection(PATH_BASE_AVERAGE);
                        }
                        actualVoltage = getCurrentVoltage("/sys/class/power_supply/battery/voltage_now");
                        writeLocalLog("actualCurrent is " + actualCurrent + ", actualBaseVolage is " + actualVoltage);
                        actualPower = (int) (actualCurrent * actualVoltage);
                    }
                    if (actualPower == 0) return;
                    mBAveragePower += actualPower;
                    if (mB_Count % B_SCENE_COUNT_WINDOW == 0) {
                        mBAveragePower = mBAveragePower / B_SCENE_COUNT_WINDOW;
                        writeLocalLog("--------mB_Count =" + mB_Count + " mBAveragePower =" + mBAveragePower);
                        allSceneTimeRetry(mBAveragePower);
                        recordBrightScreenPower(mBAveragePower);
                        mBAveragePower = 0;
                    }
                    mB_Count += 1;
                }catch (Exception e){
                    Log.e(TAG,"bscenes runnable crash");
                }
            }
        };
    }

    /**
     * Each getter reads a node, parses it, and caches the value in its field, returning the cached
     * value when the read gives null. Parse errors propagate to the caller.
     */
    public class batteryProtection {
        int currentPeak = 0;
        int powerPeak = 0;
        int overPeakFlag = 0;
        int currentDeviation = 0;
        int powerDeviation = 0;
        int currentDetectionPeak = 0;
        int powerDetectionPeak = 0;

        public int getCurrentDetectionPeak() {
            String result = readNode("");
            if (result != null) {
                currentDetectionPeak = Integer.parseInt(result.trim());
            }
            return currentDetectionPeak;
        }

        public int getCurrentPeak() {
            String result = readNode("");
            if (result != null) {
                currentPeak = Integer.parseInt(result.trim());
            }
            return currentPeak;
        }

        public int getPowerDetectionPeak() {
            String result = readNode("");
            if (result != null) {
                powerDetectionPeak = Integer.parseInt(result.trim());
            }
            return powerDetectionPeak;
        }

        public int getPowerPeak() {
            String result = readNode("");
            if (result != null) {
                powerPeak = Integer.parseInt(result.trim());
            }
            return powerPeak;
        }
    }

    /**
     * Caches the last parsed current, so a missing node returns the previous reading (0 before any
     * reading) rather than 0. Non-numeric text throws NumberFormatException to the caller.
     */
    public class batteryInfo {
        int currentDetection = 0;
        int tempDetection = 0;

        public int getCurrentDetection(String path) {
            String result = readNode(path);
            if (result != null) {
                currentDetection = Integer.parseInt(result.trim());
            }
            return currentDetection;
        }
    }

    /**
     * Thin wrapper over the learning and remaining-time nodes. It writes through writeFile or
     * setMiChargeData and reads through readNode or getMiChargeDataToInt, according to
     * mIsMiChargeOn. Flip devices address a second set of targets as well.
     */
    public class energyLearning {
        int pReal_A = 0;
        int pDev_A = 0;
        int tEndDev_A = 0;
        int tEndEva_A = 0;
        int tEndReal_A = 0;
        int pReal_B = 0;
        int pDev_B = 0;
        int tEndDev_B = 0;
        int tEndEva_B = 0;
        int tEndReal_B = 0;
        int powerToEnd = 0;
        int timeToEnd = 0;
        int refPower = 0;
        int maxCurrent = 0;
        int maxPower = 0;

        /**
         * Returns the cached value when the node is missing.
         */
        public int getPReal_A(String path) {
            String result = readNode(path);
            if (result != null) {
                pReal_A = Integer.parseInt(result.trim());
            }
            writeLocalLog("getPReal_A is " + pReal_A);
            return pReal_A;
        }

        /**
         * Returns the base cell's learned standby power, plus the flip cell's on flip devices.
         */
        public int getPReal_B() {
            if(mIsMiChargeOn){
                pReal_B = getMiChargeDataToInt(MICHARGE_PATH_GET_LEARN_POWER_B);
                writeLocalLog("pReal_B before is " + pReal_B);
                if (mIsFeatureFlip) {
                    pReal_B = pReal_B + getMiChargeDataToInt(MICHARGE_PATH_FLIP_GET_LEARN_POWER_B);
                }
            }else{
                String result = readNode(PATH_GET_LEARN_POWER_B);
                if (result != null) {
                    pReal_B = Integer.parseInt(result.trim());
                }
                writeLocalLog("pReal_B before is " + pReal_B);
                if (mIsFeatureFlip) {
                    String resultFlip = readNode(PATH_FLIP_GET_LEARN_POWER_B);
                    if (resultFlip != null) {
                        pReal_B += Integer.parseInt(resultFlip.trim());
                    }
                }
            }
            writeLocalLog("pReal_B is " + pReal_B);
            return pReal_B;
        }

        /**
         * Averages the base and flip times on flip devices. With the 32V feature at level 10 or
         * below, it scales the time by level/(level+2); level 10 turns 120 into 100, and level 0
         * gives 0.
         */
        public int getTimeToEnd() {
            if (DBG_POWER) Log.d(TAG, "getTimeToEnd mIsFeatureFlip is " + mIsFeatureFlip);
            if(mIsMiChargeOn){
                timeToEnd = getMiChargeDataToInt(MICHARGE_PATH_BASE_REMAINING_TIME);
                if(mIsFeatureFlip){
                    int timeFlip = getMiChargeDataToInt(MICHARGE_PATH_FLIP_REMAINING_TIME);
                    int baseTime = timeToEnd;
                    timeToEnd = (baseTime + timeFlip) / 2;
                    writeLocalLog("timeToEnd is " + timeToEnd + ", base time is " + baseTime + ", flip time is " + timeFlip);
                }
            }else{
                String result = readNode(PATH_BASE_REMAINING_TIME);
                if (result != null) {
                    timeToEnd = Integer.parseInt(result.trim());
                }
                if(mIsFeatureFlip){
                    String resultFlip = readNode(PATH_FLIP_REMAINING_TIME);
                    if(result != null  && resultFlip != null){
                        int timeFlip = Integer.parseInt(resultFlip.trim());
                        int baseTime = timeToEnd;
                        timeToEnd = (baseTime + timeFlip) / 2;
                        writeLocalLog("timeToEnd is " + timeToEnd + ", base time is " + Integer.parseInt(result.trim()) + ", flip time is " + timeFlip);
                    }
                }
            }
            if (DBG_POWER) Log.d(TAG, "mIsFeature32V is " + mIsFeature32V + ", mCurrentLevel is "+mCurrentLevel);
            if(mIsFeature32V && mCurrentLevel <=10) {
                float coefficient = mCurrentLevel / (float)(mCurrentLevel + 2);
                writeLocalLog("3.2V correct time = " + timeToEnd + ", coefficient is " + coefficient);
                timeToEnd = (int)(timeToEnd * coefficient);
            }
            return timeToEnd;
        }

        public void setAScenesPowerToEnd(String path, int comparePower) {
            writeFile(path,comparePower);
        }

        /**
         * Writes the power to the constant_power target. Flip devices split it by design capacity,
         * as processAScenesSelfRecord does, and write nothing when either capacity is 0.
         */
        public void setPowerToEnd(int realPower) {
            writeLocalLog("setPowerToEnd power is " + realPower + ", mIsFeatureFlip is " + mIsFeatureFlip);
             if(mIsFeatureFlip){
                 double baseDesignCapacity;
                 double flipDesignCapacity;
                 double baseRmCapacity;
                 double flipRmCapacity;
                 if (mIsMiChargeOn) {
                     baseDesignCapacity = getMiChargeDataToDouble(MICHARGE_PATH_GET_DESIGN_CAPACITY);
                     flipDesignCapacity = getMiChargeDataToDouble(MICHARGE_PATH_FLIP_GET_DESIGN_CAPACITY);
                     baseRmCapacity = getMiChargeDataToDouble(MICHARGE_PATH_GET_REMAINING_CAPACITY);
                     flipRmCapacity = getMiChargeDataToDouble(MICHARGE_PATH_FLIP_GET_REMAINING_CAPACITY);
                 }else{
                     baseDesignCapacity = getBatteryCapacity(PATH_GET_DESIGN_CAPACITY);
                     flipDesignCapacity = getBatteryCapacity(PATH_FLIP_GET_DESIGN_CAPACITY);
                     baseRmCapacity = getBatteryCapacity(PATH_GET_REMAINING_CAPACITY);
                     flipRmCapacity = getBatteryCapacity(PATH_FLIP_GET_REMAINING_CAPACITY);
                 }
                 writeLocalLog("setPowerToEnd baseDesignCapacity is " + baseDesignCapacity + ", flipDesignCapacity is " + flipDesignCapacity +
                         ", baseRmCapacity is " + baseRmCapacity + ", flipRmCapacity is " + flipRmCapacity + ", mIsMiChargeOn is " + mIsMiChargeOn);
                 if(baseDesignCapacity == 0 || flipDesignCapacity == 0) return;
                 double rate = baseDesignCapacity/(flipDesignCapacity + baseDesignCapacity);
                 int powerBase =  (int)(realPower * rate);
                 int powerFlip = (int)(realPower * (1-rate));
                 if(mIsMiChargeOn){
                     setMiChargeData(MICHARGE_PATH_BASE_POWER,Integer.toString(powerBase));
                     setMiChargeData(MICHARGE_PATH_FLIP_POWER,Integer.toString(powerFlip));
                 }else{
                     writeFile(PATH_BASE_POWER,powerBase);
                     writeFile(PATH_FLIP_POWER,powerFlip);
                 }
                 writeLocalLog("setPowerToEnd basePower is " + powerBase + ", flipPower is " + powerFlip + ", rate is " + rate +
                         ", other is " + (1-rate));
            }else {
                if(mIsMiChargeOn){
                    setMiChargeData(MICHARGE_PATH_BASE_POWER,Integer.toString(realPower));
                }else{
                    writeFile(PATH_BASE_POWER,realPower);
                }
            }
        }

        /**
         * Writes 1 to the A stop node, and to the flip stop node on flip devices.
         */
        public void setReport_A() {
            writeLocalLog("setReport_A");
            if(mIsMiChargeOn){
                setMiChargeData(MICHARGE_PATH_STOP_LEARN, Integer.toString(1));
                if(mIsFeatureFlip){
                    setMiChargeData(MICHARGE_PATH_FLIP_STOP_LEARN, Integer.toString(1));
                }
            }else{
                writeFile(PATH_STOP_LEARN, 1);
                if(mIsFeatureFlip){
                    writeFile(PATH_FLIP_STOP_LEARN, 1);
                }
            }
        }

        public void setReport_B() {
            writeLocalLog("setReport_B");
            if(mIsMiChargeOn){
                setMiChargeData(MICHARGE_PATH_STOP_LEARN_B, Integer.toString(1));
                if(mIsFeatureFlip){
                    setMiChargeData(MICHARGE_PATH_FLIP_STOP_LEARN_B, Integer.toString(1));
                }

            }else{
                writeFile(PATH_STOP_LEARN_B, 1);
                if(mIsFeatureFlip){
                    writeFile(PATH_FLIP_STOP_LEARN_B, 1);
                }
            }
        }

        public void setStart_A() {
            writeLocalLog("setStart_A");
            if(mIsMiChargeOn){
                setMiChargeData(MICHARGE_PATH_START_LEARN, "1");
                if(mIsFeatureFlip){
                    setMiChargeData(MICHARGE_PATH_FLIP_START_LEARN, "1");
                }
            }else{
                writeFile(PATH_START_LEARN, 1);
                if(mIsFeatureFlip){
                    writeFile(PATH_FLIP_START_LEARN, 1);
                }
            }
        }

        /**
         * Writes 1 to the B start node, and to a flip start target on flip devices.
         */
        public void setStart_B() {
            writeLocalLog("setStart_B");
            if(mIsMiChargeOn){
                setMiChargeData(MICHARGE_PATH_START_LEARN_B, "1");
                if(mIsFeatureFlip){
                    setMiChargeData(MICHARGE_PATH_FLIP_START_LEARN, "1");
                }
            }else{
                writeFile(PATH_START_LEARN_B, 1);
                if(mIsFeatureFlip){
                    writeFile(PATH_FLIP_START_LEARN_B, 1);
                }
            }
        }

    }

    /**
     * Reads the whole file in one read sized by available() and decodes it with the default
     * charset. It returns null when the file is missing or reading throws, so callers check for
     * null and trim before parsing.
     */
    public String readNode(String path) {
        String buffer = null;
        File file = new File(path);
        if (file.exists()) {
            if (DBG_POWER) Slog.w(TAG, "file exist");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byte[] bs = new byte[fis.available()];
                fis.read(bs);
                buffer = new String(bs);
                return buffer;
            } catch (Exception e) {
                Slog.e(TAG, "io failed to read", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Slog.e(TAG, "io failed to close", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turning off saves the current mode once until it is restored, then downgrades 3 to 2 and
     * 1 to 0. Restoring writes the saved mode only when the current mode is 2 or 0 and differs
     * from it, then clears the saved mode to -1. With nothing saved, restoring does nothing.
     */
    public void setGpsStatus(Context context, boolean on) {
        int state = getGps(context);
        if (!on) {
            if (Settings.System.getInt(context.getContentResolver(), LOW_POWER_LOCATION_ENABLE, -1) == -1) {
                Settings.System.putInt(context.getContentResolver(), LOW_POWER_LOCATION_ENABLE, state);
            }
            if (state == 3) {
                setGps(context, 2);
                writeLocalLog(("GPS status: " + on) + "mode is battery saving");
            } else if (state == 1){
                setGps(context, 0);
                writeLocalLog(("GPS status: " + on) + "mode is off");
            }
        } else {
            int state_lock = Settings.System.getInt(context.getContentResolver(), LOW_POWER_LOCATION_ENABLE, -1);
            if (state_lock == -1) return;
            if ((state == 2 || state == 0) && state != state_lock) {
                setGps(context, state_lock);
                writeLocalLog("GPS status: " + on);
            }
            Settings.System.putInt(context.getContentResolver(), LOW_POWER_LOCATION_ENABLE, -1);
        }
    }

    /**
     * Turning off acts only when sync is on: it stores 1 as a marker and switches master sync off.
     * Turning on acts only when the marker is set: if sync is off, it switches sync on and clears
     * the marker.
     */
    public void setSynchronizeStatus(Context context, boolean on) {
        boolean lockState = Settings.System.getInt(context.getContentResolver(), LOW_POWER_SYNCHRONIZE_ENABLE, 0) == 1 ? true : false;
        int enableState = getSynchronization() ? 1 : 0;
        if (!on) {
            if (enableState == 0) return;
            Settings.System.putInt(context.getContentResolver(), LOW_POWER_SYNCHRONIZE_ENABLE, enableState);
            writeLocalLog("Synchronize status: " + on);
            if (enableState != 0) {
                setSynchronization(on);
            }
        } else {
            if (!lockState) return;
            if (enableState == 0) {
                setSynchronization(lockState);
                Settings.System.putInt(context.getContentResolver(), LOW_POWER_SYNCHRONIZE_ENABLE, 0);
                writeLocalLog("Synchronize status: " + on);
            }
        }
    }

    /**
     * Records status 1 as mDisplay true and any other value as false, and only does so with the
     * displayIdle config on.
     */
    public void toDisplayIdle(int status) {
        if(!mDisplayIdle) return;
        if (status == 1) {
            mDisplay = true;
        } else {
            mDisplay = false;
        }
        writeLocalLog("toDisplayIdle = " + status);
    }

    /**
     * Forwards 1 or 0 to ThermalSwitchHandler when thermalConfig is on and records the state in
     * mThermal. applyLowPowerPolicy and restoreLowPowerPolicy check mThermal to avoid repeating
     * the call.
     */
    public void alterThermalConfig(int status) {
        if(!mThermalConfig) return;
        // the thermal switch exists only where the thermal scene node is writable
        ThermalSwitchHandler thermalSwitchHandler = ThermalSwitchHandler.getInstance();
        if (thermalSwitchHandler != null) {
            thermalSwitchHandler.onPowerSaveModeChanged(status);
        }
        if (status == 1) {
            mThermal = true;
        } else {
            mThermal = false;
        }
        writeLocalLog("alterThermalConfig = " + status);
    }

    /**
     * Besides printing, it reloads both histories from SimpleSettings into the static lists, so a
     * dump replaces any in-memory entries with the stored copies.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump of DynamicTurboPowerHandler: mIsFeatureOn=" + mIsFeatureOn + " mThermalConfig = " + mThermalConfig
                + " mDisplayIdle = " + mDisplayIdle + " mFiveG = " + mFiveG + " mLowSound = " + mLowSound + " mSystemTuning = " + mSystemTuning
                + " mFirstStage = " + mFirstStage + " mSecondStage = " + mSecondStage + " mThirdStage = " + mThirdStage + " mAllDayAveragePower = " + mAllDayAveragePower
                + " NORMAL_MODULUS = " + NORMAL_MODULUS + " PERFORMANCE_MODULUS = " + PERFORMANCE_MODULUS + " NORMAL_SAVE_MODULUS = " + NORMAL_SAVE_MODULUS
                + " ULTIMATE_SAVE_MODULUS = " + ULTIMATE_SAVE_MODULUS + " mIsFeatureFlip = " + mIsFeatureFlip + " mIsFeatureBatteryLife = " + mIsFeatureBatteryLife
                + " mSatelliteAveragePower = " + mSatelliteAveragePower + " mIsMiChargeOn = " + mIsMiChargeOn);
        List<Integer> tempPower = new ArrayList<>();
        if (mGeneralScenes.size() > 0) {
            for (int i = 0; i < mGeneralScenes.size(); i++) {
                pw.println("Pkg name = " + mGeneralScenes.keyAt(i));
                tempPower = mGeneralScenes.valueAt(i);
                if (tempPower != null || !tempPower.isEmpty()) {
                    pw.print("  Power list = ");
                    for (int j = 0; j < tempPower.size(); j++) {
                        pw.print(tempPower.get(j));
                        pw.print(" ");
                    }
                }
                pw.println("\n");
            }
        }
        mPowerRealB = readAllDayFromDb();
        if(mPowerRealB != null && !mPowerRealB.isEmpty()) {
            pw.println(" mPowerRealB = ");
            for (int i = 0; i < mPowerRealB.size(); i++) {
                pw.print(mPowerRealB.get(i));
                pw.print(" ");
            }
            pw.println("\n");
        }
        mPowerRealStandby = readStandbyFromDb();
        if(mPowerRealStandby != null && !mPowerRealStandby.isEmpty()) {
            pw.println(" mPowerRealStandby = ");
            for (int i = 0; i < mPowerRealStandby.size(); i++) {
                pw.print(mPowerRealStandby.get(i));
                pw.print(" ");
            }
            pw.println("\n");
        }
        mLocalLog.dump(fd, pw, args);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CONFIG_UPDATE:
                if (DBG_POWER)
                    Log.d(TAG, "MSG_CONFIG_UPDATE " + msg.obj);
                // Reloads config from its source. A config with the feature off disables events
                // and sampling. One with the feature on after a disable calls enable. Otherwise
                // only the fields change.
                updateConfig();
                if(!mIsFeatureOn) {
                    disable();
                    restoreLowPowerPolicy();
                } else if (mDisabled) {
                    enable();
                }
                break;
            case MSG_TIMEDELAY_B:
                int standbyTime = mEnergyLearning.getTimeToEnd();
                int realPowerB = (int) msg.obj;
                writeLocalLog("MSG_TIMEDELAY_B power = " + realPowerB + ",time = " + standbyTime);
                // Runs only once after a charge of at least 5 points, for example plugged at 40
                // and unplugged at 47. The reading is then checked against the level model. If it
                // lies outside 0.8–1.2 of the model and the model is below mAllTime, the model
                // replaces it. Both levels are zeroed afterwards, so later windows skip this
                // check.
                if(mAfterBatteryLevel-mBeforeBatteryLevel >= 5) {
                    int compute_time1 = 0;
                    boolean is_correct = true;
                    compute_time1 = (int) ((0.1875 * mCurrentLevel - 0.6076) * 1000 / realPowerB * 60);
                    if(standbyTime >= 0.8 * (compute_time1) && standbyTime <= 1.2 * (compute_time1)) {
                        is_correct = true;
                    } else {
                        is_correct = false;
                    }
                    if(!is_correct) {
                        if(compute_time1 < mAllTime) {
                            standbyTime = compute_time1;
                        }
                    }
                    mAfterBatteryLevel = 0;
                    mBeforeBatteryLevel = 0;
                    writeLocalLog("MSG_TIMEDELAY_B time = " + standbyTime + ",MSG_TIMEDELAY_B compute_time = " + compute_time1 + ", mLastBatteryTime = " + mLastBatteryTime + ",is_correct = " + is_correct);
                }
                proofreadBPowerToEndTime(standbyTime, realPowerB);
                break;
            case MSG_TIMEDELAY_A:
                int realPower = (int) msg.obj;
                mAScenePowerToTime(realPower);
                break;
            case EventsAggregator.COMMON_MSG_OFF_HOOK_CALL_STATE_CHANGE:
                // While charging, a call never counts as satellite. Otherwise only an off-hook
                // call with satellite_state 1 sets mIsInCall, which switches the sampler to the
                // satellite learner.
                if(mOnBattery){
                    mIsInCall = false;
                } else{
                    boolean isCallOffHook = (boolean) msg.obj;
                    boolean isSatelliteEnabled = Settings.System.getInt(PowerKeeperApplication.getContext().getContentResolver(), "satellite_state", 0) == 1;
                    if(isSatelliteEnabled && isCallOffHook){
                        onForeSceneChange(FLAG_A_SCENE_SATELLITE);
                        mIsInCall = true;
                    } else{
                        mIsInCall = false;
                    }
                    writeLocalLog("Satellite-Foreground in Satellite call state = " + mIsInCall + " isSatelliteEnabled = " + isSatelliteEnabled + " isCall = " + isCallOffHook);
                }
                break;
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                mForegroundInfo = (ForegroundInfo)msg.obj;
                onForeSceneChange(FLAG_A_SCENE_NORMAL);
                break;
            case EventsAggregator.COMMON_MSG_BATTERY_LEVEL_CHANGE:
                // Acts only on a drop of exactly one level, such as 31 to 30. Rises during
                // charging, or jumps of two or more, only update mCurrentLevel below. The time
                // estimate is refreshed when the level equals mFirstStage, and the all-day windows
                // shrink at levels 10 and 2.
                if (msg.arg1 == mCurrentLevel - 1) {
                    writeLocalLog("BATTERY_LEVEL_CHANGE level = " + msg.arg1);
                    setSatelliteTime(mSatelliteAveragePower, msg.arg1);
                    if (msg.arg1 <= mFirstStage) {
                        applyLowPowerPolicy(msg.arg1);
                    }
                    if (msg.arg1 == mFirstStage) {
                        allSceneTimeCorrection();
                    }
                    if (msg.arg1 == 10) {
                        removeCallbacks(mBScenesRunnable);
                        mB_Count   = 1;
                        mBAveragePower = 0;
                        B_SCENE_COUNT_WINDOW = 15;
                        B_SCENE_TIME_WINDOW = 5;
                        postDelayed(mBScenesRunnable,mPostDelay);
                    }
                    if (msg.arg1 == 2) {
                        removeCallbacks(mBScenesRunnable);
                        mB_Count = 1;
                        mBAveragePower = 0;
                        // At level 2 the window becomes 3 samples, while the step is left as it
                        // was.
                        B_SCENE_COUNT_WINDOW = 3;
                        postDelayed(mBScenesRunnable,mPostDelay);
                    }
                }
                mCurrentLevel = msg.arg1;
                break;
            case EventsAggregator.COMMON_MSG_POWER_MODE_CHANGED:
                mPowerMode = msg.arg1;
                // Modes 3 and 4 turn thermal config on; any other mode turns it off.
                if (mPowerMode == 3 || mPowerMode ==4) {
                    alterThermalConfig(1);
                } else {
                    alterThermalConfig(0);
                }
                break;
            case EventsAggregator.COMMON_MSG_CHARGING_STATE_CAHNGE:
                AsyncResult ar = (AsyncResult) msg.obj;
                // The event carries whether the phone charges, which mOnBattery holds too.
                boolean onBatteryResult = (Boolean) ar.result;
                // Acts only on a real change, and mOnBattery is toggled rather than copied from
                // the event.
                if(mOnBattery != onBatteryResult) {
                    mOnBattery = !mOnBattery;
                    writeLocalLog("mOnBattery = " + mOnBattery);
                    allScenePowerStatistics();
                    // Charging restores the saved settings when the feature is on. Unplugging at
                    // or below mFirstStage applies the policy at once instead of waiting for the
                    // next level drop.
                    if(mOnBattery) {
                        restoreLowPowerPolicy();
                    }
                    if(!mOnBattery) {
                        if(mCurrentLevel <= mFirstStage) {
                            applyLowPowerPolicy(mCurrentLevel);
                        }
                    }
                    setSatelliteTime(mSatelliteAveragePower, mCurrentLevel);
                }
                break;
            default:
                Log.w(TAG, "warning for access here");
                break;
        }
    }
}
