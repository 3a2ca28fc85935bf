/*
 * Keeps each uid's app-standby inactive flag in step with the rules of the app-idle rule checker.
 * onEnable switches app standby on, snapshots every uid's current flag into mUidState, subscribes
 * to rule changes and applies the current rules. onDisable marks every tracked uid active again,
 * unsubscribes and switches standby off. Changes go through setUidState, which compares against
 * mUidState, calls setUidInactive only on a real change and sends a connectivity broadcast to a
 * uid that becomes active. A parole-changed broadcast whose flag is false reapplies rules to all
 * uids.
 */
package com.miui.powerkeeper.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkPolicyManager;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.DeviceIdlePolicyHelper;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.infocollect.InfoCollectManager;
import com.miui.powerkeeper.utils.SharedPrefUtil;

public class AppIdleController extends Controller {
    /**
     * Shared-preference flag for the one-time reset in onEnable. While its stored value is empty,
     * every app uid in the rule set gets POLICY_NONE; writing "true" before the loop means later
     * enables skip the reset.
     */
    private static final String KEY_CLEAR = "clear_old_iptables_once";
    
    static final String TAG = AppIdleController.class.getSimpleName();

    public static final String ACTION_APP_IDLE_PAROLE_CHANGED = "android.os.action.ACTION_APP_IDLE_PAROLE_CHANGED";

    private boolean mReceiverRegistered = false;

    /**
     * Per-uid cache, where true means allowed (not inactive). It lets setUidState skip helper
     * calls when the state is unchanged, and its keys are the uids that onDisable restores.
     */
    private SparseBooleanArray mUidState = new SparseBooleanArray();

    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback = null;
    private AppRuleChecker mAppIdleAppRuleChecker;

    /**
     * Receives rule changes through the AppRuleChangedCallback built in onEnable on mHandler;
     * changes that arrive while the controller is disabled are dropped rather than applied.
     */
    private PowerKeeperInterface.IAppRuleChangedListener mAppRuleChangedListener =
        new PowerKeeperInterface.IAppRuleChangedListener() {
            @Override
            public void onAppRuleChange(int uid, int rule) {
                synchronized (mLock) {
                    if (!isEnabled) {
                        if (DEBUG) {
                            Log.v(TAG, "still disabled");
                        }
                        return;
                    }
                    updateRuleForUidLocked(uid, rule);
                }
            }
        };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_APP_IDLE_PAROLE_CHANGED.equals(intent.getAction())) {
                    // The parole flag is read from an extra whose key is the action name itself.
                    Boolean appIdleParoleOn = (Boolean) intent.getExtra(ACTION_APP_IDLE_PAROLE_CHANGED);
                    InfoCollectManager.getInstance(mContext).paroledStateChanged(appIdleParoleOn, System.currentTimeMillis());
                    // Entering parole is only recorded; when parole ends, every uid's rule is
                    // reapplied under mLock, provided the controller is still enabled.
                    if (!appIdleParoleOn) {
                        synchronized (mLock) {
                            if (isEnabled) {
                                updateRuleForAllUids();
                            }
                        }
                    }
                    if (DEBUG) {
                        Log.d(TAG, "appIdleParoleOn:" + appIdleParoleOn);
                    }
                }
            }
        };

    public AppIdleController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);
    }

    protected void onEnable() {
        // Clearing first means uids tracked by an earlier enable but no longer present are not
        // touched by the next onDisable.
        mUidState.clear();

        DeviceIdlePolicyHelper.getInstance(mContext).setAppStandbyState(true);
        mAppIdleAppRuleChecker = mPowerKeeperManager.getAppIdleAppRuleChecker();
        final int[] uids = getAllUids();
        for (int i = 0; i < uids.length; i++) {
            // Seeds the cache with the real inactive flag, so the rule pass below only calls the
            // helper for uids whose state actually differs.
            mUidState.put(uids[i], getUidState(uids[i]));
        }
        mAppRuleChangedCallback =
            new PowerKeeperInterface.AppRuleChangedCallback(mHandler, mAppRuleChangedListener);
        // The listener is registered before the initial rule pass. A change arriving meanwhile
        // also goes through updateRuleForUidLocked, and the comparison in setUidState turns a
        // repeated update into a no-op.
        mAppIdleAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);
        final SparseIntArray rules = getUidsRule(uids);
        for (int i = 0; i < rules.size(); ++i) {
            updateRuleForUidLocked(rules.keyAt(i), rules.valueAt(i));
        }
        // Runs once for as long as the preference is kept. The rule keys give the uid list and
        // only app uids are reset; a failure on one uid is logged and the loop continues.
        if (SharedPrefUtil.getInstance(mContext).getValue(KEY_CLEAR, "").isEmpty()) {
            SharedPrefUtil.getInstance(mContext).storeKeyValue(KEY_CLEAR, "true");
            for (int i = 0; i < rules.size(); i++) {
                int uid = rules.keyAt(i);
                if (!UserHandle.isApp(uid)) {
                    continue;
                }
                try {
                    NetworkPolicyManager.from(mContext).setUidPolicy(uid,
                            NetworkPolicyManager.POLICY_NONE);
                } catch (Exception e) {
                    Log.e(TAG, "onEnable", e);
                }
            }
        }
        // The flag stops a second onEnable from registering the receiver twice, and stops
        // onDisable from unregistering a receiver that was never registered.
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_APP_IDLE_PAROLE_CHANGED);
            mContext.registerReceiver(mReceiver, filter, null, mHandler);
            mReceiverRegistered = true;
        }
    }

    /**
     * Requires a prior onEnable, since this dereferences the rule checker and callback set there.
     */
    protected void onDisable() {
        // restore
        for (int i = 0; i < mUidState.size(); i++) {
            // Restores every tracked uid to active; setUidState calls the helper and sends the
            // connectivity broadcast only for uids cached as inactive.
            setUidState(mUidState.keyAt(i), true);
        }
        mUidState.clear();

        mAppIdleAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
        mAppRuleChangedCallback.clearStatus();
        mAppRuleChangedCallback = null;
        mAppIdleAppRuleChecker = null;
        DeviceIdlePolicyHelper.getInstance(mContext).setAppStandbyState(false);

        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    protected void onSetUidPolicy(int uid, int policy) {
        // Only a switch back to POLICY_NONE re-evaluates the uid, using the checker's current
        // rule; other policies leave the inactive flag as it is.
        if (policy == NetworkPolicyManager.POLICY_NONE) {
            updateRuleForUidLocked(uid, getUidRule(uid));
        }
    }

    protected void onUidRemoved(int userId, int uid) {
        updateForUidRemovedLocked(userId, uid);
    }

    protected void onSetUidStateManually(int uid, boolean enable) {
        setUidState(uid, enable);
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

        // Only forgets the uid: its inactive flag is left as it is, and onDisable will no longer
        // restore it.
        mUidState.delete(uid);
    }

    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }

        // Matching uids are collected first and deleted afterwards, because deleting during the
        // index loop would shift later entries and skip some.
        SparseBooleanArray removedUids = new SparseBooleanArray();
        final int uidSize = mUidState.size();

        // Find UIDs belonging to the given user
        for (int i = 0; i < uidSize; i++) {
            if (UserHandle.getUserId(mUidState.keyAt(i)) == userId) {
                removedUids.put(mUidState.keyAt(i), true);
            }
        }

        // Remove uid manually
        for (int i = 0; i < removedUids.size(); i++) {
            updateForUidRemovedLocked(userId, removedUids.keyAt(i));
        }
    }

    /**
     * Acts only on app uids whose recorded policy is POLICY_NONE, and an absent entry counts as
     * NONE. Any rule other than RULE_RESTRICT_APP allows the uid. For example, a restrict rule on
     * an allowed uid sets it inactive.
     */
    final void updateRuleForUidLocked(int uid, int rule) {
        if (UserHandle.isApp(uid)
                && mUidPoliy.get(uid, NetworkPolicyManager.POLICY_NONE) == NetworkPolicyManager.POLICY_NONE) {
            setUidState(uid, rule != AppRuleChecker.RULE_RESTRICT_APP);
        }
    }

    private int getUidRule(int uid) {
        return mAppIdleAppRuleChecker.getAppRule(uid);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mAppIdleAppRuleChecker.getAppsRule(uids);
    }

    private void setUidState(int uid, boolean enable) {
        // A uid not yet cached is first seeded with its real state, so the comparison below
        // reflects the device rather than the default false.
        if (mUidState.indexOfKey(uid) < 0) {
            mUidState.put(uid, getUidState(uid));
        }
        if (enable != mUidState.get(uid)) {
            mUidState.put(uid, enable);
            Log.d(TAG, "setUidState, uid = " + uid + " allow = " + enable);
            // The helper takes an inactive flag, hence the negation: allowing a uid clears its
            // inactive flag.
            DeviceIdlePolicyHelper.getInstance(mContext).setUidInactive(uid, !enable);
            if (enable) {
                // Only the change to allowed sends the broadcast, so the uid's apps learn about
                // the current network.
                sendConnectivityActionToApp(uid);
            }
        }
    }

    private boolean getUidState(int uid) {
        return !DeviceIdlePolicyHelper.getInstance(mContext).isUidInactive(uid);
    }

    /**
     * Sends a CONNECTIVITY_ACTION carrying the active network to each package of the uid,
     * addressed to the uid's user. Nothing is sent when no network is connected or when the uid
     * has no packages.
     */
    private void sendConnectivityActionToApp(int uid) {
        ConnectivityManager cm =
            (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return;
        }
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, activeNetwork);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, activeNetwork.getType());
        String[] packages = mContext.getPackageManager().getPackagesForUid(uid);
        if (packages == null) {
            Log.e(TAG, "cannot get packages for uid " + uid);
            return;
        }
        for (String packageName : packages) {
            intent.setPackage(packageName);
            mContext.sendBroadcastAsUser(intent, new UserHandle(UserHandle.getUserId(uid)));
            if (DEBUG) {
                Log.d(TAG, "send broadcast " + ConnectivityManager.CONNECTIVITY_ACTION
                        + " to " + packageName);
            }
        }
    }

    /**
     * Reapplies the checker's rules to all uids without reseeding the cache; the rule pass in
     * onEnable does the same after seeding.
     */
    protected void updateRuleForAllUids() {
        final int[] uids = getAllUids();
        final SparseIntArray rules = getUidsRule(uids);
        for (int i = 0; i < rules.size(); ++i) {
            updateRuleForUidLocked(rules.keyAt(i), rules.valueAt(i));
        }
    }
}
