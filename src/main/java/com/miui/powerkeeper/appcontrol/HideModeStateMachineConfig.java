/*
 * Keeps one shared registry of ordered inactive-state names, and records which state each feature
 * is bound to along with that feature's option bundle. The constructor seeds the four inactive
 * levels in order, and addState splices further names into that order. addFeature accepts a
 * feature only when its state is already in the list. Callers reach the registry through
 * getInstance, and the getters hand out the live list and maps rather than copies.
 */
package com.miui.powerkeeper.appcontrol;

import android.os.Bundle;

import com.google.android.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HideModeStateMachineConfig {
    public static final String KEY_DELAY_MINUTE = "DELAY_MINUTE";
    public static final String KEY_HOT_POLICY = "HOT_POLICY";
    public static final String KEY_HOT_DELAY_MINUTE = "HOT_DELAY_MINUTE";
    public static final String KEY_POLICY = "POLICY";
    public static final String KEY_REGARD_PRETASK = "REGARD_PRETASK";
    public static final String KEY_REGARD_FOREGROUND_SERVICE = "REGARD_FOREGROUND_SERVICE";
    public static final String KEY_REGARD_BACKGROUND = "REGARD_BACKGROUND";

    public static final int RULE_ALLOW = 0;
    public static final int RULE_RESTRICT = 1;

    public static final int POLICY_CONTROL_ENABLE_ALWAYS = 0;
    public static final int POLICY_CONTROL_DISABLE_ALWAYS = 1;
    public static final int POLICY_CONTROL_WITH_DELAY = 2;
    public static final int POLICY_CONTROL_WITH_APP_ACTIVE = 3;

    public static final String STRATEGY_FROZEN = "frozen";
    public static final String STRATEGY_APPIDLE = "appIdle";
    public static final String STRATEGY_BKIDLE = "bkIdle";
    public static final String STRATEGY_SENSOR = "sensor";
    public static final String STRATEGY_LOCATION = "location";

    /**
     * These two names are not seeded into the state list by the constructor, so addFeature rejects
     * them unless addState has inserted them first.
     */
    static final String STATE_ACTIVE = "active";
    static final String STATE_INACTIVE_FINAL = "inactive_final";
    public static final String STATE_INACTIVE_LEVEL_1ST = "inactive_level_1st";
    public static final String STATE_INACTIVE_LEVEL_2ND = "inactive_level_2nd";
    public static final String STATE_INACTIVE_LEVEL_3RD = "inactive_level_3rd";
    public static final String STATE_INACTIVE_LEVEL_4TH = "inactive_level_4th";

    /**
     * Volatile so that the double-checked lazy creation in getInstance publishes a fully built
     * instance to threads that skip the lock.
     */
    private static volatile HideModeStateMachineConfig mConfig;

    private List<String> mStateList;
    private Map<String, String> mFeatureStateMap;
    private Map<String, FeatureConfig> mFeatureConfigMap;

    private HideModeStateMachineConfig() {
        mStateList = Lists.newArrayList();
        mFeatureStateMap = newHashMap();
        mFeatureConfigMap = newHashMap();

        // Each call inserts right after its predecessor, giving the order 1st, 2nd, 3rd, 4th.
        // Reordering these calls would fail silently, since a predecessor that is not yet present
        // makes addState return without adding.
        addState(null, STATE_INACTIVE_LEVEL_1ST);
        addState(STATE_INACTIVE_LEVEL_1ST, STATE_INACTIVE_LEVEL_2ND);
        addState(STATE_INACTIVE_LEVEL_2ND, STATE_INACTIVE_LEVEL_3RD);
        addState(STATE_INACTIVE_LEVEL_3RD, STATE_INACTIVE_LEVEL_4TH);
    }

    public static HideModeStateMachineConfig getInstance() {
        if (mConfig == null) {
            synchronized (HideModeStateMachineConfig.class) {
                if (mConfig == null) {
                    mConfig = new HideModeStateMachineConfig();
                }
            }
        }
        return mConfig;
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    /**
     * An unknown state drops the registration with no signal. Re-adding the same feature name
     * overwrites both its state binding and its config. The bundle is cloned, so later puts on the
     * caller's bundle do not reach the stored one, though the values inside are still shared.
     */
    public void addFeature(String inactiveState, String featureName, Bundle option) {
        if (!mStateList.contains(inactiveState)) {
            return;
        }
        if (option != null) {
            option = (Bundle) option.clone();
        }
        FeatureConfig feature = new FeatureConfig(featureName, option);
        mFeatureStateMap.put(featureName, inactiveState);
        mFeatureConfigMap.put(featureName, feature);
    }

    /**
     * A null previousState inserts at the head; otherwise currentState goes directly after the
     * first occurrence of previousState, and an unknown previousState is ignored. For example,
     * addState(STATE_INACTIVE_LEVEL_2ND, "x") on the seeded list yields 1st, 2nd, x, 3rd, 4th.
     * Duplicate names are not rejected.
     */
    public void addState(String previousState, String currentState) {
        List<String> stateList = mStateList;
        int index = 0;
        if (previousState == null) {
            stateList.add(index, currentState);
        } else {
            index = mStateList.indexOf(previousState);
            if (index < 0) {
                return;
            }
            stateList = mStateList;
            index += 1;
            stateList.add(index, currentState);
        }
    }

    public FeatureConfig getFeatureConfig(String feature) {
        return mFeatureConfigMap.get(feature);
    }

    public Map<String, FeatureConfig> getFeatureConfigMap() {
        return mFeatureConfigMap;
    }

    public Map<String, String> getFeatureStateMap() {
        return mFeatureStateMap;
    }

    public List<String> getStateList() {
        return mStateList;
    }

    /**
     * Pairs a feature name with its cloned option bundle; mEnabled starts false.
     */
    class FeatureConfig {
        boolean mEnabled;
        String mFeatureName;
        Bundle mFeatureOpt;

        FeatureConfig(String fName, Bundle opt) {
            mFeatureName = fName;
            mFeatureOpt = opt;
        }
    }
}
