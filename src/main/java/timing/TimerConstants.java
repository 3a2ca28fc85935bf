package timing;

import android.os.SystemClock;

/**
 * The clock the usage timers read: milliseconds of uptime, elapsed realtime and wall time.
 * SYSTEM_CLOCK and DEFAULT both read the system clocks.
 */
public class TimerConstants {
    public static final TimerConstants SYSTEM_CLOCK = new TimerConstants();
    public static final TimerConstants DEFAULT = SYSTEM_CLOCK;

    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
