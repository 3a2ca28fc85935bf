// Stand-in for the chip vendor's perf HAL client android.util.BoostFramework (not in Android 15): keeps the locks and hints it is handed.
package android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Every instance talks to the one perf HAL: a hint or lock gets a handle, and the held ones stay
 * in the public lists until released, so a test can read them.
 */
public class BoostFramework {
    /** "hint:duration" of each perfHint still held, by its handle. */
    public static final ArrayMap<Integer, String> sHints = new ArrayMap<>();
    /** The resource lists of the locks held through perfLockAcquire. */
    public static final List<int[]> sLocks = new ArrayList<>();
    private static int sNextHandle = 1;

    public int perfLockAcquire(int duration, int... list) {
        synchronized (sHints) {
            sLocks.add(list);
            return sNextHandle++;
        }
    }

    public int perfLockRelease() {
        synchronized (sHints) {
            sLocks.clear();
            return 0;
        }
    }

    public int perfHint(int hint, String userDataStr, int userData1, int userData2) {
        synchronized (sHints) {
            int handle = sNextHandle++;
            sHints.put(handle, hint + ":" + userData1);
            return handle;
        }
    }

    public int perfLockReleaseHandler(int handle) {
        synchronized (sHints) {
            sHints.remove(handle);
            return 0;
        }
    }
}
