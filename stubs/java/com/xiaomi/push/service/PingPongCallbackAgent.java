// Stand-in for com.xiaomi.push.service.PingPongCallbackAgent (push service host): tells the plug-in when the
// server answered a ping.
package com.xiaomi.push.service;

import android.content.Context;

public class PingPongCallbackAgent {

    public interface OnPingPongListener {
        void onPong();
    }

    private static volatile OnPingPongListener sListener;

    public static void setOnPingPongListener(Context context, OnPingPongListener listener) {
        sListener = listener;
    }

    /**
     * The server answered a ping.
     */
    public static void onPong() {
        OnPingPongListener l = sListener;
        if (l != null) {
            l.onPong();
        }
    }
}
