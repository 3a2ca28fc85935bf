/*
 * Registers the app with the MiPush service using the fixed app ID and key, then sends the SDK's
 * log output to Logcat under TAG and turns off the SDK's own file log.
 */
package com.miui.powerkeeper.mipush;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushHelper {

    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";

    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private static final String TAG = "PowerKeeperMiPushHelper";

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        MiPushClient.registerPush(context, APP_ID, APP_KEY);
        Logger.setLogger(context, new LoggerInterface() {

            public void log(String content, Throwable t) {
                // A message is logged only when a throwable comes with it, so a message with a
                // null throwable is dropped here.
                if (content != null && t != null) {
                    Log.d(TAG, content, t);
                }
            }

            public void log(String content) {
                if (content != null) {
                    Log.d(TAG, content);
                }
            }

            // Left empty, so SDK tag changes are ignored and every line keeps TAG.
            public void setTag(String tag) {

            }
        });

        Logger.disablePushFileLog(context);

    }

}
