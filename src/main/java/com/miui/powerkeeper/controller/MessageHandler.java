/*
 * Schedules and cancels per-uid delay timers on the controller's Handler, tagging each
 * MSG_DELAY_TIMER_OUT message with the uid's AppState instance so it can be found and removed
 * again. Alongside each Handler delay it records the deadline in elapsed realtime, which onAlarm
 * uses to fire overdue timers at once. Its callers in the controller hold mLock, since its methods
 * look states up through getAppStateLocked.
 */
package com.miui.powerkeeper.controller;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseLongArray;

class MessageHandler {
    private static final int MSG_DELAY_TIMER_OUT = 1;

    final ActiveStateController controller;
    private Handler handler;
    /**
     * Maps a uid to its deadline in elapsed realtime milliseconds. An entry exists only while a
     * timer with a positive delay is pending.
     */
    private SparseLongArray uidRealTimeArray;


    MessageHandler(ActiveStateController controller, Handler handler) {
        this.controller = controller;
        this.uidRealTimeArray = new SparseLongArray();
        this.handler = handler;
    }

    void sendMessageDelayed(int uid, long delayMillis) {
        AppState appState = this.controller.getAppStateLocked(uid);
        // A zero or negative delay posts the message for immediate handling and records no
        // deadline.
        if (delayMillis <= 0) {
            Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
            handler.sendMessage(msg);
            return;
        }

        Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
        handler.sendMessageDelayed(msg, delayMillis);

        // Example: a delay of 300000 with elapsedRealtime at 1000000 stores a deadline of 1300000.
        long elapsedRealtime = SystemClock.elapsedRealtime() + delayMillis;
        uidRealTimeArray.put(uid, elapsedRealtime);

        if (ActiveStateController.DEBUG) {
            Log.d(controller.TAG, "sendMessageDelayed: uid = " + uid + " delayMillis = " + delayMillis + " elapsedRealtime = " + elapsedRealtime);
        }
    }

    void removeMessages(int uid) {
        AppState appState = this.controller.getAppStateLocked(uid);
        // Matching is by the AppState instance, so the uid must still map to the same object the
        // message was sent with.
        boolean hasMessage = handler.hasMessages(MSG_DELAY_TIMER_OUT, appState);
        if (hasMessage && ActiveStateController.DEBUG) {
            Log.d(controller.TAG, "removeMessages: hasMessage, uid = " + uid);
        }
        handler.removeMessages(MSG_DELAY_TIMER_OUT, appState);
        uidRealTimeArray.delete(uid);
    }

    void onAlarm(long elapsedRealtime_ms) {
        // iterate backwards since expired entries are deleted while looping
        for (int i = uidRealTimeArray.size() - 1; i >= 0; i--) {
            // Example: a deadline of 1000 and an alarm at 1200 remove the Handler's delayed copy,
            // send the message for immediate handling and drop the deadline, so the timer does not
            // fire twice.
            int uid = uidRealTimeArray.keyAt(i);
            long elapsedRealtime = uidRealTimeArray.valueAt(i);
            if (elapsedRealtime <= elapsedRealtime_ms) {
                if (ActiveStateController.DEBUG) {
                    Log.d(controller.TAG, "onAlarm: uid = " + uid + " elapsedRealtime = " + elapsedRealtime);
                }
                AppState appState = this.controller.getAppStateLocked(uid);
                handler.removeMessages(MSG_DELAY_TIMER_OUT, appState);
                Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
                handler.sendMessage(msg);
                uidRealTimeArray.delete(uid);
            }
        }
    }

    void removeCallbacksAndMessages() {
        handler.removeCallbacksAndMessages(null);
        uidRealTimeArray.clear();
    }


    /**
     * Clears all timers and then nulls the handler and deadline array, so no other method may be
     * called afterwards.
     */
    void onDestory() {
        removeCallbacksAndMessages();
        handler = null;
        uidRealTimeArray = null;
    }
}
