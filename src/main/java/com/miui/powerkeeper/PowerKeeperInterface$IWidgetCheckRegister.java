package com.miui.powerkeeper;

/**
 * getCurrentWidgets returns Integer[], the same type as the widgetIds in onWidgetChange.
 */
public interface PowerKeeperInterface$IWidgetCheckRegister {
        void registerWidgetChangeListener(PowerKeeperInterface$WidgetChangedCallback callback);

        void unregisterWidgetChangeListener(PowerKeeperInterface$WidgetChangedCallback callback);

        Integer[] getCurrentWidgets(int uid);
    }
