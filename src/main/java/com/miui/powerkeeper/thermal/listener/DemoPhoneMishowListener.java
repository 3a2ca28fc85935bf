/*
 * Raises a demo thermal state when the DEMO_THERMAL_MODE_ON broadcast arrives: the receiver posts
 * a message, and elementChanged sets the state to 98. Nothing in this class sets it back from 98.
 * init also sends a readiness broadcast to the sending package one second after registering the
 * receiver.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;

public class DemoPhoneMishowListener extends ElementListener {
    private static final int DEMO_THERMAL_MODE_CHANGED = 0;

    @Override
    public void elementChanged(int elementId, Object arg, int arg1, int arg2) {
        switch (elementId) {
            case DEMO_THERMAL_MODE_CHANGED:
                modifyCurrentState(98);
                break;
        }
    }

    @Override
    void init() {
        IntentFilter filter = new IntentFilter("com.xiaomi.mihomemanager.DEMO_THERMAL_MODE_ON");
        AutoRegister.getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

        // delay 1s to inform mishow initialization is completed
        mElementHandler.postDelayed(new Runnable() {
            public void run() {
                // setPackage confines delivery of this broadcast to that one package.
                Intent intent = new Intent("com.miui.powerkeeper.DEMO_PHONE_LISTENER_INIT");
                intent.setPackage("com.xiaomi.mihomemanager");
                AutoRegister.getContext().sendBroadcast(intent);
            }
        }, 1000);
    }

    @Override
    public int initCurrentState() {
        // Starts at 99 with no query; demo mode is only seen once the broadcast arrives after
        // init.
        return 99;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals("com.xiaomi.mihomemanager.DEMO_THERMAL_MODE_ON")) {
                mElementHandler.obtainMessage(DEMO_THERMAL_MODE_CHANGED).sendToTarget();
            }
        }
    };
}
