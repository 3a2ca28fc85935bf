/*
 * Keeps, for each app uid that has received a policy, an ordered chain of hide-mode states. Each
 * state holds sub-features that settle on an allow or restrict rule, and rule flips are reported
 * to listeners registered per feature. Device and app events arrive through listener callbacks,
 * are dropped unless the machine is enabled, and are fed under mLock to the uid's HideModeAppInfo
 * as directly processed messages. A uid advances to the next state once every sub-feature of its
 * current state restricts. It is pulled back toward the first state when it returns to the
 * foreground or becomes active. Delay timeouts and rule notifications travel through SmHandler.
 */
package com.miui.powerkeeper.appcontrol;

import static com.miui.powerkeeper.appcontrol.HideModeStateMachineConfig.POLICY_CONTROL_DISABLE_ALWAYS;
import static com.miui.powerkeeper.appcontrol.HideModeStateMachineConfig.POLICY_CONTROL_ENABLE_ALWAYS;
import static com.miui.powerkeeper.appcontrol.HideModeStateMachineConfig.POLICY_CONTROL_WITH_APP_ACTIVE;
import static com.miui.powerkeeper.appcontrol.HideModeStateMachineConfig.POLICY_CONTROL_WITH_DELAY;
import static com.miui.powerkeeper.appcontrol.HideModeStateMachineConfig.RULE_ALLOW;
import static com.miui.powerkeeper.appcontrol.HideModeStateMachineConfig.RULE_RESTRICT;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.os.BackgroundThread;
import com.android.internal.util.IndentingPrintWriter;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.AppActiveChecker;
import com.miui.powerkeeper.FeedBackManager;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All per-uid machine objects are reached through mUidAppInfo under mLock. Public entry points
 * either take that lock directly or post a Runnable to mSmHandler that takes it.
 */
public final class HideModeStateMachine {
    private static final String TAG = HideModeStateMachine.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Message codes fall into three bands: common events, state messages and sub-feature messages.
     * SmHandler routes by band with strict bounds, so it dispatches only 1 to 254, 257 to 510 and
     * 513 to 766, and the band edges themselves are never dispatched.
     */
    private static final int MSG_COMMON_START = 0;
    private static final int MSG_SCREEN_CHANGED = MSG_COMMON_START + 1;
    private static final int MSG_HOT_CHANGED = MSG_COMMON_START + 2;
    private static final int MSG_ALARM_HAPPENED = MSG_COMMON_START + 3;
    /**
     * Codes 16 to 21 are per-uid events. MSG_UID_RULE_CHANGED is really sent to the handler; the
     * others are mainly used as tags on messages that are processed directly and recycled without
     * being sent.
     */
    private static final int MSG_UID_FOREGROUND_CHANGED = MSG_COMMON_START + 16;
    private static final int MSG_UID_FOREGROUND_PRETASK_CHANGED = MSG_COMMON_START + 17;
    private static final int MSG_UID_REMOVED = MSG_COMMON_START + 18;
    private static final int MSG_UID_ACTIVE_CHANGED = MSG_COMMON_START + 19;
    private static final int MSG_UID_RULE_CHANGED = MSG_COMMON_START + 20;
    private static final int MSG_UID_FOREGROUND_SERVICE_CHANGED = MSG_COMMON_START + 21;
    private static final int MSG_COMMON_END = MSG_COMMON_START + 255;

    private static final int MSG_STATE_START = MSG_COMMON_END + 1;
    private static final int MSG_STATE_END = MSG_STATE_START + 255;

    private static final int MSG_SUB_STATE_START = MSG_STATE_END + 1;
    /**
     * Value 513, the only sub-feature code in use. Its obj is the HideModeSubFeature whose delay
     * ran out, which lets removeMessages(what, this) cancel one sub-feature's timer without
     * touching any other.
     */
    private static final int MSG_SUB_STATE_DELAY_TIME = MSG_SUB_STATE_START + 1;
    private static final int MSG_SUB_STATE_END = MSG_SUB_STATE_START + 255;

    /**
     * A sub-feature's rule is restrict only in SUB_STATE_INACTIVE. SUB_STATE_ACTIVE_TO_INACTIVE is
     * a waiting phase that still reports allow.
     */
    private static final int SUB_STATE_ACTIVE = 0;
    private static final int SUB_STATE_ACTIVE_TO_INACTIVE = 1;
    private static final int SUB_STATE_INACTIVE = 2;
    private static final long DEFAULT_DELAY_MS_AFTER_BACKGROUND = 0;
    /**
     * Guards mUidAppInfo and the state objects hanging off it. mAppRuleChangedCallbacks is guarded
     * by synchronizing on the map itself instead.
     */
    private final Object mLock = new Object();
    private Context mContext;
    private PowerKeeperManager mPowerKeeperManager;
    private SmHandler mSmHandler;
    /**
     * Volatile so that enable() and disable() can do an unlocked fast-path check before the locked
     * re-check.
     */
    private volatile boolean mEnabled = false;
    /**
     * mScreenOn and mHot are cached copies, refreshed only by updateForScreenChangedLocked and
     * updateForBatteryHeatChangedLocked. Sub-features read these rather than querying the system.
     */
    private volatile boolean mScreenOn;
    private volatile boolean mHot = false;
    /**
     * Entries are created only by setUidPolicy, through getAndCreateIfNeedAppInfoLocked. A uid
     * without an entry reads as RULE_ALLOW and is skipped by every event handler.
     */
    private SparseArray<HideModeAppInfo> mUidAppInfo = new SparseArray<>();
    private AppActiveChecker mAppActiveChecker;
    /**
     * Maps a feature name to the callbacks that want that feature's rule changes.
     */
    private Map<String, List<PowerKeeperInterface.AppRuleChangedCallback>> mAppRuleChangedCallbacks =
            new HashMap<>();

    /**
     * Each of these callbacks wraps mSmHandler together with one of the listener fields at the end
     * of the class. They exist only between enable() and disable().
     */
    private PowerKeeperInterface.PackageManagerCallback mPackageManagerCallback;
    private PowerKeeperInterface.ScreenChangedCallback mScreenChangedCallback;
    private PowerKeeperInterface.ForegroundActivitiesChangedCallback
            mForegroundActivitiesChangedCallback;
    private PowerKeeperInterface.ForegroundPreTaskChangedCallback
            mForegroundPreTaskChangedCallback;
    private PowerKeeperInterface.ForegroundServiceChangedCallback
            mForegroundServiceChangedCallback;
    private PowerKeeperInterface.AlarmHappenCallback mAlarmHappenCallback;
    private PowerKeeperInterface.AppActiveChangedCallback mAppActiveChangedCallback;
    private PowerKeeperInterface.UserStatusChangedCallback mUserStatusChangedCallback;
    private PowerKeeperInterface.FeedBackCallback mFeedBackCallback;

    public HideModeStateMachine(Context context,
                                PowerKeeperManager powerKeeperManager) {
        mContext = context;
        mPowerKeeperManager = powerKeeperManager;
        // The handler runs on the shared PowerKeeperManager thread, so delay timeouts, rule
        // notifications and posted feature or policy work are serialized on that looper.
        mSmHandler = new SmHandler(PowerKeeperManager.getThread().getLooper());
    }

    /**
     * Double-checked: the unlocked read skips locking when the machine is already off, and the
     * locked read stops a second caller from tearing down twice. Per-uid data is dropped first.
     * Every listener is then unregistered, has its status cleared and its field nulled, so a later
     * enable() builds fresh callbacks.
     */
    private void disable() {
        if (!mEnabled) return;
        synchronized (mLock) {
            if (!mEnabled) return;
            Log.i(TAG, "disable");
            mEnabled = false;

            mUidAppInfo.clear();

            FeedBackManager.getInstance(mContext)
                    .unregisterFeedBackListener(mFeedBackCallback);
            mPowerKeeperManager.getUserCheckManager()
                    .unregisterUserStatusChangeListener(mUserStatusChangedCallback);
            mAppActiveChecker.unregisterAppActiveChangeListener(mAppActiveChangedCallback);
            mPowerKeeperManager.unregisterAlarmListener(mAlarmHappenCallback);
            mPowerKeeperManager.unregisterForegroundActivitiesChangedListener(
                    mForegroundActivitiesChangedCallback);
            mPowerKeeperManager.getProcessObserver().unregisterForegroundPreTaskChangedListener(
                    mForegroundPreTaskChangedCallback);
            mPowerKeeperManager.getProcessObserver().unregisterIForegroundServiceChangedRegister(
                    mForegroundServiceChangedCallback
            );
            mPowerKeeperManager.unregisterScreenChangedListener(mScreenChangedCallback);
            mPowerKeeperManager.unregisterPackageChangedListener(mPackageManagerCallback);

            mPackageManagerCallback.clearStatus();
            mPackageManagerCallback = null;
            mScreenChangedCallback.clearStatus();
            mScreenChangedCallback = null;
            mForegroundActivitiesChangedCallback.clearStatus();
            mForegroundActivitiesChangedCallback = null;
            mForegroundPreTaskChangedCallback.clearStatus();
            mForegroundPreTaskChangedCallback = null;
            mAlarmHappenCallback.clearStatus();
            mAlarmHappenCallback = null;
            mAppActiveChangedCallback.clearStatus();
            mAppActiveChangedCallback = null;
            mUserStatusChangedCallback.clearStatus();
            mUserStatusChangedCallback = null;
            mFeedBackCallback.clearStatus();
            mFeedBackCallback = null;
            mAppActiveChecker = null;

            // Drops pending delay timeouts and queued rule-change notifications, whose objects
            // were discarded with mUidAppInfo. It also drops any feature or policy Runnables that
            // are still waiting in the queue.
            mSmHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Mirror of disable(). mUidAppInfo is cleared before the screen and heat updates, so those
     * calls only refresh mScreenOn and mHot and touch no app. Listeners are registered last, after
     * the cached state is in place.
     */
    private void enable() {
        if (mEnabled) return;
        synchronized (mLock) {
            if (mEnabled) return;
            Log.i(TAG, "enable");
            mEnabled = true;

            mUidAppInfo.clear();

            // Fetched before any listener is registered, because isUidActiveLocked dereferences it
            // as soon as app-active events can arrive.
            mAppActiveChecker = mPowerKeeperManager.getAppActiveChecker();
            updateForScreenChangedLocked();
            updateForBatteryHeatChangedLocked(FeedBackManager.getInstance(mContext).isBatteryHeat());

            mPackageManagerCallback = new PowerKeeperInterface.PackageManagerCallback(mSmHandler, mPackageReceiver);
            mScreenChangedCallback = new PowerKeeperInterface.ScreenChangedCallback(mSmHandler, mScreenReceiver);
            mForegroundActivitiesChangedCallback =
                    new PowerKeeperInterface.ForegroundActivitiesChangedCallback(mSmHandler,
                            mProcessObserver);
            mForegroundPreTaskChangedCallback =
                    new PowerKeeperInterface.ForegroundPreTaskChangedCallback(mSmHandler,
                            mForegroundPreTaskObserver);
            mForegroundServiceChangedCallback =
                    new PowerKeeperInterface.ForegroundServiceChangedCallback(mSmHandler,
                            mForegroundServiceObserver);
            mAlarmHappenCallback = new PowerKeeperInterface.AlarmHappenCallback(mSmHandler,
                    mAlarmHappenListener);
            mAppActiveChangedCallback =
                    new PowerKeeperInterface.AppActiveChangedCallback(mSmHandler,
                            mAppActiveChangedListener);
            mUserStatusChangedCallback =
                    new PowerKeeperInterface.UserStatusChangedCallback(mSmHandler,
                            mUserStatusChangedListener);
            mFeedBackCallback =
                    new PowerKeeperInterface.FeedBackCallback(mSmHandler,
                            mFeedBackBatteryListener, null, null);

            mPowerKeeperManager.registerPackageChangedListener(mPackageManagerCallback);
            mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);
            mPowerKeeperManager.registerForegroundActivitiesChangedListener(
                    mForegroundActivitiesChangedCallback);
            mPowerKeeperManager.getProcessObserver().registerForegroundPreTaskChangedListener(
                    mForegroundPreTaskChangedCallback);
            mPowerKeeperManager.getProcessObserver().registerIForegroundServiceChangedRegister(
                    mForegroundServiceChangedCallback
            );
            mPowerKeeperManager.registerAlarmListener(mAlarmHappenCallback);
            mAppActiveChecker.registerAppActiveChangeListener(mAppActiveChangedCallback);
            mPowerKeeperManager.getUserCheckManager()
                    .registerUserStatusChangeListener(mUserStatusChangedCallback);
            FeedBackManager.getInstance(mContext).registerFeedBackListener(mFeedBackCallback);
        }
    }

    /**
     * Lazily creates the per-uid machine. A new HideModeAppInfo builds its states, attaches every
     * enabled feature and starts its active state at once. If the screen is off or the uid is in
     * the background, the machine may already advance during construction.
     */
    private HideModeAppInfo getAndCreateIfNeedAppInfoLocked(int uid) {
        if (mUidAppInfo.get(uid) == null) {
            HideModeAppInfo hideModeAppInfo = new HideModeAppInfo(uid);
            mUidAppInfo.put(uid, hideModeAppInfo);
        }
        return mUidAppInfo.get(uid);
    }

    private HideModeAppInfo getAppInfoLocked(int uid) {
        return mUidAppInfo.get(uid);
    }

    /**
     * Any value other than RULE_ALLOW prints as restrict.
     */
    private String getRuleString(int rule) {
        return rule == RULE_ALLOW ? "allow" : "restrict";
    }

    /**
     * Unknown values fall through to "inactive", the same text as SUB_STATE_INACTIVE.
     */
    private String getSubStateString(int state) {
        if (state == SUB_STATE_ACTIVE)
            return "active";
        else if (state == SUB_STATE_ACTIVE_TO_INACTIVE)
            return "active_to_inactive";
        else if (state == SUB_STATE_INACTIVE)
            return "inactive";
        return "inactive";
    }

    private boolean isBatteryHotLocked() {
        return mHot;
    }

    private boolean isScreenOnLocked() {
        return mScreenOn;
    }

    /**
     * Only usable while enabled, since mAppActiveChecker is set in enable() and nulled in
     * disable().
     */
    private boolean isUidActiveLocked(int uid) {
        return mAppActiveChecker.getAppActive(uid);
    }

    private boolean isUidForegroundLocked(int uid) {
        return mPowerKeeperManager.isUidForeground(uid);
    }

    private boolean isUidForegroundPreTaskLocked(int uid) {
        return mPowerKeeperManager.getProcessObserver().isUidForegroundPreTask(uid);
    }

    private boolean isUidForegroundServiceLocked(int uid) {
        return mPowerKeeperManager.getProcessObserver().isUidForegroundService(uid);
    }

    /**
     * True only for uids that UserHandle.isApp places in the application range. Other uids are
     * skipped by the broadcast loops and by every single-uid handler.
     */
    private boolean isUidValidForRules(final int uid) {
        if (UserHandle.isApp(uid)) {
            return true;
        }
        return false;
    }

    /**
     * The single-uid handlers require both an app uid and an existing machine, so events for uids
     * that never got a policy are dropped.
     */
    private boolean isUidValidForStateMachine(final int uid) {
        if (!isUidValidForRules(uid)) return false;
        return getAppInfoLocked(uid) != null;
    }

    private static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    /**
     * Runs on SmHandler when MSG_UID_RULE_CHANGED is handled. Each callback registered for the
     * feature gets its own Runnable, posted to the callback's handler or to BackgroundThread when
     * it has none, so listener code runs outside the map lock. The listener field is read when the
     * Runnable runs, and a null listener is skipped.
     */
    private void notifyAppRuleChangedListeners(final String featureName, final int uid,
                                               final int rule) {
        if (DEBUG)
            Log.i(TAG, "Uid: " + uid + " Feature: " + featureName + " Rule: " +
                    getRuleString(rule) + " |-> notifyAppRuleChangedListeners");
        synchronized (mAppRuleChangedCallbacks) {
            if (mAppRuleChangedCallbacks.containsKey(featureName)) {
                for (final PowerKeeperInterface.AppRuleChangedCallback callback :
                        mAppRuleChangedCallbacks.get(featureName)) {
                    Handler handler = callback.handler;
                    if (handler == null) handler = BackgroundThread.getHandler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PowerKeeperInterface.IAppRuleChangedListener listener =
                                    callback.listener;
                            if (listener != null) listener.onAppRuleChange(uid, rule);
                        }
                    });
                }
            }
        }
    }

    /**
     * The Message is only an event carrier. It is obtained from the handler for pooling, processed
     * synchronously for each uid and then recycled, never sent. Only the current state of each uid
     * sees it, and the elapsed time travels boxed in obj.
     */
    private void updateForAlarmHappenedLocked(long elapsedRealtimeMS) {
        Message msg = mSmHandler.obtainMessage(MSG_ALARM_HAPPENED, elapsedRealtimeMS);

        int count = mUidAppInfo.size();
        for (int i = 0; i < count; i++) {
            int uid = mUidAppInfo.keyAt(i);
            if (!isUidValidForRules(uid)) continue;
            HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);
            hideModeAppInfo.processMessage(msg);
        }
        msg.recycle();
    }

    /**
     * mHot is updated before the message is built, so sub-features that restart during processing
     * pick the matching hot or normal parameters. arg1 is 1 for hot and 0 for cool.
     */
    private void updateForBatteryHeatChangedLocked(boolean isHot) {
        mHot = isHot;
        if (DEBUG) Log.d(TAG, "updateForBatteryHeatChangedLocked, mHot = " + mHot);

        Message msg;
        if (mHot) {
            msg = mSmHandler.obtainMessage(MSG_HOT_CHANGED, 1, 0);
        } else {
            msg = mSmHandler.obtainMessage(MSG_HOT_CHANGED, 0, 0);
        }

        int count = mUidAppInfo.size();
        for (int i = 0; i < count; i++) {
            int uid = mUidAppInfo.keyAt(i);
            if (!isUidValidForRules(uid)) continue;
            HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);
            hideModeAppInfo.processMessage(msg);
        }
        msg.recycle();
    }

    /**
     * Only sub-features with REGARD_PRETASK react to this. They become active when the uid has a
     * foreground pre-task, and otherwise re-run their evaluation.
     */
    private void updateForForegroundPreTaskUidChangedLocked(int uid, boolean isForeground) {
        if (DEBUG)
            Log.d(TAG, "updateForForegroundPreTaskUidChangedLocked: " +
                    "uid = " + uid + " foreground = " + isForeground);
        if (!isUidValidForStateMachine(uid)) return;

        HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);
        // Pre-task changes while the screen is off are dropped rather than queued. The next
        // evaluation reads isUidForegroundPreTaskLocked directly.
        if (!isScreenOnLocked()) return;

        Message msg;
        if (isForeground) {
            msg = mSmHandler.obtainMessage(MSG_UID_FOREGROUND_PRETASK_CHANGED, 1, 0);
        } else {
            msg = mSmHandler.obtainMessage(MSG_UID_FOREGROUND_PRETASK_CHANGED, 0, 0);
        }
        hideModeAppInfo.processMessage(msg);
        msg.recycle();
    }

    /**
     * Unlike the foreground and pre-task paths, there is no screen check here. A foreground
     * service keeps REGARD_FOREGROUND_SERVICE sub-features active even with the screen off.
     */
    private void updateForForegroundServiceUidChangedLocked(int uid, boolean isForeground) {
        if (DEBUG)
            Log.d(TAG, "updateForForegroundServiceUidChangedLocked: " +
                    "uid = " + uid + " foreground = " + isForeground);
        if (!isUidValidForStateMachine(uid))
            return;

        HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);

        Message msg;
        if (isForeground) {
            msg = mSmHandler.obtainMessage(MSG_UID_FOREGROUND_SERVICE_CHANGED, 1, 0);
        } else {
            msg = mSmHandler.obtainMessage(MSG_UID_FOREGROUND_SERVICE_CHANGED, 0, 0);
        }
        hideModeAppInfo.processMessage(msg);
        msg.recycle();
    }

    /**
     * Foreground true walks the uid back to its active state. Foreground false only moves the uid
     * forward when it is sitting in the active state. Changes while the screen is off are dropped;
     * updateForScreenChangedLocked replays foreground uids when the screen turns on.
     */
    private void updateForForegroundUidChangedLocked(int uid, boolean isForeground) {
        if (DEBUG)
            Log.d(TAG, "updateForForegroundUidChangedLocked: " +
                    "uid = " + uid + " foreground = " + isForeground);
        if (!isUidValidForStateMachine(uid))
            return;

        HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);
        if (!isScreenOnLocked()) return;

        Message msg;
        if (isForeground) {
            msg = mSmHandler.obtainMessage(MSG_UID_FOREGROUND_CHANGED, 1, 0);
        } else {
            msg = mSmHandler.obtainMessage(MSG_UID_FOREGROUND_CHANGED, 0, 0);
        }
        hideModeAppInfo.processMessage(msg);
        msg.recycle();
    }

    /**
     * Re-reads the screen state from PowerKeeperManager rather than trusting a callback argument.
     * The three messages are built once and reused for every uid.
     */
    private void updateForScreenChangedLocked() {
        mScreenOn = mPowerKeeperManager.isScreenOn();
        if (DEBUG) Log.d(TAG, "updateForScreenChangedLocked, mScreenOn = " + mScreenOn);

        // create all message
        Message screenOnMsg = mSmHandler.obtainMessage(MSG_SCREEN_CHANGED, 1, 0);
        Message screenOffMsg = mSmHandler.obtainMessage(MSG_SCREEN_CHANGED, 0, 0);

        Message foregroundChangedMsg = mSmHandler.obtainMessage(MSG_UID_FOREGROUND_CHANGED, 1, 0);

        // process the screen changed state for all app
        int count = mUidAppInfo.size();
        for (int i = 0; i < count; i++) {
            int uid = mUidAppInfo.keyAt(i);
            if (!isUidValidForRules(uid)) continue;
            HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);
            // On screen on, sub-features ignore the message and HideModeAppInfo returns early, so
            // the real effect comes from the follow-up foreground message, which pulls a
            // foreground uid back to its active state. On screen off, current sub-features may
            // finish a negative-delay wait, and a uid still in its active state advances to the
            // first configured state.
            if (mScreenOn) {
                hideModeAppInfo.processMessage(screenOnMsg);
                // also send a foreground changed message for uids already in the foreground
                if (isUidForegroundLocked(uid)) {
                    hideModeAppInfo.processMessage(foregroundChangedMsg);
                }
            } else {
                hideModeAppInfo.processMessage(screenOffMsg);
            }
        }

        // recycle the message after process
        screenOnMsg.recycle();
        screenOffMsg.recycle();

        foregroundChangedMsg.recycle();
    }

    /**
     * Has no screen check. Inactive only affects WITH_APP_ACTIVE sub-features of the current
     * state. Active can also pull the uid back to an earlier state that holds such a sub-feature.
     */
    private void updateForUidActiveChangedLocked(int uid, boolean isActive) {
        if (!isUidValidForStateMachine(uid)) return;
        HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);
        Message msg;
        if (isActive) {
            msg = mSmHandler.obtainMessage(MSG_UID_ACTIVE_CHANGED, 1, 0);
        } else {
            msg = mSmHandler.obtainMessage(MSG_UID_ACTIVE_CHANGED, 0, 0);
        }
        hideModeAppInfo.processMessage(msg);
        msg.recycle();
    }

    /**
     * The removal message is processed before the entry is dropped. This lets the current state's
     * sub-features cancel their pending delay messages, and lets the object references be cleared.
     */
    private void updateForUidRemovedLocked(int uid) {
        if (DEBUG) Log.v(TAG, "updateForUidRemovedLocked, uid=" + uid);

        if (!isUidValidForStateMachine(uid)) return;

        HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);
        Message msg = mSmHandler.obtainMessage(MSG_UID_REMOVED);
        hideModeAppInfo.processMessage(msg);
        msg.recycle();
        mUidAppInfo.remove(uid);
    }

    /**
     * Uids are collected first because updateForUidRemovedLocked removes entries from mUidAppInfo,
     * which would shift indices under a live loop. Each uid is matched to its user through
     * UserHandle.getUserId.
     */
    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        SparseBooleanArray uids = new SparseBooleanArray();
        int count = mUidAppInfo.size();

        for (int i = 0; i < count; i++) {
            if (UserHandle.getUserId(mUidAppInfo.keyAt(i)) == userId) {
                uids.put(mUidAppInfo.keyAt(i), true);
            }
        }

        for (int i = 0; i < uids.size(); i++) {
            updateForUidRemovedLocked(uids.keyAt(i));
        }
    }

    /**
     * For each uid, prints the uid followed by its current state and that state's sub-features.
     * Other states of the uid are not printed.
     */
    public void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
        synchronized (mLock) {
            IndentingPrintWriter pw = new IndentingPrintWriter(fout, "  ");
            pw.println("#######dump Hide Mode StateMachine#######");

            int count = mUidAppInfo.size();
            for (int i = 0; i < count; i++) {
                HideModeAppInfo appInfo = getAppInfoLocked(mUidAppInfo.keyAt(i));
                appInfo.dump(pw, args);
                pw.println();
            }
            pw.println("end####dump Hide Mode StateMachine####end");
        }
    }

    /**
     * A uid with no machine, or a feature not enabled for that uid, reads as RULE_ALLOW. Otherwise
     * the sub-feature's cached rule is returned, whichever state the uid is currently in.
     */
    public int getUidRule(String featureName, int uid) {
        int rule = RULE_ALLOW;
        synchronized (mLock) {
            HideModeAppInfo hideModeAppInfo = getAppInfoLocked(uid);
            if (hideModeAppInfo == null) return rule;
            rule = hideModeAppInfo.getRule(featureName);
            return rule;
        }
    }

    /**
     * Holds mLock across the whole batch so the rules form one consistent snapshot. getUidRule
     * re-enters the same monitor, which Java allows.
     */
    public SparseIntArray getUidsRule(String featureName, int[] uids) {
        synchronized (mLock) {
            SparseIntArray rules = new SparseIntArray(uids.length);
            for (int uid : uids) {
                int rule = getUidRule(featureName, uid);
                rules.put(uid, rule);
            }
            return rules;
        }
    }

    /**
     * Duplicates are rejected through List.contains, which uses the callback's equals. A feature's
     * list is created on its first registration.
     */
    public void registerAppRuleChangeListener(String featureName,
                                              PowerKeeperInterface.AppRuleChangedCallback listener) {
        synchronized (mAppRuleChangedCallbacks) {
            List<PowerKeeperInterface.AppRuleChangedCallback> list;
            if (mAppRuleChangedCallbacks.containsKey(featureName)) {
                list = mAppRuleChangedCallbacks.get(featureName);
                if (!list.contains(listener)) {
                    list.add(listener);
                }
            } else {
                list = Lists.newArrayList();
                mAppRuleChangedCallbacks.put(featureName, list);
                list.add(listener);
            }
        }
    }

    /**
     * Posted to SmHandler, so the change runs on the machine's thread after events that are
     * already queued. It writes mEnabled on the shared FeatureConfig, which also decides which
     * sub-features new HideModeAppInfo objects create.
     */
    public void setFeatureEnable(final String featureName, final boolean enable) {
        synchronized (mLock) {
            mSmHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        Map<String, HideModeStateMachineConfig.FeatureConfig> featureConfigMap =
                                HideModeStateMachineConfig.getInstance().getFeatureConfigMap();
                        // Unknown features and changes to the value already stored return before
                        // anything else is touched.
                        if (!featureConfigMap.containsKey(featureName)) return;
                        if (featureConfigMap.get(featureName).mEnabled == enable) return;
                        featureConfigMap.get(featureName).mEnabled = enable;

                        // Enabling any feature starts the machine, and disabling the last enabled
                        // one stops it. Example: with features A and B both on, disabling A leaves
                        // anyEnabled true. The machine stays up, and A's sub-feature is removed
                        // from each uid below.
                        if (enable) enable();
                        if (!enable) {
                            boolean anyEnabled = false;
                            for (String key : featureConfigMap.keySet()) {
                                anyEnabled = anyEnabled | featureConfigMap.get(key).mEnabled;
                            }
                            if (!anyEnabled) {
                                disable();
                                return;
                            }
                        }
                        // Reached with mEnabled false only when a feature is disabled while others
                        // stay on but the machine itself is off. In that case there is no per-uid
                        // data to update.
                        if (!mEnabled) {
                            Log.e(TAG, "still disabled");
                            return;
                        }

                        // to update all uids rule
                        int count = mUidAppInfo.size();
                        // enableSubFeature adds or removes the feature's sub-feature in each uid.
                        // When the change touches the current state or an earlier one, it restarts
                        // evaluation there.
                        for (int i = 0; i < count; i++) {
                            int uid = mUidAppInfo.keyAt(i);
                            if (!isUidValidForRules(uid)) continue;
                            getAppInfoLocked(uid).enableSubFeature(featureName, enable);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted like setFeatureEnable. The first policy for a uid creates its machine, so only uids
     * that have received a policy are tracked. The Bundle is read only when the Runnable runs on
     * the handler thread.
     */
    public void setUidPolicy(String featureName, final int uid, Bundle policy) {
        synchronized (mLock) {
            mSmHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        getAndCreateIfNeedAppInfoLocked(uid).setPolicy(featureName, policy);
                    }
                }
            });
        }
    }

    /**
     * Drops the feature's key once its last callback is gone, so notifyAppRuleChangedListeners
     * never walks an empty list.
     */
    public void unregisterAppRuleChangeListener(String featureName,
                                                PowerKeeperInterface.AppRuleChangedCallback listener) {
        synchronized (mAppRuleChangedCallbacks) {
            List<PowerKeeperInterface.AppRuleChangedCallback> list;
            if (mAppRuleChangedCallbacks.containsKey(featureName)) {
                list = mAppRuleChangedCallbacks.get(featureName);
                if (list.contains(listener)) {
                    list.remove(listener);
                }
                if (list.size() == 0) {
                    mAppRuleChangedCallbacks.remove(featureName);
                }
            }
        }
    }

    /**
     * Three kinds of message do real work here. MSG_UID_RULE_CHANGED carries obj as the feature
     * name, arg1 as the uid and arg2 as the rule. State-band messages carry a HideModeState in
     * obj, and sub-feature-band messages carry a HideModeSubFeature.
     */
    private final class SmHandler extends Handler {

        private SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            int tag = msg.what;
            // Other common-band codes are normally processed directly as event carriers, and they
            // are ignored if they reach the handler.
            if (tag > MSG_COMMON_START && tag < MSG_COMMON_END) {
                switch (msg.what) {
                    case MSG_UID_RULE_CHANGED:
                        notifyAppRuleChangedListeners((String) msg.obj, msg.arg1, msg.arg2);
                        break;
                    default:
                        break;
                }
            } else if (tag > MSG_STATE_START && tag < MSG_STATE_END) {
                HideModeState hideModeState = (HideModeState) msg.obj;
                hideModeState.processMessage(msg);
            } else if (tag > MSG_SUB_STATE_START && tag < MSG_SUB_STATE_END) {
                HideModeSubFeature hideModeSubFeature = (HideModeSubFeature) msg.obj;
                // For MSG_SUB_STATE_DELAY_TIME this ends in handleDelayTimeout. That method
                // re-checks the sub-state, so a timeout that arrives after a state change does
                // nothing.
                hideModeSubFeature.processMessage(msg);
            }
        }
    }

    /**
     * The per-uid machine. mStateList runs from the fixed active state at index 0, through the
     * configured states, to the fixed inactive_final state at the end. mCurrentHideModeState is
     * the state whose sub-features receive events. mStateMap holds only the configured states, so
     * features can be attached only to those.
     */
    class HideModeAppInfo {
        int mUid = -1;
        List<HideModeState> mStateList = Lists.newArrayList();
        Map<String, HideModeState> mStateMap = newHashMap();
        Map<String, HideModeSubFeature> mSubFeatureMap = newHashMap();
        HideModeState mActiveHideModeState;
        HideModeState mInactiveFinalHideModeState;
        HideModeState mCurrentHideModeState;

        public HideModeAppInfo(final int uid) {
            mUid = uid;

            // Order matters here. The fixed ends are placed first so that initState can insert
            // configured states between them. Sub-features are added while the current state is
            // still index 0, so none of them start. startRun comes last, once the list is
            // complete.
            mActiveHideModeState = new ActiveHideModeState("active");
            mActiveHideModeState.setParentInfo(this);

            mInactiveFinalHideModeState =
                    new InactiveFinalHideModeState("inactive_final");
            mInactiveFinalHideModeState.setParentInfo(this);

            // first and last is fixed for each app
            mStateList.add(mActiveHideModeState);
            mStateList.add(mInactiveFinalHideModeState);

            mCurrentHideModeState = mActiveHideModeState;

            initState();
            initSubFeature();

            mCurrentHideModeState.startRun();
        }

        /**
         * A null anchor means insert right after the active state, and an anchor that is not in
         * the list is skipped. Example: with [active, inactive_final], adding s1 after active and
         * then s2 after s1 gives [active, s1, s2, inactive_final].
         */
        private void addState(HideModeState insertAfterState, HideModeState newState) {
            if (insertAfterState == null) {
                insertAfterState = mActiveHideModeState;
            }
            int index = mStateList.indexOf(insertAfterState);
            if (index >= 0) {
                mStateList.add(index + 1, newState);
                mStateMap.put(newState.getName(), newState);
                newState.setParentInfo(this);
            }
        }

        /**
         * Chains each configured name after the previous one, so the configured order is kept.
         */
        private void initState() {
            List<String> stateList = HideModeStateMachineConfig.getInstance().getStateList();
            HideModeState currentState = mActiveHideModeState;
            for (int i = 0; i < stateList.size(); i++) {
                HideModeState hideModeState = new HideModeState(stateList.get(i));
                addState(currentState, hideModeState);
                currentState = hideModeState;
            }
        }

        /**
         * Only features marked enabled in the shared config get a sub-feature. A disabled feature
         * with no sub-feature makes enableSubFeature do nothing.
         */
        private void initSubFeature() {
            Map<String, HideModeStateMachineConfig.FeatureConfig> featureConfigMap =
                    HideModeStateMachineConfig.getInstance().getFeatureConfigMap();
            for (String featureName : featureConfigMap.keySet()) {
                boolean enable = featureConfigMap.get(featureName).mEnabled;
                enableSubFeature(featureName, enable);
            }

        }

        /**
         * If the feature's state is the current one, only the new sub-feature starts. If it is an
         * earlier state, the uid is walked back from the current state to that state, every
         * sub-feature on the way is reset to active, and the target state restarts. A later state
         * needs nothing now; it starts when the uid reaches it.
         */
        public void addSubFeatureToState(HideModeState hideModeState,
                                         HideModeSubFeature subFeature) {
            hideModeState.addSubFeature(subFeature);
            mSubFeatureMap.put(subFeature.getSubFeatureName(), subFeature);

            if (mStateList.indexOf(hideModeState) == mStateList.indexOf(mCurrentHideModeState)) {
                subFeature.startRun();
            } else if (mStateList.indexOf(hideModeState) < mStateList.
                    indexOf(mCurrentHideModeState)) {
                // setActive informs listeners of rule changes but not the parent state, so this
                // walk cannot trigger a state completion partway through.
                mCurrentHideModeState.setActive();
                for (int i = mStateList.indexOf(mCurrentHideModeState) - 1;
                     i >= mStateList.indexOf(hideModeState); i--) {
                    mCurrentHideModeState = mStateList.get(i);
                    mCurrentHideModeState.setActive();
                }
                mCurrentHideModeState.startRun();
            }
        }

        public void dump(IndentingPrintWriter pw, String[] args) {
            pw.print("UID = " + mUid);
            mCurrentHideModeState.dump(pw, args);
        }

        /**
         * The feature's state name comes from the config's feature-to-state map. A feature that
         * maps to the active state, the final state or no state finds nothing in mStateMap, so it
         * is logged and ignored. Adding a present sub-feature or removing an absent one has no
         * effect.
         */
        public void enableSubFeature(final String featureName, final boolean enable) {
            String stateName = (String) HideModeStateMachineConfig.getInstance()
                    .getFeatureStateMap().get(featureName);
            HideModeState hideModeState = mStateMap.get(stateName);
            if (hideModeState == null) {
                Log.e(TAG, featureName + " is not in any states");
                return;
            }
            if (enable && !mSubFeatureMap.containsKey(featureName)) {
                HideModeStateMachineConfig.FeatureConfig featureConfig =
                        HideModeStateMachineConfig.getInstance().getFeatureConfig(featureName);
                HideModeSubFeature hideModeSubFeature = new HideModeSubFeature(featureConfig.mFeatureName, featureConfig.mFeatureOpt);
                addSubFeatureToState(hideModeState, hideModeSubFeature);
            } else if (!enable && mSubFeatureMap.containsKey(featureName)) {
                HideModeSubFeature hideModeSubFeature = mSubFeatureMap.get(featureName);
                removeSubFeatureFromState(hideModeState, hideModeSubFeature);
            }
        }

        public int getRule(String featureName) {
            if (mSubFeatureMap.containsKey(featureName)) {
                return mSubFeatureMap.get(featureName).getSubFeatureRule();
            }
            return RULE_ALLOW;
        }

        /**
         * The current state's sub-features see every message first, and the switch then decides
         * whether the uid moves. Cases that leave the switch through break advance the uid from
         * its active state to index 1.
         */
        public void processMessage(Message msg) {
            mCurrentHideModeState.processMessage(msg);
            switch (msg.what) {
                // Active searches from index 1 up to the current state for the earliest state
                // holding a sub-feature whose working policy is WITH_APP_ACTIVE, and steps back to
                // it. Example: in [active, s1, s2, s3, final], at s3 with such a sub-feature in
                // s2, s3 and s2 are marked foreground-active and s2 runs. Inactive moves nothing.
                case MSG_UID_ACTIVE_CHANGED: {
                    final boolean isActive = msg.arg1 > 0;
                    if (!isActive) return;
                    HideModeState targetState = null;
                    for (int i = 1; i < mStateList.indexOf(mCurrentHideModeState); i++) {
                        HideModeState hideModeState = mStateList.get(i);
                        for (HideModeSubFeature subFeature : hideModeState.mSubFeatureList) {
                            if (subFeature.getSubFeatureWorkPolicy() == POLICY_CONTROL_WITH_APP_ACTIVE) {
                                targetState = hideModeState;
                                break;
                            }
                        }
                        if (targetState != null) break;
                    }
                    if (targetState != null) {
                        mCurrentHideModeState.setForegroundActive();
                        for (int i = mStateList.indexOf(mCurrentHideModeState) - 1;
                             i >= mStateList.indexOf(targetState); i--) {
                            mCurrentHideModeState = mStateList.get(i);
                            mCurrentHideModeState.setForegroundActive();
                        }
                        mCurrentHideModeState.startRun();
                    }
                    return;
                }
                // Drops every reference so the uid's objects can be collected, and the caller
                // removes the entry right after. The object cannot be used afterwards, since its
                // fields are null.
                case MSG_UID_REMOVED:
                    mUid = -1;
                    mInactiveFinalHideModeState = null;
                    mActiveHideModeState = null;
                    mCurrentHideModeState = null;
                    mStateList.clear();
                    mStateList = null;
                    mStateMap.clear();
                    mStateMap = null;
                    mSubFeatureMap.clear();
                    mSubFeatureMap = null;
                    return;
                // On foreground, every state from the current one back to index 0 is marked
                // foreground-active. The uid then rests in its active state without startRun until
                // it leaves the foreground or the screen turns off. On background, only a uid in
                // its active state advances.
                case MSG_UID_FOREGROUND_CHANGED:
                    if (msg.arg1 > 0) {
                        mCurrentHideModeState.setForegroundActive();
                        for (int i = mStateList.indexOf(mCurrentHideModeState) - 1; i >= 0; i--) {
                            mCurrentHideModeState = mStateList.get(i);
                            mCurrentHideModeState.setForegroundActive();
                        }
                        return;
                    }
                    if (mCurrentHideModeState != mActiveHideModeState) {
                        return;
                    }
                    break;
                // A screen-on change never moves the uid. Screen off advances only a uid that is
                // still in its active state.
                case MSG_SCREEN_CHANGED:
                    if (msg.arg1 != 0 || mCurrentHideModeState != mActiveHideModeState) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Index 1 is the first configured state, or inactive_final when no state is
            // configured. An empty state completes at once in startRun, so the uid can fall
            // through several states in one call.
            mCurrentHideModeState = mStateList.get(1);
            mCurrentHideModeState.startRun();
        }

        /**
         * The map entry goes first. The state then sends the sub-feature a removal message, which
         * cancels its timer and resets it. If that state is current it restarts, so a state left
         * with no sub-features completes immediately and the uid advances.
         */
        public void removeSubFeatureFromState(HideModeState hideModeState, HideModeSubFeature subFeature) {
            mSubFeatureMap.remove(subFeature.getSubFeatureName());
            hideModeState.removeSubFeature(subFeature);
            if (mStateList.indexOf(hideModeState) == mStateList.indexOf(mCurrentHideModeState)) {
                mCurrentHideModeState.startRun();
            }
        }

        /**
         * A policy for a feature not enabled on this uid is dropped. compareAndSetParam returns
         * false when nothing changed, so a repeated identical policy restarts nothing. A changed
         * policy restarts evaluation the same way addSubFeatureToState does: directly if its state
         * is current, or after walking back if its state is earlier.
         */
        public void setPolicy(String featureName, Bundle bundle) {
            if (mSubFeatureMap.containsKey(featureName)) {
                HideModeSubFeature hideModeSubFeature = mSubFeatureMap.get(featureName);
                if (!hideModeSubFeature.compareAndSetParam(bundle)) {
                    return;
                }

                HideModeState hideModeState = hideModeSubFeature.mParentState;
                if (mStateList.indexOf(hideModeState) == mStateList.indexOf(mCurrentHideModeState)) {
                    hideModeSubFeature.startRun();
                } else if (mStateList.indexOf(hideModeState) < mStateList.
                        indexOf(mCurrentHideModeState)) {
                    mCurrentHideModeState.setActive();
                    for (int i = mStateList.indexOf(mCurrentHideModeState) - 1;
                         i >= mStateList.indexOf(hideModeState); i--) {
                        mCurrentHideModeState = mStateList.get(i);
                        mCurrentHideModeState.setActive();
                    }
                    mCurrentHideModeState.startRun();
                }
            }
        }

        /**
         * Called by a state when all of its sub-features restrict, or at once when the state has
         * nothing to wait for.
         */
        public void stateCompleteCallBack() {
            if (DEBUG)
                Log.i(TAG, "Uid: " + mUid + " State: " +
                        mCurrentHideModeState.getName() + " |-> stateCompleteCallBack");
            transitionToNextState();
        }

        /**
         * Stops at inactive_final, whose startRun only logs. The uid rests there until a
         * foreground or active event pulls it back.
         */
        public void transitionToNextState() {
            if (mStateList.indexOf(mCurrentHideModeState) < mStateList.size() - 1) {
                mCurrentHideModeState = mStateList.get(mStateList.indexOf(mCurrentHideModeState) + 1);
                mCurrentHideModeState.startRun();
            }
        }
    }

    /**
     * A named group of sub-features that completes once all of them report restrict. mParentInfo
     * links back to the uid's machine so that completion can advance the uid.
     */
    class HideModeState {
        protected String mStateName = null;
        protected HideModeAppInfo mParentInfo = null;
        protected List<HideModeSubFeature> mSubFeatureList = Lists.newArrayList();

        public HideModeState(String name) {
            mStateName = name;
        }

        /**
         * Adding a sub-feature that is already present does nothing. A new one gets this state as
         * its parent, which its getUid and updateRule rely on.
         */
        public void addSubFeature(HideModeSubFeature hideModeSubFeature) {
            if (!mSubFeatureList.contains(hideModeSubFeature)) {
                mSubFeatureList.add(hideModeSubFeature);
                hideModeSubFeature.setParentState(this);
            }
        }

        public void dump(IndentingPrintWriter pw, String[] args) {
            pw.print(" state=" + mStateName);
            for (HideModeSubFeature subFeature : mSubFeatureList) {
                subFeature.dump(pw, args);
            }
        }

        public String getName() {
            return mStateName;
        }

        public int getUid() {
            return mParentInfo.mUid;
        }

        /**
         * Forwards to every sub-feature first, so that on removal each one cancels its timer
         * before the list is cleared.
         */
        public void processMessage(Message msg) {
            for (HideModeSubFeature subFeature : mSubFeatureList) {
                subFeature.processMessage(msg);
            }

            switch (msg.what) {
                case MSG_UID_REMOVED:
                    mStateName = null;
                    mParentInfo = null;
                    mSubFeatureList.clear();
                    mSubFeatureList = null;
                    return;
                default:
                    break;
            }
        }

        /**
         * Only the removed sub-feature receives MSG_UID_REMOVED, so its timer is cancelled and its
         * fields are reset before it leaves the list.
         */
        public void removeSubFeature(HideModeSubFeature hideModeSubFeature) {
            if (mSubFeatureList.contains(hideModeSubFeature)) {
                Message msg = mSmHandler.obtainMessage(MSG_UID_REMOVED);
                hideModeSubFeature.processMessage(msg);
                msg.recycle();
                mSubFeatureList.remove(hideModeSubFeature);
            }
        }

        /**
         * Resets every sub-feature to active and reports rule changes to listeners, without asking
         * this state to complete.
         */
        public void setActive() {
            if (DEBUG) Log.i(TAG, "Uid: " + getUid() + " State: " + mStateName + " |-> setActive");
            for (HideModeSubFeature subFeature : mSubFeatureList) {
                subFeature.setSubStateActive();
            }
        }

        /**
         * Works like setActive, except that a sub-feature with the DISABLE_ALWAYS policy and no
         * REGARD_BACKGROUND goes straight to inactive. Such a sub-feature keeps restricting even
         * while the app is in the foreground.
         */
        public void setForegroundActive() {
            if (DEBUG)
                Log.i(TAG, "Uid: " + getUid() + " State: " + mStateName +
                        " |-> setForegroundActive");
            for (HideModeSubFeature subFeature : mSubFeatureList) {
                subFeature.setSubStateForegroundActive();
            }
        }

        public void setParentInfo(HideModeAppInfo hideModeAppInfo) {
            mParentInfo = hideModeAppInfo;
        }

        /**
         * An empty state completes at once. Otherwise each sub-feature re-evaluates its
         * parameters, and the state completes through subFeatureRuleChangedCallback once all of
         * them report restrict.
         */
        public void startRun() {
            if (DEBUG) Log.i(TAG, "Uid: " + getUid() + " State: " + mStateName + " |-> startRun");
            if (mSubFeatureList.size() == 0) {
                mParentInfo.stateCompleteCallBack();
                return;
            }
            for (HideModeSubFeature subFeature : mSubFeatureList) {
                subFeature.startRun();
            }
        }

        /**
         * A change to allow never completes or undoes a state. Example: with sub-features A and B,
         * A turning restrict while B allows does nothing. When B later turns restrict, both
         * restrict and the uid advances.
         */
        public void subFeatureRuleChangedCallback(HideModeSubFeature subFeature, int subFeatureRule) {
            if (subFeatureRule == RULE_ALLOW) return;
            if (DEBUG)
                Log.i(TAG, "Uid: " + getUid() + " State: " + mStateName +
                        " Feature: " + subFeature.getSubFeatureName() + " |-> subFeatureRuleChangedCallback, Rule = " + getRuleString(subFeatureRule));
            boolean completeState = true;
            for (HideModeSubFeature sub : mSubFeatureList) {
                completeState = completeState
                        & (sub.getSubFeatureRule() == RULE_RESTRICT);
            }
            if (completeState) {
                mParentInfo.stateCompleteCallBack();
            }
        }
    }

    /**
     * The terminal state: startRun only logs and never completes, so transitions stop here.
     */
    class InactiveFinalHideModeState extends HideModeState {
        public InactiveFinalHideModeState(String name) {
            super(name);
        }

        @Override
        public void startRun() {
            final int uid = getUid();
            if (DEBUG)
                Log.i(TAG, "Uid: " + uid + " State: " + mStateName + " |-> startRun");
        }
    }

    /**
     * Index 0. The uid waits here only while the screen is on and the uid is in the foreground;
     * otherwise it completes at once and the first configured state starts. No sub-feature can
     * attach here, because mStateMap does not contain this state.
     */
    class ActiveHideModeState extends HideModeState {
        public ActiveHideModeState(String name) {
            super(name);
        }

        @Override
        public void startRun() {
            final int uid = getUid();
            if (DEBUG)
                Log.i(TAG, "Uid: " + uid + " State: " + mStateName + " |-> startRun");
            if (!isScreenOnLocked() || !isUidForegroundLocked(uid)) {
                mParentInfo.stateCompleteCallBack();
            }
        }
    }

    /**
     * Decides one feature's rule for one uid. mSubFeatureWorkParam points at either the normal or
     * the hot parameters, chosen by battery heat. mSubState moves between active, waiting and
     * inactive.
     */
    class HideModeSubFeature {
        private String mSubFeatureName = null;
        private HideModeState mParentState = null;
        private boolean mSubFeatureRegardPreTask = false;
        private boolean mSubFeatureRegardBackground = false;
        private boolean mSubFeatureRegardForegroundService = false;
        private int mSubFeatureRule;
        private int mSubState;
        /**
         * The elapsed-realtime deadline of the current delay wait, or 0 when there is none.
         * handleAlarm compares it against alarm times.
         */
        private long mSubStateRealTime;
        private HideModeSubFeatureWorkParam mSubFeatureNormalParam;
        private HideModeSubFeatureWorkParam mSubFeatureWorkParam;
        private HideModeSubFeatureWorkParam mSubFeatureHotParam;


        HideModeSubFeature(String subFeatureName, Bundle opt) {
            mSubFeatureName = subFeatureName;
            mSubState = SUB_STATE_ACTIVE;
            mSubStateRealTime = 0;
            mSubFeatureRule = RULE_ALLOW;

            mSubFeatureNormalParam = new HideModeSubFeatureWorkParam();
            // Until a policy arrives, the sub-feature uses ENABLE_ALWAYS with no delay, so it
            // stays active and allows. No hot parameters exist yet.
            mSubFeatureWorkParam = mSubFeatureNormalParam;
            mSubFeatureHotParam = null;

            // A null Bundle leaves all three REGARD flags false. The foreground-service flag is
            // read only above Android P, so on P and older a foreground service never keeps the
            // feature active.
            if (opt != null) {
                mSubFeatureRegardPreTask = opt.getBoolean("REGARD_PRETASK",
                        false);
                mSubFeatureRegardBackground =
                        opt.getBoolean("REGARD_BACKGROUND", false);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    mSubFeatureRegardForegroundService = opt.getBoolean(
                            "REGARD_FOREGROUND_SERVICE", false
                    );
                }
            }
        }

        private String getStateName() {
            return mParentState.mStateName;
        }

        private int getUid() {
            return mParentState.getUid();
        }

        /**
         * Only WITH_APP_ACTIVE sub-features that have already left the active sub-state react.
         * Active maps to the waiting sub-state, which still allows; inactive maps to the inactive
         * sub-state, which restricts.
         */
        private void handleActiveChanged(boolean isActive) {
            if (mSubFeatureWorkParam.policy != POLICY_CONTROL_WITH_APP_ACTIVE
                    || mSubState == SUB_STATE_ACTIVE) return;
            mSubState = isActive ? SUB_STATE_ACTIVE_TO_INACTIVE : SUB_STATE_INACTIVE;
            updateRule();
        }

        /**
         * Lets an alarm end a positive delay once its deadline has passed. Example: a wait started
         * at elapsedRealtime 1,000,000 with a 300,000 ms delay has deadline 1,300,000. An alarm at
         * 1,300,500 cancels the pending message and restricts now, while an alarm at 1,200,000
         * does nothing.
         */
        private void handleAlarm(long elapsedRealtimeMS) {
            if (mSubState != SUB_STATE_ACTIVE_TO_INACTIVE
                    || mSubFeatureWorkParam.policy != POLICY_CONTROL_WITH_DELAY)
                return;
            if (mSubFeatureWorkParam.delayMillis <= 0) return;
            if (mSubStateRealTime <= elapsedRealtimeMS) {
                if (DEBUG)
                    Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                            " Feature: " + mSubFeatureName +
                            " |-> handleAlarm, subState = " + mSubState + ", elapsedRealtime = " + elapsedRealtimeMS);
                mSmHandler.removeMessages(MSG_SUB_STATE_DELAY_TIME, this);
                handleDelayTimeout();
            }
        }

        /**
         * Re-checks the sub-state, the policy and that the delay is positive, so a timeout that
         * arrives after setActive or a parameter change does nothing.
         */
        private void handleDelayTimeout() {
            if (mSubState != SUB_STATE_ACTIVE_TO_INACTIVE
                    || mSubFeatureWorkParam.policy != POLICY_CONTROL_WITH_DELAY)
                return;
            if (mSubFeatureWorkParam.delayMillis <= 0) return;
            mSubState = SUB_STATE_INACTIVE;
            updateRule();
        }

        /**
         * With the screen on, a foreground pre-task forces the sub-feature active. In any other
         * case startRun re-evaluates from scratch, which restarts any delay from zero.
         */
        private void handleForegroundPreTaskChanged(boolean isForeground) {
            if (!mSubFeatureRegardPreTask) return;
            if (isScreenOnLocked() && isForeground) {
                if (DEBUG)
                    Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                            " Feature: " + mSubFeatureName +
                            " |-> handleForegroundPreTaskChanged, subState = " + mSubState);
                setActive();
                return;
            }
            startRun();
        }

        /**
         * Follows the same pattern for foreground services, without any screen condition.
         */
        private void handleForegroundServiceChanged(boolean isForeground) {
            if (!mSubFeatureRegardForegroundService) return;
            if (isForeground) {
                if (DEBUG)
                    Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                            " Feature: " + mSubFeatureName +
                            " |-> handleForegroundServiceChanged, subState = " + mSubState);
                setActive();
                return;
            }
            startRun();
        }

        /**
         * Acts only when hot parameters exist, differ from the normal ones, and the working set
         * actually has to change. Switching calls handleParamChanged, which cancels any running
         * delay and re-evaluates under the new policy.
         */
        private void handleHotChanged(boolean isHot) {
            if (mSubFeatureHotParam == null) return;
            if (mSubFeatureNormalParam.equals(mSubFeatureHotParam)) return;
            if (isHot && !mSubFeatureWorkParam.equals(mSubFeatureHotParam)) {
                mSubFeatureWorkParam = mSubFeatureHotParam;
                handleParamChanged();
            } else if (!isHot && !mSubFeatureWorkParam.equals(mSubFeatureNormalParam)) {
                mSubFeatureWorkParam = mSubFeatureNormalParam;
                handleParamChanged();
            }
        }

        /**
         * Computes the sub-state from the working policy. ENABLE_ALWAYS keeps the sub-feature
         * active. So does a foreground uid, or one with a regarded pre-task, while the screen is
         * on, and so does a regarded foreground service. Otherwise DISABLE_ALWAYS restricts at
         * once, and WITH_APP_ACTIVE restricts only when the app is not active.
         */
        private void handleParamChanged() {
            // Any earlier timer is cancelled first, so at most one delay message per sub-feature
            // is ever pending.
            mSmHandler.removeMessages(MSG_SUB_STATE_DELAY_TIME, this);
            // POLICY_ALLOW will set active at once
            if (mSubFeatureWorkParam.policy == POLICY_CONTROL_ENABLE_ALWAYS) {
                setActive();
                return;
            }
            boolean isScreenOn = isScreenOnLocked();
            int uid = getUid();
            int policy = mSubFeatureWorkParam.policy;
            if ((isScreenOn && (isUidInteractive(uid) ||
                    isUidForegroundLocked(uid))) || isUidFgServiceActive(uid)) {
                setActive();
                return;
            }
            if (policy == POLICY_CONTROL_DISABLE_ALWAYS) {
                mSubState = SUB_STATE_INACTIVE;
            } else if (policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                if (!isUidActiveLocked(uid))
                    mSubState = SUB_STATE_INACTIVE;
                else
                    mSubState = SUB_STATE_ACTIVE_TO_INACTIVE;
            } else if (policy == POLICY_CONTROL_WITH_DELAY
                    && mSubState != SUB_STATE_INACTIVE) {
                // WITH_DELAY leaves an already inactive sub-feature as it is. A positive delay
                // starts a timer: DELAY_MINUTE 5 gives 300,000 ms and a deadline 300,000 ms past
                // now. A zero delay, or a negative one with the screen off, restricts at once. A
                // negative delay with the screen on waits for handleScreenOff.
                long delayTime = mSubFeatureWorkParam.delayMillis;

                if (delayTime > 0) {
                    mSubState = SUB_STATE_ACTIVE_TO_INACTIVE;
                    mSubStateRealTime = SystemClock.elapsedRealtime() + delayTime;
                    Message msg = mSmHandler.obtainMessage(MSG_SUB_STATE_DELAY_TIME, this);
                    mSmHandler.sendMessageDelayed(msg, delayTime);
                } else if (delayTime == 0 || !isScreenOn) {
                    mSubState = SUB_STATE_INACTIVE;
                } else {
                    mSubState = SUB_STATE_ACTIVE_TO_INACTIVE;
                }
            }
            // A rule flip here reaches both the listeners and the parent state, and the parent
            // state may then complete.
            updateRule();
        }

        /**
         * Finishes only a negative-delay wait. compareAndSetParam stores any negative minute count
         * as -1, which means restrict at the next screen off rather than after a set time.
         */
        private void handleScreenOff() {
            if (mSubState != SUB_STATE_ACTIVE_TO_INACTIVE
                    || mSubFeatureWorkParam.policy != POLICY_CONTROL_WITH_DELAY
                    || mSubFeatureWorkParam.delayMillis >= 0)
                return;
            if (DEBUG)
                Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                        " Feature: " + mSubFeatureName +
                        " |-> handleScreenOff, subState = " + mSubState);
            mSubState = SUB_STATE_INACTIVE;
            updateRule();
        }

        /**
         * Cancels the timer and drops every reference. The rule goes back to allow without
         * notifying listeners.
         */
        private void handleUidRemoved() {
            mSmHandler.removeMessages(MSG_SUB_STATE_DELAY_TIME, this);
            mSubFeatureName = null;
            mParentState = null;

            mSubState = SUB_STATE_ACTIVE;
            mSubStateRealTime = 0;
            mSubFeatureRule = RULE_ALLOW;

            mSubFeatureHotParam = null;
            mSubFeatureNormalParam = null;
            mSubFeatureWorkParam = null;
        }

        /**
         * The foreground-service check here, and the pre-task check below, count only when the
         * sub-feature's matching REGARD flag is set.
         */
        private boolean isUidFgServiceActive(int uid) {
            if (!mSubFeatureRegardForegroundService) return false;
            return isUidForegroundServiceLocked(uid);
        }

        private boolean isUidInteractive(int uid) {
            if (!mSubFeatureRegardPreTask) return false;
            return isUidForegroundPreTaskLocked(uid);
        }

        /**
         * Unlike setSubStateActive, this path also informs the parent state, though an allow rule
         * never completes a state.
         */
        private void setActive() {
            if (DEBUG)
                Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                        " Feature: " + mSubFeatureName + " |-> setActive");
            mSmHandler.removeMessages(MSG_SUB_STATE_DELAY_TIME, this);
            mSubStateRealTime = 0;
            mSubState = SUB_STATE_ACTIVE;
            updateRule();
        }

        private void updateRule() {
            updateRule(true, true);
        }

        /**
         * Does nothing unless the rule actually flips. The listener notification is queued as
         * MSG_UID_RULE_CHANGED rather than delivered inline, so listeners hear about it only after
         * the current handler work finishes.
         */
        private void updateRule(boolean informParentOrNot, boolean informListenerOrNot) {
            int newRule = mSubState == SUB_STATE_INACTIVE ? RULE_RESTRICT : RULE_ALLOW;
            if (newRule != mSubFeatureRule) {
                mSubFeatureRule = newRule;
                if (DEBUG)
                    Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                            " Feature: " + mSubFeatureName + " |-> updateRule, Rule = " + getRuleString(mSubFeatureRule));

                if (informListenerOrNot) {
                    mSmHandler.obtainMessage(MSG_UID_RULE_CHANGED,
                            getUid(), newRule, mSubFeatureName).sendToTarget();
                }
                if (informParentOrNot)
                    mParentState.subFeatureRuleChangedCallback(this, mSubFeatureRule);
            }
        }

        /**
         * Reads POLICY, defaulting to DISABLE_ALWAYS, and for WITH_DELAY reads DELAY_MINUTE in ms;
         * other policies store delay 0. HOT_POLICY fills the hot set the same way, and a Bundle
         * without HOT_POLICY removes existing hot parameters. Returns true if either set changed,
         * then picks the hot set only while the battery is hot.
         */
        public boolean compareAndSetParam(Bundle bundle) {
            if (DEBUG)
                Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                        " Feature: " + mSubFeatureName +
                        " |-> compareAndSetParam, " + bundle);
            boolean ret = false;
            int policy = bundle.getInt("POLICY", POLICY_CONTROL_DISABLE_ALWAYS);
            long delayTime = 0;
            if (policy == POLICY_CONTROL_WITH_DELAY) {
                // A missing DELAY_MINUTE gives 0, which restricts at once. The minute count is
                // multiplied as an int before widening to long, so counts above 35,791 wrap
                // around, and any negative result is stored as -1.
                delayTime = bundle.containsKey("DELAY_MINUTE") ?
                        bundle.getInt("DELAY_MINUTE") * 60 * 1000 : 0;
                if (delayTime < 0) delayTime = -1;
            }
            ret = mSubFeatureNormalParam.compareAndSetParam(policy, delayTime) | ret;

            if (bundle.containsKey("HOT_POLICY")) {
                policy = bundle.getInt("HOT_POLICY");
                if (policy == POLICY_CONTROL_WITH_DELAY) {
                    delayTime = bundle.containsKey("HOT_DELAY_MINUTE") ?
                            bundle.getInt("HOT_DELAY_MINUTE") * 60 * 1000 : 0;
                    if (delayTime < 0) delayTime = -1;
                } else {
                    delayTime = 0;
                }
                if (mSubFeatureHotParam != null) {
                    ret = mSubFeatureHotParam.compareAndSetParam(policy, delayTime) | ret;
                } else {
                    mSubFeatureHotParam = new HideModeSubFeatureWorkParam(policy, delayTime);
                    // Creating a hot set always counts as a change.
                    ret = true | ret;
                }
            } else if (mSubFeatureHotParam != null) {
                ret = true | ret;
                mSubFeatureHotParam = null;
            }

            // The working set is only selected here. setPolicy restarts the sub-feature when this
            // returns true, and that restart re-selects the set from the current heat.
            if (isBatteryHotLocked() && mSubFeatureHotParam != null) {
                mSubFeatureWorkParam = mSubFeatureHotParam;
            } else {
                mSubFeatureWorkParam = mSubFeatureNormalParam;
            }
            return ret;
        }

        public void dump(IndentingPrintWriter pw, String[] args) {
            pw.print("| subFeature=" + mSubFeatureName);
            pw.print(" subState=" + getSubStateString(mSubState));
            pw.print(" rule=" + getRuleString(mSubFeatureRule));
        }

        public String getSubFeatureName() {
            return mSubFeatureName;
        }

        public int getSubFeatureRule() {
            return mSubFeatureRule;
        }

        /**
         * HideModeAppInfo uses this to find the earlier state that an active app should pull the
         * uid back to.
         */
        public int getSubFeatureWorkPolicy() {
            return mSubFeatureWorkParam.policy;
        }

        /**
         * Handles both the directly processed event carriers and the real delay-timeout message.
         * Screen-on is ignored here. For alarms, obj is the boxed elapsed time set by
         * updateForAlarmHappenedLocked.
         */
        public void processMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUB_STATE_DELAY_TIME:
                    handleDelayTimeout();
                    break;
                case MSG_ALARM_HAPPENED:
                    handleAlarm((Long) msg.obj);
                    break;
                case MSG_UID_FOREGROUND_PRETASK_CHANGED:
                    handleForegroundPreTaskChanged(msg.arg1 > 0);
                    break;
                case MSG_UID_FOREGROUND_SERVICE_CHANGED:
                    handleForegroundServiceChanged(msg.arg1 > 0);
                    break;
                case MSG_SCREEN_CHANGED:
                    if (msg.arg1 == 0) {
                        handleScreenOff();
                    }
                    break;
                case MSG_UID_ACTIVE_CHANGED:
                    handleActiveChanged(msg.arg1 > 0);
                    break;
                case MSG_UID_REMOVED:
                    handleUidRemoved();
                    return;
                case MSG_HOT_CHANGED:
                    handleHotChanged(msg.arg1 > 0);
                    break;
                default:
                    break;
            }
        }

        public void setParentState(HideModeState hideModeState) {
            mParentState = hideModeState;
        }

        /**
         * Used when walking a uid back to an earlier state. It cancels any wait and allows,
         * reporting to listeners but not to the parent state, so the walk cannot trigger a
         * completion.
         */
        public void setSubStateActive() {
            if (DEBUG)
                Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                        " Feature: " + mSubFeatureName + " |-> setSubStateActive");
            mSmHandler.removeMessages(MSG_SUB_STATE_DELAY_TIME, this);
            mSubStateRealTime = 0;
            mSubState = SUB_STATE_ACTIVE;
            updateRule(false, true);
        }

        /**
         * The timer is cancelled before the sub-state is chosen. Like setSubStateActive, a
         * resulting restrict is reported only to listeners.
         */
        public void setSubStateForegroundActive() {
            if (DEBUG)
                Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                        " Feature: " + mSubFeatureName + " |-> setSubStateForegroundActive");
            mSmHandler.removeMessages(MSG_SUB_STATE_DELAY_TIME, this);
            mSubStateRealTime = 0;
            if (!mSubFeatureRegardBackground &&
                    mSubFeatureWorkParam.policy == POLICY_CONTROL_DISABLE_ALWAYS) {
                mSubState = SUB_STATE_INACTIVE;
            } else {
                mSubState = SUB_STATE_ACTIVE;
            }
            updateRule(false, true);
        }

        /**
         * A fresh evaluation whenever a state starts or restarts. It picks the hot or normal
         * parameters from the current heat, clears any deadline and resets to active before
         * handleParamChanged, so WITH_DELAY always begins a new wait instead of staying inactive.
         */
        public void startRun() {
            if (DEBUG)
                Log.i(TAG, "Uid: " + getUid() + " State: " + getStateName() +
                        " Feature: " + mSubFeatureName + " |-> startRun");
            if (isBatteryHotLocked() && mSubFeatureHotParam != null) {
                mSubFeatureWorkParam = mSubFeatureHotParam;
            } else {
                mSubFeatureWorkParam = mSubFeatureNormalParam;
            }
            mSubStateRealTime = 0;
            mSubState = SUB_STATE_ACTIVE;
            handleParamChanged();
        }
    }

    /**
     * A policy with its delay in milliseconds. equals compares both fields, and handleHotChanged
     * uses it to tell whether switching sets matters.
     */
    class HideModeSubFeatureWorkParam {
        int policy;
        long delayMillis;

        HideModeSubFeatureWorkParam() {
            setParam(POLICY_CONTROL_ENABLE_ALWAYS, 0);
        }

        HideModeSubFeatureWorkParam(int policy, long delayMillis) {
            setParam(policy, delayMillis);
        }

        /**
         * Overwrites each field that differs and reports whether any of them did.
         */
        boolean compareAndSetParam(int policy, long delayMillis) {
            boolean ret = false;
            if (this.policy != policy) {
                ret = true;
                this.policy = policy;
            }
            if (this.delayMillis != delayMillis) {
                ret = true;
                this.delayMillis = delayMillis;
            }
            return ret;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof HideModeSubFeatureWorkParam)) return false;
            HideModeSubFeatureWorkParam another = (HideModeSubFeatureWorkParam) o;
            if (policy != another.policy) return false;
            return delayMillis == another.delayMillis;
        }

        HideModeSubFeatureWorkParam getParam() {
            return new HideModeSubFeatureWorkParam(policy, delayMillis);
        }

        void setParam(int policy, long delayMillis) {
            this.policy = policy;
            this.delayMillis = delayMillis;
        }
    }

    /**
     * Each listener below takes mLock and drops the event while the machine is disabled, then
     * forwards it to the matching Locked update method.
     */
    private PowerKeeperInterface.IForegroundActivitiesChangedListener mProcessObserver =
            new PowerKeeperInterface.IForegroundActivitiesChangedListener() {
                @Override
                public void onForegroundActivitiesChanged(int uid, boolean isForeground) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        updateForForegroundUidChangedLocked(uid, isForeground);
                    }
                }
            };

    private PowerKeeperInterface.IForegroundPreTaskChangedListener mForegroundPreTaskObserver =
            new PowerKeeperInterface.IForegroundPreTaskChangedListener() {
                @Override
                public void onForegroundPreTaskChanged(int uid, boolean isForeground) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        updateForForegroundPreTaskUidChangedLocked(uid, isForeground);
                    }
                }
            };
    private PowerKeeperInterface.IForegroundServiceChangedListener mForegroundServiceObserver =
            new PowerKeeperInterface.IForegroundServiceChangedListener() {
                @Override
                public void onForegroundServiceChanged(int uid, boolean isForeground) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        updateForForegroundServiceUidChangedLocked(uid, isForeground);
                    }
                }
            };
    /**
     * Both callbacks ignore the screen flag they are passed and compare the cached mScreenOn with
     * PowerKeeperManager. Duplicate notifications therefore do not replay the screen transition.
     */
    private PowerKeeperInterface.IScreenChangedListener mScreenReceiver =
            new PowerKeeperInterface.IScreenChangedListener() {
                @Override
                public void onRegistered(boolean screenOn) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                            updateForScreenChangedLocked();
                        }
                    }
                }

                @Override
                public void onScreenChanged(boolean isScreenOn) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                            updateForScreenChangedLocked();
                        }
                    }
                }
            };
    /**
     * Only whole-uid removal matters here. Package add and remove events leave the per-uid
     * machines as they are.
     */
    private PowerKeeperInterface.IPackageManagerListener mPackageReceiver =
            new PowerKeeperInterface.IPackageManagerListener() {
                @Override
                public void onPackageAdded(int uid, String packageName, int userId) {
                    // nothing to do when a package is added
                }

                @Override
                public void onPackageRemoved(int uid, String packageName, int userId) {
                    // nothing to do when a package is removed
                }

                @Override
                public void onRegistered() {
                    // nothing to do on register
                }

                @Override
                public void onUidRemoved(int userId, int uid) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        updateForUidRemovedLocked(uid);
                    }
                }

                @Override
                public void onUserReadyPackageAdded(int userId, Map<String, Integer> packageUidMap) {
                    // nothing to do when a package is added
                }
            };
    /**
     * The alarm's elapsed-realtime stamp lets waiting WITH_DELAY sub-features finish early once
     * their deadline has passed.
     */
    private PowerKeeperInterface.IAlarmHappenListener mAlarmHappenListener =
            new PowerKeeperInterface.IAlarmHappenListener() {
                @Override
                public void onAlarmHappen(long elapsedRealtime) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        if (DEBUG)
                            Log.d(TAG, "onAlarmHappen, elapsedRealtime = " +
                                    elapsedRealtime + "ms");
                        updateForAlarmHappenedLocked(elapsedRealtime);
                    }
                }
            };
    private PowerKeeperInterface.IAppActiveChangedListener mAppActiveChangedListener =
            new PowerKeeperInterface.IAppActiveChangedListener() {
                @Override
                public void onAppActiveChange(int uid, boolean isActive) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        updateForUidActiveChangedLocked(uid, isActive);
                    }
                }
            };
    /**
     * A user being disabled, stopped or having its XSpace switched off each drop every tracked uid
     * of that user. Turning the user back on recreates nothing until new policies arrive.
     */
    private PowerKeeperInterface.IUserStatusChangedListener mUserStatusChangedListener =
            new PowerKeeperInterface.IUserStatusChangedListener() {
                @Override
                public void onUserEnableStatusChange(int userId, boolean userEnable) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        if (!userEnable) {
                            updateForUserRemovedLocked(userId);
                        }
                    }
                }

                // Foreground switches between users do not affect any uid's machine.
                @Override
                public void onUserForegroundStatusChange(int userId, boolean isForeground) {
                    synchronized (mLock) {
                        // nothing to do when user foreground status changes
                    }
                }

                @Override
                public void onUserRunningStatusChange(int userId, boolean isRunning) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        if (!isRunning) {
                            updateForUserRemovedLocked(userId);
                        }
                    }
                }

                @Override
                public void onXSpaceStatusChange(int userId, boolean userEnable) {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        if (!userEnable) {
                            updateForUserRemovedLocked(userId);
                        }
                    }
                }
            };
    /**
     * Heat and cool-down events switch sub-features between their hot and normal parameter sets,
     * where both exist.
     */
    private PowerKeeperInterface.IFeedBackBatteryListener mFeedBackBatteryListener =
            new PowerKeeperInterface.IFeedBackBatteryListener() {
                @Override
                public void batteryBecomeHeat() {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        updateForBatteryHeatChangedLocked(true);
                    }
                }

                @Override
                public void batteryCoolDown() {
                    synchronized (mLock) {
                        if (!mEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }
                        updateForBatteryHeatChangedLocked(false);
                    }
                }
            };
}
