// Stand-in for the vendor whetstone service's power keeper policy end (IPowerKeeperPolicy): keeps every policy it is handed.
package com.miui.whetstone.server;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.ArraySet;

import com.miui.whetstone.AlarmPolicy;
import com.miui.whetstone.BroadcastPolicy;
import com.miui.whetstone.IPowerKeeperPolicy;

/**
 * Each setter stores what it is given, and the getters read it back; a uid never set reads the
 * service's default (broadcasts not blocked, sensors allowed). Public fields let a test read them.
 */
public class PowerKeeperPolicyService extends IPowerKeeperPolicy.Stub {
    public IBinder mPowerKeeperBinder;
    /** "uid:tag" of each wakelock now blocked. */
    public final ArraySet<String> mBlockedWakelocks = new ArraySet<>();
    public boolean mLeScanFeature;
    public Bundle mLeScanParam;
    /** The alarm policy per uid (-10: the default restricted alarm types). */
    public final ArrayMap<Integer, AlarmPolicy> mAlarmPolicies = new ArrayMap<>();
    public BroadcastPolicy[] mBroadcastPolicies;
    public final ArrayMap<Integer, Boolean> mBroadcastControlStats = new ArrayMap<>();
    public final ArrayMap<Integer, Intent> mPushAlarmProperties = new ArrayMap<>();
    public final ArrayMap<Integer, Intent> mPushAlarmLeaders = new ArrayMap<>();
    public final ArrayMap<Integer, Boolean> mBGIdleStatus = new ArrayMap<>();
    public boolean mBGIdleFeatureEnable;
    public final ArrayMap<Integer, Integer> mBGIdleLevels = new ArrayMap<>();
    public final ArrayMap<Integer, Boolean> mSensorControlPolicies = new ArrayMap<>();
    public String mCloudDimConfig;
    public String[] mBacklightApps;
    public boolean mBacklightEnable;
    public final ArrayMap<Integer, String> mParams = new ArrayMap<>();

    @Override
    public synchronized void offerPowerKeeperIBinder(IBinder binder) {
        mPowerKeeperBinder = binder;
    }

    @Override
    public synchronized void updateWakelockBlockedUid(int uid, String tag, boolean isBlocked) {
        if (isBlocked) {
            mBlockedWakelocks.add(uid + ":" + tag);
        } else {
            mBlockedWakelocks.remove(uid + ":" + tag);
        }
    }

    @Override
    public synchronized void setLeScanFeature(boolean enable) {
        mLeScanFeature = enable;
    }

    @Override
    public synchronized void setLeScanParam(Bundle param) {
        mLeScanParam = param;
    }

    @Override
    public synchronized void setAlarmPolicy(AlarmPolicy[] policies, boolean isReset) {
        // A reset replaces every policy; otherwise each uid's policy is replaced on its own.
        if (isReset) {
            mAlarmPolicies.clear();
        }
        if (policies != null) {
            for (AlarmPolicy policy : policies) {
                mAlarmPolicies.put(policy.mUid, policy);
            }
        }
    }

    @Override
    public synchronized void setBroadcastPolicy(BroadcastPolicy[] policies, boolean isReset) {
        mBroadcastPolicies = policies;
    }

    @Override
    public synchronized void setAppBroadcastControlStat(int uid, boolean stat) {
        mBroadcastControlStats.put(uid, stat);
    }

    @Override
    public synchronized boolean getAppBroadcastControlStat(int uid) {
        Boolean stat = mBroadcastControlStats.get(uid);
        return stat != null && stat;
    }

    @Override
    public synchronized void setAppPushAlarmProperty(int uid, Intent intent, boolean status) {
        if (status) {
            mPushAlarmProperties.put(uid, intent);
        } else {
            mPushAlarmProperties.remove(uid);
        }
    }

    @Override
    public synchronized void setAppPushAlarmLeader(int uid, Intent intent) {
        mPushAlarmLeaders.put(uid, intent);
    }

    @Override
    public synchronized void setAppBGIdleStatus(int uid, boolean enable) {
        mBGIdleStatus.put(uid, enable);
    }

    @Override
    public synchronized void setAppBGIdleFeatureEnable(boolean enable) {
        mBGIdleFeatureEnable = enable;
    }

    @Override
    public synchronized void setAppBGIdleLevel(int uid, int level) {
        mBGIdleLevels.put(uid, level);
    }

    @Override
    public synchronized void setSensorControlPolicy(int uid, boolean policy) {
        mSensorControlPolicies.put(uid, policy);
    }

    @Override
    public synchronized boolean getSensorControlPolicy(int uid) {
        Boolean policy = mSensorControlPolicies.get(uid);
        return policy == null || policy;
    }

    @Override
    public synchronized void notifyCloudDimChanged(String config) {
        mCloudDimConfig = config;
    }

    @Override
    public synchronized void setBacklightParam(String[] apps) {
        mBacklightApps = apps;
    }

    @Override
    public synchronized void isBacklightEnable(boolean enable) {
        mBacklightEnable = enable;
    }

    @Override
    public synchronized void setParam(int mode, String config, Bundle extras) {
        mParams.put(mode, config);
    }
}
