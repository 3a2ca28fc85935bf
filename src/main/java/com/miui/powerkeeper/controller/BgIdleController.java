/*
 * Keeps a per-uid cache of whether each app may run in the background and pushes changes through
 * the op-run-in-background manager obtained from PowerKeeperManager. onEnable seeds the cache from
 * that manager, registers for rule changes with the background-idle rule checker and applies the
 * current rule of every uid. Later rule changes arrive through the listener, and per-uid policy
 * changes arrive through onSetUidPolicy. Both go through updateRuleForUidLocked into setUidState,
 * the only caller of setOp. onDisable writes false back for every cached uid, drops the cache and
 * unregisters, while uid, user and XSpace removal only forget cached entries.
 */
package com.miui.powerkeeper.controller;

import android.content.Context;
import android.miui.AppOpsUtils;
import android.os.Build;
import android.os.UserHandle;
import android.util.LocalLog;
import android.util.Slog;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.PackageUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class BgIdleController extends Controller {
    private static final String TAG = "PowerKeeper.AppBgIdle";
    /**
     * This is the value setUidState refuses to apply to apps whose auto-start mode is 0; onDisable
     * and restoreToDefaultState pass its negation.
     */
    private static final boolean ACT_SET_IDLE = true;

    /**
     * Guards mUidState and the op writes; the rule listener instead holds the superclass mLock
     * while it reaches the same code.
     */
    private final Object mRulesLock = new Object();
    /**
     * Holds the last value read or written per uid, so setUidState skips unchanged values and
     * seeds a missing uid from the manager before comparing.
     */
    private final SparseBooleanArray mUidState = new SparseBooleanArray();

    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback;
    private PowerKeeperInterface.IAppRuleCheckInterface mBkGroundIdleChecker;
    private LocalLog mHistoryLog = new LocalLog(MAX_HISTORY_ITEMS);
    private PowerKeeperManager mPowerKeeperManager;

    public BgIdleController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);
        mPowerKeeperManager = powerKeeperManager;
    }

    private boolean checkIfBelongThirdpartyAutoApp(int uid, String packageName) {
        return AppOpsUtils.getApplicationAutoStart(mContext.getApplicationContext(), packageName,
                uid)
                == 0;
    }

    private int getUidRule(int uid) {
        return mBkGroundIdleChecker.getAppRule(uid);
    }

    /**
     * Non-app uids and a null package name give false without a query, which onEnable relies on
     * for uids with no package.
     */
    private boolean getUidState(int uid, String packageName) {
        if (!UserHandle.isApp(uid) || packageName == null) {
            return false;
        }
        return mPowerKeeperManager.getOpRunInBackgroundManager()
                .checkRunAnyInBackGroundIsAllowed(uid, packageName);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mBkGroundIdleChecker.getAppsRule(uids);
    }

    /**
     * Takes mRulesLock itself; Java monitors are reentrant, so callers already inside onEnable,
     * onDisable or restoreToDefaultState do not block here.
     */
    private void setBkGroundIdleControlPolicy(int uid, String packageName, boolean isIdle) {
        synchronized (mRulesLock) {
            mPowerKeeperManager.getOpRunInBackgroundManager().setOp(TAG, uid, packageName, isIdle);
        }
    }

    /**
     * Example: uid 10123 is cached false and allowed is true. If the auto-start check returns
     * true, nothing changes and the cache stays false. Otherwise the cache becomes true, setOp
     * gets true and the change is logged.
     */
    private void setUidState(int uid, boolean allowed) {

        if (!UserHandle.isApp(uid)) {
            return;
        }
        String pkgName = PackageUtil.getPackageNameByUid(mContext, uid);
        if (pkgName == null) {
            Slog.w(TAG, "getPackageNameByUid uid = " + uid + "pkg is null");
            return;
        }

        // Seeding first makes the comparison below use the manager's real state instead of the
        // false default of get.
        if (mUidState.indexOfKey(uid) < 0) {
            mUidState.put(uid, getUidState(uid, pkgName));
        }

        if (allowed != mUidState.get(uid)) {
            // If this app is an autoStart app, do NOT put into idle
            if (ACT_SET_IDLE == allowed && checkIfBelongThirdpartyAutoApp(uid, pkgName)) {
                if (DEBUG) {
                    Slog.d(TAG, " uid = " + uid + " pkg = " + pkgName
                                    + " is belong to autoStart, not put into idle");
                }
                return;
            }

            mUidState.put(uid, allowed);
            Slog.d(TAG, "setUidState, uid = " + uid + " allow = " + allowed);
            setBkGroundIdleControlPolicy(uid, pkgName, allowed);
            mHistoryLog.log("AppBgIdle: setUidState uid=" + uid + " allow=" + allowed);
        }
    }

    /**
     * Only the cached value is forgotten; nothing is written to the manager.
     */
    private void updateForUidRemovedLocked(int userId, int uid) {
        if (DEBUG) {
            Slog.v(TAG, "updateForUidRemovedLocked, userId=" + userId + ", uid=" + uid);
        }
        mUidState.delete(uid);
    }

    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Slog.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }
        // Matching uids are gathered first because deleting from mUidState while walking it by
        // index would shift later keys and skip entries.
        SparseBooleanArray uidsMatch = new SparseBooleanArray();
        int length = mUidState.size();
        for (int i = 0; i < length; i++) {
            if (UserHandle.getUserId(mUidState.keyAt(i)) == userId) {
                uidsMatch.put(mUidState.keyAt(i), true);
            }
        }
        for (int i = 0; i < uidsMatch.size(); i++) {
            updateForUidRemovedLocked(userId, uidsMatch.keyAt(i));
        }
    }

    /**
     * Rule 1 maps to true and any other rule, such as 0 or 2, maps to false; uids whose mUidPoliy
     * entry is not 0 are left untouched.
     */
    private void updateRuleForUidLocked(int uid, int policy) {
        boolean allowed;

        // only uids with the default (0) policy are handled here
        if ((mUidPoliy.get(uid, 0) != 0)) {
            return;
        }

        allowed = (policy == 1);

        setUidState(uid, allowed);
    }

    /**
     * Runs on mHandler through AppRuleChangedCallback; calls are dropped while disabled or for
     * uids in mIgnoreUids.
     */
    private PowerKeeperInterface.IAppRuleChangedListener mAppRuleChangedListener =
            new PowerKeeperInterface.IAppRuleChangedListener() {
                @Override
                public void onAppRuleChange(int uid, int rule) {
                    synchronized (mLock) {
                        if (!isEnabled) {
                            Slog.v(TAG, "still disabled");
                            return;
                        }
                        if (!mIgnoreUids.contains(uid)) {
                            updateRuleForUidLocked(uid, rule);
                        }
                    }
                }
            };

    /**
     * Only uids cached as true are listed, followed by the history log.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");

        synchronized (mRulesLock) {
            pw.println("#######dump##BkGroundIdleController#######");
            pw.println("BkGroundIdleControlPolicy: ");
            for (int i = 0; i < mUidState.size(); i++) {
                if (mUidState.valueAt(i)) {
                    pw.println("uid = " + mUidState.keyAt(i) + " policy = " + mUidState.valueAt(i));
                }
            }
            pw.println("BkGroundIdleController operation history:");
            mHistoryLog.dump(fd, pw, args);
            pw.println("end#######dump##BkGroundIdleController#######end");
        }
    }

    /**
     * Does nothing on SDK P or lower, like onEnable. Otherwise it writes false for every cached
     * uid, then clears the cache, unregisters and nulls the callback and checker, and switches the
     * op feature off last.
     */
    @Override
    protected void onDisable() {
        // background idle function only supports versions above P.
        if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            return;
        }
        synchronized (mRulesLock) {
            Slog.v(TAG, "onDisable ");
            // setUidState only overwrites existing keys here, so the size and key order stay fixed
            // during the loop.
            for (int i = 0; i < mUidState.size(); i++) {
                setUidState(mUidState.keyAt(i), !ACT_SET_IDLE);
            }
            mUidState.clear();
            mBkGroundIdleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
            mAppRuleChangedCallback.clearStatus();
            mAppRuleChangedCallback = null;
            mBkGroundIdleChecker = null;
            mPowerKeeperManager.getOpRunInBackgroundManager().setOpFeature(TAG, false);
            mHistoryLog.log(TAG + ": onDisable");
        }
    }

    /**
     * The manager's state for every uid is cached before any rule is applied, so
     * updateRuleForUidLocked writes only uids whose rule disagrees with it. Nothing happens on SDK
     * P or lower.
     */
    @Override
    protected void onEnable() {
        // background idle function only supports versions above P.
        if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            return;
        }

        synchronized (mRulesLock) {
            Slog.v(TAG, "enable ");
            mUidState.clear();
            mBkGroundIdleChecker = mPowerKeeperManager.getBgIdleRuleChecker();
            int[] uids = getAllUids();
            for (int i = 0; i < uids.length; i++) {
                mUidState.put(
                        uids[i], getUidState(uids[i], PackageUtil.getPackageNameByUid(mContext, uids[i])));
            }
            mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(
                    mHandler, mAppRuleChangedListener);
            mBkGroundIdleChecker.registerAppRuleChangeListener(
                    mAppRuleChangedCallback);
            mPowerKeeperManager.getOpRunInBackgroundManager().setOpFeature(TAG, true);
            SparseIntArray appRules = getUidsRule(uids);
            for (int i = 0; i < appRules.size(); i++) {
                updateRuleForUidLocked(appRules.keyAt(i), appRules.valueAt(i));
            }
            mHistoryLog.log(TAG + ": onEnable");
        }
    }

    /**
     * Only policy 0 triggers a re-evaluation, using the checker's current rule for that uid.
     */
    @Override
    protected void onSetUidPolicy(int uid, int policy) {
        synchronized (mRulesLock) {
            if (policy == 0) {
                updateRuleForUidLocked(uid, getUidRule(uid));
            }
        }
    }

    @Override
    protected void onUidRemoved(int userId, int uid) {
        synchronized (mRulesLock) {
            updateForUidRemovedLocked(userId, uid);
        }
    }

    /**
     * Disabling a user, stopping it or turning XSpace off each drop that user's cached uids; the
     * opposite transitions do nothing.
     */
    @Override
    protected void onUserEnableStatusChange(int userId, boolean isEnable) {
        if (!isEnable) {
            updateForUserRemovedLocked(userId);
        }
    }

    @Override
    protected void onUserRunningStatusChange(int userId, boolean isRunning) {
        if (!isRunning) {
            updateForUserRemovedLocked(userId);
        }
    }

    @Override
    protected void onXSpaceStatusChange(int UserId, boolean isXSpaceEnabled) {
        if (!isXSpaceEnabled) {
            updateForUserRemovedLocked(UserId);
        }
    }

    /**
     * Switches the op feature on, writes false for each app uid from getAllUids, then switches it
     * off again. Uids already cached as false are not written.
     */
    @Override
    public void restoreToDefaultState() {
        synchronized (mRulesLock) {
            mPowerKeeperManager.getOpRunInBackgroundManager().setOpFeature(TAG, true);
            int[] uids = getAllUids();
            for (int i = 0; i < uids.length; i++) {
                int uid = uids[i];
                if (UserHandle.isApp(uid)) {
                    setUidState(uid, !ACT_SET_IDLE);
                }
            }
            mHistoryLog.log(TAG + ": restoreToDefaultState");
            mPowerKeeperManager.getOpRunInBackgroundManager().setOpFeature(TAG, false);
        }
    }
}
