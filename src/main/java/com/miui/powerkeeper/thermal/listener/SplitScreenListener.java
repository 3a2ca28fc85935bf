/*
 * Listens for smart-power scenario id changes and sets state 98 when bit 48 of the 64-bit id is
 * set, else 99, which is also the starting state.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;

public class SplitScreenListener extends ElementListener {
    @Override
    public void elementChanged(int i, Object o, int i1, int i2) {
        long smartId = ((Long) o).longValue();
        int state = (smartId & 0x1000000000000L) != 0  ? 98 : 99;
        modifyCurrentState(state);
    }

    @Override
    void init() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerSmartPowerScenarioIdChanged(mElementHandler);
    }

    @Override
    public int initCurrentState() {
        return 99;
    }
}
