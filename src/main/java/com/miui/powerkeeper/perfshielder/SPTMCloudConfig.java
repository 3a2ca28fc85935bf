/*
 * Applies the SPTM section of a cloud profile. updateResult extracts the perf_shielder_SPTM string
 * from the top-level profile and passes it to parseResult. parseResult parses it, writes the
 * enable flag, animation flag and preload value to Settings.System for the current user, and then
 * records upid under the module name.
 */
package com.miui.powerkeeper.perfshielder;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SPTMCloudConfig extends PerfCloudConfig{
    /**
     * Single module key checked by parseResult; calls with other module names do nothing.
     */
    private static List<String> moudleName = new ArrayList<String>();
    static {
        moudleName.add("perf_shielder_SPTM");
    }

    /**
     * Same tag as the updater, so these logs mix with its output.
     */
    private String TAG = "PerfShielderCloudUpdate";

    public SPTMCloudConfig(String bucketName) {
        super(bucketName);
    }

    public void parseResult(Context mContext, String profile, String module,  String upid) {
        if(module.equals(moudleName.get(0))) {
            try {
                JSONObject json = new JSONObject(profile);

                // Absent fields fall back to "true", "true" and "0", so every call rewrites all
                // three settings.
                String enable = json.optString(PerfShielderConstants.SPTM_ENABLE, PerfShielderConstants.SPTM_ENABLE_DEFAULT);
                Settings.System.putStringForUser(mContext.getContentResolver(), PerfShielderConstants.SPTM_ENABLE, enable, UserHandle.USER_CURRENT);
                String animation = json.optString(PerfShielderConstants.SPTM_ANIMATION_ENABLE, PerfShielderConstants.SPTM_ANIMATION_DEFAULT);
                Settings.System.putStringForUser(mContext.getContentResolver(), PerfShielderConstants.SPTM_ANIMATION_ENABLE, animation, UserHandle.USER_CURRENT);
                String preload= json.optString(PerfShielderConstants.SPTM_PRELOAD, PerfShielderConstants.SPTM_PRELOAD_DEFAULT);
                Settings.System.putStringForUser(mContext.getContentResolver(), PerfShielderConstants.SPTM_PRELOAD, preload, UserHandle.USER_CURRENT);

                // Reached only when the section parsed, since a parse failure jumps to the catch
                // before any write.
                Settings.System.putStringForUser(mContext.getContentResolver(), moudleName.get(0), upid, UserHandle.USER_CURRENT);
            } catch (Exception e) {
                Log.d(TAG, "SPTM updateConfig " + e.getMessage());
            }
        }
    }

    public void updateResult(Context context, String upid, String profile) {
        if (profile != null) {
            try {
                for(String module : moudleName) {
                    // A missing section gives an empty string, which then fails to parse in
                    // parseResult and is only logged.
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
}
