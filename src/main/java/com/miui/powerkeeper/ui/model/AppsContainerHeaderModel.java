package com.miui.powerkeeper.ui.model;

/**
 * This class does not override equals or hashCode, so it works as a map key by identity. Changing
 * the title does not affect lookup.
 */
public class AppsContainerHeaderModel {
    private String mHeaderTitle;
    private AppsContainerHeaderType mHeaderType;

    public String getHeaderTitle() {
        return mHeaderTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        mHeaderTitle = headerTitle;
    }

    public void setAppsContainerHeaderType(AppsContainerHeaderType headerType) {
        mHeaderType = headerType;
    }

    public AppsContainerHeaderType getAppsContainerHeaderType() {
        return mHeaderType;
    }
}
