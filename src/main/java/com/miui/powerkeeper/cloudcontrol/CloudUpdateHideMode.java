/*
 * Downloads and applies the cloud power-control config. startUpdate fetches JSON whose "data"
 * string holds a hash and a relative file location. When LocalUpdateUtils reports the local data
 * as older, it downloads that file to a temp file, checks its MD5 against the hash, parses it, and
 * records the hash and time. parseResult turns app_list and feature_list entries, plus a fixed set
 * of optional top-level global features, into ContentValues rows and hands each list to
 * LocalUpdateUtils. setTestFunc lets intent extras override the MD5 and content base URLs, and
 * dump prints the last update time.
 */
package com.miui.powerkeeper.cloudcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.FileUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.io.PrintWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudUpdateHideMode {

    public final static String TAG = CloudUpdateHideMode.class.getSimpleName();

    /**
     * Default base for the file download, used unless a key_content_url value has been stored.
     */
    static final String MIUI_FILE_SERVER = "http://download-server.example/download/";
    /**
     * Name of the temp file in the app files directory; each download writes to the same path.
     */
    static final String TEMP_FILE = "temp.config";

    /**
     * Only extras that are present overwrite a stored URL; absent ones leave the current value in
     * place.
     */
    public static void setTestFunc(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            //set md5 addr
            String url = bundle.getString("cloud_test_update_md5_addr");
            if (url != null) {
                Log.i(TAG, "Update md5Addr");
                LocalUpdateUtils.putURL(context, "key_md5_url", url);
            }
            //set content addr
            url = bundle.getString("cloud_test_update_content_addr");
            if (url != null) {
                Log.i(TAG, "Update contentAddr");
                LocalUpdateUtils.putURL(context, "key_content_url", url);
            }
        }
    }

    public static void startUpdate(Context context) {
        Log.i(TAG, "startUpdate");
        String url = LocalUpdateUtils.getURL(context,
                "key_md5_url",Constants.CLOUD_POWER_MD5_URL)
                + Device.getInstance().getType(context);
        String result = HttpUtils.httpGet(url, "YOUR_CLOUD_POWER_KEY");
        if (result == null || result.isEmpty()) {
            return;
        }

        try {
            JSONObject togglesJson = new JSONObject(result);
            String dataStr = togglesJson.getString("data");
            JSONObject dataJson = new JSONObject(dataStr);
            // "data" is a string holding JSON with "hash" and "exloc" fields; a missing field
            // throws into the catch below.
            String remoteDataMd5 = dataJson.getString("hash");

            if (LocalUpdateUtils.isLocalDataOld(context, remoteDataMd5)) {
                String remoteURL = dataJson.getString("exloc");
                // The download server is the one the test extra cloud_test_update_content_addr set.
                String fileUrl = LocalUpdateUtils.getURL(context, "key_content_url", MIUI_FILE_SERVER) + remoteURL;
                String filesDirPath = context.getFilesDir().getAbsolutePath();
                if (!FileUtil.downLoadFile(context, fileUrl,filesDirPath+"/"+TEMP_FILE)) {
                    Log.e(TAG, "download MIUI file error, url: " + fileUrl);
                } else {
                    String content = FileUtil.getFileString(filesDirPath + "/"+TEMP_FILE);
                    // The digest is taken before the temp file is deleted a few lines below.
                    String localDataMd5 = fileMd5(filesDirPath + "/" + TEMP_FILE);
                    // Empty or unreadable content returns early and leaves the temp file in place.
                    // Otherwise the file is removed before the hash check.
                    if (content == null || content.isEmpty()) {
                        return;
                    } else {
                        FileUtil.deleteFile(filesDirPath + "/" + TEMP_FILE);
                    }
                    // On a mismatch the content is discarded and the stored MD5 is left unchanged,
                    // so the next run tries again.
                    if (!remoteDataMd5.equalsIgnoreCase(localDataMd5)) {
                        Log.e(TAG, "Remote data hash mismatch, url: " + fileUrl);
                        return;
                    }

                    Log.i(TAG, "Receive remote data succeed");
                    boolean isParsed = CloudUpdateHideMode.parseRemoteResult(context, content);
                    //update time and md5
                    if (isParsed) {
                        LocalUpdateUtils.saveLastDataMD5(context, remoteDataMd5);
                        LocalUpdateUtils.saveLastUpdateTime(context);
                    }
                }
            } else {
                Log.i(TAG, "No need to get remote data: " + remoteDataMd5);
            }
        } catch (JSONException e) {
            Log.e(TAG, "startUpdate", e);
        } catch (Exception e) {
            Log.e(TAG, "startUpdate", e);
        }
    }

    /**
     * Hashes the file in 8 KB chunks and returns lowercase hex, two digits per byte, so 32
     * characters. I/O errors propagate to startUpdate's catch.
     */
    private static String fileMd5(String path) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Prints "None Cloud Update" when no update time has been recorded, otherwise that time.
     */
    public static void dump(Context context,
                            FileDescriptor fd, PrintWriter writer, String[] args) {
        IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");
        String lastTime = LocalUpdateUtils.getLastUpdateTime(context);
        if (lastTime == null) {
            pw.println("None Cloud Update");
        } else {
            pw.println("CloudUpdateTime is " + lastTime);
        }
    }

    /**
     * optString yields "" for a missing key, so absent or empty features add no row and return
     * false. Returns true for a non-empty value even when LocalUpdateUtils yields no row.
     */
    static boolean addOptGlobalFeature(
            Context context, List cloudFeatureList, JSONObject json, String featureName) {
        boolean runNPM = false;
        String featureValue = json.optString(featureName);
        Log.d(TAG, "key is " + featureName);
        Log.d(TAG, "featureValue is " + featureValue);
        if (!TextUtils.isEmpty(featureValue)) {
            ContentValues gFeatureValue = LocalUpdateUtils.getGlobalCloudFeatureContentValues(context, featureName, featureValue);
            if (gFeatureValue != null) {
                cloudFeatureList.add(gFeatureValue);
            }
            runNPM = true;
        }
        return runNPM;
    }

    static boolean parseLocalResult(Context context, String result) {
        return parseResult(context, result);
    }

    static boolean parseRemoteResult(Context context, String result) {
        return parseResult(context, result);
    }

    /**
     * Both app_list and feature_list must be present, or the parse throws before anything is
     * stored. App rules are stored before features are parsed, so a later failure leaves the new
     * app rules with the old features and returns false.
     */
    public static boolean parseResult(Context context, String result) {
        boolean isParseSucceed = false;
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray appList = jsonObject.getJSONArray("app_list");
            JSONArray featureList = jsonObject.getJSONArray("feature_list");
            List cloudAppList = Lists.newArrayList();

            for (int i = 0; i < appList.length(); i++) {
                // Entries whose parse or conversion yields null are skipped; the others are
                // collected.
                JSONObject json = appList.optJSONObject(i);
                PowerKeeperCloudControlApp app = PowerKeeperCloudControlApp.parseFromJson(json);
                if (app != null) {
                    ContentValues values = LocalUpdateUtils.getCloudAppContentValues(context, app);
                    if (values != null) {
                        cloudAppList.add(values);
                    }
                }
            }
            LocalUpdateUtils.setCloudAppRule(context, cloudAppList);
            cloudAppList.clear();

            List cloudFeatureList = Lists.newArrayList();
            for (int i = 0; i < featureList.length(); i++) {
                JSONObject json = featureList.optJSONObject(i);
                PowerKeeperCloudControlFeature feature = PowerKeeperCloudControlFeature.parseFromJson(json);
                if (feature != null) {
                    ContentValues values = LocalUpdateUtils.getCloudFeatureContentValues(context, feature);
                    if (values != null) {
                        cloudFeatureList.add(values);
                    }
                }
            }

            // Each optional top-level feature is appended to the feature rows only when its value
            // is non-empty.
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "hide_mode");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "idle_mode");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "light_idle_mode");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "miui_standby");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "no_core_system_apps");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "doze_whitelist_apps");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "level_ultimate_special_apps");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "music_apps");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "ble_scan_block");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "ble_scan_param");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "broadcast_alarm");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "frozen");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "hot_feedback");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "network_feedback");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "location_delay_hot");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "kill_delay_hot");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "appIdle");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "i_level");
            addOptGlobalFeature(context, cloudFeatureList, jsonObject, "i_delay");
            // Features are stored only after the global entries have been appended, so they are
            // written together in one call.
            LocalUpdateUtils.setCloudFeatureRule(context, cloudFeatureList);
            isParseSucceed = true;
        } catch (JSONException e) {
            Log.e(TAG, "parseResult", e);
        } catch (Exception e) {
            Log.e(TAG, "parseResult", e);
        }
        return isParseSucceed;
    }
}
