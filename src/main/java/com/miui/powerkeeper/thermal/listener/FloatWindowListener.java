/*
 * Turns the window-mode bit mask sent with the smart-power scenario event into state 1, 2 or 99,
 * starting at 99.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;

public class FloatWindowListener extends ElementListener {


    @Override
    public int initCurrentState() {
        return 99;
    }

    @Override
    public void elementChanged(int what, Object arg, int arg1, int arg2) {
        long window = (long) arg;
        // Split-screen bits are tested first, so a mask holding both 0x4 and 0x20 gives 1; 0x8000
        // alone gives 2; 0 gives 99.
        boolean inSplitScreen = (0x4L & window) != 0 || (0x1000L & window) != 0;
        boolean inFloatingWindow = (0x20L & window) != 0 || (0x8000L & window) != 0;
        int value;
        if (inSplitScreen) value = 1;
        else if (inFloatingWindow) value = 2;
        else value = 99;
        modifyCurrentState(value);
    }

    @Override
    void init() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerSmartPowerScenarioIdChanged(
                mElementHandler);
    }
}
