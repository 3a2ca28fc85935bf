/*
 * Runs the UnionPower core as a sticky started service for the owner user only, and only while
 * UnionPowerConfig.UNION_POWER_ENABLED is set. onStartCommand makes sure the shared background
 * thread exists through getThread. It then creates the core once and starts TraceExtensionService
 * when that reports support. onDestroy tears the core down, and dump delegates to it.
 */
package com.miui.powerkeeper.unionpower;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.UserHandle;

import com.miui.powerkeeper.unionpower.traceextension.TraceExtensionService;
import com.miui.powerkeeper.unionpower.utils.UnionPowerConfig;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import core.UnionPowerCore;

public class UnionPowerService extends Service {
    /**
     * Started lazily and shared by every instance of the service; stays null while the feature is
     * disabled.
     */
    private static HandlerThread sHandlerThread;

    private UnionPowerCore mCore;

    private static void ensureThread() {
        if (UnionPowerConfig.UNION_POWER_ENABLED && sHandlerThread == null) {
            // Ensure HandlerThread.
            sHandlerThread = new HandlerThread("UnionPower");
            sHandlerThread.start();
        }
    }

    /**
     * Class-level lock so two callers cannot each start a thread; returns null when the feature is
     * off.
     */
    public static synchronized HandlerThread getThread() {
        ensureThread();
        return sHandlerThread;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (!UnionPowerConfig.UNION_POWER_ENABLED) {
            pw.println("UnionPowerService disable");
            return;
        }
        pw.println("================UnionPowerService dump==================");
        if (mCore != null) {
            mCore.dump(fd, pw, args);
        }
        pw.println("================UnionPowerService dump end==============");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not offered.
        return null;
    }

    @Override
    public void onCreate() {
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            // Only start this service for owner
            stopSelf();
            return;
        }
        if (!UnionPowerConfig.UNION_POWER_ENABLED) {
            // Feature disabled, stop self.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (mCore != null) {
            mCore.destroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we get killed, after returning from here, restart
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            // Only start this service for owner
            stopSelf();
            return START_STICKY;
        }
        if (UnionPowerConfig.UNION_POWER_ENABLED) {
            // The core is created only once per service instance and only when the thread exists,
            // so repeated start commands reuse it.
            if (getThread() != null && mCore == null) {
                mCore = UnionPowerCore.create(this);
            }

            if (TraceExtensionService.isSupported()) {
                Intent traceIntent = new Intent(this, TraceExtensionService.class);
                startService(traceIntent);
            }

        } else {
            // Feature disabled, stop self.
            stopSelf();
        }
        return START_STICKY;
    }
}
