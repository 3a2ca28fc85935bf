/*
 * Pulls cloud profiles for each registered bucket and hands any hit to that bucket's handler.
 * startCloudUpdate walks the static list in insertion order and builds one GET URL per bucket that
 * differs only in bucketName. It reads msgCode from the JSON reply, and only code 200 yields the
 * upid and profile that go to the bucket's updateResult. Empty replies, other codes and parse
 * failures skip just that bucket, so one bad bucket does not stop the rest.
 */
package com.miui.powerkeeper.perfshielder;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.PowerLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfshielderCloudUpdate {

    public static final String TAG = "PerfShielderCloudUpdate";

    /**
     * Filled once at class load; this order is the order buckets are queried, and a new bucket
     * needs its config added here.
     */
    private static List<PerfCloudConfig> perfCloudList = new ArrayList<PerfCloudConfig>();
    static {
        perfCloudList.add(new SPTMCloudConfig(PerfShielderConstants.SPTM_BUCKET_NAME));
        perfCloudList.add(new RTCloudConfig(PerfShielderConstants.RT_BUCKET_NAME));
        perfCloudList.add(new SFCloudConfig(PerfShielderConstants.SF_BUCKET_NAME));
        perfCloudList.add(new ProcessCloudConfig(PerfShielderConstants.PROC_BUCKET_NAME));
    }

    public static void startCloudUpdate(Context context, boolean force) {
        for (PerfCloudConfig loudConfig : perfCloudList) {
            // The URL is rebuilt on each pass, so uuid, upid and device type are fetched again per
            // bucket; regionName stays fixed while bucketName varies.
            String url = LocalUpdateUtils.getURL(context, "key_md5_url", Constants.CLOUD_NEW_SERVER)
                    + "uuid=" + LocalUpdateUtils.getUUID(context)
                    + "&" + "upid=" + LocalUpdateUtils.getUPID(context, "perf_shielder_upid", force) + "&"
                    + "regionName=perf_shielder&bucketName=" + loudConfig.mBucketName + "&"
                    + "typeReg=" + Device.getInstance().getType(context);
            String result = HttpUtils.httpGet(url, Constants.CLOUD_PERF_SHIELDER_SID);
            if (PowerLog.V) {
                PowerLog.v(TAG, "result:" + result);
            }
            if (result == null || result.isEmpty()) {
                Log.d(TAG, loudConfig.mBucketName + " startUpdate result is empty");
                continue;
            }
            try {
                JSONObject json = new JSONObject(result);
                // getInt throws if msgCode is missing or not numeric, which lands in the
                // JSONException catch below.
                int retCode = json.getInt("msgCode");
                String desc;
                switch (retCode) {
                    case 200:
                        desc = "hit profile";
                        break;
                    case 201:
                        desc = "none profile match the type";
                        break;
                    case 202:
                        desc = "gray test, not hit";
                        break;
                    case 203:
                        desc = "no update profile";
                        break;
                    default:
                        desc = "unknown";
                        break;
                }
                Log.d(TAG, desc);
                // 200=hit profile
                if (retCode != 200) {
                    Log.i(TAG, loudConfig.mBucketName + " no new clould configuration, returnCode = " + retCode);
                    continue;
                }
                // getString throws when upid or profile is absent, so a 200 reply without them is
                // logged and skipped.
                String upid = json.getString("upid");
                String profile = json.getString("profile");
                loudConfig.updateResult(context, upid, profile);
                } catch (JSONException e) {
                    Log.e(TAG, "updateConfig" + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "updateConfig" + e.getMessage());
                }
        }
    }
}
