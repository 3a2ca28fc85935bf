/*
 * Listens for permission-guarded record-start and record-end broadcasts and turns each into a
 * power state machine event plus a video record state on EventsAggregator. For a start, the level
 * is picked from the quality and fps extras, and an end always sends the same pair. The receiver
 * registers itself in its constructor, so creating it is enough to start receiving.
 */
package com.miui.powerkeeper.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.powerkeeper.event.EventsAggregator;

/**
 * Forwards video record start/end broadcasts to the power state machine and EventsAggregator
 */
public class FKVideoReceiver extends BroadcastReceiver {
    private static final String TAG = "FKVideoReceiver";
    private static final int FPS_60 = 60;
    private static final int QUALITY_2160P = 8;
    private static final int QUALITY_8KUHD = 3001;
    private static final String RECORD_START = "record_start";
    private static final String RECORD_END = "record_end";
    private EventsAggregator mEventsAggregator;

    public FKVideoReceiver(Context context, EventsAggregator eventsAggregator) {
        IntentFilter f = new IntentFilter();
        f.addAction(RECORD_START);
        f.addAction(RECORD_END);
        // The camera app sends these; other senders are refused.
        context.registerReceiver(this, f, "miui.permission.USE_INTERNAL_GENERAL_API", null);
        mEventsAggregator = eventsAggregator;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( intent == null ) {
            return;
        }
        // Missing extras read as -1, which matches no case, so such a start is ignored.
        int quality=intent.getIntExtra("quality", -1);
        int fps=intent.getIntExtra("fps", -1);
        final String action = intent.getAction();
        if (RECORD_START.equals(action)) {
            // Example: quality 8 at 30 fps sends event 4016 and state 1. Quality 8 at 60 fps, or
            // quality 3001 at any fps, sends 4018 and state 2, and any other quality sends
            // nothing.
            switch (quality) {
                case QUALITY_8KUHD:
                    PowerStateMachineProxy.getInstance().sendEvent(4018, null);
                    mEventsAggregator.notifyForVideoRecordState(2);
                    break;
                case QUALITY_2160P:
                    if(fps == FPS_60) {
                        PowerStateMachineProxy.getInstance().sendEvent(4018, null);
                        mEventsAggregator.notifyForVideoRecordState(2);
                    }else {
                        PowerStateMachineProxy.getInstance().sendEvent(4016, null);
                        mEventsAggregator.notifyForVideoRecordState(1);
                    }
                    break;
                default:
                    break;
            }
        } else if (RECORD_END.equals(action)) {
            // Sent for every end broadcast, even when the matching start sent nothing.
            PowerStateMachineProxy.getInstance().sendEvent(4017, null);
            mEventsAggregator.notifyForVideoRecordState(3);
        }
    }
}
