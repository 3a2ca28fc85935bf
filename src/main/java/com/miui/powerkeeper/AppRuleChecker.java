/*
 * Tracks, for each app uid, whether it is in the foreground, counting down in the background, or
 * timed out, and turns that state plus a per-uid policy into an allow or restrict rule that is
 * posted to registered AppRuleChangedCallback listeners whenever it changes. enable() starts a
 * background HandlerThread, seeds the screen and battery-heat flags, and registers listeners for
 * package, screen, foreground, alarm, app-active, user-status and battery-heat events; disable()
 * unregisters them in reverse order and quits the thread. Every listener takes mLock and drops the
 * event unless isEnabled is set. Policies arrive as Bundles through setUidPolicy, with a normal
 * and an optional high-temperature set per uid. Background delays run as handler messages that
 * MessageHandler pairs with elapsed-realtime deadlines, so alarm wakeups can fire them.
 */
package com.miui.powerkeeper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface.AlarmHappenCallback;
import com.miui.powerkeeper.PowerKeeperInterface.AppActiveChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.AppRuleChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.FeedBackCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ForegroundActivitiesChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ForegroundPreTaskChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.IAlarmHappenListener;
import com.miui.powerkeeper.PowerKeeperInterface.IAppActiveChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IAppRuleCheckInterface;
import com.miui.powerkeeper.PowerKeeperInterface.IFeedBackBatteryListener;
import com.miui.powerkeeper.PowerKeeperInterface.IForegroundActivitiesChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IForegroundPreTaskChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface.IScreenChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IUserStatusChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.PackageManagerCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ScreenChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.UserStatusChangedCallback;

import java.util.List;
import java.util.Map;

public class AppRuleChecker implements IAppRuleCheckInterface {
    /**
     * Not static or final so the three-argument constructor can replace it; it serves as the log
     * tag and as the name of the HandlerThread created in enable().
     */
    protected String TAG = AppRuleChecker.class.getSimpleName();
    /**
     * Gates the verbose and debug logging only; no decision in the class depends on it.
     */
    protected static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Bundle keys read by AppState.setParam and written by AppState.getParam. Both delay keys
     * carry whole minutes in the Bundle and are held internally as milliseconds.
     */
    public static final String KEY_POLICY = "POLICY";
    public static final String KEY_DELAY_PERIOD_MINUTE = "DELAY_PERIOD_MINUTE";
    public static final String KEY_HOT_POLICY = "HOT_POLICY";
    public static final String KEY_HOT_DELAY_PERIOD_MINUTE = "HOT_DELAY_PERIOD_MINUTE";
    public static final String KEY_REGARD_PRETASK = "REGARD_PRETASK";
    public static final String KEY_SET_WHITE_LIST = "SET_WHITE_LIST";

    /**
     * Policy values. onUpdateRuleForUidLocked allows policy 0 in every state and restricts policy
     * 1 in every state; policies 2 and 3 are restricted only once the uid reaches
     * STATE_BACKGROUND_TIMEOUT, by a delay timer or by inactivity respectively.
     */
    public static final int POLICY_CONTROL_ENABLE_ALWAYS = 0;
    public static final int POLICY_CONTROL_DISABLE_ALWAYS = 1;
    public static final int POLICY_CONTROL_WITH_DELAY = 2;
    public static final int POLICY_CONTROL_WITH_APP_ACTIVE = 3;

    /**
     * Values stored in AppState.rule and passed to onAppRuleChange.
     */
    public static final int RULE_ALLOW_APP = 0;
    public static final int RULE_RESTRICT_APP = 1;

    /**
     * Running states. A new AppState starts in STATE_BACKGROUND_TIMEOUT, so a uid is treated as
     * long backgrounded until a foreground event arrives.
     */
    protected static final int STATE_FOREGROUND = 0;
    protected static final int STATE_BACKGROUND_IN_TIMER = 1;
    protected static final int STATE_BACKGROUND_TIMEOUT = 2;

    /**
     * The only message onMessageHandler handles. Its obj is the uid's AppState, which lets the
     * handler remove one uid's pending timer by object identity.
     */
    private static final int MSG_DELAY_TIMER_OUT = 1;

    private Context mContext;
    PowerKeeperManager mPowerKeeperManager;

    /**
     * Created in enable() and set to null in disable(); only touched while isEnabled is true.
     */
    private Handler mHandler;
    /**
     * Guards isEnabled, mUidAppState, every AppState and the MessageHandler timer table. The
     * rule-listener list has its own monitor instead.
     */
    final Object mLock = new Object();

    private PackageManagerCallback mPackageManagerCallback;
    private ScreenChangedCallback mScreenChangedCallback;
    private ForegroundActivitiesChangedCallback mForegroundActivitiesChangedCallback;
    private AppActiveChangedCallback mAppActiveChangedCallback;
    private ForegroundPreTaskChangedCallback mForegroundPreTaskChangedCallback;
    private AlarmHappenCallback mAlarmHappenCallback;
    private UserStatusChangedCallback mUserStatusChangedCallback;
    private FeedBackCallback mFeedBackCallback;

    private AppActiveChecker mAppActiveChecker;
    /**
     * Read under mLock by every listener and by posted work, so events that arrive after disable()
     * are ignored.
     */
    boolean isEnabled = false;

    /**
     * Cached screen state. The screen listeners compare it with the manager's current value and
     * skip the per-uid sweep when nothing changed.
     */
    volatile boolean mScreenOn;
    /**
     * When true, AppState uses highTempParam as its working parameters for any uid that has one.
     */
    boolean mHighTemp = false;
    /**
     * Fixed at construction, so enable() and disable() always register and unregister the same
     * foreground source: the pre-task observer when true, foreground activities otherwise.
     */
    private boolean mRegardPreTask = false;
    /**
     * Inverts the defaults: with it set, a fresh AppParam defaults to
     * POLICY_CONTROL_DISABLE_ALWAYS and a fresh AppState starts with RULE_RESTRICT_APP.
     */
    boolean mSetWhiteList = false;
    /**
     * Filled lazily by getAppStateLocked, so any query or event for a uid adds an entry; entries
     * leave only through uid or user removal, or the clear in enable() and disable().
     */
    private SparseArray<AppState> mUidAppState = new SparseArray<>();
    /**
     * Guarded by synchronizing on the list itself, so registration does not contend with mLock.
     */
    private List<AppRuleChangedCallback> mAppRuleChangedCallbacks = Lists.newArrayList();

    /**
     * Only stores references; nothing is registered until enable() is called.
     */
    public AppRuleChecker(Context context, PowerKeeperManager powerKeeperManager) {
        mContext = context;
        mPowerKeeperManager = powerKeeperManager;
    }

    public AppRuleChecker(Context context, PowerKeeperManager powerKeeperManager, String tag) {
        this(context, powerKeeperManager);

        TAG = tag;
    }

    /**
     * userData is read directly, so it must be non-null. Both flags are fixed for the object's
     * lifetime.
     */
    public AppRuleChecker(Context context, PowerKeeperManager powerKeeperManager, String tag,
                          Bundle userData) {
        this(context, powerKeeperManager, tag);

        mRegardPreTask = userData.getBoolean(KEY_REGARD_PRETASK, false);
        mSetWhiteList = userData.getBoolean(KEY_SET_WHITE_LIST, false);
    }

    /**
     * A second call while enabled only logs. The handler must exist before MessageHandler and
     * every callback wrapper, because each wrapper is built around mHandler.
     */
    @Override
    public void enable() {
        synchronized (mLock) {
            if (isEnabled) {
                if (DEBUG) {
                    Log.v(TAG, "already enabled");
                }
            } else {
                Log.i(TAG, "enable");
                isEnabled = true;
                mUidAppState.clear();
                mAppActiveChecker = mPowerKeeperManager.getAppActiveChecker();
                // Named by TAG and run at background priority; disable() ends it by quitting its
                // looper.
                HandlerThread handlerThread = new HandlerThread(TAG,
                        Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                Looper ruleCheckerLooper = handlerThread.getLooper();

                // Routes MSG_DELAY_TIMER_OUT to onMessageHandler. Runnables posted by setUidPolicy
                // bypass this callback and run directly.
                Handler.Callback handlerCallback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        return onMessageHandler(msg);
                    }
                };

                mHandler = new Handler(ruleCheckerLooper, handlerCallback);
                mMessageHandler = new MessageHandler(mHandler);
                // mUidAppState was cleared above, so these two calls touch no uids here; they only
                // seed mScreenOn and mHighTemp before any event can arrive.
                updateForScreenChangedLocked();
                updateForBatteryHeatChangedLocked(
                        FeedBackManager.getInstance(mContext).isBatteryHeat());
                mPackageManagerCallback = new PackageManagerCallback(mHandler, mPackageReceiver);
                mScreenChangedCallback = new ScreenChangedCallback(mHandler, mScreenReceiver);
                // Only one foreground source is wrapped and registered; the other wrapper stays
                // null and disable() takes the matching branch.
                if (!mRegardPreTask) {
                    mForegroundActivitiesChangedCallback = new ForegroundActivitiesChangedCallback(
                            mHandler, mProcessObserver);
                } else {
                    mForegroundPreTaskChangedCallback = new ForegroundPreTaskChangedCallback(
                            mHandler, mForegroundPreTaskObserver);
                }
                mAlarmHappenCallback = new AlarmHappenCallback(mHandler, mAlarmHappenListener);
                mAppActiveChangedCallback = new AppActiveChangedCallback(mHandler,
                        mAppActiveChangedListener);
                mUserStatusChangedCallback = new UserStatusChangedCallback(mHandler,
                        mUserStatusChangedListener);
                mFeedBackCallback = new FeedBackCallback(mHandler, mFeedBackBatteryListener, null,
                        null);
                // Registration happens last, after every wrapper and the initial flags exist, and
                // still under mLock, so a listener firing straight away blocks until enable()
                // finishes.
                mPowerKeeperManager.registerPackageChangedListener(mPackageManagerCallback);
                mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);
                if (!mRegardPreTask) {
                    mPowerKeeperManager.registerForegroundActivitiesChangedListener(
                            mForegroundActivitiesChangedCallback);
                } else {
                    mPowerKeeperManager.getProcessObserver().registerForegroundPreTaskChangedListener(
                            mForegroundPreTaskChangedCallback);
                }
                mPowerKeeperManager.registerAlarmListener(mAlarmHappenCallback);
                mAppActiveChecker.registerAppActiveChangeListener(mAppActiveChangedCallback);
                mPowerKeeperManager.getUserCheckManager().registerUserStatusChangeListener(
                        mUserStatusChangedCallback);
                FeedBackManager.getInstance(mContext).registerFeedBackListener(mFeedBackCallback);
            }
        }
    }

    /**
     * Mirrors enable(): listeners are unregistered in roughly reverse order, each wrapper is
     * cleared and dropped, then the timer table and handler are torn down. Because this runs under
     * mLock, a listener racing with it either finishes first or then sees isEnabled false.
     */
    @Override
    public void disable() {
        synchronized (mLock) {
            if (!isEnabled) {
                if (DEBUG) {
                    Log.v(TAG, "still disabled");
                }
            } else {
                Log.i(TAG, "disable");
                isEnabled = false;
                // Clearing the state means a later enable() starts every uid again from the
                // constructor defaults.
                mUidAppState.clear();
                FeedBackManager.getInstance(mContext).unregisterFeedBackListener(mFeedBackCallback);
                mPowerKeeperManager.getUserCheckManager().unregisterUserStatusChangeListener(
                        mUserStatusChangedCallback);
                mAppActiveChecker.unregisterAppActiveChangeListener(mAppActiveChangedCallback);
                mPowerKeeperManager.unregisterAlarmListener(mAlarmHappenCallback);
                if (!mRegardPreTask) {
                    mPowerKeeperManager.unregisterForegroundActivitiesChangedListener(
                            mForegroundActivitiesChangedCallback);
                } else {
                    mPowerKeeperManager.getProcessObserver()
                            .unregisterForegroundPreTaskChangedListener(
                                    mForegroundPreTaskChangedCallback);
                }
                mPowerKeeperManager.unregisterScreenChangedListener(mScreenChangedCallback);
                mPowerKeeperManager.unregisterPackageChangedListener(mPackageManagerCallback);
                // clearStatus is called only after the matching unregister, and each reference is
                // nulled so a later enable() builds fresh wrappers.
                mPackageManagerCallback.clearStatus();
                mPackageManagerCallback = null;
                mScreenChangedCallback.clearStatus();
                mScreenChangedCallback = null;
                if (!mRegardPreTask) {
                    mForegroundActivitiesChangedCallback.clearStatus();
                    mForegroundActivitiesChangedCallback = null;
                } else {
                    mForegroundPreTaskChangedCallback.clearStatus();
                    mForegroundPreTaskChangedCallback = null;
                }
                mAlarmHappenCallback.clearStatus();
                mAlarmHappenCallback = null;
                mAppActiveChangedCallback.clearStatus();
                mAppActiveChangedCallback = null;
                mUserStatusChangedCallback.clearStatus();
                mUserStatusChangedCallback = null;
                mFeedBackCallback.clearStatus();
                mFeedBackCallback = null;
                mAppActiveChecker = null;
                // Removes every queued timer and runnable on the handler and drops the deadline
                // table before the handler itself goes away.
                mMessageHandler.onDestory();
                mMessageHandler = null;
                mHandler.removeCallbacksAndMessages(null);
                // Quitting the looper lets the HandlerThread exit; any message still queued is
                // discarded.
                mHandler.getLooper().quit();
                mHandler = null;
            }
        }
    }

    /**
     * Non-app uids are rejected up front. The update is posted to the rule-checker thread instead
     * of running in the caller's thread. updateUidPolicyUnchecked checks isEnabled again, because
     * disable() may run between the post and the run.
     */
    @Override
    public void setUidPolicy(final int uid, final Bundle userData) {
        if (!UserHandle.isApp(uid)) {
            if (DEBUG) {
                Log.e(TAG, "cannot apply policy to UID " + uid);
            }
        } else {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateUidPolicyUnchecked(uid, userData);
                        }
                    });
                }
            }
        }
    }

    /**
     * Works even while disabled and creates an entry for an unseen uid. Only the normal and hot
     * parameters come back, in minutes. For example, an unseen uid reports POLICY 0 with delay 0,
     * or POLICY 1 when mSetWhiteList is set.
     */
    @Override
    public Bundle getUidPolicy(int uid) {
        synchronized (mLock) {
            AppState appState = getAppStateLocked(uid);
            return appState.getParam();
        }
    }

    /**
     * Adding the same callback twice has no effect; the callbacks are notified in registration
     * order.
     */
    @Override
    public void registerAppRuleChangeListener(AppRuleChangedCallback callback) {
        synchronized (mAppRuleChangedCallbacks) {
            if (!mAppRuleChangedCallbacks.contains(callback)) {
                mAppRuleChangedCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterAppRuleChangeListener(AppRuleChangedCallback callback) {
        synchronized (mAppRuleChangedCallbacks) {
            if (mAppRuleChangedCallbacks.contains(callback)) {
                mAppRuleChangedCallbacks.remove(callback);
            }
        }
    }

    /**
     * Creates an entry for an unseen uid, so such a uid reports RULE_ALLOW_APP, or
     * RULE_RESTRICT_APP when mSetWhiteList is set. Works whether or not the checker is enabled.
     */
    @Override
    public int getAppRule(int uid) {
        synchronized (mLock) {
            AppState appState = getAppStateLocked(uid);

            return appState.rule;
        }
    }

    /**
     * Each entry is keyed by uid; a uid repeated in the input simply overwrites its own entry.
     * Unseen uids gain entries as in getAppRule.
     */
    @Override
    public SparseIntArray getAppsRule(int[] uids) {
        synchronized (mLock) {
            SparseIntArray rules = new SparseIntArray(uids.length);
            for (int uid : uids) {
                rules.put(uid, getAppStateLocked(uid).rule);
            }
            return rules;
        }
    }

    // Restricts the uid when its policy always disables it, or when it has timed out in background.
    protected int onUpdateRuleForUidLocked(AppState appState) {
        // updateRuleForUidLocked calls this while holding mLock, and subclasses may override it.
        // For policies 2 and 3 the result depends only on appRunningState, so the state
        // transitions elsewhere decide when those uids become restricted.
        int rule = RULE_ALLOW_APP;
        if (appState.workParam.policy != 0) {
            if (appState.workParam.policy == POLICY_CONTROL_DISABLE_ALWAYS) {
                rule = RULE_RESTRICT_APP;
            } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
                rule = RULE_RESTRICT_APP;
            }
        }
        return rule;
    }

    /**
     * Returning false for any other message lets Handler fall through to its own handleMessage.
     */
    final boolean onMessageHandler(Message msg) {
        boolean isHandled = true;
        switch (msg.what) {
            case MSG_DELAY_TIMER_OUT:
                // Only the uid is taken from the message. The state is looked up again under the
                // lock, and updateStateForTimeOutLocked ignores a timer whose uid is no longer
                // counting down.
                int uid = ((AppState)msg.obj).uid;
                synchronized (mLock) {
                    if (!isEnabled) {
                        if (DEBUG) {
                            Log.v(TAG, "still disabled");
                        }
                    } else {
                        updateStateForTimeOutLocked(uid);
                    }
                }
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    /**
     * Snapshots the effective parameters, applies the Bundle, and re-runs the state machine only
     * if the effective parameters changed. For example, moving a cool uid from a 5-minute to a
     * 10-minute delay changes 300000 ms to 600000 ms, so the timer restarts. Changing only the hot
     * values while mHighTemp is false leaves the snapshot equal, so nothing is re-evaluated.
     */
    final void updateUidPolicyUnchecked(int uid, Bundle userData) {
        if (DEBUG) {
            Log.d(TAG, "updateUidPolicyUnchecked, uid: " + uid + " bundle: " + userData);
        }
        synchronized (mLock) {
            if (!isEnabled) {
                if (DEBUG) {
                    Log.v(TAG, "updateUidPolicyUnchecked, still disabled");
                }
            } else {
                AppState appState = getAppStateLocked(uid);
                AppState orgAppState = appState.backupWorkParam();
                appState.setParam(userData);
                if (!appState.compareWorkParam(orgAppState)) {
                    updateStateForUidResetPolicyLocked(uid);
                }
            }
        }
    }

    /**
     * Only uid removal matters here: it cancels that uid's timer and forgets its state. The other
     * package callbacks do nothing.
     */
    private IPackageManagerListener mPackageReceiver
            = new IPackageManagerListener() {
        @Override
        public void onRegistered() {

        }

        @Override
        public void onPackageAdded(int uid, String packageName, int userId) {

        }

        @Override
        public void onPackageRemoved(int uid, String packageName, int userId) {

        }

        @Override
        public void onUidRemoved(int userId, int uid) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    updateForUidRemovedLocked(uid);
                }
            }
        }

        @Override
        public void onUserReadyPackageAdded(int userId, Map appInfoMap) {

        }
    };

    /**
     * Both callbacks ignore the flag they are passed and re-read the manager, so a repeated or
     * stale notification causes no sweep.
     */
    private IScreenChangedListener mScreenReceiver
            = new IScreenChangedListener() {
        @Override
        public void onRegistered(boolean isScreenOn) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                        updateForScreenChangedLocked();
                    }
                }
            }
        }

        @Override
        public void onScreenChanged(boolean isScreenOn) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                        updateForScreenChangedLocked();
                    }
                }
            }
        }
    };

    /**
     * Re-evaluates every known uid. Each call only looks up existing keys, so mUidAppState does
     * not grow during the loop and the size read first stays valid.
     */
    final void updateForScreenChangedLocked() {
        mScreenOn = mPowerKeeperManager.isScreenOn();
        if (DEBUG) {
            Log.d(TAG, "updateForScreenChangedLocked, mScreenOn = " + mScreenOn);
        }
        final int size = mUidAppState.size();
        for (int i = 0; i < size; i++) {
            updateStateForScreenChangedLocked(mUidAppState.keyAt(i));
        }
    }

    /**
     * Only uids with hot parameters can switch their working set. The before-and-after comparison
     * means a uid whose hot and normal values match keeps its state and timer.
     */
    final void updateForBatteryHeatChangedLocked(boolean batteryHeat) {
        mHighTemp = batteryHeat;
        if (DEBUG) {
            Log.d(TAG, "updateForBatteryHeatChangedLocked, mHighTemp = " + mHighTemp);
        }
        final int size = mUidAppState.size();
        for (int i = 0; i < size; i++) {
            AppState appState = mUidAppState.valueAt(i);
            if (appState.highTempParam != null) {
                AppState orgAppState = appState.backupWorkParam();
                appState.setBatteryHeat();
                if (!appState.compareWorkParam(orgAppState)) {
                    updateStateForUidResetPolicyLocked(mUidAppState.keyAt(i));
                }
            }
        }
    }

    /**
     * A user that stops running, is disabled, or loses XSpace has all of its uids' state and
     * timers dropped.
     */
    private IUserStatusChangedListener mUserStatusChangedListener
            = new IUserStatusChangedListener() {
        @Override
        public void onUserRunningStatusChange(int userId, boolean isRunning) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    if (!isRunning) {
                        updateForUserRemovedLocked(userId);
                    }
                }
            }
        }

        @Override
        public void onUserEnableStatusChange(int userId, boolean isEnabled) {
            synchronized (mLock) {
                // The parameter shadows the field here, so the outer instance's flag is named
                // explicitly.
                if (!AppRuleChecker.this.isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    if (!isEnabled) {
                        updateForUserRemovedLocked(userId);
                    }
                }
            }
        }

        @Override
        public void onUserForegroundStatusChange(int userId, boolean isForeground) {
            synchronized (mLock) {

            }
        }

        @Override
        public void onXSpaceStatusChange(int userId, boolean hasXSpace) {
            synchronized (mLock) {
                if (!AppRuleChecker.this.isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    if (!hasXSpace) {
                        updateForUserRemovedLocked(userId);
                    }
                }
            }
        }
    };

    /**
     * Collects matching uids first and removes them afterwards, because removing from mUidAppState
     * while walking it by index would shift entries and skip some. UserHandle.getUserId divides by
     * the per-user uid range, so uid 1010123 belongs to user 10.
     */
    final void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }
        SparseBooleanArray needRemove = new SparseBooleanArray();
        int size = mUidAppState.size();
        for (int i = 0; i < size; i++) {
            if (UserHandle.getUserId(mUidAppState.keyAt(i)) == userId) {
                needRemove.put(mUidAppState.keyAt(i), true);
            }
        }
        size = needRemove.size();
        for (int i = 0; i < size; i++) {
            updateForUidRemovedLocked(needRemove.keyAt(i));
        }
    }

    final void updateForUidRemovedLocked(int uid) {
        if (DEBUG) {
            Log.v(TAG, "updateForUidRemovedLocked, uid=" + uid);
        }
        // The timer must be cancelled before the entry is removed: removeMessages looks up the
        // AppState through getAppStateLocked, and after removal that lookup would create a new
        // entry.
        mMessageHandler.removeMessages(uid);
        mUidAppState.remove(uid);
    }

    /**
     * Used only when mRegardPreTask is false; its events drive the same transition as the pre-task
     * observer below.
     */
    private IForegroundActivitiesChangedListener
            mProcessObserver
            = new IForegroundActivitiesChangedListener() {
        @Override
        public void onForegroundActivitiesChanged(int uid, boolean isForegroundActivities) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    updateStateForInteractiveUidChangedLocked(uid, isForegroundActivities);
                }
            }
        }
    };

    /**
     * Used only when mRegardPreTask is true, with the same handling as foreground-activity
     * changes.
     */
    private IForegroundPreTaskChangedListener
            mForegroundPreTaskObserver
            = new IForegroundPreTaskChangedListener() {
        @Override
        public void onForegroundPreTaskChanged(int uid, boolean isForegrounPreTask) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    updateStateForInteractiveUidChangedLocked(uid, isForegrounPreTask);
                }
            }
        }
    };

    /**
     * The core foreground/background transition. With the screen on, newState decides direction.
     * With the screen off, newState is not consulted and every event is handled as the uid leaving
     * the foreground, so a foreground uid is not promoted while the screen is dark.
     */
    final void updateStateForInteractiveUidChangedLocked(int uid, boolean newState) {
        // System and other non-app uids never receive rules or state.
        if (!isUidValidForRules(uid)) {
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "updateStateForInteractiveUidChangedLocked: uid = " + uid + " foreground = " + newState);
        }
        AppState appState = getAppStateLocked(uid);

        if (mScreenOn) {
            if (newState) {
                mMessageHandler.removeMessages(uid);
                appState.setStateToFOREGROUND();
            } else {
                // With the screen on and the uid leaving the foreground under policy 2, a positive
                // period starts a timer (5 minutes gives 300000 ms). A period of 0 times out at
                // once, and -1 holds the uid in the timer state indefinitely with no message.
                if (appState.appRunningState == STATE_FOREGROUND) {
                    mMessageHandler.removeMessages(uid);
                    if (appState.workParam.policy == POLICY_CONTROL_WITH_DELAY) {
                        if (appState.workParam.periodMsAfterBackground > 0) {
                            appState.resetStateToBACKGROUNDINTIMER();
                            mMessageHandler.sendMessageDelayed(uid,
                                    appState.workParam.periodMsAfterBackground);
                        } else if (appState.workParam.periodMsAfterBackground == 0) {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        } else {
                            appState.resetStateToBACKGROUNDINTIMER();
                        }
                    } else if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                        if (isUidActive(uid)) {
                            appState.resetStateToBACKGROUNDINTIMER();
                        } else {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        }
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
                    if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                        if(!isUidActive(uid)) {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        }
                    }
                } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
                }
            }
        } else {
            // Unlike the screen-on branch, a non-positive delay here always means an immediate
            // timeout, including -1.
            if (appState.appRunningState == STATE_FOREGROUND) {
                mMessageHandler.removeMessages(uid);
                if (appState.workParam.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.workParam.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        mMessageHandler.sendMessageDelayed(uid,
                                appState.workParam.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (isUidActive(uid)) {
                        appState.resetStateToBACKGROUNDINTIMER();
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else {
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
                if (appState.workParam.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.workParam.periodMsAfterBackground < 0) {
                        mMessageHandler.removeMessages(uid);
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (!isUidActive(uid)) {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else {
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
            }
        }

        // Re-derives the rule; listeners hear about it only if the rule actually changed.
        updateRuleForUidLocked(appState);
    }

    /**
     * Screen on: only uids interactive right now move to foreground; every other uid keeps its
     * state and timer, so a timed-out uid stays restricted until it comes forward. Screen off:
     * same handling as the screen-off branch of the interactive transition.
     */
    private void updateStateForScreenChangedLocked(int uid) {
        if (!isUidValidForRules(uid)) {
            return;
        }

        AppState appState = getAppStateLocked(uid);

        if (mScreenOn) {
            boolean uidForegroundnow = isUidInteractiveLocked(uid);
            if (uidForegroundnow) {
                mMessageHandler.removeMessages(uid);
                appState.setStateToFOREGROUND();
            }
        } else {
            if (appState.appRunningState == STATE_FOREGROUND) {
                mMessageHandler.removeMessages(uid);
                if (appState.workParam.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.workParam.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        mMessageHandler.sendMessageDelayed(uid,
                                appState.workParam.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (isUidActive(uid)) {
                        appState.resetStateToBACKGROUNDINTIMER();
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else {
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
                if (appState.workParam.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.workParam.periodMsAfterBackground < 0) {
                        mMessageHandler.removeMessages(uid);
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (!isUidActive(uid)) {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else {
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
            }
        }

        updateRuleForUidLocked(appState);
    }

    /**
     * Restarts the state machine under a new effective policy. Any pending timer is cancelled
     * first, so a counting-down uid gets the full new period rather than the rest of the old one.
     */
    private void updateStateForUidResetPolicyLocked(int uid) {
        if (!isUidValidForRules(uid)) {
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "updateStateForUidResetPolicyLocked, uid = " + uid);
        }

        boolean uidForegroundnow = isUidInteractiveLocked(uid);
        AppState appState = getAppStateLocked(uid);

        mMessageHandler.removeMessages(uid);

        if (mScreenOn) {
            if (uidForegroundnow) {
                appState.setStateToFOREGROUND();
            } else {
                // A uid that timed out but is still allowed, for example under policy 0, is
                // handled as just backgrounded. Switching it to policy 2 with 5 minutes gives it a
                // fresh 300000 ms timer instead of restricting it at once. A uid already
                // restricted in timeout keeps its state, and only its rule is re-derived below.
                if (appState.appRunningState == STATE_FOREGROUND || appState.appRunningState == STATE_BACKGROUND_IN_TIMER
                        || (appState.appRunningState == STATE_BACKGROUND_TIMEOUT && appState.rule == RULE_ALLOW_APP)) {
                    if (appState.workParam.policy == POLICY_CONTROL_WITH_DELAY) {
                        if (appState.workParam.periodMsAfterBackground > 0) {
                            appState.resetStateToBACKGROUNDINTIMER();
                            mMessageHandler.sendMessageDelayed(uid,
                                    appState.workParam.periodMsAfterBackground);
                        } else if (appState.workParam.periodMsAfterBackground ==  0) {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        } else {
                            appState.resetStateToBACKGROUNDINTIMER();
                        }
                    } else if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                        if (isUidActive(uid)) {
                            appState.resetStateToBACKGROUNDINTIMER();
                        } else {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        }
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
                }
            }
        } else {
            // Screen-off counterpart: a non-positive delay times out immediately, and no uid is
            // promoted to foreground.
            if (appState.appRunningState == STATE_FOREGROUND || appState.appRunningState == STATE_BACKGROUND_IN_TIMER
                    || (appState.appRunningState == STATE_BACKGROUND_TIMEOUT && appState.rule == RULE_ALLOW_APP)) {
                if (appState.workParam.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.workParam.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        mMessageHandler.sendMessageDelayed(uid, appState.workParam.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (isUidActive(uid)) {
                        appState.resetStateToBACKGROUNDINTIMER();
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else {
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
            }
        }

        updateRuleForUidLocked(appState);
    }

    /**
     * Runs on the handler thread under mLock. It removes the uid's message and deadline entry
     * first, so a delivery from onAlarm and the original delayed message cannot both act. Only a
     * policy-2 uid still in the timer state times out; a timer left over from a policy change or a
     * return to foreground does nothing.
     */
    private void updateStateForTimeOutLocked(int uid) {
        AppState appState = getAppStateLocked(uid);
        mMessageHandler.removeMessages(uid);
        if (appState.workParam.policy == POLICY_CONTROL_WITH_DELAY
                && appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
            if (DEBUG) {
                Log.d(TAG, "updateStateForTimeOutLocked, uid: " + uid);
            }
            appState.setStateToBACKGROUNDTIMEOUT();
            updateRuleForUidLocked(appState);
        }
    }

    private IAppActiveChangedListener mAppActiveChangedListener
            = new IAppActiveChangedListener() {
        @Override
        public void onAppActiveChange(int uid, boolean isActive) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    updateStateForUidActiveChangedLocked(uid, isActive);
                }
            }
        }
    };

    /**
     * Only policy-3 uids out of the foreground react. Active moves them to the allowed timer state
     * and inactive to timeout. This also applies from timeout, so a restricted uid that becomes
     * active again is allowed.
     */
    final void updateStateForUidActiveChangedLocked(int uid, boolean isActive) {
        if (!isUidValidForRules(uid)) {
            return;
        }

        AppState appState = getAppStateLocked(uid);

        if (appState.workParam.policy == POLICY_CONTROL_WITH_APP_ACTIVE
                && appState.appRunningState != STATE_FOREGROUND) {
            if (DEBUG) {
                Log.d(TAG, "updateStateForUidActiveChangedLocked, uid: " + uid + " active: " + isActive);
            }
            if (isActive) {
                appState.resetStateToBACKGROUNDINTIMER();
            } else {
                appState.setStateToBACKGROUNDTIMEOUT();
            }
            updateRuleForUidLocked(appState);
        }
    }

    /**
     * Alarm wakeups are passed to MessageHandler so that deadlines which have already passed fire
     * now.
     */
    private IAlarmHappenListener mAlarmHappenListener = new IAlarmHappenListener() {
        @Override
        public void onAlarmHappen(long elapsedRealtime) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "onAlarmHappen, elapsedRealtime = " + elapsedRealtime + "ms");
                    }
                    mMessageHandler.onAlarm(elapsedRealtime);
                }
            }
        }
    };

    /**
     * Pairs each delayed timer message with an elapsedRealtime deadline. Handler delays count
     * uptime, which pauses in deep sleep, while elapsedRealtime does not, so onAlarm can deliver a
     * timeout whose real deadline passed during sleep. Every method looks up AppState through
     * getAppStateLocked and is called with mLock held.
     */
    class MessageHandler {
        private Handler handler;
        private SparseLongArray uidRealTimeArray;

        MessageHandler(Handler handler) {
            uidRealTimeArray = new SparseLongArray();
            this.handler = handler;
        }

        /**
         * A non-positive delay is sent immediately and not recorded; the callers shown only pass
         * positive periods. For example, a 300000 ms delay set at elapsed time 1000000 records a
         * deadline of 1300000.
         */
        void sendMessageDelayed(int uid, long delayMs) {
            AppState appState = getAppStateLocked(uid);
            if (delayMs <= 0) {
                Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
                handler.sendMessage(msg);
            } else {
                Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
                handler.sendMessageDelayed(msg, delayMs);

                long elapsedRealtime = SystemClock.elapsedRealtime() + delayMs;
                uidRealTimeArray.put(uid, elapsedRealtime);
                if (DEBUG) {
                    Log.d(TAG, "sendMessageDelayed: uid = " + uid + " delayMillis = " + delayMs + " elapsedRealtime = " + elapsedRealtime);
                }
            }
        }

        /**
         * Removes by AppState identity, so only this uid's timer is affected; the hasMessages
         * check exists just for logging.
         */
        void removeMessages(int uid) {
            AppState appState = getAppStateLocked(uid);
            if (handler.hasMessages(MSG_DELAY_TIMER_OUT, appState)) {
                if (DEBUG) {
                    Log.d(TAG, "removeMessages: hasMessage, uid = " + uid);
                }
            }
            handler.removeMessages(MSG_DELAY_TIMER_OUT, appState);
            uidRealTimeArray.delete(uid);
        }

        void onAlarm(long elapsedRealtime) {
            int size = uidRealTimeArray.size();
            // Walk backwards so deleting an entry does not shift the ones still to be checked.
            for (int i = size - 1; i >= 0; i--) {
                int key = uidRealTimeArray.keyAt(i);
                long time = uidRealTimeArray.valueAt(i);
                // A passed deadline replaces the delayed message with an immediate one, so the
                // timeout is delivered once. For example, with a deadline of 1300000 and an alarm
                // at 1350000, the uid's timer fires now.
                if (time <= elapsedRealtime) {
                    if (DEBUG) {
                        Log.d(TAG, "onAlarm: uid = " + key + " elapsedRealtime = " + time);
                    }
                    AppState appState = getAppStateLocked(key);
                    handler.removeMessages(MSG_DELAY_TIMER_OUT, appState);
                    Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
                    handler.sendMessage(msg);
                    uidRealTimeArray.delete(key);
                }
            }
        }

        void removeCallbacksAndMessages() {
            handler.removeCallbacksAndMessages(null);
            uidRealTimeArray.clear();
        }

        /**
         * Leaves the object unusable; disable() nulls mMessageHandler straight after.
         */
        void onDestory() {
            removeCallbacksAndMessages();
            handler = null;
            uidRealTimeArray = null;
        }
    }
    /**
     * Created in enable() around mHandler and null while disabled.
     */
    MessageHandler mMessageHandler;

    /**
     * Get-or-create. Reads as well as events add entries, and a created entry takes the
     * constructor defaults.
     */
    final AppState getAppStateLocked(int uid) {
        if (mUidAppState.get(uid) == null) {
            AppState appState = new AppState(uid);
            mUidAppState.put(uid, appState);
        }
        return mUidAppState.get(uid);
    }

    /**
     * Accepts only uids whose app id falls in the application range.
     */
    private boolean isUidValidForRules(int uid) {
        return UserHandle.isApp(uid);
    }

    /**
     * Asks the same foreground source that enable() registered, so polled and pushed foreground
     * state agree.
     */
    private boolean isUidInteractiveLocked(int uid) {
        boolean uidForegroundnow;
        if (!mRegardPreTask) {
            uidForegroundnow = mPowerKeeperManager.isUidForeground(uid);
        } else {
            uidForegroundnow = mPowerKeeperManager.getProcessObserver()
                    .isUidForegroundPreTask(uid);
        }
        return uidForegroundnow;
    }

    /**
     * Needs mAppActiveChecker, which is set only while enabled; every caller runs under mLock with
     * isEnabled true.
     */
    private boolean isUidActive(int uid) {
        return mAppActiveChecker.getAppActive(uid);
    }

    /**
     * Battery heat changes switch uids with hot parameters between their two parameter sets.
     */
    private IFeedBackBatteryListener mFeedBackBatteryListener
            = new IFeedBackBatteryListener() {
        @Override
        public void batteryBecomeHeat() {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    updateForBatteryHeatChangedLocked(true);
                }
            }
        }

        @Override
        public void batteryCoolDown() {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                } else {
                    updateForBatteryHeatChangedLocked(false);
                }
            }
        }
    };

    /**
     * Listeners are notified only when the derived rule differs from the stored one, so repeated
     * transitions to the same outcome are silent.
     */
    private void updateRuleForUidLocked(AppState appState) {
        int uid = appState.uid;
        int rule = onUpdateRuleForUidLocked(appState);
        if (rule != appState.rule) {
            if (DEBUG) {
                Log.d(TAG, "updateRuleForUidLocked, uid = " + uid + " rule = " + rule);
            }
            appState.rule = rule;
            notifyAppRuleChangedListeners(uid, rule);
        }
    }

    /**
     * One parameter set. periodMsAfterBackground is the background delay in milliseconds: 0 means
     * time out immediately, and -1 means hold without a timer while the screen is on.
     */
    static class AppParam {
        static final long DEFAULT_PERIOD_MS_AFTER_BACKGROUND = 0;

        int policy;
        long periodMsAfterBackground;

        final AppRuleChecker owner;

        /**
         * Defaults come from the owner's mSetWhiteList, so they depend on the checker's
         * configuration.
         */
        AppParam(AppRuleChecker ruleChecker) {
            owner = ruleChecker;
            clearParam();
        }

        AppParam(AppRuleChecker ruleChecker, int policy, long periodMsAfterBackground) {
            owner = ruleChecker;
            this.policy = policy;
            this.periodMsAfterBackground = periodMsAfterBackground;
        }

        void clearParam() {
            if (owner.mSetWhiteList) {
                this.policy = POLICY_CONTROL_DISABLE_ALWAYS;
            } else {
                this.policy = POLICY_CONTROL_ENABLE_ALWAYS;
            }
            this.periodMsAfterBackground = DEFAULT_PERIOD_MS_AFTER_BACKGROUND;
        }

        void setParam(int policy, long periodMsAfterBackground) {
            this.policy = policy;
            this.periodMsAfterBackground = periodMsAfterBackground;
        }

        /**
         * Builds a detached copy for change detection. The constructor's defaults are overwritten
         * straight away.
         */
        AppParam backupParam() {
            AppParam appParam = new AppParam(owner);
            appParam.policy = this.policy;
            appParam.periodMsAfterBackground = this.periodMsAfterBackground;
            return appParam;
        }

        /**
         * Returns true for the same object or for equal policy and period.
         */
        boolean compareParam(AppParam param) {
            boolean result = true;

            if (this != param) {
                if (this.policy != param.policy) {
                    result = false;
                } else if (this.periodMsAfterBackground != param.periodMsAfterBackground) {
                    result = false;
                }
            }
            return result;
        }
    }

    /**
     * Per-uid record. normalParam is always present and highTempParam is optional. workParam
     * points at one of them rather than copying it, so updating the selected set also changes the
     * working parameters.
     */
    class AppState {
        int uid;
        AppParam normalParam;
        AppParam highTempParam;
        AppParam workParam;

        int appRunningState;
        int rule;

        final AppRuleChecker owner;

        /**
         * New uids start timed out with the configured default rule, and their parameters use the
         * owner's defaults.
         */
        public AppState(int uid) {
            owner = AppRuleChecker.this;

            this.uid = uid;
            this.appRunningState = STATE_BACKGROUND_TIMEOUT;
            if (mSetWhiteList) {
                this.rule = RULE_RESTRICT_APP;
            } else {
                this.rule = RULE_ALLOW_APP;
            }
            clearParam();
        }

        void clearParam() {
            normalParam = new AppParam(owner);
            highTempParam = null;
            workParam = normalParam;
        }

        /**
         * A missing KEY_POLICY means policy 1. The delay is used only for policy 2 and is
         * converted from minutes, so 5 becomes 300000 ms. A negative value is stored as -1, and a
         * missing key leaves 0, meaning an immediate timeout. The hot set is created or updated
         * when KEY_HOT_POLICY is present and dropped when it is absent; then workParam is
         * re-selected from mHighTemp.
         */
        void setParam(Bundle userData) {
            int policy = userData.getInt(KEY_POLICY, POLICY_CONTROL_DISABLE_ALWAYS);
            long periodMsAfterBackground = 0;
            if (policy == POLICY_CONTROL_WITH_DELAY) {
                if (userData.containsKey(KEY_DELAY_PERIOD_MINUTE)) {
                    periodMsAfterBackground = userData.getInt(
                            KEY_DELAY_PERIOD_MINUTE) * 60 * 1000;
                    if (periodMsAfterBackground < 0) {
                        periodMsAfterBackground = -1;
                    }
                }
            }
            normalParam.setParam(policy, periodMsAfterBackground);
            if (userData.containsKey(KEY_HOT_POLICY)) {
                int hotPolicy = userData.getInt(KEY_HOT_POLICY,
                        POLICY_CONTROL_DISABLE_ALWAYS);
                long hotPeriodMsAfterBackground = 0;
                if (hotPolicy == POLICY_CONTROL_WITH_DELAY) {
                    if (userData.containsKey(KEY_HOT_DELAY_PERIOD_MINUTE)) {
                        hotPeriodMsAfterBackground = userData.getInt(
                                KEY_HOT_DELAY_PERIOD_MINUTE) * 60 * 1000;
                        if (hotPeriodMsAfterBackground < 0) {
                            hotPeriodMsAfterBackground = -1;
                        }
                    }
                }
                if (highTempParam == null) {
                    highTempParam = new AppParam(owner, hotPolicy,
                            hotPeriodMsAfterBackground);
                } else {
                    highTempParam.setParam(hotPolicy, hotPeriodMsAfterBackground);
                }
            } else {
                highTempParam = null;
            }
            if (highTempParam != null) {
                workParam = mHighTemp ? highTempParam : normalParam;
            } else {
                workParam = normalParam;
            }
        }

        /**
         * Reverses the conversion in setParam, truncating to whole minutes: 300000 ms becomes 5,
         * and 90000 ms becomes 1. A negative period is reported as -1, and hot keys appear only
         * when a hot set exists.
         */
        Bundle getParam() {
            Bundle bundle = new Bundle();
            int policy = normalParam.policy;
            long periodMsAfterBackground = normalParam.periodMsAfterBackground;
            bundle.putInt(KEY_POLICY, policy);
            if (periodMsAfterBackground < 0) {
                bundle.putInt(KEY_DELAY_PERIOD_MINUTE, -1);
            } else {
                bundle.putInt(KEY_DELAY_PERIOD_MINUTE,
                        (int)(periodMsAfterBackground / (60 * 1000)));
            }
            if (highTempParam != null) {
                int hotPolicy = highTempParam.policy;
                long hotePeriodMsAfterBackground = highTempParam.periodMsAfterBackground;
                bundle.putInt(KEY_HOT_POLICY, hotPolicy);
                if (hotePeriodMsAfterBackground < 0) {
                    bundle.putInt(KEY_HOT_DELAY_PERIOD_MINUTE, -1);
                } else {
                    bundle.putInt(KEY_HOT_DELAY_PERIOD_MINUTE,
                            (int)(hotePeriodMsAfterBackground / (60 * 1000)));
                }
            }
            return bundle;
        }

        /**
         * The returned AppState is not placed in mUidAppState and carries only a copy of
         * workParam; its other fields are constructor defaults and are not meant to be read.
         */
        AppState backupWorkParam() {
            AppState other = new AppState(uid);
            other.workParam = this.workParam.backupParam();
            return other;
        }

        boolean compareWorkParam(AppState other) {
            boolean result = this.workParam.compareParam(other.workParam);
            return result;
        }

        /**
         * Same selection rule as the end of setParam, driven by the current mHighTemp.
         */
        void setBatteryHeat() {
            if (highTempParam != null) {
                workParam = mHighTemp ? highTempParam : normalParam;
            } else {
                workParam = normalParam;
            }
        }

        void setStateToFOREGROUND() {
            appRunningState = STATE_FOREGROUND;
        }

        void setStateToBACKGROUNDTIMEOUT() {
            appRunningState = STATE_BACKGROUND_TIMEOUT;
        }

        void resetStateToBACKGROUNDINTIMER() {
            appRunningState = STATE_BACKGROUND_IN_TIMER;
        }
    }

    /**
     * Delivery is asynchronous: each callback's handler, or the shared BackgroundThread when it
     * has none, runs the listener later, and the list lock is held only while posting. The
     * listener is checked for null at run time, not at post time.
     */
    private void notifyAppRuleChangedListeners(final int uid, final int rule) {
        synchronized (mAppRuleChangedCallbacks) {
            for (final AppRuleChangedCallback callback : mAppRuleChangedCallbacks) {
                Handler handler = callback.handler;
                if (handler == null) {
                    handler = BackgroundThread.getHandler();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.listener != null) {
                            callback.listener.onAppRuleChange(uid, rule);
                        }
                    }
                });
            }
        }
    }
}
