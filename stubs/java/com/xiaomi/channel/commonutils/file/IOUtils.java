// Stand-in for com.xiaomi.channel.commonutils.file.IOUtils (push service host).
package com.xiaomi.channel.commonutils.file;

import java.io.Closeable;

public class IOUtils {
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
