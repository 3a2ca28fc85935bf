// Stand-in for the pubsub tracking SDK's com.ot.pubsub.PubSubTrack, under the obfuscated method names the code calls; keeps what is published (nothing is uploaded).
package com.ot.pubsub;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t.b_2;

/**
 * b creates a tracker from a configuration; e sets debug mode, f disables, d allows network
 * access; g publishes an event to a topic.
 */
public class PubSubTrack {
    public static boolean sDebug;
    public static boolean sDisabled;
    public static boolean sAccessNetwork;
    public final b_2 mConfiguration;
    /** Each publish as "topic/event", with its map at the same index. */
    public final List<String> mPublished = new ArrayList<>();
    public final List<Map<String, Object>> mPublishedParams = new ArrayList<>();

    private PubSubTrack(b_2 configuration) {
        mConfiguration = configuration;
    }

    public static PubSubTrack b(Context context, b_2 configuration) {
        return new PubSubTrack(configuration);
    }

    public static void e(boolean debug) {
        sDebug = debug;
    }

    public static void f(boolean disable) {
        sDisabled = disable;
    }

    public static void d(Context context, boolean enable) {
        sAccessNetwork = enable;
    }

    public synchronized void g(String topic, String event, Map<String, Object> params) {
        mPublished.add(topic + "/" + event);
        mPublishedParams.add(params);
    }
}
