// Stand-in for com.xiaomi.push.log.LogAgent (push service host): the log agent a plug-in installs.
package com.xiaomi.push.log;

public abstract class LogAgent {
    private static volatile LogAgent sLogAgent;

    public static void setLogAgent(LogAgent agent) {
        sLogAgent = agent;
    }
}
