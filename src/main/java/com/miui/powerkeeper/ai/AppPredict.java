/*
 * Predicts which apps the user will open next and reports the top candidates to the preload side
 * of the service. Activity-manager callbacks and a foreground listener become messages for
 * PredictHandler on the "app_predict" thread. That thread keeps per-package launch state in
 * mPKG2EventAppMap and a history of up to 80 foreground apps in mPKGList. Each new foreground app
 * first runs doAnalytic, which scores the previous prediction against it, and then doPredict,
 * which builds input arrays from the history, passes them to mTFIIAPPUse and posts a delayed
 * SEND_BROADCAST with the top five ids. Cloud configuration, handled on a background handler,
 * decides whether enablePredict or disablePredict runs, and both the predict thread and the
 * release in disablePredict use the instance lock.
 */
package com.miui.powerkeeper.ai;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;
import com.xiaomi.analytics.Tracker;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import miui.os.Build;
import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;
import miui.process.ProcessManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tensorflow.contrib.android.a_2;

/**
 * Singleton built by init through the private constructor; every other caller reaches it through
 * getAppPredictInstance.
 */
public class AppPredict {
    public static final String TAG = "AppPredict";

    /**
     * Seconds doPredict waits before posting SEND_BROADCAST; updateConfig replaces it with the
     * group's preload_delay_sec, which also defaults to 6.
     */
    private int mSendBroadcastDelaySec = 6;
    private Context mCtx = null;
    /**
     * Device names, as read from ro.product.device, for which isAppPredictWork can return true;
     * the constructor consults it before loading the native library.
     */
    private List<String> mSupportDeviceList = new ArrayList<>();
    private a_2 mTFIIAPPUse = null;
    /**
     * Raw package-to-id JSON from the pkg2id_app_map asset; mPKG2IDHashMap holds the same pairs
     * with every value turned into a string.
     */
    private JSONObject mPKG2ID = null;
    private HashMap<String, String> mPKG2IDHashMap = null;
    /**
     * Per-package launch state (pid, AI flag, launch time) built from restart, launch, crash and
     * kill events; it is cleared once it grows past 1000 entries.
     */
    private HashMap<String, EventApp> mPKG2EventAppMap = null;
    /**
     * Entries of the form "pkg#version", capped at 10 with the oldest dropped first.
     */
    private ArrayList<String> mCrashPKGList = new ArrayList();
    /**
     * "proc#reason" entries for tracked packages that were killed, capped at 20.
     */
    private ArrayList<String> mKilledPKGList = new ArrayList();
    /**
     * Kill or death records for processes that were among the current top-five predictions, capped
     * at 30 and uploaded as killed_preload_process.
     */
    private ArrayList<String> mKilledPredictPKGList = new ArrayList();
    /**
     * Package-to-activity pairs from the preload_activity config section; it is a concurrent map
     * because getAIPreloadPKG2Activity hands it to other threads while updateCloudConfig refills
     * it.
     */
    private ConcurrentHashMap<String, String> mAIPreloadPKG2Activity = null;

    /**
     * Model input arrays, one slot per history position, filled right-aligned so the newest app
     * always sits in the last of the 80 slots; doPredict replaces them on every run.
     */
    private float mInputAPPForNextUse [] = new float [PREDICT_NEXT_USE_APP_LIMIT];
    private float mInputAPPLastUsedTime [] = new float [PREDICT_NEXT_USE_APP_LIMIT];
    private float mInputAPPOpenTime [] = new float [PREDICT_NEXT_USE_APP_LIMIT];
    private float mInputAPPFGDuration [] = new float [PREDICT_NEXT_USE_APP_LIMIT];
    private float mInputTime[] = new float [1];
    private float mInputWeek[] = new float [1];
    /**
     * Score buffers indexed by app id, 10001 slots each; findTopFreqencyID treats every index as
     * an id and its value as that id's score.
     */
    private float mOutputNextUse [] = new float [10001];
    private float mOutputNotUse[] = new float [10001];
    private float mInputAPPForNotUse [] = new float [PREDICT_NEXT_USE_APP_LIMIT];

    // store 5 id and it's probability
    private float mPredictTopNextUse5IDAndProb[][] = {
                                      {0.0f, 0.0f},
                                        {0.0f, 0.0f},
                                        {0.0f, 0.0f},
                                        {0.0f, 0.0f},
                                        {0.0f, 0.0f},
                                    };
    // store 5 id and it's probability
    private float mPredictTopNotUse5IDAndProb[][] = {
                                      {0.0f, 0.0f},
                                        {0.0f, 0.0f},
                                        {0.0f, 0.0f},
                                        {0.0f, 0.0f},
                                        {0.0f, 0.0f},
                                    };

    /**
     * Upper bucket edges in minutes for time2MinuteGap; a gap below 2 minutes maps to 1 and a gap
     * of 240 minutes or more maps to 13.
     */
    private int mGapMinute [] = {2, 4, 8, 12, 20, 32, 56, 80, 120, 160, 200, 240};
    /**
     * Upper bucket edges in seconds for time2SecondGap; the edges double from 2 s to 4096 s, so a
     * duration of 4096 s or more maps to 13.
     */
    private int mGapSecond [] = {2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096};
    /**
     * Value of q_enable from the cloud config; updateCloudConfig starts prediction only when this
     * and mIsDeviceSupport are both true.
     */
    private boolean mEnable = false;
    /**
     * One of the PRELOAD_* values, read from predict_status; isPreloadWork combines it with the
     * user's setting.
     */
    private int mPreloadStatus = PRELOAD_DISABLE;
    /**
     * Makes enablePredict and disablePredict idempotent, so repeated config updates do not start a
     * second thread or register the listener twice.
     */
    private boolean mIsPredictEnable = false;
    private String mVersion = "";
    private String mName = "";

    /**
     * True when this device was placed in group A, whose config (test_A) then drives the preload
     * parameters.
     */
    private boolean mIsTestA = false;
    private boolean mDebugInputApps = false;
    /**
     * "A" or "B" forces the group in updateConfig; any other value makes the group a random draw
     * against mTestAPercent.
     */
    private String mMIUICloudConfig = "";
    private JSONObject mAConfig = null;
    private JSONObject mBConfig = null;
    private double mTestAPercent = 0;
    /**
     * LOG_LEVEL_DETAIL uploads one record per app switch, while LOG_LEVEL_STATISTIC only
     * accumulates counters and uploads a summary at most once a day.
     */
    private int mLogLevel = LOG_LEVEL_STATISTIC;

    /**
     * Set only once System.loadLibrary succeeds, so a failed library load keeps prediction
     * disabled even when the cloud config enables it.
     */
    private boolean mIsDeviceSupport = false;

    /**
     * Launcher, system UI and the lock-screen marker; when one of these comes to the foreground,
     * pending preloads are cancelled instead of the package being added to the history.
     */
    private List<String> mIgnorePKGList = new ArrayList<String>();

    /**
     * Foreground history, oldest first and at most PREDICT_NEXT_USE_APP_LIMIT entries; it is null
     * until enablePredict runs and again after disablePredict.
     */
    private LinkedList<PredictApp> mPKGList = null;
    /**
     * Packages that are still recorded in the history but never trigger a new prediction while
     * they are in the foreground.
     */
    private List<String> mDoNotPreloadFGList = new ArrayList<String>();

    /**
     * Packages whose foreground events are dropped in mAppObserver before any message is posted.
     */
    private List<String> mIgnoreFGChangePKGList = new ArrayList<String>();

    private HandlerThread mPredictThread = null;
    private PredictHandler mPredictHandler = null;
    private BackgroundHandler mBGHandler = null;

    /**
     * The last package handled by FOREGROUND_CHANGE, or "keyguard" after the screen goes off; it
     * lets a repeated event for the same package be skipped.
     */
    private String mLastForegroundPkg = "";
    private String mLastForegroundActivity = "";

    private boolean mIsForegroundChange = false;
    private int mForegroundActivityPID = -1;

    private String mRecentForegroundActivity = "";

    private int mTotalMemIndex = 0;

    /**
     * Wall-clock time of the previous app switch seen by doAnalytic; the difference to the next
     * switch gives the foreground time of the app in between.
     */
    private long mLastAnalyticTimestamp = 0;
    private List<String> mPreloadPkgsForAnalytic = new ArrayList<String>();
    /**
     * Last tpp value reported; an unchanged value is uploaded as -2 instead of being repeated.
     */
    private int mTPP = 0;

    /**
     * Accumulators for the statistic log level; logLevelReset zeroes all of them together, so the
     * averages always cover the same window.
     */
    private float mTotalOutputProb = 0f;
    private long mTotalPkgFGDurationMs = 0;
    private long mPkgResumeCount = 0;
    private long mPredictHitCount = 0;
    private long mTop1HitCount = 0;
    private long mTop2HitCount = 0;
    private long mTop3HitCount = 0;
    private long mTotalColdLaunchTime = 0;
    private long mTotalColdLaunchCount = 0;
    private long mTotalPreloadFirstResumeCount = 0;
    /**
     * Counts how often each AI-preloaded package was resumed for the first time; it is cleared
     * once it holds more than 170 packages.
     */
    private HashMap<String, Integer> mPreloadFirstResumePKG2CountMap = null;
    /**
     * Cold launch times for the current window, keeping only the first 340.
     */
    private ArrayList<Integer> mColdLaunchTimeList = new ArrayList<>();

    /**
     * Date and time of the last upload, persisted in SimpleSettings and reloaded in enablePredict,
     * so the once-a-day limit survives a restart.
     */
    private String mLastUploadDate = "";
    private long mLastUploadTimestamp = 0;
    /**
     * Number of resumes that must be exceeded before a statistic upload is attempted; it starts at
     * 1 and enablePredict draws a new value.
     */
    private int mResumeLimit = 1;

    private String URI_PATH = "content://com.miui.powerkeeper.configure/SimpleSettings/misc";

    /**
     * User's lab switch, true when the ai_preload_user_state setting is nonzero; it decides
     * isPreloadWork only under PRELOAD_DEFAULT_OFF.
     */
    private boolean mAppPreloadSetting = false;

    private static AppPredict sInstance = null;

    //cancel preload when splash packages change
    private SplashPackageReceiver mSplashPackageReceiver = null;

    /**
     * String values that match what isPreloadWork and disablePredict write to CLOUD_PROPERTY.
     */
    public static final String ON = "1";
    public static final String OFF = "2";
    public static final String NOT_SUPPORT = "0";

    /**
     * Message codes for PredictHandler; UPDATE_CLOUD_CONFIG and UPDATE_USER_SETTING below belong
     * to BackgroundHandler.
     */
    private static final int AM_CRASH = 8;
    private static final int AM_KILL = 9;
    private static final int AI_PRELOAD = 7;
    private static final int AM_PROC_DIED = 11;
    private static final int PREDICT_NEXT_USE_APP_LIMIT = 80;
    private static final int INIT = 0;
    /**
     * Five minutes, the period of the CHECK_TIME_CHANGE loop that predicts again once the hour
     * input changes.
     */
    private static final int CHECK_TIME_CHANGE_PERIOD_MILLIS = 5*60*1000;
    private static final int CHECK_TIME_CHANGE = 1;
    private static final int DO_PREDICT = 2;
    private static final int DO_PREDICT_DELAY_MILLIS = 0;
    private static final int RESUME_ACTIVITY = 3;
    private static final int RESTART_ACTIVITY = 4;
    private static final int LAUNCH_ACTIVITY = 5;
    private static final int SEND_BROADCAST = 6;
    /**
     * Resume count after which statistic counters are reset before more are added, read once from
     * persist.sys.predict.max.count with default 2380.
     */
    private static final int RESUME_MAX_COUNT = getPredictMaxCountProperty();
    private static final int RESET_LOG_LEVEL = 10;
    private static final int FOREGROUND_CHANGE = 13;
    private static final int KEY_GUARD = 12;

    /**
     * Log level codes compared against the log_level field of the group config.
     */
    private static final int LOG_LEVEL_NO_LOG = 0;
    private static final int LOG_LEVEL_DETAIL = 1;
    private static final int LOG_LEVEL_STATISTIC = 2;
    /**
     * System property that mirrors the preload status: "1" when a preload status is enabled, "2"
     * when disabled and "0" when the device cannot run the model.
     */
    public static final String CLOUD_PROPERTY = "persist.sys.ai_preload_cloud";
    /**
     * When this property is 1, dump also prints the last uploaded JSON record.
     */
    private static final String DEBUG_PROPERTY = "persist.sys.ai_preload_debug";

    private static final int UPDATE_CLOUD_CONFIG = 100;
    private static final int UPDATE_USER_SETTING = 101;

    /**
     * SDK levels for which isAppPredictWork accepts the device.
     */
    private static final int BUILD_VERSION_CODES_O = 26;
    private static final int BUILD_VERSION_CODES_O_MR1 = 27;
    public static final int BUILD_VERSION_CODES_Q = 29;

    private static final String CLOUD_CONFIG_KEY = "app_predict";

    /**
     * Asset paths of model graphs; loadModel passes only the first one to mTFIIAPPUse.
     */
    private static final String OLD_GOING_TO_USE_MODEL_FILE
            = "file:///android_asset/model_20200702.pb";
    private static final String GOING_TO_USE_MODEL_FILE
            = "file:///android_asset/compressed_open_app_model.pb";
    private static final String GOING_TO_NOT_USE_MODEL_FILE
            = "file:///android_asset/compressed_close_app_model.pb";
    /**
     * Keys under which doPredict passes each input array, plus the key used for the output scores.
     */
    private static final String LAST_USED_TIME_INPUT_NAME = "time_sequence_input:0";
    private static final String FG_DURATION_INPUT_NAME = "interval_sequence_input:0";
    private static final String OPEN_TIME_INPUT_NAME = "open_time_sequence_input:0";
    private static final String TIME_INPUT_NAME = "time_input:0";
    private static final String WEEK_INPUT_NAME = "day_input:0";
    private static final String APP_INPUT_NAME = "app_sequence_input:0";
    private static final String OUTPUT_NAME = "output_node_infer/Softmax:0";

    /**
     * Preload status values; DEFAULT_ON enables preload outright, while DEFAULT_OFF leaves it to
     * the user's lab switch.
     */
    public static final int PRELOAD_DISABLE = 0;
    public static final int PRELOAD_DEFAULT_ON = 1; //默认开关打开
    public static final int PRELOAD_DEFAULT_OFF = 2; //默认开关关闭


    /**
     * Runs on the shared background thread's looper, so updateLabAppPreloadSetting never runs on
     * the main thread when the user toggles the switch.
     */
    private ContentObserver mSettingObserver = new ContentObserver(
            new Handler(BackgroundThread.getHandler().getLooper()))
    {

            @Override
            public void onChange(boolean selfChange)
            {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "mSettingObserver onChange");
                }
                updateLabAppPreloadSetting();
            }
    };

    /**
     * Read only once, when RESUME_MAX_COUNT is initialised; a later change to the property has no
     * effect until the process restarts.
     */
    private static int getPredictMaxCountProperty()
    {
        return SystemProperties.getInt("persist.sys.predict.max.count", 2380);
    }

    /**
     * Returns null until init has been called.
     */
    public static AppPredict getAppPredictInstance()
    {
        return sInstance;
    }

    /**
     * Creates the instance only on the first call; later calls keep the first Context and do not
     * touch AIStrategyManager again.
     */
    public static void init(Context ctx)
    {
        if (sInstance == null) {
            sInstance = new AppPredict(ctx);
            AIStrategyManager.getInstance().SetContext(ctx);
        }
    }

    /**
     * Copies every top-level key with getString, which turns numeric ids into strings; for example
     * {"com.a":12} becomes com.a -> "12".
     */
    private static HashMap<String, String> toMap(JSONObject object) throws JSONException
    {
        HashMap<String, String> map = new HashMap();

        Iterator keys = object.keys();
        while (keys.hasNext())
        {
            String key = (String)keys.next();
            String value = object.getString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Returns an empty map for JSONObject.NULL, so callers always get a non-null map.
     */
    private static HashMap<String, String> jsonToMap(JSONObject object) throws JSONException
    {
        HashMap<String, String> mapData = new HashMap<>();
        if (object != JSONObject.NULL)
        {
            mapData = toMap(object);
        }
        return mapData;
    }

    /**
     * Adds the probability column of each two-element row; for scores 0.4, 0.2, 0.1, 0.05 and 0.05
     * the result is 0.8, the share of probability held by the top five.
     */
    private static float sumOuput(float[][] output)
    {
        float ret = 0f;
        for (int i = 0; i < output.length; i++)
        {
            if (output[i].length == 2)
            {
                ret += output[i][1];
            }
        }
        return ret;
    }

    /**
     * Writes every value followed by ':' and separates rows with ','; for example
     * {{3,0.4},{7,0.2}} gives "3.0:0.4:,7.0:0.2:".
     */
    private static String formatOuput(float[][] output)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < output.length; i++)
        {
            for (int j = 0; j < output[i].length; j++)
            {
                sb.append(output[i][j]);
                sb.append(":");
            }

            if (i < output.length-1)
            {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Joins the values with commas and no trailing comma, for logs and detail uploads.
     */
    private static final String formatInputApps(float [] apps)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < apps.length; i++)
        {
            sb.append(apps[i]);

            if (i < apps.length-1)
            {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Returns "" when the package is not installed, so a crash entry then ends in "#".
     */
    private String getVersionName(String pkgName)
    {
        String ret = "";

        PackageManager pm = mCtx.getPackageManager();
        if (pm != null)
        {
            try {
                ret = pm.getPackageInfo(pkgName, 0).versionName;
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                Log.w(TAG, "PackageManager.NameNotFoundException ex:" + ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Fills the ignore lists first, because every callback consults them; loads the native library
     * and registers for setting changes only when isAppPredictWork accepts the device.
     */
    private AppPredict(Context ctx)
    {
        this.mCtx = ctx;

        this.mIgnorePKGList.add("com.miui.home");
        this.mIgnorePKGList.add("com.android.systemui");
        this.mIgnorePKGList.add("keyguard");

        this.mDoNotPreloadFGList.add("com.android.quicksearchbox");

        this.mIgnoreFGChangePKGList.add("com.lbe.security.miui");

        String deviceName = SystemProperties.get("ro.product.device", "UNKNOWN");

        if (isAppPredictWork())
        {
            try
            {
                // Any Throwable, including UnsatisfiedLinkError, is caught, so a missing library
                // only leaves mIsDeviceSupport false.
                System.loadLibrary("tensorflow_inference");

                mIsDeviceSupport = true;
            } catch (Throwable ex) {
                Log.e(TAG, "load tensorflow inference error");
            }

            // The memory index stored here is checked later by enablePredict, which refuses to
            // start below 3.
            mTotalMemIndex = Utils.getMemoryIndex();

            if (PowerLog.V) {
                PowerLog.v(TAG, "AppPredict device support:" + deviceName);
            }

            // Listens for changes to the user's lab switch; the observer's onChange re-reads it
            // and reloads the config.
            this.mCtx.getContentResolver().registerContentObserver(Settings.System.getUriFor("ai_preload_user_state"),
                    false, mSettingObserver);

            // The first settings read runs 1.5 s after construction on the background thread; it
            // leads through updateCloudConfig to the first enable or disable decision.
            if (mBGHandler == null) {
                mBGHandler = new BackgroundHandler(BackgroundThread.get().getLooper());
                mBGHandler.sendMessageDelayed(mBGHandler.obtainMessage(UPDATE_USER_SETTING), 1500);
            }
        }
        else
        {
            if (PowerLog.V) {
                PowerLog.v(TAG, "AppPredict device not support:" + deviceName);
            }
        }
    }

    /**
     * True only for a build that is neither international nor stable, a device listed in
     * mSupportDeviceList and an SDK level of 26, 27 or 29.
     */
    private boolean isAppPredictWork()
    {
        boolean ret = false;

        if (!Build.IS_INTERNATIONAL_BUILD && !Build.IS_STABLE_VERSION)
        {
            String device_name = SystemProperties.get("ro.product.device",
                    "UNKNOWN");

            if (mSupportDeviceList.contains(device_name))
            {
                int buildVersion = android.os.Build.VERSION.SDK_INT;

                if (buildVersion == BUILD_VERSION_CODES_O
                        || buildVersion == BUILD_VERSION_CODES_O_MR1
                        || buildVersion == BUILD_VERSION_CODES_Q)
                {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Also publishes the state in CLOUD_PROPERTY: "1" for either enabled status and "2" for
     * PRELOAD_DISABLE, while an unknown status returns false without writing the property.
     */
    private boolean isPreloadWork()
    {
        boolean ret = false;

        if (mPreloadStatus != PRELOAD_DISABLE)
        {
            if (PRELOAD_DEFAULT_ON == mPreloadStatus)
            {
                ret = true;
            }
            else if (PRELOAD_DEFAULT_OFF == mPreloadStatus)
            {
                //follow the user's lab setting
                ret = mAppPreloadSetting;
            }
            else
            {
                return false;
            }
            SystemProperties.set(CLOUD_PROPERTY, "1");
        }
        else
        {
            SystemProperties.set(CLOUD_PROPERTY, "2");
        }
        return ret;
    }

    //at most one upload per day
    private boolean isUploadAllowed()
    {
        // Allows an upload when the clock has moved past the last upload and the day string
        // differs, and records both at once; a clock set back before the last upload blocks
        // uploads until it passes that moment again.
        boolean ret = false;
        long nowMillis = System.currentTimeMillis();
        String nowDate = Utils.timestamp2DayString(nowMillis);

        if (nowMillis > mLastUploadTimestamp)
        {
            if (!nowDate.equalsIgnoreCase(mLastUploadDate))
            {
                ret = true;
                mLastUploadTimestamp = nowMillis;
                mLastUploadDate = nowDate;
                // Persisted immediately, so a restart on the same day still counts the upload.
                SimpleSettings.Misc.putString(mCtx, "app_predict_local_config_last_upload_date", nowDate);
                SimpleSettings.Misc.putLong(mCtx, "app_predict_local_config_last_upload_timestamp", mLastUploadTimestamp);
            }
        }
        if (!ret)
        {
            if (PowerLog.V) {
                PowerLog.v(TAG, "isUploadAllowed ret false");
            }
        }
        return ret;
    }

    /**
     * Loads the asset only while the map is null; disablePredict nulls it, so the next INIT loads
     * it again. A parse failure leaves the map null.
     */
    private void loadAppMap()
    {
        if (mPKG2IDHashMap == null)
        {
            String jsonStr = Utils.getJsonFromAssert(mCtx, "pkg2id_app_map");
            try {
                mPKG2ID = new JSONObject(jsonStr);
                if (PowerLog.V) {
                    PowerLog.v(TAG, "loadAppMap:" + mPKG2ID);
                }
                mPKG2IDHashMap = jsonToMap(mPKG2ID);
                if (PowerLog.V) {
                    PowerLog.v(TAG, "mID2AppHashMap:" + mPKG2IDHashMap);
                }
            } catch (JSONException ex) {
                Log.w(TAG, "load app map JSONException ex:" + ex.getMessage());
            }
        }
    }

    /**
     * Leaves mTFIIAPPUse null when construction throws; doAnalytic then reports model_load_fail at
     * most once a day and doPredict posts no broadcast.
     */
    private void loadModel()
    {
        String fileName = OLD_GOING_TO_USE_MODEL_FILE;

        if (mTFIIAPPUse == null)
        {
            try {
                mTFIIAPPUse =new a_2(mCtx.getAssets(), fileName);
                if (PowerLog.V) {
                    PowerLog.v(TAG, "loadModel file:" + fileName);
                }
            } catch (Exception ex) {
                Log.w(TAG, "loadModel ex:" + ex.getMessage());
            }
        }
    }

    /**
     * Parses the id string stored for the package; a non-numeric string is logged and gives 0.
     */
    private float pkg2ID(String pkg)
    {
        float ret = 0f;

        String idStr = mPKG2IDHashMap.get(pkg);
        try
        {
            ret = Float.parseFloat(idStr);
        }
        catch (NumberFormatException ex)
        {
            Log.w(TAG, "pkg2ID NumberFormatException ex:" + ex.getMessage());
        }
        return ret;
    }

    /**
     * Returns the 1-based index of the first bucket edge the gap falls below; for example a gap of
     * 5 minutes (300000 ms) is not below 2 or 4 minutes but is below 8 minutes, so it gives 3.
     * Negative gaps give 0.
     */
    private int time2MinuteGap(long gap)
    {
        int ret = 0;

        if (gap < 0)
        {
            return ret;
        }

        for (int i = 0; i < mGapMinute.length; i++)
        {
            // The edge is converted to milliseconds; the largest, 240 minutes, is 14400000 ms and
            // still fits in an int.
            int duration = mGapMinute[i] * 1000 *60;
            if (gap < duration)
            {
                ret = i + 1;
                return ret;
            }
        }
        ret = mGapMinute.length + 1;
        return ret;
    }

    /**
     * Same bucketing with second edges; for example 10000 ms passes the 2, 4 and 8 s edges and
     * falls below 16 s, so it gives 4. Negative durations give 0.
     */
    private int time2SecondGap(long gap)
    {
        int ret = 0;

        if (gap < 0)
        {
            return ret;
        }

        for (int i = 0; i < mGapSecond.length; i++)
        {
            int duration = mGapSecond[i] * 1000;
            if (gap < duration)
            {
                ret = i + 1;
                return ret;
            }
        }
        ret = mGapSecond.length + 1;
        return ret;
    }

    /**
     * Right-aligns the ids: with 3 apps and maxSize 80 they go to slots 77, 78 and 79, oldest
     * first, and slots 0 to 76 stay 0. The bounds check skips entries when the list is longer than
     * maxSize.
     */
    private float[] pkgList2IDArray(LinkedList<PredictApp> pkgList, int maxSize)
    {
        float[] ret = new float[maxSize];

        /* 遍历链表 */
        for (int i = 0; i < pkgList.size(); i++)
        {
            String pkgName = pkgList.get(i).mPkg;
            String idStr = mPKG2IDHashMap.get(pkgName);
            try
            {
                if ((maxSize - pkgList.size() + i) >= 0)
                {
                    ret[maxSize - pkgList.size() + i] = Float.parseFloat(idStr);
                }
            } catch (NumberFormatException ex) {
                Log.w(TAG, "pkgList2IDArray NumberFormatException ex:" + ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Buckets the time since each app's resume with time2MinuteGap, right-aligned like
     * pkgList2IDArray.
     */
    private float[] pkgList2LastUsedTimeArray(LinkedList<PredictApp> pkgList, int maxSize, long nowTimestamp)
    {
        float[] ret = new float[maxSize];

        /* 遍历链表 */
        for (int i = 0; i < pkgList.size(); i++)
        {
            long gap = nowTimestamp - pkgList.get(i).mResumeTimestamp;
            String ntctStr = "" + time2MinuteGap(gap);
            try
            {
                if ((maxSize - pkgList.size() + i) >= 0)
                {
                    ret[maxSize - pkgList.size() + i] = Float.parseFloat(ntctStr);
                }
            } catch (NumberFormatException ex) {
                Log.w(TAG, "pkgList2LastUsedTimeArray NumberFormatException ex:" + ex.getMessage());
            }
        }

        // The newest slot is always set to 1, the bucket for a gap under two minutes, and this
        // holds even when the history is empty.
        ret [maxSize-1] = 1.0f;

        return ret;
    }

    /**
     * Stores the value Utils.getTimeInHourOfDay gives for each resume timestamp, right-aligned; no
     * string parsing happens here, so the catch never fires.
     */
    private float[] pkgList2OpenTimeArray(LinkedList<PredictApp> pkgList, int maxSize)
    {
        float[] ret = new float[maxSize];

        /* 遍历链表 */
        for (int i = 0; i < pkgList.size(); i++)
        {
            long openTimestamp = pkgList.get(i).mResumeTimestamp;
            float openTimeFloat = Utils.getTimeInHourOfDay(openTimestamp) * 1.0f;
            try
            {
                if ((maxSize - pkgList.size() + i) >= 0)
                {
                    ret[maxSize - pkgList.size() + i] = openTimeFloat;
                }
            } catch (NumberFormatException ex) {
                Log.w(TAG, "pkgList2OpenTimeArray NumberFormatException ex:" + ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Buckets each app's recorded foreground duration with time2SecondGap; the newest app has no
     * finished duration yet, so its slot is forced to 1 below.
     */
    private float[] pkgList2FGDurationArray(LinkedList<PredictApp> pkgList, int maxSize, long nowTimestamp)
    {
        float[] ret = new float[maxSize];

        /* 遍历链表 */
        for (int i = 0; i < pkgList.size(); i++)
        {
            long duration = pkgList.get(i).mFGDurationMs;

            String ntctStr = "" + time2SecondGap(duration);
            try
            {
                if ((maxSize - pkgList.size() + i) >= 0)
                {
                    ret[maxSize - pkgList.size() + i] = Float.parseFloat(ntctStr);
                }
            } catch (NumberFormatException ex) {
                Log.w(TAG, "pkgList2FGDurationArray NumberFormatException ex:" + ex.getMessage());
            }
        }

        ret [maxSize-1] = 1.0f;
        return  ret;
    }

    /**
     * Reverse lookup by a linear scan of the map values, returning "not_found" when no package
     * carries the id; a package found in mCrashPKGList is reported as "crash" instead.
     */
    private String ID2Pkg(int id)
    {
        String ret = "not_found";

        String idStr = "" + id;
        Set<String> pkgSet = mPKG2IDHashMap.keySet();
        Iterator<String> it = pkgSet.iterator();
        while (it.hasNext())
        {
            String pkg = it.next();
            String gotId = mPKG2IDHashMap.get(pkg);
            if (idStr.equals(gotId))
            {
                ret = pkg;
                if (mCrashPKGList.contains(ret))
                {
                    ret = "crash";
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "ID2Pkg pkg:" + pkg + " => crash");
                    }
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Five passes, each picking the largest score whose index is not already in a row. Because
     * unfilled rows hold id 0, index 0 always counts as taken and is never chosen; a pass that
     * finds no positive score leaves its row {0,0}.
     */
    private float[][] findTopFreqencyID(float [] output)
    {
        int top = 5;
        float ret[][] = {
                            {0.0f, 0.0f},
                            {0.0f, 0.0f},
                            {0.0f, 0.0f},
                            {0.0f, 0.0f},
                            {0.0f, 0.0f},
                        };

        for (int i = 0; i < top; i++)
        {
            float max = 0;

            for (int j = 0; j < output.length; j++)
            {
                /* 检查是否已经保存到数据组里了 */
                boolean exist = false;
                // For scores [0.1, 0.5, 0.3, 0.05] the first pass picks {1, 0.5}, the second {2,
                // 0.3} and the third {3, 0.05}; with strict '>' a tie keeps the lower index.
                for (int k = 0; k < top; k++)
                {
                    if (j == ret[k][0])
                    {
                        exist = true;
                        break;
                    }
                }
                if (exist)
                {
                    continue;
                }
                if (output[j] > max)
                {
                    max = output[j];
                    ret[i][0] = j;
                    ret[i][1] = max;
                }
            }
        }
        return ret;
    }

    /**
     * Returns true when the app was appended to a non-empty history; only then are the previous
     * prediction scored and a new one scheduled.
     */
    private boolean appendPkg(PredictApp predictApp, boolean isColdLaunch, int coldLaunchTime) {

        if (PowerLog.V) {
            PowerLog.v(TAG, "------appendPkg pkg:" + predictApp.mPkg + ", is cold launch:" + isColdLaunch + ", launchTime:" + coldLaunchTime);
        }

        boolean ret = false;
        if (mPKGList == null) {
            return ret;
        }

        int fillSize = mPKGList.size();

        // The previous entry is updated before the ignore checks, so even a switch to the launcher
        // or lock screen ends the previous app's foreground interval.
        if (fillSize > 0)
        {
            PredictApp lastPredictApp = mPKGList.peekLast();
            lastPredictApp.updateByNextApp(predictApp);
        }

        // An ignored package is not recorded; any pending preload and broadcast are cancelled,
        // because the user has left the predicted context.
        if (mIgnorePKGList.contains(predictApp.mPkg) && mPredictHandler != null) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "appendPkg pkg:" + predictApp.mPkg + " ignore");
            }

            //ignored app in foreground, cancel preload
            AIStrategyManager.getInstance().cancelPreloadActivity();
            mPredictHandler.removeMessages(SEND_BROADCAST);
            if (PowerLog.V) {
                PowerLog.v(TAG, "appendPkg pkg:" + predictApp.mPkg + ", preload activity cancel");
            }

            return ret;
        }

        // Packages without an id would only add zeros to the input, so they are dropped; when the
        // map has not loaded, this check is skipped.
        if (mPKG2IDHashMap != null && !mPKG2IDHashMap.containsKey(predictApp.mPkg)) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "appendPkg pkg:" + predictApp.mPkg + " not in app map");
            }
            return ret;
        }

        // The first entry returns false, since there is no earlier prediction to score yet.
        if (fillSize == 0)
        {
            ret = false;
            mPKGList.offer(predictApp);
        }
        else if (fillSize >= PREDICT_NEXT_USE_APP_LIMIT)
        {
            // At 80 entries the oldest is dropped before the new one is added, so the history
            // never exceeds PREDICT_NEXT_USE_APP_LIMIT.
            ret = true;
            mPKGList.poll();
            mPKGList.offer(predictApp);
        }
        else
        {
            ret = true;
            mPKGList.offer(predictApp);
        }

        // doAnalytic runs before the new prediction, so it compares this app with the top five
        // computed after the previous switch.
        if (ret && mPredictHandler != null)
        {
            if (PowerLog.V) {
                PowerLog.v(TAG, "appendPkg pkg:" + predictApp.mPkg + ", app.mResumeTimestamp:" + predictApp.mResumeTimestamp);
            }

            doAnalytic(isColdLaunch, coldLaunchTime);
            mPredictHandler.removeMessages(DO_PREDICT);
            // The pending DO_PREDICT has already been removed, so these packages leave no
            // prediction queued until the next switch.
            if (mDoNotPreloadFGList.contains(predictApp.mPkg))
            {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "appendPkg pkg:" + predictApp.mPkg + " do not preload when it's foreground");
                }
                return ret;
            }
            mPredictHandler.sendMessageDelayed(mPredictHandler.obtainMessage(DO_PREDICT), DO_PREDICT_DELAY_MILLIS);
        }
        return ret;
    }

    /**
     * Uploads only when the user has allowed experience data and the build is not international;
     * mJSONStr keeps the last record for dump.
     */
    private void doAnalytic(final JSONObject jsonObject)
    {
        if (!Utils.isUserExperienceAndPrivacyAllowed(this.mCtx))
        {
            return;
        }
        if (!isAnalyticWorks())
        {
            return;
        }

        Analytics analytic = Analytics.getInstance(this.mCtx);
        if (analytic == null)
        {
            return;
        }

        Tracker tracker = analytic.getTracker("powerkeeper_thermal");
        if (tracker == null)
        {
            return;
        }

        mJSONStr = jsonObject.toString();

        tracker.track(Actions.newCustomAction().addParam("type", "app_predict").addParam("info", jsonObject), LogEvent.IdType.TYPE_GUID);

        return;
    }

    /**
     * True exactly when the build is not international.
     */
    public static boolean isAnalyticWorks()
    {
        boolean ret = false;

        if (!Build.IS_INTERNATIONAL_BUILD) {
            ret = true;
        }

        return ret;
    }

    /**
     * Checks whether the app that just came to the foreground was among the last top five.
     * Position 0 counts as a top-1 hit, positions below 2 as top-2 and below 3 as top-3, so a
     * top-1 hit also counts in all the wider ranks.
     */
    private void doAnalytic(boolean isNewApp, int coldLaunchTime)
    {
        if (mPredictTopNextUse5IDAndProb != null && mTFIIAPPUse != null)
        {
            try {
                PredictApp predictApp = mPKGList.peekLast();
                String nowPkg = predictApp.mPkg;
                // An unknown package gives id 0, which never matches a predicted id because
                // findTopFreqencyID never picks index 0.
                float nowApp = pkg2ID(nowPkg);
                boolean isHit = false;
                boolean isTop1Hit = false;
                boolean isTop2Hit = false;
                boolean isTop3Hit = false;
                float nowAppAcc = 0f;

                for (int i = 0; i < mPredictTopNextUse5IDAndProb.length; i++)
                {
                    if (nowApp == mPredictTopNextUse5IDAndProb[i][0])
                    {
                        isHit = true;
                        nowAppAcc = mPredictTopNextUse5IDAndProb[i][1];
                        if (i == 0)
                        {
                            isTop1Hit = true;
                        }
                        if (i < 2)
                        {
                            isTop2Hit = true;
                        }
                        if (i < 3)
                        {
                            isTop3Hit = true;
                        }
                        break;
                    }
                }
                // The top-five probability mass of the prediction being scored, uploaded per
                // switch or summed into mTotalOutputProb.
                float sumOuputProb = sumOuput(mPredictTopNextUse5IDAndProb);
                // Detail mode builds one JSON record per app switch, with the inputs, outputs and
                // preload counters.
                if (LOG_LEVEL_DETAIL == mLogLevel)
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("is_test_A", mIsTestA);
                    jsonObject.put("version", mVersion);
                    jsonObject.put("name", mName);
                    jsonObject.put("is_multi_user", Utils.isSecondSpaceOn(mCtx));

                    jsonObject.put("input_time", mInputTime[0]);
                    jsonObject.put("input_week", mInputWeek[0]);
                    jsonObject.put("input_apps", formatInputApps(mInputAPPForNextUse));
                    jsonObject.put("input_apps_open_time", formatInputApps(mInputAPPOpenTime));
                    jsonObject.put("input_apps_last_used_time", formatInputApps(mInputAPPLastUsedTime));
                    jsonObject.put("input_apps_fg_duration_time", formatInputApps(mInputAPPFGDuration));

                    jsonObject.put("output_apps", formatOuput(mPredictTopNextUse5IDAndProb));
                    jsonObject.put("sum_output_prob", sumOuputProb);

                    jsonObject.put("now_time", Utils.getNowInHourOfDay());
                    jsonObject.put("now_app_pkg", nowPkg);
                    jsonObject.put("is_ai", predictApp.mIsAI);
                    jsonObject.put("is_preload_first_resume", predictApp.mIsPreloadAppFirstTimeResume);
                    jsonObject.put("tmem", mTotalMemIndex);
                    jsonObject.put("debug_input_app", mDebugInputApps);

                    jsonObject.put("launch_time", coldLaunchTime);
                    jsonObject.put("miui_cloud_config", mMIUICloudConfig);
                    jsonObject.put("app_preload_setting", mAppPreloadSetting);

                    // The preload counters are read and then reset, so each record covers only the
                    // interval since the previous switch.
                    jsonObject.put("app_preload_done_count", AIStrategyManager.getInstance().getColdPreloadDoneCount());
                    jsonObject.put("activity_preload_count", AIStrategyManager.getInstance().getPreloadActivityCount());
                    AIStrategyManager.getInstance().setPreloadActivityCount(0);
                    AIStrategyManager.getInstance().setColdPreloadDoneCount(-1);

                    // The first switch records a duration of 0 and only starts the clock.
                    if (mLastAnalyticTimestamp > 0) {
                        long now = System.currentTimeMillis();
                        jsonObject.put("pkg_fg_duration_ms", now - mLastAnalyticTimestamp);
                        mLastAnalyticTimestamp = now;
                    } else {
                        mLastAnalyticTimestamp = System.currentTimeMillis();
                        jsonObject.put("pkg_fg_duration_ms", 0);
                    }

                    putStringListIntoJson(jsonObject, "ai_last_preload_process", mPreloadPkgsForAnalytic);
                    putStringListIntoJson(jsonObject, "ai_preload_crash_list", mCrashPKGList);
                    putStringListIntoJson(jsonObject, "killed_preload_process", mKilledPredictPKGList);

                    jsonObject.put("is_launch_new_app", isNewApp);
                    jsonObject.put("now_app_id", nowApp);
                    jsonObject.put("now_app_acc", nowAppAcc);

                    jsonObject.put("preload_app_count", AIStrategyManager.getInstance().getPreloadAppsCount());
                    jsonObject.put("cold_preload_count", AIStrategyManager.getInstance().getColdPreloadCount());
                    jsonObject.put("preload_prob", AIStrategyManager.getInstance().getPreloadProb());
                    jsonObject.put("is_ignore_memory", AIStrategyManager.getInstance().getIsIgnoreMemory());

                    jsonObject.put("is_hit", isHit);
                    jsonObject.put("is_top1_hit", isTop1Hit);
                    jsonObject.put("is_top2_hit", isTop2Hit);
                    jsonObject.put("is_top3_hit", isTop3Hit);

                    // tpp values are -2 when unchanged since the last report and -3 when
                    // AppPredictUtils returns nothing; mTPP is shared with the statistic upload
                    // below.
                    JSONObject JsonTPP = AppPredictUtils.getBatteryUsageTPP();
                    if (JsonTPP != null)
                    {
                        int tpp = JsonTPP.optInt("tpp", -1);

                        if (tpp != mTPP)
                        {
                            mTPP = tpp;
                            jsonObject.put("tpp", JsonTPP.optInt("tpp", -1));
                            jsonObject.put("ontpp", JsonTPP.optInt("ontpp", -1));
                            jsonObject.put("offtpp", JsonTPP.optInt("offtpp", -1));
                        }
                        else
                        {
                            //not change since last time
                            jsonObject.put("tpp", -2);
                            jsonObject.put("ontpp", -2);
                            jsonObject.put("offtpp", -2);
                        }
                    }
                    else
                    {
                        //failed
                        jsonObject.put("tpp", -3);
                        jsonObject.put("ontpp", -3);
                        jsonObject.put("offtpp", -3);
                    }

                    if (PowerLog.V) {
                        PowerLog.v(TAG, "doAnalytic upload json.len:" + jsonObject.toString().length());
                    }
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "doAnalytic upload json:" + jsonObject);
                    }
                    doAnalytic(jsonObject);
                }
                else if (LOG_LEVEL_STATISTIC == mLogLevel)
                {
                    // Once the resume count passes RESUME_MAX_COUNT, the whole window is cleared
                    // before this resume is counted, so the counters cannot grow without bound.
                    if (mPkgResumeCount > RESUME_MAX_COUNT)
                    {
                        logLevelReset();
                    }

                    mPkgResumeCount++;
                    mTotalOutputProb += sumOuputProb;

                    // As in detail mode, the first switch after startup only starts the clock and
                    // adds no duration.
                    if (mLastAnalyticTimestamp > 0) {
                        long now = System.currentTimeMillis();
                        mTotalPkgFGDurationMs += (now - mLastAnalyticTimestamp);
                        mLastAnalyticTimestamp = now;
                    } else {
                        mLastAnalyticTimestamp = System.currentTimeMillis();
                    }

                    if (isHit) {
                        mPredictHitCount++;
                    }
                    if (isTop1Hit) {
                        mTop1HitCount++;
                    }
                    if (isTop2Hit) {
                        mTop2HitCount++;
                    }
                    if (isTop3Hit) {
                        mTop3HitCount++;
                    }

                    if (isNewApp) {
                        mTotalColdLaunchCount++;
                    }
                    // A cold launch with no measured time (-1 while LAUNCH_ACTIVITY has not
                    // arrived) still counts in mTotalColdLaunchCount but adds nothing to the time
                    // total.
                    if (coldLaunchTime > 0) {
                        mTotalColdLaunchTime += coldLaunchTime;

                        if (mColdLaunchTimeList.size() < 340) {
                            mColdLaunchTimeList.add(coldLaunchTime);
                        }
                    }

                    // Counted per package to see which AI preloads were actually used.
                    if (predictApp.mIsPreloadAppFirstTimeResume) {
                        mTotalPreloadFirstResumeCount++;
                        if (mPreloadFirstResumePKG2CountMap == null) {
                            mPreloadFirstResumePKG2CountMap = new HashMap<>();
                        } else if (mPreloadFirstResumePKG2CountMap.size() > 170) {
                            mPreloadFirstResumePKG2CountMap.clear();
                        }
                        if (mPreloadFirstResumePKG2CountMap.containsKey(predictApp.mPkg)) {
                            int value = mPreloadFirstResumePKG2CountMap.get(predictApp.mPkg);
                            mPreloadFirstResumePKG2CountMap.put(predictApp.mPkg, value + 1);
                        } else {
                            mPreloadFirstResumePKG2CountMap.put(predictApp.mPkg, 1);
                        }
                    }
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "doAnalytic LOG_LEVEL_DEV mResumeLimit:" + mResumeLimit +
                                ", PkgResumeCount：" + mPkgResumeCount +
                                ", TotalOutputProb:" + mTotalOutputProb +
                                ", TotalPkgFGDurationMs:" + mTotalPkgFGDurationMs +
                                ", HitCount:" + mPredictHitCount +
                                ", top1HitCount:" + mTop1HitCount +
                                ", top2HitCount:" + mTop2HitCount +
                                ", top3HitCount:" + mTop3HitCount +
                                ", TotalColdLaunchTime:" + mTotalColdLaunchTime +
                                ", TotalColdLaunchCount:" + mTotalColdLaunchCount +
                                ", TotalPreloadFirstResumeCount:" + mTotalPreloadFirstResumeCount+
                                ",PreloadFirstResumePKG2CountMap:" + mPreloadFirstResumePKG2CountMap);
                    }

                    // Uploads only after more than mResumeLimit resumes, at least one cold launch
                    // and the daily allowance; the cold-launch condition also keeps the
                    // avg_launch_time division away from zero.
                    if ((mPkgResumeCount > mResumeLimit) && (mTotalColdLaunchCount > 0) && isUploadAllowed()) {

                        JSONObject jsonObject = new JSONObject();
                        // Averages divide by one less than the resume count; for example 31
                        // resumes with a total probability of 15.5 give 15.5 / 30 ≈ 0.517 before
                        // FormatUtils.keepLast3. Because the count must exceed mResumeLimit, the
                        // divisor is at least 1 with the initial limit of 1.
                        float sumOuput = FormatUtils.keepLast3(mTotalOutputProb / (mPkgResumeCount - 1));
                        // Share of resumes that were not cold launches; for example 31 resumes
                        // with 6 cold launches give 25 / 31 ≈ 0.806.
                        float hotLunchPer = FormatUtils.keepLast3((mPkgResumeCount - mTotalColdLaunchCount) * 1.0f / mPkgResumeCount);
                        float hitPer = FormatUtils.keepLast3(mPredictHitCount * 1.0f / mPkgResumeCount);

                        float top1hitPer = FormatUtils.keepLast3(mTop1HitCount * 1.0f / mPkgResumeCount);
                        float top2hitPer = FormatUtils.keepLast3(mTop2HitCount * 1.0f / mPkgResumeCount);
                        float top3hitPer = FormatUtils.keepLast3(mTop3HitCount * 1.0f / mPkgResumeCount);

                        //layer 1
                        jsonObject.put("is_test_A", mIsTestA);
                        jsonObject.put("version", mVersion);
                        jsonObject.put("name", mName);
                        jsonObject.put("is_multi_user", Utils.isSecondSpaceOn(mCtx));
                        jsonObject.put("tmem", mTotalMemIndex);
                        jsonObject.put("miui_cloud_config", mMIUICloudConfig);
                        jsonObject.put("app_preload_setting", mAppPreloadSetting);
                        jsonObject.put("debug_input_app", mDebugInputApps);
                        jsonObject.put("resume_limit", mResumeLimit);
                        jsonObject.put("total_cold_launch_count", mTotalColdLaunchCount);

                        //layer 2
                        jsonObject.put("pkg_resume_count", mPkgResumeCount);
                        jsonObject.put("avg_sum_output_prob", "" + sumOuput);
                        jsonObject.put("avg_pkg_fg_duration_ms", mTotalPkgFGDurationMs / (mPkgResumeCount - 1));
                        jsonObject.put("avg_launch_time", mTotalColdLaunchTime / mTotalColdLaunchCount);
                        JSONArray jsonArray = new JSONArray();
                        Iterator<Integer> it = mColdLaunchTimeList.iterator();
                        while (it.hasNext()) {
                            jsonArray.put(it.next());
                        }
                        jsonObject.put("launch_time_list", jsonArray);

                        //layer 3
                        jsonObject.put("hot_launch_per", "" + hotLunchPer);
                        jsonObject.put("hit_per", "" + hitPer);
                        jsonObject.put("hit_count", "" + mPredictHitCount);

                        jsonObject.put("top1_hit_per", "" + top1hitPer);
                        jsonObject.put("top1_hit_count", "" + mTop1HitCount);
                        jsonObject.put("top2_hit_per", "" + top2hitPer);
                        jsonObject.put("top2_hit_count", "" + mTop2HitCount);
                        jsonObject.put("top3_hit_per", "" + top3hitPer);
                        jsonObject.put("top3_hit_count", "" + mTop3HitCount);

                        //layer 3.1
                        jsonObject.put("preload_first_resume_count", "" + mTotalPreloadFirstResumeCount);
                        putStringMapIntoJson(jsonObject, "preload_first_resume_map", mPreloadFirstResumePKG2CountMap);

                        JSONObject JsonTPP = AppPredictUtils.getBatteryUsageTPP();
                        if (JsonTPP != null)
                        {
                            int tpp = JsonTPP.optInt("tpp", -1);

                            if (tpp != mTPP)
                            {
                                mTPP = tpp;
                                jsonObject.put("tpp", JsonTPP.optInt("tpp", -1));
                                jsonObject.put("ontpp", JsonTPP.optInt("ontpp", -1));
                                jsonObject.put("offtpp", JsonTPP.optInt("offtpp", -1));
                            }
                            else
                            {
                                //not change since last time
                                jsonObject.put("tpp", -2);
                                jsonObject.put("ontpp", -2);
                                jsonObject.put("offtpp", -2);
                            }
                        }
                        else
                        {
                            //failed
                            jsonObject.put("tpp", -3);
                            jsonObject.put("ontpp", -3);
                            jsonObject.put("offtpp", -3);
                        }

                        // The counters are cleared before the upload, so the next window starts
                        // fresh whether or not the tracker accepts the record.
                        logLevelReset();
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "doAnalytic upload json:" + jsonObject);
                        }
                        doAnalytic(jsonObject);
                    } else {
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "doAnalytic not upload");
                        }
                    }
                }
            } catch (JSONException ex) {
                Log.w(TAG, "doAnalytic JSONException e:" + ex.getMessage());
            }
        }
        else if (mTFIIAPPUse == null)
        {
            // Without a model no prediction exists to score, so only a failure marker is sent,
            // limited by the daily allowance.
            try {
                if (isUploadAllowed()) {
                    JSONObject jsonObject = new JSONObject();
                    long now = System.currentTimeMillis();
                    jsonObject.put("model_load_fail", now);
                    doAnalytic(jsonObject);
                }
            }
            catch (JSONException ex)
            {
                Log.w(TAG, "doAnalytic mTFIIAPPUse == null JSONException e:" + ex.getMessage());
            }
        }
    }

    /**
     * Clears every statistic counter together; mLastAnalyticTimestamp and mTPP are kept, so
     * durations and tpp changes continue across windows.
     */
    private void logLevelReset()
    {
        mTotalOutputProb = 0f;
        mTotalPkgFGDurationMs = 0;
        mPkgResumeCount = 0;
        mPredictHitCount = 0;
        mTop1HitCount = 0;
        mTop2HitCount = 0;
        mTop3HitCount = 0;
        mTotalColdLaunchTime = 0;
        mTotalColdLaunchCount = 0;
        mColdLaunchTimeList.clear();

        mTotalPreloadFirstResumeCount = 0;
        if (mPreloadFirstResumePKG2CountMap != null) {
            mPreloadFirstResumePKG2CountMap.clear();
        }
    }

    /**
     * A null map is stored as ""; the return value is always false.
     */
    private boolean putStringMapIntoJson(JSONObject jsonObject, String key, HashMap<String, Integer> map) throws JSONException
    {
        String value = "";
        Iterator<Map.Entry<String, Integer>> it = null;

        if (map != null) {
            JSONObject jsonObjectStringMap = new JSONObject();
            it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> entry = it.next();
                jsonObjectStringMap.put(entry.getKey(), entry.getValue());
            }
            jsonObject.put(key, jsonObjectStringMap);
        } else {
            value = "";
            jsonObject.put(key, value);
        }
        return false;
    }

    /**
     * Stores the list as one comma-separated string, or "" with a false result when it is empty.
     */
    private boolean putStringListIntoJson(JSONObject jsonObject, String key, List<String> list) throws JSONException
    {
        boolean ret = true;
        String value = "";
        int size = list.size();
        if (size < 1)
        {
            value = "";
            jsonObject.put(key, value);
            return false;
        }

        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = list.iterator();
        while(iterator.hasNext())
        {
            sb.append(iterator.next());
            sb.append(",");
        }
        // The trailing comma from the loop is removed here; the list is non-empty at this point,
        // so there is always a character to delete.
        try {
            //drop the trailing comma
            sb.deleteCharAt(sb.length()-1);
        } catch (StringIndexOutOfBoundsException ex) {
            Log.w(TAG, key + " StringIndexOutOfBoundsException ex:" + ex.getMessage());
            ret = false;
        }
        value = sb.toString();
        jsonObject.put(key, value);
        return ret;
    }

    /**
     * Runs only on the predict thread. It rebuilds all inputs from mPKGList at one timestamp,
     * stores the top five ids per output buffer and schedules the broadcast that publishes them.
     */
    private void doPredict()
    {
        // This value is also what CHECK_TIME_CHANGE compares against to decide whether to predict
        // again.
        mInputTime[0] = Utils.getNowInHourOfDay();
        mInputWeek[0] = Utils.getDayOfWeel(System.currentTimeMillis()) * 1.0f;
        mInputAPPForNextUse = pkgList2IDArray(mPKGList, PREDICT_NEXT_USE_APP_LIMIT);
        mInputAPPOpenTime = pkgList2OpenTimeArray(mPKGList, PREDICT_NEXT_USE_APP_LIMIT);
        long now = System.currentTimeMillis();
        mInputAPPLastUsedTime = pkgList2LastUsedTimeArray(mPKGList, PREDICT_NEXT_USE_APP_LIMIT, now);
        mInputAPPFGDuration = pkgList2FGDurationArray(mPKGList, PREDICT_NEXT_USE_APP_LIMIT, now);

        if (PowerLog.V) {
            StringBuilder sb = new StringBuilder();
            Iterator<PredictApp> it = mPKGList.iterator();
            while (it.hasNext()) {
                PredictApp predictApp = it.next();
                sb.append(predictApp.toString(now) + ",");
            }
            PowerLog.v(TAG, "doPredict mPKGList:" + sb.toString());
        }

        if (PowerLog.V) {
            PowerLog.v(TAG, "doPredict " +
                    "mInputTime:" + mInputTime[0] +
                    ", mInputWeek:" + mInputWeek[0] +
                    ", mInputAPPForNextUse:" + formatInputApps(mInputAPPForNextUse) +
                    ", mInputAPPOpenTime:" + formatInputApps(mInputAPPOpenTime) +
                    ", mInputAPPLastUsedTime:" + formatInputApps(mInputAPPLastUsedTime) +
                    ", mInputAPPFGDuration:" + formatInputApps(mInputAPPFGDuration));
        }

        try
        {
            // The inputs are passed as 1×80 arrays and the time and day as 1×1 arrays, then
            // mOutputNextUse is passed together with OUTPUT_NAME; an exception is logged and the
            // previous scores stay in the buffer.
            if (mTFIIAPPUse != null) {

                mTFIIAPPUse.e(APP_INPUT_NAME, mInputAPPForNextUse, 1, PREDICT_NEXT_USE_APP_LIMIT);
                mTFIIAPPUse.e(LAST_USED_TIME_INPUT_NAME, mInputAPPLastUsedTime, 1, PREDICT_NEXT_USE_APP_LIMIT);
                mTFIIAPPUse.e(FG_DURATION_INPUT_NAME, mInputAPPFGDuration, 1, PREDICT_NEXT_USE_APP_LIMIT);
                mTFIIAPPUse.e(OPEN_TIME_INPUT_NAME, mInputAPPOpenTime, 1, PREDICT_NEXT_USE_APP_LIMIT);
                mTFIIAPPUse.e(TIME_INPUT_NAME, mInputTime, 1, 1);
                mTFIIAPPUse.e(WEEK_INPUT_NAME, mInputWeek, 1, 1);
                mTFIIAPPUse.k(new String[]{OUTPUT_NAME});
                mTFIIAPPUse.g(OUTPUT_NAME, mOutputNextUse);

            }
            else {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "doPredict mTFIIAPPUse == null");
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "doPredict Exception ex：" + ex.getMessage());
        }

        // Ranked even when mTFIIAPPUse is null; the early return below then keeps these results
        // from being broadcast.
        mPredictTopNextUse5IDAndProb = findTopFreqencyID(mOutputNextUse);
        mPredictTopNotUse5IDAndProb = findTopFreqencyID(mOutputNotUse);

        if (PowerLog.V) {
            PowerLog.v(TAG, "doPredict  top5 next use ID: " + formatOuput(mPredictTopNextUse5IDAndProb));
        }

        if (mPKG2EventAppMap != null)
        {
            for(Map.Entry<String,EventApp> entry : mPKG2EventAppMap.entrySet()){
                if (PowerLog.V) {
                    PowerLog.v(TAG, "mPKG2EventAppMap" + " pkg:" + entry.getKey() + ", app:" + entry.getValue().toString());
                }
            }
        }

        if (mTFIIAPPUse == null || mPredictHandler == null)
        {
            if (PowerLog.V) {
                PowerLog.v(TAG, "doPredict SEND_BROADCAST fail");
            }
            return;
        }
        // Replacing any pending broadcast means rapid app switches publish only the latest
        // prediction, mSendBroadcastDelaySec seconds after the last one.
        mPredictHandler.removeMessages(SEND_BROADCAST);
        mPredictHandler.sendMessageDelayed(mPredictHandler.obtainMessage(SEND_BROADCAST), mSendBroadcastDelaySec * 1000);
    }

    /**
     * Broadcast limited to this package and to receivers holding the AI_EVENT permission. The use
     * bundle maps keys "1" to "5" to [package, probability], and the not-use bundle carries only
     * rank 1.
     */
    private void sendBroadcastToNotify()
    {
        Intent intent = new Intent();
        intent.setPackage("com.miui.powerkeeper");
        intent.setAction("miui.intent.action.AI_APP_PREDICT");
        if (mPredictTopNextUse5IDAndProb.length == 5)
        {
            Bundle useBundle  = new Bundle();
            for (int i = 0; i < mPredictTopNextUse5IDAndProb.length; i++)
            {
                String data [] = new String [2];
                String pkg = ID2Pkg((int)mPredictTopNextUse5IDAndProb[i][0]);
                int top = i + 1;
                data[0] = pkg;
                data[1] = "" + mPredictTopNextUse5IDAndProb[i][1];
                useBundle.putStringArray("" + top, data);
            }
            intent.putExtra("app_predict_use", useBundle);
        }

        if (mPredictTopNotUse5IDAndProb.length == 5)
        {
            Bundle notUseBundle  = new Bundle();
            // A single array object is reused; this is safe here only because the loop runs once.
            String data [] = new String [2];
            for (int i = 0; i < 1; i++)
            {
                String pkg = ID2Pkg((int)mPredictTopNotUse5IDAndProb[i][0]);
                int top = i + 1;
                data[0] = pkg;
                data[1] = "" + mPredictTopNotUse5IDAndProb[i][1];
                notUseBundle.putStringArray("" + top, data);
            }
            intent.putExtra("app_predict_not_use", notUseBundle);
        }

        mCtx.sendBroadcast(intent, "com.miui.powerkeeper.permission.AI_EVENT");
    }

    /**
     * Starts the predict thread, loads the upload state, registers the foreground listener and the
     * splash receiver, and creates the shared collections that the callbacks check for null.
     */
    private void enablePredict()
    {
        if (mIsPredictEnable)
        {
            if (PowerLog.V) {
                PowerLog.v(TAG, "enablePredict is already enabled, return");
            }
            return;
        }
        // The flag is set before the memory check, so with a memory index below 3 this call and
        // later ones start nothing, while disablePredict still runs its cleanup.
        mIsPredictEnable = true;

        Log.i(TAG, "enablePredict");

        if (mTotalMemIndex < 3)
        {
            if (PowerLog.V) {
                PowerLog.v(TAG, "not enablePredict tmem < 3:" + mTotalMemIndex);
            }
            return;
        }

        if (mPKGList == null)
        {
            mPKGList = new LinkedList<>();
        }

        // INIT is queued before anything else, so the map and model are loaded on this thread
        // before the first prediction message is handled.
        if (mPredictThread == null)
        {
            mPredictThread = new HandlerThread("app_predict");
            mPredictThread.start();
            mPredictHandler = new PredictHandler(mPredictThread.getLooper());
            mPredictHandler.sendMessage(mPredictHandler.obtainMessage(INIT));
            mPredictHandler.sendMessageDelayed(mPredictHandler.obtainMessage(CHECK_TIME_CHANGE), CHECK_TIME_CHANGE_PERIOD_MILLIS);
        }

        if (mPKG2EventAppMap == null)
        {
            mPKG2EventAppMap = new HashMap<>();
        }

        // Restores the once-a-day upload state that isUploadAllowed keeps.
        mLastUploadDate = SimpleSettings.Misc.getString(mCtx, "app_predict_local_config_last_upload_date", "");
        mLastUploadTimestamp = SimpleSettings.Misc.getLong(mCtx, "app_predict_local_config_last_upload_timestamp", 0);
        // New random resume limit for each enable, used as the threshold before a statistic
        // upload.
        mResumeLimit = Utils.getRandomNextInt(30, 30);

        if (mAppObserver != null)
        {
            ProcessManager.registerForegroundInfoListener(mAppObserver);
        }

        //cancel preload when splash packages change
        if (mSplashPackageReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.xiaomi.ad.intent.SPLASH_PACKAGES_NOTIFY");
            mSplashPackageReceiver = new SplashPackageReceiver();
            mCtx.registerReceiver(mSplashPackageReceiver, filter);
        }
    }

    /**
     * Quits the thread, unregisters the receiver and listener, then releases the model and the
     * state; mPredictHandler is kept, so later callbacks post to a quit looper.
     */
    private void disablePredict()
    {
        if (!mIsPredictEnable)
        {
            if (PowerLog.V) {
                PowerLog.v(TAG, "disablePredict is already disabled, return");
            }
            return;
        }
        mIsPredictEnable = false;

        Log.i(TAG, "disablePredict");

        // Writes "0" to CLOUD_PROPERTY only when the device cannot run the model.
        if (!mIsDeviceSupport) {
            SystemProperties.set(CLOUD_PROPERTY, "0");
        }

        if (mPredictThread != null)
        {
            mPredictThread.getLooper().quit();
            mPredictThread = null;
        }

        if (mSplashPackageReceiver != null)
        {
            mCtx.unregisterReceiver(mSplashPackageReceiver);
            mSplashPackageReceiver = null;
        }

        if (mAppObserver != null)
        {
            ProcessManager.unregisterForegroundInfoListener(mAppObserver);
        }

        // The model and maps are released under the lock the predict thread holds while handling
        // a message, so the next enablePredict's INIT loads them again.
        synchronized (this) {
            mTFIIAPPUse = null;
            mPKG2ID = null;
            mPKG2IDHashMap = null;
            mPKG2EventAppMap = null;
            mPKGList = null;
        }
    }

    /**
     * Handles config reloads on the shared background thread, away from the predict thread.
     */
    private class BackgroundHandler extends Handler {
        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case UPDATE_CLOUD_CONFIG:
                    // Uses the stored cloud config string when present; otherwise it falls back to
                    // the bundled asset with every space removed.
                    String value = SimpleSettings.Misc.getString(mCtx, "app_predict_cloud_config", "");
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "handleMessage UPDATE_CLOUD_CONFIG");
                    }
                    if (!TextUtils.isEmpty(value))
                    {
                        updateCloudConfig(value);
                    } else {
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "handleMessage value is empty");
                        }
                        //fall back to the bundled config
                        String jsonStr = Utils.getJsonFromAssert(mCtx, "ai_preload_conf");
                        if (!TextUtils.isEmpty(jsonStr)) {
                            updateCloudConfig(jsonStr.replaceAll(" ",""));
                        }
                    }
                    break;
                case UPDATE_USER_SETTING:
                    updateLabAppPreloadSetting();
                    break;
            }
        }
    }

    /**
     * Needs both group configs; with either missing, nothing changes. Pushes the chosen group's
     * preload parameters into AIStrategyManager and sets the broadcast delay and log level.
     */
    private void updateConfig()
    {
        if (mAConfig == null || mBConfig == null)
        {
            return;
        }

        try
        {
            JSONObject jsonObject = null;
            if (mMIUICloudConfig.equalsIgnoreCase("A"))
            {
                mIsTestA = true;
                jsonObject = mAConfig;
            }
            else if (mMIUICloudConfig.equalsIgnoreCase("B"))
            {
                mIsTestA = false;
                jsonObject = mBConfig;
            }
            else
            {
                // For example a draw of 37 gives 0.37, which with test_A_per 0.5 selects group A;
                // with test_A_per 0 every draw selects B.
                float per = Utils.getRandomNextInt(100, 0) / 100.0f;
                if (per < mTestAPercent) {
                    mIsTestA = true;
                    jsonObject = mAConfig;
                } else {
                    mIsTestA = false;
                    jsonObject = mBConfig;
                }
            }

            if (jsonObject != null)
            {
                int preloadAppCount = jsonObject.optInt("preload_app_count", 0);
                AIStrategyManager.getInstance().setPreloadAppsCount(preloadAppCount);

                double preloadProb = jsonObject.optDouble("preload_prob", 0);
                AIStrategyManager.getInstance().setPreloadProb(preloadProb);

                int coldPreloadCount = jsonObject.optInt("cold_preload_count", 0);
                AIStrategyManager.getInstance().setColdPreloadCount(coldPreloadCount);

                boolean isIgnoreMemory = jsonObject.optBoolean("is_ignore_memory", false);
                AIStrategyManager.getInstance().setIsIgnoreMemory(isIgnoreMemory);

                mSendBroadcastDelaySec = jsonObject.optInt("preload_delay_sec", 6);
                int logLevel = jsonObject.optInt("log_level", LOG_LEVEL_STATISTIC);
                if (Build.IS_ALPHA_BUILD)
                {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "updateConfig, IS_ALPHA_BUILD:" + Build.IS_ALPHA_BUILD);
                    }
                }
                else if(Build.IS_DEVELOPMENT_VERSION)
                {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "updateConfig, IS_DEV_BUILD ");
                    }
                }
                else
                {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "updateConfig IS_STABLE_VERSION ");
                    }
                    // Builds that are neither alpha nor development downgrade detail logging to
                    // statistic, so per-switch records are only sent from test builds.
                    if (LOG_LEVEL_DETAIL == logLevel)
                    {
                        logLevel = LOG_LEVEL_STATISTIC;
                    }
                }

                // A changed level resets the counters on the predict thread, so a window never
                // mixes two levels.
                if (mLogLevel != logLevel)
                {
                    mLogLevel = logLevel;

                    if (mPredictHandler != null && mPredictThread != null)
                    {
                        mPredictHandler.sendMessage(mPredictHandler.obtainMessage(RESET_LOG_LEVEL));
                    }
                }
            }
        } catch(Exception ex) {
            Log.w(TAG, Log.getStackTraceString(ex));
        }
        Log.i(TAG, "updateConfig enable:" + mEnable +
                ", prel_app:" + AIStrategyManager.getInstance().getPreloadAppsCount() +
                ", isA:" + mIsTestA +
                ", mMIUICloudConfig:" + mMIUICloudConfig);
    }

    /**
     * Posts rather than parses, so reading SimpleSettings and the assets happens on the background
     * thread.
     */
    public void updateCloudConfig()
    {
        if (mBGHandler != null) {
            mBGHandler.sendMessage(mBGHandler.obtainMessage(UPDATE_CLOUD_CONFIG));
        }
    }

    public boolean getAppPreloadSetting()
    {
        return this.mAppPreloadSetting;
    }

    /**
     * Reads user 0's value of ai_preload_user_state, where any nonzero value means on, then
     * reloads the config so the enable decision is made again.
     */
    private void updateLabAppPreloadSetting()
    {
        try{

            int lockSetting = Settings.System.getIntForUser(mCtx.getContentResolver(),
                    "ai_preload_user_state", 0, 0);
            if(lockSetting != 0)
            {
                mAppPreloadSetting = true;
            }
            else
            {
                mAppPreloadSetting = false;
            }
            if (PowerLog.V) {
                PowerLog.v(TAG, "updateLabAppPreloadSetting mAppPreloadSetting:" + mAppPreloadSetting);
            }
            updateCloudConfig();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "updateLabAppPreloadSetting" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "updateLabAppPreloadSetting" + e.getMessage());
        }
    }


    /**
     * Last JSON record handed to the tracker; dump prints it only when the debug property is 1.
     */
    private String mJSONStr = null;

    /**
     * Writes the config state and, once more than one resume is counted, the same averages the
     * statistic upload computes; the count guard keeps the (count - 1) divisions above zero.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        String line = "";
        writer.print("---DUMP OF AI---\n");
        line = "enable: " + mEnable + "\n";
        writer.print(line);
        line = "preload_status: " + mPreloadStatus + "\n";
        writer.print(line);
        line = "version: " + mVersion + "\n";
        writer.print(line);
        line = "name: " + mName + "\n";
        writer.print(line);
        line = "miui_cloud_config: " + mMIUICloudConfig + "\n";
        writer.print(line);
        line = "app_preload_setting: " + mAppPreloadSetting + "\n";
        writer.print(line);
        line = "isDeviceSupport: " + mIsDeviceSupport + "\n";
        writer.print(line);
        line = "TestAPer: " + mTestAPercent + "\n";
        writer.print(line);
        line = "isTestA: " + mIsTestA + "\n";
        writer.print(line);
        line = "log_level: " + mLogLevel + "\n";
        writer.print(line);
        line = "sendBroadcastDelaySec: " + mSendBroadcastDelaySec + "\n";
        writer.print(line);
        line = "preload_app_count: " + AIStrategyManager.getInstance().getPreloadAppsCount() + "\n";
        writer.print(line);
        line = "preload_prob: " + AIStrategyManager.getInstance().getPreloadProb() + "\n";
        writer.print(line);
        line = "cold_preload_count: " + AIStrategyManager.getInstance().getColdPreloadCount() + "\n";
        writer.print(line);
        line = "is_ignore_memory: " + AIStrategyManager.getInstance().getIsIgnoreMemory() + "\n";
        writer.print(line);
        line = "resume_max_count: " + RESUME_MAX_COUNT + "\n";
        writer.print(line);

        if (mPkgResumeCount > 1)
        {
            line = "last_upload_date: " + mLastUploadDate + "\n";
            writer.print(line);
            line = "last_upload_timestamp: " + mLastUploadTimestamp + "\n";
            writer.print(line);
            line = "pkg_resume_count: " + mPkgResumeCount + "\n";
            writer.print(line);
            line = "avg_sum_output_prob: " + FormatUtils.keepLast3(mTotalOutputProb / (mPkgResumeCount - 1)) + "\n";
            writer.print(line);
            line = "avg_pkg_fg_duration_ms:" + mTotalPkgFGDurationMs / (mPkgResumeCount - 1) + "\n";
            writer.print(line);
            line = "hot_launch_per:" + FormatUtils.keepLast3((mPkgResumeCount - mTotalColdLaunchCount) * 1.0f / mPkgResumeCount) + "\n";
            writer.print(line);
            line = "hit_per:" + FormatUtils.keepLast3(mPredictHitCount * 1.0f / mPkgResumeCount) + "\n";
            writer.print(line);
            line = "top1_hit_per:" + FormatUtils.keepLast3(mTop1HitCount * 1.0f / mPkgResumeCount) + "\n";
            writer.print(line);
            line = "top2_hit_per:" + FormatUtils.keepLast3(mTop2HitCount * 1.0f / mPkgResumeCount) + "\n";
            writer.print(line);
            line = "top3_hit_per:" + FormatUtils.keepLast3(mTop3HitCount * 1.0f / mPkgResumeCount) + "\n";
            writer.print(line);
        }
        if (mTotalColdLaunchCount > 0) {
            line = "avg_launch_time:" + mTotalColdLaunchTime / mTotalColdLaunchCount + "\n";
            writer.print(line);
        }

        ArrayList<String> splashPkgList = AIStrategyManager.getInstance().getSplashPkgList();
        if (splashPkgList != null && splashPkgList.size() > 0) {
            line = "splash_pkg:"+ splashPkgList.toString() + "\n";
            writer.print(line);
        }

        if (SystemProperties.getInt(DEBUG_PROPERTY, 0) == 1) {
            line = "json:" + mJSONStr + "\n";
            writer.print(line);
        }
    }

    /**
     * Runs on the app_predict thread and owns the history, the event map and the predictions;
     * callbacks from other threads reach them only through its messages.
     */
    private class PredictHandler extends Handler {
        public PredictHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
          synchronized (AppPredict.this) {
            // A message still arriving on a looper that has been quit is dropped.
            if (mPredictThread == null || mPredictThread.getLooper() != getLooper()) {
                return;
            }
            // Each case reads mPKG2EventAppMap without a null check; disablePredict nulls it under
            // this lock and also clears mPredictThread, so the check above keeps it from being
            // read after release.
            switch (msg.what) {
                case INIT:
                    loadAppMap();
                    loadModel();
                    break;
                case CHECK_TIME_CHANGE:
                {
                    // Predicts again only when the hour input would change, then reschedules
                    // itself every five minutes.
                    float nowTime = Utils.getNowInHourOfDay();
                    if (mInputTime[0] != nowTime)
                    {
                        doPredict();
                    }
                    this.sendMessageDelayed(this.obtainMessage(CHECK_TIME_CHANGE), CHECK_TIME_CHANGE_PERIOD_MILLIS);
                }
                    break;
                case DO_PREDICT:
                    doPredict();
                    break;
                case RESUME_ACTIVITY:
                {
                    PredictApp predictApp = (PredictApp)msg.obj;
                    if (predictApp != null && !TextUtils.isEmpty(predictApp.mPkg)) {
                        // A resume marks the tracked app as hot by setting its launch time to 0,
                        // and copies its AI flag onto the event.
                        if (mPKG2EventAppMap.containsKey(predictApp.mPkg)) {
                            EventApp eventApp = mPKG2EventAppMap.get(predictApp.mPkg);

                            //update cold launach time to 0
                            eventApp.mLaunchTime = 0;
                            //update ai or user launch
                            predictApp.mIsAI = eventApp.mIsAI;

                            if (PowerLog.V) {
                                PowerLog.v(TAG, "RESUME_ACTIVITY update LaunchTime to 0: " + eventApp.toString());
                            }
                        } else {
                            if (PowerLog.V) {
                                PowerLog.v(TAG, "RESUME_ACTIVITY !!! error mPKG2EventAppMap don't have pkg: " + predictApp.mPkg);
                            }
                        }

                        // After the lock screen, the resumed app is appended at once and recorded
                        // as the foreground package, so the following FOREGROUND_CHANGE for it is
                        // skipped as a repeat.
                        if (mLastForegroundPkg == "keyguard") {
                            if (PowerLog.V) {
                                PowerLog.v(TAG, "RESUME_ACTIVITY mLastForegroundPkg is keyguard, append and predict");
                            }
                            appendPkg(predictApp, false, 0);
                            mLastForegroundPkg = predictApp.mPkg;
                        }
                    }
                }
                    break;
                case RESTART_ACTIVITY:
                {
                    // arg1 is 1 for an AI start and 0 otherwise, and arg2 is the pid, as packed by
                    // onAMRestartActivityAI.
                    String pkg = (String)msg.obj;
                    int isAI = msg.arg1;
                    int pid = msg.arg2;
                    if (!TextUtils.isEmpty(pkg) && pid > 0) {
                        boolean newAIStatus = false;
                        if (isAI == 1) {
                            newAIStatus = true;
                        }

                        if (mPKG2EventAppMap.containsKey(pkg)) {
                            EventApp eventApp = mPKG2EventAppMap.get(pkg);
                            // Same process: a user start never clears an existing AI flag, while
                            // an AI start sets it.
                            if (eventApp.mPID == pid) {
                                if (newAIStatus) {
                                    if (PowerLog.V) {
                                        PowerLog.v(TAG, "RESTART_ACTIVITY:" + pkg + ", PID:" + pid + ", is AI launch");
                                    }
                                    eventApp.mIsAI = newAIStatus;
                                } else {
                                    if (PowerLog.V) {
                                        PowerLog.v(TAG, "RESTART_ACTIVITY:" + pkg + ", PID:" + pid + ", is user launch other activity");
                                    }
                                    //not change ai status
                                }
                            } else {
                                // A new pid means a new process, so the state restarts: launch
                                // time -1 waits for LAUNCH_ACTIVITY, and the first-resume flag is
                                // cleared.
                                eventApp.mPID = pid;

                                //new process, reset pid and status
                                eventApp.mIsAI = newAIStatus;
                                eventApp.mLaunchTime = -1;
                                eventApp.mIsAIPreloadHasBeenResumed = false;
                                if (PowerLog.V) {
                                    PowerLog.v(TAG, "RESTART_ACTIVITY:" + pkg + ", PID change, reset:" + eventApp.toString());
                                }
                            }
                        } else {
                            // Caps the map at about 1000 packages by dropping all entries at once.
                            if (mPKG2EventAppMap.size() > 1000) {
                                mPKG2EventAppMap.clear();
                            }

                            //cold launch
                            EventApp eventApp = new EventApp(pkg, pid, newAIStatus, -1);
                            mPKG2EventAppMap.put(pkg, eventApp);
                            if (PowerLog.V) {
                                PowerLog.v(TAG, "RESTART_ACTIVITY:" + pkg + ", first time start:" + eventApp.toString());
                            }
                        }
                    }
                }
                    break;
                case LAUNCH_ACTIVITY:
                {
                    // arg2 is the total time that onActivityLaunchTime cast to int; arg1 is not
                    // used here.
                    PredictApp predictApp = (PredictApp)msg.obj;
                    int launchTime = msg.arg1;
                    int totaltTime = msg.arg2;
                    if (predictApp != null && !TextUtils.isEmpty(predictApp.mPkg)) {
                        if (mPKG2EventAppMap.containsKey(predictApp.mPkg)) {
                            EventApp eventApp = mPKG2EventAppMap.get(predictApp.mPkg);
                            // Only a launch time of -1, set by RESTART_ACTIVITY for a new process,
                            // is replaced, so only the first launch of a process records a cold
                            // time.
                            if (eventApp.mLaunchTime == -1)
                            {
                                eventApp.mLaunchTime = totaltTime;
                                if (PowerLog.V) {
                                    PowerLog.v(TAG, "LAUNCH_ACTIVITY cold launch, update LaunchTime: " + eventApp.toString());
                                }
                            }
                            else
                            {
                                if (PowerLog.V) {
                                    PowerLog.v(TAG, "LAUNCH_ACTIVITY hot launch, don't update LaunchTime: " + eventApp.toString());
                                }
                            }
                        } else {
                            if (PowerLog.V) {
                                PowerLog.v(TAG, "LAUNCH_ACTIVITY !!! error mPKG2EventAppMap don't have pkg: " + predictApp.mPkg);
                            }
                        }
                    }
                }
                    break;

                case SEND_BROADCAST:
                {
                    // No broadcast is sent while a second space is active.
                    if (!Utils.isSecondSpaceOn(mCtx)) {
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "SEND_BROADCAST");
                        }
                        mPreloadPkgsForAnalytic.clear();
                        sendBroadcastToNotify();
                    }
                    else
                    {
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "Not SEND_BROADCAST, multi user on");
                        }
                    }
                }
                    break;
                case AM_CRASH:
                {
                    // Crashes are recorded only for tracked packages; the entry is removed, so the
                    // package's next start is treated as a new process.
                    String crashPkg = (String)msg.obj;
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "handleMessage AM_CRASH crashPkg:" + crashPkg);
                    }
                    if (mPKG2EventAppMap.containsKey(crashPkg)) {
                        mPKG2EventAppMap.remove(crashPkg);
                        if (!mCrashPKGList.contains(crashPkg)) {
                            String version = getVersionName(crashPkg);
                            // Keeps the last 10 crashes by dropping the oldest once full.
                            if (mCrashPKGList.size() < 10) {
                                mCrashPKGList.add(crashPkg + "#" + version);
                            } else {
                                mCrashPKGList.remove(0);
                                mCrashPKGList.add(crashPkg + "#" + version);
                            }
                        }
                    }
                }
                    break;
                case AM_KILL:
                {
                    String procAndReason = (String) msg.obj;
                    if (!TextUtils.isEmpty(procAndReason)) {
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "handleMessage AM_KILL procAndReason:" + procAndReason);
                        }

                        // Expects exactly "proc#reason"; a reason containing '#' splits into more
                        // parts and the event is ignored.
                        String data[] = procAndReason.split("#");
                        if (data != null && data.length == 2) {
                            String killedProc = data[0];
                            String reason = data[1];
                            // A killed tracked package loses its state, so its next start counts
                            // as cold.
                            if (mPKG2EventAppMap.containsKey(killedProc)) {
                                //killed preload process no longer counts in the statistic
                                mPKG2EventAppMap.remove(killedProc);
                                if (!mKilledPKGList.contains(killedProc)) {
                                    if (mKilledPKGList.size() < 20) {
                                        mKilledPKGList.add(procAndReason);
                                    } else {
                                        mKilledPKGList.remove(0);
                                        mKilledPKGList.add(procAndReason);
                                    }
                                }
                            }

                            // Records kills of currently predicted apps with the time since the
                            // last app switch, or -1 before the first switch, keeping at most 30.
                            for (int i = 0; i < mPredictTopNextUse5IDAndProb.length; i++) {
                                if (ID2Pkg((int) mPredictTopNextUse5IDAndProb[i][0]).equalsIgnoreCase(killedProc)) {
                                    if (!mKilledPredictPKGList.contains(killedProc)) {
                                        long fgDuration = mLastAnalyticTimestamp > 0 ? System.currentTimeMillis() - mLastAnalyticTimestamp : -1;
                                        if (mKilledPredictPKGList.size() < 30) {
                                            mKilledPredictPKGList.add(procAndReason + "#" + fgDuration);
                                        } else {
                                            mKilledPredictPKGList.remove(0);
                                            mKilledPredictPKGList.add(procAndReason + "#" + fgDuration);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                    break;
                case AI_PRELOAD:
                {
                    // Only logged; the AI state itself arrives through RESTART_ACTIVITY.
                    String aiPreloadPkg = (String)msg.obj;
                    int aiPreloadPID = msg.arg1;
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "handleMessage AI preload pkg:" + aiPreloadPkg + ", PID:" + aiPreloadPID);
                    }
                }
                break;
                case AM_PROC_DIED:
                {
                    // Same bookkeeping as AM_KILL, but the entry stores the pid in place of the
                    // kill reason.
                    String diedProc = (String)msg.obj;
                    int diedPid = msg.arg1;
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "handleMessage AM_PROC_DIED diedProc:" + diedProc + " : " + diedPid);
                    }
                    for (int i = 0; i < mPredictTopNextUse5IDAndProb.length; i++) {
                        if (ID2Pkg((int) mPredictTopNextUse5IDAndProb[i][0]).equalsIgnoreCase(diedProc)) {
                            if (!mKilledPredictPKGList.contains(diedProc)) {
                                long fgDuration = mLastAnalyticTimestamp > 0 ? System.currentTimeMillis() - mLastAnalyticTimestamp : -1;
                                if (mKilledPredictPKGList.size() < 30) {
                                    mKilledPredictPKGList.add(diedProc + "#" + diedPid + "#" + fgDuration);
                                } else {
                                    mKilledPredictPKGList.remove(0);
                                    mKilledPredictPKGList.add(diedProc + "#" + diedPid + "#" + fgDuration);
                                }
                            }
                        }
                    }
                }
                    break;
                case RESET_LOG_LEVEL:
                {
                    logLevelReset();
                }
                    break;

                case KEY_GUARD:
                {
                    // The marker is appended as an ignored package, which ends the previous app's
                    // interval and cancels pending preloads.
                    mLastForegroundPkg = "keyguard";
                    PredictApp predictApp = new PredictApp(mLastForegroundPkg, System.currentTimeMillis());
                    appendPkg(predictApp, false, 0);
                }
                    break;
                case FOREGROUND_CHANGE:
                {
                    // Posted 1.5 s after the listener fires, so restart and launch messages sent
                    // without delay in that window are handled first.
                    PredictApp predictApp = (PredictApp)msg.obj;
                    if (predictApp != null && !TextUtils.isEmpty(predictApp.mPkg)) {
                        if (mLastForegroundPkg.equals(predictApp.mPkg)) {
                            if (PowerLog.V) {
                                PowerLog.v(TAG, "FOREGROUND_CHANGE, foreground PKG，equals mLastForegroundPkg:" + predictApp.mPkg + " , break");
                            }
                        }
                        else
                        {
                            mLastForegroundPkg = predictApp.mPkg;
                            if (PowerLog.V) {
                                PowerLog.v(TAG, "FOREGROUND_CHANGE, foreground PKG:" + predictApp.mPkg);
                            }

                            // Chooses how the switch is scored from the tracked state: an AI
                            // process is always a hot launch, a launch time other than 0 is a cold
                            // launch, and 0 is a hot resume.
                            if (mPKG2EventAppMap.containsKey(predictApp.mPkg)) {
                                EventApp eventApp = mPKG2EventAppMap.get(predictApp.mPkg);
                                PredictApp newForegroundApp = new PredictApp(eventApp.mPkg, System.currentTimeMillis());
                                newForegroundApp.mIsAI = eventApp.mIsAI;

                                // The first foreground appearance of an AI-preloaded process is
                                // flagged for the statistics and may show a toast.
                                if (newForegroundApp.mIsAI) {
                                    if (PowerLog.V) {
                                        PowerLog.v(TAG, "FOREGROUND_CHANGE, foreground PKG is AI, hot launch:" + eventApp.toString());
                                    }
                                    //only the first resume of an AI preload counts
                                    if (!eventApp.mIsAIPreloadHasBeenResumed) {
                                        eventApp.mIsAIPreloadHasBeenResumed = true;
                                        newForegroundApp.mIsPreloadAppFirstTimeResume = true;
                                        showToast(predictApp.mPkg);
                                    }
                                } else if (eventApp.mLaunchTime != 0) {
                                    if (PowerLog.V) {
                                        PowerLog.v(TAG, "FOREGROUND_CHANGE, foreground PKG is cold launch:" + eventApp.toString());
                                    }
                                    // Passes the recorded time, which is still -1 if
                                    // LAUNCH_ACTIVITY has not arrived; doAnalytic then counts the
                                    // cold launch but adds no time.
                                    appendPkg(newForegroundApp, true, eventApp.mLaunchTime);
                                    return;
                                } else {
                                    if (PowerLog.V) {
                                        PowerLog.v(TAG, "FOREGROUND_CHANGE, foreground PKG is resume, hot launch:" + eventApp.toString());
                                    }
                                }

                                appendPkg(newForegroundApp, false, 0);
                            } else {
                                // Ignored packages are passed to appendPkg, which cancels preloads
                                // without recording them.
                                if (mIgnorePKGList.contains(predictApp.mPkg)) {
                                    if (PowerLog.V) {
                                        PowerLog.v(TAG, "FOREGROUND_CHANGE in mIgnorePKGList, pkg: " + predictApp.mPkg);
                                    }
                                    appendPkg(predictApp, false, 0);
                                    return;
                                } else {
                                    if (PowerLog.V) {
                                        PowerLog.v(TAG, "FOREGROUND_CHANGE !!! error mPKG2EventAppMap don't have pkg: " + predictApp.mPkg);
                                    }
                                }
                                // Untracked packages are still appended; appendPkg drops them if
                                // they have no id.
                                appendPkg(predictApp, false, 0);
                            }
                        }
                    }
                }
                // FOREGROUND_CHANGE reaches here by falling through, and this only breaks.
                default:
                    break;
            }
          }
        }
    }

    //update config interface, setting call
    public boolean updateCloudConfig(String str)
    {
        if (PowerLog.V) {
            PowerLog.v(TAG, "update data:" + str);
        }

        try
        {
            // Parses the full config; a parse failure is logged and leaves the current state,
            // including the enable decision, unchanged. The result is always false.
            JSONObject jsonObject = new JSONObject(str);

            mEnable = jsonObject.optBoolean("q_enable", false);
            // A missing predict_status defaults to PRELOAD_DEFAULT_OFF, so preload then follows
            // the user's lab switch.
            mPreloadStatus = jsonObject.optInt("predict_status", PRELOAD_DEFAULT_OFF);
            int v = jsonObject.optInt("version", 0);
            mVersion = "" + v;
            mName = jsonObject.optString("name" , "empty");
            mDebugInputApps = jsonObject.optBoolean("debug_input_app", false);
            mTestAPercent = jsonObject.optDouble("test_A_per", 0);
            mAConfig = jsonObject.optJSONObject("test_A");
            mBConfig = jsonObject.optJSONObject("test_B");

            // Applied before the enable decision, so a thread started below already uses the new
            // group settings.
            updateConfig();

            //add preload activity
            JSONObject jsonObjectPreloadActivity = jsonObject.optJSONObject("preload_activity");
            // A present section replaces the whole map, while an absent one keeps the previous
            // map.
            if (jsonObjectPreloadActivity != null)
            {
                if (mAIPreloadPKG2Activity == null)
                {
                    mAIPreloadPKG2Activity = new ConcurrentHashMap<>();
                }
                else
                {
                    mAIPreloadPKG2Activity.clear();
                }
                Iterator<String> it = jsonObjectPreloadActivity.keys();
                while (it.hasNext())
                {
                    String pkg = it.next();
                    String activity = jsonObjectPreloadActivity.getString(pkg);
                    mAIPreloadPKG2Activity.put(pkg, activity);
                }
            }

            if (PowerLog.V) {
                PowerLog.v(TAG, "update mIsDeviceSupport:" + mIsDeviceSupport +
                        " , mEnable:" + mEnable);
            }

            // Re-evaluated on every config update, so turning q_enable off stops a running
            // predictor.
            if (mIsDeviceSupport && mEnable)
            {
                enablePredict();
            }
            else
            {
                disablePredict();
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, Log.getStackTraceString(ex));
        }
        return false;
    }

    /**
     * Called from a binder thread; it only posts a message, so all state changes stay on the
     * predict thread.
     */
    private IForegroundInfoListener.Stub mAppObserver = new IForegroundInfoListener.Stub() {
        @Override
        public void onForegroundInfoChanged(ForegroundInfo info)
        {
            String pkg = info.mForegroundPackageName;
            if (!TextUtils.isEmpty(pkg) && mPredictHandler != null) {

                // These packages are filtered here, so they never end the current foreground app's
                // interval.
                if (mIgnoreFGChangePKGList.contains(pkg)) {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "mAppObserver onForegroundInfoChanged pkg:" + pkg + ", ignore");
                    }
                    return;
                }

                if (PowerLog.V) {
                    PowerLog.v(TAG, "mAppObserver onForegroundInfoChanged pkg:" + pkg);
                }
                PredictApp predictApp = new PredictApp(pkg, System.currentTimeMillis());
                mPredictHandler.sendMessageDelayed(mPredictHandler.obtainMessage(FOREGROUND_CHANGE, predictApp),
                        1500);
            }
        }
    };

    /**
     * Posts AI_PRELOAD only for starts marked "AI" (case-insensitive) with a valid pid, and only
     * while the predictor is enabled.
     */
    public void onAMProcStart(int calledpid, int callpid, String callpkg, ComponentName component, String aiStart) {
        if (component != null) {
            String pkg = component.getPackageName();
            if (!TextUtils.isEmpty(pkg) && aiStart.equalsIgnoreCase("AI") && calledpid > 0) {

                if (mPredictHandler != null && mPKG2EventAppMap != null) {
                    mPredictHandler.sendMessage(mPredictHandler.obtainMessage(AI_PRELOAD, calledpid, -1, pkg));
                }
            }
        }
    }

    /**
     * Like the other callbacks, it posts only while mPredictHandler and mPKG2EventAppMap both
     * exist, that is, after enablePredict has run.
     */
    public void onAMCrash(int pid, String crashProc) {
        if (!TextUtils.isEmpty(crashProc)) {
            if (mPredictHandler != null && mPKG2EventAppMap != null) {
                mPredictHandler.sendMessage(mPredictHandler.obtainMessage(AM_CRASH, -1, -1, crashProc));
            }
        }
    }

    public void onAMProcDied(int pid, String diedProc) {
        if (!TextUtils.isEmpty(diedProc)) {
            if (mPredictHandler != null && mPKG2EventAppMap != null) {
                mPredictHandler.sendMessage(mPredictHandler.obtainMessage(AM_PROC_DIED, pid, -1, diedProc));
            }
        }
    }


    /**
     * Names containing ':' are skipped, so only processes named by their package alone are matched
     * against the map and the predictions.
     */
    public void onActiveProcKilled(int pid, String procName, String killReason) {
        if (!TextUtils.isEmpty(procName) && !TextUtils.isEmpty(killReason)) {
            if (mPredictHandler != null && mPKG2EventAppMap != null) {
                if (!procName.contains(":")) {
                    String procAndReason = procName + "#" + killReason;
                    mPredictHandler.sendMessage(mPredictHandler.obtainMessage(AM_KILL, -1, -1, procAndReason));
                }
            }
        }
    }

    //update cold lunch status by  LaunchActiviy
    public void onActivityLaunchTime(String activity, long launchTime, long totalTime) {
        // The activity string must unflatten as "package/class"; a null result drops the event.
        ComponentName componentName = ComponentName.unflattenFromString(activity);
        if ((componentName != null) && (componentName.getPackageName() != null)
                && !mIgnorePKGList.contains(componentName.getPackageName())) {
            if (mPredictHandler != null && mPKG2EventAppMap != null) {
                PredictApp predictApp = new PredictApp(componentName.getPackageName(), System.currentTimeMillis());
                // The long times are cast to int to fit the message's arg fields.
                mPredictHandler.sendMessage(mPredictHandler.obtainMessage(LAUNCH_ACTIVITY, (int) launchTime, (int) totalTime, predictApp));
            }
        }
    }

    /**
     * Ignored packages are filtered before posting; RESUME_ACTIVITY then marks the app as hot.
     */
    public void onAMResumeActivity(ComponentName onResumeComp, int pid, int userid) {
        String pkg = onResumeComp.getPackageName();
        if (!TextUtils.isEmpty(pkg) && !mIgnorePKGList.contains(pkg)) {
            if (mPredictHandler != null && mPKG2EventAppMap != null) {
                PredictApp predictApp = new PredictApp(pkg, System.currentTimeMillis());
                mPredictHandler.sendMessage(mPredictHandler.obtainMessage(RESUME_ACTIVITY, predictApp));
            }
        }
    }

    public void onAMRestartActivityAI(ComponentName origActivity, int pid, String isAIStr) {
        String pkg = origActivity.getPackageName();
        if (!TextUtils.isEmpty(pkg) && pid > 0) {
            if (!mIgnorePKGList.contains(pkg)) {
                if (mPredictHandler != null && mPKG2EventAppMap != null) {
                    // The flag string is turned into 1 for "true" (any case) and 0 otherwise.
                    if (isAIStr.equalsIgnoreCase("true")) {
                        mPredictHandler.sendMessage(mPredictHandler.obtainMessage(RESTART_ACTIVITY, 1, pid, pkg));
                    } else {
                        mPredictHandler.sendMessage(mPredictHandler.obtainMessage(RESTART_ACTIVITY, 0, pid, pkg));
                    }
                }
            }
        }
    }

    /**
     * Only screen-off is handled; screen-on produces no event, and the next resume or foreground
     * change follows the keyguard path.
     */
    public void onScreenToggle(int screenState) {
        //0 screen off
        if (screenState == 0) {
            if (mPredictHandler != null && mPKG2EventAppMap != null) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "onScreenToggle flg:" + screenState + ", set mLastForegroundPkg keyguard");
                }
                mPredictHandler.sendMessage(mPredictHandler.obtainMessage(KEY_GUARD));
            }
        }
    }

    public boolean isTestA() {
        return mIsTestA;
    }

    public int getSendBroadcastDelaySec() {
        return mSendBroadcastDelaySec;
    }


    /**
     * May return null until a config with preload_activity has been applied.
     */
    public ConcurrentHashMap<String, String> getAIPreloadPKG2Activity() {
        return mAIPreloadPKG2Activity;
    }

    /**
     * Registered only while prediction is enabled; forwards the splash package list so that
     * AIStrategyManager can cancel preloads for those apps and keep the list for dump.
     */
    private class SplashPackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a packages extra are ignored.
            ArrayList<String> pkgList = intent.getStringArrayListExtra("packages");
            if (pkgList != null) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "Splash pkgList:" + pkgList.toString());
                }
                AIStrategyManager.getInstance().cancelPreloadSplashAppActivity(pkgList);
                //stat splash pkg
                AIStrategyManager.getInstance().setSlashPkgList(pkgList);
            }
        }
    }

    /**
     * Shows a long toast naming the package only when persist.sys.ai_preload_toast is true.
     */
    private void showToast(String toastStr) {
        //toast is controlled by property
        boolean isAllowShow = SystemProperties.getBoolean("persist.sys.ai_preload_toast", false);

        if (isAllowShow) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "showToast, " + toastStr);
            }

            Toast toast = Toast.makeText(mCtx, toastStr + "\n preload by AI", Toast.LENGTH_LONG);
            toast.show();
        } else {
            if (PowerLog.V) {
                PowerLog.v(TAG, "showToast not allow");
            }
        }
    }
}
