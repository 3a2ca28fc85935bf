// Stand-in for com.xiaomi.push.service.ChannelPushReportAgent (push service host): sends reports to the push server
// over the host's channel (the stand-in keeps them, in order) and hands the server's notification actions to the
// plug-in's receive agent.
package com.xiaomi.push.service;

import com.xiaomi.xmpush.thrift.XmPushActionNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelPushReportAgent {

    public interface ReceiveAgent {
        boolean receive(XmPushActionNotification n);
    }

    private static volatile ReceiveAgent sReceiveAgent;
    private static final List<XmPushActionNotification> sReports = new CopyOnWriteArrayList<>();

    public static void setReceiveAgent(ReceiveAgent agent) {
        sReceiveAgent = agent;
    }

    public static void report(XmPushActionNotification n) {
        sReports.add(n);
    }

    /**
     * What was reported so far.
     */
    public static List<XmPushActionNotification> getReports() {
        return new ArrayList<>(sReports);
    }

    /**
     * A notification action from the server; true when the receive agent took it.
     */
    public static boolean receive(XmPushActionNotification n) {
        ReceiveAgent agent = sReceiveAgent;
        return agent != null && agent.receive(n);
    }
}
