/*
 * Force-stops the packages of app uids whose kill-process rule calls for it, unless a per-uid
 * policy overrides the rule. On enable it registers a listener on the AppRuleChecker and reads the
 * rules of all uids. Each rule change, policy reset or manual request ends in setUidState, which
 * kills the uid's packages through WhetstoneManager when allow is false. No per-uid state is kept,
 * so every such call kills again.
 */
package com.miui.powerkeeper.controller;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.whetstone.WhetstoneManager;

public class KillProcessController extends Controller {
    static final String TAG = KillProcessController.class.getSimpleName();

    private AppRuleChecker mKillProcessAppRuleChecker;

    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback;

    /**
     * Runs under mLock and drops rule changes that arrive while disabled.
     */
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

    public KillProcessController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);
    }

    @Override
    protected void onEnable() {
        mKillProcessAppRuleChecker = mPowerKeeperManager.getKillProcessAppRuleChecker();

        // register listener to detect app state change
        mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(
                mHandler, mAppRuleChangedListener);
        mKillProcessAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);

        // gather all app rules to prepare
        SparseIntArray rules = getUidsRule(getAllUids());
        // Applying each rule right after enabling kills, at that moment, every uid whose rule
        // leads to allow false.
        for (int i = 0; i < rules.size(); i++) {
            int uid = rules.keyAt(i);
            updateRuleForUidLocked(uid, rules.valueAt(i));
        }
    }

    @Override
    protected void onDisable() {
        // unregister listener to stop detecting app state
        mKillProcessAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
        mAppRuleChangedCallback.clearStatus();
        mAppRuleChangedCallback = null;
        mKillProcessAppRuleChecker = null;
    }

    @Override
    protected void onSetUidPolicy(int uid, int policy) {
        // only uids with the default policy follow the app rules
        if (policy == 0) {
            // Returning to policy 0 re-applies the uid's current rule, which may kill it at once.
            updateRuleForUidLocked(uid, getUidRule(uid));
        }
    }

    @Override
    protected void onSetUidStateManually(int uid, boolean allow) {
        // A manual request bypasses the policy check; false kills the uid's packages and true does
        // nothing.
        setUidState(uid, allow);
    }

    /**
     * Kill the given uid's packages when its current rule asks for it.
     *
     * @param uid The app's uid
     */
    final void updateRuleForUidLocked(int uid, int rule) {
        // skip uids that have a non-default policy
        int uidPolicy = mUidPoliy.get(uid, 0);
        if (uidPolicy != 0) {
            return;
        }
        // The rule is read again from the checker here instead of taken from the argument; rule 1
        // gives allow false and so a kill, and any other value does nothing.
        setUidState(uid, getUidRule(uid) != 1);
    }

    private int getUidRule(int uid) {
        return mKillProcessAppRuleChecker.getAppRule(uid);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mKillProcessAppRuleChecker.getAppsRule(uids);
    }

    private void setUidState(int uid, boolean allow) {
        if (DEBUG) Log.d(TAG, "setUidState, uid = " + uid + " allow = " + allow);

        try {
            if (allow == false) {
                // A null array means there is nothing to kill for this uid.
                final String pkgNames[] = mContext.getPackageManager().getPackagesForUid(uid);
                if (pkgNames != null) {
                    // The loop sits inside the try, so an exception from one package skips the
                    // remaining packages of that uid.
                    for (String pkgName : pkgNames) {
                        Log.d(TAG, "forceStopPackage, pkg = " + pkgName);
                        WhetstoneManager.killApplication(pkgName, 0, uid);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the caller sees no error.
            Log.e(TAG, "setUidState", e);
        }
    }
}
