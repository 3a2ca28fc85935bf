/*
 * Keeps each app uid's membership in the device-idle power-save whitelist in step with the rules
 * from an AppRuleChecker, unless a per-uid policy overrides them. Rule changes come in through the
 * listener, onSetUidPolicy or a manual request. They reach setUidState, which compares them with
 * the cached state in mUidState and posts a delayed handler message. onHandleMessage then adds the
 * uid to the whitelist or removes it through DeviceIdlePolicyHelper. Queued changes are spaced out
 * by a delay that grows with mMsgDelayNum, and uid or user removal drops cached state and cancels
 * pending messages.
 */
package com.miui.powerkeeper.controller;

import android.content.Context;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.DeviceIdlePolicyHelper;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;

public class DeviceIdleController extends Controller {
    static final String TAG = DeviceIdleController.class.getSimpleName();

    private AppRuleChecker mDeviceIdleAppRuleChecker;

    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback;
    /**
     * Last requested whitelist state per uid, true meaning whitelisted; it is seeded from the
     * helper's real membership, so only real differences post messages.
     */
    private SparseBooleanArray mUidState = new SparseBooleanArray();
    /**
     * Holds one UidState per uid, reused as the obj of each of its messages, so
     * Handler.hasMessages and removeMessages can find that uid's pending message, since they match
     * obj by identity.
     */
    private SparseArray mUidStateMap = new SparseArray<>();

    static final int MSG_SET_UID_WHITE_LIST = 1;

    /**
     * Runs under mLock and drops rule changes that arrive while the controller is disabled.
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

    public DeviceIdleController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);
    }

    @Override
    protected void onEnable() {
        // Clearing first means uids cached before an earlier disable are read again from the
        // whitelist below.
        mUidState.clear();
        mDeviceIdleAppRuleChecker = mPowerKeeperManager.getDeviceIdleAppRuleChecker();

        // register listener to detect app state change
        mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(
                mHandler, mAppRuleChangedListener);
        mDeviceIdleAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);

        // gather all app rules to prepare
        int[] allUids = getAllUids();
        // Seeding with current membership before the rules are applied means a uid already in the
        // state its rule asks for posts no message.
        for (int i = 0; i < allUids.length; i++) {
            mUidState.put(allUids[i], getUidState(allUids[i]));
        }
        SparseIntArray rules = getUidsRule(allUids);
        for (int i = 0; i < rules.size(); i++) {
            int uid = rules.keyAt(i);
            updateRuleForUidLocked(uid, rules.valueAt(i));
        }
    }

    @Override
    protected void onDisable() {
        // unregister listener to stop detecting app state
        mDeviceIdleAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
        mAppRuleChangedCallback.clearStatus();
        mAppRuleChangedCallback = null;
        mDeviceIdleAppRuleChecker = null;
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_UID_WHITE_LIST:
                // The value applied is the latest one written into the shared UidState by
                // setUidState.
                UidState uidState = (UidState)msg.obj;
                if (DEBUG) {
                    Log.d(TAG, "setUidState, uid = " + uidState.uid + " allow = " + uidState.allow);
                }

                if (uidState.allow) {
                    DeviceIdlePolicyHelper.getInstance(mContext).addPowerSaveWhitelistUid(uidState.uid);
                } else {
                    DeviceIdlePolicyHelper.getInstance(mContext).removePowerSaveWhitelistUid(uidState.uid);
                }

                // Gives back one delay step, so the next change queued is scheduled sooner.
                mMsgDelayNum--;
                break;
        }
    }

    @Override
    protected void onSetUidPolicy(int uid, int policy) {
        // only uids with the default policy follow the app rules
        if (policy == POLICY_CONTROL_BY_RULE_CHECKER) {
            // A uid switched back to the checker's control is re-evaluated at once from its
            // current rule.
            updateRuleForUidLocked(uid, getUidRule(uid));
        }
    }

    @Override
    protected void onSetUidStateManually(int uid, boolean allow) {
        // A manual change skips the policy check in updateRuleForUidLocked and goes straight to
        // setUidState.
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

        // Forgets the cached state; if the uid shows up again, setUidState reads it from the
        // whitelist afresh.
        mUidState.delete(uid);

        UidState existed = (UidState)mUidStateMap.get(uid);
        // Cancels a queued whitelist change for the uid and returns its delay step; the map entry
        // is removed only in that case.
        if (existed != null && mHandler.hasMessages(MSG_SET_UID_WHITE_LIST, existed)) {
            mHandler.removeMessages(MSG_SET_UID_WHITE_LIST, existed);
            mMsgDelayNum--;
            mUidStateMap.remove(uid);
        }
    }

    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }
        // Uids are collected first because updateForUidRemovedLocked deletes from mUidState, which
        // would shift the indices during the scan.
        SparseBooleanArray uidNeedRemove = new SparseBooleanArray();
        int size = mUidState.size();
        for (int i = 0; i < size; i++) {
            // UserHandle.getUserId gives the user a uid belongs to, so this selects every cached
            // uid of the given user.
            if (UserHandle.getUserId(mUidState.keyAt(i)) == userId) {
                uidNeedRemove.put(mUidState.keyAt(i), true);
            }
        }
        for (int i = 0; i < uidNeedRemove.size(); i++) {
            updateForUidRemovedLocked(userId, uidNeedRemove.keyAt(i));
        }
    }

    /**
     * Update user's device idle state according to the given rule of the given uid.
     *
     * @param uid The app's uid
     */
    final void updateRuleForUidLocked(int uid, int rule) {
        // Uids for which UserHandle.isApp returns false are left untouched.
        if (!UserHandle.isApp(uid)) {
            return;
        }
        // skip uids that have a non-default policy
        int uidPolicy = mUidPoliy.get(uid, POLICY_CONTROL_BY_RULE_CHECKER);
        if (uidPolicy != POLICY_CONTROL_BY_RULE_CHECKER) {
            return;
        }
        // Only RULE_ALLOW_APP puts the uid on the whitelist; any other rule value takes it off.
        setUidState(uid, rule == AppRuleChecker.RULE_ALLOW_APP);
    }

    private int getUidRule(int uid) {
        return mDeviceIdleAppRuleChecker.getAppRule(uid);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mDeviceIdleAppRuleChecker.getAppsRule(uids);
    }

    /**
     * Each queued change waits one step longer than the one before: three uids changed in a row
     * with none yet delivered get delays of 2000, 4000 and 6000 ms.
     */
    static final long MSG_DELAY_STEP_MILLS = 2000;
    long mMsgDelayMills = 0;
    /**
     * Count of whitelist messages in the queue; it rises when one is sent and falls when one is
     * handled, cancelled or dropped on uid removal.
     */
    Integer mMsgDelayNum = 0;

    private void setUidState(final int uid, final boolean allow) {
        // A uid that is not yet cached starts from its actual whitelist membership.
        if (mUidState.indexOfKey(uid) < 0) {
            mUidState.put(uid, getUidState(uid));
        }

        if (mUidStateMap.get(uid) == null) {
            mUidStateMap.put(uid, new UidState(uid, mUidState.get(uid)));
        }

        // Nothing is posted when the requested state equals the cached one, so repeating the same
        // rule costs nothing.
        if (allow != mUidState.get(uid)) {
            mUidState.put(uid, allow);

            Message msg = new Message();
            UidState curState = (UidState)mUidStateMap.get(uid);
            curState.allow = allow;
            msg.what = MSG_SET_UID_WHITE_LIST;
            msg.obj = curState;
            // a pending message for this uid cancels out against the new change
            if (mHandler.hasMessages(MSG_SET_UID_WHITE_LIST, curState)) {
                mHandler.removeMessages(MSG_SET_UID_WHITE_LIST, curState);
                mMsgDelayNum--;
            } else {
                mMsgDelayNum++;
                // The delay is the step times the new queue count.
                mHandler.sendMessageDelayed(msg, MSG_DELAY_STEP_MILLS * mMsgDelayNum);
            }
        }
    }

    private boolean getUidState(int uid) {
        return DeviceIdlePolicyHelper.getInstance(mContext).isPowerSaveWhitelistUid(uid);
    }

    /**
     * Returns a copy, built under mLock, of the requested state of every uid that has a UidState;
     * a change shows here as soon as it is queued, before onHandleMessage applies it.
     */
    public SparseBooleanArray getUidStates() {
        SparseBooleanArray uidState = new SparseBooleanArray();
        synchronized (mLock) {
            for (int i=0; i<mUidStateMap.size(); i++) {
                int uid = mUidStateMap.keyAt(i);
                UidState curState = (UidState)mUidStateMap.get(uid);
                uidState.put(curState.uid, curState.allow);
            }
        }

        return uidState;
    }

    /**
     * Per-uid holder whose identity links a uid to its queued message; allow carries the latest
     * requested whitelist state.
     */
    class UidState {
        int uid;
        boolean allow;

        public UidState(int uid, boolean allow) {
            this.uid = uid;
            this.allow = allow;
        }
    }
}
