/*
 * Wraps android.util.BoostFramework through reflection so the code still runs where that class is
 * absent. The lazily created singleton builds one framework instance and looks up its methods
 * once, and each later call checks those references before invoking. Two boost styles are offered:
 * a single global perf lock tracked by mIsReleased, allowing one acquire before a release, and
 * hint handles from perfHint. Those handles are either kept internally by boostAnimation or
 * returned by boostAnimationRetHandler and released through releaseAnimationRetHandler. All public
 * operations synchronize on the instance and log failures instead of throwing.
 */
package com.miui.powerkeeper.perfengine;

import android.util.Log;

import com.miui.powerkeeper.utils.PowerLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class QcomBoost {
    private static final String TAG = "PeGameController_QcomBoost";
    public final static int SECOND = 1000;
    /**
     * MINUTE works out to 60000 and HOUR to 3600000, both in milliseconds.
     */
    public static int MINUTE = 60 * SECOND;
    public static int HOUR = MINUTE * 60;
    public static final int VENDOR_HINT_ANIM_BOOST = 0x00001083;
    private Object boostFramework = null;
    private Class<?> sPerfClass = null;
    private Method mReleaseFunc = null;
    private Method mAcquireFunc = null;
    private Method mPerfHint = null;
    private Method mPerfLockReleaseHandler = null;
    private boolean mIsPreloadDone = false;
    /**
     * True means no perf lock is held; it starts true and changes only after an acquire or release
     * invocation returns normally.
     */
    private volatile boolean mIsReleased = true;
    /**
     * Handle from the latest boostAnimation(true); -1 or any non-positive value means there is
     * nothing to release.
     */
    private int mPerfHintHandler = -1;

    /**
     * The JVM initializes this holder, and so runs the constructor and its reflection lookups,
     * only on the first getInstance call, once and under the class-initialization lock.
     */
    private static class SingletonClassInstance {
        private static final QcomBoost instance = new QcomBoost();
    }

    private QcomBoost() {
        mIsReleased = true;
        preloadBoostFramework();
    }

    public static QcomBoost getInstance() {
        return SingletonClassInstance.instance;
    }

    private void preloadBoostFramework() {
        try {
            sPerfClass = Class.forName("android.util.BoostFramework");
            if (sPerfClass == null) {
                return;
            }

            Constructor lConstructor = sPerfClass.getConstructor();
            if (null != lConstructor) {
                // If construction throws, the catch skips all method lookups and mIsPreloadDone
                // stays false.
                boostFramework = lConstructor.newInstance();
            }


            // Each lookup needs the exact parameter types. A missing method throws
            // NoSuchMethodException, which leaves that field and all later ones null and
            // mIsPreloadDone false, while earlier lookups keep their values.
            Class<?> params[] = new Class[2];
            params[0] = int.class;
            params[1] = int[].class;
            mAcquireFunc = sPerfClass.getMethod("perfLockAcquire", params);

            params = new Class[0];
            mReleaseFunc = sPerfClass.getMethod("perfLockRelease", params);

            params = new Class[4];
            params[0] = int.class;
            params[1] = String.class;
            params[2] = int.class;
            params[3] = int.class;
            mPerfHint = sPerfClass.getMethod("perfHint", params);

            params = new Class[1];
            params[0] = int.class;
            mPerfLockReleaseHandler = sPerfClass.getMethod("perfLockReleaseHandler", params);

            if (PowerLog.V) {
                PowerLog.v(TAG, "preload BoostFramework succeed.");
            }
            // Set only after all four lookups succeed. perfLockAcquire and perfLockRelease refuse
            // to run without it, while the hint paths check their own fields instead.
            mIsPreloadDone = true;
        } catch (Exception e) {
            Log.e(TAG, "preload class android.util.BoostFramework failed");
        }
    }

    public synchronized void boostAnimation(boolean isBoost, int timeout) {
        if (PowerLog.V) {
            PowerLog.v(TAG, "QcomBoost boostAnimation isBoost:" + isBoost);
        }
        if (isBoost) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "QcomBoost boostAnimation boost");
            }
            // Each boost replaces the stored handle, so only the latest one can be released
            // through boostAnimation(false). A failed hint stores -1, which the release branch
            // then skips.
            mPerfHintHandler = perfHint(VENDOR_HINT_ANIM_BOOST, timeout, -1);
        } else if (mPerfHintHandler > 0 && mPerfLockReleaseHandler != null && boostFramework != null) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "QcomBoost boostAnimation release");
            }
            try {
                mPerfLockReleaseHandler.invoke(boostFramework, mPerfHintHandler);
                mPerfHintHandler = -1;
            } catch (Exception e) {
                Log.e(TAG, "boostAnimation e:" + e.getMessage());
            }
        }
        if (PowerLog.V) {
            PowerLog.v(TAG, "QcomBoost boostAnimation End, mPerfHintHandler:" + mPerfHintHandler);
        }
    }

    /**
     * Stores nothing: the caller owns the returned handle and passes it to
     * releaseAnimationRetHandler, and -1 means the hint was not applied.
     */
    public synchronized int boostAnimationRetHandler(int timeout) {
        if (PowerLog.V) {
            PowerLog.v(TAG, "QcomBoost boostAnimationRetHandler timeoutMs:" + timeout);
        }
        int handler = perfHint(VENDOR_HINT_ANIM_BOOST, timeout, -1);
        if (PowerLog.V) {
            PowerLog.v(TAG, "QcomBoost boostAnimationRetHandler End, handler:" + handler);
        }
        return handler;
    }

    public synchronized int perfHint(int boostCode, int duration, int tagId) {
        if (PowerLog.V) {
            PowerLog.v(TAG, "QcomBoost perfHint id:" + boostCode + ", dura:" + duration + ", tpid:" + tagId);
        }
        int retHandler = -1;
        try {
            if (mPerfHint != null && boostFramework != null) {
                // The reflective result is unboxed to int. For example, boostAnimation(true, 2000)
                // arrives here with the animation hint id, duration 2000 and tagId -1, with the
                // fixed string as the second argument.
                retHandler = (Integer) mPerfHint.invoke(boostFramework, boostCode, "PowerKeeper_QcomBoost", duration, tagId);
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "perfHint e:" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "perfHint e:" + e.getMessage());
        }
        return retHandler;
    }

    /**
     * Does nothing unless preload fully succeeded and no lock is currently held, so a second
     * acquire without a release is dropped rather than stacked or extended.
     */
    public synchronized void perfLockAcquire(int duration, int[] resource) {
        if (!mIsPreloadDone) {
            Log.i(TAG, "perfLockAcquire !mIsPreloadDone return");
            return;
        }

        if (!mIsReleased) {
            Log.i(TAG, "perfLockAcquire !mIsReleased return");
            return;
        }

        try {
            if (mAcquireFunc != null) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "perfLockAcquire");
                }
                mAcquireFunc.invoke(boostFramework, duration, resource);
                // The lock is marked held only when invoke returns normally; an exception leaves
                // mIsReleased true, so a later acquire can retry.
                mIsReleased = false;
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "perfLockAcquire e:" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "perfLockAcquire e:" + e.getMessage());
        }
    }

    public synchronized void perfLockRelease() {
        if (!mIsPreloadDone) {
            Log.i(TAG, "perfLockRelease !mIsPreloadDone return");
            return;
        }
        // Mirrors acquire: when no lock is held, an extra release only logs and returns.
        if (mIsReleased) {
            Log.i(TAG, "perfLockRelease mIsReleased return");
            return;
        }

        try {
            if (mReleaseFunc != null) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "perfLockRelease");
                }
                mReleaseFunc.invoke(boostFramework);
                mIsReleased = true;
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "perfLockRelease e:" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "perfLockRelease e:" + e.getMessage());
        }
    }

    public synchronized void releaseAnimationRetHandler(int handler) {
        if (PowerLog.V) {
            PowerLog.v(TAG, "QcomBoost releaseAnimationRetHandler handler:" + handler);
        }
        // Non-positive handles, including the -1 from a failed perfHint, are ignored. The handle
        // is not tracked here, so passing the same handle twice reaches the framework twice.
        if (handler > 0 && mPerfLockReleaseHandler != null && boostFramework != null) {
            if (PowerLog.V) {
                PowerLog.v(TAG, "QcomBoost releaseAnimationRetHandler release");
            }
            try {
                mPerfLockReleaseHandler.invoke(boostFramework, handler);
            } catch (Exception e) {
                Log.e(TAG, "releaseAnimationRetHandler e:" + e.getMessage());
            }
        }
        if (PowerLog.V) {
            PowerLog.v(TAG, "QcomBoost releaseAnimationRetHandler End");
        }
    }

}
