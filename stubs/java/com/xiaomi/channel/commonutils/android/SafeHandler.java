// Stand-in for com.xiaomi.channel.commonutils.android.SafeHandler (push service host): a Handler whose message
// errors are logged instead of ending the process.
package com.xiaomi.channel.commonutils.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.channel.commonutils.logger.MyLog;

public class SafeHandler extends Handler {
    public SafeHandler(Looper looper) {
        super(looper);
    }

    public SafeHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Throwable e) {
            MyLog.e("SafeHandler error", e);
        }
    }
}
