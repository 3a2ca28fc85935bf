/*
 * Plain mutable holder for one app's usage figures: uid and its name, process name, CPU time, a
 * wakelock name and time, foreground time, a wakeup name and wakeupTime, mobile time and GPS time.
 * Values are stored as given, with no checks or unit conversion, and each getter returns the
 * stored value unchanged.
 */
package com.miui.powerkeeper.customerpower;

public class CPAppStatusRecord {

    /**
     * The only constructor takes all eleven values in declaration order and assigns each one, so
     * these defaults are always overwritten.
     */
    private int uid = -1;
    private String uidName;
    private String procName;
    private long cpuTime = 0;
    private String wakelockName;
    private long wakelockTime = 0;
    private long foregroundTime = 0;
    private String wakeupName;
    /**
     * wakeupTime is the only numeric field held as int while the other figures are long, so its
     * setter and getter use int too.
     */
    private int wakeupTime = 0;
    private long mobileTime = 0;
    private long gpsTime = 0;

    public CPAppStatusRecord(int uid, String uidName, String procName, long cpuTime, String wakelockName, long wakelockTime, long foregroundTime,
                                       String wakeupName, int wakeupTime, long mobileTime, long gpsTime) {
        this.uid = uid;
        this.uidName = uidName;
        this.procName = procName;
        this.cpuTime = cpuTime;
        this.wakelockName = wakelockName;
        this.wakelockTime = wakelockTime;
        this.foregroundTime = foregroundTime;
        this.wakeupName = wakeupName;
        this.wakeupTime = wakeupTime;
        this.mobileTime = mobileTime;
        this.gpsTime = gpsTime;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public long getForegroundTime() {
        return foregroundTime;
    }

    public long getGpsTime() {
        return gpsTime;
    }

    public long getMobileTime() {
        return mobileTime;
    }

    public String getProcName() {
        return procName;
    }

    public int getUid() {
        return uid;
    }

    public String getUidName() {
        return uidName;
    }

    public String getWakelockName() {
        return wakelockName;
    }

    public long getWakelockTime() {
        return wakelockTime;
    }

    public String getWakeupName() {
        return wakeupName;
    }

    public int getWakeupTime() {
        return wakeupTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public void setForegroundTime(long foregroundTime) {
        this.foregroundTime = foregroundTime;
    }

    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public void setMobileTime(long mobileTime) {
        this.mobileTime = mobileTime;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUidName(String uidName) {
        this.uidName = uidName;
    }

    public void setWakelockName(String wakelockName) {
        this.wakelockName = wakelockName;
    }

    public void setWakelockTime(long wakelockTime) {
        this.wakelockTime = wakelockTime;
    }

    public void setWakeupName(String wakeupName) {
        this.wakeupName = wakeupName;
    }

    public void setWakeupTime(int wakeupTime) {
        this.wakeupTime = wakeupTime;
    }
}
