package com.miui.powerkeeper.ui.common;

import android.os.Handler;
import android.os.Looper;

/**
 * UI-thread handler that the screens and their list rows share: each event is a message code
 * with one object.
 */
public class EventHandler extends Handler {
    public EventHandler() {
        super(Looper.getMainLooper());
    }

    public void sendEventMessage(int what, Object obj) {
        sendMessage(obtainMessage(what, obj));
    }

    public void sendEventMessageDelayed(int what, Object obj, long delayMillis) {
        sendMessageDelayed(obtainMessage(what, obj), delayMillis);
    }
}
