/*
 * Keeps one Resource per type constant in a SparseArray and fans calls out to them. A dump can
 * target one resource by position, and data is fetched per type.
 */
package com.miui.powerkeeper.batterylife.monitor;

import android.annotation.Nullable;
import android.os.SystemProperties;
import android.util.SparseArray;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class ResourceMonitor {
    public static final int TYPE_SUBSYSTEM = 0x1;
    public static final int TYPE_DEVICE_IDLE = 0x2;
    public static final int TYPE_SLEEP_MODE = 0x4;
    SparseArray<Resource> mResourceArray = new SparseArray<Resource>();
    public ResourceMonitor() {
        // The subsystem resource is registered only on "qcom" hardware; device idle and sleep mode
        // resources are always registered.
        if(SystemProperties.get("ro.boot.hardware", "Unknown").equals("qcom"))
            mResourceArray.put(TYPE_SUBSYSTEM, new Subsystem());
        mResourceArray.put(TYPE_DEVICE_IDLE, new DeviceIdle());
        mResourceArray.put(TYPE_SLEEP_MODE, new SleepMode());
        resetAllData();
    }

    public void dump(PrintWriter writer, String[] args) {
        // "-i list" prints each position and its resource; "-i N" dumps the resource at position
        // N, not at type constant N. SparseArray orders entries by ascending key, so without the
        // subsystem entry, position 0 is device idle. Arguments after N are forwarded.
        if( args !=null && args.length>1 && args[0].equals("-i")) {
            if(args[1].equals("list")) {
                for(int i = 0; i< mResourceArray.size(); i++) {
                    writer.println(i + "  " + mResourceArray.valueAt(i).toString());
                }
                return;
            }
            try {
                int i = Integer.parseInt(args[1]);
                // A position at or above the count prints nothing.
                if(i<mResourceArray.size()) {
                    mResourceArray.valueAt(i).dump(writer, Arrays.copyOfRange(args,2, args.length));
                }
            } catch (NumberFormatException e) {
                writer.println("Number format invalid. args="+args[1]);
            }
        } else {
            // Without "-i", every resource receives the full argument array.
            for (int i = 0; i < mResourceArray.size(); i++) {
                mResourceArray.valueAt(i).dump(writer, args);
            }
        }
    }

    @Nullable
    public ArrayList<Map<String, Object>> getResourceData(int type) {
        // The type must match one constant exactly: a combined mask such as 0x3, or an
        // unregistered subsystem, returns null.
        if(mResourceArray.get(type) != null)
            return mResourceArray.get(type).getUploadData();
        return null;
    }

    public void resetAllData() {
        for(int i = 0; i< mResourceArray.size(); i++) {
            mResourceArray.valueAt(i).reset();
        }
    }
}
