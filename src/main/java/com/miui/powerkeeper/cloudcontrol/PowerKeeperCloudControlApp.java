package com.miui.powerkeeper.cloudcontrol;

import android.content.ContentValues;
import android.util.Log;

import com.miui.powerkeeper.provider.CloudAppConfigure;

import org.json.JSONObject;

/**
 * One entry of the hide-mode cloud app_list: "pkgName" and any of the cloudAppTable columns
 * (CloudAppConfigure.COLUMNS) under the same names. Columns it leaves out stay NULL.
 */
public class PowerKeeperCloudControlApp {
    private static final String TAG = PowerKeeperCloudControlApp.class.getSimpleName();

    final ContentValues values = new ContentValues();

    /**
     * Returns null for an entry without a package name.
     */
    public static PowerKeeperCloudControlApp parseFromJson(JSONObject json) {
        if (json == null || json.optString("pkgName").isEmpty()) {
            Log.w(TAG, "parseFromJson, no pkgName: " + json);
            return null;
        }
        PowerKeeperCloudControlApp app = new PowerKeeperCloudControlApp();
        app.values.put("pkgName", json.optString("pkgName"));
        for (String column : CloudAppConfigure.COLUMNS) {
            if (json.has(column) && !json.isNull(column)) {
                app.values.put(column, json.optString(column));
            }
        }
        return app;
    }
}
