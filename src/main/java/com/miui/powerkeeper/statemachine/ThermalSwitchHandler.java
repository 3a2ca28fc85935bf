/*
 * Picks a thermal profile ID from device state and writes it as decimal text to a sysfs file.
 * Events from the aggregator, a camera broadcast and settings observers all arrive as messages on
 * this handler. Each message updates the shared flags and then recomputes an ID, usually from a
 * package-to-ID map that updateConfig builds from settings and cloud JSON. switchThermalId keeps
 * the in-call and extreme profiles in place, and writeThermalId adds the fold and performance
 * offsets and skips writes that would change nothing. init must create the singleton before
 * getInstance returns anything, and it does so only when the file is writable.
 */
package com.miui.powerkeeper.statemachine;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermalSwitchHandler extends Handler {
    private static final String TAG = "ThermalSwitchHandler";
    /**
     * Static because getDefalutNeedOptimize is static and reads it; the constructor and
     * COMMON_MSG_POWER_MODE_CHANGED set it.
     */
    private static boolean mIsPerformance = false;
    private static final String CLOUD_THERMAL_GROUP = "thermal_group";
    private static final String CLOUD_THERMAL_COMMON = "thermal_common";
    private static final String KEY_NEED_CLOUD_OPTIMIZE = "needCloudOptimize";
    private final boolean DBG_THERMAL = Log.isLoggable("power.thermal", Log.DEBUG);

    /*在这里定义各种温控模式*/
    private int THERMAL_ID_DEFAULT = 0;
    private final int THERMAL_ID_EXTREME = 2;
    private final int THERMAL_ID_HUANJI = 3;
    private final int THERMAL_ID_VIDEOCHAT = 4;
    private final int THERMAL_ID_INCALL = 8;
    private final int THERMAL_ID_GAME = 9;
    private final int THERMAL_ID_EVALUATION = 10;
    private final int THERMAL_ID_CPU_CLASS0 = 11;
    private final int THERMAL_ID_CAMERA = 12;
    private final int THERMAL_ID_PUBG = 13;
    private final int THERMAL_ID_YOUTUBE = 14;
    private final int THERMAL_ID_ARVR = 15;
    private final int THERMAL_ID_GAME2 = 16;
    private final int THERMAL_ID_CAMERA_4K_VIDEO = 17;
    private final int THERMAL_ID_CAMERA_8K_VIDEO = 18;
    private final int THERMAL_ID_NAVIGATION = 19;
    private final int THERMAL_ID_GAME_NORMAL = 20;
    private final int THERMAL_ID_VIDEO = 21;
    private final int THERMAL_ID_DEMO = 22;
    private final int THERMAL_ID_MAX = 23;

    /**
     * Added to the base ID in writeThermalId while the display is unfolded, so an in-call profile
     * written unfolded is stored as 108.
     */
    private final int THERMAL_ID_INCREASE = 100;
    /*powermode increase 30 */
    private final int THERMAL_ID_PERINCREASE = 30;

    /**
     * These codes share handleMessage's switch with the EventsAggregator COMMON_MSG codes, so
     * their values must not match any of them.
     */
    private final int MSG_VIDEO_STATE_CHANGE = 6;
    private final int MSG_CONFIG_UPDATE = 7;
    private final int MSG_MULTI_SCREEN_CHANGE = 8;
    private final int MSG_EXTREME_CHANGE = 9;
    private final int MSG_CAMERA_STATE_CHANGED = 10;
    private final int MSG_DISPLAY_FOLD_CHANGE = 11;
    /**
     * The camera broadcast and the video record callback both use these two values, with different
     * meanings in handleMessage.
     */
    private final int FLAG_PULL_UP_CAMERA = 1;
    private final int FLAG_CLOSE_CAMERA = 2;
    private final int FLAG_TGAME_STATE = 1;
    private final int FLAG_MGAME_STATE = 0;
    private final int USER_CONFIGURE_LEVEL_PERFORMANCE = 1;
    private final String ACTION_CAMERA_STATE =
            "com.miui.powerkeeper.CAMERA_STATE";
    private final String EXTRA_CAMERA_STATE = "camera_state";
    private final String EXTRA_PKG = "package_name";

    /**
     * Maps a package name to a base thermal ID. updateConfig rebuilds it from scratch, and a later
     * put wins, so a package listed under both game and camera ends up as CAMERA.
     */
    private ArrayMap<String, Integer> mThermalPkgMap = new ArrayMap<>(64);
    private final File mThermalConfigFile;
    private static ThermalSwitchHandler sInstance;
    private Context mContext;

    /**
     * Holds the value last written to the file, offsets included, not the base ID. It starts at 0,
     * so an initial request for 0 with no offsets writes nothing.
     */
    private int mCurrentThermalId = THERMAL_ID_DEFAULT;
    private ForegroundInfo mForegroundInfo = null;
    private boolean mIsInExtremeState = false;
    private boolean mIsMultiScreen = false;
    /**
     * Starts true so that no +100 offset is applied until the aggregator reports the display as
     * unfolded.
     */
    private boolean mIsDisplayFolded = true;
    /**
     * Set only by MSG_CAMERA_STATE_CHANGED; while it is true, getThermalIdByFg gives the fixed
     * chat packages a camera profile.
     */
    private boolean mIsCameraOn = false;
    /**
     * Refreshed on every updateConfig from the thermal_enhance_mode_enable setting; it gates the
     * +30 offset together with mIsPerformance.
     */
    private boolean mPowerModeEnable = false;
    private KeyguardManager mKeyguardManager;

    /**
     * Receives camera open/close broadcasts from apps other than the system camera, and forwards
     * the state to the handler thread, where mIsCameraOn is changed.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (ACTION_CAMERA_STATE.equals(intent.getAction())) {
                // A missing extra gives -1, which handleMessage then ignores.
                int state = intent.getIntExtra(EXTRA_CAMERA_STATE, -1);
                String pkg = intent.getStringExtra(EXTRA_PKG);
                if ("com.android.camera".equals(pkg)) {
                    return;
                }

                // While the foreground app maps to a game profile, camera events are dropped so
                // the game profile is not replaced.
                if ((getThermalIdByFg() == THERMAL_ID_GAME) || (getThermalIdByFg() == THERMAL_ID_GAME2) || (getThermalIdByFg() == THERMAL_ID_GAME_NORMAL) || (getThermalIdByFg() == THERMAL_ID_PUBG)) {
                    return;
                }

                Message msg = obtainMessage(MSG_CAMERA_STATE_CHANGED, state);
                sendMessage(msg);
            }
        }
    };

    /**
     * Sends a sticky broadcast with game_id 1 for GAME, PUBG and GAME2, and 0 for anything else,
     * so GAME_NORMAL reports 0.
     */
    private void gameSendIntent(int id) {
        int gameId = 0;
        Intent intent = new Intent("action_game_optimize_state");
        if (id == THERMAL_ID_GAME || id == THERMAL_ID_PUBG ||id == THERMAL_ID_GAME2) {
            gameId = 1;
        }
        intent.putExtra("game_id", gameId);
        mContext.sendStickyBroadcast(intent);
    }

    /**
     * The order matters. The aggregator snapshot sets mIsPerformance before updateConfig reads it
     * through getDefalutNeedOptimize. The default ID is read from the property before the first
     * switch. With a null aggregator no listeners are registered and the fields keep their initial
     * values.
     */
    private ThermalSwitchHandler(Context context, Looper loop, File configFile) {
        super(loop);
        mContext = context;
        mThermalConfigFile = configFile;
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inCall = false;
        EventsAggregator ea = PowerKeeperManager.getInstance().getEventsAggregator();
        registerReceiver();
        if (ea != null) {
            mIsInExtremeState = ea.isExtremePowerEnabled();
            mForegroundInfo = ea.getForegroundInfo();
            mIsDisplayFolded = ea.getFoldedStatus();
            inCall = ea.isInCall();
            if (ea.getPowerMode() == USER_CONFIGURE_LEVEL_PERFORMANCE) {
                mIsPerformance = true;
                Log.i(TAG, "mIsPerformance is true at start");
            }

            ea.registerForForegroundInfo(this);
            ea.registerForScreenOff(this, null);
            ea.registerForScreenOn(this, null);
            ea.registerForUserPresent(this, null);
            ea.registerForCallState(this);
            ea.registerForVideoRecordState(this, MSG_VIDEO_STATE_CHANGE);
            ea.registerForDockedStack(this, MSG_MULTI_SCREEN_CHANGE);
            ea.registerForDisplayFold(this, MSG_DISPLAY_FOLD_CHANGE);
            ea.registerForExtremePower(this, MSG_EXTREME_CHANGE);
            ea.registerPowerModeListener(this);
        }
        updateConfig();

        ContentResolver resolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
        // Runs on this handler and turns a change to any of the six watched keys into a full map
        // rebuild through MSG_CONFIG_UPDATE.
        ContentObserver contentObserver = new ContentObserver(this) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                sendMessage(obtainMessage(MSG_CONFIG_UPDATE, uri));
            }
        };
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor(CLOUD_THERMAL_GROUP), false, contentObserver);
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor(CLOUD_THERMAL_COMMON), false, contentObserver);
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor("key_is_enable_optimize_game"), false, contentObserver);
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor("key_optimize_game_names"), false, contentObserver);
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor("thermal_videochat_config_enable"), false, contentObserver);
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor("thermal_videochat_config_enable_params"), false, contentObserver);

        THERMAL_ID_DEFAULT = SystemProperties.getInt("persist.sys.thermal.config", 0);
        // At start the priority is in-call, then extreme power, then the default ID; the
        // foreground app is not consulted until the next event.
        if (inCall) {
            switchThermalId(THERMAL_ID_INCALL);
        } else if (mIsInExtremeState) {
            switchThermalId(THERMAL_ID_EXTREME);
        } else {
            switchThermalId(THERMAL_ID_DEFAULT);
        }
    }

    /**
     * Starts from the performance flag and lets the cloud's needCloudOptimize boolean override it.
     * For example, {"needCloudOptimize":true} gives true outside performance mode. A parse error
     * or a missing key keeps the system value.
     */
    public static boolean getDefalutNeedOptimize(Context context) {
        if (PowerStateMachine.DEFAULT_OFF_DEVICES) {
            return false;
        }
        /*
        Return perforance model of miui as the default value*/
        boolean needOptimize = mIsPerformance;
        Log.i(TAG, "needOptimize from system is " + needOptimize);

        String thermalCloudCommon = SimpleSettings.Misc.getString(context, CLOUD_THERMAL_COMMON, "");
        if (!thermalCloudCommon.isEmpty()) {
            try {
                JSONObject json = new JSONObject(thermalCloudCommon);
                needOptimize = json.optBoolean(KEY_NEED_CLOUD_OPTIMIZE, needOptimize);
                Log.i(TAG, "needOptimize from cloud is " + needOptimize);
            } catch (Exception e) {
                Log.e(TAG, "parseFunction error: " + e);
            }
        }
        return  needOptimize;
    }

    static ThermalSwitchHandler getInstance() {
        return sInstance;
    }

    /**
     * Reads the first line of the thermal file back as an integer. It returns -2 when the file
     * can't be read or the line is missing or not a number, since parseInt of a null line throws
     * and is caught. It is used only for the debug log after a write.
     */
    private int getThermalId() {
        int id = -2;

        FileInputStream in = null;
        BufferedReader r = null;
        try {
            in = new FileInputStream(mThermalConfigFile);
            r = new BufferedReader(new InputStreamReader(in));
            id = Integer.parseInt(r.readLine());
        } catch (Exception e) {
            Log.e(TAG, "getThermalId", e);
        } finally {
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getThermalId", e);
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getThermalId", e);
            }
        }
        return id;
    }

    /**
     * Matches the entry case-sensitively against Build.DEVICE, or accepts the literal ALL_DEVICES;
     * an empty entry never matches.
     */
    private boolean inCurrentDevice(String device) {
        if (TextUtils.isEmpty(device)) {
            return false;
        }
        if (device.equals(Build.DEVICE) || device.equals("ALL_DEVICES")) {
            return true;
        }
        return false;
    }

    /**
     * Returns null below Android Q, or when the file is not writable and no instance exists yet.
     * Once created, the same instance is returned and later arguments are ignored.
     */
    static synchronized ThermalSwitchHandler init(Context context, Looper looper) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        boolean canWrite = false;
        File thermalFile = null;
        try {
            thermalFile = new File("/sys/class/thermal/thermal_message/sconfig");
            if (thermalFile != null && thermalFile.exists() && thermalFile.canWrite()) {
                canWrite = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "could not write thermal", e);
        }

        if (canWrite) {
            if (sInstance == null) {
                sInstance = new ThermalSwitchHandler(context, looper, thermalFile);
            }
        }
        return sInstance;
    }

    /**
     * Takes the new mapping on Q and above only for devices absent from the list. A device named X
     * counts as listed when either X or X followed by "in" appears in it.
     */
    private boolean isUseNewSolution(){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return false;
        }
        String[] devices = {"pine","olive","ginkgo","olivelite","olivewood",
        "dandelion","angelica","angelicain","cattail","angelican",
        "willow","jasmine","platina","polaris",
        "dipper","beryllium","equuleus","sirius",
        "nitrogen","perseus","andromeda","ursa","cepheus",
        "davinci","davinciin","raphael","raphaelin", "crux",
        "grus","pyxis","vela","tucana","toco",
        "onc","lavender","violet","laurel_sprout","laurus",
        "begonia","begoniain","picasso","phoenix","phoenixin",
        "cmi","lmiin","lmi","merlin","gauguin","lancelot",
        "shiva","urd","skuld", "umi","surya","fire","orion","curtana","durandal","excalibur","joyeuse",
        "gram","atom","apricot","bomb", "banana","monetin","monet","vangogh"
        };
        // If both lookups miss, the device uses the new scheme, in which every cloud and local
        // game list maps to a single game ID.
        return !ArrayUtils.contains(devices, Build.DEVICE) && !ArrayUtils.contains(devices, Build.DEVICE+"in");
    }

    /**
     * The cloud parameter is a semicolon-separated device list. Only when this device matches does
     * the local setting decide. An empty parameter splits to one empty entry, which never matches,
     * so the result is false.
     */
    private boolean isVideoChatConfigEnabled() {
        String funcEnableParam = CloudFunctionConfig.getFunctionParameters(mContext, "thermal_videochat_config_enable", "");
        String[] split = funcEnableParam.trim().split(";");
        for (String device : split) {
            if (inCurrentDevice(device.trim())) {
                return SimpleSettings.Misc.getBoolean(mContext, "thermal_videochat_config_enable", false);
            }
        }
        return false;
    }

    /**
     * Copies the two cloud thermal keys into settings, storing "" when a key is absent. It writes
     * only on change, so an unchanged cloud push does not trigger the observer's map rebuild.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject functions) {
        String thermalGroup = functions.optString(CLOUD_THERMAL_GROUP, "");
        String oldConfig = SimpleSettings.Misc.getString(context, CLOUD_THERMAL_GROUP, "");

        if (!thermalGroup.equals(oldConfig)) {
            SimpleSettings.Misc.putString(context, CLOUD_THERMAL_GROUP, thermalGroup);
        }
        oldConfig = SimpleSettings.Misc.getString(context, CLOUD_THERMAL_COMMON, "");
        thermalGroup = functions.optString(CLOUD_THERMAL_COMMON, "");
        if (!thermalGroup.equals(oldConfig)) {
            SimpleSettings.Misc.putString(context, CLOUD_THERMAL_COMMON, thermalGroup);
        }
    }

    /**
     * Low-battery power save from DynamicTurboPowerHandler: 1 takes the extreme thermal config
     * like extreme power mode does, any other value leaves it.
     */
    void onPowerSaveModeChanged(int powerSaveMode) {
        // Shares the extreme-power message, so low-battery saving and extreme power write the same
        // flag and the later event wins.
        sendMessage(obtainMessage(MSG_EXTREME_CHANGE, powerSaveMode == 1));
    }

    /**
     * Replaces the default ID with the given value as is, without writing the file. It takes
     * effect at the next switch that resolves to the default, and writeThermalId skips it if it
     * falls outside 0 to 22.
     */
    public static void onPerformenceEnabled(int enable) {
        Log.w(TAG, "onPerformenceEnabled enable=" + enable);
        if (sInstance != null) {
            sInstance.THERMAL_ID_DEFAULT = enable;
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CAMERA_STATE);
        // The camera state comes from the system; other senders are refused.
        mContext.registerReceiver(mReceiver, filter, "miui.permission.USE_INTERNAL_GENERAL_API", null);
    }

    /**
     * Rebuilds the package map in a fixed order: the local game list first, then each cloud
     * category, with later puts overwriting earlier ones. For example, with the new scheme,
     * optimization off, a local list "a,b" and a cloud group {"game":"c","camera":"a"}, the result
     * is a→12, b→20, c→20.
     */
    private void updateConfig() {
        mThermalPkgMap.clear();
        mPowerModeEnable = SimpleSettings.Misc.getBoolean(mContext, "thermal_enhance_mode_enable", false);
        boolean defaultNeedOptimize = getDefalutNeedOptimize(mContext);
        boolean isBegonia = false;
        if (Build.DEVICE.equalsIgnoreCase("begonia")|| Build.DEVICE.equalsIgnoreCase("begoniain")){
            isBegonia = true;
        }
        // The local switch wins over the derived default; the derived default applies only when
        // the key is unset.
        boolean needOptimize = SimpleSettings.Misc.getBoolean(mContext,
                "key_is_enable_optimize_game", defaultNeedOptimize);
        Log.i(TAG, "needOptimize default value is " + defaultNeedOptimize + ", finally it is " + needOptimize);

        String[] gameList = null;
        boolean isNew = isUseNewSolution();
        // Under the new scheme every game category gets this ID: GAME2 (16) when optimizing,
        // GAME_NORMAL (20) otherwise.
        int gameId = THERMAL_ID_GAME2;
        if (!needOptimize) {
            gameId = THERMAL_ID_GAME_NORMAL;
        }
        if (isNew) {
            gameList = SimpleSettings.Misc.getString(mContext,
                    "key_optimize_game_names", "").split(",");
            for (int i = 0; i < gameList.length; i++) {
                mThermalPkgMap.put(gameList[i], gameId);
            }
        } else {
            // Under the old scheme the local list is used only when optimizing; the begonia filter
            // below also depends on gameList being set here.
            if (needOptimize) {
                gameList = SimpleSettings.Misc.getString(mContext,
                        "key_optimize_game_names", "").split(",");
                for (int i = 0; i < gameList.length; i++) {
                    mThermalPkgMap.put(gameList[i], THERMAL_ID_GAME2);
                }
            }
        }
        String json = SimpleSettings.Misc.getString(mContext, CLOUD_THERMAL_GROUP, "");
        if (DBG_THERMAL) {
            Log.d(TAG, "updateConfig thermalGroup=" + json + " isNew=" + isNew);
        }

        // With no cloud group, only the local game list stays in the map.
        if (json.isEmpty()) {
            return;
        }

        // Only the JSONObject constructor throws here, because optString never does, so a
        // malformed group leaves just the local entries.
        try {
            JSONObject jsonObject = new JSONObject(json);

            String game = jsonObject.optString("game", "");
            if (isNew && !game.isEmpty()) {
                String[] games = game.split(",");
                for (int i = 0; i < games.length; i++) {
                    mThermalPkgMap.put(games[i], gameId);
                }
            } else {
                // On begonia devices the old scheme keeps a cloud game package only if it is also
                // in the local list.
                if (needOptimize && !game.isEmpty()) {
                    String[] games = game.split(",");
                    for (int i = 0; i < games.length; i++) {
                        if (isBegonia && !ArrayUtils.contains(gameList, games[i])){
                            continue;
                        }
                        mThermalPkgMap.put(games[i], THERMAL_ID_GAME);
                    }
                }
            }
            String pubg = jsonObject.optString("pubg", "");
            if (isNew && !pubg.isEmpty()) {
                String[] pubg1 = pubg.split(",");
                for (int i = 0; i < pubg1.length; i++) {
                    mThermalPkgMap.put(pubg1[i], gameId);
                }
            } else{
                if (needOptimize && !pubg.isEmpty()) {
                    String[] pubg1 = pubg.split(",");
                    for (int i = 0; i < pubg1.length; i++) {
                        if (isBegonia && !ArrayUtils.contains(gameList, pubg1[i])) {
                            continue;
                        }
                        mThermalPkgMap.put(pubg1[i], THERMAL_ID_PUBG);
                    }
                }
            }
            String game2 = jsonObject.optString("game2", "");
            if (isNew && !game2.isEmpty()) {
                String[] games2 = game2.split(",");
                for (int i = 0; i < games2.length; i++) {
                    mThermalPkgMap.put(games2[i], gameId);
                }
            } else {
                if (needOptimize && !game2.isEmpty()) {
                    String[] games2 = game2.split(",");
                    for (int i = 0; i < games2.length; i++) {
                        if (isBegonia && !ArrayUtils.contains(gameList, games2[i])) {
                            continue;
                        }
                        mThermalPkgMap.put(games2[i], THERMAL_ID_GAME2);
                    }
                }
            }

            // The categories from here on are mapped whatever the scheme and optimization
            // settings, and they override any earlier game mapping of the same package.
            String camera = jsonObject.optString("camera", "");
            if (!camera.isEmpty()) {
                String[] cameras = camera.split(",");
                for (int i = 0; i < cameras.length; i++) {
                    mThermalPkgMap.put(cameras[i], THERMAL_ID_CAMERA);
                }
            }
            String eval = jsonObject.optString("evaluation", "");
            if (!eval.isEmpty()) {
                String[] evals = eval.split(",");
                for (int i = 0; i < evals.length; i++) {
                    mThermalPkgMap.put(evals[i], THERMAL_ID_EVALUATION);
                }
            }
            String cpu_class0 = jsonObject.optString("class0", "");
            if (!cpu_class0.isEmpty()) {
                String[] class0s = cpu_class0.split(",");
                for (int i = 0; i < class0s.length; i++) {
                    mThermalPkgMap.put(class0s[i], THERMAL_ID_CPU_CLASS0);
                }
            }
            String youtube = jsonObject.optString("youtube", "");
            if (!youtube.isEmpty()) {
                String[] youtubes = youtube.split(",");
                for (int i = 0; i < youtubes.length; i++) {
                    mThermalPkgMap.put(youtubes[i], THERMAL_ID_YOUTUBE);
                }
            }
            String arvr = jsonObject.optString("arvr", "");
            if (!arvr.isEmpty()) {
                String[] arvrs = arvr.split(",");
                for (int i = 0; i < arvrs.length; i++) {
                    mThermalPkgMap.put(arvrs[i], THERMAL_ID_ARVR);
                }
            }
            String navigation = jsonObject.optString("navigation", "");
            if (!navigation.isEmpty()) {
                String[] navigations = navigation.split(",");
                for (int i = 0; i < navigations.length; i++) {
                    mThermalPkgMap.put(navigations[i], THERMAL_ID_NAVIGATION);
                }
            }
            String video = jsonObject.optString("video", "");
            if (!video.isEmpty()) {
                String[] videos = video.split(",");
                for (int i = 0; i < videos.length; i++) {
                    mThermalPkgMap.put(videos[i], THERMAL_ID_VIDEO);
                }
            }
            String huanji = jsonObject.optString("huanji", "");
            if (!huanji.isEmpty()) {
                String[] huanjis = huanji.split(",");
                for (int i = 0; i < huanjis.length; i++) {
                    mThermalPkgMap.put(huanjis[i], THERMAL_ID_HUANJI);
                }
            }
            String demo = jsonObject.optString("demo", "");
            if (!demo.isEmpty()) {
                String[] demos = demo.split(",");
                for (int i = 0; i < demos.length; i++) {
                    mThermalPkgMap.put(demos[i], THERMAL_ID_DEMO);
                }
            }
            if (DBG_THERMAL) {
                Log.d(TAG, "updateThermalGroup mThermalPkgMap=" + mThermalPkgMap);
            }
        } catch (JSONException e) {
            Log.w(TAG, "updateConfig e=" + e, e);
        }
    }

    /**
     * Accepts only base IDs from 0 to 22; anything else returns false without writing. The game
     * broadcast goes out before the offsets and the unchanged check, so it is sent even when the
     * file is left alone. The method returns true only when the file was written.
     */
    private boolean writeThermalId(int id) {
        if (id >= 0 && id < THERMAL_ID_MAX) {
            if (id == THERMAL_ID_GAME || id == THERMAL_ID_PUBG || id == THERMAL_ID_GAME2
                    || id == THERMAL_ID_GAME_NORMAL) {
                gameSendIntent(id);
            }
            if (!mIsDisplayFolded) {
                id = id + THERMAL_ID_INCREASE;
            }
            if (mPowerModeEnable && mIsPerformance) {
                id = id + THERMAL_ID_PERINCREASE;
            }
            // Compares the final value, offsets included, so folding alone changes the written
            // value even when the base ID stays the same.
            if (mCurrentThermalId == id) {
                return false;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(mThermalConfigFile);
                out.write(Integer.toString(id).getBytes());
                // Updated only after a successful write, so after an IOException the next request
                // with the same value tries again.
                mCurrentThermalId = id;
                Log.i(TAG, "writeThermalId success id=" + mCurrentThermalId);
                if (DBG_THERMAL) {
                    Log.d(TAG, "getThermalId=" + getThermalId());
                }
                return true;
            } catch (IOException e) {
                Log.i(TAG, "writeThermalId failed id=" + mCurrentThermalId, e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "writeThermalId", e);
                }
            }
        }
        return false;
    }

    /**
     * Prints only the package map; the current ID and flags are not included.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        String info = null;
        try {
            info = mThermalPkgMap.toString();
        } catch (Exception e) {
            info = e.toString();
        }
        pw.println("mThermalPkgMap=" + info);
    }

    /**
     * Resolves the foreground app in this order: no foreground info or multi-window gives the
     * default. Next, an open camera with one of four fixed chat packages gives video chat or
     * camera, whatever the map says. Otherwise the map entry is used, and the default when there
     * is none.
     */
    int getThermalIdByFg() {
        if (mForegroundInfo != null && mForegroundInfo.mForegroundPackageName != null) {
            if (mIsMultiScreen) {
                return THERMAL_ID_DEFAULT;
            }
            Integer value = mThermalPkgMap.get(mForegroundInfo.mForegroundPackageName);
            if (mIsCameraOn && (mForegroundInfo.mForegroundPackageName.equals("com.tencent.mm")
                    || mForegroundInfo.mForegroundPackageName.equals("com.tencent.mobileqq")
                    || mForegroundInfo.mForegroundPackageName.equals("com.facebook.katana")
                    || mForegroundInfo.mForegroundPackageName.equals("com.whatsapp"))) {
                return isVideoChatConfigEnabled() ? THERMAL_ID_VIDEOCHAT : THERMAL_ID_CAMERA;
            }
            if (value == null) {
                return THERMAL_ID_DEFAULT;
            }
            if (DBG_THERMAL) {
                Log.d(TAG, "getThermalIdByFg thermalId=" + value);
            }
            return value;
        }
        return THERMAL_ID_DEFAULT;
    }

    /**
     * Most cases set id and fall through to switchThermalId at the end. The cases that return
     * early have already switched or written, or deliberately leave the current profile as it is.
     */
    public void handleMessage(Message msg) {
        int id = THERMAL_ID_DEFAULT;
        switch (msg.what) {
            case MSG_VIDEO_STATE_CHANGE:
                // Video recording states count only while the system camera app is in the
                // foreground.
                if (mForegroundInfo == null || !"com.android.camera".equals(mForegroundInfo.mForegroundPackageName)) {
                    return;
                }

                int videoState = (Integer) msg.obj;
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_VIDEO_STATE_CHANGE videoState=" + videoState);
                }

                // A state of 1 selects profile 17 and 2 selects 18; any other state goes back to
                // the plain camera profile (12).
                if (videoState == FLAG_PULL_UP_CAMERA) {
                    id = THERMAL_ID_CAMERA_4K_VIDEO;
                } else if (videoState == FLAG_CLOSE_CAMERA) {
                    id = THERMAL_ID_CAMERA_8K_VIDEO;
                } else {
                    switchThermalId(THERMAL_ID_CAMERA);
                    return;
                }
                break;
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                mForegroundInfo = (ForegroundInfo) msg.obj;
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_FORGROUND_INFO_CHANGE " + mForegroundInfo);
                }
                // On the star device, the sub-screen UI coming to the foreground keeps the
                // previous profile, although the new foreground info is still stored.
                if (Build.DEVICE.equalsIgnoreCase("star")&&mForegroundInfo.mForegroundPackageName.equals("com.xiaomi.misubscreenui")){
                    return;
                }
                id = getThermalIdByFg();
                break;
            case EventsAggregator.COMMON_MSG_CALL_STATE_CHANGE:
                boolean isInCall = (Boolean) msg.obj;
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_CALL_STATE_CHANGE isInCall=" + isInCall);
                }
                // Ending a call calls writeThermalId directly, bypassing switchThermalId. That
                // direct write is the only way out of the in-call profile, because switchThermalId
                // always rewrites in-call while it is current.
                if (isInCall) {
                    switchThermalId(THERMAL_ID_INCALL);
                    return;
                } else {
                    if (mIsInExtremeState) {
                        writeThermalId(THERMAL_ID_EXTREME);
                        return;
                    } else{
                        writeThermalId(getThermalIdByFg());
                        return;
                    }
                }
            case EventsAggregator.COMMON_MSG_USER_PRESENT:
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_USER_PRESENT");
                }
                id = getThermalIdByFg();
                break;
            case EventsAggregator.COMMON_MSG_SCREEN_OFF:
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_SCREEN_OFF");
                }
                id = THERMAL_ID_DEFAULT;
                break;
            case EventsAggregator.COMMON_MSG_SCREEN_ON:
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_SCREEN_ON");
                }
                // While the keyguard is locked, screen-on keeps the default instead of the
                // foreground app's profile.
                if (!mKeyguardManager.isKeyguardLocked()) {
                    id = getThermalIdByFg();
                } else {
                    id = THERMAL_ID_DEFAULT;
                }
                break;
            case MSG_CONFIG_UPDATE:
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_CONFIG_UPDATE " + msg.obj);
                }
                // A settings change can remap the foreground package, so the ID is recomputed
                // right after the rebuild.
                updateConfig();
                id = getThermalIdByFg();
                break;
            case MSG_MULTI_SCREEN_CHANGE:
                mIsMultiScreen = (Boolean) ((AsyncResult) msg.obj).result;
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_MULTI_SCREEN_CHANGE mIsMultiScreen=" + mIsMultiScreen);
                }
                id = getThermalIdByFg();
                break;
            case MSG_EXTREME_CHANGE:
                mIsInExtremeState = ((Boolean) msg.obj).booleanValue();
                Log.i(TAG, "MSG_EXTREME_CHANGE mCurrentThermalId=" + mCurrentThermalId + "mIsInExtremeState=" + mIsInExtremeState);
                // Ignored while in a call, folded (8) or unfolded (108). Otherwise extreme goes
                // through switchThermalId, and leaving extreme writes directly so that the extreme
                // lock is released.
                if (mCurrentThermalId != THERMAL_ID_INCALL && !(!mIsDisplayFolded && mCurrentThermalId == THERMAL_ID_INCALL + THERMAL_ID_INCREASE) ) {
                    if (mIsInExtremeState) {
                        switchThermalId(THERMAL_ID_EXTREME);
                    } else {
                        writeThermalId(getThermalIdByFg());
                    }
                }
                return;
            case MSG_CAMERA_STATE_CHANGED:
                int state = (Integer) msg.obj;
                if (state == FLAG_PULL_UP_CAMERA) {
                    // The profile is switched before the flag is set; the video chat profile is
                    // used only when the cloud lists this device.
                    switchThermalId(isVideoChatConfigEnabled() ? THERMAL_ID_VIDEOCHAT : THERMAL_ID_CAMERA);
                    mIsCameraOn = true;
                    return;
                } else if (state == FLAG_CLOSE_CAMERA) {
                    mIsCameraOn = false;
                    id = getThermalIdByFg();
                } else {
                    return;
                }
                break;
            // The flag feeds the +100 offset in writeThermalId, so the ID is rewritten even when
            // the base ID is unchanged.
            case MSG_DISPLAY_FOLD_CHANGE:
            /*fold meed change the id*/
                mIsDisplayFolded = (Boolean) ((AsyncResult) msg.obj).result;
                if (DBG_THERMAL) {
                    Log.d(TAG, "MSG_DISPLAY_FOLD_CHANGE mIsDisplayFolded=" + mIsDisplayFolded);
                }
                if (!mKeyguardManager.isKeyguardLocked()) {
                    id = getThermalIdByFg();
                } else {
                    id = THERMAL_ID_DEFAULT;
                }
                break;
            case EventsAggregator.COMMON_MSG_POWER_MODE_CHANGED:
                int powerMode = msg.arg1;
                Log.i(TAG, "COMMON_MSG_POWER_MODE_CHANGED powerMode=" + powerMode);
                if (powerMode == USER_CONFIGURE_LEVEL_PERFORMANCE) {
                    mIsPerformance = true;
                } else {
                    mIsPerformance = false;
                }
                // Rebuilt because getDefalutNeedOptimize depends on mIsPerformance, and the new
                // flag also changes the +30 offset.
                updateConfig();
                id = getThermalIdByFg();
                break;
            default:
                Log.w(TAG, "warning for access here");
                return;
        }

        switchThermalId(id);
    }

    /**
     * Reports GAME, PUBG and GAME2 only. GAME_NORMAL is excluded, so under the new scheme with
     * optimization off no listed game counts. A null or unknown package gives false.
     */
    boolean isGameModeApp(String pkg){
        boolean ret = false;
        try {
            Integer id = mThermalPkgMap.get(pkg);
            if (id != null && (id == THERMAL_ID_GAME || id == THERMAL_ID_PUBG || id == THERMAL_ID_GAME2)) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Checks the current value in all four offset forms. In-call always rewrites in-call with the
     * current offsets and ignores the request. For example, with 108 current and 16 requested, 8 +
     * 100 = 108 matches and nothing is written. Extreme yields only to an in-call request; every
     * other state writes the request.
     */
    void switchThermalId(int id) {
        boolean skip = false;
        /*incall do not help set last state*/
        if (mCurrentThermalId == THERMAL_ID_INCALL || mCurrentThermalId == THERMAL_ID_INCALL + THERMAL_ID_PERINCREASE ||
                mCurrentThermalId == THERMAL_ID_INCALL + THERMAL_ID_INCREASE ||
                mCurrentThermalId == THERMAL_ID_INCALL + THERMAL_ID_PERINCREASE + THERMAL_ID_INCREASE) {
            skip = true;
            writeThermalId(THERMAL_ID_INCALL);
        } else if (mCurrentThermalId == THERMAL_ID_EXTREME || mCurrentThermalId == THERMAL_ID_EXTREME + THERMAL_ID_PERINCREASE
                || mCurrentThermalId == THERMAL_ID_EXTREME + THERMAL_ID_INCREASE
                || mCurrentThermalId == THERMAL_ID_EXTREME + THERMAL_ID_PERINCREASE + THERMAL_ID_INCREASE) {
            skip = true;
            if (id == THERMAL_ID_INCALL || id == THERMAL_ID_INCALL + THERMAL_ID_PERINCREASE
                    || id == THERMAL_ID_INCALL + THERMAL_ID_INCREASE
                    || id == THERMAL_ID_INCALL + THERMAL_ID_PERINCREASE + THERMAL_ID_INCREASE) {
                skip = false;
            }
        }
        if (!skip) {
            writeThermalId(id);
        }
    }
}
