/*
 * Wraps an action so it runs after a delay through QueuedWork unless cancel() came first; the flag
 * is volatile so a cancel from another thread is seen when the task runs.
 */
package com.xiaomi.push.tts;

import com.xiaomi.push.extension.QueuedWork;

/**
 * 播报超时任务：到时执行，cancel后不再执行
 */
class TtsTask implements Runnable {
    private final Runnable mAction;
    private volatile boolean mCanceled = false;

    TtsTask(Runnable action) {
        mAction = action;
    }

    void schedule(long delayMillis) {
        QueuedWork.postDelayed(this, delayMillis);
    }

    @Override
    public void run() {
        if (!mCanceled) {
            mAction.run();
        }
    }

    void cancel() {
        mCanceled = true;
    }
}
