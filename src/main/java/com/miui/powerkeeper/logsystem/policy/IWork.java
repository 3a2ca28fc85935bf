/*
 * Lifecycle shared by the policies: open or close a window, then destroy.
 */
package com.miui.powerkeeper.logsystem.policy;

public interface IWork {
    void startWorking();

    void stopWorking();

    void destroy();
}
