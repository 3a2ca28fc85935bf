/*
 * Turns battery-change callbacks into rule checks. The listener packs the six reported values into
 * an int array and calls handleRuleMessage at once, so neither the handler queue nor
 * onStateChanged is involved.
 */
package com.miui.powerkeeper.thermalcollector.trigger;

import android.os.Message;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;

public class BatteryTrigger extends BaseTrigger {


    private final PowerKeeperInterface.BatteryStatusListener mBatteryStatusReceiver =
            (status, plugged, chargetype, currentBatLevel, batCapacity, batSn) -> {
                Message m2Send = mHandler.obtainMessage();
                // Rules read obj by index in this order: status, plugged, charge type, current
                // level, capacity, then batSn. The message keeps what 0 from obtainMessage and is
                // never sent.
                int[] batStats = {status, plugged, chargetype, currentBatLevel, batCapacity, batSn};
                m2Send.obj = batStats;
                handleRuleMessage(m2Send);
            };

    private void registerListener() {
        PowerKeeperInterface.BatteryChangedCallback callBack = new PowerKeeperInterface.BatteryChangedCallback(mHandler, mBatteryStatusReceiver);
        PowerKeeperManager.getInstance().registerBatteryChangedListener(callBack);
    }

    private void unregisterListener() {
        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        EventsAggregator eventsAggregator = pm.getEventsAggregator();
        eventsAggregator.unregisterBatteryLevelListener(mHandler);
    }

    @Override
    protected void onStateChanged(Message message) {

    }

    @Override
    public void startWork() {
        registerListener();
    }

    @Override
    public void stopWork() {
        unregisterListener();
    }
}
