/*
 * Tracks whether the phone is ringing or in a call, and passes changes on to the power state
 * machine and the events aggregator. The constructor takes the starting state from
 * TelephonyManager, registers for phone-state broadcasts and sets itself as the aggregator's
 * observer. onReceive sends off-hook changes whenever they differ from the aggregator's own flag.
 * It sends in-call changes only when the local flag flips.
 */
package com.miui.powerkeeper.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.miui.powerkeeper.event.EventsAggregator;

public class CallStateReceiver extends BroadcastReceiver{

    private EventsAggregator mEventsAggregator;

    private boolean mIsInCall;

    public CallStateReceiver(Context context, EventsAggregator eventsAggregator) {
        TelephonyManager telephonyManager = TelephonyManager.from(context);
        int callState = telephonyManager.getCallState();
        // Ringing and off hook both count as in call. Starting from the current state means a
        // first broadcast that repeats it sends no event.
        mIsInCall = callState != TelephonyManager.CALL_STATE_IDLE;
        IntentFilter intent = new IntentFilter();
        intent.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        context.registerReceiver(this,intent);
        mEventsAggregator = eventsAggregator;
        eventsAggregator.setObserver(this);
    }

    public boolean isInCall() {
        return mIsInCall;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        boolean inCall = false;
        String state = intent.getStringExtra("state");
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) ||
                state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            inCall = true;
        // Off hook (a call answered or dialled) is reported apart from ringing.
        boolean offHook = state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // This is compared with the aggregator's flag, not a local copy, so ringing to off hook is
        // still reported even though the in-call flag stays true.
        if (offHook != mEventsAggregator.isOffHookInCall()) {
            mEventsAggregator.notifyForOffHookCallState(offHook);
        }
        if (inCall == mIsInCall){
            return;
        }

        mIsInCall = inCall;
        // 4000: call started, 4001: call ended
        if (inCall) {
            PowerStateMachineProxy.getInstance().sendEvent(4000, null);
        } else {
            PowerStateMachineProxy.getInstance().sendEvent(4001, null);
        }
        // The aggregator is told only after the state-machine event has been sent, and only on a
        // real transition.
        mEventsAggregator.notifyForCallState(mIsInCall);
    }
}
