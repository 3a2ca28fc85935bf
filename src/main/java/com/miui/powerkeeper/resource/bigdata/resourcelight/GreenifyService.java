/*
 * Bound service that receives wake-up data over binder and hands it to WakeupAnalysis on the
 * shared background thread. Binder calls arrive through MyBinderService, and LogWakeupData and
 * LogDetailsWakeUpData turn them into handler messages. GreenifyCheckerHandler then passes each
 * Bundle to the matching WakeupAnalysis method. onCreate builds the analysis and an
 * AbnormalDetector before enabling this flow; onDestroy disables it, drops queued messages and
 * releases the analysis.
 */
package com.miui.powerkeeper.resource.bigdata.resourcelight;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.internal.os.BackgroundThread;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class GreenifyService extends Service {
    static final         String  TAG           = "GreenifyService";

    public static final int MSG_APP_WAKEUP = 0;
    public static final int MSG_WAKEUP = 1;

    private boolean mEnabled;
    private Handler mHandler;
    private AbnormalDetector mAbnormalDetector;

    private final Object mLock = new Object();

    private WakeupAnalysis mWakeupAnalysis;

    /**
     * Read when each message is handled, so messages processed after onDestroy see null and are
     * dropped.
     */
    static WakeupAnalysis getWakeupAnalysis(GreenifyService greenifyService) {
        return greenifyService.mWakeupAnalysis;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

    }

    /**
     * Suspend data maps to MSG_WAKEUP and detailed wake-up data maps to MSG_APP_WAKEUP.
     */
    private class MyBinderService extends IGreenifyService.Stub {

        @Override
        public void triggerGreenifyEngineFromSuspend(Bundle wakeUpData) {
            LogWakeupData(wakeUpData);
        }

        @Override
        public void triggerGreenifyEngineFromDetailsWakeUp(Bundle wakeUpData) {
            LogDetailsWakeUpData(wakeUpData);
        }
    }

    private class GreenifyCheckerHandler extends Handler {
        public GreenifyCheckerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            WakeupAnalysis analysis = getWakeupAnalysis(GreenifyService.this);
            switch (msg.what) {
                case MSG_APP_WAKEUP:
                    if (null != analysis) {
                        analysis.LogDetailsWakeupData((Bundle) msg.obj);
                    }
                    break;
                case MSG_WAKEUP:
                    if (null != analysis) {
                        analysis.LogWakeupData((Bundle) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queues detailed wake-up data for analysis on the handler thread.
     *
     * @param data  the wake-up data
     */
    public void LogDetailsWakeUpData(Bundle data) {
        // Calls made before onCreate has set up the handler, or after onDestroy, return here
        // without queuing anything.
        if(!mEnabled) return;
        Message msg = mHandler.obtainMessage(MSG_APP_WAKEUP, data);
        mHandler.sendMessage(msg);
    }

    /**
     * Queues wake-up data for analysis on the handler thread.
     *
     * @param data  the wake-up data
     */
    public void LogWakeupData(Bundle data) {
        if(!mEnabled) return;
        Message msg = mHandler.obtainMessage(MSG_WAKEUP, data);
        mHandler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return new MyBinderService().asBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        initializeComponents();
        if (null != mWakeupAnalysis) {
            mWakeupAnalysis.onEnable();
        }
        mWakeupAnalysis.postinit();
        // mEnabled is set only after the handler is assigned, so the Log methods do not pass the
        // enabled check while mHandler is still unset.
        mHandler = new GreenifyCheckerHandler(BackgroundThread.getHandler().getLooper());
        mEnabled = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so that new binder calls stop queuing before pending messages are removed.
        mEnabled = false;
        if (null != mWakeupAnalysis) {
            mWakeupAnalysis.onDisable();
        }
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mWakeupAnalysis = null;
    }

    private void dumpService(FileDescriptor fd, PrintWriter pw, String[] args) {
        // The lock covers only the header line; the analysis dump runs outside it.
        synchronized (mLock) {
            pw.println("GreenifyService dump start >>>>>>");
        }
        mWakeupAnalysis.dump(pw, args);
        pw.println();
    }

    /**
     * The detector starts its own delayed registration thread; the service keeps only a reference
     * to it.
     */
    private void initializeComponents() {
        mWakeupAnalysis = new WakeupAnalysis(this);
        mAbnormalDetector = new AbnormalDetector(this);
        mAbnormalDetector.init();
    }
}
