package com.miui.powerkeeper.ui.model;

/**
 * Declaration order sets the order of the list sections, so reordering these constants reorders
 * the list.
 */
public enum AppsContainerHeaderType {

    CHECKED,      // show in list top
    UNCHECKED,    // show second in list
    OTHERS  // show third in list
}
