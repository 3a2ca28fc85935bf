package com.miui.powerkeeper.thermalcollector.trigger;

import android.os.Message;

import com.miui.powerkeeper.PowerKeeperManager;

/**
 * Forwards ambient temperature updates, which arrive as messages with what -38, to the rules
 * attached through setRule.
 */
public class AmbientTempTrigger extends BaseTrigger {
    @Override
    protected void onStateChanged(Message message) {
        // Any other message code reaching this handler is ignored.
        if (message.what == -38) {
            handleRuleMessage(message);
        }
    }

    @Override
    public void startWork() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerForAmbientTemperature(mHandler);
    }

    @Override
    public void stopWork() {
        // Only drops -38 messages still pending on the handler.
        mHandler.removeMessages(-38);
    }
}
