package com.miui.powerkeeper.perfengine;

/**
 * The single perf lock taken by the power policies (DynamicTurboPowerHandler,
 * PowerScheduleController). The lock itself is QcomBoost's, which guards against a double
 * acquire or release.
 */
public class PerfLockManager {
    /**
     * One hour, in milliseconds; the holder releases it earlier when its policy ends.
     */
    public static final int LOCK_DURATION = 60 * 60 * 1000;
    public static final int PERF_LOCK_DURATION = LOCK_DURATION;

    private static PerfLockManager sInstance;

    private PerfLockManager() {
    }

    public static synchronized PerfLockManager getInstance() {
        if (sInstance == null) {
            sInstance = new PerfLockManager();
        }
        return sInstance;
    }

    public void perfLockAcquire(int duration, int[] resource) {
        QcomBoost.getInstance().perfLockAcquire(duration, resource);
    }

    public void perfLockRelease() {
        QcomBoost.getInstance().perfLockRelease();
    }
}
