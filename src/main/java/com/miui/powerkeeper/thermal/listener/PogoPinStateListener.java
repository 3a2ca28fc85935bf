/*
 * Turns a connection-state broadcast into a state of 1 or 99. init registers an exported receiver
 * for that one action. onReceive maps the int extra and calls modifyCurrentState only when the
 * mapped value differs from mCurrentState, which this class keeps as its own copy of the last
 * pushed value. uninstall runs the base cleanup and then unregisters the receiver.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;

public class PogoPinStateListener extends ElementListener {
    private static final String ACTION_POGO_CONNECTED_STATE = "miui.intent.action.ACTION_POGO_CONNECTED_STATE";

    private static final String EXTRA_POGO_CONNECTED_STATE = "miui.intent.extra.EXTRA_POGO_CONNECTED_STATE";
    private final int DEFAULT_VALUE = 99;
    /**
     * Starts at 99 to match initCurrentState, so a first broadcast that maps to 99 is not pushed
     * again.
     */
    private int mCurrentState = DEFAULT_VALUE;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(ACTION_POGO_CONNECTED_STATE)) {
                int state = intent.getIntExtra(EXTRA_POGO_CONNECTED_STATE, 0);
                // A missing extra reads as 0 and, like every value other than 1, becomes 99.
                if (state != 1) {
                    state = DEFAULT_VALUE;
                }
                // Example: the extras 1, 1, 0 push 1 once and then push 99; the second 1 is
                // dropped.
                if (state != mCurrentState) {
                    mCurrentState = state;
                    modifyCurrentState(mCurrentState);
                }
            }
        }
    };

    @Override
    public int initCurrentState() {
        return DEFAULT_VALUE;
    }

    @Override
    void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_POGO_CONNECTED_STATE);
        AutoRegister.getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
    }

    @Override
    public void uninstall() {
        super.uninstall();
        AutoRegister.getContext().unregisterReceiver(mReceiver);
    }
}
