/*
 * Coordinates app freezing. It keeps one AppStateFrozenControl per uid and turns rule changes,
 * process deaths, screen and foreground events, service execution and wake-ups into events posted
 * on mHandler. Each event runs under mRulesLock against that uid's control, or for uid -1 against
 * every running process's uid. mUidState holds each app uid's allow-wakelock flag from the rule
 * checker, and a false value is what makes a uid freezable. When the greezer binder is present it
 * also builds the millet parts, tracks their freeze conditions as bits, and exposes native query
 * and set calls.
 */
package com.miui.powerkeeper.controller;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkPolicyManager;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.IWakelockManager;
import com.miui.powerkeeper.PowerKeeperInterface.AppRuleChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.IAppRuleChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IProcessDiedListener;
import com.miui.powerkeeper.PowerKeeperInterface.ProcessDiedCallback;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.infocollect.InfoCollectManager;
import com.miui.powerkeeper.millet.CountUidCpuRuntime;
import com.miui.powerkeeper.millet.FreezeBinder;
import com.miui.powerkeeper.millet.GreezeCallback;
import com.miui.powerkeeper.millet.MilletConfig;
import com.miui.powerkeeper.millet.MilletHandler;
import com.miui.powerkeeper.millet.MilletPolicy;
import com.miui.powerkeeper.millet.PowerMilletService;
import com.miui.powerkeeper.millet.bright.BrightController;
import com.miui.powerkeeper.utils.EventMessage;
import com.miui.powerkeeper.utils.PackageUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

public class FrozenAppController extends Controller {
    static final String TAG = "FrozenAppController";
    private static final boolean DEBUG = true;
    /**
     * Oom adj returned when a process's oom_adj cannot be read; 16 is above PERCEPTIBLE_APP_ADJ,
     * so an unreadable process never blocks freezing.
     */
    static final int UNKNOWN_ADJ = 16;
    /**
     * A process whose oom adj is at or below 2 blocks freezing of its uid.
     */
    static final int PERCEPTIBLE_APP_ADJ = 2;
    /**
     * Set by onEnable and onDisable; every notify method drops its event while this is false.
     */
    boolean isEnabled;
    PowerKeeperManager mPowerKeeperManager;
    /**
     * Event codes 16 to 25 handled by AppStateFrozenControl.handleEvent.
     */
    static final int EVENT_APP_KILLING = 16;
    static final int EVENT_APP_TO_FOREGROUND = 17;
    /**
     * Indexed by the FROZEN_* reason codes 0 to 9, in the same order.
     */
    static final String[] mFailedReasonString = new String[]{"nofailed",
            "excutingServices", "receivBroadcast", "tooLowOom", "hasNotifitionSceenOn",
            "hasRunningProcess", "hasNoPids", "isActive", "notAllowFrozen", "appIsForeground",
    };

    static final int EVENT_APP_CHECKER_SET_FROZEN = 18;
    static final int EVENT_APP_CHECKER_SET_THAWED = 19;
    static final int EVENT_APP_EXCUTING_SERVICE_START = 20;
    static final int EVENT_APP_EXCUTING_SERVICE_END = 21;
    static final int EVENT_APP_FROZEN_FAIL = 22;
    static final int EVENT_WAKE_UP_APP_SINGLE_EVENT = 23;
    static final int EVENT_SCEEN_ON = 24;
    static final int EVENT_SCEEN_OFF = 25;
    /**
     * Reason codes recorded by AppStateFrozenControl; 0 means nothing blocked the freeze.
     */
    static final int FROZEN_OK = 0x00;
    static final int FROZEN_FAIL_REASON_HAS_EXECTINGSERVICES = 0x01;
    static final int FROZEN_FAIL_REASON_HAS_RECEIVEING_BROADCAST = 0x02;
    static final int FROZEN_FAIL_REASON_HAS_TOO_LOW_OOM_PROCESS = 0x03;
    static final int FROZEN_FAIL_REASON_HAS_NOTIFICATION_SCEEN_ON = 0x04;
    static final int FROZEN_FAIL_REASON_HAS_RUNNING_PROCESSES = 0x05;
    static final int FROZEN_FAIL_REASON_UID_HAS_NO_PIDS = 0x06;
    static final int FROZEN_FAIL_REASON_UID_IS_ACTIVE = 0x07;
    static final int FROZEN_FAIL_REASON_UID_STATE_DONT_ALLOW = 0x08;
    static final int FROZEN_FAIL_REASON_UID_IS_IN_FOREGROUND = 0x09;

    private static final int APP_FROZEN = 0x01;
    static final int APP_THAWED = 0x02;
    static final int APP_FREEZING = 0x03;

    /**
     * Read from persist.sys.frozenKernel at construction; while it is false, FrozenUtil skips the
     * native kernel calls.
     */
    static boolean mKernelThawedFrozenEnabled = false;

    /**
     * Maps each app uid to allowWakelock; a missing entry counts as allowed, which means not
     * freezable.
     */
    private final SparseBooleanArray mUidState = new SparseBooleanArray();
    private ProcessDiedCallback mProcessDiedCallback;
    private AppRuleChangedCallback mAppRuleChangedCallback;
    /**
     * Guards mUidState, the per-uid controls and the enable state; every posted event runs under
     * it.
     */
    final Object mRulesLock = new Object();

    private AppRuleChecker mFrozenAppRuleChecker;
    /**
     * Only reported by dump.
     */
    private boolean mfrozenAppFunCtrlFlg = false;
    /**
     * uid to AppStateFrozenControl, filled on demand by getAppControlStateLocked.
     */
    private final SparseArray mAppFrozenControls = new SparseArray();

    /**
     * Written by the service start and end events.
     */
    final SparseBooleanArray mUidExecServiceState = new SparseBooleanArray();

    /**
     * The latest cloud value of "frozen_new" for MilletConfig.getEnable; null reads the stored
     * cloud configuration.
     */
    public static String newCloudFrozenNewStatus = null;
    /**
     * Millet freeze conditions: bit 8 is set while the greezer is ready; bits 1 (charging),
     * 2 (bright: backup), 4 (data reset) and 16 (CTS app installed) hold freezing off.
     */
    private int mFrozenCondition = 0;
    /**
     * The millet fields stay null when initMillet returns early, and the getters below then return
     * null.
     */
    private MilletPolicy mMilletPolicy;
    private MilletHandler mMilletHandler;
    private BrightController mBrightCtrl;
    private PowerMilletService mPowerMilletService;
    private GreezeCallback mGreezeCallback;
    private CountUidCpuRuntime mCountUidCpuRuntime;

    /**
     * Each process death becomes a killing event for its uid; this checks isEnabled under the base
     * class's mLock, not mRulesLock.
     */
    private IProcessDiedListener mProcessObserver = new IProcessDiedListener() {
        @Override
        public void onProcessDiedListener(int uid, int pid) {
            synchronized (mLock) {
                if (isEnabled) {
                    dispatchEvent(uid, EVENT_APP_KILLING);
                }
            }
        }
    };

    /**
     * Rule changes arrive through the callback on mHandler and are applied under mRulesLock.
     */
    private IAppRuleChangedListener mAppRuleChangedListener = new IAppRuleChangedListener() {
        @Override
        public void onAppRuleChange(int uid, int rule) {
            synchronized (mRulesLock) {
                updateRuleForUidLocked(uid, rule);
            }
        }
    };

    /**
     * Queried fresh on each call rather than cached.
     */
    final boolean isScreenOn() {
        PowerManager powerManager;
        powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }


    /**
     * Starts disabled. FrozenUtil.init must run before any AppStateFrozenControl is built, because
     * the control's constructor reads the location policy.
     */
    public FrozenAppController(Context context, PowerKeeperManager keeperManager) {
        super(context, keeperManager, TAG);
        mPowerKeeperManager = keeperManager;
        mFrozenAppRuleChecker = mPowerKeeperManager.getFrozenAppRuleChecker();
        mfrozenAppFunCtrlFlg = false;
        isEnabled = false;
        mKernelThawedFrozenEnabled = SystemProperties.getBoolean("persist.sys.frozenKernel",
                false);
        FrozenUtil.init(context);
        Log.d(TAG, "mKernelThawedFrozenEnabled = " + mKernelThawedFrozenEnabled);
        initMillet();
    }

    /**
     * Builds the millet parts (screen-off and bright freezing) when the greezer is there and
     * millet is enabled, and registers the greezer callback; the greezer's serviceReady then
     * enables MilletHandler.
     */
    private void initMillet() {
        if (!FreezeBinder.getInstance().hasGreeze() || !MilletConfig.getEnable(mContext)) {
            Log.d(TAG, "millet not started");
            return;
        }
        HandlerThread thread = new HandlerThread("Millet");
        thread.start();
        mMilletPolicy = new MilletPolicy(mContext);
        mMilletHandler = new MilletHandler(thread.getLooper(), this, mMilletPolicy,
                mPowerKeeperManager, mContext);
        mMilletPolicy.setHandler(mMilletHandler, thread);
        // Per-uid CPU runtime statistics; it starts only on the devices it knows.
        mCountUidCpuRuntime = new CountUidCpuRuntime(mContext);
        mBrightCtrl = new BrightController(mContext, this);
        mPowerMilletService = new PowerMilletService(mContext, this);
        try {
            ServiceManager.addService(PowerMilletService.SERVICE_NAME, mPowerMilletService);
        } catch (Exception e) {
            Log.e(TAG, "add " + PowerMilletService.SERVICE_NAME, e);
        }
        mGreezeCallback = new GreezeCallback(mContext, mMilletHandler);
        FreezeBinder.getInstance().registerCallback(mGreezeCallback);
    }

    public MilletHandler getMilletHandler() {
        return mMilletHandler;
    }

    /**
     * Returns the same handler as getMilletHandler.
     */
    public MilletHandler getScreenOffHandler() {
        return mMilletHandler;
    }

    public BrightController getBrightCtrl() {
        return mBrightCtrl;
    }

    public MilletPolicy getMilletPolicy() {
        return mMilletPolicy;
    }

    public PowerKeeperManager getPowerKeeperManager() {
        return mPowerKeeperManager;
    }

    /**
     * Millet state is guarded by this object's monitor, separately from mRulesLock.
     */
    public synchronized int getFrozenCondition() {
        return mFrozenCondition;
    }

    /**
     * True while the greezer is ready and no condition holds freezing off.
     */
    public synchronized boolean getChangeFrozenStrategy() {
        return mFrozenCondition == 8;
    }

    /**
     * Sets (on) or clears the condition bit; reset replaces all bits with it.
     */
    public synchronized void setChangeFrozenStrategy(boolean on, int condition, boolean reset) {
        // Example: from 8, setting condition 1 gives 9, so getChangeFrozenStrategy turns false;
        // clearing 1 gives 8 again; reset with on false gives 0.
        if (reset) {
            mFrozenCondition = on ? condition : 0;
        } else if (on) {
            mFrozenCondition |= condition;
        } else {
            mFrozenCondition &= ~condition;
        }
        Log.d(TAG, "setChangeFrozenStrategy on=" + on + " condition=" + condition
                + " -> " + mFrozenCondition);
    }

    /**
     * A new app process: with the screen on the bright controller decides whether to freeze it.
     */
    public void takeNewProcess(int uid, String pkg) {
        if (mBrightCtrl != null) {
            mBrightCtrl.takeNewProcess(uid, pkg);
        }
    }

    /**
     * Hands a screen state to the screen-off millet handler (MSG_SCREEN_ON / MSG_SCREEN_OFF).
     */
    public void notifyScreenState(boolean screenOn, boolean fromDisplay) {
        Log.d(TAG, "notifyScreenState on=" + screenOn + " fromDisplay=" + fromDisplay);
        if (mMilletHandler != null) {
            mMilletHandler.sendEmptyMessage(screenOn ? MilletHandler.MSG_SCREEN_ON
                    : MilletHandler.MSG_SCREEN_OFF);
        }
    }

    /**
     * Thin wrappers that let the millet classes reach the native calls.
     */
    public int callNativeQuery(int uid) {
        return nativeQuery(uid);
    }

    public int callNativeSet(int uid, int value) {
        return nativeSet(uid, value);
    }

    /**
     * From the screen-off millet handler: screen on (11) makes bright freezing available, screen
     * off (12) ends it; both also go to the events as EventMessages.
     */
    public void notifyEvent(int id, Object arg) {
        if (mBrightCtrl != null && (id == 11 || id == 12)) {
            mBrightCtrl.setFreezeAvail(id == 11);
        }
        // The EventMessage overload then maps 11 and 12 to screen events for every running uid.
        notifyEvent(arg == null ? EventMessage.obtain(id) : EventMessage.obtain(id, null, arg));
    }

    @Override
    protected void onEnable() {
        synchronized (mRulesLock) {
            // Repeated enables are ignored.
            if (isEnabled) {
                Log.v(TAG, "already enabled");
                return;
            }
            Log.i(TAG, "enable");
            isEnabled = true;
            mUidState.clear();
            // Events still queued from before are dropped before the loop below posts its own.
            mHandler.removeCallbacksAndMessages(null);
            // Fetched again because onDisable drops the checker.
            mFrozenAppRuleChecker = mPowerKeeperManager.getFrozenAppRuleChecker();
            mAppRuleChangedCallback = new AppRuleChangedCallback(mHandler,
                    mAppRuleChangedListener);
            mFrozenAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);
            // Every uid's current rule seeds mUidState. Each change posts a freeze or thaw event,
            // and those run on the handler after this method returns.
            SparseIntArray uidRules = getUidsRule(getAllUids());
            for (int i = 0; i < uidRules.size(); i++) {
                int uid = uidRules.keyAt(i);
                updateRuleForUidLocked(uid, uidRules.valueAt(i));
                getAppControlStateLocked(uid).init();
            }
            mfrozenAppFunCtrlFlg = true;
            // The process-death listener is registered after the seeding loop.
            mProcessDiedCallback = new ProcessDiedCallback(mHandler, mProcessObserver);
            mPowerKeeperManager.registerProcessDiedListener(mProcessDiedCallback);
            mPowerKeeperManager.enableGetAllNotifications();
        }
    }

    @Override
    protected void onDisable() {
        synchronized (mRulesLock) {
            if (!isEnabled) {
                Log.v(TAG, "still disabled");
                return;
            }
            Log.i(TAG, "disable");
            isEnabled = false;
            mUidState.clear();
            mHandler.removeCallbacksAndMessages(null);
            SparseIntArray uidRules = getUidsRule(getAllUids());
            for (int i = 0; i < uidRules.size(); i++) {
                int uid = uidRules.keyAt(i);
                if (isUidValidForRules(uid)) {
                    dispatchEvent(uid, EVENT_APP_CHECKER_SET_THAWED);
                }
            }
            // The checker is released only after the loop above, which still needs it to read the
            // rules.
            mFrozenAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
            mAppRuleChangedCallback.clearStatus();
            mAppRuleChangedCallback = null;
            mFrozenAppRuleChecker = null;
            mfrozenAppFunCtrlFlg = false;

            mPowerKeeperManager.unregisterProcessDiedListener(mProcessDiedCallback);
            mProcessDiedCallback = null;
            mPowerKeeperManager.disableGetAllNotifications();
        }
    }

    @Override
    protected void onSetUidPolicy(int uid, int uidPoliy) {
        // A uid's rule is reapplied only when its policy returns to POLICY_NONE; while any other
        // policy is set, updateRuleForUidLocked skips the uid.
        if (uidPoliy == NetworkPolicyManager.POLICY_NONE) {
            updateRuleForUidLocked(uid, getUidRule(uid));
        }
    }

    @Override
    protected void onSetUidStateManually(int uid, boolean allowWakelock) {
        // A manual setting bypasses the policy check in updateRuleForUidLocked.
        setUidState(uid, allowWakelock);
    }

    @Override
    protected void onUidRemoved(int userId, int uid) {
        updateForUidRemovedLocked(userId, uid);
    }

    @Override
    protected void onUserEnableStatusChange(int userId, boolean enabled) {
        if (!enabled) {
            updateForUserRemovedLocked(userId);
        }
    }

    @Override
    protected void onUserRunningStatusChange(int userId, boolean running) {
        if (!running) {
            updateForUserRemovedLocked(userId);
        }
    }

    @Override
    protected void onXSpaceStatusChange(int userId, boolean enabled) {
        if (!enabled) {
            updateForUserRemovedLocked(userId);
        }
    }

    /**
     * Only the mUidState entry is dropped; the uid's control stays in mAppFrozenControls.
     */
    private void updateForUidRemovedLocked(int userId, int uid) {
        Log.v(TAG, "updateForUidRemovedLocked, userId=" + userId + ", uid=" + uid);
        mUidState.delete(uid);
    }

    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }
        // Matching uids are collected first, because deleting from mUidState while walking it by
        // index would shift the remaining keys.
        SparseBooleanArray tempList = new SparseBooleanArray();
        int size = mUidState.size();
        for (int i = 0; i < size; i++) {
            if (UserHandle.getUserId(mUidState.keyAt(i)) == userId) {
                tempList.put(mUidState.keyAt(i), true);
            }
        }

        for (int i = 0; i < tempList.size(); i++) {
            updateForUidRemovedLocked(userId, tempList.keyAt(i));
        }
    }

    /**
     * A uid with a policy other than POLICY_NONE keeps its state. Rule 1 gives allowWakelock
     * false, so the uid is freezable; any other rule value allows wakelocks.
     */
    final void updateRuleForUidLocked(int uid, int ruleForUid) {
        if (mUidPoliy.get(uid, NetworkPolicyManager.POLICY_NONE) !=
                NetworkPolicyManager.POLICY_NONE) {
            return;
        }
        setUidState(uid,
                ruleForUid != 1);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mFrozenAppRuleChecker.getAppsRule(uids);
    }

    final boolean appIsAllowToFrozen(int uid) {
        // The default true makes uids without an entry non-freezable.
        return !mUidState.get(uid, true);

    }

    /**
     * Non-app uids and unchanged values are ignored, so each real change posts at most one freeze
     * or thaw event and one info-collect record.
     */
    private void setUidState(int uid, boolean allowWakelock) {
        if (!isUidValidForRules(uid)) {
            return;
        }
        if (mUidState.indexOfKey(uid) >= 0 && allowWakelock == mUidState.get(uid)) {
            return;
        }
        mUidState.put(uid, allowWakelock);
        Log.d(TAG, "setUidState, uid = " + uid + " allow = " + allowWakelock);
        if (allowWakelock) {
            notifyAppCheckerSetThawedEvent(uid);
        } else {
            notifyAppCheckerSetFrozenEvent(uid);
        }
        InfoCollectManager.getInstance(mContext).uidFrozenStatusChanged(uid,
                !allowWakelock, System.currentTimeMillis());
    }

    private boolean isUidValidForRules(int uid) {
        return UserHandle.isApp(uid);
    }

    private int getUidRule(int uid) {
        return mFrozenAppRuleChecker.getAppRule(uid);
    }


    public void notifyEvent(EventMessage msg) {
        synchronized (mRulesLock) {
            if (!isEnabled) {
                return;
            }
            int eventId = msg.getId();
            // 11 and 12 are screen on and off and go to every running uid (uid -1). 100 carries a
            // ComponentName whose package uid, if it is an app, gets a foreground event.
            switch (eventId) {
                case 11:
                    dispatchEvent(-1, EVENT_SCEEN_ON);
                    break;
                case 12:
                    dispatchEvent(-1, EVENT_SCEEN_OFF);
                    break;
                case 100:
                    Object[] arg = msg.getArgs();
                    if (arg.length < 1) {
                        break;
                    }
                    ComponentName componentName = (ComponentName) arg[0];
                    if (componentName == null) {
                        break;
                    }
                    int uid = PackageUtil.getUidByPackageName(mContext, componentName.
                            getPackageName());
                    if (!UserHandle.isApp(uid)) {
                        break;
                    }
                    dispatchEvent(uid, EVENT_APP_TO_FOREGROUND);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Service start and end for app uids only; other uids never reach the handler.
     */
    public void notifyAMExecServiceEvent(int uid, boolean isStart) {
        synchronized (mRulesLock) {
            if (!isEnabled || !UserHandle.isApp(uid)) {
                return;
            }
            if (isStart) {
                this.dispatchEvent(uid, EVENT_APP_EXCUTING_SERVICE_START);
            } else {
                this.dispatchEvent(uid, EVENT_APP_EXCUTING_SERVICE_END);
            }
        }

    }


    /**
     * A single wake-up of an app uid; a frozen uid is thawed and refrozen later by handleEvent.
     */
    public void notifyWakeUpFrozenAppEvent(int uid) {
        synchronized (mRulesLock) {
            if (!isEnabled) {
                return;
            }
            if (!UserHandle.isApp(uid)) {
                return;
            }
            dispatchEvent(uid, EVENT_WAKE_UP_APP_SINGLE_EVENT);
        }

    }

    public void notifyAppCheckerSetFrozenEvent(int uid) {
        synchronized (mRulesLock) {
            if (!isEnabled) {
                return;
            }
            if (!UserHandle.isApp(uid)) {
                return;
            }
            dispatchEvent(uid, EVENT_APP_CHECKER_SET_FROZEN);
        }

    }

    public void notifyAppCheckerSetThawedEvent(int uid) {
        synchronized (mRulesLock) {
            if (!isEnabled) {
                return;
            }
            if (!UserHandle.isApp(uid)) {
                return;
            }
            dispatchEvent(uid, EVENT_APP_CHECKER_SET_THAWED);
        }

    }

    /**
     * The request names this class's component as its owner. A missing manager or a remote failure
     * is only logged, so freezing and thawing continue without the wakelock change.
     */
    public final void updateWakelockBlockedUid(int uid, boolean isBlocked) {
        try {
            IWakelockManager iWakelockManager = PowerKeeperManager.getInstance(mContext)
                    .getWakelockManagerInterface();
            if (iWakelockManager == null) {
                Log.d(TAG, "wakelockManagerInterface is null");
            } else {
                iWakelockManager.setWakelockBlock(isBlocked, new ComponentName(mContext,
                        FrozenAppController.class), uid, null);
                Log.d(TAG, "updateWakelockBlockedUid, uid = " + uid + ", isBlocked = " + isBlocked);
            }
        } catch (RemoteException w) {
            Log.e(TAG, "mWakelockManager work abnormal");
        }
    }

    /**
     * Linear scan of the current notifications; a null array counts as no notification.
     */
    final boolean isHasNotification(int uid) {
        boolean result = false;
        StatusBarNotification[] sbns = mPowerKeeperManager.getCurAllNotifications();
        if (null == sbns) {
            return result;
        }
        for (StatusBarNotification s : sbns) {
            if (s != null && s.getUid() == uid) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * A uid seen for the first time starts thawed.
     */
    final AppStateFrozenControl getAppControlStateLocked(int uid) {
        if (mAppFrozenControls.get(uid) == null) {
            AppStateFrozenControl tempAppControlState = new AppStateFrozenControl(this, uid,
                    APP_THAWED);
            mAppFrozenControls.put(uid, tempAppControlState);
        }
        return (AppStateFrozenControl) mAppFrozenControls.get(uid);
    }

    /**
     * Posts instead of running inline, so all per-uid state changes happen on mHandler's thread
     * under mRulesLock. Uid -1 fans out over running process entries, so a uid with several
     * processes gets the event once per process. Nothing is posted when there is no handler.
     */
    final void dispatchEvent(final int uid, final int event) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mRulesLock) {
                        if (-1 != uid) {
                            getAppControlStateLocked(uid).handleEvent(event);
                        } else if (-1 == uid) {
                            ActivityManager am = (ActivityManager) mContext.
                                    getSystemService(Context.ACTIVITY_SERVICE);
                            try {
                                List<ActivityManager.RunningAppProcessInfo> list =
                                        am.getRunningAppProcesses();
                                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo :
                                        list) {
                                    getAppControlStateLocked(runningAppProcessInfo.uid).
                                            handleEvent(event);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "getAppAllPids", e);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Prints each uid control with its last failure reason under mRulesLock.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        IndentingPrintWriter ipw = new IndentingPrintWriter(pw, "  ");
        synchronized (mRulesLock) {
            ipw.println("#######dump FrozenAppController#######");
            ipw.println("mfrozenAppFunCtrlFlg = " + mfrozenAppFunCtrlFlg);
            ipw.println("mKernelThawedFrozenEnabled = " + mKernelThawedFrozenEnabled);
            ipw.println("mAppFrozenControl:");
            for (int i = 0; i < mAppFrozenControls.size(); i++) {
                if (mAppFrozenControls.valueAt(i) != null) {
                    ipw.println("index i " + i + " = " +
                            ((AppStateFrozenControl) mAppFrozenControls.valueAt(i)).toString()
                            + "frozenFailedReason " +
                            ((AppStateFrozenControl) mAppFrozenControls.valueAt(i)).
                                    getFrozenFailedReasonString());
                }
            }
            ipw.println("end#######dump FrozenAppController#######end");
        }
    }

    /**
     * Called by FrozenUtil only while mKernelThawedFrozenEnabled is true.
     */
    native static int nativeProcessControlfrozen(int uid, int[] pids);

    native static int nativeProcessControlthawed(int uid);

    /**
     * Millet: asks the kernel for the uid's binder state (answered through the greezer callback),
     * and switches the uid's packet report.
     */
    public native static int nativeQuery(int uid);

    native static int nativeSet(int uid, int value);

}
