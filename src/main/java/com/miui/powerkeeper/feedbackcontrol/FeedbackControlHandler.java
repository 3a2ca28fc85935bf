/*
 * Turns feedback message codes into listener callbacks on the service's own worker thread.
 * FeedbackControlService creates this handler on its HandlerThread looper and passes it to its
 * battery and reachability managers. Each known code is passed unchanged to dispatchFeedbackEvent,
 * which notifies every registered listener.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class FeedbackControlHandler extends Handler {
    final FeedbackControlService service;

    public FeedbackControlHandler(FeedbackControlService engine, Looper looper) {
        // Binding to the looper passed in means dispatches run on that thread, not on the thread
        // that sent the message.
        super(looper);
        service = engine;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes outside 0–5 fall through with no effect. Only msg.what is read; arg1, arg2 and obj
        // are ignored.
        switch (msg.what) {
            case FeedbackControlService.MSG_BATTERY_BECOME_HEAT:
                service.dispatchFeedbackEvent(FeedbackControlService.MSG_BATTERY_BECOME_HEAT);
                break;
            case FeedbackControlService.MSG_BATTERY_COOL_DOWN:
                service.dispatchFeedbackEvent(FeedbackControlService.MSG_BATTERY_COOL_DOWN);
                break;
            case FeedbackControlService.MSG_INTERNET_DISCONNECTED:
                service.dispatchFeedbackEvent(FeedbackControlService.MSG_INTERNET_DISCONNECTED);
                break;
            case FeedbackControlService.MSG_INTERNET_RECONNECTED:
                service.dispatchFeedbackEvent(FeedbackControlService.MSG_INTERNET_RECONNECTED);
                break;
            case FeedbackControlService.MSG_GOOGLE_NETWORK_CONNECTED:
                service.dispatchFeedbackEvent(FeedbackControlService.MSG_GOOGLE_NETWORK_CONNECTED);
                break;
            case FeedbackControlService.MSG_GOOGLE_NETWORK_DISCONNECTED:
                service.dispatchFeedbackEvent(FeedbackControlService.MSG_GOOGLE_NETWORK_DISCONNECTED);
                break;
        }
    }
}
