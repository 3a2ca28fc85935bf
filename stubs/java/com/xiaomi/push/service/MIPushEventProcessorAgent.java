// Stand-in for com.xiaomi.push.service.MIPushEventProcessorAgent (push service host): holds the listeners a plug-in
// installs into the host's message processing.
package com.xiaomi.push.service;

import android.content.Context;

import com.xiaomi.xmpush.thrift.XmPushActionContainer;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;

import java.util.Map;

public class MIPushEventProcessorAgent {

    public interface PullDownListener {
        void clearMessage(XmPushActionContainer container);

        boolean handleReceiveMessage(XmPushActionContainer container);

        void clearMessage(String pkgName);
    }

    public interface EventProcessorListener {
        Map<String, String> fillParamsInACK(Context context, XmPushActionContainer container);

        void handleMessage(Context context, XmPushActionContainer container);

        void setAppNotificationPermission(Context context, XmPushActionContainer container, XmPushActionNotification n);

        boolean shouldHandleMessage(Context context, XmPushActionContainer container, boolean isGeoMsg);
    }

    private static volatile PullDownListener sPullDownListener;
    private static volatile EventProcessorListener sEventProcessorListener;

    public static void setPullDownListener(PullDownListener listener) {
        sPullDownListener = listener;
    }

    public static PullDownListener getPullDownListener() {
        return sPullDownListener;
    }

    public static void setEventProcessorListener(EventProcessorListener listener) {
        sEventProcessorListener = listener;
    }

    public static EventProcessorListener getEventProcessorListener() {
        return sEventProcessorListener;
    }
}
