/*
 * Tracks whether the display is folded, as 99 for folded and 98 otherwise. The value is seeded
 * from the events aggregator and then updated from fold events, which arrive as message 3.
 */
package com.miui.powerkeeper.thermal.listener;

import android.os.AsyncResult;

import com.miui.powerkeeper.PowerKeeperManager;

public class FoldListener extends ElementListener {
    @Override
    public int initCurrentState() {
        final boolean folded = PowerKeeperManager.getInstance().getEventsAggregator().getFoldedStatus();
        return folded ? 99 : 98;
    }

    @Override
    public void elementChanged(int what, Object args, int arg1, int arg2) {
        switch (what) {
            case 3:
                AsyncResult result = (AsyncResult) args;
                // The AsyncResult payload holds a Boolean, which is unboxed here.
                boolean folded = (boolean) result.result;
                modifyCurrentState(folded ? 99 : 98);
                break;
            default:
                break;
        }
    }

    @Override
    void init() {
        // The 3 passed here is the what value that elementChanged switches on.
        PowerKeeperManager.getInstance().getEventsAggregator().registerForDisplayFold(mElementHandler, 3);
    }
}
