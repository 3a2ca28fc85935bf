/*
 * Applies the RT mode section of a cloud profile. updateResult pulls the perf_shielder_RTMODE
 * string from the top-level profile. parseResult parses it, writes the enable flag, package white
 * and black lists and high-level device list to Settings.System for the current user, then stores
 * upid under the module name.
 */
package com.miui.powerkeeper.perfshielder;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RTCloudConfig extends PerfCloudConfig{

    /**
     * One module key; parseResult ignores any other module value.
     */
    private static List<String> moudleName = new ArrayList<String>();
    static {
        moudleName.add("perf_shielder_RTMODE");
    }

    /**
     * Shares its tag with the updater, so these log lines appear under the updater's tag.
     */
    private String TAG = "PerfShielderCloudUpdate";

    public RTCloudConfig(String bucketName) {
        super(bucketName);
    }

    public void parseResult(Context mContext, String profile, String module,  String upid) {
        if(module.equals(moudleName.get(0))) {
            try {
                JSONObject json = new JSONObject(profile);

                // Each optString falls back to its default, so a section with no fields still
                // overwrites all four settings.
                String enable = json.optString(PerfShielderConstants.RT_ENABLE, PerfShielderConstants.RT_ENABLE_DEFAULT);
                Settings.System.putStringForUser(mContext.getContentResolver(), PerfShielderConstants.RT_ENABLE, enable, UserHandle.USER_CURRENT);

                String white =  json.optString(PerfShielderConstants.RT_PKG_WHITE_LIST, PerfShielderConstants.RT_PKG_WHITE_LIST_DEFAULT);
                Settings.System.putStringForUser(mContext.getContentResolver(), PerfShielderConstants.RT_PKG_WHITE_LIST, white, UserHandle.USER_CURRENT);

                String black =  json.optString(PerfShielderConstants.RT_PKG_BLACK_LIST, PerfShielderConstants.RT_PKG_BLACK_LIST_DEFAULT);
                Settings.System.putStringForUser(mContext.getContentResolver(), PerfShielderConstants.RT_PKG_BLACK_LIST, black, UserHandle.USER_CURRENT);

                String device =  json.optString(PerfShielderConstants.RT_HIGHLEVEL_DEVICE_LIST, PerfShielderConstants.RT_HIGHLEVEL_DEVICE_LIST_DEFAULT);
                Settings.System.putStringForUser(mContext.getContentResolver(), PerfShielderConstants.RT_HIGHLEVEL_DEVICE_LIST, device, UserHandle.USER_CURRENT);

                // If the section fails to parse, the catch is reached before any write, so the
                // settings and upid keep their old values.
                Settings.System.putStringForUser(mContext.getContentResolver(), moudleName.get(0), upid, UserHandle.USER_CURRENT);
            } catch (Exception e) {
                Log.d(TAG, "RTMODE updateConfig " + e.getMessage());
            }
        }
    }

    public void updateResult(Context context, String upid, String profile) {
        if (profile != null) {
            try {
                for(String module : moudleName) {
                    // The whole profile is reparsed per module; a missing key gives an empty
                    // string that parseResult fails to parse and logs.
                    String moduleConfig = (new JSONObject(profile)).optString(module);
                    if(moduleConfig != null) {
                        parseResult(context, moduleConfig,module, upid);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "updateConfig" + e.getMessage());
            }
        }
    }
}
