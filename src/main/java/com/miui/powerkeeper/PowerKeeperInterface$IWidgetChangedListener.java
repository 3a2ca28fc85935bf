package com.miui.powerkeeper;

/**
 * widgetIds is a boxed Integer[], so its elements may be null.
 */
public interface PowerKeeperInterface$IWidgetChangedListener {
        void onWidgetChange(int uid, Integer[] widgetIds);
    }
