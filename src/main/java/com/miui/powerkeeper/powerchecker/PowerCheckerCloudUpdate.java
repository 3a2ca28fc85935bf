/*
 * Refreshes the abnormal-consumption config file from the cloud in two requests. It first fetches
 * a hash of the device type's remote data and compares it with the hash saved after the last
 * successful update. Only when they differ does it fetch the full content, write it to a file in
 * the app's files directory and save the new hash. It returns true only when new data was written.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.powerkeeper.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerCheckerCloudUpdate {
    private static String TAG = "PowerCheckerCloudUpdate";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Stored in SharedPrefUtil. It is updated only after the file is written, so it always names
     * data that actually reached disk.
     */
    private static final String KEY_ABNORMAL_CONSUME_LAST_DATA_MD5 = "key_abnormal_consume_last_data_md5";

    public static boolean startCloudUpdate(final Context context){
        boolean isUpdateSucceed = false;
        //query md5 for cloud data
        String cloudDataMD5;
        // The hash URL is the content URL plus "/md5". Both URLs include the device type, so each
        // type checks and fetches its own data.
        String queryMD5Url = Constants.CLOUD_ABNORMAL_CONSUME_CONTENT_URL + Device.getInstance().getType(context) + "/md5";
        String response = HttpUtils.httpGet(queryMD5Url, "YOUR_APP_KEY");
        if (response == null || response.isEmpty()) {
            Log.d(TAG, "get no data for md5 : " + queryMD5Url);
        } else {
            try {
                JSONObject jSONObject = new JSONObject(response);
                // getString throws JSONException when "data" is missing. That is caught below and
                // the method returns false.
                cloudDataMD5 = jSONObject.getString("data");
                SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance(context);
                String lastDataMD5 = sharedPrefUtil.getStringValue(KEY_ABNORMAL_CONSUME_LAST_DATA_MD5, "");
                // The comparison ignores case, so a hash that differs only in letter case does not
                // trigger a refetch.
                if(lastDataMD5.equalsIgnoreCase(cloudDataMD5)){
                    Log.i(TAG, "No need to get remote data: "+cloudDataMD5);
                }else{
                    //Fetch config data from cloud
                    String queryConfigUrl = Constants.CLOUD_ABNORMAL_CONSUME_CONTENT_URL + Device.getInstance().getType(context);
                    String resp = HttpUtils.httpGet(queryConfigUrl, "YOUR_APP_KEY");
                    if (resp == null || resp.isEmpty()) {
                        Log.d(TAG, "get no data for content : " + queryConfigUrl);
                    } else {
                        if (DEBUG) {
                            Log.i(TAG, "Receive remote data succeed = " + resp);
                        }
                        // The path is rebuilt from getFilesDir on each call. Each successful
                        // update writes to the same file name.
                        String filePath = context.getFilesDir().getAbsolutePath() + "/abnormal_consume.config";
                        // The hash is saved only if parsing and writing succeed. After a failed
                        // write, the next call sees a mismatch and fetches the full content again.
                        if(Utils.parseRemoteResultToFile(context, filePath, resp)){
                            sharedPrefUtil.setStringValue(KEY_ABNORMAL_CONSUME_LAST_DATA_MD5, cloudDataMD5);
                            isUpdateSucceed = true;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "startCloudUpdate", e);
            }catch (Exception e) {
                Log.e(TAG, "startCloudUpdate", e);
            }
        }
        return isUpdateSucceed;
    }

}
