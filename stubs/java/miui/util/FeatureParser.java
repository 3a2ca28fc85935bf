// Stand-in for the vendor framework's miui.util.FeatureParser: the device feature table.
package miui.util;

import java.util.HashMap;

/**
 * The device's feature table. Here no device feature file exists, so the table is empty and each
 * getter answers the caller's default (or null).
 */
public class FeatureParser {
    private static final HashMap<String, Object> sFeatures = new HashMap<>();

    private static Object get(String name) {
        synchronized (sFeatures) {
            return sFeatures.get(name);
        }
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public static int getInteger(String name, int defaultValue) {
        Object v = get(name);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public static String getString(String name) {
        Object v = get(name);
        return v instanceof String ? (String) v : null;
    }

    public static int[] getIntArray(String name) {
        Object v = get(name);
        return v instanceof int[] ? (int[]) v : null;
    }

}
