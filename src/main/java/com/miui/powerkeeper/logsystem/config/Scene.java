/*
 * A Gson-deserialized log scene with an id, type, name, log-type mask and power value, plus
 * optional per-device overrides matched against Build.DEVICE. getLogType and getPower resolve the
 * value for the running device. getTimestamp and setTimestamp persist a per-scene long in the
 * "log_system_config" SharedPrefUtil store under "scene_interval_" plus the id, so scenes with
 * equal ids share one stored value.
 */
package com.miui.powerkeeper.logsystem.config;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.util.ArrayList;

public class Scene {
    @SerializedName("id")
    private int id;
    private int type;
    private String name;
    private int logType;
    private int power;

    /**
     * Scene has no no-argument constructor, so Gson builds it without running this initializer;
     * the list can therefore be null, which the getters check.
     */
    private ArrayList<DeviceConfig> deviceConfigList = new ArrayList<>();

    public ArrayList<DeviceConfig> getDevicePowers() {
        return deviceConfigList;
    }

    public int getId() {
        return id;
    }

    public int getLogType() {
        // The scene-level 0 check runs first, so device overrides are consulted only when the
        // scene's own mask is nonzero.
        if (logType == 0) {
            return LogType.DEFAULT_LOG_FLAGS;
        }
        if (deviceConfigList != null && !deviceConfigList.isEmpty()) {
            for (DeviceConfig config : deviceConfigList) {
                // The first entry for this device with a non-negative mask wins: 0 maps to
                // DEFAULT_LOG_FLAGS and a negative value is skipped. For example, a scene mask of
                // 0x2 with a device entry of -1 returns 0x2.
                if (config.deviceName.equals(Build.DEVICE)) {
                    int type = config.logType;
                    if (type >= 0) {
                        if (type == 0) {
                            return LogType.DEFAULT_LOG_FLAGS;
                        }
                        return type;
                    }
                }
            }
        }
        return logType;
    }

    public String getName() {
        return name;
    }

    public int getPower() {
        if (deviceConfigList != null && !deviceConfigList.isEmpty()) {
            for (DeviceConfig config : deviceConfigList) {
                if (config.deviceName.equals(Build.DEVICE)) {
                    // A device power of 0 does not override; the scan continues and then falls
                    // back to the scene's power.
                    if (config.power != 0) {
                        return config.power;
                    }
                }
            }
        }
        return power;
    }

    public long getTimestamp(Context context) {
        // Returns 0 when nothing has been stored for this id.
        return SharedPrefUtil.getInstance(context, "log_system_config").getLongValue("scene_interval_" + id, 0l);
    }

    public int getType() {
        return type;
    }

    public void setTimestamp(Context context, long timestamp) {
        SharedPrefUtil.getInstance(context, "log_system_config").save("scene_interval_" + id, timestamp);
    }


    protected Scene(int id, int type, String name, int logType, int power) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.logType = logType;
        this.power = power;
    }

    public class DeviceConfig {
        String deviceName;
        int power;
        int logType = -1;

        public String getDeviceName() {
            return deviceName;
        }

        public int getLogType() {
            return logType;
        }

        public int getPower() {
            return power;
        }

    }

}
