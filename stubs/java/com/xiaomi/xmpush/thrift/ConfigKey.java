// Stand-in for com.xiaomi.xmpush.thrift.ConfigKey, the push service's online config keys (push service host).
package com.xiaomi.xmpush.thrift;

public enum ConfigKey {
    ExceptionMonitorSwitch(1),
    ScenePushForegroundDurationLong(2);

    private final int value;

    ConfigKey(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
