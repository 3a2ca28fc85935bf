/*
 * Listens for the user-present broadcast and forwards each one to
 * EventsAggregator.notifyForUserPresent. The mStarted flag keeps repeated start or stop calls from
 * registering twice or unregistering a receiver that is not registered.
 */
package com.miui.powerkeeper.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.powerkeeper.event.EventsAggregator;

public class UserPresentObserver {
    private Context mContext;
    private EventsAggregator mEventsAggregator;
    private boolean mStarted = false;

    public UserPresentObserver(Context context, EventsAggregator eventsAggregator) {
        mContext = context;
        mEventsAggregator = eventsAggregator;
    }

    public void start() {
        if (!mStarted) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            mContext.registerReceiver(mReceiver, filter);
            mStarted = true;
        }
    }

    public void stop() {
        if (mStarted) {
            mContext.unregisterReceiver(mReceiver);
            mStarted = false;
        }
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions other than user-present are ignored.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mEventsAggregator.notifyForUserPresent();
            }
        }
    };
}
