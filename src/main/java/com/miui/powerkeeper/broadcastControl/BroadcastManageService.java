/*
 * Refreshes broadcast-management rules from a cloud endpoint on the IntentService worker thread.
 * For a "cloud_update" intent it fetches a remote MD5 and compares it with the one stored through
 * BroadcastControl. Only when they differ does it download the content, pass it to
 * BroadcastCloudUpdate.parseRemoteResult and store the new MD5. A true result then makes
 * BroadcastControl reload its rules. Each URL is a stored or default base followed by the device
 * type.
 */
package com.miui.powerkeeper.broadcastControl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.BroadcastManageCloudInterface;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.utils.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastManageService extends IntentService {
    private static final String TAG = BroadcastManageService.class.getSimpleName();

    /**
     * Gates the extra log line written when the MD5 request returns nothing.
     */
    private final boolean DEBUG = Build.IS_DEBUGGABLE;

    public BroadcastManageService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String action = intent.getAction();

        // Only "cloud_update" is acted on; any other action does nothing.
        if (action.equals("cloud_update")) {
            boolean status = startCloudUpdate(BroadcastManageService.this);
            // Rules are reloaded only when new content was fetched and its MD5 saved, so an
            // unchanged or failed fetch keeps the current rules.
            if (status) {
                broadcastManageInit(BroadcastManageService.this);
            }
        }
    }

    private boolean startCloudUpdate(Context context) {
        boolean updatedCloudCfg = false;
        String contentUrl = null;
        // The base comes from the value stored under KEY_BC_MANAGE_MD5_URL, falling back to the
        // constant, with the device type appended.
        String md5Url = getString(context, BroadcastManageCloudInterface.KEY_BC_MANAGE_MD5_URL,
                Constants.CLOUD_BROADCAST_MANAGE_ALIG_MD5_URL)
                + Device.getInstance().getType(BroadcastManageService.this);

        String result = HttpUtils.httpGet(md5Url,
                "YOUR_BROADCAST_MANAGE_KEY");

        if (result == null || result.isEmpty()) {
            if (DEBUG) {
                Log.i(TAG, "startCloudUpdate result is " + result + " url = " + md5Url);
            }
            return false;
        }

        try {
            JSONObject resultJson = new JSONObject(result);
            // The MD5 response must be JSON with a "data" string. If that key is missing, a
            // JSONException is thrown, caught below, and false is returned.
            String remoteDataMd5 = resultJson.getString("data");
            String lastDataMD5 = getString(context, BroadcastManageCloudInterface.KEY_BC_MANAGE_LAST_DATA_MD5, "");
            // The comparison ignores case, so hex digests in upper or lower case still match.
            if (lastDataMD5.equalsIgnoreCase(remoteDataMd5)) {
                //no need get
                Log.i(TAG, "No need to get remote data: " + remoteDataMd5 + "local md5 = " + lastDataMD5);
                updatedCloudCfg = false;
            } else {
                contentUrl = getString(context, BroadcastManageCloudInterface.KEY_BC_MANAGE_CONTENT_URL,
                        Constants.CLOUD_BROADCAST_MANAGE_CONTENT_URL)
                        + Device.getInstance().getType(BroadcastManageService.this);
                String getResult = HttpUtils.httpGet(contentUrl, "YOUR_BROADCAST_MANAGE_KEY");
                if (getResult != null && !getResult.isEmpty()) {
                    // The MD5 is saved after this call returns normally. If the parse throws, the
                    // catch skips the save and the method returns false, so the next run downloads
                    // again.
                    BroadcastCloudUpdate.parseRemoteResult(context, getResult);
                    saveString(context, BroadcastManageCloudInterface.KEY_BC_MANAGE_LAST_DATA_MD5, remoteDataMd5);
                    updatedCloudCfg = true;
                } else {
                    updatedCloudCfg = false;
                    Log.i(TAG, "get remote data failed  url = " + contentUrl + " result = " + getResult);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "startCloudUpdate", e);
        } catch (Exception e) {
            Log.e(TAG, "startCloudUpdate", e);
        }

        return updatedCloudCfg;
    }

    public void broadcastManageInit(Context context) {
        BroadcastControl instance = BroadcastControl.getInstance(context);
        instance.initBroadcastManageRule();
    }

    /**
     * Both storage helpers delegate to the BroadcastControl singleton, so the URL overrides and
     * the last MD5 live in its store.
     */
    private String getString(Context context, String key, String defaultValue) {
        BroadcastControl instance = BroadcastControl.getInstance(context);
        return instance.getString(context, key, defaultValue);
    }

    private void saveString(Context context, String key, String value) {
        BroadcastControl instance = BroadcastControl.getInstance(context);
        instance.saveString(context, key, value);
    }
}
