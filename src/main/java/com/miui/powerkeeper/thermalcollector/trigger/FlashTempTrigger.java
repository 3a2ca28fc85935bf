package com.miui.powerkeeper.thermalcollector.trigger;

import android.os.Message;

import com.miui.powerkeeper.PowerKeeperManager;

/**
 * Forwards flash temperature updates, which arrive as messages with what -39, to the attached
 * rules.
 */
public class FlashTempTrigger extends BaseTrigger {
    @Override
    protected void onStateChanged(Message message) {
        // Any other message code is ignored.
        if (message.what == -39) {
            handleRuleMessage(message);
        }
    }

    @Override
    public void startWork() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerForFlashTemperature(mHandler);
    }

    @Override
    public void stopWork() {
        // Only drops -39 messages still pending on the handler.
        mHandler.removeMessages(-39);
    }
}
