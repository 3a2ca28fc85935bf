/*
 * Copies the IEC state delivered with event -28 straight into the element state, which starts at
 * 99.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;

public class IECListener extends ElementListener {
    @Override
    public int initCurrentState() {
        return 99;
    }

    @Override
    public void elementChanged(int what, Object obj, int arg1, int arg2) {
        switch (what) {
            case -28:
                // The payload is an Integer used unchanged as the new state.
                int state = (int) obj;
                modifyCurrentState(state);
                break;
            default:
                break;
        }
    }

    @Override
    void init() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerIECStateChanged(mElementHandler);
    }
}
