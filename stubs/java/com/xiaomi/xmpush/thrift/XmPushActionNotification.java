// Stand-in for com.xiaomi.xmpush.thrift.XmPushActionNotification, a notification action of the push protocol (push service host).
package com.xiaomi.xmpush.thrift;

import java.io.Serializable;
import java.util.Map;

public class XmPushActionNotification implements Serializable {
    public String id;
    public String appId;
    public String packageName;
    public String target;
    public String type;
    public boolean requireAck = true;
    public Map<String, String> extra;

    public XmPushActionNotification() {
    }

    public XmPushActionNotification(String id, boolean requireAck) {
        this.id = id;
        this.requireAck = requireAck;
    }

    public XmPushActionNotification setId(String id) {
        this.id = id;
        return this;
    }

    public XmPushActionNotification setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public XmPushActionNotification setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public XmPushActionNotification setType(String type) {
        this.type = type;
        return this;
    }

    public XmPushActionNotification setRequireAck(boolean requireAck) {
        this.requireAck = requireAck;
        return this;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public XmPushActionNotification setExtra(Map<String, String> extra) {
        this.extra = extra;
        return this;
    }

    @Override
    public String toString() {
        return "XmPushActionNotification(" + type + ", " + id + ", " + packageName + ", " + extra + ")";
    }
}
