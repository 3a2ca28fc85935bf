/*
 * Holds one app's scheduled-job counts and times in the same shape as AlarmData. Gson names are on
 * every field but uid, all values are zero at creation, and they change only through setters.
 * Unlike AlarmData, it also keeps foreground and background time totals and exposes the package
 * name and uid. It sorts by background time rather than by count.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("ComparableType")
public class JobSchedulerData implements Comparable<JobSchedulerData>, Serializable {

    @SerializedName("pkg_name")
    private String pkgName;

    /**
     * Transient, so Gson and Java serialization leave it out even though it has a getter and
     * setter.
     */
    private transient int uid;

    @SerializedName("fg_count")
    private int foregroundCount;
    @SerializedName("bg_count")
    private int backgroundCount;
    @SerializedName("bg_switch_count")
    private int backgroundSwitchSwitchCount;
    @SerializedName("fg_all_time")
    private long foregroundAllTime;
    @SerializedName("bg_all_time")
    private long backgroundAllTime;
    /**
     * Typed long although the other counts are int, so its getter and setter take and return long.
     */
    @SerializedName("bg_notcharge_count")
    private long backgroundUnChargeCount;
    @SerializedName("bg_notcharge_time")
    private long backgroundUnChargeAllTime;

    @SerializedName("white_list_app")
    private boolean whitelistApp;

    /**
     * Every count, time and the whitelist flag start at zero or false; only the package name and
     * uid come from the caller.
     */
    public JobSchedulerData(String pkgName, int uid) {
        this.pkgName = pkgName;
        this.uid = uid;

        this.foregroundCount = 0;
        this.backgroundCount = 0;
        this.backgroundSwitchSwitchCount = 0;
        this.foregroundAllTime = 0;
        this.backgroundAllTime = 0;
        this.backgroundUnChargeCount = 0;
        this.backgroundUnChargeAllTime = 0;
        this.whitelistApp = false;
    }

    public long getBackgroundAllTime() {
        return backgroundAllTime;
    }

    public int getBackgroundCount() {
        return backgroundCount;
    }

    public int getBackgroundSwitchSwitchCount() {
        return backgroundSwitchSwitchCount;
    }

    public long getBackgroundUnChargeAllTime() {
        return backgroundUnChargeAllTime;
    }

    public long getBackgroundUnChargeCount() {
        return backgroundUnChargeCount;
    }

    public long getForegroundAllTime() {
        return foregroundAllTime;
    }

    public int getForegroundCount() {
        return foregroundCount;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getUid() {
        return uid;
    }

    public void setBackgroundAllTime(long backgroundAllTime) {
        this.backgroundAllTime = backgroundAllTime;
    }

    public void setBackgroundCount(int backgroundCount) {
        this.backgroundCount = backgroundCount;
    }

    public void setBackgroundSwitchSwitchCount(int backgroundSwitchSwitchCount) {
        this.backgroundSwitchSwitchCount = backgroundSwitchSwitchCount;
    }

    public void setBackgroundUnChargeAllTime(long backgroundUnChargeAllTime) {
        this.backgroundUnChargeAllTime = backgroundUnChargeAllTime;
    }

    public void setBackgroundUnChargeCount(long backgroundUnChargeCount) {
        this.backgroundUnChargeCount = backgroundUnChargeCount;
    }

    public void setForegroundAllTime(long foregroundAllTime) {
        this.foregroundAllTime = foregroundAllTime;
    }

    public void setForegroundCount(int foregroundCount) {
        this.foregroundCount = foregroundCount;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * As in AlarmData, no getter exists, so only serialization and toString read the flag.
     */
    public void setWhitelistApp(boolean whitelistApp) {
        this.whitelistApp = whitelistApp;
    }

    @Override
    public String toString() {
        return "JobSchedulerData{" +
                "pkgName='" + pkgName + '\'' +
                ", uid=" + uid +
                ", foregroundCount=" + foregroundCount +
                ", backgroundCount=" + backgroundCount +
                ", backgroundSwitchSwitchCount=" + backgroundSwitchSwitchCount +
                ", foregroundAllTime=" + foregroundAllTime +
                ", backgroundAllTime=" + backgroundAllTime +
                ", backgroundUnChargeCount=" + backgroundUnChargeCount +
                ", backgroundUnChargeAllTime=" + backgroundUnChargeAllTime +
                ", whitelistApp=" + whitelistApp +
                '}';
    }

    /**
     * Descending by backgroundAllTime: with this at 900 ms and other at 200 ms, Long.compare(200,
     * 900) is negative, so this sorts first. Equal background times compare as 0 regardless of the
     * counts.
     */
    @Override
    public int compareTo(JobSchedulerData other) {
        return Long.compare(other.backgroundAllTime, this.backgroundAllTime);
    }
}
