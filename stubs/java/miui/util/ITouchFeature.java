// Stand-in for the vendor framework's miui.util.ITouchFeature: the touch panel HAL's modes.
package miui.util;

import java.util.HashMap;

/**
 * Keeps the value last set for each touch mode and reads it back; a mode never set reads 0. The
 * panel's own default, maximum and minimum per mode are what the device put in mRanges ({def, max,
 * min}); a mode the device gave none reads 0.
 */
public class ITouchFeature {
    private static ITouchFeature sInstance;
    private final HashMap<Integer, Integer> mCurValues = new HashMap<>();
    public final HashMap<Integer, int[]> mRanges = new HashMap<>();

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

    public synchronized int getTouchModeDefValue(int mode) {
        int[] range = mRanges.get(mode);
        return range != null ? range[0] : 0;
    }

    public synchronized int getTouchModeMaxValue(int mode) {
        int[] range = mRanges.get(mode);
        return range != null ? range[1] : 0;
    }

    public synchronized int getTouchModeMinValue(int mode) {
        int[] range = mRanges.get(mode);
        return range != null ? range[2] : 0;
    }
}
