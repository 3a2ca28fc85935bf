/*
 * Gson-serializable summary of thermal durations for one date and system version.
 */
package com.miui.powerkeeper.provider.ThermalDB;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ThermalDurationDTO {
    @SerializedName("date")
    private long   mDate;
    @SerializedName("temp_duration")
    private String mDuration;
    @SerializedName("temp_scene")
    private String mScene;
    @SerializedName("system_version")
    private float  mVersion;

    /**
     * Takes the "entirety" entry as the overall duration text and the remaining scenes as the
     * scene text, removing that entry from the caller's map. Example: {entirety={0=120},
     * game={1=30}} gives "{0=120}" and "{game={1=30}}". A map without "entirety" throws
     * NullPointerException.
     */
    public ThermalDurationDTO (long date, Map<String, Map<Integer, Long>> sceneMap, float version) {
        mDate = date;
        mDuration = sceneMap.get("entirety").toString();
        sceneMap.remove("entirety");
        mScene = sceneMap.toString();
        mVersion = version;
    }
}
