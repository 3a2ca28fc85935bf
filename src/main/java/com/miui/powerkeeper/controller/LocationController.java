/*
 * Sets each app uid's policy in LocationPolicyManager from the rules of a location AppRuleChecker,
 * unless a per-uid policy overrides them. mUidState caches the allow state per uid and is seeded
 * from the current location policy on enable. setUidState calls the manager only when the
 * requested state differs from the cached one. Rule changes reach it through the listener,
 * onSetUidPolicy or manual requests. Disabling sets every cached uid back to allowed before
 * dropping the cache, while uid or user removal only forgets cached entries.
 */
package com.miui.powerkeeper.controller;

import android.content.Context;
import android.location.LocationPolicyManager;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;

public class LocationController extends Controller {
    static final String TAG = LocationController.class.getSimpleName();

    private AppRuleChecker mLocationAppRuleChecker;

    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback;
    /**
     * Cached allow state per uid, true when its location policy is 0.
     */
    private SparseBooleanArray mUidState = new SparseBooleanArray();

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

    public LocationController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);
    }

    @Override
    protected void onEnable() {
        mUidState.clear();
        mLocationAppRuleChecker = mPowerKeeperManager.getLocationAppRuleChecker();

        // gather all app rules to prepare
        int[] allUids = getAllUids();
        // Seeding before the rules are applied means a uid already in the state its rule asks for
        // triggers no policy call.
        for (int i = 0; i < allUids.length; i++) {
            mUidState.put(allUids[i], getUidState(allUids[i]));
        }

        // register listener to detect app state change
        mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(
                mHandler, mAppRuleChangedListener);
        mLocationAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);

        SparseIntArray rules = getUidsRule(allUids);
        for (int i = 0; i < rules.size(); i++) {
            int uid = rules.keyAt(i);
            updateRuleForUidLocked(uid, rules.valueAt(i));
        }
    }

    @Override
    protected void onDisable() {
        // Sets every cached uid to allowed; setUidState skips those already allowed, so only
        // restricted uids are written back to policy 0.
        for (int i = 0; i < mUidState.size(); i++) {
            setUidState(mUidState.keyAt(i), true);
        }
        // Cleared only after the loop, because setUidState writes into this map while the loop
        // runs.
        mUidState.clear();

        // unregister listener to stop detecting app state
        mLocationAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
        mAppRuleChangedCallback.clearStatus();
        mAppRuleChangedCallback = null;
        mLocationAppRuleChecker = null;
    }

    @Override
    protected void onSetUidPolicy(int uid, int policy) {
        // only uids with the default policy follow the app rules
        if (policy == 0) {
            // Returning to policy 0 re-applies the uid's current location rule right away.
            updateRuleForUidLocked(uid, getUidRule(uid));
        }
    }

    @Override
    protected void onSetUidStateManually(int uid, boolean allow) {
        // A manual request bypasses the policy check in updateRuleForUidLocked.
        setUidState(uid, allow);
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
    protected void onXSpaceStatusChange(int userId, boolean enable) {
        if (!enable) {
            updateForUserRemovedLocked(userId);
        }
    }

    private void updateForUidRemovedLocked(int userId, int uid) {
        if (DEBUG) {
            Log.v(TAG, "updateForUidRemovedLocked, userId=" + userId + ", uid=" + uid);
        }
        // Only the cache entry is dropped; the uid's location policy stays as it was last set.
        mUidState.delete(uid);
    }

    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }
        // Collected first because deleting from mUidState while scanning it would shift the
        // indices.
        SparseBooleanArray uidNeedRemove = new SparseBooleanArray();
        int size = mUidState.size();
        for (int i = 0; i < size; i++) {
            // UserHandle.getUserId gives the owning user, so this selects every cached uid of that
            // user.
            if (UserHandle.getUserId(mUidState.keyAt(i)) == userId) {
                uidNeedRemove.put(mUidState.keyAt(i), true);
            }
        }
        for (int i = 0; i < uidNeedRemove.size(); i++) {
            updateForUidRemovedLocked(userId, uidNeedRemove.keyAt(i));
        }
    }

    /**
     * Update the location policy of the given uid according to the given rule.
     *
     * @param uid The app's uid
     */
    final void updateRuleForUidLocked(int uid, int rule) {
        // skip uids that have a non-default policy
        if (mUidPoliy.get(uid, 0) != 0) {
            return;
        }
        // Rule 1 gives allow false, which sets policy 255; any other rule gives allow true and
        // policy 0.
        setUidState(uid, rule != 1);
    }

    private int getUidRule(int uid) {
        return mLocationAppRuleChecker.getAppRule(uid);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mLocationAppRuleChecker.getAppsRule(uids);
    }

    private void setUidState(int uid, boolean allow) {
        // An uncached uid starts from the policy the manager currently reports.
        if (mUidState.indexOfKey(uid) < 0) {
            mUidState.put(uid, getUidState(uid));
        }

        // The manager is called only when the requested state differs from the cached one; the
        // cache is written first.
        if (allow != mUidState.get(uid)) {
            mUidState.put(uid, allow);
            if (DEBUG) Log.d(TAG, "setUidState, uid = " + uid + " allow = " + allow);

            try {
                // Allowed maps to policy 0 and not allowed to 255; getUidState reads only policy 0
                // back as allowed.
                if (allow == true) {
                    LocationPolicyManager.from(mContext).setUidPolicy(uid, 0);
                } else {
                    LocationPolicyManager.from(mContext).setUidPolicy(uid, 255);
                }
            } catch (Exception e) {
                Log.e(TAG, "setUidState", e);
            }
        }
    }

    private boolean getUidState(int uid) {
        // Starts as false, so a lookup that throws counts the uid as not allowed, just as any
        // policy other than 0 does.
        boolean allow = false;

        try {
            if (LocationPolicyManager.from(mContext).getUidPolicy(uid) == 0) {
                allow = true;
            } else {
                allow = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "getUidState", e);
        }

        return allow;
    }
}
