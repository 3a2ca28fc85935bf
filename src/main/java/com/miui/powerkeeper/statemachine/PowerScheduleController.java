/*
 * Runs as a single Handler that switches device tuning per foreground scene, for example by
 * activity or package. On init it loads a schedule config from cloud, a device overlay asset or
 * the default asset into PerfConfig, which holds a node-name-to-path map and one SceneConfig per
 * scene id. Foreground, activity, screen, split-screen, scenario, temperature and power-level
 * events update shared state and post a debounced MSG_CHECK_STATUS. On the handler thread,
 * checkPerfStatus then picks a scene, undoes the previous scene's node commands and perf lock,
 * applies the new ones and stores the id in Settings.System "schedule_scene". Nothing beyond
 * storing the static temperature and power levels happens until init has run and scheduleInit has
 * set mIsInitDone.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Base64;
import android.util.LocalLog;
import android.util.Log;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.perfengine.PerfLockManager;
import com.miui.powerkeeper.utils.AssetUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import miui.process.ForegroundInfo;
import miui.process.IActivityChangeListener;
import miui.process.ProcessManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerScheduleController extends Handler {
    /**
     * Parsed schedule configuration. Every parse step ends in reset() on failure, so a half-parsed
     * config is never left in place; the whole object is rebuilt by updateConfig.
     */
    private class PerfConfig {
        /**
         * Master switch from "schedule_fun"; while false, checkPerfStatus always falls back to the
         * default scene.
         */
        public boolean mScheduleFun;
        /**
         * Maps a short node name to the node path that command strings refer to, filled from
         * "node_group".
         */
        public ArrayMap<String, String> mNodeConfig;
        /**
         * Scene id to its config; only scenes that passed every check in parseSceneIdConfig are
         * stored here.
         */
        public ArrayMap<String, SceneConfig> mSceneConfigArr;
        /**
         * Every activity named by any parsed scene, the list handed to the activity change
         * listener.
         */
        public List<String> mSceneActivityList;
        /**
         * Minimum temperature mode for scenes to apply; -1 means not configured, and the notify
         * methods then skip posting checks.
         */
        public int mSceneTempModeThreshold;
        /**
         * Minimum power mode level for scenes to apply; -1 means not configured, as with the
         * temperature threshold.
         */
        public int mScenePowerModeLevelThreshold;
        /**
         * Records where the schedule group came from: 1 cloud, 2 device overlay asset, 3 default
         * asset, 0 not loaded.
         */
        private int configType;

        private PerfConfig() {
            mScheduleFun = false;
            mNodeConfig = new ArrayMap<>();
            mSceneConfigArr = new ArrayMap<>();
            mSceneActivityList = new ArrayList<>();
            mSceneTempModeThreshold = -1;
            mScenePowerModeLevelThreshold = -1;
            configType = 0;
        }

        /**
         * Turns "name#value" into "path#value" using mNodeConfig, e.g. with node "gpu:/x/y" the
         * command "gpu#3" becomes "/x/y#3". Returns "" for an unknown name, an empty part, a
         * missing or extra '#', or when no nodes are loaded, and callers drop "" results.
         */
        private String getValidCmd(String cmd) {
            if (!TextUtils.isEmpty(cmd) && mNodeConfig.size() != 0) {
                String[] cmdParts = cmd.split("#");
                if (cmdParts != null && cmdParts.length == 2) {
                    String nodeName = mNodeConfig.get(cmdParts[0]);
                    String nodeVal = cmdParts[1];
                    if (!(TextUtils.isEmpty(nodeName) || TextUtils.isEmpty(nodeVal))) {
                        return nodeName + "#" + nodeVal;
                    }
                }
            }
            return "";
        }

        /**
         * Parses "name:path;name:path" into mNodeConfig. Entries that are empty, lack a ':' or
         * contain more than one ':' (so a path with a colon) are skipped without error.
         */
        private void parseNodeConfig(String nodeConfigStr) {
            try {
                if (PowerScheduleController.this.DBG_PSC) {
                    PowerScheduleController.this.writeLocalLog("parseNodeConfig configStr = " + nodeConfigStr);
                }
                if (!TextUtils.isEmpty(nodeConfigStr)) {
                    String[] nodeConfigArr = nodeConfigStr.split(";");
                    if (nodeConfigArr != null) {
                        for (int i = 0; i < nodeConfigArr.length; i++) {
                            if (!TextUtils.isEmpty(nodeConfigArr[i])) {
                                String[] nodeConfig = nodeConfigArr[i].split(":");
                                if (nodeConfig != null && nodeConfig.length == 2) {
                                    String nodeName = nodeConfig[0];
                                    String nodePath = nodeConfig[1];
                                    if (!(TextUtils.isEmpty(nodeName) || TextUtils.isEmpty(nodePath))) {
                                        this.mNodeConfig.put(nodeName, nodePath);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(PowerScheduleController.TAG, "updatePowerConfig e= ", e);
                // Any unexpected failure discards all node mappings so commands cannot resolve
                // against a partial map.
                this.mNodeConfig.clear();
            }
        }

        /**
         * Expects a JSON object whose "scene_id" is a ';'-separated list of ids, each id also
         * being a key holding that scene's own JSON text. Example: "12345;67890" parses both
         * entries in order and succeeds after the second. Any failure resets the whole PerfConfig.
         */
        private void parseSceneConfig(String sceneConfigStr) {
            boolean isParseSuccess = false;
            try {
                JSONObject json = new JSONObject(sceneConfigStr);
                String sceneIdStr = json.optString("scene_id", "");
                if (!TextUtils.isEmpty(sceneIdStr)) {
                    String[] sceneIdArr = sceneIdStr.split(";");
                    if (sceneIdArr != null) {
                        int i = 0;
                        while (true) {
                            if (i >= sceneIdArr.length) {
                                break;
                            } else if (!TextUtils.isEmpty(sceneIdArr[i]) && sceneIdArr[i].length() == 5) {
                                // A missing key falls back to "10000", which parseSceneIdConfig
                                // rejects, so a listed id without config fails the whole parse.
                                if (!parseSceneIdConfig(json.optString(sceneIdArr[i], "10000"), sceneIdArr[i])) {
                                    break;
                                }
                                // success only when the last scene id was parsed as well
                                if (i == sceneIdArr.length - 1) {
                                    isParseSuccess = true;
                                }
                            }
                            i++;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(PowerScheduleController.TAG, "updatePowerConfig e= " + e);
            } catch (Exception e2) {
                Log.e(PowerScheduleController.TAG, "updatePowerConfig e= ", e2);
            } finally {
                // This also runs when the id list is empty or every id was skipped, leaving no
                // scenes and schedule disabled.
                if (!isParseSuccess) {
                    PowerScheduleController.this.writeLocalLog("parseSceneConfig reset ");
                    reset();
                }
            }
        }

        /**
         * Builds one SceneConfig from keys "scene" (comma-separated packages), "scene_activity"
         * (comma-separated activities), "cmd_start" and "cmd_recovery" (';'-separated node
         * commands) and "perf_config". A scene needs apps or activities, plus either both command
         * lists or perf_config. Every false return, including the early ones, runs reset() through
         * the finally block.
         */
        private boolean parseSceneIdConfig(String configStr, String sceneId) {
            boolean isSuccess = false;
            try {
                // The default id "10000" means "no scene" elsewhere, so it can never be given a
                // configuration.
                if (TextUtils.isEmpty(configStr) || "10000".equals(sceneId)) {
                    return false;
                }
                JSONObject json = new JSONObject(configStr);
                String sceneAppsStr = json.optString("scene", "");
                String sceneActivitiesStr = json.optString("scene_activity", "");
                String cmdStartStr = json.optString("cmd_start", "");
                String cmdRecoveryStr = json.optString("cmd_recovery", "");
                String perfConfig = json.optString("perf_config", "");
                PowerScheduleController.this.writeLocalLog("parseSceneIdConfig sceneAppsStr = " + sceneAppsStr + ", cmdStartStr = " + cmdStartStr + ", cmdRecoveryStr = " + cmdRecoveryStr);
                // First check on the raw strings, before any splitting.
                if ((TextUtils.isEmpty(sceneAppsStr) && TextUtils.isEmpty(sceneActivitiesStr)) || ((TextUtils.isEmpty(cmdStartStr) || TextUtils.isEmpty(cmdRecoveryStr)) && TextUtils.isEmpty(perfConfig))) {
                    return false;
                }
                String[] sceneAppsArr = null;
                if (!TextUtils.isEmpty(sceneAppsStr)) {
                    sceneAppsArr = sceneAppsStr.split(",");
                }
                String[] sceneActivitiesArr = null;
                if (!TextUtils.isEmpty(sceneActivitiesStr)) {
                    sceneActivitiesArr = sceneActivitiesStr.split(",");
                }
                String[] cmdStartArr = null;
                String[] cmdRecoveryArr = null;
                if (!TextUtils.isEmpty(cmdStartStr) && !TextUtils.isEmpty(cmdRecoveryStr)) {
                    cmdStartArr = cmdStartStr.split(";");
                    cmdRecoveryArr = cmdRecoveryStr.split(";");
                }
                // Repeats the check on the split arrays; start and recovery are only split as a
                // pair, so one without the other counts as absent.
                if ((sceneAppsArr == null && sceneActivitiesArr == null) || ((cmdStartArr == null || cmdRecoveryArr == null) && TextUtils.isEmpty(perfConfig))) {
                    return false;
                }
                SceneConfig sceneConfig = new SceneConfig(sceneId);
                if (sceneAppsArr != null) {
                    for (String sceneApps : sceneAppsArr) {
                        if (!TextUtils.isEmpty(sceneApps)) {
                            sceneConfig.sceneApps.add(sceneApps);
                        }
                    }
                }
                if (sceneActivitiesArr != null) {
                    for (String sceneActivity : sceneActivitiesArr) {
                        if (!TextUtils.isEmpty(sceneActivity)) {
                            sceneConfig.sceneActivities.add(sceneActivity);
                            // Activities go into the shared list even before the scene is
                            // accepted; a later rejection clears it via reset().
                            this.mSceneActivityList.add(sceneActivity);
                        }
                    }
                }
                if (cmdStartArr != null && cmdRecoveryArr != null) {
                    for (String cmdStart : cmdStartArr) {
                        // Start and recovery lists are filtered independently, so they may end up
                        // with different lengths.
                        String validCmdStart = getValidCmd(cmdStart);
                        if (!TextUtils.isEmpty(validCmdStart)) {
                            sceneConfig.cmdStart.add(validCmdStart);
                        }
                    }
                    for (String cmdRecovery : cmdRecoveryArr) {
                        String validCmdRecovery = getValidCmd(cmdRecovery);
                        if (!TextUtils.isEmpty(validCmdRecovery)) {
                            sceneConfig.cmdRecovery.add(validCmdRecovery);
                        }
                    }
                }
                if (!TextUtils.isEmpty(perfConfig)) {
                    sceneConfig.perfVal = perfConfig;
                }
                PowerScheduleController.this.writeLocalLog("parseSceneIdConfig sceneConfig = " + sceneConfig.toString());
                // Storing needs at least one mapped start command and one mapped recovery command,
                // or a perf_config. A scene without perf_config whose commands all name unknown
                // nodes passes the checks above but is dropped and returns false.
                if ((sceneConfig.sceneApps.size() != 0 || sceneConfig.sceneActivities.size() != 0) && ((sceneConfig.cmdStart.size() != 0 && sceneConfig.cmdRecovery.size() != 0) || !TextUtils.isEmpty(sceneConfig.perfVal))) {
                    this.mSceneConfigArr.put(sceneConfig.sceneId, sceneConfig);
                    isSuccess = true;
                }
                return isSuccess;
            } catch (JSONException e) {
                Log.e(PowerScheduleController.TAG, "updatePowerConfig e= " + e);
            } catch (Exception e2) {
                Log.e(PowerScheduleController.TAG, "updatePowerConfig e= ", e2);
            } finally {
                if (!isSuccess) {
                    reset();
                }
            }
            // Reached only after an exception, where isSuccess is still false and reset() has
            // already run.
            return isSuccess;
        }

        /**
         * Before dropping scenes, reverts any scene whose start commands are applied (cmdStatus 1)
         * by running its recovery commands, then clears all parsed state and releases a held perf
         * lock, so reparsing never leaves node values or the lock behind.
         */
        public void reset() {
            if (this.mSceneConfigArr != null) {
                Set<String> sceneSet = this.mSceneConfigArr.keySet();
                for (String scene : sceneSet) {
                    SceneConfig cfg = this.mSceneConfigArr.get(scene);
                    if (cfg != null && cfg.cmdStatus == 1) {
                        cfg.runCmd(0);
                    }
                }
                this.mSceneConfigArr.clear();
            }
            this.mSceneActivityList.clear();
            this.mSceneTempModeThreshold = -1;
            this.mScenePowerModeLevelThreshold = -1;
            this.mScheduleFun = false;
            this.mNodeConfig.clear();
            // A release is only meaningful after BoostFramework was loaded and while a lock is
            // held.
            if (PowerScheduleController.this.mIsPreloadDone && !PowerScheduleController.this.mIsReleased) {
                PowerScheduleController.this.perfLockRelease();
            }
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" mScheduleFun = " + this.mScheduleFun);
            stringBuilder.append("\uff0c mConfigType = " + this.configType);
            stringBuilder.append("\uff0c mSceneTempModeThreshold = " + this.mSceneTempModeThreshold);
            stringBuilder.append("\uff0c mScenePowerModeLevelThreshold = " + this.mScenePowerModeLevelThreshold);
            stringBuilder.append(", mSceneConfigArr: " + this.mSceneConfigArr.toString());
            if (PowerScheduleController.this.DBG_PSC) {
                stringBuilder.append(", mNodeConfig: " + this.mNodeConfig.toString());
                stringBuilder.append(", mSceneActivityList: " + this.mSceneActivityList.toString());
            }
            return stringBuilder.toString();
        }

        /**
         * Reloads the whole configuration. Node group and schedule group are looked up separately,
         * so each may come from a different source; configType follows only the schedule group.
         * Thresholds and the switch survive only when a non-empty scene_config was handed to
         * parseSceneConfig; otherwise the finally reset() clears them too.
         */
        public void updateConfig(Context context) {
            boolean isSceneConfigParsed = false;
            try {
                String tabScheduleArr = null;
                String tabNodeArr = null;
                // Reverting the previously applied scene first keeps old node commands from
                // staying active under a new config.
                reset();
                // cloud config first, then the device overlay asset, then the default asset
                if (PowerScheduleController.this.mCloudObserver != null && PowerScheduleController.this.mCloudObserver.hasConfig(CloudConfigKeys.POWER_SCHEDULE)) {
                    JSONObject config = PowerScheduleController.this.mCloudObserver.getConfig(CloudConfigKeys.POWER_SCHEDULE);
                    if (config != null) {
                        this.configType = 1;
                        tabScheduleArr = config.optString("schedule_group", null);
                        tabNodeArr = config.optString("node_group", null);
                    }
                }
                // The overlay asset is named after the device; it is consulted only for groups the
                // cloud did not provide.
                if ((tabScheduleArr == null || tabNodeArr == null) && AssetUtils.doesAssetExist(context, PowerScheduleController.this.LOCAL_CONFIG_FILE_PATH, PowerScheduleController.this.CONFIG_FILE_NAME)) {
                    String configStr = AssetUtils.getStrFromAssetFile(context, PowerScheduleController.this.LOCAL_CONFIG_FILE_PATH + "/" + PowerScheduleController.this.CONFIG_FILE_NAME);
                    if (!TextUtils.isEmpty(configStr)) {
                        // Asset contents are Base64 text (flag 0 is Base64.DEFAULT) holding JSON
                        // with "schedule_group" and "node_group" strings.
                        configStr = new String(Base64.decode(configStr, 0));
                        if (!TextUtils.isEmpty(configStr)) {
                            if (tabScheduleArr == null) {
                                this.configType = 2;
                                tabScheduleArr = new JSONObject(configStr).optString("schedule_group", null);
                            }
                            if (tabNodeArr == null) {
                                tabNodeArr = new JSONObject(configStr).optString("node_group", null);
                            }
                        }
                    }
                }
                // Last source, the asset at the root; a missing asset yields an empty string and
                // leaves both groups null.
                if (tabScheduleArr == null || tabNodeArr == null) {
                    String configStr1 = AssetUtils.getStrFromAssetFile(context, PowerScheduleController.this.CONFIG_FILE_NAME);
                    if (!TextUtils.isEmpty(configStr1)) {
                        configStr1 = new String(Base64.decode(configStr1, 0));
                        if (!TextUtils.isEmpty(configStr1)) {
                            if (tabScheduleArr == null) {
                                this.configType = 3;
                                tabScheduleArr = new JSONObject(configStr1).optString("schedule_group", null);
                            }
                            if (tabNodeArr == null) {
                                tabNodeArr = new JSONObject(configStr1).optString("node_group", null);
                            }
                        }
                    }
                }
                // Nodes must be parsed before scenes because scene commands are resolved through
                // mNodeConfig at parse time.
                if (!TextUtils.isEmpty(tabNodeArr)) {
                    parseNodeConfig(tabNodeArr);
                }
                // Returning here still passes through finally, which resets everything because no
                // scene config was parsed.
                if (TextUtils.isEmpty(tabScheduleArr)) {
                    return;
                }
                JSONObject jsonSchedule = new JSONObject(tabScheduleArr);
                this.mScheduleFun = jsonSchedule.optBoolean("schedule_fun", false);
                this.mSceneTempModeThreshold = jsonSchedule.optInt("enable_temp_mode_thre", -1);
                this.mScenePowerModeLevelThreshold = jsonSchedule.optInt("enable_power_mode_level_thre", -1);
                // Disabled schedule returns early, and the finally reset() then also sets the
                // thresholds back to -1.
                if (!this.mScheduleFun) {
                    return;
                }
                String sceneConfigStr = jsonSchedule.optString("scene_config", "");
                PowerScheduleController.this.writeLocalLog("updateConfig sceneConfigStr = " + sceneConfigStr);
                if (!TextUtils.isEmpty(sceneConfigStr)) {
                    parseSceneConfig(sceneConfigStr);
                    // Set even if parseSceneConfig failed; in that case it already reset itself.
                    isSceneConfigParsed = true;
                }
            } catch (JSONException e) {
                Log.e(PowerScheduleController.TAG, "updateConfig e= " + e);
            } catch (Exception e2) {
                Log.e(PowerScheduleController.TAG, "updateConfig e= ", e2);
            } finally {
                if (!isSceneConfigParsed) {
                    reset();
                }
            }
        }
    }

    /**
     * One scene: which activities or packages select it, the node commands to apply and revert,
     * and the perf lock value.
     */
    private class SceneConfig {
        public ArraySet<String> sceneActivities;
        public ArraySet<String> sceneApps;
        public List<String> cmdStart;
        public List<String> cmdRecovery;
        /**
         * 0 when recovery commands are in effect or nothing was run yet, 1 after start commands
         * were run; runCmd uses it to skip repeats.
         */
        public int cmdStatus;
        /**
         * Comma-separated hex values passed in pairs to the perf lock; empty means no perf lock
         * for this scene.
         */
        public String perfVal;
        public String sceneId;

        public SceneConfig(String sceneId) {
            this.sceneId = "10000";
            this.sceneApps = new ArraySet<>(5);
            this.sceneActivities = new ArraySet<>(5);
            this.cmdStatus = 0;
            this.cmdStart = new ArrayList<>(10);
            this.cmdRecovery = new ArrayList<>(10);
            this.perfVal = "";
            this.sceneId = sceneId;
        }

        @Override
        public String toString() {
            String sceneIdStr = " sceneId: " + this.sceneId;
            return sceneIdStr + ",cmdStatus: " + this.cmdStatus + ",sceneApps: " + this.sceneApps.toString() + ",sceneActivities: " + this.sceneActivities.toString() + ",cmdStart: " + this.cmdStart.toString() + ",cmdRecovery: " + this.cmdRecovery.toString() + ",perfVal: " + this.perfVal;
        }

        // writes the commands to a file and asks the mcd_init service to apply them
        private boolean runRootCommand(String path, List<String> commands) {
            boolean ret = false;
            if (commands == null || commands.size() == 0) {
                Log.e(PowerScheduleController.TAG, "runRootCommand error for cmds not valid");
                return false;
            }
            synchronized (PowerScheduleController.this.mLock) {
                FileOutputStream fileOutputStream = null;
                try {
                    File file = new File(path);
                    // Waits up to 10 times 100 ms, about one second, for an existing file at path
                    // to go away, then deletes it itself and starts a fresh file.
                    for (int i = 10; file.exists() && i > 0; i--) {
                        Thread.sleep(100);
                        Log.w(PowerScheduleController.TAG, "runRootCommand wait for file delete");
                    }
                    if (file.exists()) {
                        PowerScheduleController.this.writeLocalLog("del file " + path);
                        if (!file.delete()) {
                            Log.e(PowerScheduleController.TAG, "del file " + path + " error");
                        }
                    }
                    // Fails, returning false, if the file could not be created; the service is
                    // then not started.
                    if (file.createNewFile()) {
                        fileOutputStream = new FileOutputStream(file);
                        if (commands.size() != 0) {
                            Iterator<String> it = commands.iterator();
                            while (it.hasNext()) {
                                // One command per line, each ended by CRLF.
                                fileOutputStream.write((it.next() + "\r\n").getBytes());
                            }
                        }
                        // The parameters property must be set before ctl.start so the started
                        // service sees which file to read.
                        SystemProperties.set("mcd.extra.params", "sudebug sched " + path);
                        SystemProperties.set("ctl.start", "mcd_init");
                        ret = true;
                    }
                } catch (InterruptedException e2) {
                    Log.e(PowerScheduleController.TAG, "runRootCommand InterruptedException error  " + e2);
                } catch (Exception e3) {
                    Log.e(PowerScheduleController.TAG, "runRootCommand error  " + e3);
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            Log.e(PowerScheduleController.TAG, "runRootCommand IOException error  " + e);
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Applies recovery for 0 or start for 1 and records the new status; any other value only
         * logs. Repeating the current status does nothing, e.g. runCmd(1) twice runs the start
         * commands once.
         */
        public void runCmd(int cmdStatus) {
            try {
                if (this.cmdStatus == cmdStatus) {
                    PowerScheduleController.this.writeLocalLog("ignore runCmd for the same status = " + cmdStatus + ", sceneId = " + this.sceneId);
                    return;
                }
                PowerScheduleController.this.writeLocalLog("runCmd for status " + cmdStatus + ", sceneId = " + this.sceneId);
                if (cmdStatus == 0) {
                    runRootCommand(PowerScheduleController.FILE_POWER_SCHELED, this.cmdRecovery);
                    this.cmdStatus = 0;
                } else if (cmdStatus == 1) {
                    runRootCommand(PowerScheduleController.FILE_POWER_SCHELED, this.cmdStart);
                    this.cmdStatus = 1;
                }
            } catch (Exception e) {
                Log.e(PowerScheduleController.TAG, "runCmd error  " + e);
            }
        }
    }

    /**
     * Command file shared by all scenes; mLock serialises writers so two scenes never interleave
     * in it.
     */
    private static final String FILE_POWER_SCHELED = "/data/system/whetstone/power_scheled_data";
    private static final String TAG = "PowerScheduleController";
    private static final String VALUE_OFF = "OFF";
    private static final String VALUE_ON = "ON";
    /**
     * Static so the notify methods can store levels even before the instance exists or finishes
     * init; checkPerfStatus reads them.
     */
    private static int mCurPowerModeLevel = 0;
    private static int mCurTempMode = 0;
    /**
     * Singleton set by init; every static notify method is a no-op while it is null.
     */
    private static PowerScheduleController sInstance = null;
    /**
     * True when the "power.psctrl" tag is loggable at DEBUG (level 3) or the build is debuggable;
     * enables extra logcat output.
     */
    private final boolean DBG_PSC;
    private CloudObserver mCloudObserver;
    private Context mContext;
    private LocalLog mLocalLog;
    /**
     * Guards the command file in runRootCommand.
     */
    private final Object mLock;
    private PowerKeeperManager mPowerKeeperManager;
    /**
     * Message codes: 1 init, 2 activity change, 3 cloud update, 4 status check, matching the
     * literals in handleMessage.
     */
    private final int MSG_ACTIVITY_CHANGE;
    private final int MSG_CHECK_STATUS;
    private final int MSG_CLOUD_UPDATE;
    private final int MSG_INIT;
    private final String CONFIG_FILE_NAME;
    private final String LOCAL_CONFIG_FILE_PATH;
    private final String DEFAULT_SCENE_ID;
    /**
     * Volatile because the activity listener writes mCurrentActivity on a binder thread while the
     * handler thread reads it.
     */
    private volatile String mCurrentActivity;
    private volatile String mCurrentFgPkg;
    private volatile String mCurrentSceneId;
    /**
     * True when no perf lock is held; starts true and flips only after a successful reflective
     * acquire or release.
     */
    private volatile boolean mIsReleased;
    private volatile boolean mIsScreenOn;
    /**
     * "ON"/"OFF" like mCasting and mFloatState; any "ON" blocks all scenes in checkPerfStatus.
     */
    private String mIsSplitScreen;
    private IActivityChangeListener.Stub mActListener;
    private Class<?> sPerfClass;
    private Object boostFramework;
    private Method mAcquireFunc;
    private Method mReleaseFunc;
    /**
     * Set only when BoostFramework and both methods were found; otherwise every perf lock call is
     * skipped.
     */
    private boolean mIsPreloadDone;
    /**
     * Why the last check chose its scene: negative codes name the blocking gate, 0 no match, 1
     * activity match, 2 package match; shown by dump.
     */
    private int mCurrentSceneIdReason;
    private EventsAggregator mEventsAggregator;
    private PerfConfig mPerfConfig;
    /**
     * Set last in scheduleInit; the notify methods and checkPerfStatus do nothing useful before
     * it.
     */
    private boolean mIsInitDone;
    private String mCasting;
    private String mFloatState;

    /**
     * Creates the singleton on the first call; later calls return that instance and ignore their
     * arguments.
     */
    public static synchronized PowerScheduleController init(Context context, Looper looper) {
        PowerScheduleController powerScheduleController;
        synchronized (PowerScheduleController.class) {
            if (sInstance == null) {
                sInstance = new PowerScheduleController(context, looper);
            }
            powerScheduleController = sInstance;
        }
        return powerScheduleController;
    }

    /**
     * Posts a config reload; unlike the other notify methods it does not wait for init.
     */
    public static void notifyCloudUpdate() {
        if (sInstance != null) {
            Log.d("PowerScheduleController", "notifyCloudUpdate");
            sInstance.sendMessage(sInstance.obtainMessage(3));
        }
    }

    /**
     * Reacts only to a real change, replacing any pending check with one 1200 ms later so quick
     * toggles cause one check.
     */
    public static void notifySplitScreenStatusChange(boolean isSplit) {
        if (sInstance != null && sInstance.mIsInitDone) {
            String splitStatus = isSplit ? "ON" : "OFF";
            if (!splitStatus.equals(sInstance.mIsSplitScreen)) {
                Log.d("PowerScheduleController", "notifySplitScreenStatusChange isSplit = " + splitStatus);
                sInstance.mIsSplitScreen = splitStatus;
                if (sInstance.hasMessages(4)) {
                    sInstance.removeMessages(4);
                }
                sInstance.sendMessageDelayed(sInstance.obtainMessage(4), 1200);
            }
        }
    }

    /**
     * Stores the level even without an instance; a check is posted (debounced by 1200 ms) only
     * once init is done and a power-level threshold is configured.
     */
    public static void notifyUpdatePowerModelLevel(int powerModeLevel) {
        Log.d("PowerScheduleController", "notifyUpdatePowerModelLevel  powerModeLevel = " + powerModeLevel);
        mCurPowerModeLevel = powerModeLevel;
        if (!(sInstance == null || !sInstance.mIsInitDone || sInstance.mPerfConfig.mScenePowerModeLevelThreshold == -1 || !sInstance.hasMessages(4))) {
            sInstance.removeMessages(4);
        }
        if (!(sInstance == null || !sInstance.mIsInitDone || sInstance.mPerfConfig.mScenePowerModeLevelThreshold == -1)) {
            sInstance.sendMessageDelayed(sInstance.obtainMessage(4), 1200);
        }
    }

    /**
     * Same gating as the power level, but the check is posted at once instead of after 1200 ms.
     */
    public static void notifyUpdateTempMode(int tempMode) {
        Log.d("PowerScheduleController", "notifyUpdateTempMode + tempMode = " + tempMode);
        mCurTempMode = tempMode;
        if (!(sInstance == null || !sInstance.mIsInitDone || sInstance.mPerfConfig.mSceneTempModeThreshold == -1 || !sInstance.hasMessages(4))) {
            sInstance.removeMessages(4);
        }
        if (!(sInstance == null || !sInstance.mIsInitDone || sInstance.mPerfConfig.mSceneTempModeThreshold == -1)) {
            sInstance.sendEmptyMessage(4);
        }
    }

    /**
     * Debounce: any pending check is dropped and a new one runs 1200 ms after the latest event.
     */
    private void notifyStatusUpdate() {
        if (hasMessages(4)) {
            removeMessages(4);
        }
        sendMessageDelayed(obtainMessage(4), 1200);
    }

    /**
     * Acquires only when preloaded and no lock is held; a held lock must be released first. The
     * value is comma-separated hex numbers, e.g. "41,3" becomes {65, 3}; an odd count or bad hex
     * is logged and nothing is acquired.
     */
    private synchronized void perfLockAcquire(String mCurPerfCmd) {
        IllegalAccessException e2;
        Exception e3;
        if (TextUtils.isEmpty(mCurPerfCmd)) {
            Log.i("PowerScheduleController", "perfLockAcquire ignore for mCurPerfCmd is not valid");
        } else if (!this.mIsPreloadDone) {
            Log.i("PowerScheduleController", "perfLockAcquire preloadPerfLock is not completed");
        } else if (this.mIsReleased) {
            try {
                String[] cmdList = mCurPerfCmd.split(",");
                if (cmdList == null || cmdList.length % 2 != 0) {
                    Log.e("PowerScheduleController", "perfLockAcquire error for cmd is not valid, cmd = " + mCurPerfCmd);
                } else {
                    int[] perfCmdArr = new int[cmdList.length];
                    for (int i = 0; i < cmdList.length; i++) {
                        perfCmdArr[i] = Integer.parseInt(cmdList[i], 16);
                    }
                    if (this.mAcquireFunc != null) {
                        writeLocalLog("perfLockAcquire invoke run cmd = " + mCurPerfCmd);
                        // Duration comes from PerfLockManager.PERF_LOCK_DURATION; mIsReleased
                        // turns false only if invoke returns normally.
                        this.mAcquireFunc.invoke(this.boostFramework, new Object[]{Integer.valueOf(PerfLockManager.PERF_LOCK_DURATION), perfCmdArr});
                        this.mIsReleased = false;
                    }
                }
            } catch (IllegalAccessException e5) {
                e2 = e5;
                Log.e("PowerScheduleController", "perfLockAcquire illegal access e:" + e2.getMessage());
            } catch (Exception e6) {
                e3 = e6;
                Log.e("PowerScheduleController", "perfLockAcquire e:" + e3.getMessage());
            }
        } else {
            Log.i("PowerScheduleController", "perfLockAcquire ignore for not release");
        }
    }

    /**
     * Releases only a lock this controller holds; mIsReleased becomes true only if the reflective
     * call returns normally.
     */
    private synchronized void perfLockRelease() {
        IllegalAccessException e;
        Exception e2;
        if (!this.mIsPreloadDone) {
            writeLocalLog("perfLockRelease preloadPerfLock is not completed");
        } else if (this.mIsReleased) {
            writeLocalLog("perfLockRelease ignore for is released");
        } else {
            try {
                if (this.mReleaseFunc != null) {
                    writeLocalLog("perfLockRelease invoke run");
                    this.mReleaseFunc.invoke(this.boostFramework, new Object[0]);
                    this.mIsReleased = true;
                }
            } catch (IllegalAccessException e3) {
                e = e3;
                Log.e("PowerScheduleController", "perfLockRelease illegal access e:" + e.getMessage());
            } catch (Exception e4) {
                e2 = e4;
                Log.e("PowerScheduleController", "perfLockRelease e:" + e2.getMessage());
            }
        }
    }

    /**
     * Looks up android.util.BoostFramework and its perfLockAcquire(int, int[]) and
     * perfLockRelease() by reflection. Any failure is logged and leaves mIsPreloadDone false.
     */
    private void preloadPerfLock() {
        try {
            this.sPerfClass = Class.forName("android.util.BoostFramework");
            Constructor ctr = this.sPerfClass.getConstructor(new Class[0]);
            if (ctr != null) {
                this.boostFramework = ctr.newInstance(new Object[0]);
            }
            this.mAcquireFunc = this.sPerfClass.getMethod("perfLockAcquire", new Class[]{Integer.TYPE, int[].class});
            this.mReleaseFunc = this.sPerfClass.getMethod("perfLockRelease", new Class[0]);
            this.mIsPreloadDone = true;
        } catch (Exception e) {
            Log.e("PowerScheduleController", "preload class android.util.BoostFramework failed");
        }
    }

    /**
     * Only sets up fields and the listener; config loading and event registration are deferred to
     * MSG_INIT so they run on the handler's looper.
     */
    public PowerScheduleController(Context context, Looper looper) {
        super(looper);
        this.DBG_PSC = Log.isLoggable("power.psctrl", 3) ? true : Build.IS_DEBUGGABLE;
        // Ring buffer of the last 64 entries, printed by dump.
        this.mLocalLog = new LocalLog(64);
        this.mLock = new Object();
        this.MSG_INIT = 1;
        this.MSG_ACTIVITY_CHANGE = 2;
        this.MSG_CLOUD_UPDATE = 3;
        this.MSG_CHECK_STATUS = 4;
        this.LOCAL_CONFIG_FILE_PATH = "overlay/" + Build.DEVICE;
        this.CONFIG_FILE_NAME = "local.config";
        this.DEFAULT_SCENE_ID = "10000";
        this.mCurrentFgPkg = "";
        this.mCurrentActivity = "";
        this.mCurrentSceneId = "10000";
        this.mIsScreenOn = false;
        this.sPerfClass = null;
        this.boostFramework = null;
        this.mAcquireFunc = null;
        this.mReleaseFunc = null;
        this.mIsPreloadDone = false;
        this.mIsReleased = true;
        this.mCurrentSceneIdReason = -1;
        this.mEventsAggregator = null;
        this.mPerfConfig = new PerfConfig();
        this.mIsInitDone = false;
        this.mCasting = "OFF";
        this.mFloatState = "OFF";
        this.mIsSplitScreen = "OFF";
        // Runs on a binder thread, so it only stores the new class name and posts
        // MSG_ACTIVITY_CHANGE; the scene check happens on the handler.
        this.mActListener = new IActivityChangeListener.Stub() {
            public void onActivityChanged(ComponentName preName, ComponentName curName) {
                String className = curName.getClassName();
                String packageName = curName.getPackageName();
                if (className != null && packageName != null) {
                    // Only a change of activity class posts a message, so repeated callbacks for
                    // the same activity are ignored.
                    if (!className.equals(PowerScheduleController.this.mCurrentActivity)) {
                        PowerScheduleController.this.mCurrentActivity = className;
                        PowerScheduleController.this.sendEmptyMessage(2);
                    }
                }
            }
        };
        writeLocalLog("PowerScheduleController init");
        this.mContext = context;
        this.mCloudObserver = CloudObserver.getInstance();
        sendEmptyMessage(1);
    }

    /**
     * Undoes the registrations made in scheduleInit and registerActivityChangeListener; it does
     * not revert an applied scene.
     */
    public void destroy() {
        Log.w("PowerScheduleController", "destroy");
        if (this.mActListener != null) {
            ProcessManager.unregisterActivityChanageListener(this.mActListener);
        }
        if (this.mEventsAggregator != null) {
            this.mEventsAggregator.unregisterForForegroundInfo(this);
            this.mEventsAggregator.unregisterForUserPresent(this);
            this.mEventsAggregator.unregisterForScreenOff(this);
            this.mEventsAggregator.unregisterSmartPowerScenarioIdChanged(this);
        }
    }

    /**
     * Prints the local log, the current inputs to scene selection and the parsed config.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        this.mLocalLog.dump(fd, writer, args);
        writer.println("psconfig mCurTempMode = " + mCurTempMode);
        writer.println("psconfig mCurrentFgPkg = " + this.mCurrentFgPkg);
        writer.println("psconfig mCurrentActivity = " + this.mCurrentActivity);
        writer.println("psconfig mCurrentSceneId = " + this.mCurrentSceneId);
        writer.println("psconfig mCurrentSceneIdReason = " + this.mCurrentSceneIdReason);
        writer.println("psconfig mIsScreenOn = " + this.mIsScreenOn);
        writer.println("psconfig mPerfConfig: " + this.mPerfConfig.toString());
    }

    /**
     * Registers for changes of the configured scene activities only; with no scene activities
     * nothing is registered.
     */
    private void registerActivityChangeListener() {
        if (this.mActListener != null && this.mPerfConfig.mSceneActivityList.size() > 0) {
            writeLocalLog("registerActivityChangeListener");
            // Unregistering first keeps a reload from stacking a second registration of the same
            // listener.
            ProcessManager.unregisterActivityChanageListener(this.mActListener);
            ProcessManager.registerActivityChangeListener(null, this.mPerfConfig.mSceneActivityList, this.mActListener);
        }
    }

    /**
     * Order matters: config is loaded first because registerActivityChangeListener needs its
     * activity list, and mIsInitDone is set last so checks only run against complete state.
     */
    private void scheduleInit() {
        this.mPerfConfig.updateConfig(this.mContext);
        this.mPowerKeeperManager = PowerKeeperManager.getInstance();
        this.mIsScreenOn = this.mPowerKeeperManager.isScreenOn();
        this.mEventsAggregator = this.mPowerKeeperManager.getEventsAggregator();
        if (this.mEventsAggregator != null) {
            ForegroundInfo info = this.mEventsAggregator.getForegroundInfo();
            // Seeds the foreground package so a check before the first foreground event can still
            // match a package scene.
            this.mCurrentFgPkg = info != null ? info.mForegroundPackageName : "";
            this.mEventsAggregator.registerForForegroundInfo(this);
            this.mEventsAggregator.registerForUserPresent(this, null);
            this.mEventsAggregator.registerForScreenOff(this, null);
            this.mEventsAggregator.registerSmartPowerScenarioIdChanged(this);
        }
        registerActivityChangeListener();
        String sceneIdStr = Settings.System.getString(this.mContext.getContentResolver(), "schedule_scene");
        PowerScheduleController powerScheduleController = this;
        // The stored id becomes the current id; a later check that picks another scene runs that
        // id's recovery path only if its cmdStatus is 1, and freshly parsed scenes start at 0.
        powerScheduleController.mCurrentSceneId = TextUtils.isEmpty(sceneIdStr) ? "10000" : sceneIdStr;
        preloadPerfLock();
        this.mIsInitDone = true;
    }

    /**
     * Always records into the local ring buffer; logcat output only when debugging is enabled.
     */
    private void writeLocalLog(String log) {
        if (this.DBG_PSC) {
            Log.i("PowerScheduleController", log);
        }
        this.mLocalLog.log(log);
    }

    // derives the casting and floating window states from the smart power scenario bits
    private void onSmartScenarioChange(long scenarioId) {
        String isCasting = (562949953421312L & scenarioId) != 0 ? VALUE_ON : VALUE_OFF;
        String isFloat;
        // Floating is "ON" when any of twelve scenario bits is set.
        if ((4 & scenarioId) != 0 || (4096 & scenarioId) != 0 || (32 & scenarioId) != 0 || (32768 & scenarioId) != 0 || (128 & scenarioId) != 0 || (131072 & scenarioId) != 0 || (64 & scenarioId) != 0 || (65536 & scenarioId) != 0 || (256 & scenarioId) != 0 || (262144 & scenarioId) != 0 || (8 & scenarioId) != 0 || (8192 & scenarioId) != 0) {
            isFloat = VALUE_ON;
        } else {
            isFloat = VALUE_OFF;
        }
        // No change in either state means no new check.
        if (isCasting.equals(this.mCasting) && isFloat.equals(this.mFloatState)) {
            return;
        }
        this.mCasting = isCasting;
        this.mFloatState = isFloat;
        writeLocalLog("mFloatState = " + this.mFloatState + " mCasting = " + this.mCasting);
        if (sInstance.hasMessages(4)) {
            sInstance.removeMessages(4);
        }
        sInstance.sendMessageDelayed(sInstance.obtainMessage(4), 1200);
    }

    /**
     * Chooses the scene in this order of gates: init done, schedule enabled, scenes present,
     * screen on, power level, temperature, then no split screen, casting or floating window. Only
     * when every gate passes does it match activity first, then package. Switching undoes the old
     * scene before applying the new one and persists the id.
     */
    private void checkPerfStatus() {
        try {
            String newSceneId = "10000";
            this.mCurrentSceneIdReason = 0;
            if (!this.mIsInitDone) {
                this.mCurrentSceneIdReason = -1;
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "reset sceneId for init not complete");
                }
            } else if (!this.mPerfConfig.mScheduleFun) {
                this.mCurrentSceneIdReason = -2;
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "reset sceneId for disable");
                }
            } else if (this.mPerfConfig.mSceneConfigArr.size() == 0) {
                this.mCurrentSceneIdReason = -3;
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "reset sceneId for scene config not support");
                }
            } else if (!this.mIsScreenOn) {
                this.mCurrentSceneIdReason = -4;
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "reset sceneId for screen off");
                }
            } else if (mCurPowerModeLevel < this.mPerfConfig.mScenePowerModeLevelThreshold) {
                this.mCurrentSceneIdReason = -5;
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "reset sceneId for power mode level disabled, mCurPowerModeLevel = " + mCurPowerModeLevel);
                }
            } else if (mCurTempMode < this.mPerfConfig.mSceneTempModeThreshold) {
                this.mCurrentSceneIdReason = -6;
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "reset sceneId for temp mode disabled, mCurTempMode = " + mCurTempMode);
                }
            } else if (VALUE_ON.equals(this.mIsSplitScreen) || VALUE_ON.equals(this.mCasting) || VALUE_ON.equals(this.mFloatState)) {
                this.mCurrentSceneIdReason = -7;
                writeLocalLog("reset sceneId for composite scene, mIsSplitScreen = " + this.mIsSplitScreen + ", mCasting = " + this.mCasting + ", mFloatState = " + this.mFloatState);
            } else {
                // An activity match wins over a package match, even if another scene lists the
                // foreground package.
                Set<String> sceneSet = this.mPerfConfig.mSceneConfigArr.keySet();
                for (String scene : sceneSet) {
                    SceneConfig config = this.mPerfConfig.mSceneConfigArr.get(scene);
                    if (config != null && config.sceneActivities.contains(this.mCurrentActivity)) {
                        this.mCurrentSceneIdReason = 1;
                        newSceneId = config.sceneId;
                        break;
                    }
                }
                // Package matching runs only when no activity matched.
                if ("10000".equals(newSceneId)) {
                    for (String scene2 : sceneSet) {
                        SceneConfig configApp = this.mPerfConfig.mSceneConfigArr.get(scene2);
                        if (configApp != null && configApp.sceneApps.contains(this.mCurrentFgPkg)) {
                            this.mCurrentSceneIdReason = 2;
                            newSceneId = configApp.sceneId;
                            break;
                        }
                    }
                }
            }
            // Unchanged scene means nothing is rerun, so repeated checks are cheap.
            if (this.mCurrentSceneId.equals(newSceneId)) {
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "ignore update cmd for same scene id");
                }
                return;
            }
            writeLocalLog("newSceneId = " + newSceneId + ", mCurrentSceneId = " + this.mCurrentSceneId);
            if ("10000".equals(newSceneId)) {
                if (!"10000".equals(this.mCurrentSceneId)) {
                    SceneConfig lastConfig = this.mPerfConfig.mSceneConfigArr.get(this.mCurrentSceneId);
                    if (lastConfig != null) {
                        // Recovery runs only if start commands were applied and there is something
                        // to revert.
                        if (!(lastConfig.cmdStatus == 0 || lastConfig.cmdRecovery.size() <= 0)) {
                            lastConfig.runCmd(0);
                        }
                        if (this.mIsPreloadDone && !this.mIsReleased) {
                            perfLockRelease();
                        }
                        // Persists the default only when the previous id had a config; an unknown
                        // stored id is simply replaced in memory.
                        Settings.System.putString(this.mContext.getContentResolver(), "schedule_scene", "10000");
                    }
                }
            } else {
                // Moving from one scene to another first reverts the old one, so start commands of
                // two scenes are never applied together.
                if (!"10000".equals(this.mCurrentSceneId)) {
                    SceneConfig lastConfig2 = this.mPerfConfig.mSceneConfigArr.get(this.mCurrentSceneId);
                    if (lastConfig2 != null) {
                        if (!(lastConfig2.cmdStatus == 0 || lastConfig2.cmdRecovery.size() <= 0)) {
                            lastConfig2.runCmd(0);
                        }
                        if (this.mIsPreloadDone && !this.mIsReleased) {
                            perfLockRelease();
                        }
                        Settings.System.putString(this.mContext.getContentResolver(), "schedule_scene", "10000");
                    }
                }
                SceneConfig config2 = this.mPerfConfig.mSceneConfigArr.get(newSceneId);
                if (config2 != null) {
                    // A lock still held here is left alone; acquiring is skipped rather than
                    // stacking a second lock.
                    if (!(TextUtils.isEmpty(config2.perfVal) || !this.mIsReleased)) {
                        perfLockAcquire(config2.perfVal);
                    }
                    if (!(config2.cmdStatus == 1 || config2.cmdStart.size() <= 0)) {
                        config2.runCmd(1);
                    }
                    // Persisted so scheduleInit can read the last applied id back.
                    Settings.System.putString(this.mContext.getContentResolver(), "schedule_scene", newSceneId);
                }
            }
            // Updated even if the new id has no config; an exception above leaves the old id in
            // place.
            this.mCurrentSceneId = newSceneId;
        } catch (Exception e) {
            Log.e("PowerScheduleController", "checkPerfStatus error " + e);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // The scenario id arrives boxed as a Long in msg.obj.
            case EventsAggregator.COMMON_MSG_SMART_POWER_SCENARIO_ID_CHANGE:
                onSmartScenarioChange(((Long) msg.obj).longValue());
                return;
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                boolean hasPackage;
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "MSG_FOREGROUND_INFO_CHANGE");
                }
                ForegroundInfo appInfo = (ForegroundInfo) msg.obj;
                // A missing package becomes "" so no package scene can match.
                if (appInfo == null || appInfo.mForegroundPackageName == null) {
                    hasPackage = false;
                } else {
                    hasPackage = true;
                }
                if (hasPackage) {
                    this.mCurrentFgPkg = appInfo.mForegroundPackageName;
                } else {
                    this.mCurrentFgPkg = "";
                    Log.e("PowerScheduleController", "appInfo is error");
                }
                notifyStatusUpdate();
                return;
            // User present, not screen on, is what marks the screen as on for scene selection.
            case EventsAggregator.COMMON_MSG_USER_PRESENT:
                writeLocalLog("MSG_USER_PRESENT");
                this.mIsScreenOn = true;
                notifyStatusUpdate();
                return;
            // Screen off blocks all scenes at the next check, which reverts the current one.
            case EventsAggregator.COMMON_MSG_SCREEN_OFF:
                writeLocalLog("MSG_SCREEN_OFF");
                this.mIsScreenOn = false;
                notifyStatusUpdate();
                return;
            // Posted once by the constructor.
            case 1:
                writeLocalLog("MSG_INIT");
                scheduleInit();
                return;
            case 2:
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "MSG_ACTIVITY_CHANGEF");
                }
                notifyStatusUpdate();
                return;
            // Reload is handled here instead of in notifyCloudUpdate so it cannot race with a
            // running check.
            case 3:
                writeLocalLog("MSG_CLOUD_UPDATE");
                if (this.mPerfConfig != null) {
                    this.mPerfConfig.updateConfig(this.mContext);
                    // updateConfig has undone the applied scene, so the next check starts it again.
                    this.mCurrentSceneId = "10000";
                    Settings.System.putString(this.mContext.getContentResolver(), "schedule_scene", "10000");
                    // The new config may list different activities, so the listener is registered
                    // again.
                    registerActivityChangeListener();
                    // Before init completes, scheduleInit will load the config itself and later
                    // checks start from there.
                    if (this.mIsInitDone) {
                        checkPerfStatus();
                        return;
                    }
                    return;
                }
                return;
            // Debounced check posted by events and the notify methods.
            case 4:
                if (this.DBG_PSC) {
                    Log.d("PowerScheduleController", "MSG_CHECK_STATUS");
                }
                checkPerfStatus();
                return;
            default:
                return;
        }
    }
}
