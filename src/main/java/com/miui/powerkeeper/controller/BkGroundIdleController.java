/*
 * Drives background-idle status for app uids through the whetstone activity service. Rules from
 * the background-idle checker reach updateRuleForUidLocked, where rule 1 means idle. setUidState
 * compares with the mUidState cache (true is idle) and skips non-app uids. Before idling it also
 * skips apps whose level exempts auto-start apps and whose auto-start op is allowed, and only then
 * calls setAppBGIdleStatus. onEnable and onDisable subscribe and unsubscribe the rule listener and
 * report the feature state, and onSetUidIdleLevel maps per-uid levels to start modes. These
 * feature and level reports are sent only on devices accepted by isFeatureEnable.
 */
package com.miui.powerkeeper.controller;

import android.app.AppOpsManager;
import android.content.Context;
import android.miui.AppOpsUtils;
import android.net.NetworkPolicyManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import miui.os.Build;

public class BkGroundIdleController extends Controller {
    static final String TAG = BkGroundIdleController.class.getSimpleName();
    /**
     * The value of enable that means putting a uid into idle, as compared in setUidState.
     */
    private static final boolean ACT_SET_IDLE = true;

    /**
     * Levels 1 to 4 are the inputs of onSetUidIdleLevel; the two EXCEPT_AUTORUN levels make
     * setUidState spare apps that are allowed to auto-start.
     */
    private static final int LEVEL_DELAYED_EXCEPT_AUTORUN = 1;

    private static final int LEVEL_DISABLE_EXCEPT_AUTORUN = 2;

    private static final int LEVEL_DELAYED_ALL = 3;

    private static final int LEVEL_DISABLE_ALL = 4;

    /**
     * Start modes sent to the service; generateCfgLevelForWhetstone maps each input level to one
     * of these.
     */
    private static final int LEVEL_APP_START_MODE_NORMAL            = 0;
    private static final int LEVEL_APP_START_MODE_DELAYED           = 1;
    private static final int LEVEL_APP_START_MODE_DISABLED          = 2;

    private AppRuleChecker mBkGroundIdleChecker;
    /**
     * Held by the enable and disable sequences, by the on* hooks that change the cache, by dump
     * and around each idle-status service call.
     */
    private final Object mRulesLock = new Object();

    private boolean mBkGroundIdleControlFlg;
    /**
     * Maps each uid to its idle flag as last requested from the service; dump prints only the idle
     * entries.
     */
    private final SparseBooleanArray mUidState = new SparseBooleanArray();

    /**
     * Maps each uid to the last level from onSetUidIdleLevel; uids without an entry count as level
     * 0.
     */
    private final SparseIntArray mUidLevel = new SparseIntArray();
    private IWhetstoneActivityManager mWSProxy = null;
    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback;
    private PowerKeeperInterface.IAppRuleChangedListener mAppRuleChangedListener =
        new PowerKeeperInterface.IAppRuleChangedListener() {
            @Override
            public void onAppRuleChange(int uid, int rule) {
                synchronized (mLock) {
                    if (!isEnabled) {
                        Log.v(TAG, "still disabled");
                        return;
                    }
                    updateRuleForUidLocked(uid, rule);
                }
            }
        };
    private boolean mIsFeatureEnable;

    /**
     * True only on alpha builds or non-stable builds whose device name is in a fixed list, and the
     * non-stable list is shorter; stable builds always get false. Computed once in the
     * constructor.
     */
    private boolean isFeatureEnable() {
        if (Build.IS_ALPHA_BUILD) {
            return "gemini".equals(android.os.Build.DEVICE) ||
                   "cancro".equals(android.os.Build.DEVICE) ||
                   "capricorn".equals(android.os.Build.DEVICE) ||
                   "lithium".equals(android.os.Build.DEVICE) ||
                   "natrium".equals(android.os.Build.DEVICE) ||
                   "scorpio".equals(android.os.Build.DEVICE) ||
                   "cancro_lte_ct".equals(android.os.Build.DEVICE) ||
                   "virgo".equals(android.os.Build.DEVICE);
        } else if (!Build.IS_STABLE_VERSION) {
            return "cancro".equals(android.os.Build.DEVICE) ||
                   "cancro_lte_ct".equals(android.os.Build.DEVICE) ||
                   "virgo".equals(android.os.Build.DEVICE);
        }
        return false;
    }

    public BkGroundIdleController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);
        this.mIsFeatureEnable = isFeatureEnable();
    }

    protected void onEnable() {
        synchronized (mRulesLock) {
            Log.v(TAG, "enable ");

            // Both caches start empty, so the seeding loop below gets false from getUidState for
            // every uid, and each uid starts as not idle.
            mUidState.clear();
            mUidLevel.clear();

            mBkGroundIdleChecker = mPowerKeeperManager.getBkGroundIdleRuleChecker();
            final int[] uids = getAllUids();
            for (int i = 0; i < uids.length; i++) {
                mUidState.put(uids[i], getUidState(uids[i]));
            }

            this.mAppRuleChangedCallback =
                new PowerKeeperInterface.AppRuleChangedCallback(mHandler, mAppRuleChangedListener);
            // Subscribes before the initial rule pass; an early callback also goes through
            // updateRuleForUidLocked.
            mBkGroundIdleChecker.registerAppRuleChangeListener(this.mAppRuleChangedCallback);
            final SparseIntArray rules = getUidsRule(uids);
            for (int i = 0; i < rules.size(); ++i) {
                updateRuleForUidLocked(rules.keyAt(i), rules.valueAt(i));
            }
            // The flag is set after the rule pass and then reported to the service; the report
            // goes out only if isFeatureEnable accepted the device.
            mBkGroundIdleControlFlg = true;

            noticeBGIdleStatusToWhetstone(mBkGroundIdleControlFlg);
        }
    }

    protected void onDisable() {
        synchronized (mRulesLock) {
            Log.v(TAG, "onDisable ");

            // restore
            for (int i = 0; i < mUidState.size(); i++) {
                // Takes every idle uid out of idle through the service before the caches are
                // cleared; setUidState skips uids that are already not idle.
                setUidState(mUidState.keyAt(i), false);
            }

            mUidState.clear();
            mUidLevel.clear();

            // Needs a prior onEnable, because the checker and the callback are dereferenced here.
            mBkGroundIdleChecker.unregisterAppRuleChangeListener(this.mAppRuleChangedCallback);
            this.mAppRuleChangedCallback.clearStatus();
            this.mAppRuleChangedCallback = null;

            mBkGroundIdleChecker = null;
            mBkGroundIdleControlFlg = false;

            noticeBGIdleStatusToWhetstone(mBkGroundIdleControlFlg);
        }
    }

    protected void onSetUidPolicy(int uid, int policy) {
        synchronized (mRulesLock) {
            if (policy == NetworkPolicyManager.POLICY_NONE) {
                updateRuleForUidLocked(uid, getUidRule(uid));
            }
        }
    }

    /**
     * Stores the level and reports its start mode at once. For example, level 3 is stored as 3 and
     * sent as LEVEL_APP_START_MODE_DELAYED (1).
     */
    public void onSetUidIdleLevel(int uid, int level) {
        synchronized (mUidLevel) {
            mUidLevel.put(uid, level);
            noticeAppBGIdleLevelToWhetstone(uid, generateCfgLevelForWhetstone(level));
        }
    }

    private int generateCfgLevelForWhetstone(int level) {
        // Levels 1 and 3 map to delayed, 2 and 4 map to disabled, and anything else, including 0,
        // maps to normal.
        switch(level) {
            case 1:
                return LEVEL_APP_START_MODE_DELAYED;
            case 2:
                return LEVEL_APP_START_MODE_DISABLED;
            case 3:
                return LEVEL_APP_START_MODE_DELAYED;
            case 4:
                return LEVEL_APP_START_MODE_DISABLED;
            default:
                return LEVEL_APP_START_MODE_NORMAL;
        }
    }

    private boolean isNeedJudgeAutoRun(int uid) {
        // Only levels 1 and 2 exempt auto-start apps; an unset uid reads as 0 and is never
        // exempted.
        int level = mUidLevel.get(uid, 0);
        return (LEVEL_DELAYED_EXCEPT_AUTORUN == level)
                || (LEVEL_DISABLE_EXCEPT_AUTORUN == level);
    }

    protected void onSetUidStateManually(int uid, boolean enable) {
        synchronized (mRulesLock) {
            setUidState(uid, enable);
        }
    }

    protected void onUidRemoved(int userId, int uid) {
        synchronized (mRulesLock) {
            updateForUidRemovedLocked(userId, uid);
        }
    }

    protected void onUserEnableStatusChange(int userId, boolean enable) {
        if (!enable) {
            updateForUserRemovedLocked(userId);
        }
    }

    protected void onUserRunningStatusChange(int userId, boolean running) {
        if (!running) {
            updateForUserRemovedLocked(userId);
        }
    }

    protected void onXSpaceStatusChange(int userId, boolean enable) {
        if (!enable) {
            updateForUserRemovedLocked(userId);
        }
    }

    private void updateForUidRemovedLocked(int userId, int uid) {
        if (DEBUG) {
            Log.v(TAG, "updateForUidRemovedLocked, userId=" + userId
                    + ", uid=" + uid);
        }

        // Only the cache entry is dropped; the service is not told.
        mUidState.delete(uid);
    }

    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }

        // Matches are gathered first and deleted afterwards, so deleting does not shift the
        // entries still being scanned.
        SparseBooleanArray removedUids = new SparseBooleanArray();
        final int uidSize = mUidState.size();

        // Find UIDs belonging to the given user
        for (int i = 0; i < uidSize; i++) {
            // The inner loop runs once, with userId itself, so it is a plain comparison of the
            // uid's user.
            for (int userId2 : new int[]{userId}) {
                if (UserHandle.getUserId(mUidState.keyAt(i)) == userId2) {
                    removedUids.put(mUidState.keyAt(i), true);
                }
            }
        }

        // Remove uid manually
        for (int i = 0; i < removedUids.size(); i++) {
            updateForUidRemovedLocked(userId, removedUids.keyAt(i));
        }
    }

    /**
     * Acts when the recorded policy is POLICY_NONE or absent. Rule 1 requests idle and any other
     * rule requests leaving idle; non-app uids are filtered later in setUidState.
     */
    final void updateRuleForUidLocked(int uid, int rule) {
        if (mUidPoliy.get(uid, NetworkPolicyManager.POLICY_NONE) == NetworkPolicyManager.POLICY_NONE) {
            setUidState(uid, rule == 1);
        }
    }

    private int getUidRule(int uid) {
        return mBkGroundIdleChecker.getAppRule(uid);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mBkGroundIdleChecker.getAppsRule(uids);
    }

    private void setUidState(int uid, boolean enable) {
        // Seeding happens before the app check, so a non-app uid gets a false entry and then
        // returns.
        if (mUidState.indexOfKey(uid) < 0) {
            mUidState.put(uid, getUidState(uid));
        }
        if (!UserHandle.isApp(uid)) {
            return;
        }

        // An unchanged state makes no service call. For example, if the uid is cached as idle, a
        // repeated rule 1 stops here.
        if (enable == mUidState.get(uid)) {
            return;
        }

        // Only entering idle checks the package. A uid with no package name, or one with an
        // exempting level and an allowed auto-start op, stays out of idle, and the cache is left
        // unchanged.
        if (ACT_SET_IDLE == enable) {
            String targetPkg = PackageUtil.getPackageNameByUid(mContext, uid);
            if (targetPkg == null) {
                Log.w(TAG, "getPackageNameByUid uid = " + uid
                        + "pkg is null");
                return;
            }
            if (isNeedJudgeAutoRun(uid)) {
                if (checkIfBelongThirdpartyAutoApp(uid, targetPkg)) {
                    if (DEBUG) {
                        Log.d(TAG, " uid = " + uid
                            + " pkg = " + targetPkg
                            + " is belong to autoStart, not put into idle");
                    }

                    return ;
                }
            }
        }

        // The cache is updated before the remote call. If the service is missing, the cache is
        // set back; if the call fails, the cache still records the new state.
        mUidState.put(uid, enable);
        if (DEBUG) {
            Log.d(TAG, "setUidState, uid = " + uid + " allow = " + enable);
        }
        setBkGroundIdleControlPolicy(uid, enable);
    }

    private boolean checkIfBelongThirdpartyAutoApp(int uid, String pkg) {
        // True when the auto-start app op for the package and uid is MODE_ALLOWED.
        return AppOpsUtils.getApplicationAutoStart(mContext.getApplicationContext(), pkg, uid)
                    == AppOpsManager.MODE_ALLOWED;
    }

    private boolean getUidState(int uid) {
        // Reads the cache, not the service: non-app uids and unknown uids are false.
        return !UserHandle.isApp(uid) ? false : mUidState.get(uid, false);
    }

    public boolean checkWhetstoneAMProxy(boolean reset) {
        // The cached proxy is reused unless reset is true or no proxy has been found yet. Within
        // this class it is always called with false, so while the lookup keeps failing, each call
        // looks the service up again.
        if (mWSProxy == null || reset) {
           mWSProxy = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
           if (mWSProxy == null) {
              return false;
            }
        }
        return true;
    }

    private void setBkGroundIdleControlPolicy(int uid, boolean enable) {
        synchronized (mRulesLock) {
            // Unlike the feature and level notices, this call is not gated by isFeatureEnable.
            if(true == checkWhetstoneAMProxy(false)) {
               try {
                    mWSProxy.getPowerKeeperPolicy().setAppBGIdleStatus(uid, enable);
               } catch (RemoteException e) {
                    Log.e(TAG, "IWhetstoneActivityManager work abnormal");
               }
           } else {
               // Without a service the cache is set back to the previous state, so the next
               // request for the same state is tried again.
               mUidState.put(uid, !enable);
           }
        }
    }

    private void noticeBGIdleStatusToWhetstone(boolean enable) {
        // Sent only when the proxy is available and isFeatureEnable accepted the device; a remote
        // failure is logged and not retried.
        if(true == checkWhetstoneAMProxy(false) && mIsFeatureEnable) {
            try {
                mWSProxy.getPowerKeeperPolicy().setAppBGIdleFeatureEnable(enable);
            } catch (RemoteException e) {
                Log.e(TAG, "Occur RemoteException when IWhetstoneActivityManager");
            }
        }
    }

    private void noticeAppBGIdleLevelToWhetstone(int uid, int level) {
        if (true == checkWhetstoneAMProxy(false) && mIsFeatureEnable) {
            try {
                mWSProxy.getPowerKeeperPolicy().setAppBGIdleLevel(uid, level);
            } catch (RemoteException e) {
                Log.e(TAG, "Occur RemoteException when IWhetstoneActivityManager");
            }
        }
    }

    /**
     * Makes the same service call as setBkGroundIdleControlPolicy, but is gated by isFeatureEnable
     * and leaves the cache untouched.
     */
    private void noticeAppBGIdleStateToWhetstone(int uid, boolean enable) {
        if(true == checkWhetstoneAMProxy(false) && mIsFeatureEnable) {
            try {
                mWSProxy.getPowerKeeperPolicy().setAppBGIdleStatus(uid, enable);
            } catch (RemoteException e) {
                Log.e(TAG, "Occur RemoteException when IWhetstoneActivityManager");
            }
        }
    }

    /**
     * Prints the control flag, the feature flag under the label mIsNeedCfg, the uids currently
     * cached as idle and every stored level, all while holding mRulesLock.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");

        synchronized (mRulesLock) {
            pw.println("#######dump##BkGroundIdleController#######");
            pw.println("mBkGroundIdleControlFlg = " + mBkGroundIdleControlFlg);
            pw.println("mIsNeedCfg = " + mIsFeatureEnable);

            pw.println("BkGroundIdleControlPolicy: ");

            for (int i = 0; i < mUidState.size(); i++) {
                if (mUidState.valueAt(i)) {
                    pw.println("uid = " + mUidState.keyAt(i) + " policy = " + mUidState.valueAt(i));
                }
            }

            pw.println("BkGroundIdleControllevel: ");
            for (int i = 0; i < mUidLevel.size(); i++) {
                pw.println("uid = " + mUidLevel.keyAt(i) + " level = " + mUidLevel.valueAt(i));
            }

            pw.println("end#######dump##BkGroundIdleController#######end");
        }
    }
}
