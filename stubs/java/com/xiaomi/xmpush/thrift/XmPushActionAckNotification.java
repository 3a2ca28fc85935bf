// Stand-in for com.xiaomi.xmpush.thrift.XmPushActionAckNotification, the ack of a notification action (push service host).
package com.xiaomi.xmpush.thrift;

import java.io.Serializable;
import java.util.Map;

public class XmPushActionAckNotification implements Serializable {
    public String id;
    public String appId;
    public String packageName;
    public String target;
    public String type;
    public long errorCode;
    public String reason;
    public Map<String, String> extra;

    public XmPushActionAckNotification setId(String id) {
        this.id = id;
        return this;
    }

    public XmPushActionAckNotification setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public XmPushActionAckNotification setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public XmPushActionAckNotification setTarget(String target) {
        this.target = target;
        return this;
    }

    public XmPushActionAckNotification setType(String type) {
        this.type = type;
        return this;
    }

    public XmPushActionAckNotification setErrorCode(long errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public XmPushActionAckNotification setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public XmPushActionAckNotification setExtra(Map<String, String> extra) {
        this.extra = extra;
        return this;
    }
}
