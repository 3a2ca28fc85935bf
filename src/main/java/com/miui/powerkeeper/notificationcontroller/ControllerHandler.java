/*
 * Runs on the controller's handler thread and dispatches each message code, matching the
 * controller's MSG_ constants, to the controller; code 17 and unknown codes fall through to
 * default and are ignored.
 */
package com.miui.powerkeeper.notificationcontroller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.util.Log;

class ControllerHandler extends Handler {

    final FirstNotificationController controller;

    public ControllerHandler(FirstNotificationController controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
        // INIT and ENABLE each set their own flag once, and initInternal registers the state
        // listener only when both are set, so whichever message arrives second triggers it.
        // Example: ENABLE first sets isEnabled but checkEnabled is false; a later INIT sets
        // isInited and registers.
        case 1: // MSG_INIT
            if (!controller.isInited) {
                Log.d(FirstNotificationController.TAG, "init");
                controller.isInited = true;
                if (controller.checkEnabled())
                    controller.initInternal();
            }
            break;
        case 2: // MSG_ENABLE
            if (!controller.isEnabled) {
                controller.isEnabled = true;
                Log.d(FirstNotificationController.TAG, "enable");
                if (controller.checkEnabled())
                    controller.initInternal();
            }
            break;
        case 16: // MSG_NOTIFICATION_POSTED
            StatusBarNotification ntf = (StatusBarNotification) msg.obj;
            controller.handleNotification(ntf);
            break;
        case 3: // MSG_IDLE_STATE
            controller.handleIdleState();
            break;
        case 4: // MSG_UNLOCK_STATE
            controller.handleUnlockState();
            break;
        default:
            break;
        }
    }
}
