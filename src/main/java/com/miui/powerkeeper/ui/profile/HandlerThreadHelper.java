/*
 * Wraps the shared BackgroundThread handler in a lazily created singleton that posts, delays and
 * checks queued Runnables.
 */
package com.miui.powerkeeper.ui.profile;

import android.content.Context;
import android.os.Handler;

import com.android.internal.os.BackgroundThread;

/*
 * Posts tasks to the shared background thread so they run one at a time in a queue.
 */
public class HandlerThreadHelper {

    private Handler mHandler = null;
    private static HandlerThreadHelper sInstance = null;
    
    public static synchronized HandlerThreadHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HandlerThreadHelper(context);
        }
        return sInstance;
    }
    
    private HandlerThreadHelper(Context context) {
        mHandler = BackgroundThread.getHandler();
    }
    
    public void execute(Runnable task) {
        mHandler.post(task);
    }
    
    public void executeDelayed(Runnable task, long delay) {
        mHandler.postDelayed(task, delay);
    }
    
    public boolean isInQueue(Runnable task) {
        // Only pending posts of this exact Runnable count; a task that has already started running
        // is no longer queued.
        return mHandler.hasCallbacks(task);
    }   
}
