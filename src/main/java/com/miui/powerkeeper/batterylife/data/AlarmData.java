/*
 * Holds one app's alarm counters, which Gson writes out under the short names given in the
 * SerializedName annotations. Every counter starts at zero and changes only through its setter.
 * Sorting a list of these puts the app with the most background alarms first.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("ComparableType")
public class AlarmData implements Comparable<AlarmData>, Serializable {

    @SerializedName("pkg_name")
    private String pkgName;

    /**
     * Marked transient, so both Gson and Java serialization leave it out; it shows up only in
     * toString.
     */
    private transient int uid;

    @SerializedName("fg_count")
    private int foregroundCount;
    @SerializedName("bg_count")
    private int backgroundCount;
    @SerializedName("bg_notwakeup_count")
    private int backgroundNotWakeupCount;
    @SerializedName("bg_wakeup_count")
    private int backgroundWakeupCount;
    @SerializedName("bg_notcharge_count")
    private int backgroundUnChargeCount;

    @SerializedName("white_list_app")
    private boolean whitelistApp;

    /**
     * The counters and the whitelist flag start at zero and false, so a fresh entry serializes as
     * all zeros for the given package.
     */
    public AlarmData(String pkgName, int uid) {
        this.pkgName = pkgName;
        this.uid = uid;

        this.foregroundCount = 0;
        this.backgroundCount = 0;
        this.backgroundNotWakeupCount = 0;
        this.backgroundWakeupCount = 0;
        this.backgroundUnChargeCount = 0;

        this.whitelistApp = false;
    }

    public int getBackgroundCount() {
        return backgroundCount;
    }

    public int getBackgroundNotWakeupCount() {
        return backgroundNotWakeupCount;
    }

    public int getBackgroundUnChargeCount() {
        return backgroundUnChargeCount;
    }

    public int getBackgroundWakeupCount() {
        return backgroundWakeupCount;
    }

    public int getForegroundCount() {
        return foregroundCount;
    }

    public void setBackgroundCount(int backgroundCount) {
        this.backgroundCount = backgroundCount;
    }

    public void setBackgroundNotWakeupCount(int backgroundNotWakeupCount) {
        this.backgroundNotWakeupCount = backgroundNotWakeupCount;
    }

    public void setBackgroundUnChargeCount(int backgroundUnChargeCount) {
        this.backgroundUnChargeCount = backgroundUnChargeCount;
    }

    public void setBackgroundWakeupCount(int backgroundWakeupCount) {
        this.backgroundWakeupCount = backgroundWakeupCount;
    }

    public void setForegroundCount(int foregroundCount) {
        this.foregroundCount = foregroundCount;
    }


    /**
     * The flag has a setter but no getter, so only serialization and toString read it.
     */
    public void setWhitelistApp(boolean whitelistApp) {
        this.whitelistApp = whitelistApp;
    }

    @Override
    public String toString() {
        return "AlarmData{" +
                "pkgName='" + pkgName + '\'' +
                ", uid=" + uid +
                ", foregroundCount=" + foregroundCount +
                ", backgroundCount=" + backgroundCount +
                ", backgroundNotWakeupCount=" + backgroundNotWakeupCount +
                ", backgroundWakeupCount=" + backgroundWakeupCount +
                ", backgroundUnChargeCount=" + backgroundUnChargeCount +
                ", whitelistApp=" + whitelistApp +
                '}';
    }

    /**
     * The arguments are swapped to sort in descending order: with backgroundCount 5 for this and 3
     * for other, Long.compare(3, 5) is negative and this comes first. Only backgroundCount is
     * compared, so entries with equal counts compare as 0 whatever their other fields hold.
     */
    @Override
    public int compareTo(AlarmData other) {
        return Long.compare(other.backgroundCount, this.backgroundCount);
    }
}
