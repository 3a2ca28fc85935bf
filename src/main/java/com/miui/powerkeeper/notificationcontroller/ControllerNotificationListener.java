/*
 * Forwards each posted notification to the controller's handler queue so it is handled on the
 * handler thread; removals are ignored, and restrictions are undone only on the unlock path.
 */
package com.miui.powerkeeper.notificationcontroller;

import android.service.notification.StatusBarNotification;

import com.miui.powerkeeper.PowerKeeperInterface.INotificationListener;

class ControllerNotificationListener implements INotificationListener {

    final FirstNotificationController controller;

    ControllerNotificationListener(FirstNotificationController controller) {
        this.controller = controller;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification ntf) {
        controller.sendNotification(ntf);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification ntf) {
        return;
    }

}
