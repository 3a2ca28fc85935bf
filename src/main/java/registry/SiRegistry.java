/*
 * Keeps, per notification id, the set of monitor names registered for it, and hands each
 * notification to those monitors. register, unregister and unregisterAll change the sets under the
 * class lock. dispatch copies the set under that lock, then looks up and notifies the monitors
 * outside it, so a monitor may register or unregister while a notification is being delivered
 * without disturbing the loop.
 */
package registry;

import android.os.Bundle;
import android.util.ArraySet;
import android.util.SparseArray;

import com.miui.powerkeeper.siming.shaosi.BaseMonitor;
import com.miui.powerkeeper.siming.shaosi.SiManager;

import common.SiSwitch;

/**
 * Which SmartPower monitors (by package name) take which notifications: 0 screen on, 1 screen
 * off, 2 charging, 3 user present, 4 foreground change.
 */
public class SiRegistry {
    private static final SparseArray<ArraySet<String>> sRegistry = new SparseArray<>();

    public static synchronized void register(String name, int... ids) {
        for (int id : ids) {
            ArraySet<String> names = sRegistry.get(id);
            // A set is created on the first registration for an id; sets emptied by unregister
            // stay in the table.
            if (names == null) {
                names = new ArraySet<>();
                sRegistry.put(id, names);
            }
            names.add(name);
        }
    }

    public static synchronized void unregister(String name, int... ids) {
        for (int id : ids) {
            ArraySet<String> names = sRegistry.get(id);
            if (names != null) {
                names.remove(name);
            }
        }
    }

    public static synchronized void unregisterAll(String name) {
        for (int i = 0; i < sRegistry.size(); i++) {
            sRegistry.valueAt(i).remove(name);
        }
    }

    /**
     * Hands the notification to each switched-on monitor registered for it, on its own handler.
     */
    public static void dispatch(int id, Bundle info) {
        ArraySet<String> names;
        synchronized (SiRegistry.class) {
            ArraySet<String> registered = sRegistry.get(id);
            if (registered == null) {
                return;
            }
            names = new ArraySet<>(registered);
        }
        for (String name : names) {
            BaseMonitor monitor = SiManager.getInstance().getMonitor(name);
            // A name with no monitor in SiManager, or one switched off in SiSwitch, is skipped.
            if (monitor != null && SiSwitch.isEnabled(name)) {
                monitor.notify(id, info);
            }
        }
    }
}
