/*
 * Placeholder listener: its state is 0, it registers for nothing and it leaves every event
 * unhandled.
 */
package com.miui.powerkeeper.thermal.listener;

public class NullListener extends ElementListener {
    @Override
    public int initCurrentState() {
        return 0;
    }

    @Override
    void init() {
    }

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
    }
}
