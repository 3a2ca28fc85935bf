// Stand-in for com.xiaomi.push.service.PacketHelper (push service host): packet ids.
package com.xiaomi.push.service;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class PacketHelper {
    private static final String PREFIX = UUID.randomUUID().toString().substring(0, 5);
    private static final AtomicLong sId = new AtomicLong();

    public static String generatePacketID() {
        return PREFIX + "-" + sId.incrementAndGet();
    }
}
