// Stand-in for com.xiaomi.channel.commonutils.android.SafeRunnable (push service host): a named Runnable whose
// errors are logged.
package com.xiaomi.channel.commonutils.android;

import com.xiaomi.channel.commonutils.logger.MyLog;

public abstract class SafeRunnable implements Runnable {
    private final String mName;

    public SafeRunnable(String name) {
        mName = name;
    }

    public abstract void safeRun();

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable e) {
            MyLog.e(mName + " error", e);
        }
    }
}
