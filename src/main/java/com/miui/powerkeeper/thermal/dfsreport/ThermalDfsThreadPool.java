/*
 * Shares one fixed-size pool and one scheduled pool, each sized to the processor count. Callers
 * get them through the getters. stopThreadTask shuts both pools down, waits a bounded time for
 * each, forces stop if needed, and then installs fresh pools so the getters return working
 * executors again. Any reference a caller kept to an old pool stays shut down, and submits to it
 * are rejected.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThermalDfsThreadPool {
    private static final String TAG = "powerkeeper.dfsTPool";
    private static final int WAIT_TERMINATION_TIME = 10;
    private static ThermalDfsThreadPool mThermalDfsThreadPoolInstance = null;
    /**
     * Read once at class load; later changes in available processors do not resize the pools.
     */
    private static int mNumberOfCores = Runtime.getRuntime().availableProcessors();
    private ExecutorService mFixThreadPool = Executors.newFixedThreadPool(mNumberOfCores);
    private ScheduledExecutorService mScheduledExecutorService = Executors.newScheduledThreadPool(mNumberOfCores);

    private ThermalDfsThreadPool() {
    }

    public static synchronized ThermalDfsThreadPool getThermalDfsThreadPoolInstance() {
        ThermalDfsThreadPool thermalDfsThreadPool;
        synchronized (ThermalDfsThreadPool.class) {
            if (mThermalDfsThreadPoolInstance == null) {
                mThermalDfsThreadPoolInstance = new ThermalDfsThreadPool();
            }
            thermalDfsThreadPool = mThermalDfsThreadPoolInstance;
        }
        return thermalDfsThreadPool;
    }

    public ExecutorService getFixThreadPool() {
        return this.mFixThreadPool;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return this.mScheduledExecutorService;
    }

    /**
     * Both pools are shut down before either wait, so the scheduled pool drains during the first
     * wait; the whole call can take about 20 seconds.
     */
    public void stopThreadTask() {
        this.mFixThreadPool.shutdown();
        this.mScheduledExecutorService.shutdown();
        try {
            // The timeout uses the literal 10 rather than WAIT_TERMINATION_TIME, so changing that
            // constant alone does not change the wait.
            if (!this.mFixThreadPool.awaitTermination(10, TimeUnit.SECONDS)) {
                Log.d(TAG, "cannot wait 10 to stop fixthreadpool");
                this.mFixThreadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "fixThreadPool wait 10 has been interrupt");
            this.mFixThreadPool.shutdownNow();
        }
        try {
            if (!this.mScheduledExecutorService.awaitTermination(10, TimeUnit.SECONDS)) {
                Log.d(TAG, "cannot wait 10 to stop scheduledExecutorService");
                this.mScheduledExecutorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "scheduledExecutorService wait 10 has been interrupt");
            this.mScheduledExecutorService.shutdownNow();
        }
        // Replace the stopped pools so later tasks can still be submitted
        if (this.mFixThreadPool.isShutdown()) {
            this.mFixThreadPool = Executors.newFixedThreadPool(mNumberOfCores);
            Log.d(TAG, "fixThreadPool is shutdown");
        }
        if (this.mScheduledExecutorService.isShutdown()) {
            this.mScheduledExecutorService = Executors.newScheduledThreadPool(mNumberOfCores);
            Log.d(TAG, "mScheduledExecutorService is shutdown");
        }
    }
}
