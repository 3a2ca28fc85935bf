/*
 * Delays foreground and screen-state changes by three seconds before the rules are checked. Each
 * incoming message is re-posted with what 0 and its original code in arg1. When it arrives, the
 * code is restored and the copy goes to handleRuleMessage.
 */
package com.miui.powerkeeper.thermalcollector.trigger;

import android.annotation.NonNull;
import android.os.Message;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;

public class ForegroundTrigger extends BaseTrigger {

    private final int MSG_DELAY_HANDLER_WORK = 0;

    private void registerListener() {
        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        EventsAggregator eventsAggregator = pm.getEventsAggregator();
        eventsAggregator.registerForForegroundInfo(mHandler);
        eventsAggregator.registerForScreenOff(mHandler, null);
        eventsAggregator.registerForScreenOn(mHandler, null);

    }

    private void unregisterListener() {
        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        EventsAggregator eventsAggregator = pm.getEventsAggregator();
        eventsAggregator.unregisterForForegroundInfo(mHandler);
        eventsAggregator.unregisterForScreenOff(mHandler);
        eventsAggregator.unregisterForScreenOn(mHandler);
    }

    @Override
    protected void onStateChanged(@NonNull Message msg) {
        int state = msg.what;
        // 状态变化先延迟3秒，再以原状态处理规则
        if (state == MSG_DELAY_HANDLER_WORK) {
            // A copy is needed because the looper recycles msg after handleMessage returns. The
            // copy keeps obj, arg2 and the original's target handler.
            Message m2Send = Message.obtain(msg);
            m2Send.what = m2Send.arg1;
            this.handleRuleMessage(m2Send);
        } else {
            Message m2Send = Message.obtain(msg);
            m2Send.what = MSG_DELAY_HANDLER_WORK;
            // Example: a message with what -5 is posted again as what 0, arg1 -5, and after 3000
            // ms it is checked as what -5. A message that already arrives with what 0 takes the
            // first branch at once.
            m2Send.arg1 = state;
            mHandler.sendMessageDelayed(m2Send, 3000);
        }
    }

    @Override
    public void startWork() {
        registerListener();
    }

    @Override
    public void stopWork() {
        unregisterListener();
        mHandler.removeMessages(-9);
        mHandler.removeMessages(-5);
        mHandler.removeMessages(-4);
    }
}
