/*
 * Checks that notifications posted to and removed from the app's NotificationListener reach a
 * listener registered on the manager. The listener service passes each event on as a
 * started-service intent. Robolectric only records such starts, so the test drains the recorded
 * starts and delivers those with the powerkeeper.action.NTF action through startService. After
 * that, the registered callback has heard both events in order.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class NotificationsJobTest extends ManagerJobsBase {
    /** A posted and a removed notification reach a registered listener. */
    @Test
    public void notificationsReachRegisteredListeners() {
        PowerKeeperManager manager = startApp();
        List<String> heard = new ArrayList<>();
        manager.registerNotificationListener(new PowerKeeperInterface.INotificationListener() {
            @Override
            public void onNotificationPosted(StatusBarNotification sbn) {
                heard.add("posted " + sbn.getPackageName());
            }

            @Override
            public void onNotificationRemoved(StatusBarNotification sbn) {
                heard.add("removed " + sbn.getPackageName());
            }
        });
        // A notification from uid 10050 with id 1 for user 0. Only the package name is checked.
        StatusBarNotification sbn = new StatusBarNotification("com.example.chat", "com.example.chat", 1,
                null, 10050, 0, 0, new Notification(), UserHandle.of(0), 0L);
        // Robolectric creates the listener service directly. No system binding takes place.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(sbn);
        listener.onNotificationRemoved(sbn);

        Intent intent;
        // Drains every recorded start. Starts with other actions are dropped.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (!"powerkeeper.action.NTF".equals(intent.getAction())) {
                continue;
            }
            // Android creates the named service and hands it the intent.
            startService(intent);
        }
        // Order matters: posted comes before removed, as the drained intents were delivered in the
        // order they were recorded.
        assertEquals(List.of("posted com.example.chat", "removed com.example.chat"), heard);
    }
}
