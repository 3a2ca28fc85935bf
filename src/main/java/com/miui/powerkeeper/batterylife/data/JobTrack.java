/*
 * Mutable tracking state for one job, identified by job id and uid. It holds the job's last
 * status, its start time, the time of its last update and the foreground and background time
 * gathered so far. It has no serialization annotations, and onCharge is fixed at construction
 * because it has a getter but no setter.
 */
package com.miui.powerkeeper.batterylife.data;

public class JobTrack {
    private int jobId;
    private int uid;
    private int lastStatus;
    private long startTime;
    private long lastUpdateTime;

    private boolean onCharge;

    private long fgTime;
    private long bgTime;

    /**
     * lastUpdateTime, fgTime and bgTime start at zero; the gathered times change only through
     * their setters, which replace the value rather than add to it.
     */
    public JobTrack(int jobId, int uid, int lastStatus, long startTime, boolean onCharge) {
        this.jobId = jobId;
        this.uid = uid;
        this.lastStatus = lastStatus;
        this.startTime = startTime;
        this.lastUpdateTime = 0;
        this.fgTime = 0;
        this.bgTime = 0;
        this.onCharge = onCharge;
    }

    public long getBgTime() {
        return bgTime;
    }

    public long getFgTime() {
        return fgTime;
    }

    public int getJobId() {
        return jobId;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean getOnCharge() {
        return onCharge;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getUid() {
        return uid;
    }

    public void setBgTime(long bgTime) {
        this.bgTime = bgTime;
    }

    public void setFgTime(long fgTime) {
        this.fgTime = fgTime;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "JobTrack{" +
                "jobId=" + jobId +
                ", uid=" + uid +
                ", lastStatus=" + lastStatus +
                ", startTime=" + startTime +
                ", lastUpdateTime=" + lastUpdateTime +
                ", fgTime=" + fgTime +
                ", bgTime=" + bgTime +
                ", onCharge=" + onCharge +
                '}';
    }
}
