// Stand-in for the push client SDK's com.xiaomi.mipush.sdk.MiPushClient: keeps this app's registration, alias and topics.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * No push server is reached from here: the requests are kept (and readable), and no command
 * result comes back to the app's receiver.
 */
public class MiPushClient {
    public static String sAppId;
    public static String sAppKey;
    public static String sAlias;
    private static final List<String> sTopics = new ArrayList<>();

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        sAlias = alias;
    }

    public static synchronized void subscribe(Context context, String topic, String category) {
        if (!sTopics.contains(topic)) {
            sTopics.add(topic);
        }
    }

    public static synchronized List<String> getAllTopic(Context context) {
        return new ArrayList<>(sTopics);
    }
}
