/*
 * Bundles the battery-life estimates, daily drain records and fluctuating states into one
 * Serializable object, so they can be stored and restored together. toString dumps the first two
 * deques, each entry numbered and indented through its own toString(String).
 */
package com.miui.powerkeeper.batterylife;

import com.miui.powerkeeper.batterylife.data.BatteryDryData;
import com.miui.powerkeeper.batterylife.data.BatteryLife;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Iterator;

// 保存在文件系统的数据
public class BatteryData implements Serializable {
    /**
     * Fixed so stored copies still deserialize after compatible class changes; changing it makes
     * earlier stored data fail to load.
     */
    private static final long serialVersionUID = 4359733211352400087L;
    public ArrayDeque<BatteryLife> mEstimateBatteryLifeDQ = new ArrayDeque<>();
    ArrayDeque<BatteryDryData> mBatteryDryOneDayDQ = new ArrayDeque<>();
    /**
     * Left out of toString output.
     */
    ArrayDeque<BatteryLife.FluctuatingState> mFLuctuatingStateList = new ArrayDeque<>();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator iterator;

        iterator = mBatteryDryOneDayDQ.iterator();
        sb.append("mBatteryDryOneDayDQ:\n");
        // Numbering starts at 0 with the head of the deque.
        for (int i = 0; iterator.hasNext(); ++i) {
            Object item = iterator.next();
            sb.append("  mBatteryDryOneDayDQ " + i + ":\n");
            sb.append(((BatteryDryData) item).toString("    "));
        }

        iterator = mEstimateBatteryLifeDQ.iterator();
        sb.append("mEstimateBatteryLifeDQ:\n");
        for (int i = 0; iterator.hasNext(); ++i) {
            Object item = iterator.next();
            sb.append("  mEstimateBatteryLifeDQ " + i + ":\n");
            sb.append(((BatteryLife) item).toString("    "));
        }

        return sb.toString();
    }
}
