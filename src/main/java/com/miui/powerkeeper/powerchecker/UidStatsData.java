/*
 * Holds one UID's usage snapshot: CPU time in total and per frequency, per-process times, wake
 * locks, sync, job and sensor timers, Wi-Fi lock and scan time, per-package wakeup alarm counts,
 * radio activity, and per-type network bytes and packets. Instances are made only through the
 * nested Builder. It takes the UID in its constructor and optional values through chained setters,
 * and build() hands the builder to the private constructor, which copies each field across.
 * Getters return the stored values and references as they are. The nested Timer, WakeLock and Proc
 * classes are public-field records used as list, array and map entries.
 */
package com.miui.powerkeeper.powerchecker;

import android.annotation.NonNull;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;

/**
 * UID相关数据集合
 */
public class UidStatsData {

    /**
     * 当前UID，必须
     */
    private int uid;
    /**
     * 用户态CPU时间，单位：us
     */
    private long userCpuTimeUs;
    /**
     * 系统态CPU时间，单位：us
     */
    private long systemCpuTimeUs;
    /**
     * 该UID在各频率下的CPU时间
     */
    private long[] cpuFreqTimes;
    /**
     * 前台Activity的Timer,包含totalTime和count
     */
    private Timer fgActivityTimer;
    /**
     * 各进程的用户态、系统态和前台时间
     */
    private List<Proc> procList;
    /**
     * WakeLock的名称以及full、partial、window的时间和次数
     */
    private List<WakeLock> wakeLockList;
    /**
     * Sync的Timer列表
     */
    private List<Timer> syncTimer;
    /**
     * Job的Timer列表
     */
    private List<Timer> jobTimer;
    /**
     * 按Sensor存储的Timer
     */
    private SparseArray<Timer> sensorTimer;
    /**
     * 当前UID的Full wifiLock时长
     */
    private long fullWifiLockTime;
    /**
     * 当前UID的扫描时长
     */
    private long wifiScanTime;
    /**
     * Arraymap的key是包名，value是wakeup次数
     */
    private ArrayMap<String, Integer> pkgWakeUpAlarmCount;
    /**
     * 移动网络射频活跃的Timer
     */
    private Timer radioActiveTimer;
    /**
     * 各网络数据类型的字节数，按下标存储
     */
    private long[] networkActivityBytes;
    /**
     * 各网络数据类型的包数，按下标存储
     */
    private long[] networkActivityPackets;

    /**
     * Returns the array given to the builder, not a copy. It is null when cpuFreqTimes was never
     * set.
     */
    public long[] getCpuFreqTimes() {
        return cpuFreqTimes;
    }

    /**
     * Null unless fgActivityTimer was set on the builder.
     */
    public Timer getFgActivityTimer() {
        return fgActivityTimer;
    }

    public long getFullWifiLockTime() {
        return fullWifiLockTime;
    }

    /**
     * Null unless set. The list returned is the caller's own list passed to the builder.
     */
    public List<Timer> getJobTimer() {
        return jobTimer;
    }

    /**
     *
     * @param mobileTypeUp 网络数据类型的下标
     * @return 对应下标的字节数，下标越界时返回0
     */
    public long getNetworkActivityBytes(int mobileTypeUp) {
        // The array must not be null. The builder starts it as ten zeros, so with defaults, index
        // 3 returns 0 and index 10 or -1 takes the else branch and also returns 0.
        if (mobileTypeUp >= 0 && mobileTypeUp < networkActivityBytes.length) {
            return networkActivityBytes[mobileTypeUp];
        } else {
            return 0;
        }
    }

    /**
     *
     * @param mobileTypeUp 网络数据类型的下标
     * @return 对应下标的包数，下标越界时返回0
     */
    public long getNetworkActivityPackets(int mobileTypeUp) {
        // Same bounds rule as getNetworkActivityBytes, applied to the packet array. An index
        // outside 0 to length-1 returns 0 instead of throwing.
        if (mobileTypeUp >= 0 && mobileTypeUp < networkActivityPackets.length) {
            return networkActivityPackets[mobileTypeUp];
        } else {
            return 0;
        }
    }

    /**
     * Keyed by package name with the wakeup count as value. It is null when not set.
     */
    public ArrayMap<String, Integer> getPkgWakeUpAlarmCount() {
        return pkgWakeUpAlarmCount;
    }

    public List<Proc> getProcList() {
        return procList;
    }

    public Timer getRadioActiveTimer() {
        return radioActiveTimer;
    }

    /**
     * The SparseArray is keyed by an int sensor index, with one Timer per sensor. It is null when
     * not set.
     */
    public SparseArray<Timer> getSensorTimer() {
        return sensorTimer;
    }

    public List<Timer> getSyncTimer() {
        return syncTimer;
    }

    public long getSystemCpuTimeUs() {
        return systemCpuTimeUs;
    }

    public int getUid() {
        return uid;
    }

    public long getUserCpuTimeUs() {
        return userCpuTimeUs;
    }

    /**
     * Filled by the builder method wakeTime, not by a method named after this field.
     */
    public List<WakeLock> getWakeLockList() {
        return wakeLockList;
    }

    public long getWifiScanTime() {
        return wifiScanTime;
    }

    /**
     * Arrays are printed element by element through Arrays.toString. Timer, WakeLock and Proc
     * define no toString, so list and map entries print in Object's default class@hash form.
     */
    @Override
    public String toString() {
        return "UidStatsData{" +
                "uid=" + uid +
                ", userCpuTimeUs=" + userCpuTimeUs +
                ", systemCpuTimeUs=" + systemCpuTimeUs +
                ", cpuFreqTimes=" + Arrays.toString(cpuFreqTimes) +
                ", fgActivityTimer=" + fgActivityTimer +
                ", procList=" + procList +
                ", wakeLockList=" + wakeLockList +
                ", syncTimer=" + syncTimer +
                ", jobTimer=" + jobTimer +
                ", sensorTimer=" + sensorTimer +
                ", fullWifiLockTime=" + fullWifiLockTime +
                ", wifiScanTime=" + wifiScanTime +
                ", pkgWakeUpAlarmCount=" + pkgWakeUpAlarmCount +
                ", radioActiveTimer=" + radioActiveTimer +
                ", networkActivityBytes=" + Arrays.toString(networkActivityBytes) +
                ", networkActivityPackets=" + Arrays.toString(networkActivityPackets) +
                '}';
    }

    /**
     * Only Builder.build reaches this constructor. References are copied, not their contents, so
     * later changes to a list or array passed to the builder show up in this object.
     */
    private UidStatsData(@NonNull Builder builder) {
        uid = builder.uid;
        userCpuTimeUs = builder.userCpuTimeUs;
        systemCpuTimeUs = builder.systemCpuTimeUs;
        cpuFreqTimes = builder.cpuFreqTimes;
        fgActivityTimer = builder.fgActivityTimer;
        procList = builder.procList;
        wakeLockList = builder.wakeLockList;
        syncTimer = builder.syncTimer;
        jobTimer = builder.jobTimer;
        sensorTimer = builder.sensorTimer;
        fullWifiLockTime = builder.fullWifiLockTime;
        wifiScanTime = builder.wifiScanTime;
        pkgWakeUpAlarmCount = builder.pkgWakeUpAlarmCount;
        radioActiveTimer = builder.radioActiveTimer;
        networkActivityBytes = builder.networkActivityBytes;
        networkActivityPackets = builder.networkActivityPackets;
    }

    /**
     * Every setter returns the same builder, so calls can be chained before build(). Numeric
     * fields default to 0, and object fields default to null, except the two network arrays.
     */
    public static final class Builder {
        private int uid;
        private long userCpuTimeUs;
        private long systemCpuTimeUs;
        private long[] cpuFreqTimes;
        private Timer fgActivityTimer;
        private List<Proc> procList;
        private List<WakeLock> wakeLockList;
        private List<Timer> syncTimer;
        private List<Timer> jobTimer;
        private SparseArray<Timer> sensorTimer;
        private long fullWifiLockTime;
        private long wifiScanTime;
        private ArrayMap<String, Integer> pkgWakeUpAlarmCount;
        private Timer radioActiveTimer;
        /**
         * Ten zeroed slots mean the network getters return 0 for every index when no array is
         * supplied.
         */
        private long[] networkActivityBytes = new long[10];
        private long[] networkActivityPackets = new long[10];

        /**
         * The UID is the only required value, and it has no setter, so it is fixed once the
         * builder exists.
         */
        public Builder(int uid) {
            this.uid = uid;

        }

        public Builder userCpuTimeUs(long val) {
            userCpuTimeUs = val;
            return this;
        }

        public Builder systemCpuTimeUs(long val) {
            systemCpuTimeUs = val;
            return this;
        }

        public Builder cpuFreqTimes(long[] val) {
            cpuFreqTimes = val;
            return this;
        }

        public Builder fgActivityTimer(Timer val) {
            fgActivityTimer = val;
            return this;
        }

        public Builder procList(List<Proc> val) {
            procList = val;
            return this;
        }

        /**
         * Despite its name, this sets the wake lock list read back by getWakeLockList.
         */
        public Builder wakeTime(List<WakeLock> val) {
            wakeLockList = val;
            return this;
        }

        public Builder syncTimer(List<Timer> val) {
            syncTimer = val;
            return this;
        }

        public Builder jobTimer(List<Timer> val) {
            jobTimer = val;
            return this;
        }

        public Builder sensorTimer(SparseArray<Timer> val) {
            sensorTimer = val;
            return this;
        }

        public Builder fullWifiLockTime(long val) {
            fullWifiLockTime = val;
            return this;
        }

        public Builder wifiScanTime(long val) {
            wifiScanTime = val;
            return this;
        }

        public Builder pkgWakeUpAlarmCount(ArrayMap<String, Integer> val) {
            pkgWakeUpAlarmCount = val;
            return this;
        }

        public Builder radioActiveTimer(Timer val) {
            radioActiveTimer = val;
            return this;
        }

        public Builder networkActivityBytes(long[] val) {
            networkActivityBytes = val;
            return this;
        }

        public Builder networkActivityPackets(long[] val) {
            networkActivityPackets = val;
            return this;
        }

        /**
         * Can be called more than once. Each result shares the builder's current arrays and lists,
         * including the default network arrays.
         */
        public UidStatsData build() {
            return new UidStatsData(this);
        }
    }

    /**
     * 内部Timer类，记录名称、总时长和次数
     */
    public static class Timer {
        /**
         * 名称
         */
        public String name;
        /**
         * 耗时
         */
        public long totalTime;
        /**
         * 次数
         */
        public int count;

        /**
         * Leaves name null and totalTime and count at 0, for callers that fill the public fields
         * afterwards.
         */
        public Timer() {
        }

        /**
         * Stores the values as given, with no check that count and totalTime agree.
         */
        public Timer(String name, long totalTime, int count) {
            this.name = name;
            this.totalTime = totalTime;
            this.count = count;
        }
    }

    /**
     * 内部WakeLock类，记录WakeLock数据
     */
    public static class WakeLock {
        /**
         * WakeLock名称
         */
        public String wlName;
        /**
         * Full WakeLock持有时间
         */
        public long wlFullTime;
        /**
         * Full WakeLock持有次数
         */
        public int wlFullCount;
        /**
         * PARTIAL WakeLock持有时间
         */
        public long wlPartialTime;
        /**
         * PARTIAL WakeLock持有次数
         */
        public int wlPartialCount;
        /**
         * WINDOW WakeLock持有时间
         */
        public long wlWindowTime;
        /**
         * WINDOW WakeLock持有次数
         */
        public int wlWindowCount;

        /**
         * WakeLock统计数据
         */
        public WakeLock(String wlName, long wlFullTime, int wlFullCount, long wlPartialTime,
                        int wlPartialCount, long wlWindowTime, int wlWindowCount) {
            // Each time and count pair is stored unchecked, so for example a zero full count
            // alongside a nonzero full time is accepted.
            this.wlName = wlName;
            this.wlFullTime = wlFullTime;
            this.wlFullCount = wlFullCount;
            this.wlPartialTime = wlPartialTime;
            this.wlPartialCount = wlPartialCount;
            this.wlWindowTime = wlWindowTime;
            this.wlWindowCount = wlWindowCount;
        }
    }

    /**
     * 内部Proc类，记录进程数据
     */
    public static class Proc {
        /**
         * 进程名
         */
        public String procName;
        /**
         * 进程用户态CPU时间
         */
        public long procUserTime;
        /**
         * 进程系统态CPU时间
         */
        public long procSystemTime;
        /**
         * 进程前台时间
         */
        public long procFgTime;

        /**
         * Proc统计数据
         */
        public Proc(String procName, long procUserTime, long procSystemTime, long procFgTime) {
            // Values are stored exactly as given, and procName may be null.
            this.procName = procName;
            this.procUserTime = procUserTime;
            this.procSystemTime = procSystemTime;
            this.procFgTime = procFgTime;
        }
    }
}
