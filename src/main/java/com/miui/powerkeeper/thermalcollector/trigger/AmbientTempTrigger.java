package com.miui.powerkeeper.thermalcollector.trigger;

import android.os.Message;

import com.miui.powerkeeper.PowerKeeperManager;

/**
 * Forwards ambient temperature updates, which arrive as messages with what -38, to the rules
 * attached through setRule.
 */
public class AmbientTempTrigger extends BaseTrigger {
    private volatile boolean mWorking;

    @Override
    protected void onStateChanged(Message message) {
        // Any other message code reaching this handler, or any message while stopped, is ignored.
        if (mWorking && message.what == -38) {
            handleRuleMessage(message);
        }
    }

    @Override
    public void startWork() {
        mWorking = true;
        PowerKeeperManager.getInstance().getEventsAggregator().registerForAmbientTemperature(mHandler);
    }

    @Override
    public void stopWork() {
        // Stops forwarding and drops -38 messages still pending on the handler.
        mWorking = false;
        mHandler.removeMessages(-38);
    }
}
