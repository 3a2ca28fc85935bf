/*
 * Holds one list section: its display title, its type, which the adapter's header comparator uses
 * to order sections, and its AppConfigInfo list. It defines no equals or hashCode, so as a map key
 * it matches by object identity.
 */
package com.miui.powerkeeper.ui.model;

import java.util.ArrayList;

public class AppsContainerHeaderModel implements Cloneable {
    private String mHeaderTitle;
    private AppsContainerHeaderType mHeaderType;
    private ArrayList<AppConfigInfo> mConfigInfos;

    public ArrayList<AppConfigInfo> getConfigInfos() {
        return mConfigInfos;
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setConfigInfos(ArrayList<AppConfigInfo> configInfos) {
        mConfigInfos = configInfos;
    }

    /**
     * A shallow copy: the copy shares the list of configs.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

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
