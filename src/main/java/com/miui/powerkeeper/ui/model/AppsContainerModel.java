/*
 * Plain holder for one app row: package name, display label, group id, checked state, and a power
 * checker type that stays null until set. The list adapter sorts rows by label, which must be set
 * before sorting, and groups them under headers drawn from package-keyed maps.
 */
package com.miui.powerkeeper.ui.model;

public class AppsContainerModel {

    private String mPkgName;
    private String mAppLabel;
    private int mAppGroupId;
    private boolean mAppChecked;
    private PowerCheckerType mPowerCheckerType = null;

    public String getPkgName() {
        return mPkgName;
    }

    public void setPkgName(String name) {
        mPkgName = name;
    }

    public String getAppLabel() {
        return mAppLabel;
    }

    public void setAppLabel(String label) {
        mAppLabel = label;
    }

    public int getAppGroupId() {
        return mAppGroupId;
    }

    public void setPowerCheckerType(PowerCheckerType type) {
        mPowerCheckerType = type;
    }

    public PowerCheckerType getPowerCheckerType() {
        return mPowerCheckerType;
    }

    public void setAppGroupId(int groupId) {
        mAppGroupId = groupId;
    }

    public boolean isAppChecked() {
        return mAppChecked;
    }

    public void setAppChecked(boolean checked) {
        mAppChecked = checked;
    }
}
