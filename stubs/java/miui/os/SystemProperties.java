// Stand-in for the vendor framework's miui.os.SystemProperties.
package miui.os;

import java.util.HashMap;

/**
 * Keeps the values set through it; other keys are read from android.os.SystemProperties.
 */
public class SystemProperties {
    private static final HashMap<String, String> sValues = new HashMap<>();

    public static String get(String key, String def) {
        synchronized (sValues) {
            if (sValues.containsKey(key)) {
                return sValues.get(key);
            }
        }
        return android.os.SystemProperties.get(key, def);
    }

    public static void set(String key, String value) {
        synchronized (sValues) {
            sValues.put(key, value);
        }
    }

    public static void set(String key, int value) {
        set(key, String.valueOf(value));
    }
}
