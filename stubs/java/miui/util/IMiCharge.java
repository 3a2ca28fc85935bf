// Stand-in for the vendor framework's miui.util.IMiCharge: the charger HAL's named nodes.
package miui.util;

import java.util.HashMap;

/**
 * Keeps the node values written through it and reads them back; a node never written reads as null.
 */
public class IMiCharge {
    private static IMiCharge sInstance;
    private final HashMap<String, String> mNodes = new HashMap<>();

    public static synchronized IMiCharge getInstance() {
        if (sInstance == null) {
            sInstance = new IMiCharge();
        }
        return sInstance;
    }

    public synchronized String getMiChargePath(String name) {
        return mNodes.get(name);
    }

    public synchronized boolean setMiChargePath(String name, String value) {
        mNodes.put(name, value);
        return true;
    }
}
