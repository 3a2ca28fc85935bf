package com.miui.powerkeeper.thermalcollector.trigger;

import android.os.Message;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;

/**
 * Forwards flash temperature updates, which arrive as messages with what -39, to the attached
 * rules.
 */
public class FlashTempTrigger extends BaseTrigger {
    private volatile boolean mWorking;

    @Override
    protected void onStateChanged(Message message) {
        // Any other message code, or any message while stopped, is ignored.
        if (mWorking && message.what == EventsAggregator.COMMON_MSG_FLASH_TEMPERATURE_CHANGE) {
            handleRuleMessage(message);
        }
    }

    @Override
    public void startWork() {
        mWorking = true;
        PowerKeeperManager.getInstance().getEventsAggregator().registerForFlashTemperature(mHandler);
    }

    @Override
    public void stopWork() {
        // Stops forwarding and drops -39 messages still pending on the handler.
        mWorking = false;
        mHandler.removeMessages(EventsAggregator.COMMON_MSG_FLASH_TEMPERATURE_CHANGE);
    }
}
