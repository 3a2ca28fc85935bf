/*
 * Drives the kernel power-save controls (a mode node, a power-level node and an optional SoC
 * frequency-limit node) from the system power mode, a super-save setting, a cloud JSON config, and
 * optionally the foreground package, the thermal scenario and the battery band. The cloud JSON is
 * cached in SimpleSettings and parsed by onUpdateConfig into package, scenario and battery
 * override maps; enableState then registers only the listeners those maps need. Every event
 * funnels through handleMessage into onPowerModeChange, which resolves package over scenario over
 * global values and writes a node only when its value differs from the last one written. The
 * constructor must run prepareCpuInfo before onUpdateConfig, because SoC limits can only be built
 * once the CPU policy indexes are known.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.Slog;
import android.util.SparseIntArray;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ScenarioManager;
import com.miui.powerkeeper.thermal.setting.SettingDTO;
import com.miui.powerkeeper.thermal.setting.SettingProvider;
import com.miui.powerkeeper.utils.FileUtil;

import feature.FeatureSwitch;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miui.process.ForegroundInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * power save mode handler
 * limit soc core frequency and power budget
 * reduce power consumption by
 * limiting soc core frequency
 * limiting the use of power budget
 *
 */
public class PowerSaveModeHandler extends Handler {

    private static final String TAG = "PowerSaveModeNew";

    /**
     * True when this tag is loggable at DEBUG or the build is debuggable; gates extra logging and
     * the detail lines in dump.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG)
            || android.os.Build.IS_DEBUGGABLE;

    /**
     * A value of 1 in this System setting is treated as super-save and passed on as power mode 4.
     */
    private final String KEY_SETTINGS_SUPERSAVE_MODE = "power_supersave_mode_open";

    /**
     * SimpleSettings key holding the cached cloud JSON string; compared against new cloud data so
     * unchanged data triggers no reload.
     */
    public static final String CONTENT_KEY = "power_save_mode_new";

    private final String PATH_POWER_SAVE_MODE = "/sys/class/thermal/power_save/powersave_mode";

    private final String PATH_POWER_LEVEL = "/sys/class/thermal/power_save/power_level";

    /**
     * SoC limit node; if it does not exist, prepareCpuInfo turns SoC limiting off entirely.
     */
    private final String PATH_SOC_LIMIT = "/sys/powersave/limit_buf";

    /**
     * Added to power-save mode 1 when the secure voice setting is 1, so mode 3 is written to the
     * mode node as 11 instead of 1.
     */
    private final int CLOSE_KWS_MOD = 10;

    /**
     * Message ids handled in handleMessage alongside the EventsAggregator message codes.
     */
    private final int MSG_ID_CLOUD_UPDATE = 0;

    private final int MSG_ID_SUPER_SAVE_MODE_CHANGE = 1;

    private final int MSG_ID_BATTERY_STATE_CHANGE = 2;

    private final int MSG_ID_SET_THERMAL_SETTING = 3;

    /**
     * Bits of mMonitorState recording which listeners enableState has currently registered.
     */
    private final int MONITOR_PKG = 0x1;

    private final int MONITOR_SCENARIO = 0x2;

    private final int MONITOR_BATTERY = 0x4;

    /**
     * One bit per battery band; cloud battery keys are binary strings, so "1000" parses to 8 and
     * matches this set's top band (level above 50).
     */
    private final int BATTERY_SAVE_LEVEL_0 = 1 << 0;

    private final int BATTERY_SAVE_LEVEL_1 = 1 << 1;

    private final int BATTERY_SAVE_LEVEL_2 = 1 << 2;

    private final int BATTERY_SAVE_LEVEL_3 = 1 << 3;

    private final int BATTERY_SAVE_LEVEL_ALL = (1 << 4) - 1;

    /**
     * Values written to the power-save mode node; POWER_SAVE_SUPER_ENABLE is what power mode 4
     * (super-save) maps to.
     */
    private final int POWER_SAVE_DISABLE = -1;

    private final int POWER_SAVE_ENABLE = 1;

    private final int POWER_SAVE_SUPER_ENABLE = 2;

    private final int POWER_LEVEL_DISABLE = -1;

    // default value for power level
    private final int DEFAULT_POWER_LEVEL = 100111111;

    /**
     * The literal two-character string of two double quotes, written to the SoC limit node to lift
     * the limit and returned by parseSocLimit when a limit cannot be built.
     */
    private final String SOC_LIMIT_DISABLE = "\"\"";

    /**
     * Foreground package to power level; an entry without "#level" maps to -1, which turns
     * power-save off while that package is in front.
     */
    private final Map<String, Integer> mPkgPowerLevel = new HashMap<>(5);

    /**
     * Lowercased scenario name to power level, used when the foreground package has no entry of
     * its own.
     */
    private final Map<String, Integer> mScenarioPowerLevel = new HashMap<>(5);

    /**
     * Foreground package to SoC limit string, already converted by parseSocLimit.
     */
    private final Map<String, String> mPkgSocLimit = new HashMap<>(5);

    /**
     * Lowercased scenario name to SoC limit; parseWhiteConfig also fills in every name from
     * DEFAULT_WHITE_SCENARIO_LIST that the cloud leaves out, with the limit lifted.
     */
    private final Map<String, String> mScenarioSocLimit = new HashMap<>(5);

    /**
     * Battery band bit to a sparse map of decimal place (1, 10, 100...) to the minimum digit
     * required at that place in the power level.
     */
    private final Map<Integer, SparseIntArray> mBatteryPowerLevel = new HashMap<>(4);

    /**
     * Scenarios that get SOC_LIMIT_DISABLE unless the cloud config gives them a limit of their
     * own.
     */
    private final String[] DEFAULT_WHITE_SCENARIO_LIST = new String[]{"lowtempcharge", "camera", "4k",
            "8k", "nolimits", "arvr", "huanji", "game", "pubg", "game2", "optigame", "yuanshen", "xingtie", "cgame",
            "game+call", "game2+call", "optigame+call", "yuanshen+call", "pubg+call", "xingtie+call"};

    /**
     * Whether the cloud config has the function on; changed only by ifShutByCloud, and when false
     * onPowerModeChange forces everything off.
     */
    private boolean mFuncSwitch = false;

    /**
     * Mirror of the super-save setting; when true every apply uses mode 4 in place of mPowerMode.
     */
    private boolean isSuperSaveMode = false;

    /**
     * Default SoC limit built once from mPolicyIndexes; stays null on unsupported hardware, and
     * while it is null no SoC limit is ever written.
     */
    private String mDefaultSocLimit = null;

    /**
     * Last power mode passed to enableState; only 3 and 4 enable power-save.
     */
    private int mPowerMode = -1;

    /**
     * Last value successfully written to the mode node; it starts at -1, equal to
     * POWER_SAVE_DISABLE, so a disable request before any enable writes nothing.
     */
    private Integer mPowerModelCtrl = -1;

    /**
     * Last value written to the power-level node, compared before each write to skip repeats.
     */
    private Integer mPowerLevelCtrl = -1;

    private Integer mPowerLevel = DEFAULT_POWER_LEVEL;

    /**
     * Last string written to the SoC limit node; null at start, so the first SoC apply always
     * writes.
     */
    private String mSocLimitCtrl = null;

    /**
     * Global SoC limit from the cloud config, or the default when the config is empty or has no
     * "limit_param".
     */
    private String mSocLimit = null;

    /**
     * Lowercased current scenario name, or "" while scenarios are not monitored; used as a key
     * into the scenario maps.
     */
    private String mLastScenario = null;

    /**
     * Current foreground package name, or "" while packages are not monitored.
     */
    private String mLastFg = null;

    /**
     * Current battery band bit; -1 until the first battery message arrives, which skips the
     * battery override.
     */
    private int mLastBattery = -1;

    /**
     * -8 has its three lowest bits clear, so all three MONITOR bits start off.
     */
    private int mMonitorState = -8;

    private PowerKeeperInterface.BatteryChangedCallback mBatteryCallback;

    private ContentObserver mSuperSaveModeObserver;

    private final Context mContext;

    /**
     * cpufreq policy numbers sorted high to low, possibly with the top CPU number appended; null
     * when SoC limiting is unsupported.
     */
    private List<Integer> mPolicyIndexes = null;

    /**
     * Created when the function turns on and dropped when it turns off; converts thermal scenario
     * ids to names.
     */
    private ThermalScenarioObserver mScenarioObserver = null;

    /**
     * Singleton, also reached from the static cloud hook and from the scenario observer callback.
     */
    private static PowerSaveModeHandler sInstance;

    /**
     * Maps battery level to a band bit and posts MSG_ID_BATTERY_STATE_CHANGE only when the band
     * changes.
     */
    private PowerKeeperInterface.BatteryStatusListener mBatteryStatusReceiver =
            new PowerKeeperInterface.BatteryStatusListener() {
                // Last band reported; kept inside this listener object, so it survives
                // unregistering and registering again.
                private int currentBattery = -1;
                @Override
                public void onBatteryChanged(int status, int chargerType, int level, int voltage,
                                             int current, int technology) {
                    int battery;
                    // Example: level 55 gives BATTERY_SAVE_LEVEL_3 (8), 50 gives 4, 15 gives 2 and
                    // 10 gives 1, since each test is strictly greater than.
                    if (level > 50) {
                        battery = BATTERY_SAVE_LEVEL_3;
                    } else if (level > 20) {
                        battery = BATTERY_SAVE_LEVEL_2;
                    } else if (level > 10) {
                        battery = BATTERY_SAVE_LEVEL_1;
                    } else {
                        battery = BATTERY_SAVE_LEVEL_0;
                    }
                    if (battery != currentBattery) {
                        currentBattery = battery;
                        PowerSaveModeHandler.this.obtainMessage(
                                        MSG_ID_BATTERY_STATE_CHANGE, battery)
                                .sendToTarget();
                    }
                }
            };

    /**
     * Keeps a map of thermal scenario id to name, refreshed whenever SettingProvider delivers new
     * setting data.
     */
    private static class ThermalScenarioObserver {
        private final Map<Integer, String> mScenarioNameMap = new HashMap<>(32);

        ThermalScenarioObserver() {
            SettingProvider.getInstance().registerCallback(this::onNewScenarioData);
        }

        private void onNewScenarioData(SettingDTO dto) {
            if (dto != null && sInstance != null) {
                // Hands the update to the handler thread, so the map is rebuilt on the same thread
                // that reads it in handleMessage and enableState.
                sInstance.post(() -> setThermalSetting(dto));
            }
        }

        private void setThermalSetting(SettingDTO dto) {
            // Cleared before the null check, so data without scenarios leaves every id mapping to
            // "".
            mScenarioNameMap.clear();
            final List<SettingDTO.ScenarioDTO> scenarios = dto.getScenarios();
            if (scenarios == null) {
                return;
            }
            for (final SettingDTO.ScenarioDTO scenario : scenarios) {
                mScenarioNameMap.put(scenario.getID(), scenario.getName());
            }
        }

        private void unregister() {
            SettingProvider.getInstance().unregisterCallback(this::onNewScenarioData);
        }

        /**
         * Returns "" for an unknown id; callers lowercase the result to match the lowercased keys
         * in the scenario maps.
         */
        String getCurrentName(int valueId) {
            return mScenarioNameMap.getOrDefault(valueId, "");
        }
    }

    /**
     * Builds the singleton and applies the first state; prepareCpuInfo runs first so that SoC
     * limits parsed from the cached config have policy indexes to use.
     */
    private PowerSaveModeHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        //init cpu info
        prepareCpuInfo();
        // Cloud updates are cached and then processed on this handler; while the constructor is
        // still running sInstance is null, so an update arriving then is only stored, and the
        // onUpdateConfig call below picks it up.
        CloudObserver.getInstance().registerObserver(
                CloudConfigKeys.POWER_SAVE_MODE, new CloudObserver.CloudChangeCallback() {
                    @Override
                    public void onChanged(JSONObject jsonObject) {
                        try {
                            Log.i(TAG, "Cloud-Observer onChange - power mode object is " + jsonObject);
                            if (jsonObject != null) {
                                String newCloud = jsonObject.toString();
                                String oldCloud = SimpleSettings.Misc.getString(context, CONTENT_KEY, "");
                                Log.i(TAG, "power_save_mode_new newCloud is " + newCloud + ", oldCloud is " + oldCloud);
                                // Skips empty or unchanged data, so rewriting the same config does
                                // not cause a reload.
                                if (!newCloud.isEmpty() && !newCloud.equals(oldCloud)) {
                                    SimpleSettings.Misc.putString(context, CONTENT_KEY, newCloud);
                                    PowerSaveModeHandler handler = sInstance;
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MSG_ID_CLOUD_UPDATE);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, including in SimpleSettings, is only logged, so the
                            // callback never throws.
                            Slog.e(TAG, "Cloud-Observer onChange err");
                        }
                    }
                });
        // Loads the maps, then reads super-save and the current power mode, registers the needed
        // listeners and writes the first values.
        onUpdateConfig();
        isSuperSaveMode = Settings.System.getInt(context.getContentResolver(),
                KEY_SETTINGS_SUPERSAVE_MODE, 0) == 1;
        enableState(PowerKeeperManager.getInstance().getEventsAggregator().getPowerMode());
        onPowerModeChange(isSuperSaveMode ? 4 : mPowerMode);
    }

    /**
     * Creates the handler only on the first call; later calls return it and ignore their
     * arguments.
     */
    public static synchronized PowerSaveModeHandler init(Context context, Looper looper) {
        if (sInstance == null) {
            sInstance = new PowerSaveModeHandler(context, looper);
        }
        return sInstance;
    }

    /**
     * Fallback path for cloud data delivered as a bundle; it is used only when the feature switch
     * is on and the CloudObserver is not already observing this key, so one update is not applied
     * twice.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject jsonObject) {
        if (!FeatureSwitch.isEnabled()) {
           return;
        }
        CloudObserver cloud = CloudObserver.getInstance();
        if (cloud == null || cloud.isObserving(CloudConfigKeys.POWER_SAVE_MODE)) {
            return;
        }
        // Reads the nested config string under CONTENT_KEY; a missing key yields "" and nothing is
        // stored.
        String newCloud = jsonObject.optString(CONTENT_KEY, "");
        String oldCloud = SimpleSettings.Misc.getString(context, CONTENT_KEY, "");
        if (DEBUG) {
            Log.d(TAG, "power_save_mode_new newCloud is " + newCloud + ", oldCloud is " + oldCloud);
        }
        if (!newCloud.isEmpty() && !newCloud.equals(oldCloud)) {
            SimpleSettings.Misc.putString(context, CONTENT_KEY, newCloud);
            if (sInstance != null) {
                // cloud update message
                sInstance.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Resolves the power level and writes the mode and level nodes; the package level wins over
     * the scenario level, which wins over mPowerLevel, and a battery rule can then raise single
     * digits.
     */
    private void onPowerLevelChange(int mode, String scenario, String fg, int battery) {
        if (mode == POWER_SAVE_DISABLE) {
            // On disable, the level is reset to -1 only after the mode write succeeds.
            if (mPowerModelCtrl != mode) {
                if (FileUtil.writeToFile(PATH_POWER_SAVE_MODE, mode)) {
                    mPowerModelCtrl = POWER_SAVE_DISABLE;
                    Slog.d(TAG, "power mode update " + mPowerModelCtrl);
                    if (mPowerLevelCtrl != POWER_LEVEL_DISABLE) {
                        mPowerLevelCtrl = POWER_LEVEL_DISABLE;
                        FileUtil.writeToFile(PATH_POWER_LEVEL, POWER_LEVEL_DISABLE);
                        Slog.d(TAG, "power level update " + mPowerLevelCtrl);
                    }
                }
            }
            return;
        }
        // Example: with no package or scenario entries, pkgLevel is mPowerLevel; a package listed
        // without "#" yields -1.
        Integer level = mPowerLevel;
        Integer sceneLevel = mScenarioPowerLevel.getOrDefault(scenario, level);
        int pkgLevel = mPkgPowerLevel.getOrDefault(fg, sceneLevel);
        // levels with lower priority can only serve as defaults
        if (pkgLevel > 0 && battery != -1 && !mBatteryPowerLevel.isEmpty()
                && mBatteryPowerLevel.containsKey(battery)) {
            SparseIntArray levels = mBatteryPowerLevel.get(battery);
            for (int i = 0; i < levels.size(); i++) {
                int basis = levels.keyAt(i);
                int value = levels.valueAt(i);
                // Replaces the digit at place basis with value, or adds value*basis when the level
                // is shorter than basis; the max below keeps only increases. Example: 100111111
                // with basis 10 and value 3 gives 100111131, while value 0 would give 100111101
                // and is dropped.
                int result = pkgLevel >= basis ? (pkgLevel / basis % 10) != value ?
                        pkgLevel - ((pkgLevel / basis % 10) * basis) + (value * basis)
                        : pkgLevel : pkgLevel + (value * basis);
                pkgLevel = Math.max(pkgLevel, result);
            }
        }
        // A resolved level of -1 turns the mode off even though power-save is requested.
        int mode2 = pkgLevel == POWER_LEVEL_DISABLE ? POWER_SAVE_DISABLE : mode;
        if (mPowerModelCtrl != mode2) {
            if (FileUtil.writeToFile(PATH_POWER_SAVE_MODE, mode2)) {
                mPowerModelCtrl = mode2;
                Slog.d(TAG, "power mode update " + mPowerModelCtrl);
            }
        }
        // The cached value is updated before the write, so a failed level write is not retried
        // until the level changes.
        if (mPowerLevelCtrl != pkgLevel) {
            mPowerLevelCtrl = pkgLevel;
            FileUtil.writeToFile(PATH_POWER_LEVEL, pkgLevel);
            Slog.d(TAG, "power level update " + mPowerLevelCtrl);
        }
    }

    /**
     * Maps the power mode to a node value, writes the SoC limit, then hands off to
     * onPowerLevelChange using the current package, scenario and battery band.
     */
    private void onPowerModeChange(int mode) {
        if (!mFuncSwitch) {
            mode = POWER_SAVE_DISABLE;
        } else if (mode == 3) {
            int isEnable = Settings.Secure.getInt(mContext.getContentResolver(),
                    "power_center_xiaoai_voice", 0) == 1 ? CLOSE_KWS_MOD : 0;
            mode = 1 + isEnable;
        } else if (mode == 4) {
            mode = 2;
        } else {
            mode = POWER_SAVE_DISABLE;
        }
        // Both values are non-null only when prepareCpuInfo found supported hardware, so otherwise
        // the SoC node is never touched.
        if (mDefaultSocLimit != null && mSocLimit != null) {
            if (mode == POWER_SAVE_DISABLE) {
                if (!SOC_LIMIT_DISABLE.equals(mSocLimitCtrl)) {
                    mSocLimitCtrl = SOC_LIMIT_DISABLE;
                    FileUtil.writeToFile(PATH_SOC_LIMIT, mSocLimitCtrl);
                }
            } else {
                // Resolves the package limit over the scenario limit over the global limit,
                // matching the power-level priority.
                String sceneLimit = mScenarioSocLimit.getOrDefault(mLastScenario, mSocLimit);
                String pkgLimit = mPkgSocLimit.getOrDefault(mLastFg, sceneLimit);
                if (!pkgLimit.equals(mSocLimitCtrl)) {
                    mSocLimitCtrl = pkgLimit;
                    FileUtil.writeToFile(PATH_SOC_LIMIT, mSocLimitCtrl);
                }
            }
        }
        onPowerLevelChange(mode, mLastScenario, mLastFg, mLastBattery);
    }

    /**
     * Reloads all override maps from the cached cloud JSON and turns the function on or off; the
     * maps are cleared first, so turning the function off or hitting a parse error leaves them
     * empty.
     */
    private void onUpdateConfig() {
        Log.d(TAG, "enter updateConfig");
        mPkgPowerLevel.clear();
        mScenarioPowerLevel.clear();
        mPkgSocLimit.clear();
        mScenarioSocLimit.clear();
        mBatteryPowerLevel.clear();
        String config = SimpleSettings.Misc.getString(mContext, CONTENT_KEY, "");
        // An empty cache means defaults with the function on; parseWhiteConfig is not called here,
        // so no default scenario entries are added.
        if (config.isEmpty()) {
            mPowerLevel = DEFAULT_POWER_LEVEL;
            mSocLimit = mDefaultSocLimit;
            ifShutByCloud(true);
            Slog.d(TAG, "Cloud-date:power_save_mode_new null");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(config);
            // A missing "funcSwitch" counts as on; when it is off, mPowerLevel and mSocLimit keep
            // their previous values.
            boolean isFuncOpened = jsonObject.optBoolean("funcSwitch", true);
            if(isFuncOpened) {
                mPowerLevel = jsonObject.optInt("power_level", DEFAULT_POWER_LEVEL);
                mSocLimit = parseSocLimit(jsonObject.optString("limit_param", ""));
                // parse white config
                parseWhiteConfig(jsonObject.optJSONObject("white"));
            }
            ifShutByCloud(isFuncOpened);
        } catch (Exception e) {
            Log.e(TAG, "update config failed" + e);
        }
    }

    /**
     * Converts "policy,limit,policy,limit..." to "cpuP L cpuP L"; example: "7,0,4,80" gives "cpu7
     * 0 cpu4 80". An empty input returns the default limit, built once.
     */
    private String parseSocLimit(String originSocLimit) {
        if (mPolicyIndexes == null || mPolicyIndexes.isEmpty()) {
            return SOC_LIMIT_DISABLE;
        }
        String socLimit = "";
        // Example default with indexes [7, 4, 0]: "cpu7 0 cpu4 70 cpu0 70", so the highest policy
        // gets 0 and every other one gets 70.
        if (originSocLimit == null || originSocLimit.isEmpty()) {
            if (mDefaultSocLimit == null) {
                mDefaultSocLimit = "cpu" + String.valueOf(mPolicyIndexes.get(0)) + " 0";
                for (int i = 1; i < mPolicyIndexes.size(); i++) {
                    mDefaultSocLimit += " cpu" + String.valueOf(mPolicyIndexes.get(i)) + " 70";
                }
                if (DEBUG) {
                    Log.d(TAG, "mDefaultSocLimit init: " + mDefaultSocLimit);
                }
            }
            return mDefaultSocLimit;
        }
        // Tokens are parsed without trimming, so "7, 0" throws on " 0"; with an odd count of
        // tokens the last one is ignored.
        String delims = "[,]";
        String[] tokens = originSocLimit.trim().split(delims);
        for (int i = 0; i < tokens.length - 1; i += 2) {
            try {
                socLimit = socLimit + "cpu" + Integer.parseInt(tokens[i]) + " "
                        + Integer.parseInt(tokens[i + 1]) + " ";
            } catch (NumberFormatException e) {
                // One bad number makes the whole limit SOC_LIMIT_DISABLE instead of a partial
                // string.
                socLimit = SOC_LIMIT_DISABLE;
                break;
            }
        }
        return socLimit.trim();
    }

    /**
     * Fills the package, scenario and battery maps from the "white" object; each of the three
     * blocks catches its own errors, so a bad block does not stop the others, and entries added
     * before an error stay.
     */
    private void parseWhiteConfig(JSONObject whiteContent) {
        if (whiteContent != null) {
            try {
                JSONObject pkg = whiteContent.optJSONObject("pkg");
                if (pkg != null) {
                    // getJSONArray throws when the key is absent, so a missing "power_level" also
                    // skips "limit_param" in the same block.
                    JSONArray pkgPowerLevel = pkg.getJSONArray("power_level");
                    if (pkgPowerLevel != null) {
                        for (int i = 0; i < pkgPowerLevel.length(); i++) {
                            // Entries look like "name#value"; the limit of 2 keeps any further "#"
                            // in the value part.
                            String[] curPkg = pkgPowerLevel.getString(i).split("#", 2);
                            mPkgPowerLevel.put(curPkg[0], curPkg.length == 2 ? Integer.parseInt(curPkg[1]) : POWER_LEVEL_DISABLE);
                        }
                    }
                    JSONArray pkgLimitParam = pkg.getJSONArray("limit_param");
                    if (pkgLimitParam != null) {
                        for (int i = 0; i < pkgLimitParam.length(); i++) {
                            String[] curPkg = pkgLimitParam.getString(i).split("#", 2);
                            mPkgSocLimit.put(curPkg[0], curPkg.length == 2 ? parseSocLimit(curPkg[1]) : SOC_LIMIT_DISABLE);
                        }
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                // ignore parse errors to avoid abort other items
            }

            try {
                JSONObject scenario = whiteContent.optJSONObject("scenario");
                if (scenario != null) {
                    JSONArray scenarioPowerLevel = scenario.getJSONArray("power_level");
                    if (scenarioPowerLevel != null) {
                        for (int i = 0; i < scenarioPowerLevel.length(); i++) {
                            String[] curScenario = scenarioPowerLevel.getString(i).split("#", 2);
                            // Scenario names are lowercased here and on lookup, so matching
                            // ignores case; package names are kept as given.
                            mScenarioPowerLevel.put(curScenario[0].toLowerCase(), curScenario.length == 2 ? Integer.parseInt(curScenario[1]) : POWER_LEVEL_DISABLE);
                        }
                    }
                    JSONArray scenarioLimitParam = scenario.getJSONArray("limit_param");
                    if (scenarioLimitParam != null) {
                        for (int i = 0; i < scenarioLimitParam.length(); i++) {
                            String[] curScenario = scenarioLimitParam.getString(i).split("#", 2);
                            mScenarioSocLimit.put(curScenario[0].toLowerCase(), curScenario.length == 2 ? parseSocLimit(curScenario[1]) : SOC_LIMIT_DISABLE);
                        }
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                // ignore parse errors to avoid abort other items
            }

            try {
                // Each key is a binary band mask and each entry is "place#digit"; example: "1000":
                // ["10#3"] stores band 8 with {10: 3}.
                JSONObject battery = whiteContent.getJSONObject("battery");
                if (battery != null) {
                    Iterator<String> keys = battery.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray batteryPowerLevel = battery.getJSONArray(key);
                        SparseIntArray levels = new SparseIntArray();
                        for (int i = 0; i < batteryPowerLevel.length(); i++) {
                            // Split without a limit, so an entry with two "#" has length 3 and
                            // gets digit 0; the value is taken modulo 10 to stay a single digit.
                            String[] curBattery = batteryPowerLevel.getString(i).split("#");
                            levels.put(Integer.parseInt(curBattery[0]),
                                        curBattery.length == 2 ? (Integer.parseInt(curBattery[1]) % 10) : 0);
                        }
                        mBatteryPowerLevel.put(Integer.parseInt(key, 2), levels);
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                // ignore parse errors to avoid abort other items
            }
        }
        // add default to available scene
        for (String scene : DEFAULT_WHITE_SCENARIO_LIST) {
            // Runs even when whiteContent is null, so these scenarios always lift the SoC limit
            // unless the config gives them one.
            if (!mScenarioSocLimit.containsKey(scene)) {
                mScenarioSocLimit.put(scene, SOC_LIMIT_DISABLE);
            }
        }
    }

    /**
     * Finds the cpufreq policy indexes and the CPU count, and enables SoC limiting only on
     * hardware that has the limit node and more than six CPUs.
     */
    private void prepareCpuInfo() {
        if (!new File(PATH_SOC_LIMIT).exists()) {
            mPolicyIndexes = null;
            mDefaultSocLimit = null;
            return;
        }
        int cpuCount = 0;
        List<Integer> indexes = new ArrayList<>();
        File cpufreq = new File("/sys/devices/system/cpu/cpufreq/");
        if (cpufreq.exists()) {
            String[] preparListDir = cpufreq.list();
            for (String dir : preparListDir) {
                // Only "policyN" directories count; "policy" is six characters, so substring(6)
                // leaves N.
                if (dir == null || (!dir.startsWith("policy"))) {
                    continue;
                }
                try {
                    Integer index = Integer.parseInt(dir.substring(6)); //get index from strings such as "policy0"
                    indexes.add(index);
                    // The CPU count is the number of whitespace-separated ids in each policy's
                    // affected_cpus.
                    String cpus = FileUtil.readFromFile("/sys/devices/system/cpu/cpufreq/" + dir + "/affected_cpus");
                    if (cpus != null) {
                        cpuCount += cpus.trim().split("\\s+").length;
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, "parse policy NumberFormatException");
                }
            }
        }
        // Example: policies 0 and 4 with four CPUs each give a count of 8, which passes; a count
        // of 6 disables SoC limiting.
        if (cpuCount <= 6 || indexes.isEmpty()) {      //do not support conditions
            mPolicyIndexes = null;
            mDefaultSocLimit = null;
            return;
        }
        int lastindex = Collections.max(indexes);
        // Decrements cpuCount to the top CPU number; example: policies 0 and 4 with 8 CPUs add 7,
        // giving [7, 4, 0] after the sort.
        if(lastindex < --cpuCount) {
            indexes.add(cpuCount);
        }
        Collections.sort(indexes, Collections.reverseOrder());
        mPolicyIndexes = indexes;
        // Builds mDefaultSocLimit now, while it is still null, with the highest index first.
        parseSocLimit(null);
    }

    /**
     * Prints whether the function is on, the global level and, in debug, the written mode and
     * level, the current inputs, the monitor bits and the policy indexes.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump " + TAG + " enable:" + mFuncSwitch);
        if (mFuncSwitch) {
            pw.println(" powerLevel:" + mPowerLevel);
            if (DEBUG) {
                pw.println(" "
                        + mPowerModelCtrl + "|"
                        + mPowerLevelCtrl + "|"
                        + mLastScenario + "|"
                        + mLastFg + "|"
                        + mLastBattery + "|"
                        + mMonitorState);
                if (mPolicyIndexes != null) {
                    mPolicyIndexes.forEach((value) -> pw.print(value));
                }
            }
        }
    }

    /**
     * Records the power mode and registers or unregisters the package, scenario and battery
     * listeners; a listener is kept only while power-save is on (mode 3 or 4) and its override map
     * is non-empty.
     */
    void enableState(int powerMode) {
        boolean powerSaveEnable = (powerMode == 3) || (powerMode == 4);
        mPowerMode = powerMode;

        int pkgNum = mPkgPowerLevel.size() + mPkgSocLimit.size();
        int scenarioNum = mScenarioPowerLevel.size() + mScenarioSocLimit.size();

        // If power-save is on but the map is empty and the listener is registered, this is false
        // and the else branch unregisters it; if the map is empty and nothing is registered,
        // nothing happens.
        if (powerSaveEnable && (pkgNum != 0 || (mMonitorState & MONITOR_PKG) == 0)) {
            // Seeds mLastFg from the current app, so the first apply does not wait for a
            // foreground change.
            if (pkgNum > 0 && (mMonitorState & MONITOR_PKG) == 0) {
                ForegroundInfo info = PowerKeeperManager.getInstance().getProcessObserver().getAppInfo();
                mLastFg = (info == null ? "" : info.mForegroundPackageName);
                PowerKeeperManager.getInstance().getEventsAggregator().registerForForegroundInfo(this);
                mMonitorState |= MONITOR_PKG;
            }
        } else {
            PowerKeeperManager.getInstance().getEventsAggregator().unregisterForForegroundInfo(this);
            mLastFg = "";
            mMonitorState &= ~MONITOR_PKG;
        }

        if (powerSaveEnable && (scenarioNum != 0 || (mMonitorState & MONITOR_SCENARIO) == 0)) {
            if (scenarioNum > 0 && (mMonitorState & MONITOR_SCENARIO) == 0) {
                PowerKeeperManager.getInstance().getEventsAggregator().registerScenarioListener(this);
                int currentMode = ScenarioManager.getInstance().getCurrentScenarioName();
                // Seeds the current scenario name; without an observer it stays "", which matches
                // no scenario entry.
                mLastScenario = mScenarioObserver == null ? "" :
                        mScenarioObserver.getCurrentName(currentMode).toLowerCase();
                mMonitorState |= MONITOR_SCENARIO;
            }
        } else {
            PowerKeeperManager.getInstance().getEventsAggregator().unregisterScenarioListener(this);
            mLastScenario = "";
            mMonitorState &= ~MONITOR_SCENARIO;
        }

        // Unlike the other two monitors, unregistering does not reset mLastBattery, so the last
        // band remains in use.
        if (powerSaveEnable && (!mBatteryPowerLevel.isEmpty() || (mMonitorState & MONITOR_BATTERY) == 0)) {
            if (!mBatteryPowerLevel.isEmpty() && (mMonitorState & MONITOR_BATTERY) == 0) {
                mBatteryCallback = new PowerKeeperInterface.BatteryChangedCallback(this, mBatteryStatusReceiver);
                PowerKeeperManager.getInstance().registerBatteryChangedListener(mBatteryCallback);
                mMonitorState |= MONITOR_BATTERY;
            }
        } else {
            if (mBatteryCallback != null) {
                PowerKeeperManager.getInstance().unregisterBatteryChangedListener(mBatteryCallback);
                mBatteryCallback = null;
            }
            mMonitorState &= ~MONITOR_BATTERY;
        }
    }

    /**
     * Turns the function on or off by registering or removing the power-mode listener, the
     * super-save setting observer and the thermal scenario observer; returns early when the state
     * is unchanged, so repeat calls register nothing twice.
     */
    private void ifShutByCloud(boolean isOpened) {
        if (mFuncSwitch == isOpened) {
            return;
        }
        if (isOpened) {
            PowerKeeperManager.getInstance().getEventsAggregator().registerPowerModeListener(this);
            // Built on this handler so onChange runs on its thread; it reads the setting and posts
            // the value as arg1.
            mSuperSaveModeObserver = new ContentObserver(this) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    int superSaveMode = Settings.System.getInt(mContext.getContentResolver(),
                            KEY_SETTINGS_SUPERSAVE_MODE, 0);
                    obtainMessage(MSG_ID_SUPER_SAVE_MODE_CHANGE, superSaveMode, 0).sendToTarget();
                }
            };
            mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(
                    KEY_SETTINGS_SUPERSAVE_MODE), false, mSuperSaveModeObserver);
            if (mScenarioObserver == null) {
                mScenarioObserver = new ThermalScenarioObserver();
            }
        } else {
            PowerKeeperManager.getInstance().getEventsAggregator().unregisterPowerModeListener(this);
            // Unregisters the observer created by the on branch, which the early return guarantees
            // exists.
            mContext.getContentResolver().unregisterContentObserver(mSuperSaveModeObserver);
            mSuperSaveModeObserver = null;
            if (mScenarioObserver != null) {
                mScenarioObserver.unregister();
                mScenarioObserver = null;
            }
        }
        mFuncSwitch = isOpened;
        Slog.d(TAG, TAG + " funcSwitch=" + mFuncSwitch);
    }

    /**
     * Updates one input per message, then, unless a case returns, reapplies everything through
     * onPowerModeChange with mode 4 if super-save is on.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // enableState stores the new mode, which the final apply then uses.
            case EventsAggregator.COMMON_MSG_POWER_MODE_CHANGED:
                enableState(msg.arg1);
                break;
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                ForegroundInfo info = (ForegroundInfo) msg.obj;
                if (info != null) {
                    String foregroundPackageName = info.mForegroundPackageName;
                    // An unchanged package returns without reapplying; a null info still
                    // reapplies.
                    if (mLastFg != null && mLastFg.equals(foregroundPackageName)) {
                        return;
                    }
                    mLastFg = foregroundPackageName;
                }
                break;
            case EventsAggregator.COMMON_MSG_SCENARIO_CHANGE:
                // The scenario id arrives boxed in obj and is converted to a lowercased name.
                int scenarioId = (int) msg.obj;
                if (mScenarioObserver != null) {
                    String currentScenarioName = mScenarioObserver.getCurrentName(scenarioId).toLowerCase();
                    if (mLastScenario != null && mLastScenario.equals(currentScenarioName)) {
                        return;
                    }
                    mLastScenario = currentScenarioName;
                }
                break;
            case MSG_ID_BATTERY_STATE_CHANGE:
                // obj holds the band bit posted by mBatteryStatusReceiver.
                mLastBattery = (int) msg.obj;
                break;
            case MSG_ID_SET_THERMAL_SETTING:
                if (mScenarioObserver != null) {
                    mScenarioObserver.setThermalSetting((SettingDTO) msg.obj);
                }
                // The map is rebuilt first; the reapply is skipped when no scenario power levels
                // are configured.
                if (mScenarioPowerLevel.isEmpty()) {
                    return;
                }
                break;
            case MSG_ID_CLOUD_UPDATE:
                onUpdateConfig();
                isSuperSaveMode = Settings.System.getInt(mContext.getContentResolver(),
                        KEY_SETTINGS_SUPERSAVE_MODE, 0) == 1;
                // With the function off, mode 2 is used, which is neither 3 nor 4, so enableState
                // drops all listeners and onPowerModeChange writes disabled values.
                int powerMode = mFuncSwitch
                        ? PowerKeeperManager.getInstance().getEventsAggregator().getPowerMode() : 2;
                enableState(powerMode);
                onPowerModeChange(isSuperSaveMode ? 4 : powerMode);
                // Returns because the apply already ran above.
                return;
            case MSG_ID_SUPER_SAVE_MODE_CHANGE:
                isSuperSaveMode = msg.arg1 == 1;
                break;
            default:
                break;
        }
        onPowerModeChange(isSuperSaveMode ? 4 : mPowerMode);
    }

    /**
     * When the function is on, turns it off first so mFuncSwitch is false, then drops all
     * listeners with mode 2 and writes disabled values to every node that was set.
     */
    public void onDestroy() {
        if (mFuncSwitch) {
            ifShutByCloud(false);
            enableState(2);
            onPowerModeChange(2);
        }
    }
}
