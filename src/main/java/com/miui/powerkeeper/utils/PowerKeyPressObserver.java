/*
 * Relays power-key-up broadcasts to an EventsAggregator. start registers a receiver for that
 * action on the given Context and stop unregisters it. mStarted turns repeated start or stop calls
 * into no-ops, so the receiver is registered at most once and is unregistered only after a
 * registration.
 */
package com.miui.powerkeeper.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.powerkeeper.event.EventsAggregator;

public class PowerKeyPressObserver {
    private Context mContext;
    private EventsAggregator mEventsAggregator;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.KEYCODE_POWER_UP".equals(intent.getAction())) {
                PowerKeyPressObserver.this.mEventsAggregator.notifyForPowerKeyPressed();
            }
        }
    };
    private boolean mStarted;

    public PowerKeyPressObserver(Context context, EventsAggregator eventsAggregator) {
        this.mStarted = false;
        this.mContext = context;
        this.mEventsAggregator = eventsAggregator;
    }

    public void start() {
        if (!this.mStarted) {
            this.mContext.registerReceiver(this.mReceiver, new IntentFilter("android.intent.action.KEYCODE_POWER_UP"));
            this.mStarted = true;
        }
    }

    public void stop() {
        if (this.mStarted) {
            this.mContext.unregisterReceiver(this.mReceiver);
            this.mStarted = false;
        }
    }
}
