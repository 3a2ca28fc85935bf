/*
 * Fixed-state listener: it starts at 99, registers for nothing and ignores every event, so nothing
 * in this class moves its state.
 */
package com.miui.powerkeeper.thermal.listener;

public class MiscListener extends ElementListener {

    @Override
    int initCurrentState() {
        return 99;
    }

    @Override
    void init() {
    }

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
    }
}
