/*
 * Turns one broadcast flag into this listener's state, either 1 or 0. init registers an exported
 * receiver for a single action, using the context from AutoRegister. Each matching broadcast reads
 * its int extra and passes the value to modifyCurrentState. The state starts at 0. uninstall runs
 * the base cleanup and then unregisters the receiver, so init has to run before uninstall.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;

public class LowTempChargeListener extends ElementListener {
    private static final String ACTION_PK_LOW_TEMP_CHARGE = "miui.intent.action.ACTION_POWER_KEEPER_LOW_TEMP_FAST_CHARGING";
    private static final String EXTRA_PK_LOW_TEMP_CHARGE = "miui.intent.extra.ACTION_POWER_KEEPER_LOW_TEMP_FAST_CHARGING";

    private static final int DEFAULT_VALUE = 0;

    private static final String TAG = "LowTempChargeListener";

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(ACTION_PK_LOW_TEMP_CHARGE)) {
                int state = intent.getIntExtra(EXTRA_PK_LOW_TEMP_CHARGE, DEFAULT_VALUE);
                // A missing extra falls back to 0, and every value other than 1 is forced to 0, so
                // only 0 or 1 is ever pushed. For example, an extra of 2 becomes 0.
                if (state != 1) {
                    state = 0;
                }
                // This class does not compare against the last value, so a repeated broadcast is
                // passed on again.
                modifyCurrentState(state);
            }
        }
    };

    @Override
    public int initCurrentState() {
        return DEFAULT_VALUE;
    }

    @Override
    void init() {
        IntentFilter filter = new IntentFilter(ACTION_PK_LOW_TEMP_CHARGE);
        Context context = AutoRegister.getContext();
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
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
