/*
 * Orders headers by the declaration order of their type: CHECKED minus OTHERS is 0 minus 2, so
 * CHECKED sorts first; both headers need a type set.
 */
package com.miui.powerkeeper.ui.model;

import java.util.Comparator;

public class AppsContainerHeaderComparator implements Comparator<AppsContainerHeaderModel> {

    @Override
    public int compare(AppsContainerHeaderModel br1, AppsContainerHeaderModel br2) {
        AppsContainerHeaderType header1 = br1.getAppsContainerHeaderType();
        AppsContainerHeaderType header2 = br2.getAppsContainerHeaderType();
        return (header1.ordinal() - header2.ordinal());
    }
}
