// Stand-in for com.xiaomi.channel.commonutils.misc.BuildSettings (push service host): a OneBox (test server)
// build is one that runs against the debug server host, DebugSwitch.sDebugServerHost.
package com.xiaomi.channel.commonutils.misc;

public class BuildSettings {
    public static boolean IsOneBoxBuild() {
        return DebugSwitch.sDebugServerHost;
    }
}
