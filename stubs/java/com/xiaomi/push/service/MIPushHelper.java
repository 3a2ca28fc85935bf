// Stand-in for com.xiaomi.push.service.MIPushHelper (push service host): wraps an action in a container.
package com.xiaomi.push.service;

import com.xiaomi.xmpush.thrift.ActionType;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;
import com.xiaomi.xmpush.thrift.XmPushThriftSerializeUtils;

public class MIPushHelper {
    public static XmPushActionContainer generateRequestContainer(String pkg, String appId, Object action, ActionType type) {
        XmPushActionContainer container = new XmPushActionContainer();
        container.setPackageName(pkg);
        container.setAppid(appId);
        container.setAction(type);
        container.setIsRequest(true);
        container.setPushAction(XmPushThriftSerializeUtils.convertThriftObjectToBytes(action));
        return container;
    }
}
