/*
 * Adapts one named feature to the app-rule check interface. Constructing it registers the feature
 * with the shared state-machine config under the given inactive state. Every interface call then
 * forwards to the hide-mode state machine fetched from the manager, using the feature name as the
 * key. The registration is silently skipped when the state name is not in the config's state list,
 * yet the wrapper still forwards calls under that name.
 */
package com.miui.powerkeeper.appcontrol;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;

public class HideModeStateMachineWrapper implements PowerKeeperInterface.IAppRuleCheckInterface {
    protected static final boolean DEBUG = Build.IS_DEBUGGABLE;
    protected String TAG = HideModeStateMachineWrapper.class.getSimpleName();

    protected Context mContext;
    protected PowerKeeperManager mPowerKeeperManager;
    protected String mName;

    public HideModeStateMachineWrapper(Context context, PowerKeeperManager manager, String feature, String stateName, Bundle option) {
        mContext = context;
        mPowerKeeperManager = manager;
        mName = feature;
        HideModeStateMachineConfig config = HideModeStateMachineConfig.getInstance();
        config.addFeature(stateName, feature, option);
    }

    @Override
    public void disable() {
        // The state machine is fetched from the manager on every call instead of being stored at
        // construction.
        mPowerKeeperManager.getHideModeStateMachine().setFeatureEnable(mName, false);
    }

    @Override
    public void enable() {
        mPowerKeeperManager.getHideModeStateMachine().setFeatureEnable(mName, true);
    }

    @Override
    public int getAppRule(int uid) {
        return mPowerKeeperManager.getHideModeStateMachine().getUidRule(mName, uid);

    }

    @Override
    public Bundle getUidPolicy(int uid) {
        // Always null: this wrapper accepts per-uid policies through setUidPolicy but offers no
        // way to read them back.
        return null;
    }

    @Override
    public SparseIntArray getAppsRule(int[] uids) {
        return mPowerKeeperManager.getHideModeStateMachine().getUidsRule(mName, uids);

    }

    @Override
    public void registerAppRuleChangeListener(PowerKeeperInterface.AppRuleChangedCallback callback) {
        mPowerKeeperManager.getHideModeStateMachine().registerAppRuleChangeListener(mName, callback);
    }

    @Override
    public void setUidPolicy(int uid, Bundle policy) {
        mPowerKeeperManager.getHideModeStateMachine().setUidPolicy(mName, uid, policy);
    }

    @Override
    public void unregisterAppRuleChangeListener(PowerKeeperInterface.AppRuleChangedCallback callback) {
        mPowerKeeperManager.getHideModeStateMachine().unregisterAppRuleChangeListener(mName, callback);
    }
}
