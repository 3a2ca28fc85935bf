// Stand-in for com.xiaomi.xmpush.thrift.ActionType, the push protocol's action kinds (push service host).
package com.xiaomi.xmpush.thrift;

public enum ActionType {
    SendMessage,
    Notification
}
