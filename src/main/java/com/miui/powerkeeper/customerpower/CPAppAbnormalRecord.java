/*
 * Plain mutable holder for one abnormal-app entry: uid, package and process names, an app type
 * with its name, a time and a count. Values are stored without checks, and each getter returns
 * what the constructor or its setter stored.
 */
package com.miui.powerkeeper.customerpower;

public class CPAppAbnormalRecord {

    /**
     * These initial values never survive construction, because the only constructor assigns every
     * field.
     */
    private int uid = -1;
    private String pkgName;
    private String procName;
    private int appType = 0;
    private String typeName;
    private long time = 0;
    private int count = 0;

    public CPAppAbnormalRecord(int uid, String pkgName, String procName, int appType, String typeName, long time, int count) {
        this.uid = uid;
        this.pkgName = pkgName;
        this.procName = procName;
        this.appType = appType;
        this.typeName = typeName;
        this.time = time;
        this.count = count;
    }

    public int getAppType() {
        return appType;
    }

    public int getCount() {
        return count;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getProcName() {
        return procName;
    }

    public long getTime() {
        return time;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getUid() {
        return uid;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
