package com.miui.powerkeeper;

/**
 * Reports both the uid and the pid of the process that died.
 */
public interface PowerKeeperInterface$IProcessDiedListener {
        void onProcessDiedListener(int uid, int pid);
    }
