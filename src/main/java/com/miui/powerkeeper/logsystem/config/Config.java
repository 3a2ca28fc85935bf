/*
 * Gson bean for one log-system configuration, filled by ConfigManager from an assets file or from
 * a settings string. The @SerializedName keys map the JSON names to the fields; because the class
 * has a no-argument constructor, keys absent from the JSON keep the initial values shown.
 */
package com.miui.powerkeeper.logsystem.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/*package*/ class Config {
    @SerializedName("fucSwitch")
    private boolean mEnabled = false;
    @SerializedName("threshold")
    private float mThreshold = 2.0f;
    @SerializedName("deviceList")
    private String mDeviceList;
    @SerializedName("allLogTypes")
    private int mLogType = 0;
    @SerializedName("minInterval")
    private long minIntervalMin = 360l; //6 hour
    @SerializedName("clearInterval")
    private long clearIntervalHour = 24l; //24 hour
    @SerializedName("sceneList")
    private ArrayList<Scene> mScenes;

    public long getClearIntervalHour() {
        return clearIntervalHour;
    }

    String getDeviceList() {
        return mDeviceList;
    }

    int getLogType() {
        return mLogType;
    }

    long getMinIntervalMin() {
        return minIntervalMin;
    }

    ArrayList<Scene> getScenes() {
        return mScenes;
    }

    float getThreshold() {
        return mThreshold;
    }

    boolean isFucEnabled() {
        return mEnabled;
    }


}
