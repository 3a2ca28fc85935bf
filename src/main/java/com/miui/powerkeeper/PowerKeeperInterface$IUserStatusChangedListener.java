package com.miui.powerkeeper;

/**
 * Four independent per-user events. Each boolean gives the new status.
 */
public interface PowerKeeperInterface$IUserStatusChangedListener {
        void onUserRunningStatusChange(int userId, boolean started);

        void onUserForegroundStatusChange(int userId, boolean started);

        void onUserEnableStatusChange(int userId, boolean enabled);

        void onXSpaceStatusChange(int userId, boolean isInXSpace);
    }
