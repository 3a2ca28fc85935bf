/*
 * Applies the perf_shielder_SF section of a cloud profile. updateResult extracts the section
 * string, and parseResult parses it and writes perf_sf_parameter to Settings.System for the
 * current user, using "1" when the field is absent. It then stores upid under the module name.
 */
package com.miui.powerkeeper.perfshielder;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SFCloudConfig extends PerfCloudConfig {

    private static final String TAG = "SFCloudConfig";

    /**
     * Single module key; parseResult does nothing for any other module.
     */
    private static List<String> sMoudleName = new ArrayList<String>();
    static {
        sMoudleName.add("perf_shielder_SF");
    }

    public SFCloudConfig(String bucketName) {
        super(bucketName);
    }

    public void parseResult(Context mContext, String profile, String module,  String upid) {
        if(module.equals(sMoudleName.get(0))) {
            try {
                JSONObject json = new JSONObject(profile);
                String parameter = json.optString(PerfShielderConstants.SF_PARAMETER, PerfShielderConstants.SF_PARAMETER_DEFAULT);
                Settings.System.putStringForUser(mContext.getContentResolver(), PerfShielderConstants.SF_PARAMETER, parameter, UserHandle.USER_CURRENT);
                // Written after the parameter, so the stored upid only advances once the section
                // has parsed.
                Settings.System.putStringForUser(mContext.getContentResolver(), module, upid, UserHandle.USER_CURRENT);
            } catch (Exception e) {
                Log.d(TAG, "ScrollFriction updateConfig " + e.getMessage());
            }
        }
    }

    public void updateResult(Context context, String upid, String profile) {
        // A null profile returns at once; a profile that is not JSON is caught below and logged.
        if (profile == null) return;
        try {
            for(String module : sMoudleName) {
                // A missing section yields an empty string, which parseResult fails to parse and
                // logs.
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
