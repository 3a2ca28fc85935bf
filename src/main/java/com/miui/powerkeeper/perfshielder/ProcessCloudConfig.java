/*
 * Writes the process game list from a cloud profile into Settings.System for the current user.
 * updateResult looks up each module name's string in the top-level profile and passes it to
 * parseResult. parseResult parses that string as JSON, stores the game list, then records upid
 * under the module name.
 */
package com.miui.powerkeeper.perfshielder;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class ProcessCloudConfig extends PerfCloudConfig {

    private static final String TAG = "ProcessCloudConfig";

    /**
     * Holds the single module key; parseResult accepts only this first entry.
     */
    private static List<String> sMoudleName = new ArrayList<String>();
    static {
        sMoudleName.add("perf_shielder_Proc");
    }

    public ProcessCloudConfig(String bucketName) {
        super(bucketName);
    }

    private void parseJsonData(Context context, JSONObject json, String key, String defaultValue) {
        String value = json.optString(key, defaultValue);
        Settings.System.putStringForUser(context.getContentResolver(), key, value, UserHandle.USER_CURRENT);
    }

    public void parseResult(Context mContext, String profile, String module,  String upid) {
        if(module.equals(sMoudleName.get(0))) {
            try {
                JSONObject json = new JSONObject(profile);
                parseJsonData(mContext, json, PerfShielderConstants.PROC_GAME_LIST, PerfShielderConstants.PROC_GAME_LIST_DEFAULT);
                // The upid is written after the data, so a parse failure leaves the earlier upid
                // in place.
                Settings.System.putStringForUser(mContext.getContentResolver(), sMoudleName.get(0), upid, UserHandle.USER_CURRENT);
            } catch (Exception e) {
                Log.d(TAG, "Process updateConfig " + e.getMessage());
            }
        }
    }

    public void updateResult(Context context, String upid, String profile) {
        if (profile == null) return;
        try {
            for(String module : sMoudleName) {
                // optString returns an empty string for a missing module key, so parseResult then
                // fails to parse it and only logs.
                String moduleConfig = (new JSONObject(profile)).optString(module);
                if(moduleConfig != null) {
                    parseResult(context, moduleConfig, module, upid);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateConfig" + e.getMessage());
        }
    }
}
