/*
 * Holds the log system's cloud-pushed settings: a feature switch, a log-type mask, a threshold and
 * a list of scenes. updateCloudConfigure reads the switch from SimpleSettings and two parameter
 * strings from CloudFunctionConfig under the same key. It parses the first string as a JSON object
 * and the second as a JSON array of scenes. The getters return whatever the last update left, so
 * the fields keep their initial values until that method has run.
 */
package com.miui.powerkeeper.logsystem.cloud;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.logsystem.config.LogType;
import com.miui.powerkeeper.logsystem.config.Scene;
import com.miui.powerkeeper.logsystem.utils.GsonUtils;
import com.miui.powerkeeper.logsystem.utils.LSUtils;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LSCloudConfigure {
    public static final String TAG = "LS-LSCloudConfigure";

    Context mContext;
    private boolean mEnabled = false;
    private int mLogType = LogType.LOG_TYPE_COMMON_STATIC;
    private float mThreshold = 1.0f;
    private ArrayList<Scene> mScenes = new ArrayList<>();

    public LSCloudConfigure(Context context) {
        mContext = context;
    }

    public int getLogType() {
        return mLogType;
    }

    /**
     * Returns the live list, which updateCloudConfigure clears and refills in place.
     */
    public ArrayList<Scene> getScenes() {
        return mScenes;
    }

    public float getThreshold() {
        return mThreshold;
    }

    /**
     * 系统功能开关
     * @return boolean
     */
    public boolean isFeatureEnabled() {
        return mEnabled;
    }

    /**
     * 更新logsystem云控参数
     */
    public void updateCloudConfigure() {
        mEnabled = SimpleSettings.Misc.getBoolean(mContext, "log_system_config", false);
        String param1 = CloudFunctionConfig.getFunctionParameters(mContext, "log_system_config", "");
        // An empty first parameter leaves the log type and threshold as they were.
        if (!LSUtils.isEmptyString(param1)) {
            try {
                JSONObject configJson = new JSONObject(param1);
                // The two reads are not atomic: if "logtype" parses but "threshold" is missing,
                // mLogType is already updated while mThreshold keeps its previous value.
                mLogType = configJson.getInt("logtype");
                mThreshold = (float) configJson.getDouble("threshold");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String param2 = CloudFunctionConfig.getFunctionParameters2(mContext, "log_system_config", "");
        if (!LSUtils.isEmptyString(param2)) {
            try {
                // The list is cleared before parsing, so an unparsable array leaves it empty, and
                // a failure at element i keeps only elements 0 to i-1.
                mScenes.clear();
                JSONArray json = new JSONArray(param2);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject lag = json.getJSONObject(i);
                    String jsonStr = lag.toString();
                    Scene bean = GsonUtils.GsonToBeanSafety(jsonStr, Scene.class);
                    mScenes.add(bean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both raw strings are logged even when one or both were empty and ignored.
        Log.d(TAG, "CloudData update: param1=" + param1 + ", param2 = " + param2);
    }
}
