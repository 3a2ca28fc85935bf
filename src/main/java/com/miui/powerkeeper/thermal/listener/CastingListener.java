/*
 * Reports a casting thermal state from smart power scenario ids: 98 when one mask bit is set in
 * the id, 99 otherwise, starting at 99.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;

public class CastingListener extends ElementListener {
    @Override
    void init() {
        EventsAggregator aggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        aggregator.registerSmartPowerScenarioIdChanged(mElementHandler);
    }

    @Override
    public void elementChanged(int elementId, Object arg, int arg1, int arg2) {
        // arg must be a Long scenario id; all other bits are ignored.
        int state =
                (((long) arg) & 0x2000000000000L) != 0
                        ? 98
                        : 99;
        modifyCurrentState(state);
    }

    @Override
    public int initCurrentState() {
        return 99;
    }
}
