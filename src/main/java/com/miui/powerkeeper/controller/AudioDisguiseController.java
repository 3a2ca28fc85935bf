/*
 * Pauses audio tracks, or kills processes, of apps that keep audio sessions open in the
 * background, and resumes the paused tracks when the app returns to the foreground or, after
 * message -7, shows a window. All work runs as messages on a handler bound to the power keeper
 * thread. Init and cloud-update messages re-read the JSON config, which sets the periods, the
 * whitelist and which of two policies is active, and enables or disables the controller.
 * Audio-disguise messages feed either the old per-pid timestamp policy, which kills, or the new
 * policy, which pauses and records session ids per uid and pid. Foreground changes, message -7 and
 * uid removal then resume tracks or drop the recorded state.
 */
package com.miui.powerkeeper.controller;

import android.annotation.RequiresApi;
import android.content.Context;
import android.media.AudioSystem;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseLongArray;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.active.ActiveController;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.millet.MilletUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.ReflectionUtils;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import component.ComponentLocator;

import power.PowerComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import miui.process.ProcessConfig;
import miui.process.ProcessManager;
import miui.process.RunningProcessInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three state maps are only created in onEnable, so the paths that read them check them, or
 * have their callers check them, for null first.
 */
public class AudioDisguiseController extends Controller {
    private static final String TAG = "PowerKeeper.Audio";
    /**
     * Used as both the screen-on and screen-off period, in milliseconds, when the config omits
     * screen_on_period or screen_off_period.
     */
    private static final int DEFAULT_APP_BACKGROUND_TIME = 6000;
    /**
     * Posted once from the constructor so the first config read runs on the handler thread rather
     * than in the caller.
     */
    private static final int MSG_INIT = 1;

    /**
     * Last config string handed to parseJson; parseFromDb compares against it to skip an unchanged
     * config. It is static, so it is shared by every instance, and setting it to null forces the
     * next parseFromDb to reparse.
     */
    private static String mAudioActiveConfig;
    /**
     * Filled lazily by getWindowManagerService and reused afterwards.
     */
    private IWindowManager mWindowManager;

    /*
    mUidDisguiseState  UID -> (pid -> TimeStamp) mapping
    mUidSessionIdDisguiseState UID -> (pid -> list of paused session ids) mapping
    mUidTimeDisguiseState UID -> (pid -> TimeStamp) mapping
     */
    private SparseArray<SparseLongArray> mUidDisguiseState;
    /**
     * Written only by the new policy: the session ids paused per pid, kept so resumeAudioTracks
     * can resume exactly those sessions later.
     */
    private SparseArray<SparseArray<ArrayList<Integer>>> mUidSessionIdDisguiseState;
    /**
     * New-policy timestamps keyed by pid under each uid; a missing pid reads as 0, which the new
     * policy treats as not yet seen.
     */
    private SparseArray<SparseLongArray> mUidTimeDisguiseState;

    //cloud controlled parameters
    private JSONArray mWhiteAppList;
    /**
     * How long, in milliseconds, both policies wait after the stored timestamp before acting while
     * the screen is on.
     */
    private long mScreenOnPeriod; //ms
    /**
     * The old policy's wait while the screen is off; the new policy computes it too, but with the
     * screen off its condition passes regardless of elapsed time.
     */
    private long mScreenOffPeriod; //ms
    /**
     * Chooses which updateUidAudioDisguise overload handles an event, and which maps the
     * foreground, -7 and uid-removal paths touch.
     */
    private boolean mIsNewAudioActiveControl = true;
    /**
     * When set, the new policy first tries killApp and only pauses tracks if that returns false.
     */
    private boolean mIsKillAppControl = false;

    private CloudObserver mCloudObserver = CloudObserver.getInstance();

    /**
     * Screen-on and user-present events are registered here for the controller's whole life, while
     * foreground and audio-disguise events are only registered in onEnable.
     */
    public AudioDisguiseController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager);
        registerCloudObserver();
        mHandler = new MyHandler(this, PowerKeeperManager.getThread().getLooper());
        mHandler.sendEmptyMessage(MSG_INIT);

        EventsAggregator aggregator = mPowerKeeperManager.getEventsAggregator();
        aggregator.registerForScreenOn(mHandler, null);
        aggregator.registerForUserPresent(mHandler, null);
    }

    /**
     * Static accessors over the shared config string, used from the anonymous cloud callback.
     */
    static void setAudioActiveConfig(String string) {
        mAudioActiveConfig = string;
    }

    static String getAudioActiveConfig() {
        return mAudioActiveConfig;
    }

    /**
     * Lets the static-context callback reach the instance's parseJson.
     */
    static void parseConfig(AudioDisguiseController mAudioDisguiseController, String strAudioCandidate) {
        mAudioDisguiseController.parseJson(strAudioCandidate);
    }


    /**
     * Reads screen_on_witch from the KILL_APP_CONTROL cloud config and returns false when that
     * config is disabled or absent. The old policy runs only when this is true or the new-policy
     * system property is off.
     */
    private boolean getKillAppEnable() {
        JSONObject jsonConfig = CloudObserver.getInstance().getJsonConfig(CloudConfigKeys.KILL_APP_CONTROL);
        boolean killAppEnable = false;
        if (CloudObserver.getInstance().isConfigEnabled(CloudConfigKeys.KILL_APP_CONTROL) && jsonConfig != null) {
            killAppEnable = jsonConfig.optBoolean("screen_on_witch", false);
            if (DEBUG) {
                Log.d(TAG, "getKillAppEnable screen_on_witch is " + killAppEnable);
            }
        }
        return killAppEnable;
    }

    /**
     * True when any package of the process matches a whitelist entry exactly; with no whitelist
     * configured nothing matches.
     */
    private boolean getWhiteListApp(RunningProcessInfo info) {
        for (String pkgName : info.mPkgList) {
            if (mWhiteAppList != null && isKeyInJArray(mWhiteAppList, pkgName)) {
                return true;
            }
        }
        return false;
    }

    private IWindowManager getWindowManagerService() {
        if (mWindowManager == null) {
            mWindowManager = WindowManagerGlobal.getWindowManagerService();
        }
        return mWindowManager;

    }

    /**
     * Linear scan for an exact string match; an empty or null key never matches.
     */
    private boolean isKeyInJArray(JSONArray jsonArray, String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        if (jsonArray != null) {
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                if (key.equals(jsonArray.optString(i, ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Kills only when the type, the second element of the event's int array, is 0 or 3, and only
     * the first package of the process, using the same code 11 as the old policy. Any exception,
     * including a null package list, is swallowed and reported as false so the caller falls back
     * to pausing.
     */
    public boolean killApp(int keyAttr, RunningProcessInfo info, int uid) {
        boolean killSuccess = false;
        if (keyAttr == 0 || keyAttr == 3) {
            try {
                if (info.mPkgList.length > 0) {
                    String processName;
                    processName = info.mPkgList[0];
                    ProcessManager.kill(new ProcessConfig(11, processName, uid));
                    killSuccess = true;
                }
            } catch (Exception e) {
            }
        }
        return killSuccess;
    }

    /**
     * Prefers the cloud AUDIO_ACTIVE_CONTROL JSON when it is enabled and present, otherwise falls
     * back to the audio_active_control setting, defaulting to an empty string, which parseJson
     * only logs.
     */
    private void parseFromDb() {
        String strAudioCandidate;
        JSONObject jsonAudioCloudConfig = mCloudObserver.getJsonConfig(CloudConfigKeys.AUDIO_ACTIVE_CONTROL);
        if (mCloudObserver.isConfigEnabled(CloudConfigKeys.AUDIO_ACTIVE_CONTROL) && jsonAudioCloudConfig != null) {
            strAudioCandidate = jsonAudioCloudConfig.toString();
            Log.d(TAG, "parseFromDb new cloud configured ID_AUDIO_ACTIVE_CONTROL: "
                    + strAudioCandidate);
        } else {
            strAudioCandidate = SimpleSettings.Misc.getString(mContext, "audio_active_control", "");
            Log.d(TAG, "parseFromDb old cloud configured ID_AUDIO_ACTIVE_CONTROL: "
                    + strAudioCandidate);
        }
        // An unchanged config is not reparsed, so enable or disable is not triggered again.
        if (!strAudioCandidate.equals(mAudioActiveConfig)) {
            mAudioActiveConfig = strAudioCandidate;
            parseJson(strAudioCandidate);
        }
    }

    /**
     * Missing keys fall back to: feature off, new policy on, kill control off, no whitelist and
     * 6000 ms periods. A string that fails to parse is logged and leaves all earlier settings
     * untouched.
     */
    private void parseJson(String update) {
        if (update == null || update.isEmpty()) {
            Log.d(TAG, "The audio config is empty");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(update);
            boolean fuctionEnable = jsonObject.optBoolean("fucSwitch", false);
            mIsNewAudioActiveControl = jsonObject.optBoolean("newFucSwitch", true);
            mIsKillAppControl = jsonObject.optBoolean("newKillAppSwitch", false);
            mWhiteAppList = jsonObject.optJSONArray("whiteAppList");

            mScreenOnPeriod = jsonObject.optLong("screen_on_period", DEFAULT_APP_BACKGROUND_TIME);
            mScreenOffPeriod = jsonObject.optLong("screen_off_period", DEFAULT_APP_BACKGROUND_TIME);
            // fucSwitch alone decides whether the controller runs; the other fields are stored
            // either way.
            if (fuctionEnable) {
                enable();
            } else {
                disable();
            }

        } catch (JSONException e) {
            Log.e(TAG, "parseFromDb failed", e);
        }
    }

    /**
     * A null value only clears the cached string, so the next parseFromDb rereads and reparses; a
     * non-null value is cached and parsed at once inside the callback.
     */
    private void registerCloudObserver() {
        mCloudObserver.registerCallback(CloudConfigKeys.AUDIO_ACTIVE_CONTROL, new CloudObserver.CloudChangeCallback() {
            @Override
            public void onChanged(JSONObject newValue) {
                if (newValue == null) {
                    Log.d(TAG, "Cloud-Observer onChange old ID_AUDIO_ACTIVE_CONTROL");
                    setAudioActiveConfig(null);
                } else {
                    Log.d(TAG, "Cloud-Observer onChange ID_AUDIO_ACTIVE_CONTROL: "
                            + newValue.toString());
                    setAudioActiveConfig(newValue.toString());
                    parseConfig(AudioDisguiseController.this, getAudioActiveConfig());
                }
            }
        });
    }

    /**
     * Posts -17 so the reparse happens on the handler thread.
     */
    public void dispatchCloudFunctionUpdated() {
        mHandler.sendEmptyMessage(-17);
    }

    public boolean getNewAudioActiveControl() {
        return mIsNewAudioActiveControl;
    }

    /**
     * Returns the live map itself, which is null until onEnable.
     */
    public SparseArray<SparseArray<ArrayList<Integer>>> getUidSessionIdDisguiseState() {
        return mUidSessionIdDisguiseState;
    }

    /**
     * Resumes the recorded sessions of every process the uid still runs, then drops the uid's
     * record. Sessions recorded for pids that are no longer running are dropped without a resume.
     * Nothing is removed when the uid has no running processes or no record.
     */
    private void resumeAudioState(int uid) {
        try {
            List<RunningProcessInfo> appRunningInfo = ProcessManager.getRunningProcessInfoByUid(uid);
            if (mUidSessionIdDisguiseState == null) {
                return;
            }
            SparseArray<ArrayList<Integer>> pidStats = mUidSessionIdDisguiseState.get(uid);
            if ((appRunningInfo != null) && (pidStats != null)) {
                for (int j = 0; j < appRunningInfo.size(); j++) {
                    Log.d(TAG, "record resume audio pid size is " + pidStats.size() + "App all pid size is " + appRunningInfo.size());
                    resumeAudioTracks(uid, appRunningInfo.get(j).mPid, pidStats);
                }

                if (mUidSessionIdDisguiseState.get(uid) != null) {
                    Log.i(TAG, "disguise audio record remove, uid: " + uid);
                    mUidSessionIdDisguiseState.delete(uid);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "audio disguise resume audio track crash.");
            e.printStackTrace();
        }
    }

    /**
     * Uids are copied first because resumeAudioState deletes entries, which would shift
     * SparseArray indices in a direct loop. A uid is resumed only when checkAppOnWindowsStatus,
     * called by reflection on the window manager, returns TRUE; null or any other result leaves it
     * paused.
     */
    private void resumeAudioStateForScreenOn() {
        try {
            if (mUidSessionIdDisguiseState == null) {
                return;
            }

            ArrayList<Integer> uids = null;
            Log.i(TAG, "resumeAudioState size is " + mUidSessionIdDisguiseState.size());
            uids = new ArrayList<Integer>();
            for (int i = 0; i < mUidSessionIdDisguiseState.size(); i++) {
                uids.add(mUidSessionIdDisguiseState.keyAt(i));
            }

            for (int uid : uids) {
                if (Boolean.TRUE.equals(ReflectionUtils.callMethod(getWindowManagerService(), "checkAppOnWindowsStatus", uid))) {
                    Log.i(TAG, "resumeAudioStateForScreenOn uid is " + uid);
                    resumeAudioState(uid);

                    if (mUidTimeDisguiseState != null) {
                        mUidTimeDisguiseState.delete(uid);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "resume audio state for screen on ", e);
        }
    }

    /**
     * Only entries whose recorded pid equals the given pid are resumed, each session id in turn
     * through a reflective AudioSystem call.
     */
    private void resumeAudioTracks(int uid, int pid, SparseArray<ArrayList<Integer>> pidStats) {
        for (int k = 0; k < pidStats.size(); k++) {
            int keyPid = pidStats.keyAt(k);
            ArrayList<Integer> keyPidsessionId = pidStats.get(keyPid);
            Log.d(TAG, "resumeAudioTracks uid: " + uid + ", keyPid is " + keyPid + ", pid is " + pid + ", keyPidsessionId is " + keyPidsessionId);
            if (keyPid == pid) {
                for (Integer sessionid : keyPidsessionId) {
                    ReflectionUtils.callStaticMethod(AudioSystem.class, "resumeAudioTracks", uid, keyPid, sessionid);
                    Log.d(TAG, "Resumed audio tracks for " + "msg.arg1=" + uid + ", " + "pidStats.keyAt(0)=" + pidStats.keyAt(0) + ", " + "keyPidsessionId=" + sessionid);
                }
            }
        }
    }

    /**
     * Old policy: measures time since the first event seen for this pid, since later events never
     * refresh the stamp. Example with 6000 ms: a first event at 10000 is stored, one at 15000 does
     * nothing, one at 17000 exceeds the period and acts.
     */
    private void updateUidAudioDisguise(int uid, int pid) {
        boolean newPolicyEnable = SystemProperties.getBoolean("persist.sys.spc.powerkill.newpolicy.enable", false);

        if (!(isEnabled && (!(newPolicyEnable) || (getKillAppEnable())) && (mUidDisguiseState != null))) {
            Log.d(TAG, "getKillAppEnable() is " + getKillAppEnable() + ", milletEnable is " + newPolicyEnable + ", isEnabled is " + isEnabled);
            return;
        }
        long currentTime = SystemClock.elapsedRealtime();
        SparseLongArray pidState = mUidDisguiseState.get(uid);
        if (pidState == null) {
            pidState = new SparseLongArray(2);
            mUidDisguiseState.put(uid, pidState);
        }
        // SparseLongArray returns 0 for a missing pid, so a value of 0 or less means a first
        // sighting.
        long lastTimestamp = pidState.get(pid);
        if (lastTimestamp <= 0) {
            pidState.put(pid, currentTime);
        } else {
            long timePeriod = mPowerKeeperManager.isScreenOn() ? mScreenOnPeriod : mScreenOffPeriod;
            if (currentTime - lastTimestamp > timePeriod) {
                // An active app keeps its stamp, so the next event checks it again.
                if (mPowerKeeperManager.getAppActiveState(uid)) {
                    return;
                }
                Log.d(TAG, "kill long time zero data process uid=" + uid);
                try {
                    PowerComponent powerComponent = (PowerComponent) ComponentLocator.get(PowerComponent.ID);
                    if (powerComponent != null && powerComponent.getCore() != null && powerComponent.getCore().getPowerUsageMonitor() != null) {
                        Log.i(TAG, "zero data process uid=" + uid);
                        powerComponent.getCore().getPowerUsageMonitor().notifyAudioDisguise(uid);
                    }
                    RunningProcessInfo info = ProcessManager.getRunningProcessInfoByPid(pid);
                    if (info != null) {
                        // Processes with foreground activities or foreground location are spared
                        // and keep their stamp.
                        if (!info.mHasForegroundActivities && !info.mLocationForeground) {
                            if (info.mPkgList != null) {
                                String[] pkgList = info.mPkgList;
                                for (String pkgName : pkgList) {
                                    ProcessManager.kill(new ProcessConfig(11, pkgName, uid));
                                }
                                // Only this killed branch clears the uid; in every other case the
                                // old stamp stays and a later event retries.
                                mUidDisguiseState.delete(uid);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * New policy: keyAttr is the pid from arg2, and sessionIdStatus is an int array with the
     * session id at index 0 and a type at index 1. With the screen on, the first event for a pid
     * only stores a stamp, and the pause happens on a later event once the period has passed since
     * it or since the stamp set by updateAppBgTime. Any exception, including a failed cast, is
     * logged and ignored.
     */
    @RequiresApi(api = 24)
    private void updateUidAudioDisguise(int uid, int keyAttr,  Object sessionIdStatus) {
        if (!isEnabled || (mUidSessionIdDisguiseState == null) || (mUidTimeDisguiseState == null)) {
            return;
        }

        try {
            int[] sessionIdSessionType = (int[]) sessionIdStatus;
            long currentTime = SystemClock.elapsedRealtime();
            SparseLongArray timeLastUpdate = mUidTimeDisguiseState.get(uid);
            if (timeLastUpdate == null) {
                timeLastUpdate = new SparseLongArray(2);
                mUidTimeDisguiseState.put(uid, timeLastUpdate);
            }

            long lastTimestamp = timeLastUpdate.get(keyAttr);
            Log.i(TAG, "lastTime is " + lastTimestamp + ", uid is " + uid);
            // Example: screen on, period 6000, stamp 1000, event at 8000 gives 7000 > 6000 and
            // goes on to pause. With the screen off there is no wait, even without a stamp.
            if (lastTimestamp <= 0 && mPowerKeeperManager.isScreenOn()) {
                timeLastUpdate.put(keyAttr, currentTime);
            } else {
                ActiveController activeController = PowerKeeperManager.getInstance().getActiveController();
                long timePeriod = mPowerKeeperManager.isScreenOn() ? mScreenOnPeriod : mScreenOffPeriod;
                //for download, vpn and gps detect.
                int downloadVpnGpsActive = activeController.getAppActiveType(uid) & 0x1c;
                Log.i(TAG, "uid is " + uid + "active type is " + activeController.getAppActiveType(uid)
                        + ", isDownloadVpnGpsActive is " + downloadVpnGpsActive);
                // Any bit set under the 0x1c mask blocks the pause even after the period; the
                // stamp is kept so later events recheck.
                if (((currentTime - lastTimestamp > timePeriod) || (!mPowerKeeperManager.isScreenOn())) && (downloadVpnGpsActive == 0)) {
                    SparseArray<ArrayList<Integer>> timeAudioStats = mUidSessionIdDisguiseState.get(uid);
                    // A newly created per-pid map is still stored under the uid later, even when
                    // nothing is added to it.
                    if (timeAudioStats == null) {
                        timeAudioStats = new SparseArray<ArrayList<Integer>>(2);
                    }
                    RunningProcessInfo info = ProcessManager.getRunningProcessInfoByPid(keyAttr);
                    Log.i(TAG, "pause zero data process uid is " + uid + ", info is " + info + ", mHasForegroundServices is " + info.mHasForegroundServices);
                    // Skipped only when the process has foreground activities and the screen is
                    // on; with the screen off even foreground processes are handled.
                    if (!(info.mHasForegroundActivities && (mPowerKeeperManager.isScreenOn()))) {
                        if ((info.mPkgList != null)) {

                            // Whitelisted packages return before any notification, kill or pause.
                            if (getWhiteListApp(info)) {
                                Log.i(TAG, "white list app not release audio." + uid);
                                return;
                            }
                            PowerComponent powerComponent = (PowerComponent) ComponentLocator.get(PowerComponent.ID);
                            if (powerComponent != null && powerComponent.getCore() != null && powerComponent.getCore().getPowerUsageMonitor() != null) {
                                Log.i(TAG, "zero data process uid=" + uid);
                                powerComponent.getCore().getPowerUsageMonitor().notifyAudioDisguise(uid);
                            }
                            // A successful kill clears the uid's stamps and records no sessions,
                            // so nothing will be resumed for it.
                            if (mIsKillAppControl && killApp(sessionIdSessionType[1], info, uid)) {
                                if (mUidTimeDisguiseState != null) {
                                    mUidTimeDisguiseState.delete(uid);
                                }
                                return;
                            }
                            // The track is paused before it is recorded. The vendor call is
                            // reached by reflection; where it is missing, that is logged and the
                            // session is still recorded.
                            ReflectionUtils.callStaticMethod(AudioSystem.class, "pauseAudioTracks", uid, keyAttr, sessionIdSessionType[0]);
                            Log.i(TAG, "pauseAudioTracks sessionIdStatus[0] is " + sessionIdSessionType[0]);

                            final int finalSessionIdSessionType[] = sessionIdSessionType;
                            // Session ids already in the pid's list are not added again, so
                            // repeated events for one session keep a single entry.
                            Predicate<Integer> equalSessionType = a -> finalSessionIdSessionType[0] == a;

                            ArrayList<Integer> sessionList = timeAudioStats.get(keyAttr);
                            if (sessionList == null) {
                                sessionList = new ArrayList<Integer>();
                            }
                            boolean needInsert = sessionList.stream().noneMatch(equalSessionType);

                            if (needInsert) {
                                sessionList.add(sessionIdSessionType[0]);
                                timeAudioStats.put(keyAttr, sessionList);
                            }
                            mUidSessionIdDisguiseState.put(uid, timeAudioStats);
                            Log.i(TAG, "pauseAudioTracks uid is " + uid + ", pid is " + keyAttr
                                    + ", sessionid is " + sessionIdStatus.toString() + ", sessionList is " + sessionList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "can not find function in AudioSystem");
            e.printStackTrace();
        }
    }

    /**
     * Stamps every current pid of the uid with the background-transition time, so the new policy's
     * period counts from when the app left the foreground. The uid entry is created even when no
     * pids are found; errors are logged and ignored.
     */
    private void updateAppBgTime(int uid) {
        try {
            SparseLongArray timeLastUpdate = mUidTimeDisguiseState.get(uid);
            long currentTime = SystemClock.elapsedRealtime();
            if (timeLastUpdate == null) {
                timeLastUpdate = new SparseLongArray(2);
                mUidTimeDisguiseState.put(uid, timeLastUpdate);
            }

            int[] pids = MilletUtils.getPidsForUid(uid, mContext);
            if (pids.length == 0) {
                Log.d(TAG, "pids 0");
                return;
            }

            for (int pid : pids) {
                timeLastUpdate.put(pid, currentTime);
            }
        } catch (Exception e) {
            Log.e(TAG, "update app background error.");
        }
    }

    /**
     * Creates fresh, empty maps on each enable, discarding any state from an earlier one, then
     * subscribes to foreground and audio-disguise events.
     */
    @Override
    protected void onEnable() {
        mUidSessionIdDisguiseState = new SparseArray<SparseArray<ArrayList<Integer>>>();
        mUidTimeDisguiseState = new SparseArray<SparseLongArray>();
        mUidDisguiseState = new SparseArray<SparseLongArray>();
        EventsAggregator eventsAggregator = mPowerKeeperManager.getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.registerForegroundActivityChangeListener(mHandler);
            eventsAggregator.registerAudioDisguise(mHandler);
        }
    }

    /**
     * Also drops the user-present registration made in the constructor; the maps are not cleared
     * here.
     */
    @Override
    protected void onDisable() {
        EventsAggregator eventsAggregator = mPowerKeeperManager.getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.unregisterForegroundActivityChangeListener(mHandler);
            eventsAggregator.unregisterAudioDisguise(mHandler);
            eventsAggregator.unregisterForUserPresent(mHandler);
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // For -27, arg1 is the uid, arg2 the pid and obj the session array passed on to the new
        // policy.
        switch (msg.what) {
            case -17: // cloud function updated
                parseFromDb();
                break;
            case -27:
                int uid = msg.arg1;
                int pid = msg.arg2;

                // The flag from the most recently parsed config picks the policy for each event.
                if (mIsNewAudioActiveControl) {
                    updateUidAudioDisguise(uid, pid, msg.obj);
                } else {
                    updateUidAudioDisguise(uid, pid);
                }
                break;
            case -10: // arg1: uid, arg2: 1 foreground / 0 background
                // Foreground: the new policy resumes and forgets the uid's timing, the old policy
                // just forgets its stamps. Background under the new policy restarts the timing.
                if (isEnabled && (msg.arg2 == 1)) {
                    if (mIsNewAudioActiveControl) {
                        resumeAudioState(msg.arg1);
                        if (mUidTimeDisguiseState != null) {
                            mUidTimeDisguiseState.delete(msg.arg1);
                        }
                    } else {
                        if (mUidDisguiseState != null) {
                            mUidDisguiseState.delete(msg.arg1);
                        }
                    }
                } else if (isEnabled && mIsNewAudioActiveControl && (mUidTimeDisguiseState != null) && (msg.arg2 == 0)) {
                    updateAppBgTime(msg.arg1);
                }
                break;
            case MSG_INIT:
                // Cloud-update registration happens here, on the handler thread, just before the
                // first parse.
                mPowerKeeperManager.getEventsAggregator().registerCloudUpdateListener(mHandler);
                parseFromDb();
                break;
            case -7:
                // Acts only under the new policy, and is not gated on isEnabled.
                if (mIsNewAudioActiveControl) {
                    resumeAudioStateForScreenOn();
                }
                break;
        }
    }

    @Override
    protected void onUidRemoved(int event, int uid) {
        Log.i(TAG, "onUidRemoved disguise state is " + uid);
        if (mIsNewAudioActiveControl) {
            if (mUidSessionIdDisguiseState != null) {
                mUidSessionIdDisguiseState.delete(uid);
            }
            if (mUidTimeDisguiseState != null) {
                mUidTimeDisguiseState.delete(uid);
            }
        } else {
            if (mUidDisguiseState != null) {
                mUidDisguiseState.delete(uid);
            }
        }
    }
}
