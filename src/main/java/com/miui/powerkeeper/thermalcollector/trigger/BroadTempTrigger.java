/*
 * Forwards board-temperature change messages from the events aggregator to rule evaluation.
 * startWork subscribes mHandler; stopWork unsubscribes it and clears the messages still queued.
 */
package com.miui.powerkeeper.thermalcollector.trigger;

import android.os.Message;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.Utils;

public class BroadTempTrigger extends BaseTrigger {

    private final static int MESSAGE_TIMING_TRIGGER = 0;
    private static final long CYCLE = 30 * 1000;

    private void onTimingTrigger() {

        Message message = mHandler.obtainMessage(MESSAGE_TIMING_TRIGGER);
        String string = FileUtil.getFileString("/sys/class/thermal/thermal_message/board_sensor_temp");
        if (Utils.isNumber(string)) {
            message.arg1 = Integer.parseInt(string);
            handleRuleMessage(message);
        }
        mHandler.sendMessageDelayed(message, CYCLE);
    }

    private void startFileObserver() {
        mHandler.obtainMessage(MESSAGE_TIMING_TRIGGER).sendToTarget();
    }

    @Override
    protected void onStateChanged(Message message) {
        // Only COMMON_MSG_BOARD_TEMPERATURE_CHANGE reaches the rules; any other code arriving on
        // mHandler is dropped here.
        if (message.what == EventsAggregator.COMMON_MSG_BOARD_TEMPERATURE_CHANGE) {
            handleRuleMessage(message);
        }
    }

    @Override
    public void startWork() {
        // Unlike the flash and ambient triggers, this one has no working flag, so forwarding ends
        // only through unregistration and the queue clearing in stopWork.
        PowerKeeperManager.getInstance().getEventsAggregator().registerForBoardTemperature(mHandler);
    }

    @Override
    public void stopWork() {
        // Stops the updates and drops -37 messages still pending on the handler.
        PowerKeeperManager.getInstance().getEventsAggregator().unregisterForBoardTemperature(mHandler);
        mHandler.removeMessages(EventsAggregator.COMMON_MSG_BOARD_TEMPERATURE_CHANGE);
    }
}
