/*
 * Turns per-app broadcast blocking on and off through the whetstone activity service, and keeps
 * for each app uid whether its broadcasts are allowed. enableBroadcastControl starts the base
 * controller, subscribes to rule changes from the manager's broadcast rule checker and pushes the
 * current rule of every uid. Later rule changes and the base-class policy and manual-state hooks
 * all end in setUidState. setUidState records the new state in mUidState and posts the binder call
 * to the base handler thread, so the record is made before the service hears of the change.
 * disableBroadcastControl unblocks every app uid directly, drops the subscription and then stops
 * the base controller.
 */
package com.miui.powerkeeper.controller;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.AppRuleChecker;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.whetstone.BroadcastPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class BroadcastController extends Controller {
    private static final boolean DEBUG = true;
    private static final String TAG = "BroadcastController";
    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback;
    /**
     * Last state pushed for each uid, true meaning allowed. A uid with no entry has never been
     * pushed, so its next state is always sent. The array is cleared on enable and disable, and
     * entries are removed when a uid or user goes away.
     */
    private final SparseBooleanArray mUidState = new SparseBooleanArray();
    /**
     * Guards the enable/disable sequence and rule-checker updates here, while the base hooks in
     * this class run under the base mLock.
     */
    final Object mRulesLock = new Object();
    /**
     * Cached binder proxy, refreshed by checkWhetstoneAMProxy, and null while the service lookup
     * returns nothing.
     */
    private IWhetstoneActivityManager mWSProxy = null;
    /**
     * Per-uid AppState objects, created on demand by getAppStateLocked.
     */
    private SparseArray mAppStat = new SparseArray();

    /**
     * Receives rule changes from the rule checker and applies each one under mRulesLock.
     */
    private PowerKeeperInterface.IAppRuleChangedListener mAppRuleChangedListener = new PowerKeeperInterface.IAppRuleChangedListener() {
        @Override
        public void onAppRuleChange(int uid, int rule) {
            synchronized (mRulesLock) {
                updateRuleForUidLocked(uid, rule);
            }
        }
    };
    /**
     * Field initializers run after the super constructor, so mPowerKeeperManager is already set
     * here. enableBroadcastControl fetches the checker again, and disableBroadcastControl sets it
     * to null.
     */
    private AppRuleChecker mBroadcastRuleChecker = mPowerKeeperManager.getBroadcastRuleChecker();


    public BroadcastController(Context context, PowerKeeperManager manager) {
        super(context, manager, TAG);
        // A forced lookup binds the proxy at construction. If the service is not found yet, later
        // calls retry the lookup.
        checkWhetstoneAMProxy(true);
    }

    public void enableBroadcastControl() {
        synchronized (mRulesLock) {
            if (isEnabled) {
                Log.v(TAG, "already enabled");
                return;
            }
            // super.enable() must come first, because it creates mHandler when none exists and the
            // callback below is built on that handler.
            super.enable();
            Log.i(TAG, "enable");
            isEnabled = true;

            // With the record empty, every rule applied below is pushed to the service, even one
            // that matches an earlier state.
            mUidState.clear();
            mBroadcastRuleChecker = mPowerKeeperManager.getBroadcastRuleChecker();
            mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(mHandler,
                    mAppRuleChangedListener);
            mBroadcastRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);
            // Drops block and unblock posts left from before, so they cannot run after the fresh
            // pass below.
            mHandler.removeCallbacksAndMessages(null);
            SparseIntArray rules = getUidsRule(getAllUids());
            for (int i = 0; i < rules.size(); ++i) {
                updateRuleForUidLocked(rules.keyAt(i), rules.valueAt(i));
            }
        }
    }

    public void disableBroadcastControl() {
        synchronized (mRulesLock) {
            if (!isEnabled) {
                Log.v(TAG, "still disabled");
                return;
            }
            Log.i(TAG, "disable");
            isEnabled = false;
            mUidState.clear();
            // Pending block posts are dropped, so none can block a uid again after the direct
            // unblock loop below.
            mHandler.removeCallbacksAndMessages(null);
            // Only the keys of the returned rules are used. Every app uid is unblocked whatever
            // its rule, with a binder call on this thread rather than a post, and this must happen
            // before the checker is set to null.
            SparseIntArray rules = getUidsRule(getAllUids());
            for (int i = 0; i < rules.size(); ++i) {
                int uid = rules.keyAt(i);
                if (!isUidValidForRules(uid)) {
                    continue;
                }
                setBroadcastControlStat(uid, false);
            }
            // Unsubscribe before the checker reference is dropped. super.disable() runs last and
            // queues the handler exit message.
            mBroadcastRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
            mAppRuleChangedCallback.clearStatus();
            mAppRuleChangedCallback = null;
            mBroadcastRuleChecker = null;
            super.disable();
        }
    }

    @Override
    protected void onSetUidPolicy(int uid, int policy) {
        // Returning a uid to the rule checker reapplies its current rule at once. Switching it to
        // manual changes nothing until setUidStateManual supplies a state.
        if (policy == POLICY_CONTROL_BY_RULE_CHECKER) {
            int rule = getUidRule(uid);
            updateRuleForUidLocked(uid, rule);
        }
    }

    @Override
    protected void onSetUidStateManually(int uid, boolean allow) {
        // Reached through setUidStateManual's post, which has already checked that the uid is
        // under manual policy.
        setUidState(uid, allow);
    }

    @Override
    protected void onUidRemoved(int userId, int uid) {
        updateForUidRemovedLocked(userId, uid);
    }

    @Override
    protected void onUserEnableStatusChange(int userId, boolean enabled) {
        // A disabled user's uids lose their record, so their state is pushed again if they come
        // back.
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
    protected void onXSpaceStatusChange(int userId, boolean running) {
        if (!running) {
            updateForUserRemovedLocked(userId);
        }
    }

    private void updateForUidRemovedLocked(int userId, int uid) {
        if (DEBUG) {
            Log.v(TAG, "updateForUidRemovedLocked, userId=" + userId + ", uid=" + uid);
        }
        // Only the local record is dropped; nothing is sent to the service for this uid.
        mUidState.delete(uid);
    }

    private void updateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }
        // Matching uids are collected first because deleting from the array while walking it by
        // index would shift later entries and skip some. UserHandle.getUserId divides by the
        // per-user uid range, so uid 1010050 belongs to user 10.
        SparseBooleanArray array = new SparseBooleanArray();
        int N = mUidState.size();
        for (int j = 0; j < N; ++j) {
            if (UserHandle.getUserId(mUidState.keyAt(j)) == userId) {
                array.put(mUidState.keyAt(j), true);
            }
        }
        for (int j = 0; j < array.size(); ++j) {
            updateForUidRemovedLocked(userId, array.keyAt(j));
        }
    }

    final void updateRuleForUidLocked(int uid, int rule) {
        // A uid with no stored policy counts as rule-checker controlled. Any uid under manual
        // policy is skipped, so its manual state is kept.
        if (mUidPoliy.get(uid, POLICY_CONTROL_BY_RULE_CHECKER) != POLICY_CONTROL_BY_RULE_CHECKER) {
            return;
        }
        // rule 1 blocks broadcasts, every other rule allows them
        setUidState(uid, rule != AppRuleChecker.RULE_RESTRICT_APP);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        return mBroadcastRuleChecker.getAppsRule(uids);
    }

    private void setUidState(int uid, boolean allow) {
        // Only application uids are handled. Other uids are ignored without a log line.
        boolean valid = isUidValidForRules(uid);
        if (valid) {
            // get returns false for a missing uid, so the indexOfKey test is what lets an
            // unrecorded uid through. For example, an absent uid 10050 with allow false has
            // oldState false too, but its state is still pushed.
            boolean oldState = mUidState.get(uid);
            if ((mUidState.indexOfKey(uid) >= 0) && (allow == oldState)) {
                return;
            }
            // Nothing is recorded while the service is missing, so a later request is pushed.
            if (!checkWhetstoneAMProxy(false)) {
                return;
            }
            mUidState.put(uid, allow);
            Log.d(TAG, "setUidState, uid = " + uid + " allow = " + allow);
            if (allow) {
                // The record is updated here, but the binder call runs later on the handler
                // thread, outside this lock.
                dontBlockAppBroadcast(uid);
            } else {
                blockAppBroadcast(uid);
            }
        }
    }

    /**
     * Creates and caches an AppState the first time a uid is asked for. Later calls return the
     * same object.
     */
    private AppState getAppStateLocked(int uid) {
        if (mAppStat.get(uid) == null) {
            AppState appState = new AppState(this, uid);
            mAppStat.put(uid, appState);
        }
        return (AppState) mAppStat.get(uid);
    }

    /**
     * Whether given UID should be considered for broadcast rules.
     */
    private boolean isUidValidForRules(int uid) {
        return UserHandle.isApp(uid);
    }

    private int getUidRule(int uid) {
        return mBroadcastRuleChecker.getAppRule(uid);
    }

    public boolean checkWhetstoneAMProxy(boolean forced) {
        // A forced call always looks the service up again and replaces the proxy, even with null.
        // Otherwise an existing proxy is reused as it is.
        if (mWSProxy == null || forced) {
            mWSProxy = IWhetstoneActivityManager.Stub.asInterface(ServiceManager
                    .getService("whetstone.activity"));
            if (mWSProxy == null) {
                return false;
            }
            return true;
        }
        return true;
    }

    private void blockAppBroadcast(final int uid) {
        // With no handler, for example after the base exit message has run, the request is
        // dropped.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // true blocks the uid's broadcasts.
                    setBroadcastControlStat(uid, true);
                }
            });
        }
    }

    private void dontBlockAppBroadcast(final int uid) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setBroadcastControlStat(uid, false);
                }
            });
        }
    }

    public final void setBroadcastControlStat(int uid, boolean stat) {
        // If the service cannot be reached, or the call throws RemoteException, the change is lost
        // and only a log line remains.
        if (checkWhetstoneAMProxy(false)) {
            try {
                mWSProxy.getPowerKeeperPolicy().setAppBroadcastControlStat(uid, stat);
            } catch (RemoteException e) {
                Log.e(TAG, "setBroadcastControlStat", e);
            }
        }
    }

    /**
     * Hands the uid's restricted broadcast actions to whetstone; null restricts no action by name.
     */
    public final void setBroadcastRestrict(int uid, String[] actions) {
        if (checkWhetstoneAMProxy(false)) {
            try {
                // One BroadcastPolicy for the uid is sent in a single-element array.
                mWSProxy.getPowerKeeperPolicy().setBroadcastPolicy(
                        new BroadcastPolicy[]{new BroadcastPolicy(uid, actions)}, false);
            } catch (RemoteException e) {
                Log.e(TAG, "setBroadcastRestrict", e);
            }
        }
    }

    private boolean getBroadcastControlStat(int uid) {
        // Reports false when the service is missing or the call fails, the same answer as not
        // blocked.
        boolean stat = false;
        if (checkWhetstoneAMProxy(false)) {
            try {
                stat = mWSProxy.getPowerKeeperPolicy().getAppBroadcastControlStat(uid);
            } catch (RemoteException e) {
                Log.e(TAG, "getBroadcastControlStat", e);
            }
        }
        return stat;
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        final IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");
        // Prints only the start and end markers, under mRulesLock.
        synchronized (mRulesLock) {
            pw.println("#######dump##BroadcastController#######");
            pw.println("end#######dump##BroadcastController#######end");
        }
    }

    /**
     * Pairs a uid with the controller that created it.
     */
    static class AppState {
        final BroadcastController controller;
        int uid;

        AppState(BroadcastController controller, int uid) {
            this.controller = controller;
            this.uid = uid;
        }
    }
}
