// Stand-in for com.xiaomi.channel.commonutils.string.XMStringUtils (push service host): MD5 as lower-case hex.
package com.xiaomi.channel.commonutils.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class XMStringUtils {
    public static String getMd5Digest(String text) {
        return text == null ? null : getMd5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String getMd5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
