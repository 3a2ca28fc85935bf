// Stand-in for the push client SDK's com.xiaomi.mipush.sdk.Logger: where the SDK logs.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.channel.commonutils.logger.MyLog;

public class Logger {
    /** Whether the SDK also writes its own log file; the SDK writes none here either way. */
    public static boolean sPushFileLogEnabled = true;

    public static void setLogger(Context context, LoggerInterface logger) {
        MyLog.setLogger(logger);
    }

    public static void disablePushFileLog(Context context) {
        sPushFileLogEnabled = false;
    }
}
