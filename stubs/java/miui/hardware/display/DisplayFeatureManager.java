// Stand-in for the vendor framework's miui.hardware.display.DisplayFeatureManager: the display HAL's screen effects.
package miui.hardware.display;

import android.util.ArrayMap;

/**
 * Keeps the value (and cookie) last set for each screen effect mode.
 */
public class DisplayFeatureManager {
    private static DisplayFeatureManager sInstance;
    public final ArrayMap<Integer, Integer> mEffects = new ArrayMap<>();
    public final ArrayMap<Integer, Integer> mCookies = new ArrayMap<>();

    public static synchronized DisplayFeatureManager getInstance() {
        if (sInstance == null) {
            sInstance = new DisplayFeatureManager();
        }
        return sInstance;
    }

    public synchronized void setScreenEffect(int mode, int value) {
        mEffects.put(mode, value);
    }

    public synchronized void setScreenEffect(int mode, int value, int cookie) {
        mEffects.put(mode, value);
        mCookies.put(mode, cookie);
    }
}
