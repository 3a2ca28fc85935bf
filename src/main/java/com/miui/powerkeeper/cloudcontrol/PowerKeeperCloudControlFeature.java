package com.miui.powerkeeper.cloudcontrol;

import android.util.Log;

import org.json.JSONObject;

/**
 * One entry of the hide-mode cloud feature_list: {"name": ..., "value": ...}, a default for
 * every app (GlobalFeatureTable).
 */
public class PowerKeeperCloudControlFeature {
    private static final String TAG = PowerKeeperCloudControlFeature.class.getSimpleName();

    String name;
    String value;

    /**
     * Returns null for an entry without a name.
     */
    public static PowerKeeperCloudControlFeature parseFromJson(JSONObject json) {
        if (json == null || json.optString("name").isEmpty()) {
            Log.w(TAG, "parseFromJson, no name: " + json);
            return null;
        }
        PowerKeeperCloudControlFeature feature = new PowerKeeperCloudControlFeature();
        feature.name = json.optString("name");
        feature.value = json.optString("value");
        return feature;
    }
}
