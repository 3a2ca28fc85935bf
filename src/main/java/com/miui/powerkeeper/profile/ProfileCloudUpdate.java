/*
 * Downloads CPU and DFPS profile data from cloud endpoints and merges it into the local profile
 * file. A download is skipped when its checksum matches the last one merged. Each updater fetches
 * a checksum from a base URL plus the device type and compares it with the stored checksum. If
 * they differ, it fetches the content and merges it into the file, under the caller's lock when
 * one is given. It stores the new checksum only after a successful merge. URLs and checksums live
 * in the default SharedPreferences. startUpdate runs both updaters.
 */
package com.miui.powerkeeper.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCloudUpdate {
    private static final String TAG = ProfileCloudUpdate.class.getName();

    /**
     * A fixed absolute path; every merge writes to this file.
     */
    private static final String PROFILE_PATH = "/data/data/com.miui.powerkeeper/files/profile.conf";

    /**
     * Keys carry the class name as a suffix. The URL keys let a stored value replace the defaults
     * from Constants, and each last-MD5 key remembers the checksum of the last merged data for its
     * kind.
     */
    private static final String KEY_CPU_MD5_URL = "key_cpu_md5_url_" + TAG;
    private static final String KEY_CPU_CONTENT_URL = "key_cpu_content_url_" + TAG;
    private static final String KEY_CPU_LAST_DATA_MD5 = "key_cpu_last_data_md5_" + TAG;
    private static final String KEY_DFPS_MD5_URL = "key_dfps_md5_url_" + TAG;
    private static final String KEY_DFPS_CONTENT_URL = "key_dfps_content_url_" + TAG;
    private static final String KEY_DFPS_LAST_DATA_MD5 = "key_dfps_last_data_md5_" + TAG;

    public static boolean startUpdate(Context mContext, Object mLockObject) {
        // both updates always run
        boolean cpuUpdated = startUpdateCpu(mContext, mLockObject);
        boolean dfpsUpdated = startUpdateDfps(mContext, mLockObject);
        // True when at least one kind was merged; false when both were skipped or failed.
        return cpuUpdated || dfpsUpdated;
    }

    public static boolean startUpdateDfps(Context mContext, Object mLockObject) {
        boolean ret = false;
        Log.i(TAG, "startUpdateDfps");
        String cloudMD5Url = getString(mContext,
                KEY_DFPS_MD5_URL, Constants.CLOUD_DFPS_MD5_URL);
        // The device type is appended directly to the stored base with no separator.
        String mCloudUrl = cloudMD5Url + Device.getInstance().getType(mContext);
        String outString = HttpUtils.httpGet(mCloudUrl, "DFPS_CLOUD_KEY_PLACEHOLDER");
        // A null or empty response ends the update with false, and preferences stay untouched.
        if (outString == null || "".equals(outString)) {
            return ret;
        }
        try {
            JSONObject tmp = new JSONObject(outString);
            // The response must be a JSON object with a string "data" holding the checksum;
            // without it a JSONException is thrown, logged below, and false is returned.
            String remoteMd5 = tmp.getString("data");
            String lastDataMd5 = getString(mContext,
                    KEY_DFPS_LAST_DATA_MD5, "");
            // Compared without regard to case; a match means this content was already merged, so
            // nothing is downloaded.
            if (lastDataMd5.equalsIgnoreCase(remoteMd5)) {
                Log.i(TAG, "No need to get remote data: " + remoteMd5);
                return ret;
            }
            String cloudContentUrl = getString(mContext,
                    KEY_DFPS_CONTENT_URL, Constants.CLOUD_DFPS_CONTENT_URL);
            cloudContentUrl += Device.getInstance().getType(mContext);
            outString = HttpUtils.httpGet(cloudContentUrl, "DFPS_CLOUD_KEY_PLACEHOLDER");
            if (outString == null || "".equals(outString)) {
                return ret;
            }
            Log.i(TAG, "Receive remote data succeed");
            // With a lock, the merge runs only while holding it, so it waits for any other code
            // synchronized on the same object; with null the merge runs unguarded.
            if (mLockObject != null) {
                synchronized (mLockObject) {
                    ret = Utils.mergeRemoteResultToFile(mContext, PROFILE_PATH, outString);
                }
            } else {
                ret = Utils.mergeRemoteResultToFile(mContext, PROFILE_PATH, outString);
            }
            // The checksum is saved only after a successful merge, so a failed merge leaves the
            // old value and the next call downloads again.
            if (!ret) {
                return ret;
            }
            saveString(mContext, KEY_DFPS_LAST_DATA_MD5, remoteMd5);
        } catch (JSONException e) {
            Log.e(TAG, "startUpdateDfps", e);
        } catch (Exception e) {
            Log.e(TAG, "startUpdateDfps", e);
        }
        return ret;
    }

    /**
     * Follows the same steps as startUpdateDfps with the CPU keys and defaults, writing to the
     * same profile file under the same optional lock.
     */
    public static boolean startUpdateCpu(Context mContext, Object mLockObject) {
        boolean ret = false;
        Log.i(TAG, "startUpdateCpu");
        String cloudMD5Url = getString(mContext,
                KEY_CPU_MD5_URL, Constants.CLOUD_CPU_MD5_URL);
        String mCloudUrl = cloudMD5Url + Device.getInstance().getType(mContext);
        String outString = HttpUtils.httpGet(mCloudUrl, "CPU_CLOUD_KEY_PLACEHOLDER");
        if (outString == null || "".equals(outString)) {
            return ret;
        }
        try {
            JSONObject tmp = new JSONObject(outString);
            String remoteMd5 = tmp.getString("data");
            String lastDataMd5 = getString(mContext,
                    KEY_CPU_LAST_DATA_MD5, "");
            if (lastDataMd5.equalsIgnoreCase(remoteMd5)) {
                Log.i(TAG, "No need to get remote data: " + remoteMd5);
                return ret;
            }
            String cloudContentUrl = getString(mContext,
                    KEY_CPU_CONTENT_URL, Constants.CLOUD_CPU_CONTENT_URL);
            cloudContentUrl += Device.getInstance().getType(mContext);
            outString = HttpUtils.httpGet(cloudContentUrl, "CPU_CLOUD_KEY_PLACEHOLDER");
            if (outString == null || "".equals(outString)) {
                return ret;
            }
            Log.i(TAG, "Receive remote data succeed");
            if (mLockObject != null) {
                synchronized (mLockObject) {
                    ret = Utils.mergeRemoteResultToFile(mContext, PROFILE_PATH, outString);
                }
            } else {
                ret = Utils.mergeRemoteResultToFile(mContext, PROFILE_PATH, outString);
            }
            if (!ret) {
                return ret;
            }
            saveString(mContext, KEY_CPU_LAST_DATA_MD5, remoteMd5);
        } catch (JSONException e) {
            Log.e(TAG, "startUpdateCpu", e);
        } catch (Exception e) {
            Log.e(TAG, "startUpdateCpu", e);
        }
        return ret;
    }

    private static String getString(Context mContext, String key, String defaultString) {
        // Reads the context's default SharedPreferences, so these keys share one store with other
        // default preferences of the app.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, defaultString);
    }

    private static void saveString(Context mContext, String key, String value) {
        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        mEditor.putString(key, value);
        // commit() writes synchronously; its success result is ignored.
        mEditor.commit();
    }
}
