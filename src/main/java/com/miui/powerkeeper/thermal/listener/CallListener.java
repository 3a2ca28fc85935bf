/*
 * Reports off-hook call state as a thermal state, 98 while off hook and 99 otherwise, seeded from
 * the events aggregator and updated by its callbacks.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;

public class CallListener extends ElementListener {
    @Override
    void init() {
        EventsAggregator aggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        aggregator.registerForOffHookCallState(mElementHandler);
    }

    @Override
    public void elementChanged(int elementId, Object arg, int arg1, int arg2) {
        // arg must be a Boolean; a null or other type throws on the cast.
        boolean volteOn = (boolean) arg;
        int state = volteOn ? 98 : 99;
        modifyCurrentState(state);
    }

    @Override
    public int initCurrentState() {
        return PowerKeeperManager.getInstance().getEventsAggregator().isOffHookInCall() ? 98 : 99;
    }
}
