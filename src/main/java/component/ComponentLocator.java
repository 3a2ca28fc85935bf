package component;

import android.util.SparseArray;

/**
 * Process-wide registry of components by id (for example 19, the sleep mode supplier). A
 * component is found only after its owner registered it.
 */
public final class ComponentLocator {
    private static final SparseArray<Object> sComponents = new SparseArray<Object>();

    private ComponentLocator() {
    }

    public static void register(int id, Object component) {
        synchronized (sComponents) {
            sComponents.put(id, component);
        }
    }

    /**
     * Null when nothing is registered under the id.
     */
    public static Object get(int id) {
        synchronized (sComponents) {
            return sComponents.get(id);
        }
    }
}
