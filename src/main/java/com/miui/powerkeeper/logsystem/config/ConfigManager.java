/*
 * Process-wide singleton that answers log-system configuration queries from one of two parsed
 * Config objects. initLocalConfig loads the default from the assets file, and updateCloudConfig
 * loads a cloud copy from a SimpleSettings string. Every query goes through getConfig, which
 * prefers the cloud copy once one has parsed. Until then it falls back to the local copy, so
 * initLocalConfig must have succeeded before any query runs.
 */
package com.miui.powerkeeper.logsystem.config;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miui.powerkeeper.logsystem.utils.LSUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;

public class ConfigManager {
    public static final int SENCE_ID_UNSUPPORT = -1;

    public static final String TAG = "LS-ConfigManager";
    private static ConfigManager gInstance;
    private Context mContext;
    private Config mLocalConfig; //本地默认配置
    private Config mCloudConfig;//云控配置
    private Config mUserConfig;//用户配置

    private ConfigManager(Context context) {
        // Keeps the application context so that the singleton does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (gInstance == null) {
            gInstance = new ConfigManager(context);
        }
        return gInstance;
    }

    /**
     * 清理log数据的时间间隔（毫秒）
     * @return long
     */
    public long getClearIntervalMills() {
        // The arithmetic is done in long because the hour value is long; the default 24 hours
        // gives 86,400,000 ms.
        return (getConfig().getClearIntervalHour() * 60 * 60 * 1000);
    }

    /**
     * 云控配置为json字符串
     * @return String
     */
    public String getCloudConfigString() {
        Gson gson = new Gson();
        return gson.toJson(mCloudConfig);
    }

    Config getConfig() {
        // The cloud copy replaces the local one as a whole, so a key missing from the cloud JSON
        // takes Config's initial value, not the local file's value.
        if (mCloudConfig == null) {
            return mLocalConfig;
        } else {
            return mCloudConfig;
        }
    }

    /**
     * 本地配置为json字符串
     * @return String
     */
    public String getLocalConfig() {
        Gson gson = new Gson();
        return gson.toJson(mLocalConfig);
    }

    /**
     * log数据的最小时间间隔（毫秒）
     * @return long
     */
    public long getMinIntervelMills() {
        // The default 360 minutes gives 21,600,000 ms.
        return (getConfig().getMinIntervalMin() * 60 * 1000);
    }

    public Scene getSceneById(int id) {
        ArrayList<Scene> scenes = getConfig().getScenes();
        // Scans in list order, so the first scene with a matching id wins; returns null when none
        // matches.
        for (Scene currentScene : scenes) {
            if (currentScene.getId() == id) {
                return currentScene;
            }
        }
        return null;
    }

    public Scene getSceneByName(String name) {
        ArrayList<Scene> scenes = getConfig().getScenes();
        for (Scene currentScene : scenes) {
            if (currentScene.getName().equals(name)) {
                return currentScene;
            }
        }
        return null;

    }

    /**
     * 电量log采集阈值
     * @return float
     */
    public float getThreshold() {
        return getConfig().getThreshold();
    }

    public int[] getValidSceneIds() {
        ArrayList<Scene> scenes = getConfig().getScenes();
        // The ids keep the order of the scene list and may repeat if the configuration repeats
        // them.
        int[] sceneIds = new int[scenes.size()];
        for (int i = 0; i < scenes.size(); i++) {
            sceneIds[i] = scenes.get(i).getId();
        }
        return sceneIds;
    }

    /**
     * 初始化本地配置，从本地assets中读取log_system_config.json文件
     */
    public void initLocalConfig() {
        String json = Utils.getJsonFromAssert(mContext, "log_system_config.json");
        Gson gson = new Gson();
        try {
            // On a syntax error the previous local config is kept, which is null on the first
            // call.
            mLocalConfig = gson.fromJson(json, new TypeToken<Config>(){}.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "mLocalConfig = " + json);
    }

    public boolean isFeatureEnabled() {
        // The device list is checked first, so the switch only matters on a supported device.
        if (LSUtils.isDeviceSupport(getConfig().getDeviceList())) {
            return getConfig().isFucEnabled();
        } else {
            return false;
        }
    }

    public boolean isLogTypeSupport(int type) {
        int logTypeSupport = 0;
        // A configured mask of 0 means all default flags; otherwise it is intersected with the
        // defaults, so bits outside DEFAULT_LOG_FLAGS can never be enabled. For example, a mask of
        // 0x26 (kernel, SF and wifi) yields 0x06, so LOG_TYPE_WIFI (0x20) is reported unsupported.
        if(getConfig().getLogType() != 0) {
            logTypeSupport = LogType.DEFAULT_LOG_FLAGS & getConfig().getLogType();
        } else {
            logTypeSupport = LogType.DEFAULT_LOG_FLAGS;
        }
        // Every bit of type must be supported, so a combined request fails if any one of its bits
        // is off; a type of 0 always passes.
        return ((logTypeSupport & type) == type);
    }

    /**
     * 更新云控数据
     */
    public void updateCloudConfig() {
        String json = SimpleSettings.Misc.getString(mContext, "log_system_config");
        Gson gson = new Gson();
        try {
            // An empty string leaves any earlier cloud config in place; nothing here resets it to
            // null.
            if (!LSUtils.isEmptyString(json)) {
                mCloudConfig = gson.fromJson(json, new TypeToken<Config>(){}.getType());
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "mCloudConfig = " + json);

    }


}
