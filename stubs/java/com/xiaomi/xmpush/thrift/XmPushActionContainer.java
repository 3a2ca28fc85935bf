// Stand-in for com.xiaomi.xmpush.thrift.XmPushActionContainer, the envelope of one push action (push service host).
package com.xiaomi.xmpush.thrift;

import java.io.Serializable;

public class XmPushActionContainer implements Serializable {
    public ActionType action;
    public boolean isRequest = true;
    public byte[] pushAction;
    public String appid;
    public String packageName;
    public PushMetaInfo metaInfo;

    public ActionType getAction() {
        return action;
    }

    public XmPushActionContainer setAction(ActionType action) {
        this.action = action;
        return this;
    }

    public XmPushActionContainer setIsRequest(boolean isRequest) {
        this.isRequest = isRequest;
        return this;
    }

    public XmPushActionContainer setPushAction(byte[] pushAction) {
        this.pushAction = pushAction;
        return this;
    }

    public String getAppid() {
        return appid;
    }

    public XmPushActionContainer setAppid(String appid) {
        this.appid = appid;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public XmPushActionContainer setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public PushMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public XmPushActionContainer setMetaInfo(PushMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }
}
