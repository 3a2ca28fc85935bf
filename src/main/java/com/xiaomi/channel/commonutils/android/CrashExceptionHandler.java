/*
 * Reports exceptions to whichever CrashExceptionHandler is installed as the default handler:
 * uncaught ones at high priority, caught ones through caughtSafeException at a chosen priority.
 */
package com.xiaomi.channel.commonutils.android;

import com.xiaomi.channel.commonutils.logger.MyLog;

public abstract class CrashExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
    public static final int PRIORITY_HIGH = 3;
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MID = 2;

    public static void caughtSafeException(Throwable e, int priority) {
        Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
        // A null default handler also fails this check, so the exception is only logged.
        if (ueh instanceof CrashExceptionHandler) {
            ((CrashExceptionHandler) ueh).handleCrashException(Thread.currentThread(), e, priority);
        } else {
            MyLog.e("UncaughtHandler not ceh:" + ueh);
        }
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        // Every uncaught exception uses PRIORITY_HIGH.
        handleCrashException(thread, e, 3);
    }

    public abstract void handleCrashException(Thread thread, Throwable th, int priority);
}
