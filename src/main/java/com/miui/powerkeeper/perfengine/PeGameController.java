/*
 * Picks per-package performance commands from JSON configuration and queues them to a worker
 * handler when the foreground package changes. Settings first come from a native default config,
 * loaded on a background looper 3 seconds after construction. They then come from cloud updates
 * through update(). Both feed parseUpdateConfig, which starts or stops the worker threads and
 * rebuilds mPerfApps. handleFGChangeinBG restores the previous package's commands, then applies
 * the new package's commands and perflocks. For the two packages in mAtA and mAtB, a separate path
 * is used instead: handleActivityAndLogcat applies frame rate, commands and perflocks per activity
 * pair, tracking what is live in mATNode until exitAt or restoreBoost undoes it.
 */
package com.miui.powerkeeper.perfengine;

import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.statemachine.DisplayFrameSetting;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.WhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import miui.process.ForegroundInfo;
import miui.process.IActivityChangeListener;
import miui.process.ProcessManager;
import miui.util.FeatureParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers this object as a cloud update listener and as a foreground info
 * listener, so update() and onForegroundChanged are entered from outside this class.
 */
public class PeGameController extends SchedController {
    private static final String KEY_PERFENGINE_TAG = "perf_engine";
    private static final String KEY_PERFENGINE_AD_SCHED_APPS = "new_advance_sched";
    private static final String KEY_PERFENGINE_ENABLED = "fucSwitch";
    private static final String KEY_PERFENGINE_MORE_ENABLED = "more_func_switch";
    private static final String KEY_PERFENGINE_APPS = "sched_apps";
    private static final String KEY_PERFENGINE_CMDS = "sched_cmds";
    private static final String KEY_PERFENGINE_CMDS_RELATIONS = "sched_cmds_relations";
    private static final String KEY_PERFENGINE_MORE_CMDS_RELATIONS = "more_sched_cmds_relations";
    private static final String KEY_PERFENGINE_CMDS_COLLECTIONS = "cmds_collections";
    private static final String KEY_PERFENGINE_VERSION = "version";
    private static final String KEY_PERFENGINE_NAME = "name";
    private static final String KEY_PERFENGINE_PARAM = "param";
    private static final String KEY_PERFENGINE_SMART_FPS_AT = "sFpsATT";
    private static final String KEY_PERFENGINE_SMART_FPS = "sFps";
    private static final String KEY_PERFENGINE_MTK_PERFLOCK = "mtk_perflock";
    private static final String KEY_PERF_LOCK = "perf_lock";
    private static final String KEY_NEW_PERF_LOCK = "new_perf_lock";
    private static final String KEY_PERFENGINE_SMART_FPS_WE_CHAT = "sFpsWC";
    private static final String DEFAULT_CONFIG_PREFIX = "perf_";
    private static final String DEFAULT_CONFIG_SURFIX = "_config";
    public static final String TAG = "PeGameController";

    private static final int PROFILE_MAX_BYTE = 5 * 1024 * 1024;
    /**
     * System property read by updatePowerMode; when it equals sStrHasPerformanceMode, the stricter
     * power mode rule is used.
     */
    private static final String sPerformanceModeProp = "persist.sys.power.default.powermode";
    private static final String sStrHasPerformanceMode = "enhance";
    /**
     * Splits a stored command into its '#'-separated fields; as with String.split, trailing empty
     * fields are dropped.
     */
    private static final Pattern sSplitPattern = Pattern.compile("\\#");
    /**
     * Full-match test for the first command field: optional leading slashes, then word-character
     * segments each ending in '/', then a final word, e.g. "/proc/sys/x" matches; a segment
     * holding '-' or '.' does not.
     */
    private static final Pattern sPathPattern = Pattern.compile("(\\/*\\w+\\/)+\\w+");
    /**
     * Frame rate last requested by the advanced path or restoreBoost; getBenchMarkFPS reports it,
     * and it starts at 60.
     */
    public static int sFPS = 60;
    /**
     * Gate checked first by getBenchMarkFPS; while false that method returns -1 for every package.
     */
    public static boolean sIsDevSupportSmatrtFPS = false;
    /**
     * Set from the cloud flag in parseUpdateConfig on every update; false when the key is absent.
     */
    public static volatile boolean sIsSmartFPSWeChat = false;
    /**
     * Sorted copy of the package list last passed to registerActivityChangeListener; parseApps
     * compares against it so an unchanged list does not re-register the listener.
     */
    private static List<String> mBoostPkgList = new ArrayList<>();
    /**
     * Package names returned by nativeGetAt for "A" and "B"; they select the advanced per-activity
     * path and key the frame rate calls.
     */
    public static String mAtA = "";
    public static String mAtB = "";
    private Context mContext = null;
    private String[] mPfArgs = null;
    /**
     * Maps each configured package to its PerfCmd. parseApps fills it with collection ids, and
     * parseCommands swaps those ids for command strings in place. Because it is a
     * ConcurrentHashMap, null keys are rejected, hence the containsKey helper below.
     */
    private ConcurrentHashMap<String, PerfCmd> mPerfApps = new ConcurrentHashMap<>();
    /**
     * Read by handleFGChangeinBG on every foreground change to decide whether the worker threads
     * must exist.
     */
    private volatile boolean mIsEnable = false;
    private volatile boolean mIsMoreFuncEnable = false;
    /**
     * Tracks whether the settings value is 1; together with mIsGameBoosting it decides whether the
     * more-func commands join a boost.
     */
    private volatile boolean mIsMSI = false;
    private volatile boolean mIsGameBoosting = false;
    private volatile int mVersion = 0;
    private volatile String mName = "";

    /**
     * Comma-separated "0x" hex pairs for perfLockAcquire; when both strings are empty no perflock
     * is taken or released on the normal path.
     */
    private volatile String mPerflock = "";
    private volatile String mNewPerflock = "";

    private MSValueChangeCO mContentOb;
    // Settings key holding the Mi Show install state
    private String URI_MI_SHOW = "mishow_installed";
    private String mCurrentFGPkg = "";
    /**
     * The two HandlerThreads and their handlers are created together in enablePerf and nulled
     * together in disablePerf, so a null mSchedHandler means the engine is off.
     */
    private HandlerThread mPerfWorkThread = null;
    private PeSchedHandler mSchedHandler = null;
    private HandlerThread mLogWorkThread = null;
    private PeLoghandler mLogHandler = null;

    /**
     * Maps a foreground package to a companion process name; the companion's pid gets two extra
     * commands while that package is boosted.
     */
    private HashMap<String, String> mPushBoostPkgs = new HashMap<String, String>();
    private ArrayList<String> mSmartFpsPkgs = new ArrayList<>();
    private ArrayList<String> mExitSmartFpsPkgs = new ArrayList<>();

    private boolean mIsMTKDevice = false;
    private boolean mIsCloudConfMTKPerf = false;
    /**
     * True between MtkBoost.perfByJoyose(true) and its release, so the release still happens if
     * the cloud flag turns off meanwhile.
     */
    private boolean mIsMTKboostingNow = false;
    private boolean mIsCloudConfQCOMPerf = false;

    /**
     * Version name of mAtA with dots turned into underscores, or "default"; used with the activity
     * key to look up advanced nodes and log lists.
     */
    private String mAtVer = "";
    private NewAdvanceSchedApps mAdvanceSchedApps = null;
    /**
     * Set once an advanced node has been applied; exitAt calls restoreBoost only when it is set.
     */
    private boolean mIsATAdvanceBoosting = false;
    /**
     * Snapshot of the advanced node currently in effect; handleActivityAndLogcat compares each new
     * node against it to decide which parts to redo.
     */
    private NewAtPerfNode mATNode = new NewAtPerfNode();

    /**
     * Written only by updatePowerMode; false blocks both new normal boosts and the whole advanced
     * path.
     */
    private boolean mIsPowerModePerformance = false;

    private BgHandler mBgHandler = null;
    private static native String nativeParseDevice(String device);
    private static native boolean nativeIsPowerModeDevice(String device);
    private static native String nativeGetAt(String pkg);
    private static native String nativeGetDefaultConfig(String configType);

    private String mCurrentPlatfrom = "";
    /**
     * Last two distinct activities seen, joined with the package into the advanced lookup key.
     */
    private String mPrevActivity = "";
    private String mNowActivity = "";
    private String mKey = "";
    /**
     * Package seen on the previous handleFGChangeinBG call; its commands are the ones restored on
     * the next change.
     */
    private String mPrevPkg = "";
    /**
     * True while the last activity reported by mActListener is the security center's
     * ConfirmStartActivity, which keeps the advanced boost alive across that screen.
     */
    private boolean mIsConfirmStartActivity = false;

    public PeGameController(Context context) {
        mContext = context;
        // mPerfApps is still empty and mSchedHandler still null here, so this queues nothing.
        restoreAllData();
        mAdvanceSchedApps = new NewAdvanceSchedApps(false);
        mBgHandler = new BgHandler(BackgroundThread.getHandler().getLooper());
        // Default config loading is posted 3000 ms ahead onto the shared background looper rather
        // than run inside the constructor.
        mBgHandler.sendMessageDelayed(mBgHandler.obtainMessage(BgHandler.MSG_LOAD_DEFAULT_CONFIG), 3000);
        PeCloudManager.getInstance(mContext).registerCloudUpdateListener(this);
        PerfEngineController.getInstance(mContext).registerForegroundInfoListener(this);
        mContentOb = new MSValueChangeCO();
        // The observer watches the settings key and its descendants; it only reports later
        // changes, so the current value is read right after.
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(URI_MI_SHOW), true, mContentOb);
        mIsMSI = getMiShowProperty();
        mPushBoostPkgs.put("com.tencent.mm", "com.tencent.mm:push");
        mPushBoostPkgs.put("com.sankuai.meituan.dispatch.homebrew", "com.sankuai.meituan.dispatch.homebrew:dppushservice");
        mPushBoostPkgs.put("com.dwd.rider", "com.dwd.rider:pushservice");
        // Both native lookups run before the smart-FPS list is built, since that list includes
        // their results.
        mAtA = nativeGetAt("A");
        mAtB = nativeGetAt("B");
        mSmartFpsPkgs.add("com.tencent.mm");
        mSmartFpsPkgs.add(mAtA);
        mSmartFpsPkgs.add(mAtB);
        mExitSmartFpsPkgs.add("com.miui.home");
        mExitSmartFpsPkgs.add("com.android.settings");
        mExitSmartFpsPkgs.add("key_guard");
    }

    /**
     * The flag lives in NewAdvanceSchedApps and changes only when parseUpdateConfig passes it a
     * new advance_sched object.
     */
    public boolean isAdvanceSchedEnabled() {
        return mAdvanceSchedApps.mIsEnable;
    }


    /**
     * Fills perfApps from parallel arrays: sched_apps[i] is a package and sched_cmds_relations[i]
     * is its '#'-joined list of collection ids. The optional more array gives one id per package.
     * getJSONArray throws when either required key is missing, and the catch then returns false.
     */
    private boolean parseApps(JSONObject jObjSched, ConcurrentHashMap<String, PerfCmd> perfApps) {
        try {
            final JSONArray jAryApps = jObjSched.getJSONArray(KEY_PERFENGINE_APPS);
            JSONArray jAryRelations = jObjSched.getJSONArray(KEY_PERFENGINE_CMDS_RELATIONS);
            JSONArray jAryRelationsMore = jObjSched.optJSONArray(KEY_PERFENGINE_MORE_CMDS_RELATIONS);

            // The map is cleared before validation, so an empty or mismatched config leaves no
            // packages configured at all.
            perfApps.clear();
            if (jAryApps == null || jAryApps.length() == 0
                    || jAryRelations == null || jAryRelations.length() == 0
                    || jAryApps.length() != jAryRelations.length()) {
                Log.i(TAG, "CPU sched app is empty.");
                return false;
            }

            List<String> mBoostPkgListNew = new ArrayList<>();
            for (int i = 0; i < jAryApps.length(); i++) {
                final String key = jAryApps.getString(i);
                ArrayList<String> mNormalList = new ArrayList<String>();
                // E.g. a relation "1#3" yields ids ["1","3"], which parseCommands later expands
                // from keys "sched_cmds1" and "sched_cmds3".
                String strs[] = jAryRelations.getString(i).split("#");
                for (String str : strs) {
                    mNormalList.add(str);
                }
                ArrayList<String> mMoreFuncList = new ArrayList<>();
                if (jAryRelationsMore != null) {
                    // If the more array is shorter than the apps array, getString throws here and
                    // the catch returns false with the entries added so far left in the map.
                    mMoreFuncList.add(jAryRelationsMore.getString(i));
                }
                mBoostPkgListNew.add(key);
                perfApps.put(key, new PerfCmd(mNormalList, mMoreFuncList));
            }

            // Sorting makes the comparison independent of config order, so only a real change in
            // the package set re-registers the activity listener.
            Collections.sort(mBoostPkgListNew);
            if (!mBoostPkgListNew.equals(mBoostPkgList)) {
                mBoostPkgList = new ArrayList<>(mBoostPkgListNew);
                registerActivityChangeListener(mBoostPkgListNew);
            }

            return true;
        } catch (JSONException e) {
            Log.e(TAG, "apps exception : " + e.toString());
        }
        return false;
    }

    /**
     * Returns the cmds_collections object, or null when it is missing or empty; parseUpdateConfig
     * stops on null before touching mPerfApps.
     */
    private JSONObject parseCollections(JSONObject jObjSched) {
        JSONObject jObjCmdCol = null;
        try {
            jObjCmdCol = jObjSched.getJSONObject(KEY_PERFENGINE_CMDS_COLLECTIONS);
        } catch (JSONException e) {
            Log.e(TAG, "jObjCollections exception : " + e.toString());
            return null;
        }

        if (jObjCmdCol == null || jObjCmdCol.length() == 0) {
            // No command collections configured.
            Log.i(TAG, "No commands has not been configed.");
            return null;
        }

        return jObjCmdCol;
    }

    /**
     * Rewrites each package's id lists into command strings. An id whose "sched_cmds"+id key is
     * missing drops the whole package through the iterator; ConcurrentHashMap iterators support
     * remove. Any other exception ends the loop, leaving later packages with raw ids.
     */
    private void parseCommands(JSONObject jObjCmdCol, ConcurrentHashMap<String, PerfCmd> perfApps) {
        if (perfApps.isEmpty()) {
            return;
        }

        try {
            Iterator<String> itApps = perfApps.keySet().iterator();
            nextApp:
            while (itApps.hasNext()) {
                String perfpkg = itApps.next();
                ArrayList<String> mNormalList = perfApps.get(perfpkg).mNormalList;

                ArrayList<String> mNormalList2AddCmds = new ArrayList<>();
                for (String cmd : mNormalList) {
                    final String keyCmds = KEY_PERFENGINE_CMDS + cmd;
                    JSONArray jAryCmds;
                    try {
                        jAryCmds = jObjCmdCol.getJSONArray(keyCmds);
                        final int length = jObjCmdCol.length();
                    } catch (JSONException e) {
                        Log.e(TAG, "jAryCmds exception : " + e.toString());
                        /**
                         * This element in apps don't hase related commands
                         * just remove this element and continue.
                         */
                        itApps.remove();
                        // Jumping to the next package skips the rest of this one, including its
                        // more list, since it is already removed.
                        continue nextApp;
                    }

                    final int cmdCount = jAryCmds.length();
                    String[] cmdArray = new String[cmdCount];
                    for (int ii = 0; ii < cmdCount; ii++) {
                        cmdArray[ii] = jAryCmds.getString(ii);
                    }
                    storeCommand(cmdArray, mNormalList2AddCmds);
                }
                // Replaced only after every id resolved, so a package is never left with a
                // half-built normal list.
                perfApps.get(perfpkg).mNormalList = mNormalList2AddCmds;

                ArrayList<String> mMoreList = perfApps.get(perfpkg).mMoreFuncList;
                ArrayList<String> mMoreList2AddCmds = new ArrayList<>();
                // Same lookup for the more-func ids; a missing one also removes the package even
                // though its normal list was already built.
                for (String cmd : mMoreList) {
                    final String keyCmds = KEY_PERFENGINE_CMDS + cmd;
                    JSONArray jAryCmds;
                    try {
                        jAryCmds = jObjCmdCol.getJSONArray(keyCmds);
                        final int length = jObjCmdCol.length();
                    } catch (JSONException e) {
                        Log.e(TAG, "jAryCmds exception : " + e.toString());
                        /**
                         * This element in apps don't hase related commands
                         * just remove this element and continue.
                         */
                        itApps.remove();
                        continue nextApp;
                    }

                    final int cmdCount = jAryCmds.length();
                    String[] cmdArray = new String[cmdCount];
                    for (int ii = 0; ii < cmdCount; ii++) {
                        cmdArray[ii] = jAryCmds.getString(ii);
                    }
                    storeCommand(cmdArray, mMoreList2AddCmds);
                }
                perfApps.get(perfpkg).mMoreFuncList = mMoreList2AddCmds;

            }
        } catch (JSONException e) {
            Log.e(TAG, "parseCommands JSONException : " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "parseCommands Exception : " + e.toString());
        }
    }

    /**
     * Appends each command in order, in a form that parsePerfList and parseRestoreList can read. A
     * path command must have exactly 3 fields, "path#restore#perf", and is kept as is. A non-path
     * command gets a trailing '#'. An empty command or a path with another field count returns at
     * once, dropping the rest of this array.
     */
    private void storeCommand(String mCmdWithOrigin[], ArrayList<String> mCommandList) {
        for (String command : mCmdWithOrigin) {
            if (command == null || command.equals("")) {
                Log.w(TAG, "Perf command is null.");
                return;
            }
            String cmd[] = sSplitPattern.split(command);
            if (cmd == null) {
                Log.w(TAG, "Perf command format is error.");
                return;
            }
            // E.g. "/proc/sys/x#0#1" matches and has 3 fields, so it is stored unchanged;
            // "abc#1#2" does not match and becomes "abc#1#2#", which still splits into 3 fields.
            boolean isMatch = sPathPattern.matcher(cmd[0]).matches();
            if (isMatch) {
                if (cmd.length == 3) {
                    mCommandList.add(command);
                } else {
                    Log.w(TAG, "Perf command arguments count is error.");
                    return;
                }
            } else {
                mCommandList.add(command+"#");
            }

        }
    }

    /**
     * Applies one perf_engine JSON object, from cloud or default config. Order matters: enablePerf
     * runs first so mLogHandler exists for the key log update below. A missing fucSwitch or
     * more_func_switch throws into the catch, after which parsing goes on to the param block
     * anyway. The method returns true on every path.
     */
    private boolean parseUpdateConfig(JSONObject jsonObj) {
        try {
            if (PowerLog.V) {
                PowerLog.v(TAG, "parseUpdateConfig");
            }
            mIsEnable = Boolean.parseBoolean(jsonObj.getString(KEY_PERFENGINE_ENABLED));
            if (mIsEnable) {
                enablePerf();
            }
            mIsMoreFuncEnable = Boolean.parseBoolean(jsonObj.getString(KEY_PERFENGINE_MORE_ENABLED));
            // Missing version defaults to 1 and missing name to "NAN"; both appear only in dump.
            mVersion = jsonObj.optInt(KEY_PERFENGINE_VERSION, 1);
            mName = jsonObj.optString(KEY_PERFENGINE_NAME, "NAN");

            mPerflock = jsonObj.optString(KEY_PERF_LOCK, "");
            mNewPerflock = jsonObj.optString(KEY_NEW_PERF_LOCK, "");

            sIsSmartFPSWeChat = jsonObj.optBoolean(KEY_PERFENGINE_SMART_FPS_WE_CHAT, false);

            // Either perflock string being non-empty marks the QcomBoost perflock as configured.
            if (TextUtils.isEmpty(mPerflock) && TextUtils.isEmpty(mNewPerflock)) {
                mIsCloudConfQCOMPerf = false;
            } else {
                mIsCloudConfQCOMPerf = true;
            }
            String perflockSwitch = jsonObj.optString(KEY_PERFENGINE_MTK_PERFLOCK, "false");
            mIsCloudConfMTKPerf = Boolean.parseBoolean(perflockSwitch);


            mAdvanceSchedApps.update(jsonObj.optJSONObject(KEY_PERFENGINE_AD_SCHED_APPS));
            // Refreshed before getKeyLogList because that lookup is keyed by mAtVer.
            updateATVer();
            if (mLogHandler != null) {
                mLogHandler.updateKeyLogList(mAdvanceSchedApps.getKeyLogList(mAtVer));
            }

            // Disabling returns before the param block, so mPerfApps keeps its previous contents
            // until the next enabled update.
            if (!mIsEnable) {
                disablePerf();
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "invalid update2: " + e.toString());
            e.printStackTrace();
        }

        if (PowerLog.V) {
            PowerLog.v(TAG, "perfengine mIsEnable:" + mIsEnable + " MoreFunc: " + mIsMoreFuncEnable);
        }

        // Each missing stage, whether param, collections or valid apps, ends parsing with
        // mPerfApps as far as it got.
        final JSONObject jObjParam = jsonObj.optJSONObject(KEY_PERFENGINE_PARAM);
        if (jObjParam == null) {
            return true;
        }

        final JSONObject jObjCmdCol = parseCollections(jObjParam);
        if (jObjCmdCol == null) {
            return true;
        }

        if (!parseApps(jObjParam, mPerfApps)) {
            return true;
        }

        parseCommands(jObjCmdCol, mPerfApps);
        return true;

    }

    /**
     * The first read, defaulting to -1, is only logged; the result uses default 0 and is true only
     * for the value 1.
     */
    private boolean getMiShowProperty() {
        int miShowInstalled = Settings.System.getInt(mContext.getContentResolver(), URI_MI_SHOW, -1);
        if (PowerLog.V) {
            PowerLog.v(TAG, "getMSProperty: " + miShowInstalled);
        }
        return Settings.System.getInt(mContext.getContentResolver(), URI_MI_SHOW, 0) == 1;
    }

    /**
     * Applies the advanced config for the current activity pair of mAtA or mAtB. It returns at
     * once unless performance mode and advance sched are both on. Each call looks up a node by
     * version and key; on a new node it undoes parts of the old one that differ and applies the
     * new parts. The 500 ms sleep blocks the calling thread.
     */
    public void handleActivityAndLogcat(String activity, String pkg) {
        if (!mIsPowerModePerformance) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "handleActivityAndLogcat !mIsPowermodePerformance return");
            }
            return;
        }
        if (!isAdvanceSchedEnabled()) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "handleActivityAndLogcat !isAdvanceSchedEnabled() return");
            }
            return;
        }

        // The history shifts only on a new, non-empty activity, so a repeated activity keeps the
        // same previous activity in the key.
        if (!TextUtils.isEmpty(activity)) {
            if (!mNowActivity.equals(activity)) {
                mPrevActivity = mNowActivity;
                mNowActivity = activity;
            }
        }
        String activitiesAndPkg = mPrevActivity + "#" + mNowActivity + "#" + pkg;
        // E.g. previous "a.B", now "a.C", package "a" gives key "a_B#a_C#a".
        String key = activitiesAndPkg.replaceAll("\\.", "_");

        final NewAtPerfNode node = mAdvanceSchedApps.getAtPerfNode(mAtVer, key);
        if (node != null) {
            boolean isFpsChanged = false;
            boolean isCMDChanged = false;
            boolean isQPerflockChanged = false;
            boolean isMPerflockChanged = false;

            // Starts the log checker only when it is not already running.
            if (mLogHandler != null && !mLogHandler.isLogChecking()) {
                mLogHandler.sendEmptyMessage(0);
            }

            int nowFPS = -1;

            mIsATAdvanceBoosting = true;
            // When the key matches the applied node, no change flags are set; the node is copied
            // again and nothing is reapplied.
            if (!node.mKey.equals(mATNode.mKey)) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleActivityAndLogcat old node:" + mATNode.dump());
                }
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleActivityAndLogcat new node:" + node.dump());
                }

                if (!TextUtils.isEmpty(mATNode.mKey)) {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "handleActivityAndLogcat mATNode.mKey is not empty\uff0c try restore===");
                    }
                }

                // The frame rate is redone if it differs from the old node or from the rate the
                // display actually has now.
                if (node.mFPS != mATNode.mFPS ||
                        node.mFPS != DisplayFrameSetting.getDFSInstance().getCurrentFps()) {
                    isFpsChanged = true;
                }
                // Old node commands are queued for restore before the new ones are queued further
                // down.
                if (node.mCMDID != mATNode.mCMDID) {
                    restoreData(mATNode.mStrAdPerfCmdlist);
                    isCMDChanged = true;
                }

                // Only the platform's own perflock is compared and released; the other platform's
                // id is ignored.
                if (mIsMTKDevice) {
                    if (node.mMPerflockID != mATNode.mMPerflockID) {
                        MtkBoost.perfByJoyose(mContext, false);
                        isMPerflockChanged = true;
                    }
                } else {
                    if (node.mQPerflockID != mATNode.mQPerflockID) {
                        QcomBoost.getInstance().perfLockRelease();
                        isQPerflockChanged = true;
                    }
                }
                if (isCMDChanged || isMPerflockChanged || isQPerflockChanged) {
                    try {
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "handleActivityAndLogcat sleep 500ms");
                        }
                        Thread.sleep(500);

                    } catch (InterruptedException e) {

                    }
                }
            }

            // Copied only after all comparisons, which need the old node's values.
            mATNode.copy(node);
            if (isFpsChanged) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleActivityAndLogcat fps ----change");
                }
                final int fpsl = node.mFPS;
                sFPS = fpsl;
                // The rate is requested only when the display is not already at it; sFPS is
                // updated either way.
                if (DisplayFrameSetting.getDFSInstance().getCurrentFps() != fpsl) {
                    DisplayFrameSetting.setFpsAync(mAtA, fpsl);
                } else {
                    if (PowerLog.V) {
                        nowFPS = DisplayFrameSetting.getDFSInstance().getCurrentFps();
                        PowerLog.v(TAG, "handleActivityAndLogcat current FPS already getCurrentFps == node.fps:"
                                + nowFPS);
                    }
                }
            }
            if (isCMDChanged) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleActivityAndLogcat CMD ----change");
                }
                perfData(node.mStrAdPerfCmdlist);
            }

            if (isQPerflockChanged) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleActivityAndLogcat QPerflock ----change");
                }
                final String cmd = node.mStrQPerflockCmd;
                // An empty command leaves the perflock released above without a new one.
                if (!mIsMTKDevice && !TextUtils.isEmpty(cmd)) {
                    callQcomPerflock(cmd);
                }
            }

            if (isMPerflockChanged) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleActivityAndLogcat MPerflock ----change");
                }
                final String cmd = node.mStrMPerflockCmd;
                if (mIsMTKDevice && !TextUtils.isEmpty(cmd)) {
                    MtkBoost.perfByJoyose(mContext, cmd);
                }
            }

        } else {
            if (PowerLog.V) {
                PowerLog.v(TAG, "handleActivityAndLogcat get node null");
            }
        }
    }


    /**
     * Handles a foreground package change on the caller's thread. The worker threads are
     * re-ensured from mIsEnable on each call. Advanced packages are routed by enter/exit
     * transitions. Otherwise the previous package's commands and perflocks are restored, and the
     * new package's are applied if performance mode is on.
     */
    public void handleFGChangeinBG(final String realForegroundPkg) {
        if (mIsEnable) {
            enablePerf();
        } else {
            disablePerf();
            return;
        }

        // An empty package restores every configured command and returns without updating
        // mPrevPkg.
        if (TextUtils.isEmpty(realForegroundPkg)) {
            restoreAllData();
            return;
        }

        mIsGameBoosting = PerfUtils.isGameBoosting(mContext);
        if (PowerLog.V) {
            PowerLog.v(TAG, "handleFGChangeinBG foreground:" + realForegroundPkg
                    + ", isGameBoosting:" + mIsGameBoosting);
        }

        // mPrevPkg is updated before any later return, so the next call always compares with this
        // package.
        final String prevPkg = mPrevPkg;
        mPrevPkg = realForegroundPkg;

        boolean wasAtPkg = prevPkg.equals(mAtA) || prevPkg.equals(mAtB);
        boolean currentAtPkg = realForegroundPkg.equals(mAtA) || realForegroundPkg.equals(mAtB);

        // Transitions between advanced and other packages return here and skip the normal path,
        // even if the package is also in mPerfApps; only a change between two non-advanced
        // packages falls through.
        if (mIsPowerModePerformance && isAdvanceSchedEnabled()) {
            if (wasAtPkg && !currentAtPkg) {
                // Leaving an advanced package for the security center confirm screen keeps the
                // advanced boost in place.
                if (mIsConfirmStartActivity) {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "handleFGChangeinBG mIsPerfEngine2 still at, ConfirmStartActivity true");
                    }
                    return;
                }

                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleFGChangeinBG mIsPerfEngine2 exit at");
                }
                exitAt();
                return;
            } else if (!wasAtPkg && currentAtPkg) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleFGChangeinBG mIsPerfEngine2 enter at");
                }
                // Entering only refreshes the version; the boost itself is applied later by
                // handleActivityAndLogcat.
                enterAt();
                return;
            } else if (wasAtPkg && currentAtPkg) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleFGChangeinBG mIsPerfEngine2 still at");
                }
                return;
            } else {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "handleFGChangeinBG mIsPerfEngine2 not at");
                }
            }
        }


        if (containsKey(prevPkg, mPerfApps) || containsKey(realForegroundPkg, mPerfApps)) {
        } else {
            if (PowerLog.V) {
                PowerLog.v(TAG, "Prev and current not in perfApps ret");
            }
            return;
        }

        if (prevPkg.equals(realForegroundPkg)) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "Prev proc equals current foreground proc. ret");
            }
            return;
        }

        // mPerfCMDList is the list built when the previous package was boosted; it is null if that
        // package was never boosted.
        if (containsKey(prevPkg, mPerfApps)) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "restore:" + prevPkg);
            }
            ArrayList<String> mRestoreList = new ArrayList<String>();
            if (mPerfApps.get(prevPkg).mPerfCMDList != null) {
                mRestoreList = mPerfApps.get(prevPkg).mPerfCMDList;
                restoreData(mRestoreList);

            }

            if (TextUtils.isEmpty(mPerflock) && TextUtils.isEmpty(mNewPerflock)) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "mPerflock empty, not call qcom perfLockRelease");
                }
            } else {
                QcomBoost.getInstance().perfLockRelease();
            }

            if (mIsMTKDevice) {
                // mIsMTKboostingNow makes sure a boost started under an earlier config is still
                // released.
                if (mIsCloudConfMTKPerf || mIsMTKboostingNow) {
                    PowerLog.v(TAG, "handleFGChangeinBG mIsCloudConfMTKPerf == true");
                    MtkBoost.perfByJoyose(mContext, false);
                    mIsMTKboostingNow = false;
                } else if (PowerLog.V) {
                    PowerLog.v(TAG, "handleFGChangeinBG mIsCloudConfMTKPerf == false");
                }
            } else if (PowerLog.V) {
                PowerLog.v(TAG, "handleFGChangeinBG not MTK device");
            }

        }

        // Restoration above already ran, so outside performance mode the new package is simply
        // left without a boost.
        if (!mIsPowerModePerformance) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "handleFGChangeinBG foreground:" + realForegroundPkg
                        + ", !mIsPowermodePerformance, not boost, return");
            }
            return;
        }


        if (containsKey(realForegroundPkg, mPerfApps)) {//Foreground mPerfApps need boost
            if (PowerLog.V) {
                PowerLog.v(TAG, "perf:" + realForegroundPkg);
            }
            ArrayList<String> perfCMDsNew = new ArrayList<>();
            // A clone keeps the more-func additions from growing mNormalList on each switch.
            mPerfApps.get(realForegroundPkg).mPerfCMDList =
                    (ArrayList<String>) mPerfApps.get(realForegroundPkg).mNormalList.clone();
            // More-func commands are added only when they are enabled and the settings flag or
            // game boosting is on.
            if (mIsMoreFuncEnable && (mIsMSI || mIsGameBoosting)) {
                mPerfApps.get(realForegroundPkg).mPerfCMDList.addAll(mPerfApps.get(realForegroundPkg).mMoreFuncList);
            }

            // Working on a second clone keeps the pid-specific push commands out of mPerfCMDList,
            // so they are never sent for restore.
            perfCMDsNew = (ArrayList<String>) mPerfApps.get(realForegroundPkg).mPerfCMDList.clone();
            if (mPushBoostPkgs.get(realForegroundPkg) != null) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "mPushBoostPkgs has:" + realForegroundPkg);
                }
                String pkgName = mPushBoostPkgs.get(realForegroundPkg);
                String pid = PerfUtils.getPerfPid(mContext, pkgName);
                if (PowerLog.V) {
                    PowerLog.v(TAG, "MSG_FG_CHANGE pushProc pid:" + pid);
                }
                // The three-field form lets parsePerfList produce "path#pid"; an empty pid leaves
                // only 2 fields after split, and the command is dropped.
                String topapp = "/dev/stune/top-app/cgroup.procs#9999999#" + pid + "#";
                String topcpu = "/dev/cpuset/top-app/cgroup.procs#9999999#" + pid + "#";
                perfCMDsNew.add(topapp);
                perfCMDsNew.add(topcpu);
            } else {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "mPushBoostPkgs not has:" + realForegroundPkg);
                }
            }

            if (TextUtils.isEmpty(mPerflock) && TextUtils.isEmpty(mNewPerflock)) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "mPerflock empty, not call callPerflock");
                }
            } else {
                // Takes the combined perflock from both strings.
                callQcomPerflock();
            }

            perfData(perfCMDsNew);
            if (mIsMTKDevice) {
                if (mIsCloudConfMTKPerf) {
                    PowerLog.v(TAG, "handleFGChangeinBG mIsCloudConfMTKPerf == true");
                    // Marks the boost as active so the next change away releases it.
                    MtkBoost.perfByJoyose(mContext, true);
                    mIsMTKboostingNow = true;
                } else if (PowerLog.V) {
                    PowerLog.v(TAG, "handleFGChangeinBG mIsCloudConfMTKPerf == false");
                }
            } else if (PowerLog.V) {
                PowerLog.v(TAG, "handleFGChangeinBG not MTK device");
            }
        }
    }


    /**
     * The four forwarding methods read mSchedHandler once into a local, so the null check and the
     * call use the same reference even if disablePerf clears the field meanwhile.
     */
    public void onScreenToggle(int screenOn) {
        PeSchedHandler schedHandler = mSchedHandler;
        if (schedHandler != null) {
            schedHandler.appendScreenToggle(screenOn);
        }
    }

    public void onAMResumeActivity(ComponentName className) {
        PeSchedHandler schedHandler = mSchedHandler;
        if (schedHandler != null) {
            schedHandler.appendAMResumeActivity(className);
        }
    }

    public void onAMCreateActivity(ComponentName className) {
        PeSchedHandler schedHandler = mSchedHandler;
        if (schedHandler != null) {
            schedHandler.appendAMCreateActivity(className);
        }
    }

    public void onAMRestartActivity(ComponentName className) {
        PeSchedHandler schedHandler = mSchedHandler;
        if (schedHandler != null) {
            schedHandler.appendAMRestartActivity(className);
        }
    }

    /**
     * A null info leaves the last known package in place.
     */
    @Override
    public void onForegroundChanged(ForegroundInfo fgInfo) {
        if (PowerLog.V) {
            PowerLog.v(TAG, "onForegroundChanged");
        }
        if (fgInfo != null) {
            mCurrentFGPkg = fgInfo.mForegroundPackageName;
        }
    }

    /**
     * Registered only for the package list from parseApps; it forwards each activity change to the
     * worker and updates mIsConfirmStartActivity.
     */
    private IActivityChangeListener.Stub mActListener = new IActivityChangeListener.Stub() {
        public void onActivityChanged(ComponentName preName, ComponentName curName) {
            String curPackageName = curName.getPackageName();
            String ActivityName = curName.getClassName();
            mSchedHandler.appendForgroundActivityChange(curPackageName, ActivityName);
            // Both the activity class and its package must match exactly for the flag to be set.
            mIsConfirmStartActivity = "com.miui.wakepath.ui.ConfirmStartActivity".equals(ActivityName)
                    && "com.miui.securitycenter".equals(curPackageName);
            if (PowerLog.V) {
                PowerLog.v(TAG, "onActivityChanged, curPackageName:" + curPackageName
                        + ", activity:" + ActivityName + ", mIsConfirmStartActivity:" + mIsConfirmStartActivity);
            }
        }
    };

    public String getPackageNameByPid(int pid) {
        return WhetstoneActivityManager.getPackageNamebyPid(pid);
    }

    /**
     * Turns each stored command into "path#perfValue" before queuing; does nothing while the
     * engine is off.
     */
    private void perfData(ArrayList<String> cmdsPfIn) {
        PeSchedHandler schedHandler = mSchedHandler;
        if (schedHandler != null) {
            schedHandler.appendPerfCommands(parsePerfList(cmdsPfIn));
        }
    }

    private void enterAt() {
        if (PowerLog.V) {
            PowerLog.v(TAG, "enterAt");
        }
        updateATVer();
    }

    /**
     * Stops log checking, and undoes the advanced boost only if one was applied.
     */
    private void exitAt() {
        if (PowerLog.V) {
            PowerLog.v(TAG, "exitAt");
        }
        PeLoghandler logHandler = mLogHandler;
        if (logHandler != null) {
            logHandler.stopLog();
        }
        if (mIsATAdvanceBoosting) {
            restoreBoost();
            mIsATAdvanceBoosting = false;
        }

    }

    /**
     * E.g. version "7.1.2" becomes "7_1_2" and an empty version becomes "default"; a non-empty
     * version without a dot leaves mAtVer unchanged.
     */
    private void updateATVer() {
        String atVer = Utils.getVersionName(mContext, mAtA);
        if (PowerLog.V) {
            PowerLog.v(TAG, "updateATVer atVer:" + atVer);
        }
        if (atVer.contains(".")) {
            atVer = atVer.replaceAll("\\.", "_");
            mAtVer = atVer;
        } else if (TextUtils.isEmpty(atVer)) {
            atVer = "default";
            mAtVer = atVer;
        }
        if (PowerLog.V) {
            PowerLog.v(TAG, "updateATVer ver:" + mAtVer);
        }
    }

    /**
     * Puts everything an advanced node changed back. The frame rate returns to the user's setting,
     * the node commands are restored, and the platform perflock is released. The node is then
     * reset, so the next handleActivityAndLogcat call sees a key change and reapplies in full.
     */
    private void restoreBoost() {
        int fpsl = DisplayFrameSetting.getDFSInstance().getmUserFps();
        NewAtPerfNode nodeRestore = mATNode;
        if (PowerLog.V) {
            PowerLog.v(TAG, "restoreBoost mATNode:" + mATNode.dump() + ", fps:" + fpsl);
        }
        ArrayList<String> cmds = nodeRestore.mStrAdPerfCmdlist;

        if (DisplayFrameSetting.getDFSInstance().getCurrentFps() != fpsl) {
            sFPS = fpsl;
            DisplayFrameSetting.setFpsAync(mAtA, fpsl);
        }
        restoreData(cmds);

        if (mIsMTKDevice) {
            MtkBoost.perfByJoyose(mContext, false);
        } else {
            QcomBoost.getInstance().perfLockRelease();
        }
        mATNode.reset();
    }

    private void restoreData(ArrayList<String> cmds) {
        PeSchedHandler schedHandler = mSchedHandler;
        if (schedHandler != null) {
            schedHandler.appendRestoreCommands(parseRestoreList(cmds));
        }
    }

    /**
     * Walks the list backwards so the last applied command is restored first. E.g. "/proc/x#0#1"
     * becomes "/proc/x#0"; entries without exactly 3 fields are skipped.
     */
    private ArrayList<String> parseRestoreList(ArrayList<String> cmds) {
        ArrayList<String> restoreCmd = new ArrayList<String>();
        for (int i = cmds.size() - 1; i >= 0; i--) {
            String cmd = cmds.get(i);
            String c[] = cmd.split("#");
            if (c != null && c.length == 3) {
                restoreCmd.add(c[0] + "#" + c[1]);
            }
        }
        return restoreCmd;
    }

    /**
     * Keeps the path and third field, e.g. "/proc/x#0#1" becomes "/proc/x#1"; entries without
     * exactly 3 fields are skipped.
     */
    private ArrayList<String> parsePerfList(ArrayList<String> cmds) {
        ArrayList<String> restoreCmd = new ArrayList<String>();
        for (String cmd : cmds) {
            String c[] = cmd.split("#");
            if (c != null && c.length == 3) {
                restoreCmd.add(c[0] + "#" + c[2]);
            }
        }
        return restoreCmd;
    }

    /**
     * The cloud JSON carries perf_engine as a string, which is parsed a second time into an
     * object. An empty value returns before the power mode refresh; a parse failure is logged and
     * the refresh still runs. The result is true on every path.
     */
    @Override
    public boolean update(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            String schedStr = jsonObj.optString(KEY_PERFENGINE_TAG);
            if (TextUtils.isEmpty(schedStr)) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "update KEY_PERFENGINE_TAG is empty, return");
                }
                return true;
            }
            parseUpdateConfig(new JSONObject(schedStr));
            Log.i(TAG, "parse cl conf sussess");
        } catch (Exception e) {
            Log.e(TAG, "invalid update1: " + e.toString());
            e.printStackTrace();
        }
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            updatePowerMode(eventsAggregator.getPowerMode());
        }
        return true;
    }


    public boolean isPerfEngineBoost(String packageName) {
        return mPerfApps.containsKey(packageName);
    }

    /**
     * Returns sFPS only when smart FPS is supported, performance mode is on, the package is mAtA
     * or mAtB, and advance sched is enabled; otherwise -1.
     */
    public int getBenchMarkFPS(String pkgName) {
        if (sIsDevSupportSmatrtFPS && mIsPowerModePerformance &&
                (pkgName.equals(mAtA) || pkgName.equals(mAtB))) {
            if (isAdvanceSchedEnabled()) {
                int fps = sFPS;
                if (PowerLog.V) {
                    PowerLog.v(TAG, "getBenchMarkFPS at cloud config smart FPS on:" + sFPS);
                }
                return fps;
            } else {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "getBenchMarkFPS at cloud config smart FPS off");
                }
            }
        }
        return -1;
    }


    public String getFGPkg() {
        return mCurrentFGPkg;
    }

    public boolean isPowerModePerformance() {
        return mIsPowerModePerformance;
    }

    /**
     * Unregistering first keeps a single registration covering only the new package list.
     */
    private void registerActivityChangeListener(List<String> packageName) {
        ProcessManager.unregisterActivityChanageListener(mActListener);
        ProcessManager.registerActivityChangeListener(packageName, null, mActListener);
    }


    /**
     * Guards against null because ConcurrentHashMap.containsKey throws NullPointerException on a
     * null key.
     */
    private boolean containsKey(final String keyStr, final ConcurrentHashMap<String,
            PerfCmd> perfApps) {
        if (keyStr == null) {
            return false;
        }
        return perfApps.containsKey(keyStr);
    }

    /**
     * Queues the restore form of every configured command of every package, including more-func
     * commands.
     */
    private void restoreAllData() {
        Iterator<String> itApps = mPerfApps.keySet().iterator();
        while (itApps.hasNext()) {
            String perfApp = itApps.next();
            if (perfApp != null && !perfApp.isEmpty()) {
                ArrayList<String> listAll = new ArrayList<String>(mPerfApps.get(perfApp).mNormalList);
                listAll.addAll(mPerfApps.get(perfApp).mMoreFuncList);
                restoreData(listAll);
            }
        }
    }

    /**
     * Synchronized and idempotent: threads are built only when none exist. The sched handler is
     * created first because the log handler is given it, and it then receives power mode changes.
     */
    private synchronized void enablePerf() {
        if (mPerfWorkThread == null) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "enablePerf3");
            }

            mPerfWorkThread = new HandlerThread("perfwork");
            mPerfWorkThread.start();
            mSchedHandler = new PeSchedHandler(mPerfWorkThread.getLooper(), this, mContext);

            mLogWorkThread = new HandlerThread("perfLog");
            mLogWorkThread.start();
            mLogHandler = new PeLoghandler(mLogWorkThread.getLooper(), this, mContext, mSchedHandler);

            EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
            if (eventsAggregator != null) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "enablePerf registerPowerModeListener success");
                }
                eventsAggregator.registerPowerModeListener(mSchedHandler);
            } else {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "enablePerf registerPowerModeListener fail");
                }
            }
        }
    }

    /**
     * Synchronized with enablePerf. quitSafely lets already due messages finish before each looper
     * stops. Clearing the handlers turns the forwarding methods into no-ops.
     */
    private synchronized void disablePerf() {
        if (mPerfWorkThread != null) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "disablePerf");
            }
            EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
            if (eventsAggregator != null) {
                eventsAggregator.unregisterPowerModeListener(mSchedHandler);
            }

            mPerfWorkThread.quitSafely();
            mPerfWorkThread = null;
            mSchedHandler = null;

            mLogWorkThread.quitSafely();
            mLogWorkThread = null;
            mLogHandler = null;

            if (mActListener != null) {
                ProcessManager.unregisterActivityChanageListener(mActListener);
            }
        }
    }

    /**
     * With the property equal to "enhance" only powerMode 1 counts as performance; otherwise any
     * value up to 2 does. E.g. powerMode 2 gives false in the first case and true in the second.
     */
    public void updatePowerMode(int powerMode) {
        String currentMode = SystemProperties.get(sPerformanceModeProp, "");
        if (currentMode.equals(sStrHasPerformanceMode)) {
            if (powerMode == 1) {
                mIsPowerModePerformance = true;
            } else {
                mIsPowerModePerformance = false;
            }
        } else {
            if (powerMode <= 2) {
                mIsPowerModePerformance = true;
            } else {
                mIsPowerModePerformance = false;
            }
        }
        PowerLog.i(TAG, "updatePowerMode currentMode:" + currentMode + ", powerMode:" + powerMode
                + ", powerM:" + mIsPowerModePerformance);
    }

    /**
     * An empty native device result means no default config is applied. mIsMTKDevice is set only
     * after that config has been parsed.
     */
    private void loadDefaultConfig() {
        mCurrentPlatfrom = nativeParseDevice(getDeviceName());
        if (PowerLog.V) {
            PowerLog.v(TAG, "nativeParseDevice:" + mCurrentPlatfrom);
        }
        if (TextUtils.isEmpty(mCurrentPlatfrom)) {
            Log.i(TAG, "device not support default config");
        } else {
            try {
                initDefaultConfig();
                Log.i(TAG, "parse default " + mCurrentPlatfrom + " config sussess");
            } catch (Exception e) {
                Log.w(TAG, "parse default " + mCurrentPlatfrom + " config unsussessful :" + e.toString());
            }
        }
        mIsMTKDevice = FeatureParser.getBoolean("is_mediatek", false);
    }

    /**
     * Unlike the cloud path, the native default JSON holds perf_engine as an object, not a string.
     */
    private void initDefaultConfig() {
        try {
            if (TextUtils.isEmpty(mCurrentPlatfrom)) {
                return;
            }
            String jsonString = nativeGetDefaultConfig(mCurrentPlatfrom);
            if (TextUtils.isEmpty(jsonString)) {
                Log.e(TAG, "initDefaultConfig data is empty, return");
                return;
            }
            JSONObject jsonObj = new JSONObject(jsonString);
            if (PowerLog.V) {
                PowerLog.v(TAG, "initDefaultConfig json:" + jsonObj);
            }
            JSONObject schedJson = jsonObj.optJSONObject(KEY_PERFENGINE_TAG);
            if (null == schedJson) {
                Log.e(TAG, "initDefaultConfig ull == schedJson return");
                return;
            }
            parseUpdateConfig(schedJson);
        } catch (Exception e) {
            Log.e(TAG, "initDefaultConfig IOException e:" + e.getMessage());
        }
    }

    /**
     * Joins both perflock strings with a comma when both are set, otherwise uses the one that is
     * set. E.g. "0x41,0x2" plus "0x3,0x4" gives 4 values [65,2,3,4], acquired for QcomBoost.HOUR.
     */
    private void callQcomPerflock() {
        String cmd = "";
        if (!TextUtils.isEmpty(mPerflock) && !TextUtils.isEmpty(mNewPerflock)) {
            cmd = mPerflock + "," + mNewPerflock;
        } else if (TextUtils.isEmpty(mPerflock) && !TextUtils.isEmpty(mNewPerflock)) {
            cmd = mNewPerflock;
        } else if (!TextUtils.isEmpty(mPerflock) && TextUtils.isEmpty(mNewPerflock)) {
            cmd = mPerflock;
        }
        // Only the first value is checked for the "0x" prefix. Each value has its first two
        // characters dropped, then is read as hex.
        if (cmd.startsWith("0x")) {
            String stripped = cmd.replaceAll(" ", "");
            stripped = stripped.replaceAll("#", "");
            String cmds[] = stripped.split(",");
            int cmdCount = cmds.length;
            // Values must come in pairs; an odd count acquires nothing.
            if (cmdCount % 2 != 0) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "callPerflock error cmd:" + cmd + ", return");
                }
                return;
            } else {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "callPerflock good cmd:" + cmd);
                }
            }

            try {
                int args[] = new int[cmdCount];
                int id = 0;
                for (String c : cmds) {
                    // A value above 0x7FFFFFFF or holding a non-hex character throws
                    // NumberFormatException, and then nothing is acquired.
                    args[id] = Integer.parseInt(c.substring(2, c.length()), 16);
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "callPerflock args:" + args[id]);
                    }
                    id++;
                }
                QcomBoost.getInstance().perfLockAcquire(QcomBoost.HOUR, args);
            } catch (NumberFormatException e) {
                Log.e(TAG, "callPerflock NumberFormatException ex:" + e.getMessage());
            }
        } else {
            if (PowerLog.V) {
                PowerLog.v(TAG, "callPerflock error cmd:" + cmd + ", return");
            }
        }
    }

    /**
     * Same parsing as the no-argument form, but for one command from an advanced node; an empty
     * command returns at once.
     */
    private void callQcomPerflock(String cmd) {
        if (TextUtils.isEmpty(cmd)) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "callQcomPerflock cmd is empty return");
            }
            return;
        }
        if (cmd.startsWith("0x")) {
            String stripped = cmd.replaceAll(" ", "");
            stripped = stripped.replaceAll("#", "");
            String cmds[] = stripped.split(",");
            int cmdCount = cmds.length;
            if (cmdCount % 2 != 0) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "callQcomPerflock error cmd:" + cmd + ", return");
                }
                return;
            } else {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "callQcomPerflock good cmd:" + cmd);
                }
            }

            try {
                int args[] = new int[cmdCount];
                int id = 0;
                for (String c : cmds) {
                    args[id] = Integer.parseInt(c.substring(2, c.length()), 16);
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "callQcomPerflock args:" + args[id]);
                    }
                    id++;
                }
                QcomBoost.getInstance().perfLockAcquire(QcomBoost.HOUR, args);
            } catch (NumberFormatException e) {
                Log.e(TAG, "callQcomPerflock NumberFormatException ex:" + e.getMessage());
            }
        } else {
            if (PowerLog.V) {
                PowerLog.v(TAG, "callQcomPerflock error cmd:" + cmd + ", return");
            }
        }
    }

    /**
     * Each command is parsed and acquired on its own, so one bad entry does not stop the rest.
     */
    private void callQcomPerflock(ArrayList<String> cmds) {
        if (PowerLog.V) {
            PowerLog.v(TAG, "callQcomPerflock cmds");
        }
        for (String cmd : cmds) {
            callQcomPerflock(cmd);
        }
    }

    /**
     * Prints config flags under short labels; the log lines appear only while the engine is on.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("SCHED CONFIGURATION:");
        writer.println("============================================== ");
        writer.println("ver:" + mVersion);
        writer.println("name:" + mName);
        writer.println("normal:" + mIsEnable);
        writer.println("more:" + mIsMoreFuncEnable);
        writer.println("MShow:" + mIsMSI);
        writer.println("GB:" + mIsGameBoosting);
        writer.println("M:" + mIsCloudConfMTKPerf);
        writer.println("Q:" + mIsCloudConfQCOMPerf);
        writer.println("devSpt:" + sIsDevSupportSmatrtFPS);
        writer.println("smtF:" + sFPS);
        writer.println("smtWC:" + sIsSmartFPSWeChat);

        writer.println("AdSched:" + isAdvanceSchedEnabled());
        writer.println("powerM:" + mIsPowerModePerformance);
        if (mLogHandler != null) {
            writer.println("------ ");
            writer.println("L_Cloud:" + mLogHandler.isLogNeedCheck());
            writer.println("L_Status:" + mLogHandler.isLogChecking());
        }

        writer.println("============================================== ");

    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the controller, so
     * onChange runs there.
     */
    class MSValueChangeCO extends ContentObserver {

        public MSValueChangeCO() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any value other than 1, including a missing key read as -1, clears the flag.
            int msi = Settings.System.getInt(mContext.getContentResolver(), URI_MI_SHOW, -1);
            mIsMSI = msi == 1;
            if (PowerLog.V) {
                PowerLog.v(TAG, "onChange MSProperty: " + msi);
            }
        }
    }

    /**
     * Runs on the shared background looper given in the constructor.
     */
    class BgHandler extends Handler {
        private static final int MSG_LOAD_DEFAULT_CONFIG = 123;
        public BgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "BgHandler, handleMessage msg.what:" + msg.what);
            }
            switch (msg.what) {
                case MSG_LOAD_DEFAULT_CONFIG:
                    // The default config is applied first, and the cloud update is requested after
                    // it, so cloud settings parsed later take precedence. The power mode is then
                    // read so mIsPowerModePerformance starts out correct.
                    loadDefaultConfig();
                    PerfEngineManager instance = PerfEngineManager.getInstance();
                    if (null != instance && null != instance.getPeCloudManager()) {
                        instance.getPeCloudManager().updateCloudConfig();
                    }
                    EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
                    if (eventsAggregator != null) {
                        updatePowerMode(eventsAggregator.getPowerMode());
                    }
                    break;
            }
        }
    }
}
