// Stand-in for the vendor framework's miui.util.ITouchFeature: the touch panel HAL's modes.
package miui.util;

import java.util.HashMap;

/**
 * Keeps the value last set for each touch mode and reads it back; a mode never set reads 0, and
 * no default, maximum or minimum is known here, so those read 0 too.
 */
public class ITouchFeature {
    private static ITouchFeature sInstance;
    private final HashMap<Integer, Integer> mCurValues = new HashMap<>();

    public static synchronized ITouchFeature getInstance() {
        if (sInstance == null) {
            sInstance = new ITouchFeature();
        }
        return sInstance;
    }

    public synchronized boolean setTouchMode(int mode, int value) {
        mCurValues.put(mode, value);
        return true;
    }

    public boolean setTouchMode(int touchId, int mode, int value) {
        return setTouchMode(mode, value);
    }

    public synchronized int getTouchModeCurValue(int mode) {
        Integer v = mCurValues.get(mode);
        return v != null ? v : 0;
    }

    public int getTouchModeDefValue(int mode) {
        return 0;
    }

    public int getTouchModeMaxValue(int mode) {
        return 0;
    }

    public int getTouchModeMinValue(int mode) {
        return 0;
    }
}
