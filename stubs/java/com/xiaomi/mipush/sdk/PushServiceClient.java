// Stand-in for com.xiaomi.mipush.sdk.PushServiceClient (push client SDK): sends actions to the push service; the
// stand-in keeps them, in order.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.xmpush.thrift.ActionType;
import com.xiaomi.xmpush.thrift.PushMetaInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServiceClient {
    private static volatile PushServiceClient sInstance;
    public final List<Object> sentActions = new CopyOnWriteArrayList<>();

    public static PushServiceClient getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PushServiceClient.class) {
                if (sInstance == null) {
                    sInstance = new PushServiceClient();
                }
            }
        }
        return sInstance;
    }

    public <T> void sendMessage(T action, ActionType type, boolean encrypt, boolean isRequest, PushMetaInfo metaInfo,
                                boolean sendImmediately, String pkg, String appId, boolean requireAck, boolean isGeo) {
        // Only the action is kept; the other arguments are ignored and nothing is sent.
        sentActions.add(action);
    }
}
