/*
 * Holds a serializable record of one app: its label, package name, config string, system flag,
 * checked state and a PYInfo. It also has public uid and activeState fields that are set directly.
 */
package com.miui.powerkeeper.ui.model;

import java.io.Serializable;

public  class AppConfigInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized forms readable after compatible class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;
	private String label;
	private String packageName;
	private String config;
	private boolean isSystem;
	/**
	 * Selection state shown by list check boxes; the adapter sets it from the saved pick set and
	 * from user toggles.
	 */
	private boolean checked;
	private PYInfo pyInfo;
	public int uid;
	public String activeState;
	
	public boolean getChecked() {
        return checked;
    }

    public String getConfig() {
        return config;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public PYInfo getPyInfo() {
        return pyInfo;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPyInfo(PYInfo pyInfo) {
        this.pyInfo = pyInfo;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    @Override
    public String toString() {
        // Only packageName and label appear here; the other fields are left out.
        return "AppConfigInfo [packageName=" + packageName + ", label=" + label + "]";
    }
}
