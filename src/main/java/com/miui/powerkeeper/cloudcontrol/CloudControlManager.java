/*
 * Singleton that mirrors cloud configuration blocks into the Misc settings store and notifies
 * registered IUseCloud users whose tag equals the block that changed. The constructor first
 * replays the current data of each block through the same callbacks used for live changes, then
 * registers those callbacks with the CloudObserver. The FILE block instead names a thermal config
 * archive, which is downloaded and unzipped when its id differs from the stored one or the config
 * is not ready. Every access to the user map is synchronized on the map itself.
 */
package com.miui.powerkeeper.cloudcontrol;

import android.content.Context;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.ThermalStoreUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class CloudControlManager {

    private final Context mContext = PowerKeeperApplication.getAppContext();

    private final CloudObserver mObserver = CloudObserver.getInstance();

    private static final CloudControlManager sInstance = new CloudControlManager();

    public static CloudControlManager getInstance() {
        return sInstance;
    }

    /**
     * Maps each user to one model tag; registering the same user again replaces its tag.
     */
    private final Map<IUseCloud, Integer> mUsers = new HashMap<>();

    private final CloudObserver.CloudChangeCallback mScenarioCallback = cloudData -> {
        saveToMisc(cloudData);
        userUpdate(CloudConfigKeys.SCENARIO);
    };

    private final CloudObserver.CloudChangeCallback mThermalDfsDevicesCallback = cloudData -> {
        saveToMisc(cloudData);
        userUpdate(CloudConfigKeys.THERMAL_DFS_DEVICES);
    };

    /**
     * MISC data is only stored; no users are notified for it.
     */
    private final CloudObserver.CloudChangeCallback mMiscCallback = this::saveToMisc;

    private final CloudObserver.CloudChangeCallback mFileCallback = cloudData -> {
        if (cloudData == null) {
            return;
        }
        String localFileId = SimpleSettings.Misc.getString(
                mContext, "key_thermal_performance_last_update_fileid", "");

        String fileId = null;
        try {
            // A missing "exloc" key throws, is logged, and leaves fileId null so the callback
            // stops below.
            fileId = cloudData.getString("exloc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileId == null) {
            return;
        }
        // Download is skipped only when the config is ready and the ids match ignoring case, so a
        // missing config is fetched again even for the same id.
        if (ThermalStoreUtils.checkThermalConfigReady()
                && localFileId.equalsIgnoreCase(fileId)) {
            return;
        }

        // The download server is the one the test extra cloud_test_update_content_addr set.
        String remotePath = LocalUpdateUtils.getURL(mContext, "key_content_url",
                "https://downloads.example/download/") + fileId;
        String savePath = ThermalStoreUtils.getConfigFileSavePath(false);
        boolean isLoadFile = HttpUtils.loadFile(remotePath, savePath);
        // The id is stored only after a successful download, so a failed download is retried on
        // the next change or replay.
        if (isLoadFile) {
            SimpleSettings.Misc.putString(mContext,
                    "key_thermal_performance_last_update_fileid",
                    fileId);

            ThermalStoreUtils.unZipConfig(remotePath);

            userUpdate(CloudConfigKeys.FILE);
        }
    };

    private final CloudObserver.CloudChangeCallback mThermalCollectorCallback = cloudData -> {
        saveToMisc(cloudData);
        userUpdate(CloudConfigKeys.THERMAL_COLLECTOR);
    };

    /**
     * Each block is read and pushed through its callback, so stored settings and matching users
     * see current data, and the FILE check may start a download.
     */
    private void initCloudData() {
        mMiscCallback.onChanged(mObserver.getCloudData(CloudConfigKeys.MISC));
        mThermalDfsDevicesCallback.onChanged(mObserver.getCloudData(CloudConfigKeys.THERMAL_DFS_DEVICES));
        mThermalCollectorCallback.onChanged(mObserver.getCloudData(CloudConfigKeys.THERMAL_COLLECTOR));
        mScenarioCallback.onChanged(mObserver.getCloudData(CloudConfigKeys.SCENARIO));
        mFileCallback.onChanged(mObserver.getCloudData(CloudConfigKeys.FILE));
    }

    private void registerCallbacks() {
        mObserver.registerCallback(CloudConfigKeys.MISC, mMiscCallback);
        mObserver.registerCallback(CloudConfigKeys.THERMAL_COLLECTOR, mThermalCollectorCallback);
        mObserver.registerCallback(CloudConfigKeys.SCENARIO, mScenarioCallback);
        mObserver.registerCallback(CloudConfigKeys.FILE, mFileCallback);
        mObserver.registerCallback(CloudConfigKeys.THERMAL_DFS_DEVICES, mThermalDfsDevicesCallback);
    }

    /**
     * Copies every top-level key as a string setting; a key whose value cannot be read is logged
     * and skipped while the rest are still saved.
     */
    private void saveToMisc(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            saveToMisc(key, jsonObject);
        }
    }

    private void saveToMisc(String key, JSONObject json) {
        try {
            String value = json.getString(key);
            SimpleSettings.Misc.putString(mContext, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * updateCloudData runs on the calling thread while the lock is held, so register and
     * unregister calls from other threads wait until every matching user finishes.
     */
    private void userUpdate(int model) {
        synchronized (mUsers) {
            mUsers.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(model))
                    .map(Map.Entry::getKey)
                    .forEach(IUseCloud::updateCloudData);
        }
    }

    public void registerListener(IUseCloud object, Integer tag) {
        synchronized (mUsers) {
            mUsers.put(object, tag);
        }
    }

    public void unregisterListener(IUseCloud object) {
        synchronized (mUsers) {
            mUsers.remove(object);
        }
    }

    /**
     * Matching users are collected into a list first and removed afterward, so the map is not
     * changed while the stream walks it; the nested synchronized call re-enters the lock this
     * thread already holds.
     */
    public void unregisterListener(Integer tag) {
        synchronized (mUsers) {
            var list = mUsers.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(tag))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            for (var object : list) {
                unregisterListener(object);
            }
        }
    }

    /**
     * Replays the current data of every block, notifying matching users again even when nothing
     * changed.
     */
    public void usersUpdateCloud() {
        initCloudData();
    }


    /**
     * Replaying before registering means the stored settings are filled at creation; users added
     * afterward get only later updates or explicit replays.
     */
    private CloudControlManager() {
        initCloudData();
        registerCallbacks();
    }
}
