package com.xiaomi.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.xiaomi.push.service.MIPushEventProcessorAgent;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The host's part, as the push service process com.xiaomi.xmsf does it: it loads the plug-in, calls
 * ExtensionPluginsInit.onApplicationCreate, and delivers a message through the agents the plug-in installed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPluginExample {

    @After
    public void tearDown() {
        PushHost.stop();
    }

    @Test
    public void hostDeliversAMessageThroughThePlugin() {
        Application app = PushHost.start();
        XmPushActionContainer message = PushHost.message("m-1");
        // the pull-down listener lets an ordinary message through, then the host posts it
        if (!MIPushEventProcessorAgent.getPullDownListener().handleReceiveMessage(message)) {
            PushHost.deliver(message);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<StatusBarNotification> posted = List.of(nm.getActiveNotifications());
        for (StatusBarNotification sbn : posted) {
            System.out.println("posted for " + sbn.getTag() + ": "
                    + sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        assertEquals(1, posted.size());
        assertEquals(PushHost.TARGET, posted.get(0).getTag());
        assertEquals("title m-1", posted.get(0).getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
