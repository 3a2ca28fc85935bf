/*
 * Event carrying one flag for whether a loading indicator should be shown; it is built only
 * through create and has no setter.
 */
package com.miui.powerkeeper.ui.common;

public class NotifyLoadingShownEvent {
    private boolean mShown;

    private NotifyLoadingShownEvent() {
    }

    public static NotifyLoadingShownEvent create(boolean shown) {
        NotifyLoadingShownEvent nlse = new NotifyLoadingShownEvent();
        nlse.mShown = shown;
        return nlse;
    }

    public boolean isShown() {
        return mShown;
    }
}
