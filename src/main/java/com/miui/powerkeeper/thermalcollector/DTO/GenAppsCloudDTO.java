/*
 * Holds the cloud settings for an app collection run: the collector names to run at start, at end,
 * and for temperature, ambient and flash readings, plus an interval. The fields are non-final and
 * have no constructor or setters, so Gson fills them by key. Any key absent from the JSON leaves
 * its set null and the interval 0.
 */
package com.miui.powerkeeper.thermalcollector.DTO;

import android.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class GenAppsCloudDTO {
    @SerializedName("start_collectors")
    private Set<String> mStartNames;
    @SerializedName("end_collectors")
    private Set<String> mEndNames;
    @SerializedName("temp_collectors")
    private Set<String> mTempNames;
    @SerializedName("ambient_collectors")
    private Set<String> mAmbientNames;
    @SerializedName("flash_collectors")
    private Set<String> mFlashNames;
    @SerializedName("interval")
    private long mInterval;

    public Set<String> getAmbientNames() {
        return mAmbientNames;
    }

    public Set<String> getEndNames() {
        return mEndNames;
    }

    public Set<String> getFlashTempNames() {
        return mFlashNames;
    }

    public long getInterval() {
        return mInterval;
    }

    public Set<String> getStartNames() {
        return mStartNames;
    }

    public Set<String> getTempNames() {
        return mTempNames;
    }

    @NonNull
    @Override
    public String toString() {
        return "GenappsCollectorDTO{" +
                "mStartNames='" + mStartNames + '\'' +
                ", mEndNames='" + mEndNames + '\'' +
                ", mTempNames='" + mTempNames + '\'' +
                ", mAmbientNames='" + mAmbientNames + '\'' +
                ", mFlashNames='" + mFlashNames + '\'' +
                '}';
    }
}
