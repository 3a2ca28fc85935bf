/*
 * Runs work on one shared background HandlerThread named "QueuedWork". The thread is created
 * lazily through a holder class on first use. newHandler and both post methods all use this
 * thread's looper.
 */
package com.xiaomi.push.extension;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.xiaomi.channel.commonutils.android.SafeHandler;

public class QueuedWork {

    private Handler mDefaultHandler;

    private static Handler getDefaultHandler() {
        return InstanceHolder.sInstance.mDefaultHandler;
    }


    public static Handler newHandler(Handler.Callback callback) {
        return new SafeHandler(getDefaultHandler().getLooper(), callback);
    }

    public static void post(Runnable runnable) {
        // If the caller is already on the worker thread, the runnable runs inline instead of being
        // queued behind other work.
        if (Looper.myLooper() == getDefaultHandler().getLooper()) {
            runnable.run();
        } else {
            getDefaultHandler().post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delay) {
        getDefaultHandler().postDelayed(runnable, delay);
    }


    private QueuedWork() {
        HandlerThread mQueuedWorkThread = new HandlerThread("QueuedWork");
        mQueuedWorkThread.start();
        mDefaultHandler = new SafeHandler(mQueuedWorkThread.getLooper());
    }

    /**
     * Lazy initialize
     */
    private static class InstanceHolder {
        /**
         * The JVM initializes a class only once, under a lock, so the thread is started exactly
         * once, on first access.
         */
        static QueuedWork sInstance = new QueuedWork();
    }
}
