/*
 * Freezes background apps while the screen is on. It tracks the foreground uid, screen,
 * notification-bar, availability and power-mode state, and posts freeze and thaw requests to a
 * handler running on its own "MilletBright" thread. Foreground, screen and availability events
 * reach updateState or commonFreeze. These either enter a scenario, collecting freezable uids from
 * the current BrightScenarioBase and scheduling them, or leave it, restoring state and thawing
 * every uid FreezeBinder reports under type 1. When MilletUtils.VERSION_TWO is set, each
 * foreground change schedules a freeze of the previous app and scenario matching is skipped;
 * otherwise freezing happens only while the foreground app matches an enabled scenario. Each
 * request becomes an MSG_ADD_FROZENLIST message carrying the uid, a 1/0 freeze flag and a reason
 * string.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.controller.FrozenAppController;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.millet.FreezeBinder;
import com.miui.powerkeeper.millet.MilletPolicy;
import com.miui.powerkeeper.millet.MilletUidObserver;
import com.miui.powerkeeper.millet.MilletUtils;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.process.ForegroundInfo;
import miui.process.ProcessManager;

public class BrightController {


    private static String TAG = "BrightController";
    public static boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG) || Build.IS_DEBUGGABLE;
    /**
     * Delay of 5000 ms between scheduling and running a scenario or to-background freeze;
     * commonFreeze raises it to 60000 ms for packages in the game scenario.
     */
    private static int DELAY_TIME = 5*1000;
    /**
     * Static and replaced as a whole by MilletUtils.getMarketDownloadNotification in commonFreeze
     * and takeNewProcess; other classes read it through getDownPkg.
     */
    private static Set<String> mDownloadPkgs = new HashSet<>();//应用商店在下载状态


    /**
     * Reason strings placed in msg.obj by tryFreeze; the END string is also the default for
     * reasons without their own case.
     */
    private static String REASON_BRIGHT_MILLET = "BrightMillet";
    public static String REASON_BRIGHT_MILLET_END = "BrightMilletEnd";

    private boolean isScreenOn = false;//表示亮灭屏幕
    private Handler mHandler = null;
    private int mCurForegroundUid = -1;


    /**
     * Written only by setFreezeAvail; updateState and commonFreeze do nothing toward freezing
     * while it is false.
     */
    private boolean mFreezeEnvAvail = false;//是否在使能环境下，false表示不可用
    /**
     * Legacy path only: true while the foreground app matched an enabled scenario; each change of
     * value calls updateState.
     */
    private boolean isScenerioing = false;//是否在meiju之中
    private boolean isListening = false;

    /**
     * Retry counter shared by both frozenThaw overloads; it is reset to 0 after a request runs or
     * after five retries.
     */
    private int freezeTryCnt = 0;
    private List<BrightScenarioBase> mSceList = new ArrayList<>();//休眠的场景
    private BrightScenarioBase mCurrentSce = null;
    private EventsAggregator eventsAggregator = null;
    private Map<Integer, String> mapUidPkg = new HashMap<>();
    private Handler mH = null;
    private FrozenAppController mCtrl = null;
    /**
     * Set by entryScenario so a second entry is refused, and cleared by restoreState; while set,
     * commonFreeze freezes only the app that just left the foreground.
     */
    private boolean mPrepareFreeze = false;//准备好冻结
    /**
     * Set once a scenario batch has been frozen; on the legacy path takeNewProcess ignores new
     * processes until then.
     */
    private boolean mIsFreezing = false;//正在冻结
    private boolean mNotificationShow = false; //用于通知栏

    /**
     * Uids scheduled by the last entryScenario, held until notifyFreezeEvent reports and clears
     * them.
     */
    private List<Integer> mFreezeUids = new ArrayList<>();

    /**
     * A value of 1 means performance mode, which blocks scenario entry and keeps the computed
     * enable state at 0.
     */
    private int mPowerMode = 0;

    private boolean mBackuping = false;

    /**
     * Each reason code maps to a reason string in tryFreeze; SCENARIO_END marks the last uid of a
     * scenario batch.
     */
    private final int FREEZE_REASON_SCENARIO = 1;
    private final int FREEZE_REASON_ANRCHANGE = 2;
    private final int FREEZE_REASON_NEWPROCESS = 3;
    private final int FREEZE_REASON_SCENARIO_END = 4;
    private final int FREEZE_REASON_TOFRONT = 5;
    private final int FREEZE_REASON_TOBACKGROUND = 6;

    /**
     * Used as the token of the delayed notification-bar runnable, so that runnable can be
     * cancelled alone.
     */
    private int MSG_WHAT_NOTIFICATION_BAR = 10;

    private Context mCtx;

    /**
     * On a cloud config change it reloads the white list. If the feature is enabled, it builds the
     * scenario list when empty, re-initialises each scenario when any scenario apps are
     * configured, and calls configListener when the events aggregator has not been fetched yet.
     */
    private CloudFunctionConfig.ICloudFunctionListener mFunctionListener = new CloudFunctionConfig.ICloudFunctionListener() {

        @Override
        public void onCloudFunctionUpdated() {
            BrightMode.getInstance(mCtx).dealBrightCloudWhiteList();

            if (BrightMode.getInstance(mCtx).getBrightEnable()) {
                if (mSceList.size() == 0) {
                    initSceList();
                }
                if (BrightMode.getInstance(mCtx).getScenarioApps().size() > 0) {
                    for (BrightScenarioBase mSce : mSceList) {
                        mSce.reInit();
                    }
                }
                if (eventsAggregator == null) {
                    configListener();
                }
            }
        }

    };

    /**
     * Created only when supportGame returns false; commonFreeze uses it to choose the longer delay
     * for game packages.
     */
    private BrightGameScenario mBrightGameScenario = null;

    /**
     * Starts at -2 and is set to the backup package's uid when that package comes to the
     * foreground on the VERSION_TWO path.
     */
    private int mBackupUid = -2;

    /**
     * Handler messages and every runnable posted through mHandler run on the dedicated thread
     * created here.
     */
    public BrightController(Context ctx, FrozenAppController ctrl) {
        HandlerThread ht = new HandlerThread("MilletBright");
        ht.start();
        mCtx = ctx;
        mCtrl = ctrl;

        if (DEBUG) {
            Log.d(TAG, "BrightControll  init");
        }

        mHandler = new MilletBrightHandler(ht.getLooper(), ctx, ctrl);
        CloudFunctionConfig.getInstance().registerCloudFunctionConfig(mFunctionListener);

        // Registration with the events aggregator is delayed 4 s; until it runs eventsAggregator
        // stays null, so startListen returns early and the cloud listener still calls
        // configListener.
        mHandler.postDelayed(() -> {
             eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
             eventsAggregator.registerForPkgExistentState(mHandler, MilletBrightHandler.MSG_PKG_EXISTENT_CHANGED);

            // The power-mode listener is registered only on Android R, API level 30.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                eventsAggregator.registerPowerModeListener(mHandler);
            }

        }, 4*1000);

    }


    //获取当前前台应用的uid
    public int getCurUid() {
        return mCurForegroundUid;
    }

    //获取下载应用列表
    public Set<String> getDownPkg() {
        return mDownloadPkgs;
    }

    public FrozenAppController getFrzCtrl() {
        return mCtrl;
    }

    public Handler getHandler() {
        return mHandler;
    }

    //获取通知栏状态
    public boolean getNotificationState() {
        return mNotificationShow;
    }

    //获取当前场景
    public BrightScenarioBase getScenario() {
        return mCurrentSce;
    }

    //获取场景列表
    public List<BrightScenarioBase> getScenarioList() {
        return mSceList;
    }

    public boolean isInPerformanceMode() {
        return mPowerMode == 1;
    }

    /**
     * Records the new foreground uid, marks the screen on and the notification bar closed, then
     * either freezes the previous app (VERSION_TWO) or re-matches the scenario list.
     */
    public void notifyForegroundChange(int uid, String pkg) {
        if (DEBUG) {
            Log.d(TAG, "foregroundChange uid=" + uid + " pkg=" + pkg);
        }
        isScreenOn = true;
        mNotificationShow = false;
        int lastUid = mCurForegroundUid;//上次
        mCurForegroundUid = uid;

        // On the legacy path, every pending freeze or thaw posted with token 30 is dropped, so a
        // delayed freeze cannot hit an app that just came back.
        if (mHandler != null && !MilletUtils.VERSION_TWO) {
            mHandler.removeMessages(30);
            mHandler.removeCallbacksAndMessages(30);
        }
        // A set 4 bit in the frozen condition triggers setChangeFrozenStrategy(false, 2, false),
        // the same call commonFreeze makes when a backup ends.
        if ((mCtrl.getFrozenCondition() & 4) != 0) {
            mCtrl.setChangeFrozenStrategy(false, 2, false);
        }


        // The new foreground uid is thawed at once; the previous uid goes to commonFreeze only
        // when it differs, and the backup package starts a polling thread.
        if (MilletUtils.VERSION_TWO) {
            frozenThaw(uid, false, 0, FREEZE_REASON_TOFRONT);
            if (uid != lastUid) {
                commonFreeze(lastUid);
            }
            if ("com.miui.backup".equals(pkg)) {
                mBackupUid = uid;
                checkBackup();
            }
            return;
        }

        boolean cntcln = false;//表示不在meiju之中
        // The first enabled scenario that accepts the package becomes current, so list order
        // decides between overlapping scenarios.
        for (BrightScenarioBase scenario : mSceList) {
            if (scenario.getEnabled() && scenario.updateForegroundActivity(pkg)) {
                cntcln = true;
                mCurrentSce = scenario;
                // Moving from one scenario app to another thaws the new uid now and freezes the
                // previous one after 5 s, leaving the enable state untouched.
                if (isScenerioing) {
                    //meiju to meiju
                    frozenThaw(uid, false, 0, FREEZE_REASON_TOFRONT);
                    frozenThaw(lastUid, true, DELAY_TIME, FREEZE_REASON_TOBACKGROUND);
                    return;
                }
                break;
            }
        }

        // Entering or leaving a scenario flips isScenerioing and calls updateState, which then
        // enters or leaves the scenario.
        if (cntcln != isScenerioing) {//表示从普通应用切换
            isScenerioing = cntcln;
            updateState();
        }

        if (!cntcln) {//普通应用
            mCurrentSce = null;
        }
    }


    /**
     * Reports the uids scheduled by the last entryScenario through MilletUtils.notifyFreezeEvent
     * with true, then clears them so each batch is reported once; an empty list is a no-op.
     */
    public void notifyFreezeEvent(boolean freeze) {

        if (mFreezeUids.size() == 0) {
            return;
        }

        int[] uids = mFreezeUids.stream().mapToInt(Integer::valueOf).toArray();
        MilletUtils.notifyFreezeEvent(true, uids);

        mFreezeUids.clear();
    }

    /**
     * mFlag 1 is a package add and 0 a removal; other flags are ignored, and any exception,
     * including a failed cast, is caught and logged.
     */
    public void onPkgExistentChanged(Object evts) {

        try {

            EventsAggregator.EventResult result = (EventsAggregator.EventResult) evts;

            if (result.mFlag == 1 || result.mFlag == 0) {
                String pkg = (String) result.mObj;
                if (result.mFlag == 1) {
                    for (BrightScenarioBase scenario : mSceList) {
                        scenario.dealPackageAddRemove(pkg, true);
                    }

                    if (DEBUG) {
                        Log.d(TAG, "add pkg: " + pkg);
                    }

                    // A package whose name contains a CTS_NAME entry, other than ctsshim, makes
                    // setChangeFrozenStrategy(true, 16, false) run once.
                    for (String name: MilletUtils.CTS_NAME) {
                        if (pkg != null && pkg.contains(name) && mCtrl != null && !pkg.contains("ctsshim")) {
                            mCtrl.setChangeFrozenStrategy(true, 16, false);
                            break;
                        }
                    }

                    // A newly installed package in MESSAGE_APPS is passed to
                    // MilletPolicy.dealPacket only when its uid lies in the app range.
                    if (MilletPolicy.MESSAGE_APPS.contains(pkg)) {
                        final int uid = PackageUtil.getUidByPackageName(mCtx, pkg);
                        if (UserHandle.isApp(uid) && mCtrl != null && mCtrl.getMilletPolicy() != null) {
                            mCtrl.getMilletPolicy().dealPacket(uid, true, mCtrl.getMilletHandler());
                        }
                    }


                } else if (result.mFlag == 0) {
                    for (BrightScenarioBase scenario : mSceList) {
                        scenario.dealPackageAddRemove(pkg, false);
                    }
                    if (DEBUG) {
                        Log.d(TAG, "remove pkg: " + pkg);
                    }
                    MilletUidObserver.removePackage(pkg);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, " pkg change error");
        }

    }

    /**
     * Clears both freeze flags, lets the current scenario restore itself, and forces the enable
     * state to 0; notifyEnableState(true, false) sends src, here false, not the computed value.
     */
    public void restoreState() {
        mIsFreezing = false;
        mPrepareFreeze = false;

        //通知当前场景
        if (mCurrentSce != null) {
            mCurrentSce.restoreCtrl();
        }

        notifyEnableState(true, false);

        // Drops every pending freeze, thaw and notification-bar runnable and freeze retry on the
        // handler, so a delayed freeze cannot land after the state is restored.
        mHandler.removeMessages(30);
        mHandler.removeCallbacksAndMessages(30);
        mHandler.removeCallbacksAndMessages(MSG_WHAT_NOTIFICATION_BAR);

        if (DEBUG) {
            Log.d(TAG, "restoreState end");
        }
    }

    /**
     * Ignores a repeated value. It posts the new availability, refreshes the foreground uid from
     * ProcessManager, and then either arms the listeners or, once the aggregator exists, calls
     * updateState, which leaves the scenario because availability is now false.
     */
    public void setFreezeAvail(boolean src) {//屏幕点亮通知
        if (mFreezeEnvAvail == src) return;

        if (mH == null) {
            mH = mCtrl.getMilletHandler();
        }

        if (DEBUG) {
            Log.d(TAG, "setFreezeAvail flag=" + src);
        }
        mFreezeEnvAvail = src;
        notifyAvailableState();

        mCurForegroundUid = ProcessManager.getForegroundInfo().mForegroundUid;

        if (src) {
            // On VERSION_TWO the computed enable state is 1 unless performance mode is on.
            if (MilletUtils.VERSION_TWO) {
                notifyEnableState(false, false);
            }
            checkListener();
        } else if (eventsAggregator != null) {
            updateState();
        }
    }

    /**
     * Re-evaluation happens only when it can change something: inside a scenario or on the
     * VERSION_TWO path.
     */
    public void setPowerMode(int mode) {
        mPowerMode = mode;
        if (isScenerioing || MilletUtils.VERSION_TWO) {
            updateState();
        }
    }

    //亮灭屏调用函数
    public void setScreenState(boolean src) {
        if (isScreenOn == src) {
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "setScreenState src=" + src);
        }

        isScreenOn = src;
        if (MilletUtils.VERSION_TWO) {
            return;
        }

        // Cancels a pending notification-bar re-check, since the screen change supersedes it.
        mHandler.removeCallbacksAndMessages(MSG_WHAT_NOTIFICATION_BAR);

        if (mFreezeEnvAvail) {//非锁屏界面
            updateState();
        }
    }


    //操作通知栏
    public void showNotification(boolean src) {//showNotification == true 在通知栏中
        if (mNotificationShow == src || !isListening) {//不执行操作
            mNotificationShow = src;
            return;
        }
        mNotificationShow = src;
        if (MilletUtils.VERSION_TWO) {
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "showNotification state = " + src);
        }

        //此处使用handler延迟，防止下拉通知栏再次上拉操作
        mHandler.removeCallbacksAndMessages(MSG_WHAT_NOTIFICATION_BAR);
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (isScreenOn) {//解决下拉通知栏的时候，此时屏幕已经黑了，导致的解锁app
                    updateState();
                }
            }
        }, MSG_WHAT_NOTIFICATION_BAR, SystemClock.uptimeMillis()
                + (src ? 100 : 1000));

    }

    /**
     * Reads the foreground app from ProcessManager. On VERSION_TWO it calls commonFreeze(-1), so
     * no previous app is frozen; otherwise the loop does not stop at a match, and the last
     * matching scenario becomes current.
     */
    private void checkCurrentActivity() { // 获取当前前台应用
        ForegroundInfo mForegroundInfo = ProcessManager.getForegroundInfo();
        mCurForegroundUid = mForegroundInfo.mForegroundUid;
        if (DEBUG) {
            Log.d(TAG, "checkCurrentActivity pkg: " + mForegroundInfo.mForegroundPackageName + " isScreenOn=" + isScreenOn);
        }
        if (MilletUtils.VERSION_TWO) {
            commonFreeze(-1);
            return;
        }
        for (BrightScenarioBase scenario : mSceList) {
            if (scenario.updateForegroundActivity(mForegroundInfo.mForegroundPackageName)) {
                mCurrentSce = scenario;
                isScenerioing = true;
            }
        }

        if (isScreenOn) {
            updateState();
        }

    }

    /**
     * Polls every 6 s on a new thread while no backup has been detected and the backup uid is
     * still in the foreground; the first detection sets mBackuping, changes the frozen strategy
     * with flag 2 and ends the thread. An interrupted sleep is ignored.
     */
    private void checkBackup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mBackuping && mBackupUid == mCurForegroundUid) {
                    try {
                        Thread.sleep(6*1000);
                    } catch (Exception e) {

                    }
                    boolean result = MilletUtils.isBackupActive(mCtx, false);
                    if (!mBackuping && result) {
                        mBackuping = true;
                        Log.d(TAG, "backuping");
                        mCtrl.setChangeFrozenStrategy(true, 2, false);
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the scenario list if empty, then runs configListener after 4500 ms (1000 + 3500) on
     * the looper of the calling thread, since the no-argument Handler binds to it.
     */
    private void checkListener() {
        if (DEBUG) {
            Log.d(TAG, "checkListener entry isListening= " + isListening);
        }


        if (mSceList.size() == 0) {
            initSceList();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                configListener();
            }
        }, 1000 + 3500);


    }

    /**
     * True when FreezeBinder reports any uid frozen under types 2, 3 or 4; type 1 is the one
     * leaveScenario thaws.
     */
    private boolean checkOtherFrozen() {
        int[] uids2 = FreezeBinder.getInstance().getFrozenUids(2);
        int[] uids3 = FreezeBinder.getInstance().getFrozenUids(3);
        int[] uids4 = FreezeBinder.getInstance().getFrozenUids(4);
        if (uids2.length > 0 || uids3.length > 0 || uids4.length > 0) {
            Log.w(TAG, "other millet freezing");
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the screen is on and freezing is available. It refreshes the download
     * list, and a newly detected backup stops it before any freeze; a finished backup restores the
     * strategy and continues.
     */
    private void commonFreeze(int lastUid) {
        if (isScreenOn && mFreezeEnvAvail) {
            mCtrl.getMilletPolicy().checkState();

            mDownloadPkgs = MilletUtils.getMarketDownloadNotification(mCtx);

            boolean result = MilletUtils.isBackupActive(mCtx, false);
            if (!mBackuping && result) {
                mBackuping = true;
                Log.d(TAG, "backuping");
                mCtrl.setChangeFrozenStrategy(true, 2, false);
                return;
            } else if (mBackuping && !result) {
                mBackuping = false;
                Log.d(TAG, "not backuping");
                mCtrl.setChangeFrozenStrategy(false, 2, false);
            }

            // The first call enters the scenario list's first entry and freezes all its valid
            // apps. Later calls only freeze lastUid, skipping uids of 0 or below and the home uid:
            // leaving a game package waits 60000 ms, any other 5000 ms.
            if (!mPrepareFreeze) {//不在冻结准备阶段，进入冻结准备操作
                if (mSceList.size() > 0) {
                    mCurrentSce = mSceList.get(0);
                }
                notifyEnableState(false, false);
                entryScenario();
            } else {//在冻结准备阶段
                if (lastUid > 0 && !MilletUidObserver.isHomeUid(lastUid)) {
                    int delayTime = DELAY_TIME;
                    if (mBrightGameScenario != null && mBrightGameScenario.includeInScenario(MilletUidObserver.getPkgNameByUid(lastUid))) {
                        delayTime = 60 * 1000;
                    }
                    frozenThaw(lastUid, true, delayTime, FREEZE_REASON_TOBACKGROUND);
                }
            }
        }
    }

    /**
     * Rechecks the foreground app on every call but registers the foreground listener only once.
     */
    private void configListener() {
        if (DEBUG) {
            Log.d(TAG, "configListener init");
        }
        checkCurrentActivity();
        if (!isListening) {
            startListen();
        }
    }

    /**
     * The flag is set before the uid list is built, so an empty scenario still counts as entered
     * until restoreState.
     */
    private void entryScenario() {
        if (mPrepareFreeze) {
            if (DEBUG) {
                Log.e(TAG, "mPrepareFreeze true again", new RuntimeException());
            }
            return;
        } else {
            mPrepareFreeze = true;
        }

        List<Integer> uids = getFreezingUids();
        if (DEBUG) {
            Log.d(TAG, " update ls = " + uids.size() + " :" + uids.toString());
        }

        if (uids.size() > 0) {
            // VERSION_TWO freezes the batch at once; the legacy path waits 5000 ms.
            int delay = MilletUtils.VERSION_TWO ? 0 : DELAY_TIME;
            frozenThaw(uids, true, delay, FREEZE_REASON_SCENARIO);
            mFreezeUids.clear();
            mFreezeUids.addAll(uids);
        }
    }

    /**
     * Posted with token 30 at uptime plus delay, so removeCallbacksAndMessages(30) can cancel it.
     * On the legacy path a non-scenario request is dropped while another freezer type is active. A
     * scenario request is re-posted with the same delay up to five times, and the sixth run drops
     * it whatever checkOtherFrozen says: with a 5 s delay, runs at 5, 10, 15, 20 and 25 s retry,
     * and the run at 30 s drops it.
     */
    private void frozenThaw(final int uid, final boolean freeze, int delay, final int reason) {
        if (mHandler == null) {
            return;
        }

        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (!MilletUtils.VERSION_TWO) {
                    boolean isFrozen = checkOtherFrozen();
                    if (FREEZE_REASON_SCENARIO != reason && isFrozen) {
                        return;
                    }
                    if (freezeTryCnt < 5 && isFrozen) {
                        freezeTryCnt++;
                        frozenThaw(uid, freeze, delay, reason);
                        return;
                    } else if (freezeTryCnt == 5) {
                        freezeTryCnt = 0;
                        return;
                    }
                }


                tryFreeze(uid, freeze, reason);
                if (FREEZE_REASON_SCENARIO == reason && freeze) {
                    mIsFreezing = true;
                }
                freezeTryCnt = 0;
            }
        }, 30, SystemClock.uptimeMillis() + delay);
    }


    /**
     * Same retry rules as the single-uid version, applied to the whole batch.
     */
    private void frozenThaw(final List<Integer> uids, final boolean freeze, int delay, final int reason) {
        if (mHandler == null) {
            return;
        }
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (!MilletUtils.VERSION_TWO) {
                    boolean isFrozen = checkOtherFrozen();
                    if (FREEZE_REASON_SCENARIO != reason && isFrozen) {
                        return;
                    }
                    if (freezeTryCnt < 5 && isFrozen) {
                        freezeTryCnt++;
                        frozenThaw(uids, freeze, delay, reason);
                        return;
                    } else if (freezeTryCnt == 5) {
                        freezeTryCnt = 0;
                        return;
                    }
                }

                // In a scenario batch the last uid gets SCENARIO_END: for [a, b, c], a and b carry
                // "BrightMillet" and c "BrightMilletEnd".
                for (int i = 0; i < uids.size(); i++) {
                    if (reason == FREEZE_REASON_SCENARIO && i == uids.size() - 1) {
                        tryFreeze(uids.get(i), freeze, FREEZE_REASON_SCENARIO_END);
                        break;
                    }
                    tryFreeze(uids.get(i), freeze, reason);
                }
                if (FREEZE_REASON_SCENARIO == reason && freeze) {
                    mIsFreezing = true;
                }
                freezeTryCnt = 0;
            }
        }, 30, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Replaces mapUidPkg with the scenario's valid apps and keeps each uid that is not in the
     * foreground and that the scenario allows by its package name; no current scenario gives an
     * empty list.
     */
    private List<Integer> getFreezingUids() {
        List<Integer> ls = new ArrayList<>();
        if (mCurrentSce == null) {
            return ls;
        }
        mapUidPkg = mCurrentSce.getAllValidApps();

        for (Map.Entry<Integer, String> entry : mapUidPkg.entrySet()) {
            if (!ls.contains(entry.getKey()) && mCurForegroundUid != entry.getKey()
                    && mCurrentSce.canFreezePkg(MilletUidObserver.getPkgNameByUid(entry.getKey()), entry.getKey())) {
                ls.add(entry.getKey());
            }
        }
        return ls;
    }

    /**
     * Adds the scenarios in fixed order, video first, which commonFreeze relies on by taking index
     * 0; callers build it only when empty. The game scenario is added only when the freezer
     * property is false.
     */
    private void initSceList() {
        mSceList.add(new BrightVideoScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightBrowserScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightShopScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightNewsScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightNavScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightLifeScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightPayScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightSocialScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightLiveScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightMusicScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightOfficeScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightPictureScenario(mCtrl.getMilletPolicy(), mCtx, true, this));
        mSceList.add(new BrightReadScenario(mCtrl.getMilletPolicy(), mCtx, true, this));

        if (!supportGame()) {
            mBrightGameScenario = new BrightGameScenario(mCtrl.getMilletPolicy(), mCtx, true, this);
            mSceList.add(mBrightGameScenario);
        }
    }

    /**
     * restoreState runs first so pending delayed freezes are dropped before the thaw.
     */
    private void leaveScenario() {
        //解锁
        restoreState();


        //解冻所有应用  使用场景
        int[] uids = FreezeBinder.getInstance().getFrozenUids(1);
        if (uids.length > 0) {
            // Later checks override earlier ones: screen off wins over unavailable, which wins
            // over an open notification bar, e.g. bar open and screen off gives "screenoff".
            String reason = "notInScene";
            if (mNotificationShow) {//通知栏在前
                reason = "notif_bar";
            }
            if (!isScreenOn) {//屏幕黑适应退到后台
                reason = "screenoff";
            } else if (!mFreezeEnvAvail) {
                reason = "notAvail";
            }

            FreezeBinder.getInstance().thawAll(reason, true);
        }

        // Sent with false even when nothing was frozen, in which case the uid array is empty.
        MilletUtils.notifyFreezeEvent(false, uids);
    }

    /**
     * Sends the availability as arg1, 1 or 0, to the bright handler.
     */
    private void notifyAvailableState() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MilletBrightHandler.MSG_FREEZE_AVAILABLE_STATE, mFreezeEnvAvail ? 1 : 0, 0);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 通知上层 是否能执行冻结操作
     **/
    private void notifyEnableState(boolean forced, boolean src) {
        //普通应用，通知栏  不允许锁定状态
        if (mHandler != null) {
            int enable = 0;
            if ((MilletUtils.VERSION_TWO || (isScenerioing && !mNotificationShow && isScreenOn)) && !isInPerformanceMode()) {
                enable = 1;
            }

            if (forced) {
                enable = src ? 1 : 0;
            }

            Message msg = mHandler.obtainMessage(MilletBrightHandler.MSG_FREEZE_ENABLE_STATE, enable, 0);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * When the freezer property reads true, the game scenario is left out.
     */
    private boolean supportGame() {
        return SystemProperties.getBoolean("persist.sys.thrall.process.freezer_enable", false);
    }

    /**
     * On the legacy path a freeze inside a scenario is rechecked against canFreezePkg when it
     * runs, since the app may have changed since scheduling; thaws are never filtered.
     */
    private void tryFreeze(int uid, boolean status, int reason) {
        if (status && mCurrentSce != null) {//如果为冻结且在 场景之中
            if (!MilletUtils.VERSION_TWO && !mCurrentSce.canFreezePkg(MilletUidObserver.getPkgNameByUid(uid), uid)) {
                return;
            }
        }

        try {
            if (mHandler != null) {
                // arg1 is the uid and arg2 is 1 to freeze or 0 to thaw; the handler reads the
                // reason string from obj.
                Message msg = mHandler.obtainMessage(MilletBrightHandler.MSG_ADD_FROZENLIST, uid, status ? 1 : 0);
                String reasonStr = REASON_BRIGHT_MILLET_END;
                switch (reason) {
                    case FREEZE_REASON_NEWPROCESS:
                        reasonStr = "Bright new_process";
                        break;
                    // ANR-change requests keep the END reason string.
                    case FREEZE_REASON_ANRCHANGE:
                        break;
                    case FREEZE_REASON_TOFRONT:
                        reasonStr = "tofront";
                        break;
                    case FREEZE_REASON_TOBACKGROUND:
                        reasonStr = "tobg";
                        break;
                    case FREEZE_REASON_SCENARIO:
                        reasonStr = REASON_BRIGHT_MILLET;
                        break;
                    default:
                        break;
                }
                msg.obj = reasonStr;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            Log.d(TAG, "tryFreeze error monitor uid: " + uid);
        }

    }

    //启动监听
    public void startListen() {
        if (isListening || eventsAggregator == null) { //监听的情况
            return;
        }
        isListening = true;
        if (DEBUG) {
            Log.d(TAG, "startListen");
        }
        eventsAggregator.registerForForegroundInfo(mHandler);
    }


    //停止监听
    public void stopListen() {
        if (!isListening) {
            return;
        }
        isListening = false;
        if (DEBUG) {
            Log.d(TAG, "stopListen");
        }
        eventsAggregator.unregisterForForegroundInfo(mHandler);
    }

    /**
     * The foreground uid, packages the current scenario rejects, system apps and, on the legacy
     * path, events arriving before a batch freeze are all skipped; anything else is frozen at
     * once.
     */
    public void takeNewProcess(int uid, String pkg) {
        if (mCurForegroundUid == uid) {
            return;
        }

        if (!mIsFreezing && !MilletUtils.VERSION_TWO) {
            return;
        }

        if (mCurrentSce == null) return;

        if (!mCurrentSce.canFreezePkg(pkg, uid)) return;

        mDownloadPkgs = MilletUtils.getMarketDownloadNotification(mCtx);

        boolean isSysApk = MilletUidObserver.getIsSystemApp(uid);
        if (DEBUG) {
            Log.d(TAG, "takeNewProcess uid: " + uid + " pkg:" + pkg + " issystem=" + isSysApk);
        }
        if (!isSysApk) {
            frozenThaw(uid, true, 0, FREEZE_REASON_NEWPROCESS);
        }

    }


    /**
     * Needs the handler and a current scenario, and always posts the computed enable state first.
     * On VERSION_TWO it leaves the scenario only when freezing is unavailable; on the legacy path
     * it enters when available, screen on, in a scenario, bar closed and not in performance mode,
     * and leaves otherwise. Exceptions are logged with the current scenario.
     */
    public void updateState() {
        if (mHandler == null || mCurrentSce == null) {
            return;
        }
        try {
            notifyEnableState(false, false);
            if (DEBUG) {
                Log.d(TAG, "updateState isAvai= " + mFreezeEnvAvail + " isScreenOn=" + isScreenOn + " isScenerioing = " + isScenerioing);
            }
            if (MilletUtils.VERSION_TWO) {
                if (mFreezeEnvAvail) { //息屏接口控制或者没有事件认为息屏
                    return;
                }
            } else if (mFreezeEnvAvail && isScreenOn && isScenerioing && !mNotificationShow && !isInPerformanceMode()) {//进入休眠状态
                entryScenario();
                return;
            }
            leaveScenario();
        } catch (Exception e) {
            Log.e(TAG, "mCurrentSce =" + mCurrentSce, e);
        }
    }

}
