/*
 * Keeps a per-uid sensor control flag in line with rules from the sensor rule checker, and writes
 * the flag through a remote service found by name in ServiceManager. onEnable snapshots each uid's
 * flag into mUidState, registers one callback with the checker and applies every uid's rule. Rule
 * changes, policy changes and manual changes all end in setUidState, which calls the service only
 * when the cached flag differs. mRulesLock guards the cache and the proxy. onDisable sets every
 * tracked uid back to true before unregistering.
 */
package com.miui.powerkeeper.controller;

import android.content.Context;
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
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class SensorController extends Controller {
    static final String TAG = SensorController.class.getSimpleName();
    /**
     * Guards mUidState, mWSProxy and mSensorControlFlg, and is separate from the inherited mLock,
     * which the rule listener takes first.
     */
    private final Object mRulesLock = new Object();

    /**
     * True between onEnable and onDisable, and read only by dump.
     */
    private boolean mSensorControlFlg = false;
    /**
     * Cache of uid to sensor flag, where true means not restricted. The service is called only
     * when a requested flag differs from it.
     */
    private SparseBooleanArray mUidState = new SparseBooleanArray();
    /**
     * Filled lazily by checkWhetstoneAMProxy, and null until the service is found.
     */
    private IWhetstoneActivityManager mWSProxy = null;
    private AppRuleChecker mSensorsAppRuleChecker;
    private PowerKeeperInterface.AppRuleChangedCallback mAppRuleChangedCallback;//initialise in onEnable

    /**
     * The enabled check under mLock drops rule callbacks that arrive after onDisable.
     */
    private PowerKeeperInterface.IAppRuleChangedListener mAppRuleChangedListener =
            new PowerKeeperInterface.IAppRuleChangedListener() {

        @Override
        public void onAppRuleChange(final int uid, final int rule) {
            synchronized (mLock) {
                if (!isEnabled) {
                    Log.v(TAG, "still disabled");
                    return;
                }
                updateRuleForUidLocked(uid, rule);
            }
        }
    };

    public SensorController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);
    }

    @Override
    protected void onEnable(){
        synchronized (mRulesLock) {
            Log.v(TAG, "SensorController enable ");
            mUidState.clear();
            mSensorsAppRuleChecker = mPowerKeeperManager.getSensorAppRuleChecker();

            final int[] uids = getAllUids();
            for (int i = 0; i < uids.length; i++) {
                // record the sensor policy of current app.
                mUidState.put(uids[i], getUidState(uids[i]));
            }
            // A single checker serves every case here, so the callback is created once per enable
            // cycle and replaced only after onDisable clears it.
            mAppRuleChangedCallback = new PowerKeeperInterface.AppRuleChangedCallback(
                    mHandler, mAppRuleChangedListener);
            mSensorsAppRuleChecker.registerAppRuleChangeListener(mAppRuleChangedCallback);
            SparseIntArray rule = getUidsRule(uids);
            for (int i = 0; i < rule.size(); i++) {
                updateRuleForUidLocked(rule.keyAt(i), rule.valueAt(i));
            }
            mSensorControlFlg = true;
        }
    }

    @Override
    protected void onDisable() {
        synchronized (mRulesLock) {
            Log.v(TAG, "SensorController onDisable ");
            // size() is re-read on each pass. Setting a uid to true keeps its key, so each tracked
            // uid is visited once.
            for (int i = 0; i < mUidState.size(); i++) {
                setUidState(mUidState.keyAt(i), true);
            }
            mUidState.clear();
            mSensorsAppRuleChecker.unregisterAppRuleChangeListener(mAppRuleChangedCallback);
            mAppRuleChangedCallback.clearStatus();
            mAppRuleChangedCallback = null;
            mSensorsAppRuleChecker = null;
            mSensorControlFlg = false;
        }
    }

    @Override
    protected void onSetUidPolicy(int uid, int policy) {
        // Only POLICY_CONTROL_BY_RULE_CHECKER returns the uid to checker control, and its current
        // rule is fetched and applied at once.
        if (policy == POLICY_CONTROL_BY_RULE_CHECKER) {
            final int rule = getUidRule(uid);
            updateRuleForUidLocked(uid, rule);
        }
    }

    @Override
    protected void onSetUidStateManually(int uid, boolean state) {
        setUidState(uid, state);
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

    private void updateForUidRemovedLocked(int userId,int uid){
        if (DEBUG) {
            Log.v(TAG, "updateForUidRemovedLocked, userId=" + userId+", uid="+uid);
        }
        mUidState.delete(uid);
    }

    /**
     * Matching uids are collected first because deleting while walking by index would shift later
     * keys. Only the cache is pruned, and the service flag is left as it is.
     */
    private void updateForUserRemovedLocked(int userId){
        if (DEBUG) {
            Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        }
        SparseBooleanArray tmp = new SparseBooleanArray();
        final int tmpSize = mUidState.size();
        for (int i = 0; i < tmpSize; i++) {
            if (UserHandle.getUserId(mUidState.keyAt(i)) == userId) {
                tmp.put(mUidState.keyAt(i), true);
            }
        }
        for (int i = 0; i < tmp.size(); i++) {
            updateForUidRemovedLocked(userId,tmp.keyAt(i));
        }
    }

    /**
     * A missing mUidPoliy entry defaults to POLICY_CONTROL_BY_RULE_CHECKER, so uids never given a
     * policy follow the checker. RULE_RESTRICT_APP gives false and every other rule gives true.
     */
    final void updateRuleForUidLocked(int uid, int rule) {
        if (mUidPoliy.get(uid, POLICY_CONTROL_BY_RULE_CHECKER) == POLICY_CONTROL_BY_RULE_CHECKER) {
            setUidState(uid, rule != AppRuleChecker.RULE_RESTRICT_APP ? true : false);
        }
    }

    private int getUidRule(int uid) {
        // mapping to AppRule
        return mSensorsAppRuleChecker.getAppRule(uid);
    }

    private SparseIntArray getUidsRule(int[] uids) {
        // mapping to AppsRule
        return mSensorsAppRuleChecker.getAppsRule(uids);
    }

    /**
     * A uid not yet seen is seeded from the service first. The cache is then set before the remote
     * call, which may put the old value back when the service is absent.
     */
    private void setUidState(int uid, boolean state) {
        if (mUidState.indexOfKey(uid) < 0) {
            mUidState.put(uid, getUidState(uid));
        }

        if (state != mUidState.get(uid)) {
            mUidState.put(uid, state);
            if (DEBUG) {
                Log.d(TAG, "setUidState, uid = " + uid + " allow = " + state);
            }
            setAppSensorsControlPolicy(uid, state);
        }
    }

    /**
     * A thrown exception yields false. A missing service yields true instead, from
     * getAppSensorsControlPolicy.
     */
    private boolean getUidState(int uid) {
        boolean ret = false;
        try {
            ret = getAppSensorsControlPolicy(uid);
        } catch (Exception ex) {
            Log.e(TAG, "getUidState", ex);
        }
        return ret;
    }

    // Initialize WS service
    public boolean checkWhetstoneAMProxy (boolean forceRefresh) {
        // Looks the service up only when no proxy is cached or a refresh is forced. It returns
        // whether a proxy is now held, so a failed lookup is retried on the next call.
        if ((null == mWSProxy) || (forceRefresh)) {
            mWSProxy = IWhetstoneActivityManager.Stub.asInterface(
                    ServiceManager.getService("whetstone.activity"));
            return (null == mWSProxy) ? false : (true);
        } else {
            return true;
        }
    }

    private void setAppSensorsControlPolicy(int uid, boolean policy) {
        // Also entered from onEnable and onDisable while they already hold mRulesLock, which works
        // because Java monitors are reentrant.
        synchronized (mRulesLock) {
            // When the service is unavailable the call is skipped, and the value recorded by
            // setUidState is set back to the previous one.
            if (true == checkWhetstoneAMProxy(false)) {
                try {
                    mWSProxy.getPowerKeeperPolicy().setSensorControlPolicy(uid, policy);
                } catch (RemoteException e) {
                    Log.e(TAG, "IWhetstoneActivityManager work abnormal");
                }
            } else {
                mUidState.put(uid, !policy);
            }
        }
    }

    private boolean getAppSensorsControlPolicy(int uid) {
        // Starts at true, so a missing service or a failed call reads as not restricted.
        boolean result = true;
        synchronized (mRulesLock) {
            if (true == checkWhetstoneAMProxy(false)) {
                try {
                    result = mWSProxy.getPowerKeeperPolicy().getSensorControlPolicy(uid);
                } catch (RemoteException e) {
                    Log.e(TAG, "IWhetstoneActivityManager work abnormal");
                }
            }
            return result;
        }
    }

    /**
     * Prints under mRulesLock so that the cache cannot change partway through the listing.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        final IndentingPrintWriter ipw = new IndentingPrintWriter(pw, "  ");
        synchronized (mRulesLock) {
            ipw.println("#######dump##SensorController#######");
            ipw.println("mSensorControlFlg = " + mSensorControlFlg);
            ipw.println("mSensorControlPolicy: ");
            for (int i = 0; i < mUidState.size(); i++) {
                ipw.println("uid = " + mUidState.keyAt(i) + " policy = "
                        + mUidState.valueAt(i));
            }
            ipw.println("end#######dump##SensorController#######end");
        }
    }
}
